package evrito.milkapp.com;

import android.app.Application;

/**
 * The application; holds the log tag that the screens share.
 */
public class MyApp extends Application {
    public static final String TAG = "MilkApp";
}
