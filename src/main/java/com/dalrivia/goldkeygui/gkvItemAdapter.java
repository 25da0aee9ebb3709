/*
 * Lists the entries at one vault location in list or grid views and runs the file operations on
 * them: refresh, download, upload, transfer, rename, delete, new folder, new vault and share link.
 * The constructor makes the location end in "/", sets a type-then-name ordering and starts
 * refresh. refresh signs in to the vault, clears newChildren, calls the native readGkvChildren on
 * a background task, then replaces the adapter's contents on the UI thread. Most operations also
 * run their vault calls on a background task and end by calling refresh, so the list is always
 * reloaded rather than edited in place.
 */
package com.dalrivia.goldkeygui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Each row is a gkvItem. Vault calls go through gk.gkv, and dialogs and UI-thread posts go through
 * gk._ctx.
 */
public class gkvItemAdapter extends ArrayAdapter<gkvItem>
{
    /**
     * Sign-in object. Its _ctx supplies the context and UI thread, and its gkv supplies every
     * vault call made here.
     */
    private GKSignIn    gk;
    /**
     * Location this adapter lists. After the constructor it always ends in "/", so pathToItem and
     * updateThumbnail can append a name directly.
     */
    private String      gkvUrl;

    /**
     * Kind of location being listed. supportsChildren, supportsFileDrop and supportsFileDrag test
     * this field, not the type of any row.
     */
    public int          type;
    public String       name;
    /**
     * Set back to null at the start of each refresh.
     */
    public String       targetFile;

    //***********************************************************************************
    public gkvItemAdapter(GKSignIn gk, String url, final OnTransferFiles onFinish)
    {
        // Passes -1 as the layout resource because getView inflates its own layouts and never uses
        // the base class's resource.
        super(gk._ctx, -1);

        gkvUrl = url;
        if (!gkvUrl.endsWith("/")) {
            gkvUrl += "/";
        }
        this.gk = gk;

        // Orders rows by their type number first, then by name with String.compareTo, which is
        // case-sensitive. So "B" sorts before "a", because upper-case letters have lower codes.
        comparator = new Comparator<gkvItem>() {
            @Override public int compare(gkvItem o1, gkvItem o2) {
                if (o1.type != o2.type) {
                    return o1.type - o2.type;
                }

                return o1.name.compareTo(o2.name);
            }
        };

        // Returns before the list is filled. The caller's onFinish fires later on the UI thread,
        // once the read succeeds.
        refresh(onFinish);
    }

    // Override parent class method. This adapter populates the list differently
    //*********************************************************************************
    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        // The parent picks the layout. A recycled convertView comes from the same parent, so it
        // already has the matching layout.
        Boolean isGrid = (parent instanceof GridView);
        View v = convertView;
        if (v == null) {
            int id = isGrid ? R.layout.object_grid_view : R.layout.object_list_view;
            v = LayoutInflater.from(getContext()).inflate(id, parent, false);
        }
        gkvItem i = getItem(position);
        // Binds a blank gkvItem when the position has no item, so the row still gets text and an
        // icon.
        if (i == null) {
            i = new gkvItem();
        }

        // File Name
        //
        TextView valueTV = v.findViewById(R.id.tvFileName);
        // Grid tiles show the name without its extension, while list rows show the full name.
        if (isGrid) {
            valueTV.setText(i.nameWithoutExt());
        } else {
            valueTV.setText(i.name);
        }

        // File Type
        //
        valueTV = v.findViewById(R.id.tvModified);
        // Files and folders show their modification time; other types show their type text.
        if (i.type == gkvItem.FILE || i.type == gkvItem.FOLDER) {
            valueTV.setText(i.modTime());
        } else {
            valueTV.setText(i.type());
        }

        // File Size
        //
        valueTV = v.findViewById(R.id.tvFileSize);
        // remove() also reads this size text: an empty size sends it to the vault or group path
        // instead of the file-delete path.
        valueTV.setText(i.size());

        // Runs on every bind, because a recycled view still carries the previous row's icon, tint
        // and size.
        chooseIcon(v.findViewById(R.id.fileIcon), i);
        return v;
    }

    /**
     * Reloads the list. onFinish.onSuccess runs on the UI thread after the new items are added and
     * sorted. onFinish.onFailed runs only when sign-in fails. When the read fails or produces no
     * array, neither callback runs.
     */
    public void refresh(final OnTransferFiles onFinish)
    {
        // Sign in to the vault, then read its contents in the background.
        //
        gk.vaultSignIn(gkvUrl, new GkvFileSystem.OnVaultSignIn() {
            @Override
            public void onSuccess() {
                gk.gkv.backgroundTask(null, new Runnable() {
                    @Override public void run()
                    {
                        // Both fields are cleared before the read, so a stale array from an
                        // earlier refresh can never be shown.
                        newChildren = null;
                        targetFile = null;
                        Log.d("GoldKeyVault2", "readGkvChildren1");
                        // A result of 0 means the read succeeded. Any other value is an error code
                        // that ReportErr turns into a message.
                        long ex = readGkvChildren(gkvUrl);
                        Log.d("GoldKeyVault2", "readGkvChildren2");

                        if (ex != 0) {
                            gk.gkv.ReportErr("open file", ex);
                        }

                        Log.d("GoldKeyVault2", "readGkvChildren3");
                        // FileNotFound and PathNotFound are reported but still go on to show
                        // whatever list was read. Any other nonzero result stops here and leaves
                        // the adapter unchanged.
                        if (ex != 0 && ex != GkvFileSystem.FileNotFound && ex != GkvFileSystem.PathNotFound) {
                            return;
                        }
                        Log.d("GoldKeyVault2", "readGkvChildren4");

                        // Copied into a final local so the UI-thread runnable sees this read's
                        // array even if another refresh later clears the field.
                        final gkvItem[] children = newChildren;
                        if (children == null) {
                            return;
                        }
                        gk._ctx.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // The contents are fully replaced, then sorted, so the row order
                                // depends only on comparator and not on the order the read
                                // returned.
                                clear();
                                for (gkvItem i : children) {
                                    add(i);
                                }

                                if (comparator != null) {
                                    sort(comparator);
                                }

                                if (onFinish != null) {
                                    onFinish.onSuccess();
                                }
                                notifyDataSetChanged();

                                // Nothing at the root level: offer to get a vault.
                                //
                                if (getCount() == 0 && Uri.parse(gkvUrl).getPath().length() <= 1) {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(gk._ctx)
                                            .setMessage("Your identity does not yet have access to any online vault storage.");
                                    builder.setTitle("No Vaults Found");
                                    builder.setPositiveButton("Get a Vault", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            try {
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vault-shop.example/buy-vault/"));
                                                gk._ctx.startActivity(browserIntent);
                                            } catch (ActivityNotFoundException ex) {
                                                // There is no browser app present to open the website.
                                                // Make a toast message so they at least know it didn't work.
                                                Toast.makeText(gk._ctx, "No app was found to open the website.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    })
                                            .setNegativeButton("Close", null)
                                            .show();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailed(long err)
            {
                // The sign-in error is reported to the user and also passed on to onFinish.
                Log.d("GoldKeyVault2", "readGkvChildren6 onFailed");
                gk.gkv.ReportErr("read file list", err);
                if (onFinish != null) {
                    onFinish.onFailed(err);
                }
            }
        });
    }

    /**
     * Returns 0 on success or an error code. refresh takes the rows from newChildren after this
     * call returns.
     */
    private native long readGkvChildren(String path);

    /**
     * Written and read on refresh's background thread. Only the final copy, children, reaches the
     * UI thread.
     */
    private gkvItem newChildren[];

    //********************************************************************************
    public Boolean supportsChildren()
    {
        // True for every location type except FILE.
        return (type != gkvItem.FILE);
    }

    //********************************************************************************
    public Boolean supportsFileDrop()
    {
        // Only folders, vaults and shares accept uploads. uploadFileNoUI checks this before it
        // starts.
        return type == gkvItem.FOLDER ||
                type == gkvItem.VAULT ||
                type == gkvItem.SHARE;
    }

    //********************************************************************************
    public Boolean supportsFileDrag()
    {
        // Only folders and files can be dragged out.
        return type == gkvItem.FOLDER ||
                type == gkvItem.FILE;
    }

    /**
     * Computes the same local name that downloadFile uses as its final path: the item's name under
     * the mirrored cache folder, with its extension lower-cased. For example, if nameWithoutExt
     * gives "Photo", then "Photo.JPG" becomes "<cache>/Photo.jpg".
     */
    public String localFilePath(gkvItem i)
    {
        String cachePath = cacheFolderPath() + i.nameForPath();
        String ext = fileExtension(cachePath).toLowerCase();

        return cacheFolderPath() + i.nameWithoutExt() + "." + ext;
    }

    public void downloadFile(final gkvItem i, final OnDownloadFile onDownloadFile)
    {
        // Both checks are made on the item itself. If either fails, the method returns without
        // calling onDownloadFile.
        if (!i.supportsFileDrag()) {
            return;
        }
        if (i.supportsChildren()) {
            return;
        }
        //
        // Downloaded files are put into a local cache folder.
        //
        final String cachePath = cacheFolderPath() + i.nameForPath();

        // The local copy keeps its name with a lower-case extension.
        //
        String ext = fileExtension(cachePath).toLowerCase();
        final String finalPath = cacheFolderPath() + i.nameWithoutExt() + "." + ext;

        // Both local paths must stay inside the cache folder.
        //
        String cacheRoot = gk.gkv.gkvCacheFolder();
        // Canonical paths resolve ".." and symbolic links, so a name that would land outside the
        // cache root stops the download here, with no callback.
        if (!isInsideFolder(cacheRoot, cachePath) || !isInsideFolder(cacheRoot, finalPath)) {
            return;
        }

        // A copy left by an earlier download under the lower-case name is moved back to the
        // vault's name first. The transfer then writes over that same file, and afterwards it is
        // renamed back.
        if (!cachePath.equals(finalPath)) {
            Log.d("downloadFile", "renaming cache file to " + cachePath);
            File ff = new File(finalPath);
            if (ff.exists()) {
                ff.renameTo(new File(cachePath));
            }
        }

        // A vault source and a local target take the "Downloading..." branch of transferFiles.
        // copy=true leaves the vault file in place, and overwrite=true skips the overwrite dialog.
        transferFiles(new String[] {i.nameForPath()}, gkvUrl, cacheFolderPath(), true, true, new OnTransferFiles() {
            @Override public void onSuccess() {

                // Rename the downloaded file to its local name.
                //
                if (!cachePath.equals(finalPath)) {
                    Log.d("downloadFile", "renaming synced file to " + finalPath);
                    File dl = new File(cachePath);

                    // If the rename fails, the caller is given cachePath instead, so the path
                    // passed on always names a file the transfer wrote.
                    if (dl.renameTo(new File(finalPath))) {
                        onDownloadFile.onSuccess(finalPath);
                        return;
                    }
                }
                onDownloadFile.onSuccess(cachePath);
            }
            // Failures are only reported to the user. onDownloadFile has no failure callback, so
            // the caller is not told.
            @Override public void onFailed(long err) {
                gk.gkv.ReportErr("download file", err);
            }
        });
    }

    /**
     * Adds a separator to the folder before the prefix test, so folder "/c/a" does not match
     * "/c/ab/x" but does match "/c/a/x". If either path cannot be resolved, the answer is false.
     */
    private static boolean isInsideFolder(String folder, String path)
    {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fails with AccessDenied when this location does not accept drops. Otherwise it uploads with
     * no dialog, keeps the local file, reports on the UI thread, and then refreshes.
     */
    public void uploadFileNoUI(final String localFilePath, final Boolean overwrite, final OnTransferFiles onUploadFile)
    {
        if (!supportsFileDrop()) {
            onUploadFile.onFailed(GkvFileSystem.AccessDenied);
            return;
        }
        gk.gkv.backgroundTask(null, new Runnable() {
            @Override
            public void run() {

                gk.gkv.updateProgressMessage("Uploading...");

                Log.d("uploadFile", localFilePath + " -> " + gkvUrl);
                File ff = new File(localFilePath);
                // The file name alone is sent, with its parent folder as the source directory, so
                // the transfer copies exactly this one file.
                final String[] tarray = {ff.getName()};

                final long err = gk.gkv.transfer(tarray, ff.getParent() + "/", gkvUrl + "/", overwrite, true);
                Log.d("uploadFile", "result " + err);

                // The thumbnail is made on the background thread and only after a successful
                // upload, before the UI callback runs.
                if (err == 0) {
                    updateThumbnail(localFilePath, tarray[0]);
                }

                gk._ctx.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (err == 0) {
                            onUploadFile.onSuccess();
                        } else {
                            onUploadFile.onFailed(err);
                        }
                        // Runs after either callback, so the list shows the vault state whatever
                        // the result.
                        refresh(null);
                    }
                });
            }
        });
    }

    /**
     * Copies or moves the named files from sourcePath to targetPath. It signs in to the vault
     * side, checks for name collisions, asks before overwriting, transfers, and then reports on
     * the UI thread and refreshes. Early failures from the collision check are reported on the
     * background thread instead.
     */
    public void transferFiles(final String[] fileNames, final String sourcePath, final String targetPath, final Boolean copy, final Boolean overwrite, final OnTransferFiles onTransferFiles)
    {
        // The comparison ignores case. The same location as source and target fails at once on the
        // caller's thread, before any sign-in.
        if (targetPath.equalsIgnoreCase(sourcePath)) {
            onTransferFiles.onFailed(GkvFileSystem.CancelledByUser);
            return;
        }
        String msg;
        String vaultUri;
        final String localDir;
        // Picks the progress message, the vault to sign in to and the local side. A vault source
        // with a local target is a download. A vault target is either a move within the vault or
        // an upload. Two local paths sign in to the fixed default vault host. localDir stays null
        // when neither side is local.
        if (sourcePath.startsWith("gkv://") && !targetPath.startsWith("gkv://")) {
            msg = "Downloading...";
            vaultUri = sourcePath;
            localDir = targetPath;
        } else if (targetPath.startsWith("gkv://")) {
            if (sourcePath.startsWith("gkv://")) {
                msg = "Moving file...";
                localDir = null;
                vaultUri = targetPath;
            } else {
                msg = "Uploading...";
                vaultUri = targetPath;
                localDir = sourcePath;
            }
        } else {
            msg = "Just a moment...";
            vaultUri = "gkv://" + "DalriViaVault.com";
            localDir = null;
        }

        // Progress message shown while the transfer runs.
        //
        final String msg2 = msg;

        gk.vaultSignIn(vaultUri, new GkvFileSystem.OnVaultSignIn() {
            @Override
            public void onSuccess()
            {
                // Unlike refresh, this passes the context to backgroundTask.
                backgroundWork(new Runnable() {
                    @Override public void run() {

                        gk.gkv.updateProgressMessage(msg2);

                        int overwriteCnt = 0;
                        String overwriteName = null;

                        // Make sure there aren't any collisions
                        //
                        for (String s : fileNames) {
                            if ((targetPath + s).startsWith(sourcePath + s)) {
                                onTransferFiles.onFailed(GkvFileSystem.CancelledByUser);
                                return;
                            }
                            // A stat result of 0 means the target exists and counts as a
                            // collision. FileNotFound and PathNotFound count as free. Any other
                            // result aborts the transfer.
                            long ex = gk.gkv.stat(targetPath + "/" + s);

                            // Only the last colliding name is kept. The dialog names it only when
                            // the count is exactly 1.
                            if (ex == 0) {
                                overwriteCnt++;
                                overwriteName = s;
                            } else if (ex != GkvFileSystem.FileNotFound && ex != GkvFileSystem.PathNotFound) {
                                onTransferFiles.onFailed(ex);
                                return;
                            }
                        }

                        // The dialog is shown only when a collision was found and overwrite was
                        // not already allowed.
                        if (overwriteCnt > 0 && !overwrite) {
                            final int overwriteCnt2 = overwriteCnt;
                            final String overwriteName2 = overwriteName;

                            // Overwrite dialog
                            //
                            gk._ctx.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    DialogInterface.OnClickListener dialogClickListener =
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    if (which != DialogInterface.BUTTON_POSITIVE) {
                                                        onTransferFiles.onFailed(GkvFileSystem.CancelledByUser);
                                                        return;
                                                    }
                                                    // On "Overwrite", the whole method runs again with
                                                    // overwrite=true. Sign-in and the collision scan
                                                    // repeat, but this branch is skipped and the
                                                    // transfer goes ahead.
                                                    transferFiles(fileNames, sourcePath, targetPath, copy, true, onTransferFiles);
                                                }
                                            };

                                    // For example, one collision on "a.txt" gives "...a file named
                                    // 'a.txt'.", and three collisions give "...contains 3 of the
                                    // specified files.".
                                    String msg = overwriteCnt2 == 1 ?
                                            ("This location already contains a file named '" + overwriteName2 + "'.") :
                                            String.format(Locale.getDefault(), "This location already contains %d of the specified files.", overwriteCnt2);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(gk._ctx);
                                    builder.setTitle("File Already Exists");
                                    builder.setMessage(msg)
                                            .setPositiveButton("Overwrite", dialogClickListener)
                                            .setNegativeButton("Cancel", dialogClickListener).show();
                                }
                            });
                        } else {
                            for (String s : fileNames) {
                                Log.d("transferFiles", s + " " + sourcePath + " -> " + targetPath);
                            }

                            // A transfer out of the local folder always copies; the local file
                            // is removed afterwards unless a copy was requested.
                            //
                            Boolean copy2 = copy || (localDir != null && localDir.equals(sourcePath));

                            // For a move inside the vault, localDir is null, so copy2 equals copy
                            // and the vault itself does the move.
                            final long err = gk.gkv.transfer(fileNames, sourcePath + "/", targetPath + "/", overwrite, copy2);
                            Log.d("transferFiles", "result " + err);

                            // localDir is set for both uploads and downloads, so after a download
                            // the thumbnail comes from the file just written to the local target.
                            // The tile is always set at gkvUrl plus the name, the location this
                            // adapter lists.
                            if (err == 0 && localDir != null) {

                                // Set an updated thumbnail from the file that existed on the local device.
                                //
                                for (String fileName : fileNames) {
                                    String localPath = localDir + "/" + fileName;
                                    updateThumbnail(localPath, fileName);

                                    // Only an upload that was not a copy removes the local source,
                                    // and only after the transfer returned 0.
                                    if (!copy && localDir.equals(sourcePath)) {
                                        gk.gkv.remove(sourcePath + "/" + fileName, true);
                                    }
                                }
                            }

                            gk._ctx.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    if (err == 0) {
                                        onTransferFiles.onSuccess();
                                    } else {
                                        onTransferFiles.onFailed(err);
                                    }
                                    // Runs after either callback, so this adapter's list is
                                    // reloaded even when the transfer's target is elsewhere.
                                    refresh(null);
                                }
                            });
                        }
                    }
                });
            }

            //------------------------------------------------
            @Override
            public void onFailed(long err)
            {
                // Sign-in failure is passed on unchanged, and nothing is transferred.
                onTransferFiles.onFailed(err);
            }
        });
    }

    /**
     * Makes a tile image for one vault file from its local copy. It does nothing when the listed
     * item already has a non-empty tile or no thumbnail can be made. The image is set in the vault
     * even when no row has that name, and it is cached on the row only when setTileImage returns
     * 0. Both callers run it on a background thread.
     */
    private void updateThumbnail(final String localPath, String fileName)
    {
        final gkvItem child = getItemWithName(fileName);
        if (child != null && child.tileImage != null && child.tileImage.length > 0) {
            return;
        }
        byte[] thumbnail = BitmapUtils.generateThumbnail(localPath);
        if (thumbnail == null) {
            return;
        }

        Log.d("updateThumbnail", localPath + ", size=" + thumbnail.length);

        if (gk.gkv.setTileImage(gkvUrl + fileName, thumbnail) == 0) {
            if (child != null) {
                child.tileImage = thumbnail;
            }
        }
    }

    /**
     * Completion callbacks for transfers. onFailed receives the GkvFileSystem error code,
     * including CancelledByUser when the user declines.
     */
    public interface OnTransferFiles {
        void onSuccess();
        void onFailed(long err);
    }

    /**
     * Success-only callback that receives the local path of the downloaded file.
     */
    public interface OnDownloadFile {
        void onSuccess(String localPath);
    }

    //********************************************************************************
    public void rename(final gkvItem i)
    {
        // Renaming needs a location that can hold children and a non-empty list. Otherwise
        // NotSupported is reported.
        if (supportsChildren() && getCount() != 0) {
            GKSignIn.ShowPrompt(gk._ctx, "Rename this item", i.name, "File name",
                    new GKSignIn.OnPromptString() {
                        @Override
                        public void onDone(String newName) {

                            // If a user omitted the file type extension,
                            // add the existing file type extension by default.
                            // We'll give you an alert if you are making a major change to the file type.
                            //
                            if (!fileExtension(i.name).isEmpty() &&
                                    fileExtension(newName).isEmpty()) {
                                newName += "." + fileExtension(i.name);
                            }

                            // Equality ignores case, so a rename that changes only letter case
                            // does nothing.
                            if (newName.equalsIgnoreCase(i.name)) {
                                return;
                            }

                            // Checks for a clash against the loaded rows, ignoring case, so only
                            // names already listed are caught.
                            gkvItem safetyCheck = getItemWithName(newName);
                            if (safetyCheck != null) {
                                gk.gkv.ReportErr("complete rename", GkvFileSystem.AlreadyExists);
                                return;
                            }
                            // Only files get the extension-change warning. Others are renamed
                            // straight away.
                            if (i.type == gkvItem.FILE &&
                                    !fileExtension(i.name).equalsIgnoreCase(fileExtension(newName))) {

                                final String name = newName;
                                AlertDialog.Builder builder = new AlertDialog.Builder(gk._ctx);
                                builder.setTitle("File Extension is Changing")
                                        .setMessage("The new file name has a different type extension than before." +
                                                " If you change a file name extension, the file might become unusable.")
                                        .setPositiveButton("Change Extension", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                backgroundWork(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The result of renameItem is not checked. The list
                                                        // reloads either way.
                                                        gk.gkv.renameItem(pathToItem(i), name);
                                                        refresh(null);
                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .show();
                            } else {
                                final String name = newName;
                                backgroundWork(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        gk.gkv.renameItem(pathToItem(i), name);
                                        refresh(null);
                                    }
                                });
                            }
                        }
                    });
        } else {
            gk.gkv.ReportErr("complete rename", GkvFileSystem.NotSupported);
        }
    }

    /**
     * Overrides ArrayAdapter.remove, so the row is never dropped from the array directly. Each
     * choice acts on the vault and then reloads through refresh.
     */
    @Override public void remove(final gkvItem i)
    {
        // A non-empty size marks a file, which gets a single delete confirmation.
        if (!i.size().equals(""))
        {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(gk._ctx);
            builder.setTitle("Deleting file").setMessage("\"" + i.name + "\" will be permanently deleted from the vault. This action cannot be undone.");
            builder.setNegativeButton("Cancel", null).setPositiveButton("Delete",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            backgroundWork(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The list reloads only when ReportErr yields 0 for the remove
                                    // result.
                                    if (gk.gkv.ReportErr("delete file", gk.gkv.remove(pathToItem(i), true)) == 0) {
                                        refresh(null);
                                    }
                                }
                            });
                        }
                    }).show();
        }
        else
        {
            // Items with no size are listed entries that are not files. The user can either delete
            // the item or only give up their own access to it.
            AlertDialog.Builder builder = new AlertDialog.Builder(gk._ctx);
            builder.setTitle("Deleting item").setMessage("Deleting \"" + i.name + "\" from your list.");
            builder.setNeutralButton("Cancel", null).setPositiveButton("Permanently Delete",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            itemRemove(i, false);
                        }
                    }).setNegativeButton("Just Remove My Access", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    itemRemove(i, true);
                }
            }).show();
        }
    }

    public void newFolder()
    {
        // "New Folder" is the prompt's starting text. The folder is created directly under gkvUrl.
        GKSignIn.ShowPrompt(gk._ctx, "Choose a new folder name", "New Folder", "Folder Name",
                new GKSignIn.OnPromptString() {
                    @Override
                    public void onDone(final String name)
                    {
                        backgroundWork(new Runnable() {
                            @Override public void run()
                            {
                                String url = gkvUrl;
                                if (!url.endsWith("/")) {
                                    url += "/";
                                }
                                // The result of createFolder is not checked. The list reloads
                                // either way.
                                gk.gkv.createFolder(url + name);
                                refresh(null);
                            }
                        });
                    }
                });
    }

    public void createVault()
    {
        // The vault is created by name alone, not under gkvUrl, and the list reloads afterwards.
        GKSignIn.ShowPrompt(gk._ctx, "Enter a name for the new vault.", "New Vault", "Vault Name",
                new GKSignIn.OnPromptString() {
                    @Override
                    public void onDone(final String name)
                    {
                        backgroundWork(new Runnable() {
                            @Override public void run()
                            {
                                gk.gkv.createVault(name);
                                refresh(null);
                            }
                        });
                    }
                });
    }

    public void shareLink(gkvItem i)
    {
        // Direct link to your file.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, Uri.encode(Uri.parse(pathToItem(i)).toString(), ":/"));
        share.setType("text/plain");
        // The chooser opens only if some app can handle sending plain text. Otherwise nothing
        // happens.
        if (share.resolveActivity(gk._ctx.getPackageManager()) != null) {
            gk._ctx.startActivity(Intent.createChooser(share, "Share secure link"));
        }
    }

    /**
     * Unlike refresh and uploadFileNoUI, this passes the context to backgroundTask.
     */
    private void backgroundWork(Runnable runnable)
    {
        gk.gkv.backgroundTask(gk._ctx, runnable);
    }

    private void itemRemove(final gkvItem i, final boolean resignAccess)
    {
        backgroundWork(new Runnable() {
            @Override
            public void run() {
                // The item is removed by its id, not by path. resignAccess chooses between
                // dropping only this user's access and deleting the item.
                long err = gk.gkv.itemRemove(i.id, resignAccess);
                if (resignAccess) {
                    gk.gkv.ReportErr("remove access for '" + i.name + "'", err);
                } else {
                    gk.gkv.ReportErr("delete '" + i.name + "'", err);
                }
                // The list reloads only after a successful removal.
                if (err == 0) {
                    refresh(null);
                }
            }
        });
    }

    /**
     * Linear, case-insensitive scan of the loaded rows that returns the first match, or null.
     * Callers use it for rename clashes and for thumbnail lookups.
     */
    public gkvItem getItemWithName(String name) {
        for (int i = 0; i < getCount(); i++) {
            gkvItem aItem = getItem(i);
            if (aItem == null) {
                continue;
            }
            if (name.equalsIgnoreCase(aItem.name)) {
                return aItem;
            }
        }
        return null;
    }

    public String pathToItem(gkvItem item) {
        return gkvUrl + item.nameForPath();
    }

    public Boolean isRoot() {
        // Uses the same root test as the "No Vaults Found" check in refresh.
        return Uri.parse(gkvUrl).getPath().length() <= 1;
    }

    public String pathToParent() {
        List<String> pList = Uri.parse(gkvUrl).getPathSegments();
        String parent = "gkv://" + "DalriViaVault.com";

        for (int i = 0; i < pList.size()-1; ++i) {
            parent += "/" + pList.get(i);
        }
        return parent;
    }

    private String cacheFolderPath()
    {
        if (gkvUrl.isEmpty() || !gkvUrl.startsWith("gkv://")) {
            return gk.gkv.gkvCacheFolder();
        }
        String pFix = gk.gkv.gkvCacheFolder() + gkvUrl.substring(6);
        if (!pFix.endsWith("/")) {
            pFix += "/";
        }
        File dir = new File(pFix);
        if (!dir.exists()) {
            // If the mirrored folder cannot be created, files go to the cache root instead.
            if (!dir.mkdirs()) {
                pFix = gk.gkv.gkvCacheFolder();
            }
        }
        return pFix;
    }

    /**
     * Public so callers can replace it. If it is set to null, refresh skips the sort.
     */
    public Comparator<gkvItem> comparator;

    public static String fileExtension(String filePath)
    {
        // Returns the text after the last dot. For example, "a.tar.gz" gives "gz" and "noext"
        // gives "". split drops trailing empty strings, so "name." gives "" and ".hidden" gives
        // "hidden".
        String[] pieces = filePath.split("\\.");
        if (pieces.length < 2) {
            return "";
        }
        return pieces[pieces.length - 1];
    }

    /**
     * Builds a random file name for the given extension. The prefix comes from the MIME type Java
     * guesses for the extension, for example "jpg" gives "IMG_" plus six digits plus ".jpg". An
     * empty extension gives a name with no dot.
     */
    public static String defaultName(String ext) {
        ext = ext.toLowerCase();
        String file = "file://file." + ext;
        String prefix = "FILE_";

        String type = URLConnection.guessContentTypeFromName(file);
        if (type != null) {
            if (type.startsWith("image/")) {
                prefix = "IMG_";
            } else if (type.startsWith("video/")) {
                prefix = "MOV_";
            } else if (type.startsWith("text/plain")) {
                prefix = "TXT_";
            }
        }
        for (int i = 0; i < 6; i++)
        {
            // Math.random()*9 truncates to a digit from 0 to 8, so the digit 9 never appears.
            int r = (int)(java.lang.Math.random() * 9);
            prefix += r;
        }
        if (ext.length() > 0) {
            prefix += "." + ext;
        }
        return prefix;
    }

    /**
     * Copies a file, or a whole folder tree recursively, creating missing folders first. It throws
     * IOException when a folder cannot be created. An existing target file is truncated and
     * replaced.
     */
    public static void copyFileOrDir(File source, File target) throws IOException
    {
        boolean mkdirs;

        if (source.isDirectory()) {
            if (!target.exists()) {
                mkdirs = target.mkdirs();
                if (!mkdirs) {
                    throw new IOException("Cannot create dir " + target.getAbsolutePath());
                }
            }
            String[] children = source.list();
            for (String child : children) {
                File src = new File(source, child);
                File dst = new File(target, child);
                copyFileOrDir(src, dst);
            }
        } else {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                mkdirs = parent.mkdirs();
                if (!mkdirs) {
                    throw new IOException("Cannot create dir " + parent.getAbsolutePath());
                }
            }

            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read reports the end of the stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    private void chooseIcon(ImageView icon, gkvItem item)
    {
        // Clears any tint left by a recycled row that showed a mono icon. Without this, thumbnails
        // and app icons would come out tinted.
        icon.setColorFilter(null);
        Bitmap bm = item.tileImage();
        if (bm != null) {
            icon.setBackgroundColor(Color.WHITE);
            // A thumbnail is sized to its own aspect ratio. Every other icon uses a 64 by 64
            // square.
            setThumbnailSize(bm.getWidth(), bm.getHeight(), icon);
            icon.setImageBitmap(bm);
            return;
        }
        icon.setBackgroundColor(Color.TRANSPARENT);
        setThumbnailSize(64.0f, 64.0f, icon);

        if (item.type == gkvItem.VAULT) {
            if (item.shared) {
                icon.setImageResource(R.drawable.dalrivia_vault_shared);
            } else {
                icon.setImageResource(R.drawable.dalrivia_vault);
            }
        } else if (item.type == gkvItem.SHARED_VAULTS) {
            icon.setImageResource(R.drawable.dalrivia_shared);
        } else if (item.type == gkvItem.SOFT_GROUP || item.type == gkvItem.TOKEN_GROUP) {
            icon.setImageResource(R.drawable.dalrivia_group);
        } else {
            // Plain files and folders use the icon of the app that would open them, and fall back
            // to the tinted mono icon when there is none.
            Drawable appIcon = getDefaultAppIcon(item);
            if (appIcon != null) {
                icon.setImageDrawable(appIcon);
            } else {
                icon.setColorFilter(ContextCompat.getColor(gk._ctx, R.color.mono_icon));
                icon.setImageResource(item.getMonoIcon());
            }
        }
    }

    /**
     * Scales the longer side to 64 dp in pixels and keeps the aspect ratio. For example, at
     * density 2, a 200 by 100 image gets maxSide 128, so the result is 128 wide and 100/(200/128)
     * = 64 high. The parent is given LinearLayout parameters.
     */
    private void setThumbnailSize(float width, float height, ImageView img)
    {
        float pixelScale = gk._ctx.getResources().getDisplayMetrics().density;
        float maxSide = 64 * pixelScale;
        float targetWidth;
        float targetHeight;

        if (width > height) {
            targetWidth = maxSide;
            targetHeight = height / (width / targetWidth);
        } else if (height > width) {
            targetHeight = maxSide;
            targetWidth = width / (height / targetHeight);
        } else {
            targetHeight = maxSide;
            targetWidth = maxSide;
        }
        img.setLayoutParams(new LinearLayout.LayoutParams((int)targetWidth, (int)targetHeight));
    }

    /**
     * Guesses a MIME type from the item's name and asks the package manager for the default
     * activity that views that type. It returns that activity's icon, or null when there is no
     * type or no handler.
     */
    private Drawable getDefaultAppIcon(gkvItem item) {
        String myFileUri = "file://" + item.name;
        String mimetype = URLConnection.guessContentTypeFromName(myFileUri);
        if (mimetype == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(mimetype);
        PackageManager pm = gk._ctx.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            return null;
        }
        return info.loadIcon(pm);
    }
}
