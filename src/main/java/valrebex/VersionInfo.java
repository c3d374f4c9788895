/*
 * Holds fixed version strings and a list of nine supported codes, which the constructor fills once
 * and the getters expose.
 */
package valrebex;

public class VersionInfo {
  public final String versionCode = "V";
  public final String revisionName = "R1.03";
  public final String[] supportedCodes = new String[9];

  public VersionInfo() {
    supportedCodes[0] = "AR01";
    supportedCodes[1] = "AR02";
    supportedCodes[2] = "AR03";
    supportedCodes[3] = "AR04";
    supportedCodes[4] = "AR05";
    supportedCodes[5] = "AR06";
    supportedCodes[6] = "AR07";
    supportedCodes[7] = "AR08";
    supportedCodes[8] = "AR09";
  }

  public String getVersionCode() {
    return versionCode;
  }

  public String getRevisionName() {
    return revisionName;
  }

  /**
   * Returns the field's own array, so changes a caller makes to its elements show up in this
   * object.
   */
  public String[] getSupportedCodes() {
    return supportedCodes;
  }
}
