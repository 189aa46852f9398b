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
 * Penso SMS protocol, version 10.
 *
 */
public class PensoSMSProtocol10 extends PensoProtocol {
    
    private static int PROTOCOL_VERSION = 10;
    
    /**
     * Matches '#', then exactly 145 payload characters, then '#'. The match keeps the leading '#',
     * so every offset below counts it as index 0 and the payload starts at index 1.
     */
    protected static final String SMS_REGEX = "#([\\$%&'\\(\\)\\*\\+\\-\\./,:;<=>\\?!@a-zA-Z0-9_]{145})#";
    protected static final int SMS_VERSION_OFFSET = 1; // 1 char
    protected static final int SMS_FLAGS_OFFSET = 2; // 1 char
    protected static final int SMS_FIRMWARE_VERSION_OFFSET = 3; // 1 char
    protected static final int SMS_DAY_OFFSET = 4; // 1 char
    protected static final int SMS_MONTH_OFFSET = 5; // 1 char
    protected static final int SMS_YEAR_OFFSET = 6; // 1 char
    /**
     * Despite its name, this value (81) is used below as the "not available" marker for batteries,
     * deposit, precipitation and weather status, not as a year limit.
     */
    protected static final int SMS_YEAR_MAX = 81;
    protected static final int SMS_HOUR_OFFSET = 7; // 1 char
    protected static final int SMS_GSM_ID_OFFSET = 8; // 2 char
    protected static final int SMS_BOX_RESTARTS_OFFSET = 10; // 1 char
    protected static final int SMS_GSM_BATTERY_OFFSET = 11; // 1 char
    protected static final int SMS_GSM_BATTERY_LOAD_OFFSET = 12; // 1 char
    protected static final int SMS_GSM_SIGNAL_OFFSET = 13; // 1 char
    protected static final int SMS_GSM_DEPOSIT_OFFSET = 14; // 1 char
    protected static final int SMS_SCALE_ID_OFFSET = 15; // 2 char
    protected static final int SMS_SCALE_PIN_OFFSET = 17; // 3 char
    protected static final int SMS_SCALE_BATTERY_OFFSET = 20; // 1 char
    protected static final int SMS_SCALE_SIGNAL_OFFSET = 21; // 1 char
    protected static final int SMS_WEATHER_BATTERY_OFFSET = 22; // 1 char
    protected static final int SMS_WEATHER_SIGNAL_OFFSET = 23; // 1 char
    protected static final int SMS_VARIANT_OFFSET = 24; // 1 char
    /**
     * Each of the 24 records is 5 chars: weight low, weight high, temperature, precipitation, then
     * humidity or brood chamber temperature. 25 + 24*5 = 145.
     */
    protected static final int SMS_RECORD_OFFSET = 25; // 120 char
    protected static final int SMS_RECORD_NUM = 24; // 24 records...
    protected static final int SMS_RECORD_SIZE = 5; // ...consisting of 5 values
    
    // SMS timestamps only contain a 2 digit year, which is corrected
    // by adding 2000:
    protected static final int YEAR_CORRECTION = 2000;
    
    // flag bits of flags byte
    protected static final int FLAG_BROOD_CHAMBER_SENSOR=3;
    
    public enum Flags {
        TEST_DATA,
        TEMPERATURE_FROM_COMBOSENSOR,
        LIVE_DATA,
        TEMPERATURE_FROM_BROOD_CHAMBER
    }
    
    // gsm battery threshold values
    public static final BigDecimal GSM_BATTERY_LOWER_THRESHOLD = new BigDecimal("9.2");
    public static final BigDecimal GSM_BATTERY_UPPER_THRESHOLD = new BigDecimal("10.0");
    
    // scale battery threshold values
    public static final BigDecimal SCALE_BATTERY_LOWER_THRESHOLD = new BigDecimal("2.3");
    public static final BigDecimal SCALE_BATTERY_UPPER_THRESHOLD = new BigDecimal("2.5");
    
    
    /**
     * Constructor for {@link PensoSMSProtocol10}
     */
    public PensoSMSProtocol10() {
        setVersion(PROTOCOL_VERSION);
    }
    
    
    /**
     * Output of {@link PensoRecordsSummary}s as SMS strings; not supported by this protocol.
     *
     * @param input the {@link PensoRecordsSummary}s to be outputted
     * @return never returns
     * @throws UnsupportedOperationException always
     */
    @Override
    public String parse(final List<PensoRecordsSummary> input) {
        //TODO: Implement this.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    /**
     * Find SMS data strings matching DIN Penso SMS data regexp.
     * Whitespace and line breaks are removed from the input
     * before matching.
     *
     * @param input the raw input string containing the Penso SMS data string(s)
     * @return List<String> a List of Strings containing DIN-encoded Penso SMS data, or null if none was found
     */
    protected List<String> find(final String input) {
        Logger logger = LoggerFactory.getLogger(getClass());
        
        List<String> smsStrings = new ArrayList<>();
        if (input == null) {
            logger.debug("Input not valid: null");
            // Returns null rather than an empty list, both here and when nothing matches. parse()
            // treats both cases the same way.
            return null;
        }
        
        List<MatchResult> results = new ArrayList<>();
        // Whitespace and line breaks are stripped first, so an SMS that was wrapped across lines
        // still forms 145 contiguous characters the pattern can match.
        String tidyInput = input.replaceAll("[\r\n\\s]","");
        Pattern p = Pattern.compile(SMS_REGEX);
        Matcher m = p.matcher(tidyInput);
        while (m.find()) {
            results.add(m.toMatchResult());
        }
        
        if (results.size()>0) {
            logger.debug("regexp with {} matches.", results.size());
            for (MatchResult r : results) {
                String sms = r.group();
                logger.debug("regexp match: {}", sms);
                smsStrings.add(sms);
            }
        } else {
            logger.debug("regexp with no match.");
            return null;
        }
        
        return smsStrings;
    }
    
    
    /**
     * Get version info from SMS string
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int the version number
     */
    public int getVersion(String s) {
        int value = smsCharToInt(s.charAt(SMS_VERSION_OFFSET));
        return value;
    }
    
    
    /**
     * Get flags info from SMS string
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int the flags byte
     */
    public int getFlags(String s) {
        int value = smsCharToInt(s.charAt(SMS_FLAGS_OFFSET));
        return value;
    }
    
    
    /**
     * Get info about brood chamber sensor from SMS string
     *
     * @param s DIN-encoded Penso SMS data string
     * @return boolean true if a brood chamber sensor is attached
     */
    public boolean hasBroodChamberSensor(String s) {
        if ((getFlags(s)&(1<<FLAG_BROOD_CHAMBER_SENSOR)) != 0) return true;
        return false;
    }
    
    
    /**
     * Get firmware version from SMS string
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int the firmware version
     */
    public int getFirmwareVersion(String s) {
        int value = smsCharToInt(s.charAt(SMS_FIRMWARE_VERSION_OFFSET));
        return value;
    }
    
    
    /**
     * Get number of box starts from SMS string
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int the registered number of box starts
     */
    public Integer getBoxStarts(String s) {
        Integer value = smsCharToInt(s.charAt(SMS_BOX_RESTARTS_OFFSET));
        return value;
    }
    
    
    /**
     * Get day/month/year/hour from SMS string.
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int matching part/unit of timestamp
     */
    public int getDay(String s) {
        int value = smsCharToInt(s.charAt(SMS_DAY_OFFSET));
        return value;
    }
    public int getMonth(String s) {
        int value = smsCharToInt(s.charAt(SMS_MONTH_OFFSET));
        return value;
    }
    /**
     * The result is always 2000 + raw value, whatever the current date; the current year is only
     * logged.
     */
    public int getYear(String s) {
        Logger logger = LoggerFactory.getLogger(getClass());
        
        Calendar cal = Calendar.getInstance();
        int century = cal.get(Calendar.YEAR) / 100;
        int twoDigitYear = cal.get(Calendar.YEAR) % 100;
        logger.debug("current two digit year: {}", twoDigitYear);
        int value = smsCharToInt(s.charAt(SMS_YEAR_OFFSET));
        
        return (value+YEAR_CORRECTION);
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
        
        // clear() resets every field first, so minutes and any field not set below start at zero.
        // The instance uses the default time zone.
        cal.clear();
        // Calendar is lenient by default, so out-of-range parts roll over instead of throwing.
        // Month 0 becomes December of the year before, and hour 24 becomes 00:00 of the next day.
        cal.set(cal.DAY_OF_MONTH, day);
        cal.set(cal.MONTH, month-1); // January=0
        cal.set(cal.YEAR, year);
        cal.set(cal.HOUR_OF_DAY, hour);
        cal.set(cal.MINUTE, 0);
        cal.set(cal.SECOND, 0);
        cal.set(cal.MILLISECOND, 0);
        
        Date d = cal.getTime();
        return d;
    }
    
    
    /**
     * Get GSM id from SMS string
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int the GSM transceiver's id
     */
    public int getGsmId(String s) {
        int value0 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET));
        int value1 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET+1));
        // Two 6-bit values, low one first. For example, 5 and 2 give 5 + (2 << 6) = 133.
        int value = (value0 & 63) + ((value1 & 63) << 6);
        return value;
    }
    
    
    /**
     * Get GSM battery voltage and battery load from SMS string.
     *
     * @param s DIN-encoded Penso SMS data string
     * @return BigDecimal voltage and load of the GSM battery, or null if not available
     */
    public BigDecimal getGsmBattery(String s) {
        int valueInt = smsCharToInt(s.charAt(SMS_GSM_BATTERY_OFFSET));
        // Raw values of 81 and above give null. Otherwise the value is 600 + 8*v before scaling by
        // FRACTION_CENTI, for example v=50 gives 1000.
        if (valueInt < SMS_YEAR_MAX) {
            BigDecimal value = new BigDecimal(600 + 8*valueInt);
            value = value.divide(FRACTION_CENTI);
            return value;
        } else {
            return null;
        }
    }
    public BigDecimal getGsmBatteryLoad(String s) {
        int valueInt = smsCharToInt(s.charAt(SMS_GSM_BATTERY_LOAD_OFFSET));
        // Same encoding and same null rule as getGsmBattery.
        if (valueInt < SMS_YEAR_MAX) {
            BigDecimal value = new BigDecimal(600 + 8*valueInt);
            value = value.divide(FRACTION_CENTI);
            return value;
        } else {
            return null;
        }
    }
    
    
    /**
     * Get GSM number of retries from SMS string.
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int quality (number of retries)
     */
    public int getGsmRetries(String s) {
        // The signal char packs two fields: bits 3..5 hold the retries and bits 0..2 the RSSI. For
        // example, raw 43 gives retries 5 and RSSI 3.
        int value = (smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET))>>3) & 7;
        return value;
    }
    
    
    /**
     * Get GSM signal strength (RSSI) from SMS string.
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int strength (in RSSI levels)
     */
    public int getGsmRssi(String s) {
        int value = (smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) & 7);
        return value;
    }
    
    
    /**
     * Get GSM deposit from SMS string
     *
     * @param s DIN-encoded Penso SMS data string
     * @return BigDecimal the credit of the Penso's SIM card
     */
    public BigDecimal getGsmDeposit(String s) {
        int value = smsCharToInt(s.charAt(SMS_GSM_DEPOSIT_OFFSET));
        // Only exactly 81 means no value; any other raw value is scaled as value*2 by
        // FRACTION_DEZI, for example 15 gives 30 before scaling.
        if (value == SMS_YEAR_MAX) return null;
        BigDecimal bd = new BigDecimal(value*2);
        bd = bd.divide(FRACTION_DEZI);
        return bd;
    }
    
    
    /**
     * Get scale id and PIN from SMS string
     *
     * @param s DIN-encoded Penso SMS data string
     * @return String the scale's id
     */
    public String getScaleId(String s) {
        int value0 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET));
        int value1 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET+1));
        int value = (value0 & 63) + ((value1 & 63) << 6);
        return String.format("%04x", value); // at least 4 hex digits
    }
    public String getScalePin(String s) {
        int value0 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET));
        int value1 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET+1));
        int value2 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET+2));
        // Three 6-bit values give up to 18 bits. %04x pads to at least 4 hex digits, but values
        // above 0xffff print 5.
        int value = (value0 & 63) + ((value1 & 63) << 6) + ((value2 & 63) << 12);
        return String.format("%04x", value); // at least 4 hex digits
    }
    
    
    /**
     * Get scale battery values from SMS string
     *
     * @param s DIN-encoded Penso SMS data string
     * @return BigDecimal the scale battery's voltage
     */
    public BigDecimal getScaleBattery(String s) {
        int value = smsCharToInt(s.charAt(SMS_SCALE_BATTERY_OFFSET));
        // The limit here is 80, not 81, because 80 is also a marker (see getWeatherStatus). The
        // range is 170 + 2*v: v=0 gives 170 and v=79 gives 328 before scaling.
        if (value < SMS_YEAR_MAX-1) {
            BigDecimal bd = new BigDecimal(170 + 2*value);
            bd = bd.divide(FRACTION_CENTI);
            return bd;
        } else {
            return null;
        }
    }
    
    
    /**
     * Get scale signal quality (number of retries) from SMS string.
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int quality (number of retries)
     */
    public int getScaleQuality(String s) {
        int value = (smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET))>>3) & 7;
        return value;
    }
    
    
    /**
     * Get scale signal strength (RSSI) from SMS string.
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int strength (in RSSI levels)
     */
    public int getScaleRssi(String s) {
        int value = smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) & 7;
        return value;
    }
    
    
    /**
     * Get weather signal quality from SMS string.
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int quality (number of retries)
     */
    public int getWeatherQuality(String s) {
        int value = (smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET))>>3) & 7;
        return value;
    }
    
    
    /**
     * Get weather signal strength (RSSI) from SMS string.
     *
     * @param s DIN-encoded Penso SMS data string
     * @return int strength (in RSSI levels)
     */
    public int getWeatherRssi(String s) {
        int value = (smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET))) & 7;
        return value;
    }
    
    
    /**
     * Get WX battery voltage from SMS string
     *
     * @param s DIN-encoded Penso SMS data string
     * @return BigDecimal the weather station battery's voltage
     */
    public BigDecimal getWeatherBattery(String s) {
        int value = smsCharToInt(s.charAt(SMS_WEATHER_BATTERY_OFFSET));
        if (value < SMS_YEAR_MAX-1) {
            BigDecimal bd = new BigDecimal(170 + 2*value);
            bd = bd.divide(FRACTION_CENTI);
            return bd;
        } else {
            return null;
        }
    }
    
    
    /**
     * Get weather combosensor status from SMS string.
     *
     * @param s DIN-encoded Penso SMS string
     * @return WeatherStatus the combosensor status code
     */
    public PensoRecordsSummary.WeatherStatus getWeatherStatus(String s) {
        // Reads the weather battery char: below 80 means a combosensor is reporting, 80 means no
        // data, and 81 or anything above keeps the NODEVICE default.
        int value = smsCharToInt(s.charAt(SMS_WEATHER_BATTERY_OFFSET));
        PensoRecordsSummary.WeatherStatus ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
        if (value < SMS_YEAR_MAX-1) {
            ws = PensoRecordsSummary.WeatherStatus.COMBOSENSOR;
        } else if (value == SMS_YEAR_MAX-1) {
            ws = PensoRecordsSummary.WeatherStatus.NODATA;
        } else if (value == SMS_YEAR_MAX) {
            ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
        }
        return ws;
    }
    
    
    /**
     * Get SMS variant number from SMS string
     *
     * @param s DIN-encoded Penso SMS string
     * @return Integer penso variant id
     */
    public Integer getVariant(String s) {
        int value = smsCharToInt(s.charAt(SMS_VARIANT_OFFSET));
        return value;
    }
    
    
    /**
     * Get unpacked {@link PensoRecord} data from SMS string
     *
     * @param s DIN-encoded Penso SMS string
     * @return List<PensoRecord> a list of {@link PensoRecord} objects
     */
    public List<PensoRecord> getPensoRecords(final String s) {
        Logger logger = LoggerFactory.getLogger(getClass());
        
        List<PensoRecord> prList = new ArrayList<>();
        Date date = getDate(s);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Records run hourly, and the last one carries the SMS timestamp. Record 0 is 23 hours
        // earlier and record 23 is at the SMS hour.
        cal.add(Calendar.HOUR, -23);
        
        boolean hasBroodChamberSensor = hasBroodChamberSensor(s);
        logger.debug("brood chamber sensor: {}", hasBroodChamberSensor);
        Integer prevHumidity = null;
        BigDecimal prevBroodChamberTemperature = null;
        
        // decode each set of measurement values
        for (int i=0; i<SMS_RECORD_NUM; i++) {
            int weightValue0 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE));
            int weightValue1 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE+1));
            
            // two chars form a base-82 weight value: fine steps up to
            // a raw value of 5600, coarser steps above
            int weightValue = 0;
            int weightSteps = 0;
            // The low char comes first, base 82. For example, chars 10 and 3 give v = 10 + 3*82 =
            // 256.
            int v = weightValue0 + weightValue1 * 82;
            if (v <= 5600) {
                // Integer division truncates odd v: v=3 gives 7, not 7.5. The two ranges join
                // without a gap: v=5600 gives 14000 and v=5601 gives 14010.
                weightValue = v * 5 / 2;
                weightSteps = 25;
            } else {
                weightValue = ((v - 5600) + 1400) * 10;
                weightSteps = 100;
            }
            
            // temperature
            int tempValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE+2));
            BigDecimal temp = translateTemperature(tempValue);
            
            // precipitation
            int precipitationValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE+3));
            logger.debug("precipitation char: {} value: {}", s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE+3), precipitationValue);
            BigDecimal precipitation = translatePrecipitation(precipitationValue);
            
            PensoRecord pr = new PensoRecord();
            pr.setDate(cal.getTime());
            
            // With the sensor, the fifth char alternates between humidity (even i) and brood
            // chamber temperature (odd i). Each record copies the other value from the record
            // before, so the series has no holes.
            if (hasBroodChamberSensor) {
                // odd records carry the brood chamber temperature, even ones the humidity
                if ((i%2) == 1) {
                    int broodChamberValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE+4));
                    BigDecimal broodTemp = translateBroodChamberTemperature(broodChamberValue);
                    pr.setBroodChamberTemperature(broodTemp);
                    logger.debug("brood chamber offset: {}", SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE+4);
                    logger.debug("brood chamber value: {}", broodChamberValue);
                    if (broodTemp != null) {
                        logger.debug("brood chamber temperature: {}", broodTemp.toPlainString());
                    } else {
                        logger.debug("brood chamber temperature is null!");
                    }
                    prevBroodChamberTemperature = broodTemp;
                    
                    // duplicate humidity from earlier record:
                    pr.setHumidity(prevHumidity);
                } else {
                    int humidityValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE+4));
                    Integer humidity = translateHumidity(humidityValue);
                    pr.setHumidity(humidity);
                    prevHumidity = humidity;
                    
                    // duplicate brood chamber temperature from earlier record:
                    pr.setBroodChamberTemperature(prevBroodChamberTemperature);
                }
            } else {
                // humidity
                int humidityValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE+4));
                Integer humidity = translateHumidity(humidityValue);
                pr.setHumidity(humidity);
            }
            
            // raw value 81 in both weight chars marks a missing weight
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
            // Advance only after the record has taken its date, so record i is stamped at start +
            // i hours.
            cal.add(Calendar.HOUR, 1);
        }
        
        // fixup: the first record in the list gets the second
        // brood chamber temperature:
        if (prList.size() > 1) {
            PensoRecord firstRecord = prList.get(0);
            PensoRecord secondRecord = prList.get(1);
            firstRecord.setBroodChamberTemperature(secondRecord.getBroodChamberTemperature());
        }
        
        
        return prList;
    }
    
    
    /** Translate external temperature byte value
     * into internal temperature BigDecimal value
     *
     * @param value the external (raw) value
     * @return BigDecimal the translated temperature
     */
    public static BigDecimal translateTemperature(int value) {
        // Raw values outside 0..80 give null. The piecewise ranges join in order: 2..7 gives
        // -200..-100, 8..27 gives -90..100, 28..67 gives 105..300, 68..77 gives 310..400, and
        // 78..80 gives 420..460, all before FRACTION_DEZI scaling.
        BigDecimal temp = null;
        if (value==0) {
            // Values 0 and 1 are given directly as final values and are not scaled.
            temp = new BigDecimal("-30.0");
        } else if (value==1) {
            temp = new BigDecimal("-25.0");
        } else if (value >= 2 && value <=7) {
            temp = new BigDecimal(-200 + 20*(value-2));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 8 && value <= 27) {
            temp = new BigDecimal(-90 + 10*(value-8));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 28 && value <= 67) {
            temp = new BigDecimal(105 + 5*(value-28));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 68 && value <= 77) {
            temp = new BigDecimal(310 + 10*(value-68));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 78 && value <= 80) {
            temp = new BigDecimal(420 + 20*(value-78));
            temp = temp.divide(FRACTION_DEZI);
        }
        return temp;
    }
    
    
    /** Translate external brood_temperature byte value
     * into internal brood_temperature BigDecimal value
     *
     * @param value the external (raw) value
     * @return BigDecimal the translated brood_temperature
     */
    public static BigDecimal translateBroodChamberTemperature(int value) {
        // Same layout as translateTemperature, but with the fine 5-unit steps moved up. 8..37
        // gives -90..200 and 38..77 gives 205..400 before scaling.
        BigDecimal temp = null;
        if (value==0) {
            temp = new BigDecimal("-30.0");
        } else if (value==1) {
            temp = new BigDecimal("-25.0");
        } else if (value >= 2 && value <=7) {
            temp = new BigDecimal(-200 + 20*(value-2));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 8 && value <= 37) {
            temp = new BigDecimal(-90 + 10*(value-8));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 38 && value <= 77) {
            temp = new BigDecimal(205 + 5*(value-38));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 78 && value <= 80) {
            temp = new BigDecimal(420 + 20*(value-78));
            temp = temp.divide(FRACTION_DEZI);
        }
        return temp;
    }
    
    
    /** Translate external precipitation byte value
     * into internal precipitation BigDecimal value
     *
     * @param value the external (raw) value
     * @return BigDecimal the translated precipitation
     */
    public static BigDecimal translatePrecipitation(int value) {
        BigDecimal precipitation = null;
        // Raw values of 81 and above give null. Otherwise the value is multiplied by
        // FRACTION_HALF.
        if (value < SMS_YEAR_MAX) {
            precipitation = new BigDecimal(value);
            precipitation = precipitation.multiply(FRACTION_HALF);
        }
        return precipitation;
    }
    
    
    /** Translate external humidity byte value
     * into internal humidity Integer value
     *
     * @param value the external (raw) value
     * @return Integer the translated humidity
     */
    public static Integer translateHumidity(int value) {
        Integer humidity = null;
        // 0..80 maps to 19..99; anything else gives null.
        if (value >= 0 && value <= 80) {
            humidity = 19 + value;
        }
        return humidity;
    }
    
    
    /** Translate external wind velocity byte value
     * into internal wind velocity Integer value
     *
     * @param value the external (numeric) value
     * @return Integer the translated wind velocity
     */
    public static Integer translateVelocity(int value) {
        Integer velocity = null;
        // 0..50 passes through unchanged. 51..80 maps in steps of 5 from 55 to 200, for example 60
        // gives 100; anything else gives null.
        if (value >= 0 && value <= 50) {
            velocity = value;
        } else if (value >= 51 && value <= 80) {
            velocity = (55 + (value-51) * 5);
        }
        return velocity;
    }
    
    
    /**
     * Parse the given String looking for DIN-encoded Penso SMS data strings
     *
     * @param s the raw data String (input)
     * @return List<PensoRecordsSummary> the PensoRecordsSummary object representations of the data strings found (output)
     */
    @Override
    public List<PensoRecordsSummary> parse(final String s) {
        Logger logger = LoggerFactory.getLogger(getClass());
        
        List<PensoRecordsSummary> prsList = new ArrayList<>();
        
        // check data string for valid Penso SMS data
        List<String> smsList = find(s);
        // find() returns null when nothing matches, so an input without any SMS gives an empty
        // list, never null.
        if (smsList==null || smsList.size()<=0) {
            return prsList;
        }
        logger.debug("{} valid Penso SMS data string(s) found!", smsList.size());
        for(String sms : smsList) {
            // An exception while decoding one string propagates out of parse(), and the strings
            // already decoded are not returned.
            PensoRecordsSummary prs = parseSMSData(sms);
            if (prs != null) prsList.add(prs);
        }
        return prsList;
    }
    
    
    /**
     * Unpack binary Penso SMS data string and map the decoded data
     * onto a {@link PensoRecordsSummary} bean.
     *
     * @param s DIN-encoded Penso SMS string
     * @return PensoRecordsSummary the bean
     */
    public PensoRecordsSummary parseSMSData(final String s) {
        Logger logger = LoggerFactory.getLogger(getClass());
        
        // Every getter reads fixed offsets with charAt, so a string shorter than the layout throws
        // StringIndexOutOfBoundsException. The regex match in find() guarantees the length.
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
        // getDate re-reads day, month, year and hour itself; the values above are only logged.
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
        
        
        // build PensoRecordsSummary bean:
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
        
        // create summarized data from daily records:
        prs.calculateSummary();
        
        // keep backup of raw data string:
        prs.setRawData(s);
        
        return prs;
    }
    
}
