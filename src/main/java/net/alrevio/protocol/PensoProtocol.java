package net.alrevio.protocol;

import java.math.BigDecimal;
import java.util.List;

import net.alrevio.model.PensoRecordsSummary;

public abstract class PensoProtocol {

    protected static final BigDecimal FRACTION_MILI = new BigDecimal("1000.0");
    protected static final BigDecimal FRACTION_CENTI = new BigDecimal("100.0");
    protected static final BigDecimal FRACTION_DEZI = new BigDecimal("10.0");
    protected static final BigDecimal FRACTION_QUARTER = new BigDecimal("0.25");
    protected static final BigDecimal FRACTION_HALF = new BigDecimal("0.5");
    protected static final int SMS_CHECKSUM_OFFSET = 145; // position 146, counting starts at 0
    protected static final String SMS_CHARS="$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    protected static final int SMS_STRLEN=147; // 147

    protected static final int SMS_MAX_SINGLE_VALUE=81;
    
    // 255 is undefined, and this way we only need to go through the table once
    protected static final int[] SMS_DECODE_TABLE={
        255,255,255,255,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,255,255,255,255,55,255,56,57,58,59,60,61,62,63,64,65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,81,255,255,255,255,255
    };


    /**
     * Specifies from where the temperature measurement originates If none was
     * specified, assumed to be an ambient temperature sensor of the GSM module.
     */

    public static enum TemperatureSource {

        AMBIENT_SENSOR, BROOD_CHAMBER_SENSOR
    };

    private int version;
    
    public int getVersion(){
        return version;
    }
    
    protected void setVersion(int version){
        this.version=version;
    }
    
    /**
     * Returns the character's index in SMS_CHARS, 0 to 81 for its 82 characters, which matches
     * SMS_MAX_SINGLE_VALUE. Any other character gives 255.
     */
    protected static int smsCharToInt(char c) {
        int pos=SMS_CHARS.indexOf(c);
        if (pos>=0){
            int value=pos;
            return value;
        } else {
            // error!
            return 255;
        }
    }


    /**
     * Parse a compact string representation of a PensoRecordsSummary object into
     * full form.
     * @param summaries
     * @return
     */
    public abstract List<PensoRecordsSummary> parse(String summaries);

    /**
     * Serialize a PensoRecordsSummary into compact form suitable for SMS sending.
     * @param summaries
     * @return
     */
    public abstract String parse(List<PensoRecordsSummary> summaries);

    /**
     * Needs at least SMS_STRLEN characters. The values at positions 1 to 144 are summed, keeping
     * six bits after each addition, and must equal the value at position 145. Position 0 and
     * anything after 145 are not covered. Example: a running 60 plus 10 gives 70, kept as 6.
     */
    protected boolean validate(String s) {
        if (s != null && s.length() >= SMS_STRLEN) {
            int checksum = 0;
            for (int i = 1; i < SMS_CHECKSUM_OFFSET; i++) {
                    checksum += smsCharToInt(s.charAt(i));
                    // An unknown character adds 255, which after the mask counts the same as
                    // adding 63.
                    checksum &= 63;
            }
           // A checksum character whose value is above 63 can never match.
           if (checksum == smsCharToInt(s.charAt(SMS_CHECKSUM_OFFSET))) {
                  return true;
            } else {
                return false;
            }
       }
       return false;
        
    }
}
