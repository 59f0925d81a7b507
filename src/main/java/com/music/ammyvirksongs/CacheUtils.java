/*
 * Static helpers for local file access: reading a file fully into memory, resolving a path against
 * another file's directory, recognizing file: URIs, checking that a file exists, and reading the
 * external storage state. openFileStream reads through readBytes, and both turn any IOException
 * into an unchecked throw via sneakyThrow, so callers declare no throws clause.
 */
package com.music.ammyvirksongs;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File and path helpers.
 */
public final class CacheUtils {

    /**
     * Returns null when path is null. Otherwise the whole file is copied into memory and the
     * FileInputStream is closed before the returned stream is used. A missing or unreadable file
     * propagates as an unchecked IOException.
     */
    static ByteArrayInputStream openFileStream(String path, int fileSizeHint) {
        ByteArrayInputStream bais = null;
        try {
            if (path != null) {
                try (FileInputStream fileStream = new FileInputStream(path)) {
                    bais = new ByteArrayInputStream(readBytes(fileStream, fileSizeHint));
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return bais;
    }

    /**
     * A file: URI is returned unchanged; any other path is joined to the directory of
     * referencePath. Example: path "b.mp3" with reference "/x/a.txt" gives "/x/b.mp3". The result
     * is an empty string when path is null or no parent directory can be taken.
     */
    public static String resolvePath(String path, String referencePath) {
        String resolvedPath = "";
        if (path != null) {
            if (isFileUri(path)) {
                resolvedPath = path;
            } else {
                String referenceParent = "";
                if (referencePath != null) {
                    int lastFileSep = referencePath.lastIndexOf(File.separator);
                    // Requiring an index above 0 means a reference with no separator, or one
                    // directly under the root such as "/a.txt", yields no parent, so the result is
                    // empty.
                    if (lastFileSep > 0) {
                        referenceParent = referencePath.substring(0, lastFileSep);
                    }
                }
                if (referenceParent != null && referenceParent.length() > 0) {
                    resolvedPath = referenceParent + File.separator + path;
                } else {
                    resolvedPath = "";
                }
            }
        }
        return resolvedPath;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true if external storage is mounted and writable, so the cache can be used
     */
    public static boolean isAvailable() {
        return isExternalStorageMounted();
    }

    /**
     * The app offers no automatic downloads: tracks are downloaded when asked for.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    public static boolean isFileUri(String urlToCheck) {
        // The length check of over 4 keeps substring(0, 5) in range. The prefix is compared
        // case-insensitively, so "FILE:x" matches and "file" does not.
        boolean isFile = urlToCheck != null && urlToCheck.length() > 4 && "file:".equalsIgnoreCase(urlToCheck.substring(0, 5));
        return isFile;
    }

    /**
     * Copies in 8 KB chunks until read returns -1, consuming the stream to its end; the stream is
     * not closed here.
     */
    static byte[] readBytes(InputStream inputStream, int initialSizeHint) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 8];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            return os.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static boolean fileExists(String url) {
        boolean exists = false;
        if (url != null && url.length() > 0) {
            url = url.replaceFirst("file://", "/");
            exists = new File(url).exists();
        }
        return exists;
    }

    public static String ensureTrailingSeparator(String storageRoot) {
        if (storageRoot != null) {
            // A separator is appended only when the last character is not already one; a null root
            // yields just the separator.
            return storageRoot.lastIndexOf(File.separatorChar) == storageRoot.length() - 1 ? storageRoot : storageRoot + File.separator;
        } else {
            return File.separator;
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged. The RuntimeException return type is never produced; it only lets callers
        // write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
