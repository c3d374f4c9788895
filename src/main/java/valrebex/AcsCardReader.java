/*
 * A card reader that is an ACS Bluetooth terminal, used through javax.smartcardio: connect keeps the
 * terminal, powerOn connects to its card and the APDUs are the same as UsbCardReader's, whose card
 * logic it inherits, sent over the card's basic channel.
 */
package valrebex;

import com.acs.smartcardio.BluetoothTerminalManager;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.CommandAPDU;

public class AcsCardReader extends UsbCardReader {
    public CardTerminal terminal;
    public BluetoothTerminalManager manager;
    /**
     * The card connection made by powerOn, null while the card is powered off.
     */
    public Card card;
    public CardChannel channel;

    public CardTerminal getCardTerminal() {
        return terminal;
    }

    public boolean connect(CardTerminal cardTerminal, BluetoothTerminalManager btManager) {
        terminal = cardTerminal;
        manager = btManager;
        return cardTerminal != null;
    }

    public void release() {
        disconnect();
    }

    /**
     * Nothing is left to free once release has ended the card connection.
     */
    public void noop() {
    }

    public String getDeviceSerial(ReaderDevice2 readerDevice) {
        return terminal.getName();
    }

    @Override
    public ResponseApdu sendApdu(ApduCommand cmd) throws Exception {
        ResponseAPDU response = channel.transmit(new CommandAPDU(cmd.getData()));
        byte[] bytes = response.getBytes();
        return new ResponseApdu(bytes, bytes.length);
    }

    @Override
    public ReaderDevice.DeviceType getType() {
        return ReaderDevice.DeviceType.ACS_DEVICE;
    }

    /**
     * The terminal's name identifies the reader, as the serial text does for the other readers.
     */
    @Override
    public String readField(ReaderDevice2 readerDevice) {
        return terminal.getName();
    }

    @Override
    public String readFieldRaw(ReaderDevice2 readerDevice) {
        return "";
    }

    /**
     * CCID slot codes as CcidCardReader.getSlotStatus gives them: 1 card present, 3 absent.
     */
    @Override
    public int getStatus() {
        try {
            return terminal.isCardPresent() ? 1 : 3;
        } catch (CardException ex) {
            return 612;
        }
    }

    @Override
    public int powerOn() {
        try {
            card = terminal.connect("*");
            channel = card.getBasicChannel();
            return 0;
        } catch (CardException ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int readAtr(String[] atrHex) {
        byte[] atr = card.getATR().getBytes();
        atrHex[0] = AsciiUtil.bytesToHex(atr, atr.length);
        SlotTable table = new SlotTable();
        AtrParser.parse(atr, atr.length, table);
        return table.protocol;
    }

    @Override
    public boolean isConnected() {
        return card != null;
    }

    @Override
    public void disconnect() {
        try {
            if (card != null) {
                card.disconnect(false);
            }
        } catch (CardException ex) {
            ex.printStackTrace();
        }
        card = null;
        channel = null;
    }
}
