/*
 * Splits a raw card reply into data and the trailing status bytes: the last two bytes are SW1 and
 * SW2, and everything before them is data. Replies shorter than two bytes leave status 0 and empty
 * data.
 */
package valrebex;

public class ResponseApdu {
    public int sw1 = 0;
    public int sw2 = 0;
    public byte[] data = new byte[0];

    public ResponseApdu(byte[] buffer, int responseLength) {
        if (responseLength < 2) {
            return;
        }

        if (responseLength > 2) {
            int dataLen = responseLength - 2;
            data = new byte[dataLen];
            System.arraycopy(buffer, 0, data, 0, dataLen);
        }

        sw1 = buffer[responseLength - 2] & 0xFF;
        sw2 = buffer[responseLength - 1] & 0xFF;
    }

    public int getSw2() {
        return sw2;
    }

    /**
     * Example: SW1 0x90 and SW2 0x00 give 0x9000.
     */
    public int getStatusWord() {
        return (sw1 << 8) | sw2;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return getStatusWord();
    }
}
