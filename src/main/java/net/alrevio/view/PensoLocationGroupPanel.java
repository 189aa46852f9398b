/*
 * Shows a titled group of PensoLocationPanels, placed left to right, wrapped into rows and kept in
 * sorted order. addPensoLocationPanel finds the insert position with getSortedIndex and makes the
 * group visible. The two remove methods take panels out and hide the group once it is empty, so
 * the group is visible only while it holds panels. getPanelWithScrollPane wraps the group for
 * vertical scrolling.
 */
package net.alrevio.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.GroupLayout;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.jdesktop.swingx.WrapLayout;
import net.alrevio.experimental.PensoFlowPanel;
import net.alrevio.hardware.PensoInterface;
import net.alrevio.model.PensoLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays PensoLocationPanels in groups.
 * 
 */
public class PensoLocationGroupPanel extends javax.swing.JPanel {

    private PensoFlowPanel flowPanel;

    /** Creates new form PensoLocationGroupPanel */
    public PensoLocationGroupPanel() {
        initComponents();
        initExtraComponents();
    }

    /** This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        titleLabel = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        contentPanel = new javax.swing.JPanel();

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(PensoLocationGroupPanel.class);
        setBackground(resourceMap.getColor("Form.background")); // NOI18N
        setBorder(javax.swing.BorderFactory.createLineBorder(resourceMap.getColor("Form.border.lineColor"), 15)); // NOI18N
        setName("Form"); // NOI18N

        titleLabel.setFont(resourceMap.getFont("titleLabel.font")); // NOI18N
        titleLabel.setText(resourceMap.getString("titleLabel.text")); // NOI18N
        titleLabel.setName("titleLabel"); // NOI18N

        jSeparator1.setName("jSeparator1"); // NOI18N

        contentPanel.setBackground(resourceMap.getColor("contentPanel.background")); // NOI18N
        contentPanel.setName("contentPanel"); // NOI18N

        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 370, Short.MAX_VALUE)
        );
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 219, Short.MAX_VALUE)
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(titleLabel, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
            .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(titleLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>

    public final void initExtraComponents() {
        // Replaces the GroupLayout set up by initComponents. Panels sit left-aligned with 25-pixel
        // horizontal and 15-pixel vertical gaps and wrap to a new row when the width runs out.
        contentPanel.setLayout(new WrapLayout(FlowLayout.LEFT, 25, 15));
        // The group starts hidden, and the first addPensoLocationPanel shows it.
        setVisible(false);
    }

    public JScrollPane getPanelWithScrollPane() {
        // Each call builds a new scroll pane with this panel as its view, and it scrolls only
        // vertically.
        JScrollPane scrollPane = new JScrollPane(this,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Sets 16 pixels per arrow or wheel step, instead of the scroll bar's default of 1 pixel.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        return scrollPane;
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public void setTitleColor(Color color) {
        titleLabel.setForeground(color);
    }

    private int getSortedIndex(PensoLocationPanel plp) {
        Logger logger = LoggerFactory.getLogger(PensoInterface.class);

        // The result stays -1 when the list holds only plp, which happens when the content panel
        // is empty; Container.add treats index -1 as appending at the end.
        int index = -1;

        ArrayList<PensoLocationPanel> list = new ArrayList<PensoLocationPanel>();
        // Every child is cast to PensoLocationPanel, so contentPanel must hold nothing else; any
        // other component makes the cast throw ClassCastException.
        Component[] comp = contentPanel.getComponents();
        for (int i = 0; i < comp.length; i++) {
            Component c = comp[i];
            list.add((PensoLocationPanel) c);
        }
        
        // Add current PensoLocationPanel if not already present
        if(!list.contains(plp)) {
            // Including plp in the list is what lets its sorted position among the existing panels
            // be found.
            list.add(plp);
        }

        // Sort if more than one
        if (list.size() > 1) {
            // Collections.sort uses PensoLocationPanel's natural ordering, so that class has to be
            // Comparable. For example, existing panels A and C plus the new B sort to A, B, C,
            // giving index 1, so B is inserted between them.
            Collections.sort(list);
            index = list.indexOf(plp);
        }

        logger.debug("Sorted list size: {}", list.size());
        logger.debug("Sorted index of PensoLocationPanel: {}", index);
        return index;
    }

    public void addPensoLocationPanel(PensoLocationPanel plp) {
        contentPanel.add(plp, getSortedIndex(plp));
        contentPanel.revalidate();
        // Showing the group here pairs with the hide in the remove method once the last panel is
        // gone.
        setVisible(true);
        contentPanel.validate();
        contentPanel.repaint();
    }

    public void removePensoLocationPanel(PensoLocationPanel plp) {
        contentPanel.remove(plp);
        plp = null;
        Component[] comp = contentPanel.getComponents();
        // Once its last panel is removed, the group hides itself, so empty groups are not shown.
        if (comp.length == 0) {
            setVisible(false);
        }
        contentPanel.validate();
    }

    public void removePensoLocationPanel(PensoLocation pl) {
        Component[] comp = contentPanel.getComponents();
        for (int i = 0; i < comp.length; i++) {
            if (comp[i] instanceof PensoLocationPanel) {
                PensoLocationPanel plp = (PensoLocationPanel) comp[i];
                PensoLocation plFound = plp.getPensoLocation();
                // Matches by object identity, not equals, and removes every panel holding this
                // exact location. Looping over the array taken before the loop lets panels be
                // removed inside it.
                if (pl == plFound) {
                    removePensoLocationPanel(plp);
                }
            }
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JPanel contentPanel;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel titleLabel;
    // End of variables declaration
}
