/*
 * Decodes and encodes a text SMS format in which a fixed-width header after '!' carries a scale
 * id, hex config bits, a battery digit, a date, a rain check and a deposit, and a '#' is followed
 * by fixed-width hourly records whose fields depend on those config bits. Decoding starts at
 * parse(String): find pulls every message out of the input, then for each message the header
 * getters and getPensoRecords each re-run the shared compiled pattern on that message and read one
 * capture group. getPensoRecords derives the record width from the config bits and slices the
 * records string in a fixed field order. parse(List) goes the other way, writing one message per
 * summary in the same field order, separated by line breaks.
 */
package net.alrevio.protocol;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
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
 * class for encoding and decoding Zapac SMS transmissions.
 */
public class PensoSMSProtocolZapac extends PensoProtocol {

	/**
	 * Version passed to setVersion in the constructor and stamped on every summary built by
	 * parse(String); it is a mutable static, so reassigning it affects instances built and
	 * summaries parsed afterwards.
	 */
	public static int PROTOCOL_VERSION = -1;

	/*
	 * might look a bit complicated, but this does all necessary sanity checks...
	 * 
	 * the group numbers are listed in the REGEXP_*_GROUP constants below.
	 */
	private static final String SMS_ZAPAC_MAIN_REGEX = "(!(([A-Za-z0-9]{4})([A-Fa-f0-9]{2})([0-9])([0-9]{2})([0-9]{2})([0-9]{2})([0-2])([Xx0-9]{4}))#([-+Xx0-9]*)!?)";
	private static final String SMS_ZAPAC_REGEX = "!([A-Za-z0-9]{4})([A-Fa-f0-9]{2})([0-9])([0-9]{6})([0-2])([Xx0-9]{4})#([0-9]{2})([0-9]{2})([-+][0-9]{3})([0-9]{4})([0-9]{2})(.{4})(.{4})(.{4})!?";
	
	public final static String SMS_ZAPAC_DUMMY0 = "!013147918050510314#0600+0420890671201+0600888571400+0250883651600+0000882741800-016088282!";
	public final static String SMS_ZAPAC_DUMMY1 = "!3Q6647812020900329#0600-0020345920800-0020346931000-0020346901200+0090346861400+0180346831600+0190346811800+0060348872000-0010351912200-005035192!";
	
	/**
	 * Group 1 wraps the whole match and group 2 everything between the leading '!' and '#'; the
	 * header widths are 4 id characters, 2 hex config digits, 1 battery digit, 2 digits each for
	 * day, month and year, 1 rain-check digit from 0 to 2 and 4 deposit characters of digits or X,
	 * 18 characters in all.
	 */
	private static final int REGEXP_HEADER_GROUP = 2;     // the protocol header
	private static final int REGEXP_SCALE_ID_GROUP = 3;   // the scales id
	private static final int REGEXP_CONFIG_GROUP = 4;     // the config bits 
	private static final int REGEXP_BATTERY_GROUP = 5;    // the remaining battery
	private static final int REGEXP_DAY_GROUP = 6;        // day
	private static final int REGEXP_MONTH_GROUP = 7;      // month
	private static final int REGEXP_YEAR_GROUP = 8;       // year
	private static final int REGEXP_RAIN_CHECK_GROUP = 9; // the rain check
	private static final int REGEXP_DEPOSIT_GROUP = 10;   // the GSM deposit
	private static final int REGEXP_RECORDS_GROUP = 11;   // stuff after #, the data records
	
	private static final int CONFIG_TEMPERATURE = 0;      // bit 0 of config group
	private static final int CONFIG_WEIGHT = 1;           // bit 1 of config group
	private static final int CONFIG_HUMIDITY = 2;         // bit 2 of config group
	private static final int CONFIG_VARIANT1 = 3;         // bit 3 of config group
	private static final int CONFIG_VARIANT2 = 4;         // bit 4 of config group
	private static final int CONFIG_VARIANT3 = 5;         // bit 5 of config group
	private static final int CONFIG_RAIN = 6;             // bit 6 of config group

	/**
	 * Widths in characters of the fields in one record; a record is the hour plus the width of
	 * each field whose config bit is set, so with temperature, weight, humidity and rain set it is
	 * 2 + 4 + 4 + 2 + 2 = 14.
	 */
	private static final int RECORD_HOUR_SIZE = 2;
	private static final int RECORD_TEMPERATURE_SIZE = 4;
	private static final int RECORD_WEIGHT_SIZE = 4;
	private static final int RECORD_HUMIDITY_SIZE = 2;
	private static final int RECORD_VARIANT1_SIZE = 4;
	private static final int RECORD_VARIANT2_SIZE = 4;
	private static final int RECORD_VARIANT3_SIZE = 4;
	private static final int RECORD_RAIN_SIZE = 2;

	/**
	 * Compiled from the main regex in the constructor; every method builds a fresh Matcher from
	 * it, so the getters keep no per-message state between calls.
	 */
	private Pattern pattern;
	
	
	/**
	 * Registers PROTOCOL_VERSION with the base class and compiles the pattern that all decoding
	 * methods match against.
	 */
	public PensoSMSProtocolZapac() {
		setVersion(PROTOCOL_VERSION);
		/* regexp */
	    pattern = Pattern.compile(SMS_ZAPAC_MAIN_REGEX);		
	}

	
	/**
	 * checks given input with the valid regexp for containing Zapac SMS data.
	 * 
	 * @param input String containing SMS data
	 * @return list of Zapac SMS data strings. returns null if no SMS data found.
	 * 
	 */
	public List<String> find(String input) {
		// Returns null both for null input and when nothing matches, never an empty list;
		// parse(String) checks for both cases.
		Logger logger = LoggerFactory.getLogger(getClass());
		List<String> smsStrings = new ArrayList<String>();

		if (input == null) {
			logger.debug("Input not valid: null");
			return null;
		}

		List<MatchResult> results = new ArrayList<MatchResult>();
		// remove line breaks and whitespace before matching
		String tidyInput = input.replaceAll("[\r\n\\s]", "");
		// Matching runs on a copy stripped of all whitespace, because the records field admits
		// only sign, X and digit characters, so a line break inside a message would otherwise end
		// the match early and drop the records after it.
		Matcher m = pattern.matcher(tidyInput);
		while (m.find()) {
			// toMatchResult snapshots each match so its group values survive the next call to
			// find.
			results.add(m.toMatchResult());
		}

		if (results.size() > 0) {
			logger.debug("regexp with {} matches.", results.size());
			for (MatchResult r : results) {
				// group() is the whole match, from the leading '!' through an optional closing
				// '!', which the header getters can later match again on its own.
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
	 * Returns the 4-character id from the first message in s, or null when s holds none; like
	 * every getter here it re-runs the pattern on its whole argument, so it is meant to receive
	 * one string returned by find.
	 */
	public String getScaleId(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());

		Matcher matcher = pattern.matcher(s);
		if (matcher.find()) {
			return matcher.group(REGEXP_SCALE_ID_GROUP);
		} else
			return null;
	}

	
	/**
	 * Logs every capture group of the first match, index 0 through groupCount, at debug level;
	 * nothing is logged when s does not match.
	 */
	public void debugRegExp(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		Matcher matcher = pattern.matcher(s);
		if (matcher.find()) {
			for (int i = 0; i <= matcher.groupCount(); i++) {
				logger.debug("matcher group {}: {}", i, matcher.group(i));
			}
		}
	}


	/**
	 * Reads the two hex config digits as a number from 0 to 255, e.g. "47" gives 0x47 = 71; 0
	 * stands for both no match and all bits clear, and the regex admits only hex digits here, so
	 * the catch is not reached for a matched string.
	 */
	public int getConfig(String s) {
		Matcher matcher = pattern.matcher(s);
				
		int config = 0x0;
		if (matcher.find()) {
			try {
				config = Integer.parseInt(matcher.group(REGEXP_CONFIG_GROUP), 16);
			} catch (NumberFormatException e) {
				// do nothing
			}
		}
		
		return config;
	}
	
	
	/**
	 * Each has* method tests one bit of getConfig; for config 0x47 the temperature (0x1), weight
	 * (0x2), humidity (0x4) and rain (0x40) tests are true and the three variant tests false.
	 */
	public boolean hasTemperature(String s) {
		int config = getConfig(s);
		if (config != 0x0 && ((config & 0x1) > 0x0))
			return true;
		
		return false;
	}
	

	public boolean hasWeight(String s) {
		int config = getConfig(s);
		if (config != 0x0 && ((config & 0x2) > 0x0))
			return true;
		
		return false;
	}
	
	
	public boolean hasHumidity(String s) {
		int config = getConfig(s);
		if (config != 0x0 && ((config & 0x4) > 0x0))
			return true;
		
		return false;
	}
	

	/**
	 * The variant bits only widen each record; getPensoRecords steps over their characters without
	 * storing them.
	 */
	public boolean hasVariant1(String s) {
		int config = getConfig(s);
		if (config != 0x0 && ((config & 0x8) > 0x0))
			return true;
		
		return false;
	}
	
	
	public boolean hasVariant2(String s) {
		int config = getConfig(s);
		if (config != 0x0 && ((config & 0x10) > 0x0))
			return true;
		
		return false;
	}
	
	
	public boolean hasVariant3(String s) {
		int config = getConfig(s);
		if (config != 0x0 && ((config & 0x20) > 0x0))
			return true;
		
		return false;
	}
	
	
	/**
	 * Rain is the highest tested bit, 0x40, yet its field comes first after the hour in each
	 * record.
	 */
	public boolean hasRain(String s) {
		int config = getConfig(s);
		if (config != 0x0 && ((config & 0x40) > 0x0))
			return true;
		
		return false;
	}
	
	
	/**
	 * Logs which config bits are set, with variant1 at info level and all others at debug; a
	 * config of 0, from no match or from no bits set, is reported as an error at debug level.
	 */
	public void debugConfig(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());

		int config = getConfig(s);
		if (config != 0x0) {
			if ((config & 0x1) > 0x0)
				logger.debug("Zapac config has temperature bit set");
			if ((config & 0x2) > 0x0)
				logger.debug("Zapac config has weight bit set");
			if ((config & 0x4) > 0x0)
				logger.debug("Zapac config has humidity bit set");
			if ((config & 0x8) > 0x0)
				logger.info("Zapac config has variant1 bit set");
			if ((config & 0x10) > 0x0)
				logger.debug("Zapac config has variant2 bit set");
			if ((config & 0x20) > 0x0)
				logger.debug("Zapac config has variant3 bit set");
			if ((config & 0x40) > 0x0)
				logger.debug("Zapac config has rain bit set");
		} else {
			logger.debug("error: could not get config bits");
		}		
	}
	
	
	/**
	 * return the last basestation battery state as parsed from SMS.
	 *   
	 * @param s
	 * @return
	 */
	public BigDecimal getBattery(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		Matcher matcher = pattern.matcher(s);

		BigDecimal battery = null;
		if (matcher.find()) {
			try {
				// The battery group is a single digit, so a matched string always passes the 0 to
				// 9 range test below.
				int batteryValue = Integer.parseInt(matcher.group(REGEXP_BATTERY_GROUP));
				logger.debug("Zapac raw battery value: {}", new Integer(batteryValue));
				/*
				 * TODO parse the battery value for Zapac.
				 * 
				 * the following is just an estimate to get a battery value
				 * comparable to other PENSOs.
				 */
				if (batteryValue >= 0 && batteryValue <= 9) {
					// map the raw value 0..9 linearly onto a battery value
					battery = new BigDecimal(108 + (2 * batteryValue));
					// The raw digit maps to 108 + 2 * value before division by FRACTION_DEZI, e.g.
					// 5 gives 118 and 9 gives 126; null is returned when s does not match.
					battery = battery.divide(FRACTION_DEZI);
				}
			} catch (NumberFormatException e) {
				logger.debug("could not parse battery value.");
			}			
		}
		
		return battery;
	}
	
	
	/**
	 * return the day from sms part.
	 * 
	 * @param s
	 * @return
	 */
	public int getDay(String s) {
		// Returns the two-digit day group as an int, so "07" gives 7, or 0 when s does not match;
		// no range check is applied.
		Logger logger = LoggerFactory.getLogger(getClass());
		
		Matcher matcher = pattern.matcher(s);

		int day = 0;
		if (matcher.find()) {
			try {
				day = Integer.parseInt(matcher.group(REGEXP_DAY_GROUP));
				logger.debug("Zapac parsed day: {}", new Integer(day));
			} catch (NumberFormatException e) {
				logger.debug("could not parse day.");
			}			
		}
		
		return day;
	}

	
	/**
	 * return the month from sms part.
	 * 
	 * @param s
	 * @return
	 */
	public int getMonth(String s) {
		// Returns the two-digit month as written, counting from 1, or 0 when s does not match;
		// like getDay it applies no range check.
		Logger logger = LoggerFactory.getLogger(getClass());
		
		Matcher matcher = pattern.matcher(s);

		int month = 0;
		if (matcher.find()) {
			try {
				month = Integer.parseInt(matcher.group(REGEXP_MONTH_GROUP));
				logger.debug("Zapac parsed month: {}", new Integer(month));
			} catch (NumberFormatException e) {
				logger.debug("could not parse month.");
			}			
		}
		
		return month;
	}

	
	/**
	 * return the year from sms part.
	 * hacky version: we give only a 2-digit year from the sms, but expect the full
	 * 4-digit year, taken to be in the current century.
	 * 
	 * @param s
	 * @return
	 */
	public int getYear(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		Matcher matcher = pattern.matcher(s);

		int year = 0;
		if (matcher.find()) {
			try {
				Calendar cal = Calendar.getInstance();
				// The century comes from the current clock year, e.g. in 2024 it is 20, so a
				// written "05" becomes 2005 and "99" becomes 2099.
				int century = cal.get(Calendar.YEAR) / 100;
				logger.debug("current century: {}", century);
				year = Integer.parseInt(matcher.group(REGEXP_YEAR_GROUP));
				logger.debug("Zapac parsed year: {}", new Integer(year));
				year = year + (century * 100);
				logger.debug("Zapac compiled year: {}", year);
			} catch (NumberFormatException e) {
				logger.debug("could not parse year.");
			}			
		}
		
		return year;
	}	
	
	
	/**
	 * Builds midnight in the default time zone on the message's day from the three date getters,
	 * each of which re-runs the pattern on input.
	 */
	public Date getDate(String input) {
		
		/* date from day, month, year groups => set time to 00:00 */
		Date date = null;
		int day = getDay(input);
		int month = getMonth(input)-1; // Calendar month is 0-based!
		int year = getYear(input);
		Calendar cal = Calendar.getInstance();
		// For day "18", month "05" and year "05" read in the 2000s this is set(2005, 4, 18, 0, 0,
		// 0), i.e. 18 May 2005 00:00:00; the millisecond field is cleared separately because set
		// leaves it at the value taken from the current time.
		cal.set(year, month, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		date = cal.getTime();

		return date;
	}


	/**
	 * return the rain check indicator.
	 * 
	 * @param s
	 * @return
	 */
	public int getRainCheck(String s) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		Matcher matcher = pattern.matcher(s);

		if (matcher.find()) {
			// The rain-check group is one digit from 0 to 2, so parseInt cannot fail on a match
			// and no catch is needed; 2 is returned when s does not match.
			int rainCheckValue = Integer.parseInt(matcher.group(REGEXP_RAIN_CHECK_GROUP));
			return rainCheckValue;
		}
		
		// default if no match
		return 2;
	}

	
	/**
	 * return value for SMS GSM deposit from the SMS.
	 * 
	 * @param s
	 * @return
	 */
	public BigDecimal getDeposit(String s) {
		// Returns null for no match, for an all-X deposit in any letter case, and for a mix such
		// as "12X4" that parseInt rejects.
		Logger logger = LoggerFactory.getLogger(getClass());
		
		Matcher matcher = pattern.matcher(s);

		BigDecimal deposit = null;
		if (matcher.find()) {
			String depositValueStr = matcher.group(REGEXP_DEPOSIT_GROUP);
			// if value is xxxx, return null
			if (depositValueStr.equalsIgnoreCase("xxxx"))
				return null;
			try {
				int depositValue = Integer.parseInt(depositValueStr);
				logger.debug("parsed deposit value: {}", depositValue);
				deposit = new BigDecimal(depositValue);
				// For "0314" the integer 314 is divided by FRACTION_CENTI.
				deposit = deposit.divide(FRACTION_CENTI);
			} catch (NumberFormatException e) {
				logger.debug("could not parse deposit.");
			}			
		}
		
		return deposit;
	}

	/**
	 * Decodes the records after '#' of the first message in input into one PensoRecord per
	 * complete record, all dated on the header's day at the record's hour. Fields are read in a
	 * fixed order, hour, rain, temperature, weight, humidity and the three variants, each present
	 * only when its config bit is set. A record with an unparsable hour, rain, temperature, weight
	 * or humidity is dropped, and an unmatched input gives an empty list rather than null.
	 */
	public List<PensoRecord> getPensoRecords(String input) {
		Logger logger = LoggerFactory.getLogger(getClass());

		List<PensoRecord> prList = new ArrayList<PensoRecord>();
		PensoRecord pr;

		Matcher matcher = pattern.matcher(input);

		if (matcher.find()) {
			boolean hasTemperature = hasTemperature(input);
			boolean hasWeight = hasWeight(input);
			boolean hasHumidity = hasHumidity(input);
			boolean hasVariant1 = hasVariant1(input);
			boolean hasVariant2 = hasVariant2(input);
			boolean hasVariant3 = hasVariant3(input);
			boolean hasRain = hasRain(input);
			// numFields counts the hour plus each enabled field and is only logged; recordSize is
			// what drives the slicing.
			int numFields = 1;
			int recordSize = RECORD_HOUR_SIZE;
			if (hasTemperature) {
				numFields++;
				recordSize += RECORD_TEMPERATURE_SIZE;
				logger.debug("getPensoRecords() config bit TEMPERATURE is set");
			}
			if (hasWeight) {
				numFields++;
				recordSize += RECORD_WEIGHT_SIZE;
				logger.debug("getPensoRecords() config bit WEIGHT is set");
			}
			if (hasHumidity) {
				numFields++;
				recordSize += RECORD_HUMIDITY_SIZE;
				logger.debug("getPensoRecords() config bit HUMIDITY is set");
			}
			if (hasVariant1) {
				numFields++;
				recordSize += RECORD_VARIANT1_SIZE;
				logger.debug("getPensoRecords() config bit VARIANT1 is set");
			}
			if (hasVariant2) {
				numFields++;
				recordSize += RECORD_VARIANT2_SIZE;
				logger.debug("getPensoRecords() config bit VARIANT2 is set");
			}
			if (hasVariant3) {
				numFields++;
				recordSize += RECORD_VARIANT3_SIZE;
				logger.debug("getPensoRecords() config bit VARIANT3 is set");
			}
			if (hasRain) {
				numFields++;
				recordSize += RECORD_RAIN_SIZE;
				logger.debug("getPensoRecords() config bit RAIN is set");
			}
			logger.debug("getPensoRecords() number of data fields: {}", numFields);
			logger.debug("getPensoRecords() size of single record: {}", recordSize); 
			
			String dataStr = matcher.group(REGEXP_RECORDS_GROUP);
			if (dataStr != null) {
				logger.debug("getPensoRecords() size of data string: {}", dataStr.length()); 
				logger.debug("getPensoRecords() data string: {}", dataStr); 
				// Integer division drops any trailing partial record, e.g. 30 characters at width
				// 14 gives 2 records and 2 ignored characters; since numRecords * recordSize never
				// exceeds the length, every substring below stays in bounds.
				int numRecords = dataStr.length() / recordSize;
				logger.debug("getPensoRecords() number of records: {}", numRecords); 
				if (dataStr.length() >= (numRecords * recordSize)) {
					logger.debug("getPensoRecords() data string and records size do match.");

					// One Calendar, set once to the header date at midnight, is reused for every
					// record and only its hour is changed, so minutes and seconds stay zero and
					// all records share the header's day.
					Calendar cal = Calendar.getInstance();
					cal.setTime(getDate(input));
					
					int offset = 0;
					for (int i = 0; i < numRecords; i++) {
						// Recomputing the offset from the index realigns each record even when the
						// previous one was abandoned partway by continue.
						offset = i * recordSize;
						
						pr = new PensoRecord();
						logger.debug("getPensoRecords() new PensoRecord");
						
						// get substrings for each value
						String hourStr = dataStr.substring(offset, offset + RECORD_HOUR_SIZE);
						logger.debug("getPensoRecords() decoded hour: {}", hourStr);
						try {
							int hour = Integer.parseInt(hourStr);
							cal.set(Calendar.HOUR_OF_DAY, hour);
						} catch (NumberFormatException e) {
							logger.error("getPensoRecords() NumberFormatException on decoding hour: {}", hourStr);
							// continue drops the record before it is added to prList; the same
							// holds for each parsed field below.
							continue;
						}
						pr.setDate(cal.getTime());
						logger.debug("getPensoRecords() PensoRecord for: {}", pr.getDate());
						offset += RECORD_HOUR_SIZE;
						
						// depending on config bits, get precipitation
						if (hasRain) {
							// The 2 rain digits are multiplied by 10 before division by
							// FRACTION_DEZI, so "05" becomes 50 before the divide.
							String rainStr = dataStr.substring(offset, offset + RECORD_RAIN_SIZE);
							try {
								BigDecimal rain = new BigDecimal(Integer.parseInt(rainStr)*10);
								rain = rain.divide(FRACTION_DEZI);
								logger.debug("getPensoRecords() decoded precipitation: {}", rain);
								pr.setPrecipitation(rain);
								offset += RECORD_RAIN_SIZE;
							} catch (NumberFormatException e) {
								logger.error("getPensoRecords() NumberFormatException on decoding precipitation: {}", rainStr);
								continue;
							}
						}
						
						// depending on config bits, get temperature
						if (hasTemperature) {
							// The first character is the sign and the next three are digits; only
							// '-' negates, so "-023" gives 23 divided by FRACTION_DEZI and
							// negated, while "+XXX", as parse(List) writes for a missing
							// temperature, fails parseInt and drops the record.
							String valueStr = dataStr.substring(offset + 1, offset + RECORD_TEMPERATURE_SIZE);
							String signedStr = dataStr.substring(offset, offset + 1);
							try {
								BigDecimal temperature = new BigDecimal(Integer.parseInt(valueStr));
								temperature = temperature.divide(FRACTION_DEZI);					
								if (signedStr.equals("-"))
									temperature = temperature.negate();
								logger.debug("getPensoRecords() decoded temperature: {}", temperature);
								pr.setTemperature(temperature);
								offset += RECORD_TEMPERATURE_SIZE;
							} catch (NumberFormatException e) {
								logger.error("getPensoRecords() NumberFormatException on decoding temperatuer: {}", valueStr);
								continue;
							}
						}
						
						// depending on config bits, get weight
						if (hasWeight) {
							// Four characters are read as a plain integer before division by
							// FRACTION_DEZI; Integer.parseInt also accepts a leading sign here, so
							// "-012" parses as -12.
							String weightStr = dataStr.substring(offset, offset + RECORD_WEIGHT_SIZE);
							try {
								BigDecimal weight = new BigDecimal(Integer.parseInt(weightStr));
								weight = weight.divide(FRACTION_DEZI);
								logger.debug("getPensoRecords() decoded weight: {}", weight);
								pr.setWeight(weight);
								offset += RECORD_WEIGHT_SIZE;
							} catch (NumberFormatException e) {
								logger.error("getPensoRecords() NumberFormatException on decoding weight: {}", weightStr);
								continue;
							}
						}
						
						// depending on config bits, get humidity
						if (hasHumidity) {
							// Humidity is kept as the raw two-digit integer with no scaling, e.g.
							// "67" gives 67.
							String humidityStr = dataStr.substring(offset, offset + RECORD_HUMIDITY_SIZE);
							try {
								Integer humidity = Integer.parseInt(humidityStr);
								logger.debug("getPensoRecords() decoded humidity: {}", humidity);
								pr.setHumidity(humidity);
								offset += RECORD_HUMIDITY_SIZE;
							} catch (NumberFormatException e) {
								logger.error("getPensoRecords() NumberFormatException on decoding humidity: {}", humidityStr);
								continue;
							}
						}
						
						// variant1: unknown content, skipped
						if (hasVariant1) {
							// Variant characters are sliced and discarded; none of them reach the
							// PensoRecord.
							String dummy = dataStr.substring(offset, offset + RECORD_VARIANT1_SIZE);
							offset += RECORD_VARIANT1_SIZE;
						}
						// variant2: unknown content, skipped
						if (hasVariant2) {
							String dummy = dataStr.substring(offset, offset + RECORD_VARIANT2_SIZE);
							offset += RECORD_VARIANT2_SIZE;
						}						
						// variant3: unknown content, skipped
						if (hasVariant3) {
							String dummy = dataStr.substring(offset, offset + RECORD_VARIANT3_SIZE);
							offset += RECORD_VARIANT3_SIZE;
						}
						// finally add data record
						prList.add(pr);

					}
				} else {
					logger.error("getPensoRecords() data string size and fields * records size mismatch!");
				}
			}
		}

		return prList;
	}
	

	/**
	 * Turns free text into one PensoRecordsSummary per message found and never returns null: input
	 * without a match yields an empty list. Each summary takes the header's date, battery, scale
	 * id and deposit, the raw message text and the decoded records, with version PROTOCOL_VERSION;
	 * the rain check is only logged.
	 */
	@Override
	public List<PensoRecordsSummary> parse(String input) {
		Logger logger = LoggerFactory.getLogger(getClass());

		List<String> smsStrings = new ArrayList<String>();
		List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();
		PensoRecordsSummary prs;

		/* first get Zapac SMS strings from input */
		smsStrings = find(input);
		if (smsStrings != null && smsStrings.size() > 0) {
			logger.debug("found {} SMS Strings", smsStrings.size());
			for (String smsString : smsStrings) {
				logger.debug("decoding sms data string: {}", smsString);
				
				// These debug lines call each getter a second time, so every header field is
				// matched at least twice per message.
				logger.debug("date: {}", getDate(smsString));
				logger.debug("scale id: {}", getScaleId(smsString));
				logger.debug("battery: {}", getBattery(smsString));
				logger.debug("rain check: {}", getRainCheck(smsString));
				logger.debug("deposit: {}", getDeposit(smsString));
				
				// add new records summary(s)
				prs = new PensoRecordsSummary();
				prs.setVersion(PROTOCOL_VERSION);
				
				prs.setDate(getDate(smsString));
				prs.setGsmBattery(getBattery(smsString));
				prs.setScaleId(getScaleId(smsString));
				prs.setGsmDeposit(getDeposit(smsString));
				prs.setRawData(smsString);				
				prs.setPensoRecords(getPensoRecords(smsString));
				// finally add the summary to the result
				prsList.add(prs);
			}
		} else {
			logger.debug("no Zapac SMS strings found.");
		}
		
		return prsList;
	}

	
	/**
	 * Writes each summary as one message, joined by line breaks, in the layout the decoder reads:
	 * '!', a 4-character id, two uppercase hex config digits, a battery digit, the ddMMyy date, a
	 * rain-check digit, four deposit digits, '#', the hourly records and a closing '!'. A null
	 * list gives an empty string.
	 */
	@Override
	public String parse(List<PensoRecordsSummary> input) {
		Logger logger = LoggerFactory.getLogger(getClass());

		StringBuilder sblist = new StringBuilder();

		if (input != null) {
			for (PensoRecordsSummary prs : input) {

				// determine config bits
				boolean hasTemperature = false;
				boolean hasWeight = false;
				boolean hasHumidity = false;
				boolean hasPrecipitation = false;
				// Config bits follow from which summary values are non-null: temperature 0x1,
				// weight 0x2, humidity 0x4, precipitation 0x40, so a summary with temperature and
				// precipitation gets "41". Variant bits are never set, so the records carry no
				// variant fields.
				int config = 0x0;
				
				if (prs.getMinTemperature() != null || prs.getMaxTemperature() != null) {
					hasTemperature = true;
					config |= 0x1;
				}
				if (prs.getWeight() != null) {
					hasWeight = true;
					config |= 0x2;
				}
				if (prs.getMinHumidity() != null || prs.getMaxHumidity() != null) {
					hasHumidity = true;
					config |= 0x4;
				}
				if (prs.getPrecipitation() != null) {
					hasPrecipitation = true;
					config |= 0x40;
				}
				
				// will only add main format separator, if we wrote
				// some string before...this might be invoked from outside for several
				// values...
				if (sblist.length() > 0) {
					// The separator goes only between messages; find strips it again on decode.
					sblist.append("\n");
				}

				// this is the main delimiter
				sblist.append("!");

				// protocol header
				sblist.append("P");

				// the scale ID
				String id = prs.getScaleId();
				if (id != null) {
					// The id written is "P" plus characters 1 to 3 of the summary's id, e.g.
					// "0131" becomes "P131", filling the 4-character id group; substring needs an
					// id of at least 4 characters.
					sblist.append(id.substring(1, 4));
				} else {
					sblist.append("XXX");
					logger.error("error: could not get scale id, using dummy value!");
				}

				// write dec value as hex uppercase
				String configStr = String.format("%02X", config).toUpperCase();
				logger.debug("config str: {}", configStr);
				if (configStr != null) {
					sblist.append(configStr);
				} else {
					logger.error("error: could not compile config bits!");
				}
				
				// TODO: calculate battery level
				sblist.append("9");

				DateFormat df = new SimpleDateFormat("ddMMyy");
				Calendar cal = Calendar.getInstance();
				cal.setTime(prs.getDate()); // need old date of measurements
				// Decoding this header with getDate gives the day before the summary's date, at
				// midnight.
				cal.add(Calendar.DATE, -1); // subtract 1 day
				sblist.append(df.format(cal.getTime()));
				
				// the rain check indicator
				// TODO: generate rain check value
				sblist.append("0");

				// GSM deposit:
				if (prs.getGsmDeposit() != null) {
					BigDecimal deposit = prs.getGsmDeposit();
					// Deposit is written in hundredths, truncated by intValue and capped at 9999,
					// e.g. 3.14 gives "0314" and 150.00 gives "9999"; a missing deposit is written
					// as "0000" rather than the XXXX form the decoder maps to null.
					deposit = deposit.multiply(new BigDecimal("100"));
					int depositValue = deposit.intValue();
					if (depositValue > 9999)
						depositValue = 9999;
					String depositValueStr = String.format("%04d", depositValue);
					sblist.append(depositValueStr);
				} else {
					sblist.append("0000");
				}	

				// the main records start delimiter
				sblist.append("#");

				/* now for the real data: one entry per record of prs */
				for (PensoRecord pr : prs.getPensoRecords()) {
			
					// current hour
					DateFormat dfHour = new SimpleDateFormat("HH");
					// The hour is formatted in the default time zone, as is the Calendar on which
					// the decoder sets HOUR_OF_DAY.
					sblist.append(dfHour.format(pr.getDate()));

					// precipitation if available
					if (hasPrecipitation) {
						BigDecimal precipitation = pr.getPrecipitation();
						if (precipitation != null) {
							// Precipitation is rounded half up to a whole number and capped at 99,
							// e.g. 4.6 gives "05"; a missing value is written as "00" so the
							// record keeps its width.
							int precipitationValue = (int)Math.round(precipitation.doubleValue());
							if (precipitationValue > 99)
								precipitationValue = 99;
							String precipitationValueStr = String.format("%02d", precipitationValue);
							sblist.append(precipitationValueStr);
						} else {
							logger.warn("Warning: No precipitation found on {}", pr.getDate());
							sblist.append("00");
						}					
					}
					
					// add +/-TTT temperature if available
					if (hasTemperature) {
						BigDecimal temperature = pr.getTemperature();
						if (temperature != null) {
							// Temperature is written in tenths truncated toward zero, sign first,
							// e.g. -2.35 becomes -23.5, then -23 and "-023".
							temperature = temperature.multiply(new BigDecimal("10"));
							int temperatureValue = temperature.intValue();
							if (temperatureValue < 0) {
								sblist.append("-");
							} else {
								sblist.append("+");
							}
							// sign is already written, digits only
							String temperatureValueStr = String.format("%03d", Math.abs(temperatureValue));
							sblist.append(temperatureValueStr);
						} else {
							sblist.append("+XXX");
						}
					}
					
					// add WWWW weight if available
					if (hasWeight) {
						BigDecimal weight = pr.getWeight();
						if (weight != null) {
							// Weight and its optional correction are each scaled to tenths and
							// truncated separately before adding, e.g. 89.0 with correction 0.57
							// gives 890 + 5 = 895 and "0895".
							weight = weight.multiply(new BigDecimal("10"));
							int weightValue = weight.intValue();
							// add correction value, if it exists
							if (pr.getWeightCorrection() != null) {
								BigDecimal weightCorr = pr.getWeightCorrection();
								weightCorr = weightCorr.multiply(new BigDecimal("10"));
								weightValue += weightCorr.intValue();
							}
							String weightValueStr = String.format("%04d", weightValue);
							sblist.append(weightValueStr);
						} else {
							sblist.append("XXXX");
						}
					}
					// add humidity if available
					if (hasHumidity) {
						Integer humidity = pr.getHumidity();
						if (humidity != null) {
							// Humidity is written as the raw integer in two digits, mirroring the
							// unscaled decode; a missing value becomes "XX".
							String humidityValueStr = String.format("%02d", humidity);
							sblist.append(humidityValueStr);
						} else {
							sblist.append("XX");
						}
					}
					
					// TODO: variant1,2,3 generation
				} 

				// add termination char
				sblist.append("!");
			} // for loop
		}

		// The result holds only the messages, with no line break after the last one.
		return sblist.toString();
	}

}
