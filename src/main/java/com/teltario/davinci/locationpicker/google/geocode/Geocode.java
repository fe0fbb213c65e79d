/*
 * Reverse-geocodes a map coordinate into one address string, either on the caller's thread or
 * through an AsyncTask whose result is shown on the host activity. The inner task returns null
 * when the lookup throws, an empty string when nothing is found, and otherwise text built from the
 * first address. onPostExecute turns these three outcomes into an error toast, a no-results toast
 * or a popup. Only the latest background task is tracked, and starting a new one cancels the
 * previous one.
 */
package com.teltario.davinci.locationpicker.google.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.Toast;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.GooLocPickMain;
import com.teltario.davinci.locationpicker.google.map.Markers;
import com.teltario.davinci.locationpicker.google.util.Picker;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class Geocode {

    private Context _context;
    GeocodeCoorToAddrTask task;

    public Geocode(Context context, Markers markers) {
        _context = context;
    }

    public void onDestroy() {
        cancelTask();
        _context = null;
    }

    /**
     * With isExecute true the previous task is cancelled, a new one runs asynchronously and null
     * is returned, because the result goes to onPostExecute. With false, doInBackground runs on
     * the calling thread and its null, "" or address is returned directly, with no toast or popup.
     */
    public String findAddress(LatLng conditionToFind, boolean isExecute) {
        String searchResult = null;
        if (isExecute) {
            cancelTask();
            task = new GeocodeCoorToAddrTask();
            task.execute(conditionToFind);
        } else {
            searchResult = new GeocodeCoorToAddrTask().doInBackground(conditionToFind);//call here get address
        }
        return searchResult;
    }

    public void cancelTask() {
        if (task != null) {
            task.cancel(true);
        }
        task = null;
    }

    private class GeocodeCoorToAddrTask extends AsyncTask<LatLng, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(LatLng... coor) {
            List<Address> addr;
            String address = null;
            try {
                // Asks for at most one result; any exception from the lookup returns null, which
                // onPostExecute reports as an error.
                addr = new Geocoder(_context, Locale.getDefault()).getFromLocation(coor[0].latitude, coor[0].longitude, 1);
            } catch (Exception e1) {
                return address;
            }
            if (haveAddressResult(addr)) {
                address = Picker.buildAddressString(addr.get(0));
            } else {
                address = "";
            }
            return address;
        }

        private Boolean haveAddressResult(List<Address> addr) {
            if (addr == null || addr.size() < 1) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(String searchResult) {
            super.onPostExecute(searchResult);
            if (searchResult == null) {
                Toast.makeText(_context, R.string.toast_error, Toast.LENGTH_LONG).show();
            } else if (searchResult.equals("")) {
                Toast.makeText(_context, R.string.search_no_results, Toast.LENGTH_LONG).show();
            } else if (showAddressInfo()) {
                ((GooLocPickMain) _context).getSticker().showPop(searchResult);
            }
        }

        private Boolean showAddressInfo() {
            // Needs the context to be a GooLocPickMain; the address is shown only when its sticker
            // is not moving and its camera is not changing.
            return (!((GooLocPickMain) _context).getSticker().isStickMove() && !((GooLocPickMain) _context).getCameraChange());
        }
    }
}
