/*
 * Payment application AIDs with their card brands. Each AID in the first column has a filler
 * character after every hex digit, so the AID is the characters at even positions; e.g.
 * "A-0-0-..." reads as "A00...". lookupBrand maps an AID's first ten hex digits (its RID) to the
 * brand name.
 */
package valrebex;

public class CardBinTable {
    private static final String[][] ENTRIES = {
            {"A-0-0-0-0-0-0-0-0-3-1-0-1-0-", "VISA"},
            {"A-0-0-0-0-0-0-0-0-4-1-0-1-0-", "MASTERCARD"},
            {"A-0-0-0-0-0-0-0-2-5-0-1-", "AMEX"},
            {"A-0-0-0-0-0-0-0-6-5-1-0-1-0-", "JCB"},
            {"A-0-0-0-0-0-0-3-3-3-0-1-0-1-0-1-", "UNIONPAY"},
            {"A-0-0-0-0-0-0-1-5-2-3-0-1-0-", "DISCOVER"},
            {"A-0-0-0-0-0-0-6-7-7-1-0-1-0-", "TPN"},
    };

    /** Length of a RID in hex digits. */
    private static final int RID_LENGTH = 10;

    /**
     * Returns a copy of the table: entry[0] is the AID with filler characters, entry[1] the brand.
     */
    public String[][] getEntries() {
        String[][] copy = new String[ENTRIES.length][];
        for (int i = 0; i < ENTRIES.length; i++) {
            copy[i] = ENTRIES[i].clone();
        }
        return copy;
    }

    /**
     * Returns the brand whose RID equals the first ten hex digits of aidPrefix (case ignored), or
     * "" when the prefix is null, shorter than a RID or unknown; e.g. "A000000003" gives "VISA".
     */
    public String lookupBrand(String aidPrefix) {
        if (aidPrefix == null || aidPrefix.length() < RID_LENGTH) {
            return "";
        }
        String rid = aidPrefix.substring(0, RID_LENGTH);
        for (String[] entry : ENTRIES) {
            if (decodeAid(entry[0]).substring(0, RID_LENGTH).equalsIgnoreCase(rid)) {
                return entry[1];
            }
        }
        return "";
    }

    // Keeps the characters at even positions, dropping the fillers.
    private static String decodeAid(String stored) {
        StringBuilder sb = new StringBuilder(stored.length() / 2 + 1);
        for (int i = 0; i < stored.length(); i += 2) {
            sb.append(stored.charAt(i));
        }
        return sb.toString();
    }
}
