/*
 * Picks a card protocol from the parsed ATR: frame type 1 gets a T1Protocol whose IFSC is the
 * parsed maximum length, and any other type uses the transceiver through TransceiverAdapter.
 */
package valrebex;

import android.util.Log;

public class ProtocolFactory {
    public static CardProtocol createProtocol(SlotTable slotTable, Transceiver transceiver) {
        int tProtocol = AtrParser.getProtocol(slotTable);
        Log.d("ProtocolFactory", "Creating protocol for T=" + tProtocol);
        if (tProtocol == 1) {
            T1Protocol protocol = new T1Protocol(transceiver);
            protocol.setIfsc(AtrParser.getIfsc(slotTable));
            return protocol;
        }
        return new TransceiverAdapter(transceiver);
    }
}
