/*
 * Binds rows of a news cursor to list items showing product name, title, summary and a rounded
 * thumbnail, and reports clicks by news key. The adapter owns its cursor: swapCursor closes the
 * previous one before taking the new one and refreshing every row. Each item's key is stored as
 * the tag of the product text view while binding and read back from it on click.
 */
package eu.lorbevel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.lorbevel.utilities.ImageHelpers;

public class NieuwsAdapter extends
        RecyclerView.Adapter<NieuwsAdapter.NieuwsViewHolder> {

    /**
     * A null cursor gives an empty list through getItemCount.
     */
    private Cursor mCursor;
    private Context mContext;
    private String TAG = NieuwsAdapter.class.getSimpleName();


    /**
     * Receives the news key of each clicked item.
     */
    private final ListItemClickListener mOnClickListener;

    public interface ListItemClickListener {
        void onListItemClick(int nieuwsKey);
    }

    public NieuwsAdapter(Context context, ListItemClickListener listener, Cursor cursor) {

        mOnClickListener = listener;
        mCursor = cursor;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @NonNull
    @Override
    public NieuwsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.nieuws_viewholder, parent, false);

        return new NieuwsViewHolder(view);
    }

    public void swapCursor(Cursor newCursor) {

        if (mCursor != null) {
            mCursor.close();
        }

        mCursor = newCursor;

        // Also for a null cursor, so the rows of the closed one are no longer shown.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(NieuwsViewHolder holder, int position) {

        // moveToPosition fails for a position outside the cursor; the holder then keeps its
        // previous content.
        if (!mCursor.moveToPosition(position)) {
            return;
        }
        holder.listItemView_product.setText(mCursor.getString(mCursor.getColumnIndex("product_name")));
        holder.listItemView_title.setText(mCursor.getString(mCursor.getColumnIndex("titel")));
        holder.listItemView_summary.setText(mCursor.getString(mCursor.getColumnIndex("summary")));
        // Stored as an Integer, which onClick casts back to int.
        holder.listItemView_product.setTag(mCursor.getInt(mCursor.getColumnIndex("nieuws_key")));
        byte[] thumbnailBA = mCursor.getBlob(mCursor.getColumnIndex("thumbnail"));
        // decodeByteArray returns null for bytes it cannot decode, including an empty blob, and
        // that null is passed on as is.
        Bitmap image = BitmapFactory.decodeByteArray(thumbnailBA, 0, thumbnailBA.length);

        holder.listItemView_image.setImageBitmap(ImageHelpers.getRoundedCornerBitmap(image, 8));
    }

    // ViewHolder for a news item; a click reports the news key.
    class NieuwsViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        TextView listItemView_product;
        TextView listItemView_title;
        TextView listItemView_summary;
        ImageView listItemView_image;

        public NieuwsViewHolder(View itemView) {
            super(itemView);
            listItemView_product = itemView.findViewById(R.id.nieuws_product_name);
            listItemView_title = itemView.findViewById(R.id.nieuws_title);
            listItemView_summary = itemView.findViewById(R.id.nieuws_summary);
            listItemView_image = itemView.findViewById(R.id.nieuws_imageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag was set by onBindViewHolder, which runs before the item is shown and can be
            // clicked.
            int nieuwsKey = (int) listItemView_product.getTag();
            mOnClickListener.onListItemClick(nieuwsKey);
        }
    }


}
