/*
 * Drives RalnonexWebActivity's JavaScript bridge, registered under "Android", against a robot
 * reached over classic Bluetooth sockets or over BLE, checking the serialPort callbacks the page
 * is sent. The custom shadows give each device a new socket per call, record whether connect runs
 * on the main looper, and let a test preload a socket's input; one test instead uses an adapter
 * that cannot be switched on. setUp grants the connect and scan permissions, enables the adapter
 * and builds the activity; tests then pair devices or feed scan results, call bridge methods, and
 * read the last evaluated script through page(), which settles first.
 */
package com.ralnonex.ralnonex;

import static com.dalrivia.goldkeygui.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dalrivia.goldkeygui.TestSupport;

import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/** The robot over classic Bluetooth and over BLE, through the bridge as the page drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RobotTest.RobotDevice.class, RobotTest.RobotSocket.class})
public class RobotTest {
    /** A device hands out a new socket for each connection (Robolectric's shares one). */
    @Implements(BluetoothDevice.class)
    public static class RobotDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            // Each call builds a separate BluetoothSocket with its own shadow, so streams from an
            // earlier attempt are not reused.
            return Shadow.newInstanceOf(BluetoothSocket.class);
        }
    }

    /** A socket that notes a connect on the UI thread, and that can hold more than one read. */
    @Implements(BluetoothSocket.class)
    public static class RobotSocket extends ShadowBluetoothSocket {
        /**
         * Static, so it covers every socket; a test resets it before connecting.
         */
        static boolean connectedOnUiThread;
        InputStream received;

        @Implementation
        protected void connect() throws IOException {
            // OR-ing keeps it true once any connect has run on the main looper, so a later
            // background connect cannot clear it.
            connectedOnUiThread |= Looper.myLooper() == Looper.getMainLooper();
            super.connect();
        }

        @Implementation
        protected InputStream getInputStream() {
            // A stream the test preloads takes the place of Robolectric's fed stream.
            return received != null ? received : super.getInputStream();
        }
    }

    /** Since Android 13 an app can no longer turn Bluetooth on: enable() only returns false. */
    @Implements(BluetoothAdapter.class)
    public static class RecentAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    // The service and characteristic the BLE config lists and the fake GATT server exposes.
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CHARACTERISTIC = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    RalnonexWebActivity web;
    RalnonexJavaScriptInterface bridge;
    BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        web = Robolectric.buildActivity(RalnonexWebActivity.class,
                new Intent().putExtra("url", "https://www.examplelearn.example/classroom/")).setup().get();
        // The same object the page calls, fetched from the WebView's registered interfaces by its
        // name.
        bridge = (RalnonexJavaScriptInterface) shadowOf(web.webView).getJavascriptInterface("Android");
    }

    BluetoothDevice robot(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        // The name is set on the shadow because the bridge finds paired devices by name.
        shadowOf(d).setName(name);
        return d;
    }

    String page() throws Exception {
        settle();
        // The last script evaluated on the WebView, read after settling; it is null until
        // something has been sent to the page.
        return shadowOf(web.webView).getLastEvaluatedJavascript();
    }

    /** What the page is told once the connection attempt, made in the background, ends. */
    String connectResult() throws Exception {
        // Polls up to 200 times at 10 ms (about 2 seconds) for the background connect to report.
        for (int i = 0; i < 200 && page() == null; i++) {
            Thread.sleep(10);
        }
        return page();
    }

    /** The text that one read hands the page. */
    String read() throws Exception {
        bridge.BTread();
        String js = page();
        // Takes the argument between "onRead(" (7 characters) and the closing ");}" and parses it
        // as a JSON string, undoing the escapes, so onRead("done\n") yields "done" and a newline.
        return (String) new JSONTokener(js.substring(js.indexOf("onRead(") + 7, js.lastIndexOf(");}"))).nextValue();
    }

    void waitFor(long millis) throws Exception {
        // Moves the main looper's clock forward, running delayed posts such as scan timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    @Test
    public void onePairedRobotConnectsAndTalks() throws Exception {
        // Only one of the two bonded devices is named "robot"; the connected A2DP profile is what
        // makes the audio check report true.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(robot("00:11:22:33:44:55", "robot"), robot("00:11:22:33:44:66", "speaker"))));
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        assertTrue(bridge.isBluetoothAudioConnected());
        RobotSocket.connectedOnUiThread = false;
        bridge.BTconnect("robot");
        waitFor(200);
        // The connect succeeds off the main looper and picks the device whose name matched.
        assertEquals("javascript:(function() {serialPort.onConnect(true);})()", connectResult());
        assertFalse(RobotSocket.connectedOnUiThread);
        assertEquals("00:11:22:33:44:55", web.btDevice.getAddress());

        bridge.BTwrite("FORWARD");
        assertEquals("javascript:(function() {serialPort.onWrite(true);})()", page());
        // The sink holds what the app wrote: exactly the 7 bytes of "FORWARD", with no terminator
        // added.
        InputStream robotReads = shadowOf(web.btSocket).getOutputStreamSink();
        byte[] got = new byte[7];
        assertEquals(7, robotReads.read(got));
        assertEquals("FORWARD", new String(got, "UTF-8"));

        // Bytes written to the feeder become the socket's input, and the read hands them on
        // JSON-escaped.
        shadowOf(web.btSocket).getInputStreamFeeder().write("done\n".getBytes("UTF-8"));
        bridge.BTread();
        assertEquals("javascript:(function() {serialPort.onRead(\"done\\n\");})()", page());

        // A long report arrives over more than one read, with nothing lost between them.
        StringBuilder report = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            // Each line is 11 bytes ("sensor " plus three digits plus newline), so 150 lines make
            // 1650 bytes; the two reads together must return them all in order.
            report.append(String.format("sensor %3d\n", i));
        }
        ((RobotSocket) Shadow.extract(web.btSocket)).received = new ByteArrayInputStream(report.toString().getBytes("UTF-8"));
        assertEquals(report.toString(), read() + read());
    }

    @Test
    public void twoPairedRobotsAskToUnpairAndNoneOpensTheSettings() throws Exception {
        // "robot" and "Robot" both match, so names are compared ignoring case and the connect
        // fails with a dialog whose neutral button opens the Bluetooth settings.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(robot("00:11:22:33:44:55", "robot"), robot("00:11:22:33:44:77", "Robot"))));
        bridge.BTconnect("robot");
        waitFor(200);
        assertEquals("javascript:(function() {serialPort.onConnect(false);})()", page());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("More Than One robot", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());

        // With nothing paired, the connect fails and the settings open directly, without a dialog.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
        bridge.BTconnect("robot");
        waitFor(200);
        assertEquals("javascript:(function() {serialPort.onConnect(false);})()", page());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
    }

    @Test
    @Config(shadows = RecentAdapter.class)
    public void bluetoothThatTheAppCannotTurnOnFailsAndOpensTheSettings() throws Exception {
        // The adapter is off and enable() fails, so after the delayed check the connect fails, the
        // settings open and the search flag is cleared.
        shadowOf(adapter).setEnabled(false);
        bridge.BTconnect("robot");
        waitFor(3000);
        assertEquals("javascript:(function() {serialPort.onConnect(false);})()", page());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
        assertFalse(web.btSearching);
    }

    static String bleConfig(boolean reconnect) {
        // The timeout is 5 seconds: the no-match test is still scanning after 4000 ms and has
        // failed after 5500 ms.
        return "{\"reconnect\":" + reconnect + ",\"timeout\":5,\"names\":[\"BLE-Robot\"],\"services\":[\"" + SERVICE
                + "\"],\"characteristics\":[\"" + CHARACTERISTIC + "\"]}";
    }

    /** An advertisement: the complete local name and one 128-bit service. */
    static ScanResult advertisement(BluetoothDevice device, String name, UUID service, int rssi) {
        // Advertised 128-bit UUIDs are little-endian, so the low 64 bits go first and each long is
        // written byte-reversed.
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        // Length 17 covers the type byte plus 16 UUID bytes; type 0x07 is the complete list of
        // 128-bit services.
        adv.write(17);
        adv.write(0x07);
        adv.write(uuid.array(), 0, 16);
        // Length is the name plus its type byte; 0x09 marks the complete local name, and the byte
        // count equals the character count for the ASCII names used here.
        adv.write(name.length() + 1);
        adv.write(0x09);
        adv.write(name.getBytes(), 0, name.length());
        // parseFromBytes is not public API, so it is called by reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, adv.toByteArray()));
        return new ScanResult(device, record, rssi, 0);
    }

    void advertise(ScanResult result) {
        // Hands the result to every registered scan callback, as if the scanner had seen it.
        for (ScanCallback c : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            c.onScanResult(ScanSettingsCallbackType(), result);
        }
    }

    static int ScanSettingsCallbackType() {
        return android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }

    @Test
    public void bleRobotOfAListedNameAndServiceConnectsReadsAndWrites() throws Exception {
        bridge.bleConnect(bleConfig(false));
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:00:00:01");
        // "Lamp" has the right service but a name not in the list, so only the second device is
        // taken.
        advertise(advertisement(other, "Lamp", SERVICE, -40));
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:00:00:02");
        advertise(advertisement(device, "BLE-Robot", SERVICE, -50));
        assertEquals(device, web.bleLastDevice);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic port = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(port);
        // The service must be discoverable before the link comes up, since the connection change
        // leads to discovery and then onConnect(true).
        shadowOf(web.bleGatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("javascript:(function() {serialPort.onConnect(true);})()", page());

        bridge.BTwrite("LEFT");
        assertEquals("javascript:(function() {serialPort.onWrite(true);})()", page());
        // A write lands in the characteristic's value, and a read returns whatever value the
        // characteristic holds.
        assertEquals("LEFT", new String(port.getValue(), "UTF-8"));
        port.setValue("ready");
        bridge.BTread();
        assertEquals("javascript:(function() {serialPort.onRead(\"ready\");})()", page());

        // Asking again while connected reports success straight away and starts no scan.
        bridge.bleConnect(bleConfig(true));
        assertEquals("javascript:(function() {serialPort.onConnect(true);})()", page());
        assertFalse(web.bleScanning);
    }

    @Test
    public void noMatchingBleRobotWithinTheTimeoutFails() throws Exception {
        bridge.bleConnect(bleConfig(false));
        // The right name with a random service does not match, so the scan goes on until the
        // timeout.
        advertise(advertisement(adapter.getRemoteDevice("AA:BB:CC:00:00:03"), "BLE-Robot", UUID.randomUUID(), -50));
        waitFor(4000);
        assertTrue(web.bleScanning);
        waitFor(1500);
        assertEquals("javascript:(function() {serialPort.onConnect(false);})()", page());
        assertFalse(web.bleScanning);
    }
}
