/*
 * Finds Penso frames in raw SMS text, reads each frame's version character and hands the frame to
 * the matching versioned parser, stamping the phone number captured before the frame onto each
 * non-null summary. It then searches a whitespace-stripped copy of the input for Zapac frames and
 * parses each one with the Zapac parser. The returned list holds Penso summaries first, then Zapac
 * ones. selectProtocol holds the version-to-parser mapping.
 */
package net.alrevio.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alrevio.model.PensoRecordsSummary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for Penso SMS data, dispatching to the version specific protocol
 * parsers, and for Zapac SMS data.
 */
public class PensoSMSProtocol extends PensoProtocol {

    
    /**
     * The version character sits at index 1, directly after the opening '#'.
     */
    protected final static int      PENSO_SMS_VERSION_OFFSET    = 1;
    
    /**
     * A decoded single character equal to this value marks a missing reading; getGsmDeposit, for
     * example, returns null for it.
     */
    protected final static int      PENSO_SMS_MAX_SINGLE_VALUE  = 81;

    /**
     * Group 2 is an optional phone number that must have whitespace on both sides. Group 3 is the
     * frame: 145 characters between two '#', so every match is at least 147 characters long.
     */
    protected final static String   PENSO_SMS_REGEX             = "(\\s(\\+[0-9]+)\\s)?(#[\\$%&'\\(\\)\\*\\+\\-\\./,:;<=>\\?!@a-zA-Z0-9_]{145}#)";
    /**
     * Zapac frames are delimited by '!' rather than '#'.
     */
    private final static String     ZAPAC_SMS_REGEX             = "(![A-Za-z0-9]{4}[A-Fa-f0-9]{2}[0-9][0-9]{2}[0-9]{2}[0-9]{2}[0-2][Xx0-9]{4}#[-+Xx0-9]*!)";
    
    protected final static String   PENSO_SMS_DUMMY1            = "#%='.9$$k+$$(5@(ic$$A+a%$A+W%$A+R%$A+M%$A+H%$@+C%$@+>%$@+9%$@+/%$@+/%$@+9%$?+R%$>++&$=+D&$>+X&$?+,'$?+J'$@+c'$C+6'$D+g&$D+X&$D+N&$D+?&$D+5&$$$$$$D#";
    protected final static String   PENSO_SMS_DUMMY3            = "#'$)&/:9D3o+fO&$$$Pg$f$$%$FV$((HH%),J:&*0L,'+4Nc'.8PP(0<RB)3@T4*5DV&+7HXX+:LZJ,<Pa<-?Tc..DXee.IagR/NeiD0Sfk61Xfm(2bgoZ2ggqL3lhs>4nhu05qiwg5siy$$$b#";
    
    protected final static String   PHONE_REGEX                 = "\\s(\\+[0-9]+)\\s";                   
    
    @Override
    public String parse(List<PensoRecordsSummary> input) {
        // Encoding summaries back to SMS text is not implemented and always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<PensoRecordsSummary> parse(String input) {
        
        Logger logger = LoggerFactory.getLogger(this.getClass());
        
        List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();

        // Penso frames come first in the result, followed by the Zapac frames that parsePenso
        // finds in the same input.
        for (PensoRecordsSummary prs : parsePenso(input)) {
            prsList.add(prs);
        }
        
        return prsList;
        
    }
    

    private List<PensoRecordsSummary> parsePenso(String input) {
        
        Logger logger = LoggerFactory.getLogger(this.getClass());
        
        List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();

        
        Pattern pattern = null;
        
        
        pattern = Pattern.compile(PENSO_SMS_REGEX);
        
        
        String tidyInput = 
                input.replaceAll("[\r\n\\s]", "");
        
        // The raw input is searched, not tidyInput, because the phone-number group needs the
        // whitespace around the number.
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {

            for (int i = 0; i <= matcher.groupCount(); i++) {
                
                logger.debug("Matcher group {}: {}", i, matcher.group(i));
            }
            
            
            // This is null when no phone number precedes the frame, and the null is then stored on
            // each summary.
            String phoneNumber = matcher.group(2);
            String pensoStr = matcher.group(3);
                        
            int pensoProtocolVersion = getPensoVersion(pensoStr);
            logger.debug("found Penso protocol version: {}", pensoProtocolVersion);
            
            PensoProtocol pp = selectProtocol(pensoProtocolVersion);
            
            if (pp != null) {
                // The whole match, including any phone prefix, is passed on; the versioned parser
                // strips whitespace and matches the '#'-delimited frame again itself.
                for (PensoRecordsSummary prs : pp.parse(matcher.group())) {
                    if (prs != null) {
                        logger.debug("found PensoRecordsSummary: {}", prs.getDate());
                        prs.setPhoneNumber(phoneNumber);
                        prsList.add(prs);
                    }
                }
            }
            else {
                
                // Frames with an unknown version are logged and dropped, and parsing continues
                // with the next match.
                logger.error("unknown Penso protocol version: {}", pensoProtocolVersion);
            }
                    
        }
        
        pattern = Pattern.compile(ZAPAC_SMS_REGEX);
        
        
        // Whitespace and line breaks are removed first, so a Zapac frame split across lines still
        // matches.
        matcher = pattern.matcher(tidyInput);

        while (matcher.find()) {

            String zapacStr = matcher.group();
            logger.debug("found Zapac data: {}!", zapacStr);
                        
            // A new Zapac parser is created for each frame, so no state carries over between
            // frames.
            PensoProtocol pp = new PensoSMSProtocolZapac();
            for (PensoRecordsSummary prs : pp.parse(zapacStr)) {
                if (prs != null) {
                    logger.debug("found Zapac PensoRecordsSummary: {}", prs.getDate());
                    prsList.add(prs);
                }
            }
        }
            
        return prsList;
    }

    
    public PensoProtocol selectProtocol(int version) {
        
        PensoProtocol pp = null;
        
        // Only versions 1 to 11 are mapped; any other value leaves pp null, and the caller must
        // handle that.
        switch (version) {
            case 1 : pp = new PensoSMSProtocol1();
                break;
            case 2 : pp = new PensoSMSProtocol2();
                break;
            case 3 : pp = new PensoSMSProtocol3();
                break;
            case 4 : pp = new PensoSMSProtocol4();
                break;
            case 5 : pp = new PensoSMSProtocol5();
                break;
            case 6 : pp = new PensoSMSProtocol6();
                break;
            case 7 : pp = new PensoSMSProtocol7();
                break;
            case 8 : pp = new PensoSMSProtocol8();
                break;
            case 9 : pp = new PensoSMSProtocol9();
                break;
            case 10 : pp = new PensoSMSProtocol10();
                break;
            case 11 : pp = new PensoSMSProtocol11();
                break;
        }
        
        return pp;
    }
    

    /**
     * Returns version number of the Penso protocol.
     *
     * @param s SMS String.
     * @return version Penso protocol version number
     */
    public int getPensoVersion(String s) {
        // The caller must pass the full frame including the leading '#', because the offset counts
        // that character.
        int value = smsCharToInt(s.charAt(PENSO_SMS_VERSION_OFFSET));

        return value;
    }
    
}
