/*
 * Stateless static conversions. intToBytes and bytesToInt undo each other for four-byte arrays,
 * bytesToHexString and hexStringToBytes undo each other, and compress and decompress undo each
 * other.
 */
package uyun.ant.utils;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Conversions between ints, bytes, hex, text and gzip used by the binary event frame.
 */
public class Converter {
    /**
     * Unlike EventHelper's, this Gson leaves null fields out.
     */
    private static final Gson gson = new Gson();

    /**
     * Four bytes, big-endian.
     */
    public static byte[] intToBytes(int value) {
        // Each unsigned shift moves one byte down, and the cast keeps its low 8 bits; for example,
        // 258 gives 00 00 01 02.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Unsigned, big-endian, of any length up to four bytes.
     */
    public static Integer bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending. Each byte shifts the
            // earlier ones up, so 01 02 gives 258; an empty array gives 0.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Lowercase, two digits a byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask maps a negative byte into 0..255 so that %02x prints exactly two digits;
            // for example, -1 prints as ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        // With an odd length the last digit is dropped, and a pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] toJsonfyBytes(Object obj) {
        return gson.toJson(obj).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Gzip of the text's UTF-8 bytes.
     */
    public static byte[] compress(String str) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before toByteArray is read; closing writes the
        // gzip trailer, so reading inside the block would give an incomplete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The IOException is wrapped so that callers need no throws clause.
            throw new RuntimeException("compress fail", e);
        }
        return out.toByteArray();
    }

    public static String decompress(byte[] bytes) {
        // Input that is not gzip makes this constructor throw, and that is reported as decompress
        // fail.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return IOUtils.toString(gzip, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("decompress fail", e);
        }
    }
}
