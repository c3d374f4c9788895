/*
 * Wraps a Bluetooth smart-card reader driven through FTReader, naming the device by its Bluetooth
 * name on each call. The constructor opens the reader. powerOn stores the card's ATR and sets the
 * powerOn flag, which transceive requires and getSlotStatus forbids; powerOff and close clear it.
 * Results come back either as int statuses with caller-supplied output arrays, or as strings that
 * fall back to empty on failure. State errors surface as ReaderException, rethrown through
 * sneakyThrow without a throws clause. getCardUid and validateAndSet turn a card UID into a
 * sub-code on ReaderDevice2.
 */
package valrebex;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.RequiresPermission;

import com.ftsafe.readerScheme.FTException;
import com.ftsafe.readerScheme.FTReader;

public class BluetoothReader {
    /**
     * Last ATR read by powerOn; it is null until then, so parseAtr needs a prior powerOn.
     */
    public byte[] atr;
    public BluetoothDevice device;
    public Handler handler;
    public final FTReader reader;
    public byte[] recvBuffer;
    public boolean powerOn = false;

    /**
     * Copies the serial number into buf and its length into lenRet[0] and returns 0, or returns -1
     * on a reader failure; a buf shorter than the serial number makes System.arraycopy throw
     * instead.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    public int readSerialNumber(byte[] buf, int[] lenRet) {
        try {
            byte[] snumber = this.reader.readerGetSerialNumber(this.device.getName());
            int[] lengthHolder = {snumber.length};
            System.arraycopy(snumber, 0, buf, 0, snumber.length);
            System.arraycopy(lengthHolder, 0, lenRet, 0, 1);
        } catch (FTException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Returns the UID as hex without spaces only if validateAndSet accepts it and records a
     * sub-code; a reader failure, an empty UID or a rejected code all give the empty string.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    public String getCardUid(ReaderDevice2 readerDevice2) {
        String mString = "";
        try {
            byte[] data = this.reader.readerGetUID(this.device.getName());
            if (data.length > 0) {
                mString = AsciiUtil.bytesToHex(data, data.length).replace(" ", "");
            }
        } catch (FTException e) {
            e.printStackTrace();
        }
        return (mString.length() <= 0 || !validateAndSet(mString, readerDevice2)) ? "" : mString;
    }

    /**
     * powerOn is cleared before the library call, so it is reset even when closing fails.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    public int close() {
        this.powerOn = false;
        try {
            this.reader.readerClose(this.device.getName());
            return 0;
        } catch (FTException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean isPowerOn() {
        return this.powerOn;
    }

    /**
     * Powers slot 0 and keeps the ATR. A library failure becomes a ReaderException with its
     * message, and any other exception, such as a null ATR, becomes a generic one. powerOn is set
     * only if no exception escaped.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    public int powerOn() {
        try {
            try {
                this.atr = this.reader.readerPowerOn(this.device.getName(), 0);
                if (this.atr.length <= 0) {
                    throw new ReaderException("Power On Failed");
                }
            } catch (FTException e) {
                e.printStackTrace();
                throw new ReaderException(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                throw new ReaderException("Power On Failed");
            }
            this.powerOn = true;
            return 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Any exception yields an empty string, the same result as an empty version.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    public String getFirmwareVersion() {
        try {
            return this.reader.readerGetFirmwareVersion(this.device.getName());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getBleFirmwareVersion() {
        try {
            return this.reader.getBleFirmwareVersion();
        } catch (ReaderException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e2) {
            e2.printStackTrace();
            return "";
        }
    }

    /**
     * Powers off slot 0; a library failure becomes a ReaderException and leaves powerOn unchanged.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    public int powerOff() {
        try {
            try {
                this.reader.readerPowerOff(this.device.getName(), 0);
            } catch (FTException e) {
                throw new ReaderException("Power Off Failed");
            }
            this.powerOn = false;
            return 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The handler is created first because FTReader takes it at construction; readerOpen runs
     * without a try, so its failure escapes the constructor.
     */
    public BluetoothReader(BluetoothDevice device, Context context) {
        Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String text = (String) obj;
                }
            }
        };
        this.handler = messageHandler;
        this.recvBuffer = new byte[250];
        this.reader = new FTReader(context, messageHandler, 2);
        this.reader.readerOpen(device);
        this.device = device;
    }

    /**
     * Codes 100 to 108 and 120 map to fixed labels carrying the number. Any other code, such as
     * 109, keeps the empty label and gets the fallback text built from the number.
     */
    public String getReaderTypeName(int readerType) {
        String typeName = "";
        switch (readerType) {
            case 100:
                typeName = "R301E (100)";
                break;
            case 101:
                typeName = "BR301FC4 (101)";
                break;
            case 102:
                typeName = "BR500 (102)";
                break;
            case 103:
                typeName = "R502_CL (103)";
                break;
            case 104:
                typeName = "R502_DUAL (104)";
                break;
            case 105:
                typeName = "BR301 (105)";
                break;
            case 106:
                typeName = "IR301_LT (106)";
                break;
            case 107:
                typeName = "IR301 (107)";
                break;
            case 108:
                typeName = "VR504 (108)";
                break;
        }
        if (readerType == 120) {
            typeName = "Unknown (120)";
        }
        if (typeName.compareTo("") == 0) {
            return "Orther (" + readerType + ")";
        }
        return typeName;
    }

    /**
     * Uses the platform default charset; trim also drops NUL padding, as it strips every leading
     * and trailing character up to U+0020.
     */
    public String bytesToText(byte[] bytes) {
        String text = new String(bytes);
        return text.trim();
    }

    /**
     * Firmware versions starting with "1.", such as "1.05", report only the serial number and UID.
     * Other versions also report type, hardware info, manufacturer and reader name, the last two
     * both as hex and as text. Reader calls here are not caught, so their failures reach the
     * caller.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    public String getReaderInfo() {
        String hwInfo = this.reader.readerGetFirmwareVersion(this.device.getName());
        String result = "\n\nReaderInfo" + "\n  FirmwareVersion: " + hwInfo;
        if (hwInfo.startsWith("1.")) {
            byte[] serialNumber = this.reader.readerGetSerialNumber(this.device.getName());
            byte[] uid = this.reader.readerGetUID(this.device.getName());
            result += "\n  SerialNumber: " + AsciiUtil.bytesToHex(serialNumber, serialNumber.length) + "\n  UID: " + AsciiUtil.bytesToHex(uid, uid.length);
        } else {
            byte[] hardwareInfo = this.reader.readerGetHardwareInfo(this.device.getName());
            byte[] vendor = this.reader.readerGetManufacturer(this.device.getName());
            byte[] serialNumber = this.reader.readerGetSerialNumber(this.device.getName());
            byte[] readerName = this.reader.readerGetReaderName(this.device.getName());
            int readerType = this.reader.readerGetType(this.device.getName());
            byte[] uid = this.reader.readerGetUID(this.device.getName());
            result += "\n  ReaderType: " + getReaderTypeName(readerType);
            result += "\n  HardwareInfo: " + AsciiUtil.bytesToHex(hardwareInfo, hardwareInfo.length);
            result += "\n  Manufacturer: " + AsciiUtil.bytesToHex(vendor, vendor.length) + " (" + bytesToText(vendor) + ")" + "\n  SerialNumber: " + AsciiUtil.bytesToHex(serialNumber, serialNumber.length);
            result += "\n  UID: " + AsciiUtil.bytesToHex(uid, uid.length);
            result += "\n  ReaderName: " + AsciiUtil.bytesToHex(readerName, readerName.length) + " (" + bytesToText(readerName) + ")";
        }
        return result;
    }

    /**
     * Works only before power-on; a library failure returns the fixed status 612 instead of
     * throwing.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    public int getSlotStatus() {
        try {
            if (this.powerOn) {
                throw new ReaderException("cannot get status after power on");
            }
            try {
                return this.reader.readerGetSlotStatus(this.device.getName(), 0);
            } catch (FTException e) {
                e.printStackTrace();
                return 612;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * While powered, copies the reply into recvBuf and its length into recvLen[0] and returns 0,
     * or returns -1 on a library failure; when powered off it throws ReaderException.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    public int transceive(int slotNum, byte[] sendBuf, int[] recvLen, byte[] recvBuf) {
        try {
            if (this.powerOn) {
                try {
                    byte[] data = this.reader.readerXfr(this.device.getName(), 0, sendBuf);
                    System.arraycopy(data, 0, recvBuf, 0, data.length);
                    recvLen[0] = data.length;
                    return 0;
                } catch (FTException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            throw new ReaderException("Power Off already");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * An empty result from ModelCodes.resolveCode means rejection; anything else becomes the
     * sub-code.
     */
    public final boolean validateAndSet(String code, ReaderDevice2 readerDevice2) {
        String sub = ModelCodes.resolveCode(code, readerDevice2);
        if (sub.compareTo("") != 0) {
            readerDevice2.setSubCode(sub);
            return true;
        }
        return false;
    }

    /**
     * Formats each ATR byte as two uppercase hex digits and a space into atrHexRet[0], so 0x3B
     * 0x8F gives "3B 8F ". It then parses the ATR into a new SlotTable and returns that table's
     * protocol.
     */
    public int parseAtr(String[] atrHexRet) {
        byte[] atrBuffer = this.atr;
        atrHexRet[0] = "";
        for (int i = 0; i < atrBuffer.length; i++) {
            atrHexRet[0] = atrHexRet[0] + String.format("%02X ", atrBuffer[i]);
        }
        SlotTable slotObj = new SlotTable();
        AtrParser.parse(atrBuffer, atrBuffer.length, slotObj);
        return slotObj.protocol;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
