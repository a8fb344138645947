/*
 * Stateless byte helpers: NUL-terminated text fields, MD5 and SHA-256 digests, hex and Base64
 * text, and CBC decryption. Every call takes a fresh MessageDigest from newDigest, so no digest
 * state is shared between threads. deriveKey returns keys as hex and the decrypt methods take hex
 * keys, which fromHex turns back into bytes before the Cipher sees them.
 */
package com.belribex.anycam;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digest, encoding and cipher helpers: MD5 hex for file checks and request signs, Base64 for
 * upload policies, and the chunk ciphers of the .wf container (WfParser/WfReader).
 */
public final class CryptoUtils {

    /**
     * One fixed charset for every text-to-bytes step, so digests do not depend on the platform
     * default.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CryptoUtils() {
    }

    //================================================================================
    // Text fields
    //================================================================================

    /**
     * Reads a fixed-width text field: the bytes up to the first NUL byte (or all of them), as
     * UTF-8. Eight NUL bytes give "".
     */
    public static String toStr(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int length = 0;
        // Stops at the first NUL so the padding after a short value is cut: bytes 'a', 'b', 0, 'c'
        // give "ab"; with no NUL the whole array is used.
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, UTF_8);
    }

    //================================================================================
    // Digests and encodings
    //================================================================================

    /**
     * MD5 of the UTF-8 bytes of a string, as lowercase hex.
     */
    public static String md5String(String text) {
        // A null text throws NullPointerException from getBytes.
        return calculateMd5(text.getBytes(UTF_8));
    }

    /**
     * MD5 of the bytes as 32 lowercase hex digits.
     */
    public static String calculateMd5(byte[] bytes) {
        return toHex(newDigest("MD5").digest(bytes));
    }

    /**
     * MD5 of a file's content as lowercase hex; "" when the file cannot be read, so a comparison
     * with a server md5 simply fails.
     */
    public static String calculateMd5(File file) {
        MessageDigest digest = newDigest("MD5");
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB pieces, so large files are digested without being loaded whole; read
            // returns -1 only at the end of the file.
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            // Also covers a missing file, since FileNotFoundException is an IOException.
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Request sign: MD5 hex of the bytes.
     */
    public static String hash(byte[] bytes) {
        return calculateMd5(bytes);
    }

    /**
     * File-name-safe key for a value: its MD5 hex.
     */
    public static String encode(byte[] bytes) {
        return calculateMd5(bytes);
    }

    /**
     * Standard Base64 on one line.
     */
    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    //================================================================================
    // Chunk ciphers
    //================================================================================

    /**
     * Key of bits / 8 bytes, as hex: the first bytes of SHA-256 over seed and source.
     */
    public static String deriveKey(String source, String seed, int bits) {
        MessageDigest digest = newDigest("SHA-256");
        digest.update(seed.getBytes(UTF_8));
        digest.update(source.getBytes(UTF_8));
        byte[] sum = digest.digest();
        // bits must be a multiple of 8 and at most 256, the 32 bytes SHA-256 yields, or arraycopy
        // throws; 128 gives 16 bytes, shown as 32 hex characters.
        byte[] key = new byte[bits / 8];
        System.arraycopy(sum, 0, key, 0, key.length);
        return toHex(key);
    }

    /**
     * Keyless scrambling, undone in place: each 32-byte block of data is XORed with SHA-256 of the
     * IV and the block number. Applying it twice restores the data.
     */
    public static void decryptInPlace(byte[] iv, byte[] data) {
        MessageDigest digest = newDigest("SHA-256");
        int block = 0;
        // One 32-byte SHA-256 output covers each 32-byte block: 70 bytes take blocks 0, 1 and 2,
        // and the last uses only 6 bytes of its stream.
        for (int offset = 0; offset < data.length; offset += 32, block++) {
            digest.update(iv);
            // The block number goes in as four big-endian bytes, so block 1 is 0, 0, 0, 1;
            // digest() resets the digest, so each block hashes only the IV and its own number.
            digest.update(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16),
                    (byte) (block >>> 8), (byte) block });
            byte[] stream = digest.digest();
            for (int i = 0; i < stream.length && offset + i < data.length; i++) {
                data[offset + i] ^= stream[i];
            }
        }
    }

    /**
     * DES/CBC/PKCS5Padding with a 64-bit hex key and an 8-byte IV; null when the data does not
     * decrypt.
     */
    public static byte[] decrypt64(String key, byte[] iv, byte[] data) {
        return decrypt("DES", "DES/CBC/PKCS5Padding", key, iv, data);
    }

    /**
     * DESede/CBC/PKCS5Padding with a 192-bit hex key and an 8-byte IV; null when the data does not
     * decrypt.
     */
    public static byte[] decrypt192(String key, byte[] iv, byte[] data) {
        return decrypt("DESede", "DESede/CBC/PKCS5Padding", key, iv, data);
    }

    /**
     * AES/CBC/PKCS5Padding with a 128-bit hex key and a 16-byte IV; null when the data does not
     * decrypt.
     */
    public static byte[] decrypt128(String key, byte[] iv, byte[] data) {
        return decrypt("AES", "AES/CBC/PKCS5Padding", key, iv, data);
    }

    private static byte[] decrypt(String algorithm, String transformation, String key, byte[] iv,
            byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // A key or IV of the wrong length throws InvalidKeyException or
            // InvalidAlgorithmParameterException, which, like bad padding, are
            // GeneralSecurityExceptions and so end as null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fromHex(key), algorithm),
                    new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    //================================================================================
    // Helpers
    //================================================================================

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // MD5 and SHA-256 are part of every Java and Android runtime.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The masks keep the sign bits of a negative byte out of the index: byte -1 gives
            // "ff".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    private static byte[] fromHex(String hex) {
        // Each byte takes two characters, so an odd trailing character is ignored and a non-hex
        // pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
