/*
 * Parses a smart card answer-to-reset (ATR) into a SlotTable and derives reader settings from it.
 * parse must run first. It stores a raw copy, the per-level interface byte slots (each a value
 * plus a present flag), the protocol, the ifsc value, the historical bytes and any trailing bytes.
 * getProtocol, getIfsc, buildProtocolData and needsPps only read those fields afterwards.
 */
package valrebex;

public class AtrParser {
    public static final int[] clockRateTable = new int[]{372, 372, 558, 744, 1116, 1488, 1860, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1};
    public static final int[] bitRateTable = new int[]{-1, 1, 2, 4, 8, 16, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1};
    /**
     * Holds the number of set bits in each 4-bit index; for example, index 11 (binary 1011) gives
     * 3. parse uses it to count the interface bytes an indicator nibble announces.
     */
    public static final byte[] bitCountTable = new byte[]{0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};

    public AtrParser() {
    }

    /**
     * Returns -1 when atr is null, length is not positive, or a level announces bytes past the
     * end, and 0 otherwise. Example: format byte 0x95 gives 5 historical bytes and nibble 9, so
     * level 0 holds slots 0 and 3. If slot 3 is 0x81, protocol is 1 and nibble 8 makes level 1
     * hold only slot 3. If that is 0x31, level 2 holds slots 0 and 1 and stops, and ifsc is taken
     * from its slot 0.
     */
    public static int parse(byte[] atr, int length, SlotTable table) {
        if (atr != null && length > 0) {
            byte[] copy = new byte[length];
            System.arraycopy(atr, 0, copy, 0, length);
            table.data = new byte[length];
            System.arraycopy(atr, 0, table.data, 0, length);
            table.count = length;
            table.ts = copy[0];
            byte format = copy[1];
            table.t0 = format;
            table.historicalCount = format & 15;
            // The shift may sign-extend, but every later test looks only at the low four bits.
            byte indicator = (byte)(format >> 4);
            int pos = 1;
            int level = 0;

            // Each level holds up to four interface bytes; the fourth one announces the next level
            for(; pos < length; ++level) {
                // pos still points at the previous byte, so pos plus the announced count is the
                // index of this level's last byte, which must be below length.
                if (pos + bitCountTable[indicator & 15] >= length) {
                    return -1;
                }

                if ((indicator & 1) != 0) {
                    ++pos;
                    table.slots[level][0].value = copy[pos];
                    table.slots[level][0].present = true;
                } else {
                    table.slots[level][0].present = false;
                }

                if ((indicator & 2) != 0) {
                    ++pos;
                    table.slots[level][1].value = copy[pos];
                    table.slots[level][1].present = true;
                } else {
                    table.slots[level][1].present = false;
                }

                if ((indicator & 4) != 0) {
                    ++pos;
                    table.slots[level][2].value = copy[pos];
                    table.slots[level][2].present = true;
                } else {
                    table.slots[level][2].present = false;
                }

                // Breaking here skips the loop increment, so level ends as the index of the last
                // level read.
                if ((indicator & 8) == 0) {
                    table.slots[level][3].present = false;
                    break;
                }

                ++pos;
                table.slots[level][3].value = copy[pos];
                // The high nibble of slot 3 becomes the indicator for the next level.
                indicator = (byte)(table.slots[level][3].value >> 4);
                table.slots[level][3].present = true;
            }

            if (table.slots[0][3].present) {
                table.protocol = table.slots[0][3].value & 15;
            } else {
                table.protocol = 0;
            }

            if (table.protocol == 1 && level >= 2 && table.slots[2][0].present) {
                table.ifsc = table.slots[2][0].value & 255;
            } else {
                // 32 applies whenever protocol is not 1 or level 2 slot 0 was never read.
                table.ifsc = 32;
            }

            // Historical bytes begin right after the last interface byte; anything after them is
            // kept in trailingBytes, or trailingBytes is null.
            int historicalStart = pos + 1;
            System.arraycopy(copy, historicalStart, table.historicalBytes, 0, table.historicalCount);
            int restStart = historicalStart + table.historicalCount;
            if (restStart < length) {
                table.trailingBytes = new byte[length - restStart];
                System.arraycopy(copy, restStart, table.trailingBytes, 0, table.trailingBytes.length);
            } else {
                table.trailingBytes = null;
            }

            return 0;
        } else {
            return -1;
        }
    }

    public static int getProtocol(SlotTable table) {
        return table.protocol;
    }

    public static int getIfsc(SlotTable table) {
        return table.ifsc;
    }

    /**
     * Starts from fixed arrays, 7 bytes for protocol 1 and 5 for protocol 0, and overwrites only
     * the positions whose source slots are present. Any other protocol gives null.
     */
    public static byte[] buildProtocolData(SlotTable table) {
        int type = getProtocol(table);
        if (type == 1) {
            byte[] result = new byte[]{17, 16, 0, 77, 0, -2, 0};
            if (table.slots[0][0].present) {
                result[0] = mergeByte(result[0], table.slots[0][0].value);
            }

            if (table.slots[2][0].present) {
                result[5] = table.slots[2][0].value;
            }

            if (table.slots[2][1].present) {
                result[3] = table.slots[2][1].value;
            }

            return result;
        } else if (type == 0) {
            byte[] result = new byte[]{17, 0, 0, 10, 0};
            if (table.slots[0][0].present) {
                result[0] = mergeByte(result[0], table.slots[0][0].value);
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns value unchanged; base has no effect on the result.
     */
    public static byte mergeByte(byte base, byte value) {
        return value;
    }

    /**
     * Returns false for a null table or slots, or when level 1 slot 0 is present. Otherwise it
     * returns true if two or more levels have slot 3 present, or if level 0 slot 0 has a low
     * nibble other than 1. Example: 0x11 alone gives false; 0x13 gives true.
     */
    public static boolean needsPps(SlotTable table) {
        if (table != null && table.slots != null) {
            boolean hasTa2 = table.slots.length > 1 && table.slots[1].length > 1 && table.slots[1][0].present;
            if (hasTa2) {
                return false;
            } else {
                int tdCount = 0;

                for(int row = 0; row < table.slots.length; ++row) {
                    if (table.slots[row].length > 3 && table.slots[row][3].present) {
                        ++tdCount;
                    }
                }

                if (tdCount >= 2) {
                    return true;
                } else if (table.slots[0].length > 0 && table.slots[0][0].present && (table.slots[0][0].value & 255 & 15) != 1) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }
}
