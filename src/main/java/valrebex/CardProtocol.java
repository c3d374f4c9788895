/*
 * A card transmission protocol on top of a Transceiver: transceive exchanges an APDU using the
 * protocol's framing, transmit hands the bytes to the transport unchanged, and getType names the
 * protocol (0 for T=0, 1 for T=1).
 */
package valrebex;

public interface CardProtocol extends Transceiver {
    int transmit(byte[] command, int commandLength, byte[] response, int[] responseLength);

    int getType();
}
