/*
 * Connects a card reader device, selects the card applet and reads card data into a shared
 * 6500-byte buffer, returning decoded text fields and a photo stream. connect must succeed first
 * so that reader is set. selectApplet then sets connected and cardVersion, which every read method
 * checks. Reads place blocks at fixed offsets in cardBuffer, and readPersonalInfo slices those
 * offsets back out and joins the decoded fields with '#'. Errors come back as negative codes or as
 * strings such as "-7".
 */
package valrebex;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ThaiIdCardReader{	
	public final int defaultStatus=0;
	public final int personalOffset=5118;
	public final int addressOffset=5497;
	public final int cardInfoOffset=5657;
	public final int endOffset=5671;
	public final int flagOffset=5672;
	public DeviceConfig config;
	public String cardData=null;
	public Context appContext=null;
	public final String deviceName;
	public ReaderDevice reader=null;
	public String charsetName="Cp874";
	public boolean connected=false;
	public String appId="A000000054480001";
	public final byte[] cardBuffer=new byte[6500];
	public String cardVersion="0000";
	public String accessCode;
	
	public ThaiIdCardReader(String deviceName,DeviceConfig config){  
		this.deviceName=deviceName;
		this.config=config;
	}
	
	/**
	 * A null device clears reader and cardData and returns 0. Otherwise the device field is read.
	 * Unless the profile label is "VL", it then needs verifyCode and a passing license check, and
	 * the space-stripped field is verified for the four known device types, with any other type
	 * yielding -2. Only a result of 0 stores the device and context.
	 */
	public int connect(Context context, ReaderDevice device, ReaderDevice2 offi_license, boolean verifyCode, String licFile, String licPass)
	{
		if(device==null)  // for reader disconnected
		{
			this.reader=device;
			cardData=null;
			return 0;
		}

		// for reader connected


		int res=0;
		int checkRes=-1;
		accessCode=licFile;
		LicenseFileParser cls=new LicenseFileParser();
		try
		{

			// load id from device
			cardData=device.readField(offi_license);
			device.readFieldRaw(offi_license);

			if (offi_license.getLabel().compareTo("VL") == 0) // VL devices skip the license check
			{
				res=0;
			} else {
				if (verifyCode) {

					checkRes = cls.checkLicense(accessCode, licPass);

					if (checkRes != 0)
						return -2;

					if (cardData == null)
						return -2;

					cardData = cardData.replaceAll(" ", "");

					if (device.getType() == ReaderDevice.DeviceType.BT_DEVICE) {
							res=cls.verifyReader(cardData);
					}
					else if (device.getType() == ReaderDevice.DeviceType.USB_DEVICE)
							res=cls.verifyReader(cardData);

					else if(device.getType()==ReaderDevice.DeviceType.BTLE_DEVICE)
							res=cls.verifyReader(cardData);

					else if(device.getType()==ReaderDevice.DeviceType.ACS_DEVICE)
							res=cls.verifyReader(cardData);

					else
						res = -2;

				} // end check code
				else
					return -2;

			}  // end if vl

		} // catch errors
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
			// A missing license file returns -1 at once and leaves reader unchanged.
			return -1;
		} catch (UnsupportedEncodingException ex) {
			// An encoding failure reports the license check result, so the device is still
			// accepted if that check had returned 0.
			res = checkRes;
			ex.printStackTrace();
		}

		if (res == 0) { // success check code
			this.reader = device;
			appContext = context;
		}
		return res;

	}

	
	
	public int selectApplet(){
		if(reader==null)
			return -3;
		// Any nonzero card status is passed back to the caller before the applet is selected.
		int rc=reader.powerOn();
		if(rc!=defaultStatus){   // reader or card error
			return rc;
		}
		rc=reader.selectApplet(appId);   // select applet
		// 0x6a82 is treated as applet not found and returns 1. Any other status whose high byte is
		// not 0x90 also clears connected and returns 1.
		if(rc!=0x6a82){
			if((rc&0xff00)!=0x9000){
				connected=false;
				return 1;
			}
			connected=true;
			// The version decides the read layout: "0002" switches later reads to other file
			// selectors, offsets and lengths.
			byte[] ver=reader.readVersion();
			if(ver==null)
				return -8;
		
			cardVersion=decodeText(ver);
			
		}else{  // applet not found
			connected=false;
			return 1;
		}
		
		return 0;
		
	}
	
	public boolean isConnected(){
		if (reader!=null)
			return reader.isConnected();
		else
			return false;
	}
	
	public int getReaderStatus(){
		return reader.getStatus();
	}
	
	public String readField(ReaderDevice2 type){
		return reader.readField(type).replaceAll(" ", "");
	}
	
	public String getDeviceInfo(){
		return reader.getDeviceInfo();
	}
	
	public String readFieldRaw(ReaderDevice2 type){
		return reader.readFieldRaw(type);
	}
	
	public void disconnect(){
		reader.disconnect();
	}
	
	public boolean readPersonalBlock(){
		try{
			
			byte[] temp;
			
			// Both layouts copy to index 0 of cardBuffer, and getPhotoStream then copies the first
			// 5120 bytes from there.
			if(cardVersion.contentEquals("0002")){
				temp=reader.readBinary(1,381, 5118);
				if(temp==null)
					return false;
			
				System.arraycopy(temp, 0, cardBuffer,0, temp.length);
			}else{
				temp=reader.readBinary(0,379, 5120);
				if(temp==null)
					return false;
				
				System.arraycopy(temp, 0, cardBuffer,0, temp.length);
			}
			
			return true;
		
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Reads the 13 bytes at offset 4, the same slice readPersonalInfo returns first. "-7" means no
	 * applet was selected, and "-6" means the read failed.
	 */
	public String readCitizenId(){
		if(!connected)
			return "-7";
		byte[] temp;
		int file=0;
		if(cardVersion.contentEquals("0002"))
			file=1;
		
		temp=reader.readBinary(file, 4, 13);
		if(temp==null)
			return "-6";
		
		return decodeText(temp);
	}
	
	/**
	 * trim removes every char up to U+0020, so NUL padding goes as well as spaces. An unsupported
	 * charset yields an empty string.
	 */
	public String decodeText(byte[] temp){
		String decodeTemp="";
		try {
			decodeTemp = new String(temp,charsetName);
		} catch (UnsupportedEncodingException e) {
			// unsupported charset: fall back to empty text
		}
		decodeTemp=decodeTemp.trim();
		return decodeTemp;
	}
	
	public final boolean readBlocks(int type){
		// Clearing first means any byte not read stays zero, which decodeText trims away.
		Arrays.fill(cardBuffer, (byte)0);
	
		if(cardVersion.contentEquals("0002")){
			byte[] temp=reader.readBinary(1, 0, 377);
			if(temp==null){
				return false;
			}
			// Personal data fills 5118..5494, and the address block starts at 5497, leaving a gap.
			System.arraycopy(temp, 0, cardBuffer, personalOffset, temp.length);
			
			temp=reader.readBinary(0, 4, 150);   // address block
			if(temp==null){
				return false;
			}
			System.arraycopy(temp, 0, cardBuffer, addressOffset, temp.length);
		
		}else{
			byte[] temp=reader.readBinary(0, 0, 377);
			if(temp==null){
				return false;
			}
			System.arraycopy(temp, 0, cardBuffer, personalOffset, temp.length);
		
			temp=reader.readBinary(0, 5497, 174);
			if(temp==null){
				return false;
			}
			// The 174 bytes are split so the address fills 5497..5656 and the last 14 bytes land
			// at cardInfoOffset 5657, ending at endOffset 5671.
			System.arraycopy(temp, 0, cardBuffer, addressOffset, 160);
			System.arraycopy(temp, 160, cardBuffer, cardInfoOffset, 14);
			
			// Only type 2 reads the extra byte for the 15th field. In the "0002" layout it is
			// never read and stays zero.
			if(type==2){
				temp=reader.readBinary(0, 5931, 1);
				if(temp==null)
					return false;
				System.arraycopy(temp, 0, cardBuffer, flagOffset, 1);
			}
			
			
		}
		
		return true;

	}
	
	public String readPersonalInfo(int type){
		if(!connected)
			return "-7";
		
		if(!readBlocks(type))
			return null;
	
		String output="";
	
		int[][] fieldMap;
	
		// each entry: {offset, length, block start}; {-1,-1} is the whole address block
		if(type==0){
			int[][] map={{4,13,personalOffset},{17,100,personalOffset},{117,100,personalOffset},{-1,-1,addressOffset},{225,1,personalOffset},{217,8,personalOffset},{246,100,personalOffset},{359,8,personalOffset},{367,8,personalOffset},{0,14,cardInfoOffset}};
			fieldMap=map;
		}else if(type==1){
			// Type 1 adds four personal slices. Any type other than 0 or 1 also adds the flag
			// byte, giving 15 entries.
			int[][] map={{4,13,personalOffset},{17,100,personalOffset},{117,100,personalOffset},{-1,-1,addressOffset},{225,1,personalOffset},{217,8,personalOffset},{246,100,personalOffset},{359,8,personalOffset},{367,8,personalOffset},{0,14,cardInfoOffset},{226,20,personalOffset},{346,13,personalOffset},{0,4,personalOffset},{375,2,personalOffset}};
			fieldMap=map;
		}else{
			int[][] map={{4,13,personalOffset},{17,100,personalOffset},{117,100,personalOffset},{-1,-1,addressOffset},{225,1,personalOffset},{217,8,personalOffset},{246,100,personalOffset},{359,8,personalOffset},{367,8,personalOffset},{0,14,cardInfoOffset},{226,20,personalOffset},{346,13,personalOffset},{0,4,personalOffset},{375,2,personalOffset},{0,1,flagOffset}};
			fieldMap=map;
		}
		
		for(int i=0;i<fieldMap.length;i++){
			int offset=fieldMap[i][0];
			int length=fieldMap[i][1];
			int source=fieldMap[i][2];
			byte[] temp;
			
			// The address length follows the layout: 150 bytes for "0002", otherwise 160.
			if(offset==-1&&length==-1){
				
				if(cardVersion.contentEquals("0002"))
					temp=new byte[150];
				else
					temp=new byte[160];
				
				System.arraycopy(cardBuffer, addressOffset, temp, 0, temp.length);
				
			}else{
				temp=new byte[length];
				System.arraycopy(cardBuffer, source+offset, temp, 0, length);
			}
			
			
			String t=decodeText(temp);
			
			if(offset==-1&&length==-1){ // pad the address to 8 '#'-separated parts
				// Example: a 7-part address whose first part is "12 Moo" becomes "12#Moo#...". If
				// the first part has no space, an empty part is inserted after it instead. Java's
				// split drops trailing empty parts, which lowers the count.
				if(t.split("#").length!=8)
					if(t.split("#")[0].split(" ").length==1)
						t=t.replaceFirst("#", "##");
					else
						t=t.replaceFirst(" ", "#");
			}
			
			// A zero or space flag byte would decode to an empty string, so a single space keeps
			// the field present.
			if(fieldMap.length==15&&i==14&&temp.length==1&&(temp[0]==0||temp[0]==' '))
				t=" ";   // empty flag byte
			
			// Fields 1 and 2 may hold '#'-separated parts, and each part is trimmed so padding
			// inside the field does not reach the output.
			if(i==1||i==2){
				String parts[]=t.split("#");
				String total="";
				for(int j=0;j<parts.length;j++){
					total+=parts[j].trim();
					if(j!=parts.length-1)
						total+="#";
				}
				
				t=total;
			}
				
			// Every field is joined by '#', so the address adds several separators beyond the
			// entry count.
			if(i>0)
				output+="#";
			
			output+=t;
			
		}
		
		return output;
		
	}
	
	public InputStream getPhotoStream(){
		if(!connected)
			return null;
		
		if(!readPersonalBlock())
			return null;

		// The stream holds the first 5120 bytes of cardBuffer, including zeros left after the
		// block just read.
		byte[] temp=new byte[5120];
		System.arraycopy(cardBuffer, 0, temp, 0, 5120);
		return new ByteArrayInputStream(temp);
	}
	
	public boolean isReady(){
		return connected;
	}
	
	/**
	 * The reader's protocol goes back through protocol[0]. The return value only reflects whether an
	 * applet was selected.
	 */
	public int readAtr(int[] protocol,String[] atrHex){
		protocol[0]=reader.readAtr(atrHex);
		
		if(connected)
			return 0;
		else
			return 1;
	}
	
	public String readEmvText(){
		try {
			if(reader==null)
				return null;
			return reader.readEmvText();
		}catch(Exception ex){
			return null;
		}
	}
	
	public String getEmvText(){
		return readEmvText();
	}
	
	
}
