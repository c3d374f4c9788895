/*
 * A command APDU built from its header, optional data and optional Le. getData returns the
 * encoded command: CLA INS P1 P2, then Lc and the data when there is data, then Le when one was
 * given. Short lengths are used whenever they fit (Le 0 means 256 and is written 00); otherwise
 * the extended form with a 00 marker and two-byte lengths is used.
 */
package valrebex;

public class ApduCommand {
    public final int cla;
    public final int ins;
    private final int p1;
    private final int p2;
    private final byte[] body;
    /** Expected response length, or -1 when the command carries no Le. */
    private final int le;
    private final byte[] encoded;

    /**
     * Case 3: header and data, no Le. E.g. (0, 0xA4, 4, 0, {A0 00}) gives 00 A4 04 00 02 A0 00.
     */
    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data) {
        this(data, -1, cla, ins, p1, p2);
    }

    /**
     * Case 4: header, data and Le; le 0 asks for up to 256 bytes and is written as 00.
     */
    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, int le) {
        this(data, checkLe(le), cla, ins, p1, p2);
    }

    /**
     * Case 2: header and Le only; e.g. (0, 0xB2, 1, 0x0C, 0) gives 00 B2 01 0C 00.
     */
    public ApduCommand(int cla, int ins, int p1, int p2, int le) {
        this(null, checkLe(le), cla, ins, p1, p2);
    }

    // le is -1 for a command without Le; the order differs from the public constructors so the
    // signatures stay apart.
    private ApduCommand(byte[] data, int le, int cla, int ins, int p1, int p2) {
        this.cla = cla & 0xFF;
        this.ins = ins & 0xFF;
        this.p1 = p1 & 0xFF;
        this.p2 = p2 & 0xFF;
        this.body = data == null ? new byte[0] : data.clone();
        if (body.length > 65535) {
            throw new IllegalArgumentException("APDU data too long: " + body.length);
        }
        this.le = le;
        this.encoded = encode();
    }

    private static int checkLe(int le) {
        if (le < 0 || le > 65536) {
            throw new IllegalArgumentException("Le out of range: " + le);
        }
        return le;
    }

    public int getP1() {
        return p1;
    }

    public int getP2() {
        return p2;
    }

    /**
     * Number of data bytes, 0 when the command has none.
     */
    public int getLc() {
        return body.length;
    }

    /**
     * Returns a copy of the whole encoded command APDU.
     */
    public byte[] getData() {
        return encoded.clone();
    }

    private byte[] encode() {
        int lc = body.length;
        boolean hasLe = le >= 0;
        boolean extended = lc > 255 || le > 256;
        int size = 4;
        if (lc > 0) {
            size += (extended ? 3 : 1) + lc;
        }
        if (hasLe) {
            // Extended Le takes two bytes, plus the 00 marker when no Lc field precedes it.
            size += extended ? (lc > 0 ? 2 : 3) : 1;
        }
        byte[] out = new byte[size];
        out[0] = (byte) cla;
        out[1] = (byte) ins;
        out[2] = (byte) p1;
        out[3] = (byte) p2;
        int pos = 4;
        if (lc > 0) {
            if (extended) {
                out[pos++] = 0;
                out[pos++] = (byte) (lc >> 8);
            }
            out[pos++] = (byte) lc;
            System.arraycopy(body, 0, out, pos, lc);
            pos += lc;
        }
        if (hasLe) {
            if (extended) {
                if (lc == 0) {
                    out[pos++] = 0;
                }
                // Le 0 still means 256 (01 00); 65536 is written 00 00.
                int value = le == 0 ? 256 : le;
                out[pos++] = (byte) (value >> 8);
                out[pos] = (byte) value;
            } else {
                // 256 (or 0) is written as 00.
                out[pos] = (byte) le;
            }
        }
        return out;
    }
}
