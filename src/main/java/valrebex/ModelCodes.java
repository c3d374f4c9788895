/*
 * Checks a 16-character code against a table of stored entries. It returns the matching code name
 * only when the reader's connection type or its USB vendor and product ids allow that name, and an
 * empty string in every other case. The two arrays are parallel: entry i of encodedCodes belongs
 * to codeNames[i], so both must keep the same order and length.
 */
package valrebex;

public class ModelCodes {
	public static final String[] encodedCodes = {
			"Af1w6a2f0v5f0hAk1gCjDv5f1hAkEuBk", //FI01
			"FvEgEn1hCy6eAd2b3j4mA,0kEl6g1h3y", //FA01
			"3s4tEu3h9g3f1n4k7i7f3d9y1u2rBw8g", //FI02
			"3dAf8rCvAhFy4nDh5t8c7s6eAc0r465y", //FA02
			"6a5dEeAf1hFtDyBu2iCo3m2b3g7rEd0x", //FC01
			"3c7d0f3gEb2g0tCyAq3wCe3d1jFlAiDo", //FM01
			"1g7r7g2h2v7d8r0tCy9u7i8j9m1,Fk0l", //FI04
			"8j0uAi2kDmAtCrBfAvDjFu9i2o2l0;0p"  //FI05
	};

	public static final String[] codeNames = {
			"FI01",
			"FA01",
			"FI02",
			"FA02",
			"FC01",
			"FM01",
			"FI04",
			"FI05"
	};

	public static String resolveCode(String codeToResolve, ReaderDevice2 device) {
		int productId = 0;
		int vendorId = 0;

		// Bluetooth readers leave both ids at 0, so for them only the connection-type tests in
		// each rule can pass.
		if (device.getConnectionType() != 2 && device.getConnectionType() != 3) {
			vendorId = device.getVendorId();
			productId = device.getProductId();
		}

		// A 32-character entry reduces to 16 characters, so input of any other length is rejected
		// without a search.
		if (codeToResolve.length() == 16) {
			int index = 0;
			for (String code : encodedCodes) {
				// the expected code is every second character of the encoded string
				String decoded = "";
				for (int i = 0; i < code.length(); i += 2) {
					decoded = decoded + code.charAt(i);
				}

				// index counts the entries passed over so far, so here it points at the name that
				// matches.
				if (codeToResolve.compareTo(decoded) == 0) {
					if (codeNames[index].compareTo("FI01") == 0) {
						if ((vendorId == 2414 && productId == 1564) || (vendorId == 2414 && productId == 1562) ||
								(vendorId == 2414 && productId == 1572) || device.getConnectionType() == 2 || device.getConnectionType() == 3) {
							return codeNames[index];
						} else
							return "";
					}
					else if (codeNames[index].compareTo("FA01") == 0) {
						if ((vendorId == 2414 && productId == 1283) || (vendorId == 2414 && productId == 1562) ||
								(vendorId == 2414 && productId == 1572) || device.getConnectionType() == 2 || device.getConnectionType() == 3) {
							return codeNames[index];
						} else
							return "";
					}
					else if (codeNames[index].compareTo("FI02") == 0) {
						if ((vendorId == 2414 && productId == 1572) || device.getConnectionType() == 3) {
							return codeNames[index];
						} else
							return "";
					}
					else if (codeNames[index].compareTo("FA02") == 0) {
						if ((vendorId == 2414 && productId == 1283) || (vendorId == 2414 && productId == 1572) ||
								device.getConnectionType() == 3) {
							return codeNames[index];
						} else
							return "";
					}
					else if (codeNames[index].compareTo("FC01") == 0) {
						if ((vendorId == 2414 && productId == 1283)) {
							return codeNames[index];
						} else
							return "";
					}
					else if (codeNames[index].compareTo("FM01") == 0) {
						if ((vendorId == 2414 && productId == 1283)) {
							return codeNames[index];
						} else
							return "";
					}
					else if (codeNames[index].compareTo("FI04") == 0) {
						if ((vendorId == 2414 && productId == 1283)) {
							return codeNames[index];
						} else
							return "";
					}
					else if (codeNames[index].compareTo("FI05") == 0) {
						if ((vendorId == 2414 && productId == 1283)) {
							return codeNames[index];
						} else
							return "";
					}
					// This line is reached only for a name that has no rule of its own above.
					return codeNames[index];
				} else {
					index++;
				}
			}
		}
		return "";
	}
}
