/*
 * Implements PensoFilter with a filter method that throws UnsupportedOperationException for every
 * input list, returning no result.
 */
package net.alrevio.filter;

import java.util.List;

import net.alrevio.model.PensoRecordsSummary;

public class PensoDuplicateFilter implements PensoFilter {

    /* (non-Javadoc)
     * @see net.alrevio.filter.PensoFilter#filter(java.util.List)
     */
    @Override
    public List<PensoRecordsSummary> filter(List<PensoRecordsSummary> list) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
