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

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists brands from a cursor; the caller owns the cursor until swapCursor replaces it.
 */
public class MerkAdapter extends RecyclerView.Adapter<MerkAdapter.MerkViewHolder> {

    private final ListItemClickListener mOnClickListener;
    private Cursor mCursor;
    private Context mContext;

    /**
     * Tag reads "TechData", not the class name.
     */
    private String TAG = "TechData";

    public interface ListItemClickListener {
        /**
         * Receives the brand key stored on the row, not the list position.
         */
        void onListItemClick(int merkKey);
    }

    public MerkAdapter(Context context, ListItemClickListener mOnClickListener, Cursor cursor) {
        this.mOnClickListener = mOnClickListener;
        this.mCursor = cursor;
        this.mContext = context;
    }

    //Row showing the name and logo of one brand
    class MerkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        //listItem that will be set by the name of the brand, tagged with its key
        TextView listItemView;
        ImageView listItemImage;

        public MerkViewHolder(View itemView) {
            super(itemView);

            listItemView = itemView.findViewById(R.id.merk_naam);
            listItemImage = itemView.findViewById(R.id.merk_imageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the key set in onBindViewHolder; a row not yet bound would have no tag.
            int merkKey = (int)listItemView.getTag();
            mOnClickListener.onListItemClick(merkKey);
        }

    }

    @Override
    public int getItemCount() {
        // swapCursor(null) leaves an empty list.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public MerkAdapter.MerkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflater get the viewholder element created into the activity
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        //a boolean attachToParentImmediately should be set by "false" because should not be attached to to the parent cause the Recyclerview
        View view = inflater.inflate(R.layout.merk_viewholder, parent, false);


        return new MerkViewHolder(view);
    }

    public void swapCursor(Cursor cursor) {

        // Closes the old cursor, so callers must not use it after swapping.
        if (mCursor != null)
            mCursor.close();

        mCursor = cursor;
        this.notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(MerkViewHolder holder, int position) {

        // Skips binding when the position is past the cursor's rows.
        if (!mCursor.moveToPosition(position))
            return;

        //Get the column values for each Info to inflate in each row of the Recycler View
        int merkKey = mCursor.getInt(mCursor.getColumnIndex("merk_key"));

        holder.listItemView.setText(mCursor.getString(mCursor.getColumnIndex("naam")));
        holder.listItemView.setTag(merkKey);

        byte[] outImage = mCursor.getBlob(mCursor.getColumnIndex("logo"));
        // Decodes the logo blob; a null blob makes the length call fail.
        Bitmap theImage = BitmapFactory.decodeByteArray(outImage, 0, outImage.length);
        holder.listItemImage.setImageBitmap(theImage);

    }
}
