/*
 * Drives each sign-in path end to end under Robolectric. A host AppCompatActivity builds a
 * GKSignIn and calls portalSignIn or vaultSignIn. The SignInActivity it starts is then created
 * from the recorded intent, and the test types into and clicks the views of whichever fragment is
 * shown. Accounts and codes live on the IdentityServer that TestSupport brings up, and tokens live
 * in the GkvFileSystem files under the app's files directory. restart and newDevice act as a
 * relaunch or a fresh device by dropping the process-wide GkvFileSystem, and newDevice also
 * deletes the gkv tree first. Each test counts callbacks with TestSupport.Outcome and checks the
 * fragment, message or server state that follows.
 */
package com.dalrivia.goldkeygui;

import static com.dalrivia.goldkeygui.TestSupport.addActiveUser;
import static com.dalrivia.goldkeygui.TestSupport.click;
import static com.dalrivia.goldkeygui.TestSupport.clickDialog;
import static com.dalrivia.goldkeygui.TestSupport.messageShown;
import static com.dalrivia.goldkeygui.TestSupport.server;
import static com.dalrivia.goldkeygui.TestSupport.settle;
import static com.dalrivia.goldkeygui.TestSupport.shown;
import static com.dalrivia.goldkeygui.TestSupport.startNext;
import static com.dalrivia.goldkeygui.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** The sign-in jobs, through SignInActivity as GKSignIn starts it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Shared sign-up data: signUp registers with these, and later tests type PIN at the PIN prompt
     * to pass it.
     */
    static final String EMAIL = "pat@example.com";
    static final String PIN = "1234";
    /**
     * Both fields are reassigned by restart, and signUp and newDevice end in one, so a reference
     * taken before those calls points at the previous host and GKSignIn.
     */
    AppCompatActivity host;
    GKSignIn gk;

    @Before
    public void setUp() throws Exception {
        // TestSupport.setUp clears the singleton and resets the server before restart builds the
        // host over that clean state.
        TestSupport.setUp();
        restart();
    }

    /** The host app starts again: a new process-wide GkvFileSystem over the same files. */
    void restart() {
        // With global_instance cleared, the GKSignIn built below makes a new GkvFileSystem instead
        // of reusing the one held from before.
        ReflectionHelpers.setStaticField(GkvFileSystem.class, "global_instance", null);
        // setup() takes the host through create, start and resume, so it can start activities.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        gk = TestSupport.signInFrom(host);
    }

    /**
     * Returns the SignInActivity built from the intent the host recorded; startNext throws if
     * nothing or a different activity was started.
     */
    SignInActivity portalSignIn(TestSupport.Outcome outcome) throws Exception {
        gk.portalSignIn("02ABCDEFGHIJ", outcome);
        return startNext(host, SignInActivity.class);
    }

    /** Signs a new user up on this device (add user, create account, phone). */
    void signUp(String email) throws Exception {
        TestSupport.Outcome outcome = new TestSupport.Outcome();
        SignInActivity a = portalSignIn(outcome);
        // On the first sign-up no token exists and AddUserFragment opens directly; after an
        // earlier signUp, the add-user menu item is needed to reach it.
        if (!(shown(a) instanceof AddUserFragment)) {
            a.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_user));
            settle();
        }
        addActiveUser(a, email, PIN);
        // A completed sign-up must report exactly one success and close the screen.
        assertEquals(1, outcome.successes);
        assertTrue(a.isFinishing());
        // The fresh gk that restart leaves behind reloads the token just written, which is what
        // the callers then inspect.
        restart();
    }

    /** A new device: no token here, the account stays on the server. */
    void newDevice() {
        // Only the local gkv directory is removed while the server keeps the account, so the next
        // add-user with the same email is treated as a known account.
        ShadowGkvFileSystem.deleteTree(new java.io.File(host.getFilesDir(), "gkv"));
        restart();
    }

    @Test
    public void newEmailCreatesTheAccountVerifiesThePhoneAndSignsIn() throws Exception {
        signUp(EMAIL);
        // The code goes to the number that addActiveUser typed, looked up with "+1 " in front of
        // it.
        assertTrue(server.lastCodeSentTo("+1 5551234567") != null);
        // The token's desc holds the email, which later tests use to tell users apart.
        assertEquals(EMAIL, gk.gkv.currentSoftToken().desc);
    }

    @Test
    public void addUserRefusesEmptyFieldsAndDifferentPins() throws Exception {
        SignInActivity a = portalSignIn(new TestSupport.Outcome());
        type(a, R.id.editEmail, EMAIL);
        // With both PIN fields empty the form is not submitted; focus moves to the first PIN field
        // instead.
        click(a, R.id.buttonAddUser);
        assertTrue(a.findViewById(R.id.editPIN1).isFocused());
        type(a, R.id.editPIN1, "1234");
        type(a, R.id.editPIN2, "4321");
        click(a, R.id.buttonAddUser);
        assertEquals("The PINs you entered are not the same. Please try again.", messageShown());
        assertTrue(shown(a) instanceof AddUserFragment);
        // Neither refused attempt created a token.
        assertEquals(0, gk.gkv.SoftTokenList().length);
    }

    @Test
    public void portalSignInRefusesABadSessionAtOnceAndAWrongPinWithAMessage() throws Exception {
        TestSupport.Outcome bad = new TestSupport.Outcome();
        // This session string is refused through the callback with InvalidParameter before any
        // activity is started.
        gk.portalSignIn("03ABCDEFGHIJ", bad);
        assertEquals(Long.valueOf(GkvFileSystem.InvalidParameter), bad.failure);
        assertNull(shadowOf(host).getNextStartedActivity());

        signUp(EMAIL);
        TestSupport.Outcome outcome = new TestSupport.Outcome();
        SignInActivity a = portalSignIn(outcome);
        // With a token present, the portal sign-in opens on the PIN prompt; the message argument
        // prints the actual fragment if it does not.
        assertTrue(String.valueOf(shown(a)), shown(a) instanceof PinPromptFragment);
        type(a, R.id.signin_PIN, "9999");
        click(a, R.id.signin_ok);
        assertTrue(messageShown(), messageShown().contains("access denied"));
        // The alert is kept so it can be dismissed later; the correct PIN is entered while it is
        // still up.
        android.app.Dialog alert = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(0, outcome.successes);
        type(a, R.id.signin_PIN, PIN);
        click(a, R.id.signin_ok);
        assertEquals(1, outcome.successes);
        // the screen closes once the alert that is still up is dismissed
        assertFalse(a.isFinishing());
        alert.dismiss();
        settle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void vaultSignInAsksForThePinOnlyWhenNotConnected() throws Exception {
        signUp(EMAIL);
        TestSupport.Outcome outcome = new TestSupport.Outcome();
        // settle runs the queued work first, because startNext only sees an activity that has
        // already been started.
        gk.vaultSignIn("gkv://DalriViaVault.com/", outcome);
        settle();
        SignInActivity a = startNext(host, SignInActivity.class);
        type(a, R.id.signin_PIN, PIN);
        click(a, R.id.signin_ok);
        assertEquals(1, outcome.successes);

        // The same Outcome is reused, so its count goes from 1 to 2.
        gk.vaultSignIn("gkv://DalriViaVault.com/", outcome);
        settle();
        assertEquals(2, outcome.successes);
        assertNull(shadowOf(host).getNextStartedActivity());

        // Any other error is reported on the UI thread, as a success is.
        gk.vaultSignIn("https://DalriViaVault.com/", outcome);
        settle();
        // An address with the https scheme instead of gkv is refused with InvalidParameter.
        assertEquals(Long.valueOf(GkvFileSystem.InvalidParameter), outcome.failure);
        assertTrue(outcome.failedOnUiThread);
    }

    @Test
    public void knownEmailOnANewDeviceIsVerifiedByEmail() throws Exception {
        signUp(EMAIL);
        newDevice();
        TestSupport.Outcome outcome = new TestSupport.Outcome();
        SignInActivity a = portalSignIn(outcome);
        addUser(a, EMAIL);
        // On a new device a known email skips account creation and goes to phone verification.
        assertTrue(shown(a) instanceof PhoneVerifyFragment);
        // linkUseEmail switches to email verification. A wrong code shows a message, and
        // linkTryEmailAgain returns to EmailVerifyFragment, where a new code must be requested.
        click(a, R.id.linkUseEmail);
        click(a, R.id.buttonRequestEmailCode);
        type(a, R.id.editEmailCode, "000000");
        click(a, R.id.buttonSendEmailCode);
        assertEquals("The code you entered is not correct.", messageShown());
        click(a, R.id.linkTryEmailAgain);
        assertTrue(shown(a) instanceof EmailVerifyFragment);
        click(a, R.id.buttonRequestEmailCode);
        // The server's most recent code for the email is entered, because the first code was
        // requested before the retry.
        type(a, R.id.editEmailCode, server.lastCodeSentTo(EMAIL));
        click(a, R.id.buttonSendEmailCode);
        assertEquals(1, outcome.successes);
    }

    /**
     * Fills the add-user form with PIN twice and submits it; unlike addActiveUser it stops on
     * whatever screen comes next.
     */
    void addUser(SignInActivity a, String email) throws Exception {
        type(a, R.id.editEmail, email);
        type(a, R.id.editPIN1, PIN);
        type(a, R.id.editPIN2, PIN);
        click(a, R.id.buttonAddUser);
    }

    /** Signs up with a security question instead of going through addActiveUser's defaults. */
    void signUpWithQuestion() throws Exception {
        SignInActivity a = portalSignIn(new TestSupport.Outcome());
        addUser(a, EMAIL);
        type(a, R.id.editFullName, "Pat Example");
        type(a, R.id.editPhoneNumber, "5551234567");
        ((Spinner) a.findViewById(R.id.spinnerQuestionList)).setSelection(1);
        // settle lets the spinner's selection take effect before the answer is typed.
        settle();
        type(a, R.id.editAnswer, "Rex");
        click(a, R.id.buttonCreateAccount);
        // The phone number is typed again because the phone verification fragment has its own
        // field, and type looks only inside the shown fragment.
        type(a, R.id.editPhoneNumber, "5551234567");
        ((android.widget.RadioGroup) a.findViewById(R.id.radioGroupMethod)).check(R.id.radioMethodVoice);
        click(a, R.id.phoneVerify_button);
        // Choosing the voice method is checked by the wording of the server's latest outbox
        // message.
        assertTrue(server.outbox.get(server.outbox.size() - 1).contains("voice call"));
        type(a, R.id.editPhoneCode, server.lastCodeSentTo("+1 5551234567"));
        click(a, R.id.buttonPhoneSendCode);
        assertTrue(a.isFinishing());
        // The test then continues with the account on the server only and no local token.
        newDevice();
    }

    @Test
    public void securityQuestionVerifiesAndThreeWrongAnswersLeadToAccountRecovery() throws Exception {
        signUpWithQuestion();
        TestSupport.Outcome outcome = new TestSupport.Outcome();
        SignInActivity a = portalSignIn(outcome);
        addUser(a, EMAIL);
        click(a, R.id.linkUseQuestion);
        assertTrue(shown(a) instanceof QuestionVerifyFragment);
        // "rex " with lowercase and a trailing space is accepted against "Rex", so the answer
        // check ignores case and surrounding spaces.
        type(a, R.id.editAnswer, "rex ");
        click(a, R.id.buttonSendAnswer);
        assertEquals(1, outcome.successes);

        newDevice();
        a = portalSignIn(new TestSupport.Outcome());
        addUser(a, EMAIL);
        click(a, R.id.linkUseQuestion);
        // Each of three wrong answers shows the wrong-answer message. After that even the right
        // answer is refused, and the account has to be recovered.
        for (int i = 0; i < 3; i++) {
            type(a, R.id.editAnswer, "Max");
            click(a, R.id.buttonSendAnswer);
            assertEquals("The answer you entered is not correct.", messageShown());
        }
        type(a, R.id.editAnswer, "Rex");
        click(a, R.id.buttonSendAnswer);
        assertEquals("Too many wrong tries: this account must be recovered first.", messageShown());
        restart();
        a = portalSignIn(new TestSupport.Outcome());
        // After a restart the portal sign-in opens straight on AccountRecoveryFragment, and its
        // button starts a VIEW intent for the recovery page.
        assertTrue(shown(a) instanceof AccountRecoveryFragment);
        click(a, R.id.buttonAccountRecovery);
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.identity-service.example/recovery/index.php", link.getDataString());
    }

    @Test
    public void forgottenPinIsResetAfterVerificationAndTheNewPinSignsIn() throws Exception {
        signUp(EMAIL);
        TestSupport.Outcome outcome = new TestSupport.Outcome();
        SignInActivity a = portalSignIn(outcome);
        click(a, R.id.linkForgotPin);
        type(a, R.id.editPIN1, "5678");
        type(a, R.id.editPIN2, "5678");
        click(a, R.id.buttonResetPin);
        // Resetting a forgotten PIN requires phone verification before it completes.
        assertTrue(shown(a) instanceof PhoneVerifyFragment);
        type(a, R.id.editPhoneNumber, "5551234567");
        click(a, R.id.phoneVerify_button);
        type(a, R.id.editPhoneCode, server.lastCodeSentTo("+1 5551234567"));
        click(a, R.id.buttonPhoneSendCode);
        assertEquals(1, outcome.successes);
        // useToken returning Success for the new PIN shows that the reset was stored locally.
        assertEquals(GkvFileSystem.Success, gk.gkv.useToken("5678", ""));
    }

    @Test
    public void changePinRefusesAWrongOldPinAndTakesTheNewOne() throws Exception {
        signUp(EMAIL);
        SignInActivity a = portalSignIn(new TestSupport.Outcome());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_pin));
        settle();
        type(a, R.id.editOldPIN, "0000");
        type(a, R.id.editPIN1, "2468");
        type(a, R.id.editPIN2, "2468");
        click(a, R.id.buttonResetPin);
        // A wrong old PIN leaves the screen up with an access-denied message, and the new PINs
        // stay typed for the retry.
        assertTrue(messageShown(), messageShown().contains("access denied"));
        type(a, R.id.editOldPIN, PIN);
        click(a, R.id.buttonResetPin);
        assertTrue(shown(a) instanceof PinPromptFragment);
        // After the change the old PIN is refused and the new one is accepted.
        assertEquals(GkvFileSystem.AccessDenied, gk.gkv.useToken(PIN, ""));
        assertEquals(GkvFileSystem.Success, gk.gkv.useToken("2468", ""));
    }

    @Test
    public void deleteUserRemovesTheTokenHereAndOnTheServer() throws Exception {
        signUp(EMAIL);
        String id = gk.gkv.currentSoftToken().id;
        SignInActivity a = portalSignIn(new TestSupport.Outcome());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_del_user));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertTrue(shown(a) instanceof AddUserFragment);
        assertNull(gk.gkv.currentSoftToken());
        java.util.Map<String, String> query = new java.util.HashMap<>();
        query.put("hashmarker", "x");
        // The server is queried with the token id without its dashes; "Token Not Found" proves the
        // delete reached the server.
        query.put("softtoken", id.replace("-", ""));
        assertEquals("Token Not Found", server.answer("query-soft-token.php", query).get("Status"));
    }

    @Test
    public void tokenNotFoundOnTheServerRemovesTheLocalToken() throws Exception {
        signUp(EMAIL);
        // server.reset wipes the server's accounts. The next sign-in finds the token missing
        // there, deletes it locally and goes to add-user.
        server.reset();
        SignInActivity a = portalSignIn(new TestSupport.Outcome());
        assertTrue(shown(a) instanceof AddUserFragment);
        assertEquals(0, gk.gkv.SoftTokenList().length);
    }

    @Test
    public void switchUserBySpinner() throws Exception {
        signUp(EMAIL);
        signUp("sam@example.com");
        assertEquals("sam@example.com", gk.gkv.currentSoftToken().desc);
        SignInActivity a = portalSignIn(new TestSupport.Outcome());
        Spinner users = a.findViewById(R.id.spinnerUsers);
        assertEquals(2, users.getCount());
        // The spinner's order is not assumed: the position for EMAIL is picked from the desc of
        // item 0.
        int pat = ((GkvFileSystem.kvSoftToken) users.getItemAtPosition(0)).desc.equals(EMAIL) ? 0 : 1;
        users.setSelection(pat);
        settle();
        assertEquals(EMAIL, gk.gkv.currentSoftToken().desc);
        assertTrue(shown(a) instanceof PinPromptFragment);
    }

    @Test
    public void textPromptHandsOnTheTextOnDoneOrTheKeyboard() throws Exception {
        final java.util.List<String> done = new java.util.ArrayList<>();
        GKSignIn.OnPromptString collect = new GKSignIn.OnPromptString() {
            public void onDone(String s) {
                done.add(s);
            }
        };
        // The first prompt is confirmed with its positive button after its text was changed. The
        // second is closed by the keyboard's Done action without edits, so its initial "old" is
        // handed on.
        GKSignIn.ShowPrompt(host, "Name", "old", "hint", collect);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText input = TestSupport.fieldOf(d);
        input.setText("new");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        GKSignIn.ShowPrompt(host, "Name", "old", "hint", collect);
        input = TestSupport.fieldOf(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(java.util.Arrays.asList("new", "old"), done);
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Builds a UsbDevice through its non-public constructor by reflection. The serial-reader
     * argument is a proxy that returns null for every call, and the trailing false values fill the
     * remaining boolean parameters.
     */
    static android.hardware.usb.UsbDevice usbToken() throws Exception {
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        ReflectionHelpers.ClassParameter<Boolean> no = ReflectionHelpers.ClassParameter.from(boolean.class, false);
        return ReflectionHelpers.callConstructor(android.hardware.usb.UsbDevice.class,
                ReflectionHelpers.ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ReflectionHelpers.ClassParameter.from(int.class, 6600), ReflectionHelpers.ClassParameter.from(int.class, 18),
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(String.class, "DalriVia"),
                ReflectionHelpers.ClassParameter.from(String.class, "Token"), ReflectionHelpers.ClassParameter.from(String.class, "1.0"),
                ReflectionHelpers.ClassParameter.from(android.hardware.usb.UsbConfiguration[].class, new android.hardware.usb.UsbConfiguration[0]),
                new ReflectionHelpers.ClassParameter(reader, java.lang.reflect.Proxy.newProxyInstance(reader.getClassLoader(),
                        new Class<?>[]{reader}, new java.lang.reflect.InvocationHandler() {
                            public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
                                return null;
                            }
                        })), no, no, no, no, no);
    }

    @Test
    public void hardwareTokenWaitsOnTheTapCardScreenUntilAUsbTokenIsAttached() throws Exception {
        // With useHardwareToken the forgot-PIN link is hidden, and after the PIN the flow waits on
        // TapCardFragment instead of finishing.
        gk.useHardwareToken = true;
        TestSupport.Outcome outcome = new TestSupport.Outcome();
        SignInActivity a = portalSignIn(outcome);
        assertEquals(View.GONE, a.findViewById(R.id.linkForgotPin).getVisibility());
        type(a, R.id.signin_PIN, "1234");
        click(a, R.id.signin_ok);
        assertTrue(shown(a) instanceof TapCardFragment);

        android.hardware.usb.UsbManager usb = a.getSystemService(android.hardware.usb.UsbManager.class);
        // Registers the device with the shadow UsbManager with permission granted; the broadcast
        // then tells the activity that it was attached.
        shadowOf(usb).addOrUpdateUsbDevice(usbToken(), true);
        a.sendBroadcast(new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED));
        settle();
        assertEquals(1, outcome.successes);
        assertTrue(a.isFinishing());
    }

    @Test
    public void hardwareTokenSignsInWhenAnNfcCardIsTapped() throws Exception {
        gk.useHardwareToken = true;
        TestSupport.Outcome outcome = new TestSupport.Outcome();
        SignInActivity a = portalSignIn(outcome);
        type(a, R.id.signin_PIN, "1234");
        click(a, R.id.signin_ok);
        // Cancelling the tap-card screen goes back to the PIN prompt, from which the hardware path
        // can be entered again.
        click(a, R.id.tapcard_cancel);
        assertTrue(shown(a) instanceof PinPromptFragment);
        type(a, R.id.signin_PIN, "1234");
        click(a, R.id.signin_ok);
        assertTrue(shown(a) instanceof TapCardFragment);
        // Creates an NFC tag with a four-byte id and one technology entry, then delivers it as a
        // TAG_DISCOVERED intent through onNewIntent.
        android.nfc.Tag tag = ReflectionHelpers.callStaticMethod(android.nfc.Tag.class, "createMockTag",
                ReflectionHelpers.ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ReflectionHelpers.ClassParameter.from(int[].class, new int[]{3}),
                ReflectionHelpers.ClassParameter.from(android.os.Bundle[].class, new android.os.Bundle[]{new android.os.Bundle()}),
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
        a.onNewIntent(new Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag));
        settle();
        assertEquals(1, outcome.successes);
    }

    @Test
    public void fingerprintIsEnrolledAfterASignInThenSignsInAndFallsBackToThePin() throws Exception {
        // The fingerprint feature, a secure keyguard, the permission and one enrolled fingerprint
        // are all set before sign-up, so the enrollment offer is made.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        android.hardware.fingerprint.FingerprintManager sensor = app.getSystemService(android.hardware.fingerprint.FingerprintManager.class);
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(sensor)).setDefaultFingerprints(1);
        signUpKeepingTheScreen("246810");
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(sensor)).authenticationSucceeds();
        settle();
        restart();

        TestSupport.Outcome outcome = new TestSupport.Outcome();
        SignInActivity a = portalSignIn(outcome);
        assertTrue(String.valueOf(shown(a)), shown(a) instanceof FingerprintFragment);
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(sensor)).authenticationSucceeds();
        settle();
        assertEquals(1, outcome.successes);

        restart();
        a = portalSignIn(new TestSupport.Outcome());
        // linkCancelFingerprint falls back to the PIN prompt.
        click(a, R.id.linkCancelFingerprint);
        assertTrue(shown(a) instanceof PinPromptFragment);
    }

    /** Signs up with this PIN and accepts the offer to enable fingerprint sign-in. */
    void signUpKeepingTheScreen(String pin) throws Exception {
        // Unlike signUp this does not restart, so the activity stays on FingerprintFragment for
        // the caller to authenticate.
        SignInActivity a = portalSignIn(new TestSupport.Outcome());
        addActiveUser(a, EMAIL, pin);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(a) instanceof FingerprintFragment);
    }
}
