/*
 * Turns base64 image text, optionally behind a data URI header, into a record holding the detected
 * MIME type and the cleaned base64 text. parse strips that header and all whitespace and checks
 * the shape of the text. It then decodes only the first 16 characters and compares those bytes
 * with the PNG, JPEG and GIF signatures. sizeInBytes derives the decoded length arithmetically
 * from the stored text, without decoding it.
 */
package de.braretix.justimport.business.model;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

public record ProfilePicture(String mimeType, String data) {

    private static final Pattern DATA_URI_PREFIX = Pattern.compile("^data:[^;,]*;base64,",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern WHITESPACE = Pattern.compile("\\s");

    private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/]+={0,2}$");

    private static final int HEADER_BASE64_LENGTH = 16;

    private static final int BASE64_BLOCK_LENGTH = 4;

    private static final int BASE64_BLOCK_BYTES = 3;

    private static final byte[] PNG_SIGNATURE = { (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };

    private static final byte[] JPEG_SIGNATURE = { (byte)0xFF, (byte)0xD8, (byte)0xFF };

    private static final byte[] GIF87A_SIGNATURE = "GIF87a".getBytes(StandardCharsets.US_ASCII);

    private static final byte[] GIF89A_SIGNATURE = "GIF89a".getBytes(StandardCharsets.US_ASCII);

    public static ProfilePicture parse(final String rawValue) {
        // The case-insensitive prefix match drops any declared media type, so the type always
        // comes from the bytes themselves.
        String base64 = DATA_URI_PREFIX.matcher(rawValue.trim()).replaceFirst("");
        base64 = WHITESPACE.matcher(base64).replaceAll("");
        // Requiring a length that is a multiple of 4, together with the regex, means padding can
        // only appear as one or two trailing '=' characters.
        if (base64.length() < HEADER_BASE64_LENGTH || base64.length() % BASE64_BLOCK_LENGTH != 0
                || !BASE64.matcher(base64).matches()) {
            throw new IllegalArgumentException("Profile picture is not valid base64 encoded image data");
        }
        // 16 base64 characters decode to exactly 12 bytes, which covers the 8-byte PNG signature,
        // the longest one compared.
        byte[] header = Base64.getDecoder().decode(base64.substring(0, HEADER_BASE64_LENGTH));
        return new ProfilePicture(detectMimeType(header), base64);
    }

    public int sizeInBytes() {
        int padding;
        if (data.endsWith("==")) {
            padding = 2;
        } else if (data.endsWith("=")) {
            padding = 1;
        } else {
            padding = 0;
        }
        // Example: 20 characters ending in '=' give 20 / 4 * 3 - 1 = 14 bytes.
        return data.length() / BASE64_BLOCK_LENGTH * BASE64_BLOCK_BYTES - padding;
    }

    private static String detectMimeType(final byte[] header) {
        if (matchesAt(header, 0, PNG_SIGNATURE)) {
            return "image/png";
        }
        if (matchesAt(header, 0, JPEG_SIGNATURE)) {
            return "image/jpeg";
        }
        if (matchesAt(header, 0, GIF87A_SIGNATURE) || matchesAt(header, 0, GIF89A_SIGNATURE)) {
            return "image/gif";
        }
        throw new IllegalArgumentException(
                "Unsupported profile picture format, supported formats are PNG, JPEG and GIF");
    }

    /**
     * The length guard keeps the ranged Arrays.equals from throwing when the header is shorter
     * than the signature.
     */
    private static boolean matchesAt(final byte[] value, final int offset, final byte[] signature) {
        int end = offset + signature.length;
        return value.length >= end && Arrays.equals(value, offset, end, signature, 0, signature.length);
    }
}
