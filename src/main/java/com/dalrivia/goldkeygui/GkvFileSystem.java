/*
 * Java face of a native library: a process-wide object that declares native methods for tokens,
 * vault connections and file items. It adds Java helpers for background work, progress, alerts,
 * the download cache and fingerprint-protected PIN data. The first instance, made through
 * sharedInstance, runs the native setup and searches the files folders of a fixed package list for
 * an existing soft token. That search fixes the native home folder and the package whose
 * preferences hold the token's PIN data. Long work goes through backgroundTask onto one queue
 * thread, where a task can report progress, poll keepGoing to honour a cancel and call MessageBox.
 */
package com.dalrivia.goldkeygui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GkvFileSystem {
    static {
        // Loaded when the class is first initialised, so the native methods are bound before any
        // instance exists.
        System.loadLibrary("native-lib");
    }
    public static final String GOLD_PORTAL = "vault-portal.example";
    /**
     * Packages whose files folders are searched for an existing soft token; the running app's own
     * package must be in this list or the constructor throws.
     */
    static final String knownPackages[] = {
            "com.dalrivia.goldkeyvault",
            "com.dalrivia.goldkeymail",
            "com.dalrivia.goldkeycamera",
            "com.dalrivia.goldkeycommunicator",
            "com.dalrivia.phone",
            "com.ralnonex.ralnonex",
            "com.dalrivia.doorpanel",
            "com.dalrivia.goldkeygui_test"
    };

    private Context appContext;
    static String TAG = "gkvFilesystem";
    private static GkvFileSystem global_instance = null;
    public interface OnPortalSignIn {
        void onSuccess();
        void onFailed(long err);
    }
    public interface OnWebSignIn {
        void onSuccess(String queryString);
        void onCanceled();
    }

    public String appHashmarker;
    public String appQueryPath;

    /**
     * Lazily creates the single instance. Only the first call's activity is used, and later calls
     * return the same object whatever ctx they pass. If the constructor throws, global_instance
     * stays null and the next call tries again.
     */
    public static GkvFileSystem sharedInstance(AppCompatActivity ctx) {
        Log.d(TAG,"In sharedInstance Init0");
        if (global_instance == null) {
            Log.d(TAG,"In sharedInstance Init1");
            global_instance = new GkvFileSystem(ctx);
            Log.d(TAG,"In sharedInstance Init2");
        }
        Log.d(TAG,"In sharedInstance Init3");
        return global_instance;
    }

    public interface OnVaultSignIn {
        void onSuccess();
        void onFailed(long err);
    }

    /**
     * GKSignIn stores one responder per sign-in kind here just before starting SignInActivity, and
     * a new sign-in of the same kind replaces the previous one.
     */
    OnPortalSignIn onPortalSignIn = null;
    OnWebSignIn onWebSignIn = null;
    OnVaultSignIn onVaultSignIn;
    /**
     * Every instance starts with empty token, PIN and background state. Instances that skip the
     * setup below keep a null appContext, so their MessageBox has no toast fallback.
     */
    public GkvFileSystem(AppCompatActivity ctx) {
        Log.d(TAG,"In GkvFileSystem Init0");
        Log.d(TAG,"In GkvFileSystem Init1");
        onVaultSignIn = null;
        backgroundActivity = null;
        backgroundProgress = null;
        hardwarePin = null;
        Log.d(TAG,"In GkvFileSystem Init1");
        usbTokens = new ArrayList<>();
        usbManager = null;
        nfcCard = null;
        Log.d(TAG,"In GkvFileSystem Init1");
        // Only the first instance created with an activity sets up the native side
        if (ctx == null || global_instance != null)
            return;
        Log.d(TAG,"In GkvFileSystem Init2");
        appContext = ctx.getApplicationContext();
        Log.d(TAG,"In GkvFileSystem Init3");
        init();
        Log.d(TAG,"In GkvFileSystem Init4");

        String packageName = appContext.getPackageName();
        // An unlisted package is treated as a programming error, and the AssertionError leaves
        // sharedInstance without an instance.
        if (!(Arrays.asList(knownPackages).contains(packageName))) {
            throw new AssertionError("Package " + packageName + " must be added to knownPackages.");
        }

        // Look for an existing soft token in this package first, then in the other known packages
        String fileDir = appContext.getFilesDir().getPath();
        // testPackages holds this package at index 0 followed by every known package. Each
        // candidate folder swaps the package name inside this app's files path, e.g.
        // /data/data/P/files becomes /data/data/Q/files for package Q.
        String testPackages[] = new String[knownPackages.length+1];
        System.arraycopy(knownPackages, 0, testPackages, 1, knownPackages.length);
        testPackages[0] = packageName;
        for (int i=0; i < testPackages.length; i++)
        {
            String pkg = testPackages[i];
            String newFolder = fileDir.replaceAll(packageName, pkg);
            Log.v("GkvFileSystem::init", "trying path: " + newFolder);
            // tokenInPackage and the native home folder are set before the query so that, on a
            // hit, both still point at the package that holds the token. getFingerprintPin and
            // setFingerprintPin later open that package's preferences.
            tokenInPackage = pkg;
            setHomeFolder(newFolder);
            Log.v("GkvFileSystem::init", "Current test spot");
            // currentSoftToken2's result is discarded; only currentSoftToken decides whether the
            // search stops.
            currentSoftToken2();
            Log.v("GkvFileSystem::init", "Current dead spot");
            if ( currentSoftToken() != null) {
                Log.v("GkvFileSystem::init", "Back from currentSoftToken");
                break;
            } else
            {
                Log.v("GkvFileSystem::init", "nothing");
            }
        }
        Log.v("GkvFileSystem::init", "currentSoftToken() == null");

        // No candidate gave a token, so tokenInPackage and the home folder are reset to this app's
        // own package instead of staying on the last package tried.
        if (currentSoftToken() == null) {
            Log.v("GkvFileSystem::init", "defaulting to: " + fileDir);
            tokenInPackage = packageName;
            Log.v("GkvFileSystem::init", "currentSoftToken() == null1");
            setHomeFolder(fileDir);
            Log.v("GkvFileSystem::init", "currentSoftToken() == null2");
        }

        Log.v("GkvFileSystem::init", "end");
    }

    public native void init();
    public native void setHomeFolder(String folderPath);

    // Soft Tokens
    public class kvSoftToken
    {
        public String id;
        public String desc;
        public int sessionCnt;

        /**
         * toString returns desc, which encryptedPinName relies on to build its preference key.
         */
        @Override
        public String toString() { return desc; }
    }
    /**
     * Holds the same three fields as kvSoftToken plus name and balance, and toString still yields
     * only desc. getUserInfo joins every field except sessionCnt into one labelled line: name A,
     * balance 2.5, desc D and id 7 give "[name]=A, [balance]=2.5, [desc]=D, [id]=7".
     */
    public class jeSoftToken
    {
        public String id;
        public String desc;
        public int sessionCnt;
        public String name;
        public double balance;

        @Override
        public String toString() { return desc; }

        public String getUserInfo() {
            return "[name]=" + name + ", [balance]=" + balance + ", [desc]=" + desc + ", [id]=" + id;
        }

    }

    public native kvSoftToken currentSoftToken();
    public native kvSoftToken currentSoftToken2();
    public native boolean currentIsHardware();
    public native String currentHost();
    public native void setCurrentToHardware();
    public native void setCurrentSoftToken(String serialInfo);
    public native long SoftTokenChange(String serialInfo, String curPIN, String newPIN);
    public native long SoftTokenCreate(String serialInfo, long sessionCnt, String desc, String PIN, boolean isReset);
    public native long SoftTokenDelete(String serialInfo);
    public native long useToken(String PIN, String portalSession);
    public native String printUserData(kvSoftToken ti);
    public native kvSoftToken [] SoftTokenList();
    public native int SoftTokenGetPinHint(String PIN);
    public native long setTileImage(String url, byte[] data);
    public native long ReportErr(String action, long err);
    public native long NetDisconnect();
    public native void createVault(String name);
    public native void createFolder(String folderPath);

    // Home Folder / Item Functions
    public native long transfer(String[] fileNames, String sourcePath, String targetPath, boolean overwrite, boolean copy);
    public native void renameItem(String oldPath, String newName);
    public native long copy(String originalPath, String copyPath, boolean copyContents);
    public native long remove(String path, boolean fromFilesystem);
    public native long itemRemove(String id, boolean resignAccess);
    public native long stat(String path);

    /**
     * Result codes compared with the long values that native calls return. vaultSignIn treats
     * Success (0) as already connected and NotConnected as the cue to open the sign-in screen.
     * GKSignIn reports InvalidParameter for a malformed portal session.
     */
    public static final long Success = 0;
    public static final long InvalidFunction = 1;
    public static final long FileNotFound = 2;
    public static final long PathNotFound = 3;
    public static final long AccessDenied = 5;
    public static final long InvalidHandle = 6;
    public static final long NotSupported = 50;
    public static final long InvalidParameter = 87;
    public static final long BackendDiskFull = 112;
    public static final long InvalidName = 123;
    public static final long ServerTimeout = 1460;
    public static final long GenFailure = 31; // ERROR_GEN_FAILURE
    public static final long DirNotEmpty = 145;
    public static final long DiskFull = 0x80030070;
    public static final long NoSystemResources = 1450; // ERROR_NO_SYSTEM_RESOURCES
    public static final long AlreadyExists = 183; // ERROR_ALREADY_EXISTS
    public static final long SharingViolation = 32; // ERROR_SHARING_VIOLATION
    public static final long EncIdRefused = 156;
    public static final long FilenameExcedRange = 206; // ERROR_FILENAME_EXCED_RANGE
    public static final long CancelledByUser = 0x8010006E;
    public static final long MoreData = 234; // ERROR_MORE_DATA
    public static final long NoMoreFiles = 18; // ERROR_NO_MORE_FILES
    public static final long NotConnected = 2250L; // ERROR_NOT_CONNECTED

    //Vault Management
    public native int VerifyPIN(String PIN);
    public native long alreadyConnected(String url);

    // Token PINs
    String hardwarePin;

    // Background Task
    private AppCompatActivity backgroundActivity;
    private ProgressDialog backgroundProgress;
    /**
     * Shared by the queue thread, which reads and resets it, and the UI thread, whose cancel
     * clears it; volatile makes each side see the other's write.
     */
    private volatile boolean backgroundKeepGoing = true;
    /**
     * One thread serves all instances, so background tasks run one at a time in submission order.
     */
    static final ExecutorService taskQueue = Executors.newSingleThreadExecutor();
    /**
     * Runs runnable on the shared queue. Given an activity, it also shows a non-cancelable
     * progress dialog that replaces any dialog still showing from an earlier task. That activity
     * becomes the target of MessageBox and the progress updaters, and the dialog is closed on the
     * UI thread when the task ends, even if the task threw.
     */
    public void backgroundTask(AppCompatActivity ctx, final Runnable runnable) {
        if (ctx != null)
            backgroundActivity = ctx;

        // Without an activity, run on the queue without a progress dialog
        if (ctx == null) {
            taskQueue.submit(runnable);
            return;
        }

        final ProgressDialog prg = new ProgressDialog(ctx);
        prg.setTitle("Just a moment...");
        prg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        prg.setIndeterminate(true);
        prg.setCancelable(false);
        // The dialog starts non-cancelable and updateProgressValue turns cancel on, so a task can
        // be cancelled only after it has reported a progress value.
        prg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                prg.setTitle("Canceling...");
                // Detach the progress dialog and activity
                backgroundProgress = null;
                backgroundActivity = null;
                backgroundKeepGoing = false; // Signal background tasks to stop
            }
        });
        prg.show();
        // The new dialog is shown before the old one is dismissed, so a dialog stays on screen
        // while tasks hand over.
        if (backgroundProgress != null && backgroundProgress.isShowing())
            backgroundProgress.dismiss();
        backgroundProgress = prg;
        // The activity is captured here because a cancel nulls backgroundActivity, yet the dialog
        // must still be dismissed through it.
        final AppCompatActivity activity = ctx;
        taskQueue.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    // A failed task still closes its dialog below.
                    Log.e("backgroundTask", "task failed", e);
                }
                // This is reset after each task, on the queue thread, so that a cancel does not
                // carry over to the next one and a new task cannot undo the cancel of this one.
                backgroundKeepGoing = true;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The shared fields are cleared only if no newer task has installed its
                        // own dialog since, so an older task finishing late does not strip a newer
                        // task of its progress target.
                        if (prg == backgroundProgress) {
                            backgroundProgress = null;
                            backgroundActivity = null;
                        }
                        try {
                            prg.dismiss();
                        } catch (Exception e) {
                            // dismissing may fail, e.g. if the activity is gone
                            Log.d("backgroundTask", "exception while dismissing progress");
                        }
                    }
                });

            }
        });
    }

    // Alert Box
    public interface OnWaitForAlert {
        public void waitForAlert(Boolean waiting);
    }
    public void MessageBox(String message) {
        MessageBox(message, "DalriVia Security");
    }
    /**
     * Can be called from any thread because the work is posted to the main looper. If the current
     * background activity implements OnWaitForAlert, it gets waitForAlert(true) before the dialog
     * appears and waitForAlert(false) when it is dismissed. Otherwise a centred long toast uses
     * the application context, and with neither nothing is shown.
     */
    public void MessageBox(final String message, final String title) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (backgroundActivity != null && backgroundActivity instanceof OnWaitForAlert) {
                    final OnWaitForAlert onWait = (OnWaitForAlert)backgroundActivity;
                    onWait.waitForAlert(true);
                    new AlertDialog.Builder(backgroundActivity).setTitle(title).setMessage(message).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            onWait.waitForAlert(false);
                        }
                    }).show();
                } else if (appContext != null) {
                    Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }


    /**
     * A slash is appended only when missing, so "/x/cache" and "/x/cache/" both give
     * "/x/cache/gkv/cache/", and the result always ends with a slash.
     */
    public String gkvCacheFolder() {
        String dest = appContext.getCacheDir().getPath();
        if (!dest.endsWith("/"))
            dest = dest + "/";
        dest = dest + "gkv/cache/";
        return dest;
    }

    /**
     * Removes the whole gkv/cache folder through native remove with fromFilesystem true and
     * returns its result code. vaultSignIn calls this whenever alreadyConnected reports anything
     * but Success.
     */
    public long clearDownloadCache() {
        Log.d("clearDownloadCache", "starting");
        long err = remove(gkvCacheFolder(), true);
        Log.d("clearDownloadCache", "done err=" + err);
        return err;
    }


    // Fingerprint PIN management: the fingerprint-encrypted PIN and its IV are stored
    // per token in the shared preferences of the package holding the token.
    private String tokenInPackage;

    /**
     * The key is "soft-token-enc-" plus the current token's toString, its desc: a token described
     * "Work" gives "soft-token-enc-Work". With no current token, Java string concatenation gives
     * "soft-token-enc-null".
     */
    private String encryptedPinName() {
        kvSoftToken ti = currentSoftToken();

        return "soft-token-enc-" + ti;
    }
    /**
     * hasIV picks the "soft-tokens-iv" file instead of "soft-tokens", so a PIN and its IV are
     * written by two calls under the same key. Bytes are stored as unwrapped Base64, and a null
     * pin removes the entry, since putString with null acts as remove. apply writes
     * asynchronously, and any failure, such as the token package not being installed, is only
     * logged.
     */
    public void setFingerprintPin(byte[] pin, boolean hasIV) {
        try {
            Context pkgContext = appContext.createPackageContext(tokenInPackage, 0);
            SharedPreferences sp = pkgContext.getSharedPreferences(hasIV ? "soft-tokens-iv" : "soft-tokens", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            if (pin == null)
                editor.putString(encryptedPinName(), null);
            else
                editor.putString(encryptedPinName(), Base64.encodeToString(pin, Base64.NO_WRAP));
            editor.apply();
        } catch (Exception e) {
            Log.e("goldkeygui", "failed to save token PIN/IV", e);
        }
    }
    /**
     * Reads back what setFingerprintPin stored in the same file under the same key. It returns
     * null both when nothing is stored and on any error.
     */
    public byte[] getFingerprintPin(boolean hasIV) {
        try {
            Context pkgContext = appContext.createPackageContext(tokenInPackage, 0);
            SharedPreferences sp = pkgContext.getSharedPreferences(hasIV ? "soft-tokens-iv" : "soft-tokens", Context.MODE_PRIVATE);
            String hash_str = sp.getString(encryptedPinName(), null);

            return hash_str != null ? Base64.decode(hash_str, Base64.NO_WRAP) : null;
        } catch (Exception e) {
            Log.e("goldkeygui", "failed to get token PIN/IV", e);
            return null;
        }
    }
    /**
     * backgroundActivity is read once into a local before posting. The dialog is read again on the
     * UI thread, and the update is skipped if the task's dialog was cancelled or closed in the
     * meantime.
     */
    public void updateProgressMessage(final String message) {
        final AppCompatActivity activity = backgroundActivity;
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ProgressDialog prg = backgroundProgress;
                if (prg == null)
                    return;
                prg.setTitle(message);
            }
        });

    }

    /**
     * Besides setting the bar, this switches the dialog from indeterminate to a real bar and
     * enables cancel; percent is used as given, with no clamping.
     */
    public void updateProgressValue(final int percent) {
        final AppCompatActivity activity = backgroundActivity;
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ProgressDialog prg = backgroundProgress;
                if (prg == null)
                    return;
                prg.setProgress(percent);
                prg.setIndeterminate(false);
                prg.setCancelable(true);
            }
        });
    }

    /**
     * Tasks poll this flag. It turns false when the user cancels the progress dialog and back to
     * true once that task has ended.
     */
    public boolean keepGoing() {
        return backgroundKeepGoing;
    }

    // USB button variables
    public List<UsbDevice> usbTokens;
    public UsbManager usbManager;
    // NFC Reader variables
    public IsoDep nfcCard;
}
