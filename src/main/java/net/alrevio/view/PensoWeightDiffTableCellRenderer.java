/*
 * Renders numeric table cells as a translucent bar behind a one-decimal label, scaled against the
 * extreme BigDecimal values of the same column. On every call it rescans the whole column for its
 * minimum and maximum, then builds a new panel holding a BarLabel. Negative values get a red bar
 * sized by value/min and positive ones a green bar sized by value/max. The cell that equals the
 * extreme gets a bold font. Non-BigDecimal or null cells get no text.
 */
package net.alrevio.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class PensoWeightDiffTableCellRenderer extends DefaultTableCellRenderer {

    private JPanel panel;
    private BarLabel barLabel;
    private BigDecimal minValue;
    private BigDecimal maxValue;

    /**
     * The bar is painted before super.paintComponent, so the label text draws over it. The label
     * stays non-opaque, so the bar is not painted over.
     */
    private class BarLabel extends JLabel {

        private Color barColor = Color.WHITE;
        private int barWidth = 0;

        public void setBarWidth(int w) {
            barWidth = w;
        }

        public void setBarColor(Color c) {
            barColor = c;
        }

        @Override
        public void paintComponent(Graphics g) {
            g.setColor(barColor);
            g.fillRect(0, 0, barWidth, this.getHeight());
            super.paintComponent(g);
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

        // For example, 1.5 shows as "1.5" and 3 as "3.0", with the locale's decimal separator.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);

        // first, determine min and max value
        int numRows = table.getRowCount();
        // Reset before each scan, so extremes from a previous call or from the setters do not
        // carry over.
        minValue = null;
        maxValue = null;
        for (int i = 0; i < numRows; i++) {
            BigDecimal bd = null;
            Object o = table.getValueAt(i, column);
            // Cells holding anything but BigDecimal are left out of the range.
            if (o instanceof BigDecimal) {
                bd = (BigDecimal) o;
            }
            if (bd != null) {
                try {
                    if ((minValue == null) || (bd.compareTo(minValue) < 0)) {
                        minValue = bd;
                    }
                    if ((maxValue == null) || (bd.compareTo(maxValue) > 0)) {
                        maxValue = bd;
                    }
                } catch (Exception e) {
                }
            }
        }

        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        barLabel = new BarLabel();
        panel.add(barLabel);
        if (isSelected) {
            panel.setBackground(table.getSelectionBackground());
            barLabel.setForeground(table.getSelectionForeground());
        } else {
            panel.setBackground(table.getBackground());
            barLabel.setForeground(table.getForeground());
        }
        TableColumn tcol = table.getColumnModel().getColumn(column);
        // Zero matches neither branch: the bar width stays 0 and the text shows as "0.0".
        if ((value != null) && (value instanceof BigDecimal)) {
            try {
                BigDecimal bd = (BigDecimal) value;
                if (bd.compareTo(BigDecimal.ZERO) < 0) {
                    barLabel.setBarColor(new Color(255, 0, 0, 50));
                    if (minValue != null) {
                        // With a column width of 100, min -4 and value -2: 100 * |-2 / -4| = 50
                        // px. The value -4 gets the full 100 px and bold.
                        int w = (int) (tcol.getWidth() * Math.abs(bd.doubleValue() / minValue.doubleValue()));
                        barLabel.setBarWidth(w);
                        if (bd.compareTo(minValue) == 0) {
                            barLabel.setFont(new Font("sansserif", Font.BOLD, 13));
                        }
                    }
                } else if (bd.compareTo(BigDecimal.ZERO) > 0) {
                    barLabel.setBarColor(new Color(0, 255, 0, 50));
                    if (maxValue != null) {
                        // With a column width of 120, max 6 and value 1.5: 120 * (1.5 / 6) = 30
                        // px.
                        int w = (int) (tcol.getWidth() * (bd.doubleValue() / maxValue.doubleValue()));
                        barLabel.setBarWidth(w);
                        if (bd.compareTo(maxValue) == 0) {
                            barLabel.setFont(new Font("sansserif", Font.BOLD, 13));
                        }
                    }
                }
                barLabel.setText(nf.format(bd));
            } catch (Exception e) {
                barLabel.setText(null);
            }
        } else {
            barLabel.setText(null);
        }
        return panel;
    }

    public BigDecimal getMinValue() {
        return minValue;
    }

    public void setMinValue(BigDecimal minValue) {
        this.minValue = minValue;
    }

    public BigDecimal getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(BigDecimal maxValue) {
        this.maxValue = maxValue;
    }
}
