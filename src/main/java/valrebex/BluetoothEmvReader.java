/*
 * A card reader reached over classic Bluetooth through BluetoothReader (an FT reader). It sends the
 * same APDUs as UsbCardReader, whose card logic it inherits: only the transport calls differ. connect
 * opens the reader for one BluetoothDevice, closeStreams powers the card off and closeChannel closes
 * the reader, after which getDevice is null again.
 */
package valrebex;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothEmvReader extends UsbCardReader {
    /**
     * The open reader, null before connect and after closeChannel.
     */
    public BluetoothReader reader;

    public BluetoothDevice getDevice() {
        return reader == null ? null : reader.device;
    }

    /**
     * Opens the reader on the device; false when the reader cannot be opened.
     */
    public boolean connect(BluetoothDevice device, Context context) {
        try {
            reader = new BluetoothReader(device, context);
            return true;
        } catch (Exception e) {
            reader = null;
            return false;
        }
    }

    public void closeStreams() {
        if (isConnected()) {
            disconnect();
        }
    }

    public void closeChannel() {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /**
     * The reader's own description (firmware, serial number, UID and so on).
     */
    public String getReaderInfo(ReaderDevice2 readerDevice) {
        return reader.getReaderInfo();
    }

    @Override
    public ResponseApdu sendApdu(ApduCommand cmd) throws Exception {
        byte[] outBuf = new byte[1024];
        int[] outLen = new int[2];
        if (reader.transceive(0, cmd.getData(), outLen, outBuf) != 0) {
            return null;
        }
        return new ResponseApdu(outBuf, outLen[0]);
    }

    @Override
    public ReaderDevice.DeviceType getType() {
        return ReaderDevice.DeviceType.BT_DEVICE;
    }

    @Override
    public String readField(ReaderDevice2 readerDevice) {
        byte[] buf = new byte[256];
        int[] len = new int[1];
        if (reader == null || reader.readSerialNumber(buf, len) != 0) {
            return "";
        }
        return new String(buf, 0, len[0]);
    }

    @Override
    public String readFieldRaw(ReaderDevice2 readerDevice) {
        return reader == null ? "" : reader.getCardUid(readerDevice);
    }

    @Override
    public String getDeviceInfo() {
        return reader.getFirmwareVersion();
    }

    @Override
    public int getStatus() {
        try {
            return reader.getSlotStatus();
        } catch (Exception ex) {
            return -1;
        }
    }

    @Override
    public int powerOn() {
        try {
            return reader.powerOn();
        } catch (Exception ex) {
            return -1;
        }
    }

    @Override
    public int readAtr(String[] atrHex) {
        return reader.parseAtr(atrHex);
    }

    @Override
    public boolean isConnected() {
        return reader != null && reader.isPowerOn();
    }

    @Override
    public void disconnect() {
        try {
            reader.powerOff();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
