/*
 * Decodes version 8 SMS messages from weighing boxes into PensoRecordsSummary objects, each
 * holding device status and 24 hourly PensoRecord entries. parse(String) calls find to pull every
 * 147-character "#...#" frame out of the raw text, then hands each frame to parseSMSData. That
 * method reads fixed single-character fields through the getX(String) accessors and builds the
 * record list with getPensoRecords. Every accessor turns one character into a number with
 * smsCharToInt and indexes the whole frame including the leading '#', so offset 0 is that '#'. The
 * accessors keep no state and can be called in any order.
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

public class PensoSMSProtocol8 extends PensoProtocol {

    /**
     * Passed to setVersion by the constructor so the base class reports this decoder as protocol
     * 8.
     */
    private static int PROTOCOL_VERSION = 8;
    
    public PensoSMSProtocol8() {
        super();
        setVersion(PROTOCOL_VERSION);
    }

    @Override
    public String parse(List<PensoRecordsSummary> input) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public enum Flags {
        TEST_DATA,
        TEMPERATURE_FROM_COMBOSENSOR,
        LIVE_DATA,
        TEMPERATURE_FROM_BROOD_CHAMBER,
    };
     
    // basic string pattern for raw serial data
    protected static final String SMS_REGEX = "#([\\$%&'\\(\\)\\*\\+\\-\\./,:;<=>\\?!@a-zA-Z0-9_]{145})#";

    // offsets of the different SMS data
    protected static final int SMS_VERSION_OFFSET = 1;
	/**
	 * Offsets count from the leading '#'. The 24 records of 5 characters start at 25 and fill
	 * indices 25 to 144, which is the last payload character before the closing '#'.
	 */
	protected static final int SMS_FLAGS_OFFSET = 2;
    protected static final int SMS_FIRMWARE_VERSION_OFFSET = 3;
    protected static final int SMS_DAY_OFFSET = 4;
    protected static final int SMS_MONTH_OFFSET = 5;
    protected static final int SMS_YEAR_OFFSET = 6;
    protected static final int SMS_YEAR_MAX = 81;
    protected static final int SMS_HOUR_OFFSET = 7;
    protected static final int SMS_GSM_ID_OFFSET = 8;
    protected static final int SMS_BOX_RESTARTS_OFFSET = 10;
    protected static final int SMS_GSM_BATTERY_OFFSET = 11;
    protected static final int SMS_GSM_BATTERY_LOAD_OFFSET = 12;
    protected static final int SMS_GSM_SIGNAL_OFFSET = 13;
    protected static final int SMS_GSM_DEPOSIT_OFFSET = 14;
    protected static final int SMS_SCALE_ID_OFFSET = 15;
	protected static final int SMS_SCALE_PIN_OFFSET = 17;
    protected static final int SMS_SCALE_BATTERY_OFFSET = 20;
    protected static final int SMS_SCALE_SIGNAL_OFFSET = 21;
    protected static final int SMS_WEATHER_BATTERY_OFFSET = 22;
    protected static final int SMS_WEATHER_SIGNAL_OFFSET = 23;
    protected static final int SMS_VARIANT_OFFSET = 24;
    protected static final int SMS_RECORD_OFFSET = 25;
    protected static final int SMS_RECORD_NUM = 24;
    protected static final int SMS_RECORD_SIZE = 5;
    protected static final int YEAR_CORRECTION = 2000;
    
    /**
     * Bit number inside the flags character; bit 3 (mask 8) marks a brood chamber sensor. It
     * matches the ordinal of TEMPERATURE_FROM_BROOD_CHAMBER in Flags.
     */
    protected static final int FLAG_BROOD_CHAMBER_SENSOR = 3;
	
	
    public static final BigDecimal GSM_BATTERY_LOWER_THRESHOLD = new BigDecimal("9.2");
    public static final BigDecimal GSM_BATTERY_UPPER_THRESHOLD = new BigDecimal("10.0");
    
    public static final BigDecimal SCALE_BATTERY_LOWER_THRESHOLD = new BigDecimal("4.6");
    public static final BigDecimal SCALE_BATTERY_UPPER_THRESHOLD = new BigDecimal("5.0");
    
    /**
     * Returns null instead of an empty list both for null input and when nothing matches, so
     * callers must check for null.
     */
    protected List<String> find(String input) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        List<String> smsStrings = new ArrayList<String>();
        if (input == null) {
            logger.debug("Input not valid: null");
            return null;
        }
        List<MatchResult> results = new ArrayList<MatchResult>();
        // Removes all whitespace first, so a frame broken across lines or padded with spaces still
        // matches the fixed-length pattern.
        String tidyInput = input.replaceAll("[\r\n\\s]", "");
        Matcher m = Pattern.compile(SMS_REGEX).matcher(tidyInput);
        // Find every match and store it in the list results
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
        }
        else {
            logger.debug("regexp with no match.");
            return null;
        }
        return smsStrings;
    }
    
    public int getVersion(String s) {
        int value = smsCharToInt(s.charAt(SMS_VERSION_OFFSET));
        return value;
    }
	
    public int getFlags(String s) {
        int value = smsCharToInt(s.charAt(SMS_FLAGS_OFFSET));
        return value;
    }

	public boolean hasBroodChamberSensor(String s) {
		// Tests only bit 3 of the decoded flags; for example a flags value of 9 (bits 0 and 3)
		// gives true and 7 gives false.
		if ((getFlags(s) & (1 << FLAG_BROOD_CHAMBER_SENSOR)) != 0) {
			return true;
		}
		return false;	
	}
    
    public int getFirmwareVersion(String s) {
        int value = smsCharToInt(s.charAt(SMS_FIRMWARE_VERSION_OFFSET));
        return value;
    }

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
    
    /**
     * The year character counts years after 2000; for example a raw value of 24 gives 2024.
     */
    public int getYear(String s) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        Calendar cal = Calendar.getInstance(); // use current date
        int century = cal.get(Calendar.YEAR) / 100;
    	int twoDigitYear = cal.get(Calendar.YEAR) % 100;
		logger.debug("current two digit year: {}", twoDigitYear);

		int value = smsCharToInt(s.charAt(SMS_YEAR_OFFSET));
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
        
        // clear() resets every Calendar field, including the time zone offset fields, so minutes,
        // seconds and milliseconds are left at zero. The result is the exact hour in the default
        // time zone.
        cal.clear();
        cal.set(Calendar.DAY_OF_MONTH, day);
        // Calendar months are zero-based, while the SMS sends 1 to 12.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date d = cal.getTime();
        
        return d;
    }
    
    public int getGsmId(String s) {
        int value0 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET));
        int value1 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET + 1));
        // Two 6-bit digits, low digit first; for example raw values 5 and 2 give 5 + (2 << 6) =
        // 133. Masking with 0x3f keeps each digit to 6 bits.
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6);

        return value;
    }

    public BigDecimal getGsmBattery(String s) {
        int valueInt = smsCharToInt(s.charAt(SMS_GSM_BATTERY_OFFSET));
        BigDecimal value = null;
        // Raw values of 81 and above mean no reading and give null. Otherwise the value is raw * 8
        // + 600 before scaling, so raw 50 becomes 1000 and is then divided by FRACTION_CENTI.
        if (valueInt < 81) {
            value = new BigDecimal(valueInt * 8 + 600);
            value = value.divide(FRACTION_CENTI);
        }
        return value;
    }

    public BigDecimal getGsmBatteryLoad(String s) {
        int valueInt = smsCharToInt(s.charAt(SMS_GSM_BATTERY_LOAD_OFFSET));
        BigDecimal value = null;
        // Same encoding as getGsmBattery, read from the load character instead.
        if (valueInt < 81) {
            value = new BigDecimal(valueInt * 8 + 600);
            value = value.divide(FRACTION_CENTI);
        }
        return value;
    }

    public int getGsmRetries(String s) {
        int value = smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET));
		// extract the 3 higher bits
        value = (value >> 3) & 0x07;
        return value;
    }

    public int getGsmRssi(String s) {
        int value = smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET));
		// extract the 3 lower bits
        value = value & 0x07;
        return value;
    }
	
    public BigDecimal getGsmDeposit(String s) {
        int value = smsCharToInt(s.charAt(SMS_GSM_DEPOSIT_OFFSET));
        // Raw 81 marks a missing deposit and gives null. Any other value is doubled and divided by
        // FRACTION_DEZI, so raw 10 becomes 20 before division.
        if (value == 81) {
            return null;
        }
        BigDecimal bd = new BigDecimal(value * 2);
        bd = bd.divide(FRACTION_DEZI);
        return bd;
    }
    
    public String getScaleId(String s) {
        int value0 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET));
        int value1 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET + 1));
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6);
        // Same two-digit 6-bit layout as getGsmId, rendered as lowercase hex padded to four
        // digits; 133 becomes "0085".
        return String.format("%04x", (value));
    }
 
	public String getScalePin(String s) {
        int value0 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET));
        int value1 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 1));
		int value2 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 2));
        // Three 6-bit digits, low first, give up to 18 bits. The %04x format pads to at least four
        // hex digits, but values of 0x10000 and above come out as five.
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6) + ((value2 & 0x3f) << 12);
        return String.format("%04x", (value));
	}
	
	public BigDecimal getScaleBattery(String s) {
        // Unlike the GSM battery there is no missing-value check; raw * 4 + 300 is always scaled,
        // so raw 50 gives 500 before division.
        BigDecimal value = new BigDecimal(smsCharToInt(s.charAt(SMS_SCALE_BATTERY_OFFSET)) * 4 + 300);
        value = value.divide(FRACTION_CENTI);
        return value;
	}
	
	public int getScaleQuality(String s) {
        int value = smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET));
		// extract the 3 higher bits
        value = (value >> 3) & 0x07;
        return value;
    }

    public int getScaleRssi(String s) {
        int value = smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET));
		// extract the 3 lower bits
        value = value & 0x07;
        return value;
    }

    public int getWeatherQuality(String s) {
        int value = smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET));
        // extract the 3 higher bits
        value = (value >> 3) & 0x07;
        return value;
    }

    public int getWeatherRssi(String s) {
        int value = smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET));
        // extract the 3 lower bits
        value = value & 0x07;
        return value;
    }

    public BigDecimal getWeatherBattery(String s) {
        int value = smsCharToInt(s.charAt(SMS_WEATHER_BATTERY_OFFSET));
        BigDecimal bd = null;
        // Only raw values below 80 are voltages (170 + raw * 2 before scaling, so raw 40 gives
        // 250). Raw 80 and 81 give null, and getWeatherStatus tells those two cases apart.
        if (value < 80) {
            bd = new BigDecimal(170 + value * 2);
            bd = bd.divide(FRACTION_CENTI);
        }
        return bd;
    }

    public PensoRecordsSummary.WeatherStatus getWeatherStatus(String s) {
        int value = smsCharToInt(s.charAt(SMS_WEATHER_BATTERY_OFFSET));
        // NODEVICE is the default, so any raw value above 81 is treated as no device, the same as
        // 81.
        PensoRecordsSummary.WeatherStatus ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
        if (value < 80) {
            ws = PensoRecordsSummary.WeatherStatus.COMBOSENSOR;
        }
        else if (value == 80) {
            ws = PensoRecordsSummary.WeatherStatus.NODATA;
        }
        else if (value == 81) {
            ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
        }
        return ws;
    }
    
    public Integer getVariant(String s) {
        int value = smsCharToInt(s.charAt(SMS_VARIANT_OFFSET));
        return value;
    }

    /**
     * Builds exactly SMS_RECORD_NUM (24) records. Each takes 5 characters: weight low digit,
     * weight high digit, temperature, precipitation, and a fifth character whose meaning depends
     * on the brood chamber flag.
     */
    public List<PensoRecord> getPensoRecords(String s) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        
        List<PensoRecord> prList = new ArrayList<PensoRecord>();

        Date date = getDate(s);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The frame date is the time of the newest record, so the first record lies 23 hours
        // earlier and the loop advances one hour per record. For example, 12:00 gives records from
        // 13:00 the day before up to 12:00.
        cal.add(Calendar.HOUR, -23);

		boolean hasBroodChamberSensor = hasBroodChamberSensor(s);
		logger.debug("brood chamber sensor: {}", hasBroodChamberSensor);

        // calculate the absolute/full weight values
		Integer prevHumidity = null;
		BigDecimal prevBroodChamberTemperature = null;
        for (int i = 0; i < SMS_RECORD_NUM; i++) {
            int weightValue0 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE));
            int weightValue1 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 1));
            int weightValue = 0;
            int weightSteps = 0;
            // The two weight characters form one base-82 number; for example 20 and 12 give v = 20
            // + 12 * 82 = 1004.
            int v = weightValue0 + (weightValue1 * 82);
            // Up to v = 5600 each step counts 2.5 units (1004 becomes 2510). Above it each step
            // counts 10 units, continuing from 14000 at the boundary: v = 5601 gives (1 + 1400) *
            // 10 = 14010. The result is later divided by FRACTION_CENTI.
            if (v <= 5600) {
                weightValue = (v * 5) / 2;
                weightSteps = 25;
            } else {
                weightValue = (v - 5600 + 1400) * 10;
                weightSteps = 100;
            }
            
            int tempValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 2));
			BigDecimal temp = translateTemperature(tempValue);

			int precipitationValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 3));
            logger.debug("precipitation char: {} value: {}", s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 3), precipitationValue);
			BigDecimal precipitation = translatePrecipitation(precipitationValue);

            PensoRecord pr = new PensoRecord();
            pr.setDate(cal.getTime());
			
			// we have two values at the end, humidity and brood chamber temperature 
			// which are reported once every two hours. We therefore have to split
			// the gathered value.
			if (hasBroodChamberSensor == true) {
				// Odd records carry the brood chamber temperature and reuse the humidity of the
				// even record before them. Even records carry humidity and reuse the previous
				// brood temperature. Record 0 therefore starts with a null brood temperature.
				if (i % 2 == 1) {
					// "n" is an uneven number
					int broodChamberValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 4));
					BigDecimal broodTemp = translateBroodChamberTemperature(broodChamberValue);
					pr.setBroodChamberTemperature(broodTemp);
					logger.debug("brood chamber offset: {}", SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 4);
					logger.debug("brood chamber value: {}", broodChamberValue);
					if (broodTemp != null) {
						logger.debug("brood chamber temperature: {}", broodTemp.toPlainString());
					}
					else {
						logger.debug("brood chamber temperature is null!");
					}
					prevBroodChamberTemperature = broodTemp;
					pr.setHumidity(prevHumidity);
				}
				else {
					// "n" is an even number
					int humidityValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 4));
                	Integer humidity = translateHumidity(humidityValue);
					pr.setHumidity(humidity);
					prevHumidity = humidity;
					pr.setBroodChamberTemperature(prevBroodChamberTemperature);
				}
			}
			// without the brood chamber sensor the last value of every record
			// is the humidity
			else {
				int humidityValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 4));
                Integer humidity = translateHumidity(humidityValue);
                pr.setHumidity(humidity);
			}
			
            // Both weight characters at 81 is the missing-weight marker. The test uses the raw
            // characters, not v, so the weight computed above is discarded in that case.
            if (weightValue0 == 81 && weightValue1 == 81) {
                pr.setWeight(null);
            } else {
                BigDecimal weight = new BigDecimal(weightValue);
                weight = weight.divide(FRACTION_CENTI);
                pr.setWeight(weight);
            }
            pr.setTemperature(temp);
			pr.setPrecipitation(precipitation);

			logger.debug("Record date: {}", pr.getDate());
			logger.debug("Record values: weight={}", pr.getWeight());
			logger.debug("Record values: temperature={}", pr.getTemperature());
			logger.debug("Record values: precipitation={} (raw: {})", pr.getPrecipitation(), precipitationValue);
			logger.debug("Record values: humidity={}", pr.getHumidity());
			logger.debug("Record values: brood chamber temperature={}", pr.getBroodChamberTemperature());

            prList.add(pr);
            // Moves on by one hour only after the record has stored its date, because setDate
            // receives cal.getTime() taken before the increment.
            cal.add(Calendar.HOUR, 1);            
        }
		
		// fix the first record, we always have to use 
		// the 2nd record to get the brood chamber 
		// temperature
        if (prList.size() > 1) {
            PensoRecord firstRecord = prList.get(0);
            PensoRecord secondRecord = prList.get(1);
            firstRecord.setBroodChamberTemperature(secondRecord.getBroodChamberTemperature());
        }

        return prList;
    }
    
    /**
     * Piecewise mapping in tenths of a degree before division by FRACTION_DEZI. Raw 0 and 1 are
     * fixed at -30.0 and -25.0. Raw 2 to 7 step by 20 from -200, raw 8 to 27 step by 10 from -90
     * to 100, raw 28 to 67 step by 5 from 105 to 300, raw 68 to 77 step by 10 from 310 to 400, and
     * raw 78 to 80 step by 20 from 420 to 460. Any other value gives null.
     */
    public static BigDecimal translateTemperature(int value) 
	{
		BigDecimal temp = null;
		if (value == 0) {
			temp = new BigDecimal("-30.0");
		} else if (value == 1) {
			temp = new BigDecimal("-25.0");
		} else if ((value >= 2) && (value <= 7)) {
			temp = new BigDecimal(-200 + (20 * (value - 2)));
			temp = temp.divide(FRACTION_DEZI);
		} else if ((value >= 8) && (value <= 27)) {
			temp = new BigDecimal(-90 + (10 * (value - 8)));
			temp = temp.divide(FRACTION_DEZI);
		} else if ((value >= 28) && (value <= 67)) {
			temp = new BigDecimal(105 + (5 * (value - 28)));
			temp = temp.divide(FRACTION_DEZI);
		} else if ((value >= 68) && (value <= 77)) {
			temp = new BigDecimal(310 + (10 * (value - 68)));
			temp = temp.divide(FRACTION_DEZI);
		} else if ((value >= 78) && (value <= 80)) {
			temp = new BigDecimal(420 + (20 * (value - 78)));
			temp = temp.divide(FRACTION_DEZI);
		}
		return temp;
	}
	
	/**
	 * Same scheme as translateTemperature, but the 1-degree steps run up to raw 37 (200 tenths).
	 * The half-degree band then covers raw 38 to 77 (205 to 400), giving finer resolution at
	 * higher temperatures. Values outside 0 to 80 give null.
	 */
	public static BigDecimal translateBroodChamberTemperature(int value) 
	{
		
		BigDecimal temp = null;
		if (value == 0) {
			temp = new BigDecimal("-30.0");
		} 
		else if (value == 1) {
			temp = new BigDecimal("-25.0");
		} 
		else if ((value >= 2) && (value <= 7)) {
			temp = new BigDecimal(-200 + (20 * (value - 2)));
			temp = temp.divide(FRACTION_DEZI);
		} 
		else if ((value >= 8) && (value <= 37)) {
			temp = new BigDecimal(-90 + (10 * (value - 8)));
			temp = temp.divide(FRACTION_DEZI);
		} 
		else if ((value >= 38) && (value <= 77)) {
			temp = new BigDecimal(205 + (5 * (value - 38)));
			temp = temp.divide(FRACTION_DEZI);
		} 
		else if ((value >= 78) && (value <= 80)) {
			temp = new BigDecimal(420 + (20 * (value - 78)));
			temp = temp.divide(FRACTION_DEZI);
		}
		return temp;
	}
	
	public static BigDecimal translatePrecipitation(int value) 
    {
        BigDecimal precipitation = null;
        // Raw 81 and above give null. Below that the raw count is multiplied by FRACTION_HALF.
        if (value < 81) {
		    precipitation = new BigDecimal(value);
	    	precipitation = precipitation.multiply(FRACTION_HALF);
        }
		return precipitation;
	}

	public static Integer translateHumidity(int value) 
	{
		Integer humidity = null;
		// Raw 0 to 80 map linearly to 19 to 99; anything else gives null.
		if ((value >= 0) && (value <= 80)) {
			humidity = 19 + value;
		}
		return humidity;
    }

	public static Integer translateVelocity(int value) 
	{
        Integer velocity = null;
        if ((value >= 0) && (value <= 50)) {
            velocity = value;
        }
        else if ((value >= 51) && (value <= 80)) {
            velocity = 55 + (value - 51) * 5;
        }
        return velocity;
	}


    @Override
    public List<PensoRecordsSummary> parse(String s) {
        Logger logger = LoggerFactory.getLogger(this.getClass());       
        List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();
        // find returns null when nothing matches, so the null check is needed to return an empty
        // list instead of failing.
        List<String> smsList = find(s);           
        if (smsList != null && smsList.size() > 0) {
            logger.debug("{} valid Penso SMS data string(s) found!", smsList.size());
            for (String sms : smsList) {
                PensoRecordsSummary prs = parseSMSData(sms);
                // parseSMSData always returns a new summary here, so every frame that was found
                // adds one entry, in the order the frames appear in the input.
                if (prs != null) {
                    prsList.add(prs);
                }
            }
        }
        return prsList;
    }
    
    
    /**
     * Decodes each header field once and logs it, then copies them all into a new summary.
     * getPensoRecords decodes the date again by itself, so the summary date and the record dates
     * come from the same characters.
     */
    public PensoRecordsSummary parseSMSData(String s) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        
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

        BigDecimal gsmBatteryLoad = getGsmBatteryLoad(s);
        logger.debug("decoded gsm_battery_load: {}", gsmBatteryLoad);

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
		
        Integer variant = getVariant(s);
        logger.debug("decoded variant: {}", variant);
                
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
        prs.setGsmBatteryLoad(gsmBatteryLoad);
        prs.setGsmRetries(gsmQuality);
        prs.setGsmRssi(gsmRssi);
        prs.setGsmDeposit(gsmDeposit);
        prs.setWeatherQuality(weatherQuality);
        prs.setWeatherRssi(weatherRssi);
        prs.setWeatherBattery(weatherBattery);
        prs.setWeatherStatus(weatherStatus);
        prs.setVariant(variant);
        prs.setPensoRecords(prList);
        // Called after every field and the record list have been set, so it runs on the fully
        // populated summary; setRawData keeps the whole frame with its '#' markers.
        prs.calculateSummary();
        prs.setRawData(s);
                
        return prs;
    }
}
