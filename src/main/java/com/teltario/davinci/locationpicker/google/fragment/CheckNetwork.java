/*
 * Tells the user there is no network connection and offers to open the Wi-Fi settings or to
 * cancel. isNetworkEnabled is a static check that callers can run before deciding whether to show
 * the dialog. showCheckNetworkDialog looks up the "check_network" tag, so repeated calls do not
 * stack dialogs. Both the cancel button and a normal cancel go through the logging onCancel
 * override.
 */
package com.teltario.davinci.locationpicker.google.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.util.Logger;
import com.teltario.davinci.locationpicker.google.util.Picker;

public class CheckNetwork extends DialogFragment{
    public static void showCheckNetworkDialog(FragmentManager fm) {
        Logger.d(CheckNetwork.class, "showCheckNetworkDialog()");
        // Reuses an attached dialog with the same tag instead of adding another.
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("check_network");
        if (dialog == null) {
            dialog = new CheckNetwork();
            dialog.show(fm, "check_network");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_network_title)
                .setMessage(R.string.alert_network_message)
                .setPositiveButton(R.string.alert_network_btn_setting,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.d(getClass(), "network");
                                doGoToNetworkSetting();
                            }
                        })
                .setNegativeButton(R.string.alert_network_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the cancel button through the onCancel override below, so
                                // it is logged like any other cancel.
                                onCancel(dialog);
                            }
                        })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Logger.d(getClass(), "CheckNetwork onCancel");
    }

    public void doGoToNetworkSetting(){
        // This opens only the Wi-Fi settings screen, not the mobile data settings.
        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS); // WI-FI
        // A request code distinct from the GPS dialog's.
        startActivityForResult(i, Picker.REQUEST_NETWORK_SETTINGS);
    }

    /**
     * Returns true only when an active network exists and reports itself connected. When there is
     * no active network, for example in airplane mode, getActiveNetworkInfo returns null and the
     * result is false.
     */
    public static boolean isNetworkEnabled(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetInfo != null  && activeNetInfo.isConnected();
    }
}
