/*
 * Turns text containing JSON objects into PensoRecordsSummary objects. parse cuts brace-delimited
 * spans out of the input, parses each with Jackson and hands the tree to mapRecords. mapRecords
 * fills the summary fields, builds one hourly PensoRecord per weight value ending at the reported
 * date and hour, and derives scale and weather quality through signalQuality. Candidates that fail
 * to parse or lack id, date or time are dropped without error; serializing summaries is not
 * supported.
 */
package net.alrevio.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alrevio.model.PensoRecord;
import net.alrevio.model.PensoRecordsSummary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoJsonProtocol extends PensoProtocol {

    /**
     * Greedy and bounded by lines: on each line it captures from the first opening brace to the
     * last closing brace, so two objects on one line form a single candidate.
     */
    protected static final String JSON_REGEX = "(\\{.*\\})";
    /**
     * Written onto every summary that mapRecords builds, as its version.
     */
    protected static final int PROTOCOL_VERSION = 20;
    
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns an empty list when nothing matches or no candidate maps; a malformed candidate is
     * logged and skipped without stopping the others.
     */
    @Override
    /**
     * Parse a JSON string and create PensoRecordsSummary objects from it
     * the logic here is not very sophisticated. Whatever can be parsed is inserted.
     */
    public List<PensoRecordsSummary> parse(String input) {
        List<PensoRecordsSummary> prsList = new ArrayList<>();
        List<String> jsonStrings = new ArrayList<>();
         // regex match only json, anything before/after json gets dropped
        Pattern pattern = Pattern.compile(JSON_REGEX);
        Matcher matcher=pattern.matcher(input);
        while (matcher.find()){
            String group=matcher.group();
            logger.debug("Found: {}",group);
            jsonStrings.add(group);
        }
        
        ObjectMapper m = new ObjectMapper(); // can reuse, share globally
        for(String jsonCandidate:jsonStrings){
            logger.debug("Attempting to decode JSON string: "+jsonCandidate);
            try {
                JsonNode rootNode = m.readTree(jsonCandidate);
                logger.debug("Decoded JSON rootNode!");
                PensoRecordsSummary prs = mapRecords(rootNode);
                if (prs!=null){
                    prsList.add(prs);
                }
            } catch (IOException e) {
                logger.debug("Could not decode JSON tree: "+e.getMessage());
            }
        }
        return prsList;
    }

    /**
     * Returns null, which parse skips, when id, date or time is missing or the date cannot be
     * parsed; every other key is optional and leaves its field unset when absent.
     */
    private PensoRecordsSummary mapRecords(JsonNode rootNode)  {
        PensoRecordsSummary prs = new PensoRecordsSummary();
        //      
        // 1st parse summary records
        //
        JsonNode idNode = rootNode.get("id");
        if (idNode == null) {
            logger.debug("Could not find id node => canceling");
            return null;
        }
        logger.debug("Found id node: "+idNode.textValue());
        prs.setScaleId(idNode.textValue());
        JsonNode pinNode = rootNode.get("pin");
        if (pinNode != null) {
            logger.debug("Found pin: "+pinNode.textValue());
            prs.setScalePin(pinNode.textValue());
        }

        JsonNode dateNode = rootNode.get("date");
        if (dateNode == null) {
            logger.debug("Could not find date node => canceling");
            return null;
        }
        logger.debug("Found date: "+dateNode.textValue());
        JsonNode timeNode = rootNode.get("time");
        if (timeNode == null) {
            logger.debug("Could not find time node => canceling");
            return null;
        }
        logger.debug("Found time: "+timeNode.textValue());
        // this gives the date from where on to extrapolate the other values
        Date date=null;
        // Date and time are joined with a space and read as day plus hour, so a time of 13 yields
        // 13:00 local time; minutes are not part of the pattern.
        DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH");
        try {
            date=df.parse(dateNode.textValue()+" "+timeNode.textValue());
            logger.debug("Parsed date as: "+date);
            prs.setDate(date);
        } catch (ParseException e) {
            logger.error("Could not parse date: "+e.getMessage());
            return null;
        }
        

        JsonNode vNode = rootNode.get("sw");
        if (vNode != null) {
            logger.debug("Found firmware version: "+vNode.intValue());
            prs.setFirmwareVersion(vNode.intValue());
        }
        JsonNode startNode = rootNode.get("start");
        if (startNode != null) {
            logger.debug("Found box starts: "+startNode.intValue());
            prs.setBoxStarts(startNode.intValue());
        }
        JsonNode sBatNode = rootNode.get("s_bat");
        // For the battery, cell and signal keys, a JSON null is skipped just like a missing key.
        if (sBatNode != null && !sBatNode.isNull()) {
            BigDecimal sbat = sBatNode.decimalValue();
            logger.debug("Found scale battery: "+sbat);
            prs.setScaleBattery(sbat);
        }
        JsonNode sCellNode = rootNode.get("s_cell");
        if (sCellNode != null && !sCellNode.isNull()) {
            int sCells = sCellNode.intValue();
            logger.debug("Found scale cells: "+sCells);
            prs.setScaleCells(sCells);
        }
        JsonNode batNode = rootNode.get("bat");
        if (batNode != null && !batNode.isNull()) {
            BigDecimal bat = batNode.decimalValue();
            logger.debug("Found battery: "+bat);
            prs.setGsmBattery(bat);
        }
        JsonNode sSigNode = rootNode.get("s_sig");
        if (sSigNode != null && !sSigNode.isNull()) {
            logger.debug("Found scale signal: "+sSigNode.intValue());
            prs.setScaleRssi(sSigNode.intValue());
        }
        // weather station
        JsonNode wbatNode = rootNode.get("w_bat");
        if (wbatNode != null && !wbatNode.isNull()) {
            BigDecimal wbat = wbatNode.decimalValue();
            logger.debug("Found weather battery: "+wbat);
            prs.setWeatherBattery(wbat);
        }
        JsonNode wSigNode = rootNode.get("w_sig");
        if (wSigNode != null && !wSigNode.isNull()) {
            logger.debug("Found weather signal: "+wSigNode.intValue());
            prs.setWeatherRssi(wSigNode.intValue());
            // The presence of w_sig alone marks the weather station as a combo sensor.
            prs.setWeatherStatus(PensoRecordsSummary.WeatherStatus.COMBOSENSOR);
        }
        // caution: gsm here, not gsme!
        JsonNode gsmBatNode = rootNode.get("gsm_bat");
        // bat and gsm_bat both feed setGsmBattery; gsm_bat is read later, so it wins when both are
        // present.
        if (gsmBatNode != null && !gsmBatNode.isNull()) {
            BigDecimal gsmbat = gsmBatNode.decimalValue();
            logger.debug("Found gsm battery: "+gsmbat);
            prs.setGsmBattery(gsmbat);
        }
        JsonNode gsmSigNode = rootNode.get("gsm_sig");
        if (gsmSigNode != null && !gsmSigNode.isNull()) {
            logger.debug("Found gsm signal: "+gsmSigNode.intValue());
            prs.setGsmRssi(gsmSigNode.intValue());
        }
        JsonNode gsmRetryNode = rootNode.get("gsm_retry");
        if (gsmRetryNode != null && !gsmRetryNode.isNull()) {
            logger.debug("Found gsm retry: "+gsmRetryNode.intValue());
            prs.setGsmRetries(gsmRetryNode.intValue());
        }
        JsonNode gsmNumNode = rootNode.get("gsm_num");
        if (gsmNumNode != null && !gsmNumNode.isNull()) {
            logger.debug("Found gsm number: "+gsmNumNode.textValue());
            prs.setPhoneNumber(gsmNumNode.textValue());
        }
        // 
        // 2nd try saving the records...
        // this is the tricky part
        //
        // "b" (internal temperature), "r" (precipitation), "h" (humidity), "t" (air temperature), "w" (weight)
        Calendar cal=Calendar.getInstance();
        cal.setTime(date);
        // these are the longest arrays we can have
        int numRecords=0;
        // Only the length of w decides how many records are built: entries of t, h, r or b past
        // that length are ignored, and a missing w yields a summary with no records.
        JsonNode wNode = rootNode.get("w");
        JsonNode tNode = rootNode.get("t");
        JsonNode hNode = rootNode.get("h");
        JsonNode rNode = rootNode.get("r");
        JsonNode bNode = rootNode.get("b");
        if (wNode != null && wNode.isArray()) {
            numRecords=wNode.size();
        }
        // as we know that the most recent value belongs to the date+hour provided above,
        // we need to look back in time by this many hours for the first one
        cal.add(Calendar.HOUR, -numRecords);
        for (int i = 0; i < numRecords; i++) {
            cal.add(Calendar.HOUR, 1); // first one is 1 hour after prior found date
            // this will be only the values of one hour,= a single value in each of the arrays
            PensoRecord pr = new PensoRecord();
            pr.setDate(cal.getTime());
            // Each array is bounded by its own size, so a shorter array leaves that field unset on
            // later records, while a JSON null entry sets the field to null.
            if (wNode != null && wNode.isArray() && i < wNode.size()) {
                JsonNode childNode = wNode.get(i);
                BigDecimal value = null;
                value = childNode.isNull() ? null : childNode.decimalValue();
                pr.setWeight(value);
            }
            if (tNode != null && tNode.isArray() && i < tNode.size()) {
                JsonNode childNode = tNode.get(i);
                BigDecimal value = null;
                value = (childNode.isNull()) ? null : childNode.decimalValue();
                pr.setTemperature(value);
            }
            if (hNode != null && hNode.isArray() && i < hNode.size()) {
                JsonNode childNode = hNode.get(i);
                Integer value = null;
                value = (childNode.isNull()) ? null : childNode.intValue();
                // A negative humidity is stored as null, the same as a JSON null entry.
                if (value != null && value>=0) {
                    pr.setHumidity(value);
                } else {
                    pr.setHumidity(null);
                }
            }
            if (rNode != null && rNode.isArray() && i < rNode.size()) {
                JsonNode childNode = rNode.get(i);
                BigDecimal value = null;
                value = (childNode.isNull()) ? null : childNode.decimalValue();
                pr.setPrecipitation(value);
            }
            if (bNode != null && bNode.isArray() && i < bNode.size()) {
                JsonNode childNode = bNode.get(i);
                BigDecimal value = null;
                value = (childNode.isNull()) ? null : childNode.decimalValue();
                pr.setBroodChamberTemperature(value);
            }
            prs.add(pr);
            // w is mandatory!!!
        }
        
        // 
        // 3rd try setting the archive status
        if (wNode != null && wNode.isArray()) {
            prs.setScaleQuality(signalQuality(wNode, numRecords));
        }
        if (rNode != null && rNode.isArray()) {
            prs.setWeatherQuality(signalQuality(rNode, numRecords));
        }
        prs.setVersion(PROTOCOL_VERSION);
        // 4th try setting flags
        JsonNode typeNode = rootNode.get("type");
        if (typeNode != null && !typeNode.isNull()) {
            logger.debug("Found type: {}",typeNode.textValue());
            // The type text is stored whatever it says; only a case-insensitive match on test also
            // sets flag 1.
            if ("test".equalsIgnoreCase(typeNode.textValue())) {
                logger.debug("Setting TEST flag"); 
                prs.setFlags(1); // test flag
            }
            prs.setType(typeNode.textValue());
        }
        return prs;
    }

    /**
     * Scales the non-null share of node to 24 steps, truncating, then maps it to a code: 24
     * becomes 7, 23 becomes 6, 22 becomes 5, 4 through 21 become 4, and 0 through 3 pass through
     * unchanged. E.g. 18 non-null of 24 gives 18, reported as 4; 3 of 24 stays 3.
     */
    private int signalQuality(JsonNode node, int totalItems)  {
        int itemsNotNull = 0;
        for (JsonNode childNode : node) {
            if (!childNode.isNull()) {
                itemsNotNull++;
            }
        }
        // map the share of non-null values to signal quality indicators
        int quality=(int) (((double)itemsNotNull / totalItems) *24);
        if (quality >= 24) {
            quality = 7;
        } else if (quality >= 23) {
            quality = 6;
        } else if (quality >= 22) {
            quality = 5;
        } else if (quality >= 4) {
            quality = 4;
        }
        return quality;
    }

    @Override
    public String parse(List<PensoRecordsSummary> input) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
