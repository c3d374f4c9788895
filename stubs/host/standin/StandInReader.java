/*
 * Stand-in (not a real reader): the firmware side of a one-slot USB CCID smart-card reader. It
 * answers CCID bulk messages for the StandInCard in its slot (APDU level for T=0 cards, T=1 blocks
 * for cards whose ATR offers T=1), its vendor Escape commands and reader-directed FF 00 00 00
 * APDUs from the public fields, and lays out its USB descriptors. ShadowCcidConnection feeds it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

public class StandInReader {
    private static int serialCounter = 0x100;

    public int vendorId = 0x096E, productId = 0x0503, bcdDevice = 0x0500;
    public String manufacturer = "Stand-in", product = "Stand-in CCID Reader";
    /** 16 hex digits: 5A A5 70 31 and A5 5A 32 31 return these 8 bytes; also the USB serial string. */
    public String serial = String.format("%016X", serialCounter++);
    /** Answer to A5 5A 31 31 (hex digits); null: that escape fails. */
    public String serialAlt = null;
    /** ASCII answer to 5A A5 31 31. */
    public String nameText = serial;
    /** Texts after the E1 00 00 00 len header for E0 00 00 18 00 and E0 00 00 33 00. */
    public String personalText = "STANDIN-CCID 1.00", addressText = serial.substring(4);
    /** Answer to escape 02 00: byte 11 is its length, the text starts at byte 12. */
    public String issueText = "STANDIN 1.00";
    /** 8-byte block read by E0 00 00 F1 01 00 and replaced by E0 00 00 F1 09 01 + 8 bytes. */
    public byte[] rawData = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    /** FF 00 00 00 01 2B returns infoA; FF .. 22 returns settings; FF .. 05 23|24 00 v 00 00 sets settings[1|2] = v. */
    public byte[] infoA = {1, 0, 5, 0};
    public byte[] settings = new byte[4];
    public int ifsd = 254;

    StandInCard card;
    boolean powered;
    final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    // T=1 link state of the powered card: our next N(S), the host's expected N(S), host IFSD
    private boolean t1;
    private int cardSeq, hostSeq, hostIfsd = 32, txPos;
    private byte[] tx, last;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    public synchronized void insert(StandInCard c) { card = c; powered = false; }
    public synchronized void remove() { card = null; powered = false; }
    public synchronized StandInCard card() { return card; }
    public synchronized boolean isPowered() { return powered; }

    /** bmICCStatus: 0 present and active, 1 present and inactive, 2 absent. */
    int slotStatus() { return card == null ? 2 : powered ? 0 : 1; }

    /** One bulk-OUT message; its reply is queued for the next bulk-IN. */
    public synchronized void write(byte[] buf, int off, int len) {
        if (len < 10) return;
        byte[] m = Arrays.copyOfRange(buf, off, off + len);
        replies.add(handle(m));
    }

    /** One bulk-IN transfer: the oldest queued reply, or -1 (timeout) when none is waiting. */
    public synchronized int read(byte[] buf, int off, int len) {
        byte[] r = replies.poll();
        if (r == null) return -1;
        int n = Math.min(len, r.length);
        System.arraycopy(r, 0, buf, off, n);
        return n;
    }

    byte[] handle(byte[] m) {
        int type = m[0] & 0xFF;
        int dw = (m[1] & 0xFF) | (m[2] & 0xFF) << 8 | (m[3] & 0xFF) << 16 | (m[4] & 0xFF) << 24;
        byte[] p = Arrays.copyOfRange(m, 10, 10 + Math.max(0, Math.min(dw, m.length - 10)));
        int reply = type == 0x62 || type == 0x6F ? 0x80 : type == 0x61 ? 0x82 : type == 0x6B ? 0x83 : 0x81;
        if (m[5] != 0) return msg(reply, m, 0x40, 5, 0, null);            // bad slot (error at offset 5)
        switch (type) {
            case 0x62:
                if (card == null) return msg(0x80, m, 0x40, 0xFE, 0, null); // ICC_MUTE
                powered = true;
                byte[] atr = card.atr();
                resetLink(atr);
                return msg(0x80, m, 0, 0, 0, atr);
            case 0x63:
                powered = false;
                return msg(0x81, m, 0, 0, 0, null);
            case 0x65:
                return msg(0x81, m, 0, 0, 0, null);
            case 0x6F:
                if (!powered) return msg(0x80, m, 0x40, 0xFE, 0, null);
                boolean pps = p.length == 4 && p[0] == (byte) 0xFF && (p[0] ^ p[1] ^ p[2] ^ p[3]) == 0;
                return msg(0x80, m, 0, 0, 0, pps ? p : t1 ? block(p) : card.transmit(p));
            case 0x61:
                if (card == null) return msg(0x82, m, 0x40, 0xFE, m[7], null);
                return msg(0x82, m, 0, 0, m[7], p);
            case 0x6B:
                byte[] answer = escape(p);
                return answer == null ? msg(0x83, m, 0x40, 0, 0, null) : msg(0x83, m, 0, 0, 0, answer);
            default:
                return msg(0x81, m, 0x40, 0, 0, null);                      // CMD_NOT_SUPPORTED
        }
    }

    /** RDR_to_PC header: type, dwLength, slot and bSeq copied, bStatus with slot bits, bError, byte 9. */
    private byte[] msg(int type, byte[] cmd, int commandStatus, int error, int b9, byte[] data) {
        int n = data == null ? 0 : data.length;
        byte[] r = new byte[10 + n];
        r[0] = (byte) type;
        r[1] = (byte) n;
        r[2] = (byte) (n >> 8);
        r[5] = cmd[5];
        r[6] = cmd[6];
        r[7] = (byte) (commandStatus | slotStatus());
        r[8] = (byte) error;
        r[9] = (byte) b9;
        if (n > 0) System.arraycopy(data, 0, r, 10, n);
        return r;
    }

    private byte[] escape(byte[] p) {
        if (p.length >= 6 && starts(p, 0xFF, 0, 0, 0)) {                    // reader-directed APDU
            byte[] body = Arrays.copyOfRange(p, 5, Math.min(p.length, 5 + (p[4] & 0xFF)));
            int op = body.length > 0 ? body[0] & 0xFF : -1;
            if (op == 0x2B) return withSw(infoA);
            if (op == 0x22) return withSw(settings);
            if ((op == 0x23 || op == 0x24) && body.length == 5) {
                settings[op - 0x22] = body[2];
                return withSw(new byte[0]);
            }
            return null;
        }
        if (p.length == 4 && starts(p, 0x5A, 0xA5, 0x70, 0x31) || starts(p, 0xA5, 0x5A, 0x32, 0x31) && p.length == 4)
            return withSw(hex(serial));
        if (p.length == 4 && starts(p, 0xA5, 0x5A, 0x31, 0x31)) return serialAlt == null ? null : withSw(hex(serialAlt));
        if (p.length == 4 && starts(p, 0x5A, 0xA5, 0x31, 0x31)) return withSw(nameText.getBytes(StandardCharsets.ISO_8859_1));
        if (p.length == 5 && starts(p, 0xE0, 0, 0, 0x18, 0)) return vendorReply(personalText.getBytes(StandardCharsets.ISO_8859_1));
        if (p.length == 5 && starts(p, 0xE0, 0, 0, 0x33, 0)) return vendorReply(addressText.getBytes(StandardCharsets.ISO_8859_1));
        if (p.length == 6 && starts(p, 0xE0, 0, 0, 0xF1, 0x01, 0x00)) return vendorReply(rawData.clone());
        if (p.length == 14 && starts(p, 0xE0, 0, 0, 0xF1, 0x09, 0x01)) {
            rawData = Arrays.copyOfRange(p, 6, 14);
            return vendorReply(rawData.clone());
        }
        if (p.length >= 1 && p.length <= 5 && p[0] == 0x02) {
            byte[] text = issueText.getBytes(StandardCharsets.ISO_8859_1);
            byte[] r = new byte[Math.max(10, 2 + text.length)];                 // at least 20 bytes in all
            r[0] = 0x02;
            r[1] = (byte) text.length;
            System.arraycopy(text, 0, r, 2, text.length);
            return r;
        }
        return null;
    }

    private static byte[] vendorReply(byte[] data) {                         // E1 00 00 00 <len> data
        byte[] r = new byte[5 + data.length];
        r[0] = (byte) 0xE1;
        r[4] = (byte) data.length;
        System.arraycopy(data, 0, r, 5, data.length);
        return r;
    }

    private static byte[] withSw(byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) 0x90;
        return r;
    }

    private static boolean starts(byte[] p, int... prefix) {
        if (p.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if ((p[i] & 0xFF) != prefix[i]) return false;
        return true;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** First protocol the ATR offers (TD1's low nibble; 0 without TD1). */
    static int atrProtocol(byte[] atr) {
        if (atr.length < 2 || (atr[1] & 0x80) == 0) return 0;
        int i = 2 + Integer.bitCount(atr[1] & 0x70);
        return i < atr.length ? atr[i] & 0x0F : 0;
    }

    private void resetLink(byte[] atr) {
        t1 = atrProtocol(atr) == 1;
        cardSeq = hostSeq = 0;
        hostIfsd = 32;
        tx = last = null;
        rx.reset();
    }

    /** The card's side of one T=1 exchange: one block in (NAD PCB LEN INF LRC), one block out. */
    private byte[] block(byte[] b) {
        byte lrc = 0;
        for (byte x : b) lrc ^= x;
        if (b.length < 4 || (b[2] & 0xFF) != b.length - 4 || lrc != 0) return rBlock(1);   // EDC/length error
        int pcb = b[1] & 0xFF;
        byte[] inf = Arrays.copyOfRange(b, 3, b.length - 1);
        if ((pcb & 0x80) == 0) {                                               // I-block
            if ((pcb >> 6 & 1) != hostSeq) return last != null ? last : rBlock(2);
            hostSeq ^= 1;
            rx.write(inf, 0, inf.length);
            if ((pcb & 0x20) != 0) return rBlock(0);                        // more to come: acknowledge
            byte[] apdu = rx.toByteArray();
            rx.reset();
            tx = card.transmit(apdu);
            txPos = 0;
            return nextChunk();
        }
        if ((pcb & 0xC0) == 0x80) {                                            // R-block
            if (tx != null && txPos < tx.length && (pcb >> 4 & 1) == cardSeq) return nextChunk();
            return last != null ? last : rBlock(2);
        }
        switch (pcb & 0x3F) {                                                  // S-block requests
            case 0x01:
                if (inf.length == 1) hostIfsd = inf[0] & 0xFF;
                return last = frame(0xE1, inf);
            case 0x00:
                cardSeq = hostSeq = 0;
                tx = null;
                rx.reset();
                return last = frame(0xE0, new byte[0]);
            case 0x02:
                tx = null;
                rx.reset();
                return last = frame(0xE2, new byte[0]);
            default:
                return rBlock(2);
        }
    }

    private byte[] nextChunk() {
        int n = Math.min(Math.min(hostIfsd, ifsd), tx.length - txPos);
        boolean more = txPos + n < tx.length;
        int pcb = cardSeq << 6 | (more ? 0x20 : 0);
        cardSeq ^= 1;
        byte[] inf = Arrays.copyOfRange(tx, txPos, txPos + n);
        txPos += n;
        return last = frame(pcb, inf);
    }

    private byte[] rBlock(int error) {
        return frame(0x80 | hostSeq << 4 | error, new byte[0]);
    }

    private static byte[] frame(int pcb, byte[] inf) {
        byte[] f = new byte[4 + inf.length];
        f[1] = (byte) pcb;
        f[2] = (byte) inf.length;
        System.arraycopy(inf, 0, f, 3, inf.length);
        byte lrc = 0;
        for (int i = 0; i < f.length - 1; i++) lrc ^= f[i];
        f[f.length - 1] = lrc;
        return f;
    }

    /** Device, configuration, CCID interface (class 0x0B), CCID class descriptor and two bulk endpoints. */
    public byte[] rawDescriptors() {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        write(d, 18, 1, 0x10, 0x01, 0, 0, 0, 64, vendorId, vendorId >> 8, productId, productId >> 8,
                bcdDevice, bcdDevice >> 8, 1, 2, 3, 1);                           // iManufacturer 1, iProduct 2, iSerial 3
        write(d, 9, 2, 86, 0, 1, 1, 0, 0x80, 50);                                  // 86 = 9 + 9 + 54 + 7 + 7
        write(d, 9, 4, 0, 0, 2, 0x0B, 0, 0, 0);                                    // bytes 27/28 = 09 04: LANGID 0x0409
        write(d, 54, 0x21, 0x10, 0x01, 0, 0x07, 0x03, 0, 0, 0);                    // CCID 1.10, 1 slot, 5V/3V/1.8V, T=0 and T=1
        write(d, 0xFC, 0x0D, 0, 0, 0xFC, 0x0D, 0, 0, 0);                           // clocks 3580 kHz
        write(d, 0x80, 0x25, 0, 0, 0x80, 0x25, 0, 0, 0);                           // data rate 9600
        write(d, ifsd, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);                           // dwMaxIFSD, synch, mechanical
        write(d, 0xBA, 0x00, 0x01, 0x00);                                           // dwFeatures: 0x80 automatic PPS, TPDU level
        write(d, 0x0F, 0x01, 0, 0, 0xFF, 0xFF, 0, 0, 0, 1);                        // 271-byte messages, slot busy 1
        write(d, 7, 5, 0x82, 2, 64, 0, 0);                                           // bulk IN 0x82
        write(d, 7, 5, 0x02, 2, 64, 0, 0);                                           // bulk OUT 0x02
        return d.toByteArray();
    }

    private static void write(ByteArrayOutputStream d, int... v) {
        for (int x : v) d.write(x);
    }

    /** USB string descriptor for index (0: language list), or null for an unknown index. */
    public byte[] stringDescriptor(int index) {
        String s = index == 1 ? manufacturer : index == 2 ? product : index == 3 ? serial : null;
        if (index == 0) return new byte[]{4, 3, 0x09, 0x04};
        if (s == null) return null;
        byte[] r = new byte[2 + 2 * s.length()];
        r[0] = (byte) r.length;
        r[1] = 3;
        for (int i = 0; i < s.length(); i++) {
            r[2 + 2 * i] = (byte) s.charAt(i);
            r[3 + 2 * i] = (byte) (s.charAt(i) >> 8);
        }
        return r;
    }
}
