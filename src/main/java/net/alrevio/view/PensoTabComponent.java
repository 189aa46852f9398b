/*
 * Header shown in a tab of a tabbed pane: a label holding the tab's title and icon, followed by a
 * small close button. It swaps the close icon while the mouse is over the button, but does not
 * close anything itself; PensoTab listens on this component and on the button from getCloseButton
 * and selects or removes its tab on a press. setCloseButtonEnabled hides the button for tabs that
 * may not be closed.
 */
package net.alrevio.view;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.alrevio.PensoApp;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The PensoTabComponent is a JPanel with a title and an icon label
 * and a close button which can be inserted into a tab of a JTabbedPane.
 * @see PensoTab
 * @see PensoView
 */
public class PensoTabComponent extends JPanel implements MouseListener {

    private JLabel titleLabel;
    private JButton closeButton;
    private Icon closeIcon;
    private Icon closeFocusIcon;

    public PensoTabComponent(){
        initComponents();
    }

    private void initComponents() {
        // Icons, texts and tooltip come from the resource map of this class, under the closeButton
        // keys.
        final ResourceMap resourceMap = Application.getInstance(PensoApp.class).getContext().getResourceMap(getClass());

        // Left-aligned flow with 2 pixel gaps, so the close button sits right after the title.
        setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        // Not opaque, so the tab's own background shows through.
        setOpaque(false);
        setFocusable(false);

        //set the components
        titleLabel = new JLabel();
        titleLabel.setFocusable(false);

        closeButton = new JButton();
        // With no border, no margin and no filled content area, only the icon and text of the
        // button are drawn.
        closeButton.setBorder(BorderFactory.createEmptyBorder());

        closeIcon = resourceMap.getIcon("closeButton.icon");
        closeFocusIcon = resourceMap.getIcon("closeButton.focus.icon");
        closeButton.setIcon(closeIcon);
        // The text is drawn over the icon, so the button can be seen whatever its icon.
        closeButton.setText(resourceMap.getString("closeButton.text"));
        closeButton.setHorizontalTextPosition(SwingConstants.CENTER);
        closeButton.setHorizontalAlignment(SwingConstants.RIGHT);
        closeButton.setVerticalAlignment(SwingConstants.CENTER);
        closeButton.setMargin(null);
        closeButton.setToolTipText(resourceMap.getString("closeButton.tooltip.text"));
        closeButton.setFocusPainted(false);
        closeButton.setVerticalAlignment(SwingConstants.CENTER);
        closeButton.setHorizontalAlignment(SwingConstants.CENTER);
        closeButton.setContentAreaFilled(false);
        // Sized to the 16 by 16 tab icon constants of PensoTab.
        closeButton.setPreferredSize(new Dimension(PensoTab.TAB_ICON_WIDTH, PensoTab.TAB_ICON_HEIGHT));
        closeButton.setMaximumSize(new Dimension(PensoTab.TAB_ICON_WIDTH, PensoTab.TAB_ICON_HEIGHT));


        add(titleLabel);
        add(closeButton);
        // This listener only swaps icons; the PensoTab owning this component adds its own listener
        // to the same button to act on presses.
        closeButton.addMouseListener(this);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setIcon(Icon icon) {
        titleLabel.setIcon(icon);
    }

    public void mouseClicked(MouseEvent e) {

    }

    /**
     * The focus icon is shown while the pointer is over the button and the plain icon returns on
     * exit.
     */
    public void mouseEntered(MouseEvent e) {
        if(e.getSource() == closeButton){
            closeButton.setIcon(closeFocusIcon);
        }
    }

    public void mouseExited(MouseEvent e) {
        if(e.getSource() == closeButton){
            closeButton.setIcon(closeIcon);
        }
    }

    public void mousePressed(MouseEvent e) {

    }

    public void mouseReleased(MouseEvent e) {

    }

    /**
     * Hides the button instead of disabling it; FlowLayout skips hidden components, so the header
     * shrinks to the title alone.
     */
    public void setCloseButtonEnabled(Boolean enabled){
        if(enabled){
            closeButton.setVisible(true);
        }else{
            closeButton.setVisible(false);
        }
    }

    /**
     * Exposed so PensoTab can listen on the button and tell its presses apart by comparing the
     * event source.
     */
    public JButton getCloseButton(){
        return closeButton;
    }

    public JLabel getTitleLabel(){
        return titleLabel;
    }
}
