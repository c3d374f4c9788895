/*
 * Asks the licence server for a new licence file for this library type and key. The server's address
 * is the system property valrebex.license.url. The request is an HTTP POST of
 * "type=<type>&key=<key>"; the answer's first line is the server's code, and with code 0 the lines
 * after it are the new licence file, written to the configured licence file when the licence is file
 * based. update returns the code as text, or "-1" when the server cannot be reached.
 */
package valrebex;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LicenseUpdater {
    public static final String URL_PROPERTY = "valrebex.license.url";
    public final Context context;
    public final String type;
    public final String key;

    public LicenseUpdater(Context context, String type, String key) {
        this.context = context;
        this.type = type;
        this.key = key;
    }

    public String update() {
        String address = System.getProperty(URL_PROPERTY);
        if (address == null) {
            return "-1";
        }
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            http.setConnectTimeout(5000);
            http.setReadTimeout(10000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(("type=" + URLEncoder.encode(type, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8")).getBytes("UTF-8"));
            }
            String answer;
            try (InputStream in = http.getInputStream()) {
                answer = new String(in.readAllBytes(), "UTF-8");
            }
            int end = answer.indexOf('\n');
            String code = (end < 0 ? answer : answer.substring(0, end)).trim();
            DeviceConfig config = DeviceConfig.current;
            if (code.equals("0") && end >= 0 && config != null && config.isFileBased()) {
                try (FileOutputStream file = new FileOutputStream(config.getFilePath())) {
                    file.write(answer.substring(end + 1).getBytes("UTF-8"));
                }
            }
            return code;
        } catch (IOException e) {
            return "-1";
        }
    }
}
