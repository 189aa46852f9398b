/*
 * Backs a Swing table of individual PensoRecord readings, where each row is a record object held
 * in a list in display order. Reads come from record getters, and the weight gain is computed
 * against the nearest earlier record that has a weight, with the corrections of both records
 * applied. Edits through setValueAt normalise the entered text (whitespace, plus signs, decimal
 * comma), write the result into the record object in place and fire an update for that row. A
 * parse failure is logged and leaves the field unchanged. The editable flag opens every column to
 * editing; otherwise only the correction and remarks columns are editable.
 */
package net.alrevio.model;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import net.alrevio.PensoApp;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * model to represent penso records data
 */

public class PensoRecordsTableModel extends AbstractTableModel
{
    /**
     * Column indexes shared by the column name, class, value, editability and edit methods.
     */
    public final static int DATE_COLUMN = 0;
    public final static int TEMPERATURE_COLUMN = 1;
    public final static int BROOD_CHAMBER_COLUMN = 2;
    public final static int PRECIPITATION_COLUMN = 3;
    public final static int HUMIDITY_COLUMN = 4;
    public final static int WEIGHT_COLUMN = 5;
    public final static int WEIGHT_DIFF_COLUMN = 6;
    public final static int WEIGHT_CORRECTION_COLUMN = 7;
    public final static int REMARKS_COLUMN = 8;

    private PensoLocation pensoLocation;
    private PensoRecordsSummary pensoRecordsSummary;

    /**
     * Records in display order. The gain column compares each record with earlier entries, so the
     * order matters.
     */
    private List<PensoRecord> pensoRecords = new ArrayList<PensoRecord>();

    /**
     * Count of columns, covering DATE_COLUMN through REMARKS_COLUMN.
     */
    protected int columnNum = 9;
    /**
     * When true, isCellEditable opens every column; when false, only the correction and remarks
     * columns can be edited.
     */
    private boolean editable = false;

    DecimalFormat df1 = new DecimalFormat("0.0");
    DecimalFormat df2 = new DecimalFormat("0.00");

    public PensoLocation getPensoLocation()
    {
        return pensoLocation;
    }

    public void setPensoLocation(PensoLocation pensoLocation)
    {
        this.pensoLocation = pensoLocation;
    }

    public PensoRecordsSummary getPensoRecordsSummary()
    {
        return pensoRecordsSummary;
    }

    public void setPensoRecordsSummary(PensoRecordsSummary pensoRecordsSummary)
    {
        this.pensoRecordsSummary = pensoRecordsSummary;
    }

    public List<PensoRecord> getPensoRecords()
    {
        return pensoRecords;
    }

    public void setPensoRecords(List<PensoRecord> pensoRecord)
    {
        this.pensoRecords = pensoRecord;
    }

    /**
     * Appends without a null check, then tells the table to reload all rows.
     */
    public void add(PensoRecord pr)
    {
        pensoRecords.add(pr);
        fireTableDataChanged();
    }

    /**
     * A null list is ignored and fires nothing. Otherwise its elements are appended without
     * filtering, and one data-changed event follows.
     */
    public void add(List<PensoRecord> prList)
    {
        if (prList != null)
        {
            for (PensoRecord pr : prList)
            {
                pensoRecords.add(pr);
            }
            fireTableDataChanged();
        }
    }

    /**
     * For each entry, removes the first equal record. A null list is ignored; otherwise one
     * data-changed event follows even if nothing matched.
     */
    public void remove(List<PensoRecord> prList)
    {
        if (prList != null)
        {
            for (PensoRecord pr : prList)
            {
                pensoRecords.remove(pr);
            }
            fireTableDataChanged();
        }
    }

    public void remove(PensoRecord pr)
    {
        if (pr != null)
        {
            pensoRecords.remove(pr);
            fireTableDataChanged();
        }
    }

    @Override
    public int getColumnCount()
    {
        return columnNum;
    }

    @Override
    public int getRowCount()
    {
        return pensoRecords.size();
    }

    /**
     * Out-of-range indexes yield null instead of throwing.
     */
    public PensoRecord getRow(int row)
    {
        if (row >= 0 && row < pensoRecords.size())
            return pensoRecords.get(row);
        else
            return null;
    }

    /**
     * Finds the index by equals, or returns -1 when the record is not in the list.
     */
    public int getRow(PensoRecord pr)
    {
        return pensoRecords.indexOf(pr);
    }

    @Override
    public String getColumnName(int column)
    {
        // Titles are read on each call from the resource map keyed by this class, and an index
        // outside 0 to 8 gets no title.
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        switch (column)
        {
            case DATE_COLUMN:
                return resourceMap.getString("column.date.title");
            case TEMPERATURE_COLUMN:
                return resourceMap.getString("column.temperature.title");
            case BROOD_CHAMBER_COLUMN:
                return resourceMap.getString("column.broodchamber.title");
            case PRECIPITATION_COLUMN:
                return resourceMap.getString("column.precipitation.title");
            case HUMIDITY_COLUMN:
                return resourceMap.getString("column.humidity.title");
            case WEIGHT_COLUMN:
                return resourceMap.getString("column.weight.title");
            case WEIGHT_DIFF_COLUMN:
                return resourceMap.getString("column.weight.gain.title");
            case WEIGHT_CORRECTION_COLUMN:
                return resourceMap.getString("column.weight.correction.title");
            case REMARKS_COLUMN:
                return resourceMap.getString("column.remarks.title");
        }
        return null;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        // Reads the record directly, so the row index must be in range.
        PensoRecord pr = pensoRecords.get(row);
        switch (column)
        {
            case DATE_COLUMN:
                return pr.getDate();
            case TEMPERATURE_COLUMN:
                return pr.getTemperature();
            case BROOD_CHAMBER_COLUMN:
                return pr.getBroodChamberTemperature();
            case PRECIPITATION_COLUMN:
                return pr.getPrecipitation();
            case HUMIDITY_COLUMN:
                return pr.getHumidity();
            case WEIGHT_COLUMN:
                return pr.getWeight();
            case WEIGHT_DIFF_COLUMN:
                // A gain is shown only for a record past the first that has a weight; other rows
                // show an empty cell.
                if (row > 0 && pr.getWeight() != null)
                {
                    PensoRecord prPrev = null;
                    // Searches back from row-1 for the nearest record with a weight. If none has
                    // one, the loop ends on row 0 and the check below rejects it, giving an empty
                    // cell.
                    for (int i = 0; i < row; i++)
                    {
                        prPrev = pensoRecords.get(row - 1 - i);
                        if (prPrev != null && prPrev.getWeight() != null)
                            break;
                    }
                    BigDecimal diff = null;
                    if (prPrev != null && prPrev.getWeight() != null)
                    {
                        // Both corrections apply: this weight plus its correction, minus the
                        // earlier weight plus its correction. Example: 40.0 with 0.5 before and
                        // 41.0 with -0.2 now gives 41.0 - 40.5 - 0.2 = 0.3.
                        diff = pr.getWeight();
                        BigDecimal prevWeight = prPrev.getWeight();
                        if (prPrev.getWeightCorrection() != null)
                            prevWeight = prevWeight.add(prPrev.getWeightCorrection());
                        diff = diff.subtract(prevWeight);
                        if (pr.getWeightCorrection() != null)
                            diff = diff.add(pr.getWeightCorrection());
                    }
                    return diff;
                }
                return null;
            case WEIGHT_CORRECTION_COLUMN:
                // A zero correction of any scale, such as 0.00, is shown as an empty cell, because
                // compareTo ignores scale where equals would not.
                if (pr.getWeightCorrection() != null && pr.getWeightCorrection().compareTo(BigDecimal.ZERO) != 0)
                    return pr.getWeightCorrection();
                return null;
            case REMARKS_COLUMN:
                // Returns the remark object itself rather than its text, matching the declared
                // column class, and only when the remark has text.
                if (pr.getRemark() != null && pr.getRemark().getText() != null)
                    return pr.getRemark();
                else
                    return null;
        }

        return null;
    }

    @Override
    public Class< ? > getColumnClass(int column)
    {
        switch (column)
        {
            case DATE_COLUMN:
                return Date.class;
            case TEMPERATURE_COLUMN:
                return BigDecimal.class;
            case BROOD_CHAMBER_COLUMN:
                return BigDecimal.class;
            case PRECIPITATION_COLUMN:
                return Integer.class;
            case HUMIDITY_COLUMN:
                return Integer.class;
            case WEIGHT_COLUMN:
                return BigDecimal.class;
            case WEIGHT_DIFF_COLUMN:
                return BigDecimal.class;
            case WEIGHT_CORRECTION_COLUMN:
                return BigDecimal.class;
            case REMARKS_COLUMN:
                return PensoRecordRemark.class;
        }
        // Unknown indexes get the superclass's answer, Object.
        return super.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        // The editable flag overrides the per-column rules below.
        if (editable)
            return true;
        switch (col)
        {
            case DATE_COLUMN:
                return false;
            case WEIGHT_CORRECTION_COLUMN:
                return true;
            case REMARKS_COLUMN:
                return true;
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
        if (value != null)
            logger.debug("setValueAt: class={}", value.getClass());

        PensoRecord pr = pensoRecords.get(row);

        switch (col)
        {
            case DATE_COLUMN:
            {
                SimpleDateFormat formatter = new SimpleDateFormat();

                try
                {
                    // Non-Date values are parsed with the default locale's short date-time format.
                    // A parse failure, or a null value, is caught and logged and leaves the date
                    // unchanged.
                    DateFormat dfd = DateFormat.getInstance();
                    if (value instanceof Date)
                    {
                        // The date picker hands the picked day at midnight; the record keeps its
                        // time of day.
                        Calendar day = Calendar.getInstance();
                        day.setTime((Date) value);
                        Calendar date = Calendar.getInstance();
                        date.setTime(pr.getDate());
                        date.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
                        pr.setDate(date.getTime());
                    } else
                    {
                        pr.setDate(dfd.parse(value.toString()));
                    }
                } catch (Exception e)
                {
                    logger.error("setValueAt: could not parse date!");
                }
                break;
            }
            case TEMPERATURE_COLUMN:
            {
                try
                {
                    // JTable's number editor hands a number, so any value is taken as its text.
                    // null becomes "null", which fails to parse and leaves the temperature unchanged.
                    String valueStr = String.valueOf(value);

                    // An empty entry clears the temperature.
                    if (valueStr.length() > 0)
                    {
                        // Strips whitespace and plus signs and turns a decimal comma into a point,
                        // so " +12,5" becomes 12.5.
                        valueStr = valueStr.replaceAll("\\s", "");
                        valueStr = valueStr.replaceAll("\\+", "");
                        valueStr = valueStr.replaceAll(",", ".");
                        BigDecimal bd = new BigDecimal(valueStr);
                        logger.debug("parsed input to : {}", bd);
                        pr.setTemperature(bd);
                    } else
                    {
                        pr.setTemperature(null);
                    }
                } catch (Exception e)
                {
                    logger.error("could not parse input: {}", e);
                }

                break;
            }
            case PRECIPITATION_COLUMN:
            {
                try
                {
                    // Same normalisation as the temperature column, but only text is taken. The
                    // column is declared Integer, so JTable's number editor hands a whole number
                    // (0 for 0.5 mm); it throws ClassCastException here, which is caught and
                    // leaves the precipitation unchanged.
                    String valueStr = (String) value;
                    if (valueStr.length() > 0)
                    {
                        valueStr = valueStr.replaceAll("\\s", "");
                        valueStr = valueStr.replaceAll("\\+", "");
                        valueStr = valueStr.replaceAll(",", ".");
                        BigDecimal bd = new BigDecimal(valueStr);
                        logger.debug("parsed input to: {}", bd);
                        pr.setPrecipitation(bd);
                    } else
                    {
                        pr.setPrecipitation(null);
                    }
                } catch (Exception e)
                {
                    logger.error("could not parse input to double: {}", e);
                }
                break;
            }
            case HUMIDITY_COLUMN:
            {
                try
                {
                    // Takes the value's text, and an empty string clears the humidity.
                    String valueStr = String.valueOf(value);
                    if (valueStr.length() > 0)
                    {
                        valueStr = valueStr.replaceAll("\\s", "");
                        valueStr = valueStr.replaceAll("\\+", "");
                        valueStr = valueStr.replaceAll("\\.", ",");
                        // Only text that is a plain integer parses. Anything else throws, is
                        // caught and logged, and leaves the humidity unchanged.
                        Integer humidity = Integer.parseInt(valueStr);
                        pr.setHumidity(humidity);
                    } else
                    {
                        pr.setHumidity(null);
                    }
                } catch (Exception e)
                {
                    logger.error("could not parse input to integer: {}", e);
                }
                break;
            }
            case WEIGHT_COLUMN:
            {
                try
                {
                    // Uses the same normalisation as the temperature column: "41,25" becomes
                    // 41.25, an empty entry clears the weight, and text that still does not parse
                    // leaves it unchanged. The new weight also feeds the gain shown for this
                    // record and for later ones.
                    String valueStr = String.valueOf(value);
                    if (valueStr.length() > 0)
                    {
                        valueStr = valueStr.replaceAll("\\s", "");
                        valueStr = valueStr.replaceAll("\\+", "");
                        valueStr = valueStr.replaceAll(",", ".");
                        BigDecimal bd = new BigDecimal(valueStr);
                        logger.debug("parsed input to: {}", bd);
                        pr.setWeight(bd);
                    } else
                    {
                        pr.setWeight(null);
                    }
                } catch (Exception e)
                {
                    logger.error("could not parse input: {}", e);
                }
                break;
            }
            case WEIGHT_CORRECTION_COLUMN:
            {
                // A null value clears the correction, and so does an empty entry below.
                if (value == null)
                {
                    pr.setWeightCorrection(null);
                } else
                {
                    try
                    {
                        String valueStr = String.valueOf(value);

                        if (valueStr != null && valueStr.length() > 0)
                        {
                            valueStr = valueStr.replaceAll("\\s", "");
                            valueStr = valueStr.replaceAll("\\+", "");
                            // Example: "- 0,5" becomes "-0.5" once the space is removed and the
                            // comma replaced.
                            valueStr = valueStr.replaceAll(",", ".");

                            BigDecimal bd = new BigDecimal(valueStr);
                            logger.debug("parsed input to: {}", bd);
                            pr.setWeightCorrection(bd);
                        } else
                        {
                            pr.setWeightCorrection(null);
                        }

                    } catch (Exception e)
                    {
                        logger.error("could not parse input!", e);
                    }
                }

                break;
            }

            case REMARKS_COLUMN:
            {

                if (value != null)
                {
                    PensoRecordRemark prr;
                    // Text becomes a new remark object that replaces the record's existing one
                    // rather than editing it. An empty string still produces a remark, which
                    // getValueAt shows because its text is not null.
                    if (value instanceof String)
                    {
                        prr = new PensoRecordRemark();
                        prr.setText((String) value);

                        pr.setRemark(prr);
                    } else if (value instanceof PensoRecordRemark)
                    {
                        // A remark object is stored as it is. Any other type, or null, clears the
                        // remark.
                        pr.setRemark((PensoRecordRemark) value);
                    } else
                    {
                        pr.setRemark(null);
                    }
                } else
                {
                    pr.setRemark(null);
                }
                break;
            }
        }

        // Fired after every column branch, including a failed parse, and only for this one row.
        fireTableRowsUpdated(row, row);
    }

    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Changing the flag fires no event. A JTable asks isCellEditable when an edit starts, so the
     * new setting applies from the next edit attempt.
     */
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

}
