/*
 * Converts between byte arrays and text using the two digit tables. toHex writes two uppercase hex
 * digits per byte, and fromHex reads pairs of hex digits in either case back into bytes. toDecimal
 * writes each byte as three decimal digits, the groups joined by dots: {200, 1} gives "200.001".
 */
package valrebex;

public class HexUtil {
  public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
  public static final char[] DECIMAL_DIGITS = "0123456789".toCharArray();

  public static String toHex(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // Masking to 0-255 keeps a negative byte from giving a negative table index; byte -1 becomes
      // 255 and yields "FF".
      int k = bytes[j] & 0xFF;
      chars[j * 2] = HEX_DIGITS[k >>> 4];
      chars[j * 2 + 1] = HEX_DIGITS[k & 0xF];
    }
    return new String(chars);
  }

  public static String toDecimal(byte[] bytes) {
    char[] chars = new char[bytes.length * 4];
    int i = chars.length;
    for (int j = 0; j < bytes.length; j++) {
      int k = bytes[j] & 0xFF;
      chars[j * 4] = DECIMAL_DIGITS[k / 100];
      chars[j * 4 + 1] = DECIMAL_DIGITS[k / 10 % 10];
      chars[j * 4 + 2] = DECIMAL_DIGITS[k % 10];
      chars[j * 4 + 3] = '.';
    }
    return new String(chars).substring(0, i - 1);
  }

  public static byte[] fromHex(String hex) {
    int i = hex.length();
    byte[] bytes = new byte[i/2];
    for (int j = 0; j < i; j+=2) {
      // Each pair of characters forms one byte, high digit first: "1F" gives (1 << 4) + 15 = 31.
      bytes[j/2] = (byte) ((Character.digit(hex.charAt(j), 16) << 4)
              + Character.digit(hex.charAt(j+1), 16));
    }
    return bytes;
  }
}
