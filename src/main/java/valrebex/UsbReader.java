/*
 * Drives a USB CCID card reader through CcidCardReader, using an opened flag that powerOn sets and
 * powerOff, close and open clear; transceive requires the flag and getSlotStatus forbids it.
 * readCardNumber and readUid pick an identifying string from the reader according to its vendor
 * and product IDs and record a matching sub-code on ReaderDevice2. When nothing matches, they fall
 * back to the device's USB string or an empty string, with the sub-code cleared. Failing device
 * statuses become ReaderException.
 */
package valrebex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbReader {

    public final String logTag = "reader_usb";
    public final CcidCardReader device;
    public boolean opened;

    public UsbReader(UsbManager manager, UsbDevice usbDevice) {
        this.device = new CcidCardReader(manager, usbDevice);
        this.opened = false;
    }

    /**
     * Returns an identifier and sets the sub-code as a side effect. For vendor 2414, two products
     * use the decoded text and the others use the name text, cut to 16 characters; an empty result
     * falls through to the final fallback.
     */
    public String readCardNumber(ReaderDevice2 readerDevice2) {
        String readDecodedText;
        if (this.device.getVendorId() == 2414) {
            if (this.device.getProductId() == 1283 || this.device.getProductId() == 1572) {
                readDecodedText = this.device.readDecodedText();
            } else {
                readDecodedText = this.device.readNameText();
            }
            if (readDecodedText.length() > 0) {
                String name = readDecodedText;
                if (readDecodedText.length() > 16) {
                    name = readDecodedText.substring(0, 16);
                }
                readerDevice2.setSubCode("");
                return name;
            }
        }
        if (this.device.getVendorId() == 1839) {
            if (this.device.getProductId() == 45056) {
                String issue = this.device.readIssueText();
                if (issue.length() > 0) {
                    return issue;
                }
            } else {
                String text = this.device.readPersonalText();
                if (text.length() > 0) {
                    // Text past its first five characters that does not begin with this model
                    // prefix goes through the address-and-key check; text that does begin with it
                    // is checked by validateRawCard instead.
                    if (!text.substring(5).startsWith("ACR39U-R-021R")) {
                        try {
                            byte[] pins = this.device.computeAuthKey();
                            String addrHex = this.device.readAddressText().trim();
                            // The address must be exactly 12 characters; any other length is
                            // returned unchanged with an empty sub-code.
                            if (addrHex.length() != 12) {
                                readerDevice2.setSubCode("");
                                return addrHex;
                            }
                            int x = rd.nalib.z.a(addrHex, HexUtil.toHex(pins));
                            Log.d(this.logTag, "x = " + x);
                            byte[] aes48 = HexUtil.fromHex(addrHex);
                            // res is the native result minus the unsigned values of the fifth and
                            // sixth address bytes. For example, x = 300 with bytes 0x64 and 0x96
                            // gives 300 - 100 - 150 = 50, which maps to HM02. Byte.toUnsignedInt
                            // keeps 0x96 at 150 instead of -106.
                            int res = (x - Byte.toUnsignedInt(aes48[4])) - Byte.toUnsignedInt(aes48[5]);
                            Log.d(this.logTag, "res = " + res);
                            // Maps the computed value to a model code
                            String modelStr = "";
                            // A value of 48, or any value outside 49 to 57, leaves modelStr empty.
                            if (res != 48) {
                                if (res == 49) {
                                    modelStr = "HM01";
                                }
                                if (res == 50) {
                                    modelStr = "HM02";
                                }
                                if (res == 51) {
                                    modelStr = "HM03";
                                }
                                if (res == 52) {
                                    modelStr = "HM04";
                                }
                                if (res == 53) {
                                    modelStr = "HM05";
                                }
                                if (res == 54) {
                                    modelStr = "HM06";
                                }
                                if (res == 55) {
                                    modelStr = "HM07";
                                }
                                if (res == 56) {
                                    modelStr = "HM08";
                                }
                                if (res == 57) {
                                    modelStr = "HM09";
                                }
                            }
                            // For product 45312 with device version 12288 to 12303, text without
                            // "-C00" is rejected only when the model is HM04 or HM05. For product
                            // 46342, only "-C00" text with model HM04 passes. Rejected readers
                            // return the USB string with no sub-code.
                            if (this.device.getVendorId() == 1839 && this.device.getProductId() == 45312 && this.device.getDeviceVersion(readerDevice2.getUsbDevice()) >= 12288 && this.device.getDeviceVersion(readerDevice2.getUsbDevice()) <= 12303) {
                                if (!text.contains("-C00") && (modelStr.compareTo("HM04") == 0 || modelStr.compareTo("HM05") == 0)) {
                                    readerDevice2.setSubCode("");
                                    return this.device.readUsbString();
                                }
                            } else if (this.device.getVendorId() == 1839 && this.device.getProductId() == 46342 && (!text.contains("-C00") || modelStr.compareTo("HM04") != 0)) {
                                readerDevice2.setSubCode("");
                                return this.device.readUsbString();
                            }
                            readerDevice2.setSubCode(modelStr);
                            return addrHex;
                        } catch (Exception e) {
                            readerDevice2.setSubCode("");
                            return this.device.readUsbString();
                        }
                    }
                    // On success, returns the 13 characters that follow the five-character offset.
                    if (validateRawCard(text.substring(5), readerDevice2)) {
                        return text.substring(5, 18);
                    }
                }
            }
        }
        readerDevice2.setSubCode("");
        return this.device.readUsbString();
    }

    /**
     * Tries, in order, the hex serial and the alternate hex serial (vendor 2414 only), then, for
     * vendor 1839, the personal text past its first five characters. It returns the first one its
     * check accepts, and each accepting check sets the sub-code. If none is accepted, the sub-code
     * is cleared and the empty string returned.
     */
    public String readUid(ReaderDevice2 readerDevice2) {
        if (this.device.getVendorId() == 2414) {
            String hex = this.device.readHexSerial();
            if (hex.length() > 0 && acceptCandidate(hex, readerDevice2)) {
                return hex;
            }
            String altHex = this.device.readHexSerialAlt();
            if (altHex.length() > 0 && acceptCandidate(altHex, readerDevice2)) {
                return altHex;
            }
        }
        String personal;
        if (this.device.getVendorId() == 1839 && (personal = this.device.readPersonalText()).length() > 0 && validateRawCard(personal.substring(5), readerDevice2)) {
            return personal.substring(5);
        }
        readerDevice2.setSubCode("");
        return "";
    }

    public int open() throws ReaderException {
        this.opened = false;
        int status = this.device.openDevice();
        if (status != 0) {
            throw new ReaderException("open device error");
        }
        return status;
    }

    public boolean isPowerOn() {
        return this.opened;
    }

    /**
     * A slot status of 2 is treated as no card and throws before activation; otherwise
     * a non-zero activation status throws and opened stays false.
     */
    public int powerOn(int mode) throws ReaderException {
        int slotStatus = this.device.getSlotStatus();
        if (slotStatus != 2) {
            int status = this.device.activateCard(mode);
            if (status != 0) {
                throw new ReaderException("Power On Failed =" + status);
            }
            this.opened = true;
            return status;
        }
        throw new ReaderException("card is absent");
    }

    public int powerOff() throws ReaderException {
        int status = this.device.resetCard();
        if (status != 0) {
            throw new ReaderException("Power On Failed");
        }
        this.opened = false;
        return status;
    }

    public int getSlotStatus() throws ReaderException {
        if (this.opened) {
            throw new ReaderException("cannot get status after power on");
        }
        return this.device.getSlotStatus();
    }

    /**
     * Unlike transceive, this does not require power-on and makes one exchange without retry; the
     * two error statuses become exceptions and any other status is returned.
     */
    public int transmit(int length, byte[] sendBuf, int[] recvLen, byte[] recvBuf) throws ReaderException {
        int status = this.device.transceiveEscape(length, sendBuf, recvLen, recvBuf);
        if (status == 61442) {
            throw new ReaderException("receive buffer not enough");
        }
        if (status == 61441) {
            throw new ReaderException("trans apdu error");
        }
        return status;
    }

    /**
     * Requires power-on and uses the retrying exchange; its status mapping matches transmit.
     */
    public int transceive(int length, byte[] sendBuf, int[] recvLen, byte[] recvBuf) throws ReaderException {
        if (!this.opened) {
            throw new ReaderException("Power Off already");
        }
        int status = this.device.transceiveWithRetry(length, sendBuf, recvLen, recvBuf);
        if (status == 61442) {
            throw new ReaderException("receive buffer not enough");
        }
        if (status == 61441) {
            throw new ReaderException("trans apdu error");
        }
        return status;
    }

    public int close() {
        this.opened = false;
        return this.device.closeConnection();
    }

    public int getAtrHex(String[] atrHexRet) {
        return this.device.getAtrHex(atrHexRet);
    }

    public final boolean acceptCandidate(String candidate, ReaderDevice2 readerDevice2) {
        String resolved = ModelCodes.resolveCode(candidate, readerDevice2);
        if (resolved.compareTo("") == 0) {
            return false;
        }
        readerDevice2.setSubCode(resolved);
        return true;
    }

    // Accepts the text only if fixed pairs of its bytes XOR to the expected values
    public final boolean validateRawCard(String text, ReaderDevice2 readerDevice2) {
        // Texts shorter than 44 characters are refused before any byte is indexed; the bytes come
        // from the platform default charset.
        if (text.length() < 44) {
            return false;
        }
        byte[] fill = text.getBytes();
        if ((fill[15] ^ fill[16]) != 116 || (fill[0] ^ fill[3]) != 114 || (fill[16] ^ fill[17]) != 98 || (fill[5] ^ fill[0]) != 20 || (fill[15] ^ fill[17]) != 22 || (fill[2] ^ fill[5]) != 7) {
            return false;
        }
        readerDevice2.setSubCode("R-021R");
        return true;
    }
}
