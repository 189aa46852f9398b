/*
 * Decodes Penso version 3 SMS payloads found in free text into PensoRecordsSummary objects.
 * parse(String) calls find to strip whitespace and pull out every '#'-delimited 145-character
 * payload, then parseSMSData decodes each one. Each getter reads its field at a fixed character
 * offset, turning characters into numbers with smsCharToInt and packing multi-character fields
 * from the low six bits of each character. getPensoRecords expands 24 hourly five-character
 * records that end at the header's date and hour, and the static translate helpers map raw values
 * onto measurement scales, returning null outside their ranges. The getters keep no state, so they
 * can be called in any order on the same string.
 */
package net.alrevio.protocol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alrevio.model.PensoRecord;
import net.alrevio.model.PensoRecordsSummary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a parser for the Penso SMS raw data format version 3.
 *
 */

public class PensoSMSProtocol3 extends PensoProtocol {
	
	/**
	 * Passed to setVersion by the constructor.
	 */
	private static int PROTOCOL_VERSION = 3;
	
	/**
	 * Matches '#', then exactly 145 characters from the allowed set, then '#'. The whole
	 * 147-character match is kept, so index 0 of a payload is '#' and the offsets below start at
	 * 1.
	 */
	protected static final String SMS_REGEX = "#([\\$%&'\\(\\)\\*\\+\\-\\./,:;<=>\\?@a-zA-Z0-9_]{145})#";
	protected static final String SMS_DUMMY = "#%='.9$$k+$$(5@(ic$$A+a%$A+W%$A+R%$A+M%$A+H%$@+C%$@+>%$@+9%$@+/%$@+/%$@+9%$?+R%$>++&$=+D&$>+X&$?+,'$?+J'$@+c'$C+6'$D+g&$D+X&$D+N&$D+?&$D+5&$$$$$$D#";
	
	protected static final int SMS_VERSION_OFFSET = 1;
	protected static final int SMS_FIRMWARE_VERSION_OFFSET = 2;
	protected static final int SMS_DAY_OFFSET = 3;
	protected static final int SMS_MONTH_OFFSET = 4;
	protected static final int SMS_YEAR_OFFSET = 5;
	protected static final int SMS_YEAR_MAX = 0x51;
	protected static final int SMS_HOUR_OFFSET = 6;
	/**
	 * The GSM id spans two characters, 7 and 8, so box restarts follow at 9.
	 */
	protected static final int SMS_GSM_ID_OFFSET = 7;
	
	protected static final int SMS_BOX_RESTARTS_OFFSET = 9;
	protected static final int SMS_GSM_BATTERY_OFFSET = 10;
	protected static final int SMS_GSM_SIGNAL_OFFSET = 11;
	protected static final int SMS_GSM_DEPOSIT_OFFSET = 12;
	protected static final int SMS_SCALE_ID_OFFSET = 13;
	/**
	 * The pin spans three characters, 15 to 17, so the next field starts at 18.
	 */
	protected static final int SMS_SCALE_PIN_OFFSET = 15;
	protected static final int SMS_SCALE_BATTERY_OFFSET = 18;
	protected static final int SMS_SCALE_SIGNAL_OFFSET = 19;
	protected static final int SMS_WEATHER_BATTERY_OFFSET = 20;
	protected static final int SMS_WEATHER_SIGNAL_OFFSET = 21;
	
	/**
	 * Record i starts at 22 + 5*i, so the 24 records fill characters 22 to 141 and end just before
	 * the velocity character at 142. Example: record 3 covers 37 to 41.
	 */
	protected static final int SMS_RECORD_OFFSET = 22;
	protected static final int SMS_RECORD_NUM = 24;
	protected static final int SMS_RECORD_SIZE = 5;
	
	protected static final int SMS_VELOCITY_OFFSET = 142;
	
	protected static final int YEAR_CORRECTION = 2000;
	
	/**
	 * Defined by the protocol version!!
	 */
	public PensoSMSProtocol3() {
		super();
		// Runs after super(), so the version set here is the one that stays. PensoSMSProtocol4
		// repeats this step to replace 3 with 4.
		setVersion(PROTOCOL_VERSION);
	}

	@Override
	public String parse(List<PensoRecordsSummary> input) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/**
	 * Only used internal by the decoder. This method parses and tidies the given input string using a regex
	 * Find all occurrences of a Penso SMS raw data string
	 * 
	 * @param input
	 * @return List<String> or null if nothing was found
	 */
	protected List<String> find(String input) {
		
		Logger logger = LoggerFactory.getLogger(getClass());
		
		List<String> smsStrings = new ArrayList<String>();
		
		// Null input and a search with no matches both give null, never an empty list, and parse
		// checks for both.
		if (input == null) {
			logger.debug("Input not valid: null");
			return null;
		}
		
		List<MatchResult> results = new ArrayList<MatchResult>();
		
		// All whitespace, line breaks included, is removed first, so a payload wrapped over
		// several lines still matches as one 145-character run.
		String tidyInput = input.replaceAll("[\r\n\\s]", ""); 
		
		// Create a matcher with a pattern
		Matcher m = Pattern.compile(SMS_REGEX).matcher(tidyInput);

		// Find all matches
		while (m.find()) {
		  // Get the matching string
		  results.add(m.toMatchResult());
		}
		
		if (results.size() > 0) {
			logger.debug("regexp with {} matches.", results.size());
			for (MatchResult r: results) {
				String sms = r.group();
				logger.debug("regexp match: {}", sms);
				smsStrings.add(sms);
			}
			return smsStrings;
		} else {
			logger.debug("regexp with no match.");
			return null;
		}
	}

	/**
	 * Extracts the version information from position 1 of the raw data string
	 * 
	 * @param s raw data string
	 * @return int version
	 */
	public int getVersion(String s) {
		int value = smsCharToInt(s.charAt(SMS_VERSION_OFFSET));
		return value;
	}
	
	/**
	 * Extracts the firmware information from position 2 of the raw data string
	 * 
	 * @param s raw data string
	 * @return int firmware version
	 */
	public int getFirmwareVersion(String s) {
		int value = smsCharToInt(s.charAt(SMS_FIRMWARE_VERSION_OFFSET));
		return value;
	}

	/**
	 * Extracts the number of box restarts from position 9 of the raw data string
	 * 
	 * @param s raw data string
	 * @return Integer box restarts
	 */
	public Integer getBoxStarts(String s) {
		Integer value = smsCharToInt(s.charAt(SMS_BOX_RESTARTS_OFFSET));
		return value;
	}
	
	public int getDay(String s) {
		int value = smsCharToInt(s.charAt(SMS_DAY_OFFSET));
		return value;
	}
	
	public int getMonth(String s) {
		int value = smsCharToInt(s.charAt(SMS_MONTH_OFFSET));
		return value;
	}
	
	public int getYear(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());
		Calendar cal = Calendar.getInstance();
		int century = cal.get(Calendar.YEAR)/100;
		int twoDigitYear = cal.get(Calendar.YEAR)%100;
		logger.debug("current two digit year: {}", twoDigitYear);
		
		int value = smsCharToInt(s.charAt(SMS_YEAR_OFFSET));
		// The year is one character's value plus YEAR_CORRECTION, so a raw 7 gives 2007.
		return value + YEAR_CORRECTION;
	}
	
	public int getHour(String s) {
		int value = smsCharToInt(s.charAt(SMS_HOUR_OFFSET));
		return value;
	}
	
	public Date getDate(String s) {
		Calendar cal = Calendar.getInstance();
		int day = getDay(s);
		int month = getMonth(s);
		int year = getYear(s);
		int hour = getHour(s);
		// clear() drops the minutes, seconds and milliseconds that getInstance filled in, so two
		// calls on the same string give equal Dates.
		cal.clear();
		cal.set(Calendar.DAY_OF_MONTH, day);
		// The data month is 1-based and Calendar.MONTH is 0-based, so a raw 3 becomes 2, which
		// Calendar reads as March. Calendar is lenient by default, so out-of-range values roll
		// into neighbouring fields instead of throwing.
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		Date d = cal.getTime();
		return d;
	}
	
	public int getGsmId(String s) {
		int value0 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET));
		int value1 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET + 1));
		// Builds a twelve-bit value from the low six bits of each character, low character first.
		// For example, values 5 and 2 give 5 + (2 << 6) = 133.
		int value = (value0 & 0x3F) + ((value1 & 0x3F) << 6);
		return value;
	}
	
	public BigDecimal getGsmBattery(String s) {
		// A raw value r becomes r*3 + 400 before the FRACTION_CENTI division, so a raw 10 gives
		// 430.
		BigDecimal value = new BigDecimal( smsCharToInt(s.charAt(SMS_GSM_BATTERY_OFFSET)) * 3 + 400 );
		value = value.divide(PensoProtocol.FRACTION_CENTI);
		return value;
	}
	
	public int getGsmRetries(String s) {
		// Takes bits 3 to 5 of the signal character, while getGsmRssi takes bits 0 to 2 of the
		// same character. A raw 29 gives 3 here and 5 there.
		int value = (smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) >> 3) & 0x07;
		return value;
	}
	
	public int getGsmRssi(String s) {
		int value = smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) & 0x07;
		return value;
	}
	
	public BigDecimal getGsmDeposit(String s) {
		int value = smsCharToInt(s.charAt(SMS_GSM_DEPOSIT_OFFSET));
		// 0x51 yields null instead of a number. Any other value is doubled and then divided by
		// FRACTION_DEZI.
		if (value == 0x51) return null;
		BigDecimal bd = new BigDecimal( value * 2);
		bd = bd.divide(PensoProtocol.FRACTION_DEZI);
		return bd;
	}
	
	public String getScaleId(String s) {
		int value0 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET));
		int value1 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET + 1));
		int value = (value0 & 0x3F) + ((value1 & 0x3F) << 6);
		// Uses the same 12-bit packing as getGsmId and prints it as at least four lowercase hex
		// digits, so 133 gives "0085".
		return String.format("%04x", value);
	}
	
	public String getScalePin(String s) {
		int value0 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET));
		int value1 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 1));
		int value2 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 2));
		// Takes eighteen bits from three characters, low character first. %04x pads to four digits
		// but prints five when the value exceeds 0xFFFF.
		int value = (value0 & 0x3F) + ((value1 & 0x3F) << 6) + ((value2 & 0x3F) << 12);
		return String.format("%04x", value);
	}
	
	public BigDecimal getScaleBattery(String s) {
		// A raw value r becomes r*2 + 300 before the FRACTION_CENTI division.
		BigDecimal value = new BigDecimal( smsCharToInt(s.charAt(SMS_SCALE_BATTERY_OFFSET)) * 2 + 300 );
		value = value.divide(PensoProtocol.FRACTION_CENTI);
		return value;
	}
	
	public int getScaleQuality(String s) {
		// Splits the signal character the same way as for GSM: quality in bits 3 to 5, RSSI in
		// bits 0 to 2.
		int value = (smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) >> 3) & 0x07;
		return value;
	}
	
	public int getScaleRssi(String s) {
		int value = smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) & 0x07;
		return value;
	}
	
	public int getWeatherQuality(String s) {
		int value = (smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET)) >> 3) & 0x07;
		return value;
	}
	
	public int getWeatherRssi(String s) {
		int value = smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET)) & 0x07;
		return value;
	}
	
	public BigDecimal getWeatherBattery(String s) {
		int value = smsCharToInt(s.charAt(SMS_WEATHER_BATTERY_OFFSET));
		// This character also carries the weather device code. Only values below 0x4E hold a
		// battery level (170 + 2*raw, then divided by FRACTION_DEZI); 0x4E and above give null and
		// are read by getWeatherStatus instead.
		if (value < 0x4E) {
			BigDecimal bd = new BigDecimal( 170 + value * 2);
			bd = bd.divide(PensoProtocol.FRACTION_DEZI);
			return bd;
		}
		return null;
	}
	
	public PensoRecordsSummary.WeatherStatus getWeatherStatus(String s) {
		int value = smsCharToInt(s.charAt(SMS_WEATHER_BATTERY_OFFSET));
		// NODEVICE is the default, so any value above 0x51 also ends up as NODEVICE.
		PensoRecordsSummary.WeatherStatus ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
		if (value < 0x4E) {
			ws = PensoRecordsSummary.WeatherStatus.COMBOSENSOR;
		} else if (value == 0x4E) {
			ws = PensoRecordsSummary.WeatherStatus.NODATA;
		} else if (value == 0x4F) {
			ws = PensoRecordsSummary.WeatherStatus.RAINSENSOR;
		} else if (value == 0x50) {
			ws = PensoRecordsSummary.WeatherStatus.WEATHERSTATION;
		} else if (value == 0x51) {
			ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
		}
		return ws;
	}
	
	public List<PensoRecord> getPensoRecords(String s) {
		
		Logger logger = LoggerFactory.getLogger(getClass());
		
		List<PensoRecord> prList = new ArrayList<PensoRecord>();
		Date date = getDate(s);
		
		// build the calendar and correct according to hours
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Starts 23 hours before the header date so that, after 24 one-hour steps, the last record
		// carries the header hour itself. Record 0 is the oldest.
		cal.add(Calendar.HOUR, -23);

		for (int i  = 0; i < SMS_RECORD_NUM ; i++) {
			// Each record is five characters: weight low, weight high, temperature, precipitation,
			// humidity.
			int weightValue0 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE));
			int weightValue1 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + 1));
			int weightValue = (weightValue0 & 0x3F) + ((weightValue1 & 0x3F) << 6);
			
			int tempValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + 2));
			BigDecimal temp = translateTemperature(tempValue);
			
			int precipitationValue =  smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + 3));
			logger.debug("precipitation char: {} value: {}", s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + 3),precipitationValue);
			BigDecimal precipitation = translatePrecipitation(precipitationValue);
			
			int humidityValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + 4));
			Integer humidity = translateHumidity(humidityValue);
			
			PensoRecord pr = new PensoRecord();
			pr.setDate(cal.getTime());
			// 0xFFF is 4095, with both six-bit halves all set. It is stored as a null weight
			// rather than scaled.
			if (weightValue == 0xFFF) {
				pr.setWeight(null);
			} else {
				BigDecimal bd = new BigDecimal(weightValue);
				bd = bd.divide(PensoProtocol.FRACTION_DEZI);
				pr.setWeight(bd);
			}
			pr.setTemperature(temp);
			pr.setPrecipitation(precipitation);
			pr.setHumidity(humidity);
			
			logger.debug("Record date: {}", pr.getDate());
			logger.debug("Record values: weight={}", pr.getWeight());
			logger.debug("Record values: temperature={}", pr.getTemperature());
			logger.debug("Record values: precipitation={} (raw: {})", pr.getPrecipitation(), precipitationValue);
			logger.debug("Record values: humidity={}", pr.getHumidity());
			
			prList.add(pr);
			// The hour advances after the record takes its time, so each record gets its own hour.
			cal.add(Calendar.HOUR, 1);
		}

		return prList;
	}
	
	
	/**
	 * Helper method that converts the temperature raw value to decimal value
	 * 
	 * @param value the integer from the data string
	 * @return BigDecimal the temperature in degrees, null if value is not valid
	 */
	public static BigDecimal translateTemperature(int value) {
		BigDecimal temp = null;
		// The two lowest codes map to fixed literals that are not divided by FRACTION_DEZI. Codes
		// below 0 or above 0x50 fall through to null.
		if (value == 0x00) {
			temp = new BigDecimal("-30.0");
		} else if (value == 0x01) {
			temp = new BigDecimal("-25.0");
		} else if (value >= 0x02 && value <= 0x07) { 
			temp = new BigDecimal( -200 + (20 * (value - 2)) );
			temp = temp.divide(PensoProtocol.FRACTION_DEZI);
		} else if (value >= 0x08 && value <= 0x1B) { 
			temp = new BigDecimal( -90 + 10 * (value - 8) );
			temp = temp.divide(PensoProtocol.FRACTION_DEZI);
		} else if (value >= 0x1C && value <= 0x43) { 
			temp = new BigDecimal( 105 + 5 * (value - 28) );
			temp = temp.divide(PensoProtocol.FRACTION_DEZI);
		} else if (value >= 0x44 && value <= 0x4D) { 
			temp = new BigDecimal( 310 + 10 * (value - 68) );
			temp = temp.divide(PensoProtocol.FRACTION_DEZI);
		} else if (value >= 0x4E && value <= 0x50) { 
			temp = new BigDecimal( 420 + 20 * (value - 78) );
			temp = temp.divide(PensoProtocol.FRACTION_DEZI);	
		}
		return temp;
	}
	
	/**
	 * Helper method to translate the precipitation value to a decimal (in mm)
	 * 
	 * @param value raw precipitation integer value
	 * @return BigDecimal value or null if value is not valid
	 */
	public static BigDecimal translatePrecipitation(int value) {
		BigDecimal precipitation = null;
		// Three linear pieces, each divided by FRACTION_DEZI: 0..19 pass through as is, 20..35
		// give 20 + 5*(v-20) (20..95), and 36..80 give 100 + 10*(v-36) (100..540). Anything else
		// gives null.
		if (value >= 0 && value < 20) {
			precipitation = new BigDecimal(value);
			precipitation = precipitation.divide(PensoProtocol.FRACTION_DEZI);;
		} else if (value >= 20 && value < 36) { 
			precipitation = new BigDecimal( 20 + 5 * (value - 20) );
			precipitation = precipitation.divide(PensoProtocol.FRACTION_DEZI);
		} else if (value >= 36 && value <= 80) { 
			precipitation = new BigDecimal( 100 + 10 * (value - 36) );
			precipitation = precipitation.divide(PensoProtocol.FRACTION_DEZI);
		}
		return precipitation;
	}
	
	/**
	 * Helper method to translate the humidity value
	 * @param value raw humidity value from the data string
	 * @return Integer the humidity value or null if data is not valid
	 */
	public static Integer translateHumidity(int value) {
		Integer humidity = null;
		// Raw 0..80 maps to 19..99, so a raw 41 gives 60.
		if (value >= 0 && value <= 80) { 
			humidity = 19 + value;
		}
		return humidity;
	}
	
	/**
	 * Helper method to translate velocity
	 * 
	 * @param value raw velocity value from the data string
	 * @return Integer value of velocity or null if invalid
	 */
	public static Integer translateVelocity(int value) {
		Integer velocity = null;
		// 0..50 pass through unchanged, and 51..80 step by 5 from 55, so 60 gives 100 and 80 gives
		// 200.
		if (value >= 0 && value <= 50) {
			velocity = value;
		} else if (value >= 51 && value <= 80) { 
			velocity = 55 + (value - 51) * 5;
		}
		return velocity;
	}
	
	/**
	 * Testing-method for development and issues
	 */
	public void test() {
		Logger logger = LoggerFactory.getLogger(this.getClass());
	}
	
	/**
	 * Parses the raw data string and extracts all PensoRecordsSummary objects from it
	 * 
	 * @param s raw data string
	 * @return List<PensoRecordsSummary> 
	 */
	@Override
	public List<PensoRecordsSummary> parse(String s) {
		Logger logger = LoggerFactory.getLogger(this.getClass());
		
		List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();
		
		// find returns null when nothing matches, and both that and an empty list leave the result
		// empty, never null.
		List<String> smsList = find(s);
		if (smsList != null && smsList.size() > 0) {
			
			logger.debug("{} valid Penso SMS data string(s) found!", smsList.size());
			
			// Summaries are added in the order their payloads appear in the input.
			for (String sms: smsList) {
				PensoRecordsSummary prs = parseSMSData(sms);
				if (prs != null) prsList.add(prs);
			}
		}	
		
		return prsList;
	}
	
	/**
	 * Decodes a single Penso SMS raw data string
	 * 
	 * @param s raw data string
	 * @return PensoRecordsSummary
	 */
	public PensoRecordsSummary parseSMSData(String s) {
		Logger logger = LoggerFactory.getLogger(this.getClass());
		
		// SMS MODEL
		
		// PROTOCOL VERSION
		int version = getVersion(s);
		logger.debug("decoded protocol version: {}", version);
		
		Integer firmwareVersion = getFirmwareVersion(s);
		logger.debug("decoded firmware version: {}", firmwareVersion);
		
		Integer boxStarts = getBoxStarts(s);
		logger.debug("decoded box starts: {}", boxStarts);
		
		int day = getDay(s);
		logger.debug("decoded day: {}", day);
		
		int month = getMonth(s);
		logger.debug("decoded month: {}", month);
		
		int year = getYear(s);
		logger.debug("decoded year: {}", year);
		
		int hour = getHour(s);
		logger.debug("decoded hour: {}", hour);
		
		// getDate decodes day, month, year and hour again on its own, so the separate values above
		// are only logged.
		Date date = getDate(s);
		logger.debug("compiled date: {}", date);
		
		int gsmId = getGsmId(s);
		logger.debug("decoded gsm_id: {} (0x{})", gsmId, Integer.toHexString(gsmId));
		
		int gsmQuality = getGsmRetries(s);
		logger.debug("decoded gsm_quality: {}", gsmQuality);
		
		int gsmRssi = getGsmRssi(s);
		logger.debug("decoded gsm_rssi: {}", gsmRssi);
		
		BigDecimal gsmBattery = getGsmBattery(s);
		logger.debug("decoded gsm_battery: {}", gsmBattery); // FRACTION_CENTI
		
		BigDecimal gsmDeposit = getGsmDeposit(s);
		logger.debug("decoded gsm_deposit: {}", gsmDeposit); // FRACTION_DEZI
		
		String scaleId = getScaleId(s);
		logger.debug("decoded scale_id: 0x{}", scaleId);
		
		String scalePin = getScalePin(s);
		logger.debug("decoded scale_pin: 0x{}", scalePin);
		
		BigDecimal scaleBattery = getScaleBattery(s);
		logger.debug("decoded scale_battery: {}", scaleBattery); // FRACTION_CENTI
		
		int scaleQuality = getScaleQuality(s);
		logger.debug("decoded scale_quality: {}", scaleQuality);
		
		int scaleRssi = getScaleRssi(s);
		logger.debug("decoded scale_rssi: {}", scaleRssi);
		
		int weatherQuality = getWeatherQuality(s);
		logger.debug("decoded weather_quality: {}", weatherQuality);
		
		int weatherRssi = getWeatherRssi(s);
		logger.debug("decoded weather_rssi: {}", weatherRssi);
		
		BigDecimal weatherBattery = getWeatherBattery(s);
		logger.debug("decoded weather_battery: {}", weatherBattery); // FRACTION_DEZI
		
		PensoRecordsSummary.WeatherStatus weatherStatus = getWeatherStatus(s);
		logger.debug("decoded weather_status: {}", weatherStatus);
		
		// Velocity has no getter and is read here at 142, the first character after the records.
		int velocityValue = smsCharToInt(s.charAt(SMS_VELOCITY_OFFSET));
		Integer velocity = translateVelocity(velocityValue);
		logger.debug("decoded velocity: {} raw: {}", velocity, s.charAt(SMS_VELOCITY_OFFSET));
		
		List<PensoRecord> prList = getPensoRecords(s);
		logger.debug("number of PensoRecord: {}", prList.size());
		
		PensoRecordsSummary prs = new PensoRecordsSummary();
		// This is the version decoded from character 1, not this parser's own version, and it is
		// not compared with it.
		prs.setVersion(version);
		prs.setFirmwareVersion(firmwareVersion);
		prs.setBoxStarts(boxStarts);
		prs.setDate(date);
		prs.setScaleId(scaleId);
		prs.setScalePin(scalePin);
		prs.setScaleBattery(scaleBattery);
		prs.setScaleQuality(scaleQuality);
		prs.setScaleRssi(scaleRssi);
		prs.setGsmId(gsmId);
		prs.setGsmBattery(gsmBattery);
		prs.setGsmRetries(gsmQuality);
		prs.setGsmRssi(gsmRssi);
		prs.setGsmDeposit(gsmDeposit);

		prs.setWeatherQuality(weatherQuality);
		prs.setWeatherRssi(weatherRssi);
		prs.setWeatherBattery(weatherBattery);
		prs.setWeatherStatus(weatherStatus);
		prs.setMaxVelocity(velocity);

		prs.setPensoRecords(prList);
		
		// Runs after every field and the record list are set, so whatever it derives from them is
		// already in place.
		prs.calculateSummary();
		
		// The stored raw data is the payload with its '#' delimiters, after whitespace removal.
		prs.setRawData(s);
		
		return prs;
	}

}
