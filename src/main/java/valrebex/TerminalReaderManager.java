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
    public static final UsbCardReader usbSession = new UsbCardReader();
    public static final BluetoothEmvReader cardSession = new BluetoothEmvReader();
    public static final BluetoothCardReader bluetoothSession = new BluetoothCardReader();
    public static final AcsCardReader terminalSession = new AcsCardReader();
    public static ThaiIdCardReader readerSession = null;

    public boolean connected = false;
    public int retryCount = 0;
    public final String deviceName;
    public final String deviceId;

    public String defaultPrefix = "SATAN";
    public String defaultSuffix = "XAMBRA";
    public String defaultName = "EXAMPLE";
    public final String deviceInfo = "unknown########## ########## ##########";
    public String lastResponse = deviceInfo;
    public DeviceConfig config;
    public static TerminalReaderManager instance;
    public static LicenseUpdater reader;

    public TerminalReaderManager(Activity actv, String name, String id) {
        this.activity = actv;
        this.context = actv.getApplicationContext();

        instance = this;
        this.deviceId = id;
        this.config = DeviceConfig.load(name, id);
        this.deviceName = name;
        this.readerSession = new ThaiIdCardReader(name, config);
    }

    public int getReaderStatus(){
        return readerSession.selectApplet();
    }

    public String readAtr(int byLevel) {
        if (readerSession.isConnected()) {
            try {
                String resp = readerSession.readPersonalInfo(byLevel);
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

    public String getSerialNumber() {
        if (readerSession.isConnected()) {
            try {
                lastResponse = readerSession.readCitizenId();
                return lastResponse;
            } catch (Exception e) {

            }
        } else {
            return "-4";
        }
        return "-6";
    }

    public byte[] readResponseBytes() {
        if (readerSession.isConnected()) {
            try {
                InputStream in = readerSession.getPhotoStream();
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

    public int getCardPresence() {
        boolean cardPresent = true;
        try {
            cardPresent = terminalSession.getCardTerminal().isCardPresent();
        } catch (CardException e) {
            return -1;
        }
        return cardPresent?1:-16;
    }

    public String transmitCommand(ReaderDevice2 device) {
        return readerSession.readField(device);
    }

    public int powerOff() {
        try {
            readerSession.disconnect();
        } catch (Exception e) {
            return -5;
        }
        return 0;
    }

    public int connectTerminal(ReaderDevice2 device, BluetoothTerminalManager btManager) {
        if (device == null) {
            return -3;
        }
        CardTerminal terminal = terminalSession.getCardTerminal();
        if (terminal != null) {
            if (terminal.getName().contentEquals(device.getCardTerminal().getName())) {
                terminalSession.release();
            }
        }
        if (terminalSession.connect(device.getCardTerminal(), btManager)) {
            int connect = connectReader(device);
            if (connect == -2) {
                reader = new LicenseUpdater(activity, this.deviceName, this.deviceId);
                String status = reader.update();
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
        terminalSession.release();
        terminalSession.noop();
    }

    public int connectReader(ReaderDevice2 device) {
        for (retryCount = 1; retryCount <= 2; retryCount++) {
            int ret = readerSession.connect(context, terminalSession, device, config.isFileBased(), config.getFilePath(), config.getKey());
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

    public String getCardName(ReaderDevice2 device) {
        return terminalSession.getDeviceSerial(device);
    }

    public String getDeviceInfo(int fullInfo) {
        if (readerSession.isConnected()) {
            String serial = readerSession.getSerial();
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

    public int getReaderInfo(int[] intResponse, String[] strResponse) {
        if (readerSession.isConnected()) {
            return readerSession.sendCommand(intResponse, strResponse);
        }
        return -4;
    }
}
