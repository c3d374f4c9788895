/*
 * Wraps one ThaiIdCardReader, held in a static field and built in the constructor from a
 * DeviceConfig made from the device address and license key, and exposes reads of text fields, the
 * citizen id, the photo bytes, the EMV text and the ATR. Connecting goes through the shared
 * BluetoothEmvReader: connect opens the Bluetooth link, then tryConnect hands it to the card
 * reader, and a -2 result runs a LicenseUpdater and allows one more round of attempts. Read
 * methods check isConnected first and report failure as negative codes, either as strings such as
 * "-4" and "-6" or as two-byte arrays starting with 'E'. The constructor must run before any other
 * call, since it creates thaiReader and config.
 */
package valrebex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DeviceConnector {
    public Context context;
    public Activity activity;
    public final String secret;
    public final String deviceAddress;
    public ArrayList<BluetoothDevice> devices;
    public BluetoothAdapter adapter;
    public String lastResult;
    public final String blankValue = "unknown########## ########## ##########";
    public static ThaiIdCardReader thaiReader;
    public static LicenseUpdater updater;
    public boolean connected;
    public int attempts;
    public DeviceConfig config;
    public ReaderDevice.DeviceType deviceType;
    public boolean autoReconnect;
    public String modelName;
    public String deviceName;
    public String statusText;
    public String productName;
    public static DeviceConnector instance;

    public static final UsbCardReader usbReader = new UsbCardReader();
    public static final BluetoothEmvReader bluetoothReader = new BluetoothEmvReader();
    public static final BluetoothCardReader bluetoothCardReader = new BluetoothCardReader();

    public DeviceConnector(Activity activity, String deviceAddress, String licenseKey) {
        this.connected = false;
        this.attempts = 0;
        this.autoReconnect = true;
        this.lastResult = blankValue;
        this.deviceType = ReaderDevice.DeviceType.UNKOWN_DEVICE;
        this.modelName = "EXAMPLE";
        this.deviceName = "SATAN";
        this.adapter = null;
        this.statusText = "unknown";

        this.productName = "XAMBRA";
        this.devices = new ArrayList<>();
        this.context = activity.getApplicationContext();
        this.activity = activity;
        // Every new connector overwrites the static instance here and the static thaiReader below,
        // so older connectors end up using the newest reader.
        DeviceConnector.instance = this;
        this.secret = licenseKey;
        // config must be built before the reader, which receives it at construction.
        this.config = DeviceConfig.load(deviceAddress, licenseKey);
        this.deviceAddress = deviceAddress;
        thaiReader = new ThaiIdCardReader(deviceAddress, this.config);
    }

    /**
     * Returns whatever selectApplet reports; getStatus calls this to select the applet again after
     * closing.
     */
    public int selectApplet() {
        return thaiReader.selectApplet();
    }

    //Reads the card text in the given mode and keeps it as the last result
    public String readText(int mode) {

        if (!thaiReader.isConnected()) {
            return "-4";
        }

        try {
            String internalResult = thaiReader.readPersonalInfo(mode);

            if (internalResult.startsWith("-")) {
                //Codes starting with "-" indicate device/reader errors
                return internalResult;
            }
            // Only successful reads reach this point, so an error code never replaces the previous
            // lastResult.
            lastResult = internalResult;
            return lastResult;
        } catch (Exception e) {
            return "-6";
        }
    }

    //Reads a value from the reader and keeps it as the last result; if the device is not connected returns an error string
    public String readCitizenId() {
        if (!thaiReader.isConnected()) {
            return "-4";
        }
        try {
            // Unlike readText, there is no check for a leading "-", so whatever readCitizenId
            // returns becomes lastResult.
            lastResult = thaiReader.readCitizenId();
            return lastResult;
        } catch (Exception e) {
            return "-6";
        }
    }

    //Reads the photo stream from the reader and returns its bytes, or error arrays
    public byte[] readPhoto() {
        if (!thaiReader.isConnected()) {
            // Error arrays are always two bytes: 'E' followed by the code, -4 for not connected
            // and -5 for a missing stream or an I/O failure.
            return new byte[]{'E', -4};
        }
        try {
            InputStream inputStream = thaiReader.getPhotoStream();
            if (inputStream == null) {
                return new byte[]{'E', -5};
            }

            int read;
            // Reads 16 KB chunks until read returns -1 at end of stream, appending each chunk; an
            // empty stream yields an empty array rather than an error array.
            byte[] content = new byte[16384];
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((read = inputStream.read(content, 0, content.length)) != -1) {
                bos.write(content, 0, read);
            }
            bos.flush();
            byte bytes[] = bos.toByteArray();
            return bytes;

        } catch (IOException e) {
            e.printStackTrace();
            return new byte[]{'E', -5};
        }
    }

    //Returns the reader status after closing and, if it was connected, reconnecting
    public int getCardStatus() {
        // The connection state is captured before powerOff so that only a reader that was connected
        // gets its applet selected again afterwards.
        boolean hadConnect = thaiReader.isConnected();
        powerOff();
        int res = thaiReader.getReaderStatus();
        if (hadConnect) {
            selectApplet();
        }
        // Only 0xFF01 (65281) is mapped to -3; every other status passes through unchanged.
        return res == 0xFF01 ? -3 : res;
    }

    //Reads the reader's own id for the given device
    public String readReaderId(ReaderDevice2 device) {
        return thaiReader.readField(device);
    }

    //Powers the card off
    public int powerOff() {
        // Returns 0 whenever disconnect does not throw, even if nothing was connected.
        try {
            thaiReader.disconnect();
            return 0;
        } catch (Exception e) {
            return -5;
        }
    }

    //Connects the Bluetooth reader to the given device; returns 0 on success or a negative status code
    public int connect(ReaderDevice2 device) {
        if (device == null) {
            return -3;
        }
        //check existing handle
        BluetoothDevice handle = bluetoothReader.getDevice();
        if (handle != null) {
            if (handle.getAddress().contentEquals(device.getBluetoothDevice().getAddress())) {
                bluetoothReader.closeStreams();
            } else {
                thaiReader.connect(context, null, null, config.isFileBased(), config.getFilePath(), config.getKey());
                bluetoothReader.closeChannel();
            }
        }
        boolean isConnected = bluetoothReader.connect(device.getBluetoothDevice(), activity);
        if (!isConnected) {
            return -3;
        }
        // tryConnect already retries on -2, so -2 here means both attempts returned -2.
        int res = tryConnect(device);
        if (res == -2) {
            //On -2, run the updater and retry if it reports one of the accepted codes
            updater = new LicenseUpdater(activity, deviceAddress, secret);
            String verify = updater.update();
            // Codes are matched as exact strings, so "01" or " 0" are not accepted and res stays
            // -2.
            if (verify.compareTo("0") == 0 || verify.compareTo("1") == 0 ||
                    verify.compareTo("2") == 0 || verify.compareTo("3") == 0 ||
                    verify.compareTo("100") == 0 || verify.compareTo("101") == 0 ||
                    verify.compareTo("102") == 0 || verify.compareTo("103") == 0) {
                res = tryConnect(device);
            }
        }
        return res;
    }

    //Closes Bluetooth channel and streams releasing resources
    public void release() {
        bluetoothReader.closeChannel();
        bluetoothReader.closeStreams();
    }

    //Tries to connect the reader up to two times while it reports -2
    public int tryConnect(ReaderDevice2 device) {
        // The loop runs at most twice. For example, results -2 then 0 return 0 with attempts reset
        // to 0, while -2 then -2 leave attempts at 3 and return -2.
        this.attempts = 1;
        while (this.attempts <= 2) {
            int result = thaiReader.connect(this.context, bluetoothReader, device, this.config.isFileBased(), this.config.getFilePath(), this.config.getKey());
            if (result == 0) {
                this.attempts = 0;
                // connected is set to true only here, on a successful connect.
                this.connected = true;
                return 0;
            } else if (result != -2) {
                this.attempts = 0;
                return result;
            }
            ++this.attempts;
        }
        return -2;
    }

    //Delegates to the Bluetooth reader for the given device
    public String getReaderInfo(ReaderDevice2 device) {
        return bluetoothReader.getReaderInfo(device);
    }

    //Returns the EMV card text; fullInfo 0 keeps only the part before the first '#'
    public String readEmvText(int fullInfo) {
        if (!thaiReader.isConnected()) {
            return "-4";
        }
        String serial = thaiReader.getEmvText();
        if (serial == null) {
            return "-6";
        }
        // For example, the text "ABC#123" gives "ABC" for fullInfo 0 and the full string for any
        // other value, while a text with no '#' is returned whole either way.
        return fullInfo != 0 ? serial : serial.split("#")[0];
    }

    //Reads the card's ATR as hex text and its protocol through the reader
    public int readAtr(int[] protocol, String[] atrHex) {
        if (!thaiReader.isConnected()) {
            return -4;
        }
        // Both arrays go to readAtr exactly as given, and its result is returned without any
        // mapping.
        return thaiReader.readAtr(protocol, atrHex);
    }

}
