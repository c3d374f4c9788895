/*
 * Robolectric tests of the Bluetooth terminal path of CardReaderLib: scanning through listReaders,
 * the dialog and stop-on-first variants, the permission and adapter checks, refused selection, and
 * reading Thai ID and EMV cards over a terminal connection wired by hand. Every callback appends a
 * list of its name, result and payload to calls, so tests compare the exact sequence of reports.
 * setUp clears BluetoothTerminalManager, starts the licence server object, grants both Bluetooth
 * permissions and enables the default adapter. tearDown releases the shared terminal reader,
 * clears the manager again and stops the server. Scan timing is driven with idle(ms), which moves
 * the main looper clock forward.
 */
package rd.nalib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;

import com.acs.smartcardio.BluetoothTerminalManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;

import standin.EmvCard;
import standin.LicenseServerStandIn;
import standin.ThaiIdCard;
import valrebex.ReaderCallback;
import valrebex.TerminalReaderManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    /**
     * T1 and T2 are terminal names given to BluetoothTerminalManager, and N1 and N2 are the names
     * the library reports for them. Each reported name ends in the last six characters of its
     * terminal name, so AB12CD34 gives 12CD34.
     */
    static final String T1 = "ACR1255U-J1 AB12CD34", T2 = "ACR1255U-J1 EF56GH78";
    static final String N1 = "TDA3901BE_12CD34", N2 = "TDA3901BE_56GH78";
    /**
     * Shared by cb and the tests. open() and behindLicence clear it, so a test sees only the
     * reports its own calls cause.
     */
    final List<List<Object>> calls = new ArrayList<>();
    LicenseServerStandIn server;
    Activity activity;

    final ReaderCallback cb = new ReaderCallback() {
        public void onOpenLibNA(int r) { calls.add(Arrays.asList("open", r)); }
        public void onGetReaderListNA(ArrayList<String> l, int r) { calls.add(Arrays.asList("list", r, l)); }
        public void onSelectReaderNA(int r) { calls.add(Arrays.asList("select", r)); }
        public void onGetNIDNumberNA(String s, int r) { calls.add(Arrays.asList("number", r, s)); }
        public void onGetNIDTextNA(String s, int r) { calls.add(Arrays.asList("text", r, s)); }
        public void onGetNIDPhotoNA(byte[] b, int r) { calls.add(Arrays.asList("photo", r, b)); }
        public void onUpdateLicenseFileNA(int r) { calls.add(Arrays.asList("update", r)); }
        public void onGetEmvTextCA(String s, int r) { calls.add(Arrays.asList("emv", r, s)); }
    };

    @Before
    public void setUp() throws Exception {
        BluetoothTerminalManager.reset();
        server = new LicenseServerStandIn();
        activity = Robolectric.setupActivity(Activity.class);
        // Without either permission a scan reports -33, and with the adapter off it reports -17.
        // Both are set up front and are withdrawn only in the test of those checks.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // terminalReader is static, so releasing it keeps a connection made by behindLicence from
        // reaching the next test.
        TerminalReaderManager.terminalReader.release();
        BluetoothTerminalManager.reset();
        server.stop();
    }

    CardReaderLib open(String type) {
        CardReaderLib lib = new CardReaderLib(activity, type, "A-example-key");
        lib.setCallback(cb);
        lib.openLibrary("");
        // Lets the open report arrive before calls is cleared.
        shadowOf(getMainLooper()).idle();
        calls.clear();
        return lib;
    }

    /**
     * idleFor advances the looper clock, so tasks delayed by the scan timeout run once enough
     * milliseconds have passed.
     */
    static void idle(int ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * The expected list report has the name count as its result, so list(N1, N2) is ["list", 2,
     * [N1, N2]].
     */
    static List<Object> list(String... names) { return Arrays.asList("list", names.length, new ArrayList<>(Arrays.asList(names))); }

    /**
     * selectReader refuses a terminal with -2. This helper scans with stop-on-first and checks the
     * refusal, then sets readerType 4 and the selected device itself. It connects the shared
     * terminal reader to that terminal and makes the Thai reader use it, which leaves the library
     * ready for connectReader.
     */
    CardReaderLib behindLicence(CardReaderLib lib) {
        lib.listReaders(0x58);
        idle(12000);
        lib.selectReader(N1);
        // Only the last entry is checked, because the scan already added a list report before it.
        assertEquals(Arrays.asList("select", -2), calls.get(calls.size() - 1));
        lib.readerType = 4;
        lib.selectedDevice = lib.selectedReaders.get(0);
        TerminalReaderManager.terminalReader.connect(lib.selectedDevice.getCardTerminal(), lib.terminalManager);
        TerminalReaderManager.thaiReader.reader = TerminalReaderManager.terminalReader;
        calls.clear();
        return lib;
    }

    /** listReaders(0x18) lists a terminal once, even when the scan reports it again, when the 12 s scan ends. */
    @Test
    public void scanListsEachTerminalOnce() {
        CardTerminal t = BluetoothTerminalManager.addTerminal(T1, new ThaiIdCard());
        CardReaderLib lib = open("TH");
        lib.listReaders(0x18);
        // Lets the work posted by listReaders run before a second scan is started on the same
        // manager with its own listener, so the terminal is found twice.
        idle(0);
        lib.terminalManager.startScan(0, new TerminalScanListener(lib));
        // Nothing is reported before the 12 s mark. The extra 1000 ms reaches it, and the single
        // report has one name, with one stored terminal and one row despite the double find.
        idle(11000);
        assertTrue(calls.isEmpty());
        idle(1000);
        assertEquals(Arrays.asList(list(N1)), calls);
        assertEquals(Arrays.asList(t), lib.cardTerminals);
        assertEquals(1, lib.readerItems.size());
    }

    /** listReaders(0x98) fills the dialog's rows and reports them when the dialog closes. */
    @Test
    public void dialogScanReportsRowsOnClose() {
        BluetoothTerminalManager.addTerminal(T1, new ThaiIdCard());
        BluetoothTerminalManager.addTerminal(T2, null);
        CardReaderLib lib = open("TH");
        lib.listReaders(0x98);
        // With the dialog, the end of the scan fills two rows and updates the status text but
        // reports nothing until the dialog is closed.
        idle(12000);
        assertTrue(calls.isEmpty());
        assertEquals(2, lib.readerItems.size());
        assertEquals("Please select a reader.", lib.statusText.getText().toString());
        // The negative button closes the dialog and reports both rows with result 2.
        lib.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(Arrays.asList(list(N1, N2)), calls);
    }

    /** Stop-on-first (0x58, 0xD8) ends the scan at the first terminal, with or without the dialog. */
    @Test
    public void stopOnFirstEndsScanAtFirstTerminal() {
        BluetoothTerminalManager.addTerminal(T1, new ThaiIdCard());
        BluetoothTerminalManager.addTerminal(T2, new ThaiIdCard());
        CardReaderLib lib = open("TH");
        lib.listReaders(0x58);
        // Stop-on-first reports N1 as soon as the posted work runs. The later 12 s adds no report
        // for T2, which shows the scan has ended.
        idle(0);
        assertEquals(Arrays.asList(list(N1)), calls);
        idle(12000);
        assertEquals(Arrays.asList(list(N1)), calls);
        calls.clear();
        lib.listReaders(0xD8);
        idle(0);
        // With the dialog, it is still showing right after the call and is closed once 12 s have
        // passed, with a single report naming only N1.
        assertTrue(lib.dialog.isShowing());
        idle(12000);
        assertFalse(lib.dialog.isShowing());
        assertEquals(Arrays.asList(list(N1)), calls);
    }

    /** The terminal scan needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT (-33) and the adapter on (-17). */
    @Test
    public void scanNeedsPermissionsAndAdapter() {
        BluetoothTerminalManager.addTerminal(T1, new ThaiIdCard());
        CardReaderLib lib = open("TH");
        // One condition is withdrawn at a time: CONNECT denied, then SCAN denied, then the adapter
        // off. Each failure reports a null list, and no terminal is stored.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        lib.listReaders(0x18);
        idle(12000);
        assertEquals(Arrays.asList(Arrays.asList("list", -33, null)), calls);
        calls.clear();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        lib.listReaders(0x18);
        idle(12000);
        assertEquals(Arrays.asList(Arrays.asList("list", -33, null)), calls);
        calls.clear();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        lib.listReaders(0x18);
        idle(12000);
        assertEquals(Arrays.asList(Arrays.asList("list", -17, null)), calls);
        assertTrue(lib.cardTerminals.isEmpty());
    }

    /** selectReader on a terminal is refused by the licence (-2), and with the adapter off (-17). */
    @Test
    public void selectIsRefused() {
        BluetoothTerminalManager.addTerminal(T1, new ThaiIdCard());
        CardReaderLib lib = open("TH");
        lib.listReaders(0x58);
        idle(0);
        calls.clear();
        lib.selectReader(N1);
        assertEquals(Arrays.asList(Arrays.asList("select", -2)), calls);
        // The refusal leaves readerType at 0 and no selected device.
        assertEquals(0, lib.readerType);
        assertNull(lib.selectedDevice);
        calls.clear();
        // With the adapter off the same call gives -17 instead of -2.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        lib.selectReader(N1);
        assertEquals(Arrays.asList(Arrays.asList("select", -17)), calls);
    }

    /** From behind the licence the terminal's card is read, its absence is -16 and closeActiveDevice disconnects it. */
    @Test
    public void readsFromBehindLicence() throws Exception {
        ThaiIdCard card = new ThaiIdCard();
        // Only these five bytes are compared below, against the front of the longer reported
        // buffer.
        card.photo = new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        CardTerminal t = BluetoothTerminalManager.addTerminal(T1, card);
        CardReaderLib lib = behindLicence(open("TH"));
        // connectReader returns 0 for this Thai ID card, while an EMV card gives 1 further down.
        assertEquals(0, lib.connectReader());
        lib.getNidNumber();
        lib.getNidText(0);
        lib.getNidPhoto();
        assertEquals(Arrays.asList("number", 0, card.number), calls.get(0));
        // The text report joins ten card fields with '#' in this order.
        assertEquals(Arrays.asList("text", 0, String.join("#", card.number, card.thaiName, card.englishName, card.address,
                card.gender, card.birthDate, card.issuer, card.issueDate, card.expiryDate, card.cardInfo)), calls.get(1));
        assertEquals(0, calls.get(2).get(1));
        assertArrayEquals(card.photo, Arrays.copyOf((byte[]) calls.get(2).get(2), 5));
        // With no card on the terminal connectReader gives -16, and putting the card back gives 0.
        BluetoothTerminalManager.setCard(T1, null);
        assertEquals(-16, lib.connectReader());
        BluetoothTerminalManager.setCard(T1, card);
        assertEquals(0, lib.connectReader());
        // The connection is kept so it can be compared with a new one after closeActiveDevice.
        Card connection = TerminalReaderManager.terminalReader.card;
        assertEquals(0, lib.closeActiveDevice());
        assertEquals(0, lib.readerType);
        // A fresh connect returns a different Card object. Afterwards connectReader finds no
        // selected reader and gives -3.
        assertNotSame(connection, t.connect("*"));
        assertEquals(-3, lib.connectReader());
    }

    /** An EMV card on a terminal is read under a CA licence; other licences refuse EMV on it (-20). */
    @Test
    public void emvReadFromBehindLicence() {
        EmvCard card = new EmvCard();
        BluetoothTerminalManager.addTerminal(T1, card);
        CardReaderLib lib = behindLicence(open("CA"));
        // Under the CA licence only the first three '#' fields are compared, and whatever follows
        // them is not checked.
        assertEquals(1, lib.connectReader());
        lib.getEmvText();
        assertEquals(0, calls.get(0).get(1));
        assertTrue(((String) calls.get(0).get(2)).startsWith(card.pan + "#" + card.holderName + "#" + card.expiry + "#"));
        calls.clear();
        // The same card under a TH library is refused with -20 and an empty text.
        lib = behindLicence(open("TH"));
        lib.connectReader();
        lib.getEmvText();
        assertEquals(Arrays.asList("emv", -20, ""), calls.get(0));
    }
}
