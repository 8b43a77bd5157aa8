package eu.lorbevel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.lorbevel.data.LorbevelDbHelper;

/**
 * Lists models from a cursor. A header is shown above the first row and wherever the "nieuw_koop"
 * value changes from the previous row, so the cursor should be sorted by that column.
 */
public class ModelAdapter extends RecyclerView.Adapter<ModelAdapter.ModelViewHolder> {

    private Cursor mCursor;
    private Context mContext;

    private String TAG = ModelAdapter.class.getSimpleName();

    private SQLiteDatabase mDb;

    private final ListItemClickListener mOnClickListener;

    public interface ListItemClickListener {
        void onListItemClick(int model_key);
    }

    public ModelAdapter(Context context, ListItemClickListener listener, Cursor cursor) {
        mOnClickListener = listener;
        mCursor = cursor;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        // The count comes from the current cursor; without one the list is empty.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @NonNull
    @Override
    public ModelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.model_viewholder_header, parent, false);

        // The database is opened here, once, and used by onBindViewHolder. RecyclerView always
        // creates a holder before binding it, so mDb is set before its first use.
        if (mDb == null) mDb = new LorbevelDbHelper(context).getReadableDatabase();

        return new ModelViewHolder(view);
    }

    /**
     * The adapter takes ownership of the new cursor and closes the previous one. Callers must not
     * keep using a cursor they have swapped out.
     */
    public void swapCursor(Cursor newCursor) {

        if (mCursor != null) {
            mCursor.close();
        }

        mCursor = newCursor;

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ModelViewHolder holder, int position) {

        // Nothing is bound when the position is past the end of the cursor.
        if (!mCursor.moveToPosition(position)) {
            return;
        }

        int model_key = mCursor.getInt(mCursor.getColumnIndex("model_key"));

        holder.listItemView.setText(mCursor.getString(mCursor.getColumnIndex("naam")));
        // The model key is kept on the name view so that onClick can report it without going back
        // to the cursor.
        holder.listItemView.setTag(model_key);

        Cursor versieCursor = mDb.query(
                "techniek",
                null,
                "model_key = " + model_key,
                null,
                null,
                null,
                null
        );

        // The versions text is set only when the model has at least one "techniek" row, and
        // emptied otherwise, as the holder may show another model's count.
        if (versieCursor.getCount() > 0 && holder.listItemSubView != null) {
            holder.listItemSubView.setText(versieCursor.getCount() + " " + mContext.getString(R.string.versions));
        } else if (holder.listItemSubView != null) {
            holder.listItemSubView.setText("");
        }
        versieCursor.close();

        // Reading the previous row moves the cursor back one step. moveToNext must come before
        // reading the current row's value.
        if (mCursor.getPosition() > 0) {

            mCursor.moveToPrevious();
            String previousNieuwKoop = mCursor.getString(mCursor.getColumnIndex("nieuw_koop"));
            mCursor.moveToNext();
            String currentNieuwKoop = mCursor.getString(mCursor.getColumnIndex("nieuw_koop"));

            if (currentNieuwKoop.equalsIgnoreCase(previousNieuwKoop)) {
                holder.listItemHeader.setVisibility(View.GONE);
            } else {
                holder.listItemHeader.setVisibility(View.VISIBLE);
            }

            // Any header after the first row always reads "used cars".
            holder.listItemHeader.setText(mContext.getString(R.string.used_cars));

        } else if (position == 0) {

            // The first row always gets a header. The value "N" (in any case) means used; any
            // other value means new.
            holder.listItemHeader.setVisibility(View.VISIBLE);
            if (mCursor.getString(mCursor.getColumnIndex("nieuw_koop")).equalsIgnoreCase("N")) {
                holder.listItemHeader.setText(mContext.getString(R.string.used_cars));
            } else {
                holder.listItemHeader.setText(mContext.getString(R.string.new_cars));
            }

        }

        // An empty thumbnail falls back to the brand logo from "merk", drawn at alpha 35 of 255 so
        // it looks faded.
        byte[] thumbnailBA = mCursor.getBlob(mCursor.getColumnIndex("thumbnail"));

        if (thumbnailBA.length == 0) {
            holder.listItemImage.setImageAlpha(35);
            int merk_key = mCursor.getInt(mCursor.getColumnIndex("merk_key"));
            Cursor merkCursor = mDb.query(
                    "merk",
                    null,
                    "merk_key = " + merk_key,
                    null,
                    null,
                    null,
                    null
            );

            // A brand that is not stored (a model list opened from a news link) keeps the empty
            // array, and decoding then yields null.
            if (merkCursor.moveToFirst()) {
                thumbnailBA = merkCursor.getBlob(merkCursor.getColumnIndex("logo"));
            }
            merkCursor.close();

        } else {
            // Alpha is reset to full because a recycled holder may still carry the faded value.
            holder.listItemImage.setImageAlpha(255);
        }

        // decodeByteArray returns null for bytes it cannot decode. In that case the image view is
        // emptied, as it may hold another model's picture.
        Bitmap image = BitmapFactory.decodeByteArray(thumbnailBA, 0, thumbnailBA.length);

        if (image != null) {
            holder.listItemImage.setImageBitmap(image);
        } else {
            holder.listItemImage.setImageDrawable(null);
        }

    }

    // ViewHolder for a model row; a click reports the model key.
    class ModelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView listItemView;
        TextView listItemSubView;
        ImageView listItemImage;
        TextView listItemHeader;

        public ModelViewHolder(View itemView) {
            super(itemView);
            listItemView = itemView.findViewById(R.id.model_naam);
            listItemSubView = itemView.findViewById(R.id.model_naam_sub);
            listItemImage = itemView.findViewById(R.id.model_imageView);
            listItemHeader = itemView.findViewById(R.id.model_header);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // This tag was set to the model key in onBindViewHolder.
            int model_key = (int) listItemView.getTag();
            mOnClickListener.onListItemClick(model_key);
        }
    }

}
