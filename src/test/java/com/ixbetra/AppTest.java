package com.ixbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import apistub.ApiServer;

/**
 * Shared set-up of the app's tests: a fresh API stand-in for each test, ApiUrl pointed at it, and
 * helpers that wait on the main looper while Volley's answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The toast of a request that failed. */
    protected static final String FAILED = "اتصال به سرور با مشکل مواجه شد.";

    protected ApiServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0);
        // This must happen before a screen builds its ApiUrl, because its fields copy base_url at
        // construction.
        ApiUrl.base_url = "http://localhost:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Restarts the stand-in from a copy of its seed with the given text replaced. */
    protected void reseed(String text, String replacement) throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/api-seed.json")), StandardCharsets.UTF_8);
        Path changed = Files.createTempFile("seed", ".json");
        // The changed seed is removed when the JVM exits.
        changed.toFile().deleteOnExit();
        Files.write(changed, seed.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        // Set only around this start and cleared right after, so the next test's start sees no
        // override.
        System.setProperty("apistub.seed", changed.toString());
        server.stop();
        server = ApiServer.start(0);
        System.clearProperty("apistub.seed");
        // The restarted server may listen on another port, so the addresses are rebuilt.
        ApiUrl.base_url = "http://localhost:" + server.port() + "/";
    }

    /** Stores a login as MainActivity does. */
    protected void login(String username, String password) {
        DbHelper mydb = new DbHelper(context);
        mydb.insert_user(username, password);
        mydb.close();
    }

    protected void login() {
        login("teacher", "1234");
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // A condition already true returns at once. Otherwise the deadline is checked on every
            // round.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives Volley's network threads time to answer. Idling the main looper
            // then runs the callbacks they post.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the latest dialog is a shown one other than the given one, and returns it. */
    protected Dialog waitForDialog(final Dialog previous) throws Exception {
        // Skipping previous keeps a dialog that was already up before the action from counting.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses the image options dialog's given row, and hands ImagePickerActivity's result for the answer back to the screen. */
    protected void pickImage(Activity screen, AlertDialog options, int option, Intent answer) {
        // Clicking a row reaches the options dialog's item listener with which equal to option.
        options.getListView().performItemClick(null, option, option);
        IntentForResult toPicker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        // setup runs onCreate, which starts the camera or gallery request read on the next line.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker.intent).setup().get();
        // The answer always arrives as RESULT_OK, and the picker finishes with its own result.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        assertTrue(picker.isFinishing());
        // The picker's code and intent are forwarded unchanged, whether cancelled or holding
        // "path".
        shadowOf(screen).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Waits until no loading dialog is up. */
    protected void waitForLoaded() throws Exception {
        // Only ProgressDialogs count, so a retry dialog or toast does not block the wait.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Waits until a failed request has said so and no loading dialog is left up. */
    protected void waitForFailure() throws Exception {
        waitForToast(FAILED);
        waitForLoaded();
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The caller's intent is reused with its class set, so extras such as "gototab" reach the
        // screen.
        return Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    /** Starts MainActivity, clicks its button as the user does, and returns the intent the button sends. */
    protected Intent fromMain(int button) {
        MainActivity main = start(MainActivity.class);
        main.findViewById(button).performClick();
        // Returns the intent without starting it, so a test can check or start the screen itself.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Waits until the screen holds a page of the given class, and returns it. */
    protected <T extends Fragment> T page(FragmentActivity screen, Class<T> type) throws Exception {
        waitFor(() -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(screen.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** The position of the page that the screen's tabs show. */
    protected int currentPage(Activity screen) {
        return ((ViewPager) screen.findViewById(R.id.container)).getCurrentItem();
    }

    /** Takes the network away: every screen then shows its retry dialog. */
    protected void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screens see themselves as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Checks that the retry dialog is up on the screen, and that retry restarts the screen. */
    protected void assertRetryRestarts(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialogwifi_btnretry).performClick();
        // Retry must finish the screen and start the same component again, with the same
        // "gototab".
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getIntent().getComponent(), restart.getComponent());
        assertEquals(screen.getIntent().getStringExtra("gototab"), restart.getStringExtra("gototab"));
    }

    protected boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** The text of a TextView in the given view. */
    protected String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The row that the list's adapter makes for a position. */
    protected View row(ListView list, int i) {
        // Passing null forces the adapter to build a fresh row.
        return list.getAdapter().getView(i, null, list);
    }
}
