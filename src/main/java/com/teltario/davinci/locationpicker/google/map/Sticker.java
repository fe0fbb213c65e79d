/*
 * Shows a draggable pin image with an address bubble above it (a TextView that starts hidden),
 * built as a vertical LinearLayout placed in the main activity's RelativeLayout. StickListener
 * turns touches on the pin into either a drag or a tap. A drag moves the view by changing its
 * margins, and on release passes the pin tip's coordinates to the main activity's moveMapTo. A tap
 * hides the bubble, re-shows a stored address, shows a no-network toast, or re-centres the map on
 * its camera target. Showing the bubble arms a one-shot layout listener that resizes the
 * activity's capture window around the sticker.
 */
package com.teltario.davinci.locationpicker.google.map;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.GooLocPickMain;
import com.teltario.davinci.locationpicker.google.capturewindow.CaptureWindow;
import com.teltario.davinci.locationpicker.google.fragment.CheckNetwork;
import com.teltario.davinci.locationpicker.google.util.Logger;
import com.teltario.davinci.locationpicker.google.util.Picker;
import com.teltario.davinci.locationpicker.google.util.Utils;

public class Sticker extends LinearLayout {

    private Context                         _context;
    /**
     * Self-reference used inside StickListener to call hidePop and read the sticker's position;
     * cleared in onDestroy.
     */
    private Sticker                         _sticker;                   // Pointer to this class

    /**
     * Kept as a field so onDestroy can remove the same listener instance that was added.
     */
    private View.OnLayoutChangeListener     _layoutChangeListener;      // Adjusts the capture window on layout change

    private ImageView                       _stickImage;
    private TextView                        _stickText;

    // Touch type for sticker
    private boolean                         _stickTouch;
    /**
     * _stickTouch is true from ACTION_DOWN to ACTION_UP; _stickMove turns true once the finger
     * passes the click threshold and is reset on release. Both are exposed through isStickTouch
     * and isStickMove.
     */
    private boolean                         _stickMove;

    // Notice
    private Toast                           _toast;                 // Toast show message

    // Visibility to default sticker style
    public boolean                          _showInfo;

    public Sticker(Context context) {
        super(context);
        _context = context;
        // Initial sticker setting
        setInitialSetting();
        // Add view to sticker
        initStickerLayout();
        _sticker = this;
    }

    /**
     * Set preference to sticker
     */
    private void setInitialSetting() {
        // About touch reaction
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Layout description
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Set TextView & ImageView in this sticker
     */
    private void initStickerLayout() {
        // Setting TextView on sticker
        _stickText = new TextView(_context);
        _stickText.setBackgroundResource(R.drawable.pop);
        _stickText.setGravity(Gravity.CENTER);
        _stickText.setText("");
        _stickText.setTextSize(18.0F);
        _stickText.setPadding(9,5,9,32);
        // Starts GONE with empty text, so the first tap is treated as a request for an address
        // rather than a reveal.
        _stickText.setVisibility(View.GONE);
        // Setting ImageView on sticker
        _stickImage = new ImageView(_context);
        _stickImage.setImageDrawable(_context.getResources().getDrawable(R.drawable.ic_stick));
        // Only the image gets the touch listener, so touching the bubble does not start a drag.
        _stickImage.setOnTouchListener(new StickListener());
        // Add view to sticker
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(_stickText, lp);
        addView(_stickImage, lp);
        setPadding(0, 4, 0, 0);
        // Adjust capture window when got new text address
        _layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The context must be a GooLocPickMain; the cast here and in the touch code fails
                // for any other Context.
                GooLocPickMain mainInstance = ((GooLocPickMain) _context);
                CaptureWindow captureWindow = mainInstance.getCaptureWindow();
                // Redraw capture window
                if (_needChange) {
                    // Cleared first, so only the first layout after showPop adjusts the capture
                    // window; later layouts, such as those caused by dragging, leave it alone.
                    _needChange = false;
                    RelativeLayout.LayoutParams lp = captureWindow.getCaptureResizeWindowLayoutParams();
                    // left/top/right/bottom are this sticker's bounds in its parent. By default
                    // the frame hugs the sticker horizontally and extends below it by its own
                    // height: top 100 and bottom 180 give capWinBottom 260.
                    int capWinLeft = left;
                    int capWinTop = top;
                    int capWinRight = right;
                    int capWinBottom = bottom + (bottom-top); // extend below the sticker by its own height

                    // Two condition(Width and height) for capture window
                    if (isCaptureWindowWidthSmallerThanSticker(captureWindow, left, right)
                            && isCaptureWindowHeightSmallerThanSticker(captureWindow, top, bottom)) {
                        // Both dimensions too small: the width is the sticker width plus a margin
                        // on each side, and the height is twice the sticker height plus margin.
                        // For a 120x80 sticker with margin 10, that is 140 by 180.
                        lp.width = (right - left) + captureWindow.getMargin()*2;
                        lp.height = ((bottom-top) + captureWindow.getMargin())*2;
                    } else {
                        // Set the width
                        if (isCaptureWindowWidthSmallerThanSticker(captureWindow, left, right)) {
                            // The combined case was handled above, so at most one check is true
                            // here. For the dimension that already fits, the frame takes the
                            // current window's edges inset by the margin. When neither check is
                            // true, the frame is redrawn inside the window's own inset edges.
                            lp.width = (right - left) + captureWindow.getMargin()*2;
                            lp.leftMargin = -captureWindow.getMargin()*2;
                            lp.rightMargin = -captureWindow.getMargin()*2;

                            capWinTop = captureWindow.getCaptureResizeWindowTop() + captureWindow.getMargin();
                            capWinBottom = captureWindow.getCaptureResizeWindowBottom() - captureWindow.getMargin();
                        } else {
                            capWinLeft = captureWindow.getCaptureResizeWindowLeft() + captureWindow.getMargin();
                            capWinRight = captureWindow.getCaptureResizeWindowRight() - captureWindow.getMargin();
                        }
                        // Set the height
                        if (isCaptureWindowHeightSmallerThanSticker(captureWindow, top, bottom)) {
                            lp.height = ((bottom-top)  + captureWindow.getMargin())*2;

                            capWinLeft = captureWindow.getCaptureResizeWindowLeft() + captureWindow.getMargin();
                            capWinRight = captureWindow.getCaptureResizeWindowRight() - captureWindow.getMargin();
                        } else {
                            capWinTop = captureWindow.getCaptureResizeWindowTop() + captureWindow.getMargin();
                            capWinBottom = captureWindow.getCaptureResizeWindowBottom() - captureWindow.getMargin();
                        }
                    }
                    // Redraw the capture frame with use frame info
                    captureWindow.resetCaptureFrame(capWinLeft, capWinTop, capWinRight, capWinBottom, 0);
                    // lp is the object returned by the capture window's getter, changed in place
                    // above and passed back after the frame is reset.
                    captureWindow.setCaptureWindowLayout(lp);
                }
            }
        };
        this.addOnLayoutChangeListener(_layoutChangeListener);
    }

    /**
     * Whether the capture window has to be adjusted on the next layout after the pop is shown
     */
    private boolean _needChange;
    /**
     * True when the window is narrower than the sticker plus one margin on each side.
     */
    public boolean isCaptureWindowWidthSmallerThanSticker(CaptureWindow captureWindow, int left, int right) {
        return captureWindow.getCaptureResizeWindowWidth() < ((right-left) +
                captureWindow.getMargin()*2);
    }
    public boolean isCaptureWindowHeightSmallerThanSticker(CaptureWindow captureWindow, int top, int bottom) {
        // Compares only top edges. With margin 10 and a sticker top of 100, a window top of 95 is
        // greater than 90, so the sticker reaches above the window and this returns true.
        return captureWindow.getCaptureResizeWindowTop() > top - captureWindow.getMargin();
    }

    /**
     * Release the resources during the destroy progress(GooLocPickMain)
     */
    public void onDestroy() {
        // Release onLayoutChangeListener
        removeOnLayoutChangeListener(_layoutChangeListener);
        // After this the views are null, so any later call that touches _stickText or _stickImage
        // throws. This must be the last call on the sticker.
        _layoutChangeListener = null;
        // Release touchListener
        _stickImage.setOnTouchListener(null);
        // Release view
        _stickText = null;
        _stickImage = null;
        _sticker = null;
        _context = null;
        if (_toast != null)
            _toast.cancel();
        _toast = null;
        System.gc();
    }

    /**
     * Touch according the check network
     *
     * @param showInfo
     */
    public void onStickClick(boolean showInfo) {
        // showInfo is the bubble state at touch-down; if it was visible, the tap hides it.
        if (showInfo) {
            hidePop();
        }
        else {
            // A stored address means the hidden bubble is simply shown again, with no new lookup.
            if (_stickText.getText().length() != 0){
                Logger.d(getClass(), "Show pop, show false to true");
                showPop();
            }
            else if (!CheckNetwork.isNetworkEnabled(_context)) {
				// Show the toast tips from no network connection
				_toast = Utils.ToastUtil.restart(_context, _toast, R.string.toast_no_network_connection);
			}
			else {
				// Press stick to get the address
				GooLocPickMain mainInstance = (GooLocPickMain)_context;
				// With no address and a network available, the map is moved to its current camera
				// target through the same main-activity call used after a drag.
				mainInstance.moveMapTo(mainInstance.getGoogleMap().getCameraPosition().target);
			}
		}
	}

	/**
	 * {@link Sticker#showPop()}
	 * @param address
	 */
	public void showPop(String address) {
        // Sets the text before showPop so the layout pass caused by becoming visible measures the
        // new address.
        _stickText.setText(address);
		showPop();
    }

    /**
     * Show previous address when click stick and visibility
     * ++ About two kinds of use case
     *  1. Move map
     *  2. Touch sticker
     *      1). Show: false -> true
     *      2). Hide: true -> false
     */
    public void showPop() {
        // The flag is set before the visibility change, so the layout pass that VISIBLE triggers
        // resizes the capture window.
        _needChange = true;
        _showInfo = true;
        _stickText.setVisibility(View.VISIBLE);
    }

    /**
     * Hide pop window from sticker
     *
     * {@link Sticker#hidePop()}
     */
    public void hidePop(String address) {
        // ACTION_MOVE passes null here. TextView stores it as empty text, so the next tap asks for
        // a new address.
        _stickText.setText(address);
        hidePop();
    }

    /**
     * Hide pop window from sticker
     */
    public void hidePop() {
        // Does not set _needChange, so hiding the bubble leaves the capture window as it is.
        _showInfo = false;
        _stickText.setVisibility(View.GONE);
    }

    /**
     * Control the sticker whether show or disappear
     *
     * @param visibility
     */
    public void setStickVisibility(int visibility, RelativeLayout mainLayout){
        if (visibility == View.GONE)
            Logger.d(getClass(), "Stick setStickVisibility(GONE)");
        else {
            Logger.d(getClass(), "Stick setStickVisibility(VISIBLE)");
            // Only when shown is the sticker re-anchored using half the main layout's height. That
            // height is 0 until the layout has been measured.
            RelativeLayout.LayoutParams lp = Utils.RelativeLayoutUtil.getCenterBottomLayoutParams(mainLayout.getHeight()/2);
            this.setLayoutParams(lp);
        }
        // GONE only logs and hides, so the sticker keeps its dragged position.
        this.setVisibility(visibility);
    }

    public int getStickHeight(){
        // Height of the pin image alone, excluding the bubble and the 4-pixel top padding.
        return _stickImage.getHeight();
    }


    public String getAddress() {
        return _stickText.getText().toString();
    }

    public boolean isStickMove() {
        return _stickMove;
    }

    public boolean isStickTouch() {
        return _stickTouch;
    }

    public boolean isPopShow() {
        return _showInfo;
    }

    /**
     * Listen user's touch motion
     */
    private class StickListener implements OnTouchListener {

        // Original position before move
        private RelativeLayout.LayoutParams originalLP;
        /**
         * Raw screen coordinates at ACTION_DOWN. Raw values are used because the view moves under
         * the finger, which would shift view-relative coordinates.
         */
        private float tx, ty;
        private boolean isPreviousShow;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While the map itself is being touched, events are declined and the drag origin is
            // dropped.
            if (((GooLocPickMain) _context).isMapTouch()) {
                Logger.d(getClass(), "MapTouch");
                originalLP = null;
                return false;
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        _stickMove = false;
                        _stickTouch = true;

                        // Saved because a drag hides the bubble and sets _showInfo to false;
                        // ACTION_UP restores this value before treating the touch as a tap.
                        isPreviousShow = _showInfo;

                        recordCurrentPos(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // New margins are the origin plus the finger's movement. With an origin
                        // left of 200, touch-down at rawX 500 and a move to 530, leftMargin
                        // becomes 230.
                        if (_stickMove) {
                            // Restore text from sticker
                            _sticker.hidePop(null);
                            // Modify the left and top variables of the layoutparams
                            RelativeLayout.LayoutParams lp = Utils.RelativeLayoutUtil.getMarginLayoutParams(
                                    originalLP.leftMargin + (int) (event.getRawX() - tx),
                                    originalLP.topMargin + (int) (event.getRawY() - ty),
                                    0, 0);
                            setLayoutParams(lp);
                        } else {
                            // Movement below the threshold counts as jitter. The first crossing
                            // only switches to drag mode, and the layout moves from the next
                            // ACTION_MOVE.
                            if (isStickGetMove(event)) {
                                _stickMove = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        _stickTouch = false;
                        if (_stickMove) {
                            ((GooLocPickMain) _context).moveMapTo(getLeft() + (getWidth() / 2), getTop() + getHeight());
                            _stickMove = false;
                        } else {
                            // Restores the state saved at touch-down and treats the touch as a
                            // tap; returning false leaves the event unconsumed.
                            _showInfo = isPreviousShow;
                            onStickClick(_showInfo);
                            originalLP = null;
                            return false;
                        }
                        break;
                }
            }
            return true;
        }

        private void recordCurrentPos(MotionEvent event) {
            // The origin is the sticker's position plus the image's offset inside it. With the
            // bubble GONE, that offset is just the top padding.
            originalLP = Utils.RelativeLayoutUtil.getMarginLayoutParams(_sticker.getLeft() + _stickImage.getLeft(),
                    _sticker.getTop() + _stickImage.getTop(), 0, 0);
            tx = (event.getRawX());
            ty = (event.getRawY());
        }

        public boolean isStickGetMove(MotionEvent event) {
            // Reaching the threshold on either axis counts as a move.
            return Math.abs(event.getRawX() - tx) >= Picker.CLICK_MOVE_THRESHOLD || Math.abs(event.getRawY() - ty) >= Picker.CLICK_MOVE_THRESHOLD;
        }
    }
}
