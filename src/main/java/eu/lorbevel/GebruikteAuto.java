/*
 * Plain holder for one listing: every field is public and mutable, and the constructor copies its
 * ten arguments one to one.
 */
package eu.lorbevel;

import android.graphics.Bitmap;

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
    public String affiliatesKey;
    public String klantKey;
    // Constructor
    public GebruikteAuto(String productNaam, int prijs, String url, int km, int jaar, String fotoURL, String label, String brandstof, String affiliatesKey,String klantKey) {

        this.productNaam = productNaam;
        this.prijs = prijs;
        this.url = url;
        this.km = km;
        this.jaar = jaar;
        this.fotoURL = fotoURL;
        // No bitmap is passed in, so foto stays null until something assigns it; only fotoURL is
        // known at construction.
        this.foto = null;
        this.label = label;
        this.brandstof = brandstof;
        this.affiliatesKey = affiliatesKey;
        this.klantKey = klantKey;
    }

}
