/*
 * Caches card objects and packs local files into the binary image a card holds, under a root
 * folder in the app's external cache directory. Each card is serialized into its own ini file and
 * read back through a class filter. Its working files go in a per-card folder. packFiles and
 * appendFiles build a header and a payload from a file list and the card's size, name and type,
 * then save them as two files and describe them in a CardInfo. An instance built with a Context
 * wraps WifiManager to find, check and join reader hotspots whose SSID fits ssidPattern.
 */
package com.evvirio.impl.cache;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evvirio.impl.device.CardAdapterImpl;
import com.evvirio.impl.card.CardFileImpl;
import com.evvirio.impl.card.NfcCard;
import com.evvirio.impl.transfer.ConnectionManager;
import com.evvirio.impl.transfer.FileTransfer;
import com.evvirio.iot.card.CardFile;
import com.evvirio.iot.card.PackFormatException;
import com.evvirio.iot.card.adapter.Adapter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static members handle the cache and packing and need only a Context. Instance members need the
 * wifiManager that only the Context constructor sets.
 */
public class CardStorage {
    /**
     * Set only by CardStorage(Context). After the no-argument constructor it stays null, and every
     * Wi-Fi method dereferences it.
     */
    public WifiManager wifiManager;
    /**
     * Every cache path is built from getExternalCacheDir() plus this folder. That call returns
     * null when external storage is unavailable, and each path builder would then throw
     * NullPointerException.
     */
    private static final String rootDirName = "/ApexSdk/";
    private static final String iniDirName = "/ini/";
    private static final String iniSuffix = ".ini";
    /**
     * The packed image that packSingleFile writes, holding header and payload in one file.
     */
    private static final String packFileName = "/packfile.bin";
    /**
     * The payload half written by packFiles and appendFiles. Each call deletes and rewrites it, so
     * only the latest pack survives.
     */
    private static final String fileDataName = "/filedata.bin";
    /**
     * The header half written by packFiles and appendFiles, rewritten on each call like
     * fileDataName.
     */
    private static final String headDataName = "/headdata.bin";

    /**
     * computeTotalSize gives a card this name when it has none, before any header is sized from
     * the name.
     */
    private static final String defaultCardName = "Apex Card";

    // reader 热点特征码
    private static final String ssidPattern = "^WNFCRead-.*";

    // the classes a cached card is made of: readCard refuses any other in an ini file
    private static final Pattern cachedClasses = Pattern.compile("(\\[+L)?(com\\.evvirio\\.impl\\.card\\."
            + "(NfcCard|CardFileImpl)|com\\.evvirio\\.iot\\.card\\.CardFile|java\\.io\\.File|java\\.lang\\.Object"
            + "|java\\.util\\.[\\w$]+);?");

    public CardStorage() {
    }

    /**
     * 检查文件的夹
     * @param context context
     */
    public static void createIniDir(Context context) {
        // A null context is ignored, so callers get no error and no folder.
        if (context == null) {
            return;
        }

        File file = new File(context.getExternalCacheDir().getAbsolutePath() + rootDirName + iniDirName);
        if (!file.exists()) {
            // mkdirs also creates the root folder. saveCard depends on this folder already
            // existing.
            file.mkdirs();
        }
    }

    /**
     * NFC卡缓存
     * @param context context
     * @param card card
     */
    public static void saveCard(Context context, NfcCard card) {
        // One file per card id, so saving the same id again overwrites the earlier copy. The ini
        // folder must exist (see createIniDir), or the file cannot be created.
        File iniFile = new File(context.getExternalCacheDir().getAbsolutePath() + rootDirName + iniDirName + card.getId() + iniSuffix);
        if (!iniFile.exists()) {
            try {
                // Failures are only printed. If creation fails, the FileOutputStream below throws
                // FileNotFoundException, which is also only printed, so the card is simply not
                // saved.
                iniFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(iniFile));
            // Writes the whole NfcCard object graph with Java serialization, which readCard reads
            // back through its class filter.
            out.writeObject(card);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same path that createIniDir and saveCard build inline, used by loadCard.
     */
    static String getIniDir(Context context) {
        return context.getExternalCacheDir().getAbsolutePath() + rootDirName + iniDirName;
    }

    /**
     * 读取NFC卡缓存
     * @param context context
     * @param uuid uuid
     * @return NfcCard
     */
    static NfcCard loadCard(Context context, String uuid) {
        // A missing file returns null. So does any read failure in readCard, so callers cannot
        // tell the two apart.
        File iniFile = new File(getIniDir(context) + uuid + iniSuffix);
        if (!iniFile.exists()) {
            return null;
        }

        return readCard(iniFile);
    }

    /**
     * Deserializes one NfcCard from an ini file. It returns null on any I/O, class or cast failure
     * after printing the stack trace, and it closes the stream in every case.
     */
    static NfcCard readCard(File iniFile) {
        NfcCard card = null;
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(iniFile)) {
                // resolveClass runs for each class descriptor in the stream. Any class name that
                // cachedClasses does not fully match stops the read with InvalidClassException
                // before that class is loaded. For example, an array of the card file class
                // arrives as a name with the "[L" prefix and ";" suffix, and the pattern's
                // optional groups admit it.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!cachedClasses.matcher(desc.getName()).matches()) {
                        throw new InvalidClassException(desc.getName(), "not part of a cached card");
                    }
                    return super.resolveClass(desc);
                }
            };
            // A stream whose top object passes the filter but is not an NfcCard throws
            // ClassCastException here, and that case is caught below.
            card = (NfcCard) input.readObject();

        } catch (StreamCorruptedException e) {

            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return card;
    }

    /**
     * 删除NFC卡缓存
     * @param context context
     * @param uuid uuid
     */
    static void deleteCard(Context context, String uuid) {
        // Removes only the serialized card. The card's working folder from getCardDir is left
        // alone.
        File iniFile = new File(context.getExternalCacheDir().getAbsolutePath() + rootDirName + iniDirName + uuid + iniSuffix);
        if(iniFile.exists()) {
            iniFile.delete();
        }
    }

    /**
     * 卡缓存目录
     * @param context context
     * @param uuid uuid
     * @return String
     */
    static String getCardDir(Context context, String uuid) {
        // Per-card folder named by the uuid directly under the root, a sibling of the ini folder.
        return context.getExternalCacheDir().getAbsolutePath() + rootDirName + uuid + "/";
    }

    /**
     * 获取卡缓存文件，不存在则创建
     * @param context context
     * @param uuid uuid
     * @param fileName fileName
     * @return File
     */
    public static File getCardFile(Context context, String uuid, String fileName) {
        // Creates the folder on first use. An existing file is returned untouched, unlike
        // recreateCardFile, which empties it.
        File dir = new File(getCardDir(context, uuid));
        if(!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(getCardDir(context, uuid) + fileName);
        if(file.exists()) {
            return file;
        }

        try {
            // If creation fails, the error is printed and the File is still returned for a path
            // that may not exist.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Deletes only the files one level down. File.delete fails on a non-empty folder, so a nested
     * subfolder keeps the card folder in place.
     */
    static void deleteCardDir(Context context, String uuid) {
        File dir = new File(getCardDir(context, uuid));
        File[] list = dir.listFiles();
        if (list != null) {
            for (File file : list) {
                file.delete();
            }
        }
        dir.delete();
    }

    /**
     * Walks each entry of the root. Plain files there, such as headdata.bin, give a null listing
     * and are deleted directly. Each folder is emptied one level deep.
     */
    static void clearCache(Context context) {
        File dir = new File(context.getExternalCacheDir().getAbsolutePath() + rootDirName);

        File[] files = dir.listFiles();
        if (files != null) {
            for (File d : files) {
                File[] fileList = d.listFiles();
                if (fileList != null) {
                    for (File f : fileList) {
                        f.delete();
                    }
                }
                // The ini folder is kept but emptied, so every cached card is lost while saveCard
                // can still write into it. Because ini remains, the final delete of the root
                // fails.
                if (!d.getName().equals("ini")) {
                    d.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Same path as getCardFile, but any existing file is deleted first, so the caller always gets
     * an empty file.
     */
    public static File recreateCardFile(Context context, String uuid, String fileName) {
        File dir = new File(getCardDir(context, uuid));
        if(!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(getCardDir(context, uuid) + fileName);
        if(file.exists()) {
            file.delete();
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * 合并+填充文件
     * @param fileUrlList fileUrlList
     * @param card NfcCard
     * @return CardInfo
     */
    public static CardInfo packFiles(List<File> fileUrlList, NfcCard card, Context context) throws IOException, PackFormatException {
        // Lays out the card image as a header file and a payload file. File data starts at 10*1024
        // in card address space. Each file is padded to an even length and placed right after the
        // previous one, and the header records each file's name, time, address, real length and
        // checksum.
        if (card == null) {
            return null;
        }

        if (context == null) {
            return null;
        }

        // Names as they will be written into the header. A repeated name gets its list index
        // inserted before the first dot. For example, two files both named a.txt become a.txt and
        // a1.txt, and a name with no dot, such as data at index 2, becomes data2.
        List<String> fileNameList = new ArrayList<>();  //提取无重名
        StringBuilder sb = new StringBuilder();
        int sum = 0;

        for (int i = 0; i < fileUrlList.size(); i++) {
            sb.delete(0, sb.length());
            sb.append(fileUrlList.get(i).getName());
            if (fileNameList.contains(sb.toString())) {
                int index = sb.indexOf(".");
                sb.insert(index == -1 ? sb.length() : index, i);
            }

            long length = fileUrlList.get(i).length();
            // Padding to an even length matches readFileBytes, which returns the padded bytes. So
            // sum is exactly the size the payload buffer must hold: files of 3 and 4 bytes give 4
            // + 4 = 8.
            if (length % 2 != 0) {
                length++;
            }
            sum += length;
            fileNameList.add(sb.toString());
        }

        //计算文件长度是否未超出卡的容量
        if (computeTotalSize(fileUrlList, card) > card.getSize()) {
            // computeTotalSize reserves the full 10*1024 header region plus padded data and
            // compares it with card.getSize(). That call also gives a nameless card its default
            // name, so it must come before computeHeaderSize reads card.getName().
            throw new PackFormatException("文件容量过大");
        }

        CardInfo cardInfo = new CardInfo();
        // Tells the CardInfo that the body belongs at 10*1024, the same start address written into
        // the first file entry below.
        cardInfo.resetBodyAddress(10 * 1024);   //从头数据开始


        String objectName = context.getExternalCacheDir().getAbsolutePath() + rootDirName + fileDataName;

        //创建根目录
        File dir = new File(context.getExternalCacheDir().getAbsoluteFile() + rootDirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(objectName);
        if (file.exists()) {
            file.delete();
        }

        file.createNewFile();

        objectName = context.getExternalCacheDir().getAbsolutePath() + rootDirName + headDataName;
        file = new File(objectName);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        // The header buffer is sized exactly by computeHeaderSize. Every put below must add up to
        // that size, or ByteBuffer throws BufferOverflowException.
        int compactHeaderSize = computeHeaderSize(fileNameList, card.getName());
        ByteBuffer outBuffer = ByteBuffer.allocate(compactHeaderSize);
        outBuffer.position(0);

        cardInfo.setHeadLength(compactHeaderSize);
        cardInfo.setLength(compactHeaderSize + sum);

        ByteBuffer payLoadBuffer = ByteBuffer.allocate(sum);


        //头部数据
        outBuffer.put((byte)(compactHeaderSize & 0xff));
        // Header fields are little-endian: 2 bytes header size, 2 bytes file count, 2 bytes card
        // type, then 8 bytes creation time and 8 zero bytes. These six plus the 2-byte name length
        // make up the fixed 24 bytes in computeHeaderSize.
        outBuffer.put((byte)((compactHeaderSize >> 8) & 0xff));
        outBuffer.put((byte)(fileNameList.size() & 0xff));
        outBuffer.put((byte)((fileNameList.size() >> 8) & 0xff));
        outBuffer.put((byte)(card.getType() & 0xff));
        outBuffer.put((byte)((card.getType() >> 8) & 0xff));

        //创建时间
        Date date = new Date();
        long createTime = date.getTime();
        for (int j = 0; j < 8; j++) {
            byte b = (byte) ((createTime >> (j * 8)) & (0xff));
            outBuffer.put(b);
        }
        for (int j = 0; j < 8; j++) {
            byte b = (byte) 0x00;
            outBuffer.put(b);
        }
        //卡名
        int cardNameLength = card.getName().length() * 2;
        // The name length is written as characters times 2, so it matches the bytes that follow
        // only if toUtf16Bytes yields two bytes per character.
        outBuffer.put((byte) (cardNameLength & 0xff));
        outBuffer.put((byte) ((cardNameLength >> 8) & 0xff));
        outBuffer.put(FileTransfer.toUtf16Bytes(card.getName()));


        // Running card address for each file's data, advanced by the padded buffer length. Files
        // of 3 and 4 bytes get addresses 10240 and 10244.
        int offset = 10 * 1024;  //基本信息头长度
        for (int i = 0; i < fileUrlList.size(); i++) {
            int fileNameLength = fileNameList.get(i).length();
            // 36 fixed bytes per entry: 2 entry length, 8 modified time, 2 name length, 4 address,
            // 4 length, 8 checksum and 8 zero bytes. The name in UTF-16 follows.
            int totalLength = 36 + fileNameLength * 2;
            long length = fileUrlList.get(i).length();
            long modifyTime = fileUrlList.get(i).lastModified();



            outBuffer.put((byte) (totalLength & 0xff)); //总长度 包括文件名长度同下
            outBuffer.put((byte)((totalLength >> 8) & 0xff));

            for (int j = 0; j < 8; j++) {
                byte b = (byte) ((modifyTime >> (j * 8)) & (0xff));
                outBuffer.put(b);
            }

            //文件名长度
            fileNameLength *= 2;
            // No mask is needed here because the cast to byte keeps only the low 8 bits of the
            // shifted value.
            for (int j = 0; j < 2; j++) {
                byte b = (byte) (((fileNameLength >> (j * 8))));
                outBuffer.put(b);
            }

            for (int j = 0; j < 4; j++) {
                byte b = (byte) (((offset) >> (j * 8)));
                outBuffer.put(b);
            }

            // Stores the real, unpadded length, while the address above and the payload use the
            // padded size.
            for (int j = 0; j < 4; j++) {
                byte b = (byte) ((length >> (j * 8)) & (0xff));
                outBuffer.put(b);
            }

            byte[] buf = readFileBytes(fileUrlList.get(i));
            payLoadBuffer.put(buf);

            offset += buf.length;

            // The checksum covers the padded bytes, including any trailing zero that readFileBytes
            // added.
            byte[] checksum = computeChecksum(buf, 0, buf.length);
            for (int j = 0; j < 8; j++) {
                byte b = checksum[j];
                outBuffer.put(b);
            }

            for (int j = 0; j < 8; j++) {
                byte b = (byte) 0x00;
                outBuffer.put(b);
            }

            outBuffer.put(FileTransfer.toUtf16Bytes(fileNameList.get(i)));
        }

        // The last 8 bytes are the header checksum. It is computed over the whole array while
        // those last 8 bytes are still zero, so a reader must zero them before checking.
        outBuffer.put(computeChecksum(outBuffer.array(), 0, compactHeaderSize));

        // The header goes to headdata.bin and the payload to filedata.bin, both in the root
        // folder, replacing the files emptied above.
        ConnectionManager.saveBytes(outBuffer.array(), objectName);
        cardInfo.setHeadFile(objectName);

        objectName = context.getExternalCacheDir().getAbsolutePath() + rootDirName + fileDataName;
        ConnectionManager.saveBytes(payLoadBuffer.array(), objectName);

        cardInfo.setBodyFile(objectName);

        return cardInfo;
    }

    /**
     * Builds the same header and layout as packFiles, but in one buffer the size of the card
     * image. The header fills the start, each file's data is written at its card address, and the
     * whole buffer is saved as packfile.bin, whose path is returned.
     */
    private static String packSingleFile(List<File> fileUrlList, NfcCard card, Context context) throws IOException, PackFormatException {
        if (card == null) {
            return null;
        }
        if (context == null) {
            return null;
        }

        List<String> fileNameList = new ArrayList<>();  //提取无重名
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < fileUrlList.size(); i++) {
            sb.delete(0, sb.length());
            sb.append(fileUrlList.get(i).getName());
            if (fileNameList.contains(sb.toString())) {
                int index = sb.indexOf(".");
                sb.insert(index == -1 ? sb.length() : index, i);
            }

            fileNameList.add(sb.toString());
        }

        int totalSize = 0;
        //计算文件长度是否未超出卡的容量
        if ((totalSize = computeTotalSize(fileUrlList, card)) > card.getSize()) {
            throw new PackFormatException("文件容量过大");
        }

        // totalSize is 10*1024 plus the padded data, so card addresses equal buffer positions. The
        // header must stay within the first 10*1024 bytes to avoid overlapping the data.
        ByteBuffer outBuffer = ByteBuffer.allocate(totalSize);
        outBuffer.position(0);

        String objectName = context.getExternalCacheDir().getAbsolutePath() + rootDirName + packFileName;

        //创建根目录
        File dir = new File(context.getExternalCacheDir().getAbsoluteFile() + rootDirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        //创建文件
        File file = new File(objectName);
        if (file.exists()) {
            file.delete();
        }

        file.createNewFile();


        int compactHeaderSize = computeHeaderSize(fileNameList, card.getName());

        //头部数据
        outBuffer.put((byte)(compactHeaderSize & 0xff));
        outBuffer.put((byte)((compactHeaderSize >> 8) & 0xff));
        outBuffer.put((byte)(fileNameList.size() & 0xff));
        outBuffer.put((byte)((fileNameList.size() >> 8) & 0xff));
        outBuffer.put((byte)(card.getType() & 0xff));
        outBuffer.put((byte)((card.getType() >> 8) & 0xff));

        //创建时间
        Date date = new Date();
        long createTime = date.getTime();
        for (int j = 0; j < 8; j++) {
            byte b = (byte) ((createTime >> (j * 8)) & (0xff));
            outBuffer.put(b);
        }
        for (int j = 0; j < 8; j++) {
            byte b = (byte) 0x00;
            outBuffer.put(b);
        }
        //卡名
        int cardNameLength = card.getName().length() * 2;
        outBuffer.put((byte) (cardNameLength & 0xff));
        outBuffer.put((byte) ((cardNameLength >> 8) & 0xff));
        outBuffer.put(FileTransfer.toUtf16Bytes(card.getName()));


        int offset = 10 * 1024;  //基本信息头长度
        for (int i = 0; i < fileUrlList.size(); i++) {
            int fileNameLength = fileNameList.get(i).length();
            int totalLength = 36 + fileNameLength * 2; //36个定长

            long length = fileUrlList.get(i).length();
            long modifyTime = fileUrlList.get(i).lastModified();

            outBuffer.put((byte) (totalLength & 0xff));      //总长度 包括文件名长度同下
            outBuffer.put((byte)((totalLength >> 8) & 0xff));

            for (int j = 0; j < 8; j++) {
                byte b = (byte) ((modifyTime >> (j * 8)) & (0xff));
                outBuffer.put(b);
            }

            fileNameLength *= 2;
            //文件名长度
            for (int j = 0; j < 2; j++) {
                byte b = (byte) (((fileNameLength >> (j * 8))));
                outBuffer.put(b);
            }

            //地址
            for (int j = 0; j < 4; j++) {
                byte b = (byte) (((offset) >> (j * 8)));
                outBuffer.put(b);
            }

            //长度
            for (int j = 0; j < 4; j++) {
                byte b = (byte) ((length >> (j * 8)) & (0xff));
                outBuffer.put(b);
            }

            // Saves the header write position. The position then jumps to offset to write the data
            // and returns here with reset, so header entries and data interleave in one buffer.
            outBuffer.mark();

            byte[] buf = readFileBytes(fileUrlList.get(i));
            outBuffer.position(offset);

            outBuffer.put(buf);
            // The next file's address is where this file's padded data ended.
            offset = outBuffer.position();

            outBuffer.reset();

            byte[] checksum = computeChecksum(buf, 0, buf.length);
            for (int j = 0; j < 8; j++) {
                byte b = checksum[j];
                outBuffer.put(b);
            }

            for (int j = 0; j < 8; j++) {
                byte b = (byte) 0x00;
                outBuffer.put(b);
            }

            outBuffer.put(FileTransfer.toUtf16Bytes(fileNameList.get(i)));
        }

        // Copies the finished header out, excluding its still-zero checksum field, to checksum it
        // without moving the write position.
        int currentPos = outBuffer.position();
        outBuffer.position(0);
        byte[] buf = new byte[compactHeaderSize];
        outBuffer.get(buf);
        outBuffer.position(currentPos);

        // Written right after the last entry, which is the final 8 bytes of the header size.
        outBuffer.put(computeChecksum(buf, 0, compactHeaderSize));

        ConnectionManager.saveBytes(outBuffer.array(), objectName);

        return objectName;
    }

    /**
     * Builds a new header that lists the card's existing files followed by the new ones, and a
     * payload holding only the new files. Their data is meant to be written from the body address
     * onward, after the existing contents.
     */
    public static CardInfo appendFiles(List<File> originFileList, NfcCard card, Context context) throws IOException, PackFormatException {
        if (card == null) {
            return null;
        }

        if (context == null) {
            return null;
        }

        // The new data starts after the last listed card file. Its file id serves as its address,
        // and its length is padded to even and rounded up to a 1 KiB boundary. For example, id
        // 10240 with length 1001 gives 11242, which rounds up to 12288. An empty card starts at
        // 10*1024.
        int offset = 10 * 1024; //基本信息头长度
        if (card.listFile().size() != 0) {
            CardFileImpl lastCardFile = ((CardFileImpl)card.listFile().get(card.listFile().size() - 1));
            offset = lastCardFile.getFileId() + ((lastCardFile.getLength() % 2 == 0) ? lastCardFile.getLength() : ((lastCardFile.getLength()) + 1));
            if (offset % 1024 != 0) {
                offset += 1024 - offset % 1024;
            }
        }

        CardInfo cardInfo = new CardInfo();
        cardInfo.setBodyAddress(offset);

        // Existing names are kept as they are. Only new names that collide are renamed, using
        // their future index in the combined list. With 3 existing files, a duplicate at i = 0
        // gets 3 inserted before its first dot.
        List<String> totalFileNameList = new ArrayList<>();  //提取无重名
        for (int i = 0; i < card.listFile().size(); i++) {
            totalFileNameList.add(card.listFile().get(i).getName());
        }
        int load = 0;

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < originFileList.size(); i++) {
            sb.delete(0, sb.length());
            sb.append(originFileList.get(i).getName());
            if (totalFileNameList.contains(sb.toString())) {
                int fileNumber = card.listFile().size() + i;
                int index = sb.indexOf(".");
                sb.insert(index == -1 ? sb.length() : index, fileNumber);
            }

            totalFileNameList.add(sb.toString());

            long length = originFileList.get(i).length();
            if (length % 2 != 0) {
                length++;
            }
            load += length;
        }

        // offset already counts the header
        int totalSize = offset + computeTotalSize(originFileList, card) - 10 * 1024;
        // computeTotalSize includes the 10*1024 header region, but offset already lies past it. So
        // the check is offset plus the new padded data against card.getSize().
        if (totalSize > card.getSize()) {
            throw new PackFormatException("文件容量过大");
        }

        //创建文件
        String objectName = context.getExternalCacheDir().getAbsolutePath() + rootDirName + fileDataName;

        //创建根目录
        File dir = new File(context.getExternalCacheDir().getAbsoluteFile() + rootDirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(objectName);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        objectName = context.getExternalCacheDir().getAbsolutePath() + rootDirName + headDataName;
        file = new File(objectName);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        // Sized for every name, old and new, so each existing file keeps its 36-byte entry in the
        // rewritten header.
        int compactHeaderSize = computeHeaderSize(totalFileNameList, card.getName());
        ByteBuffer outBuffer = ByteBuffer.allocate(compactHeaderSize);
        ByteBuffer payLoadBuffer = ByteBuffer.allocate(load);

        outBuffer.position(0);

        //头部数据
        outBuffer.put((byte)(compactHeaderSize & 0xff));
        outBuffer.put((byte)((compactHeaderSize >> 8) & 0xff));

        outBuffer.put((byte)(totalFileNameList.size() & 0xff));
        outBuffer.put((byte)((totalFileNameList.size() >> 8) & 0xff));
        outBuffer.put((byte)(card.getType() & 0xff));
        outBuffer.put((byte)((card.getType() >> 8) & 0xff));

        //创建时间
        Date date = new Date();
        long createTime = date.getTime();
        for (int j = 0; j < 8; j++) {
            byte b = (byte) ((createTime >> (j * 8)) & (0xff));
            outBuffer.put(b);
        }
        for (int j = 0; j < 8; j++) {
            byte b = (byte) 0x00;
            outBuffer.put(b);
        }
        //卡名
        int cardNameLength = card.getName().length() * 2;
        outBuffer.put((byte) (cardNameLength & 0xff));
        outBuffer.put((byte) ((cardNameLength >> 8) & 0xff));
        outBuffer.put(FileTransfer.toUtf16Bytes(card.getName()));

        // Existing entries reuse the card's stored values. The creation time goes in the time
        // field, the file id in the address field, and rights and offset in the 8 bytes that hold
        // a checksum for new files.
        for (int i = 0; i < card.listFile().size(); i++) {
            CardFileImpl cardFile = ((CardFileImpl)card.listFile().get(i));
            int fileNameLength = totalFileNameList.get(i).length();
            int totalLength = 36 + fileNameLength * 2;
            long length = cardFile.getLength();

            outBuffer.put((byte)(totalLength & 0xff));      //总长度 包括文件名长度同下
            outBuffer.put((byte)((totalLength >> 8) & 0xff));

            long modifyTime = cardFile.getCreatedTime();
            for (int j = 0; j < 8; j++) {
                byte b = (byte) ((modifyTime >> (j * 8)) & (0xff));
                outBuffer.put(b);
            }

            fileNameLength *= 2;
            //文件名长度
            for (int j = 0; j < 2; j++) {
                byte b = (byte) (((fileNameLength >> (j * 8))));
                outBuffer.put(b);
            }

            //地址
            for (int j = 0; j < 4; j++) {
                byte b = (byte) (((cardFile.getFileId()) >> (j * 8)));
                outBuffer.put(b);
            }

            //长度
            for (int j = 0; j < 4; j++) {
                byte b = (byte) ((length >> (j * 8)) & (0xff));
                outBuffer.put(b);
            }

            //权限
            for (int j = 0; j < 4; j++) {
                // The file's stored rights value is written as a little-endian 4-byte field.
                byte b = (byte) ((cardFile.getRights() >> (j * 8)) & (0xff));
                outBuffer.put(b);
            }

            //偏移
            for (int j = 0; j < 4; j++) {
                byte b = (byte) ((cardFile.getOffset() >> (j * 8)) & (0xff));
                outBuffer.put(b);
            }

            for (int j = 0; j < 8; j++) {
                byte b = (byte) 0x00;
                outBuffer.put(b);
            }

            outBuffer.put(FileTransfer.toUtf16Bytes(totalFileNameList.get(i)));
        }

        // New entries follow the packFiles layout, with addresses counting up from the aligned
        // body address.
        for (int i = 0; i < originFileList.size(); i++) {
            int fileNameLength = totalFileNameList.get(card.listFile().size() + i).length();
            int totalLength = 36 + fileNameLength * 2; //36个定长
            long length = originFileList.get(i).length();
            long modifyTime = originFileList.get(i).lastModified();

            outBuffer.put((byte) (totalLength & 0xff));      //总长度 包括文件名长度同下
            outBuffer.put((byte)((totalLength >> 8) & 0xff));

            for (int j = 0; j < 8; j++) {
                byte b = (byte) ((modifyTime >> (j * 8)) & (0xff));
                outBuffer.put(b);
            }

            fileNameLength *= 2;
            //文件名长度
            for (int j = 0; j < 2; j++) {
                byte b = (byte) (((fileNameLength >> (j * 8))));
                outBuffer.put(b);
            }

            //地址
            for (int j = 0; j < 4; j++) {
                byte b = (byte) (((offset) >> (j * 8)));
                outBuffer.put(b);
            }

            //长度
            for (int j = 0; j < 4; j++) {
                byte b = (byte) ((length >> (j * 8)) & (0xff));
                outBuffer.put(b);
            }

            byte[] buf = readFileBytes(originFileList.get(i));
            payLoadBuffer.put(buf);

            // Advances by the padded length, so the next new file starts right after this one.
            offset += buf.length;

            byte[] checksum = computeChecksum(buf, 0, buf.length);
            for (int j = 0; j < 8; j++) {
                byte b = checksum[j];
                outBuffer.put(b);
            }

            for (int j = 0; j < 8; j++) {
                byte b = (byte) 0x00;
                outBuffer.put(b);
            }

            outBuffer.put(FileTransfer.toUtf16Bytes(totalFileNameList.get(card.listFile().size() + i)));
        }

        // As in packFiles, the checksum is taken over the header while its own last 8 bytes are
        // still zero.
        outBuffer.put(computeChecksum(outBuffer.array(), 0, compactHeaderSize));
        // The lengths come from the buffer capacities, which equal the computed header size and
        // the padded new data.
        cardInfo.setHeadLength(outBuffer.capacity());
        cardInfo.setLength(outBuffer.capacity() + payLoadBuffer.capacity());

        ConnectionManager.saveBytes(outBuffer.array(), objectName);
        cardInfo.setHeadFile(objectName);

        objectName = context.getExternalCacheDir().getAbsolutePath() + rootDirName + fileDataName;
        ConnectionManager.saveBytes(payLoadBuffer.array(), objectName);
        cardInfo.setBodyFile(objectName);

        return cardInfo;
    }

    /**
     * 计算校验和
     * @param arry 数组
     * @param offset 偏移
     * @param length 长度
     * @return byte[]
     */
    private static byte[] computeChecksum(byte[] arry, int offset, int length) {
        // checksum0 adds each byte shifted left by its position modulo 8, and checksum1 is the
        // plain byte sum. The low 4 bytes of each are stored little-endian. For example, bytes 1,
        // 2, 3 give 1 + 4 + 12 = 17 and 6.
        long checksum0 = 0L;
        long checksum1 = 0L;
        int count = 0;

        for (int i = offset; i < offset + length; i++) {
            checksum0 += (long) (arry[i] & 0xff) << count;
            checksum1 += (long) (arry[i] & 0xff);

            count += 1;
            if (count == 8) {
                count = 0;
            }
        }

        byte[] checksum = new byte[8];
        for (int i = 0; i < 4; i++) {
            checksum[i] = (byte) ((checksum0 >> (i * 8)) & (0xff));
            checksum[i + 4] = (byte) ((checksum1 >> (i * 8)) & (0xff));
        }

        return checksum;
    }

    /**
     * Example: card name Card with one file a.txt gives (4 + 5) * 2 = 18 characters' worth of
     * bytes. Adding 24 fixed bytes, 36 for the entry and 8 for the header checksum gives 86.
     */
    private static int computeHeaderSize(List<String> fileList, String cardName) {
        int headerSize = cardName.length();

        for (int i = 0; i < fileList.size(); i++) {
            headerSize += fileList.get(i).length();
        }

        headerSize *= 2;
        headerSize += 24; //  2*4 +16
        headerSize += fileList.size() * 36;
        headerSize += 2 * 4;

        return  headerSize;
    }

    /**
     * Returns the card space needed from address 0: the full 10*1024 header region plus each file
     * padded to even. It also sets the default name on a nameless card.
     */
    private static int computeTotalSize(List<File> fileArray, NfcCard card) {

        if (card.getName() == null) {
            card.setName(defaultCardName);
        }

        int headerSize = 10 * 1024;
        int fileSize = 0;

        for (int i = 0; i < fileArray.size(); i++) {
            long length = fileArray.get(i).length();
            if (length % 2 != 0) {
                length++;
            }

            fileSize += length;
        }

        return (headerSize + fileSize);
    }

    /**
     * Adds card file lengths, each rounded up to even, the same rule the packers use for local
     * files.
     */
    private static int sumFileLengths(List<CardFile> cardFileList) {
        int sum = 0;

        for (int i = 0; i < cardFileList.size(); i++) {
            long length = cardFileList.get(i).getLength();
            if (length % 2 != 0) {
                length++;
            }

            sum += length;
        }

        return sum;
    }


    /**
     * Returns the whole file plus one zero byte when its length is odd. readFully throws
     * EOFException if the file is shorter than its reported length.
     */
    private static byte[] readFileBytes(File file) throws IOException {
        long l = file.length();
        byte[] bs = null;

        if ((l % 2) == 1L) {
            bs = new byte[(int) l + 1];
            bs[(int) l] = ((byte) 0x00);
        } else {
            bs = new byte[(int) l];
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            new DataInputStream(fis).readFully(bs, 0, (int) l);
        }

        return bs;
    }


    /**
     * WifiManager from the system service, used by every instance method below.
     */
    public CardStorage(Context context) {

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns one of the WifiManager WIFI_STATE_ constants.
     */
    public int getWifiState() {

        return wifiManager.getWifiState();
    }

    /**
     * Requests Wi-Fi only when it is off. The platform may refuse, and the result of the request
     * is not checked.
     */
    public void enableWifi() {

        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Removes the double quotes the platform puts around SSIDs so the name can be compared as
     * plain text.
     */
    public String getSsid() {
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    /**
     * Connected to a reader means the current SSID, without its quotes, fully matches ssidPattern.
     */
    public boolean isNfcReaderConnected() {
        Pattern pattern = Pattern.compile(ssidPattern);
        Matcher matcher = pattern.matcher(wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
        return matcher.matches();
    }

    /**
     * startScan only requests a scan, so getScanResults returns whatever results the platform
     * currently holds, possibly from an earlier scan. Each SSID that matches becomes an adapter.
     */
    public List<Adapter> scanNfcReaders(){
        Pattern pattern = Pattern.compile(ssidPattern);
        Matcher matcher;
        wifiManager.startScan();
        List<ScanResult> list = wifiManager.getScanResults();
        List<Adapter> result = new ArrayList<>();

        for (ScanResult scanResult : list) {
            matcher = pattern.matcher(scanResult.SSID);
            if (matcher.matches()) {
                result.add(new CardAdapterImpl(scanResult.SSID));
            }
        }

        return result;
    }


    /**
     * Returns true once a saved or newly added network with this SSID has been enabled. true
     * disables other networks, so the device prefers this one. It does not wait for the connection
     * to succeed.
     */
    public boolean connectToNetwork(String ssid) {
        if (wifiManager.getConfiguredNetworks() != null) {
            List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                if (wifiConfiguration == null) {
                    continue;
                }

                // Saved SSIDs are stored quoted, so the quotes are removed before comparing with
                // the plain ssid.
                if ((wifiConfiguration.SSID.replace("\"", "")).equals(ssid)) {
                    wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                    return true;
                }
            }
        }

        // No saved match, so an open network is added. KeyMgmt.NONE means no password, and the
        // SSID is quoted as WifiConfiguration expects.
        WifiConfiguration wifiCong = new WifiConfiguration();
        wifiCong.SSID = "\"" + ssid + "\"";
        wifiCong.allowedAuthAlgorithms.clear();
        wifiCong.allowedGroupCiphers.clear();
        wifiCong.allowedKeyManagement.clear();
        wifiCong.allowedPairwiseCiphers.clear();
        wifiCong.allowedProtocols.clear();
        wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiCong.hiddenSSID = false;
        wifiCong.status = WifiConfiguration.Status.ENABLED;
        Log.i("wifiCong", wifiCong.toString());


        // addNetwork returns -1 on failure. No saved network has that id, so the loop finds no
        // match and the method returns false.
        int wcgId = wifiManager.addNetwork(wifiCong);

        for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
            if (wifiConfiguration.networkId == wcgId) {
                wifiManager.enableNetwork(wcgId, true);
                return true;
            }
        }

        return false;
    }
}
