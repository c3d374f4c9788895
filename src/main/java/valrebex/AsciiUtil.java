/*
 * Small byte helpers for the CCID code: a global logging switch, the little-endian 32-bit
 * dwLength field of CCID headers, and hex dumps with a space after each byte.
 */
package valrebex;

public class AsciiUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Logging switch; CcidCardReader turns it off before power-on and back on after a good one. */
    public static volatile boolean logging = false;

    public static void setLogging(boolean enabled) {
        logging = enabled;
    }

    /**
     * Stores len as four little-endian bytes at buf[off..off+3]; e.g. 261 gives 05 01 00 00.
     */
    public static void writeLength(int len, byte[] buf, int off) {
        buf[off] = (byte) len;
        buf[off + 1] = (byte) (len >>> 8);
        buf[off + 2] = (byte) (len >>> 16);
        buf[off + 3] = (byte) (len >>> 24);
    }

    /**
     * Reads four little-endian bytes at buf[off..off+3]; the reverse of writeLength.
     */
    public static int readLength(byte[] buf, int off) {
        return (buf[off] & 0xFF)
                | (buf[off + 1] & 0xFF) << 8
                | (buf[off + 2] & 0xFF) << 16
                | (buf[off + 3] & 0xFF) << 24;
    }

    /**
     * Writes the first len bytes as two uppercase hex digits and a space each; bytes 0x3B 0x8F
     * give "3B 8F ". Null data gives "", and len is limited to the array length.
     */
    public static String bytesToHex(byte[] data, int len) {
        if (data == null || len <= 0) {
            return "";
        }
        int n = Math.min(len, data.length);
        StringBuilder sb = new StringBuilder(n * 3);
        for (int i = 0; i < n; i++) {
            int b = data[i] & 0xFF;
            sb.append(HEX[b >>> 4]).append(HEX[b & 0x0F]).append(' ');
        }
        return sb.toString();
    }
}
