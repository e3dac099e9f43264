/*
 * Builds a signature by XOR-ing the stored reader ID with a timestamp followed by the password,
 * cut or zero-padded to six characters. Encoding failures are turned into NetworkException.
 */
package com.norridex.utils;

import android.content.Context;
import android.util.Log;

import com.norridex.ppm.AppConstants;
import com.util.download.NetworkException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignatureTool {

    private static final String LOG_TAG = SignatureTool.class.getName();
    private static final SimpleDateFormat CURRENT_DATE_FORMAT = new SimpleDateFormat("yyyyMMddhhmmss");

    public static String getCurrentDate() {
        return CURRENT_DATE_FORMAT.format(new Date());
    }

    public static String generateSignature(Context context, String currentDate) throws NetworkException {
        String password = AppConstants.loadPreference(context, "password");
        return generateSignature(context, currentDate, password);
    }

    public static String generateSignature(Context context, String currentDate, String password) throws NetworkException {
        String readerID = AppConstants.loadPreference(context, "lightEReaderID");
        try {
            return (getSignature(readerID, currentDate, password));
        }catch (UnsupportedEncodingException uee) {
            Log.e(LOG_TAG, uee.getMessage(), uee);
            throw new NetworkException("Signature is not constructed.");
        }
    }

    /**
     * Example: password "abc" becomes "abc000" and "abcdefgh" becomes "abcdef". With the
     * 14-character date, the XOR operand is 20 characters, so readerID must also be 20 characters.
     * Otherwise xorString returns an empty string, which is then padded to readerID's length with
     * NUL characters.
     */
    public static String getSignature(String readerID, String currentDate, String password) throws UnsupportedEncodingException {
        if (password.length() > 6) {
            password = password.substring(0, 6);
        } else if (password.length() < 6) {
            password = SignatureTool.getPaddedString(password, 6, '0', true);
        }
        String signature = SignatureTool.xorString(readerID, currentDate + password);
        // BigInteger.toByteArray drops leading zero bytes, so the XOR can come out shorter than
        // readerID; left-padding with NUL characters restores its length.
        if (signature.length() < readerID.length()) {
            signature = SignatureTool.getPaddedString(signature, readerID.length(), (char) 0, false);
        }
        return (signature);
    }

    /**
     * Pads up to minLength with padStr, on the right when rightPadding is true and on the left
     * otherwise; a source already at or above minLength is returned unchanged.
     */
    public static String getPaddedString(String source, int minLength, char padStr, boolean rightPadding) {
        StringBuilder sb = new StringBuilder();
        if (rightPadding) {
            sb.append(source);
        }
        for (int index = minLength - source.length(); index > 0; --index) {
            sb.append(padStr);
        }
        if (!rightPadding) {
            sb.append(source);
        }
        return (sb.toString());
    }

    /**
     * XORs the UTF-8 bytes of both strings read as signed big-endian integers and decodes the
     * result as UTF-8; strings of different lengths give an empty string.
     */
    public static String xorString(String string1, String string2) throws UnsupportedEncodingException {
        String result = "";
        if (string1.length() == string2.length()) {
            BigInteger hex1 = new BigInteger(string1.getBytes("UTF-8"));
            BigInteger hex2 = new BigInteger(string2.getBytes("UTF-8"));
            result = new String(hex1.xor(hex2).toByteArray(), "UTF-8");
        }
        return (result);
    }

}
