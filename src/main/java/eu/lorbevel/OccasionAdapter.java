/*
 * Turns a list of GebruikteAuto entries into RecyclerView rows that show the product name, the
 * price in euros without decimals, a year header and a photo. The year header appears on the first
 * row and wherever the year differs from the row before it, so rows of the same year only share
 * one header when they sit next to each other. When an entry has no bitmap yet, binding starts a
 * DownloadImagesTask. That task fetches fotoURL in the background, stores the bitmap back on the
 * entry and in the list, and calls notifyDataSetChanged so that later binds use the stored image.
 * Taps reach ListItemClickListener with the row position, which is read back from a tag set during
 * binding.
 */
package eu.lorbevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;

public class OccasionAdapter extends RecyclerView.Adapter<OccasionAdapter.OccasionViewHolder>{

    private String TAG = OccasionAdapter.class.getSimpleName();
    private final ListItemClickListener mOnClickListener;
    /**
     * The caller's list is held by reference, and DownloadImagesTask writes downloaded bitmaps
     * back into it by index.
     */
    private ArrayList<GebruikteAuto> gebruikteAutos;

    public OccasionAdapter(ListItemClickListener listener, ArrayList<GebruikteAuto> cars) {
        mOnClickListener = listener;
        gebruikteAutos = cars;
    }

    @Override
    public int getItemCount() {
         return gebruikteAutos.size();

    }

    /**
     * The host implements this to receive the adapter position of a tapped row.
     */
    public interface ListItemClickListener {
        void onListItemClick(int clickedItemIndex);
    }

    @NonNull
    @Override
    public OccasionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int CellLayout = R.layout.model_viewholder_header;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The RecyclerView attaches the view itself, so don't attach it to the parent here
        boolean attachToParentImmediately = false;

        View view = inflater.inflate(CellLayout, parent, attachToParentImmediately);
        OccasionViewHolder holder = new OccasionViewHolder(view);

        return holder;

    }

    @Override
    public void onBindViewHolder(OccasionAdapter.OccasionViewHolder holder, int position) {
        // With an empty list there is nothing to read at any position, so binding stops here.
        if ( gebruikteAutos.size() == 0) return;
        holder.listItemView.setText(gebruikteAutos.get(position).productNaam);
        // OccasionViewHolder.onClick reads this tag, so it must be set on every bind to match the
        // recycled holder's current position.
        holder.listItemView.setTag(position);
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        // With no fraction digits, a price of 12500 shows as a whole euro amount, grouped in the
        // default locale's style.
        currencyFormatter.setMaximumFractionDigits(0);
        currencyFormatter.setCurrency(Currency.getInstance("EUR"));
        holder.listItemSub.setText(currencyFormatter.format(gebruikteAutos.get(position).prijs));

        // Visibility is set in both branches because recycled holders keep the previous row's
        // state. For example, years 2018, 2018, 2017 show headers at positions 0 and 2 only.
        if(position>0) {
            int previousYear = gebruikteAutos.get(position - 1).jaar;
            int currentYear = gebruikteAutos.get(position).jaar;
            if (previousYear == currentYear) {
                holder.listItemHeader.setVisibility(View.GONE);
            } else {
                holder.listItemHeader.setVisibility(View.VISIBLE);
            }
            holder.listItemHeader.setText(String.valueOf(currentYear));
        }
        else if (position == 0) {
            holder.listItemHeader.setVisibility(View.VISIBLE);
            int year = gebruikteAutos.get(position).jaar;
            holder.listItemHeader.setText(String.valueOf(year));
        }

        Bitmap image = gebruikteAutos.get(position).foto;
        // With no stored bitmap, the download loads into this holder's image view and caches the
        // result for later binds.
        if ( image == null) {
            DownloadImagesTask task = new DownloadImagesTask(gebruikteAutos.get(position), position);
            task.execute(holder.listItemImage);
        }
        else {
            holder.listItemImage.setImageBitmap(image);
        }
    }



    class OccasionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView listItemView;
        ImageView listItemImage;
        TextView listItemHeader;
        TextView listItemSub;

        public OccasionViewHolder(View v) {
            super(v);
            listItemView = v.findViewById(R.id.model_naam);
            listItemImage = v.findViewById(R.id.model_imageView);
            listItemHeader = v.findViewById(R.id.model_header);
            listItemSub = v.findViewById(R.id.model_naam_sub);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is the Integer stored in onBindViewHolder, unboxed by the cast.
            int clickedPosition = (int) listItemView.getTag();
            mOnClickListener.onListItemClick(clickedPosition);
        }
    }

    public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

        ImageView imageView = null;
        private GebruikteAuto gebruikteAuto;
        int position;

        public DownloadImagesTask(GebruikteAuto gebruikteAuto, int pos){
            this.gebruikteAuto = gebruikteAuto;
            this.position = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            // The view is kept so that onPostExecute, which runs on the main thread, can set the
            // bitmap on it.
            this.imageView = imageViews[0];
            String imageUrl = this.gebruikteAuto.fotoURL;
            return download_Image(imageUrl);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                imageView.setImageBitmap(result);
                this.gebruikteAuto.foto = result;
                // Writing the entry back and rebinding every row makes later binds take the
                // cached-bitmap branch instead of downloading again.
                OccasionAdapter.this.gebruikteAutos.set(position, gebruikteAuto);
                OccasionAdapter.this.notifyDataSetChanged();
            }
        }

        /**
         * Returns null on a non-200 response, on a stream that cannot be decoded, or on any
         * exception. The connection is disconnected in finally either way.
         */
        private Bitmap download_Image(String url) {
            Bitmap bm = null;
            HttpURLConnection con = null;
            try {
                URL u = new URL(url);
                con = (HttpURLConnection) u.openConnection();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = con.getInputStream();
                    if (inputStream != null) {
                        bm = BitmapFactory.decodeStream(inputStream);
                    }
                }
            } catch (Exception e) {
                Log.d("URLCONNECTIONERROR", e.toString());
                Log.w( "ImageDownloader", "Error downloading image from " + url);
            }
            finally {
                if ( con != null) con.disconnect();
            }
            return bm;
        }
    }
}
