/*
 * Drives one IsoDep card connection and builds the raw byte frames sent to it. Static builders
 * produce read, NDEF write, file write, select and authentication frames, either bare or wrapped
 * in an 8-byte header. Each header starts with 0xaa and carries in bytes 6 and 7 the length of
 * what follows, which always begins with 0x02. Offsets and lengths are written big-endian.
 * Instance methods attach the tag, then start connect, authentication, header-read and file-read
 * threads that share this object's isoDep and callback fields.
 */
package com.evvirio.impl.transfer;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.IsoDep;
import android.os.Build;

import com.evvirio.impl.CardCallback;
import com.evvirio.impl.card.CardFileImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NfcCardSession {
    /**
     * Null when built with the no-argument constructor; AuthTask and ConnectTask check it before
     * reporting.
     */
    CardCallback callback;
    /**
     * Set by attachTag and read directly by the task classes; it is null until then, so disconnect
     * and AuthTask need attachTag to run first.
     */
    IsoDep isoDep;
    ByteBuffer buffer = null;
    /**
     * The single tracked file read, reused or replaced by readFile and cancelled by disconnect;
     * header reads and authentication threads are never stored here.
     */
    TransferTask currentTask = null;

    NfcCardSession() {}

    public NfcCardSession(CardCallback callback) {
        this.callback = callback;
    }

    private static final int STATUS_OK = 0x00;
    /**
     * isSuccessStatus treats only these three values as failures.
     */
    private static final int FAILURE_STATUS_A = 0x34;
    private static final int FAILURE_STATUS_B = 0x30;
    private static final int FAILURE_STATUS_C = 0x04;
    private static final byte READ_CMD = 0x75;
    private static final byte FILE_WRITE_CMD = 0x7a;
    /**
     * Each file write carries at most 120 data bytes, a multiple of BLOCK_SIZE, so full chunks
     * need no padding.
     */
    private static final int FILE_CHUNK_SIZE = 0x78;
    /**
     * Write payloads are zero-padded up to a multiple of this size.
     */
    private static final byte BLOCK_SIZE = 4;
    /**
     * Largest size a single read frame requests; longer reads are split into several frames.
     */
    private static final int MAX_CHUNK_SIZE = 250;
    private static byte keyIndexA = 0x05;
    private static byte keyIndexB = 0x0e;
    private static int retryDelay = 25;


    /**
     * Emits one READ_CMD frame per 250 bytes, and the last frame asks only for what remains.
     * Offset 0 with length 600 gives 3 frames at offsets 0, 250 and 500, with sizes 250, 250 and
     * 100. Length 500 gives a full 250-byte last frame, because remainder works out to 250. Length
     * 0 gives an empty list.
     */
    protected static ArrayList<byte[]> splitIntoReadChunks(int offset, int length) {
        ArrayList<byte[]> commands = new ArrayList<byte[]>();
        int chunks = countChunks(length, MAX_CHUNK_SIZE);
        int remainder = length - (chunks - 1) * MAX_CHUNK_SIZE;
        int currentOffset = offset;
        for (int i = 0; i < chunks; i++) {
            if (i == chunks - 1) {
                commands.add(buildReadCommand(currentOffset, remainder));
            } else {
                commands.add(buildReadCommand(currentOffset, MAX_CHUNK_SIZE));
            }
            currentOffset += MAX_CHUNK_SIZE;
        }
        return commands;
    }

    /**
     * Returns a new six-byte array on each call, so a caller may change it without affecting later
     * calls.
     */
    private static byte[] defaultReadCommand() {
        byte[] command = new byte[6];
        command[0] = 0x7b;
        command[1] = 0x10;
        command[2] = (byte) 0x18;
        command[3] = 0x00;
        command[4] = 0x00;
        command[5] = (byte) 0xfa;
        return command;
    }

    /**
     * Uses the same chunking as splitIntoReadChunks, but each frame is a 16-byte header-wrapped
     * command carrying communicationMode.
     */
    protected static ArrayList<byte[]> splitIntoReadChunksWithHeader(int offset, int length, byte communicationMode) {
        ArrayList<byte[]> commands = new ArrayList<byte[]>();
        int chunks = countChunks(length, MAX_CHUNK_SIZE);
        int remainder = length - (chunks - 1) * MAX_CHUNK_SIZE;
        int currentOffset = offset;
        for (int i = 0; i < chunks; i++) {
            if (i == chunks - 1) {
                commands.add(buildReadCommandWithHeader(currentOffset, remainder, communicationMode));
            } else {
                commands.add(buildReadCommandWithHeader(currentOffset, MAX_CHUNK_SIZE, communicationMode));
            }
            currentOffset += MAX_CHUNK_SIZE;
        }
        return commands;
    }

    /**
     * Ceiling division: 600 bytes in 250-byte chunks is 2, plus 1 for the 100-byte rest, giving 3.
     * Zero bytes gives 0.
     */
    private static int countChunks(int bytes, int chunkSize) {
        int chunks = bytes / chunkSize;
        if (bytes % chunkSize != 0) {
            chunks++;
        }
        return chunks;
    }

    /**
     * Builds a 7-byte frame: offset 300 with size 250 gives 75 00 00 01 2c 00 fa. A size above
     * 65535 loses its high bits.
     */
    private static byte[] buildReadCommand(int offset, int size) {
        byte offsetMsb = (byte) (offset >> 24);
        byte offsetB3 = (byte) (offset >> 16);
        byte offsetB2 = (byte) (offset >> 8);
        byte offsetLsb = (byte) offset;
        byte lengthB2 = (byte) (size >> 8);
        byte lengthLsb = (byte) size;
        return new byte[]{
                READ_CMD,
                // offsetMsb.. offsetLsb
                offsetMsb, offsetB3, offsetB2, offsetLsb,
                // lengthB2.. lengthLsb
                lengthB2, lengthLsb};
    }

    private static byte[] buildReadCommandWithHeader(int offset, int size, byte communicationMode) {
        byte offsetMsb = (byte) (offset >> 24);
        byte offsetB3 = (byte) (offset >> 16);
        byte offsetB2 = (byte) (offset >> 8);
        byte offsetLsb = (byte) offset;
        byte lengthB2 = (byte) (size >> 8);
        byte lengthLsb = (byte) size;

        // Bytes 1 to 4 and byte 6 stay zero. Byte 7 is 8 because the command part in bytes 8 to 15
        // is exactly eight bytes long.
        byte[] command = new byte[16];
        // begin header (8 bytes)
        {
            command[0] = (byte) 0xaa;

            command[5] = communicationMode;

            // length of data that follows
            command[7] = 0x08;
        }
        // begin command
        {
            command[8] = 0x02;
            command[9] = READ_CMD;

            // offsetMsb.. offsetLsb
            command[10] = offsetMsb;
            command[11] = offsetB3;
            command[12] = offsetB2;
            command[13] = offsetLsb;
            // byte size
            command[14] = lengthB2;
            command[15] = lengthLsb;
        }

        return command;
    }

    /**
     * Lays out four prefix bytes, the NDEF encoding's length as two big-endian bytes, then the
     * encoding, and zero-pads the whole frame to a multiple of 4. A 20-byte encoding gives 4 + 2 +
     * 20 = 26 bytes, padded to 28.
     */
    static byte[] buildNdefWriteCommand(String url) {
        byte[] command = new byte[4];
        command[0] = 0x7b;
        command[2] = 0x18;
        NdefRecord named = NdefRecord.createUri(url);
        byte[] body;
        // The NdefMessage constructor that takes a record needs API 16, so older versions send the
        // bare record's bytes instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NdefMessage ndefMessage = new NdefMessage(named);
            body = ndefMessage.toByteArray();
        } else {
            body = named.toByteArray();
        }
        byte[] length = toTwoByteLength(body.length);
        byte[] merged = new byte[6 + body.length];
        System.arraycopy(command, 0, merged, 0, 4);
        System.arraycopy(length, 0, merged, 4, 2);
        System.arraycopy(body, 0, merged, 6, body.length);
        return padToBlock(merged);
    }

    static byte[] buildNdefWriteCommandWithHeader(String url) {
        byte[] targetStart = new byte[5];
        targetStart[0] = 0x02;
        targetStart[1] = 0x7b;
        targetStart[2] = 0x00;
        targetStart[3] = 0x18;
        targetStart[4] = 0x00;
        NdefRecord named = NdefRecord.createUri(url);
        byte[] body;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NdefMessage ndefMessage = new NdefMessage(named);
            body = ndefMessage.toByteArray();
        } else {
            body = named.toByteArray();
        }
        byte[] length = toTwoByteLength(body.length);
        int bodyLength = body.length + 2;
        // Here the padding rounds only the two length bytes plus the encoding, not the five
        // leading bytes. A 20-byte encoding gives bodyLength 22 and padding 2, so merged is 5 + 2
        // + 20 + 2 = 29 bytes and the full frame is 37 bytes.
        int padding = bodyLength % BLOCK_SIZE != 0 ? BLOCK_SIZE - bodyLength % BLOCK_SIZE : 0;
        byte[] merged = new byte[targetStart.length + length.length + body.length + padding];
        System.arraycopy(targetStart, 0, merged, 0, 5);
        System.arraycopy(length, 0, merged, 5, 2);
        System.arraycopy(body, 0, merged, 7, body.length);
        // 8-byte header carrying the length of the data that follows
        byte[] header = new byte[8];
        header[0] = (byte) 0xaa;
        header[6] = (byte) (merged.length >> 8);
        header[7] = (byte) merged.length;
        byte[] command = new byte[merged.length + 8];
        System.arraycopy(header, 0, command, 0, 8);
        System.arraycopy(merged, 0, command, 8, merged.length);
        return command;
    }

    /**
     * Reads at most one 120-byte chunk and frames it with prefixFileWriteCommand. The stream is
     * left open, positioned after the bytes consumed.
     */
    static byte[] buildFileWriteCommand(int address, InputStream inputStream) throws IOException {
        byte[] buffer = new byte[FILE_CHUNK_SIZE];
        int offset = 0;
        try {
            // read may return fewer bytes than asked for, so the loop keeps filling until the
            // buffer is full or the stream ends.
            while (offset < buffer.length) {
                int length = inputStream.read(buffer, offset, buffer.length - offset);
                // At end of stream the buffer is cut to the bytes actually read; a stream that is
                // already empty leaves a zero-length buffer.
                if (length == -1) {
                    byte[] remaining = new byte[offset];
                    // there's only the N remaining bytes
                    System.arraycopy(buffer, 0, remaining, 0, remaining.length);
                    buffer = remaining;
                    break;
                }
                offset += length;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        // Only a short final chunk can need padding. With 50 bytes the data becomes 52 and the
        // frame 57 bytes. An empty stream yields just the 5-byte prefix.
        if (buffer.length < FILE_CHUNK_SIZE) {
            buffer = padToBlock(buffer);
        }
        return prefixFileWriteCommand(address, buffer);
    }

    /**
     * Reads the chunk as buildFileWriteCommand does, but wraps it with wrapWithWriteHeader instead
     * of the 5-byte prefix.
     */
    static byte[] buildFileWriteCommandWithHeader(int address, InputStream inputStream) throws IOException {
        //个数
        //分块
        byte[] buffer = new byte[FILE_CHUNK_SIZE];
        int offset = 0;
        try {
            while (offset < buffer.length) {
                int length = inputStream.read(buffer, offset, buffer.length - offset);
                if (length == -1) {
                    byte[] remaining = new byte[offset];
                    // there's only the N remaining bytes
                    System.arraycopy(buffer, 0, remaining, 0, remaining.length);
                    buffer = remaining;
                    break;
                }
                offset += length;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        if (buffer.length < FILE_CHUNK_SIZE) {
            buffer = padToBlock(buffer);
        }
        return wrapWithWriteHeader(address, buffer);
    }

    /**
     * A full 120-byte chunk becomes a 125-byte frame.
     */
    private static byte[] prefixFileWriteCommand(int address, byte[] input) {
        byte[] header = new byte[5];
        // cmd
        header[0] = FILE_WRITE_CMD;
        // offset
        header[1] = (byte) (address >> 24);
        header[2] = (byte) (address >> 16);
        header[3] = (byte) (address >> 8);
        header[4] = (byte) address;
        byte[] output = new byte[input.length + header.length];
        System.arraycopy(header, 0, output, 0, header.length);
        System.arraycopy(input, 0, output, header.length, input.length);
        return output;
    }

    /**
     * The length in bytes 6 and 7 is block.length + 6, counting bytes 8 to 13 (0x02,
     * FILE_WRITE_CMD and four offset bytes) plus the data. A 120-byte block gives 126 and a
     * 134-byte frame. Bytes 1 to 4 stay zero.
     */
    private static byte[] wrapWithWriteHeader(int offset, byte[] block) {
        byte offsetMsb = (byte) (offset >> 24);
        byte offsetB3 = (byte) (offset >> 16);
        byte offsetB2 = (byte) (offset >> 8);
        byte offsetLsb = (byte) offset;
        byte lengthB2 = (byte) ((block.length + 6) >> 8);
        byte lengthLsb = (byte) (block.length + 6);
        byte[] header = new byte[14];
        {
            header[0] = (byte) 0xaa;
            header[5] = 0x06;
            // length of data that follows
            header[6] = lengthB2;
            header[7] = lengthLsb;
            header[8] = 0x02;
            //cmd
            header[9] = FILE_WRITE_CMD;
            // offsetMsb.. offsetLsb
            header[10] = offsetMsb;
            header[11] = offsetB3;
            header[12] = offsetB2;
            header[13] = offsetLsb;
        }

        byte[] merged = new byte[header.length + block.length];
        System.arraycopy(header, 0, merged, 0, header.length);
        System.arraycopy(block, 0, merged, header.length, block.length);
        return merged;
    }

    /**
     * Keeps only the low 16 bits, high byte first: 300 gives 01 2c, and 70000 wraps to 11 70.
     */
    static byte[] toTwoByteLength(int length) {
        byte lengthB2 = (byte) (length >> 8);
        byte lengthLsb = (byte) length;
        return new byte[]{lengthB2, lengthLsb};
    }

    /**
     * Returns the same array when its length is already a multiple of 4. Otherwise it returns a
     * zero-extended copy, so 50 becomes 52 and 121 becomes 124.
     */
    static byte[] padToBlock(byte[] buffer) {
        int remainder = buffer.length % BLOCK_SIZE;
        if (remainder == 0) {
            return buffer;
        }
        byte[] padded = new byte[buffer.length - remainder + BLOCK_SIZE];
        System.arraycopy(buffer, 0, padded, 0, buffer.length);
        return padded;
    }

    /**
     * Only 0x34, 0x30 and 0x04 give false; STATUS_OK and every other byte give true. Placing
     * default before those cases does not change this, because a switch matches case labels
     * wherever default sits.
     */
    static boolean isSuccessStatus(byte status) {
        switch (status) {
            case STATUS_OK:
                return true;
            default:
                return true;
            case FAILURE_STATUS_A:
            case FAILURE_STATUS_B:
            case FAILURE_STATUS_C:
                return false;
        }
    }

    /**
     * Returns a new array on each call. AuthTask sends it first and requires a reply starting with
     * 0x88.
     */
    static byte[] getSelectApplicationCommand() {
        byte[] command = new byte[]{
                (byte) 0x7b, (byte) 0x10, (byte) 0x10, (byte) 0x00, 0x0, 0x0f
        };
        return command;
    }

    /**
     * Byte 7 is 7 because the command part is 0x02, 0x7b and the five fileNo bytes, giving a
     * 15-byte frame in all.
     */
    static byte[] buildSelectFileCommand() {
        byte[] fileNo = {(byte) 0x10, (byte) 0x10, 0x00, 0x00, 0x0f};

        byte[] command = new byte[15];
        // begin header (8 bytes)
        {
            command[0] = (byte) 0xaa;

            command[5] = 0x08;

            // length of data that follows
            command[7] = 0x07;
        }
        // begin command
        {
            command[8] = 0x02;
            command[9] = 0x7b;

            command[10] = fileNo[0];
            command[11] = fileNo[1];
            command[12] = fileNo[2];
            command[13] = fileNo[3];
            command[14] = fileNo[4];
        }

        return command;
    }

    /**
     * Produces 10 bytes: two fixed bytes, then eight bytes of a random long, lowest byte first.
     */
    static byte[] generateRandomChallenge() {
        ByteBuffer buffer = ByteBuffer.allocate(10);
        buffer.put((byte) 0x7c);
        buffer.put((byte) 0x00);
        // The value stays below 10^16, which is under 2^56, so the eighth byte written is always
        // zero.
        double value = new SecureRandom().nextDouble() * 10000000000000000L;
        long randomLong = (long) value;
        for (int i = 0; i < 8; i++) {
            buffer.put(Long.valueOf(randomLong & 0xFF).byteValue());
            randomLong >>= 8;
        }
        return buffer.array();
    }

    /**
     * Byte 7, 0x0b = 11, counts the 0x02 byte and the 10 challenge bytes, making 9 + 10 = 19 bytes
     * in all.
     */
    static byte[] buildAuthRequest() {
        ByteBuffer buffer = ByteBuffer.allocate(19);
        buffer.put((byte) 0xaa);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x09);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x0b);
        buffer.put((byte) 0x02);
        buffer.put(generateRandomChallenge());
        return buffer.array();
    }

    /**
     * Returns two fixed bytes followed by rnd encrypted with DES in CBC mode without padding,
     * keyed by deriveDesKey(rawKey). rnd must be exactly 8 bytes: without padding its length must
     * be a multiple of 8, and only 8 result bytes fit the 10-byte buffer. AuthTask checks that
     * length first.
     */
    static byte[] encryptChallenge(final byte[] rnd, final byte[] rawKey) {
        ByteBuffer buffer = ByteBuffer.allocate(10);
        buffer.put((byte) 0x7c);
        buffer.put((byte) 0x10);
        // init IV to zero for CBC mode
        byte[] IV = new byte[8];
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/NOPadding");
            IvParameterSpec ivspec = new IvParameterSpec(IV);
            SecretKeySpec skeySpec = new SecretKeySpec(deriveDesKey(rawKey), "DES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
            encrypted = cipher.doFinal(rnd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        buffer.put(encrypted);
        return buffer.array();
    }

    /**
     * Uses the same 19-byte layout as buildAuthRequest, but byte 5 is 0x0a and encryptChallenge
     * output replaces a new challenge.
     */
    static byte[] buildAuthCommand(byte[] data, final byte[] rawKey) {
        ByteBuffer buffer = ByteBuffer.allocate(19);
        buffer.put((byte) 0xaa);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x0a);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x0b);
        buffer.put((byte) 0x02);
        buffer.put(encryptChallenge(data, rawKey));
        return buffer.array();

    }

    /**
     * Copies rawKey into an 8-byte array, leaving any unused tail zero, then XORs each byte with
     * the matching concatFactor byte. A rawKey longer than 8 bytes makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    private static byte[] deriveDesKey(byte[] rawKey) {
        byte[] keyBytes = new byte[8];
        byte[] concatFactor = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00};
        System.arraycopy(rawKey, 0, keyBytes, 0, rawKey.length);
        byte[] newKey = new byte[keyBytes.length];
        for (int i = 0; i < keyBytes.length; i++) {
            byte keyFactor = keyBytes[i];
            newKey[i] = (byte) (keyFactor ^ concatFactor[i]);
        }

        return newKey;
    }

    /**
     * Reads inData as 5-byte groups. Each group starting with 0x88 adds its next three bytes; the
     * first group that does not adds its own first four bytes and ends the scan. The pieces are
     * joined in order, so 88 a b c x d e f g y gives a b c d e f g. Input under 5 bytes leaves the
     * list empty, and get(0) then throws.
     */
    byte[] reassembleFrames(byte[] inData) {
        List<byte[]> packetList = new ArrayList<byte[]>();
        int rounds = inData.length / 5;
        for (int i = 0; i < rounds; i++) {
            if (inData[5 * i] == (byte) 0x88) {
                byte[] container = new byte[3];
                System.arraycopy(inData, 5 * i + 1, container, 0, 3);
                packetList.add(container);
            } else {
                byte[] container = new byte[4];
                System.arraycopy(inData, 5 * i, container, 0, 4);
                packetList.add(container);
                break;
            }
        }

        int listLength = packetList.size();
        byte[] fileBlock = packetList.get(0);
        for (int i = 1; i < listLength; i++) {
            byte[] nextBlock = packetList.get(i);
            byte[] newmergedData = new byte[fileBlock.length + nextBlock.length];
            System.arraycopy(fileBlock, 0, newmergedData, 0, fileBlock.length);
            System.arraycopy(nextBlock, 0, newmergedData, fileBlock.length, nextBlock.length);
            fileBlock = newmergedData;
        }
        return fileBlock;

    }

    /**
     * Groups the input as reassembleFrames does but returns the pieces unjoined; input under 5
     * bytes gives an empty list.
     */
    static List<byte[]> splitFrames(byte[] inData) {
        List<byte[]> packetList = new ArrayList<byte[]>();
        int rounds = inData.length / 5;
        for (int i = 0; i < rounds; i++) {
            if (inData[5 * i] == (byte) 0x88) {
                byte[] container = new byte[3];
                System.arraycopy(inData, 5 * i + 1, container, 0, 3);
                packetList.add(container);
            } else {
                byte[] container = new byte[4];
                System.arraycopy(inData, 5 * i, container, 0, 4);
                packetList.add(container);
                break;
            }
        }
        return packetList;
    }

    /**
     * Returns before the connection is made, so a connect failure reaches the caller only through
     * callback.onError.
     */
    public void attachTag(IsoDep isodep) {
        System.out.println("set isodep");
        this.isoDep = isodep;
        new Thread(new ConnectTask(this)).start();
    }

    /**
     * isoDep is used without a null check, so attachTag must have run. The tracked file read is
     * cancelled before the tag is closed; header reads and authentication threads are not stopped
     * here.
     */
    public void disconnect() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if (isoDep.isConnected()) {
            try {
                isoDep.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new CardReadThread on each call without storing it in currentTask.
     */
    public void readHeader() {
        CardReadThread transfer = new CardReadThread(this);
        transfer.start();
    }

    /**
     * Each call starts a separate AuthTask, which reports only through callback.
     */
    public void startAuthentication() {
        AuthTask transfer = new AuthTask(this);
        transfer.start();
    }

    /**
     * A request for the file that a running task is already reading is ignored. Any other current
     * task, running or stopped, is cancelled and replaced, so only the newest FileReadThread is
     * tracked.
     */
    public void readFile(CardFileImpl file) {
        if (currentTask != null) {
            if (currentTask.getCardFile() != null && !currentTask.isStopped() && currentTask.getCardFile().equals(file)) {
                return;
            } else {
                currentTask.cancel();
            }
        }
        FileReadThread transfer = new FileReadThread(this, file);
        transfer.start();
        currentTask = transfer;
    }

}
