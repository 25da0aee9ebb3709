/*
 * STAND-IN for the native engine "native-lib": gkvItemAdapter's native readGkvChildren, as a
 * Robolectric shadow (robolectric.properties). Lists a folder of the vault storage that
 * ShadowGkvFileSystem keeps: at the root the vaults, below them folders and files.
 */
package com.dalrivia.goldkeygui;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArrayAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(value = gkvItemAdapter.class, isInAndroidSdk = false)
public class ShadowGkvItemAdapter extends ShadowArrayAdapter<gkvItem> {
    @RealObject
    gkvItemAdapter real;

    /** Fills the adapter's newChildren; 2 when the vault is not found, 3 when the folder is not. */
    @Implementation
    protected long readGkvChildren(String path) {
        File folder = ShadowGkvFileSystem.localFile(path);
        boolean root = ShadowGkvFileSystem.isVaultRoot(folder);
        if (!folder.isDirectory()) {
            return folder.getParentFile() != null && ShadowGkvFileSystem.isVaultRoot(folder.getParentFile())
                    ? GkvFileSystem.FileNotFound : GkvFileSystem.PathNotFound;
        }
        List<gkvItem> children = new ArrayList<>();
        for (File f : folder.listFiles()) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            gkvItem item = new gkvItem();
            // The id, as the engine finds the item again: its path below the vault storage.
            item.id = ShadowGkvFileSystem.vaultRoot().getAbsoluteFile().toPath().relativize(f.getAbsoluteFile().toPath()).toString();
            item.modTime = f.lastModified() / 1000;
            if (root) {
                item.type = gkvItem.VAULT;
                item.name = ShadowGkvFileSystem.vaultName(f);
            } else {
                item.name = f.getName();
                item.type = f.isDirectory() ? gkvItem.FOLDER : gkvItem.FILE;
                item.size = f.isDirectory() ? 0 : f.length();
                item.tileImage = ShadowGkvFileSystem.tileImage(f);
            }
            children.add(item);
        }
        ReflectionHelpers.setField(real, "newChildren", children.toArray(new gkvItem[0]));
        return GkvFileSystem.Success;
    }
}
