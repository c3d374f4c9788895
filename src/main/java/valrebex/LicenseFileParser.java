/*
 * Reads a licence file and checks it. The file is UTF-8 text of "name=value" lines:
 *   date=yyyy-MM-dd          the day the licence server made the file
 *   readers=ID1,ID2,...      the readers (their id text without spaces) the licence covers
 *   sign=<hex>               HMAC-SHA256, keyed with the library key, of the lines above joined by "\n"
 * A file counts as made for a key only when its sign line matches that key.
 */
package valrebex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LicenseFileParser {
    public Date date;
    public final ArrayList<String> readers = new ArrayList<>();
    /**
     * True once parse has found a file whose signature matches the key.
     */
    public boolean valid = false;

    public void parse(String path, String key) throws FileNotFoundException, UnsupportedEncodingException {
        valid = false;
        date = null;
        readers.clear();
        byte[] bytes;
        FileInputStream in = new FileInputStream(path);
        try {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            return;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        StringBuilder body = new StringBuilder();
        String sign = null;
        for (String line : new String(bytes, "UTF-8").split("\r?\n")) {
            if (line.startsWith("sign=")) {
                sign = line.substring(5).trim();
                break;
            }
            if (body.length() > 0) {
                body.append("\n");
            }
            body.append(line);
            if (line.startsWith("date=")) {
                try {
                    date = new SimpleDateFormat("yyyy-MM-dd").parse(line.substring(5).trim());
                } catch (ParseException ignored) {
                }
            } else if (line.startsWith("readers=")) {
                readers.addAll(Arrays.asList(line.substring(8).trim().split(",")));
            }
        }
        valid = sign != null && sign.equalsIgnoreCase(sign(body.toString(), key));
    }

    public static String sign(String body, String key) throws UnsupportedEncodingException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            return HexUtil.toHex(mac.doFinal(body.getBytes("UTF-8")));
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    public Date getDate() {
        return date;
    }

    /**
     * 0 when the file at path was made for key, -2 otherwise.
     */
    public int checkLicense(String path, String key) throws FileNotFoundException, UnsupportedEncodingException {
        parse(path, key);
        return valid ? 0 : -2;
    }

    /**
     * 0 when the checked licence covers the reader id, -2 otherwise.
     */
    public int verifyReader(String readerId) {
        return valid && readers.contains(readerId) ? 0 : -2;
    }
}
