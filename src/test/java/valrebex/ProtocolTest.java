/*
 * Plain JUnit tests of the protocol helpers: T1Protocol exchanging blocks with Peer, ApduCommand
 * encodings, AtrParser on a short ATR, the padding of address parts in
 * ThaiIdCardReader.readPersonalInfo, and PropertyExpander. Peer plays the card side of T=1 with
 * frames laid out as NAD, PCB, LEN, the information bytes and an LRC. It echoes each APDU it
 * receives back with 90 00 appended, sent in chunks of four bytes.
 */
package valrebex;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ThaiIdCard;

import static org.junit.Assert.*;

public class ProtocolTest {
    /**
     * I-blocks (PCB bit 0x80 clear) have their data collected in apdu; a chained one is
     * acknowledged with an R-block, and the last one builds resp. An R-block whose low nibble is 0
     * asks for the next chunk, and any other R-block gets last again. bad counts how many I-block
     * answers go out with a broken LRC.
     */
    static class Peer implements Transceiver {
        final List<Integer> pcbs = new ArrayList<>();
        final ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        byte[] resp, last;
        int pos, ns, bad;

        public int transceive(byte[] c, int n, byte[] r, int[] len) {
            int pcb = c[1] & 0xFF;
            pcbs.add(pcb);
            if ((pcb & 0x80) == 0) {
                apdu.write(c, 3, c[2]);
                if ((pcb & 0x20) != 0) {
                    // The ack carries the next sequence number: the sender's bit 0x40 is inverted
                    // and moved to 0x10, so PCB 0x20 gets 0x90 and PCB 0x60 gets 0x80.
                    last = block(0x80 | (~pcb >> 2 & 0x10), 0);
                } else {
                    resp = Arrays.copyOf(apdu.toByteArray(), apdu.size() + 2);
                    resp[resp.length - 2] = (byte) 0x90;
                    last = block(0, 4);
                }
            } else if ((pcb & 0x0F) == 0) {
                last = block(0, 4);
            }
            byte[] out = last.clone();
            // bad-- runs only for I-blocks, so bad = 1 breaks exactly the first data answer, and
            // its repeat goes out intact.
            if ((out[1] & 0x80) == 0 && bad-- > 0) out[out.length - 1] ^= 0x55;
            System.arraycopy(out, 0, r, 0, out.length);
            len[0] = out.length;
            return 0;
        }

        byte[] block(int pcb, int max) {
            // max 0 gives an R-block with no data. Otherwise up to max bytes are taken from resp
            // at pos, and pos moves past them.
            byte[] inf = max == 0 ? new byte[0] : Arrays.copyOfRange(resp, pos, pos += Math.min(max, resp.length - pos));
            // For an I-block, N(S) alternates between 0x00 and 0x40 by ns, and 0x20 is set while
            // resp has bytes left.
            if (max > 0) pcb = ns++ % 2 << 6 | (pos < resp.length ? 0x20 : 0);
            byte[] f = Arrays.copyOf(new byte[]{0, (byte) pcb, (byte) inf.length}, 4 + inf.length);
            System.arraycopy(inf, 0, f, 3, inf.length);
            // The LRC is the XOR of all the bytes before it, written into the last byte, which
            // starts at 0.
            for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
            return f;
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** T=1: the APDU goes out chained to IFSC, the chained answer is acknowledged, a bad LRC asks for the block again, endless bad LRCs fail with -2. */
    @Test
    public void t1ChainsBothWaysAndRepeatsOnLrcError() {
        Peer peer = new Peer();
        peer.bad = 1;
        T1Protocol t1 = new T1Protocol(peer);
        // With IFSC 5, the 12-byte APDU goes out as blocks of 5, 5 and 2 bytes.
        t1.setIfsc(5);
        byte[] apdu = hex("80B0000002000D0102030405");
        byte[] response = new byte[64];
        int[] length = new int[1];
        assertEquals(0, t1.transceive(apdu, apdu.length, response, length));
        assertArrayEquals(hex("80B0000002000D01020304059000"), Arrays.copyOf(response, length[0]));
        // Trace: the I-blocks 0x20, 0x60 and 0x00 carry the APDU. The first four-byte answer has a
        // broken LRC, so 0x81 asks for it again. Then 0x90, 0x80 and 0x90 acknowledge the chained
        // answer chunks until its last two bytes arrive.
        assertEquals(Arrays.asList(0x20, 0x60, 0x00, 0x81, 0x90, 0x80, 0x90), peer.pcbs);
        Peer broken = new Peer();
        // With nine broken answers in a row the exchange fails with -2, and the length is reset to
        // 0.
        broken.bad = 9;
        assertEquals(-2, new T1Protocol(broken).transceive(apdu, apdu.length, response, length));
        assertEquals(0, length[0]);
    }

    /** ApduCommand encodes cases 2 to 4 as UsbCardReader builds them, with negative byte arguments read as unsigned. */
    @Test
    public void apduCommandEncodings() {
        // Case 2: Le 0 and Le 256 are both written as the single byte 00.
        assertArrayEquals(hex("00B2010C00"), new ApduCommand(0, 178, 1, 12, 0).getData());
        assertArrayEquals(hex("00C0000000"), new ApduCommand(0, 192, 0, 0, 256).getData());
        // Case 3: the offset 0x12E0 is split into P1 0x12 and P2 0xE0, and the two data bytes
        // follow Lc 02.
        ApduCommand read = new ApduCommand(128, 176, (byte) (0x12E0 >> 8), (byte) (0x12E0 & 0xFF), new byte[]{0, (byte) 248});
        assertArrayEquals(hex("80B012E00200F8"), read.getData());
        assertEquals(0xE0, read.getP2());
        assertEquals(2, read.getLc());
        // Case 4 with negative ints and bytes: each value is masked into 0 to 255, so -1 gives FF
        // and -128 gives 80.
        ApduCommand neg = new ApduCommand(-1, -128, (byte) 0xF7, -1, new byte[]{-128}, 0);
        assertArrayEquals(hex("FF80F7FF018000"), neg.getData());
        assertEquals(0xFF, neg.cla);
        assertEquals(0xF7, neg.getP1());
        assertArrayEquals(hex("00A4040007A000000003101000"), new ApduCommand(0, 164, 4, 0, hex("A0000000031010"), 0).getData());
    }

    /** An ATR whose T0 announces interface bytes past its end is refused with -1. */
    @Test
    public void truncatedAtrIsRefused() {
        // The length 2 covers only TS and T0, which leaves none of the interface bytes that T0
        // announces.
        assertEquals(-1, AtrParser.parse(hex("3B70"), 2, new SlotTable()));
    }

    /** readPersonalInfo pads an address of other than 8 parts: a space in the first part becomes '#', else an empty part follows it. */
    @Test
    public void addressIsPaddedToEightParts() {
        assertEquals("99#หมู่ที่ 1####ตำบลสุริยวงศ์#อำเภอบางรัก#จังหวัดกรุงเทพมหานคร", address("99#หมู่ที่ 1####ตำบลสุริยวงศ์#อำเภอบางรัก#จังหวัดกรุงเทพมหานคร"));
        // A first part holding a space is split at that space. In the next case the first part has
        // no space, so an empty part is inserted after it instead.
        assertEquals("12#ซอยสุขใจ#หมู่ที่ 2###ตำบลเอ#อำเภอบี#จังหวัดซี", address("12 ซอยสุขใจ#หมู่ที่ 2###ตำบลเอ#อำเภอบี#จังหวัดซี"));
        assertEquals("12##หมู่ที่ 2###ตำบลเอ#อำเภอบี#จังหวัดซี", address("12#หมู่ที่ 2###ตำบลเอ#อำเภอบี#จังหวัดซี"));
    }

    /**
     * Builds the card's file and reads it through a ThaiIdCardReader whose device is a proxy. The
     * proxy answers every call with the slice of the file that starts at argument 1, with the
     * length given in argument 2; connected is set so no connect is needed.
     */
    private static String address(String address) {
        ThaiIdCard card = new ThaiIdCard();
        card.address = address;
        byte[] file = card.buildFile();
        ThaiIdCardReader thai = new ThaiIdCardReader("test", null);
        thai.reader = (ReaderDevice) Proxy.newProxyInstance(ReaderDevice.class.getClassLoader(), new Class<?>[]{ReaderDevice.class},
                (p, m, a) -> Arrays.copyOfRange(file, (int) a[1], (int) a[1] + (int) a[2]));
        thai.connected = true;
        // Field 0 is the number, 1 to 4 the Thai name, 5 to 8 the English name, 9 to 16 the eight
        // address parts and 17 the gender, which is checked to confirm the alignment.
        String[] parts = thai.readPersonalInfo(0).split("#", -1);
        assertEquals(card.gender, parts[17]);
        return String.join("#", Arrays.copyOfRange(parts, 9, 17));
    }

    /** expandProperties(s, true) expands ${prop} and ${/}, path-encodes values except a leading absolute URI, and throws for an unset property. */
    @Test
    public void expandPropertiesEncodesForUrls() throws Exception {
        System.setProperty("pt.dir", "/tmp/my dir");
        System.setProperty("pt.url", "file:/a%20b");
        try {
            // With encoding on, the space in the value becomes %20 and ${/} expands to the
            // separator, '/' here.
            assertEquals("/tmp/my%20dir/x", PropertyExpander.expandProperties("${pt.dir}${/}x", true));
            assertEquals("/tmp/my dir/x", PropertyExpander.expandProperties("${pt.dir}${/}x", false));
            // A value that is itself an absolute URI at the start is kept as it is, but after "u="
            // it is encoded, so its % becomes %25.
            assertEquals("file:/a%20b", PropertyExpander.expandProperties("${pt.url}", true));
            assertEquals("u=file:/a%2520b", PropertyExpander.expandProperties("u=${pt.url}", true));
            assertThrows(PropertyExpander.PropertyExpansionException.class, () -> PropertyExpander.expandProperties("${pt.unset}", true));
        } finally {
            // The properties are cleared in finally so that no other test sees them.
            System.clearProperty("pt.dir");
            System.clearProperty("pt.url");
        }
    }
}
