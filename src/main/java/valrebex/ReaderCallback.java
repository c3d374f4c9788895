/*
 * Callbacks that report the outcome of reader operations, each with an int result code and, for
 * read operations, the number, text or photo bytes obtained.
 */
package valrebex;

import java.util.ArrayList;

public interface ReaderCallback {
    void onOpenLibNA(int result);

    void onGetReaderListNA(ArrayList<String> readers, int result);

    void onSelectReaderNA(int result);

    void onGetNIDNumberNA(String number, int result);

    void onGetNIDTextNA(String text, int result);

    void onGetNIDPhotoNA(byte[] photo, int result);

    void onUpdateLicenseFileNA(int result);

    void onGetEmvTextCA(String text, int result);
}
