/*
 * Manages a USB smart card reader. It asks the user for USB permission, opens the static
 * UsbCardReader transport, and opens a ThaiIdCardReader session on it. The constructor registers
 * permissionReceiver, and connectDevice blocks on latch until that receiver counts it down, so the
 * latch and the receiver must stay paired. connectDevice also decides whether to reuse, swap or
 * freshly open the transport. It retries the card session once after a license update on -2. The
 * read methods return the same kind of status codes and two-byte markers as TerminalReaderManager,
 * plus extra checks on isReady.
 */
package valrebex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class UsbReaderManager {

    public Activity activity;
    public Context context;
    public static final UsbCardReader usbReader = new UsbCardReader();
    public static final BluetoothEmvReader bluetoothReader = new BluetoothEmvReader();
    public static final BluetoothCardReader bluetoothCardReader = new BluetoothCardReader();
    public static ThaiIdCardReader thaiReader = null;
    public static LicenseUpdater licenseUpdater;

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    public final UsbManager usbManager;
    /**
     * This broadcast intent is delivered back to permissionReceiver when the user answers a
     * permission request.
     */
    public final PendingIntent permissionIntent;

    public boolean connected = false;
    public boolean permissionGranted = false;
    public int retryCount = 0;
    public String lastError = "unknown";

    public final String appKey;
    public final String appId;

    public String defaultPrefix = "SATAN";
    public String defaultSuffix = "XAMBRA";
    public String defaultName = "EXAMPLE";

    public final String deviceInfo = "unknown########## ########## ##########";

    public CountDownLatch latch;
    public String lastResponse = deviceInfo;
    public DeviceConfig config;
    public static UsbReaderManager instance;
    public boolean firstRun = true;

    public UsbReaderManager(Activity actv, String key, String secret) {
        this.activity = actv;
        this.context = actv.getApplicationContext();
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From API level TIRAMISU onward, registerReceiver needs an explicit export flag, so the
        // flag is passed there and left out on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(permissionReceiver, filter);
        }

        instance = this;
        this.appKey = secret;
        this.config = DeviceConfig.load(key, secret);
        this.appId = key;
        this.thaiReader = new ThaiIdCardReader(key, config);
        // A CountDownLatch can count down only once, so connectDevice replaces this one before
        // each new permission request.
        this.latch = new CountDownLatch(1);
    }

    /**
     * This receiver reacts only to the permission action. Counting down the latch wakes the thread
     * blocked in connectDevice.
     */
    public BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                permissionGranted = true;
                latch.countDown();
            }
        }
    };

    public int selectApplet(){
        return thaiReader.selectApplet();
    }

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
                e.printStackTrace();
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
                e.printStackTrace();
            }
        } else {
            return "-4";
        }
        return "-6";
    }

    /**
     * When isReady returns false, it returns the marker 0x45 0xf9 before opening the stream.
     * Otherwise it reads the stream in 16 KiB chunks and closes it. Failures give 0x45 0xfc when
     * not connected, and 0x45 0xfb for a missing stream or an IOException.
     */
    public byte[] readPhoto() {
        if (thaiReader.isConnected()) {
            try {
                if (!thaiReader.isReady()) {
                    byte[] buffer = {0x45, (byte) 0xf9};
                    return buffer;
                }
                InputStream in = thaiReader.getPhotoStream();
                if (in != null) {
                    // Read to byte array for image
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024 * 16];
                    int n = 0;
                    while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, n);
                    }
                    in.close();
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

    public String readReaderId(ReaderDevice2 device) {
        return thaiReader.readField(device);
    }

    /**
     * An open session is disconnected before the status query and the applet is selected again
     * afterwards; with no session, only the query runs. A status of 0xff01 is reported as -3, and
     * all other values pass through.
     */
    public int getCardStatus() {
        boolean connected;
        if (thaiReader.isConnected()) {
            powerOff();
            connected = true;
        } else {
            connected = false;
        }
        int state = thaiReader.getReaderStatus();
        if (connected) {
            selectApplet();
        }
        if (state == 0xff01) {
            state = -3;
        }
        return state;
    }

    public int powerOff() {
        try {
            thaiReader.disconnect();
        } catch (Exception e) {
            return -5;
        }
        return 0;
    }

    public void releaseReader() {
        usbReader.close();
    }

    /**
     * A single attempt is made, and every nonzero result becomes -2, which is the code that
     * triggers the license retry in connectDevice.
     */
    public int connectReader(ReaderDevice2 device) {
        int ret = thaiReader.connect(context, usbReader, device, config.isFileBased(), config.getFilePath(), config.getKey());
        if (ret == 0) {
            connected = true;
            return 0;
        }
        return -2;
    }

    /**
     * Returns -3 when the device is missing, is not a class 11 interface, no USB devices are
     * listed, or permission is missing. Otherwise it returns the card session result.
     */
    public int connectDevice(ReaderDevice2 device, int type) {
        UsbDevice usbDevice = device.getUsbDevice();
        if (usbDevice == null) {
            return -3;
        }
        UsbDevice connectedDevice;
        // 11 is the USB smart card (CCID) interface class
        if (usbDevice.getInterface(0).getInterfaceClass() != 11) {
            return -3;
        }
        connectedDevice = usbReader.getUsbDevice();
        if (usbManager.getDeviceList().size() <= 0) {
            return -3;
        } else if (type == 1) {
            if (!usbManager.hasPermission(usbDevice)) {
                PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    activity.registerReceiver(permissionReceiver, filter);
                }

                // The flag is cleared and a fresh latch is set before requesting, so the wait
                // below stops only at this request's broadcast.
                latch = new CountDownLatch(1);
                permissionGranted = false;
                usbManager.requestPermission(usbDevice, permissionIntent);
                try {
                    // Blocks the calling thread with no timeout until permissionReceiver counts
                    // down.
                    latch.await();
                } catch (InterruptedException e) {
                    return -3;
                }
                // Success is decided by asking UsbManager again after the wait.
                if (!usbManager.hasPermission(usbDevice)) {
                    return -3;
                }
            }
        } else if (connectedDevice != null && connectedDevice == usbDevice || usbManager.hasPermission(usbDevice)) {

        } else {
            return -3;
        }
        if (connectedDevice != null) {
            // Handle device change
            if (!connectedDevice.equals(usbDevice)) {
                // On a device change, the session state is reset and the old transport is closed.
                // Execution then falls through to the fresh connection below.
                connected = false;
                retryCount = 0;
                // The session is called with a null reader and device and its result is ignored,
                // before the transport is touched.
                thaiReader.connect(context, null, null, config.isFileBased(), config.getFilePath(), config.getKey());
                usbReader.close();
            } else if (connectedDevice.equals(usbDevice)) {
                connected = false;
                thaiReader.connect(context, null, null, config.isFileBased(), config.getFilePath(), config.getKey());
                if (usbReader.connect(usbManager, usbDevice)) {
                    int connect = connectReader(device);
                    if (connect == -2) {
                        licenseUpdater = new LicenseUpdater(activity, appId, appKey);
                        String status = licenseUpdater.update();
                        if (status.compareTo("0") == 0 ||
                                status.compareTo("1") == 0 ||
                                status.compareTo("2") == 0 ||
                                status.compareTo("3") == 0 ||
                                status.compareTo("100") == 0 ||
                                status.compareTo("101") == 0 ||
                                status.compareTo("102") == 0 ||
                                status.compareTo("103") == 0) {
                            connect = connectReader(device);
                        }
                    }
                    return connect;
                } else {
                    return -3;
                }
            } else {
                connected = false;
                retryCount = 0;
            }
        } else {
            connected = false;
            retryCount = 0;
        }

        // Reached when there was no previous device or it was just closed. It opens the transport,
        // then the card session, retrying that once after a qualifying license update.
        if (usbReader.connect(usbManager, usbDevice)) {
            int connect = connectReader(device);
            if (connect == -2) {
                licenseUpdater = new LicenseUpdater(activity, appId, appKey);
                String status = licenseUpdater.update();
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
        }

        return -3;
    }

    public String getReaderInfo(ReaderDevice2 device) {
        return usbReader.formatCardText(device);
    }

    public boolean isDeviceReady() {
        return usbReader.isDeviceReady();
    }

    /**
     * isReady is checked before the connection, so a ready reader gives "-7" even when connected.
     * Both a null and an empty EMV text give "-6", and fullInfo 0 keeps the text before the first
     * "#".
     */
    public String readEmvText(int fullInfo) {
        boolean connected = thaiReader.isConnected();
        if (thaiReader.isReady()) {
            return "-7";
        } else if (connected) {
            String serial = thaiReader.getEmvText();
            if (serial != null && serial.compareTo("") != 0) {
                if (fullInfo == 0) {
                    serial = serial.split("#")[0];
                }
                return serial;
            }
            return "-6";
        } else {
            return "-4";
        }
    }

    public int readAtr(int[] protocol, String[] atrHex) {
        if (thaiReader.isConnected()) {
            return thaiReader.readAtr(protocol, atrHex);
        } else {
            return -4;
        }
    }
}
