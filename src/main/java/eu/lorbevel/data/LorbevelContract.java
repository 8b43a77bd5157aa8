/*
 * Each nested class names one table or view and inherits _ID from BaseColumns, which
 * LorbevelDbHelper makes the autoincrement primary key of every table it creates. The keys such as
 * MERK_KEY and MODEL_KEY are separate columns that rows use to point at each other.
 */
package eu.lorbevel.data;

import android.provider.BaseColumns;

/**
 * Column and table names shared by LorbevelDbHelper's SQL and every query; renaming a constant
 * here changes the schema only after a version bump, since onCreate runs only on a fresh database.
 */
public class LorbevelContract {
	
	/**
	 * MERK_KEY is UNIQUE NOT NULL. Model rows point here through the same value, but no foreign
	 * key is declared, so a Model whose merk_key matches no Merk row is still accepted.
	 */
	public static final class Merk implements BaseColumns {
		public static final String TABLE_NAME = "merk";
		public static final String NAAM = "naam";
		public static final String LOGO = "logo";
		public static final String MERK_KEY = "merk_key";

	}
	
	/**
	 * MODEL_KEY is unique and is what Techniek rows join on in the uitvoering view. DATUM falls
	 * back to the insert time when left out.
	 */
	public static final class Model implements BaseColumns {
		public static final String TABLE_NAME = "model";
		public static final String NAAM = "naam";
		public static final String DATUM = "datum";
		public static final String VOLGORDE = "volgorde";
		public static final String NIEUW_TEKOOP = "nieuw_koop";
		public static final String THUMBNAIL = "thumbnail";
		public static final String MODEL_KEY = "model_key";
		public static final String MERK_KEY = "merk_key";
	}
	
	/**
	 * UITVOERING_KEY is UNIQUE, so there is one row per uitvoering. VOLGORDE defaults to 1.
	 */
	public static final class Techniek implements BaseColumns {
		public static final String TABLE_NAME = "techniek";
		public static final String NAAM = "naam";
		public static final String DATUM = "datum";
		public static final String VOLGORDE = "volgorde";
		public static final String UITVOERING_KEY = "uitvoering_key";
		public static final String PRICE = "price";
		public static final String CO2 = "co2";
		public static final String LABEL = "label";
		public static final String FUEL_ECONOMY = "fuel_economy";
		public static final String MODEL_KEY = "model_key";
		public static final String BRANDSTOF_KEY = "brandstof_key";
	}
	
	/**
	 * This names a view, not a table, and no triggers are created for it, so SQLite rejects writes
	 * to it. Rows come from joining model and techniek on model_key and are written through those
	 * two tables.
	 */
	public static final class Uitvoering implements BaseColumns {
		public static final String VIEW_NAME = "uitvoering";
		public static final String NAAM = "naam";
		public static final String VOLGORDE = "volgorde";
		public static final String UITVOERING_KEY = "uitvoering_key";
		public static final String PRICE = "price";
		public static final String CO2 = "co2";
		public static final String LABEL = "label";
		public static final String FUEL_ECONOMY = "fuel_economy";
		public static final String BRANDSTOF_KEY = "brandstof_key";
		public static final String MERK_KEY = "merk_key";
		public static final String MODEL_KEY = "model_key";
		/**
		 * This comes from the model table, so every uitvoering of one model carries the same
		 * thumbnail.
		 */
		public static final String THUMBNAIL = "thumbnail";
		
	}
	
	/**
	 * These constants also name the columns of tekst_search_results, which is created with the
	 * same column list. TEKST_KEY is unique in both tables.
	 */
	public static final class Tekst implements BaseColumns {
		public static final String TABLE_NAME = "tekst";
		public static final String MERK_KEY = "merk_key";
		public static final String MODEL_KEY = "model_key";
		public static final String UITVOERING_KEY = "uitvoering_key";
		public static final String PHOTO_KEY = "foto_key";
		public static final String TEKST_KEY = "tekst_key";
		public static final String COLOR_LIGHT = "kleur_licht";
		public static final String COLOR_MEDIUM = "kleur_midden";
		public static final String COLOR_DARK = "kleur_donker";
		public static final String TITLE = "titel";
		public static final String DATE = "datum";
		public static final String SUMMARY = "summary";
		public static final String PRODUCT_NAME = "product_name";
		public static final String PRODUCT_TYPE = "product_type";
		public static final String THUMBNAIL = "thumbnail";
	}
	
	/**
	 * This class declares no columns of its own, so its rows are read with the Tekst constants.
	 */
	public static final class TekstSearchResults implements BaseColumns {
		public static final String TABLE_NAME = "tekst_search_results";
	}
	
	public static final class Nieuws implements BaseColumns {
		public static final String TABLE_NAME = "nieuws";
		public static final String NIEUWS_KEY = "nieuws_key";
		public static final String MERK_KEY = "merk_key";
		public static final String MODEL_KEY = "model_key";
		public static final String TITLE = "titel";
		public static final String SUMMARY = "summary";
		public static final String DATE = "datum";
		public static final String THUMBNAIL = "thumbnail";
		public static final String PRODUCT_NAME = "product_name";
	}
	
	/**
	 * Rows map a tekst key to a file name; the files themselves live in the app cache directory,
	 * which destroyCache empties.
	 */
	public static final class Cache implements BaseColumns {
		/**
		 * TEKST_KEY is nullable and not unique, so a tekst may have several file rows or none.
		 */
		public static final String TABLE_NAME = "cache";
		public static final String FILENAME = "filename";
		public static final String TEKST_KEY = "tekst_key";
	}
	
}
