/*
 * Asks the user to turn on location. One button opens the system location settings and another
 * skips, and a checkbox stores a "don't show again" choice. The dialog's content view is inflated
 * and set up in onCreate, and onCreateDialog then hands it to an AlertDialog, which relies on the
 * fragment lifecycle running onCreate first. The checkbox state lives in the host activity's
 * private preferences under KEY_NOT_SHOW_AGAIN. It is read when the dialog is created and written
 * on each toggle.
 */
package com.teltario.davinci.locationpicker.google.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.util.Logger;
import com.teltario.davinci.locationpicker.google.util.Picker;

public class CheckGps extends DialogFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Preference key for the checkbox state. It defaults to false when nothing has been stored.
     */
    public static final String KEY_NOT_SHOW_AGAIN = "not_show_again";
    /**
     * Built in onCreate and attached to the dialog in onCreateDialog. It is null before onCreate
     * runs.
     */
    private View dialog_content;
    public static void showCheckGpsDialog(FragmentManager fm) {
        Logger.d(CheckGps.class, "showCheckGpsDialog()");
        // If a fragment with this tag already exists, for example one restored after a
        // configuration change, no second dialog is added.
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("check_gps");
        if (dialog == null) {
            dialog = new CheckGps();
            dialog.show(fm, "check_gps");
        }
    }

    /**
     * Returns null when no dialog with this tag is attached.
     */
    public static DialogFragment getDialog(FragmentManager fm) {
        return (DialogFragment) fm.findFragmentByTag("check_gps");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated against a throwaway LinearLayout with attachToRoot false. The layout parameters
        // resolve, but the view is not attached; the AlertDialog attaches it later.
        dialog_content = inflater.inflate(R.layout.dialog_check_gps,
                new LinearLayout(getActivity()), false);
        TextView textView = (TextView) dialog_content.findViewById(R.id.cb_always_text);
        textView.setText(R.string.alert_gps_message);
        // getPreferences uses a file private to the hosting activity class, so the flag is scoped
        // to that activity.
        SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
        CheckBox cb = (CheckBox) dialog_content.findViewById(R.id.cb_always_check_gps);
        cb.setText(R.string.cb_not_show_again);
        // The stored value is applied before the listener is registered, so restoring it does not
        // write it back to preferences.
        cb.setChecked(sp.getBoolean(KEY_NOT_SHOW_AGAIN, false));
        cb.setOnCheckedChangeListener(this);
        // getTextSize returns pixels, so the message takes the checkbox's exact text size through
        // the pixel unit.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cb.getTextSize());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_gps_title)
                .setView(dialog_content)
                .setPositiveButton(R.string.alert_gps_btn_setting,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.d(getClass(), "GPS");
                                doGoToGpsSettings();
                            }
                        })
                .setNegativeButton(R.string.alert_gps_btn_skip,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs the fragment's cancel handling, as if the user had
                                // cancelled the dialog.
                                onCancel(dialog);
                            }
                        })
                .create();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.d(getClass(), "onCheckedChanged " + isChecked);
        SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
        // apply() writes in the background, and the in-memory value is visible to later reads at
        // once.
        sp.edit().putBoolean(KEY_NOT_SHOW_AGAIN, isChecked).apply();
    }

    public void doGoToGpsSettings(){
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The result is delivered to this fragment's onActivityResult.
        startActivityForResult(i, Picker.REQUEST_LOCATION_SETTINGS);
    }
}
