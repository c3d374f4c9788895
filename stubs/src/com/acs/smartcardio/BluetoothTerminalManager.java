/*
 * Stand-in for the ACS Bluetooth smart-card SDK's BluetoothTerminalManager, which is not served
 * here: Bluetooth card terminals simulated in memory as javax.smartcardio classes. Tests put
 * terminals in range with addTerminal (name, stand-in card or null), change the card with setCard
 * and take terminals out of range with removeTerminal. startScan reports each terminal in range
 * once per scan, posted to the main looper (run at once when there is none); disconnect ends the
 * terminal's card connection. A lost connection (disconnected, card changed, terminal out of range)
 * makes the channel's transmit throw CardException.
 */
package com.acs.smartcardio;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import standin.StandInCard;

public class BluetoothTerminalManager {
    public interface TerminalScanCallback {
        void onScan(CardTerminal terminal);
    }

    private static final Map<String, Terminal> TERMINALS = new LinkedHashMap<>();
    private static final Set<BluetoothTerminalManager> SCANNING = new HashSet<>();

    /** Puts the terminal of this name in range holding card (null: none); a name keeps its object. */
    public static synchronized CardTerminal addTerminal(String name, StandInCard card) {
        Terminal t = TERMINALS.computeIfAbsent(name, Terminal::new);
        t.inRange = true;
        t.setCard(card);
        for (BluetoothTerminalManager m : new ArrayList<>(SCANNING)) m.report(t);
        return t;
    }

    /** Inserts card into the named terminal, or removes its card when card is null. */
    public static synchronized void setCard(String name, StandInCard card) {
        Terminal t = TERMINALS.get(name);
        if (t == null) throw new IllegalArgumentException("no stand-in terminal " + name);
        t.setCard(card);
    }

    /** Takes the named terminal out of range; its connection is lost. */
    public static synchronized void removeTerminal(String name) {
        Terminal t = TERMINALS.get(name);
        if (t != null) { t.inRange = false; t.generation++; }
    }

    public static synchronized CardTerminal getTerminal(String name) { return TERMINALS.get(name); }

    /** Takes every terminal out of range, forgets them and ends every scan. */
    public static synchronized void reset() {
        for (String name : new ArrayList<>(TERMINALS.keySet())) removeTerminal(name);
        TERMINALS.clear();
        SCANNING.clear();
    }

    private TerminalScanCallback callback;
    private int scanId;
    private final Set<String> reported = new HashSet<>();

    BluetoothTerminalManager() { }

    /** Starts a new scan, ending this manager's previous one; type is not used. */
    public void startScan(int type, TerminalScanCallback cb) {
        synchronized (BluetoothTerminalManager.class) {
            callback = cb;
            scanId++;
            reported.clear();
            SCANNING.add(this);
            for (Terminal t : TERMINALS.values()) if (t.inRange) report(t);
        }
    }

    /** Ends the scan; reports not yet delivered are dropped. */
    public void stopScan() {
        synchronized (BluetoothTerminalManager.class) {
            SCANNING.remove(this);
            scanId++;
        }
    }

    /** Ends the card connection of terminal, if it is a stand-in terminal with one. */
    public void disconnect(CardTerminal terminal) {
        synchronized (BluetoothTerminalManager.class) {
            if (terminal instanceof Terminal && ((Terminal) terminal).session != null) {
                ((Terminal) terminal).session.disconnect(false);
            }
        }
    }

    private void report(Terminal t) {
        final int id = scanId;
        final TerminalScanCallback cb = callback;
        Runnable delivery = () -> {
            synchronized (BluetoothTerminalManager.class) {
                if (id != scanId || !t.inRange || !reported.add(t.name)) return;
            }
            cb.onScan(t);
        };
        if (Looper.getMainLooper() == null) delivery.run();
        else new Handler(Looper.getMainLooper()).post(delivery);
    }

    private static final class Terminal extends CardTerminal {
        final String name;
        volatile StandInCard card;
        volatile boolean inRange;
        /** Changes with every card change and loss of range, ending the connection. */
        volatile int generation;
        Connection session;

        Terminal(String name) { this.name = name; }

        void setCard(StandInCard card) { this.card = card; generation++; }

        @Override public String getName() { return name; }
        @Override public String toString() { return "Stand-in terminal " + name; }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!protocol.matches("\\*|T=0|T=1|T=CL|direct")) {
                throw new IllegalArgumentException("Unsupported protocol " + protocol);
            }
            synchronized (BluetoothTerminalManager.class) {
                if (!isCardPresent()) throw new CardNotPresentException("No card present in " + name);
                if (session != null && session.valid()) {
                    if (protocol.equals("*") || protocol.equals(session.protocol)) return session;
                    throw new CardException("Connection already established using " + session.protocol);
                }
                session = new Connection(this, protocol.equals("*") ? "T=1" : protocol);
                return session;
            }
        }

        @Override
        public boolean isCardPresent() throws CardException {
            if (!inRange) throw new CardException("Terminal " + name + " is not connected");
            return card != null;
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException { return waitFor(true, timeout); }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException { return waitFor(false, timeout); }

        /** Polls every 10 ms; timeout 0 waits for ever. */
        private boolean waitFor(boolean present, long timeout) throws CardException {
            if (timeout < 0) throw new IllegalArgumentException("timeout must not be negative");
            long end = System.currentTimeMillis() + timeout;
            while (isCardPresent() != present) {
                if (timeout != 0 && System.currentTimeMillis() >= end) return false;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CardException("interrupted", e);
                }
            }
            return true;
        }
    }

    private static final class Connection extends Card {
        final Terminal terminal;
        final StandInCard card;
        final String protocol;
        final int generation;
        final ATR atr;
        final CardChannel basic = new Channel(this);
        volatile boolean disconnected;

        Connection(Terminal terminal, String protocol) {
            this.terminal = terminal;
            this.card = terminal.card;
            this.protocol = protocol;
            this.generation = terminal.generation;
            this.atr = new ATR(card.atr());
        }

        boolean valid() { return !disconnected && terminal.inRange && terminal.generation == generation; }

        void check() throws CardException {
            if (disconnected) throw new CardException("Card has been disconnected");
            if (!valid()) throw new CardException("Card was removed or the terminal went out of range");
        }

        @Override public ATR getATR() { return atr; }
        @Override public String getProtocol() { return protocol; }
        @Override public CardChannel getBasicChannel() { return basic; }
        @Override public void beginExclusive() throws CardException { check(); }
        @Override public void endExclusive() throws CardException { check(); }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            check();
            throw new CardException("Logical channels are not supported");
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            check();
            throw new CardException("Control commands are not supported");
        }

        /** Ends this connection; calling it again does nothing. */
        @Override
        public void disconnect(boolean reset) {
            synchronized (BluetoothTerminalManager.class) {
                disconnected = true;
                if (terminal.session == this) terminal.session = null;
            }
        }
    }

    private static final class Channel extends CardChannel {
        final Connection connection;

        Channel(Connection connection) { this.connection = connection; }

        @Override public Card getCard() { return connection; }
        @Override public int getChannelNumber() { return 0; }
        @Override public void close() { throw new IllegalStateException("Cannot close basic channel"); }

        /** Hands the APDU to the stand-in card unchanged (no automatic GET RESPONSE). */
        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            connection.check();
            byte[] response = connection.card.transmit(command.getBytes());
            if (response == null || response.length < 2) throw new CardException("No response from the card");
            return new ResponseAPDU(response);
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] apdu = new byte[command.remaining()];
            command.get(apdu);
            byte[] r = transmit(new CommandAPDU(apdu)).getBytes();
            response.put(r);
            return r.length;
        }
    }
}
