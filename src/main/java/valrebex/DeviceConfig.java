/*
 * The one configuration of an opened library, shared by the four drivers: the library type and key,
 * the feature flags and expiry date that a "CA" key carries, whether the licence is file based, the
 * licence file's folder and name, and the date of the last licence update. create makes it when the
 * library opens; load hands the drivers that same object for the same type and key.
 *
 * A "CA" key reads "<letter><flags>-<yyyyMMdd>-<rest>": flags is one hex digit whose bit i sets
 * feature i (1: the key expires, 3: update the licence when the library opens) and the date is the
 * first day on which the key no longer works. Other keys carry no features.
 */
package valrebex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceConfig {
    public static DeviceConfig current;
    public static final Pattern CA_KEY = Pattern.compile("^.([0-9A-Fa-f])-(\\d{8})-.+$");

    public final String type;
    public final String key;
    public final boolean[] features = new boolean[4];
    public Date expiryDate;
    public boolean useFile = false;
    public String dirPath = "";
    public String fileName = "";
    public Date updateDate;

    public DeviceConfig(String type, String key) {
        this.type = type;
        this.key = key;
        Matcher m = CA_KEY.matcher(key);
        if ("CA".equals(type) && m.matches()) {
            int flags = Integer.parseInt(m.group(1), 16);
            for (int i = 0; i < features.length; i++) {
                features[i] = (flags >> i & 1) != 0;
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                format.setLenient(false);
                expiryDate = format.parse(m.group(2));
            } catch (ParseException e) {
                // an impossible date counts as already passed
                expiryDate = new Date(0);
            }
        }
    }

    public static DeviceConfig create(String type, String key) {
        current = new DeviceConfig(type, key);
        return current;
    }

    public static DeviceConfig load(String type, String key) {
        if (current != null && current.type.equals(type) && current.key.equals(key)) {
            return current;
        }
        return create(type, key);
    }

    public boolean[] getFeatures() {
        return features;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setUseFile(boolean useFile) {
        this.useFile = useFile;
    }

    public boolean isFileBased() {
        return useFile;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getLicenseDir() {
        return dirPath;
    }

    public String getFilePath() {
        return dirPath + fileName;
    }

    public String getKey() {
        return key;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
