/*
 * Keeps the app's license state (status, activation code, start and end dates, serial number, last
 * seen clock time and counters) in fields and persists it as one versioned record in the
 * CSMS_CONFIG record store. getInstance builds the shared instance, whose constructor loads that
 * record; setters only change memory, so callers must call saveConfig to persist changes.
 * verifyLicense reads the /INFO.dat resource, checks its checksum, decodes its segments and, if
 * the embedded date is current, sets the status, activation code and license period. Date helpers
 * convert between DD-MM-YYYY strings, Calendar objects and timestamps, and getDaysRemaining
 * derives the remaining days from the stored period.
 */
package mbridge.csms.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import mbridge.csms.api.ThemeConfig;
import mbridge.csms.ui.ColorSMS;

/**
 * Manages license status, activation and remaining time.
 * Implemented as singleton.
 */
public final class LicenseManager {

	/**
	 * When true, getStatus reports 2 whatever the stored status is, and resetConfig starts from
	 * status 2 instead of 1.
	 */
	public static boolean trialMode = false;
	
	/** Are we enabled? */
	public static boolean enabled = false;

	/** RecordStore version read from the store */
	private int storeVersion = 0; 
	
	/** RecordStore version */
	private final int version = 3; 
	
	/** singleton instance */
	private static LicenseManager instance = null;
	
	/** config record id in CSMS store */
	private static int configRecordId;

	/** status */
	private static int status = 1;
	
	/** activation code */
	private static String activationCode = "";
	
	/** activation start date */
	private static String startDate = "";
	
	/** activation end date */
	private static String endDate = "";
	
	/** app. install date */
	private static String serialNumber = "";
	
	/** mechanism to detect the local time has been tampered with */
	private static long lastSeenTime = 0;
	
	/** renew count */
	private int renewCount = 0;
	
	/**
	 * Persisted as the last int of a version 3 record; resetConfig sets it to -1.
	 */
	private int checkState = 0;
	
	/**
	 * Id of the record in ACTIVATION_TIME, held only in memory: it is never read back from the
	 * store, so after a restart saveActivationTime adds a new record instead of overwriting the
	 * old one.
	 */
	private static int activationRecordId = 0;
	
	private static int reserved = 0;
	
	/** Creates the manager and loads the stored configuration. */
	public LicenseManager() {	
		// Instance fields are cleared before loading; the license fields are static, so they are
		// shared with any other instance and are overwritten by loadConfig.
		renewCount = 0;
		checkState = 0;
		loadConfig();
	}
	
	/**
	 * Get singleton instance
	 * @return instance
	 */
	public static LicenseManager getInstance() {
		// Lazy creation without synchronization; the first call also runs loadConfig through the
		// constructor.
		if (instance == null) {
			instance = new LicenseManager();
			return instance;
		}
		return instance;
	}
	
	/** 
	 * Get status.
	 * @return status
	 */
	public int getStatus() {
		// Trial mode overrides the stored status without changing it, so saveConfig still writes
		// the real status.
		if (trialMode)
			return 2;
		return status;
	}
	
	/** 
	 * Get activation code.
	 * @return activation code
	 */
	public String getActivationCode() {
		return activationCode;
	}
	
	/** 
	 * Set status.
	 * @param value 	status
	 */
	public void setStatus(int value) {
		status = value;
	}
	
	/** 
	 * Set activation code.
	 * @param value activation code
	 */
	public void setActivationCode(String value) {
		activationCode = value;
	}
	
	/** 
	 * Set activation start date 
	 * @param value start date
	 */
	public void setStartDate(String value) {
		startDate = value;
	}
	
	/** 
	 * Set activation end date 
	 * @param value	end date
	 */
	public void setEndDate(String value) {
		endDate = value;
	}
	
	/** 
	 * Returns activation end date 
	 * @return endDate
	 */
	public String getEndDate() {
		return endDate;
	}
	
	/** 
	 * Set app. install date
	 * @param value install date
	 */
	public void setSerialNumber(String value) {
		serialNumber = value;
	}
	
	/** 
	 * Get app. install date
	 * @return serial number (=install date)
	 */
	public String getSerialNumber() {
		return serialNumber;
	}
	
	/** 
	 * Clear activation time.
	 */
	public void clearActivationTime() {
		
		try {
			// All stores for this apps
			String[] stores;  
			
			// MIDP returns null when the suite owns no stores; the resulting exception is
			// swallowed by the empty catch, leaving nothing to delete.
			stores = RecordStore.listRecordStores();
			for (int i=0; i<stores.length; i++) {
				if (stores[i].compareTo("ACTIVATION_TIME") == 0) {
					RecordStore.deleteRecordStore("ACTIVATION_TIME");
					// Reset so the next saveActivationTime adds a record to the recreated store
					// instead of updating an id that no longer exists.
					activationRecordId = 0;
					return;
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	/** 
	 * Save activation time.
	 */
	public void saveActivationTime() {
		
		// Use local time to calculate new expiration date
		long currentTime = System.currentTimeMillis();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("ACTIVATION_TIME", true);
			
			//setup output streams
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			//write activation time
			dos.writeLong(currentTime);
			
			byte byteA[] = baos.toByteArray();
			
			// The record holds only the 8-byte timestamp; an existing id is overwritten, otherwise
			// a new record is added and its id kept.
			if (activationRecordId > 0)
				store.setRecord(activationRecordId, byteA, 0, byteA.length);
			else
				activationRecordId = store.addRecord(byteA, 0, byteA.length);
			
			// Closed and nulled here so the finally block only closes the store when an exception
			// left it open.
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e) {
		}
		finally {
			try {
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
			}
			catch (Exception t) {
			}
		}
	}
	
	/** 
	 * Is this instance activated. Always true.
	 * @return isActive
	 */
	public boolean isActive() {
		
			return true;
		
	
	}

	/**
	 * Save configuration settings.
	 */
	public synchronized void saveConfig()
	{
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("CSMS_CONFIG", true);
			
			//setup output streams
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// A record older than version 3 is dropped and rewritten from id 0, and the
			// CSMS_TEMPLATES store is deleted with it; storeVersion is raised so this happens once
			// per run.
			if (storeVersion < 3) {
				store.deleteRecord(configRecordId);
				configRecordId = 0;
				storeVersion = version;
				deleteStore("CSMS_TEMPLATES");
			}
			
			//write version data
			dos.writeInt(version);
			
			// Field order must match the case 3 branch of loadConfig exactly, since the record has
			// no field names; lastSeenTime is stored as a decimal string, not as a long.
			dos.writeInt(status);
			dos.writeUTF(activationCode);
			dos.writeUTF(startDate);
			dos.writeUTF(endDate);
			dos.writeUTF(serialNumber);
			dos.writeUTF(String.valueOf(lastSeenTime));
			dos.writeInt(renewCount);
			dos.writeInt(checkState);
			
			byte byteA[] = baos.toByteArray();
			
			// An id of 0 means no record is known yet, so a new one is added and its id kept for
			// later saves.
			if (configRecordId > 0)
				store.setRecord(configRecordId, byteA, 0, byteA.length);
			else
				configRecordId = store.addRecord(byteA, 0, byteA.length);
			
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e) {
		}
		finally {
			try {
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
			}
			catch (Exception t) {
			}
		}
	}

	private void resetConfig() {
		// Both branches clear the same fields; the only difference is the starting status, 2 in
		// trial mode and 1 otherwise.
		if (trialMode) {
			configRecordId = 0;
			status = 2;
			activationCode = "";
			startDate = "";
			endDate = "";
 
			serialNumber = "";
			// storeVersion is set to the current version so the next saveConfig does not try to
			// delete a record that was never loaded.
			storeVersion = version;
			lastSeenTime = 0;
			renewCount = 0;
			// A checkState of -1 marks state created by a reset rather than read from a version 3
			// record.
			checkState = -1;
			return;
		}
		configRecordId = 0;
		status = 1;
		
		activationCode = "";
		startDate = "";
		endDate = "";
		
		serialNumber = "";
		storeVersion = version;
		lastSeenTime = 0;
		renewCount = 0;
		checkState = -1;
	}
	
	/**
	 * Load configuration data from RecordStore.
	 */
	private synchronized void loadConfig()
	{		
		RecordStore store = null;
		try {
			// Opening with create set to true means a first run gets an empty store and falls
			// through to resetConfig.
			store = RecordStore.openRecordStore("CSMS_CONFIG", true);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			
			//get or create config record id
			if (re.hasNextElement()) {
				// Only the first record the enumeration returns is used; any further records are
				// ignored.
				configRecordId = re.nextRecordId();
				
				// parse record
				byte byteA[] = store.getRecord(configRecordId);
				//setup input streams
				ByteArrayInputStream baos = new ByteArrayInputStream(byteA);
				DataInputStream dis = new DataInputStream(baos);

				// Check version
				storeVersion = dis.readInt();
				// Each layout version extends the previous one; older versions leave the missing
				// fields at their current values, e.g. version 1 keeps serialNumber, lastSeenTime,
				// renewCount and checkState untouched.
				switch (storeVersion) {
				case 1: {
					status = dis.readInt();
					activationCode = dis.readUTF();
					startDate = dis.readUTF();
					endDate = dis.readUTF();					
					break;
				}
				case 2: {
					status = dis.readInt();
					activationCode = dis.readUTF();
					startDate = dis.readUTF();
					endDate = dis.readUTF();					
					serialNumber = dis.readUTF();		
					lastSeenTime = Long.parseLong(dis.readUTF());
					break;
				}
				case 3: {
					status = dis.readInt();
					activationCode = dis.readUTF();
					startDate = dis.readUTF();
					endDate = dis.readUTF();					
					serialNumber = dis.readUTF();		
					lastSeenTime = Long.parseLong(dis.readUTF());
					renewCount = dis.readInt();
					checkState = dis.readInt();
					break;
				}
				// An unknown version means the record cannot be parsed, so memory is reset; the
				// record itself stays until the next saveConfig overwrites it.
				default: {
					resetConfig();				
					break;
				}
				}
			}
			else {
				resetConfig();
			}
			
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e) {
		}
		finally {
			try {
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
			}
			catch (Exception t) {
			}
		}		
	}
	
	public void deleteStore(String store) {
		RecordStore outbox = null;
		try {		
			// No existence check is made: a missing store makes the call throw, and that exception
			// is ignored.
			RecordStore.deleteRecordStore(store); // try without check on existance
		}
		catch (Exception e) {
		}				
	}
	
	/**
	 * Set renew count.
	 * @param value counted
	 */
	public void setRenewCount(int value) {
		renewCount = value;
	}
	
	/**
	 * Get renew count.
	 * @return renewcount
	 */
	public int getRenewCount() {
		return renewCount;
	}
	
	/**
	 * Keeps the sequence of the last licence message in checkState, which saveConfig persists.
	 * @param value sequence
	 */
	public void setSequence(long value) {
		checkState = (int) value;
	}
	
	/**
	 * Show expiry alert and exit if the current month is at or after the configured expiry month.
	 * @param app main class
	 */
	public void showExpiryAlert(ColorSMS app) {
		// Expiry is judged against the build-time ThemeConfig.year and month, not the license
		// dates.
		boolean isExpired = true;
		java.util.Calendar c = java.util.Calendar.getInstance();

		c.setTime(new java.util.Date(System.currentTimeMillis()));

		if (c.get(java.util.Calendar.YEAR) < ThemeConfig.year) {
			isExpired = false;
		} else if (c.get(java.util.Calendar.YEAR) == ThemeConfig.year) {
			// Calendar months are 0-based, so 1 is added; with a configured month of 6 in the same
			// year, June gives 5 + 1 = 6, which is not below 6, so June already counts as expired.
			if (c.get(java.util.Calendar.MONTH) + 1 < ThemeConfig.month) {
				isExpired = false;
			}
		}
		if (isExpired) {
			Alert a = new Alert(ColorSMS.strings.lookupName(3002),
					ColorSMS.strings.lookupName(5038), null, AlertType.INFO);
			a.setTimeout(5000);
			ColorSMS.display.setCurrent(a);
			try {
				// Blocks the calling thread for the alert's 5 second timeout before exiting, so
				// the message stays visible.
				Thread.sleep(5000);
			} catch (Exception e) {
			}
			app.exitApp();
		}
	}
	
	/**
	 * Check if the user has tampered with the clock;
	 * this mechanism is not fool-proof.
	 */	
	public boolean isClockAdvancing() {
		//	Use local time to calculate new expiration date
		long currentTime = System.currentTimeMillis();
		
		// Only updates lastSeenTime in memory; it reaches the store only on the next saveConfig. A
		// clock equal to or behind the last seen time returns false and leaves the value
		// unchanged.
		if (lastSeenTime < currentTime) {
			lastSeenTime = currentTime;
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the amount of days remaining until the subscription expires.
	 * @return result the number of days
	 */
	public int getDaysRemaining()
	{
		long currentTime = System.currentTimeMillis();
					
		Calendar cal = parseDate(startDate);
		// parseDate returns the epoch for an empty string, so a zero timestamp means no start date
		// has been set.
		if (cal.getTime().getTime() ==  0L) {
			return 0;
		}
		
		Calendar endCal = parseDate(endDate);
		if (endCal.getTime().getTime() ==  0L) {
			return 0;
		}
		// Status 15 always yields 0 days, whatever the dates are.
		if (status == 15) {
			return 0;
		}
				
		// Inside the period the count runs from today's midnight to the end date's midnight; e.g.
		// today at any hour with the end date 5 days ahead gives 5 * 86400000 / 86400000 = 5.
		// Before the start -1 is returned, after the end 0.
		if (cal.getTime().getTime() <=  currentTime && currentTime <= endCal.getTime().getTime()) {
			 //valid
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new java.util.Date(currentTime));
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.AM_PM, 0);

			long tsLocalTime = calendar.getTime().getTime();
			// Integer division truncates, so a partial day left over from a time-zone or daylight
			// shift is dropped.
			int days =  (int)((endCal.getTime().getTime() - tsLocalTime) / (1000L * 60L * 60L * 24L));
			return days;
		}
		else if (currentTime < cal.getTime().getTime()) {
			//before the start date
			return -1;
		}
		else {
			 // in the past
			return 0;
		}
	}
		
	/**
	 * Add days to a date;
	 * @param formattedDate date string
	 * @param days (to add) integer value
	 * @return new date
	 */
	public Date addDays(String formattedDate, int days) {
		Calendar cal = parseDate(formattedDate);
		// Days are added as fixed 24 hour blocks in milliseconds, cast to long first so large day
		// counts do not overflow int arithmetic.
		return new Date(cal.getTime().getTime() + ((long)days * 24L * 3600L * 1000L));		
	}
	
	/**
	 * Set license period (startdate, expirationdate).
	 * @param startDate
	 * @param days
	 */
	public void setPeriod(String startDate, int days) {
		setStartDate(startDate);
		// The end date is stored as DD-MM-YYYY, so it keeps only the calendar day of start plus
		// days.
		setEndDate(formatDateNumeric(addDays(startDate, days).getTime()));
	}
	
	/**
	 * Returns Calendar object for a date.
	 * @param dateToParse (format must be DD-MM-YYYY)
	 * @return Calendar object
	 */
	public Calendar parseDate(String dateToParse) {
		Calendar cal = Calendar.getInstance();
		
		// Null or empty input maps to the epoch; callers such as getDaysRemaining test for a zero
		// timestamp to detect an unset date.
		if (dateToParse == null || dateToParse.compareTo("") == 0) {
			cal.setTime(new Date(0L));
			return cal;
		}
		
		// Fixed positions require the exact DD-MM-YYYY layout; a shorter or non-numeric string
		// throws StringIndexOutOfBoundsException or NumberFormatException.
		cal.set(Calendar.YEAR, Integer.parseInt(dateToParse.substring(6, 10)));
		cal.set(Calendar.MONTH, Integer.parseInt(dateToParse.substring(3, 5))-1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateToParse.substring(0, 2)));
		
		// Clearing the time fields with AM_PM set to 0 puts the result at local midnight, which
		// keeps day differences whole.
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, 0);
		
		return cal;
	}
	
	/**
	 * Returns a numeric date string (DD-MM-YYYY) based on a provided timestamp.
	 * @param dateToFormat timestamp to format
	 * @return formatted date
	 */
	public String formatDateNumeric(long dateToFormat) {
	  	String result = new String("");
		Calendar c = java.util.Calendar.getInstance();
		c.setTime(new java.util.Date(dateToFormat));
		
		int day = c.get(java.util.Calendar.DATE);
		int month = c.get(java.util.Calendar.MONTH)+1;
		int year = c.get(java.util.Calendar.YEAR);
		
		// day / 10 is 0 only for single-digit days, which get a leading zero: day 7 gives "07-",
		// day 12 gives "12-".
		if ((day / 10) <= 0) {
			result += "0" + day + "-";
		} else {
			result += day + "-";
		}
	
		if ((month / 10) <= 0)  {
			result += "0" + month + "-";
		} else {
			result += month + "-";
		}
	
		result += year;
		return result;
	}
	
	/**
	 * Returns a date string with the month name (Mon-DD-YYYY) based on a provided timestamp.
	 * @param dateToFormat timestamp to format
	 * @return formatted date
	 */
	public String formatDateMonthName(long dateToFormat) {
	  	String result = new String("");
		Calendar c = java.util.Calendar.getInstance();
		c.setTime(new java.util.Date(dateToFormat));
		
		int day = c.get(java.util.Calendar.DATE);
		int year = c.get(java.util.Calendar.YEAR);
		
		String month = "";
		// Calendar.MONTH is 0-based; each constant maps to a three-letter English name,
		// independent of the device locale.
		switch (c.get(java.util.Calendar.MONTH)) {
		case java.util.Calendar.JANUARY: {
			month = "Jan";
			break;
		}
		case java.util.Calendar.FEBRUARY: {
			month = "Feb";
			break;			
		}
		case java.util.Calendar.MARCH: {
			month = "Mar";
			break;			
		}
		case java.util.Calendar.APRIL: {
			month = "Apr";
			break;			
		}
		case java.util.Calendar.MAY: {
			month = "May";
			break;			
		}
		case java.util.Calendar.JUNE: {
			month = "Jun";
			break;			
		}
		case java.util.Calendar.JULY: {
			month = "Jul";
			break;			
		}
		case java.util.Calendar.AUGUST: {
			month = "Aug";
			break;			
		}
		case java.util.Calendar.SEPTEMBER: {
			month = "Sep";
			break;			
		}
		case java.util.Calendar.OCTOBER: {
			month = "Oct";
			break;			
		}
		case java.util.Calendar.NOVEMBER: {
			month = "Nov";
			break;			
		}
		case java.util.Calendar.DECEMBER: {
			month = "Dec";
			break;			
		}			
		}

		result += month + "-";
						
		if ((day / 10) <= 0)  {
			result += "0" + day + "-";
		} else {
			result += day + "-";
		}

		result += year;
		return result;
	}
	
	/**
	 * Returns the last active day (the day before the end date).
	 * @return lastActiveDay formatted string
	 */
	public String getLastActiveDay()
	{
		// get end timestamp
		long endTimeSec = parseDate(endDate).getTime().getTime() - (1000L * 60L * 60L * 24L);
	   
		// format end date
		return formatDateMonthName(endTimeSec);
	}
	
	/**
	 * Gets the info resource contents.
	 * @return contents, or null if missing or unreadable
	 */
	public String readInfoResource()
	{
		// Loaded from the application's own resources; null means the resource is not present.
		InputStream is = getClass().getResourceAsStream("/INFO.dat");
		
		String fileContents = null;
		
		try {
			// Throwing here routes a missing resource into the same catch as a read failure, so
			// both return null.
			if (is == null) {
				throw new Exception();
			}
	
			StringBuffer retval = new StringBuffer();
			while(true)
	        {
	            int c = 0;
	            if((c = is.read()) == -1)
	            {
	                break;
	            }
	            else
	            {
	                // Each byte becomes one char with no charset decoding, so only single-byte
	                // content survives unchanged.
	                retval.append((char)c);
	            }
	        }
			is.close();
			fileContents = retval.toString();
		} 
		catch (Exception e) {
			fileContents = null;
		}
		
		return fileContents;
	}
	
	/**
	 * Decodes a string (not a super-strong decryption).
	 * @param encryptedString s to decrypt (returned)
	 * @return decrypted string
	 */
	public String decodeString(String encryptedString) {	     
	    StringBuffer toReplace = new StringBuffer(32);
	    // Characters are processed in pairs, so the input must have an even, non-zero length; an
	    // odd length makes charAt(i + 1) throw.
	    int encryptedStringLength = encryptedString.length();
	    byte a1, a2, b1, b2;
	 
	    for (int i = 0; i < encryptedStringLength; i = i+2) {
	    	a1 = (byte)encryptedString.charAt(i);
	    	a2 = (byte)encryptedString.charAt(i+1);
	    	
	    	// Masks 0x0D and 0xF2 split each byte into complementary bit groups, and the 0x0D bits
	    	// are then exchanged between the two bytes of the pair.
	    	b1 = (byte)(a1 & 0x0D);
	    	b2 = (byte)(a2 & 0x0D);
	    	
	    	//swap some bits
	    	a1 = (byte)((a1 & 0xF2) | b2); 
	    	a2 = (byte)((a2 & 0xF2) | b1);
	     
	    	//swap nibbles
	    	a1 = (byte)(a1 & 0x88 | ((a1 & 0x70) >> 4) | ((a1 & 0x07) << 4)); 
	    	// Swaps bits 0–2 with bits 4–6 while keeping bits 3 and 7 in place.
	    	a2 = (byte)(a2 & 0x88 | ((a2 & 0x70) >> 4) | ((a2 & 0x07) << 4)); 
	    	
	    	toReplace.append((char)a1);
	    	toReplace.append((char)a2);
	    }
	 
	    // A trailing '$' after decoding marks the end of the text and is removed; a string without
	    // it is returned whole.
	    String returnString = toReplace.toString();
	    
	    //does the decoded string contain the end char?
	    if (returnString.charAt(returnString.length()-1) == '$') {
	       	 returnString = returnString.substring(0, returnString.length()-1); //remove it	 
	    }
	    return returnString;
	} 

	/**
	 * Calculates a check value.
	 * @param stringToMap 
	 * @return hash value
	 */
	public String computeChecksum(String stringToMap) {
		// Result is String.hashCode XORed with a fixed mask and written in decimal, so it may be
		// negative.
		int calcCheck = stringToMap.hashCode();
	    calcCheck = calcCheck ^ 0x5C67F364;
		return String.valueOf(calcCheck);
	}
	    
	/**
	 * Reads the info resource and verifies its license data.
	 * @return true if the license data is valid
	 */
	public boolean verifyLicense() {
		String fileContents = readInfoResource();
		int fileLength = 0;
		
		// A null result covers both a missing and an unreadable resource.
		if (fileContents == null || fileContents == "") {
			return false;
		}
		fileLength = fileContents.length();
		
		// 3 data segments and 1 checksum: separated by \n\n
		int tokenCount = countOccurrences(fileContents, "\n\n"); 
		// The resource is expected as three encoded segments and a checksum separated by blank
		// lines, e.g. "AAAA\n\nBBBB\n\nCC\n\nsum" gives separators at 4, 10 and 14.
		int token1 = 0;
		int token2 = 0;
		int token3 = 0;
		
		if (tokenCount == -1) {
			return false;
		}
		
		// Three or fewer separators are taken in order; any of them missing leaves an index of -1
		// and fails the range test below.
		if (tokenCount <= 3) { 
			token1 = fileContents.indexOf("\n\n"); 
			token2 = fileContents.indexOf("\n\n", token1+2); 
			token3 = fileContents.indexOf("\n\n", token2+2); 
		}
		else {
			// more separators than segments: locate the segments by the spacing of the separators
			int idx = findSeparatorAfter(fileContents, "\n\n", tokenCount);
			
			// No separator with the expected spacing was found.
			if (idx == -1) {
				return false;
			}
			
			// other separators based on index
			token1 = idx-12;
			// The anchor is the separator followed by a 2-character segment; the first separator
			// is assumed 12 characters before it and the third 4 after it.
			token2 = idx;
			token3 = idx+4;
		}
		
		String sLinecode = null;
		String sCustCode  = null;
		String sInXWeeks = null;
		String sDataCheck = null;
	
		// Every separator must be inside the text with at least one character after it; otherwise
		// a segment would be empty or out of range.
		if (token1 > 0 && token2 > 0 && token3 > 0 && token1+2 < fileLength && token2+2 < fileLength && 
			token3+2 < fileLength) {
			// With separators at 4, 10 and 14 the segments are [0,4), [6,10), [12,14) and
			// everything from 16.
			sLinecode =  fileContents.substring(0, token1);
			sCustCode =  fileContents.substring(token1+2, token2);
			sInXWeeks =  fileContents.substring(token2+2, token3);
			sDataCheck = fileContents.substring(token3+2);
			// The checksum covers the still-encoded segments, so it is compared before any
			// decoding.
			String sConcatDataToCheck = sLinecode + sCustCode + sInXWeeks;
			String sControlDataCheck  = computeChecksum(sConcatDataToCheck);
			
			if (sDataCheck == null || sControlDataCheck == null || sDataCheck.compareTo(sControlDataCheck) != 0) {
				return false;
			}
		}
		else {
			return false;
		}
	 
		// decode the segments
		sLinecode = decodeString(sLinecode);
		// The second segment must decode to a DD-MM-YYYY date and the third to an integer, or
		// parseDate and parseInt throw out of this method.
		sCustCode = decodeString(sCustCode);
		sInXWeeks = decodeString(sInXWeeks);
		
		// check expiration timestamp
		long currentTime = System.currentTimeMillis();
		
		// get end timestamp
		long expirationTime = parseDate(sCustCode).getTime().getTime();
		
		// valid during that day, with a 6 hour margin on both sides
		if (expirationTime + (24 * 3600 * 1000) + (6 * 3600 * 1000) > currentTime &&
			expirationTime - (6 * 3600 * 1000) < currentTime) {
				
				// get activation / validity period
				status = 2;
				
				activationCode = sLinecode;
				
				// The validity window runs from 6 hours before the decoded date's midnight to 30
				// hours after it. Within it, status becomes 2 and the third segment is passed to
				// setPeriod as a day count; 0 or less leaves the start and end dates unchanged.
				int inXWeeks = Integer.parseInt(sInXWeeks);
				if (inXWeeks > 0) {
					setPeriod(sCustCode, inXWeeks);
				
				}
				// Only memory is updated; callers must still call saveConfig to persist it.
				return true;
		}
		
		return false; // expired
	}
	
	/*
	* Returns the number of occurrences of a substring in a string, or -1 if there are none.
	*
	* @param str
	* @param substr
	* @return result
	*/
	int countOccurrences(String str, String substr) {
		// Returns -1 rather than 0 when there is no match, so callers can test for -1.
		int result = -1;
		
		int len = str.length();
		
		for (int i=0; i<len; i++){
			int idx = str.indexOf(substr, i);
			if (idx != -1) {
				if (result == -1) {
					result = 0;
				}
				result++;
				// The loop's own i++ runs after this jump, so the next search starts one character
				// past the end of the match.
				i = idx + substr.length();
				if (i >= len) {
					i = len-1;
				}
			}
		}

		return result;
	}
	
	/*
	* Returns the index of the separator whose distances to the neighbouring separators
	* match the expected segment layout, or -1 if there is none.
	*
	* @param str
	* @param substr
	* @param minCount number of separators in str
	* @return result
	*/
	int findSeparatorAfter(String str, String substr, int minCount) {
		int result = -1;
		
		// One slot per separator plus a final slot for the text length, so the last segment has a
		// right boundary.
		int[] indices = new int[minCount+1];
		
		int counter = -1;
		int resultsLen = indices.length;
		int len = str.length();
		
		for (int i=0; i<len; i++){
			int idx = str.indexOf(substr, i);
			if (idx != -1) {
				counter++;
				indices[counter] = idx;
				i = idx + substr.length();
				if (i >= len) {
					i = len-1;
				}
			}
		}
		// The text length acts as a closing boundary, e.g. separators at 3, 12, 24 and 28 in a
		// 40-character text give [3, 12, 24, 28, 40].
		indices[resultsLen-1] = len;
		
		// Looks for a separator with at least 5 characters before it, exactly 4 to the next
		// separator and at least 5 after that, beyond position 10. In [3, 12, 24, 28, 40], index 2
		// qualifies: 24 - 12 = 12, 28 - 24 = 4, 40 - 28 = 12, so 24 is returned.
		for (int dearmIdx=1; dearmIdx<resultsLen; dearmIdx++) {
			if ( (dearmIdx+2) < resultsLen &&
				(indices[dearmIdx] -indices[dearmIdx-1] >= 5) &&
				(indices[dearmIdx+1]-indices[dearmIdx] == 4) &&
				(indices[dearmIdx+2]-indices[dearmIdx+1] >= 5) &&
				indices[dearmIdx] > 10) {
				// Only the first matching separator is used.
				result = indices[dearmIdx];
				break;
			}
		}
	
		return result;
	}
	
	/**
	 * Deletes all message and config stores and resets the configuration.
	 */
	public void resetStores() {
		RecordStore outbox = null;
		String[] strStores = { "CSMS_INBOX", "CSMS_OUTBOX",
				"CSMS_DRAFTS", "CSMS_SENTITEMS",
				"CSMS_ARCHIVE", "CSMS_CONFIG"};
		
		for (int i = 0; i < strStores.length; i++) {
			try {
				// Opening without create throws for a missing store, which the catch treats as
				// nothing to delete.
				outbox = RecordStore.openRecordStore(strStores[i], false);
				
				if (outbox != null) {
					outbox.closeRecordStore();
					
					// The store is closed first because MIDP refuses to delete a record store that
					// is still open.
					RecordStore.deleteRecordStore(strStores[i]); 
				}
				else {
					outbox.closeRecordStore();
				}
			}
			catch (Exception e) {
				// store does not exist; continue
			}
		}
		// Clears the in-memory state to match the deleted CSMS_CONFIG store; configRecordId
		// becomes 0, so the next saveConfig adds a new record.
		resetConfig();
	}
}
