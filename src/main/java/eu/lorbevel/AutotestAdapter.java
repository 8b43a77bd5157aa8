package eu.lorbevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.lorbevel.utilities.ImageHelpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
   RecyclerView adapter class that maps all views, fetched images, title and descriptions
   to each view row of the RecyclerView
 */

public class AutotestAdapter extends RecyclerView.Adapter<AutotestAdapter.AutotestViewHolder>{

    private String TAG = "AutotestAdapter";
    private final static int VIEW_TYPE_TOP = 0;
    private final static int VIEW_TYPE_REGULAR = 1;

    //Interface to define output when any list item is clicked
    public interface ListItemClickListener {
        void onListItemClick(int tekstKey);
    }

    private final ListItemClickListener mOnClickListener;
    private Cursor mCursor;
    private Context mContext;

    private ProgressBar loadingIndicator;
    private SharedPreferences sharedPreferences;

    private int screenRes;

    //================ VIEWHOLDER THAT MAPS TEXTVIEWS AND THUMBNAIL IMAGE BY REFRENCE ===============
    class AutotestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView listItemView_product;
        TextView listItemView_title;
        TextView listItemView_summary;
        ImageView listItemView_image;
        ImageView listItemView_pano;
        Layout listItem_layout;

        public AutotestViewHolder(View itemView) {
            super(itemView);
            listItemView_product = itemView.findViewById(R.id.autotest_product_name); //for Tablet toptext
            listItemView_title = itemView.findViewById(R.id.autotest_title);
            listItemView_summary = itemView.findViewById(R.id.autotest_summary); //for Tablet title + summary
            listItemView_image = itemView.findViewById(R.id.autotest_imageView);
            listItemView_pano = itemView.findViewById(R.id.autotest_pano);
            itemView.setOnClickListener(this);}

        @Override
        public void onClick(View view) {
            // The tag holds the row's tekst_key, set in onBindViewHolder, so a click reports the
            // database key rather than the adapter position. A click before the first bind would
            // find no tag to unbox.
            int textkey = (int)listItemView_product.getTag();
            mOnClickListener.onListItemClick(textkey);
        }
    }
    //================================================================================================

    //========= CONSTRUCTOR TO DEFINE OUTPUT LISTENER AND DATA SOURCE CURSOR ================
    public AutotestAdapter(Context c, ListItemClickListener listener, Cursor cursor) {
        mOnClickListener = listener;
        mCursor = cursor;
        mContext = c;

        // Access default shared preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
    }

    //========== OVERRIDE METHODS FOR RecyclerView.Adapter ============

    //Return the number of items in the dataset cursor
    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    //Inflate the RecyclerView and return corresponding viewholder object
    @Override
    public AutotestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // This looks up the progress bar among the RecyclerView's own descendants on every view
        // creation, and the last result is shared by all download tasks. If it is not found, the
        // null checks in the task skip showing and hiding it.
        loadingIndicator = parent.findViewById(R.id.autotest_progressbar);

        int layoutIdForListItem;
        // getItemViewType returns VIEW_TYPE_TOP only for position 0, so only the first row uses
        // the pano layout.
        if (viewType == VIEW_TYPE_TOP)
            layoutIdForListItem = R.layout.autotest_viewholder_pano;
        else
            layoutIdForListItem = R.layout.autotest_viewholder;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(layoutIdForListItem, parent, false);
        view.setFocusable(true);
        return new AutotestViewHolder(view);
    }

    //Replace the current cursor, closing the old one
    public void swapCursor(Cursor newCursor) {
        // The adapter owns its cursor and closes the old one when a new one is set. A null new
        // cursor empties the list.
        if (mCursor != null)
            mCursor.close();

        mCursor = newCursor;

        this.notifyDataSetChanged();
    }

    //Bind data to viewholder, set thumbnail image, and fill textview fields of each element in list
    @Override
    public void onBindViewHolder(AutotestViewHolder holder, int position) {
        // If the cursor cannot move to this position, the holder keeps whatever a previous bind
        // left in it.
        if (!mCursor.moveToPosition(position))
            return;

        // tekst_key serves as the click key, the cache file name and the tk query parameter, so
        // all three stay tied to the same row.
        int tekst_key = mCursor.getInt(mCursor.getColumnIndex("tekst_key"));

        //if not a big tablet in landscape mode: set sphone or ltablet textfields
        if (!mContext.getResources().getBoolean(R.bool.is_big_tablet_in_landscape_mode)) {
            //set the productname and title fields
            if (!mContext.getResources().getBoolean(R.bool.is_tablet)) {
                // The phone layout shows the title in quotes on its own line, the small tablet
                // shows product name and summary, and the big landscape tablet joins name and
                // title, then type and summary, into two fields.
                holder.listItemView_product.setText(
                        mCursor.getString(mCursor.getColumnIndex("product_name")));
                holder.listItemView_title.setText(
                        "\"" + mCursor.getString(mCursor.getColumnIndex("titel")) + "\"");
            }
            else {
                holder.listItemView_product.setText(mCursor.getString(mCursor.getColumnIndex("product_name")));
                holder.listItemView_summary.setText(mCursor.getString(mCursor.getColumnIndex("summary")));
            }
        }
        //set tablet in landscape textfields
        else {
            holder.listItemView_product.setText(mCursor.getString(mCursor.getColumnIndex("product_name"))
                    + ", \"" + mCursor.getString(mCursor.getColumnIndex("titel")) + "\"");
            holder.listItemView_summary.setText(mCursor.getString(mCursor.getColumnIndex("product_type"))
                    + ": " + mCursor.getString(mCursor.getColumnIndex("summary")));
        }

        //Set the textkey tag in the textview (read back when the item is clicked)
        holder.listItemView_product.setTag(tekst_key);

        //Build a thumbnail from byte[] database blob
        byte[] imageAsBytes = mCursor.getBlob(mCursor.getColumnIndex("thumbnail"));
        // decodeByteArray returns null for bytes it cannot decode; the rounded-corner helper is
        // then given that result with an 8-pixel radius.
        Bitmap thumbnail = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        holder.listItemView_image.setImageBitmap(ImageHelpers.getRoundedCornerBitmap(thumbnail,8));

        // If this is the topmost item, fetch the topmost image
        if (position == 0) {
            // Only the top row gets a pano, cached per tekst_key, so each key is downloaded once
            // until the file is deleted.
            File topImage = new File(mContext.getCacheDir(), "pano_"+tekst_key+".jpg");

            // If the image is already on our device's cache, load it from there!
            if (topImage.exists()) {
                showPano(holder, topImage);
            }
            // If not, download it asynchronously.
            else {
                // Get width of the pano image view
                int width = holder.listItemView_pano.getWidth();

                // check preferences, if not set to high quality, we use lower resolution images
                if (!sharedPreferences.getBoolean("high_quality", false))
                    width /=2;

                // getWidth() is 0 until the view has been laid out, so on the first bind no
                // download starts; halving keeps a zero width at zero. For example, a 1080-pixel
                // view without high quality requests w=540.
                if (width > 0) {
                    //Start the Async Task to download the pano image
                    new DownloadFileFromURL(mContext, holder).execute("https://" +
                            sharedPreferences.getString(mContext.getResources().getString(R.string.settings_url), "www.lorbevel.nl") +
                            "/api/get_pano.php?w="+width+"&tk="+tekst_key, String.valueOf(tekst_key));
                }
            }
        }
    }

    /**
     * Shows the pano file in the holder. A file that is no picture (an error page, say) is deleted
     * instead, so the next bind of the top row downloads it again.
     */
    private void showPano(AutotestViewHolder holder, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap panoImage = BitmapFactory.decodeFile(file.getPath(), options);

        if (panoImage == null) {
            file.delete();
        } else {
            if (!sharedPreferences.getBoolean("high_quality", false))
                holder.listItemView_pano.setMinimumHeight(panoImage.getHeight() * 2);

            holder.listItemView_pano.setImageBitmap(panoImage);
        }
    }
    //================================================================================================

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return VIEW_TYPE_TOP;
        else
            return VIEW_TYPE_REGULAR;
    }


    /**
     * Background Async Task to download image files
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        Context context;
        /**
         * The holder is captured when the task starts. If the row has been recycled by the time
         * the download ends, the image goes into whichever row now uses this holder.
         */
        AutotestViewHolder autotestViewHolder;

        DownloadFileFromURL(Context context, AutotestViewHolder autotestViewHolder) {
            this.context = context;
            this.autotestViewHolder = autotestViewHolder;
        }

        /**
         * Before starting background thread
         * Show progress bar
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (loadingIndicator != null)
                loadingIndicator.setVisibility(View.VISIBLE);
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;

            // The cache file name must match the one built in onBindViewHolder and onPostExecute,
            // because the file's existence decides whether the pano is loaded from cache or
            // downloaded.
            File file = new File(mContext.getCacheDir(), "pano_"+f_url[1]+".jpg");

            try {
                URL url = new URL(f_url[0]);
                Log.d(TAG, "Attempt to fetch " + f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                // The loop copies the stream in 1024-byte chunks until read returns -1, the end of
                // the stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                //flushing output
                output.flush();

                //closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // A file cut short by the failure is deleted, so it is not taken for a pano.
                Log.e(TAG, "Error: " + e.getMessage());
                file.delete();
            }

            // The key is returned even when the download threw, so onPostExecute still runs with
            // it, checks whatever file is present and hides the progress bar.
            return f_url[1];
        }

        /**
         * When complete (before UI update)
         * Check if file exists and if its over 8Kb in size, if so, display it
         * If not, don't display it and delete the file from device (and force re-download next time)
         */

        @Override
        protected void onPostExecute(String tekst_key) {

            File file = new File(mContext.getCacheDir(), "pano_"+tekst_key+".jpg");

            if (file.exists()) {
                // A file of 8192 bytes or less is not shown and is deleted, so the next bind of
                // the top row triggers a fresh download instead of reusing it from the cache.
                if (file.length() > 8192) {
                    showPano(autotestViewHolder, file);
                } else {
                    // The downloaded pano image is 8KB or smaller, so we delete it
                    // so it gets re-downloaded the next time
                    file.delete();
                }
            }

            if (loadingIndicator != null)
                loadingIndicator.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... progress) {}
    }

}
