package valrebex;

public class AtrParser {
    public static final int[] clockRateTable = new int[]{372, 372, 558, 744, 1116, 1488, 1860, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1};
    public static final int[] bitRateTable = new int[]{-1, 1, 2, 4, 8, 16, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1};
    public static final byte[] bitCountTable = new byte[]{0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};

    public AtrParser() {
    }

    public static int parse(byte[] atr, int length, SlotTable table) {
        if (atr != null && length > 0) {
            byte[] copy = new byte[length];
            System.arraycopy(atr, 0, copy, 0, length);
            table.data = new byte[length];
            System.arraycopy(atr, 0, table.data, 0, length);
            table.count = length;
            table.flags = copy[0];
            byte format = copy[1];
            table.status = format;
            table.index = format & 15;
            byte indicator = (byte)(format >> 4);
            int pos = 1;
            int level = 0;

            // Each level holds up to four interface bytes; the fourth one announces the next level
            for(; pos < length; ++level) {
                if (pos + bitCountTable[indicator & 15] >= length) {
                    return -1;
                }

                if ((indicator & 1) != 0) {
                    ++pos;
                    table.slots[level][0].value = copy[pos];
                    table.slots[level][0].enabled = true;
                } else {
                    table.slots[level][0].enabled = false;
                }

                if ((indicator & 2) != 0) {
                    ++pos;
                    table.slots[level][1].value = copy[pos];
                    table.slots[level][1].enabled = true;
                } else {
                    table.slots[level][1].enabled = false;
                }

                if ((indicator & 4) != 0) {
                    ++pos;
                    table.slots[level][2].value = copy[pos];
                    table.slots[level][2].enabled = true;
                } else {
                    table.slots[level][2].enabled = false;
                }

                if ((indicator & 8) == 0) {
                    table.slots[level][3].enabled = false;
                    break;
                }

                ++pos;
                table.slots[level][3].value = copy[pos];
                indicator = (byte)(table.slots[level][3].value >> 4);
                table.slots[level][3].enabled = true;
            }

            if (table.slots[0][3].enabled) {
                table.length = table.slots[0][3].value & 15;
            } else {
                table.length = 0;
            }

            if (table.length == 1 && level >= 2 && table.slots[2][0].enabled) {
                table.position = table.slots[2][0].value & 255;
            } else {
                table.position = 32;
            }

            int headerStart = pos + 1;
            System.arraycopy(copy, headerStart, table.header, 0, table.index);
            int restStart = headerStart + table.index;
            if (restStart < length) {
                table.rawBytes = new byte[length - restStart];
                System.arraycopy(copy, restStart, table.rawBytes, 0, table.rawBytes.length);
            } else {
                table.rawBytes = null;
            }

            return 0;
        } else {
            return -1;
        }
    }

    public static int getFrameType(SlotTable table) {
        return table.length;
    }

    public static int getMaxLength(SlotTable table) {
        return table.position;
    }

    public static byte[] buildAtr(SlotTable table) {
        int type = getFrameType(table);
        if (type == 1) {
            byte[] result = new byte[]{17, 16, 0, 77, 0, -2, 0};
            if (table.slots[0][0].enabled) {
                result[0] = mergeByte(result[0], table.slots[0][0].value);
            }

            if (table.slots[2][0].enabled) {
                result[5] = table.slots[2][0].value;
            }

            if (table.slots[2][1].enabled) {
                result[3] = table.slots[2][1].value;
            }

            return result;
        } else if (type == 0) {
            byte[] result = new byte[]{17, 0, 0, 10, 0};
            if (table.slots[0][0].enabled) {
                result[0] = mergeByte(result[0], table.slots[0][0].value);
            }

            return result;
        } else {
            return null;
        }
    }

    public static byte mergeByte(byte base, byte value) {
        return value;
    }

    public static boolean hasHistoryBytes(SlotTable table) {
        if (table != null && table.slots != null) {
            boolean hasSecondLevelFirst = table.slots.length > 1 && table.slots[1].length > 1 && table.slots[1][0].enabled;
            if (hasSecondLevelFirst) {
                return false;
            } else {
                int fourthCount = 0;

                for(int row = 0; row < table.slots.length; ++row) {
                    if (table.slots[row].length > 3 && table.slots[row][3].enabled) {
                        ++fourthCount;
                    }
                }

                if (fourthCount >= 2) {
                    return true;
                } else if (table.slots[0].length > 0 && table.slots[0][0].enabled && (table.slots[0][0].value & 255 & 15) != 1) {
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
