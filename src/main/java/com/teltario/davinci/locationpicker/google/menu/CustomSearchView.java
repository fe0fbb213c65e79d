/*
 * Widens the platform SearchView so that, while it is collapsed, touches go to a gesture detector:
 * a single tap expands it and a long press shows a hint toast with the search label. Once
 * expanded, touches go straight to its first child view. On devices below API 21, a collapsed
 * press tints the background and the tint is removed on release or cancel.
 */
package com.teltario.davinci.locationpicker.google.menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.SearchView;
import android.widget.Toast;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.util.Logger;
import com.teltario.davinci.locationpicker.google.util.Utils;

public class CustomSearchView extends SearchView implements OnGestureListener{

	public CustomSearchView(Context context) {
		super(context);
		init();
	}

	public CustomSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private GestureDetector _detector;
	
	/**
	 * Both constructors call this, so the detector exists before any touch arrives. This view is
	 * its own listener.
	 */
	public void init(){
		_detector = new GestureDetector(this.getContext(), this);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		Logger.d(getClass(), "dispatchTouchEvent: " + ev.getAction());
		
		if(!this.isIconified()){
			// Going straight to the first child bypasses the detector, so gestures no longer
			// expand or show the toast while the field is being edited.
			return getChildAt(0).dispatchTouchEvent(ev);
		}
		else{
			// Pressed highlight for devices below API 21.
			if( ev.getAction() == MotionEvent.ACTION_DOWN && Utils.SystemUtil.getDeviceSDKVersion() < Build.VERSION_CODES.LOLLIPOP) {
				this.setBackgroundColor(Color.parseColor("#013e5e"));
			}
			else if( (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && Utils.SystemUtil.getDeviceSDKVersion() < Build.VERSION_CODES.LOLLIPOP ) {
				this.setBackgroundColor(0x00000000);
			}
			// The detector's result becomes the dispatch result, so the view keeps getting the
			// rest of a gesture only when onDown or a later callback returns true.
			return _detector.onTouchEvent(ev);
		}
	}
	
	

	@Override
	public boolean onDown(MotionEvent e) {
		Logger.d(getClass(), "onDown");
		// Returning true claims the gesture, which the detector needs before it can report
		// onSingleTapUp or onLongPress.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Logger.d(getClass(), "onShowPress");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Logger.d(getClass(), "onSingleTapUp");
		// Expanding here is the only way a tap opens the view, since collapsed touches never reach
		// the children.
		this.setIconified(false);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		Logger.d(getClass(), "onScroll");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Toast toast = Toast.makeText(this.getContext(),  R.string.btn_search, Toast.LENGTH_SHORT);
		// The toast is anchored to the top right. The x offset is half the width plus three times
		// the right edge, and the y offset is the bottom edge.
		toast.setGravity(Gravity.TOP | Gravity.RIGHT,this.getWidth()/2 + this.getRight()*3 , this.getBottom());
		toast.show();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		Logger.d(getClass(), "onFling");
		return false;
	}
}
