/*
 * Adapts a list of PensoRecordsSummary rows to a Swing table. The add, remove and clear methods
 * change the list and fire a full data-changed event, and getValueAt reads most columns straight
 * from the row's getters. Two columns are computed from neighbouring rows. The weight gain
 * compares a row with the nearest earlier usable row, and the weight sum is a running total of
 * gains from the first usable row, where usable means enabled and not a test. Both therefore
 * depend on list order. Column titles come from the application's resource map, and every cell is
 * read-only.
 */
package net.alrevio.model;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import net.alrevio.PensoApp;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * model to represent penso records summary data
 */

public class PensoRecordsSummaryTableModel extends AbstractTableModel
{
    /**
     * Column indexes used by getColumnClass, getColumnName and getValueAt; each constant is the
     * model index of its column.
     */
    public final static int DATE_COLUMN = 0;
    public final static int MIN_TEMPERATURE_COLUMN = 1;
    public final static int MAX_TEMPERATURE_COLUMN = 2;
    public final static int BROODCHAMBER_TEMPERATURE_COLUMN = 3;
    public final static int PRECIPITATION_COLUMN = 4;
    public final static int VELOCITY_COLUMN = 5;
    public final static int MIN_HUMIDITY_COLUMN = 6;
    public final static int MAX_HUMIDITY_COLUMN = 7;
    public final static int WEIGHT_COLUMN = 8;
    public final static int WEIGHT_DIFF_COLUMN = 9;
    public final static int WEIGHT_SUM_COLUMN = 10;
    public final static int WEIGHT_CORRECTION_COLUMN = 11;
    public final static int REMARKS_COLUMN = 12;
    public final static int GSM_BATTERY_COLUMN = 13;
    public final static int GSM_BATTERY_LOAD_COLUMN = 14;
    public final static int SCALE_BATTERY_COLUMN = 15;
    public final static int WEATHER_BATTERY_COLUMN = 16;
    public final static int PHONENUMBER_COLUMN = 17;
    public final static int VARIANT_COLUMN = 18;
    /**
     * Index 19 lies past the 19 columns (0 to 18) that getColumnCount reports, so a JTable never
     * shows it; getValueAt with this index returns the whole row object to callers that ask for it
     * directly.
     */
    public final static int PENSO_RECORDS_SUMMARY_COLUMN = 19;

    /**
     * Rows in display order. The gain and sum columns read earlier entries of this list, so
     * reordering it changes their values. The add methods drop nulls, but getValueAt still checks
     * for them and returns null for every column of a null row.
     */
    private List<PensoRecordsSummary> pensoRecordsSummaryList = new ArrayList<PensoRecordsSummary>();

    /**
     * Count of columns reported to the table, covering DATE_COLUMN through VARIANT_COLUMN.
     */
    protected final int columnNum = 19;

    /**
     * A null argument is ignored and fires no event. Otherwise the row is appended at the end and
     * the whole table is told to reload, which also recomputes every gain and sum.
     */
    public void add(PensoRecordsSummary prs)
    {

        if (prs != null)
        {
            pensoRecordsSummaryList.add(prs);
            fireTableDataChanged();
        }
    }

    /**
     * prsList itself must not be null. Null elements are skipped, and one data-changed event is
     * fired after the loop even if nothing was appended.
     */
    public void add(List<PensoRecordsSummary> prsList)
    {
        for (PensoRecordsSummary prs : prsList)
        {
            if (prs != null)
                pensoRecordsSummaryList.add(prs);
        }
        fireTableDataChanged();
    }

    /**
     * For each entry, removes the first element equal to it by equals; entries not in the list are
     * ignored. A null list does nothing and fires nothing; otherwise exactly one event follows.
     */
    public void remove(List<PensoRecordsSummary> prsList)
    {
        if (prsList != null)
        {
            for (PensoRecordsSummary prs : prsList)
            {
                pensoRecordsSummaryList.remove(prs);
            }
            fireTableDataChanged();
        }
    }

    /**
     * Removes the first equal row; listeners are notified even when no row matched.
     */
    public void remove(PensoRecordsSummary prs)
    {

        if (prs != null)
        {
            pensoRecordsSummaryList.remove(prs);
            fireTableDataChanged();
        }
    }

    public void clear()
    {
        pensoRecordsSummaryList.clear();
        fireTableDataChanged();
    }

    /**
     * Bounds-checked lookup. Any index below 0, or at or past the row count, yields null instead
     * of throwing, unlike getRow.
     */
    public PensoRecordsSummary getPensoRecordsSummary(int index)
    {
        if (index >= 0 && index < pensoRecordsSummaryList.size())
            return pensoRecordsSummaryList.get(index);
        else
            return null;
    }

    /**
     * Returns the live backing list, not a copy. Changes made through it fire no table event, so
     * the caller must notify listeners itself.
     */
    public List<PensoRecordsSummary> getPensoRecordsSummaries()
    {
        return pensoRecordsSummaryList;
    }

    /**
     * Replaces the backing list by reference and fires no event, so the table shows the new rows
     * only after the caller fires a change. The list must not be null, since getRowCount and
     * getValueAt read it directly.
     */
    public void setPensoRecordsSummary(List<PensoRecordsSummary> pensoRecordsSummaryModels)
    {
        pensoRecordsSummaryList = pensoRecordsSummaryModels;
    }

    @Override
    public int getColumnCount()
    {
        return columnNum;
    }

    @Override
    public int getRowCount()
    {
        return pensoRecordsSummaryList.size();
    }

    /**
     * Unlike getPensoRecordsSummary, this has no bounds check, so an out-of-range row makes the
     * list throw IndexOutOfBoundsException.
     */
    public PensoRecordsSummary getRow(int row)
    {
        PensoRecordsSummary prs = pensoRecordsSummaryList.get(row);
        return prs;
    }

    /**
     * Declared column types let the JTable choose a default renderer per column. Index 19 and any
     * unknown index fall back to the superclass, which answers Object.
     */
    @Override
    public Class< ? > getColumnClass(int column)
    {
        switch (column)
        {
            case DATE_COLUMN:
                return Date.class;
            case MIN_TEMPERATURE_COLUMN:
                return BigDecimal.class;
            case MAX_TEMPERATURE_COLUMN:
                return BigDecimal.class;
            case BROODCHAMBER_TEMPERATURE_COLUMN:
                return BigDecimal.class;
            case PRECIPITATION_COLUMN:
                return BigDecimal.class;
            case VELOCITY_COLUMN:
                return Integer.class;
            case MIN_HUMIDITY_COLUMN:
                return Integer.class;
            case MAX_HUMIDITY_COLUMN:
                return Integer.class;
            case WEIGHT_COLUMN:
                return BigDecimal.class;
            case WEIGHT_DIFF_COLUMN:
                return BigDecimal.class;
            case WEIGHT_SUM_COLUMN:
                return BigDecimal.class;
            case WEIGHT_CORRECTION_COLUMN:
                return BigDecimal.class;
            case REMARKS_COLUMN:
                return String.class;
            case GSM_BATTERY_COLUMN:
                return BigDecimal.class;
            case GSM_BATTERY_LOAD_COLUMN:
                return BigDecimal.class;
            case SCALE_BATTERY_COLUMN:
                return BigDecimal.class;
            case WEATHER_BATTERY_COLUMN:
                return BigDecimal.class;
            case PHONENUMBER_COLUMN:
                return String.class;
            case VARIANT_COLUMN:
                return Integer.class;
            default:
                return super.getColumnClass(column);
        }
    }

    @Override
    public String getColumnName(int column)
    {
        // The resource map is looked up on every call, keyed by this class.
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        switch (column)
        {
            case DATE_COLUMN:
                return resourceMap.getString("column.date.title");

            case MIN_TEMPERATURE_COLUMN:
                return resourceMap.getString("column.temperature.min.title");

            case MAX_TEMPERATURE_COLUMN:
                return resourceMap.getString("column.temperature.max.title");

            case BROODCHAMBER_TEMPERATURE_COLUMN:
                return resourceMap.getString("column.broodchamber.title");

            case PRECIPITATION_COLUMN:
                return resourceMap.getString("column.precipitation.title");

            case VELOCITY_COLUMN:
                return resourceMap.getString("column.velocity.title");

            case MIN_HUMIDITY_COLUMN:
                return resourceMap.getString("column.humidity.min.title");

            case MAX_HUMIDITY_COLUMN:
                return resourceMap.getString("column.humidity.max.title");

            case WEIGHT_COLUMN:
                return resourceMap.getString("column.weight.title");

            case WEIGHT_DIFF_COLUMN:
                return resourceMap.getString("column.weight.gain.title");

            case WEIGHT_SUM_COLUMN:
                return resourceMap.getString("column.weight.sum.title");

            case WEIGHT_CORRECTION_COLUMN:
                return resourceMap.getString("column.weight.correction.title");

            case REMARKS_COLUMN:
                return resourceMap.getString("column.remarks.title");

            case GSM_BATTERY_COLUMN:
                return resourceMap.getString("column.gsm.battery.title");

            case GSM_BATTERY_LOAD_COLUMN:
                return resourceMap.getString("column.gsm.battery.load.title");

            case SCALE_BATTERY_COLUMN:
                return resourceMap.getString("column.scale.battery.title");

            case WEATHER_BATTERY_COLUMN:
                return resourceMap.getString("column.weather.battery.title");

            case PHONENUMBER_COLUMN:
                return resourceMap.getString("column.phonenumber.title");

            case VARIANT_COLUMN:
                return resourceMap.getString("column.variant.title");

            // The row-object column has no title.
            case PENSO_RECORDS_SUMMARY_COLUMN:
                return null;
        }

        return null;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        // The row index must be in range, because List.get throws otherwise. A null entry yields
        // null for every column.
        PensoRecordsSummary prs = pensoRecordsSummaryList.get(row);

        if (prs == null)
        {
            return null;
        } else
        {
            switch (column)
            {
                case DATE_COLUMN:
                    return prs.getDate();
                case MIN_TEMPERATURE_COLUMN:
                    return prs.getMinTemperature();
                case MAX_TEMPERATURE_COLUMN:
                    return prs.getMaxTemperature();
                case BROODCHAMBER_TEMPERATURE_COLUMN:
                    return prs.getBroodChamberTemperature();
                case PRECIPITATION_COLUMN:
                    return prs.getPrecipitation();

                case VELOCITY_COLUMN:
                    return prs.getMaxVelocity();
                case MIN_HUMIDITY_COLUMN:
                    return prs.getMinHumidity();
                case MAX_HUMIDITY_COLUMN:
                    return prs.getMaxHumidity();

                case WEIGHT_COLUMN:
                    return prs.getWeight();
                case WEIGHT_DIFF_COLUMN:
                    // A gain is shown only for a row past the first that has a weight and is
                    // enabled and not a test. Any other row shows an empty cell.
                    if (row > 0 && prs != null && prs.getWeight() != null && prs.isEnabled() && !prs.isTest())
                    {
                        PensoRecordsSummary prsPrev = null;
                        // Walks back from row-1 towards 0 and stops at the nearest row that has a
                        // weight and is enabled and not a test. If no row qualifies, the loop ends
                        // on row 0, which is why the same test is repeated below before its weight
                        // is used.
                        for (int i = 0; i < row; i++)
                        {

                            prsPrev = pensoRecordsSummaryList.get(row - 1 - i);
                            if (prsPrev != null && prsPrev.getWeight() != null && prsPrev.isEnabled() && !prsPrev.isTest())
                                break;
                        }
                        BigDecimal diff = null;
                        if (prsPrev != null && prsPrev.getWeight() != null && prsPrev.isEnabled() && !prsPrev.isTest())
                        {
                            // The gain is this weight minus the earlier weight, plus this row's
                            // correction only; the earlier row's correction is not applied.
                            // Example: 40.0 before and 41.5 now, with a correction of -0.5, gives
                            // 1.0.
                            diff = prs.getWeight().subtract(prsPrev.getWeight());
                            if (prs.getWeightCorr() != null)
                                diff = diff.add(prs.getWeightCorr());
                        }
                        return diff;
                    }
                    return null;
                case WEIGHT_SUM_COLUMN:
                    // A running sum is shown only for enabled non-test rows; other rows show an
                    // empty cell. A qualifying row at index 0 always shows 0.0, because the
                    // summing loop runs only when row > 0.
                    if (prs != null && prs.isEnabled() && !prs.isTest())
                    {

                        BigDecimal sum = new BigDecimal("0.0");
                        BigDecimal diff = new BigDecimal("0.0");

                        PensoRecordsSummary prsOld = null;
                        int startRow = 0;
                        // Finds the first enabled non-test row at or before this one. Since this
                        // row qualifies, the search always succeeds and startRow is at most row.
                        for (int i = 0; i <= row; i++)
                        {
                            if (pensoRecordsSummaryList.get(i) != null && pensoRecordsSummaryList.get(i).isEnabled()
                                && !pensoRecordsSummaryList.get(i).isTest())
                            {

                                prsOld = pensoRecordsSummaryList.get(i);
                                startRow = i;
                                break;
                            }
                        }

                        if (row > 0)
                        {
                            // Adds each qualifying row's change against the previous qualifying
                            // row. On the first pass prsNew is prsOld, so only that row's
                            // correction is added. Example: weights 40.0, 41.0 and 40.5, with a
                            // correction of 1.0 on the last row, give 0 + 1.0 + (-0.5 + 1.0) = 1.5
                            // at row 2.
                            for (int i = startRow; i <= row; i++)
                            {
                                PensoRecordsSummary prsNew = pensoRecordsSummaryList.get(i);

                                if (prsNew != null && prsNew.isEnabled() && !prsNew.isTest())
                                {

                                    if (prsNew.getWeight() != null && prsOld != null && prsOld.getWeight() != null)
                                    {
                                        diff = new BigDecimal("0.0");
                                        diff = diff.add(prsNew.getWeight());
                                        diff = diff.subtract(prsOld.getWeight());
                                        if (prsNew.getWeightCorr() != null)
                                        {
                                            diff = diff.add(prsNew.getWeightCorr());
                                        }
                                        sum = sum.add(diff);
                                    }
                                    // prsOld moves on even when prsNew has no weight, so the next
                                    // row's change is not added. The gain column, by contrast,
                                    // skips back over rows without a weight.
                                    prsOld = prsNew;

                                }
                            }
                        }
                        // Each call rescans from the start of the list, so the cost of a cell
                        // grows with its row index.
                        return sum;
                    }
                    return null;
                case WEIGHT_CORRECTION_COLUMN:
                    return prs.getWeightCorr();

                case REMARKS_COLUMN:
                {
                    // Test rows show the fixed text Test in place of their remarks.
                    if (prs.isTest())
                    {
                        return "Test";
                    } else
                    {
                        if (prs.getRemarks() != null && prs.getRemarks().size() > 0)
                        {
                            StringBuilder sb = new StringBuilder();
                            // Joins remark texts with a comma and a space, skipping null remarks
                            // and null texts. A comma is not doubled when the text so far already
                            // ends with one, so "dry," and "windy" give "dry, windy". If every
                            // text is null the result is an empty string, while an empty or null
                            // list gives null.
                            for (PensoRecordRemark remark : prs.getRemarks())
                            {
                                if (remark == null || remark.getText() == null)
                                    continue;

                                if (sb.length() > 0)
                                {
                                    if (sb.charAt(sb.length() - 1) != ',')
                                        sb.append(",");
                                    sb.append(" ");
                                }
                                sb.append(remark.getText());
                            }
                            return sb.toString();
                        } else
                            return null;
                    }
                }
                case GSM_BATTERY_COLUMN:
                    return prs.getGsmBattery();

                case GSM_BATTERY_LOAD_COLUMN:
                    return prs.getGsmBatteryLoad();

                case SCALE_BATTERY_COLUMN:
                    return prs.getScaleBattery();

                case WEATHER_BATTERY_COLUMN:
                    return prs.getWeatherBattery();

                case PHONENUMBER_COLUMN:
                    return prs.getPhoneNumber();

                case VARIANT_COLUMN:
                    return prs.getVariant();

                // Reachable only by direct calls, since getColumnCount stops before this index.
                case PENSO_RECORDS_SUMMARY_COLUMN:
                    return prs;

            }
        }
        return null;
    }

    /**
     * Every column is read-only, because both branches return false.
     */
    @Override
    public boolean isCellEditable(int row, int col)
    {
        switch (col)
        {
            case DATE_COLUMN:
                return false;
            default:
                return false;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("setValueAt: row={} col={}", row, col);
        logger.debug("setValueAt: value={}", value);

        // The row must exist, since List.get throws for an out-of-range index before any column is
        // examined.
        PensoRecordsSummary prs = pensoRecordsSummaryList.get(row);

        switch (col)
        {
            case DATE_COLUMN:
            {
                try
                {
                    NumberFormat formatter = NumberFormat.getInstance();
                    String valueStr = (String) value;

                    if (valueStr.length() > 0)
                    {

                    }
                } catch (Exception e)
                {
                    logger.error("could not parse input to double: {}", e);
                }
                break;
            }
        }

        // Listeners are told that this one row changed for any column index, including ones the
        // switch does not handle.
        fireTableRowsUpdated(row, row);
    }

}
