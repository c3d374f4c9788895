/*
 * Drives a USB smart-card reader through CCID bulk messages and returns card data to callers.
 * openDevice picks the interface and bulk endpoints, opens the connection and reads the USB
 * manufacturer and product strings. activateCard then powers the card on, parses its ATR, creates
 * the transport protocol and may negotiate PPS. Every command builds a 10-byte CCID header around
 * a payload and goes through transceive, which pairs sendCcid with receiveCcid. The header's
 * sequence byte comes from the shared counter in nextSequence. openDevice must succeed before any
 * transfer, because every transfer uses the connection and endpoints it sets.
 */
package valrebex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds the state for one USB reader with a single slot; one instance serves one UsbDevice.
 */
public class CcidCardReader {

    public final String logTag = "Card";
    /**
     * Stays null until openDevice succeeds and goes back to null in closeConnection; sendCcid and
     * receiveCcid need it non-null and otherwise end in their exception path.
     */
    public UsbDeviceConnection connection = null;
    /**
     * Next CCID sequence number, shared by every command; nextSequence advances it and keeps it in
     * 0..255.
     */
    public int sequence = 0;
    public UsbDevice device;
    /**
     * Bulk endpoints chosen by openDevice; every CCID message leaves through bulkOutEndpoint and
     * its reply arrives on bulkInEndpoint.
     */
    public UsbEndpoint bulkInEndpoint;
    public UsbEndpoint bulkOutEndpoint;
    public UsbEndpoint interruptEndpoint;
    public UsbInterface usbInterface;
    public final UsbManager usbManager;
    /**
     * Filled by openDevice from the USB string descriptors, or with a fallback text when no
     * descriptor comes back.
     */
    public String manufacturer = "";
    public String product = "";
    public final HashMap<String, Object> properties;
    /**
     * Set to true only at the end of a successful activateCard.
     */
    public boolean initialized = false;
    /**
     * Parsed ATR of the current card; activateCard sets it, and initProtocol, getProtocol,
     * setParameters and getAtrHex read it.
     */
    public SlotTable atr;
    /**
     * Created by initProtocol from the ATR; transceiveWithRetry returns -1 while it is null.
     */
    public CardProtocol protocol;
    public final int slotCount = 1;

    public CcidCardReader(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.device = usbDevice;
        this.properties = new HashMap<>();
    }


    /**
     * Reorders an 8-byte block by a fixed table and throws IllegalArgumentException for null or
     * any other length. For example, input 0,1,2,3,4,5,6,7 comes out as 0,3,4,2,1,5,7,6.
     */
    public static byte[] permuteBytesForward(byte[] input) {
        if (input == null || input.length != 8) {
            throw new IllegalArgumentException("Input byte array must be exactly 8 bytes.");
        }

        byte[] permuted = new byte[8];
        permuted[0] = input[0];
        permuted[1] = input[3];
        permuted[2] = input[4];
        permuted[3] = input[2];
        permuted[4] = input[1];
        permuted[5] = input[5];
        permuted[6] = input[7];
        permuted[7] = input[6];

        return permuted;
    }

    /**
     * Reorders with a different fixed table, under the same 8-byte rule. For example, input
     * 0,1,2,3,4,5,6,7 comes out as 1,5,7,4,3,6,0,2. Applying permuteBytesForward to this result
     * does not give the input back.
     */
    public static byte[] permuteBytesReverse(byte[] input) {
        if (input == null || input.length != 8) {
            throw new IllegalArgumentException("Input byte array must be exactly 8 bytes.");
        }

        byte[] permuted = new byte[8];
        permuted[0] = input[1];
        permuted[1] = input[5];
        permuted[2] = input[7];
        permuted[3] = input[4];
        permuted[4] = input[3];
        permuted[5] = input[6];
        permuted[6] = input[0];
        permuted[7] = input[2];

        return permuted;
    }

    /**
     * Combines the two blocks byte by byte with XOR into a new array and leaves both inputs
     * unchanged. Both must be exactly 8 bytes.
     */
    public static byte[] xorBlocks(byte[] block1, byte[] block2) {
        if (block1 == null || block2 == null || block1.length != 8 || block2.length != 8) {
            throw new IllegalArgumentException("Both byte arrays must be exactly 8 bytes.");
        }

        byte[] result = new byte[8];

        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (block1[i] ^ block2[i]);
        }

        return result;
    }

    /**
     * Sends a CCID IccPowerOn (0x62) for slot 0 and leaves the reply in responseBuffer, with its
     * length in responseLengthBox[0]. It returns 0 on success, the transceive code if the transfer
     * fails, 65281 for a reply shorter than 8 bytes, 1001 when the card rejects the requested
     * voltage and 612 for any other failure.
     */
    public final int powerOn(int[] responseLengthBox, byte[] responseBuffer, int voltageSelection) {

        // Turns logging off before the command; it is switched back on below only when the reply's
        // byte 1 is zero.
        AsciiUtil.setLogging(false);

        byte[] powerOnCommand = new byte[10];

        // Command identifier
        powerOnCommand[0] = 0x62;

        // Command parameters
        powerOnCommand[4] = 0;
        powerOnCommand[3] = 0;
        powerOnCommand[2] = 0;
        powerOnCommand[1] = 0;
        powerOnCommand[5] = 0;

        // Sequence number
        int sequenceNumber = nextSequence();
        // Byte 6 carries the sequence number; transceive compares it with the reply's byte 6 to
        // skip stale replies.
        powerOnCommand[6] = (byte) sequenceNumber;

        // Voltage selection
        powerOnCommand[7] = (byte) (voltageSelection & 0xFF);

        // Reserved fields
        powerOnCommand[9] = 0;
        powerOnCommand[8] = 0;

        // Expected response length
        responseLengthBox[0] = 64;

        // Send command and receive response
        int errorCode = transceive(powerOnCommand, powerOnCommand.length, responseBuffer, responseLengthBox, 2);
        if (errorCode != 0) {
            return errorCode;
        }

        // Verify status byte exists
        if (responseLengthBox[0] < 8) {
            return 65281;
        }

        // Inspect card status bits
        boolean cardError = (responseBuffer[7] & 64) != 0;
        if (cardError) {

            // Selected voltage rejected; the caller retries with another one
            if ((responseBuffer[7] & 1) != 0 && (responseBuffer[8] & 7) != 0) {
                return 1001;
            }

            // Card error
            return 612;
        }

        if (responseBuffer[1] == 0) {
            AsciiUtil.setLogging(true);
        }

        return 0;
    }

    /**
     * Sends a CCID IccPowerOff (0x63) and returns 612 if the transfer fails, the reply is short or
     * the failure bit is set. The reply is always copied to rxBuffer, so rxBuffer must hold at
     * least 10 bytes.
     */
    public final int powerOff(byte[] rxBuffer) {
        // Transmission buffer, also used for the response
        byte[] cmdBuffer = new byte[10];
        int[] lengthBox = new int[2];
        int result = 0;

        // Command identifier
        cmdBuffer[0] = 0x63;

        // Message length
        cmdBuffer[1] = 0;
        cmdBuffer[2] = 0;
        cmdBuffer[3] = 0;
        cmdBuffer[4] = 0;

        // Slot number
        cmdBuffer[5] = 0;

        // command sequence no.
        cmdBuffer[6] = (byte) nextSequence();

        // Reserved bytes
        cmdBuffer[9] = 0;
        cmdBuffer[8] = 0;
        cmdBuffer[7] = 0;

        lengthBox[0] = 10;
        // The command buffer also receives the reply, so the copy below hands the caller the
        // reader's answer rather than the command.
        int errorCode = this.transceive(cmdBuffer, 10, cmdBuffer, lengthBox, 2);

        System.arraycopy(cmdBuffer, 0, rxBuffer, 0, 10);
        if (errorCode != 0) {
            return 612;
        }
        if (lengthBox[0] < 8) {
            return 612;
        }
        if ((cmdBuffer[7] & 64) != 0) {
            result = 612;
        }

        return result;
    }

    /**
     * Builds the protocol handler from the current ATR and returns its protocol type, or 0 when no
     * ATR is parsed yet. The SlotTable passed on carries only protocol and ifsc copied from atr.
     */
    public final int initProtocol() {
        if (atr == null) {
            return 0;
        } else {
            SlotTable protocolAtr = new SlotTable();
            protocolAtr.protocol = atr.protocol;
            protocolAtr.ifsc = atr.ifsc;

            // The link gives the protocol object access back to this reader for its transfers.
            UsbTransportLink link = new UsbTransportLink(this);
            protocol = ProtocolFactory.createProtocol(protocolAtr, link);
            Log.d(logTag, "Initialized protocol: T=" + protocol.getType());
            return protocol.getType();
        }
    }

    // True when the trailing status word signals a failure (or is missing)
    public final boolean isErrorStatus(byte[] response, int length) {
        // Fewer than two bytes cannot hold a status word, so the reply counts as an error.
        if (length < 2) {
            return true;
        } else {
            // Joins the last two bytes big-endian. For example, a reply ending 0x90 0x00 gives
            // 36864, which is not in the list, so the result is false.
            int statusWord = (response[length - 2] & 255) << 8 | response[length - 1] & 255;
            return statusWord == 28416 || statusWord == 65535 || statusWord == 0 || statusWord == 27904;
        }
    }

    /**
     * Reads one bulk-IN transfer into rBuffer, with a 10-second timeout, and stores the byte count
     * in read[0]. A failed transfer returns a negative count, which makes the array allocation
     * below throw, so the method returns -1 with read[0] still negative.
     */
    public final int receiveCcid(int[] read, byte[] rBuffer) {
        try {
            String received = "";
            read[0] = connection.bulkTransfer(bulkInEndpoint, rBuffer, rBuffer.length, 10000);
            for (int i = 0; i < read[0]; i++) {
                received += String.format("%02X ", rBuffer[i]);
            }
            Log.d(logTag, "CCID Recieve= " + received);

            int count = read[0];
            byte[] copy = new byte[count];

            System.arraycopy(rBuffer, 0, copy, 0, count);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes length bytes of buffer to the bulk-OUT endpoint with a 3-second timeout and logs
     * them. The result is -1 only when an exception is thrown; the count returned by bulkTransfer
     * is not checked.
     */
    public final int sendCcid(int length, byte[] buffer) {
        try {
            connection.bulkTransfer(bulkOutEndpoint, buffer, length, 3000);
            String header;
            // 0x6b is the CCID Escape message type; every other type is logged under the APDU
            // header.
            if (buffer[0] == 0x6b) {
                header = "==============Escape=========== ";
            } else {
                header = "==============APDU============= ";
            }
            Log.d(logTag, header);
            String send = "";
            for (int i = 0; i < length; i++) {
                send += String.format("%02X ", buffer[i]);
            }
            Log.d(logTag, "CCID Send= " + send);
            byte[] copy = new byte[length];
            System.arraycopy(buffer, 0, copy, 0, length);
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Returns the current number and then advances it, wrapping at 256, so the byte cast is
     * lossless. For example, 255 is returned and sequence becomes 0. It is synchronized so that
     * concurrent commands never get the same number.
     */
    public synchronized int nextSequence() {
        int current = sequence;
        if (++sequence >= 256) {
            sequence = 0;
        }

        return current;
    }

    /**
     * Sends a 5-byte Escape payload and turns every reply byte from offset 10 on into a char, one
     * byte per char. It returns an empty string on any transfer failure, a short reply (under 20
     * bytes) or status bit 0x80. The trailing status word, if any, is included in the text.
     */
    public String readPersonalText() {
        String result = "";
        byte[] data = new byte[1024];
        byte[] command = new byte[15];
        byte[] response = new byte[74];
        int[] length = new int[2];
        command[0] = (byte) 0x6b;
        command[1] = 5;
        command[2] = 0;
        command[3] = 0;
        command[4] = 0;
        command[5] = 0;
        command[6] = (byte) nextSequence();
        command[7] = 0;
        command[8] = 0;
        command[9] = 0;
        command[10] = (byte) 0xe0;
        command[11] = 0;
        command[12] = 0;
        command[13] = 0x18;
        command[14] = 0;
        if (transceive(command, 15, response, length, 2) != 0)
            return result;
        if (length[0] < 8)
            return result;
        else {
            if ((response[7] & 128) != 0)
                return result;
            if (length[0] < 20)
                return result;
            // Drops the 10-byte CCID header. For example, a 40-byte reply yields 30 characters.
            length[0] = length[0] - 10;
            System.arraycopy(response, 10, data, 0, length[0]);
            for (int i = 0; i < length[0]; i++) {
                result = result + (char) data[i];
            }
        }
        return result;
    }

    /**
     * Like readPersonalText, but with a different payload selector and text starting at offset 15.
     * Replies of 15 to 19 bytes give an empty or short text, because only lengths below 15 are
     * rejected.
     */
    public String readAddressText() {
        String result = "";
        byte[] data = new byte[1024];
        byte[] command = new byte[15];
        byte[] response = new byte[74];
        int[] length = new int[2];
        command[0] = (byte) 0x6b;
        command[1] = 5;
        command[2] = 0;
        command[3] = 0;
        command[4] = 0;
        command[5] = 0;
        command[6] = (byte) nextSequence();
        command[7] = 0;
        command[8] = 0;
        command[9] = 0;
        command[10] = (byte) 0xe0;
        command[11] = 0;
        command[12] = 0;
        command[13] = 0x33;
        command[14] = 0;
        if (transceive(command, 15, response, length, 2) != 0)
            return result;
        if (length[0] < 8)
            return result;
        else {
            if ((response[7] & 128) != 0)
                return result;
            if (length[0] < 15)
                return result;
            length[0] = length[0] - 15;
            System.arraycopy(response, 15, data, 0, length[0]);
            for (int i = 0; i < length[0]; i++) {
                result = result + (char) data[i];
            }
        }
        return result;
    }

    /**
     * Sends a different Escape payload. The text length is taken from byte 11 and the text from
     * offset 12.
     */
    public String readIssueText() {
        String result = "";
        byte[] data = new byte[1024];
        byte[] command = new byte[15];
        byte[] response = new byte[74];
        int[] length = new int[2];
        command[0] = (byte) 0x6b;
        command[1] = 2;
        command[2] = 0;
        command[3] = 0;
        command[4] = 0;
        command[5] = 0;
        command[6] = (byte) nextSequence();
        command[7] = 0;
        command[8] = 0;
        command[9] = 0;
        command[10] = 2;
        command[11] = 0;
        command[12] = 0;
        command[13] = 0;
        command[14] = 0;
        if (transceive(command, 15, response, length, 2) != 0)
            return result;
        if (length[0] < 8)
            return result;
        if ((response[7] & 128) != 0)
            return result;
        if (length[0] < 20)
            return result;
        {
            // Byte 11 holds the text length
            if (response[11] < 0 || response[11] > Math.min(length[0], response.length) - 12)
                return result;
            System.arraycopy(response, 12, data, 0, response[11]);

            for (int i = 0; i < response[11]; i++) {
                result = result + (char) data[i];
            }
        }
        return result;
    }

    /**
     * Sends a 6-byte Escape payload and returns the reply bytes from offset 15 on. It returns null
     * on a transfer failure, status bit 0x80, a byte 14 other than 0x08, or a reply under 23
     * bytes.
     */
    public byte[] readRawData() {
        byte[] command = new byte[16];
        byte[] response = new byte[74];
        int[] length = new int[2];
        command[0] = (byte) 0x6B;     // Command
        command[1] = 6;               // Length LSB
        command[2] = 0;               // Length
        command[3] = 0;               // Length
        command[4] = 0;               // Length MSB
        command[5] = 0;               // Slot number
        command[6] = (byte) nextSequence();  // Sequence number
        command[7] = 0;               // Reserved
        command[8] = 0;               // Reserved
        command[9] = 0;               // Reserved
        command[10] = (byte) 0xE0;    // Escape payload
        command[11] = 0;
        command[12] = 0;
        command[13] = (byte) 0xF1;
        command[14] = 0x01;
        command[15] = 0x00;

        if (transceive(command, 16, response, length, 2) != 0)
            return null;
        if (length[0] < 8)
            return null;
        if ((response[7] & 0x80) != 0)
            return null;
        if (response[14] != 0x08)
            return null;
        if (length[0] < 23)          // Response must be at least 23 bytes
            return null;

        // A 23-byte reply leaves 8 bytes, the only size computeAuthKey can use, since xorBlocks
        // accepts exactly 8.
        length[0] = length[0] - 15;

        byte[] result = new byte[length[0]];

        System.arraycopy(response, 15, result, 0, length[0]);

        return result;
    }

    /**
     * Sends a 14-byte Escape payload whose last 8 bytes come from payload and returns the reply
     * bytes after offset 15, or null on failure. A payload longer than 8 bytes overruns the
     * 24-byte command and throws.
     */
    public byte[] writeRawData(byte[] payload) {
        byte[] command = new byte[24];
        byte[] response = new byte[512];
        int[] length = new int[2];
        command[0] = (byte) 0x6B;     // Command
        command[1] = 14;              // Length LSB
        command[2] = 0;               // Length
        command[3] = 0;               // Length
        command[4] = 0;               // Length MSB
        command[5] = 0;               // Slot number
        command[6] = (byte) nextSequence();  // Sequence number
        command[7] = 0;               // Reserved
        command[8] = 0;               // Reserved
        command[9] = 0;               // Reserved
        command[10] = (byte) 0xE0;    // Escape payload
        command[11] = 0;
        command[12] = 0;
        command[13] = (byte) 0xF1;
        command[14] = 0x09;
        command[15] = 0x01;
        System.arraycopy(payload, 0, command, 16, payload.length);

        if (transceive(command, 24, response, length, 2) != 0)
            return null;
        if (length[0] < 8)
            return null;
        if ((response[7] & 0x80) != 0)
            return null;
        if (length[0] < 15)
            return null;

        length[0] = length[0] - 15;

        byte[] result = new byte[length[0]];

        System.arraycopy(response, 15, result, 0, length[0]);

        return result;
    }


    /**
     * Reads a block with readRawData, XORs it with auth, applies permuteBytesForward, then XORs
     * with the reverse permutation of auth and sends the result with writeRawData. It throws
     * IllegalArgumentException when readRawData returns null or does not return exactly 8 bytes.
     */
    public byte[] computeAuthKey() {

        byte[] rnd = readRawData();
        // Authentication key (placeholder)
        byte[] auth = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] resultXor = xorBlocks(rnd, auth);
        byte[] permuteForward = permuteBytesForward(resultXor);
        byte[] permuteReverse = permuteBytesReverse(auth);
        byte[] resultXor2 = xorBlocks(permuteForward, permuteReverse);


        return writeRawData(resultXor2);
    }

    /**
     * Sends a 4-byte Escape payload and returns the reply data as uppercase hex, two digits per
     * byte, with the CCID header and the trailing two-byte status word removed. The result is an
     * empty string on failure or for replies shorter than 20 bytes.
     */
    public String readHexSerial() {
        String result = "";
        byte[] data = new byte[1024];
        byte[] command = new byte[14];
        byte[] response = new byte[74];
        int[] length = new int[2];
        command[0] = 0x6b;
        command[1] = 4;
        command[4] = 0;
        command[3] = 0;
        command[2] = 0;
        command[5] = 0;
        command[6] = (byte) nextSequence();
        command[7] = 0;
        command[8] = 0;
        command[9] = 0;
        command[10] = 0x5a;
        command[11] = (byte) 0xa5;
        command[12] = 0x70;
        command[13] = 0x31;
        if (transceive(command, 14, response, length, 2) != 0)
            return result;
        if (length[0] < 8)
            return result;
        else {
            if ((response[7] & 0x80) != 0)
                return result;

            if (length[0] < 20)
                return result;

            {

                // For example, a 20-byte reply leaves 10 bytes here, 8 are copied, and the result
                // has 16 hex digits.
                length[0] = length[0] - 10;

                // Skip the trailing status word
                System.arraycopy(response, 10, data, 0, length[0] - 2);

                length[0] = length[0] - 2;

                for (int i = 0; i < length[0]; i++) {
                    String temp = Integer.toHexString(data[i] & 0xFF);
                    // Pads single-digit values, so 0x0A becomes "0a" before the final
                    // upper-casing.
                    while (temp.length() < 2) {
                        temp = "0" + temp;
                    }
                    result = result + temp;
                }
            }
        }
        result = result.toUpperCase();
        return result;
    }

    /**
     * Same decoding as readHexSerial, with a different 4-byte selector in the Escape payload.
     */
    public String readHexSerialAlt() {
        String result = "";
        byte[] data = new byte[1024];
        byte[] command = new byte[14];
        byte[] response = new byte[74];
        int[] length = new int[2];
        command[0] = 0x6b;
        command[1] = 4;

        command[4] = 0;
        command[3] = 0;
        command[2] = 0;
        command[5] = 0;

        command[6] = (byte) nextSequence();
        command[7] = 0;
        command[8] = 0;
        command[9] = 0;

        command[10] = (byte) 0xa5;
        command[11] = 0x5a;
        command[12] = 0x31;
        command[13] = 0x31;


        if (transceive(command, 14, response, length, 2) != 0)
            return result;
        if (length[0] < 8)
            return result;
        else {
            if ((response[7] & 0x80) != 0)
                return result;

            if (length[0] < 20)
                return result;

            {
                length[0] = length[0] - 10;

                // Skip the trailing status word
                System.arraycopy(response, 10, data, 0, length[0] - 2);

                length[0] = length[0] - 2;

                for (int i = 0; i < length[0]; i++) {
                    String temp = Integer.toHexString(data[i] & 0xFF);
                    while (temp.length() < 2) {
                        temp = "0" + temp;
                    }
                    result = result + temp;
                }
            }
        }
        result = result.toUpperCase();

        return result;
    }

    /**
     * Sends another 4-byte Escape selector and returns every byte after the 10-byte header as a
     * char, status word included. The result is empty on failure or for a reply under 20 bytes.
     */
    public String readNameText() {
        String result = "";
        byte[] data = new byte[1024];
        byte[] command = new byte[14];
        byte[] response = new byte[74];
        int[] length = new int[2];

        command[0] = 0x6b;
        command[1] = 4;
        command[4] = 0;
        command[3] = 0;
        command[2] = 0;
        command[5] = 0;
        command[6] = (byte) nextSequence();
        command[7] = 0;
        command[8] = 0;
        command[9] = 0;
        command[10] = 0x5a;
        command[11] = (byte) 0xa5;
        command[12] = 0x31;
        command[13] = 0x31;
        if (transceive(command, 14, response, length, 2) != 0)
            return result;
        if (length[0] < 8)
            return result;
        if ((response[7] & 0x80) != 0)
            return result;
        if (length[0] < 20)
            return result;
        length[0] = length[0] - 10;
        System.arraycopy(response, 10, data, 0, length[0]);
        for (int i = 0; i < length[0]; i++) {
            result = result + (char) data[i];
        }
        return result;
    }


    /**
     * Sends another Escape selector and returns the data after the header as hex text built by
     * HexUtil.toHex, with nothing removed from the end.
     */
    public String readDecodedText() {
        String result = "";
        byte[] data;
        byte[] command = new byte[14];
        byte[] response = new byte[74];
        int[] length = new int[2];

        command[0] = 0x6b;
        command[1] = 4;
        command[4] = 0;
        command[3] = 0;
        command[2] = 0;
        command[5] = 0;
        command[6] = (byte) nextSequence();
        command[7] = 0;
        command[8] = 0;
        command[9] = 0;
        command[10] = (byte) 0xa5;
        command[11] = 0x5a;
        command[12] = 0x32;
        command[13] = 0x31;
        if (transceive(command, 14, response, length, 2) != 0)
            return result;
        if (length[0] < 8)
            return result;
        if ((response[7] & 0x80) != 0)
            return result;
        if (length[0] < 20)
            return result;
        length[0] = length[0] - 10;

        data = new byte[length[0]];
        System.arraycopy(response, 10, data, 0, length[0]);

        result = HexUtil.toHex(data);
        return result;
    }

    /**
     * Issues a standard USB GET_DESCRIPTOR control request (0x80, request 6) for a string
     * descriptor and returns its text, or an empty string if the request fails or the answer is
     * not a string descriptor.
     */
    public String readUsbString() {
        String result = "";
        byte[] buffer = new byte[256];
        byte[] rawDescriptors = connection.getRawDescriptors();

        if (rawDescriptors == null) {
            result = result + "";
            return result;
        } else {
            // Combines bytes 27 and 28 of the raw descriptors little-endian into the request
            // index. For example, 9 and 4 give 9 + 1024 = 1033.
            int transferIndex = rawDescriptors[27] + (rawDescriptors[28] << 8);
            // String descriptor request for the index stored at byte 16
            int descriptorValue = rawDescriptors[16] | 768;
            String text;
            if (connection.controlTransfer(0x80, 6, descriptorValue, transferIndex, buffer, 256, 2000) < 2) {
                text = result + "";
            } else if ((buffer[1] & 255) == 3) {
                // Byte 0 is the descriptor length and the characters start at byte 2, two bytes
                // each; only the low byte of each character is kept.
                for (int i = 2; i < (buffer[0] & 255); i += 2) {
                    result = result + (char) buffer[i];
                }
                text = result;
            } else {
                text = "";
            }
            return text;
        }
    }


    /**
     * Releases the claimed interface and closes the connection. It returns 0 when a connection
     * existed and -1 otherwise. openDevice calls it first, so reopening never leaks the previous
     * connection.
     */
    public int closeConnection() {
        int result;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            result = 0;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Picks an interface, records its endpoints, opens and claims it, and reads the manufacturer
     * and product strings. It returns -1 if no interface is found, a bulk endpoint is missing, the
     * device cannot be opened or the raw descriptors are null, and 0 otherwise.
     */
    public int openDevice() {
        this.closeConnection();
        usbInterface = null;
        // For this vendor and product pair, the interface whose name contains "CNT" is used. The
        // check needs API 21 or later because UsbInterface.getName does not exist earlier, so
        // older systems end with no interface and -1.
        if (this.getProductId() == 67 && this.getVendorId() == 11128) {
            int interfaceCount = this.device.getInterfaceCount();

            for (int index = 0; index < interfaceCount; ++index) {
                if (Build.VERSION.SDK_INT >= 21 &&
                        this.device.getInterface(index).getName().contains("CNT")) {
                    this.usbInterface = this.device.getInterface(index);
                }
            }
        } else {
            this.usbInterface = this.device.getInterface(0);
        }

        UsbInterface selectedInterface = this.usbInterface;

        if (selectedInterface == null) {
            return -1;
        } else {
            for (int index = 0; index < selectedInterface.getEndpointCount(); ++index) {
                UsbEndpoint endpoint = selectedInterface.getEndpoint(index);
                int direction = endpoint.getDirection();
                int type = endpoint.getType();
                // Type 2 is a bulk endpoint and type 3 an interrupt endpoint; direction 0 is
                // host-to-device and 128 is device-to-host.
                if (2 == type) {
                    if (direction == 0) {
                        this.bulkOutEndpoint = endpoint;
                    } else if (128 == direction) {
                        this.bulkInEndpoint = endpoint;
                    }
                } else if (3 == type && 128 == direction) {
                    this.interruptEndpoint = endpoint;
                }
            }

            if (this.bulkInEndpoint != null && this.bulkOutEndpoint != null) {
                UsbDeviceConnection openedConnection = this.usbManager.openDevice(this.device);
                this.connection = openedConnection;
                if (openedConnection == null) {
                    return -1;
                } else {
                    // Claims the interface with force set to true, so a kernel driver holding it
                    // is detached.
                    openedConnection.claimInterface(this.usbInterface, true);
                    byte[] buffer = new byte[256];
                    byte[] rawDescriptors = this.connection.getRawDescriptors();
                    if (rawDescriptors == null) {
                        return -1;
                    } else {
                        int transferIndex = rawDescriptors[27];
                        int transferred = rawDescriptors[28];
                        transferIndex += transferred << 8;
                        // 770 asks for string descriptor index 2 and 769 (below) for index 1,
                        // using the same language index built from bytes 27 and 28.
                        transferred = this.connection.controlTransfer(128, 6, 770, transferIndex, buffer, 256, 2000);
                        this.manufacturer = "";
                        this.product = "";
                        if (transferred >= 2 && (buffer[1] & 255) == 3) {
                            for (transferred = 2; transferred < (buffer[0] & 255); transferred += 2) {
                                this.manufacturer += (char) buffer[transferred];
                            }
                        } else {
                            // Fallback text stored when the descriptor is missing or of the wrong
                            // type.
                            this.manufacturer += "ไม่พบข้อมูล";
                        }

                        transferred = this.connection.controlTransfer(128, 6, 769, transferIndex, buffer, 256, 2000);
                        if (transferred < 2) {
                            this.product += "ไม่พบข้อมูล";
                            return 0;
                        } else if ((buffer[1] & 255) == 3) {
                            for (transferred = 2; transferred < (buffer[0] & 255); transferred += 2) {
                                this.product += (char) buffer[transferred];
                            }
                            return 0;
                        } else {
                            this.product = "ไม่พบข้อมูล";
                            return 0;
                        }
                    }
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Returns the protocol number the parser reads from the current ATR; it needs atr set by
     * activateCard.
     */
    public int getProtocol() {
        return AtrParser.getProtocol(atr);
    }

    public int getVendorId() {
        UsbDevice usbDevice = this.device;
        return usbDevice == null ? -1 : usbDevice.getVendorId();
    }

    public int getProductId() {
        UsbDevice usbDevice = this.device;
        return usbDevice == null ? -1 : usbDevice.getProductId();
    }

    /**
     * Sends a CCID GetSlotStatus (0x65). It returns 3 when bit 0x02 of the status byte is set and
     * 1 when it is clear, 65281 for a reply under 8 bytes, and 612 only when transceive itself
     * returns 612.
     */
    synchronized public int getSlotStatus() {
        byte[] cmd = new byte[10];
        byte[] data = new byte[512];
        int[] len = new int[2];

        // Command
        cmd[0] = 0x65;

        // Length
        cmd[4] = 0x00;
        cmd[3] = 0x00;
        cmd[2] = 0x00;
        cmd[1] = 0x00;

        // Slot =0
        cmd[5] = 0x00;
        cmd[6] = (byte) nextSequence();

        cmd[7] = 0x00;

        // Reserved
        cmd[9] = 0x00;
        cmd[8] = 0x00;

        int result = transceive(cmd, 10, data, len, 2);
        if (result == 612) {
            return result;
        }
        if (len[0] < 8)
            return 65281;
        switch (data[7] & 2) {
            case 0:
                return 1;
            case 1:
                return 1;
            case 2:
                return 3;
        }
        return 2;
    }

    /**
     * Opens its own connection, reads bytes 12 and 13 of the raw descriptors little-endian and
     * closes it again. For example, 0x10 and 0x01 give 0x0110 = 272. Descriptors of 13 bytes or
     * fewer give 0.
     */
    public int getDeviceVersion(UsbDevice device) {
        UsbDeviceConnection deviceConnection = usbManager.openDevice(device);
        byte[] rawDescriptors = deviceConnection.getRawDescriptors();
        deviceConnection.close();
        return rawDescriptors.length <= 13 ? 0 : (rawDescriptors[13] & 255) << 8 | rawDescriptors[12] & 255;
    }

    /**
     * Powers the card on, stepping the voltage selection through 0, 3, 2 and 1 while powerOn keeps
     * returning 1001. It then parses the ATR from the reply, builds the protocol and, when mode is
     * 1, negotiates transfer parameters. It returns 0 on success and 612 if power-on fails or the
     * reply holds no ATR.
     */
    public int activateCard(int mode) {

        int[] responseLength = new int[2];
        byte[] responseBuffer = new byte[1024];
        int pwr = powerOn(responseLength, responseBuffer, 0);
        int volt = 0;
        if (pwr == 1001) {
            pwr = powerOn(responseLength, responseBuffer, 3);
            volt = 3;
            if (pwr == 1001) {
                pwr = powerOn(responseLength, responseBuffer, 2);
                volt = 2;
                if (pwr == 1001) {
                    pwr = powerOn(responseLength, responseBuffer, 1);
                    volt = 1;
                }
            }
        }
        if (pwr == 0) {
            Log.d(logTag, "Voltage :" + volt);
            // The ATR follows the 10-byte CCID header, so a reply of 10 bytes or fewer carries
            // none.
            if (responseLength[0] <= 10) {
                return 612;
            }
            int atrLength = responseLength[0] - 10;
            byte[] atrBytes = new byte[atrLength];
            System.arraycopy(responseBuffer, 10, atrBytes, 0, atrLength);
            atr = new SlotTable();
            AtrParser.parse(atrBytes, atrLength, atr);
            initProtocol();

            byte[] pts = AtrParser.buildProtocolData(atr);

            String dataAtr = "";
            byte[] atrd = atr.data;
            for (int i = 0; i < atrd.length; i++) {
                dataAtr += String.format("%02X ", atrd[i]);
            }

            Log.d(logTag, "ATR= " + dataAtr);
            Log.d(logTag, "IFSD= " + AtrParser.getIfsc(atr));
            // The open connection's raw descriptors; RecordInfo's auto-PPS flag decides whether the
            // reader negotiates parameters by itself.
            byte[] rawDescriptors = connection.getRawDescriptors();
            boolean hasAutoPps = new RecordInfo(rawDescriptors, 0).getAutoPps() == 1;
            if (hasAutoPps) {
                Log.d(logTag, "hasAutoPPSActive= true");
            } else {
                Log.d(logTag, "hasAutoPPSActive= false");
            }

            if (mode == 1) {
                if (!hasAutoPps && isPpsSupported(atr.data)) {
                    byte[] ppsResponse = new byte[128];
                    int[] ppsResponseLength = new int[1];

                    // PPS request: start byte, protocol, parameter, XOR check byte
                    byte[] ppsRequest = new byte[]{-1, 16, 0, 0};
                    ppsRequest[1] = (byte) (16 | AtrParser.getProtocol(atr));
                    ppsRequest[2] = pts[0];
                    ppsRequest[3] = (byte) (ppsRequest[0] ^ ppsRequest[1] ^ ppsRequest[2]);

                    transmitXfrBlock(ppsRequest, ppsResponse, ppsResponseLength);

                    // Check echo
                    byte[] echo = new byte[4];
                    // The last four reply bytes must equal the request; a shorter reply leaves
                    // echo all zero, so the comparison fails.
                    if (ppsResponseLength[0] >= 4) {
                        System.arraycopy(ppsResponse, ppsResponseLength[0] - 4, echo, 0, 4);
                    }
                    if (!Arrays.equals(echo, ppsRequest)) {
                        // PPS not echoed: reset the card and fall back to 0x11
                        resetCard();
                        // Powers the card on again at the voltage that worked before retrying with
                        // the fallback parameter byte.
                        powerOn(responseLength, responseBuffer, volt);
                        ppsRequest[2] = 17; // 0x11, forced fallback
                        ppsRequest[3] = (byte) (ppsRequest[0] ^ ppsRequest[1] ^ ppsRequest[2]);
                        transmitXfrBlock(ppsRequest, ppsResponse, ppsResponseLength);
                        pts[0] = 17;
                    }
                }
                // For this vendor and product pair, the high byte of the device release number
                // (raw descriptor byte 13) chooses how the parameters are sent. Value 5 sends
                // once, 2 retries with the fallback on 612, and 1 skips the send when the byte is
                // already 0x11.
                if (device.getVendorId() == 2414 && device.getProductId() == 1283 && rawDescriptors[13] == 0x05) {
                    setParameters(pts, pts.length);
                } else if (device.getVendorId() == 2414 && device.getProductId() == 1283 && rawDescriptors[13] == 0x02) {
                    if (setParameters(pts, pts.length) == 612) {
                        // If failed, force fallback and send again
                        pts[0] = 17;
                        setParameters(pts, pts.length);
                    }
                } else if (device.getVendorId() == 2414 && device.getProductId() == 1283 && rawDescriptors[13] == 0x01) {
                    if (pts[0] != 0x11) {
                        setParameters(pts, pts.length);
                    }
                } else {
                    if (setParameters(pts, pts.length) == 612) {
                        pts[0] = 17; // force fallback only if needed
                        setParameters(pts, pts.length);
                    }
                }
            }
            initialized = true;
            return 0;
        } else {
            return 612;
        }
    }

    /**
     * Parses the given ATR bytes into a new table and asks the parser whether the card needs a
     * PPS exchange. Null or fewer than two bytes give false.
     */
    public boolean isPpsSupported(byte[] atrBytes) {
        if (atrBytes != null && atrBytes.length >= 2) {
            SlotTable parsed = new SlotTable();
            AtrParser.parse(atrBytes, atrBytes.length, parsed);
            return AtrParser.needsPps(parsed);
        } else {
            return false;
        }
    }

    /**
     * Wraps the first four bytes of block in a CCID XfrBlock (0x6F) and sends it through
     * transceive. block must hold at least 4 bytes.
     */
    public int transmitXfrBlock(byte[] block, byte[] response, int[] responseLength) {
        byte[] command = new byte[14];
        command[0] = 111;
        command[1] = 4;
        command[4] = 0;
        command[3] = 0;
        command[2] = 0;
        command[5] = 0;
        command[6] = (byte) nextSequence();
        command[7] = 0;
        command[8] = 0;
        command[9] = 0;
        command[10] = block[0];
        command[11] = block[1];
        command[12] = block[2];
        command[13] = block[3];
        return transceive(command, command.length, response, responseLength, 2);
    }

    /**
     * Sends a CCID SetParameters (0x61) with the ATR protocol number in byte 7 and block as the
     * payload. It returns 0 on success and 612 on a transfer failure, a short reply or the failure
     * bit. Only the low byte of length is written, so the payload must stay under 256 bytes.
     */
    public int setParameters(byte[] block, int length) {
        int size = length + 10;
        byte[] command = new byte[size];
        int[] responseLength = new int[2];
        command[0] = 97;
        command[1] = (byte) length;
        command[4] = 0;
        command[3] = 0;
        command[2] = 0;
        command[5] = 0;
        command[6] = (byte) nextSequence();
        command[7] = (byte) getProtocol();
        command[9] = 0;
        command[8] = 0;
        System.arraycopy(block, 0, command, 10, length);
        // Becomes the length argument of the transfer; the 256-byte response buffer is what
        // receives the reply.
        responseLength[0] = length;
        byte[] response = new byte[256];
        return transceive(command, size, response, responseLength, 2) != 0 ?
                612 :
                (
                        responseLength[0] < 8 ?
                                612 : (response[7] & 64) != 0 ? 612 : 0
                );
    }

    /**
     * Powers the card off and turns logging off; the caller must power it on again before further
     * commands.
     */
    public int resetCard() {
        byte[] rBuf = new byte[10];
        int r = powerOff(rBuf);
        AsciiUtil.setLogging(false);
        return r;
    }

    /**
     * Builds a CCID Escape (0x6B) around command and only sends it; receiveResponse must read the
     * reply. The length check comes after the buffer is built, so it does not prevent allocating
     * the larger buffer.
     */
    public int escapeCommand(int length, byte[] command) {
        int size = length + 10;
        byte[] buffer = new byte[size];
        buffer[0] = 107;
        AsciiUtil.writeLength(length, buffer, 1);
        buffer[5] = 0;
        buffer[6] = (byte) nextSequence();
        buffer[7] = 0;
        buffer[8] = 0;
        buffer[9] = 0;
        if (length > 65546)
            return 614;
        System.arraycopy(command, 0, buffer, 10, length);
        return sendCcid(size, buffer);
    }

    /**
     * Builds a CCID XfrBlock (0x6F) with levelParameter stored little-endian in bytes 8 and 9 and
     * only sends it; receiveResponseChecked reads the reply.
     */
    public int transmitXfrBlockSized(int length, byte[] data, short levelParameter, byte unused) {
        int size = length + 10;
        byte[] buffer = new byte[size];
        buffer[0] = 111;
        AsciiUtil.writeLength(length, buffer, 1);
        buffer[5] = 0;
        buffer[6] = (byte) nextSequence();
        buffer[7] = 0;
        buffer[8] = (byte) (levelParameter & 255);
        buffer[9] = (byte) (levelParameter >> 8 & 255);
        if (length > 65546)
            return 614;
        System.arraycopy(data, 0, buffer, 10, length);
        return sendCcid(size, buffer);
    }

    /**
     * Reads replies until the status bit 0x80 is clear, then moves the payload to the start of
     * readBuffer and sets its length in responseLength[0]. A reply under 8 bytes returns 612. With
     * the failure bit set, error bytes -17 and -16 are turned into the two-byte replies 100,1 and
     * 100,0, -3 returns 699, and any other error returns 612.
     */
    public int receiveResponse(int[] responseLength, byte[] readBuffer, byte updateFlag) {
        int[] readLength = new int[2];
        int result = 0;
        do {
            readLength[0] = responseLength.length;
            this.receiveCcid(readLength, readBuffer);
            if (readLength[0] < 8)
                return 612;
            // Both top status bits clear means success, so the payload length is the bytes read
            // minus the 10-byte header.
            if ((readBuffer[7] & 192) == 0) {
                responseLength[0] = readLength[0] - 10;
                responseLength[1] = 0;
            }
            if ((readBuffer[7] & 64) != 0) {
                byte errorCode = readBuffer[8];
                if (errorCode != -17) {
                    if (errorCode != -16) {
                        if (errorCode != -3) {
                            return 612;
                        }
                        return 699;
                    }
                    if (responseLength[0] < 2) {
                        return 612;
                    }
                    readBuffer[0] = 100;
                    readBuffer[1] = 0;
                    responseLength[0] = 2;
                    return 0;
                }
                if (responseLength[0] < 2) {
                    return 612;
                }
                readBuffer[0] = 100;
                readBuffer[1] = 1;
                responseLength[0] = 2;
                return 0;
            }
        } while ((readBuffer[7] & 128) != 0);

        // A mismatch between the bytes read and the header length sets 612, but the payload is
        // still copied to the front.
        if (readLength[0] - 10 != AsciiUtil.readLength(readBuffer, 1)) {
            result = 612;
        }
        System.arraycopy(readBuffer, 10, readBuffer, 0, responseLength[0]);
        return result;
    }


    /**
     * Same as receiveResponse, except that success requires the whole status byte to be zero, so
     * slot-status bits count as well.
     */
    public int receiveResponseChecked(int[] responseLength, byte[] readBuffer, byte updateFlag) {
        int[] readLength = new int[2];
        int result = 0;
        do {
            readLength[0] = responseLength.length;
            this.receiveCcid(readLength, readBuffer);
            if (readLength[0] < 8)
                return 612;
            if (readBuffer[7] == 0) {
                responseLength[0] = readLength[0] - 10;
                responseLength[1] = 0;
            }
            if ((readBuffer[7] & 64) != 0) {
                byte errorCode = readBuffer[8];
                if (errorCode != -17) {
                    if (errorCode != -16) {
                        if (errorCode != -3) {
                            return 612;
                        }
                        return 699;
                    }
                    if (responseLength[0] < 2) {
                        return 612;
                    }
                    readBuffer[0] = 100;
                    readBuffer[1] = 0;
                    responseLength[0] = 2;
                    return 0;
                }
                if (responseLength[0] < 2) {
                    return 612;
                }
                readBuffer[0] = 100;
                readBuffer[1] = 1;
                responseLength[0] = 2;
                return 0;
            }
        } while ((readBuffer[7] & 128) != 0);

        if (readLength[0] - 10 != AsciiUtil.readLength(readBuffer, 1)) {
            result = 612;
        }
        System.arraycopy(readBuffer, 10, readBuffer, 0, responseLength[0]);
        return result;
    }

    /**
     * Sends data as the payload of a CCID Escape and returns the payload of the reply in respData.
     */
    synchronized public int transceiveEscape(int length, byte[] data, int[] respLength, byte[] respData) {
        int r = transceiveRaw(data, length, respData, respLength, 1);
        return r;
    }

    /**
     * Sends through the protocol object. When the ATR says T=1 and the exchange fails or
     * isErrorStatus flags the reply, it clears the length and tries once more with
     * protocol.transmit.
     */
    synchronized public int transceiveWithRetry(int inLength, byte[] inData, int[] respLength, byte[] respData) {
        if (protocol == null) return -1;
        int atrProtocol = getProtocol();
        int r = protocol.transceive(inData, inLength, respData, respLength);
        if ((r != 0 || isErrorStatus(respData, respLength[0])) && atrProtocol == 1) {
            Log.d(logTag, "T=1 failed or invalid response, retrying with T=0");
            respLength[0] = 0;
            r = protocol.transmit(inData, inLength, respData, respLength);
        }
        return r;
    }

    /**
     * With escapeMode 1, it wraps inData in an Escape message, reads the reply through a 512-byte
     * buffer and returns -1 for an empty payload. With any other mode, inData must already be a
     * full CCID message, which is sent as is, and the raw reply lands in outData.
     */
    synchronized public int transceiveRaw(byte[] inData, int inLength, byte[] outData, int[] outLength, int escapeMode) {
        if (escapeMode == 1) {
            byte[] tempBuf = new byte[512];
            int r = escapeCommand(inLength, inData);
            if (r != 0) return r;
            r = receiveResponse(outLength, tempBuf, (byte) 0);
            if (r != 0) return r;
            if (outLength[0] > 0) {
                System.arraycopy(tempBuf, 0, outData, 0, outLength[0]);
            } else {
                return -1;
            }
            return r;
        } else {
            int r = sendCcid(inLength, inData);
            if (r != 0) {
                return 612;
            }
            r = receiveCcid(outLength, outData);
            // Skip responses to earlier sequence numbers
            while (inData[6] > outData[6] && outLength[0] > 0) {
                r = receiveCcid(outLength, outData);
            }
            return r;
        }
    }

    /**
     * Like transceiveRaw, except that mode 1 uses an XfrBlock and the stricter status check. Every
     * command builder in this class calls it with mode 2, passing complete CCID messages.
     */
    synchronized public int transceive(byte[] inData, int inLength, byte[] outData, int[] outLength, int escapeMode) {
        if (escapeMode == 1) {
            byte[] tempBuf = new byte[512];
            int r = transmitXfrBlockSized(inLength, inData, (short) 0, (byte) 0);
            if (r != 0) return r;
            r = receiveResponseChecked(outLength, tempBuf, (byte) 0);
            if (r != 0) return r;
            if (outLength[0] > 0) {
                System.arraycopy(tempBuf, 0, outData, 0, outLength[0]);
            } else {
                return -1;
            }
            return r;
        } else {
            int r = sendCcid(inLength, inData);
            if (r != 0) {
                return 612;
            }
            r = receiveCcid(outLength, outData);
            // Skip responses to earlier sequence numbers
            while (inData[6] > outData[6] && outLength[0] > 0) {
                r = receiveCcid(outLength, outData);
            }
            return r;
        }
    }


    /**
     * Writes the ATR bytes as space-separated hex into atrHex[0] and returns the ATR's
     * protocol. It needs atr set by activateCard.
     */
    public int getAtrHex(String[] atrHex) {
        byte[] atrBytes = atr.data;
        atrHex[0] = "";

        for (int i = 0; i < atrBytes.length; ++i) {
            atrHex[0] = atrHex[0] + String.format("%02X ", atrBytes[i]);
        }

        return atr.protocol;
    }
}
