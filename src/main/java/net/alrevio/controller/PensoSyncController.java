/*
 * Merges scale data fetched from a remote source into a stored PensoLocation and reports what
 * changed. The main sync fetches summaries over POP3 or HTTP, and the HTTP content type decides
 * whether the bytes are parsed as gzip XML or as plain-text SMS and JSON. It then filters by start
 * date, drops same-day duplicates, and either updates matching stored summaries or appends new
 * ones. Results build up in the modified flag and the new, updated and test lists, which callers
 * read through the getters. As primary owner it finally uploads a masked, date-limited copy for
 * guests.
 */
package net.alrevio.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.alrevio.PensoApp;
import net.alrevio.filter.PensoFilter;
import net.alrevio.filter.PensoMostRecentFilter;
import net.alrevio.io.PensoHTTPDao;
import net.alrevio.io.PensoPOP3Dao;
import net.alrevio.io.PensoXMLDao;
import net.alrevio.model.PensoGuestAccess;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecord;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.protocol.PensoJsonProtocol;
import net.alrevio.protocol.PensoProtocol;
import net.alrevio.protocol.PensoSMSProtocol;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance collects results across calls: nothing in the class clears the lists or resets
 * modified, so each getter and the main sync's return value reflect everything gathered since the
 * controller was created.
 */
public class PensoSyncController {
    /**
     * Non-test summaries appended as new data by the main sync; the same objects are also in the
     * stored location's list.
     */
    private List<PensoRecordsSummary> newPrsList = new ArrayList<PensoRecordsSummary>();
    /**
     * Stored summaries that were overwritten from fetched data; contains() checks keep each
     * summary in this list once per controller.
     */
    private List<PensoRecordsSummary> updatedPrsList = new ArrayList<PensoRecordsSummary>();
    /**
     * Newly appended summaries flagged as test data, kept apart from newPrsList.
     */
    private List<PensoRecordsSummary> testPrsList = new ArrayList<PensoRecordsSummary>();
    /**
     * Set to true by either sync method on any change to names, description, image, notes or
     * summaries; the main sync returns it.
     */
    private Boolean modified = false;
    /**
     * Set only when fetched XML notes differ from the stored ones; read through isNotesChanged.
     */
    private boolean notesChanged = false;

    public void syncHttp(PensoLocation pensoLocation) {


    }

    /**
     * Adds a single summary when no stored summary has an exactly equal date (Date equality, not
     * same day). It returns false for null arguments or an existing date, and an empty stored list
     * makes the summary new. Unlike the main sync, it does not record the summary in newPrsList.
     */
    public boolean sync(PensoLocation pensoLocation, PensoRecordsSummary prs) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        if(pensoLocation == null || prs == null) {
            return false;
        }
        else {
            boolean isNew = true;
            for(PensoRecordsSummary prsOld : pensoLocation.getPensoRecordsSummaryList()) {
                if(prsOld.getDate().equals(prs.getDate())) {
                    isNew = false;
                    break;
                }
                else {
                    isNew = true;
                }
            }
            // New entries are flagged, inserted and re-sorted so the list keeps the location's
            // order, and the location is marked dirty so it gets saved.
            if(isNew) {
                logger.debug("PRS Sync found new PensoRecordsSummary: {}", prs.getDate());
                prs.setNewData(true);
                pensoLocation.getPensoRecordsSummaryList().add(prs);
                pensoLocation.sort();
                this.modified = true;
                pensoLocation.setDirty(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches and merges data for one location. It is synchronized, so concurrent calls on one
     * controller cannot interleave updates to the shared lists and flag. Null or archived
     * locations return false without fetching. An empty download, unparsable XML, an unknown
     * content type or a null parsed list throws IOException before any summary is merged; name,
     * description, image and notes copied from XML stay applied.
     */
    public synchronized Boolean sync(PensoLocation pensoLocation) throws Exception {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap();
        List<PensoRecordsSummary> prsList = new ArrayList<PensoRecordsSummary>();
        if(pensoLocation == null) {
            logger.error("not synchronizing PensoLocation (null)");
            return false;
        }
        if(pensoLocation.isArchive()) {
            logger.debug("not synchronizing archived PensoLocation");
            return false;
        }
        logger.debug("synchronizing PensoLocation: [{}] {}", pensoLocation.getScaleId(), pensoLocation.getName());
        // POP3 takes precedence; HTTP is used only when POP3 is disabled.
        if(pensoLocation.isPop3Enabled()) {
            logger.debug("Sync via POP3");
            PensoPOP3Dao dao = new PensoPOP3Dao();
            logger.debug("initializing pop3");
            // The POP3 result skips content-type handling and goes straight to the null check and
            // merge below.
            prsList = dao.get(pensoLocation);
        }
        else {
            logger.debug("Sync via HTTP");
            PensoHTTPDao httpDao = new PensoHTTPDao();
            // Requests the XML form, but the response's content type decides below how the bytes
            // are parsed.
            byte[] result = httpDao.get(pensoLocation, PensoHTTPDao.Type.XML);
            logger.debug("result length: {}", result.length);
            // A zero-length body aborts the whole sync with an IOException instead of counting as
            // no new data.
            if(result.length == 0) {
                logger.error("error: result length is zero, aborting!");
                throw new IOException("Fetched result size is zero");
            }
            if(httpDao.getContentType().equalsIgnoreCase("application/x-gzip")) {
                PensoXMLDao xmlDao = new PensoXMLDao();
                // The gzip flag comes from the resource map key http.sync.gzip, which upload also
                // uses, so parsing and serializing share one setting.
                PensoLocation xmlPl = xmlDao.parse(result, resourceMap.getBoolean("http.sync.gzip"));
                if(xmlPl == null) {
                    logger.error("parsed PensoLocation from XML is null, aborting!");
                    throw new IOException("Could not parse XML to PensoLocation");
                }
                logger.debug("parsed XML PensoLocation: [{}] {}", xmlPl.getScaleId(), xmlPl.getName());
                // A null stored name always counts as changed. For example, with a stored null and
                // an XML null, the name is set to null again and modified still becomes true.
                if (pensoLocation.getName() == null || !pensoLocation.getName().equals(xmlPl.getName())) {
                    logger.debug("PensoLocation name has changed");
                    pensoLocation.setName(xmlPl.getName());
                    modified = true;
                }
                if (pensoLocation.getDescription() == null || !pensoLocation.getDescription().equals(xmlPl.getDescription())) {
                    logger.debug("PensoLocation description has changed");
                    pensoLocation.setDescription(xmlPl.getDescription());
                    modified = true;
                }
                // Arrays.equals compares byte contents and treats two null arrays as equal, so a
                // missing image on both sides is no change.
                if(!Arrays.equals(pensoLocation.getImageData(), xmlPl.getImageData())) {
                    logger.debug("PensoLocation image data has changed");
                    pensoLocation.setImageData(xmlPl.getImageData());
                    modified = true;
                }
                // Notes follow three cases. Stored null with XML present copies the notes and
                // flags them new. Stored present but different copies and flags them, even when
                // the XML notes are null. Otherwise newNotes is cleared, so a flag from an earlier
                // sync does not carry over.
                if(pensoLocation.getNotes() == null) {
                    if(xmlPl.getNotes() != null) {
                        logger.debug("PensoLocation notes have changed");
                        pensoLocation.setNotes(xmlPl.getNotes());
                        pensoLocation.setNewNotes(true);
                        this.setNotesChanged(true);
                        modified = true;
                    }
                    else {
                        pensoLocation.setNewNotes(false);
                    }
                }
                else if (!pensoLocation.getNotes().equals(xmlPl.getNotes())) {
                    logger.debug("PensoLocation notes have changed");
                    pensoLocation.setNotes(xmlPl.getNotes());
                    pensoLocation.setNewNotes(true);
                    this.setNotesChanged(true);
                    modified = true;
                }
                else {
                    pensoLocation.setNewNotes(false);
                }

                // The XML summaries become the merge input, and the guest SMS extras below are
                // appended to this same list.
                prsList = xmlPl.getPensoRecordsSummaryList();
                //if we are a guest, then also try fetching the data as SMS. This will allow us to fetch some additional data which was not yet included in the XML file.
                if(pensoLocation.isGuest()) {
                    logger.debug("Fetching additional SMS data as guest!");
                    try {
                        byte[] resultSMS = httpDao.get(pensoLocation, PensoHTTPDao.Type.SMS);
                        if (resultSMS.length > 0) {
                            if (httpDao.getContentType().equalsIgnoreCase("text/plain")) {
                                PensoProtocol pp = new PensoSMSProtocol();
                                List<PensoRecordsSummary> extraPrsList = pp.parse(new String(resultSMS));
                                if(extraPrsList != null && extraPrsList.size() > 0) {
                                    // Example: with guestStartAt on the first of a month, an SMS
                                    // summary dated the day before is skipped. One inside the
                                    // range whose exact date is absent from the XML list is
                                    // appended.
                                    for(PensoRecordsSummary prsSMS: extraPrsList) {
                                        //skip entries outside the date range allowed by the owner or already contained in the XML data
                                        if(xmlPl.getGuestStartAt() != null && prsSMS.getDate().compareTo(xmlPl.getGuestStartAt()) < 0) {
                                            logger.debug("Skipping date out of allowed range from owner: {}", prsSMS.getDate());
                                            continue;
                                        }
                                        if(xmlPl.getGuestEndAt() != null && prsSMS.getDate().compareTo(xmlPl.getGuestEndAt()) > 0) {
                                            logger.debug("Skipping date out of allowed range from owner: {}", prsSMS.getDate());
                                            continue;
                                        }
                                        boolean foundSMSRecord = false;
                                        for(PensoRecordsSummary prsXML : prsList) {
                                            // Matching here uses exact Date equality, so a
                                            // same-day SMS summary with a different time is still
                                            // appended. The later same-day duplicate pass then
                                            // keeps the entry that comes last in the list, which
                                            // is the appended SMS one.
                                            if(prsXML.getDate() != null && prsSMS.getDate() != null && prsXML.getDate().equals(prsSMS.getDate())) {
                                                foundSMSRecord = true;
                                                break;
                                            }
                                        }
                                        if(!foundSMSRecord) {
                                            logger.debug("Guest SMS download found extra record not included in XML: {}", prsSMS.getDate());
                                            prsList.add(prsSMS);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        //ignore this, as data from SMS form is only supplementary
                    }
                }
            }
            else if(httpDao.getContentType().equalsIgnoreCase("text/plain")) {
                // Plain-text data turns guest purging off on the location before parsing.
                pensoLocation.setPurgeGuests(false);
                String resultStr = new String(result);

                //let's try parsing result as protocol formats...
                logger.debug("treating result as plain text data");
                // The same text goes through both protocols: SMS results form the base list, and
                // JSON results, cut down by the most-recent filter, are appended when non-empty.
                PensoProtocol pp = new PensoSMSProtocol();
                prsList = pp.parse(resultStr);
                logger.debug("Trying to decode JSON...");
                pp = new PensoJsonProtocol();
                List<PensoRecordsSummary> jsonPrs = pp.parse(resultStr);
                PensoFilter mostRecentFilter = new PensoMostRecentFilter();
                jsonPrs = mostRecentFilter.filter(jsonPrs);
                if(jsonPrs != null && jsonPrs.size() > 0) {
                    prsList.addAll(jsonPrs);
                }
                logger.debug("decoded {} PensoRecordsSummary", prsList.size());
            }
            else {
                logger.error("Content-Type {} not implemented!", httpDao.getContentType());
                throw new IOException("Content-Type " + httpDao.getContentType() + " not implemented!");
            }
        }
        // Catches a null from the POP3 DAO, from the SMS parser, or from the XML location's
        // summary list.
        if(prsList == null) {
            logger.error("parsed List of PensoRecordsSummary is null, aborting!");
            throw new IOException("parsed List of PensoRecordsSummary is null");
        }

        // Two reusable calendars hold dates for comparison; each use starts with setTime, so no
        // earlier value leaks into a comparison.
        Calendar calOrig = Calendar.getInstance();
        Calendar calNew = Calendar.getInstance();

        logger.debug("Size of parsed List: {}", prsList.size());

        //performing a filter for startOn, if this feature is enabled:
        if(pensoLocation.getStartOn() != null) {
            ArrayList<PensoRecordsSummary> prsFiltered = new ArrayList<PensoRecordsSummary>();
            logger.debug("PensoLocation has startOn filter: {}", pensoLocation.getStartOn());
            for(int i = 0; i < prsList.size(); i++) {
                PensoRecordsSummary prs = prsList.get(i);
                if(prs.getDate() != null && prs.getDate().compareTo(pensoLocation.getStartOn()) >= 0) {
                    logger.debug("Found new data data from {}", prs.getDate());
                    prsFiltered.add(prs);
                }
                else {
                    logger.debug("Skipped old data from {}", prs.getDate());
                }
            }
            prsList = prsFiltered;
        }


        logger.debug("Size of parsed List after startOn filter: {}", prsList.size());

        //looking for duplicates in parsed data:
        ArrayList<PensoRecordsSummary> duplicates = new ArrayList<PensoRecordsSummary>();
        // Among non-test summaries on the same calendar day, the earlier one in list order is
        // removed, so only the last survives. Example: entries at 08:00 and 20:00 on one day. At
        // i=0 the loop finds a match at j=1 and removes index 0. i becomes -1, then 0, and the
        // 20:00 entry now at index 0 finds no later match and stays.
        for(int i = 0; i < prsList.size(); i++) {
            PensoRecordsSummary prs = prsList.get(i);
            if(prs.isTest()) {
                logger.debug("Skipping TEST data at index {} for {}", i, prs.getDate());
                continue; // TEST data is not compared by date here
            }
            // Truncating to midnight in the default time zone makes the comparison per calendar
            // day.
            calNew.setTime(prs.getDate());
            calNew.set(Calendar.HOUR_OF_DAY, 0);
            calNew.set(Calendar.MINUTE, 0);
            calNew.set(Calendar.SECOND, 0);
            calNew.set(Calendar.MILLISECOND, 0);
            for(int j = i + 1; j < prsList.size(); j++) {
                PensoRecordsSummary prsNext = prsList.get(j);
                if(prsNext.isTest()) {
                    continue;
                }
                calOrig.setTime(prsNext.getDate());
                calOrig.set(Calendar.HOUR_OF_DAY, 0);
                calOrig.set(Calendar.MINUTE, 0);
                calOrig.set(Calendar.SECOND, 0);
                calOrig.set(Calendar.MILLISECOND, 0);
                // Calendar.equals also compares calendar settings, but both instances come from
                // getInstance, so equal truncated times compare equal.
                if (calOrig.equals(calNew)) {
                    logger.debug("Found duplicate at index {} and {}", i, j);
                    logger.debug("Found duplicate dates: {} and {}", prs.getDate(), prsNext.getDate());
                    duplicates.add(prs);
                    prsList.remove(i);
                    //the next element has moved to index i, so check it as well
                    i--;
                    break;
                }
            }
        }
        logger.debug("Found {} duplicates in total.", duplicates.size());
        logger.debug("Size of parsed List: {}", prsList.size());

        // Each remaining summary is matched against the stored list: non-test dates by day, test
        // dates by exact time, and only when both sides have the same test flag. A test summary
        // and a real summary on the same day therefore never match.
        for(PensoRecordsSummary prs : prsList) {
            PensoRecordsSummary prsFound = null;
            logger.debug("searching for existing PensoRecordsSummary: {} with type: {}", prs.getDate(), prs.getType());
            calNew.setTime(prs.getDate());
            if(!prs.isTest()) {
                calNew.set(Calendar.HOUR_OF_DAY, 0);
                calNew.set(Calendar.MINUTE, 0);
                calNew.set(Calendar.SECOND, 0);
                calNew.set(Calendar.MILLISECOND, 0);
            }
            for (PensoRecordsSummary prsOrig : pensoLocation.getPensoRecordsSummaryList()) {
                calOrig.setTime(prsOrig.getDate());
                if(!prsOrig.isTest()) {
                    calOrig.set(Calendar.HOUR_OF_DAY, 0);
                    calOrig.set(Calendar.MINUTE, 0);
                    calOrig.set(Calendar.SECOND, 0);
                    calOrig.set(Calendar.MILLISECOND, 0);
                }
                if (calOrig.equals(calNew) && prsOrig.isTest() == prs.isTest()) {
                    prsFound = prsOrig;
                    logger.debug("found existing PensoRecordsSummary: {} with type: {}", prsFound.getDate(), prsFound.getType());
                    break;
                }
            }
            if(prsFound != null) {
                //if we are dealing with a guest access, we need to simply try looking for updated data and adjust our local, stored data, accordingly, without performing other tests:
                if(pensoLocation.isGuest()) {
                    // A stored summary equal by isEqual(prs, false) is left untouched and does not
                    // set modified.
                    if(prs.isTest() || prsFound.isEqual(prs, false)) {
                        continue; //we can safely skip TEST data here
                    }
                    else {
                        //update local data:
                        prsFound.setPensoRecords(prs.getPensoRecords());
                        prsFound.calculateSummary();
                        prsFound.setRawData(prs.getRawData());
                        prsFound.setFirmwareVersion(prs.getFirmwareVersion());
                        prsFound.setBoxStarts(prs.getBoxStarts());
                        prsFound.setGsmDeposit(prs.getGsmDeposit());
                        prsFound.setGsmId(prs.getGsmId());
                        prsFound.setGsmRssi(prs.getGsmRssi());
                        prsFound.setGsmRetries(prs.getGsmRetries());
                        prsFound.setGsmBattery(prs.getGsmBattery());
                        prsFound.setScaleId(prs.getScaleId());
                        prsFound.setScalePin(prs.getScalePin());
                        prsFound.setScaleRssi(prs.getScaleRssi());
                        prsFound.setScaleQuality(prs.getScaleQuality());
                        prsFound.setScaleBattery(prs.getScaleBattery());
                        prsFound.setWeatherRssi(prs.getWeatherRssi());
                        prsFound.setWeatherQuality(prs.getWeatherQuality());
                        prsFound.setMaxVelocity(prs.getMaxVelocity());
                        prsFound.setMinVelocity(prs.getMinVelocity());
                        prsFound.setType(prs.getType());
                        prsFound.setUpdatedData(true);
                        // contains() stops a summary from being listed twice when repeated syncs
                        // on this controller update it.
                        if(!updatedPrsList.contains(prsFound)) {
                            updatedPrsList.add(prsFound);
                        }
                        modified = true;
                        logger.debug("updated PensoRecordsSummary: {}", prs.getDate());
                        pensoLocation.sort();
                    }
                }
                else { //we are the data owner...

                    //perform a shallow equality test first:
                    boolean isShallowEqual = prsFound.isEqual(prs, true);
                    logger.debug("no guest => performing shallow test for equality: {} ", isShallowEqual);
                    logger.debug("isTest(): {}", prs.isTest());
                    boolean isDay = prsFound.getType() == PensoRecordsSummary.Type.DAY;
                    boolean isPart = prs.getType() == PensoRecordsSummary.Type.PART;

                    // Equal or test summaries are left as they are; any other match has its
                    // fetched records merged into the stored ones.
                    if (isShallowEqual || prs.isTest()) {
                        logger.debug("seems to be equal, test or part data.");
                    } else {
                        logger.debug("comparing PensoRecords for changes...");
                        // Records are matched by exact date. A match has its weight, temperature,
                        // humidity, velocity and precipitation overwritten, and an unmatched
                        // record is added. Stored records missing from the fetched data are kept.
                        for (PensoRecord pr : prs.getPensoRecords()) {
                            PensoRecord prFound = null;
                            for (PensoRecord prOrig : prsFound.getPensoRecords()) {
                                if (pr.getDate() != null && pr.getDate().equals(prOrig.getDate())) {
                                    prFound = prOrig;
                                    break;
                                }
                            }
                            if (prFound != null) {
                                prFound.setWeight(pr.getWeight());
                                prFound.setTemperature(pr.getTemperature());
                                prFound.setHumidity(pr.getHumidity());
                                prFound.setVelocity(pr.getVelocity());
                                prFound.setPrecipitation(pr.getPrecipitation());
                                logger.debug("updated PensoRecord: {}", prFound.getDate());
                            } else {
                                logger.debug("Could not find PensoRecord for updating: {}", pr.getDate());
                                prsFound.add(pr);
                                logger.debug("added as new PensoRecord: {}", pr.getDate());
                            }
                        }
                        // The summary is recalculated only after all records are merged. The
                        // stored date is then replaced with the fetched one, which may differ in
                        // time of day because matching was per day.
                        prsFound.calculateSummary();
                        prsFound.setVersion(prs.getVersion());
                        prsFound.setRawData(prs.getRawData());
                        prsFound.setFirmwareVersion(prs.getFirmwareVersion());
                        prsFound.setBoxStarts(prs.getBoxStarts());
                        prsFound.setGsmDeposit(prs.getGsmDeposit());
                        prsFound.setGsmId(prs.getGsmId());
                        prsFound.setGsmRssi(prs.getGsmRssi());
                        prsFound.setGsmRetries(prs.getGsmRetries());
                        prsFound.setGsmBattery(prs.getGsmBattery());
                        prsFound.setScaleId(prs.getScaleId());
                        prsFound.setScalePin(prs.getScalePin());
                        prsFound.setScaleRssi(prs.getScaleRssi());
                        prsFound.setScaleQuality(prs.getScaleQuality());
                        prsFound.setScaleBattery(prs.getScaleBattery());
                        prsFound.setWeatherRssi(prs.getWeatherRssi());
                        prsFound.setWeatherQuality(prs.getWeatherQuality());
                        prsFound.setWeatherBattery(prs.getWeatherBattery());
                        prsFound.setWeatherStatus(prs.getWeatherStatus());
                        prsFound.setType(prs.getType());
                        prsFound.setDate(prs.getDate());
                        prsFound.setUpdatedData(true);
                        if (!updatedPrsList.contains(prsFound)) {
                            updatedPrsList.add(prsFound);
                        }
                        // Besides setting modified, the owner path marks the location dirty.
                        pensoLocation.setDirty(true);
                        modified = true;
                        logger.debug("updated PensoRecordsSummary: {}", prs.getDate());
                        pensoLocation.sort();
                    }
                }
            }
            else {
                // With no stored match, the fetched object itself is appended, so it is the same
                // instance held in the stored list and in newPrsList or testPrsList.
                logger.debug("found new PensoRecordsSummary: {}", prs.getDate());
                pensoLocation.getPensoRecordsSummaryList().add(prs);
                pensoLocation.sort();
                modified = true;
                pensoLocation.setDirty(true);
                // Test summaries are not flagged as new data.
                if (prs.isTest()) {
                    testPrsList.add(prs);
                    logger.debug("new PensoRecordsSummary is TEST data!");
                } else {
                    prs.setNewData(true);
                    newPrsList.add(prs);
                }
            }
        }
        //as data owners, let's try uploading the latest data for guests
        // A failing guest-access fetch is only logged, like a failing upload: the data merged
        // above (and POP3 mails already deleted) must still reach the caller to be saved.
        if(!pensoLocation.isGuest()) {
            try {
                PensoGuestAccess pga = PensoGuestAccess.fetch(pensoLocation.getScaleId(), pensoLocation.getScalePin());
                pensoLocation.setGuestAccess(pga);
                // The fetched guest access is stored on the location even when no upload happens.
                // Upload needs the access to carry this application's uid and to have PRIMARY
                // status; any failure is only logged.
                if(pga != null && pga.getUid() != null && pga.getUid().equals(PensoApp.getApplication().getUid())) { //only trying to upload if we are the PRIMARY data owner!
                    if(pga.getStatus() == PensoGuestAccess.GuestAccessStatus.PRIMARY) {
                        upload(pensoLocation);
                    }
                    else {
                        logger.debug("PensoLocation guest access is not PRIMARY, not uploading guest data.");
                    }
                }
            }
            catch(Exception e) {
                logger.error("Error fetching guest access or uploading guest data: ", e);
            }
        }
        if(modified) {
            return true;
        }
        return false;
    }
    /**
     * Builds a masked copy of the location, trims it to the owner's guest date range, serializes
     * it as XML and posts it. Only the post sits inside the try, so its failures are logged here,
     * while an exception from cloning or serializing propagates to the caller.
     */
    public void upload(PensoLocation pensoLocation) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap();
        logger.debug("uploading PensoLocation: {}", pensoLocation.getName());
        pensoLocation.getGuestAccess();
        // Masking and trimming are applied to the clone, plUpload.
        PensoLocation plUpload = (PensoLocation)pensoLocation.clone();
        plUpload.mask();
        //ok, if we've got a limited date range, then we also need to remove the entries outside of this date range...
        if(pensoLocation.getGuestStartAt() != null || pensoLocation.getGuestEndAt() != null) {
            logger.debug("Limiting date for guests");
            List<PensoRecordsSummary> removeList = new ArrayList<PensoRecordsSummary>();
            for(PensoRecordsSummary prs : plUpload.getPensoRecordsSummaryList()) {
                if(pensoLocation.getGuestStartAt() != null && prs.getDate() != null && prs.getDate().compareTo(pensoLocation.getGuestStartAt()) < 0) {
                    removeList.add(prs);
                }
                if(pensoLocation.getGuestEndAt() != null && prs.getDate() != null && prs.getDate().compareTo(pensoLocation.getGuestEndAt()) > 0) {
                    removeList.add(prs);
                }
            }
            if(removeList.size() > 0) {
                logger.debug("Removing {} PensoRecordsSummary for guest upload", removeList.size());
                logger.debug("Size before removing: {}", plUpload.getPensoRecordsSummaryList().size());
                for(PensoRecordsSummary prs : removeList ) {
                    plUpload.getPensoRecordsSummaryList().remove(prs);
                }
                logger.debug("Size after removing: {}", plUpload.getPensoRecordsSummaryList().size());
            }

        }

        PensoXMLDao xmlDao = new PensoXMLDao();
        // Uses the same http.sync.gzip flag as the XML parsing in sync.
        byte[] xmlBytes = xmlDao.toByte(plUpload, resourceMap.getBoolean("http.sync.gzip"));
        PensoHTTPDao postDao = new PensoHTTPDao();
        try {
            postDao.post(pensoLocation, xmlBytes);
        }
        catch(Exception e) {
            logger.error("Error uploading PensoLocation via HTTP: ", e);
        }
    }

    /**
     * Never null, because the field starts as false and is only ever set to true.
     */
    public Boolean isModified() {
        return modified;
    }

    /**
     * Returns the live field, not a copy, so callers see entries added by later syncs.
     */
    public List<PensoRecordsSummary> getNew() {
        return newPrsList;
    }

    /**
     * Live list of test summaries added by syncs on this controller.
     */
    public List<PensoRecordsSummary> getTest() {
        return testPrsList;
    }

    /**
     * Live list of stored summaries updated by syncs on this controller.
     */
    public List<PensoRecordsSummary> getUpdated() {
        return updatedPrsList;
    }

    /**
     * True once any sync on this controller has taken changed notes from XML.
     */
    public boolean isNotesChanged() {
        return notesChanged;
    }

    public void setNotesChanged(boolean notesChanged) {
        this.notesChanged = notesChanged;
    }
}
