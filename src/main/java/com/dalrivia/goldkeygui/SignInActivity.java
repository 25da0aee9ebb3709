/*
 * Runs a sign-in screen that unlocks either a soft token, with a PIN or fingerprint, or a hardware
 * token reached over USB or NFC, and reports the result to whichever web, portal or vault callback
 * was parked on the shared GkvFileSystem before launch. The WinState held in backState picks which
 * prompt fragment fills the frame container, and setPromptState swaps fragments on the UI thread.
 * checkSoftTokenStatus asks the identity server about the current soft token and routes to the PIN
 * prompt, account creation, phone, question or email verification, or account recovery. Every
 * server call goes through goldIdentityQuery, which form-encodes fields, posts them, decodes the
 * key=value reply and carries EncData from one reply into the next request. Most work runs in
 * gkv.backgroundTask, so fields such as cur_st, reset_pin and EncData are shared between those
 * tasks and the fragment callbacks.
 */
package com.dalrivia.goldkeygui;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for each prompt fragment interface it implements and for GkvFileSystem
 * alert tracking, so every fragment hands user input back here and this class chooses the next
 * state.
 */
public class SignInActivity extends AppCompatActivity
        implements
        GkvFileSystem.OnWaitForAlert,
        PinPromptFragment.OnFragmentInteractionListener,
        AddUserFragment.OnFragmentInteractionListener,
        CreateAccountFragment.OnFragmentInteractionListener,
        PhoneVerifyFragment.OnFragmentInteractionListener,
        PhoneVerify2Fragment.OnFragmentInteractionListener,
        QuestionVerifyFragment.OnFragmentInteractionListener,
        EmailVerifyFragment.OnFragmentInteractionListener,
        EmailVerify2Fragment.OnFragmentInteractionListener,
        AccountRecoveryFragment.OnFragmentInteractionListener,
        PinResetFragment.OnFragmentInteractionListener,
        ChangePinFragment.OnFragmentInteractionListener,
        TapCardFragment.OnFragmentInteractionListener,
        FingerprintFragment.OnFragmentInteractionListener {

    /**
     * A USB device counts as a token in updateUsbTokenList only when its vendor id equals this
     * value and its product id equals the next one.
     */
    private static final int DALRIVIA_USB_VID = 6600;
    private static final int DALRIVIA_USB_PID = 18;
    /**
     * NFC foreground-dispatch pieces, built in onCreate only in hardware mode; they stay null when
     * hardware is not requested or NFC setup throws, and onPause and onResume use them only when
     * nfcAdapter is non-null.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;
    private GkvFileSystem gkv;
    /**
     * Starts from the intent extra, is replaced by getAutoSignInSession for web sign in, and is
     * passed to gkv.useToken, with an empty string used when it is null.
     */
    private String portalSession;
    /**
     * Handed to gkv.alreadyConnected after a good PIN when a vault callback is waiting.
     */
    private String gkvUrl;
    /**
     * Filled from the SSLOCATION field of the web query reply and passed to onWebSignIn.onSuccess.
     */
    private String webSessionUrl;
    private String webQueryUrl;
    /**
     * The soft token whose server status was last checked; checkSoftTokenStatus compares it with
     * gkv's current token to detect a switch and clear per-token progress.
     */
    GkvFileSystem.kvSoftToken cur_st;
    /**
     * Becomes true once the server reports Active or Blocked, letting later checkSoftTokenStatus
     * calls skip the server query and go straight to the PIN prompt.
     */
    private Boolean cur_token_active;
    private Boolean showToolbar;
    private Boolean allowCancel;
    private Boolean useHardware;
    /**
     * Set from the PhoneTest and EmailTest fields of a verification reply and passed to the
     * verification fragments so they can offer the other methods.
     */
    private Boolean canUseEmail;
    private Boolean canUsePhone;
    /**
     * Value returned by start-phone-verify.php and echoed back unchanged in the
     * check-phone-verify.php request.
     */
    private String Trigger;
    /**
     * New PIN waiting for server approval; non-empty means a reset is pending, which adds
     * ResetPIN=1 to the status query and lets a reply that carries cnt rewrite the local token
     * with this PIN.
     */
    private String reset_pin;
    /**
     * Security question text from a verification reply; an empty string means no question step,
     * and the phone and email fragments get that as a flag.
     */
    private String question;
    /**
     * Choices for the create-account fragment, with a placeholder prompt at index 0 ahead of the
     * server's questions.
     */
    private String[] questionList;
    /**
     * Value the server returns; goldIdentityQuery sends it back with each later request and
     * replaces it whenever a reply carries a new one, and resetTokenStatus drops it.
     */
    private String EncData;
    /**
     * A PIN already known to be good, after adding a token or completing a reset; the next
     * ST_ACTIVE redraw signs in with it once and then clears it.
     */
    private String successfulPIN;
    /**
     * Sign-in callbacks taken from gkv in onCreate; after a successful sign in all three are set
     * to null, so onDestroy reports a cancel only when nothing was reported yet.
     */
    private GkvFileSystem.OnWebSignIn onWebSignIn;
    private GkvFileSystem.OnVaultSignIn onVaultSignIn;
    private GkvFileSystem.OnPortalSignIn onPortalSignIn;
    /**
     * Alert tracking: 0 means no alert, 1 means an alert is showing, and 2 means an alert is
     * showing and a finish is waiting for it to close.
     */
    private int waitForAlert;
    /**
     * Starts from the intent extra and is turned off when the device has no fingerprint support or
     * once a fingerprint attempt has been made; setPromptState reads it to turn ST_ACTIVE into
     * ST_FINGERPRINT.
     */
    private boolean allowFingerprint;
    /**
     * True while the current sign in came from the fingerprint screen, so a rejected PIN also
     * clears the stored fingerprint PIN.
     */
    private boolean usingFingerprint = false;
    /**
     * While paused, setPromptState records the requested state in pausedState instead of touching
     * fragments.
     */
    private boolean paused = false;
    /**
     * State currently shown; setPromptState skips a request equal to it, so setting it to ST_NONE
     * forces the next request to redraw.
     */
    private WinState backState;
    /**
     * State to reapply on resume: a copy of backState taken in onPause, or the last state
     * requested while paused.
     */
    private WinState pausedState = WinState.ST_NONE;
    /**
     * Registered only in hardware mode and only when USB setup succeeds; onDestroy unregisters it
     * only when it is non-null.
     */
    private BroadcastReceiver usbBroadcastReceiver = null;

    /**
     * Clears everything tied to one token's sign-in progress, including the pending reset PIN, the
     * security question, EncData and the cached active flag, so nothing carries over to another
     * token or attempt.
     */
    private void resetTokenStatus() {
        waitForAlert = 0;
        successfulPIN = null;
        cur_token_active = false;
        reset_pin = "";
        question = "";
        questionList = null;
        EncData = null;
        Trigger = "";
        cur_st = null;
        // For a hardware token the current screen, such as the tap-card prompt, is kept; for a
        // soft token clearing backState makes the next setPromptState redraw even when it asks for
        // the state already shown.
        if (!gkv.currentIsHardware()) {
            backState = WinState.ST_NONE;
        }
    }

    /**
     * Reads the launch options, takes ownership of the pending sign-in callback, shows the first
     * prompt, and only in hardware mode goes on to set up USB hot-plug events and NFC dispatch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // One GkvFileSystem instance is shared with the fragments and the caller; the token list,
        // current token and hardware PIN all live there.
        gkv = GkvFileSystem.sharedInstance(null);
        // allowCancel and useHardwareToken default to false when absent, while showToolbar and
        // allowFingerprint default to true.
        allowCancel = getIntent().getExtras().getBoolean("allowCancel");
        showToolbar = getIntent().getExtras().getBoolean("showToolbar", true);
        useHardware = getIntent().getExtras().getBoolean("useHardwareToken");
        allowFingerprint = getIntent().getExtras().getBoolean("allowFingerprint", true);

        portalSession = getIntent().getExtras().getString("portalSession");
        webQueryUrl = getIntent().getExtras().getString("webQueryUrl");
        gkvUrl = getIntent().getExtras().getString("gkvUrl");
        webSessionUrl = "";

        resetTokenStatus();

        // The callbacks move into this activity and are cleared on gkv, so each pending sign in is
        // owned by this one instance and reported once.
        onWebSignIn = gkv.onWebSignIn;
        onPortalSignIn = gkv.onPortalSignIn;
        onVaultSignIn = gkv.onVaultSignIn;
        gkv.onWebSignIn = null;
        gkv.onPortalSignIn = null;
        gkv.onVaultSignIn = null;

        // Switching gkv to hardware before the first prompt makes the prompt fragment,
        // checkSoftTokenStatus and resetTokenStatus all follow the hardware path.
        if (useHardware) {
            gkv.setCurrentToHardware();
        }
        // A fingerprint request from the caller is dropped when the device cannot support it.
        if (allowFingerprint) {
            allowFingerprint = FingerprintFragment.isFingerprintSupported(this);
        }

        Toolbar toolbar;
        toolbar = findViewById(R.id.sign_in_toolbar);
        setSupportActionBar(toolbar);

        final Spinner spinner = findViewById(R.id.spinnerUsers);
        // Choosing another token in the spinner makes it gkv's current soft token on a background
        // task and then rechecks its server status.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final GkvFileSystem.kvSoftToken newSt = (GkvFileSystem.kvSoftToken)parent.getItemAtPosition(position);
                // An empty spinner position changes nothing.
                if (newSt == null) {
                    return;
                }

                gkv.backgroundTask(null,new Runnable() {
                    @Override
                    public void run() {
                        GkvFileSystem.kvSoftToken st = gkv.currentSoftToken();
                        if (st==null) {
                            return;
                        }
                        // Reselecting the token that is already current, as when updateUserSpinner
                        // restores the selection, ends here without a server call.
                        if (st.id.equals(newSt.id)) {
                            // already the current soft-token
                            return;
                        }
                        Log.d("Spinner", "changing soft-token from " + st.desc + " -> " + newSt.desc);
                        // A PIN kept for a hardware token must not be reused after switching
                        // tokens.
                        gkv.hardwarePin = null;
                        gkv.setCurrentSoftToken(newSt.id);

                        // When either the old or the new id is the fixed id FF-FF-FF-FF-FF,
                        // backState is cleared so ST_ACTIVE is rebuilt even if that state is
                        // already shown.
                        if (st.id.equals("FF-FF-FF-FF-FF") || newSt.id.equals("FF-FF-FF-FF-FF")) {
                            backState = WinState.ST_NONE;
                            setPromptState(WinState.ST_ACTIVE);
                        }
                        // showBusy is true, so any server error during the check is shown to the
                        // user.
                        checkSoftTokenStatus(true);
                    }
                });
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                Log.d("Spinner", "onNothingSelected");
            }
        });
        updateUserSpinner();
        // This may become ST_FINGERPRINT inside setPromptState when a stored fingerprint PIN
        // exists for a soft token.
        setPromptState(WinState.ST_ACTIVE);

        // Soft-token mode needs no USB or NFC setup, so it stops here.
        if (!useHardware) {
            return;
        }

        try {
            // usbTokens starts empty, so a token already plugged in at launch changes the count
            // from 0 to 1 in the first update and is handled as an insert.
            gkv.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            gkv.usbTokens = new ArrayList<>();
            updateUsbTokenList();

            // Attach and detach both trigger a recount; updateUsbTokenList decides from the change
            // in count whether anything needs to happen.
            usbBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        updateUsbTokenList();
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        updateUsbTokenList();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbBroadcastReceiver, filter);
        } catch (Exception e) {
            // No USB host support - not all devices support that.  So
            // it's ok if the user opts to use a USB token and it
            // fails.
            usbBroadcastReceiver = null;
            Log.w("goldkeygui", "No USB event support");
        }



        try {
            // NfcAdapter.getDefaultAdapter returns null on devices without NFC, which leaves
            // dispatch off in onPause and onResume.
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // SINGLE_TOP makes a tag reach this running instance through onNewIntent instead of
            // starting a new activity.
            Intent nfcIntent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nfcPendingIntent = PendingIntent.getActivity(this, 0, nfcIntent, 0);

            // The filter matches discovered tags of any MIME type, and the tech list limits
            // foreground dispatch to IsoDep tags.
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            filter.addDataType("*/*");
            intentFiltersArray = new IntentFilter[]{ filter };
            techListsArray = new String[][]{new String[]{IsoDep.class.getName()}};

        } catch (Exception e) {
            // No NFC support - not all devices support that.  So it's
            // ok if the user opts to use an NFC token and it fails.
            nfcAdapter = null;
            Log.w("goldkeygui", "No NFC support");
        }
    }

    /**
     * Acts only on a hardware token arriving while gkv is in hardware mode; removal is ignored,
     * and without a saved PIN the user is told to enter it first.
     */
    public void onHardwareChange(boolean insert) {
        if (!gkv.currentIsHardware()) {
            return;
        }

        if (!insert) {
            return;
        }

        // hardwarePin is saved by onSignIn when useToken returned FileNotFound, so the PIN is
        // normally entered before the card or USB token shows up.
        if (gkv.hardwarePin == null) {
            // ask for pin
            new AlertDialog.Builder(this)
                    .setTitle("PIN Required")
                    .setMessage("Please enter your device PIN.")
                    .show();
            return;
        }

        // The tap-card state must be set first because onSignIn's background task gives up unless
        // backState is ST_ACTIVE, ST_TAP_CARD or ST_FINGERPRINT.
        setPromptState(WinState.ST_TAP_CARD);

        onSignIn(gkv.hardwarePin);
    }

    /**
     * Rebuilds gkv.usbTokens from the connected devices and reports a change in count: going from
     * 0 to 1 calls onHardwareChange(true), 1 to 0 calls it with false, and swapping one token for
     * another leaves the count at 1 and calls nothing.
     */
    private void updateUsbTokenList() {
        try {
            List<UsbDevice> newTokens = new ArrayList<>();
            HashMap<String, UsbDevice> deviceList = gkv.usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            int oldCnt = gkv.usbTokens.size();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                // Only devices with both the DalriVia vendor id and product id count as tokens.
                if (device.getVendorId() == DALRIVIA_USB_VID && device.getProductId() == DALRIVIA_USB_PID) {
                    newTokens.add(device);
                }
            }
            gkv.usbTokens = newTokens;

            if (oldCnt != gkv.usbTokens.size()) {
                onHardwareChange(oldCnt < gkv.usbTokens.size());
            }
        } catch (Exception e) {
            // No USB host support - not all devices support that.  So
            // it's ok if the user opts to use a USB token and it
            // fails.
            Log.w("goldkeygui", "No USB host support");
            // After a failure the token list is empty, so the next successful update counts any
            // connected token as newly inserted.
            gkv.usbTokens = new ArrayList<>();
        }
    }


    /**
     * Saves the visible state for onResume and turns off NFC foreground dispatch, which Android
     * requires to be disabled before the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.i("PAUSE", "onPause");

        paused = true;
        pausedState = backState;
        Log.i("PAUSE", "onPause state = " + pausedState);

        // nfcAdapter is null in soft-token mode and on devices without NFC.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Reapplies the saved state, re-enables NFC dispatch and rechecks the token quietly, except on
     * the second phone or email verification screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.i("PAUSE", "onResume");
        paused = false;
        Log.i("PAUSE", "onPause state = " + pausedState);
        // Because backState is left alone while paused, this redraws only when a different state
        // was requested during the pause, or when ST_ACTIVE now turns into ST_FINGERPRINT.
        if(pausedState != WinState.ST_NONE){
            setPromptState(pausedState);
        }
        // On the code-entry screens the status check is skipped; otherwise a still-pending
        // verification status would send the user back to the first phone or email screen.
        if(pausedState == WinState.ST_PHONE_VERIFY2){
            return;
        }

        if(pausedState== WinState.ST_EMAIL_VERIFY2){
            return;
        }

        Log.i("PAUSE", "onPause setPromptState ran?");

        // Dispatch is re-enabled on every resume because onPause always disables it.
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, intentFiltersArray, techListsArray);
        }
        // showBusy is false, so a failed query is only logged and no message box appears.
        checkSoftTokenStatus(false);
    }


    /**
     * If no callback has been reported yet, the first non-null one is told the user cancelled: web
     * gets onCanceled, while vault and portal get onFailed with CancelledByUser.
     */
    @Override
    protected void onDestroy() {
        if (onWebSignIn != null) {
            onWebSignIn.onCanceled();
        } else if (onVaultSignIn != null) {
            onVaultSignIn.onFailed(GkvFileSystem.CancelledByUser);
        } else if (onPortalSignIn != null) {
            onPortalSignIn.onFailed(GkvFileSystem.CancelledByUser);
        }
        onWebSignIn = null;
        onPortalSignIn = null;
        onVaultSignIn = null;

        // The receiver exists only in hardware mode after a successful registration.
        if (usbBroadcastReceiver != null) {
            unregisterReceiver(usbBroadcastReceiver);
        }
        usbBroadcastReceiver = null;
        super.onDestroy();
    }






    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if ((NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))) {

            // A tag delivered through the NFC pending intent is stored as gkv.nfcCard, an IsoDep
            // handle, and then treated like inserting a hardware token.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Use this to handle the tag object
            gkv.nfcCard = IsoDep.get(tag);
            onHardwareChange(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sign_in_menu, menu);
        return true;
    }

    /**
     * Menu items switch to the matching screen; deleting a user first asks for confirmation, and
     * unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_user) {
            setPromptState(WinState.ST_ADD_USER);
        } else if (id == R.id.action_change_pin) {
            setPromptState(WinState.ST_CHANGE_PIN);
        } else if (id == R.id.action_reset_pin) {
            setPromptState(WinState.ST_PIN_RESET);
        } else if (id == R.id.action_del_user) {
            // The message and the delete both act on cur_st, the token last checked, not on
            // whatever the spinner shows at the moment of the click.
            new AlertDialog.Builder(this)
                    .setMessage("You are about to delete the Soft-Token for " + cur_st.desc + ".")
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener()   {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            deleteCurrentUser();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Finishes at once when no alert is open; otherwise it marks a pending finish that
     * waitForAlert(false) completes once the alert closes.
     */
    private void finishWhenReady() {
        if (waitForAlert == 0) {
            finish();
        } else {
            waitForAlert = 2;
        }
    }

    //===============================================================================
    // OnClick for "Back" button.
    //===============================================================================
    @Override
    public void onBackPressed() {
        // Secondary screens go back to the PIN prompt, or to add-user when there is no soft token
        // and hardware is not in use; the second verification screens step back to their first
        // screen; any other state closes only when allowCancel is set.
        switch(backState) {
            case ST_ADD_USER:
            case ST_PIN_RESET:
            case ST_CHANGE_PIN:
            case ST_TAP_CARD:
                // Leaving these screens drops a saved hardware PIN, so a later card tap does not
                // sign in with it.
                gkv.hardwarePin = null;
                if (cur_st == null && !gkv.currentIsHardware()) {
                    setPromptState(WinState.ST_ADD_USER);
                } else {
                    setPromptState(WinState.ST_ACTIVE);
                    // The prompt screen is rebuilt at once and the server status then decides
                    // whether verification is still needed.
                    checkSoftTokenStatus(true);
                }
                break;
            case ST_EMAIL_VERIFY2:
                setPromptState(WinState.ST_EMAIL_VERIFY);
                break;
            case ST_PHONE_VERIFY2:
                setPromptState(WinState.ST_PHONE_VERIFY);
                break;
            default:
                if (allowCancel) {
                    finishWhenReady();
                }
                break;
        }
    }

    //===============================================================================
    // waitForAlert() tracks whether an alert is showing.  When "waiting" is true
    // an alert is active, and finishing is deferred until it closes.
    //===============================================================================
    @Override
    public void waitForAlert(Boolean waiting) {
        // Example: an alert opens (0 to 1), back is pressed with allowCancel (1 to 2 in
        // finishWhenReady), then the alert closes and the activity finishes; an alert that closes
        // while the value is 1 just resets it to 0, and a second alert opening while the value is
        // 2 keeps the pending finish.
        if (waiting && waitForAlert == 0) {
            waitForAlert = 1;
        } else if (!waiting) {
            if (waitForAlert == 2) {
                finish();
            } else {
                waitForAlert = 0;
            }
        }
    }

    /**
     * Each value maps to one prompt fragment in setPromptState; ST_NONE has none and serves to
     * force the next redraw.
     */
    private enum WinState {
        ST_NONE,            // no screen selected yet
        ST_ACTIVE,          // show sign in screen
        ST_ADD_USER,        // show "add user" screen
        ST_CREATE_ACCOUNT,  // show "create account" screen
        ST_PHONE_VERIFY,
        ST_PHONE_VERIFY2,   // show "phone verify 2" screen
        ST_QUESTION_VERIFY,
        ST_EMAIL_VERIFY,
        ST_EMAIL_VERIFY2,   // show "email verify 2" screen
        ST_ACCOUNT_RECOVERY,
        ST_PIN_RESET,
        ST_CHANGE_PIN,
        ST_TAP_CARD,
        ST_FINGERPRINT,
    }

    /**
     * Reads the token list and the current token on a background task, then sets the spinner
     * adapter and selects the current token on the UI thread.
     */
    private void updateUserSpinner() {
        final Context ctx = this;
        gkv.backgroundTask(null, new Runnable() {
            @Override
            public void run() {
                // model
                final GkvFileSystem.kvSoftToken current = gkv.currentSoftToken();
                final GkvFileSystem.kvSoftToken [] tokens = gkv.SoftTokenList();

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        // view
                        Spinner spinner = findViewById(R.id.spinnerUsers);
                        spinner.setAdapter(new ArrayAdapter<GkvFileSystem.kvSoftToken>(ctx, R.layout.spinner_item_user, tokens));

                        // set default to current
                        for (int i=0; i<tokens.length; i++) {
                            // Ids are compared as strings, so the spinner lands on the entry equal
                            // to gkv's current token.
                            GkvFileSystem.kvSoftToken st = tokens[i];
                            if (st.id.equals(current.id)) {
                                spinner.setSelection(i);
                                break;
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server to remove the token, but deletes the local copy and rechecks status even if
     * that request fails, so the next token or the add-user screen takes over.
     */
    private void deleteCurrentUser() {
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> outputKeys = Arrays.asList("result");
                    HashMap<String,String> postData = new HashMap<String,String>()  {{
                        // Dashes are stripped from the token id here as in the other requests that
                        // send it.
                        put("softtoken", cur_st.id.replace("-",""));
                        put("email", cur_st.desc);
                    }};
                    goldIdentityQuery("remove-soft-token.php", postData, outputKeys);
                } catch (RuntimeException e) {
                    Log.d("deleteCurrentUser", e.getMessage());
                }
                gkv.SoftTokenDelete(cur_st.id);
                checkSoftTokenStatus(true);
            }
        });
    }








    /**
     * Records the state while paused, turns ST_ACTIVE into ST_FINGERPRINT when fingerprint sign in
     * applies, skips a request equal to the state already shown, and otherwise builds the matching
     * fragment on the UI thread.
     */
    private void setPromptState(WinState state) {
        if (paused){
            pausedState = state;
            return;
        }
    final WinState state1;
        // An empty array is what the "No Thanks" choice stores, so the length check keeps a
        // declined fingerprint from turning ST_ACTIVE into the fingerprint screen.
        byte[] fingerprintPin = gkv.getFingerprintPin(false);
        if (state == WinState.ST_ACTIVE &&
                allowFingerprint &&
                !gkv.currentIsHardware() &&
                fingerprintPin != null &&
                fingerprintPin.length != 0) {
            state = WinState.ST_FINGERPRINT;
        }

        // Repeated requests for the screen already shown leave the fragment untouched, which also
        // keeps user input in the current fragment.
        if (backState == state) {
            return;
        }

        // backState changes right away, before the UI thread runs, so background checks such as
        // the guard in onSignIn see the new state immediately.
        backState = state;
        state1=state;

        final Context ctx = this;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                Log.d("setPromptState", "state " + String.valueOf(state1));
                FragmentManager fragmentManager = getSupportFragmentManager();

                Fragment fr;

                switch (state1) {
                    case ST_ADD_USER:
                        // Entering add-user, PIN reset or change-PIN drops any remembered PIN, so
                        // a later ST_ACTIVE cannot sign in with an old one.
                        successfulPIN = null;
                        fr = AddUserFragment.newInstance();
                        fr.onAttach(ctx);
                        break;
                    case ST_PIN_RESET:
                        successfulPIN = null;
                        fr = PinResetFragment.newInstance();
                        fr.onAttach(ctx);
                        break;
                    case ST_CHANGE_PIN:
                        successfulPIN = null;
                        fr = ChangePinFragment.newInstance();
                        fr.onAttach(ctx);
                        break;
                    case ST_TAP_CARD:
                        fr = TapCardFragment.newInstance();
                        fr.onAttach(ctx);
                        break;
                    case ST_ACTIVE:
                        fr = PinPromptFragment.newInstance(!gkv.currentIsHardware());
                        fr.onAttach(ctx);
                        // A remembered good PIN signs in without user input; onSignIn accepts it
                        // because backState is already ST_ACTIVE.
                        if (successfulPIN != null) {
                            onSignIn(successfulPIN);
                        }
                        successfulPIN = null;
                        break;
                    case ST_FINGERPRINT:
                        // Unlike askToEnableFingerprint, no PIN is passed here.
                        fr = FingerprintFragment.newInstance(null);
                        fr.onAttach(ctx);
                        break;

                    case ST_CREATE_ACCOUNT:
                        fr = CreateAccountFragment.newInstance(cur_st.desc, questionList);
                        fr.onAttach(ctx);
                        break;
                    case ST_PHONE_VERIFY:
                        fr = PhoneVerifyFragment.newInstance("+1", "", !question.isEmpty(), canUseEmail);
                        fr.onAttach(ctx);
                        break;
                    case ST_PHONE_VERIFY2:
                        fr = PhoneVerify2Fragment.newInstance();
                        fr.onAttach(ctx);
                        break;
                    case ST_QUESTION_VERIFY:
                        fr = QuestionVerifyFragment.newInstance(question, canUsePhone, canUseEmail);
                        fr.onAttach(ctx);
                        break;
                    case ST_EMAIL_VERIFY:
                        fr = EmailVerifyFragment.newInstance(cur_st.desc, canUsePhone, !question.isEmpty());
                        fr.onAttach(ctx);
                        break;
                    case ST_EMAIL_VERIFY2:
                        fr = EmailVerify2Fragment.newInstance(cur_st.desc);
                        fr.onAttach(ctx);
                        break;
                    case ST_ACCOUNT_RECOVERY:
                        fr = AccountRecoveryFragment.newInstance();
                        fr.onAttach(ctx);
                        break;
                    // ST_NONE and any state without a case lands here and leaves the current
                    // fragment in place.
                    default:
                        Log.d("setPromptState", "Unknown state " + String.valueOf(state1));
                        return;
                }
                // The add-user screen shows a banner instead of the toolbar; the toolbar is also
                // hidden on the tap-card screen and whenever showToolbar is false.
                TextView addUserBanner = findViewById(R.id.add_user_banner);
                Toolbar sub_toolbar = findViewById(R.id.sign_in_toolbar);
                if (state1 == WinState.ST_ADD_USER) {
                    addUserBanner.setVisibility(View.VISIBLE);
                    sub_toolbar.setVisibility(View.GONE);
                } else {
                    addUserBanner.setVisibility(View.GONE);
                    if (showToolbar && state1 != WinState.ST_TAP_CARD) {
                        sub_toolbar.setVisibility(View.VISIBLE);
                    } else {
                        sub_toolbar.setVisibility(View.GONE);
                    }
                }
                // The spinner is refreshed on every redraw so it reflects tokens that were added
                // or deleted.
                updateUserSpinner();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.replace(R.id.frame_container, fr);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Does nothing in hardware mode; otherwise it runs the status check in the background, with
     * showBusy deciding both how the task is started and whether errors are shown.
     */
    private void checkSoftTokenStatus(Boolean showBusy) {
        if (gkv.currentIsHardware()) {
            return;
        }
        Runnable tokenCheck = new Runnable() {
            @Override
            public void run() {
                Log.d("checkSoftTokenStatus", "starting");
                GkvFileSystem.kvSoftToken st = gkv.currentSoftToken();
                // When the current token is gone or differs from the last one checked, the old
                // token's progress is cleared before cur_st moves on.
                if (cur_st != null) {
                    if (st == null || !cur_st.id.equals(st.id)) {
                        resetTokenStatus();
                    }
                }
                cur_st = st;

                // Without a soft token the add-user screen appears only for the default host
                // string; other hosts keep the current screen.
                if (cur_st == null) {
                    // show add user if there are no soft-tokens for the default server
                    Log.d("checkSoftTokenStatus", "no soft-token found");
                    String host = gkv.currentHost();
                    if (host.equalsIgnoreCase("portal-host.example")) {
                        setPromptState(WinState.ST_ADD_USER);
                    }
                    return;
                }

                // A token already seen as active goes straight to the PIN prompt without another
                // server query.
                if (cur_token_active) {
                    Log.d("checkSoftTokenStatus", "already active");
                    setPromptState(WinState.ST_ACTIVE);
                    return;
                }

                // Tokens from other hosts are not checked against this identity server and go
                // straight to the PIN prompt.
                String host = gkv.currentHost();
                if (!host.equalsIgnoreCase("portal-host.example")) {
                    Log.d("checkSoftTokenStatus", "not from default server");
                    setPromptState(WinState.ST_ACTIVE);
                    return;
                }

                final HashMap<String,String> results;
                try {
                    List<String> outputKeys = Arrays.asList("Status");
                    HashMap<String,String> postData = new HashMap<String,String>() {{
                        put("softtoken", cur_st.id.replace("-",""));
                        put("v", "2");
                        // While a PIN reset is pending, the query asks for reset data so an Active
                        // reply can include cnt.
                        if (!reset_pin.isEmpty()) {
                            put("ResetPIN", "1");
                        }
                    }};
                    results = goldIdentityQuery("query-soft-token.php", postData, outputKeys);
                } catch (RuntimeException e){
                    final String err = e.getMessage();
                    Log.d("checkSoftTokenStatus",err);
                    // The quiet path only logs the error; the busy path shows the server message.
                    if (showBusy) {
                        gkv.MessageBox(err);
                    }
                    return;
                }

                String status = results.get("Status");

                // Check if current token is still valid, or if the current user selected
                // another.  It may have executed "change user".
                if (!cur_st.id.equals(gkv.currentSoftToken().id)) {
                    // The user switched tokens while the query was running, so this reply no
                    // longer applies.
                    return;
                }

                // Blocked counts as active too, so later checks skip the server and the prompt
                // itself handles that token.
                cur_token_active = status.equals("Active") || status.equals("Blocked");

                if (status.equals("Active")) {

                    // A pending reset is finished only when the reply includes a counter; without
                    // cnt, reset_pin stays pending for a later check.
                    if (!reset_pin.isEmpty()) {
                        // Opportunistic: If we have the counter, we'll update the provided PIN now
                        if (results.containsKey("cnt")) {
                            // The counter is hexadecimal, so a cnt of "1a" becomes 26.
                            Long cnt = Long.parseLong(results.get("cnt"), 16);
                            // The last argument true rewrites the existing local token with the
                            // new PIN; ReportErr returns the error code, and 0 means success.
                            long err = gkv.ReportErr("reset Soft-Token PIN", gkv.SoftTokenCreate(cur_st.id, cnt, cur_st.desc, reset_pin, true));
                            if (err == 0) {
                                Log.d("checkSoftTokenStatus", "PIN reset completed");
                                successfulPIN = reset_pin;
                                reset_pin = "";
                                // Make sure to clear the fingerprint when changing the pin
                                // as it is now wrong.
                                gkv.setFingerprintPin(null, false);
                            }
                        }
                    }
                    setPromptState(WinState.ST_ACTIVE);

                } else if (status.equals("Blocked")) {
                    setPromptState(WinState.ST_ACTIVE);

                } else if (status.equals("Token Not Found")) {
                    // goldIdentityQuery lets this status through even with an Error field; the
                    // local token is deleted and the recursive check moves on to the next current
                    // token or to add-user.
                    gkv.MessageBox("The Soft-Token for " + cur_st.desc + " no longer exists on the server.");
                    gkv.SoftTokenDelete(cur_st.id);
                    checkSoftTokenStatus(true);
                    return;

                } else if (status.equals("Verification Required") ||
                        status.equals("Additional Verification Required") ||
                        status.equals("Phone Verification Required") ) {
                    // Methods are tried in a fixed order: phone, then question, then email, then
                    // account recovery. For example, PhoneTest=1 with a question present opens
                    // phone verify, and a reply with none of the three opens recovery.
                    String testPhone = results.get("PhoneTest");
                    String testEmail = results.get("EmailTest");
                    String testQuestion= results.get("QuestionText");
                    // The "Phone Verification Required" status makes phone available even without
                    // PhoneTest=1.
                    canUsePhone = (testPhone != null && testPhone.equals("1")) || status.equals("Phone Verification Required");
                    canUseEmail = (testEmail != null && testEmail.equals("1"));
                    question = (testQuestion != null && !testQuestion.isEmpty())?testQuestion:"";

                    if (canUsePhone) {
                        setPromptState(WinState.ST_PHONE_VERIFY);

                    } else if (!question.isEmpty()) {
                        setPromptState(WinState.ST_QUESTION_VERIFY);

                    } else if (canUseEmail) {
                        setPromptState(WinState.ST_EMAIL_VERIFY);

                    } else {
                        setPromptState(WinState.ST_ACCOUNT_RECOVERY);
                    }

                } else if (status.equals("Account Creation Required")) {
                    try {
                        // A QuestionList of three questions gives a four-entry array with the
                        // placeholder first; if parsing fails, questionList keeps its previous
                        // value and the create-account screen still opens.
                        JSONArray questionJson = new JSONArray(results.get("QuestionList"));
                        questionList = new String[questionJson.length() + 1];
                        questionList[0] = "Choose a Security Question (recommended)";
                        for (int i = 1; i < questionList.length; i++) {
                            questionList[i] = questionJson.optString(i - 1);
                        }
                    } catch (Exception e) {
                        Log.d("checkSoftTokenStatus", "no questions from server");
                    }

                    setPromptState(WinState.ST_CREATE_ACCOUNT);

                } else if (status.equals("Recovery Required")) {
                    setPromptState(WinState.ST_ACCOUNT_RECOVERY);
                }
            }
        };

        // The busy path starts the check from the UI thread through this activity's
        // backgroundTask, which passes the activity to gkv; the quiet path passes null instead.
        if (showBusy) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backgroundTask(tokenCheck);
                }
            });
        } else {
            gkv.backgroundTask(null,tokenCheck);
        }
    }

    //===============================================================================
    //goldIdentityQuery(): Posts the inputs to the identity server cgi and returns
    //   the decoded reply, checking that all outputKeys are present.
    //===============================================================================
    private HashMap<String,String> goldIdentityQuery(String cgi, HashMap<String,String> inputs, List<String> outputKeys){

        // Adds hashmarker and any saved EncData to the caller's map, posts to the identity server,
        // and returns the decoded reply; every failure becomes a RuntimeException whose message is
        // meant for the user, which callers show through MessageBox.
        Log.d("goldIdentityQuery", "check hashmarker");
        if(gkv.appHashmarker.isEmpty()) {
            throw new RuntimeException("You must set GKSignIn.appHashmarker");
        }
        // An empty appHashmarker or appQueryPath throws before anything is sent.
        inputs.put("hashmarker", gkv.appHashmarker);

        if(EncData != null){
            inputs.put("EncData", EncData);
        }

        if(gkv.appQueryPath.isEmpty()) {
            throw new RuntimeException("You must set GKSignIn.appQueryPath");
        }
        // The request URL is the server base, then appQueryPath, then the script name, so a query
        // path of "/q/" with "query-soft-token.php" gives the base followed by
        // "/q/query-soft-token.php".
        cgi = gkv.appQueryPath + cgi;

        String post;
        HashMap<String,String> output;

        try {
            // The goldkeygui.identityServer system property replaces the default server base when
            // it is set.
            String gkurl = System.getProperty("goldkeygui.identityServer", "https://www.identity-service.example");
            post = sendPost(gkurl + cgi, getPostDataString(inputs));
            output = decodePostResult(post);

        } catch (Exception e) {
            Log.d("goldIdentityQuery","exception " + e);
            throw new RuntimeException("There was an error while communicating with the server.");
        }

        // output should have keys listed in outputKeys
        if (output.containsKey("Error") && (!output.containsKey("Status") || !output.get("Status").equals("Token Not Found"))) {
            // An Error field aborts the query unless the status is "Token Not Found", which
            // checkSoftTokenStatus handles itself by deleting the local token.
            throw new RuntimeException(output.get("Error"));
        }

        // Each name the caller lists must be present in the reply; a missing one is reported as an
        // unexpected response.
        for (int i=0; i<outputKeys.size(); i++) {
            if (!output.containsKey(outputKeys.get(i))) {
                throw new RuntimeException("An unexpected response was received from the server.");
            }
        }
        // Only a successful reply updates EncData, and a reply without it keeps the earlier value
        // for the next request.
        if (output.containsKey("EncData")) {
            EncData = output.get("EncData");
        }

        return output;
    }





    //===============================================================================
    //sendPost(): Sends the post data to the desired cgi to communicate with the server
    //   returns a string
    //===============================================================================
    private String sendPost(String cgi, String postData) {
        // Posts the body as UTF-8 with 15-second connect and read timeouts and returns the
        // response lines joined without line breaks.
        try {
            URL url = new URL(cgi);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Log.d("sendPost", "TO: "+ cgi);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();

            String response = "";

            // Any failure, including a non-200 status thrown just below, reaches the caller as the
            // generic communication error from the outer catch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            }
            else {
                throw new RuntimeException("The server connection timed out. Please check your connectivity and try again later.");
            }
            Log.d("sendPost", "GOT: "+ response);
            return response;
        } catch(Exception e) {
            Log.d("sendPost", "exception " + e);
            throw new RuntimeException("There was an error while communicating with the server.");
        }

    }

    /**
     * Joins the entries as URL-encoded key=value pairs separated by "&"; for example a=1 and b="x
     * y" become "a=1&b=x+y", in the map's iteration order.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Splits the reply on "&" and each part at its first "=", so "Status=Active&cnt=1f" yields
     * Status=Active and cnt=1f, and a value may itself contain "=".
     */
    private HashMap<String, String> decodePostResult(String results) throws UnsupportedEncodingException {
        HashMap<String, String> output = new HashMap<String, String>();
        String[] split = results.split("&");
        for(int i = 0; i < split.length; i += 1) {
            int j = split[i].indexOf("=");
            output.put(URLDecoder.decode(split[i].substring(0,j), "UTF-8"), URLDecoder.decode(split[i].substring(j + 1), "UTF-8"));
        }
        return output;
    }

    /**
     * Posts an empty body to webQueryUrl and expects a JSON array whose first object carries the
     * session id in SID and the session URL in SSLOCATION.
     */
    private void getAutoSignInSession() {
        String json = sendPost(webQueryUrl != null ? webQueryUrl : "", "");

        JSONArray json_array;
        portalSession = "";
        webSessionUrl = "";

        try {
            json_array = new JSONArray(json);
            // An empty array leaves both values empty, and the check below then throws.
            if (json_array.length() > 0) {
                JSONObject json_object = json_array.getJSONObject(0);
                portalSession = json_object.getString("SID");
                webSessionUrl = json_object.getString("SSLOCATION");
            }
        } catch (JSONException e) {
            Log.d("decodeJsonResult", e.toString());
            throw new RuntimeException("There was an error while communicating with the server.");
        }

        // A sign in must not go on without both values, so either one missing is reported as a
        // communication error.
        if (webSessionUrl == null || webSessionUrl.isEmpty() || portalSession == null || portalSession.isEmpty()) {
            throw new RuntimeException("There was an error while communicating with the server.");
        }
    }


    /**
     * Runs the task through gkv with this activity passed as the first argument, unlike the null
     * used on the quiet status path.
     */
    private void backgroundTask(Runnable task) {
        gkv.backgroundTask(this, task);
    }

    /**
     * Manufacturer and model joined by one space, sent as the device field when a token is
     * requested or a PIN reset begins.
     */
    private String androidDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer + " " + model;
    }

    /**
     * Uses the Bluetooth adapter name when the BLUETOOTH permission is granted and falls back to
     * the model name otherwise, or when any runtime exception occurs, including a null adapter.
     */
    private String androidDeviceName() {
        try {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                Log.d("androidDeviceName", "Looks like we didn't request permission properly");
                return androidDeviceModel();
            }
            return myDevice.getName();
        } catch (RuntimeException e) {
            Log.d("androidDeviceName", e.toString());
            return androidDeviceModel();
        }
    }

    /**
     * Shown after a successful PIN sign in when no fingerprint value is stored; accepting opens
     * the fingerprint fragment with that PIN, and declining stores an empty array so the question
     * is not asked again.
     */
    private void askToEnableFingerprint(final String pin) {
        final Context ctx = this;
        new AlertDialog.Builder(this)
                .setMessage("Would you like to enable fingerprint sign in for this account?")
                .setPositiveButton("Enable Fingerprint", new DialogInterface.OnClickListener()   {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // The fragment is placed directly, bypassing setPromptState, so backState
                        // still holds the sign-in state; onFingerprintEnabled then closes the
                        // activity.
                        Toolbar sub_toolbar = findViewById(R.id.sign_in_toolbar);
                        sub_toolbar.setVisibility(View.GONE);
                        FragmentManager fragmentManager = getSupportFragmentManager();

                        Fragment fr;
                        fr = FingerprintFragment.newInstance(pin);
                        fr.onAttach(ctx);
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.frame_container, fr);
                        fragmentTransaction.commit();
                    }
                })
                .setNegativeButton("No Thanks", new DialogInterface.OnClickListener()   {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // An empty array marks fingerprint as declined: it is non-null, so
                        // onSignIn will not ask again, and it has no length, so setPromptState
                        // will not show the fingerprint screen.
                        gkv.setFingerprintPin(new byte[0], false);
                        finishWhenReady();
                    }
                })
                .show();
    }



    // ================================= PROMPT FRAGMENT ==========================================
    @Override
    public void onSignIn(final String pin) {
        // An empty PIN only reopens fingerprint sign in when fingerprint is supported, a value is
        // stored and no fingerprint attempt is underway; otherwise it is ignored.
        if (pin.isEmpty()) {
            if (!usingFingerprint &&
                    !gkv.currentIsHardware() &&
                    FingerprintFragment.isFingerprintSupported(this) &&
                    gkv.getFingerprintPin(false) != null) {
                allowFingerprint = true;
                setPromptState(WinState.ST_ACTIVE);
            }
            return;
        }

        // The saved hardware PIN is consumed here; it is set again only if the hardware token
        // still has to be presented.
        gkv.hardwarePin = null;
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.d("SignInActivity", "onSignIn");
                // The user may have moved to another screen before this task ran, and then the
                // attempt is dropped.
                if (backState != WinState.ST_ACTIVE &&
                        backState != WinState.ST_TAP_CARD &&
                        backState != WinState.ST_FINGERPRINT) {
                    return;
                }

                // Web sign in first needs a fresh session id and URL, and useToken below uses that
                // session.
                if (onWebSignIn != null) {
                    try {
                        getAutoSignInSession();
                    } catch (RuntimeException e) {
                        gkv.MessageBox(e.getMessage());
                        return;
                    }
                }

                long err = gkv.useToken(pin, portalSession != null ? portalSession : "");

                if (err == 0) {
                    // The vault connection check runs here on the background thread; the UI thread
                    // only reports its result.
                    final long vaultErr = onVaultSignIn != null ? gkv.alreadyConnected(gkvUrl) : err;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first non-null callback gets the result, and all three are
                            // cleared afterwards so onDestroy does not also report a cancel.
                            if (onWebSignIn != null) {
                                onWebSignIn.onSuccess(webSessionUrl);
                            } else if (onPortalSignIn != null) {
                                onPortalSignIn.onSuccess();
                            } else if (onVaultSignIn != null) {
                                if (vaultErr == 0) {
                                    onVaultSignIn.onSuccess();
                                } else {
                                    onVaultSignIn.onFailed(vaultErr);
                                }
                            }
                            onWebSignIn = null;
                            onVaultSignIn = null;
                            onPortalSignIn = null;

                            // A null fingerprint value means the user was never asked, so the
                            // offer appears instead of closing right away.
                            if (allowFingerprint && gkv.getFingerprintPin(false) == null) {
                                askToEnableFingerprint(pin);
                            } else {
                                finishWhenReady();
                            }
                        }
                    });
                } else if (err == GkvFileSystem.FileNotFound && gkv.currentIsHardware()) {
                    // In hardware mode FileNotFound means the token is not present yet, so the PIN
                    // is kept and onHardwareChange signs in once a card or USB token arrives.
                    gkv.hardwarePin = pin;
                    setPromptState(WinState.ST_TAP_CARD);
                } else {
                    // A failed attempt leaves the tap-card screen and returns to the PIN prompt.
                    if (backState == WinState.ST_TAP_CARD) {
                        setPromptState(WinState.ST_ACTIVE);
                    }
                    gkv.ReportErr("sign in", err);
                    // Not-connected and timeout errors keep the current state so the user can
                    // retry; other failures reset the token progress and recheck status quietly.
                    if (err != GkvFileSystem.NotConnected &&
                            err != GkvFileSystem.ServerTimeout) {
                        // A stored fingerprint PIN that the token rejected is cleared so it is not
                        // offered again.
                        if (usingFingerprint) {
                            gkv.setFingerprintPin(null, false);
                        }
                        resetTokenStatus();
                        checkSoftTokenStatus(false);
                    }
                }
            }
        });
    }


    /**
     * Opens the reset screen; the new PIN from there comes back through onPinReset.
     */
    @Override
    public void onForgotPin() {
        setPromptState(WinState.ST_PIN_RESET);
    }





    // ================================= ADD-USER FRAGMENT (ask for email + PIN) ==================================
    @Override
    public void onAddUser(final String email, final String pin) {
        // Requests a new soft token for the email, stores it locally under the chosen PIN, makes
        // it current, then checks its status so the next steps follow the server's reply.
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.d("SignInActivity", "onAddUser: email=" + email);
                try {
                    String ExistingEmails = "";
                    GkvFileSystem.kvSoftToken [] tokens = gkv.SoftTokenList();
                    // Emails of the other local tokens, taken from descriptions containing "@",
                    // are sent comma-joined, for example "a@x,b@y"; with none the field is an
                    // empty string.
                    for (int i=0; i<tokens.length; i++) {
                        if (tokens[i].desc.contains("@")) {
                            if (!ExistingEmails.isEmpty()) {
                                ExistingEmails += ",";
                            }
                            ExistingEmails += tokens[i].desc;
                        }
                    }

                    String softToken;
                    Long cnt;
                    Log.d("SignInActivity","create Soft-Token1");
                    List<String> outputKeys = Arrays.asList("softtoken", "cnt");
                    final String emails = ExistingEmails;
                    HashMap<String,String> postData = new HashMap<String, String>() {{
                        put("email", email);
                        put("device", androidDeviceModel());
                        put("device_name", androidDeviceName());
                        put("ExistingEmails", emails);
                        // Only the PIN hint from gkv is sent, not the PIN itself.
                        put("PINHint", String.valueOf(gkv.SoftTokenGetPinHint(pin)));
                    }};

                    //send device model
                    Log.v("onAddUser", "email" + email);
                    Log.v("onAddUser", "device" + androidDeviceModel());
                    Log.v("onAddUser", "device_name" + androidDeviceName());
                    Log.v("onAddUser", "ExistingEmails" + emails);
                    Log.v("onAddUser", "PINHint" + String.valueOf(gkv.SoftTokenGetPinHint(pin)));

                    Log.d("SignInActivity","create Soft-Token2");
                    HashMap<String,String> results = goldIdentityQuery("request-soft-token.php", postData, outputKeys);
                    // cnt arrives in hexadecimal, like every counter in these replies.
                    cnt = Long.parseLong(results.get("cnt"), 16);
                    softToken = results.get("softtoken");

                    Log.d("SignInActivity","create Soft-Token3");
                    // The last argument false creates a new token rather than rewriting an
                    // existing one.
                    long err = gkv.ReportErr("create Soft-Token", gkv.SoftTokenCreate(softToken, cnt, email, pin, false));

                    if (err == 0) {
                        // resetTokenStatus comes after the switch so nothing from the previous
                        // token carries over, and cur_st then points at the new token.
                        gkv.setCurrentSoftToken(softToken);
                        resetTokenStatus();
                        cur_st = gkv.currentSoftToken();

                        // we know PIN is good, so remember it
                        successfulPIN = pin;

                        // When this check ends on ST_ACTIVE, the remembered PIN signs in
                        // automatically.
                        checkSoftTokenStatus(true);
                    }
                    Log.d("SignInActivity","create Soft-Token4");

                } catch (RuntimeException e) {
                    // Any server or parsing failure leaves the token list unchanged apart from
                    // what was already created locally.
                    gkv.MessageBox("Failed to create a Soft-Token. " + e.getMessage());
                }
            }
        });
    }





    // ========================= Create Account FRAGMENT (ask for name, email, phone, and question) =====================
    @Override
    public void onCreateAccount(final String name, final String email, final String countrycode, final String phone, final String question, final String answer) {
        // Sends the account details for the current token and rechecks status when the server
        // answers result=1; any other result leaves the screen as it is.
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.d("SignInActivity", "onCreateAccount");
                try {
                    List<String> outputKeys = Arrays.asList("result");
                    HashMap<String,String> postData = new HashMap<String, String>()  {{
                        put("softtoken", cur_st.id.replace("-",""));
                        put("name", name);
                        put("email", email);
                        put("country_code", countrycode);
                        put("phone", phone);
                        // The question and answer are sent only with a non-empty answer, so
                        // skipping the optional question sends neither.
                        if (answer.length() > 0) {
                            put("question", question);
                            put("answer", answer);
                        }
                    }};

                    HashMap<String,String> results = goldIdentityQuery("create-account.php", postData, outputKeys);

                    String result = results.get("result");
                    if (result.equals("1")) {
                        checkSoftTokenStatus(true);
                    }
                } catch (RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }





    // ================================= PhoneVerify FRAGMENT (ask for phone #) ==================================
    @Override
    public void onRequestPhoneCode(final String countrycode, final String phone, final Boolean sms) {
        // Asks the server to send a code to the phone and moves to the code-entry screen once the
        // reply carries EncData.
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.d("SignInActivity", "onRequestPhoneCode");
                try {
                    List<String> outputKeys = Arrays.asList("EncData");
                    HashMap<String,String> postData = new HashMap<String, String>()  {{
                        put("softtoken", cur_st.id.replace("-",""));
                        put("v", "1");
                        put("Phone", phone);
                        put("country_code", countrycode);
                        // SMS is sent as VerifyMethod 2 and the other choice as 1.
                        put("VerifyMethod", sms ? "2" : "1");
                    }};

                    HashMap<String,String> results = goldIdentityQuery("start-phone-verify.php", postData, outputKeys);
                    // A reply without Trigger leaves the earlier value, which the code check sends
                    // back.
                    if (results.containsKey("Trigger")) {
                        Trigger = results.get("Trigger");
                    }

                    setPromptState(WinState.ST_PHONE_VERIFY2);

                } catch (RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }


    // ========================= PhoneVerify2 FRAGMENT (ask for verification code) ===============================
    @Override
    public void onCheckPhoneCode(final String code) {
        // Checks the code entered by the user; anything but result=1 is shown as a failed
        // verification, and a pass rechecks status.
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.d("SignInActivity", "onCheckPhoneCode");
                try {
                    final List<String> outputKeys = Arrays.asList("result");
                    final HashMap<String,String> results;
                    HashMap<String,String> postData = new HashMap<String, String>()  {{
                        put("softtoken", cur_st.id.replace("-",""));
                        put("UserCode", code);
                        put("Trigger", Trigger);
                    }};

                    results = goldIdentityQuery("check-phone-verify.php", postData, outputKeys);

                    String res = results.get("result");
                    if (!res.equals("1")) {
                        throw new RuntimeException("The code you entered could not be verified.");
                    }

                    // A pending PIN reset is finished here only when the reply carries a counter
                    // for this same token, comparing ids without dashes.
                    if (results.containsKey("softtoken") &&
                            results.get("softtoken").equals(cur_st.id.replace("-","")) &&
                            results.containsKey("cnt") &&
                            !reset_pin.isEmpty()) {

                        Long cnt = Long.parseLong(results.get("cnt"), 16);
                        long err = gkv.ReportErr("reset Soft-Token PIN",gkv.SoftTokenCreate(cur_st.id, cnt, cur_st.desc, reset_pin, true));
                        if (err == 0) {
                            successfulPIN = reset_pin;
                            reset_pin = "";
                            gkv.setFingerprintPin(null, false);
                        }
                    }

                    // The status check afterwards picks the next step or the PIN prompt, where a
                    // PIN just reset signs in automatically.
                    checkSoftTokenStatus(true);

                } catch (RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }




    // ================================= Email FRAGMENT (ask for email) ==================================
    @Override
    public void onRequestEmailCode() {
        // Asks the server to email a code to the current token's address and moves to the
        // code-entry screen.
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.d("SignInActivity", "onRequestEmailCode");
                try {
                    List<String> outputKeys = Arrays.asList("EncData");
                    HashMap<String,String> postData = new HashMap<String, String>()  {{
                        put("softtoken", cur_st.id.replace("-",""));
                        put("email", cur_st.desc);
                    }};

                    goldIdentityQuery("start-email-verify.php", postData, outputKeys);

                    setPromptState(WinState.ST_EMAIL_VERIFY2);
                } catch (RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }


    // ========================= Email2 FRAGMENT (ask for verification code) ===============================
    @Override
    public void onCheckEmailCode(final String code) {
        // Checks the emailed code; anything but result=1 is reported to the user and the screen
        // stays.
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.d("SignInActivity", "onCheckEmailCode");
                try {
                    List<String> outputKeys = Arrays.asList("result");
                    HashMap<String,String> postData = new HashMap<String, String>()  {{
                        put("softtoken", cur_st.id.replace("-",""));
                        put("UserCode", code);
                        put("email", cur_st.desc);
                    }};

                    HashMap<String,String> results = goldIdentityQuery("check-email-verify.php", postData, outputKeys);

                    String res = results.get("result");
                    if (!res.equals("1")) {
                        throw new RuntimeException("The code you entered could not be verified.");
                    }

                    // A verified code sends the flow back through the server status to find the
                    // next step.
                    checkSoftTokenStatus(true);

                } catch (RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }





    // ================================= Question Verify FRAGMENT (ask for answer) ==================================
    @Override
    public void onAnswerQuestion(final String answer) {
        // Sends the answer to the security question; anything but result=1 is reported and the
        // screen stays.
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.d("SignInActivity", "onAnswerQuestion");
                try {
                    List<String> outputKeys = Arrays.asList("result");
                    HashMap<String,String> postData = new HashMap<String, String>()  {{
                        put("softtoken", cur_st.id.replace("-",""));
                        put("Answer", answer);
                        put("email", cur_st.desc);
                    }};
                    HashMap<String,String> results = goldIdentityQuery("check-user-answer.php", postData, outputKeys);

                    String result = results.get("result");
                    if (!result.equals("1")) {
                        throw new RuntimeException("The answer you entered could not be validated.");
                    }

                    checkSoftTokenStatus(true);

                } catch (RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }





    // ================================= AccountRecovery FRAGMENT ==================================
    @Override
    public void onLaunchAccountRecovery() {
        // Opens the identity server's recovery page in a browser, and shows a short toast when no
        // app can handle the link.
        Intent i = new Intent(Intent.ACTION_VIEW);
        try {
            i.setData(Uri.parse("https://www.identity-service.example/recovery/index.php"));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app was found to open the link.", Toast.LENGTH_SHORT).show();
        }
    }



    // ================================= VerifyPrompt FRAGMENT ==================================
    @Override
    public void onToPhoneVerify() {
        // These handlers let a verification fragment switch to another method directly, without a
        // server call.
        setPromptState(WinState.ST_PHONE_VERIFY);
    }

    @Override
    public void onToQuestionVerify() {
        setPromptState(WinState.ST_QUESTION_VERIFY);
    }

    @Override
    public void onToEmailVerify() {
        setPromptState(WinState.ST_EMAIL_VERIFY);
    }



    // ================================= PinReset FRAGMENT ==================================
    @Override
    public void onPinReset(final String pin) {
        // Starts a server-side PIN reset for the current token; the new PIN is only stored as
        // pending, and a later status check or phone check writes it into the local token once the
        // server supplies a counter.
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.d("SignInActivity", "onPinReset");
                try {
                    List<String> outputKeys = Arrays.asList("EncData");
                    HashMap<String,String> postData = new HashMap<String, String>()  {{
                        put("email", cur_st.desc);
                        put("softtoken", cur_st.id.replace("-",""));
                        // The session counter is sent in hexadecimal, so 255 becomes "ff".
                        put("cnt", Integer.toHexString(cur_st.sessionCnt));
                        put("PINHint", String.valueOf(gkv.SoftTokenGetPinHint(pin)));
                        put("device", androidDeviceModel());
                        put("device_name", androidDeviceName());
                    }};
                    goldIdentityQuery("initiate-reset-pin.php", postData, outputKeys);

                    // The local token keeps its old PIN until the reset completes.
                    reset_pin = pin;
                    // Clearing the active flag forces the next status check to query the server
                    // instead of going straight to the prompt.
                    cur_token_active = false;
                    checkSoftTokenStatus(true);

                } catch (RuntimeException e) {
                    gkv.MessageBox("Failed to reset PIN. " + e.getMessage());
                }
            }
        });
    }

    // ================================= ChangePin FRAGMENT ==================================
    @Override
    public void onChangePin(final String oldPin, final String newPin) {
        // Changes the PIN of the local token only, with no server call; on success the prompt
        // returns.
        backgroundTask(new Runnable() {
            @Override
            public void run() {
                Log.d("SignInActivity", "onChangePin");
                // ReportErr returns the error code from SoftTokenChange, and 0 means the old PIN
                // was accepted.
                long err = gkv.ReportErr("change Soft-Token PIN", gkv.SoftTokenChange(cur_st.id, oldPin, newPin));
                if (err == 0) {
                    // A stored fingerprint PIN is the old one now.
                    gkv.setFingerprintPin(null, false);
                    setPromptState(WinState.ST_ACTIVE);
                }
            }
        });
    }



    /**
     * Cancelling the tap follows the same path as the back button for ST_TAP_CARD.
     */
    @Override
    public void onCancelCardTap() {
        onBackPressed();
    }

    /**
     * Called after the fingerprint fragment opened by askToEnableFingerprint finishes; the add
     * flag is not used here.
     */
    @Override
    public void onFingerprintEnabled(boolean add) {
        finishWhenReady();
    }

    /**
     * Fingerprint is turned off for this attempt so a failure falls back to the PIN prompt, and
     * usingFingerprint lets onSignIn clear a stored PIN the token rejects.
     */
    @Override
    public void onFingerprintSignIn(String pin) {
        allowFingerprint = false;
        usingFingerprint = true;
        onSignIn(pin);
    }
    /**
     * Returns to the PIN prompt; allowFingerprint stays false, so setPromptState does not reopen
     * the fingerprint screen.
     */
    @Override
    public void onFingerprintFailed() {
        allowFingerprint = false;
        usingFingerprint = false;
        setPromptState(WinState.ST_ACTIVE);
    }
}
