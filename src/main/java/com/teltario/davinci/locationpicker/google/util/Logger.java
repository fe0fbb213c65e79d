package com.teltario.davinci.locationpicker.google.util;

import android.util.Log;

import com.teltario.davinci.locationpicker.BuildConfig;

public class Logger {

    /**
     * A debug line under Picker.TAG that names the class; silent in a release build.
     */
    public static void d(Class<?> cls, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(Picker.TAG, cls.getSimpleName() + ": " + msg);
        }
    }
}
