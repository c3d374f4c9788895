package valrebex;

public interface ReaderDevice {

    enum DeviceType {
        UNKOWN_DEVICE,      // 0
        USB_DEVICE,         // 1
        BT_DEVICE,          // 2
        BTLE_DEVICE,        // 3
        ACS_DEVICE          // 4
    }

    String getCardName();
    DeviceType getType();
    byte[] readPhotoBytes();
    String readField(ReaderDevice2 cardInfo);
    String readFieldRaw(ReaderDevice2 readerInfo);

    String readCitizenId();

    void disconnect();

    int loadAids(String[] aidList);

    int selectAid(String aid);

    int getReaderStatus();

    int getLastStatus();

    boolean isConnected();

    byte[] readBinary(int offset, int file, int length);
}
