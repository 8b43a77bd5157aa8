/*
 * Binds the rows of a database cursor to list items showing a uitvoering's name, price, fuel
 * consumption with CO₂, energy label and image, and reports clicks by the row's uitvoering key.
 * The adapter owns the cursor, and swapCursor replaces it. onCreateViewHolder reads the host
 * setting and opens a readable database, which onBindViewHolder later uses for brand logos.
 * Binding moves the cursor to the row, looks at the previous row to decide whether to show a
 * fuel-type header, and falls back to a faded brand logo when a row has no thumbnail. Clicks read
 * the key that binding stored in the name view's tag.
 */
package eu.lorbevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.lorbevel.data.LorbevelDbHelper;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class UitvoeringAdapter extends RecyclerView.Adapter<UitvoeringAdapter.UitvoeringViewHolder> {


    /**
     * Receives the uitvoering_key of the tapped row.
     */
    public interface ListItemClickListener {
        void onListItemClick(int uitvoeringKey);
    }

    private final String TAG = UitvoeringAdapter.class.getSimpleName();
    private final ListItemClickListener mOnClickListener;

    /**
     * Owned by the adapter: swapCursor closes the previous cursor. Null shows an empty list.
     */
    private Cursor mCursor;
    private Context mContext;
    /**
     * Host name from the settings; onCreateViewHolder sets it and binding reads it to choose the
     * currency. A holder is always created before it is bound, so the value is set by then.
     */
    private String baseURL;
    /**
     * Opened lazily on the first onCreateViewHolder and then reused for every logo lookup during
     * binding.
     */
    private SQLiteDatabase mDb;

    /**
     * The cursor is taken as given and may be null, which shows an empty list until swapCursor
     * supplies one.
     */
    public UitvoeringAdapter(@NonNull Context context, ListItemClickListener listItemClickListener, Cursor cursor) {
        mOnClickListener = listItemClickListener;
        mCursor = cursor;
        mContext = context;

    }

    /**
     * Holds the views of one row; binding null-checks the price, sub text, eco and label views, so
     * layouts without them still bind.
     */
    class UitvoeringViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView listItemView;
        TextView listItemHeader;
        ImageView listItemImage;
        TextView listItemPrice;
        TextView listItemEco;
        TextView listItemSub;
        TextView listItemSubText;
        TextView listItemLabel;

        public UitvoeringViewHolder (View itemView) {
            super(itemView);
            listItemView = itemView.findViewById(R.id.uitvoering_naam);
            listItemHeader = itemView.findViewById(R.id.uitvoering_header);
            listItemImage = itemView.findViewById(R.id.uitvoering_imageView);
            listItemPrice = itemView.findViewById(R.id.uitvoering_price);
            listItemEco = itemView.findViewById(R.id.uitvoering_eco);
            listItemLabel = itemView.findViewById(R.id.uitvoering_label);
            listItemSub = itemView.findViewById(R.id.model_naam_sub);
            listItemSubText = itemView.findViewById(R.id.uitvoering_naam_sub);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The tag is the Integer set in onBindViewHolder and the cast unboxes it, so a holder
            // must have been bound before it can be clicked.
            int clickedKey = (int) listItemView.getTag();
            mOnClickListener.onListItemClick(clickedKey);

        }
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public UitvoeringViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.uitvoering_viewholder, viewGroup, false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        baseURL = sharedPreferences.getString(context.getString(R.string.settings_url), "www.lorbevel.nl");
        // The database for the brand logos is opened once, as in ModelAdapter.
        if (mDb == null) mDb = new LorbevelDbHelper(context).getReadableDatabase();

        UitvoeringViewHolder viewHolder = new UitvoeringViewHolder(view);
        return viewHolder;
    }

    public void swapCursor(Cursor cursor) {
        // Closes the old cursor before taking the new one, so callers must stop using a cursor
        // once they pass in its replacement; notifyDataSetChanged then rebinds every row from the
        // new cursor.
        if (mCursor != null) mCursor.close();
        mCursor = cursor;
        this.notifyDataSetChanged();
    }



    @Override
    public void onBindViewHolder(UitvoeringViewHolder holder, int position) {

        // If the cursor cannot reach this position, the holder keeps whatever it showed before.
        if (!mCursor.moveToPosition(position)) return;

        holder.listItemView.setText(mCursor.getString(mCursor.getColumnIndex("naam")));
        int uitvoeringKey = mCursor.getInt(mCursor.getColumnIndex("uitvoering_key"));
        // Stored in the tag so that onClick can read it back.
        holder.listItemView.setTag(uitvoeringKey);

        int price = mCursor.getInt(mCursor.getColumnIndex("price"));
        // A price of 0 or less shows no price.
        if (price > 0) {
            // Built on every bind with the device locale; fraction digits are dropped, so a price
            // of 24999 is shown without cents.
            NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
            nf.setMaximumFractionDigits(0);
            // Every host except the UK one forces the euro as currency; for the UK host the
            // locale's own currency is kept.
            if (!baseURL.equalsIgnoreCase("www.lorbevel.co.uk"))
                nf.setCurrency(Currency.getInstance("EUR"));
            if (holder.listItemPrice != null) holder.listItemPrice.setText(nf.format(price));
            if (holder.listItemSubText != null) holder.listItemSubText.setText(nf.format(price));
        } else {
            if (holder.listItemPrice != null) holder.listItemPrice.setText("");
            if (holder.listItemSubText != null) holder.listItemSubText.setText("");
        }

        if (holder.listItemEco != null) {
            float ecoLpk = mCursor.getFloat(mCursor.getColumnIndex("fuel_economy"));
            int ecoCo2 = mCursor.getInt(mCursor.getColumnIndex("co2"));
            // Fuel type 6 is electric: show consumption in kWh instead of litres
            if (mCursor.getInt(mCursor.getColumnIndex("brandstof_key")) == 6 && ecoCo2 == 0) {
                // The kWh figure is 100 divided by fuel_economy, to one decimal in the default
                // locale's format; for example, 6.25 gives 16.0, or 16,0 in a locale with a
                // decimal comma.
                String cw = String.format("%.1f", 100/ecoLpk);

                cw = cw.concat(" kWh / 100 km (CO\u2082 0 gr / km)");
                holder.listItemEco.setText(cw);
            }
            else {
                // Other fuels show the stored value as it is; 5.4 with CO₂ 124 gives "5.4 l / 100
                // km (CO₂ 124 gr / km)".
                String lpk = String.valueOf(ecoLpk);
                lpk = lpk.concat(" l / 100 km " + "(CO\u2082 " + String.valueOf(ecoCo2) + " gr / km)");
                holder.listItemEco.setText(lpk);
            }
        }

        if (holder.listItemLabel != null) {
            String label = mCursor.getString(mCursor.getColumnIndex("label"));

            // The text "null" stored in the column, in any letter case, is shown as an empty
            // label.
            if (!label.equalsIgnoreCase("null")) holder.listItemLabel.setText(label);
            else holder.listItemLabel.setText("");

            // Only A to G get a colour. Any other label has none.
            switch(label) {
                case "A":
                    holder.listItemLabel.setBackgroundColor(Color.parseColor("#00a64e"));
                    break;
                case "B":
                    holder.listItemLabel.setBackgroundColor(Color.parseColor("#51b946"));
                    break;
                case "C":
                    holder.listItemLabel.setBackgroundColor(Color.parseColor("#bdd632"));
                    break;
                case "D":
                    holder.listItemLabel.setBackgroundColor(Color.parseColor("#fef200"));
                    break;
                case "E":
                    holder.listItemLabel.setBackgroundColor(Color.parseColor("#ffb812"));
                    break;
                case "F":
                    holder.listItemLabel.setBackgroundColor(Color.parseColor("#f37020"));
                    break;
                case "G":
                    holder.listItemLabel.setBackgroundColor(Color.parseColor("#eb1c24"));
                    break;
                default:
                    holder.listItemLabel.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }
        }
        int currentBrandstofKey;
        // Headers group consecutive rows by brandstof_key: a row shows one only when its key
        // differs from the row above, so keys 1, 1, 2 give headers on rows 0 and 2 only. Rows with
        // the same key that are not next to each other each start a new header.
        if (mCursor.getPosition() > 0) {
            int previousBrandstofKey;

            // Steps back one row to read its key and then forward again; the cursor must end on
            // the bound row, because later reads such as the thumbnail use its current position.
            mCursor.moveToPrevious();
            previousBrandstofKey = mCursor.getInt(mCursor.getColumnIndex("brandstof_key"));
            mCursor.moveToNext();
            currentBrandstofKey = mCursor.getInt(mCursor.getColumnIndex("brandstof_key"));


            // Holders are recycled, so visibility is set in both cases instead of being left over
            // from an earlier row.
            if (currentBrandstofKey == previousBrandstofKey)
                holder.listItemHeader.setVisibility(View.GONE);
            else {
                holder.listItemHeader.setVisibility(View.VISIBLE);
                switch (currentBrandstofKey) {
                    case 1:
                        holder.listItemHeader.setText(mContext.getString(R.string.petrol));
                        break;
                    case 2:
                        holder.listItemHeader.setText(mContext.getString(R.string.diesel));
                        break;
                    case 3:
                        holder.listItemHeader.setText(mContext.getString(R.string.lpg));
                        break;
                    case 4:
                        holder.listItemHeader.setText(mContext.getString(R.string.cng));
                        break;
                    case 5:
                        holder.listItemHeader.setText(mContext.getString(R.string.bioethanol));
                        break;
                    case 6:
                        holder.listItemHeader.setText(mContext.getString(R.string.electricity));
                        break;
                    case 7:
                        holder.listItemHeader.setText(mContext.getString(R.string.hydrogen));
                        break;
                }
            }
        } else if (position == 0) {
            holder.listItemHeader.setVisibility(View.VISIBLE);
            currentBrandstofKey = mCursor.getInt(mCursor.getColumnIndex("brandstof_key"));
            switch (currentBrandstofKey) {
                case 1:
                    holder.listItemHeader.setText(mContext.getString(R.string.petrol));
                    break;
                case 2:
                    holder.listItemHeader.setText(mContext.getString(R.string.diesel));
                    break;
                case 3:
                    holder.listItemHeader.setText(mContext.getString(R.string.lpg));
                    break;
                case 4:
                    holder.listItemHeader.setText(mContext.getString(R.string.cng));
                    break;
                case 5:
                    holder.listItemHeader.setText(mContext.getString(R.string.bioethanol));
                    break;
                case 6:
                    holder.listItemHeader.setText(mContext.getString(R.string.electricity));
                    break;
                case 7:
                    holder.listItemHeader.setText(mContext.getString(R.string.hydrogen));
                    break;
            }
        }

        byte[] imageByteArray = mCursor.getBlob(mCursor.getColumnIndex("thumbnail"));
        // An empty blob means the row has no thumbnail.
        if (imageByteArray.length == 0) {
            // No thumbnail: fall back to a faded brand logo
            holder.listItemImage.setImageAlpha(35);
            int merkKey = mCursor.getInt(mCursor.getColumnIndex("merk_key"));
            // Runs a database query on every bind of a row without a thumbnail.
            String args = "merk_key = " + merkKey;
            // Looks up the merk row with this merk_key; if none is found, the array stays empty,
            // decoding fails and the image is cleared below.
            Cursor merkCursor = mDb.query("merk",
                    null, args, null, null, null, null);
            if (merkCursor.moveToFirst()) {
                int logoColumnIndex = merkCursor.getColumnIndex("logo");
                imageByteArray = merkCursor.getBlob(logoColumnIndex);
            }
            merkCursor.close();
        }
        else {
            // Full opacity has to be set again, because a recycled holder may have been faded for
            // a logo row.
            holder.listItemImage.setImageAlpha(255);
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
        // If decoding fails, the image view is emptied rather than keep another row's image.
        if (bitmap != null) holder.listItemImage.setImageBitmap(bitmap);
        else holder.listItemImage.setImageDrawable(null);

    }
}
