/*
 * Loads the URL from the "url" extra into a RalnonexWebView, with a RalnonexJavaScriptInterface
 * registered as "Android", and answers the page by running serialPort JavaScript callbacks. For
 * video, launchVideo starts VideoActivity for a result, videoTracker follows the running player so
 * that pause, resume and seek reach it on the UI thread, and the returned path goes to the web
 * view. For BLE, a scan connects to the first matching device, discovers its services and picks a
 * characteristic; the connect outcome and each read and write result go back to the page.
 */
package com.ralnonex.ralnonex;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Hosts the lesson site: a RalnonexWebView with its progress bar, and the page's bridge to native
 * code, registered as "Android". It also holds the robot link (classic Bluetooth or BLE) and
 * starts the video player for the page.
 */
public class RalnonexWebActivity extends AppCompatActivity {
    static final String TAG = "RalnonexWebActivity";
    static final String BRIDGE_NAME = "Android";
    static final int VIDEO_REQUEST = 9;

    RalnonexWebView webView;
    RalnonexJavaScriptInterface bridge;

    // Classic Bluetooth robot link
    BluetoothAdapter btAdapter;
    BluetoothDevice btDevice;
    BluetoothSocket btSocket;
    String btDeviceName = "";
    boolean btDeviceConnected = false;
    boolean btSearching = false;

    // BLE robot link, configured by the page through bleConnect
    boolean usingBLE = false;
    boolean bleReconnect = false;
    /**
     * Seconds a scan may run before bleScanTimeout ends it; scanLeDevice multiplies by 1000, so 10
     * gives 10000 ms.
     */
    int bleTimeout;
    /**
     * Weakest signal strength accepted, in dBm as getRssi reports it; 0 turns the check off.
     */
    int bleMinRSSI;
    String[] bleNames = new String[0];
    String[] bleServices = new String[0];
    String[] bleCharacteristics = new String[0];
    /**
     * Set only once services are discovered and a listed characteristic is found; null means there
     * is no usable link, and onConnectionStateChange uses it to tell a failed connect from a
     * dropped link.
     */
    BluetoothGattCharacteristic bleCharacteristic;
    BluetoothDevice bleLastDevice;
    BluetoothGatt bleGatt;
    boolean bleScanning = false;
    /**
     * Created with the activity on the main thread, so the scan timeout runs there.
     */
    Handler bleHandler = new Handler();

    // Video
    boolean VideoMoveForward = false;
    String VideoCompletedPath;
    /**
     * The running player as videoTracker sees it, or null when none; it is read on the UI thread
     * through withVideo.
     */
    VideoActivity video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_webview);
        webView = findViewById(R.id.webView1);
        webView.loadProgressBar(findViewById(R.id.bc_progressbar));
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        bridge = new RalnonexJavaScriptInterface(this, this);
        // Registered before loadUrl so the page's scripts find the bridge on the first load.
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        getApplication().registerActivityLifecycleCallbacks(videoTracker);

        String url = getIntent().getStringExtra("url");
        Log.d(TAG, "loading " + url);
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The Application outlives this activity, so the tracker is removed with it.
        getApplication().unregisterActivityLifecycleCallbacks(videoTracker);
        bleDisconnect();
        super.onDestroy();
    }

    // ================================ Video ================================
    public void launchVideo(boolean controls, String path, boolean is3D, String backToClassPath, boolean backToPage,
                            String webviewURL, String webviewcontents, String altVideo) {
        Log.d(TAG, "launchVideo " + path + " back to " + backToClassPath + " onPage " + backToPage);
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("VideoControls", controls);
        intent.putExtra("VideoPath", path);
        intent.putExtra("VideoIs3D", is3D);
        intent.putExtra("vidReturnPath", VideoCompletedPath);
        // Null strings become "", so the player always reads a non-null value for these three
        // extras.
        intent.putExtra("webviewURL", webviewURL != null ? webviewURL : "");
        intent.putExtra("webviewcontents", webviewcontents != null ? webviewcontents : "");
        intent.putExtra("altVideo", altVideo != null ? altVideo : "");
        startActivityForResult(intent, VIDEO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data intent, for example when the player closes without setting one,
        // leaves the page as it is.
        if (requestCode == VIDEO_REQUEST && data != null) {
            webView.loadVideoComplete(data.getStringExtra("vidReturnPath"));
        }
    }

    // The video that plays now, so that the page can control it while it plays.
    private final Application.ActivityLifecycleCallbacks videoTracker = new Application.ActivityLifecycleCallbacks() {
        // Tracks the latest VideoActivity created; destruction clears it only when it is that same
        // instance, so an older player's late destruction cannot clear a newer one.
        public void onActivityCreated(Activity a, Bundle b) { if (a instanceof VideoActivity) video = (VideoActivity) a; }
        public void onActivityDestroyed(Activity a) { if (a == video) video = null; }
        public void onActivityStarted(Activity a) { }
        public void onActivityResumed(Activity a) { }
        public void onActivityPaused(Activity a) { }
        public void onActivityStopped(Activity a) { }
        public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    };

    private interface VideoAction {
        void run(VideoActivity player);
    }

    // Bridge calls arrive off the UI thread; the player is driven on it.
    private void withVideo(final VideoAction action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // video is checked when the posted task runs, not when the call is made, so a
                // player that closes in between is skipped with a log line.
                if (video != null) {
                    action.run(video);
                } else {
                    Log.d(TAG, "no video is playing");
                }
            }
        });
    }

    public void tabletVideoPause() {
        withVideo(new VideoAction() { public void run(VideoActivity player) { player.pause(); } });
    }

    public void tabletVideoResume() {
        withVideo(new VideoAction() { public void run(VideoActivity player) { player.start(); } });
    }

    public void tabletVideoSeekTo(final int pos) {
        withVideo(new VideoAction() { public void run(VideoActivity player) { player.seekTo(pos); } });
    }

    // The position saved in the page's cookie: a video that is behind it resumes from there.
    public void checkCookiePos(final int pos) {
        withVideo(new VideoAction() {
            public void run(VideoActivity player) {
                // Only moves forward: with pos 30000 and the player at 12000 it seeks to 30000,
                // but at 45000 it stays.
                if (pos > player.getCurrentPosition()) {
                    player.seekTo(pos);
                }
            }
        });
    }

    // ================================ BLE ================================
    void bleConnectDone(boolean connected) {
        Log.i(TAG, "bleConnectDone " + connected);
        // Tells the page whether the link is ready by calling serialPort.onConnect(true) or
        // onConnect(false).
        bridge.sendJavascriptCommand("javascript:(function() {serialPort.onConnect(" + (connected ? "true" : "false") + ");})()");
    }

    private final Runnable bleScanTimeout = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "BLE scan timed out");
            scanLeDevice(false);
            bleConnectDone(false);
        }
    };

    void scanLeDevice(boolean enable) {
        if (enable) {
            bleScanning = true;
            // The timeout is posted before the scan starts; a bleTimeout of 0 posts it with no
            // delay.
            bleHandler.postDelayed(bleScanTimeout, bleTimeout * 1000L);
            btAdapter.getBluetoothLeScanner().startScan(bleScanCallback);
        } else if (bleScanning) {
            bleScanning = false;
            bleHandler.removeCallbacks(bleScanTimeout);
            btAdapter.getBluetoothLeScanner().stopScan(bleScanCallback);
        }
    }

    private final ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results that arrive after the scan was stopped are ignored, so one scan opens at
            // most one connection.
            if (!bleScanning || !isWantedRobot(result)) {
                return;
            }
            // Stopping the scan also cancels the timeout; from here on, the GATT callbacks report
            // the outcome.
            scanLeDevice(false);
            bleLastDevice = result.getDevice();
            Log.i(TAG, "BLE connecting to " + bleLastDevice.getAddress());
            bleGatt = bleLastDevice.connectGatt(RalnonexWebActivity.this, false, bleGattCallback);
        }
    };

    // A robot is one of bleNames, offers one of bleServices and is no weaker than bleMinRSSI (0: any).
    private boolean isWantedRobot(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null || record.getServiceUuids() == null) {
            return false;
        }
        // For example, bleMinRSSI -80 rejects a device heard at -90 and accepts one at -70.
        if (bleMinRSSI != 0 && result.getRssi() < bleMinRSSI) {
            return false;
        }
        // The advertised name is preferred; when it is absent the device's own name is used, and a
        // null name matches no entry.
        String name = record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
        boolean named = false;
        for (String n : bleNames) {
            // Names match without regard to case; an empty bleNames matches nothing.
            named |= n.equalsIgnoreCase(name);
        }
        if (!named) {
            return false;
        }
        // Returns true on the first advertised UUID that equals a listed service, compared as text
        // ignoring case.
        for (ParcelUuid uuid : record.getServiceUuids()) {
            for (String service : bleServices) {
                if (uuid.getUuid().toString().equalsIgnoreCase(service)) {
                    return true;
                }
            }
        }
        return false;
    }

    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt) {
        // Order sets priority: the first listed service the device has, and within it the first
        // listed characteristic it offers, wins. A later service is tried only when an earlier one
        // is missing or has none of the listed characteristics.
        for (String service : bleServices) {
            BluetoothGattService s = gatt.getService(UUID.fromString(service));
            if (s == null) {
                continue;
            }
            for (String characteristic : bleCharacteristics) {
                BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(characteristic));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "BLE state " + newState + " status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop before a characteristic was found counts as a failed connect and is
                // reported; a drop after it was found clears the link without a call to the page.
                boolean wasConnected = bleCharacteristic != null;
                bleCharacteristic = null;
                if (!wasConnected) {
                    bleConnectDone(false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery, or one that finds no listed characteristic, leaves
            // bleCharacteristic null and reports failure.
            bleCharacteristic = status == BluetoothGatt.GATT_SUCCESS ? findCharacteristic(gatt) : null;
            bleConnectDone(bleCharacteristic != null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            String text = (status == BluetoothGatt.GATT_SUCCESS && value != null) ? new String(value, StandardCharsets.UTF_8) : "";
            // JSONObject.quote turns the text into a quoted, escaped string, e.g. a"b becomes
            // "a\"b", so it cannot break the script. A failed read or a null value arrives as "".
            bridge.sendJavascriptCommand("javascript:(function() {serialPort.onRead(" + JSONObject.quote(text) + ");})()");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            bridge.sendJavascriptCommand("javascript:(function() {serialPort.onWrite(" + (status == BluetoothGatt.GATT_SUCCESS) + ");})()");
        }
    };

    void bleRead() {
        // When there is no link or the read cannot start, the page is answered at once with an
        // empty string; otherwise onCharacteristicRead answers.
        if (bleGatt == null || bleCharacteristic == null || !bleGatt.readCharacteristic(bleCharacteristic)) {
            bridge.sendJavascriptCommand("javascript:(function() {serialPort.onRead(\"\");})()");
        }
    }

    void bleWrite(String text) {
        boolean started = false;
        if (bleGatt != null && bleCharacteristic != null) {
            bleCharacteristic.setValue(text.getBytes(StandardCharsets.UTF_8));
            started = bleGatt.writeCharacteristic(bleCharacteristic);
        }
        // With no link, or a write that did not start, the page hears onWrite(false) at once.
        if (!started) {
            bridge.sendJavascriptCommand("javascript:(function() {serialPort.onWrite(false);})()");
        }
    }

    void bleDisconnect() {
        scanLeDevice(false);
        if (bleGatt != null) {
            // Disconnect, then close to release the client; clearing both fields makes later reads
            // and writes report failure.
            bleGatt.disconnect();
            bleGatt.close();
            bleGatt = null;
        }
        bleCharacteristic = null;
    }
}
