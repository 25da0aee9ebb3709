/*
 * Drives the vault example activity through sign-in, vault listing, browsing and file operations,
 * checking both the adapter's rows and the files on disk under the app's "gkv-vaults" directory. A
 * test that needs stored content calls storedVault before start(), because start() builds the
 * activity and completes the sign-in it launches, after which the list is already filled. The
 * helpers then act through the adapter held in ex.current: openItem clicks a row, menu and
 * menuOnly pick a context-menu option by its title, prompt fills and confirms the latest dialog,
 * and names reads the visible order. Each acting helper settles afterwards except menuOnly, which
 * leaves work running for the cancellation test.
 */
package com.dalrivia.goldkeygui.example;

import static com.dalrivia.goldkeygui.TestSupport.addActiveUser;
import static com.dalrivia.goldkeygui.TestSupport.clickDialog;
import static com.dalrivia.goldkeygui.TestSupport.fieldOf;
import static com.dalrivia.goldkeygui.TestSupport.messageShown;
import static com.dalrivia.goldkeygui.TestSupport.settle;
import static com.dalrivia.goldkeygui.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivia.goldkeygui.GkvFileSystem;
import com.dalrivia.goldkeygui.R;
import com.dalrivia.goldkeygui.SignInActivity;
import com.dalrivia.goldkeygui.TestSupport;
import com.dalrivia.goldkeygui.VaultListFragment;
import com.dalrivia.goldkeygui.gkvItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** The vault list and its file operations, from the library example, drawn as in its run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VaultTest {
    /**
     * Activity under test, set by start(); its current adapter is what every helper reads.
     */
    VaultExampleActivity ex;
    /**
     * Root whose subfolders each stand for one vault: a folder holding a ".vault" file whose text
     * is the name the list shows.
     */
    File storage;
    /**
     * Folder "V1" made by storedVault; it stays null in tests that never call it.
     */
    File vault;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Only the path is set here; nothing creates the folder, so the first test sees no vaults,
        // while storedVault creates it through mkdirs.
        storage = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "gkv-vaults");
    }

    /** A vault "Lessons" holding a folder and two files, as the vault service would have it. */
    void storedVault() throws Exception {
        vault = new File(storage, "V1");
        // Creating "Units" with mkdirs also creates "V1", which must exist before Files.write,
        // since that call does not create parent folders.
        new File(vault, "Units").mkdirs();
        Files.write(new File(vault, ".vault").toPath(), "Lessons".getBytes("UTF-8"));
        // 2048 zero bytes, which the list shows as "2 KB" (2048 / 1024 = 2).
        Files.write(new File(vault, "b.txt").toPath(), new byte[2048]);
        // 1536 bytes, shown as "1.5 KB" (1536 / 1024 = 1.5); the upper-case extension is what the
        // download later turns to lower case.
        Files.write(new File(vault, "A.JPG").toPath(), new byte[1536]);
        // A fixed modification time, so the date column can be compared with the same instant
        // formatted in the test.
        new File(vault, "b.txt").setLastModified(1700000000000L);
    }

    void start() throws Exception {
        // setup() runs the activity through create, start and resume; the sign-in screen it
        // launches is then picked up by startNext.
        ex = Robolectric.buildActivity(VaultExampleActivity.class).setup().get();
        settle();
        SignInActivity signIn = startNext(ex, SignInActivity.class);
        addActiveUser(signIn, "pat@example.com", "1234");
        // The sign-in screen finishing shows the user and PIN were accepted, and a non-null
        // adapter shows the activity went on to list vaults.
        assertTrue(signIn.isFinishing());
        assertNotNull(ex.current);
    }

    void openItem(String name) throws Exception {
        ListView list = ex.findViewById(R.id.listView);
        // Linear scan by exact name; the first row that matches is clicked.
        for (int i = 0; i < ex.current.getCount(); i++) {
            if (ex.current.getItem(i).name.equals(name)) {
                // A null view with id 0 is enough, since the click is identified by position i.
                list.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        // Fails the test outright rather than letting a missing row pass unnoticed.
        throw new AssertionError("no item " + name);
    }

    /** Picks an option of an item's context menu, as the fragment hands it on. */
    void menu(String name, String option) throws Exception {
        menuOnly(name, option);
        settle();
    }

    void menuOnly(String name, String option) {
        // The position is looked up by name in the current adapter, and getMenuInfo is overridden
        // so the fragment reads that position from an AdapterContextMenuInfo, as after a real long
        // press; the option is matched by the item's title, so it must be one of the activity's
        // title constants.
        final int position = ex.current.getPosition(ex.current.getItemWithName(name));
        ex.fragment().onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        }.setTitle(option));
    }

    void prompt(String text) throws Exception {
        // Types into the text field of the most recent dialog and confirms with its positive
        // button.
        fieldOf(ShadowDialog.getLatestDialog()).setText(text);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        settle();
    }

    String names() {
        // Names are joined by bare commas, e.g. "Units,A.JPG,b.txt"; an empty list gives "".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ex.current.getCount(); i++) {
            s.append(i > 0 ? "," : "").append(ex.current.getItem(i).name);
        }
        return s.toString();
    }

    @Test
    public void emptyStorageOffersAVaultThenCreatesOneAndKeepsTheGridOrListChoice() throws Exception {
        start();
        // With no vault folder in storage the activity explains that the identity has no vault,
        // and the positive button opens a page to get one.
        assertEquals("Your identity does not yet have access to any online vault storage.", messageShown());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://vault-shop.example/buy-vault/", shadowOf(ex).getNextStartedActivity().getDataString());

        ex.onOptionsItemSelected(new RoboMenuItem().setTitle(VaultExampleActivity.NEW_VAULT));
        prompt("Lessons");
        assertEquals("Lessons", names());
        // Entries at the top level are typed VAULT rather than as folders or files.
        assertEquals(gkvItem.VAULT, ex.current.getItem(0).type);

        assertEquals(View.VISIBLE, ex.findViewById(R.id.listView).getVisibility());
        // VIEW swaps the list for the grid, and showGridView reading true shows the choice is kept
        // for later.
        ex.onOptionsItemSelected(new RoboMenuItem().setTitle(VaultExampleActivity.VIEW));
        assertEquals(View.VISIBLE, ex.findViewById(R.id.gridView).getVisibility());
        assertEquals(View.GONE, ex.findViewById(R.id.listView).getVisibility());
        assertTrue(VaultListFragment.showGridView(ex));
    }

    @Test
    public void aVaultListsItsFoldersAndFilesSortedWithIconSizeAndDate() throws Exception {
        storedVault();
        start();
        assertEquals("Lessons", names());
        openItem("Lessons");
        // The folder comes first, then the files by name.
        assertEquals("Units,A.JPG,b.txt", names());
        ListView list = ex.findViewById(R.id.listView);
        // A null convertView makes the adapter inflate a fresh row; index 2 is b.txt.
        View row = ex.current.getView(2, null, list);
        assertEquals("b.txt", ((TextView) row.findViewById(R.id.tvFileName)).getText().toString());
        assertEquals("2 KB", ((TextView) row.findViewById(R.id.tvFileSize)).getText().toString());
        // Formatted with the same pattern in the default locale and time zone, so the check does
        // not depend on where it runs.
        assertEquals(new java.text.SimpleDateFormat("MMM dd, yyyy").format(new java.util.Date(1700000000000L)),
                ((TextView) row.findViewById(R.id.tvModified)).getText().toString());
        assertEquals(R.drawable.ic_file_text, ex.current.getItem(2).getMonoIcon());
        assertEquals(R.drawable.ic_folder, ex.current.getItem(0).getMonoIcon());
        assertEquals("1.5 KB", ex.current.getItem(1).size());
        // Given the GridView as parent, the adapter builds a tile, which shows the name without
        // its extension ("A").
        View tile = ex.current.getView(1, null, (android.widget.GridView) ex.findViewById(R.id.gridView));
        assertEquals("A", ((TextView) tile.findViewById(R.id.tvFileName)).getText().toString());

        openItem("Units");
        // The empty folder lists nothing; each back press then climbs one level, first to the
        // vault, then to the vault list.
        assertEquals("", names());
        ex.onBackPressed();
        settle();
        assertEquals("Units,A.JPG,b.txt", names());
        ex.onBackPressed();
        settle();
        assertEquals("Lessons", names());
    }

    @Test
    public void uploadSetsTheThumbnailAndDownloadLandsInTheCacheWithALowerCaseExtension() throws Exception {
        storedVault();
        start();
        openItem("Lessons");
        File picture = new File(ex.getCacheDir(), "photo.png");
        // A 400×200 red PNG in the cache stands as the picked picture.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ex.onOptionsItemSelected(new RoboMenuItem().setTitle(VaultExampleActivity.UPLOAD));
        // UPLOAD starts a picker for a result; feeding back RESULT_OK with the file's Uri
        // completes the upload.
        Intent pick = shadowOf(ex).getNextStartedActivityForResult().intent;
        shadowOf(ex).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        gkvItem uploaded = null;
        // The uploaded file gets a generated name starting with "IMG_", not the picked file's
        // name; the loop keeps the last such row.
        for (int i = 0; i < ex.current.getCount(); i++) {
            if (ex.current.getItem(i).name.startsWith("IMG_")) {
                uploaded = ex.current.getItem(i);
            }
        }
        assertTrue(names(), uploaded != null && uploaded.name.endsWith(".png"));
        assertNotNull(uploaded.tileImage);
        // The thumbnail is scaled down from the 400-pixel width to 128.
        assertEquals(128, uploaded.tileImage().getWidth());
        assertTrue(Files.exists(new File(vault, uploaded.name).toPath()));

        openItem("A.JPG");
        // Opening a file downloads it: the path ends in the vault id folder with the extension
        // lowered ("A.JPG" becomes "A.jpg"), and all 1536 bytes arrive.
        assertTrue(ex.lastDownload, ex.lastDownload.endsWith("/V1/A.jpg"));
        assertEquals(1536, new File(ex.lastDownload).length());
    }

    @Test
    public void renameKeepsTheExtensionWarnsWhenItChangesAndRefusesAnExistingName() throws Exception {
        storedVault();
        start();
        openItem("Lessons");
        menu("b.txt", VaultExampleActivity.RENAME);
        // A name typed without extension keeps the old one, so "notes" becomes "notes.txt".
        prompt("notes");
        assertEquals("Units,A.JPG,notes.txt", names());

        menu("notes.txt", VaultExampleActivity.RENAME);
        // Typing a different extension raises a warning, and only its positive button applies the
        // rename.
        prompt("notes.md");
        assertEquals("File Extension is Changing", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Units,A.JPG,notes.md", names());

        menu("notes.md", VaultExampleActivity.RENAME);
        // "a.jpg" is refused while "A.JPG" exists, so the clash check ignores case, and the list
        // stays unchanged.
        prompt("a.jpg");
        assertTrue(messageShown(), messageShown().contains("already exists"));
        assertEquals("Units,A.JPG,notes.md", names());
    }

    @Test
    public void newFolderMoveWithTheOverwriteQuestionAndDeleteAFileAndAFolder() throws Exception {
        storedVault();
        // A different "b.txt" inside Units, written before start, sets up the clash for the move.
        Files.write(new File(vault, "Units/b.txt").toPath(), "new".getBytes("UTF-8"));
        start();
        openItem("Lessons");
        ex.onOptionsItemSelected(new RoboMenuItem().setTitle(VaultExampleActivity.NEW_FOLDER));
        prompt("Quizzes");
        // The new folder is listed ahead of the existing one.
        assertEquals("Quizzes,Units,A.JPG,b.txt", names());

        openItem("Units");
        // MOVE_UP targets the parent, which already has a "b.txt", so the overwrite question
        // appears; confirming empties Units and leaves the parent holding "new".
        menu("b.txt", VaultExampleActivity.MOVE_UP);
        assertEquals("This location already contains a file named 'b.txt'.", messageShown());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", names());
        assertEquals("new", new String(Files.readAllBytes(new File(vault, "b.txt").toPath()), "UTF-8"));

        ex.onBackPressed();
        settle();
        menu("b.txt", VaultExampleActivity.DELETE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Quizzes,Units,A.JPG", names());
        assertFalse(new File(vault, "b.txt").exists());

        // A file added on disk after listing does not stop the folder delete: Units goes even
        // though it is not empty.
        Files.write(new File(vault, "Units/notes.txt").toPath(), "notes".getBytes("UTF-8"));
        menu("Units", VaultExampleActivity.DELETE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Quizzes,A.JPG", names());
        assertFalse(new File(vault, "Units").exists());
    }

    @Test
    public void vaultsAreDeletedOrTheirAccessRemovedAndLinksShared() throws Exception {
        storedVault();
        File second = new File(storage, "V2");
        second.mkdirs();
        Files.write(new File(second, ".vault").toPath(), "Shared".getBytes("UTF-8"));
        start();
        // Each folder with a ".vault" file becomes one entry, named by that file's text.
        assertEquals("Lessons,Shared", names());

        // A matching handler for plain-text ACTION_SEND is registered so that sharing has a target
        // to offer.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        shadowOf(ex.getPackageManager()).addResolveInfoForIntent(send, mail);
        menu("Lessons", VaultExampleActivity.SHARE);
        // The chooser wraps the send intent in EXTRA_INTENT; the shared link is built from the
        // folder id "V1", not the display name.
        Intent chooser = shadowOf(ex).getNextStartedActivity();
        assertEquals("gkv://DalriViaVault.com/V1",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        menu("Shared", VaultExampleActivity.DELETE);
        // The negative button removes access instead of deleting: the folder is renamed
        // ".resigned-V2" and leaves the list, while the positive button deletes a vault folder
        // outright.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Lessons", names());
        assertTrue(new File(storage, ".resigned-V2").isDirectory());
        menu("Lessons", VaultExampleActivity.DELETE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(vault.exists());
    }

    @Test
    public void cancellingALongTransferStopsItAndAFailedStepClosesItsDialog() throws Exception {
        storedVault();
        // A file that arrives as the test writes it, so that the transfer is still going.
        final File film = new File(vault, "film.mp4");
        // mkfifo makes a named pipe, which needs the host's mkfifo program; reads from it block
        // until the writer sends more, so the download stays in progress.
        assertEquals(0, new ProcessBuilder("mkfifo", film.getPath()).start().waitFor());
        start();
        openItem("Lessons");
        final CountDownLatch cancelled = new CountDownLatch(1);
        Thread writer = new Thread(new Runnable() {
            public void run() {
                try (FileOutputStream out = new FileOutputStream(film)) {
                    // Opening the pipe blocks until the download opens it for reading; after 64
                    // KiB the writer waits up to 20 seconds for the cancel before sending the rest
                    // and closing.
                    out.write(new byte[64 * 1024]);
                    cancelled.await(20, java.util.concurrent.TimeUnit.SECONDS);
                    out.write(new byte[4096]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        writer.start();
        // Without settling, so the main looper is driven by hand below while the transfer runs.
        menuOnly("film.mp4", VaultExampleActivity.DOWNLOAD);
        android.app.Dialog progress = null;
        // Polls up to 2000 times at 10 ms (about 20 seconds), idling the main looper each time,
        // until the latest dialog is cancelable.
        for (int i = 0; i < 2000 && (progress == null || !shadowOf(progress).isCancelable()); i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            progress = ShadowDialog.getLatestDialog();
        }
        // Back on the dialog once it shows a percentage, as a person cancels.
        assertTrue(progress instanceof android.app.ProgressDialog);
        // A down and an up event make a full back-key press.
        progress.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        progress.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The writer is released only after the cancel, so the last bytes arrive after it; join
        // keeps the thread from outliving the test.
        cancelled.countDown();
        writer.join();
        settle();
        // A cancelled download records no path.
        assertNull(ex.lastDownload);
        assertTrue(messageShown(), messageShown().contains("cancelled"));

        // A background step that throws must still close the dialog it opened.
        GkvFileSystem.sharedInstance(null).backgroundTask(ex, new Runnable() {
            public void run() {
                throw new IllegalStateException("the vault went away");
            }
        });
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void portalSignInFailsAtOnceForABadSessionAndSignsInWithAGoodOne() throws Exception {
        start();
        ex.onOptionsItemSelected(new RoboMenuItem().setTitle(VaultExampleActivity.PORTAL));
        // A short session code fails at once with the InvalidParameter code, and no sign-in screen
        // is started.
        prompt("02short");
        assertEquals("Portal sign-in failed (" + GkvFileSystem.InvalidParameter + ")", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ex).getNextStartedActivity());

        ex.onOptionsItemSelected(new RoboMenuItem().setTitle(VaultExampleActivity.PORTAL));
        // A code of the accepted form leads to the sign-in screen, where the PIN completes the
        // portal sign-in.
        prompt("02ABCDEFGHIJ");
        SignInActivity signIn = startNext(ex, SignInActivity.class);
        TestSupport.type(signIn, R.id.signin_PIN, "1234");
        TestSupport.click(signIn, R.id.signin_ok);
        assertEquals("Portal signed in", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
