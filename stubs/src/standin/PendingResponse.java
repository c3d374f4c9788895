/*
 * Stand-in (not a real card component): the T=0 style "61 xx then GET RESPONSE" mechanism shared by
 * the stand-in cards, plus the few APDU helpers both of them use.
 */
package standin;

import java.util.Arrays;

final class PendingResponse {
    private byte[] pending;

    /** Keeps data for a following GET RESPONSE and answers 61 xx; empty data answers 90 00. */
    byte[] announce(byte[] data) {
        if (data.length == 0) {
            pending = null;
            return status(null, 0x9000);
        }
        pending = data;
        return status(null, 0x6100 | Math.min(data.length, 256) & 0xFF);
    }

    /** Drops data no GET RESPONSE came for (any other command does that). */
    void clear() {
        pending = null;
    }

    static boolean isGetResponse(byte[] apdu) {
        return apdu.length >= 4 && (apdu[1] & 0xFF) == 0xC0;
    }

    /** Answers GET RESPONSE: Le bytes (0 = all, up to 256), then 61 rest or 90 00; 6C xx if Le is too long. */
    byte[] getResponse(byte[] apdu) {
        if (pending == null) return status(null, 0x6985);
        int le = apdu.length >= 5 ? apdu[4] & 0xFF : 0;
        int n = le == 0 ? Math.min(pending.length, 256) : le;
        if (n > pending.length) return status(null, 0x6C00 | pending.length);
        byte[] out = Arrays.copyOf(pending, n);
        pending = n < pending.length ? Arrays.copyOfRange(pending, n, pending.length) : null;
        return status(out, pending == null ? 0x9000 : 0x6100 | Math.min(pending.length, 256) & 0xFF);
    }

    /** data (may be null) followed by SW1 SW2. */
    static byte[] status(byte[] data, int sw) {
        int n = data == null ? 0 : data.length;
        byte[] out = data == null ? new byte[2] : Arrays.copyOf(data, n + 2);
        out[n] = (byte) (sw >> 8);
        out[n + 1] = (byte) sw;
        return out;
    }

    /** The Lc data of a command APDU, or null when the APDU has no (complete) body. */
    static byte[] body(byte[] apdu) {
        if (apdu.length < 6) return null;
        int lc = apdu[4] & 0xFF;
        return apdu.length < 5 + lc ? null : Arrays.copyOfRange(apdu, 5, 5 + lc);
    }
}
