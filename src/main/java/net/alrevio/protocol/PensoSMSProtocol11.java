/*
 * Decodes the version-11 SMS text format into PensoRecordsSummary objects. parse(String) strips
 * whitespace, collects every '#'-delimited 145-character frame through find, and passes each frame
 * to parseSMSData. That method reads one shared header (protocol, flags, date, GSM, scale and
 * weather device state) through the get* helpers. It then emits seven daily records, each decoded
 * from its own 16-character block starting at SMS_RECORD_OFFSET. Each field is one or more
 * characters mapped to integers by the inherited smsCharToInt; reserved codes such as 0x50 or 0x51
 * mark missing values, which come back as null.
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

import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.model.PensoRecordsSummary.WeatherStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoSMSProtocol11 extends PensoProtocol {
    
    private static int PROTOCOL_VERSION = 11;
    
    /**
     * Accepts exactly 145 payload characters between two '#' delimiters, so every match is 147
     * characters long. The '#' at index 0 is kept in the match.
     */
    protected static final String SMS_REGEX = "#([\\$%&'\\(\\)\\*\\+\\-\\./,:;<=>\\?!@a-zA-Z0-9_]{145})#";
    
    /**
     * Offsets index the whole match including its leading '#', which is why the first payload
     * character sits at 1 and not 0.
     */
    protected static final int SMS_VERSION_OFFSET               =   1;
    
    protected static final int SMS_FLAGS_OFFSET                 =   2;
    
    protected static final int SMS_FIRMWARE_VERSION_OFFSET      =   3;
    
    protected static final int SMS_DAY_OFFSET                   =   4;
    
    protected static final int SMS_MONTH_OFFSET                 =   5;
    
    protected static final int SMS_YEAR_OFFSET                  =   6;
    
    protected static final int SMS_YEAR_MAX                     =  81;
    
    protected static final int SMS_HOUR_OFFSET                  =   7;
 
    /**
     * The GSM id occupies two characters, 8 and 9, which is why the next field starts at 10.
     */
    protected static final int SMS_GSM_ID_OFFSET                =   8;
    
    protected static final int SMS_BOX_RESTARTS_OFFSET          =  10;
    
    protected static final int SMS_GSM_BATTERY_OFFSET           =  11;
    
    protected static final int SMS_GSM_BATTERY_LOAD_OFFSET      =  12;
    
    protected static final int SMS_GSM_SIGNAL_OFFSET            =  13;
    
    protected static final int SMS_GSM_DEPOSIT_OFFSET           =  14;
    
    protected static final int SMS_SCALE_ID_OFFSET              =  15;
    
    /**
     * The scale pin spans three characters, 17 to 19.
     */
    protected static final int SMS_SCALE_PIN_OFFSET             =  17;
    
    protected static final int SMS_SCALE_BATTERY_OFFSET         =  20;
    
    protected static final int SMS_SCALE_SIGNAL_OFFSET          =  21;
    
    protected static final int SMS_WEATHER_BATTERY_OFFSET       =  22;
    
    protected static final int SMS_WEATHER_SIGNAL_OFFSET        =  23;
    
    protected static final int SMS_VARIANT_OFFSET               =  24;
    
    /**
     * Seven record blocks of SMS_RECORD_SIZE characters start here. The last block is 25 + 6*16 =
     * 121 to 136, so characters 137 to 145 are never read by this class.
     */
    protected static final int SMS_RECORD_OFFSET                =  25;
    
    protected static final int SMS_RECORD_NUM                   =   7;
    
    protected static final int SMS_RECORD_SIZE                  =  16;
    
    /**
     * Record-relative offsets: each is added to SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE for record
     * i.
     */
    protected static final int SMS_RECORD_SCALE_BATTERY_OFFSET  =   0;
    
    protected static final int SMS_RECORD_SCALE_SIGNAL_OFFSET   =   1;
    
    protected static final int SMS_RECORD_WEATHER_BATTERY_OFFSET=   2;
    
    protected static final int SMS_RECORD_WEATHER_SIGNAL_OFFSET =   3;
         
    /**
     * Weight uses two characters, 4 and 5; precipitation likewise uses 11 and 12.
     */
    protected static final int SMS_RECORD_WEIGHT_OFFSET         =   4;
         
    protected static final int SMS_RECORD_TEMPERATURE_MIN_OFFSET=   6;
    
    protected static final int SMS_RECORD_TEMPERATURE_MAX_OFFSET=   7;
    
    protected static final int SMS_RECORD_HUMIDITY_MIN_OFFSET   =   8;
    
    protected static final int SMS_RECORD_HUMIDITY_AVG_OFFSET   =   9;
    
    protected static final int SMS_RECORD_HUMIDITY_MAX_OFFSET   =  10;
         
    protected static final int SMS_RECORD_PRECIPITATION_OFFSET  =  11;    
    
    protected static final int SMS_RECORD_BROODCHAMBER_MIN_OFFSET = 13;    
    
    protected static final int SMS_RECORD_BROODCHAMBER_AVG_OFFSET = 14;    
    
    protected static final int SMS_RECORD_BROODCHAMBER_MAX_OFFSET = 15;    
    
    protected static final int YEAR_CORRECTION = 2000;
    
    public static final BigDecimal GSM_BATTERY_LOWER_THRESHOLD      = new BigDecimal("9.2");
    
    public static final BigDecimal GSM_BATTERY_UPPER_THRESHOLD      = new BigDecimal("10.0");
    
    public static final BigDecimal SCALE_BATTERY_LOWER_THRESHOLD    = new BigDecimal("2.3");
    
    public static final BigDecimal SCALE_BATTERY_UPPER_THRESHOLD    = new BigDecimal("2.5");

    /**
     * Records protocol version 11 on the instance through the inherited setter, after the
     * superclass constructor has run.
     */
    public PensoSMSProtocol11() {
        super();
        setVersion(PROTOCOL_VERSION);
    }
    
    /**
     * Encoding records back into SMS text is not implemented; any call throws
     * UnsupportedOperationException.
     */
    @Override
    public String parse(List<PensoRecordsSummary> prsList) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // find SMS Strings matching with regex
    protected List<String> find(String input) {
        
        // Returns null both for null input and when nothing matches, never an empty list, so
        // callers must null-check as parse does.
        Logger logger = LoggerFactory.getLogger(this.getClass());     
        
        List<String> sms_strings = new ArrayList<String>();
  
        if (input == null) {
            logger.debug("Input not valid: null");
            return null;
        }
         
        List<MatchResult> results = new ArrayList<MatchResult>();
        
        // remove linebreaks/spaces
        String tidyInput = input.replaceAll("[\r\n\\s]","");
        
        // Whitespace and line breaks are removed first, so a frame that was wrapped across lines
        // still matches as one 147-character run.
        Matcher m = Pattern.compile(SMS_REGEX).matcher(tidyInput);
        
        // find() continues after the previous match, so frames are collected in order of
        // appearance and never overlap.
        while (m.find()) {
          results.add(m.toMatchResult());
        }
        
        // any matches?
        if (results.size() > 0) {
            logger.debug("regexp with {} matches.", results.size());
        } else {
            logger.debug("regexp with no match.");
            return null;
        }
        
        for (MatchResult r : results) {
            String sms = r.group();
            logger.debug("regexp match: {}", sms);
            sms_strings.add(sms);
        }
        
        return sms_strings;
    }
    
    public int getVersion(String s) {
        int value = smsCharToInt(s.charAt(SMS_VERSION_OFFSET));
        return value;
    }
    
    public int getFlags(String s) {
        int value = smsCharToInt(s.charAt(SMS_FLAGS_OFFSET));
        return value;
    }
    
    /**
     * Bit 3 of the flags character (mask 0x8) selects whether record blocks carry brood chamber
     * data; parseSMSData reads it once per frame.
     */
    public boolean hasBroodChamberSensor(String s) {
        if ((getFlags(s) & 0x8) != 0) {
            return true;
        }
        
        return false;
    }
    
    public int getFirmwareVersion(String s) {
        int value = smsCharToInt(s.charAt(SMS_FIRMWARE_VERSION_OFFSET));
        return value;
    }
    
    public Integer getBoxStarts(String s){
        Integer value = smsCharToInt(s.charAt(SMS_BOX_RESTARTS_OFFSET));
        return value;
    }
    
    public int getDay(String s){
        int value = smsCharToInt(s.charAt(SMS_DAY_OFFSET));
        return value;
    }
    
    public int getMonth(String s){
        int value = smsCharToInt(s.charAt(SMS_MONTH_OFFSET));
        return value;
    }
    
    /**
     * Returns the raw character value plus YEAR_CORRECTION, e.g. an encoded 24 gives 2024. The
     * current-year values are computed only for logging and do not affect the result.
     */
    public int getYear(String s){
        Logger logger = LoggerFactory.getLogger(this.getClass());
        
        Calendar cal = Calendar.getInstance();
        
        int century = cal.get(Calendar.YEAR) / 100;
        
        int two_digit_year = cal.get(Calendar.YEAR) % 100;
        
        logger.debug("current two digit year: {}", two_digit_year);
        
        int value = smsCharToInt(s.charAt(SMS_YEAR_OFFSET));
        
        return value + YEAR_CORRECTION;
    }
    
    public int getHour(String s) {
        int value = smsCharToInt(s.charAt(SMS_HOUR_OFFSET));
        return value;
    }
    
    /**
     * clear() resets every field first, so no time left over from getInstance() leaks into the
     * result. MONTH is zero-based in Calendar, so the encoded month is reduced by one. The date is
     * built in the default time zone at the whole hour.
     */
    public Date getDate(String s) {
              
        Calendar cal = Calendar.getInstance();
        
        int day         = getDay(s);
        int month       = getMonth(s);
        int year        = getYear(s);
        int hour        = getHour(s);
        
        // reset all fields to 0
        cal.clear();
        cal.set(Calendar.DAY_OF_MONTH, day);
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
     * Joins two characters as little-endian 6-bit groups into a 12-bit id, e.g. 5 and 2 give 5 +
     * (2 << 6) = 133.
     */
    public int getGsmId(String s) {       
        int value0  = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET));
        int value1  = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET + 1));
        int value   = (value0 & 0x3f) + ((value1 & 0x3f) << 6);
        return value;
    }

    /**
     * Codes below 0x51 map linearly to (8*code + 600) before division by FRACTION_CENTI, e.g. code
     * 10 gives 680; 0x51 and above return null.
     */
    public BigDecimal getGsmBattery(String s) {    
        int valueInt = smsCharToInt(s.charAt(SMS_GSM_BATTERY_OFFSET));
        if (valueInt < 0x51) {
            BigDecimal value = new BigDecimal((8*valueInt) + 600);
            value = value.divide(FRACTION_CENTI);
            return value;
        }
        
        return null;  
    }
    
    /**
     * Uses the same linear mapping and null rule as getGsmBattery, read from the load character
     * instead.
     */
    public BigDecimal getGsmBatteryLoad(String s) {     
        int valueInt = smsCharToInt(s.charAt(SMS_GSM_BATTERY_LOAD_OFFSET));
        if (valueInt < 0x51) {
            BigDecimal value = new BigDecimal((8*valueInt) + 600);
            value = value.divide(FRACTION_CENTI);
            return value;
        }
        
        return null;
    }
    
    /**
     * The signal character packs two 3-bit values: bits 3-5 here and bits 0-2 in getGsmRssi. For
     * example, code 43 gives retries (43 >> 3) & 7 = 5 and rssi 43 & 7 = 3.
     */
    public int getGsmRetries(String s) {
        int value = (smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) >> 3) & 0x7;
        return value;
    }
    
    public int getGsmRssi(String s) {
        int value = (smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET))) & 0x7;
        return value;
    }
    
    /**
     * Code 0x51 means no deposit value and returns null; any other code becomes 2*code divided by
     * FRACTION_DEZI.
     */
    public BigDecimal getGsmDeposit(String s){
        int value = smsCharToInt(s.charAt(SMS_GSM_DEPOSIT_OFFSET));
        
        if (value == 0x51) return null;
        
        BigDecimal bd = new BigDecimal(value * 2);
        bd = bd.divide(FRACTION_DEZI);
        
        return bd;
    }
    
    /**
     * Same 12-bit assembly as getGsmId, rendered as zero-padded lowercase hex, e.g. 133 becomes
     * "0085".
     */
    public String getScaleId(String s) {       
        int value0 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET));            
        int value1 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET + 1));
        
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6);
        
        return String.format("%04x", value);
    }
    
    /**
     * Joins three 6-bit groups into an 18-bit value. %04x only sets a minimum width, so values
     * above 0xffff yield five hex digits, up to "3ffff".
     */
    public String getScalePin(String s) {
        int value0 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET));            
        int value1 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 1));
        int value2 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 2));
        
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6) + ((value2 & 0x3f) << 12);
        
       return String.format("%04x", value);
    }
    
    /**
     * Header variant: codes below 0x50 map to (170 + 2*code) before division by FRACTION_CENTI,
     * and 0x50 or above gives null. parseSMSData only logs this value before each record
     * overwrites it.
     */
    public BigDecimal getScaleBattery(String s) {
        int value = smsCharToInt(s.charAt(SMS_SCALE_BATTERY_OFFSET));
        
        if (value < 0x50) {
            BigDecimal bd = new BigDecimal(170 + (value * 2));
            bd = bd.divide(FRACTION_CENTI);
            return bd;
        } else {
            return null;
        }
    }
    
    /**
     * Record variant with base 300 and no null check, so every code yields a number, e.g. code 10
     * gives 320 before division.
     */
    public BigDecimal getScaleBattery(String s, int offset) {
        BigDecimal value = new BigDecimal(300 + (smsCharToInt(s.charAt(offset)) * 2));
        value = value.divide(FRACTION_CENTI);
        
        return value;
    }
    
    
    /**
     * The parameterless signal getters read the header characters; the offset overloads decode the
     * same bit layout from a record block.
     */
    public int getScaleQuality(String s) {
        int value = (smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) >> 3) & 0x7;
        return value;       
    }
    
    public int getScaleQuality(String s, int offset) {
        int value = (smsCharToInt(s.charAt(offset)) >> 3) & 0x7;
        return value;       
    }
    
    public int getScaleRssi(String s) {
        int value = smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) & 0x7;
        return value;
    }
    
    public int getScaleRssi(String s, int offset) {
        int value = smsCharToInt(s.charAt(offset)) & 0x7;
        return value;
    }
    
    public int getWeatherQuality(String s) {
        int value = (smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET)) >> 3) & 0x7;
        return value;
    }
    
    public int getWeatherQuality(String s, int offset) {
        int value = (smsCharToInt(s.charAt(offset)) >> 3) & 0x7;
        return value;
    }
    
    public int getWeatherRssi(String s) {
        int value = smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET)) & 0x7;
        return value;
    }
    
    public int getWeatherRssi(String s, int offset) {
        int value = smsCharToInt(s.charAt(offset)) & 0x7;
        return value;
    }
    
    public BigDecimal getWeatherBattery(String s) {
        return getWeatherBattery(s, SMS_WEATHER_BATTERY_OFFSET);
    }
    
    /**
     * Codes below 0x4e map to (170 + 2*code) divided by FRACTION_DEZI; 0x4e and above give null,
     * even though getWeatherStatus still reports 0x4e and 0x4f as COMBOSENSOR.
     */
    public BigDecimal getWeatherBattery(String s, int offset) {
        int value = smsCharToInt(s.charAt(offset));
        
        if (value < 0x4e) {
            BigDecimal bd = new BigDecimal(170 + (value * 2));
            bd = bd.divide(FRACTION_DEZI);
            return bd;
        } else {
            return null;
        }
    }
    
    public WeatherStatus getWeatherStatus(String s) {
        return getWeatherStatus(s, SMS_WEATHER_BATTERY_OFFSET);
    }
    
    /**
     * Reads the same character as getWeatherBattery. Codes below 0x50 mean a sensor is present,
     * 0x50 means it sent no data, and 0x51 or any higher code falls back to NODEVICE.
     */
    public WeatherStatus getWeatherStatus(String s, int offset) {
        int value = smsCharToInt(s.charAt(offset));
        WeatherStatus ws = WeatherStatus.NODEVICE;
        
        if (value < 0x50) {
            ws = WeatherStatus.COMBOSENSOR;
        } else if (value == 0x50) {
            ws = WeatherStatus.NODATA;
        } else if (value == 0x51) {
            ws = WeatherStatus.NODEVICE;
        }
        
       return ws;
    }
    
    public Integer getVariant(String s) {
        int value = smsCharToInt(s.charAt(SMS_VARIANT_OFFSET));
        return value;
    }
    
    /**
     * Piecewise scale with finer steps in the middle range. Codes 0 and 1 are fixed, and the other
     * bands give a numerator divided by FRACTION_DEZI: 2-7 step 20 from -200, 8-27 step 10 from
     * -90 (27 gives 100), 28-67 step 5 from 105 (67 gives 300), 68-77 step 10 from 310, and 78-80
     * step 20 from 420 (80 gives 460). Codes outside 0-80 give null.
     */
    public static BigDecimal translateTemperature(int value) {
        BigDecimal temp = null;
        
        if (value == 0) {
            temp = new BigDecimal("-30.0");
        } else if (value == 1) {
            temp = new BigDecimal("-25.0");
        } else if (value >= 2 && value <= 7) {
            temp = new BigDecimal(-200 + (20 * (value - 2)));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 8 && value <= 27) {
            temp = new BigDecimal(-90 + (10 * (value - 8)));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 28 && value <= 67) {
            temp = new BigDecimal(105 + (5 * (value - 28)));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 68 && value <= 77) {
            temp = new BigDecimal(310 + (10 * (value - 68)));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 78 && value <= 80 ) {
            temp = new BigDecimal(420 + (20 * (value - 78)));
            temp = temp.divide(FRACTION_DEZI);
        }
        
        return temp;
    }
    
     /**
      * Same shape as translateTemperature but with the 10-step band extended to code 37 (giving
      * 200), then 5-steps from 205 at 38 to 400 at 77. Codes 78-80 and out-of-range codes are
      * handled identically.
      */
     public static BigDecimal translateBroodChamberTemperature(int value) {
        BigDecimal temp = null;
        
        if (value == 0) {
            temp = new BigDecimal("-30.0");
        } else if (value == 1) {
            temp = new BigDecimal("-25.0");
        } else if (value >= 2 && value <= 7) {
            temp = new BigDecimal(-200 + (20 * (value - 2)));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 8 && value <= 37) {
            temp = new BigDecimal(-90 + (10 * (value - 8)));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 38 && value <= 77) {
            temp = new BigDecimal(205 + (5 * (value - 38)));
            temp = temp.divide(FRACTION_DEZI);
        } else if (value >= 78 && value <= 80 ) {
            temp = new BigDecimal(420 + (20 * (value - 78)));
            temp = temp.divide(FRACTION_DEZI);
        }
        
        return temp;
    }
    
    /**
     * Single-character precipitation: codes below 0x51 are multiplied by FRACTION_HALF, else null.
     * parseSMSData decodes precipitation from two characters instead.
     */
    public static BigDecimal translatePrecipitation(int value) {
        BigDecimal precipitation = null;
        
        if (value < 0x51) {
            precipitation = new BigDecimal(value);
            precipitation = precipitation.multiply(FRACTION_HALF);
        }
        
        return precipitation;
    }
    
    /**
     * Maps codes 0 to 0x50 onto 19 to 99, e.g. code 40 gives 59; negative or larger codes give
     * null.
     */
    public static Integer translateHumidity(int value) {
        Integer humidity = null;
        
        if (value >= 0x00 && value <= 0x50) {
            humidity = (19 + value);
        }
        
        return humidity;
    }
    
    /**
     * Returns an empty list rather than null when no frame is found. Otherwise it concatenates the
     * records of each frame in the order found, seven per frame.
     */
    @Override
    public List<PensoRecordsSummary> parse(String s) {
        
        Logger logger = LoggerFactory.getLogger(this.getClass());
        
        List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();

        List<String> smsList = find(s);

        // any SMS found?
        if (smsList != null && smsList.size() > 0) {
             logger.debug("{} valid Penso SMS data string(s) found!", smsList.size());
        } else {
            return prsList;
        }        
        
        for (String sms : smsList) {
            List<PensoRecordsSummary> prsNewList = parseSMSData(sms);

            if (prsNewList != null && prsNewList.size() > 0) {
                for (PensoRecordsSummary prs : prsNewList) {
                    prsList.add(prs);
                }
            }
        }
        
        return prsList;
    }
     
    /**
     * Expects a matched frame with '#' at index 0 and at least 137 characters; shorter strings
     * make charAt throw. Header values are decoded once and copied into each record, and only the
     * per-record fields differ.
     */
    public List<PensoRecordsSummary> parseSMSData(String s) {
        PensoRecordsSummary prs;
        
        Logger logger = LoggerFactory.getLogger(this.getClass());
        
        List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();
        
        // static data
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
        
        // The date is rebuilt from the same characters already logged above, so the two stay
        // consistent.
        Date date = getDate(s);
        logger.debug("compiled date: {}", date);
        
        // compile GregorianCalendar object for later use
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        
        // GSM device data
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
        
        // Scale device data
        String scaleId = getScaleId(s);
        logger.debug("decoded scale_id: 0x{}", scaleId);
        
        String scalePin = getScalePin(s);
        logger.debug("decoded scale_pin: 0x{}", scalePin);
        
        BigDecimal scaleBattery = getScaleBattery(s);
        logger.debug("decoded scale_battery: {}", scaleBattery);
        
        int scaleQuality  = getScaleQuality(s);
        logger.debug("decoded scale_quality: {}", scaleQuality);
        
        int scaleRssi  = getScaleRssi(s);
        logger.debug("decoded scale_rssi: {}", scaleRssi);
        
        // weather device data
        int weatherQuality = getWeatherQuality(s);
        logger.debug("decoded weather_quality: {}", weatherQuality);
        
        int weatherRssi = getWeatherRssi(s);
        logger.debug("decoded weather_rssi: {}", weatherRssi);
        
        BigDecimal weatherBattery = getWeatherBattery(s);
        logger.debug("decoded weather_battery: {}", weatherBattery);
        
        WeatherStatus weatherStatus = getWeatherStatus(s);
        logger.debug("decoded weather_status: {}", weatherStatus);
               
        Integer variant = getVariant(s);
        logger.debug("decoded variant: {}", variant);
        
        // 7 daily entries start 7 days before current date set by box
        cal.add(Calendar.DAY_OF_MONTH, -SMS_RECORD_NUM);
        
        boolean hasBroodChamberSensor = hasBroodChamberSensor(s);
        
        // The calendar was moved back SMS_RECORD_NUM days and is advanced one day before each
        // record. Records therefore run from six days before the header date up to the header date
        // itself, oldest first.
        for (int i = 0; i < SMS_RECORD_NUM; i++){
            
            // add one day to previous date
            cal.add(Calendar.DAY_OF_MONTH, 1);
            
            prs = new PensoRecordsSummary();
            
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
            
            // Each per-record getter reuses the header decoding rules at the block's offset,
            // replacing the header-level values in these variables.
            scaleBattery = getScaleBattery(s, SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_SCALE_BATTERY_OFFSET);
            prs.setScaleBattery(scaleBattery);
            
            scaleQuality = getScaleQuality(s, SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_SCALE_SIGNAL_OFFSET);
            prs.setScaleQuality(scaleQuality);
            
            scaleRssi = getScaleRssi(s, SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_SCALE_SIGNAL_OFFSET);
            prs.setScaleRssi(scaleRssi);
            
            weatherBattery = getWeatherBattery(s, SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_WEATHER_BATTERY_OFFSET);
            prs.setWeatherBattery(weatherBattery);
            
            weatherStatus = getWeatherStatus(s, SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_WEATHER_BATTERY_OFFSET);
            prs.setWeatherStatus(weatherStatus);
            
            weatherQuality = getWeatherQuality(s, SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_WEATHER_SIGNAL_OFFSET);
            prs.setWeatherQuality(weatherQuality);
            
            weatherRssi = getWeatherRssi(s, SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_WEATHER_SIGNAL_OFFSET);
            prs.setWeatherRssi(weatherRssi);
            
            // weight
            int weightValue0 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_WEIGHT_OFFSET));	
            // Weight is a base-82 pair: the second character counts 82s, so both at 0x51 gives 81
            // + 81*82 = 6723.
            int weightValue1 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_WEIGHT_OFFSET + 1));
            
            // weight irregular at top
            int weightValue = 0;
            int weightSteps = 0;
            
            int weightRaw = weightValue0 + (weightValue1 * 82);
            
            // Below the 5600 knee, weight rises 2.5 units per raw step with integer division, e.g.
            // raw 1000 gives 2500 and raw 5600 gives 14000. Above the knee each step adds 10, so
            // raw 5601 gives (5601 - 4200) * 10 = 14010.
            if (weightRaw <= 5600) {
                weightValue = (weightRaw * 5) / 2;
                weightSteps = 25;
            } else {
                weightValue = (weightRaw - 5600 + 1400) * 10;
                weightSteps = 100;
            }

            // Two 0x51 characters mark a missing weight; the value computed above is discarded in
            // that case.
            if (weightValue0 == 0x51 && weightValue1 == 0x51) {
                prs.setWeight(null);
            } else {
                BigDecimal weight = new BigDecimal(weightValue);
                weight = weight.divide(FRACTION_CENTI);
                prs.setWeight(weight);
            }
            
            // min temperature
            int tempMinValue    = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_TEMPERATURE_MIN_OFFSET));
            // An out-of-range code yields a null temperature, not an exception.
            BigDecimal tempMin  = translateTemperature(tempMinValue);
            prs.setMinTemperature(tempMin);
            
            // max temperature
            int tempMaxValue    = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_TEMPERATURE_MAX_OFFSET));
            BigDecimal tempMax  = translateTemperature(tempMaxValue);
            prs.setMaxTemperature(tempMax);
            
            // min humidity           
            int humidityMinValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_HUMIDITY_MIN_OFFSET));
            // Minimum and maximum humidity become null for codes outside 0-0x50.
            Integer humidityMin = translateHumidity(humidityMinValue);
            prs.setMinHumidity(humidityMin);

            // max humidity
            int humidityMaxValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_HUMIDITY_MAX_OFFSET));
            Integer humidityMax = translateHumidity(humidityMaxValue);
            prs.setMaxHumidity(humidityMax);
            
            // avg humidity
            int humidityAvgValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_HUMIDITY_AVG_OFFSET));
            translateHumidity(humidityAvgValue);
            
            // precipitation
            int precipitationValue0 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_PRECIPITATION_OFFSET));
            int precipitationValue1 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_PRECIPITATION_OFFSET + 1));
            // Precipitation is a 12-bit little-endian pair. 0x0fff, with all bits of both groups
            // set, marks no reading; otherwise the value is divided by FRACTION_DEZI.
            int precipitationValue  = (precipitationValue0 & 0x3f) + ((precipitationValue1 & 0x3f) << 6);
            if (precipitationValue == 0x0fff) {
                prs.setPrecipitation(null);
            } else {
                BigDecimal precipitation = new BigDecimal(precipitationValue);
                precipitation = precipitation.divide(FRACTION_DEZI);
                prs.setPrecipitation(precipitation);
            }
            
            // Without the flag, the brood chamber temperature is left unset on the record. With
            // it, only the average character is read, not the minimum or maximum.
            if (hasBroodChamberSensor) {
                // avg brood chamber temperature
                int broodChamberValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i*SMS_RECORD_SIZE + SMS_RECORD_BROODCHAMBER_AVG_OFFSET));
                BigDecimal broodTemp = translateBroodChamberTemperature(broodChamberValue);
                prs.setBroodChamberTemperature(broodTemp);    
            }
            
            // variant
            prs.setVariant(variant);
            
            // raw data
            prs.setRawData(s);

            // The whole frame is stored as raw data on each of the seven records.
            logger.debug("generated PensoRecordsSummary for: {}", prs.getDate());
            
            prsList.add(prs);
            
        }
        
        return prsList;
    }
}
