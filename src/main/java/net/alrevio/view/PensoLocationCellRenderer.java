/*
 * Draws each table cell as a single JLabel showing the PensoLocation's name and a 22 by 22 pixel
 * icon. The icon is scaled from the location's own image, or from a default image in the resource
 * map when the location has none. The label takes the table's selection colors or its normal
 * colors.
 */
package net.alrevio.view;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoLocation;

import org.jdesktop.application.ResourceMap;

/**
 * Renders the Table showing the loaded PensoLocations by name and small
 * icons.
 * 
 */
public class PensoLocationCellRenderer extends DefaultTableCellRenderer {

    /**
     * One label serves every cell this renderer paints, so each call overwrites its colors. Its
     * icon and text change only when the value is a non-null PensoLocation.
     */
    private JLabel label;

    /** Creates a new instance of PensoLocationCellRenderer */
    public PensoLocationCellRenderer() {
        label = new JLabel();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        ResourceMap resourceMap =
                PensoApp.getInstance().getContext().getResourceMap(getClass());

        // Any exception from the cast or the image handling is ignored. A value that is not a
        // PensoLocation, or is null, leaves the label with the icon and text of the previously
        // drawn cell.
        try {
            PensoLocation pl = (PensoLocation) value;
    
            if(pl != null) {
                if (pl.getImage() != null) {
                    Image scaledImage = pl.getImage().getScaledInstance(22, 22, Image.SCALE_SMOOTH); 
                    ImageIcon image = new ImageIcon(scaledImage);
                    label.setIcon(image);
                } else {
                    ImageIcon defaultImage = resourceMap.getImageIcon("default.image");
                    Image scaledImage = defaultImage.getImage().getScaledInstance(22, 22, Image.SCALE_SMOOTH);
                    ImageIcon image = new ImageIcon(scaledImage);
                    label.setIcon(image);
                }
                label.setText(pl.getName());
            }

        } catch(Exception e) {
        }

        if (isSelected) {
            label.setBackground(table.getSelectionBackground());
            label.setForeground(table.getSelectionForeground());
        } else {
            label.setBackground(table.getBackground());
            label.setForeground(table.getForeground());
        }

        // Opaque must be set, or the background color chosen above would not be painted.
        label.setOpaque(true);
        return label;

    }
}
