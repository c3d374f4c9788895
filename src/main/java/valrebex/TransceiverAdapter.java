/*
 * The T=0 protocol: the reader handles the character-level exchange itself, so both transceive
 * and transmit pass the APDU straight through to the transceiver.
 */
package valrebex;

public class TransceiverAdapter implements CardProtocol {
    private final Transceiver transceiver;

    public TransceiverAdapter(Transceiver transceiver) {
        this.transceiver = transceiver;
    }

    @Override
    public int transceive(byte[] command, int commandLength, byte[] response, int[] responseLength) {
        return transceiver.transceive(command, commandLength, response, responseLength);
    }

    @Override
    public int transmit(byte[] command, int commandLength, byte[] response, int[] responseLength) {
        return transceiver.transceive(command, commandLength, response, responseLength);
    }

    @Override
    public int getType() {
        return 0;
    }
}
