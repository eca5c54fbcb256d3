package evrito.milkapp.com.appglobal;

/**
 * Server addresses. They point at this machine, where the stand-in server of stubs/ listens.
 */
public class Constant {
    public static final String HOST = "localhost";
    public static final String BASE_URL = "http://" + HOST + ":8765/";
    /** Display data for one TV; the session's qr-id is appended. */
    public static final String getDisplayImage = BASE_URL + "getDisplayImage?qr_id=";
    /** Pusher's private-channel authorisation. */
    public static final String pusher_auth = BASE_URL + "pusher/auth";
    public static final String PUSHER_KEY = "milkapp-key";
    public static final int PUSHER_WS_PORT = 8766;
}
