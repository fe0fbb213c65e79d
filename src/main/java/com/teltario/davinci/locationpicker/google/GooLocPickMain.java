/*
 * Builds the picker screen as a full-screen MapView with the capture window and the pin layered
 * over it in one RelativeLayout, and creates the helpers that do the work, passing each of them
 * this activity. The map arrives asynchronously in onMapReady. From then on, each time the camera
 * comes to rest the pin is shown again and Geocode is asked for the address at the centre. Menu
 * items start locating, hand OK to MenuBox or cancel, and the activity lifecycle calls are
 * forwarded to the MapView. Shared state is kept as flags with public getters and setters: camera
 * moving, GPS and network locating, located, running, map touch and restart.
 */
package com.teltario.davinci.locationpicker.google;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.capturewindow.CaptureWindow;
import com.teltario.davinci.locationpicker.google.fragment.CheckGps;
import com.teltario.davinci.locationpicker.google.fragment.CheckNetwork;
import com.teltario.davinci.locationpicker.google.fragment.LocatingTooLong;
import com.teltario.davinci.locationpicker.google.geocode.Geocode;
import com.teltario.davinci.locationpicker.google.listener.LocationProcess;
import com.teltario.davinci.locationpicker.google.map.Markers;
import com.teltario.davinci.locationpicker.google.map.Sticker;
import com.teltario.davinci.locationpicker.google.menu.MenuBox;
import com.teltario.davinci.locationpicker.google.util.Picker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

/**
 * The picker: a map with the pin (Sticker) at its centre and the capture window over it. It joins
 * the other classes, which cast their Context to it and share its flags.
 */
public class GooLocPickMain extends Activity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    private RelativeLayout _mainLayout;
    private MapView _mapView;
    /**
     * Null until onMapReady. isSetUp reports this, and moveMapTo and onCameraIdle dereference the
     * map, so they depend on the map being ready.
     */
    private GoogleMap _googleMap;
    private CaptureWindow _captureWindow;
    private Sticker _sticker;
    private Markers _markers;
    private Geocode _geocode;
    private LocationProcess _locationProcess;
    /**
     * Assigned in onCreateOptionsMenu rather than onCreate, so it stays null until the options
     * menu has been created; onBackPressed and onDestroy use it.
     */
    private MenuBox _menuBox;

    /**
     * True when onCreate received saved state; other classes read and change it through getRestart
     * and setRestart.
     */
    private boolean _restart;
    /**
     * Marks a locating-too-long dialog that came due while paused; onResume shows it once and
     * clears the flag.
     */
    private boolean _showLocatingTooLong;
    /**
     * Set by moveMapTo before the camera animates and cleared by onCameraIdle when it stops.
     */
    private boolean _cameraChange;
    private boolean _gpsLocating;
    private boolean _networkLocating;
    private boolean _located;
    /**
     * True only between onResume and onPause.
     */
    private boolean _isRunning;
    /**
     * True while a gesture forwarded from the capture frame is in progress; UP or CANCEL clears
     * it.
     */
    private boolean _mapTouch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Child order sets drawing order: the map first, then the capture window, then the pin on
        // top.
        _mainLayout = new RelativeLayout(this);
        _mapView = new MapView(this);
        _mapView.onCreate(savedInstanceState);
        _mainLayout.addView(_mapView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The launch intent goes to CaptureWindow, which takes its size limits from the intent's
        // extras.
        _captureWindow = new CaptureWindow(this, getIntent());
        _captureWindow.addOnToMainLayout(_mainLayout);
        _sticker = new Sticker(this);
        _mainLayout.addView(_sticker);
        setContentView(_mainLayout);
        // The pin's place depends on the layout's height, known once it is laid out.
        _mainLayout.post(new Runnable() {
            @Override
            public void run() {
                _sticker.setStickVisibility(View.VISIBLE, _mainLayout);
            }
        });
        _markers = new Markers(this);
        _geocode = new Geocode(this, _markers);
        _locationProcess = new LocationProcess(this, _markers);
        // onMapReady fires later; until then the map field stays null.
        _mapView.getMapAsync(this);

        // Saved state means re-creation. The capture window gets back the size stored by
        // onSaveInstanceState, and the first-start network and GPS checks and the locating start
        // are skipped.
        if (savedInstanceState != null) {
            setRestart(true);
            _captureWindow.restoreCaptureResizeWindowState(
                    savedInstanceState.getInt(Picker.KEY_RESIZE_WINDOW_WIDTH),
                    savedInstanceState.getInt(Picker.KEY_RESIZE_WINDOW_HEIGHT));
        } else {
            if (!CheckNetwork.isNetworkEnabled(this)) {
                CheckNetwork.showCheckNetworkDialog(getFragmentManager());
            }
            // Only result 1 shows the GPS dialog; any other result skips it.
            if (_locationProcess.doCheckGps() == 1) {
                CheckGps.showCheckGpsDialog(getFragmentManager());
            }
            // Locating starts even while either dialog is up.
            _locationProcess.doStartLocating();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _googleMap = googleMap;
        // Markers handles taps on map markers.
        _googleMap.setOnMarkerClickListener(_markers);
        _googleMap.setOnCameraIdleListener(this);
    }

    /**
     * The map came to rest: the pin goes back to the centre and the centre's address is looked up.
     */
    @Override
    public void onCameraIdle() {
        setCameraChange(false);
        _sticker.setStickVisibility(View.VISIBLE, _mainLayout);
        // The lookup uses the camera target, which is the point under the centred pin.
        _geocode.findAddress(_googleMap.getCameraPosition().target, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        _menuBox = new MenuBox(this, menu, _geocode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.btn_current_location) {
            _locationProcess.doStartLocating();
        } else if (id == R.id.btn_ok) {
            _menuBox.performBtnOk();
        } else if (id == R.id.btn_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // MenuBox gets the key first, for example to collapse an open search view; only when it
        // returns false does the default behaviour finish the activity.
        if (!_menuBox.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void moveMapTo(LatLng gp) {
        // The flag and the hidden pop come before the animation, so the old address is not shown
        // for the new place; onCameraIdle clears the flag later.
        setCameraChange(true);
        _sticker.hidePop();
        // Animates to the point at the fixed default zoom.
        _googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gp, Picker.DEFAULT_ZOOM_LEVEL));
    }

    /**
     * Moves the map to the point under that pixel of the main layout.
     */
    public void moveMapTo(int x, int y) {
        // Needs the map to be ready, because the map projection turns the pixel into a LatLng.
        moveMapTo(_googleMap.getProjection().fromScreenLocation(new Point(x, y)));
    }

    /**
     * A touch on the capture frame goes on to the map.
     */
    public boolean captureTouchEvent(String tag, MotionEvent event) {
        int action = event.getActionMasked();
        // Any action other than UP or CANCEL, such as DOWN or MOVE, keeps the map-touch flag set.
        _mapTouch = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        // The MapView's own handling result is returned to the capture frame.
        return _mapView.dispatchTouchEvent(event);
    }

    public void finishWithResult(Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        _mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _mapView.onResume();
        _isRunning = true;
        // The locating timer fired while the activity was paused.
        if (_showLocatingTooLong) {
            // Cleared before showing, so the dialog appears only once for each time the flag is
            // set.
            _showLocatingTooLong = false;
            LocatingTooLong.showLocatingTooLong(getFragmentManager());
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so helpers see the activity as not running while it pauses.
        _isRunning = false;
        _mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _mapView.onSaveInstanceState(outState);
        // Read back in onCreate to restore the window size.
        outState.putInt(Picker.KEY_RESIZE_WINDOW_WIDTH, _captureWindow.getCaptureResizeWindowWidth());
        outState.putInt(Picker.KEY_RESIZE_WINDOW_HEIGHT, _captureWindow.getCaptureResizeWindowHeight());
    }

    @Override
    protected void onStop() {
        // Locating stops before the map view stops.
        _locationProcess.onStop();
        _mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The helpers are destroyed before the MapView and the activity itself.
        _menuBox.onDestroy();
        _geocode.onDestroy();
        _locationProcess.onDestroy();
        _markers.onDestroy();
        _sticker.onDestroy();
        _captureWindow.onDestroy();
        _mapView.onDestroy();
        super.onDestroy();
    }

    public Sticker getSticker() {
        return _sticker;
    }

    public boolean getRestart() {
        return _restart;
    }

    public void setRestart(boolean restart) {
        _restart = restart;
    }

    public void setShowLocatingTooLong(boolean show) {
        _showLocatingTooLong = show;
    }

    public LocationProcess getLocationProcess() {
        return _locationProcess;
    }

    public MenuBox getMenuBox() {
        return _menuBox;
    }

    public boolean getCameraChange() {
        return _cameraChange;
    }

    public void setCameraChange(boolean cameraChange) {
        _cameraChange = cameraChange;
    }

    public boolean getGPSLocating() {
        return _gpsLocating;
    }

    public void setGPSLocating(boolean locating) {
        _gpsLocating = locating;
    }

    public boolean getNetworkLocating() {
        return _networkLocating;
    }

    public void setNetworkLocating(boolean locating) {
        _networkLocating = locating;
    }

    public boolean isLocated() {
        return _located;
    }

    public void setLocated(boolean located) {
        _located = located;
    }

    public boolean isRunning() {
        return _isRunning;
    }

    public GoogleMap getGoogleMap() {
        return _googleMap;
    }

    public CaptureWindow getCaptureWindow() {
        return _captureWindow;
    }

    public boolean isMapTouch() {
        return _mapTouch;
    }

    public boolean isSetUp() {
        // True once onMapReady has stored the map.
        return _googleMap != null;
    }

    public Markers getMarkerKeeper() {
        return _markers;
    }
}
