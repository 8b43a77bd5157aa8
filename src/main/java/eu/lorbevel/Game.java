/*
 * Lists the names from the game_names array and, on a tap, adds a GamePlay fragment over the main
 * container for the game_keys entry at the same position. The transaction goes on the back stack,
 * so Back returns to this list.
 */
package eu.lorbevel;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

/**
 * The games tab: lists the games that GamePlay knows and opens the chosen one.
 */
public class Game extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.game_names)));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        GamePlay gamePlay = new GamePlay();
        // The two arrays are matched by index, so game_keys needs an entry for every position in
        // game_names.
        gamePlay.setGameKey(getResources().getIntArray(R.array.game_keys)[position]);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.main_container, gamePlay);
        ft.addToBackStack("game");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }
}
