package com.quararex.woa;

import java.util.Vector;

/**
 * 字符串工具类。
 */
public class StringUtils {

    /**
     * <p>
     * Checks if a String is whitespace, empty ("") or null.
     * </p>
     * 
     * <pre>
     * StringUtils.isBlank(null)      = true
     * StringUtils.isBlank(&quot;&quot;)        = true
     * StringUtils.isBlank(&quot; &quot;)       = true
     * StringUtils.isBlank(&quot;bob&quot;)     = false
     * StringUtils.isBlank(&quot;  bob  &quot;) = false
     * </pre>
     * 
     * @param str
     *            the String to check, may be null
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    public static boolean isBlank(CharSequence str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if ((Character.isWhitespace(str.charAt(i)) == false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>
     * Checks if a String is not empty (""), not null and not whitespace only.
     * </p>
     * 
     * <pre>
     * StringUtils.isNotBlank(null)      = false
     * StringUtils.isNotBlank(&quot;&quot;)        = false
     * StringUtils.isNotBlank(&quot; &quot;)       = false
     * StringUtils.isNotBlank(&quot;bob&quot;)     = true
     * StringUtils.isNotBlank(&quot;  bob  &quot;) = true
     * </pre>
     * 
     * @param str
     *            the String to check, may be null
     * @return <code>true</code> if the String is not empty and not null and not
     *         whitespace
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * separator must be non-empty. With "" the index never advances and the loop does not end.
     */
    public static String[] split(String source, String separator) {
        int lastLength = 0;
        int separatorLength = separator.length();
        String[] ret = null;
        Vector v = new Vector();
        int index = source.indexOf(separator);
        while (index < source.length() && index != -1) {
            v.addElement(source.substring(lastLength, index));
            lastLength = index + separatorLength;
            index = source.indexOf(separator, lastLength);
        }
        // split("a,,b,", ",") yields "a", "", "b", "", keeping empty pieces, the trailing one
        // included.
        v.addElement(source.substring(lastLength));
        ret = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            ret[i] = (String) v.elementAt(i);
        }
        return ret;

    }
}
