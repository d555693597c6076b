package com.mitarix.audiotagger.util;

import android.content.Context;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.mitarix.audiotagger.MitarixApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import timber.log.Timber;

public class FileUtil {

    private final Context context;

    public FileUtil(Context context) {
        this.context = context;
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    public static boolean isFileWritable(File file) {
        return file.canWrite();
    }

    /**
     * Writes the bitmap to filePath, creating its folder when needed.
     */
    public void saveBitmapToThumbs(Context context, String filePath, Bitmap bitmap) {
        saveBitmapToFile(filePath, bitmap);
    }

    public void saveBitmapToFile(String path, Bitmap bitmap) {
        File file = new File(path);
        File folder = file.getParentFile();
        if (folder != null) folder.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Byte copy of src to dst; false on any failure.
     */
    public static boolean copyToInternalStorage(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Writes the internal copy back over the external file: directly when it is writable, else
     * through a storage tree the user granted (persisted SAF permission) that holds the file.
     */
    public static boolean copyToExternalStorage(String externalPath, String internalPath, Context context) {
        if (isFileWritable(new File(externalPath))) {
            return copyToInternalStorage(internalPath, externalPath);
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (!permission.isWritePermission()) continue;
            Uri treeUri = permission.getUri();
            try {
                // A tree document id is "<volume>:<folder inside the volume>".
                String treeId = DocumentsContract.getTreeDocumentId(treeUri);
                int colon = treeId.indexOf(':');
                String volume = treeId.substring(0, colon);
                String treeFolder = treeId.substring(colon + 1);
                String root = volume.equals("primary")
                        ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume;
                if (!externalPath.startsWith(root + "/")) continue;
                String relative = externalPath.substring(root.length() + 1);
                if (!treeFolder.isEmpty() && !relative.startsWith(treeFolder + "/")) continue;
                Uri document = DocumentsContract.buildDocumentUriUsingTree(treeUri, volume + ":" + relative);
                try (InputStream in = new FileInputStream(internalPath);
                     OutputStream out = context.getContentResolver().openOutputStream(document, "wt")) {
                    copy(in, out);
                    return true;
                }
            } catch (Exception e) {
                Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
            }
        }
        return false;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    /**
     * Deletes the files in the folder; the folder itself stays.
     */
    public void deleteFolderFiles(String folderPath) {
        File[] files = new File(folderPath).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    /**
     * The parent folder of the path.
     */
    public String getFolder(String path) {
        String folder = new File(path).getParent();
        return folder == null ? "" : folder;
    }

    /**
     * Deletes the audio file. Files the app does not own cannot be deleted directly from API 30
     * on; those are deleted through MediaStore (the caller has the user's write grant).
     */
    public boolean deleteFile(String path) {
        if (new File(path).delete()) return true;
        try {
            return context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + " = ?", new String[]{path}) > 0;
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Bytes as megabytes with two decimals, e.g. "4.12".
     */
    public static String showRoundedFileSizeInMB(long bytes) {
        return String.format(Locale.US, "%.2f", bytes / (1024.0 * 1024.0));
    }

    /**
     * True when the device reports a second (removable) storage volume.
     */
    public static boolean isExternalStorageExist() {
        File[] dirs = ContextCompat.getExternalFilesDirs(MitarixApp.appContext, null);
        return dirs.length > 1 && dirs[1] != null;
    }
}
