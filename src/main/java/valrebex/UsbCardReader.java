/*
 * Drives a USB smart-card reader that talks to a contact card through ISO 7816 APDUs, and pulls
 * EMV payment data from the card. Each command goes through sendApdu or sendApduUnchecked to the
 * UsbReader connection, and ResponseApdu splits the raw reply into data and a status word. The
 * statusWord and responseData fields are shared state: SELECT and read helpers store values in
 * them, and getResponseData later uses them to decide whether to return cached data or issue GET
 * RESPONSE. Most methods dereference connection without a null check, so connect (or openDevice)
 * has to run first. readEmvText ties the flow together: it gathers candidate AIDs, selects each
 * one, walks its records and returns the first card number and holder name it finds.
 */
package valrebex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class UsbCardReader implements ReaderDevice {
    /**
     * Created by openDevice and null until then; in that state readField and readFieldRaw return an
     * empty string.
     */
    public UsbReader connection;
    public UsbDevice usbDevice = null;
    /**
     * Status word (SW1 << 8 | SW2) of the most recent card reply. getResponseData reads it to
     * decide whether the data is already held, so every command that stores it changes what the
     * next getResponseData call does.
     */
    public int statusWord;
    /**
     * Data from the last SELECT in selectByName or the last readBinaryBlock call. getResponseData
     * returns it unchanged when statusWord is 90xx.
     */
    public byte[] responseData;
    public final String logTag;
    /**
     * Cleared at the start of readEmvText and not set anywhere else in this class.
     */
    public String lastInfo;

    public UsbCardReader() {
        logTag = "RDJavaCard_usb";
        lastInfo = "";
    }

    // AIDs starting with A000000677 are moved behind all others
    public static void sortAids(String[] aids) {
        // Arrays.sort is stable for objects, so AIDs that compare equal keep their input order and
        // only the prefix test moves anything; e.g. {"A0000006771", "B1"} becomes {"B1",
        // "A0000006771"}.
        Arrays.sort(aids, new Comparator<String>() {
            public int compareAids(String aid1, String aid2) {
                boolean b1 = aid1.startsWith("A000000677");
                boolean b2 = aid2.startsWith("A000000677");

                // Returning 1 when only the first AID has the prefix sorts it after the other;
                // when both or neither have it the result is 0 and neither moves.
                if (b1 && !b2)
                    return 1;
                else if (!b1 && b2)
                    return -1;
                else
                    return 0;
            }

            @Override
            public int compare(String a, String b) {
                return compareAids(a, b);
            }
        });
    }

    /**
     * Only creates the reader object and resets statusWord; the device is not opened here, because
     * connect calls open afterwards.
     */
    public final void openDevice(UsbManager usbManager, UsbDevice device) {
        usbDevice = device;
        connection = new UsbReader(usbManager, device);
        statusWord = 0;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first; e.g. "A0" gives (10 << 4) + 0
     * = 160, stored as (byte) -96. The input length is expected to be even.
     */
    public final byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] out = new byte[len / 2];

        // i = char index, j = byte index
        for (int i = 0, j = 0; i < len; i += 2, j++) {
            out[j] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                           + Character.digit(str.charAt(i + 1), 16));
        }

        return out;
    }

    /**
     * Same contract as sendApdu, except that it uses the connection's transmit call instead of
     * transceive; the reader-directed commands go through here.
     */
    public final ResponseApdu sendApduUnchecked(ApduCommand cmd) throws Exception {
        byte[] inBuf = cmd.getData();
        int inLen = inBuf.length;

        // The reply buffer holds 1024 bytes; outLen[0] receives the byte count the reader actually
        // wrote, SW1 and SW2 included.
        byte[] outBuf = new byte[1024];
        int[] outLen = new int[2];

        try {
            int ret = connection.transmit(inLen, inBuf, outLen, outBuf);
            // A -4 from the reader becomes an Exception with message "-4". It is not a
            // ReaderException, so it escapes the catch below, and callers such as selectApplet
            // compare the message to map it back to -4.
            if (ret == -4) {
                throw new Exception("-4");
            }
        } catch (ReaderException e) {
            // A ReaderException is turned into a null result, so every caller has to handle null.
            e.printStackTrace();
            return null;
        }

        return new ResponseApdu(outBuf, outLen[0]);
    }

    /**
     * Sends through transceive; selectApplet, selectByName, readBinaryBlock and the record readers
     * all use this path.
     */
    public ResponseApdu sendApdu(ApduCommand cmd) throws Exception {
        byte[] inBuf = cmd.getData();
        int inLen = inBuf.length;

        byte[] outBuf = new byte[1024];
        int[] outLen = new int[2];

        try {
            int ret = connection.transceive(inLen, inBuf, outLen, outBuf);
            if (ret == -4) {
                throw new Exception("-4");
            }
        } catch (ReaderException e) {
            e.printStackTrace();
            return null;
        }

        return new ResponseApdu(outBuf, outLen[0]);
    }

    /**
     * Adds up the length fields of a list of tag-length pairs that carry no values, as in a data
     * object list: it steps over each tag and length byte and never over a value. Example: 9F 02
     * 06 5F 2A 02 gives 6 + 2 = 8. Null or empty input gives 0.
     */
    public final int getTlvLength(byte[] tlvBytes) {
        int result = 0;

        if (tlvBytes == null || tlvBytes.length == 0) {
            return 0;
        }

        int pos = 0;
        while (pos < tlvBytes.length) {
            byte tag = tlvBytes[pos];
            pos++;

            // If the low five bits are all set, the tag is multi-byte. Following bytes with bit 8
            // set continue the tag, and the final pos++ steps over the last tag byte.
            if ((tag & 0x1F) == 31) {
                while (pos < tlvBytes.length && (tlvBytes[pos] & 0x80) == 0x80) {
                    pos++;
                }
                pos++;
            }

            // A tag with no length byte after it ends the scan without adding anything.
            if (pos >= tlvBytes.length) {
                break;
            }

            int lenByte = tlvBytes[pos] & 0xFF;
            pos++;

            int length;
            // Long form: the low seven bits say how many of the following bytes hold the length,
            // big-endian; e.g. 82 01 00 gives 256. Length bytes that would lie past the end are
            // skipped, not read.
            if ((lenByte & 0x80) == 0x80) {
                int numOctets = lenByte & 0x7F;
                length = 0;
                for (int i = 0; i < numOctets; i++) {
                    if (pos < tlvBytes.length) {
                        length = (length << 8) | (tlvBytes[pos] & 0xFF);
                        pos++;
                    }
                }
            } else {
                length = lenByte;
            }

            result += length;
        }

        return result;
    }

    @Override
    public ReaderDevice.DeviceType getType() {
        return ReaderDevice.DeviceType.USB_DEVICE;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * Returns true only when open reports a non-negative code. openDevice runs first, so
     * connection is replaced even when opening fails.
     */
    public boolean connect(UsbManager usbManager, UsbDevice device) {
        try {
            openDevice(usbManager, device);
            int err = connection.open();
            if (err < 0) {
                return false;
            }
            return true;
        } catch (ReaderException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing if connect or openDevice was never called.
     */
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public String readField(ReaderDevice2 readerDevice) {
        if (connection == null) {
            return "";
        }
        return connection.readCardNumber(readerDevice);
    }

    @Override
    public String getDeviceInfo() {
        return "";
    }

    @Override
    public String readFieldRaw(ReaderDevice2 readerDevice) {
        if (connection == null) {
            return "";
        }
        return connection.readUid(readerDevice);
    }

    @Override
    public int getStatus() {
        try {
            return connection.getSlotStatus();
        } catch (ReaderException ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends SELECT by name (CLA 00, INS A4, P1 04, P2 00) with the hex AID as data. Returns -4
     * when the reader reported -4, and 65535 when no reply came back, which includes any other
     * exception; otherwise it returns the card's status word.
     */
    @Override
    public int selectApplet(String aidStr) {
        byte[] aidBytes = hexToBytes(aidStr);
        ApduCommand cmd = new ApduCommand(0, 164, 4, 0, aidBytes);
        ResponseApdu response = null;

        try {
            response = sendApdu(cmd);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg.compareTo("-4") == 0) {
                return -4;
            }
        }

        if (response == null) {
            return 65535;
        }

        statusWord = response.getStatus();

        // A 61xx status means the card holds xx more bytes. GET RESPONSE fetches them and the data
        // is dropped, but statusWord now holds the status of that second reply, and that is what
        // gets returned.
        if ((statusWord & 0xFF00) == 0x6100) {
            getResponseData(statusWord & 0xFF);
            return statusWord;
        }

        return statusWord;
    }

    /**
     * Selects fileId by name with Le present, copies the selection reply into outBuf and sets
     * outLen[0] to its length. The result array holds the status (or -4, or 65535 when no reply
     * came) in slot 0, and 0 for success or 1 for a rejected status in slot 1. outBuf must be
     * large enough for the reply.
     */
    public int[] selectByName(String fileId, byte[] outBuf, int[] outLen) {
        Log.d("RDJavaCard_usb", "Start selectFMCreditCard " + fileId);
        // Cleared first so that callers see length 0 on every failure path.
        outLen[0] = 0;

        byte[] aidBytes = hexToBytes(fileId);
        ApduCommand selectCmd = new ApduCommand(0, 164, 4, 0, aidBytes, 0);
        ResponseApdu response = null;

        try {
            response = sendApdu(selectCmd);
        } catch (Exception ex) {
            ex.printStackTrace();
            String msg = ex.getMessage();
            if (msg.compareTo("-4") == 0) {
                int[] errOut = new int[2];
                errOut[0] = -4;
                errOut[1] = 0;
                return errOut;
            }
        }

        if (response == null) {
            int[] errOut = new int[2];
            errOut[0] = 65535;
            errOut[1] = 0;
            return errOut;
        }

        statusWord = response.getStatus();
        responseData = response.getData();

        // For 9000, getResponseData returns the responseData stored just above. For 61xx it sends
        // GET RESPONSE for SW2 bytes, and statusWord then holds that reply's status.
        if ((statusWord & 0xFF00) == 0x6100 || statusWord == 0x9000) {
            byte[] data = getResponseData(statusWord & 0xFF);
            System.arraycopy(data, 0, outBuf, 0, data.length);
            outLen[0] = data.length;
            int[] out = new int[2];
            out[0] = statusWord;
            out[1] = 0;
            return out;
        }

        int[] errOut = new int[2];
        errOut[0] = statusWord;
        errOut[1] = 1;
        return errOut;
    }

    /**
     * Sends CLA 80, INS B0 with the offset split into P1 (high byte) and P2 (low byte), and a
     * two-byte body of file and length; e.g. offset 300 = 0x012C gives P1 01, P2 2C. Returns 0 when
     * no reply arrived, because every exception is swallowed.
     */
    public int readBinaryBlock(byte file, int offset, int length) {
        byte[] body = new byte[2];
        body[0] = file;
        body[1] = (byte) length;
        ApduCommand cmd = new ApduCommand(128, 176, (byte) (offset >> 8), (byte) (offset & 0xFF), body);
        ResponseApdu response = null;

        try {
            response = sendApdu(cmd);
        } catch (Exception ex) {
        }

        if (response == null) {
            return 0;
        }

        statusWord = response.getStatus();
        responseData = response.getData();
        return statusWord;
    }

    /**
     * Returns the cached responseData when the last status was 90xx; otherwise issues GET RESPONSE
     * (INS C0) asking for length bytes. If that fails, statusWord becomes 65535 and the old
     * responseData is returned, so callers should check statusWord.
     */
    public byte[] getResponseData(int length) {
        if ((statusWord & 0xFF00) == 0x9000) {
            return responseData;
        }

        ApduCommand cmd = new ApduCommand(0, 192, 0, 0, length);
        ResponseApdu response = null;

        try {
            response = sendApdu(cmd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (response == null) {
            statusWord = 65535;
            return responseData;
        }

        statusWord = response.getStatus();
        return response.getData();
    }

    /**
     * Reads size bytes starting at offset through readBinaryBlock, in pieces of at most 248 bytes.
     * Example: size 500 gives 500 / 248 = 2 full pieces plus a remainder of 4, so three requests
     * of 248, 248 and 4 bytes.
     */
    @Override
    public byte[] readBinary(int sfi, int offset, int size) {
        try {
            byte[] result = new byte[size];

            int chunkSize = 248;
            int loopCount = size / chunkSize;
            int remainder = size % chunkSize;
            if (remainder > 0) {
                loopCount++;
            }

            int currentOffset = offset;
            int resultIndex = 0;

            while (loopCount-- > 0) {
                int toRead;
                // The last pass asks only for the remainder. loopCount has already been
                // decremented by this point, so 0 marks the final pass.
                if (loopCount == 0 && remainder > 0) {
                    toRead = remainder;
                } else {
                    toRead = chunkSize;
                }

                int resp = readBinaryBlock((byte) sfi, currentOffset, toRead);
                int val = resp & 0xFF00;

                // Any status other than 61xx or 90xx aborts the whole read with null.
                if (val != 0x6100 && val != 0x9000) {
                    return null;
                }

                // On 90xx the data is already held, and exactly toRead bytes are copied. A shorter
                // piece makes arraycopy throw, and the outer catch turns that into null.
                if (val == 0x9000) {
                    byte[] chunk = getResponseData(toRead);
                    System.arraycopy(chunk, 0, result, resultIndex, toRead);
                    resultIndex += toRead;
                    currentOffset += toRead;
                } else {
                    // On 61xx only the SW2 byte count announced by the card is fetched and copied,
                    // and the offset advances by that count rather than by toRead.
                    int sw2 = resp & 0xFF;
                    byte[] chunk = getResponseData(sw2);
                    if (chunk.length < sw2) {
                        return null;
                    }
                    System.arraycopy(chunk, 0, result, resultIndex, sw2);
                    resultIndex += sw2;
                    currentOffset += sw2;
                }
            }

            if (loopCount >= 0) {
                return null;
            }

            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public byte[] readVersion() {
        // Reads the first four bytes of file 0 through the same chunked path.
        return readBinary(0, 0, 4);
    }

    /**
     * Sends a reader-directed command (CLA FF, INS 00) with the single data byte 43, and returns
     * the reply data when the status is 90xx. A null reply makes getStatus throw; that exception
     * is caught and the result is null.
     */
    public byte[] readInfoBlockA() {
        byte[] cmdData = new byte[1];
        cmdData[0] = 43;
        ApduCommand cmd = new ApduCommand(255, 0, 0, 0, cmdData);
        try {
            ResponseApdu response = sendApduUnchecked(cmd);
            statusWord = response.getStatus();
            int val = statusWord & 0xFF00;
            if (val != 0x9000) {
                return null;
            }
            return response.getData();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Works like readInfoBlockA, but with data byte 0x22.
     */
    public byte[] readInfoBlockB() {
        byte[] cmdData = new byte[1];
        cmdData[0] = 0x22;
        ApduCommand cmd = new ApduCommand(255, 0, 0, 0, cmdData);
        try {
            ResponseApdu response = sendApduUnchecked(cmd);
            statusWord = response.getStatus();
            int val = statusWord & 0xFF00;
            if (val != 0x9000) {
                return null;
            }
            return response.getData();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Sends a five-byte reader-directed command and reports whether the status was 90xx. A missing
     * reply gives false.
     */
    public boolean checkFirstCommand() {
        byte[] cmdData = new byte[5];
        cmdData[0] = 36;
        cmdData[1] = 0;
        cmdData[2] = 3;
        cmdData[3] = 0;
        cmdData[4] = 0;
        ApduCommand cmd = new ApduCommand(255, 0, 0, 0, cmdData);
        boolean result = false;
        try {
            ResponseApdu response = sendApduUnchecked(cmd);
            statusWord = response.getStatus();
            int val = statusWord & 0xFF00;
            if (val == 0x9000) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Same shape as checkFirstCommand, with its own five-byte body.
     */
    public boolean checkSecondCommand() {
        byte[] cmdData = new byte[5];
        cmdData[0] = 35;
        cmdData[1] = 0;
        cmdData[2] = 2;
        cmdData[3] = 0;
        cmdData[4] = 0;
        ApduCommand cmd = new ApduCommand(255, 0, 0, 0, cmdData);
        boolean result = false;
        try {
            ResponseApdu response = sendApduUnchecked(cmd);
            statusWord = response.getStatus();
            int val = statusWord & 0xFF00;
            if (val == 0x9000) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Treats the reader as ready when the second byte of info block B is 2. Otherwise both check
     * commands must succeed in order, and the second is not sent if the first fails.
     */
    public boolean isDeviceReady() {
        byte[] infoB = readInfoBlockB();
        if (infoB == null || infoB[1] != 2) {
            if (!checkFirstCommand()) {
                return false;
            }
            if (!checkSecondCommand()) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public int powerOn() {
        try {
            return connection.powerOn(1);
        } catch (ReaderException ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the AIDs listed in the card's payment directory. It selects the directory file, takes
     * its record file number from tag 88, then reads records 1 to 9 and collects the tag 4F value
     * of each record as hex. Returns null when the select fails or anything throws, for example
     * when tag 88 is absent.
     */
    public ArrayList<String> readAidList() {
        try {
            // Hex name of the directory file that is passed to SELECT.
            String fileId = "315041592E5359532E4444463031";
            byte[] data = new byte[256];
            int[] dataLenHolder = new int[1];

            int[] selectResult = selectByName(fileId, data, dataLenHolder);
            Log.d("RDJavaCard_usb", "End selectFMCreditCard " + fileId);

            int sw = selectResult[0] & 0xFF00;
            if (sw != 0x9000) {
                Log.d("RDJavaCard_usb", "SelectFile Failed");
                return null;
            }

            Log.d("RDJavaCard_usb", "SelectFile Success");

            BerTlvParser parser = new BerTlvParser();
            BerTlvs parsed = parser.parse(data, 0, dataLenHolder[0]);
            if (parsed == null) {
                return null;
            }

            BerTlv tag88 = parsed.find(new BerTag(0x88));
            byte[] tag88Bytes = tag88.getBytesValue();
            if (tag88Bytes.length != 1) {
                return null;
            }

            // READ RECORD P2 carries the short file number in bits 8 to 4 and 100 in bits 3 to 1,
            // which marks P1 as a record number; e.g. SFI 1 gives (1 << 3) | 4 = 12.
            int sfi = tag88Bytes[0];
            int p2Val = (sfi << 3) | 4;

            ArrayList<String> aidList = new ArrayList<String>();
            ResponseApdu resp = null;

            int record = 1;
            // selectResult[0] is reused to hold the last record status. 6A83 (record not found)
            // stops the walk, and at most nine records are read.
            while (selectResult[0] != 0x6A83 && record < 10) {
                byte p1 = (byte) record;
                byte p2 = (byte) p2Val;
                ApduCommand cmd = new ApduCommand(0, 178, p1, p2, 0);

                resp = sendApdu(cmd);
                selectResult[0] = resp.getStatus();

                // 6Cxx means the expected length was wrong and xx is the correct one, so the read
                // is repeated with that Le.
                if ((selectResult[0] & 0xFF00) == 0x6C00) {
                    cmd = new ApduCommand(0, 178, p1, p2, resp.getSw2());
                    resp = sendApdu(cmd);
                    selectResult[0] = resp.getStatus();
                }

                // 61xx means xx bytes are waiting, and GET RESPONSE collects them.
                if ((selectResult[0] & 0xFF00) == 0x6100) {
                    cmd = new ApduCommand(0, 192, 0, 0, resp.getSw2());
                    resp = sendApdu(cmd);
                    selectResult[0] = resp.getStatus();
                }

                byte[] respData = resp.getData();
                // A record that has data but no tag 4F still adds an entry, as an empty string.
                if (respData.length != 0) {
                    String aidStr = "";
                    int respLen = resp.getData().length;
                    BerTlvs recParsed = parser.parse(resp.getData(), 0, respLen);
                    BerTlv tag4F = recParsed.find(new BerTag(0x4F));
                    if (tag4F != null) {
                        aidStr = tag4F.getHexValue().replace(" ", "");
                    }
                    aidList.add(aidStr);
                }

                record++;
            }

            return aidList;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Tries each candidate AID in turn. It returns "number#name#expiry#brand" from the first
     * application whose records yield both tag 57 and tag 5F20, or an empty string when none does.
     */
    @Override
    public String readEmvText() {
        Log.d("RDJavaCard_usb", "Start readEMV");
        String cardNumber = "";
        String cardHolderName = "";

        boolean foundCard = false;
        boolean foundName = false;
        boolean done = false;

        lastInfo = "";

        CardBinTable table = new CardBinTable();
        String[][] entries = table.getEntries();

        String[] aids = new String[entries.length];
        int aidIndex = 0;

        // The default candidates come from the CardBinTable entries, keeping the characters at
        // even positions of the first column; e.g. "AXBYCZ" becomes "ABC".
        for (String[] entry : entries) {
            String aidStr = "";
            for (int i = 0; i < entry[0].length(); i += 2) {
                aidStr += entry[0].charAt(i);
            }
            aids[aidIndex++] = aidStr;
        }

        ArrayList<String> readerAids = readAidList();
        // If the card's own directory is non-empty, it replaces the defaults entirely.
        if (readerAids != null && !readerAids.isEmpty()) {
            aids = new String[readerAids.size()];
            for (int i = 0; i < readerAids.size(); i++) {
                aids[i] = readerAids.get(i);
            }
        }

        sortAids(aids);

        for (String aid : aids) {
            if (done) {
                break;
            }

            byte[] data = new byte[256];
            int[] dataLenHolder = new int[1];
            int[] selectResult = selectByName(aid, data, dataLenHolder);
            Log.d("RDJavaCard_usb", "End selectFMCreditCard " + aid);

            // An AID that fails to select is skipped, and the search goes on.
            if ((selectResult[0] & 0xFF00) != 0x9000) {
                Log.d("RDJavaCard_usb", "SelectFile Failed");
                continue;
            }

            Log.d("RDJavaCard_usb", "SelectFile Success");
            BerTlvParser tlvParser = new BerTlvParser();
            BerTlvs tlvs = tlvParser.parse(data, 0, dataLenHolder[0]);

            BerTlv tag50 = tlvs.find(new BerTag(0x50));
            if (tag50 != null) {
                tag50.getTextValue();
            }

            boolean hasPdol = false;
            int pdolLength = 0;
            // When tag 9F38 is present and primitive, the summed lengths of its entries set how
            // many zero bytes the GET PROCESSING OPTIONS data will carry.
            BerTlv tag9F38 = tlvs.find(new BerTag(0x9F, 0x38));
            if (tag9F38 != null) {
                hasPdol = true;
                if (tag9F38.isPrimitive()) {
                    pdolLength = getTlvLength(tag9F38.getBytesValue());
                }
            }

            CardBinTable brandTable = new CardBinTable();
            // The brand lookup uses the first ten hex characters of the AID, so aid must be at
            // least ten characters long.
            String aidPrefix = aid.substring(0, 10);
            String cardBrand = brandTable.lookupBrand(aidPrefix);

            // These are the P2 values for READ RECORD by record number on short files 1 to 7: (n
            // << 3) | 4 gives 12, 20 and so on up to 60.
            byte[] sfiList = new byte[7];
            sfiList[0] = 12;
            sfiList[1] = 20;
            sfiList[2] = 28;
            sfiList[3] = 36;
            sfiList[4] = 44;
            sfiList[5] = 52;
            sfiList[6] = 60;

            byte[] cardNumberRecord = null;
            byte[] cardHolderRecord = null;
            int sfiIndex = 0;

            while (sfiIndex < 7) {
                try {
                    byte sfi = sfiList[sfiIndex];
                    if (done) {
                        break;
                    }

                    int record = 1;
                    int attempt = 0;
                    // record and attempt advance together, so each file gets at most ten reads, of
                    // records 1 to 10, unless a terminal status cuts it short.
                    while (attempt < 10) {
                        ApduCommand cmd = new ApduCommand(0, 178, record, sfi, 0);
                        Log.d("RDJavaCard_usb", ">" + String.format("%02X", cmd.cla)
                                + String.format("%02X", cmd.ins)
                                + String.format("%02X", cmd.getP1())
                                + String.format("%02X", cmd.getP2())
                                + String.format("%02X", cmd.getLc()));

                        ResponseApdu resp = sendApdu(cmd);
                        statusWord = resp.getStatus();
                        Log.d("RDJavaCard_usb", "<" + String.format("%04X", statusWord));

                        // 6A82 (file not found), 0 (a reply shorter than two bytes) and 6F00 set
                        // attempt to 10, which makes this pass the last one for the file.
                        if (statusWord == 0x6A82 || statusWord == 0 || statusWord == 0x6F00) {
                            attempt = 10;
                        }

                        // On 6A83 or 6985 the code sends GET PROCESSING OPTIONS (CLA 80, INS A8).
                        // -125 is byte 0x83, the template tag, and the default body 83 00 carries
                        // no values.
                        if (statusWord == 0x6A83 || statusWord == 0x6985) {
                            byte[] pdolData = new byte[2];
                            pdolData[0] = -125;
                            pdolData[1] = 0;
                            if (hasPdol && pdolLength > 0) {
                                // With summed lengths of, say, 8, the body is 83 08 followed by
                                // eight zero bytes, ten bytes in all.
                                pdolData = new byte[pdolLength + 2];
                                pdolData[0] = -125;
                                pdolData[1] = (byte) pdolLength;
                                for (int i = 2; i < pdolData.length; i++) {
                                    pdolData[i] = 0;
                                }
                            }

                            cmd = new ApduCommand(128, 168, 0, 0, pdolData, 0);
                            Log.d("RDJavaCard_usb", ">" + String.format("%02X", cmd.cla)
                                    + String.format("%02X", cmd.ins)
                                    + String.format("%02X", cmd.getP1())
                                    + String.format("%02X", cmd.getP2())
                                    + String.format("%02X", cmd.getLc()));

                            resp = sendApdu(cmd);
                            statusWord = resp.getStatus();
                            Log.d("RDJavaCard_usb", "<" + String.format("%04X", statusWord));

                            // The waiting xx bytes are fetched with GET RESPONSE, and only the
                            // status of that fetch decides whether the record is read again.
                            if ((statusWord & 0xFF00) == 0x6100) {
                                cmd = new ApduCommand(0, 192, 0, 0, statusWord & 0xFF);
                                Log.d("RDJavaCard_usb", ">" + String.format("%02X", cmd.cla)
                                        + String.format("%02X", cmd.ins)
                                        + String.format("%02X", cmd.getP1())
                                        + String.format("%02X", cmd.getP2())
                                        + String.format("%02X", cmd.getLc()));

                                resp = sendApdu(cmd);
                                statusWord = resp.getStatus();
                                Log.d("RDJavaCard_usb", "<" + String.format("%04X", statusWord));
                            }

                            // After GET PROCESSING OPTIONS succeeds, the same record number is
                            // requested again.
                            if ((statusWord & 0xFF00) == 0x9000) {
                                cmd = new ApduCommand(0, 178, record, sfi, 0);
                                Log.d("RDJavaCard_usb", ">" + String.format("%02X", cmd.cla)
                                        + String.format("%02X", cmd.ins)
                                        + String.format("%02X", cmd.getP1())
                                        + String.format("%02X", cmd.getP2())
                                        + String.format("%02X", cmd.getLc()));

                                resp = sendApdu(cmd);
                                statusWord = resp.getStatus();
                                Log.d("RDJavaCard_usb", "<" + String.format("%04X", statusWord));
                            }
                        }

                        // 6Cxx: the read is repeated with the exact length xx that the card
                        // reported.
                        if ((statusWord & 0xFF00) == 0x6C00) {
                            cmd = new ApduCommand(0, 178, record, sfi, statusWord & 0xFF);
                            Log.d("RDJavaCard_usb", ">" + String.format("%02X", cmd.cla)
                                    + String.format("%02X", cmd.ins)
                                    + String.format("%02X", cmd.getP1())
                                    + String.format("%02X", cmd.getP2())
                                    + String.format("%02X", cmd.getLc()));

                            resp = sendApdu(cmd);
                            statusWord = resp.getStatus();
                            Log.d("RDJavaCard_usb", "<" + String.format("%04X", statusWord));
                        }

                        if ((statusWord & 0xFF00) == 0x9000) {
                            BerTlvParser innerParser = new BerTlvParser();
                            // a record that cannot be parsed is skipped
                            try {
                                byte[] fullResp = resp.getData();
                                BerTlvs innerTlvs = innerParser.parse(resp.getData(), 0, fullResp.length);

                                // Only the first record carrying each tag is kept, so later
                                // records cannot overwrite an earlier card number or name.
                                if (cardNumberRecord == null) {
                                    BerTlv tag57 = innerTlvs.find(new BerTag(0x57));
                                    if (tag57 != null) {
                                        cardNumberRecord = resp.getData();
                                        cardNumber = tag57.getHexValue().replace(" ", "");
                                        foundCard = true;
                                    }
                                }

                                if (cardHolderRecord == null) {
                                    BerTlv tag5F20 = innerTlvs.find(new BerTag(0x5F, 0x20));
                                    if (tag5F20 != null) {
                                        cardHolderRecord = resp.getData();
                                        cardHolderName = tag5F20.getTextValue();
                                        foundName = true;
                                    }
                                }

                                if (foundCard && foundName) {
                                    done = true;
                                    String cardNum = "";
                                    String expiry = "";
                                    // The tag 57 hex is split only when it is 38 characters long.
                                    // The first 16 characters are the card number, index 16 is
                                    // skipped as the separator, and indexes 17 to 20 are the four
                                    // expiry digits. Any other length leaves both number and
                                    // expiry empty.
                                    if (cardNumber.length() == 38) {
                                        cardNum = cardNumber.substring(0, 16);
                                        expiry = cardNumber.substring(17, 21);
                                    }
                                    // Any '#' in the name becomes '*', so the four '#'-separated
                                    // fields stay unambiguous.
                                    String safeName = cardHolderName.replace("#", "*");
                                    return cardNum + "#" + safeName + "#" + expiry + "#" + cardBrand;
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        // The terminal check is repeated here because a retry above may have
                        // produced a terminal status.
                        if (statusWord == 0x6A82 || statusWord == 0 || statusWord == 0x6F00) {
                            attempt = 10;
                        }

                        record++;
                        attempt++;
                    }

                    sfiIndex++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        }

        // Reached only when no AID yielded both values.
        return "";
    }

    @Override
    public int readAtr(String[] atrHex) {
        // Passes the array to the connection's getAtrHex and returns its code unchanged.
        return connection.getAtrHex(atrHex);
    }

    public String formatCardText(ReaderDevice2 readerDevice) {
        String result;
        // For display model "PDA121RS" the text is info block A in decimal, followed by the USB
        // version in parentheses; every other model gets the USB version alone.
        if (readerDevice.getDisplayModel().compareTo("PDA121RS") == 0) {
            byte[] infoA = readInfoBlockA();
            String infoAStr = HexUtil.toDecimal(infoA);
            result = infoAStr + "(" + readerDevice.getUsbVersionString() + ")";
        } else {
            result = readerDevice.getUsbVersionString();
        }
        return result;
    }

    @Override
    public boolean isConnected() {
        // Reports the connection's power state; it throws NullPointerException if connect was
        // never called.
        return connection.isPowerOn();
    }

    @Override
    public void disconnect() {
        // A ReaderException on power-off is logged and otherwise ignored.
        try {
            connection.powerOff();
        } catch (ReaderException ex) {
            ex.printStackTrace();
        }
    }
}
