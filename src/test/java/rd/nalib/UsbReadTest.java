/*
 * Robolectric tests of the USB read path of CardReaderLib: listing and refused selection, reading
 * the citizen number, text and photo of a Thai ID card, and reading EMV cards. They also cover
 * reader info, ATR, signed data, reset and close, and the codes a read reports as the card or
 * reader goes away. The callback is a dynamic proxy that stores each callback's argument array
 * under its method name in got, so an assertion reads the latest report of a kind. behind() opens
 * the library, lists the one plugged reader and checks that selectReader refuses it. It then wires
 * the shared USB reader to the device by hand and returns connectReader's result. tearDown closes
 * that shared reader, unplugs the device if it is still plugged and clears
 * BluetoothTerminalManager.
 */
package rd.nalib;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.acs.smartcardio.BluetoothTerminalManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import standin.EmvCard;
import standin.StandInCard;
import standin.StandInReader;
import standin.StandInUsb;
import standin.ThaiIdCard;
import valrebex.ReaderCallback;
import valrebex.UsbReaderManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbReadTest {
    /**
     * Each new report of a kind replaces the previous one, so only the latest is kept.
     */
    private final Map<String, Object[]> got = new HashMap<>();
    private Activity activity;
    private UsbDevice device;
    private CardReaderLib lib;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        UsbReaderManager.usbReader.close();
        // A test may already have unplugged the device, so it is unplugged here only while
        // StandInUsb still returns a reader for it.
        if (device != null && StandInUsb.reader(device) != null) StandInUsb.unplug(activity, device);
        BluetoothTerminalManager.reset();
    }

    private ArrayList<String> open(String type, StandInCard card) {
        return open(type, new StandInReader(), card);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> open(String type, StandInReader reader, StandInCard card) {
        device = StandInUsb.plug(activity, reader, card, true);
        lib = new CardReaderLib(activity, type, "A-test-key");
        // Every ReaderCallback method returns void, so the value that Map.put returns is dropped.
        lib.setCallback((ReaderCallback) Proxy.newProxyInstance(ReaderCallback.class.getClassLoader(),
                new Class<?>[]{ReaderCallback.class}, (p, m, a) -> got.put(m.getName(), a)));
        lib.openLibrary("");
        shadowOf(Looper.getMainLooper()).idle();
        lib.listReaders(0x1);
        shadowOf(Looper.getMainLooper()).idle();
        // The first argument of onGetReaderListNA is the reader list.
        return (ArrayList<String>) got.get("onGetReaderListNA")[0];
    }

    private int behind(String type, StandInCard card) {
        return behind(type, new StandInReader(), card);
    }

    private int behind(String type, StandInReader reader, StandInCard card) {
        String name = open(type, reader, card).get(0);
        lib.selectReader(name);
        // The licence refuses the reader, so the type and selected device are set below instead of
        // by selectReader.
        assertEquals(-2, got.get("onSelectReaderNA")[0]);
        lib.readerType = 1;
        lib.selectedDevice = lib.selectedReaders.get(0);
        // The shared USB reader is connected straight to the device through the library's
        // UsbManager, and the Thai reader is then pointed at it.
        assertTrue(UsbReaderManager.usbReader.connect(lib.usbManager, device));
        UsbReaderManager.thaiReader.reader = UsbReaderManager.usbReader;
        // Gives 0 for a Thai ID card, 1 for an EMV card, or a negative error code.
        return lib.connectReader();
    }

    /**
     * Name and address fields hold their parts separated by '#' with empty parts kept; for
     * example, the Thai name has an empty third part.
     */
    private static ThaiIdCard card() {
        ThaiIdCard c = new ThaiIdCard();
        c.number = "3100600123458";
        c.thaiName = "นางสาว#สุดา##รักดี";
        c.englishName = "Miss#Suda##Rakdee";
        c.birthDate = "25351231";
        c.gender = "2";
        c.requestNumber = "5001-02-00067890";
        c.issuer = "อำเภอเมืองเชียงใหม่/เชียงใหม่";
        c.issuerCode = "5001000000002";
        c.issueDate = "25660315";
        c.expiryDate = "25751230";
        c.cardKind = "02";
        c.address = "45/6#หมู่ที่ 3####ตำบลหนองแขม#อำเภอหนองแขม#จังหวัดกรุงเทพมหานคร";
        c.cardInfo = "98765432109876";
        // The photo is 3000 bytes from a Random seeded with 7, so every run gets the same bytes,
        // and its first two bytes are then fixed.
        c.photo = new byte[3000];
        new Random(7).nextBytes(c.photo);
        c.photo[0] = (byte) 0xFF;
        c.photo[1] = (byte) 0xD8;
        return c;
    }

    /**
     * These are the ten fields that getNidText(0) reports, joined by '#' in that order; each
     * multi-part field adds its own separators.
     */
    private static String text(ThaiIdCard c) {
        return String.join("#", c.number, c.thaiName, c.englishName, c.address, c.gender, c.birthDate, c.issuer,
                c.issueDate, c.expiryDate, c.cardInfo);
    }

    private static String atrHex(StandInCard card) {
        StringBuilder sb = new StringBuilder();
        // Writes each ATR byte as two upper-case hex digits and a space, so {0x3B, 0x67} gives "3B
        // 67 ", the form that transceive writes into buf.
        for (byte b : card.atr()) sb.append(String.format("%02X ", b));
        return sb.toString();
    }

    private static byte[] md5(String s) throws Exception {
        return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Job 5: selecting the USB reader is refused by the licence (-2); once it is unplugged, selection reports -3. */
    @Test
    public void selectIsRefusedAndUnpluggedReaderIsMissing() {
        ArrayList<String> names = open("TH", card());
        assertEquals(Arrays.asList("TDA301VC_0"), names);
        // The first refusal is -2. After the device is unplugged the same name gives -3, because
        // the reader can no longer be found.
        lib.selectReader(names.get(0));
        assertEquals(-2, got.get("onSelectReaderNA")[0]);
        assertEquals(0, lib.readerType);
        assertNull(lib.selectedDevice);
        StandInUsb.unplug(activity, device);
        lib.selectReader(names.get(0));
        assertEquals(-3, got.get("onSelectReaderNA")[0]);
    }

    /** Job 6: getNidNumber reports the citizen number set on the card. */
    @Test
    public void readsNumber() {
        ThaiIdCard c = card();
        assertEquals(0, behind("TH", c));
        lib.getNidNumber();
        assertArrayEquals(new Object[]{c.number, 0}, got.get("onGetNIDNumberNA"));
    }

    /** Job 7: getNidText(0), getNidText(1) and getNidTextMode(1) report 10, 14 and 15 fields with the Thai text decoded. */
    @Test
    public void readsText() {
        ThaiIdCard c = card();
        assertEquals(0, behind("TH", c));
        lib.getNidText(0);
        assertArrayEquals(new Object[]{text(c), 0}, got.get("onGetNIDTextNA"));
        // getNidText(1) adds four fields after the ten, making 14.
        String more = String.join("#", text(c), c.requestNumber, c.issuerCode, c.version, c.cardKind);
        lib.getNidText(1);
        assertArrayEquals(new Object[]{more, 0}, got.get("onGetNIDTextNA"));
        lib.getNidTextMode(1);
        // getNidTextMode(1) appends one more field holding a single space, making 15.
        assertArrayEquals(new Object[]{more + "# ", 0}, got.get("onGetNIDTextNA"));
        // split with limit -1 keeps empty parts. Parts 1 to 4 follow the number and are the four
        // Thai name parts, the empty one included.
        assertEquals(Arrays.asList("นางสาว", "สุดา", "", "รักดี"),
                Arrays.asList(((String) got.get("onGetNIDTextNA")[0]).split("#", -1)).subList(1, 5));
    }

    /** Job 8: getNidPhoto reports the photo bytes at the front of the 5120-byte buffer. */
    @Test
    public void readsPhoto() {
        ThaiIdCard c = card();
        assertEquals(0, behind("TH", c));
        assertEquals(0, lib.getNidPhoto());
        byte[] photo = (byte[]) got.get("onGetNIDPhotoNA")[0];
        assertEquals(0, got.get("onGetNIDPhotoNA")[1]);
        // The photo fills the front of a 5120-byte array, and the bytes after it are zero up to
        // index 5118; the last two bytes are not checked.
        assertEquals(5120, photo.length);
        assertArrayEquals(c.photo, Arrays.copyOf(photo, c.photo.length));
        assertArrayEquals(new byte[5118 - c.photo.length], Arrays.copyOfRange(photo, c.photo.length, 5118));
    }

    /** Job 9: with a "CA" library getEmvText reports number#name#expiry#brand of the EMV card. */
    @Test
    public void readsEmv() {
        EmvCard e = new EmvCard();
        e.pan = "5500000000000004";
        e.holderName = "RAKDEE/SUDA";
        e.expiry = "2705";
        e.aid = "A0000000041010";
        // connectReader gives 1 for an EMV card.
        assertEquals(1, behind("CA", e));
        lib.getEmvText();
        assertArrayEquals(new Object[]{"5500000000000004#RAKDEE/SUDA#2705#MASTERCARD", 0}, got.get("onGetEmvTextCA"));
        // A directory that lists the application twice (record 2 answers as record 1) reads the same.
        StandInUsb.insert(device, new StandInCard() {
            public byte[] atr() { return e.atr(); }
            public byte[] transmit(byte[] apdu) {
                // The command array passed in is changed in place before it is forwarded.
                if (apdu.length > 3 && apdu[1] == (byte) 0xB2 && apdu[2] == 2 && apdu[3] == 12) apdu[2] = 1;
                return e.transmit(apdu);
            }
        });
        // A new card was inserted, so it is connected again before reading.
        assertEquals(1, lib.connectReader());
        lib.getEmvText();
        assertArrayEquals(new Object[]{"5500000000000004#RAKDEE/SUDA#2705#MASTERCARD", 0}, got.get("onGetEmvTextCA"));
    }

    /** EMV records in another file behind GET PROCESSING OPTIONS are found, and a '#' in the holder name becomes '*'. */
    @Test
    public void emvRecordsBehindGpoInAnotherFile() {
        EmvCard e = new EmvCard();
        e.gpoRequired = true;
        e.recordSfi = 5;
        e.holderName = "JAIDEE#SOMCHAI";
        assertEquals(1, behind("CA", e));
        lib.getEmvText();
        // The '#' in the holder name would otherwise add a field, so the text keeps its four
        // '#'-separated fields.
        assertArrayEquals(new Object[]{e.pan + "#JAIDEE*SOMCHAI#" + e.expiry + "#VISA", 0}, got.get("onGetEmvTextCA"));
    }

    /** Jobs 10 and 12: reader info, card state, ATR, signed data, reset and close give what the code says. */
    @Test
    public void readerInfoAtrSignedDataResetAndClose() throws Exception {
        ThaiIdCard c = card();
        assertEquals(0, behind("TH", c));
        StandInReader r = StandInUsb.reader(device);
        String[] buf = new String[1];
        assertEquals(0, lib.getReaderInfo(buf));
        // The info has four '#' fields: the interface, FL, the reader's product string and a
        // version.
        assertEquals("USB#FL#" + r.product + "#05.00", buf[0]);
        // With a card connected, transceive writes the card's ATR as hex into buf[0] and returns
        // 0.
        assertEquals(0, lib.transceive(new int[1], buf));
        assertEquals(atrHex(c), buf[0]);
        byte[] signed = new byte[16];
        // getSignedData fills the 16-byte array and returns its length.
        assertEquals(16, lib.getSignedData(signed));
        // The expected value takes two rounds. The first is MD5 of the serial followed by ",MD";
        // that digest is then written as 32 lower-case hex digits with leading zeros kept, and the
        // second round is MD5 of that text.
        assertArrayEquals(md5(String.format("%032x", new BigInteger(1, md5(r.serial + ",MD")))), signed);
        // resetCard powers the card down, and connectReader powers it up again.
        assertEquals(0, lib.resetCard());
        assertFalse(r.isPowered());
        assertEquals(0, lib.connectReader());
        assertTrue(r.isPowered());
        // closeReader clears the reader type and the selection. After it, connects, info and reads
        // all give -3, and the number read reports an empty string.
        assertEquals(0, lib.closeReader());
        assertEquals(0, lib.readerType);
        assertNull(lib.selectedDevice);
        assertEquals(-3, lib.connectReader());
        assertEquals(-3, lib.getReaderInfo(buf));
        lib.getNidNumber();
        assertArrayEquals(new Object[]{"", -3}, got.get("onGetNIDNumberNA"));
    }

    /** A PDA121RS reader's info ends with its info block A, three decimal digits a byte, and its version. */
    @Test
    public void pda121rsInfoHasDecimalInfoBlock() {
        StandInReader r = new StandInReader();
        r.vendorId = 11128;
        // With these vendor and product IDs the library uses another info format.
        r.productId = 67;
        r.product = "Stand-in CNT Reader";
        r.infoA = new byte[]{(byte) 200, 1, 5, 0};
        assertEquals(0, behind("TH", r, card()));
        String[] buf = new String[1];
        assertEquals(0, lib.getReaderInfo(buf));
        assertTrue(buf[0], buf[0].endsWith("#PDA121RS#200.001.005.000(05.00)"));
    }

    /** A T=1 card with a small IFSC (blocks chained both ways) reads as the T=0 card does. */
    @Test
    public void t1CardReadsAsT0Card() {
        ThaiIdCard c = card();
        c.t1 = true;
        // An IFSC of 8 makes the library chain its commands and the card chain its answers.
        c.ifsc = 8;
        assertEquals(0, behind("TH", c));
        lib.getNidNumber();
        assertArrayEquals(new Object[]{c.number, 0}, got.get("onGetNIDNumberNA"));
        lib.getNidText(0);
        assertArrayEquals(new Object[]{text(c), 0}, got.get("onGetNIDTextNA"));
        assertEquals(0, lib.getNidPhoto());
        assertArrayEquals(c.photo, Arrays.copyOf((byte[]) got.get("onGetNIDPhotoNA")[0], c.photo.length));
        String[] buf = new String[1];
        assertEquals(0, lib.transceive(new int[1], buf));
        assertEquals(atrHex(c), buf[0]);
    }

    /** Reads report the driver's state: no Thai applet -7 (EMV -20 for a non-"CA" library), card removed -16, not powered -4, unplugged -3. */
    @Test
    public void readErrorsFollowTheDriverState() {
        // An EMV card in a TH library connects with 1. The Thai reads then fail with -7, and the
        // EMV read fails with -20.
        assertEquals(1, behind("TH", new EmvCard()));
        lib.getNidNumber();
        assertArrayEquals(new Object[]{"-7", -7}, got.get("onGetNIDNumberNA"));
        assertEquals(-7, lib.getNidPhoto());
        assertEquals(-7, got.get("onGetNIDPhotoNA")[1]);
        lib.getEmvText();
        assertArrayEquals(new Object[]{"", -20}, got.get("onGetEmvTextCA"));
        StandInUsb.remove(device);
        // With the card removed, connectReader gives -16 and the text read reports -16 as its
        // result.
        assertEquals(-16, lib.connectReader());
        lib.getNidText(0);
        assertArrayEquals(new Object[]{"-4", -16}, got.get("onGetNIDTextNA"));
        // transceive gives -4 while no card is present.
        assertEquals(-4, lib.transceive(new int[1], new String[1]));
        StandInUsb.unplug(activity, device);
        // Once the device is unplugged, reads and connects give -3.
        lib.getNidNumber();
        assertEquals(-3, got.get("onGetNIDNumberNA")[1]);
        assertEquals(-3, lib.connectReader());
    }
}
