/*
 * Checks CardReaderLib's licence handling and LicenseFileParser under Robolectric. Each open call
 * builds a fresh library on the shared activity, opens it with a key path, idles the main looper
 * and returns the logged callbacks joined by commas. An assert then compares against strings such
 * as "open 0". Key files are written into a temporary folder, signed with LicenseFileParser.sign
 * for a given key where a test needs a signature. One test starts a licence server and checks its
 * request count; tearDown stops it.
 */
package rd.nalib;

import android.Manifest;
import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import standin.LicenseServerStandIn;
import standin.StandInUsb;
import standin.ThaiIdCard;
import valrebex.LicenseFileParser;
import valrebex.LicenseUpdater;
import valrebex.ReaderCallback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * getLicenseInfo ends its text with INFO, after the key path and the date, either of which may
     * be empty; the library opens with KEY, while OTHER signs files meant to fail.
     */
    static final String KEY = "A-test-key", OTHER = "B-other-key", INFO = "#V|R1.03|AR09";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final List<String> log = new ArrayList<>();
    ArrayList<String> readers;
    Activity act;
    CardReaderLib lib;
    LicenseServerStandIn server;

    /**
     * Only open, select and update are logged, in call order, so tests index log by that order;
     * the reader list is kept for selectReader.
     */
    final ReaderCallback cb = new ReaderCallback() {
        public void onOpenLibNA(int r) { log.add("open " + r); }
        public void onGetReaderListNA(ArrayList<String> l, int r) { readers = l; }
        public void onSelectReaderNA(int r) { log.add("select " + r); }
        public void onGetNIDNumberNA(String s, int r) { }
        public void onGetNIDTextNA(String s, int r) { }
        public void onGetNIDPhotoNA(byte[] b, int r) { }
        public void onUpdateLicenseFileNA(int r) { log.add("update " + r); }
        public void onGetEmvTextCA(String s, int r) { }
    };

    @Before
    public void setUp() {
        // Clears the licence-server URL property so that a value left by another test can't reach
        // updateLicenseFile.
        System.clearProperty(LicenseUpdater.URL_PROPERTY);
        act = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    String open(String type, String key, String path) {
        // log is cleared first, so the returned string holds only this opening's callbacks.
        log.clear();
        lib = new CardReaderLib(act, type, key);
        lib.setCallback(cb);
        lib.openLibrary(path);
        shadowOf(getMainLooper()).idle();
        return String.join(",", log);
    }

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    static String signed(String body, String key) throws Exception {
        // The sign line follows the body and is computed over the body with the given key.
        return body + "\nsign=" + LicenseFileParser.sign(body, key) + "\n";
    }

    /** Job 11: a key file signed for another key opens, shows its date, the server refuses an update and the reader is refused. */
    @Test
    public void keyFileSignedForAnotherKeyOpensButRefusesReader() throws Exception {
        server = new LicenseServerStandIn();
        StandInUsb.plug(act, new ThaiIdCard());
        // Signed with OTHER but opened with KEY: opening still reports 0 and getLicenseInfo shows
        // the path and date. The update then gets -2 after exactly one server request, and the
        // selection gets -2. log holds open, update and select at indexes 0, 1 and 2.
        File key = write("key.dat", signed("date=2024-05-06\nreaders=0000000000000100", OTHER));
        assertEquals("open 0", open("TH", KEY, key.getPath()));
        String[] info = new String[1];
        assertEquals(0, lib.getLicenseInfo(info));
        assertEquals(key.getPath() + "#2024-05-06" + INFO, info[0]);
        lib.updateLicenseFile();
        assertEquals("update -2", log.get(1));
        assertEquals(1, server.requests);
        lib.listReaders(0x1);
        shadowOf(getMainLooper()).idle();
        lib.selectReader(readers.get(0));
        assertEquals("select -2", log.get(2));
    }

    /** openLibrary: non-file keys, key file present or missing, unwritable folder with and without the storage permission, bare name. */
    @Test
    public void openLibraryChecksKeyPathAndFolder() throws Exception {
        // Traced: the empty path, the V: path and an existing file open with 0; a missing file in
        // an existing folder gives -12, a path under a plain file gives -31, and a bare name gives
        // -1.
        assertEquals("open 0", open("TH", KEY, ""));
        assertEquals("open 0", open("TH", KEY, "V:/sdcard/missing/key.dat"));
        assertEquals("open 0", open("TH", KEY, tmp.newFile("key.dat").getPath()));
        assertEquals("open -12", open("TH", KEY, new File(tmp.getRoot(), "none.dat").getPath()));
        String unwritable = tmp.newFile("plain").getPath() + "/sub/key.dat";
        assertEquals("open -31", open("TH", KEY, unwritable));
        assertEquals("open -1", open("TH", KEY, "key.dat"));
        // The permission is granted only after the -31 check; with it, the same unwritable path
        // gives -12.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("open -12", open("TH", KEY, unwritable));
    }

    /** A "CA" key with the expiry flag stops openLibrary from its expiry day on; no flag, a later day or another type opens. */
    @Test
    public void caKeyExpiresOnItsDate() {
        // BASIC_ISO_DATE writes yyyyMMdd, for example 20240506, which is the form the key carries
        // between its dashes.
        DateTimeFormatter f = DateTimeFormatter.BASIC_ISO_DATE;
        String today = LocalDate.now().format(f), tomorrow = LocalDate.now().plusDays(1).format(f);
        // With flag X2 on type CA, today's date and the impossible month 13 both give -99 while
        // tomorrow opens; flag X1, or type TH, opens even with a past date.
        assertEquals("open -99", open("CA", "X2-" + today + "-k", ""));
        assertEquals("open -99", open("CA", "X2-20241399-k", ""));
        assertEquals("open 0", open("CA", "X2-" + tomorrow + "-k", ""));
        assertEquals("open 0", open("CA", "X1-20000101-k", ""));
        assertEquals("open 0", open("TH", "X2-20000101-k", ""));
    }

    /** getLicenseInfo: before open, without a key file, with a key file lacking a date, and after the key file is gone. */
    @Test
    public void licenseInfoFollowsKeyFile() throws Exception {
        String[] info = new String[1];
        // A library that was never opened gives -10.
        assertEquals(-10, new CardReaderLib(act, "TH", KEY).getLicenseInfo(info));
        open("TH", KEY, "");
        assertEquals(0, lib.getLicenseInfo(info));
        assertEquals("#" + INFO, info[0]);
        // A file without a date line still shows its path, with an empty date before INFO.
        File key = write("key.dat", "readers=X\nsign=00\n");
        open("TH", KEY, key.getPath());
        assertEquals(0, lib.getLicenseInfo(info));
        assertEquals(key.getPath() + "#" + INFO, info[0]);
        // Once the key file is deleted, the info call gives -12 and leaves just "#".
        assertTrue(key.delete());
        assertEquals(-12, lib.getLicenseInfo(info));
        assertEquals("#", info[0]);
    }

    /** updateLicenseFile reports -10 before open and -1 when no licence server is set. */
    @Test
    public void updateWithoutServerFails() {
        lib = new CardReaderLib(act, "TH", KEY);
        lib.setCallback(cb);
        lib.updateLicenseFile();
        // After opening with no server configured, the update reports -1; the assert requires
        // exactly these two entries.
        open("TH", KEY, "");
        lib.updateLicenseFile();
        assertEquals(List.of("open 0", "update -1"), log);
    }

    /** checkLicense refuses files signed for another key or tampered, throws for a missing file; verifyReader refuses ids not covered. */
    @Test
    public void checkLicenseRefusesFilesNotMadeForTheKey() throws Exception {
        LicenseFileParser p = new LicenseFileParser();
        File other = write("other.lic", signed("date=2024-05-06\nreaders=R1", OTHER));
        // A file signed for OTHER fails the KEY check, and verifyReader then refuses even an id
        // the file lists.
        assertEquals(-2, p.checkLicense(other.getPath(), KEY));
        assertEquals(-2, p.verifyReader("R1"));
        String sign = LicenseFileParser.sign("date=2024-05-06\nreaders=R1", KEY);
        // The signature covers readers=R1, but the file lists R1,R2, so the check fails.
        File tampered = write("tampered.lic", "date=2024-05-06\nreaders=R1,R2\nsign=" + sign + "\n");
        assertEquals(-2, p.checkLicense(tampered.getPath(), KEY));
        assertEquals(-2, p.verifyReader("R2"));
        assertThrows(FileNotFoundException.class, () -> p.checkLicense(new File(tmp.getRoot(), "none").getPath(), KEY));
        // Forcing valid and adding R1 shows that verifyReader still refuses an id that is not in
        // readers.
        p.valid = true;
        p.readers.add("R1");
        assertEquals(-2, p.verifyReader("R9"));
    }
}
