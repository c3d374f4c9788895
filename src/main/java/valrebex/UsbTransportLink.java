/*
 * Lets a card protocol reach a CcidCardReader: every transceive goes out as one CCID XfrBlock
 * (mode 1 of CcidCardReader.transceive) and comes back as the reply's payload.
 */
package valrebex;

public class UsbTransportLink implements Transceiver {
    private final CcidCardReader reader;

    public UsbTransportLink(CcidCardReader reader) {
        this.reader = reader;
    }

    @Override
    public int transceive(byte[] command, int commandLength, byte[] response, int[] responseLength) {
        // The reader writes both responseLength[0] and responseLength[1], so a one-slot array
        // goes through a two-slot copy.
        if (responseLength.length >= 2) {
            return reader.transceive(command, commandLength, response, responseLength, 1);
        }
        int[] lengths = new int[]{responseLength[0], 0};
        int r = reader.transceive(command, commandLength, response, lengths, 1);
        responseLength[0] = lengths[0];
        return r;
    }
}
