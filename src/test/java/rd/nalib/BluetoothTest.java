/*
 * Drives CardReaderLib under Robolectric with a shadowed Bluetooth adapter and shadowed devices,
 * and acts itself as the ReaderCallback, so each callback stores its values in fields the asserts
 * read. setUp opens the library with a key file that holds no signed licence, writes a
 * BLEBondList.xml beside it, and clears the static reader links on both connectors. The tests list
 * bonded readers and feed discovery broadcasts through scan. They check that selection is refused,
 * then connect a connector directly and point its thaiReader at it to read cards. Listing and
 * broadcasts are followed by idling the main looper, so their queued work has run before any
 * assert.
 */
package rd.nalib;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_DUAL;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE;
import static android.bluetooth.BluetoothDevice.DEVICE_TYPE_UNKNOWN;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.ftsafe.readerScheme.FTReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.EmvCard;
import standin.ThaiIdCard;
import valrebex.DeviceConnector;
import valrebex.ListItem;
import valrebex.ReaderCallback;
import valrebex.ReaderDevice2;
import valrebex.ReaderManager;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest implements ReaderCallback {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Activity activity;
    BluetoothAdapter adapter;
    CardReaderLib lib;
    ArrayList<String> list;
    /**
     * open starts at 1, so the assert in setUp only passes once onOpenLibNA has reported 0; result
     * is shared by several callbacks and holds whichever reported last.
     */
    int open = 1, listed, selected, result;
    String text;
    byte[] photo;

    @Before
    public void setUp() throws Exception {
        // Reset the static card state and both connectors' reader links so that a link opened by
        // an earlier test can't carry into this one.
        FTReader.reset();
        DeviceConnector.bluetoothReader.reader = null;
        ReaderManager.bluetoothCardReader.reader = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        File key = tmp.newFile("key.txt");
        // The key file's text is no signed licence; the selection asserts below expect the
        // resulting -2.
        Files.write(key.toPath(), "not a licence".getBytes(StandardCharsets.UTF_8));
        // BLEBondList.xml sits in the same folder as key.txt; it names FT0002, which lets that
        // unbonded classic device be listed in the scan test while the unlisted FT0003 is dropped.
        Files.write(new File(tmp.getRoot(), "BLEBondList.xml").toPath(),
                "<list>\n<item><name>FT0009</name></item>\n<item><name>FT0002</name></item>\n</list>".getBytes(StandardCharsets.UTF_8));
        lib = new CardReaderLib(activity, "CA", "A-test-key");
        lib.setCallback(this);
        lib.openLibrary(key.getPath());
        // openLibrary reports through the main looper, so the looper is idled before open is
        // checked.
        idle();
        assertEquals(0, open);
    }

    @After
    public void tearDown() {
        // Clears keepAlive and the same static state that setUp clears, so nothing outlives the
        // test.
        lib.keepAlive = false;
        FTReader.reset();
        DeviceConnector.bluetoothReader.reader = null;
        ReaderManager.bluetoothCardReader.reader = null;
    }

    /** Job 2: bonded devices whose name starts with "FT" are listed as classic readers; Bluetooth off gives -17. */
    @Test
    public void listsBondedFtDevices() {
        // Only FT0001 passes the name check: XFT0002 contains FT but not at the start, and AB0003
        // lacks it altogether.
        shadowOf(adapter).setBondedDevices(new HashSet<>(asList(dev(1, "FT0001", DEVICE_TYPE_CLASSIC, BOND_BONDED),
                dev(2, "XFT0002", DEVICE_TYPE_CLASSIC, BOND_BONDED), dev(3, "AB0003", DEVICE_TYPE_LE, BOND_BONDED))));
        lib.listReaders(0x2);
        idle();
        assertEquals(asList("TDAi301BT_FT0001"), list);
        assertEquals(1, listed);
        assertEquals(R.mipmap.rd_na_bt, lib.readerItems.get(0).getIconRes());
        // With the adapter off, the same call reports -17 and a null list, so list is replaced
        // rather than kept from the previous call.
        shadowOf(adapter).setEnabled(false);
        lib.listReaders(0x2);
        idle();
        assertNull(list);
        assertEquals(-17, listed);
    }

    /** Job 4: found broadcasts add classic, LE and dual readers by type, bond state, BLEBondList.xml and scan flags. */
    @Test
    public void foundBroadcastsAddReadersAsScanReceiverSays() {
        BluetoothDevice bonded = dev(1, "FT0001", DEVICE_TYPE_CLASSIC, BOND_BONDED);
        BluetoothDevice listedInFile = dev(2, "FT0002", DEVICE_TYPE_CLASSIC, BOND_NONE);
        BluetoothDevice le = dev(4, "FT0004", DEVICE_TYPE_LE, BOND_NONE);
        BluetoothDevice dual = dev(5, "FT0005", DEVICE_TYPE_DUAL, BOND_BONDED);
        // Traced against the expected list: FT0002 is kept through the bond list and FT0003 is
        // dropped. FT0001 arrives twice but is listed once. LE FT0004 gets the BLE name and icon,
        // and the bonded dual FT0005 counts as classic. Unbonded dual FT0006, AB0007 and
        // unknown-type FT0008 are dropped, and the order follows arrival.
        scan(0x16, listedInFile, dev(3, "FT0003", DEVICE_TYPE_CLASSIC, BOND_NONE), bonded, bonded, le, dual,
                dev(6, "FT0006", DEVICE_TYPE_DUAL, BOND_NONE), dev(7, "AB0007", DEVICE_TYPE_CLASSIC, BOND_BONDED),
                dev(8, "FT0008", DEVICE_TYPE_UNKNOWN, BOND_BONDED));
        assertEquals(asList("TDAi301BT_FT0002", "TDAi301BT_FT0001", "TDAx301BLx_FT0004", "TDAi301BT_FT0005"), list);
        assertEquals(4, listed);
        List<Integer> icons = new ArrayList<>();
        for (ListItem item : lib.readerItems) icons.add(item.getIconRes());
        assertEquals(asList(R.mipmap.rd_na_bt, R.mipmap.rd_na_bt, R.mipmap.rd_na_ble, R.mipmap.rd_na_bt), icons);
        // Each scan rebuilds the list: with flags 0x14 only the LE reader survives and with 0x12
        // only the bonded dual one, so bit 0x04 admits LE readers and bit 0x02 classic ones.
        scan(0x14, bonded, listedInFile, dual, le);
        assertEquals(asList("TDAx301BLx_FT0004"), list);
        scan(0x12, le, dual);
        assertEquals(asList("TDAi301BT_FT0005"), list);
    }

    /** Job 5: classic and BLE selections are refused by the licence (-2) and leave no link open; Bluetooth off gives -17. */
    @Test
    public void selectionIsRefusedByLicenceAndNeedsBluetooth() {
        FTReader.attach("FT0001", new ThaiIdCard());
        FTReader.attach("FT0004", new ThaiIdCard());
        scan(0x16, dev(1, "FT0001", DEVICE_TYPE_CLASSIC, BOND_BONDED), dev(4, "FT0004", DEVICE_TYPE_LE, BOND_NONE));
        for (String name : asList("TDAi301BT_FT0001", "TDAx301BLx_FT0004")) {
            // A refused selection must leave readerType 0, selectedDevice null and, checked after
            // the loop, neither connector holding a device.
            lib.selectReader(name);
            assertEquals(name, -2, selected);
            assertEquals(0, lib.readerType);
            assertNull(lib.selectedDevice);
        }
        assertNull(DeviceConnector.bluetoothReader.getDevice());
        assertNull(ReaderManager.bluetoothCardReader.getDevice());
        // Once the adapter is off, the same names give -17 instead of -2.
        shadowOf(adapter).setEnabled(false);
        for (String name : asList("TDAi301BT_FT0001", "TDAx301BLx_FT0004")) {
            lib.selectReader(name);
            assertEquals(name, -17, selected);
        }
    }

    /** Jobs 6-9 and 4 on a classic reader from behind the licence: reads return the card's data; an ACL disconnect of the selected reader closes it. */
    @Test
    public void classicReaderReadsCardAndClosesOnDisconnect() {
        ThaiIdCard card = new ThaiIdCard();
        FTReader.attach("FT0001", card);
        BluetoothDevice device = dev(1, "FT0001", DEVICE_TYPE_CLASSIC, BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(asList(device)));
        lib.listReaders(0x2);
        idle();
        // The refused selection still records a ReaderDevice2 for the name, which the reads below
        // use.
        ReaderDevice2 rd = refused("TDAi301BT_FT0001");
        // Connect the classic connector directly and point its thaiReader at it, doing what a
        // granted selection would, so the reads in readsCard run on this link.
        assertTrue(DeviceConnector.bluetoothReader.connect(device, activity));
        DeviceConnector.thaiReader.reader = DeviceConnector.bluetoothReader;
        readsCard(rd, 2, card);
        // A disconnect of another device leaves the selection as it was; only the selected
        // device's disconnect resets readerType to 0 and drops the link, after which getNidNumber
        // reports -3.
        acl(dev(9, "FT0009", DEVICE_TYPE_CLASSIC, BOND_BONDED));
        assertEquals(2, lib.readerType);
        acl(device);
        assertEquals(0, lib.readerType);
        assertNull(lib.selectedDevice);
        assertNull(DeviceConnector.bluetoothReader.getDevice());
        lib.getNidNumber();
        assertEquals(-3, result);
    }

    /** Jobs 6-9 and 4 on a BLE reader from behind the licence: reads return the card's data, a lost reader reports -3, and an ACL disconnect closes it. */
    @Test
    public void bleReaderReadsCardAndClosesOnDisconnect() {
        ThaiIdCard card = new ThaiIdCard();
        FTReader.attach("FT0004", card);
        BluetoothDevice device = dev(4, "FT0004", DEVICE_TYPE_LE, BOND_NONE);
        // Flags 0x14 keep only LE devices, which is enough to offer this one.
        scan(0x14, device);
        ReaderDevice2 rd = refused("TDAx301BLx_FT0004");
        assertTrue(ReaderManager.bluetoothCardReader.connect(device, activity));
        ReaderManager.thaiReader.reader = ReaderManager.bluetoothCardReader;
        readsCard(rd, 3, card);
        // Detaching the card's reader while it is still selected makes getNidNumber report -3; the
        // ACL disconnect afterwards still closes the link.
        FTReader.detach("FT0004");
        lib.getNidNumber();
        assertEquals(-3, result);
        acl(device);
        assertEquals(0, lib.readerType);
        assertNull(lib.selectedDevice);
        assertNull(ReaderManager.bluetoothCardReader.getDevice());
    }

    /**
     * Selects by name, expects -2, and returns the ReaderDevice2 that the refused selection still
     * appended to selectedReaders, after checking that its model name is the listed name.
     */
    private ReaderDevice2 refused(String name) {
        lib.selectReader(name);
        assertEquals(-2, selected);
        ReaderDevice2 rd = lib.selectedReaders.get(lib.selectedReaders.size() - 1);
        assertEquals(name, rd.getModelName());
        return rd;
    }

    /**
     * Sets readerType, selectedDevice and selectedName by hand to what a granted selection would
     * set; callers pass type 2 for the classic connector and 3 for BLE.
     */
    private void readsCard(ReaderDevice2 rd, int type, ThaiIdCard card) {
        lib.readerType = type;
        lib.selectedDevice = rd;
        lib.selectedName = rd.getModelName();
        String name = rd.getBluetoothDevice().getName();
        // The returned photo buffer is longer than the card's bytes: the first seven must match
        // and the eighth must be 0.
        card.photo = new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        assertEquals(0, lib.connectReader());
        lib.getNidNumber();
        assertEquals(card.number, text);
        assertEquals(0, result);
        lib.getNidText(0);
        // NID text is the card's ten fields joined with '#', in this order.
        assertEquals(String.join("#", card.number, card.thaiName, card.englishName, card.address, card.gender,
                card.birthDate, card.issuer, card.issueDate, card.expiryDate, card.cardInfo), text);
        assertEquals(0, result);
        lib.getNidPhoto();
        assertEquals(0, result);
        assertArrayEquals(card.photo, Arrays.copyOf(photo, card.photo.length));
        assertEquals(0, photo[card.photo.length]);
        // Swaps an EMV card onto the same reader name and reconnects; its text comes back as four
        // '#'-separated fields.
        FTReader.setCard(name, new EmvCard());
        lib.connectReader();
        lib.getEmvText();
        assertEquals("4111111111111111#SOMCHAI/JAIDEE#2912#VISA", text);
        assertEquals(0, result);
        // Restore the ID card and reconnect so the caller's later steps read an ID card again.
        FTReader.setCard(name, card);
        assertEquals(0, lib.connectReader());
    }

    private BluetoothDevice dev(int n, String name, int type, int bond) {
        // Derives a distinct address from n; for example, n=9 gives 00:11:22:33:44:09, and %02X
        // keeps each n from 0 to 255 unique.
        BluetoothDevice d = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", n));
        shadowOf(d).setName(name);
        shadowOf(d).setType(type);
        shadowOf(d).setBondState(bond);
        return d;
    }

    /**
     * listReaders starts the search; the discovery started, found and finished broadcasts then
     * arrive in that order, each handled before the next because send idles the looper.
     */
    private void scan(int flags, BluetoothDevice... found) {
        lib.listReaders(flags);
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice d : found) send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private void acl(BluetoothDevice d) {
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    }

    private void send(Intent intent) {
        activity.getApplicationContext().sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Callbacks only store their arguments; the asserts read the latest values.
     */
    public void onOpenLibNA(int r) { open = r; }
    public void onGetReaderListNA(ArrayList<String> readers, int r) { list = readers; listed = r; }
    public void onSelectReaderNA(int r) { selected = r; }
    public void onGetNIDNumberNA(String number, int r) { text = number; result = r; }
    public void onGetNIDTextNA(String t, int r) { text = t; result = r; }
    public void onGetNIDPhotoNA(byte[] p, int r) { photo = p; result = r; }
    public void onUpdateLicenseFileNA(int r) { result = r; }
    public void onGetEmvTextCA(String t, int r) { text = t; result = r; }
}
