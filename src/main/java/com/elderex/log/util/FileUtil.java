/*
 * Resolves each file as fileName inside the private directory that context.getDir returns for
 * directoryName, which Android creates if it is absent, then writes, deletes or opens it whole.
 * Writing truncates and replaces the file, and reading goes through inputStreamToString, which
 * drains and closes the stream it is given.
 */
package com.elderex.log.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files of the app's private folders, context.getDir(directoryName, MODE_PRIVATE).
 */
public class FileUtil {
    public static final String TAG = FileUtil.class.getCanonicalName();

    private static File getFile(Context context, String fileName, String directoryName) {
        // Every public method goes through here, so all of them address the same directory for the
        // same directoryName.
        return new File(context.getDir(directoryName, Context.MODE_PRIVATE), fileName);
    }

    /**
     * Replaces the file with the string, UTF-8. A failure is logged, not thrown.
     */
    public static void writeDataStringStreamToFile(Context context, String data, String fileName, String directoryName) {
        try (OutputStream outputStream = new FileOutputStream(getFile(context, fileName, directoryName))) {
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Could not write file " + fileName, e);
        }
    }

    public static void deleteFile(Context context, String fileName, String directoryName) {
        getFile(context, fileName, directoryName).delete();
    }

    /**
     * The caller owns the returned stream and must close it, for example by handing it to
     * inputStreamToString.
     */
    public static InputStream getInputStreamFromFile(Context context, String fileName, String directoryName) throws IOException {
        return new FileInputStream(getFile(context, fileName, directoryName));
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks and decodes only once at the end, so a multi-byte UTF-8
            // character split across two reads is still decoded correctly.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
