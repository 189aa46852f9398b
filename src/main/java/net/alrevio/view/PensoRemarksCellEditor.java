/*
 * Table cell editor for remark cells, made of an editable combo box of preset texts and a check
 * box that marks the remark as visible. When editing starts, getTableCellEditorComponent loads the
 * cell value into both controls and returns the shared panel. Choosing an item or confirming typed
 * text ends editing at once, and getCellEditorValue then builds a new PensoRecordRemark from the
 * combo text and the check box.
 */
package net.alrevio.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoRecordRemark;

import org.jdesktop.application.ResourceMap;
import org.jdesktop.swingx.JXComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves every edited cell and returns the same panel each time, so each call resets
 * both controls.
 */
public class PensoRemarksCellEditor extends AbstractCellEditor
                                    implements TableCellEditor, FocusListener, ActionListener {

    private JPanel panel;
    private JXComboBox comboBox;
    private JCheckBox checkBox;
    private JLabel label;
    private JTextField textField;

    public PensoRemarksCellEditor(){
        initComponents();
    }

    private void initComponents(){
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        checkBox = new JCheckBox();
        checkBox.setToolTipText(resourceMap.getString("checkBox.tooltip.text"));
        label = new JLabel();
        label.setIcon(resourceMap.getIcon("label.icon"));
        textField = new JTextField();
        textField.setBorder(new LineBorder(Color.BLACK, 1));
        // The preset texts are one resource string split at ";", so "A;B" gives the two items "A"
        // and "B".
        String defaultTexts = resourceMap.getString("comboBox.default.texts");
        comboBox = new JXComboBox(defaultTexts.split(";"));
        comboBox.setEditable(true);
        comboBox.addActionListener(this);
        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(comboBox, BorderLayout.CENTER);
        panel.add(checkBox,BorderLayout.EAST);
        // The check box takes no focus, so a click toggles it while the combo box keeps focus.
        checkBox.setFocusable(false);
        checkBox.addFocusListener(this);
        // The panel prefers 150 by 22 pixels.
        panel.setPreferredSize(new Dimension(150, 22));
        textField.setPreferredSize(new Dimension(128, 22));
    }

    /**
     * Returns a new remark on each call, or null when the text is null or empty. For example, "x"
     * with the box ticked gives a remark with text "x" that is visible, while "" gives null.
     */
    public Object getCellEditorValue() {
        // Items and typed text in the combo box are strings, so the cast holds.
        String text = (String)comboBox.getSelectedItem();
        if(text != null && text.length() > 0){
            PensoRecordRemark remark = new PensoRecordRemark();
            remark.setText(text);
            if(checkBox.isSelected()){
                remark.setVisible(true);
            }else{
                remark.setVisible(false);
            }
            return remark;
        }
        return null;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                  int row, int column) {

        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("object value: {}", value);

        // Any value that is not a remark, null included, leaves the combo empty and the box
        // unticked.
        if(value != null && value instanceof PensoRecordRemark){
            PensoRecordRemark remark = (PensoRecordRemark)value;
            if(remark.isVisible()){
                // remark is visible
                checkBox.setSelected(true);
                comboBox.setSelectedItem(remark.getText());
            }else{
                // remark is not visible
                comboBox.setSelectedItem(remark.getText());
                checkBox.setSelected(false);
            }
        }else{
            comboBox.setSelectedItem(null);
            checkBox.setSelected(false);
        }

        // focus the combo box once the editor component is shown
        SwingUtilities.invokeLater(new Runnable() {

            // Running later on the event thread lets the table add and show the returned panel
            // first, since a focus request on a component not yet shown does not succeed.
            public void run() {
                comboBox.requestFocusInWindow();
            }

      });

        return panel;
    }

    /**
     * Any focus that reaches the check box is passed on to the combo box, which holds the typed
     * text.
     */
    public void focusGained(FocusEvent e) {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("FocusGained Event: {}", e);
        comboBox.requestFocusInWindow();
    }

    public void focusLost(FocusEvent e) {
        // The check box takes no focus, so this does not fire.
        stopCellEditing();
    }

    public void actionPerformed(ActionEvent e) {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("actionPerformed Event: {}", e);
        // "comboBoxEdited" comes from confirming typed text. It commits at once.
        if(e.getActionCommand() != null && e.getActionCommand().equals("comboBoxEdited")){
            logger.debug("comboBoxEdited!");
            // Focus leaves the combo editor before editing stops, and only then is the value read.
            checkBox.requestFocusInWindow();
            stopCellEditing();
        }
        // Picking an item from the list commits it without waiting for Enter.
        if(e.getActionCommand() != null && e.getActionCommand().equals("comboBoxChanged")){
            logger.debug("comboBoxChanged!");
            stopCellEditing();
        }
    }
}
