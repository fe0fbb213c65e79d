/*
 * Gets a single device location fix from the network and GPS providers and puts it on the map,
 * keeping the shared locating flags on the host GooLocPickMain. doStartLocating requests one
 * update from each provider that is enabled and not already running. When network locating cannot
 * start, a Wi-Fi broadcast receiver retries it once connectivity changes. A timer shows a
 * "locating too long" dialog after a delay. The first fix from either listener clears the toast,
 * both requests, the flags, the timer and the receiver, then places the marker and moves the map
 * once; onDestroy also nulls the context and manager, so later calls that use them fail.
 */
package com.teltario.davinci.locationpicker.google.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.GooLocPickMain;
import com.teltario.davinci.locationpicker.google.fragment.CheckNetwork;
import com.teltario.davinci.locationpicker.google.fragment.LocatingTooLong;
import com.teltario.davinci.locationpicker.google.map.Markers;
import com.teltario.davinci.locationpicker.google.util.Logger;
import com.teltario.davinci.locationpicker.google.util.Picker;
import com.teltario.davinci.locationpicker.google.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationProcess {

    private Context _context;
    private LocationManager _locationManager;
    private Markers _markers;
    private Toast _locatingToast;
    /**
     * One listener instance per provider, each registered for a single update; whichever fires
     * first removes both.
     */
    private LocationListener _networkLocationListener, _gpsLocationListener;
    /**
     * Also read by WifiStateReceiver, which retries network locating only while a timer is held.
     */
    private Timer _timer;
    /**
     * Non-null only while registered; cancelReceiver unregisters it and nulls it so it is never
     * unregistered twice.
     */
    private WifiStateReceiver _wifiReceiver;

    public LocationProcess(Context context, Markers markers) {
        _context = context;
        _markers = markers;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        _networkLocationListener = new MyLocationListener();
        _gpsLocationListener = new MyLocationListener();
    }

    /**
     * Unlike onDestroy, this keeps the provider requests registered and only resets the toast, the
     * flags, the timer, the dialog and the receiver.
     */
    public void onStop() {
        cancelLocateToast();
        setAllLocatingState(false);
        cancelLocatingTooLongDialog();
    }

    public void onDestroy() {
        cancelLocateToast();
        _locatingToast = null;
        cancelLocatingTooLongDialog();
        setAllLocatingState(false);
        // Updates are removed before the listeners and manager are nulled, because
        // removeLocatingUpdates dereferences both.
        removeLocatingUpdates();
        _networkLocationListener = null;
        _gpsLocationListener = null;
        _locationManager = null;
        _context = null;
    }

    public void cancelLocateToast() {
        if (_locatingToast != null) {
            _locatingToast.cancel();
        }
    }

    private void removeLocatingUpdates() {
        Logger.d(getClass(), "removeLocatingUpdates()");
        if (_networkLocationListener != null) {
            _locationManager.removeUpdates(_networkLocationListener);
        }
        if (_gpsLocationListener != null) {
            _locationManager.removeUpdates(_gpsLocationListener);
        }
    }

    private void setAllLocatingState(boolean locating) {
        ((GooLocPickMain) _context).setGPSLocating(locating);
        ((GooLocPickMain) _context).setNetworkLocating(locating);
    }

    public void doStartLocating() {
        Logger.d(getClass(), "doStartLocating()");
        ((GooLocPickMain) _context).setLocated(false);
        checkNetworkAndGPSLocate();
        // True when checkNetworkAndGPSLocate started a provider or one was already running; only
        // then are the toast shown and the too-long timer restarted, otherwise the user is told no
        // provider is available.
        if (isLocateProcessStart()) {
            showLocatingToast();
            LocatingTooLong.removeLocatingTooLongDialog(((GooLocPickMain) _context).getFragmentManager());
            resetLocateTooLongMessage();
        } else {
            Toast.makeText(_context, R.string.toast_no_location_provider, Toast.LENGTH_LONG).show();
        }
    }

    private void checkNetworkAndGPSLocate() {
        if (isNetworkLocateGoodToGo()) {
            Logger.d(getClass(), "NetworkLocateGoodToGo()");
            checkProviderNullAndStart(_locationManager.getProvider(LocationManager.NETWORK_PROVIDER));
        } else {
            // Any earlier receiver is unregistered first so that at most one stays registered.
            cancelReceiver();
            _wifiReceiver = new WifiStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            _context.registerReceiver(_wifiReceiver, filter);
        }
        if (isGPSLocateGoodToGo()) {
            Logger.d(getClass(), "GPSLocateGoodToGo()");
            checkProviderNullAndStart(_locationManager.getProvider(LocationManager.GPS_PROVIDER));
        }
    }

    private Boolean isNetworkLocateGoodToGo() {
        // Network locating starts only if it is not already running, the network provider is
        // enabled and CheckNetwork reports connectivity.
        return (!((GooLocPickMain) _context).getNetworkLocating() && isNetworkLocatingEnabled()
                && CheckNetwork.isNetworkEnabled(_context));
    }

    private Boolean isGPSLocateGoodToGo() {
        return (!((GooLocPickMain) _context).getGPSLocating() && isGPSEnabled());
    }

    private void checkProviderNullAndStart(LocationProvider provider) {
        if (provider != null) {
            startLocate(provider);
        } else {
            // A null provider leaves its flag unset, so isLocateProcessStart stays false unless
            // the other provider started.
            Toast.makeText(_context, "Provider is null", Toast.LENGTH_LONG).show();
        }
    }

    private void startLocate(LocationProvider provider) {
        // Any provider other than NETWORK_PROVIDER is treated as GPS; setting the flag after the
        // request makes later calls skip a provider that is already running.
        if (LocationManager.NETWORK_PROVIDER.equals(provider.getName())) {
            startLocate(provider, _networkLocationListener);
            ((GooLocPickMain) _context).setNetworkLocating(true);
        } else {
            startLocate(provider, _gpsLocationListener);
            ((GooLocPickMain) _context).setGPSLocating(true);
        }
    }

    private void startLocate(LocationProvider provider, LocationListener locationListener) {
        Logger.d(getClass(), "startLocate(): " + provider.getName());
        // A null looper makes the callback arrive on the calling thread's looper.
        _locationManager.requestSingleUpdate(provider.getName(), locationListener, null);
    }

    private Boolean isLocateProcessStart() {
        return (((GooLocPickMain) _context).getNetworkLocating() || ((GooLocPickMain) _context).getGPSLocating());
    }

    private void showLocatingToast() {
        // Created once and reused, so cancelLocateToast can hide the same toast that was shown.
        if (_locatingToast == null) {
            _locatingToast = Toast.makeText(_context, R.string.try_to_locate, Toast.LENGTH_LONG);
        }
        _locatingToast.show();
    }

    private void resetLocateTooLongMessage() {
        // The returned timer replaces the field; after Picker.MSG_LOCATING_DIALOG_DELAY it runs
        // LocationTooLongTimer.
        _timer = Utils.TimerUtil.start(_timer, new LocationTooLongTimer(), Picker.MSG_LOCATING_DIALOG_DELAY);
    }

    public void doCancelLocating() {
        Logger.d(getClass(), "doCancelLocating()");
        cancelLocatingTooLongDialog();
        removeLocatingUpdates();
        setAllLocatingState(false);
    }

    private void cancelLocatingTooLongDialog() {
        // The dialog and the Wi-Fi receiver are cleared together with the timer, so none of them
        // outlives the attempt.
        _timer = Utils.TimerUtil.stop(_timer);
        LocatingTooLong.removeLocatingTooLongDialog(((GooLocPickMain) _context).getFragmentManager());
        cancelReceiver();
    }

    private void cancelReceiver() {
        if (_wifiReceiver != null) {
            Logger.d(getClass(), "Down location, cancel receiver");
            _context.unregisterReceiver(_wifiReceiver);
            _wifiReceiver = null;
        }
    }

    /**
     * Returns 0 when both providers are enabled, 1 when exactly one is enabled and
     * "not_show_again" is false, and 2 otherwise. For example, GPS on and network off with the
     * preference unset gives an XOR of true and returns 1; both off returns 2.
     */
    public int doCheckGps() {
        Logger.d(getClass(), "doCheckGps()");
        final SharedPreferences sp = ((GooLocPickMain) _context).getPreferences(Context.MODE_PRIVATE);
        if (!isGPSEnabled() || !isNetworkLocatingEnabled()) {
            if (isGPSEnabled() ^ isNetworkLocatingEnabled()
                    && !sp.getBoolean("not_show_again", false)) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    public boolean isGPSEnabled() {
        return isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkLocatingEnabled() {
        return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private Boolean isProviderEnabled(String providerName) {
        // getProviders(true) lists only enabled providers, and names are matched
        // case-insensitively.
        List<String> providers = _locationManager.getProviders(true);
        for (int i = 0; i < providers.size(); i++) {
            if (providers.get(i).equalsIgnoreCase(providerName)) {
                return true;
            }
        }
        return false;
    }

    public class LocationTooLongTimer extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread; if the activity is not running, the dialog is recorded
            // in the host flag instead of being shown.
            if (((GooLocPickMain) _context).isRunning()) {
                LocatingTooLong.showLocatingTooLong(((GooLocPickMain) _context).getFragmentManager());
            } else {
                ((GooLocPickMain) _context).setShowLocatingTooLong(true);
            }
        }
    }

    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only NETWORK_STATE_CHANGED_ACTION is acted on, although the filter also delivers
            // WIFI_STATE_CHANGED_ACTION; a retry also needs network locating to be possible now
            // and a too-long timer to be held.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                if (isNetworkLocateGoodToGo() && _timer != null) {
                    if (!((GooLocPickMain) _context).getNetworkLocating()) {
                        Logger.d(getClass(), "Network back to work");
                        checkProviderNullAndStart(_locationManager.getProvider(LocationManager.NETWORK_PROVIDER));
                    }
                }
            }
        }
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            Logger.d(getClass(), "onLocationChanged() " + location.getProvider());
            // A fix from either provider ends the whole attempt: both requests are removed, both
            // flags are cleared, and the timer, dialog and receiver are cancelled.
            cancelLocateToast();
            removeLocatingUpdates();
            setAllLocatingState(false);
            Logger.d(getClass(), "GPS or network finish location");
            cancelLocatingTooLongDialog();
            // isLocated stops a second fix from being applied, for example one the other listener
            // delivered before its request was removed.
            if (((GooLocPickMain) _context).isLocated()) {
                Logger.d(getClass(), "been onLocationChanged()");
            } else {
                ((GooLocPickMain) _context).setLocated(true);
                LatLng gp = new LatLng(location.getLatitude(), location.getLongitude());
                _markers.addMyLocationImageOnMap(gp, true);
                ((GooLocPickMain) _context).moveMapTo(gp);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(_context, provider + " " + _context.getText(R.string.provider_enabled), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Disabling one provider ends the attempt for both providers, not only for the one
            // that was disabled.
            cancelLocateToast();
            removeLocatingUpdates();
            setAllLocatingState(false);
            cancelLocatingTooLongDialog();
            Toast.makeText(_context, provider + " " + _context.getText(R.string.provider_closed), Toast.LENGTH_LONG).show();
        }
    }
}
