/*
 * Decodes fixed-layout text messages into PensoRecordsSummary objects, each message yielding seven
 * daily records. parse(String) calls find to strip whitespace and pull every #-delimited
 * 145-character block out of the input, then hands each block to parseSMSData. parseSMSData reads
 * header fields once through the single-character getters, which index into the block through
 * smsCharToInt. It then walks seven fixed-size record slots, decoding per-day sensor values with
 * the offset-taking overloads and the static translate helpers. The getters share no state, so
 * they can be called in any order on any matched block.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every getter takes the whole matched block, including its leading '#', so the offset constants
 * below count that '#' as index 0.
 */
public class PensoSMSProtocol7 extends PensoProtocol {

    /**
     * Passed to the inherited setVersion by the constructor.
     */
    private static int PROTOCOL_VERSION = 8;

    /**
     * A match is '#', exactly 145 characters from the listed set, and '#', so every block returned
     * by find is 147 characters long and all offsets below fall inside it.
     */
    protected static final String SMS_REGEX = "#([\\$%&'\\(\\)\\*\\+\\-\\./,:;<=>\\?!@a-zA-Z0-9_]{145})#";

    /**
     * Header layout: most fields take one character; GSM id spans 8–9, scale id 14–15 and scale
     * pin 16–18.
     */
    protected static final int SMS_VERSION_OFFSET = 1;      // version
    protected static final int SMS_FLAGS_OFFSET = 2;
    protected static final int SMS_FIRMWARE_VERSION_OFFSET = 3;
    protected static final int SMS_DAY_OFFSET = 4;
    protected static final int SMS_MONTH_OFFSET = 5;
    protected static final int SMS_YEAR_OFFSET = 6;
    /**
     * Despite its name, the value 81 serves as the not-available marker for deposit, weather
     * status, weight, humidity and precipitation checks; weather battery and weather status also
     * test the values just below it.
     */
    protected static final int SMS_YEAR_MAX = 81;
    protected static final int SMS_HOUR_OFFSET = 7;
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
     * Record i starts at 23 + 13*i, so the last record (i = 6) starts at 101 and its precipitation
     * ends at 113.
     */
    protected static final int SMS_RECORD_OFFSET = 23;
    protected static final int SMS_RECORD_NUM = 7;
    protected static final int SMS_RECORD_SIZE = 13;
    /**
     * Offsets inside one record; weight and precipitation each take two characters, at +4/+5 and
     * +11/+12.
     */
    protected static final int SMS_RECORD_SCALE_BATTERY_OFFSET = 0;
    protected static final int SMS_RECORD_SCALE_SIGNAL_OFFSET = 1;
    protected static final int SMS_RECORD_WEATHER_BATTERY_OFFSET = 2;
    protected static final int SMS_RECORD_WEATHER_SIGNAL_OFFSET = 3;
    protected static final int SMS_RECORD_WEIGHT_OFFSET = 4;
    protected static final int SMS_RECORD_TEMPERATURE_MIN_OFFSET = 6;
    protected static final int SMS_RECORD_TEMPERATURE_MAX_OFFSET = 7;
    protected static final int SMS_RECORD_HUMIDITY_MIN_OFFSET = 8;
    protected static final int SMS_RECORD_HUMIDITY_AVG_OFFSET = 9;
    protected static final int SMS_RECORD_HUMIDITY_MAX_OFFSET = 10;
    protected static final int SMS_RECORD_PRECIPITATION_OFFSET = 11;

    /**
     * Added to the decoded year character to give a full year.
     */
    protected static final int YEAR_CORRECTION = 2000;


    /**
     * Fixes the version reported by this protocol instance to PROTOCOL_VERSION.
     */
    public PensoSMSProtocol7() {
        setVersion( PROTOCOL_VERSION );
    }


    /**
     * Any call throws UnsupportedOperationException, so this class only decodes messages.
     */
    @Override
    public String parse(List<PensoRecordsSummary> input){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns null both for null input and when nothing matches, and otherwise a non-empty list in
     * input order; callers must check for null. Each match is taken out of the input with its '#'
     * delimiters, so offsets line up with the getters.
     */
    protected List<String> find( String input ) {
        Logger logger = LoggerFactory.getLogger(getClass());

        List<String> smsStrings = new ArrayList<String>();
        // input should not be null.
        if( input == null ) {
            logger.debug("Input not valid: null");
            return null;
        }

        // list for matches
        List<MatchResult> results = new ArrayList<MatchResult>();
        
        // Remove newlines and whitespace from string
        String tidyInput = input.replaceAll( "[\r\n\\s]", "" );
        
        // setup regexp
        Matcher m = Pattern.compile( SMS_REGEX ).matcher( tidyInput );
        // collect finds
        while(m.find()) {
            // toMatchResult takes a snapshot, so later find calls do not alter the stored groups.
            results.add( m.toMatchResult());
        }

        if( results.size() > 0 ) {
            logger.debug("regexp with {} matches.", results.size());

            for( MatchResult r : results ) {
                // group() returns the whole match, leading and trailing '#' included.
                String sms = r.group();

                // got clean match
                logger.debug("regexp match: {}", sms );
                smsStrings.add( sms );
            }
        } else {
            logger.debug("regexp with no match.");
            // Callers see null, not an empty list, when no block is present.
            return null;
        }
        return smsStrings;
    }

    /**
     * Get protocol version from SMS data.
     *
     * @returns integer containing the decoded value
     */
    public int getVersion( String s ) {
        // Offset 1 is the first character after '#'. Like every single-character getter here, the
        // value range is whatever smsCharToInt yields.
        int value = smsCharToInt( s.charAt( SMS_VERSION_OFFSET ));

        return value;
    }


    /**
     * Get flags from SMS data.
     *
     * @returns integer containing the decoded value
     */
    public int getFlags( String s ) {
        int value = smsCharToInt( s.charAt( SMS_FLAGS_OFFSET ));

        return value;
    }


    /**
     * Get firmware version from SMS data.
     *
     * @returns integer containing the decoded value
     */
    public int getFirmwareVersion( String s ) {
        int value = smsCharToInt( s.charAt( SMS_FIRMWARE_VERSION_OFFSET ));
        return value;
    }


    /**
     * Get the number of boxstarts from SMS data.
     *
     * @returns integer containing the decoded value
     */
    public Integer getBoxStarts( String s ) {
        // Boxed only because it is stored through an Integer-typed path; a null is never produced
        // here.
        Integer value = smsCharToInt( s.charAt( SMS_BOX_RESTARTS_OFFSET ));
        return value;
    }


    /**
     * Get the day value from SMS data.
     *
     * @returns integer containing the decoded value
     */
    public int getDay( String s ) {
        int value = smsCharToInt( s.charAt( SMS_DAY_OFFSET ));

        return value;
    }


    /**
     * Get the month value from SMS data.
     *
     * @returns integer containing the decoded value
     */
    public int getMonth( String s ) {
        int value = smsCharToInt( s.charAt( SMS_MONTH_OFFSET ));

        return value;
    }


    /**
     * Get the year value from SMS data.
     *
     * The decoded value is an offset to the year 2000.
     *
     * @returns integer containing the decoded value
     */
    public int getYear( String s ) {
        Logger logger = LoggerFactory.getLogger(getClass());

        // The calendar values computed here are only logged; the result depends solely on the
        // decoded character plus YEAR_CORRECTION.
        Calendar cal = Calendar.getInstance();
        int century = cal.get(Calendar.YEAR)/100;
        int twoDigitYear = cal.get(Calendar.YEAR) % 100;
        logger.debug("current two digit year: {}", twoDigitYear);

        int value = smsCharToInt( s.charAt( SMS_YEAR_OFFSET ));

        // This will break after 2100
        return (value + YEAR_CORRECTION);
    }


    /**
     * Get the hour value from SMS data.
     *
     * @returns integer containing the decoded value
     */
    public int getHour( String s ) {
        int value = smsCharToInt( s.charAt( SMS_HOUR_OFFSET ));

        return value;
    }


    /**
     * Construct the date of this message's (except historical records)
     * submission from SMS data.
     *
     * Precision is hours, minutes, seconds and milliseconds are set to zero.
     *
     * @returns Date object with decoded date/time
     */
    public Date getDate( String s ) {
        // Uses the default time zone and locale, so the same message can map to different instants
        // on differently configured hosts.
        Calendar cal = Calendar.getInstance();

        int day = getDay( s );
        int month = getMonth( s );
        // may change in year 2100 ;-)
        int year = getYear( s );
        int hour = getHour( s );

        // minutes, seconds and milliseconds set to zero
        cal.clear();
        // clear() first wipes the current time, so only the fields set here count; a lenient
        // Calendar rolls out-of-range values, e.g. day 32 spills into the next month.
        cal.set(Calendar.DAY_OF_MONTH, day );
        // The message month is 1-based while Calendar.MONTH is 0-based.
        cal.set(Calendar.MONTH, month - 1 );
        cal.set(Calendar.YEAR, year );
        cal.set(Calendar.HOUR_OF_DAY, hour );
        cal.set(Calendar.MINUTE, 0 );
        cal.set(Calendar.SECOND, 0 );
        cal.set(Calendar.MILLISECOND, 0 );

        Date d = cal.getTime();

        return d;
    }


    /**
     * Get the gsm_id datum from SMS data.
     *
     * @returns integer containing the decoded value
     */
    public int getGsmId( String s ) {
        int value0 = smsCharToInt( s.charAt( SMS_GSM_ID_OFFSET ));
        int value1 = smsCharToInt( s.charAt( SMS_GSM_ID_OFFSET + 1  ));

        // Low six bits of each character, little-endian: chars decoding to 5 and 3 give 5 + (3 <<
        // 6) = 197, range 0–4095.
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6);

        return value;
    }


    /**
     * Get the gsm_battery value from SMS data.
     *
     * @returns BigDecimal for battery voltage
     */
    public BigDecimal getGsmBattery( String s ) {
        // Raw hundredths before division: a decoded 10 gives 10*3 + 400 = 430, then divided by
        // FRACTION_CENTI.
        BigDecimal value = new BigDecimal( (smsCharToInt( s.charAt( SMS_GSM_BATTERY_OFFSET )) * 3) + 400);

        // value is float in Volts
        value = value.divide( FRACTION_CENTI );

        return value;
    }


    /**
     * The signal character packs two 3-bit fields; bits 3–5 become the retry count. A decoded 29
     * (binary 011101) gives (29 >> 3) & 7 = 3.
     */
    public int getGsmRetries( String s ) {
        // extract 3 bits first
        int value = (smsCharToInt( s.charAt( SMS_GSM_SIGNAL_OFFSET )) >> 3) & 7;

        return value;
    }


    /**
     * Bits 0–2 of the same signal character; a decoded 29 gives 29 & 7 = 5.
     */
    public int getGsmRssi( String s ) {
        // extract 3 bits first
        int value = smsCharToInt( s.charAt( SMS_GSM_SIGNAL_OFFSET )) & 7;

        return value;
    }

    
    public BigDecimal getGsmDeposit( String s ) {
        int value = smsCharToInt( s.charAt( SMS_GSM_DEPOSIT_OFFSET ));

        // magic value set for N/A
        if( value == SMS_YEAR_MAX ) {
            // Callers receive null rather than a number for the marker value 81.
            return null;
        }
        // A decoded 12 gives 24 before division by FRACTION_DEZI.
        BigDecimal bd = new BigDecimal(value * 2);
        bd = bd.divide( FRACTION_DEZI );

        return bd;
    }


    public String getScaleId( String s ) {
        int value0 = smsCharToInt( s.charAt( SMS_SCALE_ID_OFFSET ));
        int value1 = smsCharToInt( s.charAt( SMS_SCALE_ID_OFFSET + 1  ));

        // Same 12-bit little-endian packing as getGsmId; %04x pads to four hex digits, e.g. 197
        // becomes "00c5".
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6);

        // send back hex-ish
        return String.format("%04x", value );
     }


    public String getScalePin( String s ) {
        int value0 = smsCharToInt( s.charAt( SMS_SCALE_PIN_OFFSET ));
        int value1 = smsCharToInt( s.charAt( SMS_SCALE_PIN_OFFSET + 1  ));
        int value2 = smsCharToInt( s.charAt( SMS_SCALE_PIN_OFFSET + 2  ));

        // Eighteen bits from three characters; values above 0xffff format to five hex digits,
        // since %04x only sets a minimum width.
        int value = (value0 & 0x3f) + ((value1 & 0x3f) << 6) + ((value2 & 0x3f) << 12);

        // send back hex-ish
        return String.format("%04x", value );
    }


    public BigDecimal getScaleBattery( String s ) {
        // Header scale battery: a decoded 10 gives 10*2 + 300 = 320 before division by
        // FRACTION_CENTI.
        BigDecimal value = new BigDecimal( (smsCharToInt( s.charAt( SMS_SCALE_BATTERY_OFFSET )) * 2) + 300);

        // value is float in Volts
        value = value.divide( FRACTION_CENTI );

        return value;
    }


    /**
     * Same formula as the header version, but reading the character at the caller's offset;
     * parseSMSData uses it per record.
     */
    public BigDecimal getScaleBattery( String s, int offset ) {
        BigDecimal value = new BigDecimal( (smsCharToInt( s.charAt( offset )) * 2) + 300);

        // value is float in Volts
        value = value.divide( FRACTION_CENTI );

        return value;
    }


    /**
     * Same bit split as the GSM signal: bits 3–5 for quality, bits 0–2 for rssi (getScaleRssi).
     */
    public int getScaleQuality( String s ) {
        // extract 3 bits first
        int value = (smsCharToInt( s.charAt( SMS_SCALE_SIGNAL_OFFSET )) >> 3) & 7;

        return value;
    }


    /**
     * Per-record form; the same offset is also passed to getScaleRssi to read the low bits.
     */
    public int getScaleQuality( String s, int offset ) {
        // extract 3 bits first
        int value = (smsCharToInt( s.charAt( offset )) >> 3) & 7;

        return value;
    }


    public int getScaleRssi( String s ) {
        // extract 3 bits first
        int value = smsCharToInt( s.charAt( SMS_SCALE_SIGNAL_OFFSET )) & 7;

        return value;
    }


    public int getScaleRssi( String s, int offset ) {
        // extract 3 bits first
        int value = smsCharToInt( s.charAt( offset )) & 7;

        return value;
    }


    public int getWeatherQuality( String s ) {
        // extract 3 bits first
        int value = (smsCharToInt( s.charAt( SMS_WEATHER_SIGNAL_OFFSET )) >> 3) & 7;

        return value;
    }


    public int getWeatherQuality( String s, int offset ) {
        // extract 3 bits first
        int value = (smsCharToInt( s.charAt( offset )) >> 3) & 7;

        return value;
    }


    public int getWeatherRssi( String s ) {
        // extract 3 bits first
        int value = smsCharToInt( s.charAt( SMS_WEATHER_SIGNAL_OFFSET )) & 7;

        return value;
    }


    public int getWeatherRssi( String s, int offset ) {
        // extract 3 bits first
        int value = smsCharToInt( s.charAt( offset )) & 7;

        return value;
    }


    /**
     * Delegates to the offset form with the header weather-battery offset.
     */
    public BigDecimal getWeatherBattery( String s ) {
        return getWeatherBattery( s, SMS_WEATHER_BATTERY_OFFSET );
    }


    /**
     * Codes 78 and above all yield null; below that a decoded 10 gives 170 + 20 = 190 before
     * division by FRACTION_DEZI.
     */
    public BigDecimal getWeatherBattery( String s, int offset ) {
        int value = smsCharToInt( s.charAt( offset ));

        // magic value set for N/A
        if( value < SMS_YEAR_MAX-3 ) {
            BigDecimal bd = new BigDecimal(170 + (value * 2));
            bd = bd.divide( FRACTION_DEZI );

            return bd;
        }
        // return null, if battery voltage cannot be provided for some reason
        return null;
    }


    public PensoRecordsSummary.WeatherStatus getWeatherStatus( String s ) {
        return getWeatherStatus( s, SMS_WEATHER_BATTERY_OFFSET );
    }


    /**
     * Reads the same character as getWeatherBattery. 0–79 → COMBOSENSOR, 80 → NODATA, 81 and
     * anything above → NODEVICE. Codes 78 and 79 thus report a sensor while the battery reads
     * null.
     */
    public PensoRecordsSummary.WeatherStatus getWeatherStatus( String s, int offset ) {
        int value = smsCharToInt( s.charAt( offset ));
        // default is no device
        PensoRecordsSummary.WeatherStatus ws = PensoRecordsSummary.WeatherStatus.NODEVICE;

        if( value < SMS_YEAR_MAX - 1 ) {
            ws = PensoRecordsSummary.WeatherStatus.COMBOSENSOR;
        } else if( value == SMS_YEAR_MAX - 1 ) {
            ws = PensoRecordsSummary.WeatherStatus.NODATA;
        } else if( value == SMS_YEAR_MAX ) {
            ws = PensoRecordsSummary.WeatherStatus.NODEVICE;
        }
        return ws;
    }


    /**
     * Translates from an SMS character value into the temperature sent by the weatherstation.
     *
     * @param  value  integer number to translate
     * @return BigDecimal with the temperature, null otherwise
     *
     */
    public static BigDecimal translateTemperature( int value ) {
        // Piecewise scale in tenths of a degree before division by FRACTION_DEZI; each band starts
        // where the previous one ends plus its step. Anything outside 0–80, including negatives,
        // returns null.
        BigDecimal temp = null;

        if( value == 0 ) {
            temp = new BigDecimal( "-30.0" );
        } else if( value == 1 ) {
            temp = new BigDecimal( "-25.0" );
        } else if( value >= 2 && value <= 7 ) {
            // 2 → -200, 7 → -100, in steps of 20.
            temp = new BigDecimal( -200 + 20 * (value - 2) );
            temp = temp.divide( FRACTION_DEZI );
        } else if( value >= 8 && value <= 27 ) {
            // 8 → -90, 27 → 100, in steps of 10.
            temp = new BigDecimal( -90 + 10 * (value - 8) );
            temp = temp.divide( FRACTION_DEZI );
        } else if( value >= 28 && value <= 67 ) {
            // Finest band: 28 → 105, 67 → 300, in steps of 5.
            temp = new BigDecimal( 105 + 5 * (value - 28) );
            temp = temp.divide( FRACTION_DEZI );
        } else if( value >= 68 && value <= 77 ) {
            // 68 → 310, 77 → 400.
            temp = new BigDecimal( 310 + 10 * (value - 68) );
            temp = temp.divide( FRACTION_DEZI );
        } else if( value >= 78 && value <= 80 ) {
            // 78 → 420, 80 → 460.
            temp = new BigDecimal( 420 + 20 * (value - 78) );
            temp = temp.divide( FRACTION_DEZI );
        }
        return temp;
    }


    /**
     * Translates an SMS character value for precipitation into a Java BigDecimal.
     *
     * @param  value  integer number to translate
     * @return BigDecimal with the precipitation, null otherwise
     */
    public static BigDecimal translatePrecipitation( int value ) {
        // Values below 81 are scaled by FRACTION_HALF; 81 and above give null. parseSMSData
        // decodes precipitation with its own two-character rule instead.
        BigDecimal precipitation = null;

        if( value < SMS_YEAR_MAX ) {
            precipitation = new BigDecimal(value);
            precipitation = precipitation.multiply( FRACTION_HALF );
        }
        return precipitation;
    }



    // humidity is sent with an offset of 19, values above 80 mean N/A
    public static Integer translateHumidity( int value ) {
        Integer humidity = null;
        
        // 0 → 19, 80 → 99; negatives and 81 or more give null.
        if( value >= 0 && value <= SMS_YEAR_MAX-1 ) {
            humidity = 19 + value;
        }
        return humidity;
    }

    /**
     * Never returns null: input with no matching block, or a null input, yields an empty list, and
     * records from several blocks are appended in block order.
     */
    @Override
    public List<PensoRecordsSummary> parse( String s ) {
        Logger logger = LoggerFactory.getLogger(getClass());

        List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();
        List<String> smsList = find( s ); 
        if( smsList != null && smsList.size() > 0 ) {
            logger.debug( "{} valid Penso SMS data string(s) found!", smsList.size());
            for( String sms : smsList ) {
                List<PensoRecordsSummary> prsNewList = parseSMSData( sms );
                // Guards against a null result even though parseSMSData always returns a list.
                if( prsNewList != null && prsNewList.size() > 0 ) {
                    for( PensoRecordsSummary prs : prsNewList ) {
                        prsList.add( prs );
                    }
                }
            }
        }
        return prsList;
    }


    /**
     * Parse SMS string data.
     *
     * @param  s  SMS string.
     * @return List of preinstantiated (but not written to database) PensoRecordsSummary objects.
     */
    public List<PensoRecordsSummary> parseSMSData( String s ) {
        // Expects a block as returned by find; a shorter string throws
        // StringIndexOutOfBoundsException from charAt. Always returns exactly SMS_RECORD_NUM
        // records.
        Logger logger = LoggerFactory.getLogger(getClass());
        
        List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();

        // Header fields are decoded once and copied into all seven records.
        int version = getVersion( s );
        logger.debug("decoded protocol version: {}", version );
        int flags = getFlags( s );
        logger.debug("decoded flags: {}", flags );
        Integer firmwareVersion = getFirmwareVersion( s );
        logger.debug("decoded firmware version: {}", firmwareVersion );
        Integer boxStarts = getBoxStarts( s );
        logger.debug("decoded box starts: {}", boxStarts );
        int day = getDay( s );
        logger.debug("decoded day: {}", day );
        int month = getMonth( s );
        logger.debug("decoded month: {}", month );
        // may change in year 2100 ;-)
        int year = getYear( s );
        logger.debug("decoded year: {}", year );
        int hour = getHour( s );
        logger.debug("decoded hour: {}", hour );

        Date date = getDate( s );
        logger.debug( "compiled date: {}", date );
        Calendar cal = Calendar.getInstance();
        // The calendar starts at the message date and hour and is stepped per record below.
        cal.setTime( date );

        int gsmId = getGsmId( s );
        logger.debug("decoded gsm_id: {} (0x{})", gsmId, Integer.toHexString( gsmId ));

        int gsmQuality = getGsmRetries( s );
        logger.debug("decoded gsm_quality: {}", gsmQuality );
        int gsmRssi = getGsmRssi( s );
        logger.debug("decoded gsm_rssi: {}", gsmRssi );
        BigDecimal gsmBattery = getGsmBattery( s );
        logger.debug("decoded gsm_battery: {}", gsmBattery );

        BigDecimal gsmDeposit = getGsmDeposit( s );
        logger.debug("decoded gsm_deposit: {}", gsmDeposit );

        String scaleId = getScaleId( s );
        logger.debug("decoded scale_id: 0x{}", scaleId );
        String scalePin = getScalePin( s );
        logger.debug("decoded scale_pin: 0x{}", scalePin );

        // These header scale and weather values are only logged; each record overwrites the
        // variables with its own values before storing them.
        BigDecimal scaleBattery = getScaleBattery( s );
        logger.debug("decoded scale_battery: {}", scaleBattery );
        int scaleQuality = getScaleQuality( s );
        logger.debug("decoded scale_quality: {}", scaleQuality );
        int scaleRssi = getScaleRssi( s );
        logger.debug("decoded scale_rssi: {}", scaleRssi );

        int weatherQuality = getWeatherQuality( s );
        logger.debug("decoded weather_quality: {}", weatherQuality );
        int weatherRssi = getWeatherRssi( s );
        logger.debug("decoded weather_rssi: {}", weatherRssi );
        BigDecimal weatherBattery = getWeatherBattery( s );
        logger.debug("decoded weather_battery: {}", weatherBattery );
        PensoRecordsSummary.WeatherStatus weatherStatus = getWeatherStatus( s );
        logger.debug("decoded weather_status: {}", weatherStatus );

        // Moving back seven days and adding one before each record makes the dates run from six
        // days before the message date up to the message date itself, keeping the hour. A message
        // dated the 10th at 14:00 yields records for the 4th through the 10th at 14:00.
        cal.add( Calendar.DAY_OF_MONTH, -SMS_RECORD_NUM);
        // process included records
        for( int i=0; i<SMS_RECORD_NUM; i++ ) {
            // Incrementing before use is what makes the last record land on the message date.
            cal.add( Calendar.DAY_OF_MONTH, 1);

            PensoRecordsSummary prs = new PensoRecordsSummary();

            prs.setVersion( version );
            prs.setFlags( flags );
            prs.setFirmwareVersion( firmwareVersion );
            prs.setBoxStarts( boxStarts );
            prs.setGsmId( gsmId );
            prs.setGsmBattery( gsmBattery );
            prs.setGsmRetries( gsmQuality );
            prs.setGsmRssi( gsmRssi );
            prs.setGsmDeposit( gsmDeposit );

            prs.setDate( cal.getTime() );
            prs.setScaleId( scaleId ); 
            prs.setScalePin( scalePin ); 

            // those may change on every day
            scaleBattery = getScaleBattery( s, SMS_RECORD_OFFSET+SMS_RECORD_SCALE_BATTERY_OFFSET+(i*SMS_RECORD_SIZE));
            // Record i's fields sit at SMS_RECORD_OFFSET + field offset + 13*i; for i = 2, scale
            // battery is at 49.
            prs.setScaleBattery( scaleBattery );
            scaleQuality = getScaleQuality( s, SMS_RECORD_OFFSET+SMS_RECORD_SCALE_SIGNAL_OFFSET+(i*SMS_RECORD_SIZE));
            prs.setScaleQuality( scaleQuality );
            scaleRssi = getScaleRssi( s, SMS_RECORD_OFFSET+SMS_RECORD_SCALE_SIGNAL_OFFSET+(i*SMS_RECORD_SIZE));
            prs.setScaleRssi( scaleRssi );
            weatherBattery = getWeatherBattery( s, SMS_RECORD_OFFSET+SMS_RECORD_WEATHER_BATTERY_OFFSET+(i*SMS_RECORD_SIZE));
            prs.setWeatherBattery( weatherBattery );
            weatherStatus = getWeatherStatus( s, SMS_RECORD_OFFSET+SMS_RECORD_WEATHER_BATTERY_OFFSET+(i*SMS_RECORD_SIZE));
            prs.setWeatherStatus( weatherStatus );
            weatherQuality = getWeatherQuality( s, SMS_RECORD_OFFSET+SMS_RECORD_WEATHER_SIGNAL_OFFSET+(i*SMS_RECORD_SIZE));
            prs.setWeatherQuality( weatherQuality );
            weatherRssi = getWeatherRssi( s, SMS_RECORD_OFFSET+SMS_RECORD_WEATHER_SIGNAL_OFFSET+(i*SMS_RECORD_SIZE));
            prs.setWeatherRssi( weatherRssi );

            // Two weight characters form one value: the low part plus 82 times the high part.
            int weightValue0 = smsCharToInt( s.charAt( SMS_RECORD_OFFSET+SMS_RECORD_WEIGHT_OFFSET+(i*SMS_RECORD_SIZE)));
            int weightValue1 = smsCharToInt( s.charAt( SMS_RECORD_OFFSET+SMS_RECORD_WEIGHT_OFFSET+1+(i*SMS_RECORD_SIZE)));
            int weightValue = 0;
            int weightSteps = 0;
            // A decoded 20 and 10 give v = 20 + 10*82 = 840.
            int v = weightValue0 + (weightValue1 * 82);
            // Up to 5600 the raw value is 2.5 units per step: v = 840 gives 2100. Above it each
            // step adds 10, continuing on from 14000: v = 5601 gives (1 + 1400)*10 = 14010.
            if( v <= 5600 ) {
                // first step is a 25 gram resolution for values up to 140 kg
                weightValue = (v * 5) / 2;
                weightSteps = 25;  // means grams
            } else {
                // second step is a 100 gram resolution (because v > 5600)
                // starting from 140 kg theoretically
                weightValue = (v - 5600 + 1400) * 10;
                // A 5600 threshold keeps the two bands contiguous, since 5600*5/2 and
                // (5600-5600+1400)*10 are both 14000.
                weightSteps = 100;
            }
            // if both are SMS_YEAR_MAX, weightValue cannot be provided
            if( weightValue0 == SMS_YEAR_MAX && weightValue1 == SMS_YEAR_MAX ) {
                // Both characters at 81 mark the weight as missing; the value computed above is
                // discarded.
                prs.setWeight( null );
            } else {
                // Raw value divided by FRACTION_CENTI.
                BigDecimal weight = new BigDecimal( weightValue );
                weight = weight.divide( FRACTION_CENTI );

                prs.setWeight( weight );
            }

            // temperature
            int tempMinValue = smsCharToInt( s.charAt( SMS_RECORD_OFFSET+SMS_RECORD_TEMPERATURE_MIN_OFFSET+(i*SMS_RECORD_SIZE)));
            // Minimum and maximum use the same piecewise table, so an out-of-table code gives a
            // null temperature for that record only.
            BigDecimal tempMin = translateTemperature( tempMinValue );
            prs.setMinTemperature( tempMin );
            int tempMaxValue = smsCharToInt( s.charAt( SMS_RECORD_OFFSET+SMS_RECORD_TEMPERATURE_MAX_OFFSET+(i*SMS_RECORD_SIZE)));
            BigDecimal tempMax = translateTemperature( tempMaxValue );
            prs.setMaxTemperature( tempMax );

            // Codes 81 and above leave the record's humidity null.
            int humidityMinValue = smsCharToInt( s.charAt( SMS_RECORD_OFFSET+SMS_RECORD_HUMIDITY_MIN_OFFSET+(i*SMS_RECORD_SIZE)));
            Integer humidityMin = translateHumidity( humidityMinValue );
            prs.setMinHumidity( humidityMin );
            int humidityMaxValue = smsCharToInt( s.charAt( SMS_RECORD_OFFSET+SMS_RECORD_HUMIDITY_MAX_OFFSET+(i*SMS_RECORD_SIZE)));
            Integer humidityMax = translateHumidity( humidityMaxValue );
            prs.setMaxHumidity( humidityMax );

            // The average is read and translated, but nothing is stored on the record.
            int humidityAvgValue = smsCharToInt( s.charAt( SMS_RECORD_OFFSET+SMS_RECORD_HUMIDITY_AVG_OFFSET+(i*SMS_RECORD_SIZE)));
            translateHumidity( humidityAvgValue );

            int precipitationValue0 = smsCharToInt( s.charAt( SMS_RECORD_OFFSET+SMS_RECORD_PRECIPITATION_OFFSET+(i*SMS_RECORD_SIZE)));
            int precipitationValue1 = smsCharToInt( s.charAt( SMS_RECORD_OFFSET+SMS_RECORD_PRECIPITATION_OFFSET+1+(i*SMS_RECORD_SIZE)));
            
            // Same 12-bit little-endian packing as the ids; all six low bits set in both
            // characters gives 63 + (63 << 6) = 4095, the missing marker.
            int precipitationValue = (precipitationValue0 & 0x3f) + ((precipitationValue1 & 0x3f) << 6);
            // Only the full 4095 pattern means missing; a decoded 150 becomes 150 divided by
            // FRACTION_DEZI.
            if( precipitationValue == 4095 ) {
                prs.setPrecipitation( null );
            } else {
                BigDecimal precipitation = new BigDecimal(precipitationValue);
                // value is float in Litres
                precipitation = precipitation.divide( FRACTION_DEZI );
                prs.setPrecipitation( precipitation );
            }

            // Each of the seven records carries the whole block, not just its own slot.
            prs.setRawData(s);
            logger.debug( "generated PensoRecordsSummary for: {}", prs.getDate());
            prsList.add(prs);
        }
        // Records are only built here; nothing is persisted.
        return prsList;
    }
}
