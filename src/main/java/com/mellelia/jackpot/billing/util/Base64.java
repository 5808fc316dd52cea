package com.mellelia.jackpot.billing.util;

/**
 * Base64 decoding over android.util.Base64, with a checked exception for bad input.
 */
public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        // android.util.Base64 skips characters outside the alphabet; only whitespace may be skipped.
        if (!s.matches("[A-Za-z0-9+/=\\s]*")) {
            throw new Base64DecoderException("Bad Base64 input.", null);
        }
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Bad Base64 input.", e);
        }
    }
}
