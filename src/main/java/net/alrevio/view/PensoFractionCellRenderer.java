/*
 * Shows numbers in table cells with a fixed count of fraction digits, formatted for the default
 * locale, and gives every cell the configured horizontal alignment, whether or not it holds a
 * number.
 */
package net.alrevio.view;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class PensoFractionCellRenderer extends DefaultTableCellRenderer
{
    public static final int DEFAULT_INTEGER_DIGITS = 1;
    public static final int DEFAULT_FRACTION_DIGITS = 1;
    public static final int DEFAULT_ALIGN = SwingConstants.RIGHT;

    private int integerDigits = DEFAULT_INTEGER_DIGITS;
    private int fractionDigits = DEFAULT_FRACTION_DIGITS;
    private int align = DEFAULT_ALIGN;
    
    private NumberFormat formatter = NumberFormat.getInstance();

    public PensoFractionCellRenderer(int fractionDigits)
    {
        super();
        this.fractionDigits = fractionDigits;   
    }

    public PensoFractionCellRenderer(int fractionDigits, int align)
    {
        super();
        this.fractionDigits = fractionDigits;
        this.align = align;
    }

    @Override
    protected void setValue(Object value)
    {
        if (value != null && value instanceof Number)
        {
            // Setting both the minimum and the maximum keeps trailing zeros. With 2 digits, 1.5
            // renders as "1.50" and 1.567 as "1.57".
            formatter.setMaximumFractionDigits(fractionDigits);
            formatter.setMinimumFractionDigits(fractionDigits);
            setText(formatter.format((Number)value));
        }
        else
            super.setValue(value);
        // Runs after both branches, so cells holding text or null are aligned the same way as
        // numbers.
        setHorizontalAlignment(align);
    }
}
