/*
 * The example app: an Activity that uses the library as an app would, run under Robolectric with the
 * stand-in USB reader, a stand-in Thai ID card and the stand-in licence server from stubs/. It opens
 * the library, lists the USB readers, selects the first and reads the card, printing every callback.
 * The licence check stays in force, so the selection is refused (-2) and the reads report no reader.
 * Run it with: mvn -q test -Pexample
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import rd.nalib.CardReaderLib;
import standin.LicenseServerStandIn;
import standin.StandInUsb;
import standin.ThaiIdCard;
import valrebex.ReaderCallback;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static class ReaderActivity extends Activity implements ReaderCallback {
        CardReaderLib lib;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            lib = new CardReaderLib(this, "TH", "A-example-key");
            lib.setCallback(this);
            lib.openLibrary("");
        }

        public void onOpenLibNA(int result) {
            System.out.println("onOpenLibNA " + result);
            lib.listReaders(0x1);
        }

        public void onGetReaderListNA(ArrayList<String> readers, int result) {
            System.out.println("onGetReaderListNA " + result + " " + readers);
            if (readers != null && !readers.isEmpty()) {
                lib.selectReader(readers.get(0));
            }
        }

        public void onSelectReaderNA(int result) {
            System.out.println("onSelectReaderNA " + result);
            System.out.println("connectReader " + lib.connectReader());
            lib.getNidNumber();
            lib.getNidText(0);
            lib.getNidPhoto();
            lib.getEmvText();
            System.out.println("closeReader " + lib.closeReader());
        }

        public void onGetNIDNumberNA(String number, int result) {
            System.out.println("onGetNIDNumberNA " + result + " " + number);
        }

        public void onGetNIDTextNA(String text, int result) {
            System.out.println("onGetNIDTextNA " + result + " " + text);
        }

        public void onGetNIDPhotoNA(byte[] photo, int result) {
            System.out.println("onGetNIDPhotoNA " + result + " " + (photo == null ? 0 : photo.length) + " bytes");
        }

        public void onUpdateLicenseFileNA(int result) {
            System.out.println("onUpdateLicenseFileNA " + result);
        }

        public void onGetEmvTextCA(String text, int result) {
            System.out.println("onGetEmvTextCA " + result + " " + text);
        }
    }

    @Test
    public void run() throws Exception {
        LicenseServerStandIn server = new LicenseServerStandIn();
        StandInUsb.plug(Robolectric.setupActivity(Activity.class), new ThaiIdCard());
        ReaderActivity app = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        app.lib.updateLicenseFile();
        server.stop();
    }
}
