/*
 * Reads chunks out of a WF container, taken from the app's assets or a file path, and decrypts the
 * ones it returns. The layout the code walks is an 8-byte marker, one byte choosing the byte order
 * and a 2-byte field. A header chunk of type 0 follows, then data chunks until one of type -1.
 * Each chunk is a 4-byte length, a 4-byte type, a 4-byte id, its data and a 4-byte tag; the type's
 * hundreds part is its category and its last two digits pick the cipher. findChunk returns the
 * first chunk with a given category and id, and readChunks returns every category-4 chunk whose id
 * is listed; each has a stream form and a RandomAccessFile form with the same logic.
 */
package com.belribex.anycam;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class WfParser {

    /**
     * One parsed chunk. data is null when the stored length is 0 or less, and after decryptChunks
     * it holds only the decrypted payload, without the IV prefix.
     */
    public static final class Chunk {
        int chunkType;
        int chunkId;
        public byte[] data;
        String tag;
    }

    /**
     * One 12-byte record from the header chunk's data: a type, an offset and a length, each a
     * 4-byte integer in the file's byte order.
     */
    static final class ChunkEntry {
        private final int entryType;
        private final int entryOffset;
        private final int entryLength;

        public ChunkEntry(int type, int offset, int length) {
            entryType = type;
            entryOffset = offset;
            entryLength = length;
        }
    }

    /**
     * Scans the stream chunk by chunk and returns the first chunk whose category (type / 100)
     * equals chunkType and whose id matches, decrypted. It returns null when the end chunk comes
     * first. The stream is closed on every path, including exceptions. Example: type 402 matches
     * chunkType 4, and its mode 2 means a 16-byte IV.
     */
    private static Chunk findChunkInStream(InputStream stream, int chunkType, int chunkId) throws IOException {
        System.currentTimeMillis();
        List<Chunk> chunkList = new ArrayList<>();
        try {
            // The first 8 bytes must decode to the marker string the code compares with, or the
            // data is rejected.
            if (!"".equals(CryptoUtils.toStr(readBytes(stream, 8)))) {
                throw new IOException("Not a WF file.");
            }
            // A zero byte after the magic marks little-endian data
            boolean littleEndian = true;
            if (readBytes(stream, 1)[0] != 0) {
                littleEndian = false;
            }
            // The 2-byte field is read only to move past it, and its value is not used.
            bytesToShort(readBytes(stream, 2), littleEndian);
            // The first chunk must be the header, type 0; its data is not examined on this path.
            if (readChunkFromStream(stream, littleEndian).chunkType != 0) {
                throw new IOException("WF file first chunk is not a header");
            }
            while (true) {
                Chunk chunk = readChunkFromStream(stream, littleEndian);
                if (chunk.chunkType == -1) {
                    break;
                }
                // Rejects a second type-0 chunk appearing after the header.
                checkChunkType(chunk.chunkType);
                if (chunk.chunkType / 100 == chunkType && chunk.chunkId == chunkId) {
                    // Length is checked before decryption so the IV copy in decryptChunks cannot
                    // read past a short or null data array.
                    checkChunkLength(chunk);
                    chunkList.add(chunk);
                    decryptChunks(chunkList);
                    return chunk;
                }
            }
            return null;
        } finally {
            stream.close();
        }
    }

    public static Chunk findChunk(Context context, String path, int chunkType, int chunkId) throws IOException {
        if (path.startsWith("file://") || path.startsWith("/")) {
            return findChunkInFile(BitmapLoader.stripFileScheme(path), chunkType, chunkId);
        }
        return findChunkInStream(context.getAssets().open(path), chunkType, chunkId);
    }

    /**
     * Same walk as findChunkInStream, but RandomAccessFile's own readInt and readUnsignedShort are
     * big-endian, so the little-endian case goes through the readInt and readShort helpers below.
     */
    private static Chunk findChunkInFile(String path, int chunkType, int chunkId) throws IOException {
        System.currentTimeMillis();
        List<Chunk> chunkList = new ArrayList<>();
        RandomAccessFile file = new RandomAccessFile(new File(path), "");
        try {
            byte[] magic = new byte[8];
            file.readFully(magic);
            if (!"".equals(CryptoUtils.toStr(magic))) {
                throw new IOException("Not a WF file.");
            }
            // A zero byte after the marker means little-endian, and any other value means
            // big-endian.
            boolean littleEndian = file.read() == 0;
            if (littleEndian) {
                readShort(file);
            } else {
                file.readUnsignedShort();
            }
            if (readChunk(file, littleEndian).chunkType != 0) {
                throw new IOException("WF file first chunk is not a header");
            }
            while (true) {
                Chunk chunk = readChunk(file, littleEndian);
                if (chunk.chunkType == -1) {
                    break;
                }
                checkChunkType(chunk.chunkType);
                if (chunk.chunkType / 100 == chunkType && chunk.chunkId == chunkId) {
                    checkChunkLength(chunk);
                    chunkList.add(chunk);
                    decryptChunks(chunkList);
                    System.currentTimeMillis();
                    return chunk;
                }
            }
            return null;
        } finally {
            file.close();
        }
    }

    /**
     * Chooses file or asset by the path exactly as findChunk does, and returns the matching chunks
     * in file order, possibly none.
     */
    public static List<Chunk> readChunks(Context context, String path, List<Integer> chunkIds) throws IOException {
        if (path.startsWith("file://") || path.startsWith("/")) {
            return readChunksFromFile(BitmapLoader.stripFileScheme(path), chunkIds);
        }
        return readChunksFromStream(context.getAssets().open(path), chunkIds);
    }

    /**
     * Unlike the find methods, this reads all the way to the end chunk, collects every category-4
     * chunk whose id is in chunkIds, and then decrypts them all at once. An id listed twice still
     * adds a chunk only once, because the inner loop stops at the first match. An empty chunkIds
     * gives an empty list after a full scan.
     */
    private static List<Chunk> readChunksFromStream(InputStream stream, List<Integer> chunkIds) throws IOException {
        System.currentTimeMillis();
        List<Chunk> chunkList = new ArrayList<>();
        try {
            if (!"".equals(CryptoUtils.toStr(readBytes(stream, 8)))) {
                throw new IOException("Not a WF file.");
            }
            boolean littleEndian = true;
            if (readBytes(stream, 1)[0] != 0) {
                littleEndian = false;
            }
            bytesToShort(readBytes(stream, 2), littleEndian);
            Chunk header = readChunkFromStream(stream, littleEndian);
            if (header.chunkType != 0) {
                throw new IOException("WF file first chunk is not a header");
            }
            readChunkEntries(header.data, littleEndian);
            while (true) {
                Chunk chunk = readChunkFromStream(stream, littleEndian);
                if (chunk.chunkType == -1) {
                    break;
                }
                checkChunkType(chunk.chunkType);
                for (Integer id : chunkIds) {
                    if (chunk.chunkType / 100 == 4 && chunk.chunkId == id) {
                        checkChunkLength(chunk);
                        chunkList.add(chunk);
                        break;
                    }
                }
            }
            decryptChunks(chunkList);
            System.currentTimeMillis();
            return chunkList;
        } finally {
            stream.close();
        }
    }

    /**
     * File form of readChunksFromStream. Decryption happens only after the end chunk is reached,
     * so an exception midway returns no chunks at all.
     */
    private static List<Chunk> readChunksFromFile(String path, List<Integer> chunkIds) throws IOException {
        System.currentTimeMillis();
        RandomAccessFile file = new RandomAccessFile(new File(path), "");
        try {
            List<Chunk> chunkList = new ArrayList<>();
            byte[] magic = new byte[8];
            file.readFully(magic);
            if (!"".equals(CryptoUtils.toStr(magic))) {
                throw new IOException("Not a WF file.");
            }
            boolean littleEndian = file.read() == 0;
            if (littleEndian) {
                readShort(file);
            } else {
                file.readUnsignedShort();
            }
            Chunk header = readChunk(file, littleEndian);
            if (header.chunkType != 0) {
                throw new IOException("WF file first chunk is not a header");
            }
            readChunkEntries(header.data, littleEndian);
            while (true) {
                Chunk chunk = readChunk(file, littleEndian);
                if (chunk.chunkType == -1) {
                    break;
                }
                checkChunkType(chunk.chunkType);
                for (Integer id : chunkIds) {
                    if (chunk.chunkType / 100 == 4 && chunk.chunkId == id) {
                        checkChunkLength(chunk);
                        chunkList.add(chunk);
                        break;
                    }
                }
            }
            decryptChunks(chunkList);
            System.currentTimeMillis();
            return chunkList;
        } finally {
            file.close();
        }
    }

    // The last two digits of the chunk type select how its data is encrypted
    private static void decryptChunks(List<Chunk> chunks) {
        // Each chunk's data is an IV followed by ciphertext: modes 2 and 5 use a 16-byte IV, modes
        // 3 and 4 an 8-byte one, and any other mode leaves the data as stored. Callers run
        // checkChunkLength first, so the copies below never start past the end of the array.
        // Example: mode 2 with 48 bytes gives a 16-byte IV and a 32-byte payload.
        for (Chunk chunk : chunks) {
            byte[] iv;
            byte[] payload;
            switch (chunk.chunkType % 100) {
                case 2:
                    iv = new byte[16];
                    System.arraycopy(chunk.data, 0, iv, 0, 16);
                    payload = new byte[chunk.data.length - 16];
                    System.arraycopy(chunk.data, 16, payload, 0, payload.length);
                    // decryptInPlace is handed the payload array and the chunk then keeps that
                    // same array, so the result depends on the bytes being changed in place.
                    CryptoUtils.decryptInPlace(iv, payload);
                    chunk.data = payload;
                    break;
                case 3:
                    iv = new byte[8];
                    System.arraycopy(chunk.data, 0, iv, 0, 8);
                    payload = new byte[chunk.data.length - 8];
                    System.arraycopy(chunk.data, 8, payload, 0, payload.length);
                    // Modes 3, 4 and 5 differ only in the key size passed to deriveKey (64, 192 or
                    // 128) and the matching decrypt call, and each replaces data with the array
                    // that call returns.
                    chunk.data = CryptoUtils.decrypt64(CryptoUtils.deriveKey(new String(new byte[]{}),
                            CryptoUtils.md5String(new String(new byte[]{})), 64), iv, payload);
                    break;
                case 4:
                    iv = new byte[8];
                    System.arraycopy(chunk.data, 0, iv, 0, 8);
                    payload = new byte[chunk.data.length - 8];
                    System.arraycopy(chunk.data, 8, payload, 0, payload.length);
                    chunk.data = CryptoUtils.decrypt192(CryptoUtils.deriveKey(new String(new byte[]{}),
                            CryptoUtils.md5String(new String(new byte[]{})), 192), iv, payload);
                    break;
                case 5:
                    iv = new byte[16];
                    System.arraycopy(chunk.data, 0, iv, 0, 16);
                    payload = new byte[chunk.data.length - 16];
                    System.arraycopy(chunk.data, 16, payload, 0, payload.length);
                    chunk.data = CryptoUtils.decrypt128(CryptoUtils.deriveKey(new String(new byte[]{}),
                            CryptoUtils.md5String(new String(new byte[]{})), 128), iv, payload);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads one chunk at the file pointer. The stored length is compared with the bytes left after
     * type and id, so a corrupt length fails before any array is allocated. Example: length 10
     * with 6 bytes left throws. A length of 0 or less reads no data and leaves data null, and the
     * 4-byte tag is read either way.
     */
    private static Chunk readChunk(RandomAccessFile file, boolean littleEndian) throws IOException {
        Chunk chunk = new Chunk();
        int length;
        if (littleEndian) {
            length = readInt(file);
        } else {
            length = file.readInt();
        }
        chunk.chunkType = littleEndian ? readInt(file) : file.readInt();
        chunk.chunkId = littleEndian ? readInt(file) : file.readInt();
        if (length > file.length() - file.getFilePointer()) {
            throw new IOException("WF chunk length exceeds file size");
        }
        if (length > 0) {
            byte[] data = new byte[length];
            file.readFully(data);
            chunk.data = data;
        }
        byte[] tagBytes = new byte[4];
        file.readFully(tagBytes);
        chunk.tag = CryptoUtils.toStr(tagBytes);
        return chunk;
    }

    /**
     * Stream form of readChunk. It has no size check up front, but readBytes throws EOFException
     * if the stream ends before length bytes arrive.
     */
    private static Chunk readChunkFromStream(InputStream stream, boolean littleEndian) throws IOException {
        Chunk chunk = new Chunk();
        int length = bytesToInt(readBytes(stream, 4), littleEndian);
        chunk.chunkType = bytesToInt(readBytes(stream, 4), littleEndian);
        chunk.chunkId = bytesToInt(readBytes(stream, 4), littleEndian);
        // The guard matters beyond skipping empty data, because readBytes treats a count of 0 or
        // less as "read to the end of the stream".
        if (length > 0) {
            chunk.data = readBytes(stream, length);
        }
        chunk.tag = CryptoUtils.toStr(readBytes(stream, 4));
        return chunk;
    }

    // Each entry is three 4-byte integers
    private static List<ChunkEntry> readChunkEntries(byte[] data, boolean littleEndian) throws IOException {
        List<ChunkEntry> entries = new ArrayList<>();
        if (data == null) {
            return entries;
        }
        // Trailing bytes that do not fill a whole 12-byte entry are ignored, so 30 bytes give 2
        // entries and leave 6 bytes unread.
        int count = data.length / 12;
        byte[] buffer = new byte[4];
        for (int index = 0; index < count; index++) {
            int offset = index * 12;
            System.arraycopy(data, offset, buffer, 0, 4);
            int type = bytesToInt(buffer, littleEndian);
            System.arraycopy(data, offset + 4, buffer, 0, 4);
            int entryOffset = bytesToInt(buffer, littleEndian);
            System.arraycopy(data, offset + 8, buffer, 0, 4);
            int length = bytesToInt(buffer, littleEndian);
            entries.add(new ChunkEntry(type, entryOffset, length));
        }
        return entries;
    }

    /**
     * Ensures a chunk whose mode needs an IV has at least that many bytes. Data exactly the IV
     * length passes and decrypts an empty payload. Modes without an IV pass unchecked, even with
     * null data.
     */
    private static void checkChunkLength(Chunk chunk) throws IOException {
        int ivLength;
        switch (chunk.chunkType % 100) {
            case 2:
            case 5:
                ivLength = 16;
                break;
            case 3:
            case 4:
                ivLength = 8;
                break;
            default:
                return;
        }
        if (chunk.data == null || chunk.data.length < ivLength) {
            throw new IOException("WF chunk data is too short");
        }
    }

    /**
     * Types 0 and -1 are kept for the header and end chunks, so neither may appear as a data
     * chunk.
     */
    private static void checkChunkType(int type) throws IOException {
        if (type == 0) {
            throw new IOException(String.format("Data chunk type can not be header chunk type: 0x%x", 0));
        } else if (type == -1) {
            throw new IOException(String.format("Data chunk type can not be end chunk type: 0x%x", -1));
        }
    }

    /**
     * Decodes the bytes in the given order and masks the result to 0 through 65535, so FF FF gives
     * 65535 rather than -1. At least 2 bytes must be supplied, or getShort throws.
     */
    private static int bytesToShort(byte[] bytes, boolean littleEndian) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        ByteOrder order;
        if (littleEndian) {
            order = ByteOrder.LITTLE_ENDIAN;
        } else {
            order = ByteOrder.BIG_ENDIAN;
        }

        buffer.order(order);
        buffer.put(bytes);
        ((Buffer) buffer).flip();
        return buffer.getShort() & 0xffff;
    }

    /**
     * Like bytesToShort, but returns the signed 4-byte value, so FF FF FF FF gives -1, which is
     * how the end chunk type is recognised.
     */
    private static int bytesToInt(byte[] bytes, boolean littleEndian) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        ByteOrder order;
        if (littleEndian) {
            order = ByteOrder.LITTLE_ENDIAN;
        } else {
            order = ByteOrder.BIG_ENDIAN;
        }

        buffer.order(order);
        buffer.put(bytes);
        ((Buffer) buffer).flip();
        return buffer.getInt();
    }

    /**
     * Little-endian 2-byte read for RandomAccessFile, whose own readShort is big-endian.
     */
    private static int readShort(RandomAccessFile file) throws IOException {
        byte[] bytes = new byte[2];
        file.readFully(bytes);
        return bytesToShort(bytes, true);
    }

    /**
     * Little-endian 4-byte read for RandomAccessFile, whose own readInt is big-endian.
     */
    private static int readInt(RandomAccessFile file) throws IOException {
        byte[] bytes = new byte[4];
        file.readFully(bytes);
        return bytesToInt(bytes, true);
    }

    /**
     * Returns exactly count bytes or throws EOFException, while a count of 0 or less reads the
     * stream to its end. Reads go through a buffer of at most 16384 bytes that is shrunk to the
     * remainder near the end, so no read takes bytes past count. For 20000 bytes, a full first
     * read of 16384 leaves 3616, and the buffer is replaced by one of 3616 bytes.
     */
    private static byte[] readBytes(InputStream stream, int count) throws IOException {
        skipFully(stream, 0L);
        ByteArrayOutputStream output = new ByteArrayOutputStream(count <= 0 ? 32 : Math.min(count, 16384));
        int bufferSize = 16384;
        if (count <= 0) {
            byte[] buffer = new byte[16384];

            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } else {
            if (count < 16384) {
                bufferSize = count;
            }
            byte[] buffer = new byte[bufferSize];
            int total = 0;

            while (true) {
                // read may return fewer bytes than the buffer holds, so the loop continues until
                // total reaches count or the stream ends.
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
                total += read;
                if (total == count) {
                    break;
                }

                int remaining = count - total;
                if (remaining < bufferSize) {
                    buffer = new byte[remaining];
                }
            }
            if (total != count) {
                throw new EOFException("WF file ends inside a chunk");
            }
        }

        flushQuietly(output);
        byte[] result = output.toByteArray();
        closeQuietly(output);
        return result;
    }

    /**
     * Loops because a single skip may skip fewer bytes than asked.
     */
    private static void skipFully(InputStream stream, long count) throws IOException {
        while (count > 0L) {
            count -= stream.skip(count);
        }
    }

    /**
     * Flushes each non-null argument and ignores any exception it throws.
     */
    private static void flushQuietly(Flushable... flushables) {
        for (Flushable flushable : flushables) {
            if (flushable != null) {
                try {
                    flushable.flush();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Closes each non-null argument and ignores any exception; closing a ByteArrayOutputStream has
     * no effect, and its bytes were already copied out.
     */
    private static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
