package evrito.milkapp.com;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import evrito.milkapp.com.sharedPreference.SessionManager;

/**
 * Launcher. A TV that holds a login ("qr-json") goes straight to the display screen, any other to
 * MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(this);
        if (sessionManager.getValueSesion("qr-json").isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, AndroidTvScreen.class));
        }
        finish();
    }
}
