package evrito.milkapp.com.appglobal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class UtilityMethod {
    public static final int PERMISSION_ALL = 1;
    /** Runtime permissions that the Bluetooth server needs on Android 12 ("S") and later. */
    public static final String[] PERMISSIONSGR_S = {Manifest.permission.BLUETOOTH_CONNECT};

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Safe from any thread: the toast is shown on the main thread. */
    public static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
