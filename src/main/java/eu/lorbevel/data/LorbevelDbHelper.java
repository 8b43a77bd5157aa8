/*
 * Creates and rebuilds the app's SQLite schema of seven tables and the uitvoering view, with every
 * name taken from LorbevelContract. SQLiteOpenHelper calls onCreate when the database file is new
 * and onUpgrade when the stored version is below DATABASE_VERSION. onUpgrade and recreateDatabases
 * follow the same path: destroyCache empties the cache directory found through the kept Context,
 * all tables and the view are dropped, and onCreate builds them again, so every stored row is
 * lost.
 */
package eu.lorbevel.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class LorbevelDbHelper extends SQLiteOpenHelper {

	private String TAG = LorbevelDbHelper.class.getSimpleName();
	private Context mContext;
	private static final String DATABASE_NAME = "lorbevel.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of an existing database,
	 * which discards all data. The new schema itself comes only from onCreate.
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * Nothing is opened here. The null factory selects the default cursor, and onCreate or
	 * onUpgrade runs on the first getReadableDatabase or getWritableDatabase call.
	 */
	public LorbevelDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction, so if any statement throws, no table
	 * remains and no version is recorded.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		final String SQL_CREATE_MERK_TABLE = "CREATE TABLE " + LorbevelContract.Merk.TABLE_NAME + " (" +
				LorbevelContract.Merk._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				LorbevelContract.Merk.NAAM + " TEXT NOT NULL, " +
				LorbevelContract.Merk.LOGO + " BLOB," +
				LorbevelContract.Merk.MERK_KEY + " INTEGER UNIQUE NOT NULL" +
				");";
		
		// When an insert leaves datum out, it is filled with CURRENT_TIMESTAMP, SQLite's UTC time
		// text.
		final String SQL_CREATE_MODEL_TABLE = "CREATE TABLE " + LorbevelContract.Model.TABLE_NAME + " (" +
				LorbevelContract.Model._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				LorbevelContract.Model.NAAM + " TEXT NOT NULL, " +
				LorbevelContract.Model.DATUM + " DATE DEFAULT CURRENT_TIMESTAMP, " +
				LorbevelContract.Model.VOLGORDE + " INTEGER, " +
				LorbevelContract.Model.NIEUW_TEKOOP + " TEXT NOT NULL, " +
				LorbevelContract.Model.THUMBNAIL + " BLOB, " +
				LorbevelContract.Model.MODEL_KEY + " INTEGER NOT NULL UNIQUE, "+
				LorbevelContract.Model.MERK_KEY + " INTEGER NOT NULL" +
				");";
		
		// Because uitvoering_key is UNIQUE, each uitvoering has at most one row here, while many
		// rows may share a model_key.
		final String SQL_CREATE_TECHNIEK_TABLE = "CREATE TABLE " + LorbevelContract.Techniek.TABLE_NAME + " (" +
				LorbevelContract.Techniek._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				LorbevelContract.Techniek.NAAM + " TEXT NOT NULL, " +
				LorbevelContract.Techniek.DATUM + " DATE DEFAULT CURRENT_TIMESTAMP, " +
				LorbevelContract.Techniek.VOLGORDE + " INTEGER DEFAULT 1, " +
				LorbevelContract.Techniek.UITVOERING_KEY + " INTEGER NOT NULL UNIQUE, " +
				LorbevelContract.Techniek.PRICE + " INTEGER, "+
				LorbevelContract.Techniek.CO2 + " INTEGER, "+
				LorbevelContract.Techniek.LABEL + " TEXT, "+
				LorbevelContract.Techniek.FUEL_ECONOMY + " REAL, "+
				LorbevelContract.Techniek.MODEL_KEY + " INTEGER NOT NULL, " +
				LorbevelContract.Techniek.BRANDSTOF_KEY + " INTEGER NOT NULL" +
				");";
		
		// This is an inner join, so a techniek row with no matching model, or a model with no
		// techniek rows, yields no view row. Names found in both tables are qualified and aliased,
		// while merk_key and thumbnail exist only in model and the rest only in techniek. A model
		// with three techniek rows gives three view rows that repeat its merk_key and thumbnail.
		final String SQL_CREATE_UITVOERING_VIEW = "CREATE VIEW " + LorbevelContract.Uitvoering.VIEW_NAME + " AS SELECT " +
				"t." + LorbevelContract.Techniek.NAAM + " AS " + LorbevelContract.Uitvoering.NAAM +
				", " + LorbevelContract.Model.MERK_KEY +
				", m." + LorbevelContract.Model.MODEL_KEY + " AS " + LorbevelContract.Uitvoering.MODEL_KEY +
				", " + LorbevelContract.Uitvoering.UITVOERING_KEY +
				" , " + LorbevelContract.Uitvoering.PRICE +
				" , " + LorbevelContract.Uitvoering.CO2 +
				" , " + LorbevelContract.Uitvoering.LABEL +
				" , " + LorbevelContract.Uitvoering.FUEL_ECONOMY +
				" , " + LorbevelContract.Uitvoering.BRANDSTOF_KEY +
				" , t." + LorbevelContract.Techniek.VOLGORDE + " AS " + LorbevelContract.Uitvoering.VOLGORDE +
				", " + LorbevelContract.Model.THUMBNAIL +
				" FROM " + LorbevelContract.Model.TABLE_NAME + " m, " + 
				LorbevelContract.Techniek.TABLE_NAME + " t WHERE " +
				"m." + LorbevelContract.Model.MODEL_KEY + " = t." + LorbevelContract.Techniek.MODEL_KEY;
		
		final String SQL_CREATE_TEKST_TABLE = "CREATE TABLE " + LorbevelContract.Tekst.TABLE_NAME + " (" +
				LorbevelContract.Tekst._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				LorbevelContract.Tekst.TEKST_KEY + " INTEGER NOT NULL UNIQUE, " +
				LorbevelContract.Tekst.MERK_KEY + " INTEGER, " +
				LorbevelContract.Tekst.MODEL_KEY + " INTEGER, " +
				LorbevelContract.Tekst.UITVOERING_KEY + " INTEGER, " +
				LorbevelContract.Tekst.PHOTO_KEY + " INTEGER NOT NULL, " +
				LorbevelContract.Tekst.COLOR_LIGHT + " TEXT NOT NULL, " +
				LorbevelContract.Tekst.COLOR_MEDIUM + " TEXT NOT NULL, " +
				LorbevelContract.Tekst.COLOR_DARK + " TEXT NOT NULL, " +
				LorbevelContract.Tekst.TITLE + " TEXT NOT NULL," +
				LorbevelContract.Tekst.DATE + " DATETIME, " +
				LorbevelContract.Tekst.SUMMARY + " TEXT, " +
				LorbevelContract.Tekst.THUMBNAIL + " BLOB NOT NULL, "+
				LorbevelContract.Tekst.PRODUCT_NAME + " TEXT NOT NULL, " +
				LorbevelContract.Tekst.PRODUCT_TYPE + " TEXT" +
				");";
		
		// The column definitions match tekst and are built from the Tekst constants, so the two
		// lists must be changed together.
		final String SQL_CREATE_TEKST_SEARCH_RESULTS_TABLE = "CREATE TABLE " + LorbevelContract.TekstSearchResults.TABLE_NAME + " (" +
				LorbevelContract.TekstSearchResults._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				LorbevelContract.Tekst.TEKST_KEY + " INTEGER NOT NULL UNIQUE, " +
				LorbevelContract.Tekst.MERK_KEY + " INTEGER, " +
				LorbevelContract.Tekst.MODEL_KEY + " INTEGER, " +
				LorbevelContract.Tekst.UITVOERING_KEY + " INTEGER, " +
				LorbevelContract.Tekst.PHOTO_KEY + " INTEGER NOT NULL, " +
				LorbevelContract.Tekst.COLOR_LIGHT + " TEXT NOT NULL, " +
				LorbevelContract.Tekst.COLOR_MEDIUM + " TEXT NOT NULL, " +
				LorbevelContract.Tekst.COLOR_DARK + " TEXT NOT NULL, " +
				LorbevelContract.Tekst.TITLE + " TEXT NOT NULL," +
				LorbevelContract.Tekst.DATE + " DATETIME, " +
				LorbevelContract.Tekst.SUMMARY + " TEXT, " +
				LorbevelContract.Tekst.THUMBNAIL + " BLOB NOT NULL, "+
				LorbevelContract.Tekst.PRODUCT_NAME + " TEXT NOT NULL, " +
				LorbevelContract.Tekst.PRODUCT_TYPE + " TEXT" +
				");";
		
		final String SQL_CREATE_NIEUWS_TABLE = "CREATE TABLE " + LorbevelContract.Nieuws.TABLE_NAME + " (" +
				LorbevelContract.Nieuws._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				LorbevelContract.Nieuws.NIEUWS_KEY + " INTEGER NOT NULL UNIQUE, " +
				LorbevelContract.Nieuws.MERK_KEY + " INTEGER," +
				LorbevelContract.Nieuws.MODEL_KEY + " INTEGER," +
				LorbevelContract.Nieuws.TITLE + " TEXT NOT NULL," +
				LorbevelContract.Nieuws.SUMMARY + " TEXT, " +
				LorbevelContract.Nieuws.DATE + " DATETIME, " +
				LorbevelContract.Nieuws.THUMBNAIL + " BLOB NOT NULL, "+
				LorbevelContract.Nieuws.PRODUCT_NAME + " TEXT NOT NULL" +
				");";
		
		final String SQL_CREATE_CACHE_TABLE = "CREATE TABLE " + LorbevelContract.Cache.TABLE_NAME + " (" +
				LorbevelContract.Cache._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				LorbevelContract.Cache.TEKST_KEY + " INTEGER, " +
				LorbevelContract.Cache.FILENAME + " STRING NOT NULL" +
				");";

		db.execSQL(SQL_CREATE_MERK_TABLE);
		db.execSQL(SQL_CREATE_MODEL_TABLE);
		db.execSQL(SQL_CREATE_TECHNIEK_TABLE);
		db.execSQL(SQL_CREATE_UITVOERING_VIEW);
		db.execSQL(SQL_CREATE_TEKST_TABLE);
		db.execSQL(SQL_CREATE_TEKST_SEARCH_RESULTS_TABLE);
		db.execSQL(SQL_CREATE_NIEUWS_TABLE);
		db.execSQL(SQL_CREATE_CACHE_TABLE);
	}

	/**
	 * oldVersion and newVersion are never read, so an upgrade from 12 and one from 1 both end with
	 * empty tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Files are removed before the cache table that lists them is dropped, so no file outlives
		// its row.
		destroyCache();

		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Merk.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Model.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Techniek.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Tekst.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.TekstSearchResults.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Nieuws.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Cache.TABLE_NAME);
		// Dropping model and techniek leaves the view's definition behind, so the view is dropped
		// by name. Otherwise the CREATE VIEW in onCreate would fail because the name still exists.
		db.execSQL("DROP VIEW IF EXISTS " + LorbevelContract.Uitvoering.VIEW_NAME);
		onCreate(db);
	}
	
	/**
	 * Takes the same steps as onUpgrade but needs no version change. SQLiteOpenHelper does not
	 * wrap this call, so whether the drops and creates are atomic depends on the caller holding a
	 * transaction on db.
	 */
	public void recreateDatabases(SQLiteDatabase db) {
		destroyCache();
		
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Merk.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Model.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Techniek.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Tekst.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.TekstSearchResults.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Nieuws.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + LorbevelContract.Cache.TABLE_NAME);
		db.execSQL("DROP VIEW IF EXISTS " + LorbevelContract.Uitvoering.VIEW_NAME);
		onCreate(db);
	}
	
	/**
	 * Deletes every entry directly in the cache directory, not only those listed in the cache
	 * table. The result of delete is ignored, so a subdirectory that is not empty stays.
	 */
	public void destroyCache() {
		File[] allFiles;
		allFiles = this.mContext.getCacheDir().listFiles();
		// listFiles returns null when the directory cannot be listed, and then nothing is deleted.
		if (allFiles != null) {
			for (File f : allFiles) {
				f.delete();
			}
		}
	}
}
