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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Penso SMS protocol version 9.
 *
 */
public class PensoSMSProtocol9 extends PensoProtocol {
	
	/**
	 * This protocol's version
	 */
	private static int PROTOCOL_VERSION = 9;
	
	/**
	 * Regular expression to find valid SMS data strings.
	 */
	protected static final String SMS_REGEX = "#([\\$%&'\\(\\)\\*\\+\\-\\./,:;<=>\\?!@a-zA-Z0-9_]{145})#";
	
	/**
	 * <p>Offset for Protocol version info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_VERSION_OFFSET = 1;
	
	/**
	 * <p>Offset for Flags info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_FLAGS_OFFSET = 2;
	
	/**
	 * <p>Offset for penso-box's firmware version.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_FIRMWARE_VERSION_OFFSET = 3;
	
	/**
	 * <p>Offset for Day info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_DAY_OFFSET = 4;
	
	/**
	 * <p>Offset for Month info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_MONTH_OFFSET = 5;
	
	/**
	 * <p>Offset for 2-digit Year info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_YEAR_OFFSET = 6;
	
	/**
	 * Maximum possible value for 2-digit year info.
	 */
	protected static final int SMS_YEAR_MAX = 81;
	
	/**
	 * <p>Offset for Hour info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_HOUR_OFFSET = 7;
	
	/**
	 * <p>Offset for GSM ID info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_GSM_ID_OFFSET = 8;
	
	/**
	 * <p>Offset for box restart info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_BOX_RESTARTS_OFFSET = SMS_GSM_ID_OFFSET + 2;
	
	/**
	 * <p>Offset for GSM module's battery voltage info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_GSM_BATTERY_OFFSET = SMS_BOX_RESTARTS_OFFSET + 1;
	
	/**
	 * <p>Offset for GSM module battery voltage under load info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_GSM_BATTERY_LOAD_OFFSET = SMS_GSM_BATTERY_OFFSET + 1;
	
	/**
	 * <p>Offset for GSM module's signal strength and send retries info.<p>
	 * <p>data type: int (6 bit)</p> 	 
	 */
	protected static final int SMS_GSM_SIGNAL_OFFSET = SMS_GSM_BATTERY_LOAD_OFFSET + 1;
	
	/**
	 * <p>Offset for GSM calling card credit info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_GSM_DEPOSIT_OFFSET = SMS_GSM_SIGNAL_OFFSET + 1;
	
	/**
	 * <p>Offset for scale's Hardware-ID info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_SCALE_ID_OFFSET = SMS_GSM_DEPOSIT_OFFSET + 1;
	
	/**
	 * <p>Offset for scale's Receiver-PIN info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_SCALE_PIN_OFFSET = SMS_SCALE_ID_OFFSET + 2;
	
	/**
	 * <p>Offset for scale's battery voltage info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_SCALE_BATTERY_OFFSET = SMS_SCALE_PIN_OFFSET + 3;
	
	/**
	 * <p>Offset for scale's signal strength info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_SCALE_SIGNAL_OFFSET = SMS_SCALE_BATTERY_OFFSET + 1;
	
	/**
	 * <p>Offset of weather sensor's battery voltage info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_WEATHER_BATTERY_OFFSET = SMS_SCALE_SIGNAL_OFFSET + 1;
	
	/**
	 * <p>Offset for weather sensor's signal strength info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_WEATHER_SIGNAL_OFFSET = SMS_WEATHER_BATTERY_OFFSET + 1;
	
	/**
	 * <p>Offset for Penso-Box variant info</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_VARIANT_OFFSET = SMS_WEATHER_SIGNAL_OFFSET + 1;
	
	/**
	 * <p>Start of first actual measurement record.</p>
	 * <p>data type: [Array of PensoRecord items]</p>
	 */
	protected static final int SMS_RECORD_OFFSET = SMS_VARIANT_OFFSET + 1;
	
	/**
	 * <p>Number of records in a Penso SMS</p>
	 */
	protected static final int SMS_RECORD_NUM = 7;
	
	/**
	 * Size of a single Penso SMS record
	 * (in multiple of 6 bit).
	 */
	protected static final int SMS_RECORD_SIZE = 16;
	
	/**
	 * <p>Offset for record's scale battery voltage info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_SCALE_BATTERY_OFFSET = 0;
	
	/**
	 * <p>Offset for record's scale signal strength info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_SCALE_SIGNAL_OFFSET = SMS_RECORD_SCALE_BATTERY_OFFSET + 1;
	
	/**
	 * <p>Offset for record's weather sensor battery voltage info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_WEATHER_BATTERY_OFFSET = SMS_RECORD_SCALE_SIGNAL_OFFSET + 1;
	
	/**
	 * <p>Offset for record's weather sensor signal strength info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_WEATHER_SIGNAL_OFFSET = SMS_RECORD_WEATHER_BATTERY_OFFSET + 1;
	
	/**
	 * <p>Offset for record's weight info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_WEIGHT_OFFSET = SMS_RECORD_WEATHER_SIGNAL_OFFSET + 1;
	
	/**
	 * <p>Offset for record's outside minimum temperature info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_TEMPERATURE_MIN_OFFSET = SMS_RECORD_WEIGHT_OFFSET + 2;
	
	/**
	 * <p>Offset for record's outside maximum temperature info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_TEMPERATURE_MAX_OFFSET = SMS_RECORD_TEMPERATURE_MIN_OFFSET + 1;
	
	/**
	 * <p>Offset for record's outside minimum relative humidity info.</p> 
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_HUMIDITY_MIN_OFFSET = SMS_RECORD_TEMPERATURE_MAX_OFFSET + 1;
	
	/**
	 * <p>Offset for record's outside average (mean) relative humidity info.</p> 
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_HUMIDITY_AVG_OFFSET = SMS_RECORD_HUMIDITY_MIN_OFFSET + 1;
	
	/**
	 * <p>Offset for record's outside maximum relative humidity info.</p> 
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_HUMIDITY_MAX_OFFSET = SMS_RECORD_HUMIDITY_AVG_OFFSET + 1;
	
	/**
	 * <p>Offset for record's outside accumulated precipitation info.</p> 
	 * <p>data type: int (12 bit)</p>
	 */
	protected static final int SMS_RECORD_PRECIPITATION_OFFSET = SMS_RECORD_HUMIDITY_MAX_OFFSET + 1;
	
	/**
	 * <p>Offset for record's brood chamber minimum temperature info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_BROODCHAMBER_MIN_OFFSET = SMS_RECORD_PRECIPITATION_OFFSET + 2;
	
	/**
	 * <p>Offset for record's brood chamber average (mean) temperature info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_BROODCHAMBER_AVG_OFFSET = SMS_RECORD_BROODCHAMBER_MIN_OFFSET + 1;
	
	/**
	 * <p>Offset for record's brood chamber maximum temperature info.</p>
	 * <p>data type: int (6 bit)</p>
	 */
	protected static final int SMS_RECORD_BROODCHAMBER_MAX_OFFSET = SMS_RECORD_BROODCHAMBER_AVG_OFFSET + 1;
	
	/**
	 * Reference year which "0" for two-digit year translates into.
	 */
	protected static final int YEAR_CORRECTION = 2000;
	
	/**
	 * Per-Definition of the lower GSM battery threshold voltage (normal operations).
	 */
	public static final BigDecimal GSM_BATTERY_LOWER_THRESHOLD = new BigDecimal("9.2");
	
	/**
	 * Per-Definition of the upper GSM battery threshold voltage (maximum charging).
	 */
	public static final BigDecimal GSM_BATTERY_UPPER_THRESHOLD = new BigDecimal("10.0");
	
	/**
	 * Per-Definition of the lower scale battery threshold voltage (normal operations).
	 */
	public static final BigDecimal SCALE_BATTERY_LOWER_THRESHOLD = new BigDecimal("4.6");
	
	/**
	 * Per-Definition of the upper scale battery threshold voltage (maximum charging).
	 */
	public static final BigDecimal SCALE_BATTERY_UPPER_THRESHOLD = new BigDecimal("5.0");
	
	/**
	 * Default Constructor (set version).
	 */
	public PensoSMSProtocol9() {
		this.setVersion(PROTOCOL_VERSION);
	}

	@Override
	public String parse(List<PensoRecordsSummary> pensoRecordSummaries) {
		// dummy method: not supported
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Parse input String:
	 * 1. remove all white-space characters (spaces, linefeeds, newlines etc.)
	 * 2. find valid data-string(s) of right length between # delimiters
	 * !!! Does NOT check correspondence between version number and data !!!
	 * 
	 * @param input Input data string.
	 * @return List of SMS data String matches (including the # delimiters), or null if none.
	 */
	protected List<String> find(String input) {
		
		/* set up logging instance */
		Logger logger = LoggerFactory.getLogger(this.getClass());
		
		/* result list of re matches */
		List<String> smsStrings = new ArrayList<String>();
		
		/* preliminary: check for valid input parameter */
		if (input == null) {
			logger.debug("Input not valid: null");
			return null;
		}
		
		/* get a list of matching strings */
		List<MatchResult> results = new ArrayList<MatchResult>();
		
		/* prepare input string: tidy up! */
		String tidyInput = input.replaceAll("[\r\n\\s]", "");
		
		/* parse string for bit-data chunk */
		Matcher m = Pattern.compile(PensoSMSProtocol9.SMS_REGEX).matcher(tidyInput);
		// Whitespace has already been stripped, so a data string broken by line breaks or spaces
		// still matches as one run. The run must be exactly 145 characters from the class between
		// two '#'. '#' is not in the class, and a longer run between delimiters matches nowhere.
		while (m.find()) {
			// Matches do not overlap and each one consumes both '#'. Two data strings written back
			// to back therefore need "##" between them; with a single shared '#' the second is
			// lost.
			results.add(m.toMatchResult());
		}
		
		/* any matches? */
		if (results.size() > 0) {
			logger.debug("regexp with {} matches.", results.size());
			for (MatchResult r : results) {
				// The match keeps both '#', so index 0 of each string is the delimiter and all
				// field offsets start at 1.
				String sms = r.group();
				logger.debug("regexp match: {}", sms);
				smsStrings.add(sms);
			}
			return smsStrings;
		} else {
			logger.debug("regexp with no match.");
			// No match returns null rather than an empty list, just as null input does. parse
			// accepts both.
			return null;
		}
	}
			
	/**
	 * Return protocol version number.
	 * 
	 * @param s SMS data string.
	 * @return protocol version number.
	 */
	public int getVersion(String s) {
		/* get version info */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_VERSION_OFFSET));
		return value;
	}
	
	/**
	 * Return the Penso-Box's flag bit field.
	 * 
	 * @param s SMS data string.
	 * @return flags.
	 */
	public int getFlags(String s) {
		/* get flags info */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_FLAGS_OFFSET));
		return value;
	}
	
	/**
	 * Flags: return whether Penso-Box has brood chamber sensor
	 * 
	 * @param s SMS data string.
	 * @return true if hive has brood chamber sensor, false otherwise
	 */
	public boolean hasBroodChamberSensor(String s) {
		// Bit 3 (0x08) of the flags character marks a brood chamber sensor. No other flag bit is
		// interpreted here.
		if ((getFlags(s) & 0x08) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Get the firmware version used in the Penso-Box.
	 * 
	 * @param s SMS data string.
	 * @return firmware version.
	 */
	public int getFirmwareVersion(String s) {
		/* get version info */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_FIRMWARE_VERSION_OFFSET));
		return value;
	}
	
	/**
	 * Return number of Box restarts since last SMS.
	 * 
	 * @param s SMS data string.
	 * @return number of box restarts
	 */
	public Integer getBoxStarts(String s) {
		/* get box restarts info */
		Integer value = PensoProtocol.smsCharToInt(s.charAt(SMS_BOX_RESTARTS_OFFSET));
		return value;
	}
	
	/**
	 * Return day of the month.
	 * 
	 * @param s SMS data string.
	 * @return day of the month.
	 */
	public int getDay(String s) {
		/* get day info */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_DAY_OFFSET));
		return value;
	}
	
	/**
	 * Return month of the year.
	 * 
	 * @param s SMS data string.
	 * @return Month of the year starting with 1 for January
	 */
	public int getMonth(String s) {
		/* get month info */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_MONTH_OFFSET));
		return value;
	}
	
	/**
	 * Return year, based on two-digit year info from the SMS
	 * added to the reference year.
	 * 
	 * @param s SMS data string.
	 * @return current Year
	 */
	public int getYear(String s) {
		/* get logger instance */
		Logger logger = LoggerFactory.getLogger(this.getClass());
		
		/* get current year */
		Calendar cal = Calendar.getInstance();
		int century = cal.get(Calendar.YEAR) / 100;
		int twoDigitYear = cal.get(Calendar.YEAR) % 100;
		
		logger.debug("current two digit year: {}", twoDigitYear);
		
		/* get year info */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_YEAR_OFFSET));
		
		// Raw n yields YEAR_CORRECTION + n, so raw 7 gives 2007.
		return value + PensoSMSProtocol9.YEAR_CORRECTION;
	}
	
	/** 
	 * Return hour of the day.
	 * 
	 * @param s SMS data string.
	 * @return hour of the day
	 */
	public int getHour(String s) {
		/* get hour info */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_HOUR_OFFSET));
		return value;
	}
	
	/**
	 * Return complete date and time.
	 * Hour is given for SMS date.
	 * Minutes, seconds and milli-seconds are zero.
	 * 
	 * @param s SMS data string.
	 * @return complete date
	 */
	public Date getDate(String s) {
		/* generate base date w/ corrected year */
		Calendar cal = Calendar.getInstance();
		int day = getDay(s);
		int month = getMonth(s);
		int year = getYear(s);
		int hour = getHour(s);
		// clear() discards the current time, so minute, second and millisecond start at zero and
		// no field of the present moment carries over. The calendar stays lenient, so an
		// out-of-range day, month or hour rolls over into a neighbouring period instead of
		// failing.
		cal.clear();
		cal.set(Calendar.DAY_OF_MONTH, day);
		// SMS months are 1-based, while Calendar.MONTH is 0-based.
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		Date d = cal.getTime();
		return d;
	}
	
	/**
	 * Return the GSM module's unique identifier.
	 * 
	 * @param s SMS data string
	 * @return GSM module id
	 */
	public int getGsmId(String s) {
		/* get id info */
		int value0 = PensoProtocol.smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET));
		int value1 = PensoProtocol.smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET+1));
		// Twelve bits, low character first. Each character is masked to six bits, so the id lies
		// in 0 to 4095. The characters 3 and 1 give 3 + 64 = 67.
		int value = (value0 & 0x3F) + ((value1 & 0x3F) << 6);
		return value;
	}
	
	/**
	 * Return GSM module battery voltage.
	 * May return null if value is out of spec
	 * 
	 * @param s SMS data string
	 * @return battery voltage in V (voltage after under-load conditions)
	 */
	public BigDecimal getGsmBattery(String s) {
		/* get gsm battery info */
		int valueInt = PensoProtocol.smsCharToInt(s.charAt(SMS_GSM_BATTERY_OFFSET));
		// Raw 0 to 80 give 8·raw + 600 hundredths, so 0 gives 6.00 and 80 gives 12.40. Raw 81 and
		// above give null.
		if (valueInt < PensoSMSProtocol9.SMS_YEAR_MAX) {
			BigDecimal value = new BigDecimal(valueInt*8+600);
			value = value.divide(FRACTION_CENTI);
			return value;
		} else {
			return null;
		}
	}
	
	/**
	 * Return GSM module battery voltage under load
	 * all possible values in range 6.00-12.40V
	 * May return null if value is out of specification
	 * 
	 * @param s SMS data string
	 * @return battery voltage in V (battery voltage in standby mode)
	 */
	public BigDecimal getGsmBatteryLoad(String s) {
		/* get gsm battery info */
		int valueInt = PensoProtocol.smsCharToInt(s.charAt(SMS_GSM_BATTERY_LOAD_OFFSET));
		// Same encoding and null rule as getGsmBattery.
		if (valueInt < PensoSMSProtocol9.SMS_YEAR_MAX) {
			BigDecimal value = new BigDecimal(valueInt*8+600);
			value = value.divide(FRACTION_CENTI);
			return value;
		} else {
			return null;
		}
	}
	
	/**
	 * Return number of SMS send retries.
	 * 
	 * @param s SMS data string
	 * @return number of resend-retries: 0-7
	 */
	public int getGsmRetries(String s) {
		/* get gsm signal quality info */
		int value = (PensoProtocol.smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) >> 3) & 7;
		return value;
	}
	
	/**
	 * Return GSM signal quality (RSSI).
	 * 
	 * @param s SMS data string
	 * @return RSSI on a scale from 0 to 7
	 */
	public int getGsmRssi(String s) {
		/* get gsm signal quality info */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) & 7;
		return value;
	}
	
	/**
	 * Return the GSM SIM card's account credit.
	 * May return null if no value is available.
	 * 
	 * @param s SMS data string
	 * @return account deposit.
	 */
	public BigDecimal getGsmDeposit(String s) {
		/* get gsm deposit / SIM account credit */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_GSM_DEPOSIT_OFFSET));
		// Only raw 81 means no credit value. Every other value gives 2·raw / FRACTION_DEZI, so 25
		// gives 50 and then 5.0.
		if (value == PensoSMSProtocol9.SMS_YEAR_MAX) {
			return null;
		} else {
			BigDecimal bd = new BigDecimal(value*2);
			bd = bd.divide(FRACTION_DEZI);
			return bd;
		}
	}
	
	/**
	 * Get scale module ID.
	 * Scale's hardware identifier as 4-digit hex string.
	 * 
	 * @param s SMS data string
	 * @return hardware id.
	 */
	public String getScaleId(String s) {
		/* get scale id info */
		int value0 = PensoProtocol.smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET));
		int value1 = PensoProtocol.smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET+1));
		// Same 12-bit layout as getGsmId. %04x pads with zeros, so 67 becomes "0043".
		int value = (value0 & 0x3F) + ((value1 & 0x3F) << 6);
		return String.format("%04x", value);
	}
	
	/**
	 * Get scale's PIN.
	 * 
	 * @param s SMS data string
	 * @return PIN as 4-digit hex string.
	 */
	public String getScalePin(String s) {
		/* get scale pin info */
		int value0 = PensoProtocol.smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET));
		int value1 = PensoProtocol.smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET+1));
		int value2 = PensoProtocol.smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET+2));
		// Eighteen bits over three characters, low first. %04x sets only a minimum width, so
		// values from 0x10000 up print five hex digits.
		int value = (value0 & 0x3F) + ((value1 & 0x3F) << 6) + ((value2 & 0x3F) << 12);
		return String.format("%04x", value);
	}
	
	/**
	 * Get scale battery voltage when no load is applied to the scale.
	 * 
	 * @param s SMS data string
	 * @return battery volatage in [V]
	 */
	public BigDecimal getScaleBattery(String s) {
		/* get batteryscale info */
		BigDecimal value = new BigDecimal(PensoProtocol.smsCharToInt(s.charAt(SMS_SCALE_BATTERY_OFFSET))*4+300);
		value = value.divide(FRACTION_CENTI);
		return value;
	}
	
	/**
	 * Get the scale's battery voltage for box-record by index.
	 * 
	 * @param s SMS data string
	 * @param offset the array index for the required record
	 * @return battery voltage in [V]
	 */
	public BigDecimal getScaleBattery(String s, int offset) {
		/* get scale battery voltage */
		BigDecimal value = new BigDecimal(PensoProtocol.smsCharToInt(s.charAt(offset))*2+300);
		value = value.divide(FRACTION_CENTI);
		return value;
	}
	
	/**
	 * Return scale signal quality.
	 * Range from 0 (no connection) to 7 (excellent).
	 * 
	 * @param s SMS data string
	 * @return signal quality
	 */
	public int getScaleQuality(String s) {
		/* get scale signal quality info */
		int value = (PensoProtocol.smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) >> 3) & 7;
		return value;
	}
	
	/**
	 * Return indexed scale signal quality
	 * 
	 * @param s SMS data string
	 * @param offset array index
	 * @return signal quality
	 */
	public int getScaleQuality(String s, int offset) {
		/* get scale signal quality info */
		int value = (PensoProtocol.smsCharToInt(s.charAt(offset)) >> 3) & 7;
		return value;
	}
	
	/**
	 * Return scale signal strength.
	 * Range from 0 (no connection) to 7 (excellent).
	 * 
	 * @param s SMS data string
	 * @return signal strength
	 */
	public int getScaleRssi(String s) {
		/* get scale signal quality info */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) & 7;
		return value;
	}
	
	/**
	 * Return indexed scale signal strength.
	 * 
	 * @param s SMS data string
	 * @param offset array index
	 * @return signal strength
	 */
	public int getScaleRssi(String s, int offset) {
		/* get scale signal quality info */
		int value = PensoProtocol.smsCharToInt(s.charAt(offset)) & 7;
		return value;
	}
	
	/**
	 * Return weather sensor signal quality.
	 * Range from 0 (no connection) to 7 (excellent).
	 * 
	 * @param s SMS data string
	 * @return signal quality
	 */
	public int getWeatherQuality(String s) {
		/* get weather signal quality info */		
		int value = (PensoProtocol.smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET)) >> 3) & 7;
		return value;
	}
	
	/**
	 * Return indexed weather sensor signal quality.
	 * 
	 * @param s SMS data string
	 * @param offset array index
	 * @return signal quality
	 */
	public int getWeatherQuality(String s, int offset) {
		/* get weather signal quality info */		
		int value = (PensoProtocol.smsCharToInt(s.charAt(offset)) >> 3) & 7;
		return value;
	}
	
	/**
	 * Return weather sensor signal strength.
	 * Range from 0 (no connection) to 7 (excellent).
	 * 
	 * @param s SMS data string
	 * @return signal strength
	 */
	public int getWeatherRssi(String s) {
		/* get weather signal strength info */		
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET)) & 7;
		return value;
	}
	
	/**
	 * Return indexed weather sensor signal strength
	 * 
	 * @param s SMS data string 
	 * @param offset array index
	 * @return signal strength
	 */
	public int getWeatherRssi(String s, int offset) {
		/* get weather signal strength info */		
		int value = PensoProtocol.smsCharToInt(s.charAt(offset)) & 7;
		return value;
	}
	
	/**
	 * Return weather sensor battery voltage.
	 * May return null if value is out of range.
	 * 
	 * @param s SMS data string
	 * @return battery voltage in [V] 
	 */
	public BigDecimal getWeatherBattery(String s) {
		/* get weather battery voltage info */		
		return this.getWeatherBattery(s, SMS_WEATHER_BATTERY_OFFSET);
	}
	
	/**
	 * Return indexed weather sensor battery voltage.
	 * May return null if value is out of range for the given record index.
	 * 
	 * @param s SMS data string
	 * @param offset array index
	 * @return battery volatage in [V]
	 */
	public BigDecimal getWeatherBattery(String s, int offset) {
		/* get weather battery voltage info */		
		int value = PensoProtocol.smsCharToInt(s.charAt(offset));
		// Raw 0 to 77 give (170 + 2·raw) / FRACTION_DEZI, and 78 and above give null. So 78 and 79
		// yield no voltage even though getWeatherStatus reports COMBOSENSOR for them.
		if (value < 78) {
			BigDecimal bd = new BigDecimal(170 + value*2);
			bd = bd.divide(FRACTION_DEZI);
			return bd;
		} else {
			return null;
		}
	}
	
	/**
	 * Return Penso-Box's weather sensor status.
	 * 
	 * @param s SMS data string 
	 * @return weather sensor status enum
	 */
	public PensoRecordsSummary.WeatherStatus getWeatherStatus(String s) {
		return this.getWeatherStatus(s, SMS_WEATHER_BATTERY_OFFSET);
	}
	
	/**
	 * Return indexed weather sensor status.
	 * 
	 * @param s SMS data string
	 * @param offset array index
	 * @return weather sensor status enum
	 */
	public PensoRecordsSummary.WeatherStatus getWeatherStatus(String s, int offset) {
		/* read raw weather status value */
		int value = PensoProtocol.smsCharToInt(s.charAt(offset));
		/* translate into weather status */
		PensoRecordsSummary.WeatherStatus ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
		// This is the same character that carries the weather battery voltage. Below 80 means a
		// combo sensor reading, 80 means no data and 81 means no device. Any higher value also
		// stays NODEVICE.
		if (value < 80) {
			ws = PensoRecordsSummary.WeatherStatus.COMBOSENSOR;
		} else if (value == 80) {
			ws = PensoRecordsSummary.WeatherStatus.NODATA;
		} else if (value == 81) {
			ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
		}
		return ws;
	}
	
	/**
	 * Return Penso-Box's variant.
	 * 
	 * @param s SMS data string
	 * @return Penso-Box variant number
	 */
	public Integer getVariant(String s) {
		/* read variant */
		int value = PensoProtocol.smsCharToInt(s.charAt(SMS_VARIANT_OFFSET));
		return value;
	}
	
	/**
	 * Translate SMS temperature value into (signed) numeric real value.
	 * May return null for value out of bounds.
	 * 
	 * @param value temperature SMS value
	 * @return temperature
	 */
	public static BigDecimal translateTemperature(int value) {
		// The scale is not uniform. 0 gives -30.0 and 1 gives -25.0. 2 to 7 give -20.0 to -10.0 in
		// steps of 2.0, and 8 to 27 give -9.0 to 10.0 in steps of 1.0. 28 to 67 give 10.5 to 30.0
		// in steps of 0.5, 68 to 77 give 31.0 to 40.0, and 78 to 80 give 42.0, 44.0 and 46.0. Any
		// other value, including 81, gives null.
		BigDecimal temp = null;
		if (value == 0) { 
			/* underflow: lower bound */
			temp = new BigDecimal("-30.0");
		} else if (value == 1) {
			temp = new BigDecimal("-25.0");;  
		} else if ((value >= 2) && (value <= 7)) { 
			temp = new BigDecimal(-200+20*(value-2));
			temp = temp.divide(FRACTION_DEZI);
		} else if ((value >= 8) && (value <= 27)) { 
			temp = new BigDecimal(-90+10*(value-8));
			temp = temp.divide(FRACTION_DEZI);
		} else if ((value >= 28) && (value <= 67)) { 
			temp = new BigDecimal(105+5*(value-28));
			temp = temp.divide(FRACTION_DEZI);
		} else if ((value >= 68) && (value <= 77)) { 
			temp = new BigDecimal(310+10*(value-68));
			temp = temp.divide(FRACTION_DEZI);
		} else if ((value >= 78) && (value <= 80)) { 
			temp = new BigDecimal(420+20*(value-78));
			temp = temp.divide(FRACTION_DEZI);
		}
		return temp;
	}
		
	/**
	 * Translate SMS brood chamber temperature value into (signed) numeric real value.
	 * May return null for value out of bounds.
	 * 
	 * @param value 6-bit SMS value
	 * @return temperature
	 */
	public static BigDecimal translateBroodChamberTemperature(int value) {
		// This matches the outside scale except that 8 to 37 give -9.0 to 20.0 in steps of 1.0 and
		// 38 to 77 give 20.5 to 40.0 in steps of 0.5. The half-step band therefore starts ten
		// degrees higher. Values above 80 or below 0 give null.
		BigDecimal temp = null;
		if (value == 0) { 
			/* lower bound: underflow */
			temp = new BigDecimal("-30.0");
		} else if (value == 1) { 
			temp = new BigDecimal("-25.0");  
		} else if ((value >= 2) && (value <= 7)) { 
			temp = new BigDecimal(-200+20*(value-2));
			temp = temp.divide(FRACTION_DEZI);
		} else if ((value >= 8) && (value <= 37)) { 
			temp = new BigDecimal(-90+10*(value-8));
			temp = temp.divide(FRACTION_DEZI);
		} else if ((value >= 38) && (value <= 77)) { 
			temp = new BigDecimal(205+5*(value-38));
			temp = temp.divide(FRACTION_DEZI);
		}  else if ((value >= 78) && (value <= 80)) { 
			temp = new BigDecimal(420+20*(value-78));
			temp = temp.divide(FRACTION_DEZI);
		}
		return temp;
	}
	
	/**
	 * Translate SMS precipitation value into (unsigned) numerical real value.
	 * 
	 * @param value 6-bit SMS value
	 * @return precipitation value in [mm]
	 */
	public static BigDecimal translatePrecipitation(int value) {
		BigDecimal precipitation = null;
		// Raw values 0 to 80 are scaled by FRACTION_HALF. Raw 81 and above, and negative values,
		// give null.
		if (value < 81) {
			precipitation = new BigDecimal(value);
			precipitation = precipitation.multiply(FRACTION_HALF);
		}
		return precipitation;
	}
	
	/**
	 * Translate SMS humidity value into relative humidity in [%].
	 * May return null for out of range value.
	 * 
	 * @param value SMS value in range {0..80}
	 * @return Relative humidity in [0..100 %]
	 */
	public static Integer translateHumidity(int value) {
		Integer humidity = null;
		// The result is 19 + value, so it spans 19 to 99. Values outside 0 to 80 give null.
		if ((value >= 0) && (value <= 80)) {
			humidity = 19+value;
		}
		return humidity;
	}
	
	/**
	 * Parse input data String for bit-data chunk and return
	 * decoded Penso SMS-data.
	 * 
	 * @param s input string
	 * @return all decoded data sets
	 */
	@Override
    public List<PensoRecordsSummary> parse(String s) {
		/* set up logging instance */
		Logger logger = LoggerFactory.getLogger(this.getClass());
		
		List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();
		
		/* find valid SMS-data strings between the delimiter '#' */
		List<String> smsList = this.find(s);
		
		/* any valid SMS-data? */
		if (null != smsList && smsList.size() > 0) {
			logger.debug("{} valid Penso SMS data string(s) found!", smsList.size());
			
			// Matches are decoded in input order, and the seven records of each are appended in
			// turn. Every match is decoded with this version's layout, whatever its version
			// character says.
			for (String sms : smsList) {
				/* decode SMS data */
				List<PensoRecordsSummary> prsNewList = parseSMSData(sms);
				
				/* create summaries from SMS data */
				if (null != prsNewList && prsNewList.size() > 0) {
					for (PensoRecordsSummary prs : prsNewList) {
						/* save record for processing */
						prsList.add(prs);
					}
				}
			}
		}
		
		// The result is an empty list, never null, when nothing matches.
		return prsList;
	}
	
	/**
	 * Parse a single SMS data string (including the leading '#') for actual data.
	 * 
	 * @param s SMS data string
	 * @return seven decoded SMS-data records
	 */
	public List<PensoRecordsSummary> parseSMSData(String s) {
		
		/* set up logging instance */
		Logger logger = LoggerFactory.getLogger(this.getClass());
		
		/* this list stores the decoded messages records */
		List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();
		
		/* SMS header info */
		int version = this.getVersion(s);
		logger.debug("decoded protocol version: {}", version);
		int flags = this.getFlags(s);
		logger.debug("decoded flags: {}", flags);
		Integer firmwareVersion = this.getFirmwareVersion(s);
		logger.debug("decoded firmware version: {}", firmwareVersion);
		Integer boxStarts = this.getBoxStarts(s);
		logger.debug("decoded box starts: {}", boxStarts);
		int day = this.getDay(s);
		logger.debug("decoded day: {}", day);
		int month = this.getMonth(s);
		logger.debug("decoded month: {}", month);
		int year = this.getYear(s);
		logger.debug("decoded year: {}", year);
		int hour = this.getHour(s);
		logger.debug("decoded hour: {}", hour);
		Date date = this.getDate(s);
		logger.debug("compiled date: {}", date);
		
		/* derive base calendar instance for dates */
		Calendar cal = Calendar.getInstance();
		// This is a working copy of the SMS date. It is shifted back below and stepped forward
		// once per record.
		cal.setTime(date);
		
		/* GSM modul info */
		int gsmId = this.getGsmId(s);
		logger.debug("decoded gsm_id: {} (0x{})", gsmId, Integer.toHexString(gsmId));
		int gsmQuality = this.getGsmRetries(s);
		logger.debug("decoded gsm_quality: {}", gsmQuality);
		int gsmRssi = this.getGsmRssi(s);
		logger.debug("decoded gsm_rssi: {}", gsmRssi);
		BigDecimal gsmBattery = this.getGsmBattery(s);
		logger.debug("decoded gsm_battery: {}", gsmBattery);
		BigDecimal gsmBatteryLoad = this.getGsmBatteryLoad(s);
		logger.debug("decoded gsm_battery_load: {}", gsmBatteryLoad);
		BigDecimal gsmDeposit = this.getGsmDeposit(s);
		logger.debug("decoded gsm_deposit: {}", gsmDeposit);
		
		String scaleId = this.getScaleId(s);
		logger.debug("decoded scale_id: 0x{}", scaleId);
		String scalePin = this.getScalePin(s);
		logger.debug("decoded scale_pin: 0x{}", scalePin);
		// The header values for scale battery, quality and RSSI, and for the weather fields, are
		// only logged. Each summary gets the per-record values read in the loop.
		BigDecimal scaleBattery = this.getScaleBattery(s);
		logger.debug("decoded scale_battery: {}", scaleBattery);
		int scaleQuality = this.getScaleQuality(s);
		logger.debug("decoded scale_quality: {}", scaleQuality);
		int scaleRssi = this.getScaleRssi(s);
		logger.debug("decoded scale_rssi: {}", scaleRssi);
		
		int weatherQuality = this.getWeatherQuality(s);
		logger.debug("decoded weather_quality: {}", weatherQuality);
		int weatherRssi = this.getWeatherRssi(s);
		logger.debug("decoded weather_rssi: {}", weatherRssi);
		BigDecimal weatherBattery = this.getWeatherBattery(s);
		logger.debug("decoded weather_battery: {}", weatherBattery);
		PensoRecordsSummary.WeatherStatus weatherStatus = this.getWeatherStatus(s);
		logger.debug("decoded weather_status: {}", weatherStatus);
		
		Integer variant = this.getVariant(s);
		logger.debug("decoded variant: {}", variant);
		
		/* adjust date to beginning of SMS (required for later records increments) */
		cal.add(Calendar.DAY_OF_MONTH, -PensoSMSProtocol9.SMS_RECORD_NUM);
		
		/* has penso-box brood chamber sensor? */
		boolean hasBroodChamberSensor = this.hasBroodChamberSensor(s);
		
		// The calendar was moved back SMS_RECORD_NUM days and moves forward one day before each
		// record. So record 0 is dated six days before the SMS date and record 6 on the SMS date,
		// all at the SMS hour. An SMS dated the 10th yields the 4th to the 10th.
		for (int i=0; i<PensoSMSProtocol9.SMS_RECORD_NUM; i++) {
			/* increment date */
			cal.add(Calendar.DAY_OF_MONTH, 1);
			
			/* create new summary record */
			PensoRecordsSummary prs = new PensoRecordsSummary();
			// Header fields are copied unchanged into all seven summaries. Only the date and the
			// per-record fields differ between them.
			prs.setVersion(version);
			prs.setFlags(flags);
			prs.setFirmwareVersion(firmwareVersion);
			prs.setBoxStarts(boxStarts);
			prs.setGsmId(gsmId);
			prs.setGsmBattery(gsmBattery);
			prs.setGsmBatteryLoad(gsmBatteryLoad);
			prs.setGsmRetries(gsmQuality);
			prs.setGsmRssi(gsmRssi);
			prs.setGsmDeposit(gsmDeposit);
			prs.setDate(cal.getTime());
			
			prs.setScaleId(scaleId);
			prs.setScalePin(scalePin);
			
			// Record i starts at index 25 + 16·i, because the header fills indices 1 to 24 after
			// the leading '#'. Record 0 spans 25 to 40 and record 6 ends at 136.
			scaleBattery = this.getScaleBattery(s, PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_SCALE_BATTERY_OFFSET);
			prs.setScaleBattery(scaleBattery);
			scaleQuality = this.getScaleQuality(s, PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_SCALE_SIGNAL_OFFSET);
			prs.setScaleQuality(scaleQuality);
			scaleRssi = this.getScaleRssi(s, PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_SCALE_SIGNAL_OFFSET);
			prs.setScaleRssi(scaleRssi);
			
			weatherBattery = this.getWeatherBattery(s, PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_WEATHER_BATTERY_OFFSET);
			prs.setWeatherBattery(weatherBattery);
			// The per-record weather status is read from the record's weather battery character,
			// not from a field of its own.
			weatherStatus = this.getWeatherStatus(s, PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_WEATHER_BATTERY_OFFSET);
			prs.setWeatherStatus(weatherStatus);
			weatherQuality = this.getWeatherQuality(s, PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_WEATHER_SIGNAL_OFFSET);
			prs.setWeatherQuality(weatherQuality);
			weatherRssi = this.getWeatherRssi(s, PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_WEATHER_SIGNAL_OFFSET);
			prs.setWeatherRssi(weatherRssi);
			
			/* translate weight reading */
			int weightValue0 = PensoProtocol.smsCharToInt(s.charAt(PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_WEIGHT_OFFSET));
			int weightValue1 = PensoProtocol.smsCharToInt(s.charAt(PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_WEIGHT_OFFSET +1));
			int weightValue = 0;
			int weightSteps = 0;
			// Weight is two base-82 digits, low digit first: v = w0 + 82·w1, so w0 = 40 and w1 =
			// 12 give 1024. The pair 81/81 would give 6723; it is caught below and becomes null.
			int v = weightValue0 + weightValue1*82;
			// Up to v = 5600 each step is 2.5 hundredths, with integer truncation (v = 1001 gives
			// 5005 / 2 = 2502, so 25.02). Above that, each step is ten hundredths starting from
			// 140.00 (v = 5601 gives 14010, so 140.10). The two ranges join without a gap.
			if (v <= 5600) { 
				weightValue = v * 5 / 2;;
				weightSteps = 25;  
			} else { 
				weightValue = (v-5600 + 1400) * 10;
				weightSteps = 100;
			}
			/* set weight to NULL when reading is invalid! */
			if ((weightValue0 == 81) && (weightValue1 == 81)) {
				prs.setWeight(null);
			} else {
				BigDecimal weight = new BigDecimal(weightValue);
				weight = weight.divide(FRACTION_CENTI);
				prs.setWeight(weight);
			}

			/* evaluate outside temperature readings */
			int tempMinValue = PensoProtocol.smsCharToInt(s.charAt(PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_TEMPERATURE_MIN_OFFSET));
			BigDecimal tempMin = PensoSMSProtocol9.translateTemperature(tempMinValue);
			prs.setMinTemperature(tempMin);
			
			int tempMaxValue = PensoProtocol.smsCharToInt(s.charAt(PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_TEMPERATURE_MAX_OFFSET));
			BigDecimal tempMax = PensoSMSProtocol9.translateTemperature(tempMaxValue);
			prs.setMaxTemperature(tempMax);
			
			/* evaluate outside relative humidity */
			int humidityMinValue = PensoProtocol.smsCharToInt(s.charAt(PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_HUMIDITY_MIN_OFFSET));
			Integer humidityMin = PensoSMSProtocol9.translateHumidity(humidityMinValue);
			prs.setMinHumidity(humidityMin);

			int humidityMaxValue = PensoProtocol.smsCharToInt(s.charAt(PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_HUMIDITY_MAX_OFFSET));
			Integer humidityMax = PensoSMSProtocol9.translateHumidity(humidityMaxValue);
			prs.setMaxHumidity(humidityMax);
			
			/* average humidity is decoded but not stored */
			int humidityAvgValue = PensoProtocol.smsCharToInt(s.charAt(PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_HUMIDITY_AVG_OFFSET));
			Integer humidityAvg = PensoSMSProtocol9.translateHumidity(humidityAvgValue);
			
			/* evaluate outside precipitation data */
			int precipitationValue0 = PensoProtocol.smsCharToInt(s.charAt(PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_PRECIPITATION_OFFSET));
			int precipitationValue1 = PensoProtocol.smsCharToInt(s.charAt(PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_PRECIPITATION_OFFSET+1));
			// Precipitation is 12 bits, low character first, each character masked to six bits.
			// The characters 5 and 2 give 5 + 2·64 = 133, which becomes 13.3 after FRACTION_DEZI.
			int precipitationValue = (precipitationValue0 & 0x3F) + ((precipitationValue1 & 0x3f) << 6);
			
			/* check for invalid value (64^2-1)*/
			if (precipitationValue == 0xFFF) {
				prs.setPrecipitation(null);
			} else {
				BigDecimal precipitation = new BigDecimal((precipitationValue));
				precipitation = precipitation.divide(FRACTION_DEZI);
				prs.setPrecipitation(precipitation);
			}
			
			/* evaluate brood chamber sensor */
			if (hasBroodChamberSensor) {
				// Only the average brood chamber character is read, and only when flag bit 0x08 is
				// set. Otherwise the brood temperature on the summary stays unset.
				int broodChamberValue = PensoProtocol.smsCharToInt(s.charAt(PensoSMSProtocol9.SMS_RECORD_OFFSET +i*PensoSMSProtocol9.SMS_RECORD_SIZE +PensoSMSProtocol9.SMS_RECORD_BROODCHAMBER_AVG_OFFSET));
				BigDecimal broodTemp = PensoSMSProtocol9.translateBroodChamberTemperature(broodChamberValue);
				prs.setBroodChamberTemperature(broodTemp);
			}
			
			/* add penso-box variant */
			prs.setVariant(variant);
			
			/* add original (raw) SMS data responsible for this PRS */
			prs.setRawData(s);
			
			logger.debug("generated PensoRecordsSummary for: {}", prs.getDate());
			prsList.add(prs);
		} /* next record in SMS */
		return prsList;
	}
}
