package eu.lorbevel;

import android.graphics.Bitmap;

/**
 * Plain holder for one used car listing; fields are public and set once in the constructor.
 */
public class GebruikteAuto {

    public String productNaam;
    public int prijs;
    public String url;
    public int km;
    public int jaar;
    public String fotoURL;
    public Bitmap foto;
    public String label;
    public String brandstof;
    public String affliatesKey;
    public String klantKey;
    // Constructor
    public GebruikteAuto(String productNaam, int prijs, String url, int km, int jaar, String fotoURL, String label, String brandstof, String affliatesKey,String klantKey) {

        this.productNaam = productNaam;
        this.prijs = prijs;
        this.url = url;
        this.km = km;
        this.jaar = jaar;
        this.fotoURL = fotoURL;
        // The photo starts empty and is filled in later from fotoURL.
        this.foto = null;
        this.label = label;
        this.brandstof = brandstof;
        this.affliatesKey = affliatesKey;
        this.klantKey = klantKey;
    }

}
