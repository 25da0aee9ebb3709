/*
 * STAND-IN for the native engine "native-lib" (GkvFileSystem's native methods), which this
 * repository does not hold. A Robolectric shadow, listed in robolectric.properties: Robolectric
 * routes each native method of GkvFileSystem here. Only the members that the Java code calls.
 *
 * Soft tokens are kept as files in the home folder (setHomeFolder): gkv/tokens/<ID>.properties
 * (description, host, PIN digest, session counter) and gkv/current (the current id).
 * The hardware token "FF-FF-FF-FF-FF" is present while gkv.usbTokens or gkv.nfcCard holds a
 * token; its PIN is the setting gkv.hardwarePin (default 1234).
 * Vaults gkv://DalriViaVault.com/<vault id>/<folder…>/<file> live in a local folder: the setting
 * gkv.vaultFolder, by default <app files>/gkv-vaults. Each vault is a folder with a .vault file
 * (its name); tile images are kept in .tiles/ beside the files.
 */
package com.dalrivia.goldkeygui;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

@Implements(value = GkvFileSystem.class, isInAndroidSdk = false)
public class ShadowGkvFileSystem {
    static final String HARDWARE_ID = "FF-FF-FF-FF-FF";
    static final String DEFAULT_HOST = "portal-host.example";
    static final String VAULT_HOST = "DalriViaVault.com";

    @RealObject
    GkvFileSystem real;

    private File home;
    private boolean connected;

    @Implementation
    protected void init() {
        connected = false;
    }

    @Implementation
    protected void setHomeFolder(String folderPath) {
        home = new File(folderPath, "gkv");
    }

    // ================================ tokens ================================
    private File tokenFolder() {
        return new File(home, "tokens");
    }

    private File tokenFile(String id) {
        return new File(tokenFolder(), dashed(id) + ".properties");
    }

    /** The server sends ids without dashes: "123456789A" is "12-34-56-78-9A". */
    static String dashed(String id) {
        String hex = id.replace("-", "").toUpperCase(Locale.US);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                out.append('-');
            }
            out.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return out.toString();
    }

    private Properties load(File f) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        return p;
    }

    private void store(File f, Properties p) {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String digest(String id, String pin) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((dashed(id) + ":" + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private GkvFileSystem.kvSoftToken token(String id, Properties p) {
        GkvFileSystem.kvSoftToken t = real.new kvSoftToken();
        t.id = id;
        t.desc = p.getProperty("desc");
        t.sessionCnt = Integer.parseInt(p.getProperty("cnt", "0"));
        return t;
    }

    private GkvFileSystem.kvSoftToken hardwareToken() {
        GkvFileSystem.kvSoftToken t = real.new kvSoftToken();
        t.id = HARDWARE_ID;
        t.desc = "Hardware Token";
        return t;
    }

    private String currentId() {
        File f = new File(home, "current");
        if (f.exists()) {
            try {
                String id = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
                if (id.equals(HARDWARE_ID) || tokenFile(id).exists()) {
                    return id;
                }
            } catch (IOException e) {
                return null;
            }
        }
        GkvFileSystem.kvSoftToken[] all = softTokens();
        return all.length > 0 ? all[0].id : null;
    }

    private void setCurrentId(String id) {
        home.mkdirs();
        try {
            Files.write(new File(home, "current").toPath(), id.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private GkvFileSystem.kvSoftToken[] softTokens() {
        List<GkvFileSystem.kvSoftToken> list = new ArrayList<>();
        String[] names = tokenFolder().list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                Properties p = load(new File(tokenFolder(), name));
                if (p != null) {
                    list.add(token(name.replace(".properties", ""), p));
                }
            }
        }
        return list.toArray(new GkvFileSystem.kvSoftToken[0]);
    }

    @Implementation
    protected GkvFileSystem.kvSoftToken currentSoftToken() {
        String id = currentId();
        if (id == null) {
            return null;
        }
        if (id.equals(HARDWARE_ID)) {
            return hardwareToken();
        }
        return token(id, load(tokenFile(id)));
    }

    @Implementation
    protected GkvFileSystem.kvSoftToken currentSoftToken2() {
        return currentSoftToken();
    }

    @Implementation
    protected GkvFileSystem.kvSoftToken[] SoftTokenList() {
        List<GkvFileSystem.kvSoftToken> list = new ArrayList<>(Arrays.asList(softTokens()));
        if (new File(home, "hardware").exists()) {
            list.add(hardwareToken());
        }
        return list.toArray(new GkvFileSystem.kvSoftToken[0]);
    }

    @Implementation
    protected boolean currentIsHardware() {
        return HARDWARE_ID.equals(currentId());
    }

    @Implementation
    protected String currentHost() {
        String id = currentId();
        if (id == null || id.equals(HARDWARE_ID)) {
            return DEFAULT_HOST;
        }
        return load(tokenFile(id)).getProperty("host", DEFAULT_HOST);
    }

    @Implementation
    protected void setCurrentToHardware() {
        home.mkdirs();
        try {
            new File(home, "hardware").createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        setCurrentId(HARDWARE_ID);
    }

    @Implementation
    protected void setCurrentSoftToken(String id) {
        setCurrentId(dashed(id));
    }

    /** Called as (id, counter, description, PIN, isReset); a reset re-keys an existing token. */
    @Implementation
    protected long SoftTokenCreate(String id, long cnt, String desc, String pin, boolean isReset) {
        if (id == null || pin == null || pin.isEmpty() || id.replace("-", "").length() != 10) {
            return GkvFileSystem.InvalidParameter;
        }
        File f = tokenFile(id);
        Properties p = f.exists() ? load(f) : new Properties();
        if (!f.exists()) {
            p.setProperty("host", DEFAULT_HOST);
        }
        p.setProperty("desc", desc);
        p.setProperty("pin", digest(id, pin));
        p.setProperty("cnt", String.valueOf(cnt));
        store(f, p);
        return GkvFileSystem.Success;
    }

    @Implementation
    protected long SoftTokenChange(String id, String curPin, String newPin) {
        File f = tokenFile(id);
        if (!f.exists()) {
            return GkvFileSystem.FileNotFound;
        }
        Properties p = load(f);
        if (!digest(id, curPin).equals(p.getProperty("pin"))) {
            return GkvFileSystem.AccessDenied;
        }
        if (newPin.isEmpty()) {
            return GkvFileSystem.InvalidParameter;
        }
        p.setProperty("pin", digest(id, newPin));
        store(f, p);
        return GkvFileSystem.Success;
    }

    @Implementation
    protected long SoftTokenDelete(String id) {
        boolean wasCurrent = dashed(id).equals(currentId());
        if (!tokenFile(id).delete()) {
            return GkvFileSystem.FileNotFound;
        }
        connected &= !wasCurrent;
        return GkvFileSystem.Success;
    }

    @Implementation
    protected int SoftTokenGetPinHint(String pin) {
        int hint = 0;
        for (char c : pin.toCharArray()) {
            hint = (hint * 31 + c) % 97;
        }
        return hint;
    }

    /** Called as (PIN, portal session). */
    @Implementation
    protected long useToken(String pin, String portalSession) {
        String id = currentId();
        if (id == null) {
            return GkvFileSystem.FileNotFound;
        }
        if (id.equals(HARDWARE_ID)) {
            if (real.usbTokens.isEmpty() && real.nfcCard == null) {
                return GkvFileSystem.FileNotFound;
            }
            if (!pin.equals(System.getProperty("gkv.hardwarePin", "1234"))) {
                return GkvFileSystem.AccessDenied;
            }
        } else {
            Properties p = load(tokenFile(id));
            if (!digest(id, pin).equals(p.getProperty("pin"))) {
                return GkvFileSystem.AccessDenied;
            }
            p.setProperty("cnt", String.valueOf(Long.parseLong(p.getProperty("cnt", "0")) + 1));
            store(tokenFile(id), p);
        }
        connected = true;
        return GkvFileSystem.Success;
    }

    @Implementation
    protected long alreadyConnected(String url) {
        if (!url.startsWith("gkv://")) {
            return GkvFileSystem.InvalidParameter;
        }
        return connected ? GkvFileSystem.Success : GkvFileSystem.NotConnected;
    }

    @Implementation
    protected long ReportErr(String what, long err) {
        if (err != GkvFileSystem.Success) {
            real.MessageBox("Unable to " + what + ": " + errorText(err) + " (" + err + ")");
        }
        return err;
    }

    static String errorText(long err) {
        if (err == GkvFileSystem.AccessDenied) return "access denied, check your PIN";
        if (err == GkvFileSystem.FileNotFound) return "not found";
        if (err == GkvFileSystem.PathNotFound) return "path not found";
        if (err == GkvFileSystem.AlreadyExists) return "an item with that name already exists";
        if (err == GkvFileSystem.NotSupported) return "not supported here";
        if (err == GkvFileSystem.NotConnected) return "not signed in";
        if (err == GkvFileSystem.InvalidParameter) return "invalid parameter";
        if (err == GkvFileSystem.CancelledByUser) return "cancelled";
        return "error";
    }

    // ================================ vault ================================
    static File vaultRoot() {
        String folder = System.getProperty("gkv.vaultFolder");
        File root = folder != null ? new File(folder) : new File(RuntimeEnvironment.getApplication().getFilesDir(), "gkv-vaults");
        root.mkdirs();
        return root;
    }

    /** A gkv URL maps into the vault folder; anything else is a local path. */
    static File localFile(String path) {
        if (!path.startsWith("gkv://")) {
            return new File(path);
        }
        File f = vaultRoot();
        for (String segment : Uri.parse(path).getPathSegments()) {
            f = new File(f, segment);
        }
        return f;
    }

    static boolean isVaultRoot(File f) {
        return f.getAbsoluteFile().equals(vaultRoot().getAbsoluteFile());
    }

    static String vaultName(File vault) {
        try {
            return new String(Files.readAllBytes(new File(vault, ".vault").toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return vault.getName();
        }
    }

    private static long missing(File f) {
        return f.getParentFile() != null && f.getParentFile().isDirectory() ? GkvFileSystem.FileNotFound : GkvFileSystem.PathNotFound;
    }

    @Implementation
    protected long stat(String path) {
        File f = localFile(path);
        return f.exists() ? GkvFileSystem.Success : missing(f);
    }

    /** Called as (names, source folder, target folder, overwrite, copy). */
    @Implementation
    protected long transfer(String[] names, String fromDir, String toDir, boolean overwrite, boolean copy) {
        File from = localFile(fromDir);
        File to = localFile(toDir);
        if (!to.isDirectory()) {
            return missing(to);
        }
        long total = 0;
        for (String name : names) {
            File src = new File(from, name);
            if (!src.exists()) {
                return missing(src);
            }
            if (new File(to, name).exists() && !overwrite) {
                return GkvFileSystem.AlreadyExists;
            }
            total += sizeOf(src);
        }
        long[] done = {0, Math.max(total, 1)};
        for (String name : names) {
            File src = new File(from, name);
            File dst = new File(to, name);
            long err = copyTree(src, dst, done);
            if (err != GkvFileSystem.Success) {
                return err;
            }
            copyTile(src, dst);
            if (!copy) {
                deleteTree(src);
            }
        }
        return GkvFileSystem.Success;
    }

    private static long sizeOf(File f) {
        long size = f.length();
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                size += sizeOf(c);
            }
        }
        return size;
    }

    private long copyTree(File src, File dst, long[] done) {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File c : src.listFiles()) {
                long err = copyTree(c, new File(dst, c.getName()), done);
                if (err != GkvFileSystem.Success) {
                    return err;
                }
            }
            return GkvFileSystem.Success;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done[0] += n;
                real.updateProgressValue((int) (done[0] * 100 / done[1]));
                if (!real.keepGoing()) {
                    out.close();
                    dst.delete();
                    return GkvFileSystem.CancelledByUser;
                }
            }
        } catch (IOException e) {
            return GkvFileSystem.GenFailure;
        }
        return GkvFileSystem.Success;
    }

    private static File tileOf(File f) {
        return new File(new File(f.getParentFile(), ".tiles"), f.getName());
    }

    private static void copyTile(File src, File dst) {
        File tile = tileOf(src);
        if (tile.exists()) {
            try {
                tileOf(dst).getParentFile().mkdirs();
                Files.copy(tile.toPath(), tileOf(dst).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // a missing tile only shows the file's icon instead
            }
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
        tileOf(f).delete();
    }

    @Implementation
    protected long remove(String path, boolean fromFilesystem) {
        File f = localFile(path);
        if (!f.exists()) {
            return missing(f);
        }
        deleteTree(f);
        return GkvFileSystem.Success;
    }

    /**
     * Deletes a vault or a folder by its id (ShadowGkvItemAdapter), or only gives up this user's
     * access to a vault (it leaves the list).
     */
    @Implementation
    protected long itemRemove(String id, boolean resignAccess) {
        File item = new File(vaultRoot(), id);
        if (!item.isDirectory()) {
            return GkvFileSystem.FileNotFound;
        }
        if (resignAccess) {
            return isVaultRoot(item.getParentFile()) && item.renameTo(new File(vaultRoot(), ".resigned-" + id)) ? GkvFileSystem.Success : GkvFileSystem.AccessDenied;
        }
        deleteTree(item);
        return GkvFileSystem.Success;
    }

    @Implementation
    protected void renameItem(String oldPath, String newName) {
        File f = localFile(oldPath);
        if (f.getParentFile() != null && isVaultRoot(f.getParentFile())) {
            writeVaultName(f, newName);
            return;
        }
        File renamed = new File(f.getParentFile(), newName);
        if (f.renameTo(renamed) && tileOf(f).exists()) {
            tileOf(f).renameTo(tileOf(renamed));
        }
    }

    @Implementation
    protected void createFolder(String folderPath) {
        localFile(folderPath).mkdirs();
    }

    @Implementation
    protected void createVault(String name) {
        File vault = new File(vaultRoot(), UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US));
        vault.mkdirs();
        writeVaultName(vault, name);
    }

    private static void writeVaultName(File vault, String name) {
        try {
            Files.write(new File(vault, ".vault").toPath(), name.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected long setTileImage(String url, byte[] data) {
        File f = localFile(url);
        if (!f.exists()) {
            return missing(f);
        }
        try {
            tileOf(f).getParentFile().mkdirs();
            Files.write(tileOf(f).toPath(), data);
        } catch (IOException e) {
            return GkvFileSystem.GenFailure;
        }
        return GkvFileSystem.Success;
    }

    static byte[] tileImage(File f) {
        try {
            return tileOf(f).exists() ? Files.readAllBytes(tileOf(f).toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
