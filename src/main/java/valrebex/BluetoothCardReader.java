/*
 * A card reader reached over Bluetooth LE through BluetoothReader: the same reader and APDUs as
 * BluetoothEmvReader, reporting the BLE device type and the BLE firmware version.
 */
package valrebex;

public class BluetoothCardReader extends BluetoothEmvReader {
    @Override
    public ReaderDevice.DeviceType getType() {
        return ReaderDevice.DeviceType.BTLE_DEVICE;
    }

    @Override
    public String getDeviceInfo() {
        return reader.getBleFirmwareVersion();
    }
}
