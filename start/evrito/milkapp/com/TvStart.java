/*
 * The start (not a test): runs the app under Robolectric, its host here, from SplashActivity as a
 * TV logged in for qr-id QR1001 of the stand-in server, which it starts, and prints what the TV
 * screen shows as it changes, for tv.seconds seconds:  mvn test -Dtest=TvStart -Dtv.seconds=120
 */
package evrito.milkapp.com;

import static evrito.milkapp.com.TvTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import evrito.milkapp.stub.DairyStub;

@RunWith(RobolectricTestRunner.class)
public class TvStart {
    /**
     * LABELS and VIEWS line up by index. "image colour" has 0 in VIEWS because it is read from the
     * image, and "toast", the last label, has no entry in VIEWS, so its index 11 equals
     * VIEWS.length.
     */
    private static final String[] LABELS = {"greeting", "image colour", "id", "weight", "fat", "SNF", "name", "rate", "bonus", "total", "dairy", "toast"};
    private static final int[] VIEWS = {R.id.tvAdsGoesHere, 0, R.id.tvId, R.id.tvWeight, R.id.tvFat, R.id.tvSNF, R.id.tvName, R.id.tv_RatePerKg, R.id.tvBonus, R.id.tv_Total, R.id.tvDairyName};

    @Test
    public void run() throws Exception {
        DairyStub.start();
        ShadowChoreographer.setPaused(true);
        grantInstallPermissions();
        login("QR1001", displayJson("Logged in"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The TV screen is built from the intent the splash started, so it opens just as the app
        // would with this login.
        Activity tv = Robolectric.buildActivity(AndroidTvScreen.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        System.out.println("TV screen open (" + tv.getClass().getSimpleName() + ")");

        String[] shown = new String[LABELS.length];
        long end = System.currentTimeMillis() + Long.getLong("tv.seconds", 60) * 1000;
        while (System.currentTimeMillis() < end && !tv.isFinishing()) {
            // The real-time sleep gives the network and Pusher threads time to run, and 48 ms of
            // frames (three of 16 ms) then steps the screen.
            Thread.sleep(40);
            runFrames(Duration.ofMillis(48));
            int colour = shownColour(tv.findViewById(R.id.imageViewDisplay));
            for (int i = 0; i < LABELS.length; i++) {
                // Worked example: colour 0xFF2E7D32 prints as "#ff2e7d32". A colour of 0 means no
                // image is shown yet and gives null, which is never printed.
                String now = i == 1 ? (colour == 0 ? null : "#" + Integer.toHexString(colour))
                        : i == VIEWS.length ? ShadowToast.getTextOfLatestToast()
                        : text(tv, VIEWS[i]);
                // A value is printed only when it differs from the last one printed for its label.
                if (now != null && !now.equals(shown[i])) {
                    System.out.println(LABELS[i] + ": " + now);
                    shown[i] = now;
                }
            }
        }
        if (tv.isFinishing()) {
            System.out.println("TV logged out; opened " + nextStarted(tv));
        }
        DairyStub.stop();
    }
}
