package cn.quaravio.silk.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.Stringutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the modules: download, copy/move, delete, zip extraction, hashes and URIs.
 */
public class FileOperator {
    private static final String TAG = "FileOperator";
    private static final int BUFFER_SIZE = 8192;

    /**
     * Deletes a file, or a directory with everything in it. A missing file is left alone.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        if (!file.delete()) {
            AppLog.LOG_W(TAG, "deleteFile failed : " + file.getAbsolutePath());
        }
    }

    /**
     * Deletes the files of the list that were last changed more than time ms ago.
     */
    public static void deleteFileByTime(List<File> files, long time) {
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (now - file.lastModified() > time) {
                deleteFile(file);
            }
        }
    }

    public static boolean createDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Downloads url into saveDir under the url's last path segment, replacing a file of that
     * name. Returns that name; a failed download throws (with the HTTP code when the server
     * answered one) and leaves nothing behind.
     */
    public static String downloadFile(String url, String saveDir) throws IOException {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        File file = new File(saveDir, fileName);
        HttpURLConnection connection = null;
        try {
            createDir(saveDir);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(60 * 1000);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return fileName;
        } catch (Exception e) {
            AppLog.LOG_E(TAG, "downloadFile " + url + " e -> " + e.toString());
            file.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The file's MD5 as 32 lowercase hex digits.
     */
    public static String getMd5FromFile(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        return Stringutils.byte2Hex(digest.digest()).toLowerCase(Locale.US);
    }

    /**
     * Extracts the zip file zipPath into destDir, creating folders as needed. An entry whose path
     * would end up outside destDir stops the extraction.
     */
    public static void unzipFile(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        createDir(destDir);
        String destCanonical = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(destCanonical)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream os = new FileOutputStream(out)) {
                        copy(zis, os);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    public static byte[] getContent(String filePath) throws IOException {
        File file = new File(filePath);
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int len;
            while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
                off += len;
            }
            return data;
        }
    }

    /**
     * Writes data as dirPath/fileName, creating the folder and replacing an existing file. No data
     * (e.g. a failed decryption) throws before any file is made.
     */
    public static void fileToBytes(byte[] data, String dirPath, String fileName) throws IOException {
        if (data == null) {
            throw new IOException("no data for " + fileName);
        }
        createDir(dirPath);
        try (OutputStream out = new FileOutputStream(new File(dirPath, fileName))) {
            out.write(data);
        }
    }

    public static void createFile(String dirPath, String fileName, byte[] data) throws IOException {
        fileToBytes(data, dirPath, fileName);
    }

    /**
     * "clip.flv" gives "clip"; a name without a dot is returned whole.
     */
    public static String getFileNameWithoutSuffix(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Names of the files in dirPath whose name contains key; none when the folder is missing.
     */
    public static String[] filterFiles(final String key, String dirPath) {
        String[] names = new File(dirPath).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains(key);
            }
        });
        return names == null ? new String[0] : names;
    }

    public static boolean moveFile(String srcPath, String destDir) throws IOException {
        return moveFile(srcPath, destDir, true);
    }

    /**
     * Puts the file srcPath into destDir under its own name; a folder's contents go into destDir.
     * With deleteSource false the source stays (a copy).
     */
    public static boolean moveFile(String srcPath, String destDir, boolean deleteSource) throws IOException {
        File src = new File(srcPath);
        if (!src.exists()) {
            return false;
        }
        createDir(destDir);
        if (src.isDirectory()) {
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    File target = child.isDirectory() ? new File(destDir, child.getName()) : new File(destDir);
                    moveFile(child.getPath(), target.getPath(), deleteSource);
                }
            }
        } else {
            File target = new File(destDir, src.getName());
            if (!(deleteSource && src.renameTo(target))) {
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
        }
        if (deleteSource) {
            deleteFile(src);
        }
        return true;
    }

    /**
     * The MIME type that the file's extension names, or any type.
     */
    public static String getMIMEType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return type == null ? "*/*" : type;
    }

    /**
     * A content URI through the app's file provider (authority package + ".fileprovider") from
     * Android 7 on, a file URI before.
     */
    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
