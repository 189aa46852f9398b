package net.alrevio.protocol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.model.PensoRecordsSummary.WeatherStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementation of the SMS communication protocol version 5
 * 
 */
public class PensoSMSProtocol5 extends PensoProtocol {

	/* the decoded protocol version */
	private static int PROTOCOL_VERSION = 5;
	
	/* SMS string structure, 145 characters "content" between two fingerprint characters #...# */
	protected final static String SMS_REGEX = "#([\\$%&'\\(\\)\\*\\+\\-\\./,:;<=>\\?@a-zA-Z0-9_]{145})#";
	
	/* Example SMS string */
	protected final static String SMS_DUMMY = "" +
			"#%='.9" +
			"$$k+" +
			"$$(5@" +
			"(ic" +
			"$$A+" +
			"a%" +
			"$A+" +
			"W%" +
			"$A+" +
			"R%" +
			"$A+" +
			"M%" +
			"$A+" +
			"H%" +
			"$@+" +
			"C%" +
			"$@+" +
			">%" +
			"$@+" +
			"9%" +
			"$@+" +
			"/%" +
			"$@+" +
			"/%" +
			"$@+" +
			"9%" +
			"$?+" +
			"R%" +
			"$>+" +
			"+&" +
			"$=+" +
			"D&" +
			"$>+" +
			"X&" +
			"$?+" +
			",'" +
			"$?+" +
			"J'" +
			"$@+" +
			"c'" +
			"$C+" +
			"6'" +
			"$D+" +
			"g&" +
			"$D+" +
			"X&" +
			"$D+" +
			"N&" +
			"$D+" +
			"?&" +
			"$D+" +
			"5&" +
			"$$$$$$" +
			"D" +
			"#";
			
	/**
	 * Character positions within the matched string, where index 0 is the leading '#' kept by
	 * find. Multi-character fields span several positions: the GSM id at 7-8, the scale id at
	 * 13-14, the scale pin at 15-17.
	 */
	protected final static int SMS_VERSION_OFFSET = 1;

	protected final static int SMS_FIRMWARE_VERSION_OFFSET = 2;
	
	protected final static int SMS_DAY_OFFSET = 3;
	
	protected final static int SMS_MONTH_OFFSET = 4;
	
	protected final static int SMS_YEAR_OFFSET = 5;

	protected final static int SMS_YEAR_MAX = 81;
	
	protected final static int SMS_HOUR_OFFSET = 6;
	
	protected final static int SMS_GSM_ID_OFFSET = 7;
	
	protected final static int SMS_BOX_RESTARTS_OFFSET = 9;
	
	protected final static int SMS_GSM_BATTERY_OFFSET = 10;
	
	protected final static int SMS_GSM_SIGNAL_OFFSET = 11; /* quality (bits 3-5) and rssi (bits 0-2) */
	
	protected final static int SMS_GSM_DEPOSIT_OFFSET = 12;

	protected final static int SMS_SCALE_ID_OFFSET = 13;

	protected final static int SMS_SCALE_PIN_OFFSET = 15;
	
	protected final static int SMS_SCALE_BATTERY_OFFSET = 18;
	
	protected final static int SMS_SCALE_SIGNAL_OFFSET = 19;

	protected final static int SMS_WEATHER_BATTERY_OFFSET = 20;
	
	protected final static int SMS_WEATHER_SIGNAL_OFFSET = 21;
	
	/**
	 * Seven records of 14 characters from position 22, so the last record ends at index 119,
	 * inside the 147-character match.
	 */
	protected final static int SMS_RECORD_OFFSET = 22;
	
	/* Number of daily records within a single SMS */
	protected final static int SMS_RECORD_NUM = 7;

	/* the offset of the next daily record within the SMS (weight / temperature values for the next day) */
	protected final static int SMS_RECORD_SIZE = 14;

	/**
	 * Positions inside one daily record, relative to SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE.
	 */
	protected final static int SMS_RECORD_SCALE_BATTERY_OFFSET = 0;
	
	protected final static int SMS_RECORD_SCALE_SIGNAL_OFFSET = 1;
	
	protected final static int SMS_RECORD_WEATHER_BATTERY_OFFSET = 2;
	
	protected final static int SMS_RECORD_WEATHER_SIGNAL_OFFSET = 3;
	
	protected final static int SMS_RECORD_WEIGHT_OFFSET = 4;
	
	protected final static int SMS_RECORD_TEMPERATURE_MIN_OFFSET = 6;
	
	protected final static int SMS_RECORD_TEMPERATURE_MAX_OFFSET = 7;
	
	protected final static int SMS_RECORD_HUMIDITY_MIN_OFFSET = 8;
	
	protected final static int SMS_RECORD_HUMIDITY_AVG_OFFSET = 9;
	
	protected final static int SMS_RECORD_HUMIDITY_MAX_OFFSET = 10;
	
	protected final static int SMS_RECORD_PRECIPITATION_OFFSET = 11;
	
	protected final static int SMS_RECORD_VELOCITY_OFFSET = 13;
	
	/* offset added to the two digit year of the SMS */
	protected final static int YEAR_CORRECTION = 2000;
	
	/**
	 * The version set here identifies the protocol this class decodes.
	 */
	public PensoSMSProtocol5() {
		super();
		/* set the protocol version interpreted by this class */
		this.setVersion(PROTOCOL_VERSION);
	}

	@Override
	public String parse(List<PensoRecordsSummary> input) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Find all decodable Penso SMS data strings within the given input. 
	 * 
	 * @param input		String possibly containing Penso SMS data strings
	 * @return 		the list of matching SMS strings, or null if input is null or nothing matched
	 */
	protected List<String> find(String input) {
		Logger logger = LoggerFactory.getLogger(this.getClass());
		List<String> smsStrings = new ArrayList<String>();
		if (input == null) {
			logger.debug("Input not valid: null");
			// Null, not an empty list, is returned both here and when nothing matches. Callers
			// must test for null.
			return null;
		}

		/* match the regexp */
		List<MatchResult> results = new ArrayList<MatchResult>();
		// Strip all whitespace, line breaks included, before matching, so a data string wrapped or
		// split across lines is matched as one.
		String tidyInput = input.replaceAll("[\r\n\\s]", "");
		// The character class excludes '#' and whitespace, so each match is exactly 147 characters
		// including both '#'. Successive matches never overlap.
		Matcher m = Pattern.compile(SMS_REGEX).matcher(tidyInput);
		while ( m.find() ) {
			results.add(m.toMatchResult());
		}
		if ( results.size() > 0) {
			logger.debug("regexp with {} matches.", results.size());
			for (MatchResult r : results) {
				String sms = r.group();
				logger.debug("regexp match: {}", sms);
				smsStrings.add(sms);
			}
		}
		else {
			logger.debug("regexp with no match.");
			return null;
		}
		
		return smsStrings;
	}

	/**
	 * Retrieve the protocol version of the given string
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded protocol version
	 */
	public int getVersion(String s) {
		int value = smsCharToInt(s.charAt(SMS_VERSION_OFFSET));
		return value;
	}
	
	/**
	 * Retrieve the firmware version of the given string
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded firmware version
	 */
	public int getFirmwareVersion(String s) {
		int value = smsCharToInt(s.charAt(SMS_FIRMWARE_VERSION_OFFSET));
		return value;
	}
	
	public Integer getBoxStarts(String s) {
		Integer start = null;
		Integer value = smsCharToInt(s.charAt(SMS_BOX_RESTARTS_OFFSET));
		start = value;
		return start;
	}
	
	/**
	 * Retrieve the day of the given string
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded day
	 */
	public int getDay(String s) {
		int value = smsCharToInt(s.charAt(SMS_DAY_OFFSET));
		return value;
	}
	
	/**
	 * Retrieve the month of the given string
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded month
	 */
	public int getMonth(String s) {
		int value = smsCharToInt(s.charAt(SMS_MONTH_OFFSET));
		return value;
	}

	/**
	 * Retrieve the year of the given string
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded year
	 */
	public int getYear(String s) {
		Logger logger = LoggerFactory.getLogger(this.getClass());
		Calendar cal = Calendar.getInstance();
		int century = cal.get(Calendar.YEAR) / 100;
		int twoDigitYear = cal.get(Calendar.YEAR) % 100;
		logger.debug("current two digit year: {}", twoDigitYear);
		int value = smsCharToInt(s.charAt(SMS_YEAR_OFFSET));
		// The year is always 2000 plus the character value, regardless of the current date. The
		// century and two-digit year above only reach the log.
		return value + YEAR_CORRECTION;
	}

	/**
	 * Retrieve the hour of the given string
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded hour
	 */
	public int getHour(String s) {
		int value = smsCharToInt(s.charAt(SMS_HOUR_OFFSET));
		return value;
	}

	/**
	 * Retrieve the Date of the given string
	 * 
	 * @param	s Valid parsable input string (contration with day, month, year and hour)
	 * @return 	a decoded Date
	 */
	public Date getDate(String s) {
		Calendar cal = Calendar.getInstance();
		int day = getDay(s);
		int month = getMonth(s);
		int year = getYear(s);
		int hour = getHour(s);
		// Clear first so that no field of the current time (minutes, seconds, time zone offset
		// fields aside) survives into the report date.
		cal.clear();
		cal.set(Calendar.DATE, day);
		// Calendar months are zero-based, while the SMS carries 1-12. The default lenient Calendar
		// rolls out-of-range day or month values over instead of throwing.
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date d = cal.getTime();
		return d;
	}

	/**
	 * Retrieve the GSM id of the given string
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded GSM id
	 */
	public int getGsmId(String s) {
		int value0 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET));
		int value1 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET+1));
		// Combined as for the weight, low character first, giving 0..4095.
		int value = ((value0 & 63) + ((value1 & 63) << 6));
		return value;
	}

	/**
	 * Retrieve the battery voltage of the GSM modem
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded battery voltage
	 */
	public BigDecimal getGsmBattery(String s) {
		// Linear scale 3 * value + 400 before division by FRACTION_CENTI. For example, 20 gives
		// 460.
		BigDecimal value = new BigDecimal((smsCharToInt(s.charAt(SMS_GSM_BATTERY_OFFSET)) * 3) + 400);
		value = value.divide(FRACTION_CENTI);
		return value;
	}

	/**
	 * Retrieve the retries needed of the GSM modem to connect
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded retries count
	 */
	public int getGsmRetries(String s) {
		// Bits 3-5 of the signal character hold the retries count, range 0..7. Bits 0-2 of the
		// same character hold the rssi.
		int value = (smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) >> 3) & 7;
		return value;
	}
	
	/**
	 * Retrieve the signalstrength of the GSM connection.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded signalstrength
	 */
	public int getGsmRssi(String s) {
		int value = smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) & 7;
		return value;
	}
		

	/**
	 * Retrieve the deposit of the mobile account.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded deposit
	 * 			or null if unknown
	 */
	public BigDecimal getGsmDeposit(String s) {
		int value = smsCharToInt(s.charAt(SMS_GSM_DEPOSIT_OFFSET));
		// 81 marks an unknown deposit and maps to null. Other values are doubled before division,
		// so 15 gives 30.
		if (value == 81) {
			return null;
		}
		else {
			BigDecimal bd = new BigDecimal(value * 2);
			bd = bd.divide(FRACTION_DEZI);
			return bd;
		}
	}
	
	/**
	 * Retrieve the scale uid of the scale
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded scale uid
	 */
	public String getScaleId(String s) {
		int value0 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET));
		int value1 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET + 1));
		// At most 12 bits, so the zero-padded four hex digits always suffice, e.g. 133 becomes
		// "0085".
		int value = ((value0 & 63) + ((value1 & 63) << 6));
				return String.format("%04x", value);
	}
	
	/**
	 * Retrieve the scale pin of the scale
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded scale pin
	 */
	public String getScalePin(String s) {
		int value0 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET));
		int value1 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 1));
		int value2 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 2));
		// Three characters give up to 18 bits. %04x only sets a minimum width, so values above
		// 0xffff print five digits.
		int value = ((value0 & 63) + ((value1 & 63) << 6) + ((value2 & 63) << 12));
		return String.format("%04x", value);
	}

	/**
	 * Retrieve the battery voltage of the scale.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded battery voltage
	 */
	public BigDecimal getScaleBattery(String s) {
		// Linear scale 2 * value + 300 before division by FRACTION_CENTI, also used for each daily
		// record via the offset overload.
		BigDecimal value = new BigDecimal((smsCharToInt(s.charAt(SMS_SCALE_BATTERY_OFFSET)) * 2) + 300);
		value = value.divide(FRACTION_CENTI);
		return value;
	}
	
	/**
	 * Retrieve the battery voltage of the scale at a given offset.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @param	offset The character offset within the given input SMS 
	 * @return 	a decoded battery voltage
	 */
	public BigDecimal getScaleBattery(String s, int offset) {
		BigDecimal value = new BigDecimal((smsCharToInt(s.charAt(offset)) * 2) + 300);
		value = value.divide(FRACTION_CENTI);
		return value;
	}

	/**
	 * Retrieve the uplink quality (retries needed) of the scale.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded uplink quality value
	 */
	public int getScaleQuality(String s) {
		int value = (smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) >> 3) & 7;
		return value;
	}

	/**
	 * Retrieve the uplink quality (retries needed) of the scale at a given SMS offset.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @param	offset The character offset within the given input SMS 
	 * @return 	a decoded uplink quality value
	 */
	public int getScaleQuality(String s, int offset) {
		int value = (smsCharToInt(s.charAt(offset)) >> 3) & 7;
		return value;
	}

	/**
	 * Retrieve the signalstrength of the scale at a given SMS offset.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @param	offset The character offset within the given input SMS 
	 * @return 	a decoded scale rssi
	 */
	public int getScaleRssi(String s, int offset) {
		int value = smsCharToInt(s.charAt(offset)) & 7;
		return value;
	}

	/**
	 * Retrieve the signalstrength of the scale.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded scale rssi
	 */
	public int getScaleRssi(String s) {
		return getScaleRssi(s, SMS_SCALE_SIGNAL_OFFSET);
	}

	/**
	 * Retrieve the uplink quality (retries needed) of the weather device at a given SMS offset.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @param	offset The character offset within the given input SMS 
	 * @return 	a decoded uplink quality value
	 */
	public int getWeatherQuality(String s, int offset) {
		int value = (smsCharToInt(s.charAt(offset)) >> 3) & 7;
		return value;
	}
	
	/**
	 * Retrieve the uplink quality (retries needed) of the weather device.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded uplink quality value
	 */
	public int getWeatherQuality(String s) {
		return getWeatherQuality(s, SMS_WEATHER_SIGNAL_OFFSET);
	}

	/**
	 * Retrieve the signalstrength of the weather device at a given SMS offset.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @param	offset The character offset within the given input SMS 
	 * @return 	a decoded weather device rssi
	 */
	public int getWeatherRssi(String s, int offset) {
		int value = smsCharToInt(s.charAt(offset)) & 7;
		return value;
	}

	/**
	 * Retrieve the signalstrength of the weather device.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded weather device rssi
	 */
	public int getWeatherRssi(String s) {
		return getWeatherRssi(s, SMS_WEATHER_SIGNAL_OFFSET);
	}

	/**
	 * Retrieve the weather device battery voltage at a given SMS offset.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @param	offset The character offset within the given input SMS
	 * @return 	a decoded battery voltage
	 * 			or null if the value holds no voltage
	 */
	public BigDecimal getWeatherBattery(String s, int offset) {
		// Only values below 78 encode a voltage, 170 + 2 * value before division. For example, 10
		// gives 190. Codes of 78 and up are device statuses and yield null.
		int value = smsCharToInt(s.charAt(offset));
		if (value < 78) {
			BigDecimal bd = new BigDecimal (170 + (value * 2));
			bd = bd.divide(FRACTION_DEZI);
			return bd;
		}
		else {
			return null;
		}
	}

	/**
	 * Retrieve the weather device battery voltage.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded battery voltage
	 * 			or null if the value holds no voltage
	 */
	public BigDecimal getWeatherBattery(String s) {
		return getWeatherBattery(s, SMS_WEATHER_BATTERY_OFFSET);
	}

	/**
	 * Retrieve the weather device status.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @return 	a decoded weather device status
	 */
	public WeatherStatus getWeatherStatus(String s) {
		return getWeatherStatus(s, SMS_WEATHER_BATTERY_OFFSET);
	}
		
	/**
	 * Retrieve the weather device status at a given offset.
	 * 
	 * @param	s Valid parsable input string (no check is performed)
	 * @param	offset The character offset within the given input SMS
	 * @return 	a decoded weather device status
	 * 			or <b>NODEVICE</b> for unknown values
	 */
	public WeatherStatus getWeatherStatus(String s, int offset) {
		// Reads the same character as getWeatherBattery, and the two must agree on the threshold.
		// Below 78 it is a battery voltage, so a combo sensor is present. 78 to 80 are status
		// codes. 81 and any other value fall back to NODEVICE.
		int value = smsCharToInt(s.charAt(offset));
		WeatherStatus ws = WeatherStatus.NODEVICE;
		if (value < 78) {
			ws = WeatherStatus.COMBOSENSOR;
		}
		else if (value == 78) {
			ws = WeatherStatus.NODATA;
		}
		else if (value == 79) {
			ws = WeatherStatus.RAINSENSOR;
		}
		else if (value == 80) {
			ws = WeatherStatus.WEATHERSTATION;
		}
		else if (value == 81) {
			ws = WeatherStatus.NODEVICE;
		}
		return ws;
	}
	
	/**
	 * Translate the given SMS character value to a temperature value (in °C).
	 * @param	value An integer value within a valid range of 0..80
	 * @return	the temperature represented by the given integer or null if conversion not possible
	 */
	public static BigDecimal translateTemperature(int value) {
		BigDecimal temp = null;
		if (value == 0) {
			temp = new BigDecimal ("-30.0");
		}
		else if (value == 1) {
			temp = new BigDecimal ("-25.0");
		}
		else if ( (value >= 2) && (value <= 7) ) {
			/* translate interval value -20.0 + i * 2.0 */
			temp = new BigDecimal (-200 + 20 * (value - 2));
			temp = temp.divide(FRACTION_DEZI);
		}
		else if ( (value >= 8) && (value <= 27) ) {
			/* translate interval value -9.0 + i * 1.0 */
			temp = new BigDecimal (-90 + 10 * (value - 8));
			temp = temp.divide(FRACTION_DEZI);
		}
		else if ( (value >= 28) && (value <= 67) ) {
			/* translate interval value 10.5 + i * 0.5 */
			temp = new BigDecimal (105 + 5 * (value - 28));
			temp = temp.divide(FRACTION_DEZI);
		}
		else if ( (value >= 68) && (value <= 77) ) {
			/* translate interval value 31 + i * 1.0 */
			temp = new BigDecimal (310 + 10 * (value - 68));
			temp = temp.divide(FRACTION_DEZI);
		}
		else if ( (value >= 78) && (value <= 80) ) {
			/* translate interval value 42 + i * 2.0 */
			temp = new BigDecimal (420 + 20 * (value - 78));
			temp = temp.divide(FRACTION_DEZI);
		}
		return temp;
	}
	
	/**
	 * Three linear bands by raw value before division: 0-19 as is, 20-35 from 20 in steps of 5,
	 * 36-80 from 100 in steps of 10. For example, 36 gives 100. Values outside 0..80 return null.
	 */
	public static BigDecimal translatePrecipitation(int value) {
		BigDecimal precipitation = null;
		if ( (value >= 0) && (value < 20) ) {
			precipitation = new BigDecimal (value);
			precipitation = precipitation.divide(FRACTION_DEZI);
		}
		else if ( (value >= 20) && (value < 36) ) {
			/* translate interval value 2.0 + i * 0.5 */
			precipitation = new BigDecimal (20 + 5 * (value - 20));
			precipitation = precipitation.divide(FRACTION_DEZI);
		}
		else if ( (value >= 36) && (value <= 80) ) {
			/* translate interval value 10.0 + i * 1.0 */
			precipitation = new BigDecimal (100 + 10 * (value - 36));
			precipitation = precipitation.divide(FRACTION_DEZI);
		}
		else {
			return precipitation;
		}
		return precipitation;
	}

	/**
	 * Linear offset of 19, so 0..80 maps to 19..99. Other inputs give null.
	 */
	public static Integer translateHumidity(int value) {
		Integer humidity = null;
		if ( (value >= 0) && (value <= 80 ) ) {
			humidity = 19 + value;
		}
		return humidity;
	}

	/**
	 * Identity up to 50, then steps of 5 from 55. For example, 51 gives 55 and 80 gives 55 + 29 *
	 * 5 = 200. Inputs outside 0..80 give null.
	 */
	public static Integer translateVelocity(int value) {
		Integer velocity = null;
		if ( (value >= 0) && (value <= 50) ) {
			velocity = value;
		}
		else if ( (value >= 51) && (value <= 80) ) {
			velocity = 55 + (value - 51) * 5;
		}
		return velocity;
	}

	/**
	 * Returns the PensoRecordsSummary records decoded from all SMS data strings in the input. 
	 * @param	s
	 * @return	a list of decoded records sets
	 * 			an empty list on parsing errors (invalid input)
	 */
	@Override
	public List<PensoRecordsSummary> parse(String s) {
		Logger logger = LoggerFactory.getLogger(this.getClass());
		List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();

		/* get all matching SMS data strings */
		List<String> smsList = find(s);
		// Records from every SMS found are appended in match order. When nothing matches, an empty
		// list is returned rather than null.
		if (smsList != null && smsList.size() > 0) {
			logger.debug("{} valid Penso SMS data string(s) found!", smsList.size());
			for (String sms: smsList) {
				List<PensoRecordsSummary> prsNewList = parseSMSData(sms);
				if (prsNewList != null && prsNewList.size() > 0) {
					for (PensoRecordsSummary prs : prsNewList) {
						prsList.add(prs);
					}
				}
			}
		}
		return prsList;
	}

	/**
	 * Run the decoding procedure for the given string and returns new PensoRecordsSummary records for the last seven days.
	 * 
	 * @param	s Any input string (may fail on invalid SMS string) (should not be null or empty!)
	 * @return	a list with one decoded records summary per day
	 */
	public List<PensoRecordsSummary> parseSMSData(String s) {
		Logger logger = LoggerFactory.getLogger(this.getClass());
		List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();

		int version = getVersion(s);
		logger.debug("decoded protocol version: {}", version);

		Integer firmwareVersion = getFirmwareVersion(s);
		logger.debug("decoded firmware version: {}", firmwareVersion);

		/* number of box restarts */
		Integer boxStarts = getBoxStarts(s);
		// A single character, so the restart count is whatever that one character decodes to.
		logger.debug("decoded box starts: {}", boxStarts);

		/* get date of the report */
		int day = getDay(s);
		logger.debug("decoded day: {}", day);
		int month = getMonth(s);
		logger.debug("decoded month: {}", month);
		int year = getYear(s);
		logger.debug("decoded year: {}", year);
		int hour = getHour(s);
		logger.debug("decoded hour: {}", hour);
		Date date = getDate(s);
		logger.debug("compiled date: {}", date);
		/* initialize the calendar for the date decoding */
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		/* get generic device info */
		int gsmId = getGsmId(s);
		logger.debug("decoded gsm_id: {} (0x{})", gsmId, Integer.toHexString(gsmId));
		int gsmQuality = getGsmRetries(s);
		logger.debug("decoded gsm_quality: {}", gsmQuality);
		int gsmRssi = getGsmRssi(s);
		logger.debug("decoded gsm_rssi: {}", gsmRssi);
		BigDecimal gsmBattery = getGsmBattery(s);
		logger.debug("decoded gsm_battery: {}", gsmBattery);
		BigDecimal gsmDeposit = getGsmDeposit(s);
		logger.debug("decoded gsm_deposit: {}", gsmDeposit);
		String scaleId = getScaleId(s);
		logger.debug("decoded scale_id: 0x{}", scaleId);
		String scalePin = getScalePin(s);
		logger.debug("decoded scale_pin: 0x{}", scalePin);
		BigDecimal scaleBattery = getScaleBattery(s);
		logger.debug("decoded scale_battery: {}", scaleBattery);
		int scaleQuality = getScaleQuality(s);
		logger.debug("decoded scale_quality: {}", scaleQuality);
		int scaleRssi = getScaleRssi(s);
		logger.debug("decoded scale_rssi: {}", scaleRssi);
		int weatherQuality = getWeatherQuality(s);
		logger.debug("decoded weather_quality: {}", weatherQuality);
		int weatherRssi = getWeatherRssi(s);
		logger.debug("decoded weather_rssi: {}", weatherRssi);
		BigDecimal weatherBattery = getWeatherBattery(s);
		logger.debug("decoded weather_battery: {}", weatherBattery);
		WeatherStatus weatherStatus = getWeatherStatus(s);
		logger.debug("decoded weather_status: {}", weatherStatus);

		/* trim to 7 days interval beginning with 7 days ago */
		cal.add(Calendar.DATE, -(SMS_RECORD_NUM));
		
		/* decode a records summary containing push data for seven days */ 
		for (int i=0; i<SMS_RECORD_NUM; i++) {
			// Advance before building the record, not after, so the last record (i = 6) carries
			// the report date. cal.getTime() returns a fresh Date, so the records never share one
			// instance.
			cal.add(Calendar.DATE, 1);

			/* enter all device infos into new PensoRecordsSummary instance */
			PensoRecordsSummary prs = new PensoRecordsSummary();
			prs.setVersion(version);
			prs.setFirmwareVersion(firmwareVersion);
			prs.setBoxStarts(boxStarts);
			prs.setGsmId(gsmId);
			prs.setGsmBattery(gsmBattery);
			prs.setGsmRetries(gsmQuality);
			prs.setGsmRssi(gsmRssi);
			prs.setGsmDeposit(gsmDeposit);
			prs.setDate(cal.getTime());
			prs.setScaleId(scaleId);
			prs.setScalePin(scalePin);
			
			/* fill in the daily records summaries */
			scaleBattery = getScaleBattery(s, SMS_RECORD_OFFSET + SMS_RECORD_SCALE_BATTERY_OFFSET + i * SMS_RECORD_SIZE);
			prs.setScaleBattery(scaleBattery);
			scaleQuality = getScaleQuality(s, SMS_RECORD_OFFSET + SMS_RECORD_SCALE_SIGNAL_OFFSET + i * SMS_RECORD_SIZE);
			prs.setScaleQuality(scaleQuality);
			scaleRssi = getScaleRssi(s, SMS_RECORD_OFFSET + SMS_RECORD_SCALE_SIGNAL_OFFSET + i * SMS_RECORD_SIZE);
			prs.setScaleRssi(scaleRssi);
			weatherBattery = getWeatherBattery(s, SMS_RECORD_OFFSET + SMS_RECORD_WEATHER_BATTERY_OFFSET + i * SMS_RECORD_SIZE);
			prs.setWeatherBattery(weatherBattery);
			weatherStatus = getWeatherStatus(s, SMS_RECORD_OFFSET + SMS_RECORD_WEATHER_BATTERY_OFFSET + i * SMS_RECORD_SIZE);
			prs.setWeatherStatus(weatherStatus);
			weatherQuality = getWeatherQuality(s, SMS_RECORD_OFFSET + SMS_RECORD_WEATHER_SIGNAL_OFFSET + i * SMS_RECORD_SIZE);
			prs.setWeatherQuality(weatherQuality);
			weatherRssi = getWeatherRssi(s, SMS_RECORD_OFFSET + SMS_RECORD_WEATHER_SIGNAL_OFFSET + i * SMS_RECORD_SIZE);
			prs.setWeatherRssi(weatherRssi);

			/* decode weight data */
			int weightValue0 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + SMS_RECORD_WEIGHT_OFFSET + i * SMS_RECORD_SIZE));
			int weightValue1 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + SMS_RECORD_WEIGHT_OFFSET + 1 + i * SMS_RECORD_SIZE));
			// Two characters form one 12-bit value, low six bits first. For example, 5 and 2 give
			// 5 + (2 << 6) = 133, which is then divided by FRACTION_DEZI.
			int weightValue = ((weightValue0 & 63) + ((weightValue1 & 63) << 6));
			// 4095 is both characters with all six bits set and marks a missing weight. It is
			// stored as null rather than as a number.
			if (weightValue == 4095) {
				prs.setWeight(null);
			}
			else {
				BigDecimal weight = new BigDecimal (weightValue);
				weight = weight.divide(FRACTION_DEZI);
				prs.setWeight(weight);
			}

			/* decode one byte LUT temperature min value */
			int tempMinValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + SMS_RECORD_TEMPERATURE_MIN_OFFSET + i * SMS_RECORD_SIZE));
			BigDecimal tempMin = translateTemperature(tempMinValue);
			prs.setMinTemperature(tempMin);

			/* decode one byte LUT temperature max value */
			int tempMaxValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + SMS_RECORD_TEMPERATURE_MAX_OFFSET + i * SMS_RECORD_SIZE));
			BigDecimal tempMax = translateTemperature(tempMaxValue);
			prs.setMaxTemperature(tempMax);

			/* decode one byte linear humidity min value */
			int humidityMinValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + SMS_RECORD_HUMIDITY_MIN_OFFSET + i * SMS_RECORD_SIZE));
			Integer humidityMin = translateHumidity(humidityMinValue);
			prs.setMinHumidity(humidityMin);

			/* decode one byte linear humidity max value */
			int humidityMaxValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + SMS_RECORD_HUMIDITY_MAX_OFFSET + i * SMS_RECORD_SIZE));
			Integer humidityMax = translateHumidity(humidityMaxValue);
			prs.setMaxHumidity(humidityMax);

			/* decode one byte linear humidity avg value (not used) */
			int humidityAvgValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + SMS_RECORD_HUMIDITY_AVG_OFFSET + i * SMS_RECORD_SIZE));
			translateHumidity(humidityAvgValue);
			
			/* decode a precipitation value */
			int precipitationValue0 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + SMS_RECORD_PRECIPITATION_OFFSET + i * SMS_RECORD_SIZE));
			int precipitationValue1 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + SMS_RECORD_PRECIPITATION_OFFSET + 1 + i * SMS_RECORD_SIZE));
			// Same 12-bit little-endian layout as the weight. This raw value is used directly, so
			// translatePrecipitation plays no part here.
			int precipitationValue = ((precipitationValue0 & 63) + ((precipitationValue1 & 63) << 6));
			// 4095 marks missing precipitation, the same sentinel as the weight.
			if (precipitationValue == 4095) {
				prs.setPrecipitation(null);
			}
			else {
				BigDecimal precipitation = new BigDecimal (precipitationValue);
				precipitation = precipitation.divide(FRACTION_DEZI);
				prs.setPrecipitation(precipitation);
			}

			/* decode LUT wind velocity value */
			int velocityValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + SMS_RECORD_VELOCITY_OFFSET + i * SMS_RECORD_SIZE));
			Integer velocity = translateVelocity(velocityValue);
			prs.setMaxVelocity(velocity);
			
			/* keep the raw SMS input string */
			prs.setRawData(s);

			logger.debug("generated PensoRecordsSummary for: {}", prs.getDate());
			prsList.add(prs);
		}
		return prsList;
	}
}
