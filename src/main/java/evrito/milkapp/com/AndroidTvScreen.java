/*
 * Runs a TV display screen that shows a scrolling greeting, a dairy image slideshow and the
 * figures of the latest milk entry, and also listens for Bluetooth RFCOMM clients whose received
 * text is logged and toasted. onCreate reads display JSON from the "json" intent extra, or else
 * from the "qr-json" session value, and shows its greeting and first image. It then calls
 * getDetails, which fetches the same data from the server by "qr-id" and restarts the slideshow.
 * The slideshow state (imageLinks, currentIndex, handler, imageUpdateRunnable) is shared by
 * onCreate, scheduleImageUpdates and getDetails. EventBus events reach this screen only between
 * onStart and onStop, and onDestroy stops the slideshow, the marquee animator and the accept task.
 */
package evrito.milkapp.com;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import evrito.milkapp.com.appglobal.Constant;
import evrito.milkapp.com.appglobal.DataRefreshEvent;
import evrito.milkapp.com.appglobal.UtilityMethod;
import evrito.milkapp.com.sharedPreference.SessionManager;
import evrito.milkapp.com.webservice.NetworkTask;
import evrito.milkapp.com.webservice.PusherManager;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidTvScreen extends AppCompatActivity {
    BluetoothSocket socket;
    BluetoothServerSocket serverSocket;
    private BluetoothAdapter bluetoothAdapter;
    Context mContext;
    SessionManager sessionManager;
    TextView tvAdsGoesHere, tvId, tvWeight, tvFat, tvSNF, tvName, tv_RatePerKg, tvBonus, tv_Total, tvDairyName;
    /**
     * Main-looper handler that runs the slideshow ticks; getDetails replaces it with a fresh one
     * after removing the pending tick from the old one.
     */
    Handler handler;
    ImageView imageViewDisplay;
    /**
     * The one pending slideshow tick, kept so it can be removed; each tick stores a new Runnable
     * here before posting it.
     */
    private Runnable imageUpdateRunnable;

    private String[] imageLinks;
    /**
     * Index of the next image to show: each load uses it and then increments it, and it wraps back
     * to 0 at imageLinks.length.
     */
    private int currentIndex = 0;
    /**
     * URLs are collected here and then copied into imageLinks, which is the array the slideshow
     * reads.
     */
    ArrayList<String> imageLinksList = new ArrayList<>();
    /**
     * Kept so onDestroy can cancel the listener.
     */
    private AcceptTask acceptTask;
    private HorizontalScrollView horizontalScrollView;
    private PusherManager pusherManager;
    /**
     * Created only after the 300 ms delay in startMarquee, so it can still be null in onDestroy;
     * hence the null check there.
     */
    private ValueAnimator animator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.android_tv_screen_layout);
        mContext = this;

        sessionManager = new SessionManager(mContext);

        // Bound to the main looper so the slideshow ticks update the views on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        tvAdsGoesHere = findViewById(R.id.tvAdsGoesHere);
        imageViewDisplay = findViewById(R.id.imageViewDisplay);
        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        // Placeholder greeting, shown until the JSON data or the server response sets the real
        // one.
        tvAdsGoesHere.setText("Hello guys !! Welcome to Meri Dairy !!");


        Intent intent = getIntent();

        // The intent extra takes precedence; the "qr-json" session value is used only when there
        // is no "json" extra.
        if (intent != null && intent.hasExtra("json")) {
            String jsonData = intent.getStringExtra("json");
            if (jsonData != null) {
                try {
                    // Parsing happens here, so malformed JSON fails during onCreate, while a
                    // missing key inside the object is only caught and printed within the posted
                    // Runnable.
                    final JSONObject displayData = new JSONObject(jsonData);
                    // Posting defers this work until onCreate has returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If "greeting_msg" is missing, this throws and jumps to the
                                // catch, which skips the images and getDetails as well.
                                tvAdsGoesHere.setText(displayData.getString("greeting_msg"));

                                JSONArray jsonArray = displayData.getJSONArray("DairyDisplayImage");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    imageLinksList.add(jsonObject.getString("image_url"));

                                }
                                // With no image entries, no tick is scheduled and imageLinks stays
                                // unset.
                                if (imageLinksList.size() > 0) {
                                    imageLinks = imageLinksList.toArray(new String[0]);

                                    loadImage(imageLinks[currentIndex]);
                                    // Image 0 is shown at once, and the index moves to 1, so the
                                    // first tick 10 s later shows the second image.
                                    currentIndex++;

                                    scheduleImageUpdates();
                                }
                                // Called only after the local data is shown; its response rebuilds
                                // the slideshow from the server's list.
                                getDetails();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });


                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            try {
                // Same handling as the intent branch, fed by the value stored under "qr-json".
                final JSONObject displayData = new JSONObject(sessionManager.getValueSesion("qr-json"));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tvAdsGoesHere.setText(displayData.getString("greeting_msg"));

                            JSONArray jsonArray = displayData.getJSONArray("DairyDisplayImage");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                imageLinksList.add(jsonObject.getString("image_url"));

                            }
                            if (imageLinksList.size() > 0) {
                                imageLinks = imageLinksList.toArray(new String[0]);

                                loadImage(imageLinks[currentIndex]);
                                currentIndex++;

                                scheduleImageUpdates();
                            }
                            getDetails();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }


        // onRestart creates this again, because onStop unsubscribes Pusher.
        pusherManager = new PusherManager(this, Constant.pusher_auth);

        tvId = findViewById(R.id.tvId);
        tvWeight = findViewById(R.id.tvWeight);
        tvFat = findViewById(R.id.tvFat);
        tvSNF = findViewById(R.id.tvSNF);
        tvName = findViewById(R.id.tvName);
        tv_RatePerKg = findViewById(R.id.tv_RatePerKg);
        tvBonus = findViewById(R.id.tvBonus);
        tv_Total = findViewById(R.id.tv_Total);
        tvDairyName = findViewById(R.id.tvDairyName);


        // Permissions are requested only if missing. AcceptTask checks the Bluetooth permission
        // itself and returns at once without it, and nothing in this class starts the task again.
        if (!UtilityMethod.hasPermissions(mContext, UtilityMethod.PERMISSIONSGR_S)) {
            ActivityCompat.requestPermissions(this, UtilityMethod.PERMISSIONSGR_S, UtilityMethod.PERMISSION_ALL);
        }

        // The listener never returns while it listens: on the pool, so NetworkTask's serial queue stays free.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        acceptTask = new AcceptTask();
        acceptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        tvAdsGoesHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        startMarquee();
    }

    /**
     * The 300 ms delay lets layout run first. The animation slides the text from the right edge of
     * the scroll view to fully off the left, reading both widths on each frame so that a changed
     * greeting also scrolls fully off. For example, a 1920 px container and 800 px text travel
     * 2720 px every 20 s, about 136 px per second, then restart.
     */
    private void startMarquee() {
        // A Handler built without a Looper binds to the calling thread's looper, which is the main
        // thread here because onCreate calls this method.
        Handler handler = new Handler();
        // Keeps the greeting on one line so its width can exceed the container, which the
        // translation math depends on.
        tvAdsGoesHere.setHorizontallyScrolling(true);
        tvAdsGoesHere.setMovementMethod(new ScrollingMovementMethod());

        // Delay the animation start by 300 milliseconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tvAdsGoesHere != null) {
                    animator = ValueAnimator.ofFloat(0, 1);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(20000); // Scrolling duration in milliseconds
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    // RESTART jumps the fraction back to 0 on each repeat, so the text reappears
                    // at the right edge.
                    animator.setRepeatMode(ValueAnimator.RESTART);

                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // At fraction 0 the text sits just past the right edge; with a 1920 px
                            // container and 800 px text, fraction 0.5 gives 1920 - 0.5 * 2720 =
                            // 560, and fraction 1 gives -800, fully off the left.
                            float value = horizontalScrollView.getWidth() - animation.getAnimatedFraction() * (horizontalScrollView.getWidth() + tvAdsGoesHere.getWidth());
                            tvAdsGoesHere.setTranslationX(value);


                            tvAdsGoesHere.setPaintFlags(tvAdsGoesHere.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
                        }
                    });


                    animator.start();
                }
            }
        }, 300);
    }


    @Override
    public void onBackPressed() {
        // The back key does not close the screen directly; the user must choose Exit or Logout in
        // the dialog.
        logoutTv();
    }

    /**
     * Exit finishes only this activity and keeps the session, while Logout clears the session
     * through logoutUser and opens SplashActivity.
     */
    private void logoutTv() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(R.layout.ask_logout_tv_app_dialog);
        // Not cancelable, so back or an outside touch cannot close the dialog without a choice.
        dialog.setCancelable(false);
        dialog.show();

        final TextView tvExit = dialog.findViewById(R.id.tvExit);
        final TextView tvLogout = dialog.findViewById(R.id.tvLogout);


        // Exit starts focused for D-pad navigation. The two focus listeners keep the styles
        // opposite: the focused button gets border_tv and white text, and the other gets
        // border_tv_color and colorTv.
        tvExit.requestFocus();
        tvExit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tvExit.setBackgroundResource(R.drawable.border_tv);
                    tvExit.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                    tvLogout.setTextColor(mContext.getResources().getColor(R.color.colorTv));
                    tvLogout.setBackgroundResource(R.drawable.border_tv_color);
                } else {
                    tvExit.setBackgroundResource(R.drawable.border_tv_color);
                    tvLogout.setBackgroundResource(R.drawable.border_tv);
                    tvExit.setTextColor(mContext.getResources().getColor(R.color.colorTv));
                    tvLogout.setTextColor(mContext.getResources().getColor(R.color.colorWhite));


                }
            }
        });
        tvLogout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tvLogout.setBackgroundResource(R.drawable.border_tv);
                    tvExit.setBackgroundResource(R.drawable.border_tv_color);
                    tvExit.setTextColor(mContext.getResources().getColor(R.color.colorTv));
                    tvLogout.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                } else {
                    tvLogout.setBackgroundResource(R.drawable.border_tv_color);
                    tvExit.setBackgroundResource(R.drawable.border_tv);
                    tvExit.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                    tvLogout.setTextColor(mContext.getResources().getColor(R.color.colorTv));
                }
            }
        });

        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sessionManager.logoutUser();
                Intent intent = new Intent(mContext, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Delivered only while registered, from onStart to onStop. EventBus's default mode calls this
     * on the posting thread, which is why the view updates go through runOnUiThread.
     */
    @Subscribe
    public void onDataRefreshEvent(DataRefreshEvent event) {
        String actionType = event.getEventName();

        // Event names are matched exactly, including case.
        if (actionType.equals("Milk Entry For Display")) {
            final String data = event.getData();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Every key is required, and fields are set in order, so a missing key
                        // stops the updates partway; for example, a missing "snf" updates the
                        // greeting, id, weight and fat but leaves the later fields unchanged.
                        final JSONObject jsonObject = new JSONObject(data);

                        tvAdsGoesHere.setText(jsonObject.getString("greeting_msg"));
                        Log.d("Heloo", jsonObject.getString("greeting_msg"));

                        tvId.setText(jsonObject.getString("unic_customer"));
                        tvWeight.setText(jsonObject.getString("total_milk"));
                        tvFat.setText(jsonObject.getString("fat"));
                        tvSNF.setText(jsonObject.getString("snf"));
                        tvName.setText(jsonObject.getString("customer_name"));
                        // A per_kg_price of "42" renders as the Rs string, then ": 42 /", then the
                        // Ltr string.
                        tv_RatePerKg.setText(mContext.getString(R.string.Rs) + ": " + jsonObject.getString("per_kg_price") + " /" + mContext.getString(R.string.Ltr));
                        tvBonus.setText(mContext.getString(R.string.Bonus) + " : " + jsonObject.getString("total_bonus"));
                        tv_Total.setText(mContext.getString(R.string.TOTAL) + ": " + jsonObject.getString("total_price"));
                        // A name "X" and the number N render as "X ( N )".
                        tvDairyName.setText(jsonObject.getString("dairyName") + " ( " + jsonObject.getString("DairyOwnerMobileNumber") + " )");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (actionType.equals("Logged In Somewhere else")) {
            // The server reports this session as logged in elsewhere, so the session is cleared
            // and the app returns to the splash screen.
            UtilityMethod.showToast(mContext, mContext.getString(R.string.invalid_login_message));
            sessionManager.logoutUser();
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events are handled only while the screen is
        // visible.
        EventBus.getDefault().register(this);
        // Keeps the display awake while visible; onStop clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Pusher was unsubscribed in onStop.
        pusherManager = new PusherManager(this, Constant.pusher_auth);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        PusherManager.unsubscribePusher(this);
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Blocks on accept in a loop and hands each accepted socket to its own reader thread. The
     * socket field keeps only the newest accepted socket, and that socket is the only one closed
     * in finally and in onCancelled.
     */
    private class AcceptTask extends AsyncTask<Void, Void, Void> {
        private BluetoothServerSocket serverSocket;
        private BluetoothSocket socket;
        private InputStream inputStream;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (ActivityCompat.checkSelfPermission(AndroidTvScreen.this, Manifest.permission.BLUETOOTH)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Without the Bluetooth permission there is nothing to listen on
                    return null;
                }

                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                // Clients must connect with this same service UUID for accept to return their
                // socket.
                serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("BluetoothServer", uuid);

                // Cancellation is checked only after each accept returns.
                while (!isCancelled()) {
                    // Blocks until a client connects; an IOException here ends the loop through
                    // the catch, and the task returns.
                    socket = serverSocket.accept();
                    if (socket.isConnected()) {
                        Log.d(MyApp.TAG, "Client device is connected.");
                        // The reading runs on a separate thread, so the loop goes straight back to
                        // accept the next client.
                        handleConnectedSocket(socket);
                    } else {
                        Log.d(MyApp.TAG, "Client device is not connected.");
                        handleDisconnectedSocket();
                    }
                }
            } catch (IOException e) {
                Log.e(MyApp.TAG, "Error accepting connection", e);
            } finally {
                // Closes only the most recent accepted socket, and only when it is still
                // connected.
                if (socket != null && socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.e(MyApp.TAG, "Error closing accepted socket", e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(MyApp.TAG, "Error closing accepted socket", e);
                }
            }
        }
    }

    /**
     * Each call starts one new thread per socket, and that thread ends when reading stops.
     */
    private void handleConnectedSocket(BluetoothSocket socket) {
        // Create a new thread to continuously read data from the socket
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = socket.getInputStream();
                    readDataFromSocket(inputStream);
                } catch (IOException e) {
                    // This exact message marks an ordinary remote close, so it is logged at debug
                    // level rather than as an error.
                    if (e.getMessage() != null && e.getMessage().equals("bt socket closed, read return: -1")) {
                        Log.d(MyApp.TAG, "Bluetoot socket closed.");
                    } else {
                        Log.e(MyApp.TAG, "Error opening InputStream", e);
                    }

                }
            }
        });
        readThread.start();
    }

    /**
     * Reads up to 1024 bytes at a time and decodes each chunk separately with the platform default
     * charset, so one message that arrives in parts produces several logs and toasts.
     */
    private void readDataFromSocket(InputStream inputStream) {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;

            // Stops at end of stream (-1) or when the reading thread's interrupt flag is set.
            while (!Thread.currentThread().isInterrupted() && (bytesRead = inputStream.read(buffer)) != -1) {
                String data = new String(buffer, 0, bytesRead);
                // Process the received data here
                Log.d(MyApp.TAG, "Received data: " + data);
                UtilityMethod.showToast(mContext, "Received data: " + data);
            }
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().equals("bt socket closed, read return: -1")) {
                Log.d(MyApp.TAG, "Bluetooth socket closed.");
            } else {
                Log.e(MyApp.TAG, "Error reading data from connected socket", e);
            }

        }
    }


    /**
     * Reached when accept returns a socket that reports it is not connected.
     */
    private void handleDisconnectedSocket() {
        Log.d(MyApp.TAG, "Connection has been broken.");
        UtilityMethod.showToast(mContext, "Connection has been broken.");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PusherManager.unsubscribePusher(this);
        // Removes only the pending tick that was posted on the current handler.
        handler.removeCallbacks(imageUpdateRunnable);
        if (animator != null) {
            // The animator repeats forever, so it only stops when it is cancelled.
            animator.cancel();
        }

        if (acceptTask != null) {
            // Passing true interrupts the background thread and sets the flag that the accept loop
            // checks.
            acceptTask.cancel(true);
        }
    }

    /**
     * Each tick shows one image, advances the index, and schedules a new tick. With 3 images and
     * the index at 1 after the first load: the tick at 10 s shows 1, the tick at 20 s shows 2 and
     * wraps to 0, and the tick at 30 s shows 0, giving a 30 s cycle.
     */
    private void scheduleImageUpdates() {
        imageUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Handles the index being left at length after the first load; with one image the
                // index is 1, so this resets it to 0 and that image is reloaded every 10 s.
                if (currentIndex >= imageLinks.length) {
                    currentIndex = 0;
                }
                loadImage(imageLinks[currentIndex]);
                currentIndex++;
                if (currentIndex == imageLinks.length) {
                    currentIndex = 0;
                }
                scheduleImageUpdates();
            }
        };

        // A 10 s gap between images.
        handler.postDelayed(imageUpdateRunnable, 10000);
    }


    private void loadImage(String imageUrl) {
        // Remove the placeholder background
        imageViewDisplay.setBackgroundResource(0);
        // Glide is given the application context, so the request follows the application's
        // lifecycle rather than this activity's.
        Glide.with(getApplicationContext())
                .load(imageUrl)
                .into(imageViewDisplay);
    }


    /**
     * Requests the display data for the session's "qr-id". Only status "success" with is_loggedin
     * "success" rebuilds the slideshow; any other is_loggedin logs out, and any other status
     * leaves the screen unchanged.
     */
    public void getDetails() {
         new NetworkTask(1, mContext, "Please wait..", false) {
            @Override
            public void handleResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");

                    if (status.equals("success")) {
                        final JSONObject data = jsonObject.getJSONObject("data");

                        String is_loggedin = data.getString("is_loggedin");
                        if (is_loggedin.equals("success")) {

                            try {
                                imageLinksList = new ArrayList<>();
                                currentIndex = 0;
                                // The pending tick must be removed from the old handler before it
                                // is replaced; otherwise that tick would keep running alongside
                                // the new schedule and advance the images twice as often.
                                handler.removeCallbacks(imageUpdateRunnable);
                                handler = new Handler(Looper.getMainLooper());
                                // The server's greeting replaces the one taken from the local
                                // JSON.
                                tvAdsGoesHere.setText(data.getString("greeting_msg"));

                                JSONArray jsonArray = data.getJSONArray("DairyDisplayImage");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject image = jsonArray.getJSONObject(i);

                                    imageLinksList.add(image.getString("image_url"));
                                }
                                // If the server returns no images, the old tick is already
                                // removed, so the slideshow stops on the image last shown.
                                if (imageLinksList.size() > 0) {
                                    // Create an array of image links
                                    imageLinks = imageLinksList.toArray(new String[0]);
                                    // Load the first image
                                    loadImage(imageLinks[currentIndex]);
                                    currentIndex++;
                                    // Schedule automatic image updates
                                    scheduleImageUpdates();
                                }

                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        } else {
                            // Any is_loggedin value other than "success" clears the session and
                            // returns to the splash screen.
                            UtilityMethod.showToast(mContext, mContext.getString(R.string.invalid_login_message));
                            sessionManager.logoutUser();
                            startActivity(new Intent(mContext, SplashActivity.class));
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }.execute(Constant.getDisplayImage+sessionManager.getValueSesion("qr-id"));
    }
}
