/*
 * Runs AndroidTvScreen under Robolectric against DairyStub, which is started once before all tests
 * and stopped after them, so the screen's HTTP refresh and Pusher subscription go over localhost.
 * Each test stores a login greeting "Stored greeting" and then waits for the server's data or a
 * pushed event to change the screen. The tests expect the server to hold QR1001 and not QR9999.
 */
package evrito.milkapp.com;

import static evrito.milkapp.com.TvTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import evrito.milkapp.com.appglobal.Constant;
import evrito.milkapp.com.sharedPreference.SessionManager;
import evrito.milkapp.stub.DairyStub;

/** The TV with the dairy's server and Pusher running, as the stand-in of stubs/ on localhost. */
@RunWith(RobolectricTestRunner.class)
public class DairyServerTest {
    private ActivityController<AndroidTvScreen> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        DairyStub.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        DairyStub.stop();
    }

    @Before
    public void setUp() {
        // While paused, frames advance only as idleFor moves the looper's clock, so the screen's
        // animations step in time instead of finishing in one call.
        ShadowChoreographer.setPaused(true);
        grantInstallPermissions();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private AndroidTvScreen openTv(String qrId) throws Exception {
        // The screen shows the stored greeting until the server's answer replaces it, which is how
        // the refresh test tells the two apart.
        login(qrId, displayJson("Stored greeting"));
        controller = Robolectric.buildActivity(AndroidTvScreen.class).setup();
        return controller.get();
    }

    /** Sends an event to the TV's channel at the stand-in; returns how many subscribers got it. */
    static int trigger(String event, String data) {
        try {
            // setDoOutput(true) makes HttpURLConnection send a POST. The channel is fixed to
            // private-QR1001, so only a screen opened with qr-id QR1001 can receive these events.
            HttpURLConnection connection = (HttpURLConnection) new URL(Constant.BASE_URL + "trigger").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("channel=private-QR1001&event=" + URLEncoder.encode(event, StandardCharsets.UTF_8)
                        + "&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response is what sends the request. "delivered" counts the websockets
            // subscribed to the channel, so 0 means the screen is not, or no longer, subscribed.
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("delivered");
        } catch (Exception e) {
            // Wrapped as an unchecked error because trigger runs inside BooleanSupplier lambdas,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private void assertLoggedOut(AndroidTvScreen screen) throws Exception {
        // Logout follows a network answer or a pushed event from another thread, so the test polls
        // until the screen has started its next activity.
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), nextStarted(screen));
        assertTrue(screen.isFinishing());
        assertEquals("", new SessionManager(screen).getValueSesion("qr-json"));
        idleUntil(() -> screen.getString(R.string.invalid_login_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshReplacesGreetingAndImagesWhenLoggedIn() throws Exception {
        AndroidTvScreen screen = openTv("QR1001");
        idleUntil(() -> text(screen, R.id.tvAdsGoesHere).equals("Welcome to Green Valley Dairy, fresh milk every morning"));
        idleUntil(() -> shownColour(screen.findViewById(R.id.imageViewDisplay)) == GREEN);
    }

    @Test
    public void refreshLogsOutAQrIdTheServerDoesNotHold() throws Exception {
        assertLoggedOut(openTv("QR9999"));
    }

    @Test
    public void pushedMilkEntryShowsOnScreenUntilStopped() throws Exception {
        AndroidTvScreen screen = openTv("QR1001");
        String entry = new JSONObject().put("greeting_msg", "Thank you").put("unic_customer", "C-17")
                .put("total_milk", "12.5").put("fat", "4.2").put("snf", "8.6").put("customer_name", "Asha")
                .put("per_kg_price", "48").put("total_bonus", "6").put("total_price", "606")
                .put("dairyName", "Green Valley").put("DairyOwnerMobileNumber", "9000000001").toString();
        // Polled because an event sent before the subscription succeeds reaches nobody. trigger
        // returns 0 until then, and the first call that returns 1 is the delivery the screen
        // shows.
        idleUntil(() -> trigger("Milk Entry For Display", entry) == 1);
        idleUntil(() -> text(screen, R.id.tvName).equals("Asha"));
        String shown = "";
        for (int id : new int[] {R.id.tvId, R.id.tvWeight, R.id.tvFat, R.id.tvSNF, R.id.tv_RatePerKg, R.id.tvBonus, R.id.tv_Total, R.id.tvDairyName}) {
            shown += text(screen, id) + "|";
        }
        // Some values are decorated: per_kg_price 48 shows as "Rs: 48 /Ltr" and total_price 606 as
        // "TOTAL: 606", while id, weight, fat and SNF show as sent.
        assertEquals("C-17|12.5|4.2|8.6|Rs: 48 /Ltr|Bonus : 6|TOTAL: 606|Green Valley ( 9000000001 )|", shown);

        controller.pause().stop();
        // Pusher is unsubscribed on stop and subscribed again on restart.
        idleUntil(() -> trigger("Milk Entry For Display", entry) == 0);
        controller.restart();
        idleUntil(() -> trigger("Milk Entry For Display", entry) == 1);
    }

    @Test
    public void pushedLoginElsewhereLogsOut() throws Exception {
        AndroidTvScreen screen = openTv("QR1001");
        idleUntil(() -> trigger("Logged In Somewhere else", "{}") == 1);
        assertLoggedOut(screen);
    }
}
