/*
 * Manages one Bluetooth smart-card reader and reads ID card data from it, turning failures into
 * negative codes (returned as text by the string readers). Each constructor call stores itself in
 * the static instance and replaces the static thaiReader, which is built from settings loaded with
 * the key and token. connect opens the shared static bluetoothCardReader and then calls
 * authenticate, which asks thaiReader to open the card session. The read methods check
 * thaiReader.isConnected first, returning "-4" or -4 when it is false and "-6" when a read fails.
 */
package valrebex;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class ReaderManager {
    public static final UsbCardReader usbReader = new UsbCardReader();
    public static final BluetoothEmvReader bluetoothReader = new BluetoothEmvReader();
    /**
     * One static link shared by every ReaderManager, so connect, disconnect and getReaderInfo all act
     * on the same device connection.
     */
    public static final BluetoothCardReader bluetoothCardReader = new BluetoothCardReader();
    /**
     * Assigned only in connect, when authenticate returns -2 and a license refresh is attempted.
     */
    public static LicenseUpdater licenseUpdater;
    public static ReaderManager instance;
    /**
     * Replaced by each constructor, so all calls go through the reader of the most recently built
     * manager.
     */
    public static ThaiIdCardReader thaiReader;
    public final String fallbackValue = "unknown########## ########## ##########";
    public Context appContext;
    public String tagOne = "SATAN";
    public String tagTwo = "XAMBRA";
    public String tagThree = "EXAMPLE";
    public boolean connected = false;
    public String lastResponse = fallbackValue;
    public Activity activity;
    public DeviceConfig settings;
    /**
     * Counts authenticate passes and is reset to 0 on any result other than -2.
     */
    public int attempt = 0;
    public final String key;
    public final String token;

    /**
     * Settings are loaded before thaiReader is created because the reader takes them as an
     * argument.
     */
    public ReaderManager(Activity activity, String key, String token) {
        appContext = activity.getApplicationContext();
        this.activity = activity;
        instance = this;
        this.token = token;
        settings = DeviceConfig.load(key, token);
        this.key = key;
        thaiReader = new ThaiIdCardReader(key, settings);
    }

    // BluetoothDevice.isConnected() is hidden, so it is called via reflection
    public static boolean isDeviceConnected(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("isConnected", (Class[]) null);
            return (Boolean) m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int selectApplet() { return thaiReader.selectApplet(); }

    /**
     * Results that start with "-" are error codes, so they are returned but never stored in
     * lastResponse; any exception becomes "-6".
     */
    public String readText(int mode) {
        if (!thaiReader.isConnected()) {
            return "-4";
        }
        try {
            String result = thaiReader.readPersonalInfo(mode);
            if (!result.startsWith("-")) {
                lastResponse = result;
            }
            return result;
        } catch (Exception e) {
            return "-6";
        }
    }

    public String readCitizenId() {
        if (!thaiReader.isConnected()) {
            return "-4";
        }
        try {
            lastResponse = thaiReader.readCitizenId();
            return lastResponse;
        } catch (Exception e) {
            return "-6";
        }
    }

    /**
     * Copies the photo stream in 16 KiB chunks until read returns -1. Failures return a two-byte
     * marker, 'E' followed by the code: -4 when not connected, -5 for a null stream or an
     * IOException.
     */
    public byte[] readPhoto() {
        if (thaiReader.isConnected()) {
            try {
                InputStream photo = thaiReader.getPhotoStream();
                if (photo != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384];
                    while (true) {
                        int n = photo.read(buffer, 0, buffer.length);
                        if (n == -1) {
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                    out.flush();
                    return out.toByteArray();
                }
                return new byte[]{'E', (byte) -5};
            } catch (IOException e2) {
                e2.printStackTrace();
                return new byte[]{'E', (byte) -5};
            }
        }
        return new byte[]{'E', (byte) -4};
    }

    /**
     * Delegates directly, with no connection check.
     */
    public String readReaderId(ReaderDevice2 readerDevice) { return thaiReader.readField(readerDevice); }

    /**
     * Powers the card off through thaiReader; it returns 0, or -5 if that call throws.
     */
    public int powerOff() {
        try {
            thaiReader.disconnect();
            return 0;
        } catch (Exception e) {
            return -5;
        }
    }

    /**
     * An empty device-info string gives -1. The connection state is recorded before powerOff
     * disconnects, so the applet can be reselected afterwards. Status 2 or -1 becomes 3, and 65281
     * becomes -3.
     */
    public int getCardStatus() {
        if (thaiReader.getDeviceInfo().compareTo("") == 0) {
            return -1;
        }
        boolean wasConnected = thaiReader.isConnected();
        powerOff();
        int status = thaiReader.getReaderStatus();
        if (status == 2 || status == -1) {
            status = 3;
        }
        if (wasConnected) {
            selectApplet();
        }
        if (status == 65281) {
            status = -3;
        }
        return status;
    }

    /**
     * If the current device has the same address and is still connected, it is reused and 0 is
     * returned. If it has the same address but is not connected, its streams are closed first. If
     * the address differs, thaiReader is reset with null link and reader. Link failure gives
     * -3, and a thrown exception gives -11.
     */
    public int connect(ReaderDevice2 readerDevice) {
        if (readerDevice == null) {
            return -3;
        }
        BluetoothDevice current = bluetoothCardReader.getDevice();
        if (current != null) {
            if (current.getAddress().contentEquals(readerDevice.getBluetoothDevice().getAddress())) {
                if (isDeviceConnected(current)) {
                    thaiReader.readFieldRaw(readerDevice);
                    return 0;
                }
                bluetoothCardReader.closeStreams();
                bluetoothCardReader.closeChannel();
            } else {
                thaiReader.connect(appContext, null, null, settings.isFileBased(), settings.getFilePath(), settings.getKey());
                bluetoothCardReader.closeChannel();
            }
        }
        boolean linked;
        try {
            linked = bluetoothCardReader.connect(readerDevice.getBluetoothDevice(), activity);
        } catch (Exception e) {
            return -11;
        }
        if (!linked) {
            return -3;
        }
        int result = authenticate(readerDevice);
        if (result == -2) {
            licenseUpdater = new LicenseUpdater(activity, key, token);
            String code = licenseUpdater.update();
            // The retry happens only for status codes 0–3 or 100–103. For example, "101" leads to
            // a second authenticate call, while "5" returns -2.
            if (code.compareTo("0") != 0 && code.compareTo("1") != 0 && code.compareTo("2") != 0 && code.compareTo("3") != 0 && code.compareTo("100") != 0 && code.compareTo("101") != 0 && code.compareTo("102") != 0 && code.compareTo("103") != 0) {
                return result;
            }
            return authenticate(readerDevice);
        }
        return result;
    }

    /**
     * Releases the reader before closing the streams; thaiReader and the connected flag are
     * left unchanged.
     */
    public void disconnect() {
        bluetoothCardReader.closeChannel();
        bluetoothCardReader.closeStreams();
    }

    /**
     * Tries at most twice, and only while thaiReader returns -2. After two -2 results, attempt
     * is left at 3 and -2 is returned.
     */
    public int authenticate(ReaderDevice2 readerDevice) {
        attempt = 1;
        while (attempt <= 2) {
            int result = thaiReader.connect(appContext, bluetoothCardReader, readerDevice, settings.isFileBased(), settings.getFilePath(), settings.getKey());
            if (result == 0) {
                attempt = 0;
                connected = true;
                return 0;
            } else if (result == -2) {
                attempt++;
            } else {
                attempt = 0;
                return result;
            }
        }
        return -2;
    }

    public String getReaderInfo(ReaderDevice2 readerDevice) { return bluetoothCardReader.getReaderInfo(readerDevice); }

    /**
     * Field 0 returns the text before the first '#', so "A#B" gives "A"; any other value returns
     * the whole string.
     */
    public String readEmvText(int fullInfo) {
        if (thaiReader.isConnected()) {
            String info = thaiReader.getEmvText();
            if (info == null) {
                return "-6";
            }
            if (fullInfo == 0) {
                return info.split("#")[0];
            }
            return info;
        }
        return "-4";
    }

    /**
     * Forwards both arrays unchanged to thaiReader and returns its result.
     */
    public int readAtr(int[] protocol, String[] atrHex) {
        if (thaiReader.isConnected()) {
            return thaiReader.readAtr(protocol, atrHex);
        }
        return -4;
    }
}
