/*
 * Shared helpers for the sign-in tests. setUp brings up the IdentityServer, installs
 * AndroidKeyStoreStandIn and clears the GkvFileSystem singleton. The view helpers act on the
 * fragment SignInActivity currently shows, and settle runs after every click, so a test can check
 * the next screen at once. settle alternates between GkvFileSystem.taskQueue and the main looper,
 * since work on either one can hand off to the other. Outcome records callbacks, including whether
 * a failure arrived on the main thread.
 */
package com.dalrivia.goldkeygui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalrivia.identity.IdentityServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** Shared set-up: the stand-ins up, a fresh GkvFileSystem, and waiting for the task queue. */
public class TestSupport {
    /**
     * Replaced by each setUp and kept static so that tests can read codes and the outbox from it.
     */
    public static IdentityServer server;

    public static void setUp() throws Exception {
        ReflectionHelpers.setStaticField(GkvFileSystem.class, "global_instance", null);
        server = IdentityServer.start();
        // Accounts left over from an earlier test are cleared, and this server becomes the one the
        // library calls.
        server.reset();
        server.setAsDefault();
        AndroidKeyStoreStandIn.install();
    }

    /** Runs the background queue and the main looper until neither has work left. */
    public static void settle() throws Exception {
        // Waiting on an empty task lets the work queued ahead of it run, if the queue runs in
        // order. Repeating for 30 rounds lets chains of handoffs finish, and get throws
        // TimeoutException after 20 seconds.
        for (int i = 0; i < 30; i++) {
            GkvFileSystem.taskQueue.submit(new Runnable() { public void run() { } }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
        }
        // Builds the activity from the recorded intent so it gets that intent's extras; setup runs
        // create through resume.
        ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        settle();
        return c.get();
    }

    public static Fragment shown(SignInActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) shownView(a, id)).setText(text);
    }

    public static void click(Activity a, int id) throws Exception {
        shownView(a, id).performClick();
        settle();
    }

    static View shownView(Activity a, int id) {
        // For SignInActivity the search covers only the fragment in frame_container, so an id used
        // by several fragments resolves to the one on screen.
        View v = a instanceof SignInActivity ? shown((SignInActivity) a).getView().findViewById(id) : a.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
        }
        return v;
    }

    /** The text of the message last shown: the open alert's, else the last toast's. */
    public static String messageShown() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A showing alert takes priority over toasts; dialogs without a message view, such as a
        // text prompt, are skipped.
        if (d != null && d.isShowing() && d.findViewById(android.R.id.message) != null) {
            return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
        }
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Clicks a button of the open alert. */
    public static void clickDialog(int which) throws Exception {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** The text field of a dialog. */
    public static EditText fieldOf(android.app.Dialog d) {
        return findEditText(d.getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first EditText found, or null when the tree has none.
     */
    static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** A host activity of another app that uses GKSignIn. */
    public static GKSignIn signInFrom(androidx.appcompat.app.AppCompatActivity host) {
        GKSignIn gk = new GKSignIn(host);
        // Sets the app identifiers that a host app supplies before it signs in.
        gk.gkv.appHashmarker = "test-app";
        gk.gkv.appQueryPath = "/goldkey/";
        return gk;
    }

    /** Records what a sign-in reports. */
    public static class Outcome implements GkvFileSystem.OnPortalSignIn, GkvFileSystem.OnVaultSignIn {
        public int successes;
        public Long failure;
        public boolean failedOnUiThread;

        public void onSuccess() {
            successes++;
        }

        public void onFailed(long err) {
            failure = err;
            // Recorded so tests can check that failures are delivered on the main thread.
            failedOnUiThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    /** Adds a user through the sign-in screen, from a new email to an active token. */
    public static void addActiveUser(SignInActivity a, String email, String pin) throws Exception {
        type(a, R.id.editEmail, email);
        type(a, R.id.editPIN1, pin);
        type(a, R.id.editPIN2, pin);
        click(a, R.id.buttonAddUser);
        // The phone number is typed on the account-creation screen and again on the phone screen,
        // and the code is read back from the server.
        type(a, R.id.editFullName, "Pat Example");
        type(a, R.id.editPhoneNumber, "5551234567");
        click(a, R.id.buttonCreateAccount);
        type(a, R.id.editPhoneNumber, "5551234567");
        click(a, R.id.phoneVerify_button);
        type(a, R.id.editPhoneCode, server.lastCodeSentTo("+1 5551234567"));
        click(a, R.id.buttonPhoneSendCode);
    }
}
