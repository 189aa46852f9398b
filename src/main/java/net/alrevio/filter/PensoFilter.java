package net.alrevio.filter;

import java.util.List;

import net.alrevio.model.PensoRecordsSummary;

/**
 * A filter works on a input list with PensoRecordsSummary objects and returns
 * an output list with filtered PensoRecordsSummary objects.
 */
public interface PensoFilter {

    /**
     * Take a PensoRecordsSummary list as input and filter the list
     * 
     * @param list a list of PensoRecordsSummary objects
     * @return the filtered list of PensoRecordsSummary objects
     */
    public List<PensoRecordsSummary> filter(List<PensoRecordsSummary> list);

}
