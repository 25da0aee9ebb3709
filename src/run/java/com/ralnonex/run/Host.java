package com.ralnonex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrivia.goldkeygui.AndroidKeyStoreStandIn;
import com.dalrivia.identity.IdentityServer;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric as the device: brings the stand-ins up, starts an activity, builds every activity
 * that is started, hands results back to the caller, runs the background queue and the main
 * looper, and for each screen prints its visible texts and saves a screenshot under target/.
 * The setting run.actions passes a person's input, ';'-separated: "type <view id> <text>",
 * "click <view id>", "back", "menu <item id or title>", "dialog <button text>" and
 * "type dialog <text>" (the open dialog's field). "<code for X>" in a text is the last code the
 * identity server sent to X, as the person reads it from the message.
 */
public class Host {
    private final List<Activity> live = new ArrayList<>();
    private final IdentityServer server;
    private int screen = 0;

    Host() throws Exception {
        server = IdentityServer.start();
        server.setAsDefault();
        AndroidKeyStoreStandIn.install();
    }

    public static void run(Class<? extends Activity> start) throws Exception {
        Host host = new Host();
        host.launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), start));
        host.settle();
        for (String action : System.getProperty("run.actions", "").split(";")) {
            if (!action.trim().isEmpty()) {
                host.act(action.trim());
            }
        }
    }

    private void launch(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        live.add(a);
    }

    private void act(String action) throws Exception {
        System.out.println("> " + action);
        Activity top = top();
        String[] words = action.split(" ", 3);
        if (words[0].equals("back")) {
            top.onBackPressed();
        } else if (words[0].equals("menu")) {
            String name = action.substring(5);
            int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
            top.onOptionsItemSelected(id != 0 ? new RoboMenuItem(id) : new RoboMenuItem().setTitle(name));
        } else if (words[0].equals("dialog")) {
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action.substring(7)).performClick();
        } else if (words[1].equals("dialog")) {
            ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null)).setText(codes(words[2]));
            return;
        } else {
            View v = top.findViewById(top.getResources().getIdentifier(words[1], "id", top.getPackageName()));
            if (words[0].equals("type")) {
                ((EditText) v).setText(codes(words[2]));
                return;
            } else {
                v.performClick();
            }
        }
        settle();
    }

    /** The button with this text, or with null the first text field. */
    private static View find(View v, String text) {
        if (text == null ? v instanceof EditText
                : v instanceof android.widget.Button && ((TextView) v).getText().toString().equalsIgnoreCase(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String codes(String text) {
        int at = text.indexOf("<code for ");
        if (at < 0) {
            return text;
        }
        String to = text.substring(at + 10, text.indexOf('>', at));
        return text.substring(0, at) + server.lastCodeSentTo(to) + text.substring(text.indexOf('>', at) + 1);
    }

    private Activity top() {
        for (int i = live.size() - 1; i >= 0; i--) {
            if (!live.get(i).isFinishing()) {
                return live.get(i);
            }
        }
        throw new IllegalStateException("no activity is left");
    }

    /** Lets everything run, follows started and finished activities, then shows the screen. */
    private void settle() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int round = 0; round < 20; round++) {
                drainQueue();
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Activity a : new ArrayList<>(live)) {
                Intent next = shadowOf(a).getNextStartedActivity();
                if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(a.getPackageName())) {
                    launch(next);
                    changed = true;
                }
            }
            for (Activity a : new ArrayList<>(live)) {
                if (a.isFinishing()) {
                    live.remove(a);
                    returnResult(a);
                    changed = true;
                }
            }
        }
        show(top());
    }

    private void returnResult(Activity finished) {
        ShadowActivity done = shadowOf(finished);
        for (Activity caller : live) {
            ShadowActivity.IntentForResult request = shadowOf(caller).peekNextStartedActivityForResult();
            if (request == null || !request.intent.getComponent().getClassName().equals(finished.getClass().getName())) {
                continue;
            }
            shadowOf(caller).getNextStartedActivityForResult();
            shadowOf(caller).receiveResult(request.intent, done.getResultCode(), done.getResultIntent());
            return;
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
