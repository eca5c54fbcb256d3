/*
 * Keeps one Pusher client in static fields. The constructor builds a client for Constant's host
 * and websocket port without TLS, connects it and subscribes the session's private channel, and
 * unsubscribePusher later unsubscribes, disconnects and drops that same client.
 * HttpChannelAuthorizer posts to authUrl for each private subscription. EventBus hands each
 * DataRefreshEvent over on Pusher's thread unless a subscriber asks for another thread mode.
 */
package evrito.milkapp.com.webservice;

import android.content.Context;
import android.util.Log;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.util.HttpChannelAuthorizer;

import org.greenrobot.eventbus.EventBus;

import evrito.milkapp.com.MyApp;
import evrito.milkapp.com.appglobal.Constant;
import evrito.milkapp.com.appglobal.DataRefreshEvent;
import evrito.milkapp.com.sharedPreference.SessionManager;

/**
 * Subscribes the dairy's private channel ("private-" + the session's qr-id), authorised at the
 * given URL, and posts each milk entry or "Logged In Somewhere else" event to EventBus from
 * Pusher's own thread.
 */
public class PusherManager {
    private static Pusher pusher;
    private static String channelName;

    public PusherManager(Context context, String authUrl) {
        PusherOptions options = new PusherOptions()
                .setHost(Constant.HOST)
                .setWsPort(Constant.PUSHER_WS_PORT)
                .setUseTLS(false)
                .setChannelAuthorizer(new HttpChannelAuthorizer(authUrl));
        pusher = new Pusher(Constant.PUSHER_KEY, options);
        // The qr-id is read only here, so a later login changes nothing until a new PusherManager
        // is built.
        channelName = "private-" + new SessionManager(context).getValueSesion("qr-id");
        pusher.connect();
        // Only the two event names listed after the listener are bound, so no other event on the
        // channel reaches onEvent.
        pusher.subscribePrivate(channelName, new PrivateChannelEventListener() {
            @Override
            public void onEvent(PusherEvent event) {
                EventBus.getDefault().post(new DataRefreshEvent(event.getEventName(), event.getData()));
            }

            @Override
            public void onSubscriptionSucceeded(String channel) {
                Log.d(MyApp.TAG, "Subscribed to " + channel);
            }

            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                Log.e(MyApp.TAG, "Pusher authorisation failed: " + message, e);
            }
        }, "Milk Entry For Display", "Logged In Somewhere else");
    }

    public static void unsubscribePusher(Context context) {
        // The null check makes a second call, or a call before any construction, do nothing.
        if (pusher != null) {
            pusher.unsubscribe(channelName);
            pusher.disconnect();
            pusher = null;
        }
    }
}
