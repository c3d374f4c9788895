/*
 * Drives ACS card terminals by pairing the static AcsCardReader transport with a ThaiIdCardReader
 * that reads the card. Results come back as status codes: "-4" or -4 when no card session is open,
 * and "-6" when a read fails. connectTerminal must succeed before the read methods are useful. It
 * releases a same-named terminal, opens the transport, then opens the card session. If that fails
 * with -2, it runs a license update and may retry once.
 */
package valrebex;

import android.app.Activity;
import android.content.Context;

import com.acs.smartcardio.BluetoothTerminalManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class TerminalReaderManager {

    public Activity activity;
    public Context context;
    public static final UsbCardReader usbReader = new UsbCardReader();
    public static final BluetoothEmvReader bluetoothReader = new BluetoothEmvReader();
    public static final BluetoothCardReader bluetoothCardReader = new BluetoothCardReader();
    public static final AcsCardReader terminalReader = new AcsCardReader();
    /**
     * This is static but replaced in every constructor, so all instances share the reader of the
     * most recently built manager; it stays null until one is built.
     */
    public static ThaiIdCardReader thaiReader = null;

    public boolean connected = false;
    public int retryCount = 0;
    public final String deviceName;
    public final String deviceId;

    public String defaultPrefix = "SATAN";
    public String defaultSuffix = "XAMBRA";
    public String defaultName = "EXAMPLE";
    public final String deviceInfo = "unknown########## ########## ##########";
    /**
     * Keeps the last successful text read; until then it is deviceInfo.
     */
    public String lastResponse = deviceInfo;
    public DeviceConfig config;
    public static TerminalReaderManager instance;
    public static LicenseUpdater licenseUpdater;

    public TerminalReaderManager(Activity actv, String name, String id) {
        this.activity = actv;
        this.context = actv.getApplicationContext();

        instance = this;
        this.deviceId = id;
        this.config = DeviceConfig.load(name, id);
        this.deviceName = name;
        this.thaiReader = new ThaiIdCardReader(name, config);
    }

    public int selectApplet(){
        return thaiReader.selectApplet();
    }

    /**
     * A response starting with "-" is passed back as an error without updating lastResponse. Any
     * exception, including one from a null response, is swallowed, and the method falls through to
     * "-6".
     */
    public String readText(int mode) {
        if (thaiReader.isConnected()) {
            try {
                String resp = thaiReader.readPersonalInfo(mode);
                if (resp.startsWith("-")) {
                    return resp;
                }
                lastResponse = resp;
                return lastResponse;
            } catch (Exception e) {

            }
        } else {
            return "-4";
        }

        return "-6";
    }

    public String readCitizenId() {
        if (thaiReader.isConnected()) {
            try {
                lastResponse = thaiReader.readCitizenId();
                return lastResponse;
            } catch (Exception e) {

            }
        } else {
            return "-4";
        }
        return "-6";
    }

    /**
     * Reads the photo stream in 16 KiB chunks into one array. Failures return fixed two-byte
     * markers instead: 0x45 0xfc when not connected, and 0x45 0xfb when there is no stream or an
     * IOException occurs.
     */
    public byte[] readPhoto() {
        if (thaiReader.isConnected()) {
            try {
                InputStream in = thaiReader.getPhotoStream();
                if (in != null) {
                    // Read to byte array for image
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024 * 16];
                    int n = 0;
                    while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, n);
                    }
                    baos.flush();
                    return baos.toByteArray();
                }
                return new byte[]{0x45, (byte) 0xfb};
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } else {
            return new byte[]{0x45, (byte) 0xfc};
        }
        return new byte[]{0x45, (byte) 0xfb};
    }

    /**
     * Returns 1 with a card present, -16 without one, and -1 if the terminal query throws
     * CardException.
     */
    public int getCardStatus() {
        boolean cardPresent = true;
        try {
            cardPresent = terminalReader.getCardTerminal().isCardPresent();
        } catch (CardException e) {
            return -1;
        }
        return cardPresent?1:-16;
    }

    public String readReaderId(ReaderDevice2 device) {
        return thaiReader.readField(device);
    }

    public int powerOff() {
        try {
            thaiReader.disconnect();
        } catch (Exception e) {
            return -5;
        }
        return 0;
    }

    /**
     * Returns -3 for a null device or a failed transport connection. Otherwise it returns
     * connectReader's result, or its retried result after a license update.
     */
    public int connectTerminal(ReaderDevice2 device, BluetoothTerminalManager btManager) {
        if (device == null) {
            return -3;
        }
        CardTerminal terminal = terminalReader.getCardTerminal();
        if (terminal != null) {
            // Only a current terminal with the same name as the requested one is released, so
            // reconnecting to it starts fresh.
            if (terminal.getName().contentEquals(device.getCardTerminal().getName())) {
                terminalReader.release();
            }
        }
        if (terminalReader.connect(device.getCardTerminal(), btManager)) {
            int connect = connectReader(device);
            if (connect == -2) {
                licenseUpdater = new LicenseUpdater(activity, this.deviceName, this.deviceId);
                String status = licenseUpdater.update();
                // connectReader is retried only when the update returns one of these eight status
                // strings; otherwise the first -2 is returned.
                if (status.compareTo("0") == 0 ||
                        status.compareTo("1") == 0 ||
                        status.compareTo("2") == 0 ||
                        status.compareTo("3") == 0 ||
                        status.compareTo("100") == 0 ||
                        status.compareTo("101") == 0 ||
                        status.compareTo("102") == 0 ||
                        status.compareTo("103") == 0) {
                    return connectReader(device);
                }
            }
            return connect;
        } else {
            return -3;
        }
    }

    public void releaseReader() {
        terminalReader.release();
        terminalReader.noop();
    }

    /**
     * Tries up to two times, and only -2 triggers the second attempt. Any other nonzero code is
     * returned at once. After two -2 results, retryCount is left at 3 and connected is not
     * changed.
     */
    public int connectReader(ReaderDevice2 device) {
        for (retryCount = 1; retryCount <= 2; retryCount++) {
            int ret = thaiReader.connect(context, terminalReader, device, config.isFileBased(), config.getFilePath(), config.getKey());
            if (ret == 0) {
                connected = true;
                retryCount = 0;
                return 0;
            } else if (ret != -2) {
                retryCount = 0;
                return ret;
            }
        }
        return -2;
    }

    public String getReaderInfo(ReaderDevice2 device) {
        return terminalReader.getDeviceSerial(device);
    }

    /**
     * When fullInfo is 0, only the text before the first "#" is kept; for example, "A#B#C" becomes
     * "A". A null text gives "-6".
     */
    public String readEmvText(int fullInfo) {
        if (thaiReader.isConnected()) {
            String serial = thaiReader.getEmvText();
            if (serial != null) {
                if (fullInfo == 0) {
                    serial = serial.split("#")[0];
                }
                return serial;
            }
            return "-6";
        }
        return "-4";
    }

    public int readAtr(int[] protocol, String[] atrHex) {
        if (thaiReader.isConnected()) {
            return thaiReader.readAtr(protocol, atrHex);
        }
        return -4;
    }
}
