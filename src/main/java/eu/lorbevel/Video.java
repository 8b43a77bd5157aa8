package eu.lorbevel;

import androidx.fragment.app.Fragment;

public class Video extends Fragment {

    private String youtubeKey;

    /**
     * Not referenced within this class.
     */
    private static final String API_KEY = "dummy";

}
