/*
 * Contract for sending a command buffer and receiving the reply, with its length returned through
 * an array.
 */
package valrebex;

public interface Transceiver {
    int transceive(byte[] command, int commandLength, byte[] response, int[] responseLength);
}
