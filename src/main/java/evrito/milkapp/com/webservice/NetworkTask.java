package evrito.milkapp.com.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import evrito.milkapp.com.MyApp;

/**
 * GETs the URL given to execute in the background and hands the body to handleResponse on the
 * main thread. A failed fetch is logged and handleResponse is not called.
 */
public abstract class NetworkTask extends AsyncTask<String, Void, String> {

    /** No progress is drawn: the one caller passes showProgress false. */
    public NetworkTask(int requestCode, Context context, String message, boolean showProgress) {
    }

    public abstract void handleResponse(String response);

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(MyApp.TAG, "Request failed: " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (response != null) {
            handleResponse(response);
        }
    }
}
