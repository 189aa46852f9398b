package net.alrevio.view;

import com.ftdichip.ftd2xx.FTD2xxException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.prefs.Preferences;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;

import net.alrevio.PensoApp;
import net.alrevio.controller.PensoCompareController;
import net.alrevio.controller.PensoInterfaceSyncController;
import net.alrevio.controller.PensoLocationController;
import net.alrevio.controller.PensoRecordsSummaryController;
import net.alrevio.controller.PensoSyncController;
import net.alrevio.hardware.PensoInterface;
import net.alrevio.io.PensoCache;
import net.alrevio.model.PensoCompareHistoryItem;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoLocationTableModel;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.service.PensoInterfaceService;
import net.alrevio.util.LocaleChangeEvent;
import net.alrevio.util.LocaleChangeListener;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskService;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own listener in several roles: Observer for the interface service and for each added
 * location, locale listener for relabelling, ActionListener for the compare combo box and its
 * editor button, mouse and key listener for the location table, and drop listener for the combo
 * box button.
 */
public class PensoHomeTab extends PensoTab implements Observer,
        LocaleChangeListener,
        ActionListener,
        MouseListener,
        KeyListener,
        DropTargetListener {

    /**
     * Fallback for the "auto.sync" preference read in LoadLocationsTask.succeeded: when the user
     * never set it, a sync starts automatically after loading.
     */
    private final boolean DEFAULT_AUTO_SYNC = true;
    private JPanel homePanel;
    private JPanel archivePanel;
    /**
     * The five group panels of the block view; addPensoLocation puts each added location into one
     * of them, and removal code clears it from all five because the old group is not tracked.
     */
    private PensoLocationGroupPanel temporaryGroupPanel;
    private PensoLocationGroupPanel locationsGroupPanel;
    private PensoLocationGroupPanel archiveGroupPanel;
    private PensoLocationGroupPanel friendsGroupPanel;
    private PensoLocationGroupPanel friendsArchiveGroupPanel;
    private boolean altPressed = false;
    /**
     * Holds the DropTarget bound to comboBoxButton, with this tab as its listener.
     */
    private DropTarget dropTarget;

    /**
     * The order matters: initComponents creates the toolbar and startContentPanel, and
     * initExtraComponents then replaces that panel's layout and reads the buttons it created, so
     * swapping the last two calls would fail with null fields.
     */
    public PensoHomeTab() {
        super();

        initTab();
        initComponents();
        initExtraComponents();
    }

    /**
     * Tab id, title, icon and the single/closeable flags all come from the resource map looked up
     * by the runtime class.
     */
    private void initTab() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());

        setId(resourceMap.getString("tab.id"));
        setType(PensoTab.Type.HOME);
        setTitle(resourceMap.getString("tab.title"));
        setIcon(resourceMap.getIcon("tab.icon"));

        setSingleTab(resourceMap.getBoolean("tab.singleTab"));
        setCloseable(resourceMap.getBoolean("tab.closeable"));
    }
    /**
     * Collects locations dropped on the combo box button; it is also set as the combo box's
     * selected item while it grows, and is replaced by a fresh empty item after each compare.
     */
    PensoCompareHistoryItem compareList = new PensoCompareHistoryItem();
    /**
     * Created and observed in initExtraComponents and run on its own thread; null checks elsewhere
     * guard the paths that use it.
     */
    private PensoInterfaceService pensoInterfaceService;

    private JXTable pensoLocationTable;

    /**
     * Contains the PensoLocations in table model.
     */
    private PensoLocationTableModel pensoLocationTableModel;

    /**
     * Switches startContentPanel between the cards named "block" and "table"; these names must
     * match the strings passed to show in the view actions and in initExtraComponents.
     */
    private CardLayout contentPanelLayout;
    private JPanel pensoLocationTablePanel;
    private JToolBar.Separator  jSeparator1;
    private JButton comboBoxButton;
    private JLabel clearComboBoxLabel;
    private JToolBar.Separator jSeparator2;
    private JToggleButton viewBlockToggleButton;
    private JButton addButton;
    private JToggleButton viewTableToggleButton;
    private JComboBox compareComboBox;
    private ButtonGroup viewButtonGroup;
    private JButton syncWebButton;
    private JButton removeButton;
    private JToolBar startPanelToolBar;
    private JButton addGuestButton;
    private JButton editButton;
    private JPanel startContentPanel;
    private ButtonGroup filterButtonGroup;
    private Box.Filler filler1;

    @SuppressWarnings("unchecked")

    private void initComponents() {

        filterButtonGroup = new ButtonGroup();
        viewButtonGroup = new ButtonGroup();
        startPanelToolBar = new JToolBar();
        syncWebButton = new JButton();
        jSeparator1 = new JToolBar.Separator();
        addButton = new JButton();
        addGuestButton = new JButton();
        removeButton = new JButton();
        editButton = new JButton();
        jSeparator2 = new JToolBar.Separator();
        compareComboBox = new PensoCompareComboBox();
        // A filler with zero preferred width and a maximum width of 32767 takes up all spare
        // toolbar width, which pushes the two view toggle buttons to the right end.
        filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        viewBlockToggleButton = new JToggleButton();
        viewTableToggleButton = new JToggleButton();
        startContentPanel = new JPanel();

        setName("Form"); // NOI18N
        startPanelToolBar.setFloatable(false);
        startPanelToolBar.setRollover(true);

        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(PensoHomeTab.class);
        startPanelToolBar.setToolTipText(resourceMap.getString("startPanelToolBar.toolTipText")); // NOI18N
        startPanelToolBar.setName("startPanelToolBar"); // NOI18N

        ActionMap actionMap = Application.getInstance().getContext().getActionMap(PensoHomeTab.class, this);
        // setAction is called first because it copies the action's own properties onto the button;
        // the icon, text and tooltip set afterwards from the resource map then override them.
        syncWebButton.setAction(actionMap.get("syncButtonClicked")); // NOI18N
        syncWebButton.setIcon(resourceMap.getIcon("syncWebButton.icon")); // NOI18N
        syncWebButton.setText(resourceMap.getString("syncWebButton.text")); // NOI18N
        syncWebButton.setToolTipText(resourceMap.getString("syncWebButton.toolTipText")); // NOI18N
        syncWebButton.setFocusable(false);
        syncWebButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        syncWebButton.setName("syncWebButton"); // NOI18N
        startPanelToolBar.add(syncWebButton);

        jSeparator1.setName("jSeparator1"); // NOI18N
        startPanelToolBar.add(jSeparator1);

        addButton.setAction(actionMap.get("newLocationButtonClicked")); // NOI18N
        addButton.setIcon(resourceMap.getIcon("addButton.icon")); // NOI18N
        addButton.setText(resourceMap.getString("addButton.text")); // NOI18N
        addButton.setToolTipText(resourceMap.getString("addButton.toolTipText")); // NOI18N
        addButton.setFocusable(false);
        addButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        addButton.setName("addButton"); // NOI18N
        startPanelToolBar.add(addButton);

        addGuestButton.setAction(actionMap.get("addGuestClicked")); // NOI18N
        addGuestButton.setIcon(resourceMap.getIcon("addGuestButton.icon")); // NOI18N
        addGuestButton.setText(resourceMap.getString("addGuestButton.text")); // NOI18N
        addGuestButton.setFocusable(false);
        addGuestButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        addGuestButton.setName("addGuestButton"); // NOI18N
        startPanelToolBar.add(addGuestButton);

        removeButton.setAction(actionMap.get("removeLocationButtonClicked")); // NOI18N
        removeButton.setIcon(resourceMap.getIcon("removeButton.icon")); // NOI18N
        removeButton.setText(resourceMap.getString("removeButton.text")); // NOI18N
        removeButton.setToolTipText(resourceMap.getString("removeButton.toolTipText")); // NOI18N
        // Remove and edit start disabled; other code enables them through
        // setRemoveLocationButtonEnabled and setEditLocationButtonEnabled, and a finished sync
        // enables them again.
        removeButton.setEnabled(false);
        removeButton.setFocusable(false);
        removeButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        removeButton.setName("removeButton"); // NOI18N
        startPanelToolBar.add(removeButton);

        editButton.setAction(actionMap.get("editLocationButtonClicked")); // NOI18N
        editButton.setIcon(resourceMap.getIcon("editButton.icon")); // NOI18N
        editButton.setText(resourceMap.getString("editButton.text")); // NOI18N
        editButton.setToolTipText(resourceMap.getString("editButton.toolTipText")); // NOI18N
        editButton.setEnabled(false);
        editButton.setFocusable(false);
        editButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        editButton.setName("editButton"); // NOI18N
        startPanelToolBar.add(editButton);

        jSeparator2.setName("jSeparator2"); // NOI18N
        startPanelToolBar.add(jSeparator2);

        // Equal minimum, maximum and preferred sizes of 160 by 29 keep the toolbar from stretching
        // or squeezing the combo box.
        compareComboBox.setMaximumSize(new Dimension(160, 29));
        compareComboBox.setMinimumSize(new Dimension(160, 29));
        compareComboBox.setName("compareComboBox"); // NOI18N
        compareComboBox.setPreferredSize(new Dimension(160, 29));
        startPanelToolBar.add(compareComboBox);

        filler1.setName("filler1"); // NOI18N
        startPanelToolBar.add(filler1);

        viewBlockToggleButton.setAction(actionMap.get("viewBlockButtonClicked")); // NOI18N
        // Both toggles share viewButtonGroup, so selecting one deselects the other; block starts
        // selected and initExtraComponents may switch to table from the saved preference.
        viewButtonGroup.add(viewBlockToggleButton);
        viewBlockToggleButton.setIcon(resourceMap.getIcon("viewBlockToggleButton.icon")); // NOI18N
        viewBlockToggleButton.setSelected(true);
        viewBlockToggleButton.setText(resourceMap.getString("viewBlockToggleButton.text")); // NOI18N
        viewBlockToggleButton.setBorder(null);
        viewBlockToggleButton.setFocusable(false);
        viewBlockToggleButton.setHorizontalAlignment(SwingConstants.RIGHT);
        viewBlockToggleButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        viewBlockToggleButton.setName("viewBlockToggleButton"); // NOI18N
        startPanelToolBar.add(viewBlockToggleButton);

        viewTableToggleButton.setAction(actionMap.get("viewTableButtonClicked")); // NOI18N
        viewButtonGroup.add(viewTableToggleButton);
        viewTableToggleButton.setIcon(resourceMap.getIcon("viewTableToggleButton.icon")); // NOI18N
        viewTableToggleButton.setText(resourceMap.getString("viewTableToggleButton.text")); // NOI18N
        viewTableToggleButton.setBorder(null);
        viewTableToggleButton.setFocusable(false);
        viewTableToggleButton.setHorizontalAlignment(SwingConstants.RIGHT);
        viewTableToggleButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        viewTableToggleButton.setName("viewTableToggleButton"); // NOI18N
        startPanelToolBar.add(viewTableToggleButton);

        startContentPanel.setBackground(resourceMap.getColor("startContentPanel.background")); // NOI18N
        startContentPanel.setName("startContentPanel"); // NOI18N

        // This GroupLayout only sets the panel's initial size; initExtraComponents replaces it
        // with the CardLayout.
        GroupLayout startContentPanelLayout = new GroupLayout(startContentPanel);
        startContentPanel.setLayout(startContentPanelLayout);
        startContentPanelLayout.setHorizontalGroup(startContentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 857, Short.MAX_VALUE)
        );
        startContentPanelLayout.setVerticalGroup(startContentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 243, Short.MAX_VALUE)
        );

        // The toolbar sits on top at its preferred height, a 1 pixel gap follows, and the content
        // panel takes all remaining height; both stretch to the full width.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(startContentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(startPanelToolBar, GroupLayout.DEFAULT_SIZE, 857, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(startPanelToolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(1, 1, 1)
                .addComponent(startContentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Sets up the card views, the table, the compare combo box with its drop target and the
     * interface service thread. It must run after initComponents, whose fields it uses.
     */
    public final void initExtraComponents() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        /**
         * Content panel with cards for block and table view.
         */
        contentPanelLayout = new CardLayout();
        // Setting the CardLayout drops the GroupLayout from initComponents; cards added below are
        // then shown one at a time.
        startContentPanel.setLayout(contentPanelLayout);

        /**
         * For persisting panel view.
         */
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());

        /**
         * The PensoLocationPanels in block view.
         */
        homePanel = new JPanel();
        homePanel.setBackground(Color.WHITE);
        // VerticalLayout stacks the group panels one under another.
        homePanel.setLayout(new VerticalLayout());
        archivePanel = new JPanel();
        archivePanel.setLayout(new FlowLayout());
        archivePanel.setBackground(Color.WHITE);

        /**
         * The different panels containing the PensoLocationPanels.
         */
        temporaryGroupPanel = new PensoLocationGroupPanel();
        locationsGroupPanel = new PensoLocationGroupPanel();
        archiveGroupPanel = new PensoLocationGroupPanel();
        friendsGroupPanel = new PensoLocationGroupPanel();
        friendsArchiveGroupPanel = new PensoLocationGroupPanel();

        temporaryGroupPanel.setTitle(resourceMap.getString("titleLabel.temporary.text"));
        temporaryGroupPanel.setTitleColor(resourceMap.getColor("titleLabel.temporary.foreground"));

        locationsGroupPanel.setTitle(resourceMap.getString("titleLabel.locations.text"));
        locationsGroupPanel.setTitleColor(resourceMap.getColor("titleLabel.locations.foreground"));

        friendsGroupPanel.setTitle(resourceMap.getString("titleLabel.friends.text"));
        friendsGroupPanel.setTitleColor(resourceMap.getColor("titleLabel.friends.foreground"));

        archiveGroupPanel.setTitle(resourceMap.getString("titleLabel.archive.text"));
        archiveGroupPanel.setTitleColor(resourceMap.getColor("titleLabel.archive.foreground"));

        friendsArchiveGroupPanel.setTitle(resourceMap.getString("titleLabel.friendsArchive.text"));
        friendsArchiveGroupPanel.setTitleColor(resourceMap.getColor("titleLabel.friendsArchive.foreground"));


        /**
         * Add the different panels to the home panel.
         */
        homePanel.add(temporaryGroupPanel);
        homePanel.add(locationsGroupPanel);
        homePanel.add(friendsGroupPanel);
        homePanel.add(archiveGroupPanel);
        homePanel.add(friendsArchiveGroupPanel);

        homePanel.validate();
        homePanel.repaint();
        JScrollPane homeScrollPane = new JScrollPane(homePanel);
        // Each scroll step moves 16 pixels, and horizontal scrolling is turned off, so the block
        // view only scrolls vertically.
        homeScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        homeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        startContentPanel.add("block", homeScrollPane);

        /**
         * The PensoLocations in table view.
         */
        // Create the table with our customized table model.
        pensoLocationTableModel = new PensoLocationTableModel();
        // The table model receives the same PensoLocation objects that get group panels, so both
        // views show the same set of locations.
        pensoLocationTable = new JXTable(pensoLocationTableModel);
        pensoLocationTable.setColumnControlVisible(true);
        pensoLocationTable.addHighlighter(HighlighterFactory.createAlternateStriping());
        pensoLocationTable.setFillsViewportHeight(true);

        // Set up renderers and editors for this tables columns.
        TableColumn dateCol = pensoLocationTable.getColumnModel().getColumn(5);
        dateCol.setCellRenderer(new PensoDateCellRenderer());

        pensoLocationTable.setDefaultRenderer(PensoLocation.class, new PensoLocationCellRenderer());
        pensoLocationTable.setRowHeight(25);
        // Every Double column in the table uses this fraction renderer.
        pensoLocationTable.setDefaultRenderer(Double.class, new PensoFractionCellRenderer(1, 4));
        JScrollPane tableScrollPane = new JScrollPane(pensoLocationTable);
        pensoLocationTablePanel = new JPanel(new BorderLayout());
        pensoLocationTablePanel.add(tableScrollPane, BorderLayout.CENTER);
        startContentPanel.add("table", pensoLocationTablePanel);
        // With no saved value the default is "block"; only a stored "table" switches the card and
        // the toggle. setSelected does not fire the toggle's action, so the preference is not
        // written again here.
        if (prefs.get("homeView", "block").equals("table")) {
            contentPanelLayout.show(startContentPanel, "table");
            viewTableToggleButton.setSelected(true);
        }
        // Mouse and key events on the table are handled in this tab to pass the chosen row on to
        // the location controller.
        pensoLocationTable.addMouseListener(this);
        pensoLocationTable.addKeyListener(this);
        // Single selection lets getSelectedRow name the one chosen location in the mouse and key
        // handlers.
        pensoLocationTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // setSortOrder takes a view index, so model column 0 is converted first; the table then
        // starts sorted ascending by that column.
        int nameCol = pensoLocationTable.convertColumnIndexToView(0);
        pensoLocationTable.setSortOrder(nameCol, SortOrder.ASCENDING);

        // The custom editor shows a default text and icon when nothing is selected and supplies
        // the button that receives drops and clicks.
        PensoCompareComboBoxEditor comboBoxEditor = new PensoCompareComboBoxEditor();
        comboBoxEditor.setDefaultText(resourceMap.getString("compareBox.text"));
        comboBoxEditor.setDefaultIcon(resourceMap.getIcon("compareBox.icon"));
        compareComboBox.setEditor(comboBoxEditor);

        compareComboBox.setRenderer(new PensoCompareComboBoxRenderer());
        // The combo box is editable so that the custom editor, with its button, is displayed in
        // place of the plain renderer.
        compareComboBox.setEditable(true);
        compareComboBox.setBorder(new EmptyBorder(0, 0, 0, 0));
        compareComboBox.setUI(PensoCompareComboBoxUI.createUI(compareComboBox));
        // Item picks in the combo box reach actionPerformed, which starts a compare for a history
        // entry or clears the history for the clear label.
        compareComboBox.addActionListener(this);

        /**
         * Enable compare by button click too, 
         * needed for drop event.
         */
        comboBoxButton = comboBoxEditor.getButton();
        comboBoxButton.addActionListener(this);

        /**
         * Add drop functionality to compareComboBox.
         */
        dropTarget = new DropTarget(comboBoxButton, DnDConstants.ACTION_COPY_OR_MOVE, this);

        // This label is appended as the last combo box entry by loadCompareHistory and
        // clearCompareHistory; picking it clears the history.
        clearComboBoxLabel = new JLabel(resourceMap.getString("clearComboBoxLabel.text"));
        clearComboBoxLabel.setBorder(new EmptyBorder(2, 2, 2, 2));
        clearComboBoxLabel.setForeground(Color.BLUE);

        /**
         * Detect FTD2XX support.
         * 
         */
        pensoInterfaceService = new PensoInterfaceService();
        pensoInterfaceService.addObserver(this);

        // An UnsatisfiedLinkError raised here puts a driver message in the status bar and logs at
        // info; a SecurityException only logs. In both cases construction finishes and the rest of
        // the tab works.
        try {
            Thread pensoInterfaceServiceThread = new Thread(pensoInterfaceService);
            pensoInterfaceServiceThread.start();
        } catch (UnsatisfiedLinkError e) {
            PensoView pensoView = PensoApp.getApplication().getView();
            pensoView.setStatusMessage(resourceMap.getString("pensoInterface.error.driver.text"));
            logger.info("FTDI library does not exist. Disabling Penso-Interface support: {}", e.getMessage());
        } catch (SecurityException e) {
            logger.error("Error: Not allowed loading FTDI library: {}", e.getMessage());
        }
    }

    /**
     * Add a List of PensoLocations and it's PanelLocationPanels to the view.
     * @param pensoLocationList
     */
    public void addPensoLocation(List<PensoLocation> pensoLocationList) {
        if (pensoLocationList != null) {
            for (PensoLocation pl : pensoLocationList) {
                this.addPensoLocation(pl, false);
            }
        }
    }

    /**
     * Add a single PensoLocations and it's PanelLocationPanel to the view.
     * @param pl
     * @param focus
     */
    public synchronized void addPensoLocation(PensoLocation pl, Boolean focus) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        if (pl != null) {
            logger.debug("adding PensoLocation to view");
            // add it to the table
            pensoLocationTableModel.add(pl);

            // add it to panel
            PensoLocationPanel plp = new PensoLocationPanel(pl);

            // Each new panel listens for locale changes on its own so it can relabel itself.
            PensoApp.getApplication().addLocaleChangeListener(plp);

            // The first matching case decides the group: manually loaded beats every other flag,
            // archived locations split into friends archive or archive by the guest flag, then
            // guest, then the plain locations group. For example a location that is both archive
            // and guest lands in friends archive, while a manually loaded archived guest goes to
            // temporary.
            if (pl.isManuallyLoaded()) {
                this.temporaryGroupPanel.addPensoLocationPanel(plp);
                logger.debug("adding PensoLocation {} to temporary panel", pl);
            } else if (pl.isArchive()) {
                if (pl.isGuest()) {
                    this.friendsArchiveGroupPanel.addPensoLocationPanel(plp);
                    logger.debug("adding PensoLocation {} to guest panel", pl);
                } else {
                    logger.debug("adding PensoLocation {} to archive panel", pl);
                    this.archiveGroupPanel.addPensoLocationPanel(plp);
                }
            } else if (pl.isGuest()) {
                this.friendsGroupPanel.addPensoLocationPanel(plp);
                logger.debug("adding PensoLocation {} to friends panel", pl);
            } else {
                this.locationsGroupPanel.addPensoLocationPanel(plp);
                logger.debug("adding PensoLocation {} to home panel", pl);
            }
            this.validate();
            this.repaint();

            // The tab observes the location so a guest or archive change reaches update and moves
            // it. Observable.addObserver skips an observer it already holds, so the re-add done by
            // update does not register the tab twice.
            pl.addObserver(this);
            // With focus set, the image label of the new panel takes keyboard focus; update uses
            // this so a location that just moved groups stays focused.
            if (focus) {
                plp.getImageLabel().requestFocus();
                plp.getImageLabel().requestFocusInWindow();
            }
        } else {
            logger.debug("not adding PensoLocation(null");
        }
    }

    public PensoInterfaceService getPensoInterfaceService() {
        return pensoInterfaceService;
    }

    /**
     * Force table to get smaller columns when row count changes.
     */
    public void packTable() {
        this.pensoLocationTable.packAll();
    }

    public void setRemoveLocationButtonEnabled(Boolean b) {
        this.removeButton.setEnabled(b);
    }

    public void setEditLocationButtonEnabled(Boolean b) {
        this.editButton.setEnabled(b);
    }

    /**
     * Both this and the edit action act on whatever location the controller holds as selected, not
     * on the table selection directly.
     */
    @Action
    public void removeLocationButtonClicked() {
        PensoLocationController locationController = PensoApp.getApplication().getPensoLocationController();
        locationController.removeSelectedPensoLocation();
    }

    @Action
    public void editLocationButtonClicked() {
        PensoLocationController locationController = PensoApp.getApplication().getPensoLocationController();
        locationController.editSelectedPensoLocation();
    }

    /**
     * Handles status changes of the PensoInterfaceService 
     * and of the observed PensoLocations.
     * 
     * @param o
     * @param o1
     */
    @Override
    public void update(Observable o, Object o1) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        /**
         * Change ToolTip text of syncWebButton on PensoInterface status change.
         */
        if (o instanceof PensoInterfaceService) {
            logger.debug("Update from PensoInterfaceService");
            // On connect the button switches to the interface icon and the device description goes
            // into both the status bar and the tooltip. If the service has no interface object
            // yet, nothing changes.
            if (o1 == PensoInterfaceService.PensoInterfaceEvent.CONNECTED) {
                // Connected
                PensoInterfaceService pis = (PensoInterfaceService) o;
                PensoInterface pi = pis.getPensoInterface();
                if (pi != null) {
                    logger.debug("Connected to PensoInterface");
                    syncWebButton.setIcon(resourceMap.getIcon("pensoInterface.icon"));
                    try {
                        String desc = pi.getDeviceDescription();
                        String msg = resourceMap.getString("pensoInterface.connected.text", desc);
                        PensoView pensoView = PensoApp.getApplication().getView();
                        pensoView.setStatusMessage(msg);
                        syncWebButton.setToolTipText(msg);
                        // A synthetic mouse event on the button is passed to the shared
                        // ToolTipManager so the changed tooltip text is taken up without the user
                        // moving the mouse.
                        ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(syncWebButton, 5, 20, 0, 5, 20, 0, false));
                    } catch (FTD2xxException e) {
                        logger.error("Error on getting device description: ", e);
                    } catch (Exception e) {
                        logger.error("Error on getting device description: ", e);
                    }
                }
            }
            if (o1 == PensoInterfaceService.PensoInterfaceEvent.DISCONNECTED) {
                logger.debug("Disconnected from PensoInterface");
                // The tooltip is set twice; the disconnected message set next is the one that
                // remains, and it is also shown in the status bar.
                syncWebButton.setIcon(resourceMap.getIcon("syncWebButton.icon"));
                syncWebButton.setToolTipText(resourceMap.getString("toolTipText"));
                String msg = resourceMap.getString("pensoInterface.disconnected.text");
                syncWebButton.setToolTipText(msg);
                PensoView pensoView = PensoApp.getApplication().getView();
                pensoView.setStatusMessage(msg);
                ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(syncWebButton, 5, 20, 0, 5, 20, 0, false));
            }
            // A timeout keeps the current icon and only updates the status bar and tooltip.
            if (o1 == PensoInterfaceService.PensoInterfaceEvent.TIMEOUT) {
                logger.debug("Received TIMEOUT from PensoInterface");
                String msg = resourceMap.getString("pensoInterface.timeout.text");
                PensoView pensoView = PensoApp.getApplication().getView();
                pensoView.setStatusMessage(msg);
                syncWebButton.setToolTipText(msg);
                ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(syncWebButton, 5, 20, 0, 5, 20, 0, false));
            }
            
            if (o1 instanceof String) {
                
            }
        }


        // A GUEST or ARCHIVE change can move the location to another group. It is removed from all
        // groups and the table and re-added with focus, so addPensoLocation places it by its
        // new flags.
        if (o instanceof PensoLocation) {
            if (o1 == PensoLocation.PropertyChange.GUEST) {
                this.temporaryGroupPanel.removePensoLocationPanel(((PensoLocation) o));
                this.pensoLocationTableModel.remove((PensoLocation) o);
                this.locationsGroupPanel.removePensoLocationPanel(((PensoLocation) o));
                this.friendsGroupPanel.removePensoLocationPanel(((PensoLocation) o));
                this.archiveGroupPanel.removePensoLocationPanel(((PensoLocation) o));
                this.friendsArchiveGroupPanel.removePensoLocationPanel(((PensoLocation) o));

                this.addPensoLocation((PensoLocation) o, true);
                return;
            }
            if (o1 == PensoLocation.PropertyChange.ARCHIVE) {
                this.temporaryGroupPanel.removePensoLocationPanel(((PensoLocation) o));
                this.pensoLocationTableModel.remove((PensoLocation) o);
                this.locationsGroupPanel.removePensoLocationPanel(((PensoLocation) o));
                this.friendsGroupPanel.removePensoLocationPanel(((PensoLocation) o));
                this.archiveGroupPanel.removePensoLocationPanel(((PensoLocation) o));
                this.friendsArchiveGroupPanel.removePensoLocationPanel(((PensoLocation) o));

                this.addPensoLocation((PensoLocation) o, true);
                return;
            }
            // DELETE needs no work here, because removal from the views goes through
            // removePensoLocation; any other property change also falls through with no effect.
            if (o1 == PensoLocation.PropertyChange.DELETE) {
                return;
            }
        }
    }

    /**
     * Remove the PensoLocation and its PensoLocationPanel from the view.
     * @param pl
     */
    public void removePensoLocation(PensoLocation pl) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        if (pl != null) {
            logger.debug("Removing PensoLocation {} from views", pl);

            this.temporaryGroupPanel.removePensoLocationPanel(pl);
            this.locationsGroupPanel.removePensoLocationPanel(pl);
            this.friendsGroupPanel.removePensoLocationPanel(pl);
            this.archiveGroupPanel.removePensoLocationPanel(pl);
            this.friendsArchiveGroupPanel.removePensoLocationPanel(pl);
            this.pensoLocationTableModel.remove(pl);

            this.validate();
            this.repaint();
        }
    }

    /**
     * Asks the controller to create a location; addGuestClicked makes the same call with true
     * instead of false.
     */
    @Action
    public void newLocationButtonClicked() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        PensoLocationController locationController = PensoApp.getApplication().getPensoLocationController();
        locationController.newPensoLocation(false);
    }

    /**
     * Sync the selected PensoLocation, 
     * unless a penso-interface is connected.
     */
    @Action
    public Task syncSelectedPensoLocation() {
        if (this.pensoInterfaceService != null && this.pensoInterfaceService.isConnected() == true) {
            return null;
        } else {
            return new SyncButtonClickedTask(PensoApp.getInstance(), true);
        }
    }

    /**
     * The tooltip is reset to its default first, replacing any interface status text. With a
     * connected interface a modal dialog is shown; startSync is called before setVisible because a
     * modal setVisible blocks until the dialog closes. Without one, a task syncing all locations
     * runs on the application's TaskService.
     */
    @Action
    public void syncButtonClicked() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
        syncWebButton.setToolTipText(resourceMap.getString("syncWebButton.toolTipText"));
        if (this.pensoInterfaceService != null && this.pensoInterfaceService.isConnected() == true) {
            PensoView view = PensoApp.getApplication().getView();
            PensoInterfaceSyncDialog syncDialog = new PensoInterfaceSyncDialog(view.getFrame(), true);
            syncDialog.setLocationRelativeTo(view.getFrame());
            syncDialog.setService(this.pensoInterfaceService);
            this.pensoInterfaceService.addObserver(syncDialog);
            this.pensoInterfaceService.startSync();
            syncDialog.setVisible(true);
        } else {
            TaskService ts = PensoApp.getInstance().getContext().getTaskService();
            Task syncTask = new SyncButtonClickedTask(PensoApp.getInstance(), false);
            ts.execute(syncTask);
        }
    }

    /**
     * The constructor runs on the caller's thread and disables sync, edit and remove; succeeded
     * enables them again after doInBackground returns.
     */
    private class SyncButtonClickedTask extends org.jdesktop.application.Task<Object, Void> {

        Boolean onlySelected = false;
        Long startTime;
        Long stopTime;
        Boolean importAnyway = false;
        Boolean importAnywayAsked = false;
        /**
         * Test summaries from all synced locations are collected here so succeeded can report them
         * in one dialog.
         */
        List<PensoRecordsSummary> testPrsList = new ArrayList<PensoRecordsSummary>();
        PensoInterfaceSyncDialog syncDialog;

        SyncButtonClickedTask(org.jdesktop.application.Application app, Boolean onlySelected) {
            super(app);
            this.onlySelected = onlySelected;
            syncWebButton.setEnabled(false);
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
        }

        @Override
        protected Object doInBackground() {
            Logger logger = LoggerFactory.getLogger(this.getClass());
            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);

            PensoLocationController locationController = PensoApp.getApplication().getPensoLocationController();

            this.startTime = System.currentTimeMillis();

            /**
             * Wait for penso interface sync to finish.
             * Do not read files from disk or connect to webserver
             * while sync is active.
             */
            while (
                    pensoInterfaceService != null &&
                    pensoInterfaceService.isConnected() &&
                    pensoInterfaceService.isSyncing()) {
            }

            PensoCache cache = new PensoCache();

            // i counts from 1 so the first location already shows progress. setProgress turns
            // value, min and max into a percentage: with 4 locations the steps are 1, 2, 3 and 4
            // of range 0 to 4, which is 25, 50, 75 and 100 percent. The maximum is the
            // controller's full count in both modes.
            int i = 1;

            List<PensoLocation> plList = new ArrayList<PensoLocation>();
            // In selected-only mode the list holds at most one location; with no selection it
            // stays empty and the loop does nothing.
            if (this.onlySelected) {
                logger.debug("synchronizing only selected PensoLocation");
                PensoLocation selectedPensoLocation = locationController.getSelectedPensoLocation();
                if (selectedPensoLocation != null) {
                    plList.add(selectedPensoLocation);
                } else {
                    logger.debug("warning: selected PensoLocation is null");
                }
            } else {
                plList = locationController.getPensoLocations();
            }

            logger.debug("Number of PensoLocations to synchronize: {}", plList.size());

            for (PensoLocation pl : plList) {
                setProgress(i, 0, locationController.getPensoLocations().size());
                // Archived locations are skipped but still advance i, so progress still reaches
                // the end.
                if (!pl.isArchive()) {
                    logger.debug("Synchronizing location: {}", pl.getName());
                    setMessage(resourceMap.getString("syncLocation.text") + ": " + pl.getName());
                    // The location is marked as syncing before any file or network work begins,
                    // and its message is replaced by the outcome once the sync returns or fails.
                    pl.setMessageType(PensoLocation.MessageType.SYNCING);
                    pl.setMessage(resourceMap.getString("sync.location.text"));
                    // The parts found are joined with ", " and each one overwrites the message
                    // type, so the last part decides it: with 2 new rows, 1 update and 1 test the
                    // message is the new-rows text, then "1 Update", then "1 Test", and the type
                    // ends as TEST.
                    StringBuilder sb = new StringBuilder();

                    try {
                        PensoSyncController psc = new PensoSyncController();
                        // sync returns true when the location's data changed; only then are the
                        // new, updated, notes and test results inspected.
                        if (psc.sync(pl)) {
                            logger.debug("modified data on PensoLocation: {}", pl.getName());

                            if (psc.getNew().size() > 0) {

                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }

                                // New rows use singular and plural resource keys with the count as
                                // an argument, while updates and tests below are built from fixed
                                // English words.
                                if (psc.getNew().size() == 1) {
                                    sb.append(resourceMap.getString("sync.new.row.text"));
                                } else {
                                    sb.append(resourceMap.getString("sync.new.rows.text", psc.getNew().size()));
                                }
                                pl.setMessageType(PensoLocation.MessageType.NEWDATA);
                                pl.setMessage(sb.toString());
                            }
                            if (psc.getUpdated().size() > 0) {
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                if (psc.getUpdated().size() == 1) {
                                    sb.append("1 Update");
                                } else {
                                    sb.append(psc.getUpdated().size());
                                    sb.append(" Updates");
                                }
                                pl.setMessageType(PensoLocation.MessageType.NEWDATA);
                                pl.setMessage(sb.toString());
                            }
                            if (psc.isNotesChanged()) {
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                sb.append(resourceMap.getString("sync.notes.changed"));
                                pl.setMessageType(PensoLocation.MessageType.NEWDATA);
                                pl.setMessage(sb.toString());
                            }
                            if (psc.getTest().size() > 0) {
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                if (psc.getTest().size() == 1) {
                                    sb.append("1 Test");
                                } else {
                                    sb.append(psc.getTest().size());
                                    sb.append(" Tests");
                                }
                                pl.setMessageType(PensoLocation.MessageType.TEST);
                                pl.setMessage(sb.toString());

                                /**
                                 * Add all PensoRecordsSummary with type
                                 * test to a collection and show a extra
                                 * dialog.
                                 */
                                for (PensoRecordsSummary testPrs : psc.getTest()) {
                                    testPrsList.add(testPrs);
                                }
                            }

                            // The dirty flag is cleared before persisting, so a failed persist is
                            // only logged and the check below will not try again.
                            try {
                                pl.setDirty(false);
                                cache.persist(pl);
                            } catch (Exception e) {
                                logger.error("ERROR persisting PensoLocation: ", e);
                            }
                        } else {
                            logger.debug("no modified data for PensoLocation: {}", pl.getName());
                            pl.setMessageType(PensoLocation.MessageType.NONEWDATA);
                            pl.setMessage(resourceMap.getString("sync.no.new.data.text"));
                        }
                        // This covers the no-change branch: a location that was already dirty is
                        // still written to the cache even though the sync found nothing new.
                        if (pl.isDirty()) {
                            // persist the location if it is still marked dirty
                            pl.setDirty(false);
                            try {
                                cache.persist(pl);
                            } catch (Exception e) {
                                logger.error("ERROR persisting PensoLocation: ", e);
                            }
                        }

                    } catch (MalformedURLException e) {
                        logger.error("Error: {}", e);
                        pl.setMessageType(PensoLocation.MessageType.ERROR);
                        pl.setMessage(e.getMessage());
                    } catch (FileNotFoundException fnfe) {
                        logger.error("File not found: {}", fnfe.getMessage());
                        // The task's status message includes the exception text, while the
                        // location's own message uses the same key without it.
                        setMessage(resourceMap.getString("sync.error.notfound.text", fnfe.getMessage()));
                        pl.setMessageType(PensoLocation.MessageType.NOTFOUND);
                        pl.setMessage(resourceMap.getString("sync.error.notfound.text"));
                    } catch (IllegalArgumentException iae) {
                        logger.error("Error: {}", iae);
                        setMessage(resourceMap.getString("sync.error.address.text", iae.getMessage()));
                        pl.setMessageType(PensoLocation.MessageType.ERROR);
                        pl.setMessage(resourceMap.getString("sync.error.address.text"));
                    } catch (AuthenticationFailedException e) {
                        logger.error("authentication error for scaleId: {}", pl.getScaleId());
                        pl.setMessageType(PensoLocation.MessageType.ERROR);
                        pl.setMessage(resourceMap.getString("sync.error.authentication.text"));
                    } catch (MessagingException e) {
                        logger.error("error: aunknown host for scaleId: {}", pl.getScaleId());
                        pl.setMessageType(PensoLocation.MessageType.NOTFOUND);
                        pl.setMessage(resourceMap.getString("sync.error.unknownhost.text"));
                    } catch (UnknownHostException e) {
                        logger.error("error: aunknown host for scaleId: {}", pl.getScaleId());
                        pl.setMessageType(PensoLocation.MessageType.NOTFOUND);
                        pl.setMessage(resourceMap.getString("sync.error.unknownhost.text"));
                    } catch (IllegalAccessException e) {
                        logger.error("access forbidden for scaleId: {}", pl.getScaleId());
                        pl.setMessageType(PensoLocation.MessageType.ERROR);
                        pl.setMessage(resourceMap.getString("sync.error.forbidden.text"));
                    } catch (IOException ioe) {
                        logger.error("Error: {}", ioe);
                        setMessage(resourceMap.getString("sync.error.io.text", ioe.getMessage()));
                        pl.setMessageType(PensoLocation.MessageType.ERROR);
                        pl.setMessage(resourceMap.getString("sync.error.io.text", ioe.getMessage()));
                    } catch (Exception e) {
                        logger.error("Error: {}", e);
                        pl.setMessageType(PensoLocation.MessageType.ERROR);
                        pl.setMessage(e.getMessage());
                    }
                } // !pl.isArchive()
                // i advances once per location, archived or not, matching the progress range.
                i++;
            }

            return null;
        }

        @Override
        protected void succeeded(Object result) {
            Logger logger = LoggerFactory.getLogger(this.getClass());
            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
            this.stopTime = System.currentTimeMillis();
            logger.debug("Synchronization completed in {} ms.", (double) (this.stopTime - this.startTime) / 1000);
            setMessage(String.format(resourceMap.getString("syncLocationsDone.text"), ((double) (this.stopTime - this.startTime) / 1000)));

            if (testPrsList.size() > 0) {

                StringBuilder sb = new StringBuilder();
                // One pattern both prints each test's date and parses the fixed cutoff literal
                // used below.
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                Boolean warnDate = false;

                for (PensoRecordsSummary testPrs : testPrsList) {
                    sb.append(resourceMap.getString("sync.test.message.scale.text", testPrs.getScaleId(), df.format(testPrs.getDate())));

                    try {
                        // A test dated before the cutoff parsed from the literal sets warnDate,
                        // which appends a clock warning once after all entries. The literal always
                        // matches the pattern, and a ParseException is ignored.
                        if (testPrs.getDate().before(df.parse("01.01.2010 00:00"))) {
                            logger.debug("reveived test with invalid date");
                            warnDate = true;
                        }
                    } catch (ParseException ex) {
                    }
                }


                if (warnDate == true) {
                    // append warning about invalid clock settings
                    sb.append("\n\n");
                    sb.append(resourceMap.getString("warn.clock"));
                }


                logger.debug("number of TEST PensoRecordsSummary entities: {}", testPrsList.size());
                // All collected tests appear in a single information dialog over the main frame
                // instead of one dialog per location.
                JOptionPane.showMessageDialog(PensoApp.getApplication().getMainFrame(),
                        resourceMap.getString("sync.test.message.text", sb.toString()),
                        resourceMap.getString("sync.test.message.title"),
                        JOptionPane.INFORMATION_MESSAGE,
                        resourceMap.getIcon("sync.test.message.icon"));

            }

            // Edit and remove are enabled regardless of whether a location is currently selected.
            syncWebButton.setEnabled(true);
            editButton.setEnabled(true);
            removeButton.setEnabled(true);


            if (this.syncDialog != null) {
                this.syncDialog.setVisible(false);
            }
        }
    }

    /**
     * Returns the JOptionPane option constant for the user's choice; the default confirm dialog
     * offers yes, no and cancel.
     */
    public int showInvalidScaleIDDialog() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
        this.requestFocus();
        int response = JOptionPane.showConfirmDialog(this, resourceMap.getString("warn.id.not.match.location.text"));
        return response;
    }

    /**
     * Same pattern as showInvalidScaleIDDialog with a different message; the caller reads the
     * returned option constant.
     */
    public int showPensoDataImportDialog() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
        this.requestFocus();
        int response = JOptionPane.showConfirmDialog(this, resourceMap.getString("info.clipboard.data.text"));
        return response;
    }

    /**
     * Same pattern again, asking about data for a location that is not known.
     */
    public int showPensoDataImportCreatePensoLocationDialog() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
        this.requestFocus();
        int response = JOptionPane.showConfirmDialog(this, resourceMap.getString("info.unknown.location.text"));
        return response;
    }

    /**
     * Unlike the other confirm helpers this one offers only yes and no, and shows the location's
     * name and a title.
     */
    public int showRemovePensoLocationDialog(PensoLocation pl) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
        this.requestFocus();
        int response = JOptionPane.showConfirmDialog(this, resourceMap.getString("info.remove.location.text", pl.getName()), resourceMap.getString("info.remove.location.title"), JOptionPane.YES_NO_OPTION);
        return response;
    }

    /**
     * Nothing to refresh; the views update as locations are added, moved or removed.
     */
    @Override
    public void refresh() {
    }

    /**
     * The texts are read again from this class's resource map rather than derived from the event's
     * locale. This also resets the sync button's tooltip, replacing any interface status text it
     * showed.
     */
    @Override
    public void onLocaleChange(LocaleChangeEvent event) {
        event.getLocale();

        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        this.syncWebButton.setText(resourceMap.getString("syncWebButton.text"));
        this.syncWebButton.setToolTipText(resourceMap.getString("syncWebButton.toolTipText"));
        this.addButton.setText(resourceMap.getString("addButton.text"));
        this.addButton.setToolTipText(resourceMap.getString("addButton.toolTipText"));
        this.addGuestButton.setText(resourceMap.getString("addGuestButton.text"));
        this.addGuestButton.setToolTipText(resourceMap.getString("addGuestButton.toolTipText"));
        this.removeButton.setText(resourceMap.getString("removeButton.text"));
        this.removeButton.setToolTipText(resourceMap.getString("removeButton.toolTipText"));
        this.editButton.setText(resourceMap.getString("editButton.text"));
        this.editButton.setToolTipText(resourceMap.getString("editButton.toolTipText"));

        this.temporaryGroupPanel.setTitle(resourceMap.getString("titleLabel.temporary.text"));
        this.locationsGroupPanel.setTitle(resourceMap.getString("titleLabel.locations.text"));
        this.friendsGroupPanel.setTitle(resourceMap.getString("titleLabel.friends.text"));
        this.archiveGroupPanel.setTitle(resourceMap.getString("titleLabel.archive.text"));
        this.friendsArchiveGroupPanel.setTitle(resourceMap.getString("titleLabel.friendsArchive.text"));

        // The cast relies on the editor installed in initExtraComponents still being in place.
        PensoCompareComboBoxEditor comboBoxEditor = (PensoCompareComboBoxEditor) this.compareComboBox.getEditor();
        comboBoxEditor.setDefaultText(resourceMap.getString("compareBox.text"));
        comboBoxEditor.setDefaultIcon(resourceMap.getIcon("compareBox.icon"));

        this.clearComboBoxLabel.setText(resourceMap.getString("clearComboBoxLabel.text"));

        this.setTitle(resourceMap.getString("tab.title"));
    }

    /**
     * Returned tasks are run by the framework; loadPensoLocations instead calls execute on the
     * task directly, so that run is not registered with the TaskService.
     */
    @Action
    public Task loadLocationsClicked() {
        return new LoadLocationsTask(PensoApp.getInstance());
    }

    public void loadPensoLocations() {
        Task t = new LoadLocationsTask(PensoApp.getInstance());
        t.execute();
    }

    /**
     * Disables the sync button on construction; succeeded enables it again and may then start a
     * sync.
     */
    private class LoadLocationsTask extends org.jdesktop.application.Task<Object, Void> {

        Long startTime;
        Long stopTime;

        LoadLocationsTask(org.jdesktop.application.Application app) {
            super(app);
            syncWebButton.setEnabled(false);
        }

        @Override
        protected Object doInBackground() {
            Logger logger = LoggerFactory.getLogger(this.getClass());
            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);

            PensoCache cache = new PensoCache();
            // Each cached file is loaded and handed to the location controller; a file that loads
            // as null is logged and skipped.
            ArrayList<File> fileList = cache.find();
            PensoLocationController plc = PensoApp.getApplication().getPensoLocationController();

            int i = 0;

            this.startTime = System.currentTimeMillis();

            for (File f : fileList) {

                // Progress runs from 0 to size minus 1, which has no width for a single file, so
                // it is set only for two or more files. With 3 files the values 0, 1 and 2 give 0,
                // 50 and 100 percent.
                if (fileList.size() > 1) {
                    setProgress(i, 0, fileList.size() - 1);
                }

                setMessage(resourceMap.getString("loadLocation.text", f.getName()));
                PensoLocation pl = cache.load(f);
                if (pl != null) {
                    logger.debug("Successfully loaded PensoLocation: [{}] {}", pl.getId(), pl.getName());
                    plc.addPensoLocation(pl);
                } else {
                    logger.error("Loading PensoLocation from file {} returned null!", f.getAbsolutePath());
                }
                i++;
            }
            return null;
        }

        @Override
        protected void succeeded(Object result) {
            Logger logger = LoggerFactory.getLogger(this.getClass());
            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
            this.stopTime = System.currentTimeMillis();
            logger.debug("Loading completed in {} ms.", (double) (this.stopTime - this.startTime) / 1000);
            setMessage(String.format(resourceMap.getString("loadLocationsDone.text"), ((double) (this.stopTime - this.startTime) / 1000)));
            syncWebButton.setEnabled(true);
            // resize table
            packTable();

            /**
             * load history for compare
             */
            loadCompareHistory();

            // This preference node belongs to PensoApp's package, which differs from the node
            // holding "homeView" for this class.
            Preferences prefs = Preferences.userNodeForPackage(PensoApp.class);
            if (prefs.getBoolean("auto.sync", DEFAULT_AUTO_SYNC)) {
                syncButtonClicked();
            }
        }
    }

    /**
     * Empties the stored history and saves it, then rebuilds the combo box with only the separator
     * and the clear label, and empties the pending drop list.
     */
    private void clearCompareHistory() {
        PensoCompareController pcc = PensoCompareController.getInstance();
        pcc.getHistory().clear();
        pcc.save();

        this.compareComboBox.removeAllItems();
        this.compareList.clear();
        this.compareComboBox.addItem(new JSeparator(JSeparator.HORIZONTAL));
        this.compareComboBox.addItem(this.clearComboBoxLabel);
    }

    /**
     * Inserting each stored item at index 0 reverses the order, so history items A, B, C show as
     * C, B, A, then the separator and the clear label. Selecting null makes the editor show its
     * default text and icon.
     */
    private void loadCompareHistory() {
        PensoCompareController pcc = PensoCompareController.getInstance();
        pcc.load();
        for (PensoCompareHistoryItem item : pcc.getHistory().getHistoryItems()) {
            this.compareComboBox.insertItemAt(item, 0);
        }
        this.compareComboBox.addItem(new JSeparator(JSeparator.HORIZONTAL));
        this.compareComboBox.addItem(this.clearComboBoxLabel);
        this.compareComboBox.setSelectedItem(null);

    }

    /**
     * compare PensoLocations that have been added 
     * via drag and drop
     */
    private void comparePensoLocations() {
        Logger logger = LoggerFactory.getLogger(this.getClass());

        comparePensoLocations(compareList);
        logger.debug("comparePensoLocations!");
        if (compareList.size() > 0) {
        }

        // reset for next drag
        compareList = new PensoCompareHistoryItem();
    }

    /**
     * compare the given HistoryItem
     * @param item HistoryItem to compare
     */
    private void comparePensoLocations(PensoCompareHistoryItem item) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
        Logger logger = LoggerFactory.getLogger(this.getClass());

        if (item.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    resourceMap.getString("compare.list.empty.message"));
        } else {

            /**
             * Lookup the PensoLocations of the item.
             */
            PensoLocationController plc = PensoApp.getApplication().getPensoLocationController();
            List<PensoLocation> list = plc.getPensoLocations(item);

            if (!list.isEmpty()) {


                /**
                 * Add to History.
                 */
                PensoCompareController pcc = PensoCompareController.getInstance();
                if (!pcc.getHistory().contains(item)) {
                    logger.debug("HistoryItem not in History yet!");
                    pcc.getHistory().add(item);
                    pcc.save();
                    compareComboBox.insertItemAt(item, 0);
                } else {
                    logger.debug("HistoryItem already in History.");
                }

                /**
                 * Create new compare tab.
                 */
                PensoView pensoView = PensoApp.getApplication().getView();
                pensoView.removeTab(pensoView.findTab("COMPARE"));
                PensoCompareTab pct = new PensoCompareTab(list);
                pensoView.addTab(pct);
            }
            // reset for next drag
            compareList = new PensoCompareHistoryItem();
        }
    }

    /**
     * Behaves like a click on the combo box button with no history entry selected: it compares the
     * locations collected by drops.
     */
    @Action
    public void compareButtonClicked() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
        Logger logger = LoggerFactory.getLogger(this.getClass());
        logger.debug("compareButtonClicked!");
        comparePensoLocations();
    }

    /**
     * Handle actions from compareComboBox and its button.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        logger.debug("actionPerformed: {}", e);
        logger.debug("actionPerformed command: {}", e.getActionCommand());


        if (e.getSource() == compareComboBox) {
            if (e.getActionCommand() != null && e.getActionCommand().equals("comboBoxEdited")) {
            }
            // Only events whose modifiers include BUTTON1_MASK (a left-button pick) act on the
            // selected entry. Combo box events without that bit fall through here without starting
            // a compare or a clear.
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                logger.debug("actionPerformed mouse event mask!");
                Object o = compareComboBox.getSelectedItem();
                if (o instanceof PensoCompareHistoryItem) {
                    comparePensoLocations((PensoCompareHistoryItem) o);
                }
                if (o == clearComboBoxLabel) {
                    logger.debug("clear history event!");
                    clearCompareHistory();
                }
            }
        }
        // After a drop the selected item is compareList itself, so this branch normally passes
        // that same object. For example, dropping A and then B and clicking the button compares A
        // and B, opens the tab, and leaves a new empty list for the next drag.
        if (e.getSource() == this.comboBoxButton) {
            logger.debug("actionPerformed from comboBoxButton: {}", e);
            Object o = compareComboBox.getSelectedItem();
            if (o instanceof PensoCompareHistoryItem) {
                comparePensoLocations((PensoCompareHistoryItem) o);
            } else {
                comparePensoLocations();
            }
        }
    }

    /**
     * Drop implementation for compareComboBox.
     */
    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
    }

    /**
     * Handles drops on the combo box button. A PensoLocation is read from the first offered flavor
     * and added once, and duplicates are ignored. String drops are accepted and their text is not
     * used. dropComplete(true) is reached through the finally block unless the drop is rejected.
     */
    @Override
    public void drop(DropTargetDropEvent dtde) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
        Logger logger = LoggerFactory.getLogger(this.getClass());
        logger.debug("drop!");

        boolean rejected = false;
        try {
            Transferable t = dtde.getTransferable();
            logger.debug("getTransferable(): {}", t);

            DataFlavor d[] = t.getTransferDataFlavors();

            if (dtde.isDataFlavorSupported(new DataFlavor(PensoLocation.class, "PensoLocation"))) {
                logger.debug("DnD supports PensoLocation DataFlavor");
                dtde.acceptDrop(dtde.getDropAction());
                PensoLocation tempPl = (PensoLocation) t.getTransferData(d[0]);
                if (tempPl != null) {
                    logger.debug("DnD: got a PensoLocation! {}", tempPl.getName());
                    if (!compareList.contains(tempPl)) {
                        compareList.add(tempPl);
                        logger.debug("Added PensoLocation {} to list for comparison.", tempPl.getName());
                        logger.debug("List size: {}", compareList.size());
                        // Selecting null first forces a real selection change, because setting the
                        // same list object again would not update the editor to show the grown
                        // list.
                        this.compareComboBox.setSelectedItem(null);
                        this.compareComboBox.setSelectedItem(compareList);
                    } else {
                        logger.debug("PensoLocation {} already in list!", tempPl.getName());
                    }
                } else {
                    logger.debug("DnD: dropped PensoLocation is null!");
                }
            } else if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                logger.debug("DnD supports DataFlavor.stringFlavor");
                dtde.acceptDrop(dtde.getDropAction());
                String s = (String) t.getTransferData(DataFlavor.stringFlavor);
            } else {
                dtde.rejectDrop();
                rejected = true;
            }

            // A file list flavor is only logged; it is not read.
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                logger.debug("DnD supports DataFlavor.javaFileListFlavor");
            }
        } catch (IOException e) {
            logger.debug("DnD IOExcesption: ", e);
        } catch (UnsupportedFlavorException f) {
            logger.debug("DnD UnsupportedFlavorException: ", f);
        } finally {
            if (!rejected) {
                dtde.dropComplete(true);
            }
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    @Override
    public void keyPressed(KeyEvent e) {

        Logger logger = LoggerFactory.getLogger(this.getClass());
    }

    /**
     * Handled on key release, after the table has moved its selection, so the new row is read. The
     * view row is converted to a model row because the table is sorted; for example view row 0 can
     * be model row 3.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        Logger logger = LoggerFactory.getLogger(this.getClass());

        if (e.getSource() == pensoLocationTable) {
            if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_PAGE_UP || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                logger.debug("key event up/down on recordsTable");
                if (this.pensoLocationTable.getSelectedRow() != -1) {
                    int row = pensoLocationTable.convertRowIndexToModel(this.pensoLocationTable.getSelectedRow());
                    PensoLocation pl = this.pensoLocationTableModel.getPensoLocation(row);
                    if (pl != null) {
                        PensoApp.getApplication().getPensoLocationController().setSelectedPensoLocation(pl);
                    }
                }
            }
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * A single left click hands the row's location to the controller as selected; a double click
     * opens that location's records summary. The first click of a double click already sets the
     * selection.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        if (e.getSource() == pensoLocationTable) {
            if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
                if (this.pensoLocationTable.getSelectedRow() != -1) {
                    int row = pensoLocationTable.convertRowIndexToModel(this.pensoLocationTable.getSelectedRow());

                    PensoLocation pl = this.pensoLocationTableModel.getPensoLocation(row);

                    if (pl != null) {
                        logger.debug("mouseClicked clickCount == 1 on row [{}]: {}", row, pl.getName());
                        PensoApp.getApplication().getPensoLocationController().setSelectedPensoLocation(pl);
                    }
                }
            }
            if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
                if (this.pensoLocationTable.getSelectedRow() != -1) {
                    int row = pensoLocationTable.convertRowIndexToModel(this.pensoLocationTable.getSelectedRow());

                    PensoLocation pl = this.pensoLocationTableModel.getPensoLocation(row);

                    if (pl != null) {
                        PensoRecordsSummaryController summaryController = PensoApp.getApplication().getPensoRecordsSummaryController();
                        summaryController.openPensoRecordsSummary(pl);
                    }
                }
            }
        }
    }

    /**
     * The dialog is modal, so setVisible blocks until it closes; the dialog and the sync
     * controller are removed as observers afterwards, so they only receive service events while it
     * is open.
     */
    @Action
    public void pensoInterfaceButtonClicked() {
        PensoInterfaceDebugDialog dialog = new PensoInterfaceDebugDialog(PensoApp.getApplication().getMainFrame(), true);
        dialog.setPensoInterfaceService(this.pensoInterfaceService);
        this.pensoInterfaceService.addObserver(dialog);
        PensoInterfaceSyncController pisc = new PensoInterfaceSyncController();
        this.pensoInterfaceService.addObserver(pisc);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        this.pensoInterfaceService.deleteObserver(dialog);
        this.pensoInterfaceService.deleteObserver(pisc);
    }

    /**
     * Switching to blocks clears both the table selection and the controller's selection before
     * showing the card, then saves the choice; switching to the table below keeps any selection.
     */
    @Action
    public void viewBlockButtonClicked() {
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        pensoLocationTable.clearSelection();
        PensoApp.getApplication().getPensoLocationController().setSelectedPensoLocation(null);
        contentPanelLayout.show(startContentPanel, "block");
        prefs.put("homeView", "block");
    }

    @Action
    public void viewTableButtonClicked() {
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        contentPanelLayout.show(startContentPanel, "table");
        prefs.put("homeView", "table");
    }

    /**
     * Passes true where newLocationButtonClicked passes false; the controller decides what the
     * flag changes.
     */
    @Action
    public void addGuestClicked() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        PensoLocationController locationController = PensoApp.getApplication().getPensoLocationController();
        locationController.newPensoLocation(true);
    }
}
