/*
 * Stand-in (not a real card): a T=0 EMV payment card with one application. It offers the payment
 * system environment 1PAY.SYS.DDF01 (directory in SFI 1), the application's FCI, GET PROCESSING
 * OPTIONS and records in SFI recordSfi: record 1 holds track 2 equivalent data (57), record 2 the
 * holder name (5F20), PAN (5A) and expiry (5F24). Everything is built from the public fields.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EmvCard implements StandInCard {
    public static final String PSE = "315041592E5359532E4444463031";   // "1PAY.SYS.DDF01"

    public String pan = "4111111111111111";
    public String holderName = "SOMCHAI/JAIDEE";
    public String expiry = "2912";                    // YYMM
    public String serviceCode = "201";
    public String discretionary = "1234567890123";    // 13 digits, then F fills track 2 to 19 bytes
    public String aid = "A0000000031010";
    public String label = "STANDIN CREDIT";
    public int pseSfi = 1;
    public int recordSfi = 2;
    /** true: records answer 69 85 until GET PROCESSING OPTIONS has run. */
    public boolean gpoRequired = false;

    private final PendingResponse response = new PendingResponse();
    private int selected;                             // 0 none, 1 PSE, 2 application
    private boolean gpoDone;

    @Override
    public byte[] atr() {
        // TS, T0 (TB1 TC1, 13 historical bytes), TB1, TC1, 80 then compact TLV 5B "STANDIN-EMV"
        byte[] atr = {0x3B, 0x6D, 0x00, 0x00, (byte) 0x80, 0x5B};
        byte[] text = "STANDIN-EMV".getBytes(StandardCharsets.US_ASCII);
        byte[] out = Arrays.copyOf(atr, atr.length + text.length);
        System.arraycopy(text, 0, out, atr.length, text.length);
        return out;
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) return PendingResponse.status(null, 0x6700);
        if (PendingResponse.isGetResponse(apdu)) return response.getResponse(apdu);
        response.clear();
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) return select(PendingResponse.body(apdu));
        if (cla == 0x00 && ins == 0xB2) return readRecord(p1, p2, apdu.length > 4 ? apdu[4] & 0xFF : 0);
        if (cla == 0x80 && ins == 0xA8) {
            if (selected != 2) return PendingResponse.status(null, 0x6985);
            gpoDone = true;
            // format 1: AIP 18 00, AFL: SFI recordSfi, records 1 to 2, none for offline authentication
            return response.announce(tlv(0x80, bytes(0x18, 0x00, recordSfi << 3, 1, 2, 0)));
        }
        return PendingResponse.status(null, cla == 0x00 || cla == 0x80 ? 0x6D00 : 0x6E00);
    }

    private byte[] select(byte[] name) {
        gpoDone = false;
        byte[] app = hex(aid);
        if (Arrays.equals(name, hex(PSE))) {
            selected = 1;
            return response.announce(tlv(0x6F, tlv(0x84, name),
                    tlv(0xA5, tlv(0x88, bytes(pseSfi)), tlv(0x5F2D, ascii("en")))));
        }
        if (Arrays.equals(name, app)) {
            selected = 2;
            return response.announce(tlv(0x6F, tlv(0x84, app),
                    tlv(0xA5, tlv(0x50, ascii(label)), tlv(0x87, bytes(1)))));
        }
        selected = 0;
        return PendingResponse.status(null, 0x6A82);
    }

    private byte[] readRecord(int record, int p2, int le) {
        if ((p2 & 7) != 4) return PendingResponse.status(null, 0x6A86);
        int sfi = p2 >> 3;
        byte[][] records;
        if (selected == 1 && sfi == pseSfi) {
            records = new byte[][]{tlv(0x70, tlv(0x61, tlv(0x4F, hex(aid)), tlv(0x50, ascii(label)), tlv(0x87, bytes(1))))};
        } else if (selected == 2 && sfi == recordSfi) {
            if (gpoRequired && !gpoDone) return PendingResponse.status(null, 0x6985);
            records = new byte[][]{tlv(0x70, tlv(0x57, hex(track2()))),
                    tlv(0x70, tlv(0x5F20, ascii(holderName)), tlv(0x5A, hex(pan)), tlv(0x5F24, hex(expiry + "31")))};
        } else {
            return PendingResponse.status(null, 0x6A82);
        }
        if (record < 1 || record > records.length) return PendingResponse.status(null, 0x6A83);
        byte[] data = records[record - 1];
        if (le != 0 && le != data.length) return PendingResponse.status(null, 0x6C00 | data.length);
        return PendingResponse.status(data, 0x9000);
    }

    /** PAN, D, YYMM, service code, discretionary data, F padding: 38 hex digits (19 bytes). */
    public String track2() {
        StringBuilder t = new StringBuilder(pan + "D" + expiry + serviceCode + discretionary);
        while (t.length() < 38 || t.length() % 2 != 0) t.append('F');
        return t.toString();
    }

    /** BER-TLV with a one or two byte tag; the value is the concatenation of parts. */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        for (byte[] p : parts) v.write(p, 0, p.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag);
        if (v.size() > 0x7F) out.write(0x81);
        out.write(v.size());
        out.write(v.toByteArray(), 0, v.size());
        return out.toByteArray();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
