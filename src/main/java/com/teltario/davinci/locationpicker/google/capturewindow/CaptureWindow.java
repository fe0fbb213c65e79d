/*
 * Builds and drives a resizable capture rectangle over a main layout: a full-size outer layout
 * holds a CaptureWindowFrame mask and, drawn on top of it, a centred resize window whose edges
 * carry eight touch handles. Dragging a handle changes the resize window's size evenly about the
 * centre. checkEdge clamps that size, and the layout pass that follows fires a listener that
 * copies the window's bounds, inset by half a handle, into the frame's mask. Touches on the frame
 * are passed to the hosting GooLocPickMain. addOnToMainLayout or constructCaptureWindow must run
 * before onDestroy, any reset or any getter, since these use the views built there;
 * getBitmapWithCaptureArea crops a bitmap to the same centred area.
 */
package com.teltario.davinci.locationpicker.google.capturewindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.GooLocPickMain;
import com.teltario.davinci.locationpicker.google.util.Logger;
import com.teltario.davinci.locationpicker.google.util.Picker;

public class CaptureWindow {
	/**
	 * Must be a GooLocPickMain at run time, because the frame's touch handler and the layout
	 * listener cast it to that type.
	 */
	private Context _context;
	private RelativeLayout _mainLayout;
	private RelativeLayout _captureWindow;
	private RelativeLayout _captureResizeWindow;
	private CaptureWindowFrame _captureWindowFrame;
	/**
	 * Scratch params object, replaced for each view in turn; once a view is given it, the view
	 * holds it, so the next view must get a new object rather than changes to this one.
	 */
	private RelativeLayout.LayoutParams _tempLayoutParams;
	
	private int _resizeControlDotDp = 36; // dp
	/**
	 * For example, at density 2 the 36 dp handle is 72 px.
	 */
	private int _resizeControlDotPx = 0; // px
	/**
	 * Half a handle, so the mask edge runs through the middle of each handle strip and half of
	 * each handle hangs outside the mask.
	 */
	private int _margin = 0;
	private int _minWidth = 0;
	private int _minHeight = 0;
	/**
	 * A max of 0 or less means no maximum: the resize window then matches its parent, and
	 * checkEdge bounds it by the capture window instead.
	 */
	private int _maxWidth = 0;
	private int _maxHeight = 0;
	
	/**
	 * Set only while a handle is pressed; the layout listener reads it to tell handle-driven
	 * resizes from other layout changes.
	 */
	private boolean _isDotTouch = false;
	
	// top dot
	private ImageView _resizeControlTopDot;
	// bottom dot
	private ImageView _resizeControlBottomDot ;
	// left dot
	private ImageView _resizeControlLeftDot;
	// right dot
	private ImageView _resizeControlRightDot;
	// top left dot
	private View _resizeControlTopLeftDot;
	// top right dot
	private View _resizeControlTopRightDot;
	// bottom left dot
	private View _resizeControlBottomLeftDot;
	// bottom right dot
	private View _resizeControlBottomRightDot;
	
	/**
	 * Kept so onDestroy can remove this exact listener from the resize window.
	 */
	private View.OnLayoutChangeListener _layoutChangeListener;
	
	/**
	 * Converts every dp limit to pixels once, so checkEdge and the layout code work only in px;
	 * the cast truncates, so 45 dp at density 1.5 gives 67 px.
	 */
	public CaptureWindow (Context context, Intent intent) {
		_context = context;
		
		// Every dp size below is scaled by the display density, which may be fractional (1.5, 0.75).
		float density = context.getResources().getDisplayMetrics().density;
		
		// initial min width
		_minWidth = (int)(intent.getIntExtra("extra_min_width_dp", Picker.DEFAULT_MIN_CAPTURE_WIDTH_DP) * density);
		// initial min height
		_minHeight = (int)(intent.getIntExtra("extra_min_height_dp", Picker.DEFAULT_MIN_CAPTURE_HEIGHT_DP) * density);
		// initial max width
		_maxWidth = (int)(intent.getIntExtra("extra_max_width_dp", 0) * density);
		// initial max height
		_maxHeight = (int)(intent.getIntExtra("extra_max_height_dp", 0) * density);
		// get resize control dot px
		_resizeControlDotPx = (int)(_resizeControlDotDp * density);
		// initial margin
		_margin = _resizeControlDotPx/2;
	}
	
	/**
	 * This requires constructCaptureWindow to have run, since every view and the frame are
	 * dereferenced. The frame's own cleanup runs before its listener is cleared.
	 */
	public void onDestroy () {
		unregisterTouchListener(_resizeControlTopDot);
		unregisterTouchListener(_resizeControlBottomDot);
		unregisterTouchListener(_resizeControlLeftDot);
		unregisterTouchListener(_resizeControlRightDot);
		unregisterTouchListener(_resizeControlTopLeftDot);
		unregisterTouchListener(_resizeControlTopRightDot);
		unregisterTouchListener(_resizeControlBottomLeftDot);
		unregisterTouchListener(_resizeControlBottomRightDot);
		_captureWindowFrame.onDestroy();
		unregisterTouchListener(_captureWindowFrame);
		unregisterTouchListener(_captureWindow);
		unregisterLayoutChangeListener(_captureResizeWindow);
		// Views are released only by dropping these references; the child views stay attached to
		// the outer layout.
		_tempLayoutParams = null;
		_mainLayout = null;
		_context = null;
	}
	
	public void unregisterTouchListener (View view) {
		view.setOnTouchListener(null);
	}
	
	public void unregisterLayoutChangeListener (View view) {
		// Also clears the field, so a second call removes nothing.
		view.removeOnLayoutChangeListener(_layoutChangeListener);
		_layoutChangeListener = null;
	}
	
	/**
	 * Adds the frame before the resize window, so the resize window is drawn above the frame and
	 * receives touches first where they overlap.
	 */
	public RelativeLayout constructCaptureWindow () {
		_captureWindow = new RelativeLayout(_context);
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		_tempLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// set layout
		_captureWindow.setLayoutParams(_tempLayoutParams);
		
		_captureWindowFrame = new CaptureWindowFrame(_context);
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		_tempLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// set layout
		_captureWindowFrame.setLayoutParams(_tempLayoutParams);
		
		_captureWindowFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns the host's result, so the host decides whether the frame consumes the
				// gesture.
				return ((GooLocPickMain)_context).captureTouchEvent("_captureWindowFrame", event);
			}
		});
		
		// capture resize window
		_captureResizeWindow = new RelativeLayout(_context);
		// A bounded window is max plus a half handle on each side, so its mask (inset by _margin)
		// starts exactly at the max; for example a max of 400 px with a 36 px margin gives 472 px.
		int width  = (_maxWidth <= 0 ? RelativeLayout.LayoutParams.MATCH_PARENT : _maxWidth + _margin*2) ;
		int height = (_maxHeight <= 0 ? RelativeLayout.LayoutParams.MATCH_PARENT : _maxHeight + _margin*2);
		
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(width, height);
		_tempLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// set layout
		_captureResizeWindow.setLayoutParams(_tempLayoutParams);
		// add capture resize window
		_captureResizeWindow.addOnLayoutChangeListener(
				_layoutChangeListener = new View.OnLayoutChangeListener() {			
					@Override
					public void onLayoutChange(View v, int left, int top, int right,
							int bottom, int oldLeft, int oldTop, int oldRight,
							int oldBottom) {
						int oldWidth  = oldRight - oldLeft;
						int oldHeight = oldBottom - oldTop;
						int newWidth  = right - left;
						int newHeight = bottom - top;
						
						// On a display that isDualWindow accepts, any layout change not caused by
						// a handle drag or by the sticker resyncs the mask from the window's
						// current bounds.
						if(isDualWindow(v.getContext()) && !_isDotTouch && !((GooLocPickMain)_context).getSticker().isStickTouch()) {
							Logger.d(getClass(), "In dual, Layout Change! Wold="+oldWidth+" Hold="+ oldHeight + " Wnew="+newWidth+" Hnew="+newHeight);
							
							// Logs half the new height next to the sticker's height and y
							// position.
							Logger.d(getClass(), (bottom - top)/2+"/"+ ((GooLocPickMain)_context).getSticker().getHeight()+"/"+((GooLocPickMain)_context).getSticker().getY());
							
							resetCaptureFrame();
						} else if (_isDotTouch || ((GooLocPickMain)_context).getRestart()) {
							Logger.d(getClass(), "Frame change" );
							resetCaptureFrame(left, top, right, bottom, _margin);
							((GooLocPickMain)_context).setRestart(false);
						}
						
						
					}
					
					// True only when the default display's name is exactly six characters long and
					// starts with the given prefix.
					public boolean isDualWindow(Context context) {
				        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				        String id = wm.getDefaultDisplay().getName();
				        if (id.length() == 6 && id.startsWith("ASUS-"))
				            return true;
				        return false;
				    }
		});
		// initial screen control dots
		initCaptureScreenControlDot();
		
		_captureWindow.addView(_captureWindowFrame);
		_captureWindow.addView(_captureResizeWindow);
		return _captureWindow;
	}
	
	public void resetCaptureFrame (int left, int top, int right, int bottom, int margin) {
		// Insets each side by margin, so the mask is the resize window minus the half-handle band;
		// for example, left 100 with margin 36 gives a mask left of 136.
		_captureWindowFrame.setMaskLeft(left + margin);
		_captureWindowFrame.setMaskTop(top + margin);
		_captureWindowFrame.setMaskRight(right - margin);
		_captureWindowFrame.setMaskBottom(bottom - margin);
		_captureWindowFrame.invalidate();
	}
	
	/**
	 * Same inset as the other overload, but reads the bounds from the resize window itself, so it
	 * is only meaningful after that window has been laid out.
	 */
	public void resetCaptureFrame () {
		_captureWindowFrame.setMaskLeft(_captureResizeWindow.getLeft() + _margin);
		_captureWindowFrame.setMaskTop(_captureResizeWindow.getTop() + _margin);
		_captureWindowFrame.setMaskRight(_captureResizeWindow.getRight() - _margin);
		_captureWindowFrame.setMaskBottom(_captureResizeWindow.getBottom() - _margin);
		_captureWindowFrame.invalidate();
	}

	private void initCaptureScreenControlDot () {
		// One listener serves all eight handles and tells them apart by comparing v against each
		// handle field.
		View.OnTouchListener scale = new View.OnTouchListener() {
			private int originalX;
			private int originalY;
			private RelativeLayout.LayoutParams _layoutParamsBeforeResize;
			private RelativeLayout.LayoutParams _layoutParamsTempResize;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// Edge handles light their opposite partner; corner handles light all four
					// edge strips, as a corner resizes both axes.
					case MotionEvent.ACTION_DOWN:
						_isDotTouch = true;
						
						if(v == _resizeControlTopDot || v == _resizeControlBottomDot) {
							_resizeControlTopDot.setPressed(true);
							_resizeControlBottomDot.setPressed(true);
						} else if(v == _resizeControlLeftDot || v == _resizeControlRightDot) {
							_resizeControlLeftDot.setPressed(true);
							_resizeControlRightDot.setPressed(true);
						} else {
							_resizeControlTopDot.setPressed(true);
							_resizeControlBottomDot.setPressed(true);
							_resizeControlLeftDot.setPressed(true);
							_resizeControlRightDot.setPressed(true);
						}
						
						// This is the window's live params object, so replacing MATCH_PARENT with
						// the measured width and height writes pixel sizes into the current
						// layout; the size arithmetic below needs those pixel values.
						_layoutParamsBeforeResize = (RelativeLayout.LayoutParams)_captureResizeWindow.getLayoutParams();
						_layoutParamsBeforeResize.width = _captureResizeWindow.getWidth();
						_layoutParamsBeforeResize.height = _captureResizeWindow.getHeight();
						
						// A separate params copy is edited during the drag, so the size at
						// touch-down stays as the base for every move.
						_layoutParamsTempResize = new RelativeLayout.LayoutParams(_layoutParamsBeforeResize.width, _layoutParamsBeforeResize.height);
						_layoutParamsTempResize.leftMargin = _layoutParamsBeforeResize.leftMargin;
						_layoutParamsTempResize.topMargin = _layoutParamsBeforeResize.topMargin;
						_layoutParamsTempResize.rightMargin = _layoutParamsBeforeResize.rightMargin;
						_layoutParamsTempResize.bottomMargin = _layoutParamsBeforeResize.bottomMargin;
						_layoutParamsTempResize.addRule(RelativeLayout.CENTER_IN_PARENT);
						
						// Raw screen coordinates are used because the handle itself moves while
						// the window resizes, so view-local coordinates would drift.
						originalX = (int) event.getRawX();
						originalY = (int) event.getRawY();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						_isDotTouch = false;
						// The resized params become the new baseline for the next drag.
						_layoutParamsBeforeResize = _layoutParamsTempResize;
						
						if(v == _resizeControlTopDot || v == _resizeControlBottomDot) {
							_resizeControlTopDot.setPressed(false);
							_resizeControlBottomDot.setPressed(false);
						} else if(v == _resizeControlLeftDot || v == _resizeControlRightDot) {
							_resizeControlLeftDot.setPressed(false);
							_resizeControlRightDot.setPressed(false);
						} else {
							_resizeControlTopDot.setPressed(false);
							_resizeControlBottomDot.setPressed(false);
							_resizeControlLeftDot.setPressed(false);
							_resizeControlRightDot.setPressed(false);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						/**
						 * v = _resizeControlTopDot top
						 * v = _resizeControlBottomDot bottom
						 * v = _resizeControlRightDot right
						 * v = _resizeControlLeftDot left
						 * v = _resizeControlTopLeftDot top/left
						 * v = _resizeControlTopRightDot top/right
						 * v = _resizeControlBottomLeftDot bottom/left
						 * v = _resizeControlBottomRightDot bottom/right
						 */
						if(v == _resizeControlTopDot || v == _resizeControlTopLeftDot || v == _resizeControlTopRightDot) {
							// The window stays centred, so both edges move: doubling the finger's
							// travel keeps the dragged edge under the finger; dragging up 30 px
							// from a height of 500 gives 500 + 60 = 560.
							_layoutParamsTempResize.height = _layoutParamsBeforeResize.height - 2*((int) event.getRawY() - originalY);
						} else if(v == _resizeControlBottomDot || v == _resizeControlBottomLeftDot || v == _resizeControlBottomRightDot) {
							_layoutParamsTempResize.height = _layoutParamsBeforeResize.height + 2*((int) event.getRawY() - originalY);
						}
						
						// Edge handles fall through only one of these two chains, so they change
						// just one dimension while corner handles change both.
						if(v == _resizeControlLeftDot || v == _resizeControlTopLeftDot || v == _resizeControlBottomLeftDot) {
							_layoutParamsTempResize.width = _layoutParamsBeforeResize.width - 2*((int) event.getRawX() - originalX);
						} else if(v == _resizeControlRightDot || v == _resizeControlTopRightDot || v == _resizeControlBottomRightDot) {
							_layoutParamsTempResize.width = _layoutParamsBeforeResize.width + 2*((int) event.getRawX() - originalX);
						}
						
						// Clamped before being applied, so the mask never sees a size out of
						// bounds.
						checkEdge(_layoutParamsTempResize);
						
						// Starts a layout pass whose change listener sees _isDotTouch still set
						// and moves the mask to the new bounds.
						_captureResizeWindow.setLayoutParams(_layoutParamsTempResize);
						
						break;
				}
				// Always consumes the event, so the handle keeps receiving the MOVE and UP events
				// of the gesture.
				return true;
			}
		};
		
		// top dot
		_resizeControlTopDot = new ImageView(_context);
		_resizeControlTopDot.setImageResource(R.drawable.ic_top_bottom);
		_resizeControlTopDot.setOnTouchListener(scale);
		// initial layout, positioned against the corner dots by their ids
		_tempLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, _resizeControlDotPx);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		_tempLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The top strip spans between the two top corner handles through their ids 12 and 34, set
		// further down; RelativeLayout resolves these ids among siblings when it measures, so the
		// corners may be added afterwards.
		_tempLayoutParams.addRule(RelativeLayout.RIGHT_OF, 12);
		_tempLayoutParams.addRule(RelativeLayout.LEFT_OF, 34);
		// set layout
		_resizeControlTopDot.setLayoutParams(_tempLayoutParams);
		// add screen control dots
		_captureResizeWindow.addView(_resizeControlTopDot);
		
		// bottom dot
		_resizeControlBottomDot = new ImageView(_context);
		_resizeControlBottomDot.setImageResource(R.drawable.ic_top_bottom);
		_resizeControlBottomDot.setOnTouchListener(scale);
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, _resizeControlDotPx);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		_tempLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Bottom strip runs between the bottom corners with ids 56 and 78.
		_tempLayoutParams.addRule(RelativeLayout.RIGHT_OF, 56);
		_tempLayoutParams.addRule(RelativeLayout.LEFT_OF, 78);
		// set layout
		_resizeControlBottomDot.setLayoutParams(_tempLayoutParams);
		// add screen control dots
		_captureResizeWindow.addView(_resizeControlBottomDot);
		
		// left dot
		_resizeControlLeftDot = new ImageView(_context);
		_resizeControlLeftDot.setImageResource(R.drawable.ic_left_right);
		_resizeControlLeftDot.setOnTouchListener(scale);
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(_resizeControlDotPx, RelativeLayout.LayoutParams.MATCH_PARENT);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		_tempLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Left strip runs from below the top-left corner to above the bottom-left corner.
		_tempLayoutParams.addRule(RelativeLayout.BELOW, 12);
		_tempLayoutParams.addRule(RelativeLayout.ABOVE, 56);
		// set layout
		_resizeControlLeftDot.setLayoutParams(_tempLayoutParams);
		// add screen control dots
		_captureResizeWindow.addView(_resizeControlLeftDot);
		
		// right dot
		_resizeControlRightDot = new ImageView(_context);
		_resizeControlRightDot.setImageResource(R.drawable.ic_left_right);
		_resizeControlRightDot.setOnTouchListener(scale);
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(_resizeControlDotPx, RelativeLayout.LayoutParams.MATCH_PARENT);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		_tempLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Right strip runs between the right-hand corners with ids 34 and 78.
		_tempLayoutParams.addRule(RelativeLayout.BELOW, 34);
		_tempLayoutParams.addRule(RelativeLayout.ABOVE, 78);
		// set layout
		_resizeControlRightDot.setLayoutParams(_tempLayoutParams);
		// add screen control dots
		_captureResizeWindow.addView(_resizeControlRightDot);
		
		// top left dot
		_resizeControlTopLeftDot = new View(_context);
		// These ids must stay unique among the resize window's children and match the ids used in
		// the strips' rules.
		_resizeControlTopLeftDot.setId(12);
		_resizeControlTopLeftDot.setOnTouchListener(scale);
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(_resizeControlDotPx, _resizeControlDotPx);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// set layout
		_resizeControlTopLeftDot.setLayoutParams(_tempLayoutParams);
		// add screen control dots
		_captureResizeWindow.addView(_resizeControlTopLeftDot);
		
		// top right dot
		_resizeControlTopRightDot = new View(_context);
		_resizeControlTopRightDot.setId(34);
		_resizeControlTopRightDot.setOnTouchListener(scale);
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(_resizeControlDotPx, _resizeControlDotPx);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// set layout
		_resizeControlTopRightDot.setLayoutParams(_tempLayoutParams);
		// add screen control dots
		_captureResizeWindow.addView(_resizeControlTopRightDot);
		
		// bottom left dot
		_resizeControlBottomLeftDot = new View(_context);
		_resizeControlBottomLeftDot.setId(56);
		_resizeControlBottomLeftDot.setOnTouchListener(scale);
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(_resizeControlDotPx, _resizeControlDotPx);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// set layout
		_resizeControlBottomLeftDot.setLayoutParams(_tempLayoutParams);
		// add screen control dots
		_captureResizeWindow.addView(_resizeControlBottomLeftDot);
		
		// bottom right dot
		_resizeControlBottomRightDot = new View(_context);
		_resizeControlBottomRightDot.setId(78);
		_resizeControlBottomRightDot.setOnTouchListener(scale);
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(_resizeControlDotPx, _resizeControlDotPx);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		_tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// set layout
		_resizeControlBottomRightDot.setLayoutParams(_tempLayoutParams);
		// add screen control dots
		_captureResizeWindow.addView(_resizeControlBottomRightDot);
	}
	
	/**
	 * Called by the move handler on the params it is about to apply; sizes include the two
	 * half-handle bands, so the limits are the mask limits plus 2 * _margin.
	 */
	private void checkEdge (RelativeLayout.LayoutParams layoutParams) {
		// check width
		if(layoutParams.width < _minWidth + _margin*2) {
			layoutParams.width = _minWidth + _margin*2;
		} else if(_maxWidth <= 0) {
			// With no maximum, the window may grow to the capture window plus one half handle per
			// side, so the mask can reach the capture window's full edges.
			if(layoutParams.width > _captureWindow.getWidth()+_margin*2) {
				layoutParams.width = _captureWindow.getWidth()+_margin*2;
			}
		} else {
			if(layoutParams.width > _maxWidth + _margin*2 || layoutParams.width > _captureWindow.getWidth()+_margin*2) {
				// With a maximum, the smaller of the max and the capture window size wins.
				layoutParams.width = Math.min(_maxWidth + _margin*2, _captureWindow.getWidth()+_margin*2);
			}
		}
		// check height
		if(layoutParams.height < _minHeight + _margin*2) {
			layoutParams.height = _minHeight + _margin*2;
		} else if(_maxHeight <= 0) {
			if(layoutParams.height > _captureWindow.getHeight()+_margin*2) {
				layoutParams.height = _captureWindow.getHeight()+_margin*2;
			}
		} else {
			if(layoutParams.height > _maxHeight + _margin*2 || layoutParams.height > _captureWindow.getHeight()+_margin*2) {
				layoutParams.height = Math.min(_maxHeight + _margin*2, _captureWindow.getHeight()+_margin*2);
			}
		}
		// check window location
		// x
		if(_maxWidth <= 0) {
			if(layoutParams.width > _captureWindow.getWidth()) {
				// A window wider than its parent gets equal negative margins so it overhangs each
				// side and stays centred; for example, width 1080 and window 1151 give leftMargin
				// -35 (integer division truncates toward zero) and rightMargin -36, which absorbs
				// the odd pixel.
				layoutParams.leftMargin = (_captureWindow.getWidth() - layoutParams.width)/2;
				layoutParams.rightMargin = _captureWindow.getWidth() - (layoutParams.leftMargin + layoutParams.width);
			} else {
				layoutParams.leftMargin = 0;
				layoutParams.rightMargin = 0;
			}
		} else if(layoutParams.width > _maxWidth || layoutParams.width > _captureWindow.getWidth()){
			layoutParams.leftMargin = (_captureWindow.getWidth() - layoutParams.width)/2;
			layoutParams.rightMargin = _captureWindow.getWidth() - (layoutParams.leftMargin + layoutParams.width);
		} else {
			// Zero margins leave centring to CENTER_IN_PARENT.
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
		}
		// y
		if(_maxHeight <= 0) {
			// Vertical placement follows the same rules as the horizontal placement above.
			if(layoutParams.height > _captureWindow.getHeight()) {
				layoutParams.topMargin = (_captureWindow.getHeight() - layoutParams.height)/2;
				layoutParams.bottomMargin = _captureWindow.getHeight() - (layoutParams.topMargin + layoutParams.height);
			} else {
				layoutParams.topMargin = 0;
				layoutParams.bottomMargin = 0;
			}
		} else if(layoutParams.height > _maxHeight || layoutParams.height > _captureWindow.getHeight()){
			layoutParams.topMargin = (_captureWindow.getHeight() - layoutParams.height)/2;
			layoutParams.bottomMargin = _captureWindow.getHeight() - (layoutParams.topMargin + layoutParams.height);
		} else {
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = 0;
		}
	}
	
	/**
	 * Builds new params with zero margins, so the offsets set by checkEdge are not restored; the
	 * layout change that follows updates the mask only if a handle is pressed, a restart is
	 * pending or the dual-window branch applies.
	 */
	public void restoreCaptureResizeWindowState (int width, int height) {
		// initial layout
		_tempLayoutParams = new RelativeLayout.LayoutParams(width, height);
		_tempLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// set layout
		_captureResizeWindow.setLayoutParams(_tempLayoutParams);
	}
	
	public Bitmap getBitmapWithCaptureArea (Bitmap bitmap) {
		
		// Assumes the resize window is centred in the main layout: main 1080, window 600 and
		// margin 36 give x = 240 + 36 = 276, and the crop width 1080 - 552 = 528 equals the mask
		// width 600 - 72.
		int x      = (getMainLayoutWidth() - _captureResizeWindow.getWidth())/2 + _margin;
		int y      = (getMainLayoutHeight() - _captureResizeWindow.getHeight())/2 + _margin;
		
		
		Logger.d(getClass(), "a-X: "+x+", Y: "+y);
		
		// A window wider than the main layout plus two margins would give a negative offset;
		// clamping to 0 keeps the crop origin inside the bitmap.
		x = x < 0 ? 0 : x;
		y = y < 0 ? 0 : y;
		
		Logger.d(getClass(), "b-X: "+x+", Y: "+y);
		
		// The crop is symmetric about the centre, so the bitmap must be at least the main layout's
		// size; Bitmap.createBitmap throws IllegalArgumentException for a region outside the
		// source.
		bitmap = Bitmap.createBitmap(
				bitmap, 
				x, 
				y, 
				getMainLayoutWidth() - x*2, 
				getMainLayoutHeight() - y*2);
		
		return bitmap;
	}
	
	/**
	 * Stores the main layout before building the capture window, because the bitmap crop later
	 * reads its size.
	 */
	public RelativeLayout addOnToMainLayout (RelativeLayout mainLayout) {
		_mainLayout = mainLayout;
		
		// add capture window
		_mainLayout.addView(constructCaptureWindow());
		
		return _mainLayout;
	}
	
	public void setCaptureWindowLayout (RelativeLayout.LayoutParams layoutParams) {
		// Unlike the handle drag, this applies the params without checkEdge.
		_captureResizeWindow.setLayoutParams(layoutParams);
	}
	
	/**
	 * Returns 0 until the main layout has been laid out.
	 */
	public int getMainLayoutWidth () {
		return _mainLayout.getWidth();
	}
	
	public int getMainLayoutHeight () {
		return _mainLayout.getHeight();
	}
	
	/**
	 * Returns the live params object, so changing it without a later setLayoutParams or
	 * requestLayout is not reflected on screen.
	 */
	public RelativeLayout.LayoutParams getCaptureResizeWindowLayoutParams () {
		return (RelativeLayout.LayoutParams)_captureResizeWindow.getLayoutParams();
	}
	
	public int getCaptureResizeWindowWidth () {
		return _captureResizeWindow.getWidth();
	}
	
	public int getCaptureResizeWindowHeight () {
		return _captureResizeWindow.getHeight();
	}
	
	/**
	 * Position relative to the outer capture window, and 0 before the first layout.
	 */
	public int getCaptureResizeWindowLeft () {
		return _captureResizeWindow.getLeft();
	}
	
	public int getCaptureResizeWindowTop () {
		return _captureResizeWindow.getTop();
	}
	
	public int getCaptureResizeWindowRight () {
		return _captureResizeWindow.getRight();
	}
	
	public int getCaptureResizeWindowBottom () {
		return _captureResizeWindow.getBottom();
	}
	
	/**
	 * Callers inset the resize window's bounds by this value to get the mask bounds, as
	 * resetCaptureFrame does.
	 */
	public int getMargin () {
		return _margin;
	}
}
