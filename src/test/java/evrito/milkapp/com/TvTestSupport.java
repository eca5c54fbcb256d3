package evrito.milkapp.com;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import evrito.milkapp.com.sharedPreference.SessionManager;

/** What the tests and the start share: a stored login, display data, and waiting on the TV. */
public final class TvTestSupport {
    public static final int GREEN = 0xFF2E7D32;
    public static final int ORANGE = 0xFFEF6C00;

    public static void login(String qrId, String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences(SessionManager.PREF_NAME, 0).edit()
                .putString("qr-id", qrId).putString("qr-json", json).commit();
    }

    /** What installing the app grants, as a user who allows the runtime permission. */
    public static void grantInstallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static String displayJson(String greeting, String... imageUrls) throws Exception {
        JSONArray images = new JSONArray();
        for (String url : imageUrls) {
            images.put(new JSONObject().put("image_url", url));
        }
        return new JSONObject().put("greeting_msg", greeting).put("DairyDisplayImage", images).toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The colour of the image shown (the images are solid), 0 while none is shown. */
    public static int shownColour(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    /** Runs the main looper through the given time a frame (16 ms) at a time, as a display would. */
    public static void runFrames(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Runs the main looper, 10 ms of its clock each 20 ms, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("the screen did not reach the expected state");
    }
}
