/*
 * Acts as the JavaScript bridge a WebView page calls to reach a robot over classic Bluetooth
 * serial or BLE, to control the keyboard and system bars, and to gather video settings. Connection
 * state lives in fields of the RalnonexWebActivity, such as btAdapter, btSocket, btDevice,
 * btSearching and usingBLE, which these methods share. Results go back to the page asynchronously,
 * as script calls to serialPort.onConnect, onRead or onWrite run on the main thread. BTconnect
 * schedules btRunnable, which turns Bluetooth on, picks a bonded device by name and connects on a
 * worker thread. The video setters store values that LaunchVideoPlayer later hands to the
 * activity.
 */
package com.ralnonex.ralnonex;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalnonexJavaScriptInterface {
    /**
     * Set together by GoogleApis and passed unchanged to launchVideo.
     */
    String webviewURL;
    String webviewcontents;
    String title1;
    String title2;
    /**
     * The video fields below are filled by setVideoData, set3DVideo and altVideo, and
     * LaunchVideoPlayer reads them; any not yet set go out as null or false.
     */
    String BackToClassPath;
    boolean BackToPage;
    boolean VideoIs3D;
    boolean LowProgress;
    boolean HelpVideo;
    boolean VideoControls;
    String VideoPath;
    Context mContext;
    RalnonexWebActivity activity;
    String altVideo;

    /**
     * Request code passed to startActivityForResult when the Bluetooth settings screen is opened.
     */
    final static  int BLUETOOTH_ACTIVITY_REQUEST = 13;

    /**
     * Bound to the looper of the thread that constructs this object, so btRunnable runs on that
     * thread, including when it re-posts itself.
     */
    Handler timerHandler = new Handler();
    /**
     * Works as a retry loop: while Bluetooth is off it re-posts itself every second, and once it
     * is on it picks a device and hands the blocking connect to a new thread.
     */
    Runnable btRunnable = new Runnable() {
        // Clearing btSearching lets the next BTconnect start a new search, and the page learns the
        // outcome through serialPort.onConnect.
        private void endBluetoothSearch(boolean success) {
            activity.btSearching = false;
            sendJavascriptCommand("javascript:(function() {serialPort.onConnect("+(success?"true":"false")+");})()");
        }
        public void run() {
            // Set again here because a re-posted run comes back without passing through BTconnect.
            activity.btSearching = true;
            Log.i("CellusBOT:", "run");
            try {
                if (!activity.btAdapter.isEnabled()) {
                    Log.i("CellusBOT:", "enable bluetooth");
                    try {
                        // Where the system no longer lets apps turn Bluetooth on, enable() returns
                        // false and the user is sent to the settings instead.
                        if (!activity.btAdapter.enable()) throw new Exception("Bluetooth not enabled");
                        Log.i("CellusBOT:", "postDelayed");
                        // The next run checks isEnabled again; the return below keeps this pass
                        // from going on while the adapter is still turning on.
                        timerHandler.postDelayed(this, 1000);
                    }
                    catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "Bluetooth Enable error", e);
                        endBluetoothSearch(false);
                        BTFireSettings();
                    }
                    return;
                }
                // When two or more bonded devices carry the wanted name, a dialog asks the user to
                // unpair the extras and the search ends as failed.
                if (!OnlyOnePairedRobot()) {
                    endBluetoothSearch(false);
                    return;
                }

                // Cancelling discovery before opening an RFCOMM socket keeps a running scan from
                // slowing the connection.
                activity.btAdapter.cancelDiscovery();
                for (BluetoothDevice d:activity.btAdapter.getBondedDevices()) {
                    // An empty btDeviceName accepts every bonded device; otherwise the name must
                    // match ignoring case, so "Robot" matches a device named "ROBOT".
                    if ((0 != activity.btDeviceName.length()) && (!activity.btDeviceName.equalsIgnoreCase(d.getName()))) continue;
                    // If the device found is the one already chosen, the loop stops and keeps the
                    // existing btDevice, socket and connected flag.
                    if ((activity.btDevice != null) && (activity.btDevice.getAddress().equals(d.getAddress()))) break;

                    try {
                        // The standard Serial Port Profile UUID.
                        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                        // The socket is created but not connected here; BtDeviceConnect closes it
                        // and opens a fresh one.
                        activity.btSocket = d.createRfcommSocketToServiceRecord(uuid);
                    }
                    catch (Exception e2) {
                        activity.btSocket = null;
                        continue;
                    }

                    // The first bonded device that matches and yields a socket is the one chosen.
                    activity.btDeviceConnected = true;
                    activity.btDevice = d;
                    break;
                }
                // Reached when nothing matched and no device had been chosen before, so the user
                // is sent to pair one.
                if (activity.btDevice == null) {
                    endBluetoothSearch(false);
                    BTFireSettings();
                    return;
                }

                // connect() blocks for seconds, so it runs off the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        BtDeviceConnect();
                        // Success is reported only when a socket exists and reports it is
                        // connected.
                        endBluetoothSearch((activity.btSocket != null) && (activity.btSocket.isConnected()));
                    }
                }).start();
            }
            catch (Exception e) {
                // Any other failure, for example a missing adapter, is reported to the page as a
                // failed connect.
                endBluetoothSearch(false);
            }
        }
    };

    // Instantiate the interface and set the context
    RalnonexJavaScriptInterface(Context c, RalnonexWebActivity a) {
        mContext = c;
        activity = a;
        VideoIs3D = false;
    }

    @JavascriptInterface
    public void sendJavascriptCommand(final String code) {
        // Bridge methods are called on a background thread, but WebView must be used from the main
        // thread, so the script is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.webView.evaluateJavascript(code, null);
            }
        });
    }

    @JavascriptInterface
    public void BTFireSettings() {
        Intent intentBluetooth = new Intent();
        intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivityForResult(intentBluetooth, BLUETOOTH_ACTIVITY_REQUEST);
    }

    @JavascriptInterface
    public boolean isBluetoothAudioConnected()
    {
        // True when a headset or A2DP profile is connected; BtDeviceConnect refuses to open the
        // serial link otherwise.
        if ((activity.btAdapter == null) || (!activity.btAdapter.isEnabled())) return false;
        if (activity.btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) return true;
        if (activity.btAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) return true;
        return false;
    }

    @JavascriptInterface
    public boolean OnlyOnePairedRobot() {
        // Counts bonded devices whose name equals btDeviceName ignoring case. A count of zero or
        // one returns true, and two or more shows the dialog and returns false.
        activity.btAdapter.cancelDiscovery();
        int robotCount = 0;
        for (BluetoothDevice d : activity.btAdapter.getBondedDevices()) {
            if (activity.btDeviceName.equalsIgnoreCase(d.getName())) {
                robotCount++;
            }
        }
        if (robotCount > 1) {
            final AlertDialog ad = new AlertDialog.Builder(activity).create();
            ad.setTitle("More Than One "+activity.btDeviceName);
            ad.setMessage("Your device is Bluetooth paired with more than one "+activity.btDeviceName+". You must unpair all but one of these in Bluetooth settings in order to continue.");
            ad.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK opens Bluetooth settings so the user can unpair the extra devices.
                    BTFireSettings();
                }
            });
            ad.show();
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean BtDeviceConnect() {
        Log.i("CellusBOT:", "BtDeviceConnect, starting");
        try {
            // Any earlier socket is closed first, so each call begins with no open link and a
            // failure leaves btSocket null or unconnected.
            if (activity.btSocket != null) activity.btSocket.close();
            activity.btSocket = null;
            // Needs btRunnable to have picked a device first; otherwise nothing is attempted.
            if (!activity.btDeviceConnected || activity.btDevice == null) return false;
            if (!isBluetoothAudioConnected()) return false;
            activity.btAdapter.cancelDiscovery();
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            activity.btSocket = activity.btDevice.createRfcommSocketToServiceRecord(uuid);
            Log.i("CellusBOT:", "BtDeviceConnect trying to connect");
            // Blocks until connected or an IOException, which the catch turns into false.
            activity.btSocket.connect();
            return true;
        }
        catch (Exception e) {
            Log.i("CellusBOT:", "BtDeviceConnect exception");
            return false;
        }
    }

    @JavascriptInterface
    public void bleConnect(String json) {
        JSONObject jObject;
        Log.i("CellusBOT:", "bleConnect, "+json);
        // Set before parsing, so reads and writes go to BLE even if the JSON below fails.
        activity.usingBLE = true;
        try {
            jObject = new JSONObject(json);
            activity.bleReconnect = jObject.optBoolean("reconnect", false);
            Log.i("CellusBOT:", "bleConnect, reconnect: "+activity.bleReconnect);
            // The default timeout is 1 when reconnecting and 20 otherwise, so {"reconnect":true}
            // yields 1 and {} yields 20.
            activity.bleTimeout = jObject.optInt("timeout", (activity.bleReconnect ? 1 : 20));
            activity.bleMinRSSI = jObject.optInt("minRSSI", 0);
            Log.i("CellusBOT:", "bleConnect, timeout: "+activity.bleTimeout);

            // getJSONArray throws when "names", "services" or "characteristics" is missing; the
            // catch only logs, so no scan starts.
            JSONArray array = jObject.getJSONArray("names");
            activity.bleNames = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                Log.i("bleConnect", "Name: "+array.getString(i));
                activity.bleNames[i] = array.getString(i);
            }

            array = jObject.getJSONArray("services");
            activity.bleServices = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                activity.bleServices[i] = array.getString(i);
            }

            array = jObject.getJSONArray("characteristics");
            activity.bleCharacteristics = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                activity.bleCharacteristics[i] = array.getString(i);
            }

            // A fresh connect drops any current BLE link and forgets the last device, so the scan
            // starts clean.
            if (!activity.bleReconnect) activity.bleDisconnect();
            if (activity.bleReconnect) {
                Log.i("CellusBOT:", "bleReconnect = true");
                // On reconnect, a live characteristic finishes at once as success, and a
                // remembered device with no characteristic finishes as not connected; only when
                // neither exists does the scan run.
                if (activity.bleCharacteristic != null) {
                    Log.i("CellusBOT:", "bleCharacteristic != null");
                    activity.bleConnectDone(true);
                    return;
                } else if (activity.bleLastDevice != null) {
                    Log.i("CellusBOT:", "bleLastDevice != null");
                    activity.bleConnectDone(false);
                    return;
                }
            } else activity.bleLastDevice = null;

            activity.scanLeDevice(true);
            Log.i("CellusBOT:", "Got all variables in config");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void BTconnect(String json) {
        Log.i("CellusBOT:", "BTconnect, "+json);
        activity.usingBLE = false;
        // The argument is the device name itself, not JSON; an empty string accepts any bonded
        // device.
        activity.btDeviceName = json;
        // This flag keeps a second call from queuing another btRunnable while a search is still
        // running.
        if (!activity.btSearching) {
            activity.btSearching = true;
            timerHandler.postDelayed(btRunnable, 100);
        }
    }

    @JavascriptInterface
    public void BTread() {
        Log.d("CellusBOT:", "BTread: ");

        // In BLE mode, bleRead takes over and sends the reply itself.
        if (activity.usingBLE) {
            activity.bleRead();
            return;
        }

        try {
            // Throwing here reuses the catch, which reports an empty read.
            if (!activity.btDeviceConnected) throw new Exception();
            // Only the bytes read here are taken from the socket; the rest wait for the next read.
            byte[] buffer = new byte[1024];
            InputStream inputStream = activity.btSocket.getInputStream();
            // Blocks until data arrives. At end of stream read returns -1, the String constructor
            // then throws, and the page gets an empty read.
            int numRead = inputStream.read(buffer, 0, buffer.length);
            // quote escapes the text into a JavaScript string literal, so quotes and newlines in
            // the data cannot break the generated script.
            String read_string = JSONObject.quote(new String(buffer, 0, numRead, "UTF-8"));

            sendJavascriptCommand("javascript:(function() {serialPort.onRead("+read_string+");})()");
        }
        catch (Exception e) {
            sendJavascriptCommand("javascript:(function() {serialPort.onRead(\"\");})()");
        }
    }

    @JavascriptInterface
    public void BTwrite(String write_string) {
        Log.d("CellusBOT:", "write: write_string trimmed[" + JSONObject.quote(write_string) + "]");

        if (activity.usingBLE) {
            activity.bleWrite(write_string);
            return;
        }

        Log.d("CellusBOT:", "write: write_string trimmed[" + JSONObject.quote(write_string) + "]");
        try {
            if (!activity.btDeviceConnected) throw new Exception();
            OutputStream outputStream = activity.btSocket.getOutputStream();
            // Encoded with the platform default charset, which is UTF-8 on Android.
            byte[] msgBuffer = write_string.getBytes();
            outputStream.write(msgBuffer);
        }
        catch (Exception e) {
            // On failure a reconnect is tried before reporting false; the failed bytes are not
            // sent again.
            BtDeviceConnect();
            sendJavascriptCommand("javascript:(function() {serialPort.onWrite(false);})()");
            return;
        }
        sendJavascriptCommand("javascript:(function() {serialPort.onWrite(true);})()");
    }

    @JavascriptInterface
    public void exitFullscreen()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            public void run()
            {
                // Clearing the flags shows the system bars again, and ADJUST_RESIZE makes the
                // layout shrink when the keyboard opens.
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
    }

    @JavascriptInterface
    public void GoogleApis(String url,String script)
    {
        webviewURL= url;
        // The script is wrapped in a script tag and stored; it is used only when LaunchVideoPlayer
        // passes it on.
        webviewcontents="<script type=\"text/javascript\">"+script+"</script>";
    }

    @JavascriptInterface
    public void openKeyboard()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            public void run()
            {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT shows the keyboard for the currently focused view.
                imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
            }
        });

    }

    @JavascriptInterface
    public void closeKeyboard() {
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // get the view which is currently focused
        // and close the keyboard.
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to close the keyboard from.
        if (view != null)
            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @JavascriptInterface
    public void setLowProgress()
    {
        LowProgress=true;
    }

    @JavascriptInterface
    public void setTitle1(String title1)
    {
        this.title1=title1;
    }

    @JavascriptInterface
    public void setTitle2(String title2)
    {
        this.title2=title2;
    }

    @JavascriptInterface
    public void setHelpVideo()
    {
        HelpVideo =true;
    }


    @JavascriptInterface
    public void setUploadServer(String serv)
    {

    }

    @JavascriptInterface
    public void SyllabusMoveForward(String text)
    {
        Log.i("moveForward","moveForward text is "+text);
        Log.i("moveForward", "moveForward text test is " + text.toLowerCase().contains("true"));
        // A case-insensitive substring test, so "True" and "not true" both give true and anything
        // without "true" gives false.
        activity.VideoMoveForward= text.toLowerCase().contains("true");
        if(activity.VideoMoveForward){Log.i("moveForward","moveForward text test TRUE TRUE");}
        else{Log.i("moveForward","moveForward text test FALSE");}
    }
    @JavascriptInterface
    public void setVideoData(boolean controls,String Vpath,String back,String title,boolean onpage)
    {
        BackToPage=onpage;
        BackToClassPath=back;
        // Clears the low-progress and help flags, so setLowProgress or setHelpVideo must come
        // after this call to have effect.
        LowProgress=false;
        HelpVideo=false;
        VideoControls=controls;
        VideoPath=Vpath;
        // The return path is also given to the activity, outside the arguments of launchVideo.
        activity.VideoCompletedPath = back;
    }

    @JavascriptInterface
    public void set3DVideo(boolean is3D)
    {
        // Not reset by setVideoData, so a 3D setting carries over to later videos until it is
        // changed; the constructor starts it as false.
        VideoIs3D=is3D;
    }

    @JavascriptInterface
    public void altVideo(String inAltVideo)
    {
        Log.d("JavaScriptInterface", "inAltVideo = " + inAltVideo);
        // Also kept across setVideoData calls until replaced.
        altVideo = inAltVideo;
    }

    @JavascriptInterface
    public int getVersion(String pkg) {
        int packageVersion = -1;
        try {
            // versionCode of the named package, or -1 when it is not installed.
            packageVersion = mContext.getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageVersion;
    }

    @JavascriptInterface
    public void tabletVideoPause() {
            Log.i("JavascriptInterface", "tabletVideoPause");
            activity.tabletVideoPause();
    }
    @JavascriptInterface
    public void tabletVideoResume() {
            Log.i("JavascriptInterface", "tabletVideoResume");
            activity.tabletVideoResume();

    }
    @JavascriptInterface
    public void tabletVideoSeekTo(int pos) {
        Log.i("JavascriptInterface", "tabletVideoSeekTo");
        activity.tabletVideoSeekTo(pos);
    }

    @JavascriptInterface
    public void checkCookiePos(int pos) {
        Log.i("JavascriptInterface", "checkCookiePos");
        activity.checkCookiePos(pos);
    }

    @JavascriptInterface
    public void LaunchVideoPlayer()
    {
        Log.i("Cellus BOT:","LaunchVideoPlayer, "+VideoPath);
        // Passes the values gathered by the setters above, so they must be called first.
        activity.launchVideo(VideoControls,VideoPath,VideoIs3D,BackToClassPath,BackToPage, webviewURL,webviewcontents,altVideo);
    }
}
