/*
 * Decodes Penso SMS payloads into PensoRecordsSummary objects. parse hands the input to find,
 * which strips whitespace and pulls out every '#'-delimited 147-character block; parseSMSData then
 * decodes each block. Every field getter reads characters at fixed offsets, converts each one with
 * the inherited smsCharToInt, and then scales or bit-masks the result. getPensoRecords walks 24
 * five-character records and stamps them hourly, ending at the message's date. The getters share
 * no state beyond the string passed in, so they can be called in any order, and encoding summaries
 * back into text is not supported.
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
 * Protocol (version) as expected from the BEEWI PENSO GSM SMS functionality
 */
public class PensoSMSProtocol6 extends PensoProtocol {

	/**
	 * Passed to setVersion by the constructor, so every instance reports protocol version 6.
	 */
	private static int PROTOCOL_VERSION = 6;

	// Penso messages could contain additional data between multiple SMS_REGEX matches, which should be ignored.
	protected static final String SMS_REGEX = "#([\\$%&'\\(\\)\\*\\+\\-\\./,:;<=>\\?!@a-zA-Z0-9_]{145})#";

	/** sample SMS message from the Penso to test parsing. */
	public static final String SMS_DUMMY =
		"#*&2'0-9DhC+zRd$$$q;z$/!zzz/!zzz/!zzz/!zzz/!zzz/!zzz/!zzz/!zzz/!zzz/!zzz/!zzz/!zzz/!zzz/!zzz/!zzzq(Wzzp(Vzzq(Uzzp(Uzzp(Uzzp(Tzzp(Tzzq(Tzz$$$Y#";

	// SMS
	protected static final int SMS_VERSION_OFFSET = 1;
	protected static final int SMS_FLAGS_OFFSET = 2;
	protected static final int SMS_FIRMWARE_VERSION_OFFSET = 3;
	protected static final int SMS_DAY_OFFSET = 4;
	protected static final int SMS_MONTH_OFFSET = 5;
	protected static final int SMS_YEAR_OFFSET = 6;
	protected static final int SMS_YEAR_MAX = 81;
	protected static final int SMS_HOUR_OFFSET = 7;

	/**
	 * Multi-character fields occupy consecutive indices: the GSM id uses 8 and 9, the scale id 14
	 * and 15, and the scale pin 16 to 18.
	 */
	protected static final int SMS_GSM_ID_OFFSET = 8;
	protected static final int SMS_BOX_RESTARTS_OFFSET = 10;
	protected static final int SMS_GSM_BATTERY_OFFSET = 11;
	protected static final int SMS_GSM_SIGNAL_OFFSET = 12;
	protected static final int SMS_GSM_DEPOSIT_OFFSET = 13;

	protected static final int SMS_SCALE_ID_OFFSET = 14;
	protected static final int SMS_SCALE_PIN_OFFSET = 16;
	protected static final int SMS_SCALE_BATTERY_OFFSET = 19;
	protected static final int SMS_SCALE_SIGNAL_OFFSET = 20;
	
	protected static final int SMS_WEATHER_BATTERY_OFFSET = 21;
	protected static final int SMS_WEATHER_SIGNAL_OFFSET = 22;
	
	/**
	 * Twenty-four records of five characters start at index 23 and end at index 142. Within a
	 * record the characters are weight low, weight high, temperature, precipitation and humidity.
	 */
	protected static final int SMS_RECORD_OFFSET = 23;
	protected static final int SMS_RECORD_NUM = 24;
	protected static final int SMS_RECORD_SIZE = 5;
	/**
	 * Index of the last payload character, just before the closing '#'.
	 */
	protected static final int SMS_CHECKSUM_OFFSET = 145;

	protected static final int YEAR_CORRECTION = 2000;

	public enum Flags {
		TEST_DATA,
		TEMPERATURE_FROM_COMBOSENSOR,
		LIVE_DATA
	}

	public PensoSMSProtocol6() {
		setVersion(PROTOCOL_VERSION);
	}

	@Override
	public String parse(List<PensoRecordsSummary> input) {
		// Throws on every call, because only decoding from text is implemented.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * find substrings(es) matching SMS_REGEX pattern in input string
	 * @param input any string to find substrings in
	 * @return list or null
	 */
	protected List<String> find(String input) {

		Logger logger = LoggerFactory.getLogger(getClass());
		List<String> smsStrings = new ArrayList<>();

		if (input == null) {
			logger.debug("Input not valid: null");
			return null;
		}

		List<MatchResult> results = new ArrayList<>();

		// All whitespace is removed before matching, so a message broken across lines or padded
		// with spaces still yields a contiguous 145-character payload.
		String tidyInput = input.replaceAll("[\r\n\\s]", "");
		Matcher m = Pattern.compile(SMS_REGEX).matcher(tidyInput);
		// Successive find calls resume after the previous match, so matches never overlap and any
		// text between two blocks is skipped.
		while (m.find()) {
			results.add(m.toMatchResult());
		}

		if (results.size() > 0) {
			logger.debug("regexp with {} matches.", results.size());
			for (MatchResult r : results) {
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

	public int getVersion(String s) {
		int value = smsCharToInt(s.charAt(SMS_VERSION_OFFSET));
		return value;
	}

	public int getFlags(String s) {
		int value = smsCharToInt(s.charAt(SMS_FLAGS_OFFSET));
		return value;
	}

	public int getFirmwareVersion(String s) {
		int value = smsCharToInt(s.charAt(SMS_FIRMWARE_VERSION_OFFSET));
		return value;
	}

	/** number of (re)starts of the Penso box */
	public Integer getBoxStarts(String s) {
		Integer value = smsCharToInt(s.charAt(SMS_BOX_RESTARTS_OFFSET));
		return value;
	}

	/** day of month */
	public int getDay(String s) {
		int value = smsCharToInt(s.charAt(SMS_DAY_OFFSET));
		return value;
	}

	/** month (1-12) */
	public int getMonth(String s) {
		int value = smsCharToInt(s.charAt(SMS_MONTH_OFFSET));
		return value;
	}

	/**
	 * Calculates the year of the date from SMS_YEAR_OFFSET, counted from the year 2000
	 * @param s SMS string
	 * @return year
	 */
	public int getYear(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());

		Calendar cal = Calendar.getInstance();
		int century = cal.get(Calendar.YEAR) / 100;
		int twoDigitYear = cal.get(Calendar.YEAR) % 100;
		logger.debug("current two digit year: {}", twoDigitYear);
		// The character value is an offset that is added to YEAR_CORRECTION. A character value of
		// 5, for example, becomes YEAR_CORRECTION plus 5.
		int value = smsCharToInt(s.charAt(SMS_YEAR_OFFSET));
		value += YEAR_CORRECTION;
		return value;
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

		// clear() wipes the current time that getInstance filled in, so only the decoded fields
		// define the result. Because the default Calendar is lenient, an out-of-range day or hour
		// rolls over into the next unit instead of throwing.
		cal.clear();
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.MONTH, month - 1); // Calendar months start at 0 !!!
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Date d = cal.getTime();
		return d;
	}

	/** id of the data sending Penso */
	public int getGsmId(String s) {
		int value0 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET));
		int value1 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET + 1));
		// Each character contributes its low six bits, and the second character is the high part.
		// For example, values 5 and 3 give 5 + (3 << 6) = 197.
		int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6);
		return value;
	}

	/** GSM battery voltage in V */
	public BigDecimal getGsmBattery(String s) {
		// The voltage is derived linearly: a character value of 10 gives a numerator of 10 * 3 +
		// 400 = 430, which is then divided by FRACTION_CENTI.
		BigDecimal value = new BigDecimal(smsCharToInt(s.charAt(SMS_GSM_BATTERY_OFFSET)) * 3 + 400);
		value = value.divide(FRACTION_CENTI);
		return value;
	}

	/** GSM retries: 0..7 (upper three bits of the signal character) */
	public int getGsmRetries(String s) {
		// Bits 3 to 5 of the same character that getGsmRssi reads; getGsmRssi takes bits 0 to 2.
		int value = (smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) >> 3) & 0x07;
		return value;
	}

	/** GSM signal strength: 0..7 (lower three bits of the signal character) */
	public int getGsmRssi(String s) {
		int value = smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) & 0x07;
		return value;
	}

	/** GSM deposit; value 81 means no deposit and returns null */
	public BigDecimal getGsmDeposit(String s) {
		int value = smsCharToInt(s.charAt(SMS_GSM_DEPOSIT_OFFSET));
		// The reserved value 81 is checked before scaling, so "no deposit" gives null instead of a
		// number. Any other value v becomes 2v divided by FRACTION_DEZI.
		if (value == 81) {
			return null;
		} else {
			BigDecimal bd = new BigDecimal(value * 2);
			bd = bd.divide(FRACTION_DEZI);
			return bd;
		}
	}

	public String getScaleId(String s) {
		int value0 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET));
		int value1 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET + 1));
		int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6);
		// The id is built the same way as in getGsmId but returned as hex padded to four digits,
		// so 197 becomes "00c5".
		return String.format("%04x", value);
	}

	public String getScalePin(String s) {
		int value0 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET));
		int value1 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 1));
		int value2 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 2));
		// Three six-bit characters give an 18-bit value. Because %04x only pads to a minimum
		// width, values of 0x10000 and above produce five hex digits.
		int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6) + ((value2 & 0x3f) << 12);
		return String.format("%04x", value);
	}

	public BigDecimal getScaleBattery(String s) {
		// The numerator is 2v + 300, so a character value of 10 gives 320 before the division by
		// FRACTION_CENTI.
		BigDecimal value = new BigDecimal(smsCharToInt(s.charAt(SMS_SCALE_BATTERY_OFFSET)) * 2 + 300);
		value = value.divide(FRACTION_CENTI);
		return value;
	}

	/** scale signal quality: 0..7 (upper three bits of the signal character) */
	public int getScaleQuality(String s) {
		int value = (smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) >> 3) & 0x07;
		return value;
	}

	/** scale signal strength: 0..7 (lower three bits of the signal character) */
	public int getScaleRssi(String s) {
		int value = smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) & 0x07;
		return value;
	}

	public int getWeatherQuality(String s) {
		// The octal literal 07 equals 0x07, so this reads bits 3 to 5, like the other quality
		// getters.
		int value = (smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET)) >> 3) & 07;
		return value;
	}

	/** weather sensor signal strength: 0..7 (lower three bits of the signal character) */
	public int getWeatherRssi(String s) {
		int value = smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET)) & 07;
		return value;
	}

	/** weather sensor battery voltage in V; null for values of 80 and above */
	public BigDecimal getWeatherBattery(String s) {
		int value = smsCharToInt(s.charAt(SMS_WEATHER_BATTERY_OFFSET));
		// Values 80 and 81 are status codes (see getWeatherStatus), not voltages, so they are
		// excluded here.
		if (value < 80) {
			BigDecimal bd = new BigDecimal(170 + value * 2);
			bd = bd.divide(FRACTION_CENTI);
			return bd;
		} else {
			return null;
		}
	}

	/**
	 * <ul><li>0-79: connected COMBOSENSOR Weather</li>
	 * <li>80: no data, so unknown status</li>
	 * <li>81: no COMBOSENSOR</li></ul>
	 */
	public PensoRecordsSummary.WeatherStatus getWeatherStatus(String s) {
		int value = smsCharToInt(s.charAt(SMS_WEATHER_BATTERY_OFFSET));
		// The default covers values above 81 as well as 81, so anything that is not below 80 and
		// not exactly 80 reports NODEVICE.
		PensoRecordsSummary.WeatherStatus ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
		if (value < 80) {
			ws = PensoRecordsSummary.WeatherStatus.COMBOSENSOR;
		} else if (value == 80) {
			ws = PensoRecordsSummary.WeatherStatus.NODATA;
		} else if (value == 81) {
			ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
		}
		return ws;
	}

	public List<PensoRecord> getPensoRecords(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());
		List<PensoRecord> prList = new ArrayList<>();

		Date date = getDate(s);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The SMS date stamps the newest record. Stepping back 23 hours makes record 0 the oldest,
		// and the +1 hour at the end of each pass brings record 23 back to the SMS date.
		cal.add(Calendar.HOUR, -23);

		for (int i = 0; i < SMS_RECORD_NUM; i++) {
			int weightValue0 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE));
			int weightValue1 = smsCharToInt(s.charAt((SMS_RECORD_OFFSET + 1) + i * SMS_RECORD_SIZE));
			int weightValue = 0;
			int weightSteps = 0;
			// The weight spans two characters of 82 values each. For example, values 10 and 2 give
			// 10 + 164 = 174.
			int weightRaw = weightValue0 + 82 * weightValue1; // two characters with 82 values each
			// Two linear ranges are used. Up to 5600, raw 174 gives 174 * 5 / 2 = 435 (integer
			// division). Above 5600 the step is 10, so raw 5700 gives (5700 - 5600 + 1400) * 10 =
			// 15000. The two ranges meet at 14000 for raw 5600.
			if (weightRaw <= 5600) {
				weightValue = (weightRaw * 5) / 2;
				weightSteps = 25;
			} else {
				weightValue = (weightRaw - 5600 + 1400) * 10;
				weightSteps = 100;
			}

			int tempValue = smsCharToInt(s.charAt((SMS_RECORD_OFFSET + 2) + i * SMS_RECORD_SIZE));
			BigDecimal temp = translateTemperature(tempValue);

			int precipitationValue = smsCharToInt(s.charAt((SMS_RECORD_OFFSET + 3) + i * SMS_RECORD_SIZE));
			logger.debug("precipitation char: {} value: {}", s.charAt((SMS_RECORD_OFFSET + 3) + i * SMS_RECORD_SIZE), precipitationValue);
			BigDecimal precipitation = translatePrecipitation(precipitationValue);

			int humidityValue = smsCharToInt(s.charAt((SMS_RECORD_OFFSET + 4) + i * SMS_RECORD_SIZE));
			Integer humidity = translateHumidity(humidityValue);

			PensoRecord pr = new PensoRecord();
			pr.setDate(cal.getTime());

			// if both weight characters are 81, weight is null
			if (weightValue0 == 81 && weightValue1 == 81) {
				pr.setWeight(null); // no weight sensor responded with data record
			} else {
				BigDecimal weight = new BigDecimal(weightValue);
				weight = weight.divide(FRACTION_CENTI);
				pr.setWeight(weight);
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
			// Advances the shared Calendar after the record has taken its own Date copy via
			// getTime, so earlier records keep their hour.
			cal.add(Calendar.HOUR, 1);
		}

		return prList;
	}

	/**
	 * Interpretation of temperature value from SMS characters to BigDecimal values
	 * @param value PENSO SMS character as integer
	 * @return BigDecimal temperature or null for values out of range
	 */
	public static BigDecimal translateTemperature(int value) {
		BigDecimal temp = null;
		// The curve is piecewise linear, with numerators that are divided by FRACTION_DEZI. Its
		// step size is finest around the middle: 2 to 7 give -200 to -100, 8 to 27 give -90 to
		// 100, 28 to 67 give 105 to 300, 68 to 77 give 310 to 400, and 78 to 80 give 420 to 460.
		// Values 0 and 1 are fixed, and anything outside 0 to 80 returns null.
		if (value == 0) {
			temp = new BigDecimal("-30.0");
		} else if (value == 1) {
			temp = new BigDecimal("-25.0");
		} else if (value >= 2 && value <= 7) {
			temp = new BigDecimal(-200 + 20 * (value - 2));
			temp = temp.divide(FRACTION_DEZI);
		} else if (value >= 8 && value <= 27) {
			temp = new BigDecimal(-90 + 10 * (value - 8));
			temp = temp.divide(FRACTION_DEZI);
		} else if (value >= 28 && value <= 67) {
			temp = new BigDecimal(105 + 5 * (value - 28));
			temp = temp.divide(FRACTION_DEZI);
		} else if (value >= 68 && value <= 77) {
			temp = new BigDecimal(310 + 10 * (value - 68));
			temp = temp.divide(FRACTION_DEZI);
		} else if (value >= 78 && value <= 80) {
			temp = new BigDecimal(420 + 20 * (value - 78));
			temp = temp.divide(FRACTION_DEZI);
		}
		return temp;
	}

	/**
	 * Interpretation of precipitation (rain) value from SMS characters to BigDecimal values
	 * @param value PENSO SMS character as integer
	 * @return BigDecimal with root at 0
	 */
	public static BigDecimal translatePrecipitation(int value) {
		BigDecimal precipitation = null;
		// Only 81 and above give null. Any lower value v is multiplied by FRACTION_HALF.
		if (value < 81) { // 81 = no value received
			precipitation = new BigDecimal(value);
			precipitation = precipitation.multiply(FRACTION_HALF);
		}
		return precipitation;
	}

	/**
	 * Interpretation of relative humidity value from SMS characters to Integer values
	 * @param value PENSO SMS character as integer
	 * @return Integer humidity or null for values out of range
	 */
	public static Integer translateHumidity(int value) {
		Integer humidity = null;
		/** linear growth with offset 19 */
		if (value >= 0 && value <= 80) {
			humidity = 19 + value;
		}
		return humidity;
	}

	/**
	 * Interpretation of wind velocity value from SMS characters to Integer values
	 * @param value PENSO SMS character as integer
	 * @return Integer velocity or null for values out of range
	 */
	public static Integer translateVelocity(int value) {
		Integer velocity = null;
		// The mapping is exact up to 50, then goes in steps of 5: 51 gives 55 and 80 gives 55 + 29
		// * 5 = 200. Values outside 0 to 80 give null.
		if (value >= 0 && value <= 50) {
			velocity = value;
		} else if (value >= 51 && value <= 80) {
			velocity = 55 + (value - 51) * 5;
		}
		return velocity;
	}

	@Override
	public List<PensoRecordsSummary> parse(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());
		List<PensoRecordsSummary> prsList = new ArrayList<>();

		List<String> smsList = find(s);
		// A null list from find, for null input or no match, leads to an empty result list rather
		// than null.
		if ((smsList != null) && (smsList.size() > 0)) {
			logger.debug("{} valid Penso SMS data string(s) found!", smsList.size());

			for (String sms : smsList) {
				PensoRecordsSummary prs = parseSMSData(sms);
				// parseSMSData as written never returns null, so this check only matters if it is
				// changed to reject blocks.
				if (prs != null) {
					prsList.add(prs);
				}
			}
		}

		return prsList;
	}

	public PensoRecordsSummary parseSMSData(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());

		int version = getVersion(s);
		logger.debug("decoded protocol version: {}", version);
		int flags = getFlags(s);
		logger.debug("decoded flags: {}", flags);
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

		// getDate decodes day, month, year and hour again on its own; the values decoded above are
		// only logged.
		Date date = getDate(s);
		logger.debug("compiled date: {}", date);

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
		PensoRecordsSummary.WeatherStatus weatherStatus = getWeatherStatus(s);
		logger.debug("decoded weather_status: {}", weatherStatus);

		// The records are derived from the same date as the summary, so the last record's time
		// equals the summary date.
		List<PensoRecord> prList = getPensoRecords(s);
		logger.debug("number of PensoRecord: {}", prList.size());

		PensoRecordsSummary prs = new PensoRecordsSummary();
		prs.setVersion(version);
		prs.setFlags(flags);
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

		prs.setPensoRecords(prList);
		// Runs only after setPensoRecords, so it works on the 24 records that were just decoded.
		prs.calculateSummary();

		// The stored raw data is the matched block, including both '#' delimiters, not the whole
		// input string.
		prs.setRawData(s);

		return prs;
	}
}
