/*
 * Provides static helpers for reading and writing text and for saving, recreating and appending
 * byte files. Every helper catches I/O errors instead of throwing them.
 */
package com.evvirio.impl.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

public final class FileUtils {

    /**
     * Joins lines with CRLF and adds none after the last line. On an I/O error it returns the text
     * read up to that point, decoded with the platform default charset.
     */
    private static String readText(File file) {
        StringBuffer buf = new StringBuffer("");
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
            String str = null;
            int i = 0;
            while ((str = br.readLine()) != null) {
                if (i != 0) {
                    buf.append(("\r\n" + str));
                } else {
                    buf.append(str);
                }
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Overwrites the file using the default charset and returns false if any I/O step fails.
     */
    private static boolean writeText(File file, String content) {
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos))) {
            bw.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes any existing file first, so the result holds exactly these bytes. Any exception,
     * including a null array, returns false.
     */
    public static boolean saveBytes(byte[] bytes, String file) {
        File saveFile = new File(file);
        if (saveFile.exists()) {
            saveFile.delete();
        }
        try {
            saveFile.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(saveFile, false)) {
                fos.write(bytes, 0, bytes.length);
                fos.flush();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Always leaves an empty file, replacing any existing content. Creation errors are only
     * printed.
     */
    public static void ensureFile(File file) {
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the file if it is missing and adds the bytes at its end. Errors are printed, not
     * thrown.
     */
    public static void appendBytes(byte[] bytes, File file) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file, true);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Seeks to the current length so the write lands after the existing content.
     */
    private static void appendRandom(byte[] bytes, String file) {
        try {
            RandomAccessFile rf = new RandomAccessFile(file, "rw");
            rf.seek(rf.length());
            rf.write(bytes);
            rf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
