/*
 * Turns a string into uppercase hex by passing its UTF-8 bytes, in blocks of 8, through
 * DesCipher.crypt keyed with the password bytes, and decrypt reverses those steps. encrypt pads
 * the last block with spaces and decrypt trims its result, so a round trip also loses any leading
 * and trailing whitespace of the text.
 */
package com.quararex.woa;

/**
 * 加解密模块
 */
public class CipherUtil {

    private static String logTag = "DesEncryptUtil";

    public static String encrypt(String str, String pass) {
        try {
            DesCipher des = new DesCipher();
            byte[] charArr = str.getBytes("UTF-8");
            byte[] data = new byte[8];
            byte[] encryptData = new byte[8];
            byte[] key = pass.getBytes();
            // Rounds up to whole blocks: 3 bytes give (3+7)/8*8 = 8, 9 bytes give 16, and an empty
            // string gives 0 and an empty hex result.
            byte[] temp = new byte[(charArr.length + 7) / 8 * 8];
            for (int i = 0; i < (charArr.length + 7) / 8; i++) {
                for (int j = 0; j < 8; j++) {
                    if (j + i * 8 < charArr.length) {
                        data[j] = charArr[j + i * 8];
                    } else {
                        data[j] = 32;
                    }
                }
                // Flag 1 here and 0 in decrypt; both sides need the same key bytes.
                encryptData = des.crypt(key, data, 1);

                for (int k = 0; k < 8; k++) {
                    temp[k + i * 8] = encryptData[k];
                }
            }
            return bytesToHex(temp);
        } catch (Exception e) {
            Logger.logInfoWithError(logTag, "发生异常：", e);
        }
        return null;
    }

    public static String decrypt(String str, String pass) {
        try {
            DesCipher des = new DesCipher();
            byte[] charArr = hexStringToBytes(str);
            byte[] data = new byte[8];
            byte[] encryptData = new byte[8];
            byte[] key = pass.getBytes();
            byte[] temp = new byte[charArr.length];

            // A tail shorter than 8 bytes is skipped and stays zero in temp; trim then removes
            // those chars, since it strips everything up to U+0020.
            for (int i = 0; i < charArr.length / 8; i++) {
                    for (int j = 0; j < 8; j++) {
                            data[j] = charArr[j + i * 8];
                    }
                    encryptData = des.crypt(key, data, 0);

                    for (int k = 0; k < 8; k++) {
                            temp[k + i * 8] = encryptData[k];
                    }
            }
            return (new String(temp, "UTF-8")).trim();
        } catch (Exception e) {
            Logger.logInfoWithError(logTag, "发生异常：", e);
            // Failures, such as an odd-length hex string, return the input unchanged, while
            // encrypt returns null.
            return str;
        }
    }
    
    /** 
     * convert byte to a hex string.
     * 
     * @param b
     * @return 
     */
    public static final String byteToHex(byte b) {
        char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        // Sign extension is masked off: (byte)0xA5 gives 'A' then '5'.
        char[] array = { hexDigit[(b >>> 4) & 0x0f], hexDigit[b & 0x0f] };
        return new String(array);
    }

    /** 
     * conver byte array to a hex string. 
     * 
     * @param array
     * @return 
     */
    public static final String bytesToHex(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++)
            sb.append(byteToHex(array[i]));
        return sb.toString();
    }

    public static byte[] hexToBytes(byte[] b, int start, int len) {
        byte c[] = new byte[len];
        for (int i = 0; i < len * 2; i++)
            c[i >> 1] |= Character.digit((char) b[start + i], 0x10) << (i % 2 == 1 ? 0 : 4);
        return c;
    }
    
    public static byte[] hexStringToBytes(String str) {
        if (str.length() % 2 != 0) {
            throw new RuntimeException("Uneven number(" + str.length() + ") of hex digits passed to hex2byte.");
        }
        byte tmpbuf[] = str.getBytes();
        return hexToBytes(tmpbuf, 0, str.length() >> 1);
    }
}
