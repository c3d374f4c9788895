/*
 * Loads the rdnidlic native library when the class is first initialized.
 */
package rd.nalib;

public class z {
    static {
        System.loadLibrary("rdnidlic");
    }

    public static native int a(String appId, String pubKeyPem);
}
