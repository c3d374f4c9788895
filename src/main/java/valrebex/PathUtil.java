/*
 * Percent-encodes a file path for use in a URL: unreserved characters, the path sub-delimiters,
 * ':' '@' and '/' stay as they are, the platform separator becomes '/', and every other character
 * is written as its UTF-8 bytes in %XX form with uppercase hex digits.
 */
package valrebex;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class PathUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    // Characters allowed unencoded in a URL path segment (RFC 3986 pchar) plus '/'.
    private static final String PATH_SYMBOLS = "-._~!$&'()*+,;=:@/";

    /**
     * Encodes path; e.g. "/tmp/a b#1" gives "/tmp/a%20b%231" and "é" gives "%C3%A9". Null gives
     * null.
     */
    public static String encodePath(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(path.length() + 16);
        int i = 0;
        while (i < path.length()) {
            int cp = path.codePointAt(i);
            int next = i + Character.charCount(cp);
            if (cp == File.separatorChar) {
                sb.append('/');
            } else if (isAllowed(cp)) {
                sb.append((char) cp);
            } else {
                byte[] bytes = path.substring(i, next).getBytes(StandardCharsets.UTF_8);
                for (byte b : bytes) {
                    sb.append('%').append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
                }
            }
            i = next;
        }
        return sb.toString();
    }

    private static boolean isAllowed(int cp) {
        return (cp >= 'a' && cp <= 'z')
                || (cp >= 'A' && cp <= 'Z')
                || (cp >= '0' && cp <= '9')
                || (cp < 128 && PATH_SYMBOLS.indexOf(cp) >= 0);
    }
}
