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
 * Parser for the Penso SMS protocol version 1
 */
public class PensoSMSProtocol1 extends PensoProtocol {

    private static int              PROTOCOL_VERSION = 1;
    
    protected final static String   SMS_REGEX       = "#([\\$%&'\\(\\)\\*\\+\\-\\./,:;<=>\\?@a-zA-Z0-9_]{145})#";    
    protected final static String   SMS_DUMMY       = "#%='.9$$k+$$(5@(ic$$A+a%$A+W%$A+R%$A+M%$A+H%$@+C%$@+>%$@+9%$@+/%$@+/%$@+9%$?+R%$>++&$=+D&$>+X&$?+,'$?+J'$@+c'$C+6'$D+g&$D+X&$D+N&$D+?&$D+5&$$$$$$D#";
    /**
     * Offsets count from the leading '#' at index 0, so the version is the first payload
     * character.
     */
    protected final static int      SMS_VERSION_OFFSET = 1;
    protected final static int      SMS_DAY_OFFSET = 2;
    protected final static int      SMS_MONTH_OFFSET = 3;
    protected final static int      SMS_YEAR_OFFSET = 4;
    protected final static int      SMS_YEAR_MAX = 81;
    protected final static int      SMS_HOUR_OFFSET = 5;
    protected final static int      SMS_GSM_ID_OFFSET = 6;
    protected final static int      SMS_GSM_BATTERY_OFFSET = 8;
    protected final static int      SMS_GSM_SIGNAL_OFFSET = 9;
    protected final static int      SMS_GSM_DEPOSIT_OFFSET = 10;
    protected final static int      SMS_SCALE_ID_OFFSET = 11;
    protected final static int      SMS_SCALE_PIN_OFFSET = 13;
    protected final static int      SMS_SCALE_BATTERY_OFFSET = 16;
    protected final static int      SMS_SCALE_SIGNAL_OFFSET = 17;
    protected final static int      SMS_WEATHER_BATTERY_OFFSET = 18;
    protected final static int      SMS_WEATHER_SIGNAL_OFFSET = 19;
    protected final static int      SMS_RECORD_OFFSET = 20;
    protected final static int      SMS_RECORD_NUM = 24;
    protected final static int      SMS_RECORD_SIZE = 5;
    
    protected final static int YEAR_CORRECTION = 2000;
    
   
    /**
     * Fixes the version reported by this parser to 1.
     */
    public PensoSMSProtocol1() {
        setVersion(PROTOCOL_VERSION);
    }
    
    @Override
    public String parse(List<PensoRecordsSummary> input) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    protected List<String> find(String input) {
        
        Logger logger = LoggerFactory.getLogger(this.getClass());

        List<String> smsStrings = new ArrayList<String>();

        // Returns null, not an empty list, both for null input and when nothing matches. parse
        // checks for both cases.
        if (input == null) {
            logger.debug("Input not valid: null");
            return null;
        }

        List<MatchResult> results = new ArrayList<MatchResult>();

        // Whitespace and line breaks are removed first, so a frame broken across lines still
        // matches.
        String tidyInput = input.replaceAll("[\r\n\\s]", "");

        Matcher m = Pattern.compile(SMS_REGEX).matcher(tidyInput);
        while (m.find()) {
            results.add(m.toMatchResult());
        }

        if (results.size() > 0) {
            logger.debug("regexp with {} matches.", results.size());

            for (MatchResult r : results) {
                // The whole match is kept with its delimiters, so '#' sits at index 0 and every
                // offset counts from it.
                String sms = r.group();
                logger.debug("regexp match: {}", sms);
                smsStrings.add(sms);
            }

            return smsStrings;
        }
        else {
            logger.debug("regexp with no match.");
            return null;
        }
    }

    /**
     * Returns version number of the Penso protocol. Should be 1.
     *
     * @param s SMS String.
     * @return version Penso protocol version number
     */
    public int getVersion(String s) {
        int value = smsCharToInt(s.charAt(SMS_VERSION_OFFSET));

        return value;
    }

    /**
     * Returns day of the hourly measurements.
     *
     * @param s SMS String.
     * @return day day of the hourly measurements.
     */
    
    public int getDay(String s) {
        int value = smsCharToInt(s.charAt(SMS_DAY_OFFSET));

        return value;
    }

    /**
     * Returns month of the hourly measurements.
     *
     * @param s SMS String.
     * @return month month of the hourly measurements.
     */
    
    public int getMonth(String s) {
        int value = smsCharToInt(s.charAt(SMS_MONTH_OFFSET));

        return value;
    }

    /**
     * Returns year of the hourly measurements.
     *
     * @param s SMS String.
     * @return year year of the hourly measurements.
     */
    
    public int getYear(String s) {

        Logger logger = LoggerFactory.getLogger(this.getClass());

        Calendar cal = Calendar.getInstance();

        int century = cal.get(Calendar.YEAR) / 100;

        int twoDigitYear = cal.get(Calendar.YEAR) % 100;
        logger.debug("current two digit year: {}", twoDigitYear);

        int value = smsCharToInt(s.charAt(SMS_YEAR_OFFSET));
        
        // For example a year character worth 15 gives 2015. The current-year values computed above
        // do not affect the result.
        return value + YEAR_CORRECTION;
    }

    /**
     * Returns hour of the hourly measurements.
     *
     * @param s SMS String.
     * @return hour hour of the hourly measurements.
     */
    
    public int getHour(String s) {
        int value = smsCharToInt(s.charAt(SMS_HOUR_OFFSET));

        return value;
    }

    /**
     * Returns {@link Date} of the hourly measurements.
     *
     * @param s SMS String.
     * @return date {@link Date} object.
     */
    public Date getDate(String s) {
        Calendar cal = Calendar.getInstance();

        int day = getDay(s);
        int month = getMonth(s);
        int year = getYear(s);
        int hour = getHour(s);

        // clear() zeroes minutes, seconds and milliseconds, so the date always sits on the full
        // hour.
        cal.clear();
        cal.set(Calendar.DATE, day);
        // Months in the SMS are 1-based, Calendar months are 0-based.
        cal.set(Calendar.MONTH, month - 1);
        // Calendar is lenient by default, so out-of-range day, month or hour values roll over into
        // neighbouring dates instead of failing.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.HOUR_OF_DAY, hour);

        Date d = cal.getTime();

        return d;
    }

    /**
     * Returns GSM ID of the GSM unit.
     *
     * @param s SMS String.
     * @return gsm_id GSM ID
     */
    
    public int getGsmId(String s) {

        int value0 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET));
        int value1 = smsCharToInt(s.charAt(SMS_GSM_ID_OFFSET + 1));
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6);

        return value;
    }

    /**
     * Returns battery voltage of the GSM unit.
     *
     * @param s SMS String.
     * @return gsm_battery GSM battery voltage
     */
    
    public BigDecimal getGsmBattery(String s) {

        // Raw value times 3 plus 400, then divided by FRACTION_CENTI. For example 20 gives 460.
        BigDecimal value = new BigDecimal(smsCharToInt(s.charAt(SMS_GSM_BATTERY_OFFSET))
                * 3 + 400);

        value = value.divide(FRACTION_CENTI);

        return value;
    }

    /**
     * Returns number of retries of transmitting SMS.
     *
     * @param s SMS String.
     * @return gsm_retries number of retries for transmitting SMS.
     */
    public int getGsmRetries(String s) {

        // Bits 3 to 5 hold the retries and bits 0 to 2 the signal. Raw 29 (binary 011101) gives
        // retries 3 and RSSI 5.
        int value = (smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) >> 3) & 7;

        return value;
    }

    /**
     * Returns signal strength of the GSM connection.
     *
     * @param s SMS String.
     * @return gsm_rssi GSM signal strenth
     */
    public int getGsmRssi(String s) {

        int value = smsCharToInt(s.charAt(SMS_GSM_SIGNAL_OFFSET)) & 7;

        return value;
    }

    /**
     * Returns GSM deposit.
     *
     * @param s SMS String.
     * @return gsm_deposit deposit of the GSM account
     */
    
    public BigDecimal getGsmDeposit(String s) {

        int value = smsCharToInt(s.charAt(SMS_GSM_DEPOSIT_OFFSET));

        // The maximum single value marks an unknown deposit and yields null instead of a number.
        if (value == PensoSMSProtocol.PENSO_SMS_MAX_SINGLE_VALUE) {
            return null;
        }

        // The raw value is doubled before dividing by FRACTION_DEZI. For example 10 gives 20 /
        // FRACTION_DEZI.
        BigDecimal bd = new BigDecimal(value * 2);
        bd = bd.divide(FRACTION_DEZI);

        return bd;
    }

    /**
     * Returns scale ID.
     *
     * @param s SMS String.
     * @return scale_id scale ID of the SMS transmission unit
     */
    public String getScaleId(String s) {

        int value0 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET));
        int value1 = smsCharToInt(s.charAt(SMS_SCALE_ID_OFFSET + 1));
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6);

        // Zero-padded to four hex digits, so 133 gives "0085".
        return String.format("%04x", value);
    }

    /**
     * Returns scale PIN.
     *
     * @param s SMS String.
     * @return scale_pin scale PIN
     */
    public String getScalePin(String s) {

        int value0 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET));
        int value1 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 1));
        int value2 = smsCharToInt(s.charAt(SMS_SCALE_PIN_OFFSET + 2));
        // Three 6-bit characters give up to 18 bits. "%04x" only pads, so values above 0xffff
        // print five digits.
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6)
                + ((value2 & 0x3f) << 12);

        return String.format("%04x", value);
    }

    /**
     * Returns scale battery voltage.
     *
     * @param s SMS String.
     * @return scale_battery scale battery voltage
     */
    public BigDecimal getScaleBattery(String s) {

        // Raw value times 2 plus 300, then divided by FRACTION_CENTI. For example 20 gives 340.
        BigDecimal value = new BigDecimal(smsCharToInt(s.charAt(SMS_SCALE_BATTERY_OFFSET))
                * 2 + 300);

        value = value.divide(FRACTION_CENTI);

        return value;
    }

    /**
     * Returns quality of the scale GSM connection.
     *
     * @param s SMS String.
     * @return scale_quality quality of the scale GSM connection
     */
    public int getScaleQuality(String s) {

        // Same bit split as the GSM signal: bits 3 to 5 quality, bits 0 to 2 RSSI.
        int value = (smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) >> 3) & 7;

        return value;
    }

    /**
     * Returns signal strength of the scale GSM connection.
     *
     * @param s SMS String.
     * @return scaole_rssi scale GSM signal strength
     */
    
    public int getScaleRssi(String s) {

        int value = smsCharToInt(s.charAt(SMS_SCALE_SIGNAL_OFFSET)) & 7;

        return value;
    }

    /**
     * Returns weather sensor quality.
     *
     * @param s SMS String.
     * @return weather_quality quality of the wireless weather sensor
     */
    
    public int getWeatherQuality(String s) {

        int value = (smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET)) >> 3) & 7;

        return value;
    }

    /**
     * Returns weather sensor signal strength.
     *
     * @param s SMS String.
     * @return weather_rssi signal strength of the wireless weather sensor
     */
    
    public int getWeatherRssi(String s) {

        int value = smsCharToInt(s.charAt(SMS_WEATHER_SIGNAL_OFFSET)) & 7;

        return value;
    }

    /**
     * Returns weather sensor battery value.
     *
     * @param s SMS String.
     * @return weather_battery raw battery value of the wireless weather sensor
     */
    
    public int getWeatherBattery(String s) {

        int value = smsCharToInt(s.charAt(SMS_WEATHER_BATTERY_OFFSET));

        return value;
    }

    /**
     * Filters out and returns all hourly measurements.
     *
     * @param s SMS String.
     * @return prList List of all hourly measurements.
     */
    
    public List<PensoRecord> getPensoRecords(String s) {

        Logger logger = LoggerFactory.getLogger(this.getClass());
        
        List<PensoRecord> prList = new ArrayList<PensoRecord>();

        Date date = getDate(s);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The header date is the hour of the last record, so the first of the 24 hourly records
        // lies 23 hours earlier.
        cal.add(Calendar.HOUR, -23);

        // Each record is 5 characters: weight low and high, temperature low and high, then
        // precipitation. 24 records starting at offset 20 end at 20 + 24 * 5 = 140, inside the
        // payload at indices 1 to 145.
        for (int i = 0; i < SMS_RECORD_NUM; i++) {
            int weightValue0 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE));
            int weightValue1 = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 1));
            // Two 6-bit characters, low first. For example 5 and 2 give 5 + 2 * 64 = 133. Range 0
            // to 4095.
            int weightValue = (weightValue0 & 0x3f) + ((weightValue1 & 0x3f) << 6);

            int tempValue0   = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 2));
            int tempValue1   = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 3));
            int tempValue    = (tempValue0 & 0x3f) + ((tempValue1 & 0x3f) << 6);

            // 12 bit two's complement
            if (tempValue >= 2048) {
                // For example 4000 becomes -(4096 - 4000) = -96 before scaling.
                tempValue = -(4096 - tempValue);
            }

            BigDecimal precipitation = null;

            int precipitationValue = smsCharToInt(s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 4));
            logger.debug("precipitation char: {} value: {}", s.charAt(SMS_RECORD_OFFSET + i * SMS_RECORD_SIZE + 4), precipitationValue);
            // Three ranges: 0 to 60 in FRACTION_QUARTER steps; 61 to 80 as 16 plus 2 per step (61
            // gives 16, 80 gives 54); 81 as no value. Values above 81 also stay null, since no
            // branch sets them.
            if (precipitationValue <= 60) {
                precipitation = new BigDecimal(precipitationValue);
                precipitation = precipitation.multiply(FRACTION_QUARTER);
            }
            else if (precipitationValue > 60 && precipitationValue < 81) {
                precipitation = new BigDecimal((precipitationValue - 61) * 2 + 16);
            }
            else if (precipitationValue == 81) {
                
                precipitation = null;
            }

            PensoRecord pr = new PensoRecord();

            // getTime returns a new Date on each call, so the records do not share one instance.
            pr.setDate(cal.getTime());

            // 4095 marks a weight sensor error
            if (weightValue == 4095) {
                pr.setWeight(null);
            }
            else {

                BigDecimal weight = new BigDecimal(weightValue);
                weight = weight.divide(FRACTION_DEZI);

                pr.setWeight(weight);
            }


            // -2048 marks a weather sensor error
            if (tempValue == -2048) {
                pr.setTemperature(null);
            }
            else {
                BigDecimal temp = new BigDecimal(tempValue);
                temp = temp.divide(FRACTION_DEZI);

                pr.setTemperature(temp);
            }

            pr.setPrecipitation(precipitation);

            logger.debug("Record date: {}", pr.getDate());
            logger.debug("Record values: weight={}", pr.getWeight());
            logger.debug("Record values: temperature={}", pr.getTemperature());
            logger.debug("Record values: rain={} (raw: {})", pr.getPrecipitation(), precipitationValue);

            prList.add(pr);

            // Advanced only after the record is added, so the last record lands exactly on the
            // header hour.
            cal.add(Calendar.HOUR, 1);
        }

        return prList;
    }
    
    public void test() {
        
        Logger logger = LoggerFactory.getLogger(this.getClass());
    
    }

    /**
     * Returns an empty list, never null, when no frame is found or no summary is built.
     */
    @Override
    public List<PensoRecordsSummary> parse(String s) {

        Logger logger = LoggerFactory.getLogger(this.getClass());

        List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();

        List<String> smsList = find(s);

        if (smsList != null && smsList.size() > 0) {

            logger.debug("{} valid Penso SMS data string(s) found!", smsList.size());

            for (String sms : smsList) {

                PensoRecordsSummary prs = parseSMSData(sms);

                if (prs != null) {
                    prsList.add(prs);
                }
            }
        }

        return prsList;
    }

    public PensoRecordsSummary parseSMSData(String s) {

        Logger logger = LoggerFactory.getLogger(this.getClass());

        int version;
        int day, month, year, hour;
        Date date;

        int gsmId;
        BigDecimal gsmDeposit;
        String scaleId;
        String scalePin;

        BigDecimal gsmBattery;
        int gsmRssi;

        int scaleQuality;
        int scaleRssi;
        BigDecimal scaleBattery;

        int weatherQuality;
        int weatherRssi;
        int weatherBattery;

        List<PensoRecord> prList;

        version = getVersion(s);
        logger.debug("decoded protocol version: {}", version);

        day = getDay(s);
        logger.debug("decoded day: {}", day);

        month = getMonth(s);
        logger.debug("decoded month: {}", month);

        year = getYear(s);
        logger.debug("decoded year: {}", year);

        hour = getHour(s);
        logger.debug("decoded hour: {}", hour);

        date = getDate(s);
        logger.debug("compiled date: {}", date);

        gsmId = getGsmId(s);
        logger.debug("decoded gsm_id: {} (0x{})", gsmId, Integer.toHexString(gsmId));

        int gsmQuality = getGsmRetries(s);
        logger.debug("decoded gsm_quality: {}", gsmQuality);

        gsmRssi = getGsmRssi(s);
        logger.debug("decoded gsm_rssi: {}", gsmRssi);

        gsmBattery = getGsmBattery(s);
        logger.debug("decoded gsm_battery: {}", gsmBattery);

        gsmDeposit = getGsmDeposit(s);
        logger.debug("decoded gsm_deposit: {}", gsmDeposit);

        scaleId = getScaleId(s);
        logger.debug("decoded scale_id: 0x{}", scaleId);

        scalePin = getScalePin(s);
        logger.debug("decoded scale_pin: 0x{}", scalePin);

        scaleBattery = getScaleBattery(s);
        logger.debug("decoded scale_battery: {}", scaleBattery);

        scaleQuality = getScaleQuality(s);
        logger.debug("decoded scale_quality: {}", scaleQuality);

        scaleRssi = getScaleRssi(s);
        logger.debug("decoded scale_rssi: {}", scaleRssi);

        weatherQuality = getWeatherQuality(s);
        logger.debug("decoded weather_quality: {}", weatherQuality);

        weatherRssi = getWeatherRssi(s);
        logger.debug("decoded weather_rssi: {}", weatherRssi);

        weatherBattery = getWeatherBattery(s);
        logger.debug("decoded weather_battery: {}", weatherBattery);

        prList = getPensoRecords(s);
        logger.debug("number of PensoRecord: {}", prList.size());

        PensoRecordsSummary prs = new PensoRecordsSummary();

        prs.setVersion(version);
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
        prs.setWeatherBattery(null);

        prs.setPensoRecords(prList);

        // Called after setPensoRecords, so it runs with the hourly records already attached.
        prs.calculateSummary();

        prs.setRawData(s);
        
        return prs;
    }
    
    
    
}
