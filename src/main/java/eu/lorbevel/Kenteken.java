/*
 * Dialog that asks for a plate: it shows a text field with the soft keyboard open. When the
 * field's editor action fires, it opens KentekenShow with the typed text and dismisses itself.
 */
package eu.lorbevel;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class Kenteken extends DialogFragment implements TextView.OnEditorActionListener {

    private String TAG = "Kenteken";
    private EditText mEditText;
    private Fragment fragment;
    private FragmentManager fragmentManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kenteken_fragment, container);

        mEditText = v.findViewById(R.id.kenteken_input);
        mEditText.setOnEditorActionListener(this);
        mEditText.requestFocus();
        // STATE_VISIBLE opens the keyboard together with the dialog, so typing goes straight into
        // the focused field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return v;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Show the result for the entered licence plate in a new dialog
        fragmentManager = getActivity().getSupportFragmentManager();
        // Every action id, and a null key event, is handled the same way, and an empty field is
        // passed on as an empty string.
        KentekenShow kentekenShow = new KentekenShow();
        kentekenShow.setKenteken(v.getText().toString());
        kentekenShow.setCancelable(true);
        kentekenShow.show(fragmentManager, "kenteken");
        // Dismissed after show, so only the result dialog stays; returning true tells the field
        // that the action was consumed.
        this.dismiss();
        return true;

}


}
