/*
 * Holds the tag connection and the listener that the card threads share, and starts those threads
 * for header fetch, authentication and file caching. Each start call launches a new thread and
 * returns at once. Results come back only through the listener, which may be null. Only caching is
 * tracked as the current task: a repeat request for a file still being cached is ignored, while a
 * request for another file cancels the old task first. Record parsing and static helpers for local
 * files sit alongside.
 */
package com.evvirio.impl.transfer;

import com.evvirio.impl.CardCallback;
import com.evvirio.impl.card.CardFileImpl;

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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * 连接管理
 */
public class ConnectionManager {

    /**
     * Package-visible so the worker threads call it directly, and every caller checks it for null
     * first.
     */
    CardCallback listener;
    /**
     * HeaderThread fills this with the card header image. It stays null until a header fetch
     * passes its length check.
     */
    ByteBuffer buffer = null;

    private Timer timer;
    /**
     * Holds only caching tasks, so auth and header threads cannot be cancelled from here.
     */
    private TransferTask currentTask = null;

    /**
     * Must be set through setConnection before any thread starts, because the threads call
     * transceive on it without checking for null.
     */
    TagConnection connection;

    public ConnectionManager(CardCallback listener) {
        this.listener = listener;
    }

    public ConnectionManager() {}

    public final void setConnection(TagConnection connection) {
        System.out.println("set is os");
        this.connection = connection;
    }

    /**
     * 取消任务
     */
    public final void cancelTask() {
        // For a CacheThread, cancel only sets a flag, so a transceive already in progress still
        // completes.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
    }

    /**
     * 获取卡头
     */
    public final void fetchHeader() {
        HeaderThread headerThread = new HeaderThread(this);
        headerThread.start();
    }

    /**
     * 启动认证
     */
    public final void startAuth() {
        AuthThread authThread = new AuthThread(this);
        authThread.start();
    }

    /**
     * 开始缓存数据
     */
    public final void startCaching(CardFileImpl cardFile) {
        if (currentTask != null) {
            // The same file with a task not yet stopped is still being cached, so no second reader
            // is started. A stopped task for the same file is replaced, and the new task resumes
            // from the bytes already on disk.
            if (currentTask.getCardFile() != null
                    && !currentTask.isStopped()
                    && currentTask.getCardFile().equals(cardFile)) {
                return;
            }
            currentTask.cancel();
        }
        CacheThread cacheThread = new CacheThread(this, cardFile);
        cacheThread.start();
        currentTask = cacheThread;
    }

    /**
     * 解析数据
     */
    final byte[] extractPayload(byte[] data) {
        // Walks the data as 5-byte records. A record starting with 0x88 contributes its next three
        // bytes. The first record that does not start with 0x88 contributes its own first four
        // bytes and ends the walk. Two 0x88 records followed by a plain one give 3 + 3 + 4 = 10
        // bytes.
        int length = data.length;
        int count = length / 5;

        List<byte[]> results = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            byte flag = data[i * 5];
            if (flag != (byte) 0x88) {
                byte[] result = new byte[4];
                System.arraycopy(data, i * 5, result, 0, 4);
                results.add(result);
                break;
            }
            byte[] result = new byte[3];
            System.arraycopy(data, i * 5 + 1, result, 0, 3);
            results.add(result);
        }

        int size = results.size();
        // With fewer than five bytes of data no record is read, and this get throws.
        byte[] result = results.get(0);

        for (int j = 1; j < size; ++j) {
            byte[] next = results.get(j);
            byte[] temp = result;
            // Grows the result by copying into a new array for each further record.
            result = new byte[result.length + next.length];
            System.arraycopy(temp, 0, result, 0, temp.length);
            System.arraycopy(next, 0, result, temp.length, next.length);
        }
        return result;
    }

    /**
     * Uses the same record walk as extractPayload, but returns the pieces separately instead of
     * joining them.
     */
    private static List<byte[]> splitRecords(byte[] data) {
        int length = data.length;
        int count = length / 5;


        List<byte[]> results = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte flag = data[i * 5];
            if (flag != (byte) 0x88) {
                byte[] result = new byte[4];
                System.arraycopy(data, i * 5, result, 0, 4);
                results.add(result);
                break;
            }
            byte[] result = new byte[3];
            System.arraycopy(data, i * 5 + 1, result, 0, 3);
            results.add(result);
        }
        return results;
    }

    /**
     * Joins lines with CRLF, whatever separators the file used, and decodes with the platform
     * default charset. On an I/O error, including a missing file, it returns whatever was read so
     * far, which may be empty.
     */
    private static String readFileText(File file) {

        StringBuffer sb = new StringBuffer("");

        try {
            FileInputStream fis = new FileInputStream(file);

            InputStreamReader isr = new InputStreamReader(fis);

            BufferedReader br = new BufferedReader(isr);

            String line;

            int i = 0;
            while ((line = br.readLine()) != null) {

                if (i != 0) {
                    sb.append("\r\n" + line);
                } else {
                    sb.append(line);
                }
                i++;
            }
            br.close();
            fis.close();

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Overwrites the file with the content in the default charset and returns false on any I/O
     * error.
     */
    private static boolean writeFileText(File file, String content) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(content);
            bw.close();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes any existing file and writes the data afresh. Any exception, including one from a
     * null array, gives false.
     */
    public static boolean saveBytes(byte[] data, String filename) {
        File file = new File(filename);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            FileOutputStream iStream = new FileOutputStream(file, false);
            iStream.write(data, 0, data.length);
            iStream.flush();
            iStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Leaves an empty file at the path, and a failed create is only printed.
     */
    public static void recreateFile(File file) {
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
     * Creates the file if it is absent and appends to it. Streams are closed in finally, and
     * errors are only printed.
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
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mode "rw" creates the file if it is absent, and seeking to its length puts the write at the
     * end.
     */
    private static void appendBytesToPath(byte[] data, String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            long fileLength = file.length();
            file.seek(fileLength);
            file.write(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
