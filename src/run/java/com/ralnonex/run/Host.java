package com.ralnonex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.dalrivia.goldkeygui.AndroidKeyStoreStandIn;
import com.dalrivia.identity.IdentityServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Robolectric as the device: brings the stand-ins up, starts an activity, builds every activity
 * that is started (pausing the one below, resuming it when the top one finishes, and destroying
 * finished ones), hands each result to the activity that asked for it, runs the background queue
 * and the main looper, and for each screen prints its visible texts and saves a screenshot under
 * target/. An intent for another app is printed: it leaves the app.
 * The setting run.actions passes a person's input, ';'-separated: "type <view id> <text>",
 * "click <view id>", "select <view id> <item text>" (a spinner's or list's item), "hold <view id>
 * <item text>" (long press: the context menu), "back" (the back key: it closes a dialog first),
 * "menu <item id or title>", "dialog <button text>", "type dialog <text>" and
 * "select dialog <item text>" (the open dialog's field or list), and "pick <file>" (the file
 * another app hands back, e.g. a file picker), "finger" (a touch of the fingerprint sensor, on the
 * device that the setting run.fingerprint=true gives) and "restart" (the app started again from
 * the launcher). "<code for X>" in a text is the last code the identity server sent to X, as the
 * person reads it from the message.
 */
public class Host {
    private final List<Activity> live = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** Who started each live activity, and with which request. */
    private final Map<Activity, Start> startedBy = new HashMap<>();
    /** The last request for a result that went to another app: its caller and request. */
    private Start outside;
    private final Set<Activity> stopped = new HashSet<>();
    private Activity first;
    private final IdentityServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> start;
    private int screen = 0;
    private int toasts = 0;

    Host(Class<? extends Activity> start) throws Exception {
        this.start = start;
        server = IdentityServer.start();
        server.setAsDefault();
        AndroidKeyStoreStandIn.install();
        if (Boolean.getBoolean("run.fingerprint")) {
            // A device with a fingerprint sensor, a secure lock screen and one enrolled finger.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
            shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
            shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
            sensor().setDefaultFingerprints(1);
        }
    }

    private ShadowFingerprintManager sensor() {
        return (ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    public static void run(Class<? extends Activity> start) throws Exception {
        Host host = new Host(start);
        host.launch(new ShadowActivity.IntentForResult(new Intent(host.app, start), -1));
        host.settle();
        for (String action : System.getProperty("run.actions", "").split(";")) {
            if (!action.trim().isEmpty()) {
                host.act(action.trim());
            }
        }
    }

    /** Starts an activity over the top one, as the system does, or prints an intent for another app. */
    private void launch(ShadowActivity.IntentForResult request) throws Exception {
        Activity by = top();
        Intent intent = request.intent;
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            StringBuilder text = new StringBuilder("  -> leaves the app: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    text.append(" ").append(key).append("=").append(intent.getExtras().get(key));
                }
            }
            System.out.println(text);
            outside = request.requestCode >= 0 ? new Start(by, request) : outside;
            return;
        }
        boolean cover = by != null && stopped.add(by);
        if (cover) {
            controllers.get(by).pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        if (cover) {
            controllers.get(by).stop();
        }
        first = first != null ? first : c.get();
        live.add(c.get());
        controllers.put(c.get(), c);
        startedBy.put(c.get(), new Start(by, request));
    }

    /** Hands a finished activity's result to its caller, resumes the activity below and destroys it. */
    private void end(Activity finished) {
        live.remove(finished);
        ActivityController<? extends Activity> c = controllers.remove(finished);
        Start started = startedBy.remove(finished);
        boolean wasStopped = stopped.remove(finished);
        if (!wasStopped) {
            c.pause();
        }
        answer(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Activity below = top();
        if (below != null && stopped.remove(below)) {
            controllers.get(below).restart().resume();
        }
        if (!wasStopped) {
            c.stop();
        }
        c.destroy();
    }

    private static void answer(Start started, int resultCode, Intent data) {
        if (started != null && started.by != null && started.request.requestCode >= 0 && !started.by.isDestroyed()) {
            shadowOf(started.by).receiveResult(started.request.intent, resultCode, data);
        }
    }

    /** An activity's start: the activity that asked for it (null for the launcher) and its request. */
    private static class Start {
        final Activity by;
        final ShadowActivity.IntentForResult request;

        Start(Activity by, ShadowActivity.IntentForResult request) {
            this.by = by;
            this.request = request;
        }
    }

    private void act(String action) throws Exception {
        System.out.println("> " + action);
        if (action.equals("restart")) {
            // The person leaves the app and starts it again from the launcher.
            for (Activity a : live) {
                a.finish();
            }
            for (Activity a : new ArrayList<>(live)) {
                end(a);
            }
            launch(new ShadowActivity.IntentForResult(new Intent(app, start), -1));
            settle();
            return;
        }
        Activity top = top();
        if (top == null) {
            System.out.println("  (no activity is left)");
            return;
        }
        String[] words = action.split(" ", 3);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog = dialog != null && dialog.isShowing() ? dialog : null;
        if (words[0].equals("back")) {
            android.view.Window.Callback target = dialog != null ? dialog : top;
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (words[0].equals("finger")) {
            sensor().authenticationSucceeds();
        } else if (words[0].equals("pick")) {
            answer(outside, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(action.substring(5)).getAbsoluteFile())));
            outside = null;
        } else if (words[0].equals("menu")) {
            String name = action.substring(5);
            int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
            MenuBuilder menu = new MenuBuilder(top);
            top.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == id && id != 0 || name.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                    top.onOptionsItemSelected(menu.getItem(i));
                    break;
                }
            }
        } else if (words[0].equals("dialog")) {
            find(dialog.getWindow().getDecorView(), button(action.substring(7))).performClick();
        } else if (words[1].equals("dialog")) {
            View root = dialog.getWindow().getDecorView();
            if (words[0].equals("type")) {
                ((EditText) find(root, v -> v instanceof EditText)).setText(codes(words[2]));
                return;
            }
            pickItem((AdapterView<?>) find(root, v -> v instanceof AdapterView), words[2], false);
        } else {
            View v = top.findViewById(top.getResources().getIdentifier(words[1], "id", top.getPackageName()));
            if (words[0].equals("type")) {
                ((EditText) v).setText(codes(words[2]));
                return;
            } else if (words[0].equals("click")) {
                v.performClick();
            } else {
                pickItem((AdapterView<?>) v, words[2], words[0].equals("hold"));
            }
        }
        settle();
    }

    /** Selects (a spinner), clicks or long-presses the item that shows a text starting so. */
    private static void pickItem(AdapterView<?> list, String text, boolean hold) {
        for (int i = 0; i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (find(item, v -> v instanceof TextView && ((TextView) v).getText().toString().toLowerCase().startsWith(text.toLowerCase())) == null) {
                continue;
            }
            if (list instanceof Spinner) {
                list.setSelection(i);
            } else if (hold) {
                list.getChildAt(i - list.getFirstVisiblePosition()).performLongClick();
            } else {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            }
            return;
        }
        throw new IllegalArgumentException("no item shows " + text);
    }

    /** The first view in this tree that matches. */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Predicate<View> button(final String text) {
        return v -> v instanceof Button && ((TextView) v).getText().toString().equalsIgnoreCase(text);
    }

    private String codes(String text) {
        int at = text.indexOf("<code for ");
        if (at < 0) {
            return text;
        }
        String to = text.substring(at + 10, text.indexOf('>', at));
        return text.substring(0, at) + server.lastCodeSentTo(to) + text.substring(text.indexOf('>', at) + 1);
    }

    /** The activity on top, or null when none is left. */
    private Activity top() {
        for (int i = live.size() - 1; i >= 0; i--) {
            if (!live.get(i).isFinishing()) {
                return live.get(i);
            }
        }
        return null;
    }

    /** Lets everything run, follows finished and started activities, then shows the screen. */
    private void settle() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int round = 0; round < 20; round++) {
                drainQueue();
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Activity a : new ArrayList<>(live)) {
                if (a.isFinishing()) {
                    end(a);
                    changed = true;
                }
            }
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(first).getNextStartedActivityForResult()) != null) {
                launch(next);
                changed = true;
            }
        }
        if (top() == null) {
            System.out.println("==== no activity is left: the app has ended");
        } else {
            show(top());
        }
    }

    private static void drainQueue() throws Exception {
        Field f = Class.forName("com.dalrivia.goldkeygui.GkvFileSystem").getDeclaredField("taskQueue");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(new Runnable() { public void run() { } }).get(30, TimeUnit.SECONDS);
    }

    private void show(Activity a) throws Exception {
        screen++;
        System.out.println("==== screen " + screen + ": " + a.getClass().getSimpleName());
        View root = a.getWindow().getDecorView();
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/screen-" + screen + "-" + a.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("     screenshot " + out);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "[" + t.getHint() + "]" : "");
            if (!text.isEmpty()) {
                System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
