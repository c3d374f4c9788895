/*
 * Wraps one card reader reached over USB, Bluetooth or a smart card terminal, and derives model
 * names from the reader's name, its USB vendor and product ids, the version word in its device
 * descriptor, a region letter and a sub code. Each constructor stores the device handle and
 * connection type before it reads the base name, which every resolver uses. resolveModel fills
 * modelCache for getModelName. resolveDisplayModel reads subCode and sets resolvedName and
 * reservedCount, so setSubCode must run first for the sub-code cases to apply. Only objects built
 * with the USB constructor set usbDevice and usbManager, which the USB methods use.
 */
package valrebex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.text.DecimalFormat;

import javax.smartcardio.CardTerminal;

public class ReaderDevice2 {
	public int index;
	public int reservedCount;
	public final String baseName;
	public String resolvedName = "";
	public String modelCache = "";
	public String region;
	public String subCode = "";
	public char modelLetter;
	/**
	 * Set by the constructors: 1 is USB and 4 a card terminal, while the Bluetooth constructor
	 * stores whatever it is given, and types 2, 3 and 5 all read their name through
	 * bluetoothDevice.
	 */
	public final int connectionType;
	public UsbDevice usbDevice;
	public BluetoothDevice bluetoothDevice;
	public CardTerminal cardTerminal;
	public Context context;
	public UsbManager usbManager;

	public ReaderDevice2(UsbDevice device, int connType, int deviceIndex, Context ctx, String reg, String firstCode) {
		usbDevice = device;
		usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		connectionType = connType;
		index = deviceIndex;
		// connectionType and usbDevice must already be assigned here, because readDeviceName
		// branches on them; a final field read before its assignment is still 0, which would take
		// the Bluetooth branch and give an empty name.
		baseName = readDeviceName();
		context = ctx;
		region = reg;
		// firstCode must not be empty. Only its first letter is kept, and the resolvers compare it
		// with 'W' and 'M'.
		modelLetter = firstCode.charAt(0);
	}

	public ReaderDevice2(BluetoothDevice device, int connType, String reg, String firstCode) {
		bluetoothDevice = device;
		connectionType = connType;
		baseName = readDeviceName();
		region = reg;
		modelLetter = firstCode.charAt(0);
	}

	public ReaderDevice2(CardTerminal smartcardReader, String reg, String firstCode) {
		cardTerminal = smartcardReader;
		// The type is fixed at 4, which resolveModel turns into a model built from the last six
		// characters of the name.
		connectionType = 4;
		baseName = readDeviceName();
		region = reg;
		modelLetter = firstCode.charAt(0);
	}

	public void setUsbDevice(UsbDevice usbDevice) {
		this.usbDevice = usbDevice;
	}

	@SuppressLint("MissingPermission")
	public String readDeviceName() {
		try {
			if (connectionType == 1) {
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					return usbDevice.getProductName();
				} else {
					return usbDevice.getDeviceName();
				}
			} else if (connectionType == 4) {
				return cardTerminal.getName();
			} else {
				return bluetoothDevice.getName();
			}
		} catch (Exception ex) {
			return "";
		}
	}

	public UsbDevice getUsbDevice() {
		return usbDevice;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public CardTerminal getCardTerminal() {
		return cardTerminal;
	}

	public int getVendorId() {
		return usbDevice.getVendorId();
	}

	public int getProductId() {
		return usbDevice.getProductId();
	}

	// bcdDevice field of the USB device descriptor (bytes 12 and 13)
	public int getUsbVersion() {
		// The caller must already hold USB permission for usbDevice, because the connection is
		// used without a check; each call opens its own and closes it again.
		UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
		byte[] descriptors = usbDeviceConnection.getRawDescriptors();
		usbDeviceConnection.close();
		if (descriptors.length <= 13)
			return 0;
		else
			return ((descriptors[13] & 0xff) << 8 ) | (descriptors[12] & 0xff) ;
	}

	public String getUsbVersionString() {
		if (usbManager.hasPermission(usbDevice)) {
			UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
			byte[] descripters = usbDeviceConnection.getRawDescriptors();
			usbDeviceConnection.close();
			DecimalFormat df = new DecimalFormat("00");
			String low1 = Integer.toHexString(descripters[12] & 0xff);
			String high1 = Integer.toHexString(descripters[13] & 0xff);

			if (low1.length() == 1)
				low1 = "0" + low1;
			if (high1.length() == 1)
				high1 = "0" + high1;

			// The result is byte 13 in hex, a dot, then byte 12, each padded to two digits: 0x30
			// and 0x05 give "30.05".
			String version = high1 + "." + low1;
			return version;
		}
		else
			return "";
	}

	public boolean matchesModel(String modelToCompare) {
		// The string is compared with getModelName, so for USB readers it must carry the index
		// suffix, as in "TDA2900R_1".
		return (modelToCompare.compareTo(getModelName()) == 0);
	}

	public String getModelName() {
		// An empty cache means no result has been stored yet, and resolveModel stores one only for
		// types 1 and 4. Either way, USB names get "_" and the index appended.
		if (modelCache.compareTo("") == 0) {
			if (connectionType == 1) {
				return resolveModel() + "_" + index;
			}
			return resolveModel();
		} else {
			if (connectionType == 1) {
				return modelCache + "_" + index;
			}
			return modelCache;
		}
	}

	public String getDisplayModel() {
		return resolveDisplayModel();
	}

	public int getConnectionType() {
		return connectionType;
	}

	public String resolveModel() {
		if (baseName == null) {
			return "";
		}

		// For Bluetooth types, a name containing "FT" gets a prefix chosen by type: type 2 with
		// the name "FT1234" gives "TDAi301BT_FT1234". Other names pass through unchanged.
		if (connectionType == 2 || connectionType == 3) {
			if (baseName.contains("FT")) {
				if (connectionType == 2)
					return "TDAi301BT" + "_" + baseName;
				if (connectionType == 3)
					return "TDAx301BLx" + "_" + baseName;
			}
			return baseName;
		}

		if (connectionType == 1) {
			// unknown USB readers keep the device name
			String modelName = baseName;
			int productId = usbDevice.getProductId();
			int vendorId = usbDevice.getVendorId();
			// parseHexVersion turns "30.10" into 0x3010 = 12304, the same value getUsbVersion
			// builds from bytes 0x10 and 0x30.
			int bcdUSB = 0;
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				String bcdVer = usbDevice.getVersion();
				bcdUSB = parseHexVersion(bcdVer);
			} else {
				bcdUSB = getUsbVersion();
			}

			// Only exact vendor and product id pairs match, and a pair that matches none leaves
			// the base name as the model.
			if (vendorId == 1254 && productId == 20758) {
				modelName = "TDA3310x2";
				if (modelLetter == 'W')
					modelName = "TDW3310x2";
			} else if (vendorId == 1254 && productId == 22545) {
				if (modelLetter == 'W')
					modelName = "TDW2900R";
				else
					modelName = "TDA2900R";
			} else if (vendorId == 1254 && productId == 22546) {
				modelName = "TDA2910R";
			} else if (vendorId == 1254 && productId == 22548) {
				if (modelLetter == 'W')
					modelName = "TDW2900R";
				else
					modelName = "TDA2900R";
			} else if (vendorId == 1254 && productId == 22549) {
				modelName = "TDA2910R";
			} else if (vendorId == 1254 && productId == 22557) {
				if (modelLetter == 'W') {
					modelName = "TDW2920R";
				} else {
					modelName = "TDA2920R";
				}
			} else if (vendorId == 1839 && productId == 45312) {
				// In hex these bounds are 0x3010-0x30FF and 0x3000-0x300F, so high byte 0x30
				// splits on the range of the low byte.
				if (bcdUSB >= 12304 && bcdUSB <= 12543) {
					modelName = "TDA39VC2";
				} else if (bcdUSB >= 12288 && bcdUSB <= 12303) {
					modelName = "TDC39VC";
				} else {
					modelName = "TDA39Vx";
				}
			} else if (vendorId == 1839 && productId == 45056) {
				modelName = "TDA3901BE_USB";
			} else if (vendorId == 2414 && productId == 1283) {
				// In hex the ranges are 0x0500-0x05FF, 0x0200-0x0225, 0x0226-0x02FF and
				// 0x0100-0x01FF. For example, 0x0230 = 560 falls in the third range and gives
				// "TDx301VC".
				if (bcdUSB >= 1280 && bcdUSB <= 1535) {
					modelName = "TDA301VC";
				} else if (bcdUSB >= 512 && bcdUSB <= 549) {
					modelName = "TDA301VC";
				} else if (bcdUSB >= 550 && bcdUSB <= 767) {
					modelName = "TDx301VC";
				} else if (bcdUSB >= 256 && bcdUSB <= 511) {
					modelName = "R301TC";
				} else {
					modelName = "R301";
				}
			} else if (vendorId == 2414 && productId == 1562) {
				modelName = "TDAi301BT_USB";
			} else if (vendorId == 2414 && productId == 1564) {
				modelName = "TDAi301UxVx";
			} else if (vendorId == 2414 && productId == 1572) {
				modelName = "TDAx301BLx_USB";
			} else if (vendorId == 11128 && productId == 67) {
				modelName = "PDA121RS";
				if (modelLetter == 'W')
					modelName = "PDW121RS";
				if (modelLetter == 'M')
					modelName = "XDM121RS";
			} else if (vendorId == 1254 && productId == 22544) {
				// This pair is renamed only when the base name equals "cnt reader", ignoring case;
				// otherwise it keeps the base name.
				if (baseName.compareToIgnoreCase("cnt reader") == 0) {
					modelName = "PDA3500RS";
					if (modelLetter == 'W')
						modelName = "PDW_CNT";
					if (modelLetter == 'M')
						modelName = "XDM3500RS";
				}
			} else if (vendorId == 1839 && productId == 46342) {
				if (bcdUSB >= 12288 && bcdUSB <= 12303) {
					modelName = "TDC40xVC";
				}
			}
			// Caching the name here lets getModelName skip the USB lookup on later calls.
			modelCache = modelName;
			return modelName;
		}

		if (connectionType == 4) {
			// The base name needs at least six characters or substring throws; a name ending in
			// "ABC123" gives "TDA3901BE_ABC123".
			modelCache = "TDA3901BE_" + baseName.substring(baseName.length() - 6);
			return modelCache;
		}
		// Other types return the base name and leave the cache empty, so each getModelName call
		// runs this check again.
		return baseName;
	}

	public String resolveDisplayModel() {
		// The count is reset on every call and then raised by 2 for certain models, so
		// getReservedCount reports only the latest call.
		reservedCount = 0;
		if (baseName == null) {
			return "";
		}

		if (connectionType == 2 || connectionType == 3) {
			// Here the model name replaces the base name instead of prefixing it. For type 3 the
			// sub code picks the variant, and an unknown or empty sub code falls back to
			// "TDAi301BL".
			if (baseName.contains("FT")) {
				String modelName = baseName;
				if (connectionType == 2)
					modelName = "TDAi301BT";

				if(connectionType == 3) {
					if (subCode.compareTo("FI01") == 0)
						modelName = "TDAi301BL";
					else if (subCode.compareTo("FA01") == 0)
						modelName = "TDA301BL";
					else if (subCode.compareTo("FI02") == 0)
						modelName = "TDAi301BLM";
					else if (subCode.compareTo("FA02") == 0)
						modelName = "TDA301BLM";
					else
						modelName = "TDAi301BL";
				}
				return modelName;
			}
			return baseName;
		}

		if (connectionType == 1) {
			// unknown USB readers keep the device name
			String modelName = baseName;
			int productId = usbDevice.getProductId();
			int vendorId = usbDevice.getVendorId();

			// With permission, the sub code and raw descriptors refine the model. Without it the
			// call falls back to resolveModel, which ignores the sub code and leaves resolvedName
			// unchanged.
			if (usbManager.hasPermission(usbDevice)) {
				int bcdUSB = getUsbVersion();
				final UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
				byte[] descriptors = connection.getRawDescriptors();
				connection.close();

				if (vendorId == 1254 && productId == 20758) {
					modelName = "TDA3310x2";
					if (modelLetter == 'W')
						modelName = "TDW3310x2";
				} else if (vendorId == 1254 && productId == 22545) {
					if (modelLetter == 'W')
						modelName = "TDW2900R";
					else
						modelName = "TDA2900R";
				} else if (vendorId == 1254 && (productId == 22546 || productId == 22549)) {
					modelName = "TDA2910R";
				} else if (vendorId == 1254 && productId == 22548) {
					if (modelLetter == 'W')
						modelName = "TDW2900R";
					else
						modelName = "TDA2900R";
				} else if (vendorId == 1254 && productId == 22557) {
					if (modelLetter == 'W')
						modelName = "TDW2920R";
					else
						modelName = "TDA2920R";
				} else if (vendorId == 1839 && productId == 45312) {
					// These tests are not chained, so the last matching sub code wins; when none
					// matches, the base name stays.
					if (subCode.compareTo("R-021R") == 0) {
						modelName = "TDA39Vx";
					}
					if (subCode.compareTo("HM03") == 0) {
						modelName = "TDA39VC2";
					}
					if (subCode.compareTo("HM04") == 0) {
						if (bcdUSB >= 12304 && bcdUSB <= 12543) {
							modelName = "CDA39VC2";
							reservedCount += 2;
						} else if (bcdUSB >= 12288 && bcdUSB <= 12303) {
							modelName = "TDC39VC";
							reservedCount += 2;
						} else {
							modelName = "CDA39VC2-HM04";
							reservedCount += 2;
						}
					}
					if (subCode.compareTo("HM05") == 0) {
						if (bcdUSB >= 12288 && bcdUSB <= 12303) {
							modelName = "CDAi39VC";
							reservedCount += 2;
						}
					}
				} else if (vendorId == 1839 && productId == 45056) {
					modelName = "TDA3901BE_USB";
				} else if (vendorId == 2414 && productId == 1283) {
					if (subCode.compareTo("FA01") == 0) {
						modelName = "TDA301VC";
					} else if (subCode.compareTo("FA02") == 0) {
						modelName = "TDA301VM";
					} else if (subCode.compareTo("FC01") == 0) {
						modelName = "CDA301VC";
						reservedCount += 2;
					} else if (subCode.compareTo("FM01") == 0) {
						modelName = "CDM301VC";
						reservedCount += 2;
					} else if (subCode.compareTo("FI04") == 0) {
						// Any other version gives the "-FI04" name, and every FI04 case adds 2 to
						// reservedCount.
						if (bcdUSB >= 550 && bcdUSB <= 767) {
							modelName = "TDC301VC";
						} else if (bcdUSB >= 256 && bcdUSB <= 511) {
							modelName = "R301TC";
						} else {
							modelName = "CDA301VC-FI04";
						}
						reservedCount += 2;
					} else if (subCode.compareTo("FI05") == 0) {
						if (bcdUSB >= 550 && bcdUSB <= 767) {
							modelName = "CDAi301VC";
							reservedCount += 2;
						}
					}
				} else if (vendorId == 2414 && productId == 1562) {
					if (subCode.compareTo("FA01") == 0) {
						modelName = "TDA301BT_USB";
					} else {
						modelName = "TDAi301BT_USB";
					}
				} else if (vendorId == 2414 && productId == 1564) {
					if (subCode.compareTo("FI01") == 0) {
						// descriptors[13] is the high byte of the version word read by
						// getUsbVersion. A value of 5 or 8 gives "TDAi301VC", the other values
						// from 0 to 7 give "TDAi301U8A", and anything else gives the generic name.
						if (descriptors[13] == 5 || descriptors[13] == 8) {
							modelName = "TDAi301VC";
						} else if (descriptors[13] == 0 || descriptors[13] == 1 || descriptors[13] == 2 || descriptors[13] == 3 ||
								descriptors[13] == 4 || descriptors[13] == 6 || descriptors[13] == 7) {
							modelName = "TDAi301U8A";
						} else {
							modelName = "TDAi301UxVx";
						}
					} else {
						if (descriptors[13] == 5 || descriptors[13] == 8) {
							modelName = "TDAi301VC";
						} else if (descriptors[13] == 0 || descriptors[13] == 1 || descriptors[13] == 2 || descriptors[13] == 3 ||
								descriptors[13] == 4 || descriptors[13] == 6 || descriptors[13] == 7) {
							modelName = "TDAi301U8A";
						} else {
							modelName = "TDAi301UxVx";
						}
					}
				} else if (vendorId == 2414 && productId == 1572) {
					if (subCode.compareTo("FI01") == 0) {
						modelName = "TDAi301BL_USB";
					} else if (subCode.compareTo("FA01") == 0) {
						modelName = "TDA301BL_USB";
					} else if (subCode.compareTo("FI02") == 0) {
						modelName = "TDAi301BLM_USB";
					} else if (subCode.compareTo("FA02") == 0) {
						modelName = "TDA301BLM_USB";
					} else {
						modelName = "TDAi301BL_USB";
					}
				} else if (vendorId == 11128 && productId == 67) {
					modelName = "PDA121RS";
					if (modelLetter == 'W')
						modelName = "PDW121RS";
					if (modelLetter == 'M')
						modelName = "XDM121RS";
				} else if (vendorId == 1254 && productId == 22544) {
					if (baseName.compareToIgnoreCase("cnt reader") == 0) {
						modelName = "PDA_CNT";
						if (modelLetter == 'W')
							modelName = "PDW_CNT";
						if (modelLetter == 'M')
							modelName = "XDM3500RS";
					}
				} else if (vendorId == 1839 && productId == 46342) {
					if (subCode.compareTo("HM04") == 0) {
						modelName = "TDC401VC";
						reservedCount += 2;
					}
				}

				resolvedName = modelName;
				return modelName;
			}
			else {
				return resolveModel();
			}
		}

		if (connectionType == 4) {
			resolvedName = "TDA3901BE";
			return resolvedName;
		}

		if (connectionType == 5) {
			// Names under eight characters are returned unchanged.
			if (baseName.length() < 8) {
				return baseName;
			}

			// strip the 6-character suffix and a trailing separator
			String modelName = baseName.substring(0, baseName.length() - 6);
			if (modelName.endsWith("_")) {
				modelName = modelName.substring(0, modelName.length() - 1);
			}
			return modelName;
		}
		return baseName;
	}

	public String getTransportName() {
		if (baseName == null) {
			return "";
		}
		if (connectionType == 2) { // Bluetooth Classic
			return "BLT";
		}
		if (connectionType == 3) { // Bluetooth low Energy (BLE)
			return "BLE";
		}
		if (connectionType == 1) { // USB
			return "USB";
		}
		if (connectionType == 4) { // smart card terminal
			return "BLE";
		}
		// Type 5 and any unknown type give an empty transport name.
		return "";
	}

	public String getLabel() {
		String labelCode = "FL";
		// Region "CA" accepts a smaller set of sub codes for "VL", and every other region accepts
		// a wider set; any other sub code keeps "FL". region must not be null, since compareTo is
		// called on it.
		if (region.compareTo("CA") == 0) {
			if(   (subCode.equals("R-021R"))
					|| (subCode.equals("HM04"))
					|| (subCode.equals("FC01"))
					|| (subCode.equals("FM01"))
					|| (subCode.equals("FI04"))
					|| (subCode.equals("FI05"))) {

				labelCode = "VL";
			}

		} else {
			if(   (subCode.equals("R-021R"))
					|| (subCode.equals("FI01")) || (subCode.equals("FA01")) || (subCode.equals("FI02")) || (subCode.equals("FA02"))
					|| (subCode.equals("HA01")) || (subCode.equals("XA01")) || (subCode.equals("XA02"))
					|| (subCode.equals("HM01")) || (subCode.equals("HM02")) || (subCode.equals("HM03")) || (subCode.equals("HM04")) || (subCode.equals("HM05"))
					|| (subCode.equals("HM06")) || (subCode.equals("HM07")) || (subCode.equals("HM08")) || (subCode.equals("HM09"))
					|| (subCode.equals("FC01")) || (subCode.equals("FM01")) || (subCode.equals("FI04")) || (subCode.equals("FI05"))) {

				labelCode = "VL";
			}
		}

		return labelCode;
	}

	public void setSubCode(String SubCode) {
		// Only the first non-empty value is kept and later calls are ignored, while passing an
		// empty value leaves the field open to a later call.
		if (subCode.compareTo("") == 0) {
			subCode = SubCode;
		}
	}

	public int getReservedCount() {
		return reservedCount;
	}

	public final int parseHexVersion(String version) {
		// Dots are dropped and the rest is read in base 16: "30.10" gives 0x3010 = 12304. Text
		// with non-hex characters makes parseInt throw NumberFormatException.
		String postR = version.replace(".", "");
		return Integer.parseInt(postR, 16);
	}
}
