package net.alrevio.filter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.alrevio.model.PensoRecordsSummary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter keeps the most recent record of each day. Test records are
 * always kept.
 */
public class PensoMostRecentFilter implements PensoFilter {

    /**
     * Day key in the default time zone. SimpleDateFormat is not thread-safe, so one instance must
     * not filter from several threads at once.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
    private final static Logger logger = LoggerFactory.getLogger(PensoMostRecentFilter.class);

    /* (non-Javadoc)
     * @see net.alrevio.filter.PensoFilter#filter(java.util.List)
     */
    @Override
    public List<PensoRecordsSummary> filter(List<PensoRecordsSummary> list) {
        List<PensoRecordsSummary> filtered = new ArrayList<PensoRecordsSummary>();
        List<String> daysDone = new ArrayList<String>();
        PensoRecordsSummary mostRecent = null;

        // Output keeps the order in which each day is first seen. The inner scan makes this
        // quadratic in the list size. A null date throws.
        for (PensoRecordsSummary prs : list) {

            // Test records will be added to the output list
            if (prs.isTest()) {
                filtered.add(prs);
            } // Process if this day is not already processed
            else if (!daysDone.contains(fmt.format(prs.getDate()))) {
                mostRecent = prs;

                // Find the most recent record and add it to the output list and daysDone list.
                for (PensoRecordsSummary prsCandidate : list) {
                    // Pick the most recent record of the same day; test records are kept above
                    if (!prsCandidate.isTest() && isSameDay(mostRecent.getDate(), prsCandidate.getDate())) {
                        // Strictly greater, so with equal times the earlier record in the list
                        // wins.
                        if (prsCandidate.getDate().compareTo(mostRecent.getDate()) > 0) {
                            mostRecent = prsCandidate;
                        }
                    }
                }

                filtered.add(mostRecent);
                // Later records of the same day are skipped through this key.
                daysDone.add(fmt.format(mostRecent.getDate()));
            } else {
                logger.debug("Skipping already processed day: {}", prs.getDate());
            }
        }

        return filtered;
    }

    public boolean isSameDay(Date date1, Date date2) {
        return fmt.format(date1).equals(fmt.format(date2));
    }
}
