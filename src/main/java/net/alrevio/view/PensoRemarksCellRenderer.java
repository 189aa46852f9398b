/*
 * Draws remark cells as a text label, then glue, then a check box and an icon at the right edge. A
 * visible remark shows the chart icon and a hidden one shows none, while plain strings show only
 * their text. In a selected cell that is editable and not empty the check box replaces the icon,
 * matching what the editor will show; everywhere else the icon is shown and the box hidden.
 */
package net.alrevio.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoRecordRemark;

import org.jdesktop.application.ResourceMap;

/**
 * One panel is reused for every cell, so each branch must set text, icon and box again or values
 * from the cell drawn before would remain.
 */
public class PensoRemarksCellRenderer extends DefaultTableCellRenderer {

    private JPanel panel;
    private JCheckBox checkBox;
    private JLabel textLabel;
    private JLabel iconLabel;
    private Box horizontalBox;

    public PensoRemarksCellRenderer(){
        initComponents();
    }

    private void initComponents(){

        textLabel = new JLabel();
        iconLabel = new JLabel();
        checkBox = new JCheckBox();
        horizontalBox = Box.createHorizontalBox();
        panel = new JPanel(new BorderLayout(2, 0));

        horizontalBox.add(textLabel);
        // The glue pushes the check box and icon to the right edge.
        horizontalBox.add(Box.createGlue());
        horizontalBox.add(checkBox);
        horizontalBox.add(iconLabel);

        panel.add(horizontalBox, BorderLayout.CENTER);

        // Keeps the text 3 pixels from the left border.
        textLabel.setBorder(new EmptyBorder(0,3,0,0));

        // The label prefers 178 of the panel's 200 pixels, leaving room for the box or the 16
        // pixel icon.
        panel.setPreferredSize(new Dimension(200, 22));
        textLabel.setPreferredSize(new Dimension(178, 22));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // The resource map is fetched again for every cell drawn.
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        if(value != null){
            if (value instanceof PensoRecordRemark)
            {
                PensoRecordRemark remark = (PensoRecordRemark)value;
                if(remark.isVisible()){
                    iconLabel.setIcon(resourceMap.getIcon("label.chart.icon"));
                    textLabel.setText(remark.getText());
                    checkBox.setSelected(true);
                }else{
                    // remark is not visible
                    textLabel.setText(remark.getText());
                    iconLabel.setIcon(null);
                    checkBox.setSelected(false);
                }
            }else if (value instanceof String){
                String text = (String)value;
                textLabel.setText(text);
                iconLabel.setIcon(null);
                checkBox.setSelected(false);
            }else{
                textLabel.setText(null);
                iconLabel.setIcon(null);
                checkBox.setSelected(false);
            }
        }else{
            textLabel.setText(null);
            iconLabel.setIcon(null);
            checkBox.setSelected(false);
        }

        // For example, a selected, editable cell holding a visible remark shows a ticked box and
        // no icon, while the same cell in a read-only column shows the chart icon.
        if (isSelected) {
            if(table.isCellEditable(row,column) && value != null){
                checkBox.setVisible(true);
                iconLabel.setVisible(false);
            }else{
                checkBox.setVisible(false);
                iconLabel.setVisible(true);
            }
            // The panel carries the row colour, because the labels on it are transparent.
            panel.setBackground(table.getSelectionBackground());
            textLabel.setForeground(table.getSelectionForeground());
        } else {
            iconLabel.setVisible(true);
            checkBox.setVisible(false);
            panel.setBackground(table.getBackground());
            textLabel.setForeground(table.getForeground());
        }

        return panel;
    }
}
