/*
 * Describes a card reader as seen by the managers: its identity and type, its connection lifecycle
 * (powerOn, isConnected, disconnect), and card reads such as ATR, applet selection, binary file
 * reads and text fields.
 */
package valrebex;

public interface ReaderDevice {

    enum DeviceType {
        UNKOWN_DEVICE,      // 0
        USB_DEVICE,         // 1
        BT_DEVICE,          // 2
        BTLE_DEVICE,        // 3
        ACS_DEVICE          // 4
    }

    String getDeviceInfo();
    DeviceType getType();
    byte[] readVersion();
    String readField(ReaderDevice2 cardInfo);
    String readFieldRaw(ReaderDevice2 readerInfo);

    String readEmvText();

    void disconnect();

    int readAtr(String[] atrHex);

    int selectApplet(String aid);

    int getStatus();

    int powerOn();

    boolean isConnected();

    byte[] readBinary(int file, int offset, int length);
}
