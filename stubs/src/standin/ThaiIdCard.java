/*
 * Stand-in (not a real card): a Thai national ID card as ThaiIdCardReader reads it, version "0001"
 * layout. Its file 0 is built from the public fields (text in Cp874, space padded, '#' between the
 * parts of names and address) each time the applet is selected; reads are answered 61 xx and the
 * data comes with GET RESPONSE.
 */
package standin;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ThaiIdCard implements StandInCard {
    public static final byte[] AID = {(byte) 0xA0, 0, 0, 0, 0x54, 0x48, 0, 1};
    static final byte[] HISTORICAL = {0x00, 0x73, (byte) 0xC8, 0x40, 0x12, 0x00, (byte) 0x90, 0x00};
    public static final int FILE_SIZE = 6000;

    public String version = "0001";
    public String number = "1101700203450";
    public String thaiName = "นาย#สมชาย##ใจดี";
    public String englishName = "Mr.#Somchai##Jaidee";
    public String birthDate = "25300115";
    public String gender = "1";
    public String requestNumber = "1001-01-00012345";   // the 20 bytes at 226
    public String issuer = "สำนักงานเขตบางรัก/กรุงเทพมหานคร";
    public String issuerCode = "1002000000001";        // the 13 bytes at 346
    public String issueDate = "25650101";
    public String expiryDate = "25740114";
    public String cardKind = "01";                      // the 2 bytes at 375
    public String address = "99#หมู่ที่ 1####ตำบลสุริยวงศ์#อำเภอบางรัก#จังหวัดกรุงเทพมหานคร";
    public String cardInfo = "12345678901234";          // the 14 bytes after the address
    public String flag = " ";                           // the byte at 5931
    public byte[] photo = new byte[0];                  // JPEG bytes at 379; the address overwrites bytes past 5118
    /** true: the ATR offers T=1 with IFSC = ifsc (TA3) instead of T=0. */
    public boolean t1 = false;
    public int ifsc = 254;

    private final PendingResponse response = new PendingResponse();
    private byte[] file;

    @Override
    public byte[] atr() {
        byte[] head = t1
                // TS, T0 (TD1, 8 historical), TD1 (TD2, T=1), TD2 (TA3 TB3, T=1), TA3 = IFSC, TB3
                ? new byte[]{0x3B, (byte) 0x88, (byte) 0x81, 0x31, (byte) ifsc, 0x45}
                : new byte[]{0x3B, 0x68, 0x00, 0x00};      // TB1 TC1, 8 historical, T=0
        byte[] atr = Arrays.copyOf(head, head.length + HISTORICAL.length + (t1 ? 1 : 0));
        System.arraycopy(HISTORICAL, 0, atr, head.length, HISTORICAL.length);
        if (t1) {
            byte tck = 0;                                 // TCK: XOR of T0 .. last historical byte
            for (int i = 1; i < atr.length - 1; i++) tck ^= atr[i];
            atr[atr.length - 1] = tck;
        }
        return atr;
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) return PendingResponse.status(null, 0x6700);
        if (PendingResponse.isGetResponse(apdu)) return response.getResponse(apdu);
        response.clear();
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF;
        if (cla == 0x00 && ins == 0xA4 && apdu[2] == 0x04) {
            byte[] name = PendingResponse.body(apdu);
            if (!Arrays.equals(name, AID)) {
                file = null;
                return PendingResponse.status(null, 0x6A82);
            }
            file = buildFile();
            byte[] fci = new byte[2 + AID.length];        // 84 08 <AID>: ten bytes, "61 0A"
            fci[0] = (byte) 0x84;
            fci[1] = (byte) AID.length;
            System.arraycopy(AID, 0, fci, 2, AID.length);
            return response.announce(fci);
        }
        if (cla == 0x80 && ins == 0xB0) {                 // 80 B0 <offset> 02 <file> <length>
            byte[] body = PendingResponse.body(apdu);
            if (body == null || body.length != 2) return PendingResponse.status(null, 0x6700);
            if (file == null) return PendingResponse.status(null, 0x6986);
            if (body[0] != 0) return PendingResponse.status(null, 0x6A82);
            int offset = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
            int length = body[1] == 0 ? 256 : body[1] & 0xFF;
            if (offset + length > file.length) return PendingResponse.status(null, 0x6B00);
            return response.announce(Arrays.copyOfRange(file, offset, offset + length));
        }
        return PendingResponse.status(null, cla == 0x00 || cla == 0x80 ? 0x6D00 : 0x6E00);
    }

    /** File 0 in the "0001" layout. */
    public byte[] buildFile() {
        byte[] f = new byte[FILE_SIZE];
        put(f, 0, 4, version);
        put(f, 4, 13, number);
        put(f, 17, 100, thaiName);
        put(f, 117, 100, englishName);
        put(f, 217, 8, birthDate);
        put(f, 225, 1, gender);
        put(f, 226, 20, requestNumber);
        put(f, 246, 100, issuer);
        put(f, 346, 13, issuerCode);
        put(f, 359, 8, issueDate);
        put(f, 367, 8, expiryDate);
        put(f, 375, 2, cardKind);
        System.arraycopy(photo, 0, f, 379, Math.min(photo.length, 5120));
        put(f, 5497, 160, address);
        put(f, 5657, 14, cardInfo);
        put(f, 5931, 1, flag);
        return f;
    }

    private static void put(byte[] f, int offset, int length, String text) {
        byte[] b = (text == null ? "" : text).getBytes(Charset.forName("Cp874"));
        Arrays.fill(f, offset, offset + length, (byte) ' ');
        System.arraycopy(b, 0, f, offset, Math.min(b.length, length));
    }
}
