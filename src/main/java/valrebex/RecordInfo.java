/*
 * Reads the CCID class descriptor out of a device's raw USB descriptors. It walks the descriptor
 * list to the n-th functional descriptor (type 0x21) that follows an interface of class 0x0B
 * (smart card) and keeps its dwFeatures; getAutoPps reports whether the reader makes the PPS
 * exchange by itself.
 */
package valrebex;

public class RecordInfo {
    private static final int DESCRIPTOR_INTERFACE = 0x04;
    private static final int DESCRIPTOR_CCID = 0x21;
    private static final int CLASS_SMART_CARD = 0x0B;
    /** Offset of dwFeatures inside the CCID class descriptor. */
    private static final int FEATURES_OFFSET = 40;
    /** dwFeatures bit: automatic PPS made by the CCID according to the active parameters. */
    private static final int FEATURE_AUTO_PPS = 0x00000080;

    private final int features;

    /**
     * Looks for the CCID descriptor number interfaceIndex (0 for the first); when there is none,
     * or the descriptors are null or cut short, the features read as 0.
     */
    public RecordInfo(byte[] rawDescriptors, int interfaceIndex) {
        features = findFeatures(rawDescriptors, interfaceIndex);
    }

    /**
     * 1 when the reader negotiates PPS automatically, otherwise 0.
     */
    public int getAutoPps() {
        return (features & FEATURE_AUTO_PPS) != 0 ? 1 : 0;
    }

    private static int findFeatures(byte[] raw, int wanted) {
        if (raw == null) {
            return 0;
        }
        int pos = 0;
        int found = 0;
        boolean inSmartCardInterface = false;
        while (pos + 1 < raw.length) {
            int length = raw[pos] & 0xFF;
            // A zero length or a descriptor running past the end ends the walk.
            if (length < 2 || pos + length > raw.length) {
                break;
            }
            int type = raw[pos + 1] & 0xFF;
            if (type == DESCRIPTOR_INTERFACE) {
                // bInterfaceClass is byte 5 of an interface descriptor.
                inSmartCardInterface = length > 5 && (raw[pos + 5] & 0xFF) == CLASS_SMART_CARD;
            } else if (type == DESCRIPTOR_CCID && inSmartCardInterface) {
                inSmartCardInterface = false;
                if (length >= FEATURES_OFFSET + 4) {
                    if (found == wanted) {
                        return AsciiUtil.readLength(raw, pos + FEATURES_OFFSET);
                    }
                    found++;
                }
            }
            pos += length;
        }
        return 0;
    }
}
