/*
 * Models one entry in a browsable tree of vaults, shares, groups, tokens, policies, folders and
 * files, and turns its raw fields into display values. The integer type code drives most
 * behaviour: whether the entry can hold children or take part in drag and drop, its descriptive
 * label, which field forms its path segment, and its icon. Size, modification time and tile image
 * are kept raw and converted on each call. Extension parsing comes from
 * gkvItemAdapter.fileExtension, which both nameWithoutExt and getMonoIcon rely on.
 */
package com.dalrivia.goldkeygui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class gkvItem {
    /**
     * Keys are matched against the lowercased extension, so entries must be lowercase; any
     * extension not listed here falls back to the generic file icon in getMonoIcon.
     */
    private static final Map fileIconMap = new HashMap<String, Integer>(){{
        put("gif", R.drawable.ic_file_image);     // images
        put("jpg", R.drawable.ic_file_image);
        put("jpe", R.drawable.ic_file_image);
        put("png", R.drawable.ic_file_image);
        put("bmp", R.drawable.ic_file_image);
        put("ico", R.drawable.ic_file_image);
        put("icns", R.drawable.ic_file_image);
        put("heif", R.drawable.ic_file_image);
        put("tiff", R.drawable.ic_file_image);
        put("exr", R.drawable.ic_file_image);
        put("pdf", R.drawable.ic_file_pdf);       // pdf
        put("py", R.drawable.ic_file_text);       // text files
        put("plist", R.drawable.ic_file_text);
        put("c", R.drawable.ic_file_text);
        put("cpp", R.drawable.ic_file_text);
        put("h", R.drawable.ic_file_text);
        put("entitlements", R.drawable.ic_file_text);
        put("net", R.drawable.ic_file_text);
        put("rtf", R.drawable.ic_file_text);
        put("txt", R.drawable.ic_file_text);
        put("html", R.drawable.ic_file_text);
        put("js", R.drawable.ic_file_text);
        put("php", R.drawable.ic_file_text);
        put("vsd", R.drawable.ic_file_text);
        put("doc", R.drawable.ic_file_text);      // microsoft docs
        put("docx", R.drawable.ic_file_text);
        put("xlt", R.drawable.ic_file_text);
        put("xls", R.drawable.ic_file_text);
        put("xlsx", R.drawable.ic_file_text);
        put("ppt", R.drawable.ic_file_text);
        put("pptx", R.drawable.ic_file_text);
        put("pptm", R.drawable.ic_file_text);
        put("pub", R.drawable.ic_file_text);
        put("vsd", R.drawable.ic_file_text);
        put("vss", R.drawable.ic_file_text);
        put("vst", R.drawable.ic_file_text);
        put("vdx", R.drawable.ic_file_text);
        put("vsx", R.drawable.ic_file_text);
        put("vtx", R.drawable.ic_file_text);
        put("ppt", R.drawable.ic_file_text);
        put("numbers", R.drawable.ic_file_text);  // apple software
        put("pages", R.drawable.ic_file_text);
        put("key", R.drawable.ic_file_text);
        put("wav", R.drawable.ic_file_music);     // sound files
        put("mp3", R.drawable.ic_file_music);
        put("aav", R.drawable.ic_file_music);
        put("ram", R.drawable.ic_file_music);
        put("m4r", R.drawable.ic_file_music);
        put("wma", R.drawable.ic_file_music);
        put("midi", R.drawable.ic_file_music);
        put("asx", R.drawable.ic_file_film);      // video files
        put("asf", R.drawable.ic_file_film);
        put("rm", R.drawable.ic_file_film);
        put("mpg", R.drawable.ic_file_film);
        put("mov", R.drawable.ic_file_film);
        put("wmv", R.drawable.ic_file_film);
        put("mp4", R.drawable.ic_file_film);
        put("avi", R.drawable.ic_file_film);
        put("webm", R.drawable.ic_file_film);
    }};

    /**
     * Codes stored in type; any value outside 1 to 10 makes type() return "NA" and is treated as a
     * container by supportsChildren.
     */
    static public final int
            ROOT_PATH = 1,
            VAULT = 2,
            SHARED_VAULTS = 3,
            SHARE = 4,
            SOFT_GROUP = 5,
            TOKEN_GROUP = 6,
            USB_TOKEN = 7,
            POLICY = 8,
            FOLDER = 9,
            FILE = 10;

    public String id;
    public String name;
    public int type;
    public long size;
    /**
     * Seconds since the epoch, since modTime() multiplies by 1000 before building a Date; zero or
     * negative means no date is shown.
     */
    public long modTime;
    public boolean shared;

    /**
     * Encoded image bytes decoded by tileImage(); null means the entry has no tile.
     */
    public byte[] tileImage;

    /**
     * Only FILE entries are leaves; every other code, including unknown ones, reports that it can
     * contain children.
     */
    public Boolean supportsChildren() {
        if(this.type == gkvItem.FILE) {
            return false;
        }
        return true;
    }

    public Boolean supportsFileDrop() {
        return (this.type == FOLDER || this.type == VAULT || this.type == SHARE);
    }

    public Boolean supportsFileDrag() {
        return (this.type == FOLDER || this.type == FILE);
    }

    public String type() {
        switch (this.type) {
            case ROOT_PATH:
                return "NA";
            case VAULT:
                return "Encrypted Vault";
            case SHARED_VAULTS:
                return "Vaults you share with other people";
            case SHARE:
                return "Unencrypted Share";
            case SOFT_GROUP:
                return "DalriVia Group";
            case TOKEN_GROUP:
                return "Token Group";
            case USB_TOKEN:
                return "USB Token";
            case POLICY:
                return "Management Policy";
            case FOLDER:
                return "Folder";
            case FILE:
                return "File";
            default:
                return "NA";
        }
    }

    /**
     * Folders and files are addressed by their display name, while vaults, shares, groups and
     * other containers use their id as the path segment.
     */
    public String nameForPath() {
        if (this.type == FOLDER || this.type == FILE) {
            return this.name;
        } else {
            return this.id;
        }
    }

    public Bitmap tileImage() {
        if (tileImage == null) {
            return null;
        }

        // Decodes again on every call, so frequent redraws repeat the work; decodeByteArray
        // returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(this.tileImage, 0, tileImage.length);
    }

    public String modTime() {
        if (this.modTime > 0) {
            // Seconds are scaled to milliseconds for Date; the formatter uses the device's default
            // locale and time zone.
            Date date = new Date(this.modTime * 1000);
            SimpleDateFormat formatted = new SimpleDateFormat("MMM dd, yyyy");
            return formatted.format(date);
        } else {
            return "";
        }
    }

    public String nameWithoutExt() {
        String ext = gkvItemAdapter.fileExtension(this.name);
        if (ext.length() > 0) {
            // Removes the extension and the dot before it: "report.pdf" with ext "pdf" gives 10 -
            // 3 - 1 = 6 characters, "report".
            return this.name.substring(0, this.name.length() - ext.length() - 1);
        } else {
            return this.name;
        }
    }

    public String size() {

        // Entries other than files show no size at all.
        if (this.type != FILE) {
            return "";
        }

        if (this.size <= 0) {
            return "0 KB";
        }

        // Units are binary (1024). For 1,572,864 bytes, os_tb and os_gb are below 1 while os_mb is
        // 1.5, so the result is "1.5 MB"; the "0.#" pattern keeps at most one decimal.
        double os_kb = this.size / 1024.0;
        double os_mb = this.size / 1024.0 / 1024;
        double os_gb = this.size / 1024.0 / 1024 / 1024;
        double os_tb = this.size / 1024.0 / 1024 / 1024 / 1024;
        DecimalFormat df = new DecimalFormat("0.#");

        // Each test is strictly greater than 1, so exactly 1024 bytes gives os_kb = 1.0 and falls
        // through to "1 KB"; every size from 1 to 1024 bytes reports "1 KB", and exactly 1 MB
        // reports "1024 KB".
        if (os_tb > 1) {
            return df.format(os_tb).concat(" TB");
        }
        if (os_gb > 1) {
            return df.format(os_gb).concat(" GB");
        }
        if (os_mb > 1) {
            return df.format(os_mb).concat(" MB");
        }
        if (os_kb > 1) {
            return df.format(os_kb).concat(" KB");
        }

        return "1 KB";
    }

    public int getMonoIcon() {

        // Folders are checked first; other non-file types fall through to the extension lookup on
        // their name and usually land on the generic icon.
        if (this.type == FOLDER) {
            return R.drawable.ic_folder;
        }

        // Lowercasing lets "PHOTO.JPG" match the "jpg" key and get the image icon.
        String ext = gkvItemAdapter.fileExtension(this.name).toLowerCase();

        if (fileIconMap.containsKey(ext)) {
            return (Integer) fileIconMap.get(ext);
        }

        return R.drawable.ic_file;
    }

}
