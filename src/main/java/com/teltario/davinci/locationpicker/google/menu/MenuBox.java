/*
 * Connects the action bar's search view and menu items to the hosting activity. A submitted query
 * or a clicked suggestion starts a background geocode task that shows a progress fragment. A
 * single match moves the map there, and several matches open a result list. The OK action places a
 * marker, waits 1000 ms, snapshots the map, and builds the result intent. That intent carries the
 * position and, depending on what the caller asked for, a saved PNG in the media store, an address
 * line and a map URL. The activity then finishes with it.
 */
package com.teltario.davinci.locationpicker.google.menu;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;
import android.widget.SearchView.OnSuggestionListener;
import android.widget.Toast;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.GooLocPickMain;
import com.teltario.davinci.locationpicker.google.fragment.QueryResultList;
import com.teltario.davinci.locationpicker.google.fragment.SearchProgress;
import com.teltario.davinci.locationpicker.google.geocode.Geocode;
import com.teltario.davinci.locationpicker.google.map.Markers;
import com.teltario.davinci.locationpicker.google.map.Sticker;
import com.teltario.davinci.locationpicker.google.util.Logger;
import com.teltario.davinci.locationpicker.google.util.Picker;
import com.teltario.davinci.locationpicker.google.util.Utils;
import com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every use of _context casts it to GooLocPickMain, so it must be that activity. After onDestroy
 * it is null, and the delayed SnapTask and the snapshot callback check for this.
 */
public class MenuBox{
	
	private Context _context;
	private CustomSearchView _searchAction;
	
	private MenuItem _locateAction;
	private MenuItem _okAction;
	private MenuItem _cancelAction;
	
	// for geocode
	private GeocodeAddrToCoorTask _task;
	/**
	 * Holds the last submitted text so it can be saved to history only once that search has
	 * returned at least one address.
	 */
	private String _query;
	/**
	 * Only the "no results" toast is kept here, so a newer one cancels the older instead of
	 * stacking, and onDestroy can cancel it.
	 */
	private Toast _addrToast;
	
	public MenuBox(Context context, Menu menu, Geocode geocode){
		
		this._context = context;
		// The action view must be a CustomSearchView, otherwise this cast throws.
		this._searchAction = (CustomSearchView) menu.findItem(R.id.btn_search).getActionView();
		initInputSearch();
		
		this._locateAction = menu.findItem(R.id.btn_current_location);
		this._okAction= menu.findItem(R.id.btn_ok);
		this._cancelAction = menu.findItem(R.id.btn_cancel);
	}

	/**
	 * Cancelling the task means AsyncTask skips onPostExecute, which would otherwise cast the now
	 * null context.
	 */
	public void onDestroy(){
		this._context = null;
		this._searchAction.setOnSearchClickListener(null);
		this._searchAction.setOnCloseListener(null);
		this._searchAction.setOnQueryTextListener(null);
		this._searchAction.setOnSuggestionListener(null);
		this._searchAction =null;
		this._locateAction= null;
		this._okAction = null;
		this._cancelAction= null;
		
		cancelAddrToast();
		this._addrToast = null;
		cancelTask();
	}
	
	private void initInputSearch() {
		Utils.SearchViewUtil.setWidthToFitWindow(_context, this._searchAction);
		Utils.SearchViewUtil.setSearchButton(this._searchAction, R.drawable.ic_menu_search);
		
		// Setup Search button style
		SearchManager searchManager = (SearchManager) _context.getSystemService(Context.SEARCH_SERVICE);
		this._searchAction.setSearchableInfo(searchManager.getSearchableInfo(((GooLocPickMain) _context).getComponentName()));
		this._searchAction.setSubmitButtonEnabled(true);
		this._searchAction.setQueryHint(this._context.getText(R.string.input_hint));
		// Suggestion rows get a refine button that copies that suggestion into the query field.
		this._searchAction.setQueryRefinementEnabled(true);
		// Stops the keyboard from going fullscreen in landscape, so the map stays visible while
		// typing.
		this._searchAction.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		// Set listener call back
		this._searchAction.setOnSearchClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Expanding hides the title and the other three actions to give the field room.
            	// The close listener below shows them again.
            	setVisibleForAll(false);
            }
        });
		
		this._searchAction.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
            	setVisibleForAll(true);
                // Returning false keeps SearchView's own close handling, which clears and
                // collapses it.
                return false;
            }
        });
		
		this._searchAction.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				if( ((GooLocPickMain)_context).isSetUp()) {
					performBtnSearch(query);
				}
				// Returning true tells SearchView the submit was handled, so it never fires its
				// own search intent, even when the activity is not set up and the query is
				// dropped.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		
		this._searchAction.setOnSuggestionListener(new OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int index) {
				if( ((GooLocPickMain)_context).isSetUp()) {
					performBtnSearch(getSuggestionStringByIndex(_searchAction, index ));
				}
				// Returning true likewise stops SearchView from launching the suggestion's intent.
				return true;
			}
			
			private String getSuggestionStringByIndex(SearchView searchView, int index){
				Cursor info = (Cursor) searchView.getSuggestionsAdapter().getItem(index);
				// Reads the first text column of the suggestion cursor at the clicked row, which
				// is the saved query.
				return info.getString(info.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
			}
		});
	}
	
	public void setVisibleForAll(boolean b){
		((GooLocPickMain)_context).getActionBar().setDisplayShowTitleEnabled(b);
		this._locateAction.setVisible(b);
		this._cancelAction.setVisible(b);
		this._okAction.setVisible(b);
	}

	/**
	 * Returns true only when it used the back press to collapse the search view; otherwise the
	 * caller handles back.
	 */
	public boolean onBackPressed(){
		
		Logger.d(getClass(), "onBackPressed()");
		 if(isSearchViewExpanded()){
			 clearAndCloseSearchView(true);
			 return true;
		 }
		 return false;
	}
	
	/**
	 * A null view, as after onDestroy, counts as collapsed.
	 */
	public Boolean isSearchViewExpanded(){
		if(_searchAction != null && !_searchAction.isIconified()){
			return true;
		}
		return false;
	}
	
	private void clearAndCloseSearchView(boolean b){
		// Called twice because setIconified(true) on a field with text only clears the text. The
		// second call then collapses it, e.g. "Paris" becomes "" and then the view closes.
		_searchAction.setIconified(b);
		_searchAction.setIconified(b);
	}
	
	/**
	 * The view collapses even for a blank query. Any running task is cancelled first, so only the
	 * latest query's results arrive.
	 */
	private void performBtnSearch(String queryStr){
		clearAndCloseSearchView(true);
		
		if(haveQuery(queryStr)){
			Logger.d(getClass(), "performBtnSearch()");

			cancelTask();
			this._query = queryStr;
			this._task = new GeocodeAddrToCoorTask();
			this._task.execute(queryStr);
		}
	}
	
	public boolean haveQuery(String queryStr){
		// Null or whitespace only, e.g. "   ", counts as no query.
		return queryStr != null && !queryStr.trim().isEmpty();
	}
	
	private void cancelAddrToast(){
		if(this._addrToast != null){
			this._addrToast.cancel();
		}
	}
	
	public void cancelTask(){
		if(this._task != null){
			// cancel(true) may interrupt the blocking geocoder call. Afterwards onPostExecute is
			// skipped.
			this._task.cancel(true);
		}
		this._task = null;
	}

	// geocode task
	public class GeocodeAddrToCoorTask extends AsyncTask<String, Void, List<Address>>
	{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			SearchProgress.showSearchProgress((((GooLocPickMain)_context).getFragmentManager()));
		}
		
		@Override
		protected List<Address> doInBackground(String... params) 
		{
			List<Address> addrList = null;
			try{
				// Blocking lookup for at most Picker.DEFAULT_MAX_SEARCH_RESULT matches. Any
				// exception returns null and a null list becomes empty, so onPostExecute sees
				// three cases: null for error, empty for no match, and non-empty for matches.
				addrList = new Geocoder(_context, Locale.getDefault()).getFromLocationName(params[0], Picker.DEFAULT_MAX_SEARCH_RESULT);
			}catch (Exception ex) {
				Logger.d(getClass(), ex.toString() );
				return null;
			}
		
			if(addrList == null) {
				addrList = new ArrayList<Address>();
			}
			return addrList;
		}

		@Override
		protected void onPostExecute(List<Address> result) {
			super.onPostExecute(result );
			
			// The progress fragment is removed only while the activity reports it is running.
			if(((GooLocPickMain)_context).isRunning()){
				SearchProgress.removeSearchProgress(((GooLocPickMain)_context).getFragmentManager());
			}
			
			if(result == null){
				// The error toast is not stored, so cancelAddrToast never affects it.
				Toast.makeText(_context, R.string.toast_error, Toast.LENGTH_LONG).show();
			    return;
			}
			else if(result.isEmpty()){
				cancelAddrToast();
			      _addrToast = Toast.makeText(_context, R.string.search_no_results,Toast.LENGTH_LONG);
			      _addrToast.show();
			}
			else{
				onSearchResult(result);
			}
		}	
	}
	
	private void onSearchResult(List<Address> listResult){
		// Record Search history.
		saveQueryIntoHistory(this._query.trim());

		// go to the result directly when there is only one
        if(listResult.size() == 1){
        	onAddressClicked(listResult.get(0));
        } else{
        	QueryResultList.showQueryResultList(listResult, ((GooLocPickMain)_context).getFragmentManager());
	   	}
	}
	
	public void onAddressClicked(Address targetAddr){
		// The chosen address is also saved, so it appears in later suggestions next to the typed
		// query.
		saveQueryIntoHistory(Picker.buildAddressString(targetAddr));

		clearAndCloseSearchView(true);
		
		// The marker is placed and the camera moved to the address's coordinates.
		LatLng gp= new LatLng(targetAddr.getLatitude(), targetAddr.getLongitude());
		((GooLocPickMain)_context).getMarkerKeeper().addSearchLocationImageOnMap(gp, true);
		((GooLocPickMain)_context).moveMapTo(gp);
	}
	
	private void saveQueryIntoHistory(String queryStr){
		// Each call opens the recent-suggestions store under this authority and mode. The null
		// second line stores only the query text.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions( _context, "com.teltario.davinci.locationpicker" , SearchSuggestionProvider.DATABASE_MODE_QUERIES);
		suggestions.saveRecentQuery(queryStr, null);
	}
	
	// snap map to bitmap
	public void performBtnOk(){
		// The context must still be the live activity here. Only the delayed SnapTask and the
		// callback check for null.
		GooLocPickMain activity = (GooLocPickMain)_context;
		Markers  markerKeeper = activity.getMarkerKeeper();
		activity.setCameraChange(true);
		
		if(activity.getSticker().isPopShow()){
			// Add a marker with selected address information, not gps information.
			// So we need to update marker GPS to camera target
			markerKeeper.addStickOnMap(activity.getGoogleMap().getCameraPosition().target);
			markerKeeper.getStickMarker().setTitle(activity.getSticker().getAddress());
			markerKeeper.getStickMarker().showInfoWindow();
		}
		
		// The snapshot is taken 1000 ms later on the main thread, as the map requires, after the
		// marker and info window have been added.
		new Handler(Looper.getMainLooper()).postDelayed( new SnapTask(),1000);//delayed 1000ms
	}
	
	
	/**
	 * A null intent, from a destroyed activity or a failed storage check, leaves the activity open
	 * without a result.
	 */
	private class SnapShotCallBack implements SnapshotReadyCallback{

		@Override
		public void onSnapshotReady(Bitmap bitmap) {
			Logger.d(getClass(), "Map capture OK");
			
			Intent intent = prepareIntent(bitmap);
			if (intent != null) {
				((GooLocPickMain)_context).finishWithResult(intent);
			}
		}
	}
	
	private class SnapTask implements Runnable{
		@Override
		public void run() {
			// A null context means this runs after onDestroy.
			if(_context != null) {
				((GooLocPickMain)_context).getGoogleMap().snapshot(new SnapShotCallBack());
			} else {
				Logger.d(getClass(), "Google map is null in SnapTask, caused by rotation, do not snapshot");
			}
		}
	}
	
	/**
	 * Reuses the launching intent and fills in the camera target, i.e. the map center. Image work
	 * happens only when the caller supplied extra_data or used ACTION_GET_CONTENT.
	 */
	private Intent prepareIntent(Bitmap gpMapScreenBitMap){
		if(_context == null) {
			Logger.d(getClass(), "Google map is null in prepareIntent, caused by rotation, do not snapshot");
			return null;
		}
		
		Intent intent = ((GooLocPickMain)_context).getIntent();
		
		// put extra lat and lng
		LatLng selectPosition = ((GooLocPickMain)_context).getGoogleMap().getCameraPosition().target;
		
		intent.putExtra("extra_latitude", selectPosition.latitude);
		intent.putExtra("extra_longitude", selectPosition.longitude);
		
		if( intent.hasExtra("extra_data") 
				|| Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
			// Check available storage amount
			if(!Utils.SystemUtil.isEnoughAvailableStorage(3)) {
				// The dialog is shown and null is returned, so the activity stays open without a
				// result.
				showNotEnoughAvailableStorage();
				return null ;
			}
			// Only get capture window content and convert to mutable bitmap
			Bitmap returnBitMap = ((GooLocPickMain)_context).getCaptureWindow().getBitmapWithCaptureArea(gpMapScreenBitMap).copy(Bitmap.Config.ARGB_8888, true);
			
			if(!((GooLocPickMain)_context).getSticker().isPopShow()){
				Bitmap stickBitMap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.ic_stick);
				Canvas can = new Canvas(returnBitMap);
				// The icon is centered horizontally and its bottom sits on the vertical center.
				// For example, a 400x300 image and a 40x60 icon give left 180 and top 90, so the
				// bottom lands at 150.
				can.drawBitmap(stickBitMap, 
							( returnBitMap.getWidth() - stickBitMap.getWidth())/2,
							returnBitMap.getHeight()/2 - stickBitMap.getHeight() , null);
				Utils.BitmapUtil.recycleBitmap(stickBitMap);
			}
			
			
			if(intent.hasExtra("extra_data") || Intent.ACTION_GET_CONTENT.equals(intent.getAction()) ){
				File locationImgFileName = new File( Utils.FileUtil.getDir(Environment.DIRECTORY_PICTURES, "Location"), getFileName());
				Utils.BitmapUtil.saveBitmapAsPNGFile(locationImgFileName, returnBitMap, 100);
				
				Uri curStorageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				if( curStorageUri != null)
				{
					// Inserts a media row for the file. The returned content Uri becomes the
					// intent data and replaces extra_data when the caller passed that key.
					Uri locationImgUri = getImageUri(curStorageUri, locationImgFileName, selectPosition);
					intent.setData(locationImgUri);

					if(intent.hasExtra("extra_data")){
						intent.putExtra("extra_data", locationImgUri);
					}
				}
			}
			// Both bitmaps are recycled only inside this branch; the snapshot bitmap must not be
			// used after this.
			Utils.BitmapUtil.recycleBitmap(returnBitMap);
			Utils.BitmapUtil.recycleBitmap(gpMapScreenBitMap);			
		}
		
		// The address line and map URL are filled only when the caller already put those keys, and
		// their values are overwritten.
		if(intent.hasExtra("extra_address_line") ){
			String addressStr = getExtraAddressLine(((GooLocPickMain)_context).getSticker());
			intent.putExtra("extra_address_line", addressStr);
		}
		
		if(intent.hasExtra("extra_googlemap_url") ){
			String urlstr = getExtraGoogleMapURL(selectPosition);
			intent.putExtra("extra_googlemap_url", urlstr);
		}
		return intent;
	}
	
	
	private void showNotEnoughAvailableStorage(){
		new AlertDialog.Builder(_context)
		.setTitle(R.string.alert_storage_full_title)
		.setMessage( R.string.alert_storage_full_message)
		.setNeutralButton(R.string.alert_storage_full_btn_ok, null)
		.create().show();
	}
	
	private String getFileName() {
		// Gives names like "GooLocPickMain_<millis>.png". Two saves in the same millisecond would
		// share a name.
		return ( GooLocPickMain.class.getSimpleName() + "_" + System.currentTimeMillis() + ".png" );
	}
	
	private Uri getImageUri(Uri uri, File locationImgFileName, LatLng position){
		return this._context.getContentResolver().insert(uri, getImageCV(locationImgFileName, position));
	}
	
	
	private ContentValues getImageCV(File locationImgFileName, LatLng position)
	{
	  ContentValues cv = new ContentValues();
	  cv.put(ImageColumns.DATA, locationImgFileName.getAbsolutePath() );
	  cv.put(ImageColumns.TITLE, locationImgFileName.getName());
	  cv.put(ImageColumns.DESCRIPTION, "Image captured by LocationPicker");
	  cv.put(ImageColumns.MIME_TYPE, "image/png");
	  // MediaStore dates are in seconds, hence the division by 1000.
	  cv.put(ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
	  cv.put(ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L); 
	  cv.put(ImageColumns.LATITUDE, position.latitude);
	  cv.put(ImageColumns.LONGITUDE, position.longitude);
	  // Read after the PNG was written; File.length() gives 0 if the file does not exist.
	  cv.put(ImageColumns.SIZE, locationImgFileName.length());

	  return cv;
	}
	
	/**
	 * Returns "" when there is no sticker. An empty address is only logged and still returned.
	 */
	private String getExtraAddressLine(Sticker sticker){
		String addressLine = "";
		if(sticker != null) {
			addressLine = sticker.getAddress();
			if("".equals(addressLine)){
				Logger.d(getClass(), "Address line is empty");
			}
		}
		return addressLine;
	}
	
	private String getExtraGoogleMapURL(LatLng gp){
		// Fixes zoom at 17, e.g. 25.03,121.56 gives ".../@25.03,121.56,17z".
		return "http://www.google.com/maps/preview/@" + gp.latitude + "," + gp.longitude + ",17z";
	}
	
	// getter.
	public SearchView getSearchAction(){
		// Null after onDestroy.
		return _searchAction;
	}
}
