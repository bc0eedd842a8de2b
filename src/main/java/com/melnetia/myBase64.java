/*
 * Encodes bytes as standard Base64 with '=' padding, and decodes Base64 given either as bytes or
 * as a String. The encoder turns each full 3-byte group into four symbols and then writes the 1-
 * or 2-byte tail with padding. Both decoders size their output from the trailing '=' marks, decode
 * every group except the last in a loop, and then decode the last group according to its padding.
 * Both decoders share decodingTable, which the static block fills once as the inverse of
 * encodingTable.
 */
package com.melnetia;

public class myBase64 {

    public static byte[] encode(byte[] data) {
        // Each started 3-byte group takes 4 symbols: 6 bytes give 8 symbols, and 5 bytes give (1 +
        // 1) * 4 = 8.
        int remainder = data.length % 3;
        byte[] encoded;
        if (remainder == 0) {
            encoded = new byte[(data.length * 4) / 3];
        } else {
            encoded = new byte[(data.length / 3 + 1) * 4];
        }
        // The loop reads only whole triples, so the remainder bytes are left for the switch below.
        int limit = data.length - remainder;
        int i = 0;
        int j = 0;
        while (i < limit) {
            // The & 0xff turns the signed byte into 0–255, so the shifts below do not pull in sign
            // bits.
            int b0 = data[i] & 0xff;
            int b1 = data[i + 1] & 0xff;
            int b2 = data[i + 2] & 0xff;
            // 24 bits are split into four 6-bit indices: "Man" (77, 97, 110) gives indices 19, 22,
            // 5, 46, which is "TWFu".
            encoded[j] = encodingTable[(b0 >>> 2) & 0x3f];
            encoded[j + 1] = encodingTable[((b0 << 4) | (b1 >>> 4)) & 0x3f];
            encoded[j + 2] = encodingTable[((b1 << 2) | (b2 >>> 6)) & 0x3f];
            encoded[j + 3] = encodingTable[b2 & 0x3f];
            i += 3;
            j += 4;
        }
        switch (remainder) {
            // One leftover byte gives two symbols (the low 4 bits of the second are zero) plus
            // "==".
            case 1: {
                int b0 = data[data.length - 1] & 0xff;
                encoded[encoded.length - 4] = encodingTable[(b0 >>> 2) & 0x3f];
                encoded[encoded.length - 3] = encodingTable[(b0 << 4) & 0x3f];
                encoded[encoded.length - 2] = (byte) '=';
                encoded[encoded.length - 1] = (byte) '=';
                break;
            }
            // Two leftover bytes give three symbols (the low 2 bits of the third are zero) plus
            // one '='.
            case 2: {
                int b0 = data[data.length - 2] & 0xff;
                int b1 = data[data.length - 1] & 0xff;
                encoded[encoded.length - 4] = encodingTable[(b0 >>> 2) & 0x3f];
                encoded[encoded.length - 3] = encodingTable[((b0 << 4) | (b1 >>> 4)) & 0x3f];
                encoded[encoded.length - 2] = encodingTable[(b1 << 2) & 0x3f];
                encoded[encoded.length - 1] = (byte) '=';
                break;
            }
        }
        return encoded;
    }

    /**
     * Symbol for each 6-bit value 0–63, in the order A–Z, a–z, 0–9, '+', '/'.
     */
    private static byte[] encodingTable = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'
    };

    /**
     * Indexed by ASCII code; any character outside the alphabet, '=' included, keeps the default
     * value 0. Codes outside 0–127 cannot be looked up.
     */
    private static byte[] decodingTable = new byte[128];

    static {
        for (int i = 'A'; i <= 'Z'; i++) {
            decodingTable[i] = (byte) (i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++) {
            decodingTable[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '0'; i <= '9'; i++) {
            decodingTable[i] = (byte) (i - '0' + 52);
        }
        decodingTable['+'] = (byte) 62; // '+'
        decodingTable['/'] = (byte) 63; // '/'

    }

    /**
     * Expects padded input whose length is a multiple of 4 and at least 4, because the last group
     * is always read at length - 4.
     */
    public static byte[] decode(byte[] encoded) {
        byte[] decoded;
        // "==" means the last group holds one byte: "TWFuTQ==" (8 symbols) gives (2 - 1) * 3 + 1 =
        // 4 bytes.
        if (encoded[encoded.length - 2] == '=') {
            decoded = new byte[((encoded.length / 4) - 1) * 3 + 1];
        } else if (encoded[encoded.length - 1] == '=') {
            decoded = new byte[((encoded.length / 4) - 1) * 3 + 2];
        } else {
            decoded = new byte[(encoded.length / 4) * 3];
        }
        int i = 0;
        int j = 0;
        // Stops before the last group, which is decoded below according to its padding.
        while (i < encoded.length - 4) {
            byte b0 = decodingTable[encoded[i]];
            byte b1 = decodingTable[encoded[i + 1]];
            byte b2 = decodingTable[encoded[i + 2]];
            byte b3 = decodingTable[encoded[i + 3]];
            // Table values are 0–63, so b1 >> 4 brings in no sign bits; the byte cast drops the
            // bits that b0 << 2 pushes above 8.
            decoded[j] = (byte) ((b0 << 2) | (b1 >> 4));
            decoded[j + 1] = (byte) ((b1 << 4) | (b2 >> 2));
            decoded[j + 2] = (byte) ((b2 << 6) | b3);
            i += 4;
            j += 3;
        }
        if (encoded[encoded.length - 2] == '=') {
            byte b0 = decodingTable[encoded[encoded.length - 4]];
            byte b1 = decodingTable[encoded[encoded.length - 3]];
            decoded[decoded.length - 1] = (byte) ((b0 << 2) | (b1 >> 4));
        } else if (encoded[encoded.length - 1] == '=') {
            byte b0 = decodingTable[encoded[encoded.length - 4]];
            byte b1 = decodingTable[encoded[encoded.length - 3]];
            byte b2 = decodingTable[encoded[encoded.length - 2]];
            decoded[decoded.length - 2] = (byte) ((b0 << 2) | (b1 >> 4));
            // Joins the low 4 bits of b1 with the top 4 bits of b2; the order of the OR does not
            // change the result.
            decoded[decoded.length - 1] = (byte) ((b2 >> 2) | (b1 << 4));
        } else {
            byte b0 = decodingTable[encoded[encoded.length - 4]];
            byte b1 = decodingTable[encoded[encoded.length - 3]];
            byte b2 = decodingTable[encoded[encoded.length - 2]];
            byte b3 = decodingTable[encoded[encoded.length - 1]];
            decoded[decoded.length - 3] = (byte) ((b0 << 2) | (b1 >> 4));
            decoded[decoded.length - 2] = (byte) ((b1 << 4) | (b2 >> 2));
            decoded[decoded.length - 1] = (byte) ((b2 << 6) | b3);
        }
        return decoded;
    }

    /**
     * Same steps as the byte[] variant using charAt, with the same length rules; characters above
     * 127 fail the table lookup.
     */
    public static byte[] decode(String data) {
        byte[] decoded;
        if (data.charAt(data.length() - 2) == '=') {
            decoded = new byte[((data.length() / 4) - 1) * 3 + 1];
        } else if (data.charAt(data.length() - 1) == '=') {
            decoded = new byte[((data.length() / 4) - 1) * 3 + 2];
        } else {
            decoded = new byte[(data.length() / 4) * 3];
        }
        int i = 0;
        int j = 0;
        while (i < data.length() - 4) {
            byte b0 = decodingTable[data.charAt(i)];
            byte b1 = decodingTable[data.charAt(i + 1)];
            byte b2 = decodingTable[data.charAt(i + 2)];
            byte b3 = decodingTable[data.charAt(i + 3)];
            decoded[j] = (byte) ((b0 << 2) | (b1 >> 4));
            decoded[j + 1] = (byte) ((b1 << 4) | (b2 >> 2));
            decoded[j + 2] = (byte) ((b2 << 6) | b3);
            i += 4;
            j += 3;
        }
        if (data.charAt(data.length() - 2) == '=') {
            byte b0 = decodingTable[data.charAt(data.length() - 4)];
            byte b1 = decodingTable[data.charAt(data.length() - 3)];
            decoded[decoded.length - 1] = (byte) ((b0 << 2) | (b1 >> 4));
        } else if (data.charAt(data.length() - 1) == '=') {
            byte b0 = decodingTable[data.charAt(data.length() - 4)];
            byte b1 = decodingTable[data.charAt(data.length() - 3)];
            byte b2 = decodingTable[data.charAt(data.length() - 2)];
            decoded[decoded.length - 2] = (byte) ((b0 << 2) | (b1 >> 4));
            decoded[decoded.length - 1] = (byte) ((b2 >> 2) | (b1 << 4));
        } else {
            byte b0 = decodingTable[data.charAt(data.length() - 4)];
            byte b1 = decodingTable[data.charAt(data.length() - 3)];
            byte b2 = decodingTable[data.charAt(data.length() - 2)];
            byte b3 = decodingTable[data.charAt(data.length() - 1)];
            decoded[decoded.length - 3] = (byte) ((b0 << 2) | (b1 >> 4));
            decoded[decoded.length - 2] = (byte) ((b1 << 4) | (b2 >> 2));
            decoded[decoded.length - 1] = (byte) ((b2 << 6) | b3);
        }
        return decoded;
    }
}
