/*
 * Asks the user whether to keep trying when locating takes long. "Yes" clears the host activity's
 * too-long flag and restarts locating through its location process. "No" cancels locating. Both
 * buttons cast the activity to GooLocPickMain, so the dialog may only be hosted by that activity.
 * The "locating_too_long" tag ties together the show, remove and get helpers, which keeps at most
 * one such dialog added through them.
 */
package com.teltario.davinci.locationpicker.google.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.GooLocPickMain;
import com.teltario.davinci.locationpicker.google.util.Logger;

public class LocatingTooLong extends DialogFragment{

    public static void showLocatingTooLong(FragmentManager fm) {
        Logger.d(LocatingTooLong.class, "showLocatingTooLong()");
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("locating_too_long");
        if (dialog == null) {
            dialog = new LocatingTooLong();
            dialog.show(fm, "locating_too_long");
        }
    }

    /**
     * Does nothing when no dialog with the tag is attached, so it is safe to call whether or not
     * the dialog is showing.
     */
    public static void removeLocatingTooLongDialog(FragmentManager fm){
        Logger.d(LocatingTooLong.class, "removeLocatingTooLongDialog()");
        Fragment dialog = fm.findFragmentByTag("locating_too_long");
        if (dialog != null){
            ((DialogFragment) dialog).dismiss();
        }
    }
    /**
     * Returns null when the dialog is not attached.
     */
    public static DialogFragment getDialog(FragmentManager fm) {
        return (DialogFragment) fm.findFragmentByTag("locating_too_long");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       // Each button handler reads getActivity() when it is clicked, so the handlers act on
       // whichever GooLocPickMain hosts the fragment at that time.
       return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_locating_too_long_title)
                .setMessage(R.string.alert_locating_too_long_message)
                .setPositiveButton(R.string.alert_locating_too_long_Yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((GooLocPickMain) getActivity()).setShowLocatingTooLong(false);
                                ((GooLocPickMain) getActivity()).getLocationProcess().doStartLocating();
                            }
                        })
                .setNegativeButton(R.string.alert_locating_too_long_No,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((GooLocPickMain) getActivity()).getLocationProcess().doCancelLocating();
                            }
                        })
                .create();
    }

}
