package com.teltario.davinci.locationpicker.google.map;

import android.content.Context;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.GooLocPickMain;
import com.teltario.davinci.locationpicker.google.util.Logger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class Markers implements GoogleMap.OnMarkerClickListener {

    private Context 				_context;
    private GooLocPickMain          _mainInstance;

    // Marker option
    private MarkerOptions 			_stickOptions;
    private MarkerOptions           _pointOptions;
	private MarkerOptions 			_searchMarkerOptions;

    // Visibility
    private boolean                 _showInfo;

	private Marker                  _stickMarker;
	private Marker					_pointMarker;
	private Marker 					_searchPointMarker;

	public Markers(Context context) {
		_context = context;
        // The context must be a GooLocPickMain; any other Context fails here with a
        // ClassCastException.
        _mainInstance = (GooLocPickMain) _context;
        _showInfo = false;
        // Init Marker options for MarkerOptions
        initMarkerOptions();
	}

		/**
     * Initial MarkerOptions
     */
	private void initMarkerOptions(){
        // initial the option of ground image
        _stickOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stick))
                .draggable(true)
                .anchor(0.5f, 1);
        // The point and search icons are centred on their position, while the stick options above
        // use anchor (0.5, 1) so the stick's bottom-centre touches the position.
        _pointOptions = new MarkerOptions();
        _pointOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_point))
                .draggable(false)
                .anchor(0.5f, 0.5f);
        _searchMarkerOptions = new MarkerOptions();
        _searchMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_search_point))
                .draggable(false)
                .anchor(0.5f, 0.5f);
	}

    /**
     * Release the resources when Activity destroy
     */
	public void onDestroy() {
		removeMarkerIfExist(_stickMarker);
		removeMarkerIfExist(_pointMarker);
		removeMarkerIfExist(_searchPointMarker);
	}

    /**
     * Method to handle marker click events
     */
	@Override
	public boolean onMarkerClick(Marker marker) {
        if (marker.getPosition() != null) {
            _mainInstance.moveMapTo(marker.getPosition());
        }
        else {
            Logger.d(getClass(), "Marker's position is null");
        }
		// Returning true consumes the click, so the map's default marker handling is skipped and
		// the map is moved to the marker here instead.
		return true;
	}

    /**
     * Add my location image on map
     */
	public void addMyLocationImageOnMap(LatLng gp, boolean withStick) {
        // get the ground gp and add to map
        removeMarkerIfExist(_pointMarker);
		// Removing first keeps at most one point marker on the map; position() changes the shared
		// options object in place before each add.
		_pointMarker = addMarkerOnMap(_pointOptions.position(gp));
	}

	/**
	 * Add search location image on map
	 *
	 * @param gp
	 */
	public void addSearchLocationImageOnMap(LatLng gp, boolean withStick) {
        // get the ground gp and add to map
		removeMarkerIfExist(_searchPointMarker);
		// As with the point marker, only one search marker exists at a time.
		_searchPointMarker = addMarkerOnMap(_searchMarkerOptions.position(gp));
	}

    /**
     * Add stick on the specific location(gp)
     */
	public void addStickOnMap(LatLng gp) {
        // get the ground gp
        removeMarkerIfExist(_stickMarker);
        _stickMarker = addMarkerOnMap(_stickOptions.position(gp));
	}

    /**
     * Remove old point or stick and marker on Map
     */
	public void removeMarkerIfExist(Marker marker) {
		// Markers stay null until their first add, so a null argument is ignored.
		if (marker != null) {
            marker.remove();
        }
	}

    /**
     * Add the parameter MarkerOptions as marker on Map
     *
     * @param markerOptions The marker to be displayed on Map
     * @return Marker added on Map
     */
	private Marker addMarkerOnMap(MarkerOptions markerOptions) {
        // add marker on map with markeroptions
        return _mainInstance.getGoogleMap().addMarker(markerOptions);
	}

    /**
     * {@link Markers#_stickMarker}
     */
    public Marker getStickMarker() {
        return _stickMarker;
    }

    public Marker getPointMarker() {
		return _pointMarker;
	}

	public Marker getSearchPointMarker() {
		return _searchPointMarker;
	}
    public Boolean getShowInfo() {
        return _showInfo;
    }
}
