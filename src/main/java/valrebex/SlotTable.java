/*
 * Holds one parsed ATR as AtrParser.parse fills it: the raw bytes, TS and T0, the interface bytes
 * of every level (TAi, TBi, TCi and TDi as slots 0 to 3 of row i-1), the protocol and IFSC picked
 * from them, the historical bytes and whatever follows them.
 */
package valrebex;

public class SlotTable {
    /**
     * Number of interface-byte levels; an ATR has at most 33 bytes and every level takes at least
     * its TD byte, so 32 rows cover any ATR.
     */
    public static final int LEVELS = 32;
    /** Interface bytes per level: TA, TB, TC and TD. */
    public static final int SLOTS_PER_LEVEL = 4;
    /** Historical bytes are limited to 15 by the low nibble of T0. */
    public static final int MAX_HISTORICAL = 15;

    /**
     * One interface byte and whether the ATR carried it.
     */
    public static class Slot {
        public byte value;
        public boolean present;
    }

    /** Copy of the whole ATR. */
    public byte[] data = new byte[0];
    /** Number of ATR bytes. */
    public int count;
    /** TS, the initial character. */
    public byte ts;
    /** T0, the format character. */
    public byte t0;
    /** Number of historical bytes, the low nibble of T0. */
    public int historicalCount;
    /** Interface bytes by level; every Slot exists from construction on. */
    public final Slot[][] slots;
    /** Protocol type from TD1 (0 for T=0, 1 for T=1). */
    public int protocol;
    /** IFSC, from TA3 for T=1 cards, 32 otherwise. */
    public int ifsc = 32;
    /** Historical bytes; the first historicalCount entries are valid. */
    public byte[] historicalBytes = new byte[MAX_HISTORICAL];
    /** Bytes after the historical bytes (normally TCK), or null when there are none. */
    public byte[] trailingBytes;

    public SlotTable() {
        slots = new Slot[LEVELS][SLOTS_PER_LEVEL];
        for (int level = 0; level < LEVELS; level++) {
            for (int i = 0; i < SLOTS_PER_LEVEL; i++) {
                slots[level][i] = new Slot();
            }
        }
    }
}
