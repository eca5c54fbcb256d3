package evrito.milkapp.com.sharedPreference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The TV's login session: "qr-id" and "qr-json" are written at login.
 */
public class SessionManager {
    public static final String PREF_NAME = "MilkAppSession";
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when there is none. */
    public String getValueSesion(String key) {
        return pref.getString(key, "");
    }

    public void logoutUser() {
        pref.edit().clear().apply();
    }
}
