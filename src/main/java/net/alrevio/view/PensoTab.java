package net.alrevio.view;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JPanel;

import net.alrevio.PensoApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the base class for all content tabs in the Penso application.
 * @see PensoTabComponent
 */
public abstract class PensoTab extends JPanel implements MouseListener {

    /**
     * Constants for the tabs icons size.
     */
    public static final int TAB_ICON_WIDTH = 16;
    /**
     * Also used by PensoTabComponent as the size of its close button (16 x 16).
     */
    public static final int TAB_ICON_HEIGHT = 16;

    /**
     * All known types of PensoTab's.
     * @see PensoTab#type
     */
    public enum Type {
        /**
         * UNKNOWN is the default for tabs whose type is never set.
         */
        UNKNOWN, HOME, PENSORECORDSSUMMARY, PENSORECORDS, CHART, COMPARE, WELCOME, TEXT, DEBUG
    }

    /**
     * Type is used to distinguish the tab from other tabs.<br>
     * Default is <b>UNKNOWN</b>
     * @see Type
     */
    private Type type = Type.UNKNOWN;

    /**
     * id is an extension of the type of the tab.
     */
    private String id;

    /**
     * Simple title which is shown in the tab.
     */
    private String title;

    /**
     * Simple icon which is shown in the tab.
     */
    private Icon icon;

    /**
     * If singleTab is true, the tab should be only once in the application.
     */
    private Boolean singleTab = false;
    
    /**
     * Indicates if the tab is closeable or not. Via setCloseable()
     * the close button on the PensoTabComponent is shown or hidden.
     */
    private Boolean closeable = true;

    /**
     * The PensoTab is a JPanel, but the placement of icon and text
     * is done inside the tabComponent.
     * @see PensoTabComponent
     */
    private PensoTabComponent tabComponent = new PensoTabComponent();

    /**
     * Registers this tab as mouse listener of the tabComponent
     * and of its close button.
     */
    public PensoTab() {
        // The tab listens to both its header and the close button, and mousePressed tells them
        // apart by event source.
        tabComponent.addMouseListener(this);
        // PensoTabComponent also listens to this button, but only for hover icons. Removal happens
        // here.
        tabComponent.getCloseButton().addMouseListener(this);
    }

    /**
     * Returns the id of the content tab.
     * @see #type
     * @return the id of the content tab.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the id of the content tab.
     * @see #id
     * @param id the id of the content tab.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the title of the content tab.
     * @see #title
     * @return the title of the content tab.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the titel of the content tab.
     * The title is also shown in the PensoTabComponent.
     * @see #title
     * @param title the the titel of the content tab.
     */
    public void setTitle(String title) {
        this.title = title;
        tabComponent.setTitle(title);
    }

    /**
     * Returns the type of the content tab.
     * @see #type
     * @return the type of the content tab.
     */
    public Type getType() {
        return type;
    }

    /**
     * Sets the type of the content tab.
     * @see #type
     * @param type of the content tab
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Returns the icon of the content tab.
     * @see #icon
     * @return the icon of the content tab.
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Sets the icon of the content tab.
     * The icon is also shown in the PensoTabComponent.
     * @see #icon
     * @param icon of the content tab
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
        tabComponent.setIcon(this.icon);
    }

    /**
     * Returns true if the tab is allowed being only once.
     * @see #singleTab
     * @return true if the tab is allowed being only once.
     */
    public Boolean isSingleTab() {
        return singleTab;
    }

    /**
     * Sets if the tab is allowed being only once.
     * @see #singleTab
     * @param singleTab to set
     */
    public void setSingleTab(Boolean singleTab) {
        this.singleTab = singleTab;
    }

    /**
     * Returns if the tab is allowed to be closeable.
     * @return true if the tab is allowed to be closeable.
     */
    public Boolean isCloseable() {
        return closeable;
    }

    /**
     * Sets if the tab is allowed to be closeable and shows or hides
     * the close button of the PensoTabComponent accordingly.
     * @param closeable
     */
    public void setCloseable(Boolean closeable) {
        // Must not be null: the unboxing in the condition below throws NullPointerException, and
        // that happens after the field is already assigned.
        this.closeable = closeable;
        if(this.closeable){
            // The header hides the button rather than disabling it.
            tabComponent.setCloseButtonEnabled(true);
        }else{
            tabComponent.setCloseButtonEnabled(false);
        }
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }

    /**
     * A press on the PensoTabComponent selects the tab,
     * a press on its close button removes the tab.
     * @param e the MouseEvent
     */
    public void mousePressed(MouseEvent e) {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.info("mouseClicked from source: {}", e.getSource());
        // Identity checks are enough, because only these two sources are registered in the
        // constructor.
        if(e.getSource() == tabComponent){
            logger.debug("mouseClicked inside PensoTabComponent.");
            PensoView pensoView = PensoApp.getApplication().getView();
            // Selection and removal go through the application's PensoView, not through the tabbed
            // pane directly.
            pensoView.selectTab(this);
        }else if(e.getSource() == tabComponent.getCloseButton()){
            logger.debug("mouseClicked inside close button of PensoTabComponent.");
            PensoView pensoView = PensoApp.getApplication().getView();
            pensoView.removeTab(this);
        }
    }

    public void mouseReleased(MouseEvent e) {

    }

    /**
     * Returns the PensoTabComponent of the Tab
     * @return the tabComponent
     * @see PensoTabComponent
     */
    public PensoTabComponent getTabComponent(){
        return tabComponent;
    }

    /**
     * Every subclass of PensoTab must implement a refresh method,
     * a method needed for update the specific content of the tab.
     */
    public abstract void refresh();
}
