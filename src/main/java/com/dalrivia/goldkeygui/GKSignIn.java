/*
 * Starts the sign-in screen (SignInActivity) by one of three routes, a portal session, a vault URL
 * or a web query, and also offers a small text-prompt dialog. Each sign-in call copies the three
 * option flags into the intent as extras. It also leaves the caller's responder in a field of the
 * shared GkvFileSystem instance before starting the activity, so the flags must be set on this
 * object beforehand. Vault sign-in first asks the native layer, on the shared background queue,
 * whether the URL is already connected, and opens the screen only when the answer is NotConnected.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/*
 GKSignIn control object

 Handles a few parameters, then launches the SignInActivity with the chosen method
 */

public class GKSignIn {

    public GkvFileSystem gkv;

    /**
     * Activity used to build and start every intent and, in vaultSignIn, to get back onto the UI
     * thread.
     */
    public AppCompatActivity _ctx;
    /**
     * These three flags are read when a sign-in method runs and sent as extras of the same names,
     * so changing them afterwards does not reach a screen already started.
     */
    public Boolean allowCancel = false;
    public Boolean showToolbar = true;
    public Boolean useHardwareToken = false;
    String TAG = "UNIQUE4";

    /**
     * Gets the shared GkvFileSystem, creating it with this activity on first use, so the first
     * GKSignIn built may run the native setup and token search inside this constructor.
     */
    public GKSignIn(AppCompatActivity ctx)
    {
        Log.d(TAG, "In GKSignIn Init");
        gkv = GkvFileSystem.sharedInstance(ctx);
        Log.d(TAG, "In GKSignIn Init2");
        _ctx = ctx;
        Log.d(TAG, "In GKSignIn Init3");
    }

    public void portalSignIn(final String portalSession, final GkvFileSystem.OnPortalSignIn responder)
    {
        // A session is accepted only if it is exactly 12 characters long and starts with "02":
        // "02" plus ten more characters passes, while an 11-character string fails. On failure
        // onFailed(InvalidParameter) runs at once on the caller's thread and no screen is started.
        if (!portalSession.startsWith("02") || portalSession.length() != 12)
        {
            responder.onFailed(GkvFileSystem.InvalidParameter);
            return;
        }

        Intent i = new Intent(_ctx, SignInActivity.class);
        // Bring an existing SignInActivity forward instead of stacking a new one
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("portalSession", portalSession);

        i.putExtra("allowCancel", allowCancel);
        i.putExtra("showToolbar", showToolbar);
        i.putExtra("useHardwareToken", useHardwareToken);
        // Set before startActivity; the field holds a single responder, so a second portal sign-in
        // replaces the first one's callback.
        gkv.onPortalSignIn = responder;
        _ctx.startActivity(i);
    }

    public void vaultSignIn(final String gkvUrl, final GkvFileSystem.OnVaultSignIn responder)
     {

         // A null activity means the check runs on the single-thread queue with no progress
         // dialog, waiting behind any task already queued there.
         gkv.backgroundTask(null, new Runnable() {
             @Override
             public void run()
             {
                 final long err = gkv.alreadyConnected(gkvUrl);
                 // Any nonzero result, NotConnected included, empties the download cache on the
                 // queue thread before any callback is posted.
                 if (err != 0)
                    gkv.clearDownloadCache();

                 // Already connected: onSuccess is posted to the UI thread and no screen is
                 // opened.
                 if (err == 0) {
                     _ctx.runOnUiThread(new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             responder.onSuccess();
                         }
                     });
                 }
                 else if (err == GkvFileSystem.NotConnected) {

                     _ctx.runOnUiThread(new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             // Only NotConnected opens the sign-in screen. Other errors go to
                             // onFailed, which is also called on the UI thread.
                             Intent i = new Intent(_ctx, SignInActivity.class);
                             i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                             i.putExtra("gkvUrl", gkvUrl);
                             i.putExtra("allowCancel", allowCancel);
                             i.putExtra("showToolbar", showToolbar);
                             i.putExtra("useHardwareToken", useHardwareToken);
                             gkv.onVaultSignIn = responder;
                             _ctx.startActivity(i);
                         }
                     });
                 }
                 else {

                     _ctx.runOnUiThread(new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             responder.onFailed(err);
                         }
                     });
                 }
             }
         } );
    }

    /**
     * The web query URL is passed on unchecked and the activity is started directly from the
     * caller's thread; its responder can only report success with a query string or a cancel,
     * never an error code.
     */
    public void webSignIn(final String webQueryUrl, final GkvFileSystem.OnWebSignIn responder)
    {
        Log.d(TAG, "In GKSignIn webSignIn");
        Intent i = new Intent(_ctx, SignInActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("webQueryUrl", webQueryUrl);
        i.putExtra("allowCancel", allowCancel);
        i.putExtra("showToolbar", showToolbar);
        i.putExtra("useHardwareToken", useHardwareToken);
        gkv.onWebSignIn = responder;
        _ctx.startActivity(i);
    }


    // Text prompt callback
    public interface OnPromptString {
        void onDone(String strValue);
    }

    /**
     * Shows a single-line text dialog and hands the entered text to onPromptDone, so it must be
     * called on the UI thread. The text can be submitted with the Done button, the keyboard's Done
     * action or a hardware Enter key. Cancel, or dismissing the dialog any other way, never calls
     * onDone.
     */
    public static void ShowPrompt(final Context context, String title, String initialValue, String hint, final OnPromptString onPromptDone) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        final EditText input = new EditText(context);
        input.setText(initialValue);
        input.setHint(hint);
        input.setSelectAllOnFocus(true);
        input.setLayoutParams(lp);
        // Gives the keyboard a Done key, which reaches the listener below as actionId
        // IME_ACTION_DONE.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSingleLine();
        input.requestFocus();

        // Wrap the edit field, then add 55px on left and right
        LinearLayout container = new LinearLayout(context);
        container.addView(input);
        container.setPadding(55, 0, 55, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Set the dialog title
        builder.setTitle(title)

                .setNegativeButton("Cancel", null)
                .setView(container)

                .setPositiveButton("Done",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                onPromptDone.onDone(input.getText().toString());
                            }
                        });

        // The dialog is built before the editor listener is attached so that the listener can
        // close it after submitting.
        final AlertDialog dialog = builder.create();

        input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView renameDialogView, int actionId, KeyEvent keyEvent) {

                Log.d("ShowPrompt","keyEvent " + actionId);
                switch( actionId )
                {
                    // A hardware Enter key arrives as IME_ACTION_UNSPECIFIED together with a
                    // KeyEvent, once for key down and once for key up. Acting only on ACTION_UP
                    // calls onDone once per press.
                    case EditorInfo.IME_ACTION_UNSPECIFIED:

                        Log.d("ShowPrompt","keyAction " + keyEvent.getAction());
                        if( keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            onPromptDone.onDone(input.getText().toString());
                            dialog.cancel();
                        }
                        break;

                    case EditorInfo.IME_ACTION_DONE:
                        onPromptDone.onDone(input.getText().toString());
                        dialog.cancel();
                        break;

                }
                // Returning true marks every editor action as handled, including ones neither case
                // acted on.
                return true;
            }
        });

        dialog.show();
    }
}
