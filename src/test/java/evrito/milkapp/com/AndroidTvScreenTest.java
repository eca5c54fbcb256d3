package evrito.milkapp.com;

import static evrito.milkapp.com.TvTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The TV screen with no dairy server running: its start-up refresh fails and changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class AndroidTvScreenTest {
    private ActivityController<AndroidTvScreen> controller;
    private HttpServer images;

    @Before
    public void setUp() {
        // Frames come with the clock, as on a TV, instead of running an animation through at once.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (images != null) {
            images.stop(0);
        }
    }

    /** Serves stubs/images on a free port; returns its base URL. */
    private String serveImages() throws Exception {
        images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/images" + exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        images.start();
        return "http://localhost:" + images.getAddress().getPort() + "/";
    }

    @Test
    public void startsFromJsonExtraAndRotatesImagesEveryTenSeconds() throws Exception {
        String base = serveImages();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidTvScreen.class)
                .putExtra("json", displayJson("Hello from the extra", base + "green.png", base + "orange.png"));
        controller = Robolectric.buildActivity(AndroidTvScreen.class, intent).setup();
        AndroidTvScreen screen = controller.get();
        ImageView image = screen.findViewById(R.id.imageViewDisplay);

        assertEquals("Hello from the extra", ((TextView) screen.findViewById(R.id.tvAdsGoesHere)).getText().toString());
        idleUntil(() -> shownColour(image) == GREEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> shownColour(image) == ORANGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> shownColour(image) == GREEN);
    }
}
