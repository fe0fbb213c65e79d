/*
 * Shows a non-cancelable, indeterminate progress dialog while an address search runs.
 * showSearchProgress adds a new dialog under the "search_dialog" tag on every call, without
 * checking for an existing one. removeSearchProgress dismisses whichever dialog the tag lookup
 * finds. Back is handled by a key listener, which removes the dialog and cancels the host menu
 * box's task.
 */
package com.teltario.davinci.locationpicker.google.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.GooLocPickMain;
import com.teltario.davinci.locationpicker.google.util.Logger;

public class SearchProgress extends DialogFragment{


    public static void showSearchProgress(FragmentManager fm) {
        Logger.d(SearchProgress.class, "showSearchProgress()");
        new SearchProgress().show(fm, "search_dialog");
    }

    public static void removeSearchProgress(FragmentManager fm){
        Logger.d(SearchProgress.class, "removeSearchProgress()");
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("search_dialog");
        if (dialog != null){
            dialog.dismiss();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches cannot close the dialog, so back is handled only by the key
        // listener below.
        setCancelable(false);
        setStyle(STYLE_NORMAL, android.R.style.Theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getText(R.string.try_to_search_address));
        dialog.setIndeterminate(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                switch(keyCode){
                case KeyEvent.KEYCODE_BACK:
                    Logger.d(getClass(), "back press()");
                    // The fragment must be hosted by GooLocPickMain, or this cast throws.
                    GooLocPickMain activity =((GooLocPickMain) getActivity());
                    SearchProgress.removeSearchProgress(activity.getFragmentManager());
                    activity.getMenuBox().cancelTask();
                    break;
                }
                // Returns false so the key is not consumed. Because the dialog is not cancelable,
                // the default handling still does not close it.
                return false;
            }
        });
        return dialog;
    }
}
