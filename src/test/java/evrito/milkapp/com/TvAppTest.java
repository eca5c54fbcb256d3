/*
 * Drives SplashActivity and AndroidTvScreen under Robolectric with no server, so the screen's data
 * comes only from the "json" extra or the stored qr-json, and images load from file URLs under
 * stubs/images. Timed behaviour, such as image rotation and the greeting's scroll, is checked by
 * stepping the paused main looper with runFrames. States reached asynchronously, such as a loaded
 * image or a toast, are awaited with idleUntil. The private fields acceptTask, animator, handler
 * and imageUpdateRunnable are read by reflection, so renaming any of them breaks these tests.
 */
package evrito.milkapp.com;

import static evrito.milkapp.com.TvTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.bluetooth.*;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import evrito.milkapp.com.appglobal.UtilityMethod;
import evrito.milkapp.com.sharedPreference.SessionManager;

/** The app with no dairy server running: the TV's start-up refresh fails and changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class TvAppTest {
    /**
     * The path is relative to the working directory, so the tests must run from the project root.
     * Path.toUri ends an existing directory's URI with "/", which lets a file name be appended
     * directly, as in IMAGES + "green.png".
     */
    private static final String IMAGES = Paths.get("stubs/images").toUri().toString();
    private ActivityController<AndroidTvScreen> controller;

    @Before
    public void setUp() {
        // Frames come with the clock, as on a TV, instead of running an animation through at once.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // controller stays null when a test never calls open, and the lifecycle test sets it to
        // null after destroying the screen itself.
        if (controller != null) {
            controller.destroy();
        }
    }

    private AndroidTvScreen open(String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidTvScreen.class);
        // A null json leaves the extra out, so the screen has to fall back to the stored qr-json.
        controller = Robolectric.buildActivity(AndroidTvScreen.class, json == null ? intent : intent.putExtra("json", json)).setup();
        return controller.get();
    }

    @Test
    public void splashOpensTheTvWithALoginAndMainActivityWithout() throws Exception {
        // Robolectric gives each test a fresh application, so no login is stored yet and the
        // splash picks MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(splash));
        assertTrue(splash.isFinishing());

        login("QR1001", displayJson("Hello"));
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(AndroidTvScreen.class.getName(), nextStarted(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startsFromJsonExtraAndRotatesImagesEveryTenSeconds() throws Exception {
        AndroidTvScreen screen = open(displayJson("Hello from the extra", IMAGES + "green.png", IMAGES + "orange.png"));
        ImageView image = screen.findViewById(R.id.imageViewDisplay);

        assertEquals("Hello from the extra", text(screen, R.id.tvAdsGoesHere));
        idleUntil(() -> shownColour(image) == GREEN);
        // Each ten seconds of frames moves the screen to the next image. With two images, the
        // second step wraps back to green.
        runFrames(Duration.ofSeconds(10));
        idleUntil(() -> shownColour(image) == ORANGE);
        runFrames(Duration.ofSeconds(10));
        idleUntil(() -> shownColour(image) == GREEN);
    }

    @Test
    public void startsFromTheSessionWithoutExtra() throws Exception {
        // The qr-id is left empty, so the greeting and image must come from qr-json alone.
        login("", displayJson("Hello from the session", IMAGES + "orange.png"));
        AndroidTvScreen screen = open(null);

        assertEquals("Hello from the session", text(screen, R.id.tvAdsGoesHere));
        idleUntil(() -> shownColour(screen.findViewById(R.id.imageViewDisplay)) == ORANGE);
    }

    @Test
    public void greetingSlidesFromTheRightEdgeToOffTheLeftEveryTwentySeconds() throws Exception {
        AndroidTvScreen screen = open(displayJson("A greeting that scrolls"));
        View greeting = screen.findViewById(R.id.tvAdsGoesHere);
        // These frames let layout give the views their widths and let the animation start; before
        // layout both widths are 0.
        runFrames(Duration.ofMillis(330));
        float right = screen.findViewById(R.id.horizontalScrollView).getWidth();
        float travel = right + greeting.getWidth();
        assertTrue(greeting.getWidth() > 0);
        // Worked example: with a scroll view 1000 px wide and a greeting 600 px wide, travel is
        // 1600. The greeting starts at 1000, is near 200 after 10 s, and is back at 1000 after 20
        // s as the next pass starts. The tolerance is 1% of travel, here 16 px.
        assertEquals(right, greeting.getTranslationX(), travel / 100);
        runFrames(Duration.ofSeconds(10));
        assertEquals(right - travel / 2, greeting.getTranslationX(), travel / 100);
        runFrames(Duration.ofSeconds(10));
        assertEquals(right, greeting.getTranslationX(), travel / 100);
    }

    @Test
    public void backAsksExitOrLogoutAndExitClosesTheScreen() throws Exception {
        // Out of touch mode, requestFocus succeeds on views that are focusable but not focusable
        // in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV is driven by D-pad
        grantInstallPermissions();
        AndroidTvScreen screen = open(displayJson("Hello"));
        screen.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView exit = dialog.findViewById(R.id.tvExit);
        TextView logout = dialog.findViewById(R.id.tvLogout);
        assertFalse(shadowOf(dialog).isCancelable());

        // These frames give the dialog time to put its first focus on Exit.
        runFrames(Duration.ofMillis(50));
        assertTrue(exit.isFocused());
        assertTrue(logout.requestFocus());
        // The focused choice is drawn in colorWhite and the other in colorTv, and moving focus
        // swaps the two.
        assertEquals(screen.getColor(R.color.colorWhite), logout.getCurrentTextColor());
        assertEquals(screen.getColor(R.color.colorTv), exit.getCurrentTextColor());
        assertTrue(exit.requestFocus());
        assertEquals(screen.getColor(R.color.colorWhite), exit.getCurrentTextColor());
        assertEquals(screen.getColor(R.color.colorTv), logout.getCurrentTextColor());

        exit.performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void logoutClearsTheSessionAndOpensSplash() throws Exception {
        login("QR1001", displayJson("Hello"));
        AndroidTvScreen screen = open(null);
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLogout).performClick();

        assertEquals("", new SessionManager(screen).getValueSesion("qr-json"));
        assertTrue(screen.isFinishing());
        assertEquals(SplashActivity.class.getName(), nextStarted(screen));
    }

    @Test
    public void bluetoothClientDataIsToasted() throws Exception {
        grantInstallPermissions();
        AndroidTvScreen screen = open(displayJson("Hello"));
        Object listener = ReflectionHelpers.getField(screen, "acceptTask");
        // The server socket is created on acceptTask's background thread, so the test waits for it
        // before connecting a client.
        idleUntil(() -> ReflectionHelpers.getField(listener, "serverSocket") != null);
        BluetoothServerSocket server = ReflectionHelpers.getField(listener, "serverSocket");
        BluetoothSocket client = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"));

        // Bytes fed here are what the screen reads from the client socket, and the toast shows
        // them after "Received data: ".
        shadowOf(client).getInputStreamFeeder().write("42.5 L".getBytes());
        idleUntil(() -> "Received data: 42.5 L".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void lifecycleAsksPermissionsKeepsScreenOnWhileVisibleAndStopsAllOnDestroy() throws Exception {
        AndroidTvScreen screen = open(displayJson("Hello", IMAGES + "green.png"));
        // Nothing is granted in this test, so the screen requests PERMISSIONSGR_S when it starts.
        assertArrayEquals(UtilityMethod.PERMISSIONSGR_S, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepOn, screen.getWindow().getAttributes().flags & keepOn);

        controller.pause().stop();
        // The keep-screen-on flag is cleared once the screen stops and set again on restart, so it
        // is held only while the screen is visible.
        assertEquals(0, screen.getWindow().getAttributes().flags & keepOn);
        controller.restart();
        assertEquals(keepOn, screen.getWindow().getAttributes().flags & keepOn);
        runFrames(Duration.ofMillis(330));
        controller.stop().destroy();
        // Cleared so that tearDown does not destroy the screen a second time.
        controller = null;
        // After destroy, the Bluetooth task is cancelled, the greeting animator is stopped and no
        // image update is left queued on the handler.
        assertTrue(((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(screen, "acceptTask")).isCancelled());
        assertFalse(((ValueAnimator) ReflectionHelpers.getField(screen, "animator")).isRunning());
        assertFalse(((Handler) ReflectionHelpers.getField(screen, "handler")).hasCallbacks(ReflectionHelpers.getField(screen, "imageUpdateRunnable")));
    }
}
