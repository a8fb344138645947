/*
 * Parses a chunked binary container, read from an asset stream or a file path, and returns the
 * first data chunk whose category and id match, with its payload decoded according to its type.
 * Both readers check an 8-byte signature, read a byte-order flag and a 2-byte field, require a
 * header chunk of type 0, then scan chunks until the end marker of type -1. Each chunk holds a
 * length, a type and an id as 32-bit ints in the file's byte order, then the payload and a 4-byte
 * tag. The type carries two values: type / 100 is the category the search compares, and type % 100
 * picks the decoding.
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

public final class WfReader {

  /**
   * One parsed chunk; data stays null when the stored length is zero or negative, and fourCc holds
   * the 4-byte trailer as text.
   */
  public static final class Chunk {
    int type;
    int id;
    public byte[] data;
    String fourCc;
  }

  /**
   * Reads the stream in order, stops at the first match and returns it decoded, or returns null if
   * the end marker comes first; the stream is closed in every case, including on exception.
   */
  private static Chunk findChunkInStream(InputStream inputStream, int category, int chunkId) throws IOException {
    System.currentTimeMillis();
    List<Chunk> chunks = new ArrayList<>();
    try {
      String magic = CryptoUtils.toStr(readBytes(inputStream, 8));
      if (!"".equals(magic)) {
        throw new IOException("Not a WF file.");
      }
      // A flag byte of 0 selects little-endian for every later field; any other value means
      // big-endian.
      boolean littleEndian = readBytes(inputStream, 1)[0] == 0;
      // 2-byte field that is read but not used
      toUnsignedShort(readBytes(inputStream, 2), littleEndian);
      Chunk header = readChunkFromStream(inputStream, littleEndian);
      if (header.type != 0) {
        throw new IOException("WF file first chunk is not a header");
      }
      while (true) {
        Chunk chunk = readChunkFromStream(inputStream, littleEndian);
        if (chunk.type == -1) {
          break;
        }
        checkChunkType(chunk.type);
        // For example, type 305 has category 3 and decode mode 5, so it matches a search for
        // category 3 and is decoded by case 5.
        if (chunk.type / 100 == category && chunk.id == chunkId) {
          chunks.add(chunk);
          // Only the matched chunk is decoded; chunks that are skipped are never decrypted.
          decodeChunks(chunks);
          return chunk;
        }
      }
      return null;
    } finally {
      inputStream.close();
    }
  }

  public static Chunk findChunk(Context context, String path, int category, int chunkId) throws IOException {
    return isAbsolutePath(path) ? findChunkInFile(BitmapLoader.stripFileScheme(path), category, chunkId)
        : findChunkInStream(context.getAssets().open(path), category, chunkId);
  }

  private static boolean isAbsolutePath(String path) {
    return path.startsWith("file://") || path.startsWith("/");
  }

  private static Chunk findChunkInFile(String filePath, int category, int chunkId) throws IOException {
    System.currentTimeMillis();
    List<Chunk> chunks = new ArrayList<>();
    RandomAccessFile randomAccessFile = new RandomAccessFile(new File(filePath), "");
    try {
      byte[] magicBytes = new byte[8];
      randomAccessFile.readFully(magicBytes);
      String magic = CryptoUtils.toStr(magicBytes);
      if (!"".equals(magic)) {
        throw new IOException("Not a WF file.");
      }
      boolean littleEndian = randomAccessFile.read() == 0;
      // 2-byte field that is read but not used
      if (littleEndian) {
        readLittleEndianUShort(randomAccessFile);
      } else {
        randomAccessFile.readUnsignedShort();
      }
      Chunk header = readChunkFromFile(randomAccessFile, littleEndian);
      if (header.type != 0) {
        throw new IOException("WF file first chunk is not a header");
      }
      while (true) {
        Chunk chunk = readChunkFromFile(randomAccessFile, littleEndian);
        if (chunk.type == -1) {
          break;
        }
        checkChunkType(chunk.type);
        if (chunk.type / 100 == category && chunk.id == chunkId) {
          chunks.add(chunk);
          decodeChunks(chunks);
          System.currentTimeMillis();
          return chunk;
        }
      }
      return null;
    } finally {
      randomAccessFile.close();
    }
  }

  /**
   * Replaces each chunk's data by its decoded form according to type % 100: 0, 1 and unlisted
   * values are left as they are; 2 decrypts in place after a 16-byte IV; 3 and 4 use an 8-byte IV
   * with 64- and 192-bit keys derived by CryptoUtils; 5 uses a 16-byte IV with a 128-bit key. In
   * each decrypting case the IV is the leading bytes of data and the rest is the payload, so data
   * shorter than the IV throws an index exception and null data throws NullPointerException.
   */
  private static void decodeChunks(List<Chunk> chunks) {
    for (Chunk chunk : chunks) {
      byte[] randomInitialVector;
      byte[] payload;
      switch (chunk.type % 100) {
        case 0:
        case 1:
        default:
          break;
        case 2:
          randomInitialVector = new byte[16];
          System.arraycopy(chunk.data, 0, randomInitialVector, 0, randomInitialVector.length);
          payload = new byte[chunk.data.length - randomInitialVector.length];
          System.arraycopy(chunk.data, randomInitialVector.length, payload, 0, payload.length);
          CryptoUtils.decryptInPlace(randomInitialVector, payload);
          // The IV is dropped, and data becomes the payload array that decryptInPlace changed.
          chunk.data = payload;
          break;
        case 3:
          randomInitialVector = new byte[8];
          System.arraycopy(chunk.data, 0, randomInitialVector, 0, randomInitialVector.length);
          payload = new byte[chunk.data.length - randomInitialVector.length];
          System.arraycopy(chunk.data, randomInitialVector.length, payload, 0, payload.length);
          String desSource = new String(new byte[]{});
          String desKey = CryptoUtils.deriveKey(desSource, CryptoUtils.md5String(desSource), 64);
          chunk.data = CryptoUtils.decrypt64(desKey, randomInitialVector, payload);
          break;
        case 4:
          randomInitialVector = new byte[8];
          System.arraycopy(chunk.data, 0, randomInitialVector, 0, randomInitialVector.length);
          payload = new byte[chunk.data.length - randomInitialVector.length];
          System.arraycopy(chunk.data, randomInitialVector.length, payload, 0, payload.length);
          String altSource = new String(new byte[]{});
          String altKey = CryptoUtils.deriveKey(altSource, CryptoUtils.md5String(altSource), 192);
          chunk.data = CryptoUtils.decrypt192(altKey, randomInitialVector, payload);
          break;
        case 5:
          randomInitialVector = new byte[16];
          System.arraycopy(chunk.data, 0, randomInitialVector, 0, randomInitialVector.length);
          payload = new byte[chunk.data.length - randomInitialVector.length];
          System.arraycopy(chunk.data, randomInitialVector.length, payload, 0, payload.length);
          String aesSource = new String(new byte[]{});
          String aesKey = CryptoUtils.deriveKey(aesSource, CryptoUtils.md5String(aesSource), 128);
          chunk.data = CryptoUtils.decrypt128(aesKey, randomInitialVector, payload);
          break;
      }
    }
  }

  /**
   * Reads one chunk from the file's current position, so the fields must be read in this order.
   * Little-endian ints go through a byte buffer because RandomAccessFile.readInt always reads
   * big-endian.
   */
  private static Chunk readChunkFromFile(RandomAccessFile file, boolean littleEndian) throws IOException {
    Chunk chunk = new Chunk();
    int dataLength = littleEndian ? readLittleEndianInt(file) : file.readInt();
    chunk.type = littleEndian ? readLittleEndianInt(file) : file.readInt();
    chunk.id = littleEndian ? readLittleEndianInt(file) : file.readInt();
    if (dataLength > 0) {
      byte[] data = new byte[dataLength];
      file.readFully(data);
      chunk.data = data;
    }
    byte[] footerBytes = new byte[4];
    file.readFully(footerBytes);
    chunk.fourCc = CryptoUtils.toStr(footerBytes);
    return chunk;
  }

  /**
   * The stream version of readChunkFromFile; readBytes throws EOFException if the stream ends
   * partway through a field or the payload.
   */
  private static Chunk readChunkFromStream(InputStream inputStream, boolean littleEndian) throws IOException {
    Chunk chunk = new Chunk();
    int dataLength = toInt(readBytes(inputStream, 4), littleEndian);
    chunk.type = toInt(readBytes(inputStream, 4), littleEndian);
    chunk.id = toInt(readBytes(inputStream, 4), littleEndian);
    if (dataLength > 0) {
      chunk.data = readBytes(inputStream, dataLength);
    }
    chunk.fourCc = CryptoUtils.toStr(readBytes(inputStream, 4));
    return chunk;
  }

  /**
   * Rejects a second header chunk inside the data section.
   */
  private static void checkChunkType(int chunkType) throws IOException {
    if (chunkType == 0) {
      throw new IOException("Data chunk type can not be header chunk type: 0x0");
    }
    if (chunkType == -1) {
      throw new IOException("Data chunk type can not be end chunk type: 0xffffffff");
    }
  }

  /**
   * The mask turns the signed short into the range 0 to 65535, so the bytes FF FF give 65535
   * instead of -1.
   */
  private static int toUnsignedShort(byte[] bytes, boolean littleEndian) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
    buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    buffer.put(bytes);
    ((Buffer) buffer).flip();
    return buffer.getShort() & 0xFFFF;
  }

  /**
   * The byte order decides the result: the bytes 01 00 00 00 give 1 in little-endian and 16777216
   * in big-endian.
   */
  private static int toInt(byte[] bytes, boolean littleEndian) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
    buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    buffer.put(bytes);
    ((Buffer) buffer).flip();
    return buffer.getInt();
  }

  private static int readLittleEndianUShort(RandomAccessFile file) throws IOException {
    byte[] buffer = new byte[2];
    file.readFully(buffer);
    return toUnsignedShort(buffer, true);
  }

  private static int readLittleEndianInt(RandomAccessFile file) throws IOException {
    byte[] buffer = new byte[4];
    file.readFully(buffer);
    return toInt(buffer, true);
  }

  /**
   * Reads exactly length bytes, or everything up to the end of the stream when length is zero or
   * negative. Reads go in pieces of at most 16384 bytes, and the buffer shrinks so it never asks
   * for more than remains: for length 20000, a first read of 16384 leaves a 3616-byte buffer.
   * Ending short throws EOFException.
   */
  private static byte[] readBytes(InputStream inputStream, int length) throws IOException {
    skipFully(inputStream, 0L);
    ByteArrayOutputStream baos = new ByteArrayOutputStream(length <= 0 ? 32 : length);
    int bufSize = 16384;
    if (length <= 0) {
      byte[] buf = new byte[bufSize];
      int read = 0;
      while ((read = inputStream.read(buf)) != -1) {
        baos.write(buf, 0, read);
      }
    } else {
      int len = bufSize > length ? length : bufSize;
      int total = 0;
      byte[] buf = new byte[len];
      for (int read = 0; (read = inputStream.read(buf)) != -1; ) {
        baos.write(buf, 0, read);
        total += read;
        if (total == length) {
          break;
        }
        len = length - total < len ? length - total : len;
        buf = new byte[len];
      }
      if (total != length) {
        throw new EOFException("WF file ends inside a chunk");
      }
    }
    flushQuietly(baos);
    byte[] rv = baos.toByteArray();
    closeQuietly(baos);
    return rv;
  }

  private static void skipFully(InputStream inputStream, long numberOfBytes) throws IOException {
    long toSkip = numberOfBytes;
    while (toSkip > 0) {
      long skipped = inputStream.skip(toSkip);
      toSkip -= skipped;
    }
  }

  private static void flushQuietly(Flushable... flushables) {

    for (Flushable flushable : flushables) {
      try {
        if (flushable != null) {
          flushable.flush();
        }
      } catch (Exception e) {
        // Ignore
      }
    }
  }

  /**
   * Skips nulls and ignores exceptions; for the ByteArrayOutputStream used here, flushing and
   * closing have no effect anyway.
   */
  private static void closeQuietly(Closeable... closeables) {
    for (Closeable closeable : closeables) {
      try {
        if (closeable != null) {
          closeable.close();
        }
      } catch (Exception e) {
        // Ignore
      }
    }
  }
}
