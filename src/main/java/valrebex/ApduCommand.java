/*
 * A command APDU built from its header, optional data and optional Le. getData returns the
 * encoded command: CLA INS P1 P2, then Lc and the data when there is data, then Le when one was
 * given (Le 0 means 256 and is written 00).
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
        this(data, le, cla, ins, p1, p2);
    }

    /**
     * Case 2: header and Le only; e.g. (0, 0xB2, 1, 0x0C, 0) gives 00 B2 01 0C 00.
     */
    public ApduCommand(int cla, int ins, int p1, int p2, int le) {
        this(null, le, cla, ins, p1, p2);
    }

    // le is -1 for a command without Le; the order differs from the public constructors so the
    // signatures stay apart.
    private ApduCommand(byte[] data, int le, int cla, int ins, int p1, int p2) {
        this.cla = cla & 0xFF;
        this.ins = ins & 0xFF;
        this.p1 = p1 & 0xFF;
        this.p2 = p2 & 0xFF;
        this.body = data == null ? new byte[0] : data.clone();
        this.le = le;
        this.encoded = encode();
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
        byte[] out = new byte[4 + (lc > 0 ? 1 + lc : 0) + (le >= 0 ? 1 : 0)];
        out[0] = (byte) cla;
        out[1] = (byte) ins;
        out[2] = (byte) p1;
        out[3] = (byte) p2;
        if (lc > 0) {
            out[4] = (byte) lc;
            System.arraycopy(body, 0, out, 5, lc);
        }
        if (le >= 0) {
            // 256 (or 0) is written as 00.
            out[out.length - 1] = (byte) le;
        }
        return out;
    }
}
