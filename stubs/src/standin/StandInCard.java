/*
 * Stand-in (not a real card): what every stand-in smart card offers to the stand-in readers in stubs/.
 * A reader powers it on for its ATR and passes it command APDUs; the card answers with data and SW1 SW2.
 */
package standin;

public interface StandInCard {
    /** The card's answer to reset. */
    byte[] atr();

    /** Handles one command APDU and returns the response APDU (data, then SW1 SW2). */
    byte[] transmit(byte[] apdu);
}
