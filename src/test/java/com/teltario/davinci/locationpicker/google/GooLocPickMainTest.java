/*
 * Drives the picker activity end to end under Robolectric. Each test arranges shadowed
 * connectivity, location providers, geocoder results and storage, then starts GooLocPickMain with
 * an intent and acts through menu clicks, dialog buttons and synthetic touches. Assertions check
 * the map centre, the markers, toasts, dialogs found by tag, the suggestion history, the result
 * intent and saved files. Work that finishes off the main thread is awaited with waitFor, which
 * polls while draining the main looper. The address helper fills the shadow geocoder, which can
 * also be set to fail; close resets it and tears the activity down after each test.
 */
package com.teltario.davinci.locationpicker.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.provider.SearchRecentSuggestions;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.capturewindow.CaptureWindow;
import com.teltario.davinci.locationpicker.google.capturewindow.CaptureWindowFrame;
import com.teltario.davinci.locationpicker.google.fragment.CheckGps;
import com.teltario.davinci.locationpicker.google.map.Sticker;
import com.teltario.davinci.locationpicker.google.menu.CustomSearchView;
import com.teltario.davinci.locationpicker.google.util.Picker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GooLocPickMainTest {
    /**
     * A fixed point used both as a location fix and as a camera target.
     */
    private static final LatLng TAIPEI = new LatLng(25.0330, 121.5654);

    private ActivityController<GooLocPickMain> controller;
    private GooLocPickMain main;

    // ---- helpers ----

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup runs the activity through create, start, post-create, resume and visible; idle then
     * runs posted work, such as placing the pin once the layout is measured.
     */
    private GooLocPickMain start(Intent intent) {
        controller = Robolectric.buildActivity(GooLocPickMain.class, intent).setup();
        idle();
        return main = controller.get();
    }

    /** The intent another app asks for a place with. */
    private static Intent getContent() {
        // Asking for an image makes OK return a picture; the launcher tests use ACTION_MAIN or an
        // empty intent instead.
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    private GooLocPickMain start() {
        return start(getContent());
    }

    /**
     * Runs after each test and is also called inside tests to start over. Resetting the shadow
     * geocoder keeps registered addresses and the failing flag from carrying into later starts.
     */
    @After
    public void close() {
        ShadowGeocodingService.reset();
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Runs the tasks queued on the paused main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 seconds in all, and drains the looper
     * each time so that posted results are delivered; the final assert fails the test on a
     * timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds one single-pointer event at the current uptime, dispatches it and then recycles it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Besides building the address, registers it with the shadow geocoder as a lookup result.
     */
    private static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        ShadowGeocodingService.addresses.add(address);
        return address;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        return app().getString(id);
    }

    /**
     * simulateLocation hands the fix to the listeners of that provider; idle then runs whatever
     * they posted.
     */
    private static void fix(String provider, LatLng at) {
        Location location = new Location(provider);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    private static void setProvider(String provider, boolean enabled) {
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(provider, enabled);
    }

    /**
     * Connected means a Wi-Fi network in state CONNECTED; disconnected means no active network,
     * which CheckNetwork.isNetworkEnabled reads as offline.
     */
    private static void setNetwork(boolean connected) {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /**
     * Dialog fragments are found by the tags they were shown under, for example check_network.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    }

    private void click(String tag, int button) {
        ((AlertDialog) dialog(tag).getDialog()).getButton(button).performClick();
        idle();
    }

    private LatLng centre() {
        return main.getGoogleMap().getCameraPosition().target;
    }

    /**
     * Uses the same tolerance as the picker; see positionsAreEqualWithinTheBoxOnBothAxes for
     * worked numbers.
     */
    private static boolean same(LatLng a, LatLng b) {
        return Picker.isPositionEqual(a, b);
    }

    private ViewGroup resizeWindow() {
        return (ViewGroup) main.findViewById(12).getParent();
    }

    /**
     * The capture frame is the first child of the layout that holds the resize window.
     */
    private CaptureWindowFrame frame() {
        return (CaptureWindowFrame) ((ViewGroup) resizeWindow().getParent()).getChildAt(0);
    }

    // ---- open the picker ----

    @Test
    public void opensWithMapPinCaptureWindowAndActions() {
        // After setup the map is ready, the pin is shown and the search action is collapsed.
        start();
        assertTrue(main.isSetUp());
        Sticker sticker = main.getSticker();
        assertEquals(View.VISIBLE, sticker.getVisibility());
        // the pin's tip stands on the centre of the map
        assertEquals(main.getCaptureWindow().getMainLayoutHeight() / 2, sticker.getBottom());
        assertEquals(main.getCaptureWindow().getMainLayoutWidth() / 2, (sticker.getLeft() + sticker.getRight()) / 2);
        assertEquals(8, resizeWindow().getChildCount());
        assertTrue(main.getMenuBox().getSearchAction() instanceof CustomSearchView);
        assertTrue(main.getMenuBox().getSearchAction().isIconified());
    }

    // ---- first-start checks ----

    @Test
    public void offlineFirstStartAsksForWifiSettings() {
        // Going offline before start makes onCreate show the check_network dialog.
        setNetwork(false);
        start();
        // The dialog's positive button opens Wi-Fi settings with the network request code.
        click("check_network", AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        assertEquals(Picker.REQUEST_NETWORK_SETTINGS, settings.requestCode);
    }

    @Test
    public void oneProviderOffAsksForLocationSettingsAndCancelCloses() {
        start();
        // In the shadow's default provider state doCheckGps gives 1, so onCreate has already shown
        // the GPS dialog.
        assertEquals(1, main.getLocationProcess().doCheckGps());
        click("check_gps", AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(Picker.REQUEST_LOCATION_SETTINGS, settings.requestCode);
        // The dialog is shown again so that the negative button can be checked.
        CheckGps.showCheckGpsDialog(main.getFragmentManager());
        idle();
        click("check_gps", AlertDialog.BUTTON_NEGATIVE);
        // Cancel removes the GPS dialog, and no network dialog is expected while online.
        assertNull(dialog("check_gps"));
        assertNull(dialog("check_network"));
    }

    @Test
    public void dontShowAgainIsRememberedAndHonoured() {
        start();
        // Ticking the box must carry over to the next activity: a new start gets 2 from doCheckGps
        // and shows no dialog, and a reopened dialog has the box ticked.
        CheckBox box = dialog("check_gps").getDialog().findViewById(R.id.cb_always_check_gps);
        box.performClick();
        close();
        start();
        assertEquals(2, main.getLocationProcess().doCheckGps());
        assertNull(dialog("check_gps"));
        CheckGps.showCheckGpsDialog(main.getFragmentManager());
        idle();
        assertTrue(((CheckBox) dialog("check_gps").getDialog().findViewById(R.id.cb_always_check_gps)).isChecked());
    }

    // ---- locate me ----

    @Test
    public void firstFixAndLocateMeMarkAndCentreMyLocation() {
        start();
        // The first start toasts that locating has begun and turns GPS locating on.
        assertEquals(text(R.string.try_to_locate), toast());
        assertTrue(main.getGPSLocating());
        // A GPS fix puts the point marker and the camera on it and ends GPS locating.
        fix(LocationManager.GPS_PROVIDER, TAIPEI);
        assertTrue(same(TAIPEI, main.getMarkerKeeper().getPointMarker().getPosition()));
        assertTrue(same(TAIPEI, centre()));
        assertFalse(main.getGPSLocating());

        LatLng next = new LatLng(25.04, 121.57);
        // Locate-me restarts GPS locating, and the next fix moves the marker and the centre again.
        shadowOf(main).clickMenuItem(R.id.btn_current_location);
        assertTrue(main.getGPSLocating());
        fix(LocationManager.GPS_PROVIDER, next);
        assertTrue(same(next, main.getMarkerKeeper().getPointMarker().getPosition()));
        assertTrue(same(next, centre()));

        // gps turned off while locating stops it, so locate-me starts it again once gps is back
        shadowOf(main).clickMenuItem(R.id.btn_current_location);
        setProvider(LocationManager.GPS_PROVIDER, false);
        idle();
        setProvider(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).clickMenuItem(R.id.btn_current_location);
        fix(LocationManager.GPS_PROVIDER, TAIPEI);
        assertTrue(same(TAIPEI, centre()));
    }

    @Test
    public void noProviderSaysSoAndSkipsTheGpsDialog() {
        // With GPS off before start, the picker toasts that no provider exists, doCheckGps gives
        // 2, and the GPS dialog is skipped.
        setProvider(LocationManager.GPS_PROVIDER, false);
        start();
        assertEquals(text(R.string.toast_no_location_provider), toast());
        assertEquals(2, main.getLocationProcess().doCheckGps());
        assertNull(dialog("check_gps"));
    }

    @Test
    public void networkLocatingResumesWhenWifiComesBack() {
        // Offline at start, network locating does not begin. Once the network and its provider are
        // on, the Wi-Fi state broadcast starts it, and its fix is centred.
        setNetwork(false);
        start();
        assertFalse(main.getNetworkLocating());
        setNetwork(true);
        setProvider(LocationManager.NETWORK_PROVIDER, true);
        main.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertTrue(main.getNetworkLocating());
        fix(LocationManager.NETWORK_PROVIDER, TAIPEI);
        assertTrue(same(TAIPEI, centre()));
    }

    @Test
    public void locatingTooLongWaitsForResumeThenYesRetriesAndNoStops() throws InterruptedException {
        start();
        // The test sleeps in real time past the delay while paused, and the dialog stays hidden
        // until resume.
        controller.pause();
        Thread.sleep(Picker.MSG_LOCATING_DIALOG_DELAY + 1000);
        idle();
        assertNull(dialog("locating_too_long"));
        controller.resume();
        idle();
        // Toasts are cleared so that the assertion sees only the toast from the retry.
        ShadowToast.reset();
        click("locating_too_long", AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.try_to_locate), toast());
        assertTrue(main.getGPSLocating());

        // The timer task is run directly instead of waiting out the delay again.
        main.getLocationProcess().new LocationTooLongTimer().run();
        idle();
        // Pressing No stops GPS locating and dismisses the dialog.
        click("locating_too_long", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.getGPSLocating());
        assertNull(dialog("locating_too_long"));
    }

    // ---- address at the pin ----

    @Test
    public void addressOfTheCentreShowsInThePop() throws InterruptedException {
        // Two addresses are registered; after the fix the pop shows the one close to the centre,
        // not the far one.
        address("1 Main Street", 25.0331, 121.5655);
        address("9 Far Road", 30, 100);
        start();
        fix(LocationManager.GPS_PROVIDER, TAIPEI);
        waitFor(() -> main.getSticker().isPopShow());
        assertEquals("1 Main Street", main.getSticker().getAddress());
    }

    @Test
    public void addressLookupFailureAndNoAddressToast() throws InterruptedException {
        start();
        // A failing geocoder gives the error toast. With no addresses registered, the next lookup
        // gives the no-results toast and leaves the pop hidden.
        ShadowGeocodingService.failing = true;
        main.moveMapTo(TAIPEI);
        waitFor(() -> text(R.string.toast_error).equals(toast()));
        ShadowGeocodingService.failing = false;
        main.moveMapTo(TAIPEI);
        waitFor(() -> text(R.string.search_no_results).equals(toast()));
        assertFalse(main.getSticker().isPopShow());
    }

    // ---- the pin ----

    @Test
    public void tapOnThePinTogglesThePop() throws InterruptedException {
        address("1 Main Street", 25.0331, 121.5655);
        start();
        main.moveMapTo(TAIPEI);
        idle();
        // The pop is hidden first so that the first tap has to show it.
        main.getSticker().hidePop(null);
        View pin = main.getSticker().getChildAt(1);
        // Taps alternate: the first shows the pop with the centre's address, the second hides it,
        // and the third shows it again.
        touch(pin, MotionEvent.ACTION_DOWN, 5, 5);
        touch(pin, MotionEvent.ACTION_UP, 5, 5);
        waitFor(() -> main.getSticker().isPopShow());
        assertEquals("1 Main Street", main.getSticker().getAddress());
        touch(pin, MotionEvent.ACTION_DOWN, 5, 5);
        touch(pin, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(main.getSticker().isPopShow());
        touch(pin, MotionEvent.ACTION_DOWN, 5, 5);
        touch(pin, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(main.getSticker().isPopShow());
    }

    @Test
    public void offlineTapOnThePinSaysNoNetwork() {
        // Offline, a tap on the pin only toasts that there is no network.
        setNetwork(false);
        start();
        View pin = main.getSticker().getChildAt(1);
        touch(pin, MotionEvent.ACTION_DOWN, 5, 5);
        touch(pin, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(text(R.string.toast_no_network_connection), toast());
        assertFalse(main.getSticker().isPopShow());
    }

    @Test
    public void droppingTheDraggedPinCentresTheMapOnTheDropPoint() {
        start();
        main.moveMapTo(TAIPEI);
        idle();
        Sticker sticker = main.getSticker();
        View pin = sticker.getChildAt(1);
        // DOWN followed by two MOVEs drags the pin. The drop point is the map point under the
        // pin's tip, which is the bottom centre of the sticker.
        touch(pin, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pin, MotionEvent.ACTION_MOVE, 100, 120);
        touch(pin, MotionEvent.ACTION_MOVE, 160, 150);
        idle();
        assertTrue(sticker.isStickMove());
        LatLng drop = main.getGoogleMap().getProjection().fromScreenLocation(
                new Point(sticker.getLeft() + sticker.getWidth() / 2, sticker.getTop() + sticker.getHeight()));
        assertFalse(same(TAIPEI, drop));
        // Releasing the pin centres the map on the drop point.
        touch(pin, MotionEvent.ACTION_UP, 160, 150);
        assertTrue(same(drop, centre()));
    }

    // ---- search ----

    private static final String HISTORY = "com.teltario.davinci.locationpicker";

    private SearchView search() {
        return main.getMenuBox().getSearchAction();
    }

    /**
     * Reads the query column of the recent-suggestions table behind the provider's authority.
     */
    private List<String> history() {
        List<String> saved = new ArrayList<>();
        try (Cursor c = main.getContentResolver().query(Uri.parse("content://" + HISTORY + "/suggestions"),
                new String[] {"query"}, null, null, null)) {
            while (c.moveToNext()) {
                saved.add(c.getString(0));
            }
        }
        return saved;
    }

    @Test
    public void collapsedSearchShowsItsLabelOnLongPressExpandsOnTapAndBackClosesIt() {
        start();
        View view = search();
        long now = SystemClock.uptimeMillis();
        // A long press is DOWN, then one second of looper time, then UP one second later. It shows
        // the search label as a toast and leaves the view collapsed.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(text(R.string.btn_search), toast());
        assertTrue(search().isIconified());
        // A tap expands the view and hides the action bar title. Back then collapses it through
        // MenuBox without finishing and brings the title back.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(search().isIconified());
        assertEquals(0, main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        main.onBackPressed();
        assertTrue(search().isIconified());
        assertFalse(main.isFinishing());
        assertEquals(ActionBar.DISPLAY_SHOW_TITLE, main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Test
    public void searchWithSeveralResultsListsAtMostFifteenAndRecordsQueryAndPick() throws InterruptedException {
        // Sixteen alpha addresses plus one beta give the alpha search more than fifteen matches,
        // so the list is capped at fifteen.
        for (int i = 1; i <= 16; i++) {
            address("alpha " + i, i, i);
        }
        address("beta", 50, 50);
        start();
        search().setIconified(false);
        search().setQuery("alpha", true);
        // Submitting collapses the search view, and the progress dialog is gone once the list
        // shows.
        assertTrue(search().isIconified());
        waitFor(() -> dialog("query_result_list") != null);
        assertNull(dialog("search_dialog"));
        AlertDialog list = (AlertDialog) dialog("query_result_list").getDialog();
        assertEquals(15, list.getListView().getCount());
        // Item 1 is the second result, alpha 2, registered at (2, 2), so the search marker and the
        // centre go there.
        shadowOf(list.getListView()).performItemClick(1);
        idle();
        LatLng picked = new LatLng(2, 2);
        assertTrue(same(picked, main.getMarkerKeeper().getSearchPointMarker().getPosition()));
        assertTrue(same(picked, centre()));
        // Both the typed query and the picked address line go into the history.
        waitFor(() -> history().containsAll(Arrays.asList("alpha", "alpha 2")));
    }

    @Test
    public void aTappedSuggestionIsSearchedAndItsOneResultCentred() throws InterruptedException {
        address("alpha one", 1, 1);
        start();
        // A query is saved to the history directly. The suggestion URI is then queried with an
        // empty argument so that the query is listed as the search view's suggestions.
        new SearchRecentSuggestions(main, HISTORY, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
                .saveRecentQuery("alpha one", null);
        waitFor(() -> history().contains("alpha one"));
        Cursor offered = main.getContentResolver().query(Uri.parse("content://" + HISTORY + "/search_suggest_query"),
                null, " ?", new String[] {""}, null);
        search().setSuggestionsAdapter(new SimpleCursorAdapter(main, android.R.layout.simple_list_item_1, offered,
                new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[] {android.R.id.text1}, 0));
        search().setIconified(false);
        AutoCompleteTextView field = search().findViewById(
                main.getResources().getIdentifier("android:id/search_src_text", null, null));
        // Clicking suggestion 0 searches its text; with a single result the map goes straight
        // there and no result list opens.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(() -> same(new LatLng(1, 1), centre()));
        assertTrue(same(new LatLng(1, 1), main.getMarkerKeeper().getSearchPointMarker().getPosition()));
        assertNull(dialog("query_result_list"));
    }

    @Test
    public void searchWithoutResultsOrWithAFailingGeocoderToasts() throws InterruptedException {
        start();
        // With no registered addresses, the search gives the no-results toast and leaves no
        // progress dialog behind.
        search().setQuery("nowhere", true);
        waitFor(() -> text(R.string.search_no_results).equals(toast()));
        assertNull(dialog("search_dialog"));
        // A failing geocoder gives the error toast, and neither failed search is written to the
        // history.
        ShadowGeocodingService.failing = true;
        search().setQuery("nowhere", true);
        waitFor(() -> text(R.string.toast_error).equals(toast()));
        assertTrue(history().isEmpty());
    }

    @Test
    public void backOnTheSearchProgressCancelsTheSearch() throws InterruptedException {
        start();
        search().setQuery("nowhere", true);
        main.getFragmentManager().executePendingTransactions();
        // Back on the progress dialog cancels the search; after a short wait there is no dialog
        // and no no-results toast from the cancelled search.
        dialog("search_dialog").getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Thread.sleep(200);
        idle();
        assertNull(dialog("search_dialog"));
        assertNotEquals(text(R.string.search_no_results), toast());
    }

    // ---- the capture window ----

    @Test
    @Config(qualifiers = "hdpi")
    public void dotsResizeTheWindowWithinTheExtrasAndTheFrameFollows() {
        // Worked at hdpi, density 1.5: the 60 dp minimum is 90 px, and the 200 by 150 dp maximum
        // is 300 by 225 px.
        start(getContent().putExtra(Picker.EXTRA_MIN_WIDTH_DP, 60).putExtra(Picker.EXTRA_MIN_HEIGHT_DP, 60)
                .putExtra(Picker.EXTRA_MAX_WIDTH_DP, 200).putExtra(Picker.EXTRA_MAX_HEIGHT_DP, 150));
        CaptureWindow window = main.getCaptureWindow();
        int margin = window.getMargin();
        View corner = main.findViewById(78);
        CaptureWindowFrame frame = frame();
        float density = main.getResources().getDisplayMetrics().density;
        // A drag of -1000 clamps the capture area to the minimum, and +1000 clamps it to the
        // maximum. The window is the area plus one margin on each side, and the frame's mask
        // matches the area.
        for (int delta : new int[] {-1000, 1000}) {
            touch(corner, MotionEvent.ACTION_DOWN, 0, 0);
            touch(corner, MotionEvent.ACTION_MOVE, delta, delta);
            idle();
            touch(corner, MotionEvent.ACTION_UP, delta, delta);
            int width = (int) ((delta < 0 ? 60 : 200) * density);
            int height = (int) ((delta < 0 ? 60 : 150) * density);
            assertEquals(width + 2 * margin, window.getCaptureResizeWindowWidth());
            assertEquals(height + 2 * margin, window.getCaptureResizeWindowHeight());
            assertEquals(window.getCaptureResizeWindowLeft() + margin, frame.getMaskLeft());
            assertEquals(width, frame.getMaskRight() - frame.getMaskLeft());
            assertEquals(height, frame.getMaskBottom() - frame.getMaskTop());
        }
    }

    @Test
    public void showingThePopGrowsTheWindowToFitThePin() {
        // The maximum extras are 40 dp, yet showing a long address grows the window to the
        // sticker's width plus two margins, and its top rises above the pin's top by at least a
        // margin.
        start(getContent().putExtra(Picker.EXTRA_MAX_WIDTH_DP, 40).putExtra(Picker.EXTRA_MAX_HEIGHT_DP, 40));
        CaptureWindow window = main.getCaptureWindow();
        main.getSticker().showPop("12 A Rather Long Street Name, Some City");
        idle();
        Sticker sticker = main.getSticker();
        assertEquals(sticker.getWidth() + 2 * window.getMargin(), window.getCaptureResizeWindowWidth());
        assertTrue(window.getCaptureResizeWindowTop() <= sticker.getTop() - window.getMargin());
    }

    // ---- OK ----

    private Intent ok() throws InterruptedException {
        // Remembers the last dialog and taps OK. It then advances one second of looper time and
        // waits until the activity finishes or a new dialog, such as the storage warning, appears.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clickMenuItem(R.id.btn_ok);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> main.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != shown);
        return shadowOf(main).getResultIntent();
    }

    @Test
    public void okReturnsTheCentreAndTheCapturedAreaAsAPicture() throws InterruptedException {
        // Registers storage stats so that the free-space check before saving passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        address("1 Main Street", 25.0331, 121.5655);
        // The empty extras ask the picker to fill the data, the address line and the map URL in
        // the result.
        start(getContent().putExtra(Picker.EXTRA_DATA, "").putExtra(Picker.EXTRA_ADDRESS_LINE, "")
                .putExtra(Picker.EXTRA_GOOGLEMAP_URL, ""));
        main.moveMapTo(TAIPEI);
        waitFor(() -> main.getSticker().isPopShow());
        Intent result = ok();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(TAIPEI.latitude, result.getDoubleExtra(Picker.EXTRA_LATITUDE, 0), 1e-6);
        assertEquals(TAIPEI.longitude, result.getDoubleExtra(Picker.EXTRA_LONGITUDE, 0), 1e-6);
        assertNotNull(result.getData());
        assertEquals(result.getData(), result.getParcelableExtra(Picker.EXTRA_DATA));
        assertEquals("1 Main Street", result.getStringExtra(Picker.EXTRA_ADDRESS_LINE));
        // The map URL carries the centre coordinates followed by 17z.
        assertTrue(result.getStringExtra(Picker.EXTRA_GOOGLEMAP_URL).contains("@25.033,121.5654,17z"));
        // Exactly one non-empty PNG is saved in the picker's folder under Pictures.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Picker.DIRECTORY_LOCATION_PICKER).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
    }

    @Test
    public void okFromTheLauncherReturnsTheCentreWithoutAPicture() throws InterruptedException {
        // A launcher start returns the centre but no picture Uri; an explicit start with no action
        // also finishes with RESULT_OK.
        start(new Intent(Intent.ACTION_MAIN));
        main.moveMapTo(TAIPEI);
        idle();
        Intent result = ok();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(TAIPEI.latitude, result.getDoubleExtra(Picker.EXTRA_LATITUDE, 0), 1e-6);
        assertNull(result.getData());
        close();
        start(new Intent());  // an explicit start, with no action
        ok();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    @Test
    public void okWithTooLittleStorageWarnsAndStays() throws InterruptedException {
        start();
        // No storage stats are registered here, and OK is expected to show the low-storage warning
        // and keep the activity open.
        ok();
        assertFalse(main.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // ---- cancel ----

    @Test
    public void cancelAndBackReturnCanceled() {
        start();
        // Cancel from the menu and back both finish with RESULT_CANCELED.
        shadowOf(main).clickMenuItem(R.id.btn_cancel);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
        close();
        start();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    // ---- markers, and a drag on the capture frame ----

    @Test
    public void dragOnTheFramePansAndATapOnAMarkerCentresIt() {
        start();
        fix(LocationManager.GPS_PROVIDER, TAIPEI);
        View frame = frame();
        // A drag on the frame is passed on to the map: map touch is on mid-drag and off after UP,
        // and the centre moves away from the fix.
        touch(frame, MotionEvent.ACTION_DOWN, 100, 100);
        touch(frame, MotionEvent.ACTION_MOVE, 140, 130);
        assertTrue(main.isMapTouch());
        touch(frame, MotionEvent.ACTION_MOVE, 180, 160);
        touch(frame, MotionEvent.ACTION_UP, 180, 160);
        assertFalse(main.isMapTouch());
        assertFalse(same(TAIPEI, centre()));
        // A tap at the marker's screen point goes through the frame to the map, and the marker tap
        // centres the map on it.
        Point marker = main.getGoogleMap().getProjection().toScreenLocation(TAIPEI);
        touch(frame, MotionEvent.ACTION_DOWN, marker.x, marker.y);
        touch(frame, MotionEvent.ACTION_UP, marker.x, marker.y);
        assertTrue(same(TAIPEI, centre()));
    }

    // ---- re-creation ----

    @Test
    public void recreationKeepsTheWindowSizeAndTheOpenResultList() throws InterruptedException {
        address("alpha one", 1, 1);
        address("alpha two", 2, 2);
        start();
        View corner = main.findViewById(78);
        // The corner is dragged inward to change the window size before re-creation.
        touch(corner, MotionEvent.ACTION_DOWN, 0, 0);
        touch(corner, MotionEvent.ACTION_MOVE, -60, -80);
        idle();
        touch(corner, MotionEvent.ACTION_UP, -60, -80);
        int width = main.getCaptureWindow().getCaptureResizeWindowWidth();
        int height = main.getCaptureWindow().getCaptureResizeWindowHeight();
        main.getMenuBox().getSearchAction().setQuery("alpha", true);
        waitFor(() -> dialog("query_result_list") != null);
        // After recreate, saved state restores the window size, the restart flag reads false, and
        // the open result list comes back with both results.
        controller.recreate();
        main = controller.get();
        idle();
        assertEquals(width, main.getCaptureWindow().getCaptureResizeWindowWidth());
        assertEquals(height, main.getCaptureWindow().getCaptureResizeWindowHeight());
        assertFalse(main.getRestart());
        AlertDialog list = (AlertDialog) dialog("query_result_list").getDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
    }

    // ---- public helpers ----

    @Test
    public void addressStringJoinsAllLines() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main Street");
        address.setAddressLine(1, "Springfield");
        address.setAddressLine(2, "USA");
        // Lines are joined with a comma and a space; an address with no lines gives an empty
        // string.
        assertEquals("1 Main Street, Springfield, USA", Picker.buildAddressString(address));
        assertEquals("", Picker.buildAddressString(new Address(Locale.US)));
    }

    @Test
    public void positionsAreEqualWithinTheBoxOnBothAxes() {
        // Worked: points 0.000004 degrees apart count as equal, while 0.00002 apart on either
        // latitude or longitude do not.
        assertTrue(Picker.isPositionEqual(new LatLng(25.000004, 121), new LatLng(25.0, 121)));
        assertFalse(Picker.isPositionEqual(new LatLng(25.00002, 121), new LatLng(25.0, 121)));
        assertFalse(Picker.isPositionEqual(new LatLng(25, 121.00002), new LatLng(25, 121)));
    }
}
