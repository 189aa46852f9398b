/*
 * Shows one summary of a location's measurement records as a table above a multi-axis JFreeChart,
 * and lets the user page between summaries, export the table or the chart, and correct a weight by
 * dragging its chart point. The constructor and refresh run initTab and then initExtraComponents,
 * which fills a new PensoRecordsTableModel, builds the chart with createChart and fills its series
 * with updateChart. Every change in the model reaches tableChanged, which recalculates the
 * summary, notifies the location's observers and redraws the chart. It persists through PensoCache
 * only while no drag is active. The drag fields carry one correction from chartMouseClicked
 * through chartMouseMoved.
 */
package net.alrevio.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import org.jdesktop.swingx.table.DatePickerCellEditor;
import javax.swing.table.TableColumn;

import net.alrevio.PensoApp;
import net.alrevio.io.PensoCache;
import net.alrevio.io.PensoDaoException;
import net.alrevio.io.PensoPdfWriter;
import net.alrevio.io.PensoWriter;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecord;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.model.PensoRecordsTableModel;
import net.alrevio.util.LocaleChangeEvent;
import net.alrevio.util.LocaleChangeListener;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYImageAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Align;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * The tab is its own listener for table-model changes, mouse and key events on the table, popup
 * menu actions, locale changes and chart mouse events. Each handler therefore tells its sources
 * apart by comparing getSource with the menu item or table fields, or a chart entity's dataset
 * with dsWeight.
 */
public class PensoRecordsTab extends PensoTab
        implements TableModelListener, MouseListener, KeyListener, ActionListener, LocaleChangeListener, ChartMouseListener {

    /**
     * Owner of the shown summary. Its precision picks the rounding used throughout: 100 means one
     * fraction digit, and any other value means two. It also supplies the ordered summary list
     * used for navigation and for finding the previous day.
     */
    private PensoLocation pensoLocation;
    /**
     * The summary currently displayed. The navigation buttons replace it and then call refresh, so
     * every later rebuild reads the new value.
     */
    private PensoRecordsSummary pensoRecordsSummary;
    /**
     * Rebuilt on every initExtraComponents run. Its records feed both the table and updateChart,
     * and its change events drive tableChanged.
     */
    private PensoRecordsTableModel prtm;
    private JPopupMenu popupMenu;
    private JMenuItem exportDataMenuItem;
    private JMenuItem exportAllDataMenuItem;
    private JFreeChart chart;
    private PensoChartPanel chartPanel;
    /**
     * Set from the loaded records in initExtraComponents before createChart runs. createChart
     * reads them to decide whether to add the brood chamber series and the humidity dataset and
     * axis.
     */
    private boolean hasHumidity = false;
    private boolean hasBroodChamberTemperature = false;
    /**
     * Passed to getPensoRecordsSummaryList by the navigation methods and checkNavigationButtons to
     * choose which summaries can be paged to.
     */
    private Boolean showTestData = false;

    /**
     * createChart creates these series and updateChart clears and refills them. Each point is
     * keyed by the Hour period of a record's date.
     */
    private TimeSeries tsWeightDiff;
    private TimeSeries tsWeight;
    private TimeSeries tsTemperature;
    private TimeSeries tsPrecipitation;
    private TimeSeries tsHumidity;
    private TimeSeries tsBroodChamber;

    /**
     * One collection per plot dataset index, 0 to 4. The mouse handlers compare an entity's
     * dataset with dsWeight by identity to know whether a weight point was hit.
     */
    private TimeSeriesCollection dsWeightDiff;
    private TimeSeriesCollection dsWeight;
    private TimeSeriesCollection dsTemperature;
    private TimeSeriesCollection dsPrecipitation;
    private TimeSeriesCollection dsHumidity;

    /**
     * Kept as fields so the adjust methods can change a range after createChart has built the
     * plot.
     */
    private NumberAxis weightAxis;
    private NumberAxis weightDiffAxis;
    private NumberAxis temperatureAxis;
    private NumberAxis precipitationAxis;
    private NumberAxis humidityAxis;

    boolean drag = false;
    /**
     * A non-null value means a drag correction is in progress on this weight point. It also stops
     * tableChanged from persisting and refreshing other tabs until the drag ends.
     */
    XYItemEntity dragEntity = null;
    /**
     * The record's weight correction before the drag began. It is restored on a right-click cancel
     * and stays null if the record had none.
     */
    BigDecimal dragInitialCorrectionValue = null;
    /**
     * The Y value of the dragged point at drag start. This is the plotted cumulative gain, not the
     * raw scale weight, so it is in the same units as the mouse position on the weight axis.
     */
    BigDecimal dragInitialWeightValue = null;
    BigDecimal dragCorrection = null;
    /**
     * The last correction written to the record. A move that rounds to the same value is skipped,
     * which avoids firing the model again.
     */
    BigDecimal dragLastCorrection = new BigDecimal("0.0");
    /**
     * Time in milliseconds of the last throttled axis rescale in updateChart. It stays null until
     * the first unforced rescale.
     */
    Long lastAxesAdjustment = null;
    /**
     * One and two fraction digit formats, chosen by location precision for tooltips and the
     * correction annotation text.
     */
    DecimalFormat df1 = new DecimalFormat("0.0");
    DecimalFormat df2 = new DecimalFormat("0.00");

    /**
     * A text box drawn in the plot only while a drag is active. It shows the dragged record's
     * weight difference.
     */
    private XYTextAnnotation correctionAnnotation;
    private XYImageAnnotation correctionHelpAnnotation;

    /** Creates a tab showing the records of one summary of a location. */
    public PensoRecordsTab(PensoLocation pl, PensoRecordsSummary prs) {
        // Both fields must be set before initTab, which reads them. initComponents must run before
        // initExtraComponents, because the latter configures the table, split pane and content
        // panel it creates.
        this.pensoLocation = pl;
        this.pensoRecordsSummary = prs;
        initTab();
        initComponents();
        initExtraComponents();
    }

    /**
     * Also called by refresh after navigation. Each call builds a fresh table model, popup menu
     * and chart for the current summary.
     */
    public final void initExtraComponents() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        ResourceMap recordsResourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoRecordsTableModel.class);
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        if (pensoLocation != null) {

        }
        // The column control lets the user hide columns. This is why editRemarksCol converts a
        // model column index to a view index.
        recordsTable.setColumnControlVisible(true);
        recordsTable.setHighlighters(HighlighterFactory.createSimpleStriping());

        // The model is given the location before the records are added.
        prtm = new PensoRecordsTableModel();
        prtm.setPensoLocation(this.pensoLocation);
        recordsTable.setModel(prtm);
        recordsTable.setFillsViewportHeight(true);

        // With precision 100, every Double and BigDecimal column shows one fraction digit, and
        // otherwise two. The column-specific renderers set below override this default.
        if (this.pensoLocation != null && this.pensoLocation.getPrecision() == 100) {
            recordsTable.setDefaultRenderer(Double.class, new PensoFractionCellRenderer(1));
            recordsTable.setDefaultRenderer(BigDecimal.class, new PensoFractionCellRenderer(1));
        } else {
            recordsTable.setDefaultRenderer(Double.class, new PensoFractionCellRenderer(2));
            recordsTable.setDefaultRenderer(BigDecimal.class, new PensoFractionCellRenderer(2));
        }
        // Temperature always shows one digit, whatever the location precision.
        recordsTable.getColumnModel().getColumn(PensoRecordsTableModel.TEMPERATURE_COLUMN).setCellRenderer(new PensoFractionCellRenderer(1));
        recordsTable.getColumnModel().getColumn(PensoRecordsTableModel.REMARKS_COLUMN).setCellRenderer(new PensoRemarksCellRenderer());
        recordsTable.getColumnModel().getColumn(PensoRecordsTableModel.REMARKS_COLUMN).setCellEditor(new PensoRemarksCellEditor());
        // add initial data:
        prtm.add(this.pensoRecordsSummary.getPensoRecords());

        // The date column renders both date and time and is edited through a date picker.
        TableColumn dateCol = recordsTable.getColumnModel().getColumn(PensoRecordsTableModel.DATE_COLUMN);
        PensoDateCellRenderer dateCellRenderer = new PensoDateCellRenderer();
        dateCellRenderer.setFormat(PensoDateCellRenderer.Format.DATE_AND_TIME);
        dateCol.setCellRenderer(dateCellRenderer);

        TableCellEditor dateCellEditor = new DatePickerCellEditor();
        dateCol.setCellEditor(dateCellEditor);

        // A single non-null humidity or brood chamber value in any record is enough to keep that
        // column visible and to add its series to the chart.
        for (PensoRecord pr : prtm.getPensoRecords()) {
            if (pr.getHumidity() != null) {
                hasHumidity = true;
            }
            if (pr.getBroodChamberTemperature() != null) {
                hasBroodChamberTemperature = true;
            }
        }
        // The columns are looked up by the title string taken from the table model's resource map,
        // so that string must match the column's identifier in the table.
        if (!hasHumidity) {
            recordsTable.getColumnExt(recordsResourceMap.getString("column.humidity.title")).setVisible(false);
        }
        if (!hasBroodChamberTemperature) { // Falls keine Temperaturfühler vorhanden ist --> Temperaturkolumne ausblenden
            recordsTable.getColumnExt(recordsResourceMap.getString("column.broodchamber.title")).setVisible(false);
        }

        // With sorting off, a view row always equals its model row. scrollTableToRow and
        // editRemarksCol rely on this when they pass model rows to the table.
        recordsTable.setSortable(false);

        recordsTable.packAll(); // set size so that all content in all cells are visible

        // This listener is registered only after the initial records were added, so loading data
        // does not run tableChanged, which would persist the location and notify observers.
        prtm.addTableModelListener(this);
        recordsTable.addKeyListener(this);

        // JSplitPane fires lastDividerLocation whenever the divider is moved. The handler then
        // stores the current position in the package preference node, which every tab of this
        // class shares.
        PropertyChangeListener dividerChangeListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent changeEvent) {
                Preferences prefs = Preferences.userNodeForPackage(getClass());
                JSplitPane sourceSplitPane = (JSplitPane) changeEvent.getSource();
                String propertyName = changeEvent.getPropertyName();
                if (propertyName.equals("lastDividerLocation")) {
                    int current = sourceSplitPane.getDividerLocation();
                    prefs.putInt("divider.location", current);
                }

            }
        };
        splitPane.addPropertyChangeListener(dividerChangeListener);
        // Restores the saved divider position. The default of 250 matches initComponents.
        int dividerLocation = prefs.getInt("divider.location", 250);
        splitPane.setDividerLocation(dividerLocation);
        popupMenu = createPopupMenu();
        recordsTable.addMouseListener(this);

        // createChart must come first, because it creates the series and axes that updateChart
        // fills and rescales. Passing true forces the axes to fit the data without throttling.
        createChart();
        updateChart(true);
        checkNavigationButtons();

        adjustColumns();
    }

    /**
     * Derives the tab's id, title, icon and single-tab flag from the resource map, the location
     * and the current summary.
     */
    @SuppressWarnings("deprecation")
    private void initTab() {
        org.jdesktop.application.ResourceMap resourceMap =
                Application.getInstance(PensoApp.class).getContext().getResourceMap(getClass());
        // first and last are null for a summary without records. The date strings then stay null.
        PensoRecord firstPr = pensoRecordsSummary.first();
        PensoRecord lastPr = pensoRecordsSummary.last();
        String dateStartStr = null;
        String dateStopStr = null;
        DateFormat df = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
        if (firstPr != null) {
            dateStartStr = df.format(firstPr.getDate());
        }
        if (lastPr != null) {
            dateStopStr = df.format(lastPr.getDate());
        }
        // The id is formatted from the location id, so the id depends only on the location and not
        // on which summary is shown.
        setId(String.format(resourceMap.getString("tab.id"), pensoLocation.getId()));
        setType(PensoTab.Type.PENSORECORDS);
        // The title shows the location name and the date of the summary's last record.
        setTitle(String.format(resourceMap.getString("tab.title"), pensoLocation.getName(), dateStopStr));
        setIcon(resourceMap.getIcon("tab.icon"));
        setSingleTab(resourceMap.getBoolean("tab.singleTab"));
    }

    /**
     * Both items are kept in fields so actionPerformed can recognise them by identity.
     */
    private JPopupMenu createPopupMenu() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        JPopupMenu pm;
        pm = new JPopupMenu();
        exportDataMenuItem = new JMenuItem(resourceMap.getString("popup.export.data.text"));
        exportDataMenuItem.addActionListener(this);
        exportAllDataMenuItem = new JMenuItem(resourceMap.getString("popup.export.all.data.text"));
        exportAllDataMenuItem.addActionListener(this);
        pm.add(exportDataMenuItem);
        pm.add(exportAllDataMenuItem);
        return pm;
    }

    /**
     * Exporting the selection is offered only when at least one row is selected. Exporting all
     * rows is always enabled.
     */
    public void showPopupMenu(MouseEvent e) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        Logger logger = LoggerFactory.getLogger(this.getClass());
        logger.debug("Showing popup menu.");
        int[] rows = recordsTable.getSelectedRows();
        if (rows.length > 0) {
            exportDataMenuItem.setEnabled(true);
        } else {
            exportDataMenuItem.setEnabled(false);
        }
        this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Popup triggers arrive on press on some platforms and on release on others, so press, click
     * and release each check isPopupTrigger.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
        super.mousePressed(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
        super.mouseClicked(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
        super.mouseClicked(e);
    }

    /**
     * The menu item that fired picks the mode: the selection item exports only selected rows, and
     * the other item exports the whole table.
     */
    public void actionPerformed(ActionEvent e) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        logger.debug("action performed: {}", e);

        if (e.getSource() == exportDataMenuItem) {
            logger.debug("event on export data menu item!");
            exportData(true);
        }
        if (e.getSource() == exportAllDataMenuItem) {
            logger.debug("event on export all data menu item!");
            exportData(false);
        }
    }

    /**
     * A null file from the selector means the dialog was cancelled, and nothing is written. Writer
     * errors are logged and shown with the exception's own message.
     */
    private void exportData(boolean onlySelected) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        Logger logger = LoggerFactory.getLogger(getClass());
        PensoExportFormatSelector selector = new PensoExportFormatSelector();
        selector.setFileName(getTitle());
        selector.chooseFile();
        if (selector.getFile() != null) {
            PensoWriter writer = selector.getWriter();
            if (writer != null) {
                try {
                    writer.write(recordsTable, onlySelected);
                } catch (Exception e) {
                    logger.error("Export error!", e);
                    JOptionPane.showMessageDialog(null, e.getMessage(), resourceMap.getString("export.error.message.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                logger.error("Could not find suitable PensoWriter for {}", selector.getFormat());
            }
        }
    }

    /**
     * Ctrl+Shift+E on the table switches the model to editable. This key handler is the only place
     * in this class that does so.
     */
    public void keyPressed(KeyEvent e) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        if (e.getSource() == recordsTable && e.isControlDown() && e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_E) {
            logger.debug("SHIFT CTRL-E pressed on recordsTable!");
            prtm.setEditable(true);
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Runs for every model change, including the fireTableDataChanged calls from the chart drag
     * code.
     */
    public void tableChanged(TableModelEvent e) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        // A full data-changed event reports first row 0, so for such events pr is the first
        // record. The block then runs whenever the table has rows. If no record is found for the
        // row, nothing happens.
        int row = e.getFirstRow();
        int col = e.getColumn();
        logger.debug("table changed event on row {} col {}", row, col);
        PensoRecord pr = prtm.getRow(row);
        if (pr != null) {
            logger.debug("affected PensoRecord: {}", pr.getDate());

            // - recalculate values for summary
            pensoRecordsSummary.calculateSummary();

            // - set pensoLocation dirty flag
            pensoLocation.setDirty(Boolean.TRUE);

            // - tell all observers that data has changed
            logger.debug("Notifying observers about data change");
            pensoLocation.setChanged();
            pensoLocation.notifyObservers(PensoLocation.PropertyChange.DATA);

            // update chart
            updateChart(false);

            // While a drag is active the change is not persisted and other tabs are not refreshed.
            // chartMouseClicked clears dragEntity before its final fire, so the finished
            // correction is saved once.
            if (dragEntity == null) {
                PensoCache cache = new PensoCache();
                try {
                    pensoLocation.setDirty(true);
                    cache.persist(pensoLocation);
                } catch (PensoDaoException ex) {
                    PensoApp.getApplication().getView().showPersistenceExceptionDialog(ex);
                }

                // refresh charts
                PensoTab tab = PensoApp.getApplication().getView().findTab("CHART_" + pensoLocation.getId());
                if (tab != null) {
                    logger.debug("tableChanged: found open chart tab!");
                    tab.refresh();
                } else {
                    logger.debug("tablechanged: No open chart tab found.");
                }
            }

        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The GUI builder creates the toolbar, the split pane and the table here. Most visible
        // texts and icons come from the resource map.
        jToolBar1 = new JToolBar();
        saveImageButton = new JButton();
        clipboardButtonButton = new JButton();
        printButton = new JButton();
        jSeparator1 = new JToolBar.Separator();
        firstButton = new JButton();
        previousButton = new JButton();
        nextButton = new JButton();
        lastButton = new JButton();
        splitPane = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        recordsTable = new JXTable();
        contentPanel = new JPanel();

        setName("Form"); // NOI18N

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);
        jToolBar1.setName("jToolBar1"); // NOI18N

        // The buttons are bound by name to the @Action methods of this class. Renaming one of
        // those methods unbinds its button.
        ActionMap actionMap = Application.getInstance().getContext().getActionMap(PensoRecordsTab.class, this);
        saveImageButton.setAction(actionMap.get("saveImageButtonClicked")); // NOI18N
        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(PensoRecordsTab.class);
        saveImageButton.setIcon(resourceMap.getIcon("saveImageButton.icon")); // NOI18N
        saveImageButton.setText(resourceMap.getString("saveImageButton.text")); // NOI18N
        saveImageButton.setToolTipText(resourceMap.getString("saveImageButton.toolTipText")); // NOI18N
        saveImageButton.setFocusable(false);
        saveImageButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        saveImageButton.setName("saveImageButton"); // NOI18N
        jToolBar1.add(saveImageButton);

        clipboardButtonButton.setAction(actionMap.get("copyButtonClicked")); // NOI18N
        clipboardButtonButton.setIcon(resourceMap.getIcon("clipboardButtonButton.icon")); // NOI18N
        clipboardButtonButton.setText(resourceMap.getString("clipboardButtonButton.text")); // NOI18N
        clipboardButtonButton.setToolTipText(resourceMap.getString("clipboardButtonButton.toolTipText")); // NOI18N
        clipboardButtonButton.setFocusable(false);
        clipboardButtonButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        clipboardButtonButton.setName("clipboardButtonButton"); // NOI18N
        jToolBar1.add(clipboardButtonButton);

        printButton.setAction(actionMap.get("printButtonClicked")); // NOI18N
        printButton.setIcon(resourceMap.getIcon("printButton.icon")); // NOI18N
        printButton.setText(resourceMap.getString("printButton.text")); // NOI18N
        printButton.setToolTipText(resourceMap.getString("printButton.toolTipText")); // NOI18N
        printButton.setFocusable(false);
        printButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        printButton.setName("printButton"); // NOI18N
        jToolBar1.add(printButton);

        jSeparator1.setName("jSeparator1"); // NOI18N
        jToolBar1.add(jSeparator1);

        firstButton.setAction(actionMap.get("firstButtonClicked")); // NOI18N
        firstButton.setIcon(resourceMap.getIcon("firstButton.icon")); // NOI18N
        firstButton.setText(resourceMap.getString("firstButton.text")); // NOI18N
        firstButton.setFocusable(false);
        firstButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        firstButton.setName("firstButton"); // NOI18N
        jToolBar1.add(firstButton);

        previousButton.setAction(actionMap.get("previousButtonClicked")); // NOI18N
        previousButton.setIcon(resourceMap.getIcon("previousButton.icon")); // NOI18N
        previousButton.setText(resourceMap.getString("previousButton.text")); // NOI18N
        previousButton.setToolTipText(resourceMap.getString("previousButton.toolTipText")); // NOI18N
        previousButton.setFocusable(false);
        previousButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        previousButton.setName("previousButton"); // NOI18N
        jToolBar1.add(previousButton);

        nextButton.setAction(actionMap.get("nextButtonClicked")); // NOI18N
        nextButton.setIcon(resourceMap.getIcon("nextButton.icon")); // NOI18N
        nextButton.setText(resourceMap.getString("nextButton.text")); // NOI18N
        nextButton.setFocusable(false);
        nextButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        nextButton.setName("nextButton"); // NOI18N
        jToolBar1.add(nextButton);

        lastButton.setAction(actionMap.get("lastButtonClicked")); // NOI18N
        lastButton.setIcon(resourceMap.getIcon("lastButton.icon")); // NOI18N
        lastButton.setText(resourceMap.getString("lastButton.text")); // NOI18N
        lastButton.setFocusable(false);
        lastButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        lastButton.setName("lastButton"); // NOI18N
        jToolBar1.add(lastButton);

        splitPane.setDividerLocation(250);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setName("splitPane"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // An empty placeholder model. initExtraComponents replaces it with a
        // PensoRecordsTableModel.
        recordsTable.setModel(new DefaultTableModel(new Object[][] {

        }, new String[] {

        }));
        recordsTable.setName("recordsTable"); // NOI18N
        jScrollPane1.setViewportView(recordsTable);

        splitPane.setTopComponent(jScrollPane1);

        // The content panel holds the chart. createChart later switches its layout to BorderLayout
        // and adds the chart panel.
        contentPanel.setBackground(resourceMap.getColor("contentPanel.background")); // NOI18N
        contentPanel.setName("contentPanel"); // NOI18N

        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(contentPanelLayout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGap(0, 695, Short.MAX_VALUE));
        contentPanelLayout.setVerticalGroup(contentPanelLayout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGap(0, 3, Short.MAX_VALUE));

        splitPane.setRightComponent(contentPanel);

        // The toolbar sits at its preferred height above the split pane, which takes the remaining
        // space.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
                splitPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 697, Short.MAX_VALUE)
                .addComponent(jToolBar1, GroupLayout.DEFAULT_SIZE, 697, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED).addComponent(splitPane,
                        GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE)));
    }// </editor-fold>//GEN-END:initComponents

    public PensoLocation getPensoLocation() {
        return pensoLocation;
    }

    public void setPensoLocation(PensoLocation pensoLocation) {
        this.pensoLocation = pensoLocation;
    }

    public PensoRecordsTableModel getPrtm() {
        return prtm;
    }

    public void setPrtm(PensoRecordsTableModel prtm) {
        this.prtm = prtm;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel contentPanel;
    private JButton firstButton;
    private JScrollPane jScrollPane1;
    private JToolBar.Separator jSeparator1;
    private JToolBar jToolBar1;
    private JButton lastButton;
    private JButton nextButton;
    private JButton previousButton;
    private JButton printButton;
    private JButton clipboardButtonButton;
    private JXTable recordsTable;
    private JButton saveImageButton;
    private JSplitPane splitPane;

    // End of variables declaration//GEN-END:variables

    public final void updateChart(boolean adjustAxes) {
        // Rebuilds every series from the current records, optionally preceded by the previous
        // day's last record as a reference. It then rescales the weight, weight difference and
        // precipitation axes, either at once or at most every 250 ms.
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());

        // The extremes stay null until the first value is seen. weightDiff and weightGain start at
        // zero.
        Double weightMin = null;
        Double weightMax = null;
        Double weightDiff = 0.0;
        Double weightGain = 0.0;
        Double weightPrev = null;
        Double weightGainMin = null;
        Double weightGainMax = null;
        Double weightDiffMax = null;
        Double weightDiffMin = null;
        Double precipitationMax = null;

        // Clearing first means repeated calls replace points instead of adding to them.
        tsWeight.clear();
        tsWeightDiff.clear();
        tsTemperature.clear();
        tsPrecipitation.clear();
        tsHumidity.clear();
        tsBroodChamber.clear();

        // get previous PensoRecordsSummary to be able to calculate weight diff with last record from previous day.
        PensoRecordsSummary previousPrs = null;
        // Search backwards from the current summary for the nearest one that is enabled and not
        // test data. Its last record is the weight reference for today's first difference.
        List<PensoRecordsSummary> prsList = pensoLocation.getPensoRecordsSummaryList(true);
        int index = prsList.indexOf(pensoRecordsSummary);
        if (index > 0) {
            for (int i = index - 1; i >= 0; i--) {
                if (prsList.get(i) != null && prsList.get(i).isEnabled() && !prsList.get(i).isTest()) { // ignore
                    // deleted
                    // and test
                    // data
                    previousPrs = prsList.get(i);
                    break;
                } else {
                    logger.debug("search previous PensoRecord: skipped one due to deleted or Test data");
                }
            }
        }
        // When a reference record is found it becomes the first element, so today's first record
        // is measured against it.
        List<PensoRecord> prList = new ArrayList<PensoRecord>();
        if (previousPrs != null && previousPrs.last() != null) {
            // The last record of the previous summary becomes the reference weight.
            PensoRecord previousPr = previousPrs.last(); // latest pr of previous day
            logger.debug("found last PensoRecord from previous PensoRecordsSummary: {}", previousPr.getDate());

            // Both dates are cut to midnight so the difference counts whole calendar days.
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(this.pensoRecordsSummary.getDate());
            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);
            cal1.set(Calendar.MILLISECOND, 0);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(previousPrs.getDate());
            cal2.set(Calendar.HOUR_OF_DAY, 0);
            cal2.set(Calendar.MINUTE, 0);
            cal2.set(Calendar.SECOND, 0);
            cal2.set(Calendar.MILLISECOND, 0);

            logger.debug("cal1: {} cal2: {}", cal1.getTime(), cal2.getTime());
            long calDiff = cal1.getTimeInMillis() - cal2.getTimeInMillis();
            logger.debug("cal2 - cal1 = {} ms", calDiff);
            logger.debug("cal2 - cal1 = {} s", calDiff / 1000);
            logger.debug("cal2 - cal1 = {} m", calDiff / (1000 * 60));
            logger.debug("cal2 - cal1 = {} h", calDiff / (1000 * 3600));
            logger.debug("cal2 - cal1 = {} d", calDiff / (1000 * 86400));
            // Example: a summary at noon on one day and the previous one at 23:00 the day before
            // both truncate to midnight, giving 86,400,000 ms, which is 1 day, so the reference is
            // used. A gap of two days gives 2, and the reference is skipped.
            long calDiffDays = calDiff / (1000 * 86400);
            if (calDiffDays == 1) { // append previous PensoRecord iff diff == 1 day
                logger.debug("Adding previous PensoRecord with 1 day difference");
                prList.add(previousPr);
            } else {
                logger.debug("Warning: previous PensoRecord has not 1 day difference!");
            }

        } else {
            logger.debug("Warning: No previous day found.");
        }

        // The table model's records follow the optional reference record in model order.
        for (PensoRecord pr : prtm.getPensoRecords()) {
            prList.add(pr);
        }

        // start creating datasets
        int count = 0;
        for (PensoRecord pr : prList) {
            if (weightMin == null && pr.getWeight() != null) {
                weightMin = pr.getWeight().doubleValue();
            }
            if (weightMax == null && pr.getWeight() != null) {
                weightMax = pr.getWeight().doubleValue();
            }
            if (pr.getWeight() != null && pr.getWeight().doubleValue() < weightMin) {
                weightMin = pr.getWeight().doubleValue();
            }
            if (pr.getWeight() != null && pr.getWeight().doubleValue() > weightMax) {
                weightMax = pr.getWeight().doubleValue();
            }
            // The first record with a weight sets the baseline to its weight plus any correction.
            // Its own difference is then weight minus baseline plus correction, which is always 0.
            if (weightPrev == null && pr.getWeight() != null) { // dont show weightGain for first date
                weightPrev = pr.getWeight().doubleValue();
                if (pr.getWeightCorrection() != null) {
                    weightPrev += pr.getWeightCorrection().doubleValue();
                }
            }

            // Example: weights 40.0, then 40.5, then 40.2 with a correction of 0.5 give
            // differences 0.0, 0.5 and 40.2 − 40.5 + 0.5 = 0.2.
            if (pr.getWeight() != null && weightPrev != null) {
                weightDiff = pr.getWeight().doubleValue() - weightPrev;
                if (pr.getWeightCorrection() != null) {
                    weightDiff += pr.getWeightCorrection().doubleValue();
                }
                // With precision 100 the bar value is rounded half up to one digit, so a
                // difference of 0.46 is plotted as 0.5.
                if (this.pensoLocation != null && pensoLocation.getPrecision() == 100) {
                    // rounding to n fraction digits
                    BigDecimal bd = new BigDecimal(weightDiff.doubleValue());
                    bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                    tsWeightDiff.addOrUpdate(new Hour(pr.getDate()), bd.doubleValue());
                } else {
                    tsWeightDiff.addOrUpdate(new Hour(pr.getDate()), weightDiff);
                }
            } else {
                // A record without a weight contributes a difference of 0 and adds no bar.
                weightDiff = 0.0;
            }
            // Keeps the largest precipitation seen. It stays null when no record has any
            // precipitation.
            if (pr.getPrecipitation() != null) {
                if (precipitationMax == null) {
                    precipitationMax = pr.getPrecipitation().doubleValue();
                } else if (precipitationMax.compareTo(pr.getPrecipitation().doubleValue()) < 0) {
                    precipitationMax = pr.getPrecipitation().doubleValue();
                }
            }
            // minMax autocalculation also for weightDiff
            if (weightDiffMax == null || weightDiff > weightDiffMax) {
                weightDiffMax = weightDiff;
            }
            if (weightDiffMin == null || weightDiff < weightDiffMin) {
                weightDiffMin = weightDiff;
            }
            // The baseline moves to the raw, uncorrected weight. A correction therefore changes
            // only its own record's difference, but through weightGain it lifts every later
            // cumulative value.
            if (pr.getWeight() != null) {
                weightPrev = pr.getWeight().doubleValue();
            }
            // weightGain is the running sum of differences. With the example above it reads 0.0,
            // 0.5 and 0.7.
            weightGain += weightDiff;
            if (weightGainMin == null) {
                weightGainMin = weightGain;
            }
            if (weightGainMax == null) {
                weightGainMax = weightGain;
            }
            if (weightGain < weightGainMin) {
                weightGainMin = weightGain;
            }
            if (weightGain > weightGainMax) {
                weightGainMax = weightGain;
            }
            // The weight series plots the cumulative gain since the reference, not the absolute
            // weight, at the record's hour.
            if (pr.getWeight() != null) {
                if (this.pensoLocation != null && pensoLocation.getPrecision() == 100) {
                    // rounding to n fraction digits
                    BigDecimal bd = new BigDecimal(weightGain.doubleValue());
                    bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                    tsWeight.addOrUpdate(new Hour(pr.getDate()), weightGain);
                } else {
                    tsWeight.addOrUpdate(new Hour(pr.getDate()), weightGain);
                }
            }
            // Hour periods and addOrUpdate mean two records in the same hour share one point, and
            // the later record's value wins.
            if (pr.getTemperature() != null) {
                tsTemperature.addOrUpdate(new Hour(pr.getDate()), pr.getTemperature());
            }
            if (pr.getBroodChamberTemperature() != null) {
                tsBroodChamber.addOrUpdate(new Hour(pr.getDate()), pr.getBroodChamberTemperature());
            }
            if (pr.getPrecipitation() != null) {
                tsPrecipitation.addOrUpdate(new Hour(pr.getDate()), pr.getPrecipitation());
            }
            if (pr.getHumidity() != null) {
                tsHumidity.addOrUpdate(new Hour(pr.getDate()), pr.getHumidity());
            }
            count++;
        }
        // show / adjust axes if necessary; a day without records has no weight range to fit
        if (count == 0) {
            // Returning here when there are no records keeps the adjust methods from receiving the
            // null extremes, which they unbox into double arithmetic.
            return;
        }
        if (adjustAxes) {
            // An explicit request always rescales and does not touch lastAxesAdjustment.
            adjustWeightAxis(weightGainMin, weightGainMax);
            adjustWeightDiffAxis(weightDiffMin, weightDiffMax);
            adjustPrecipitationAxis(precipitationMax);
        } else {
            // adjust at most every 250 ms
            if (lastAxesAdjustment == null || System.currentTimeMillis() > lastAxesAdjustment + 250) {
                adjustWeightAxis(weightGainMin, weightGainMax);
                adjustWeightDiffAxis(weightDiffMin, weightDiffMax);
                adjustPrecipitationAxis(precipitationMax);
                lastAxesAdjustment = System.currentTimeMillis();
            }
        }
    }

    /**
     * The layout is queued with invokeLater so it runs after pending events, such as the model
     * change, have been processed.
     */
    public void adjustColumns() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                recordsTable.doLayout();
            }
        });
    }

    /**
     * Rounds max up to the next whole step and min down in steps of a fifth of a step. Example
     * with a step of 1.0: max 2.3 becomes (2 + 1) × 1.0 = 3.0, and min −0.7 gives ceil(−3.5) − 1 =
     * −4, times 0.2, which is −0.8.
     */
    public void adjustWeightDiffAxis(Double min, Double max) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());

        double weightDiffAxisSteps = resourceMap.getDouble("chart.weight.diff.axis.steps");
        double weightDiffAxisMax = (Math.floor(max / weightDiffAxisSteps) + 1) * weightDiffAxisSteps;
        double weightDiffAxisMin = (Math.ceil(min / (weightDiffAxisSteps * 0.2)) - 1) * (weightDiffAxisSteps * 0.2);

        // These give the axis a span of at least −0.4 to 1.0, so small or flat days still get a
        // readable scale.
        if (Math.abs(weightDiffAxisMin) < 0.4) {
            weightDiffAxisMin = -0.4;
        }
        if (Math.abs(weightDiffAxisMax) < 1.0) {
            weightDiffAxisMax = 1.0;
        }
        // This forces a 2.5 : 1 ratio between the upper and lower ends, which puts zero about 29%
        // up the axis. In the example, 3.0 exceeds 0.8 × 2.5 = 2.0, so min becomes −1.2 and the
        // range is −1.2 to 3.0.
        if (Math.abs(weightDiffAxisMax) > Math.abs(weightDiffAxisMin * 2.5)) {
            if (weightDiffAxisMax > 0) {
                weightDiffAxisMin = (-weightDiffAxisMax) * 0.4; // right side slightly bigger than left side
            } else {
                weightDiffAxisMin = weightDiffAxisMax * 0.4;
            }
        } else {
            if (weightDiffAxisMin < 0) {
                weightDiffAxisMax = (-weightDiffAxisMin) * 2.5; // right side slightly bigger than left side
            } else {
                weightDiffAxisMax = weightDiffAxisMin * 2.5;
            }
        }

        // When auto is configured the computed range is ignored and JFreeChart fits the data,
        // optionally including zero.
        if (resourceMap.getBoolean("chart.weight.diff.axis.auto")) {
            weightDiffAxis.setAutoRange(true);
            weightDiffAxis.setAutoRangeIncludesZero(resourceMap.getBoolean("chart.weight.diff.axis.auto.includezero"));
        } else {
            weightDiffAxis.setRange(weightDiffAxisMin, weightDiffAxisMax);
        }
    }

    /**
     * Uses the same step rounding and 2.5 : 1 ratio as the difference axis, but with no minimum
     * span. The inputs are cumulative gain values. Example with a step of 1.0: min −0.3 and max
     * 0.7 give −0.4 and 1.0.
     */
    public void adjustWeightAxis(Double min, Double max) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());

        double weightAxisSteps = resourceMap.getDouble("chart.weight.axis.steps");
        double weightAxisMax = (Math.floor(max / weightAxisSteps) + 1) * weightAxisSteps;
        double weightAxisMin = (Math.ceil(min / (weightAxisSteps * 0.2)) - 1) * (weightAxisSteps * 0.2);

        if (Math.abs(weightAxisMax) > Math.abs(weightAxisMin * 2.5)) {
            if (weightAxisMax > 0) {
                weightAxisMin = (-weightAxisMax) * 0.4; // right side slightly bigger than left side
            } else {
                weightAxisMin = weightAxisMax * 0.4;
            }
        } else {
            if (weightAxisMin < 0) {
                weightAxisMax = (-weightAxisMin) * 2.5; // right side slightly bigger than left side
            } else {
                weightAxisMax = weightAxisMin * 2.5;
            }
        }

        if (resourceMap.getBoolean("chart.weight.axis.auto")) {
            weightAxis.setAutoRange(true);
            weightAxis.setAutoRangeIncludesZero(resourceMap.getBoolean("chart.weight.axis.auto.includezero"));
        } else {
            weightAxis.setRange(weightAxisMin, weightAxisMax);
        }
    }

    /**
     * Keeps the configured precipitation range unless the data exceeds its maximum.
     */
    public void adjustPrecipitationAxis(Double max) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());

        if (resourceMap.getBoolean("chart.precipitation.axis.auto")) {
            precipitationAxis.setAutoRange(true);
            precipitationAxis.setAutoRangeIncludesZero(resourceMap.getBoolean("chart.precipitation.axis.auto.includezero"));
        } else {
            Double precipitationAxisMax = resourceMap.getDouble("chart.precipitation.axis.max");
            Double precipitationAxisMin = resourceMap.getDouble("chart.precipitation.axis.min");
            // A null or zero maximum means no rain, and the configured range stays. Example with a
            // step of 5: a maximum of 12.3 gives (2 + 1) × 5 = 15, and the minimum becomes −6,
            // which lifts the bars into the upper part of the plot.
            if (max != null && max.compareTo(0.0) != 0) {
                if (max.compareTo(precipitationAxisMax) > 0) { // new max is higher max, use it!
                    Double precipitationAxisSteps = resourceMap.getDouble("chart.precipitation.axis.steps");
                    precipitationAxisMax = (Math.floor(max / precipitationAxisSteps) + 1) * precipitationAxisSteps;
                    precipitationAxisMin = precipitationAxisMax * -0.4; // right side slightly bigger than left side
                }
            }
            precipitationAxis.setRange(precipitationAxisMin, precipitationAxisMax);
        }
    }

    /**
     * create chart and set dataset(s)
     */
    public final void createChart() {
        // Builds new series, datasets, renderers and axes, and a plot that maps dataset i to
        // renderer i and range axis i. The chart panel goes into the content panel and this tab
        // listens to chart mouse events.
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());

        // first clean up if already a chart present
        if (chartPanel != null) {
            contentPanel.remove(chartPanel);
            chartPanel = null;
        }
        if (chart != null) {
            chart = null;
        }

        // weight
        tsWeight = new TimeSeries(resourceMap.getString("chart.weight.axis.label.text"));
        tsWeightDiff = new TimeSeries(resourceMap.getString("chart.weight.diff.axis.label.text"));
        // temperature:
        tsTemperature = new TimeSeries(resourceMap.getString("chart.temperature.axis.label.text"));
        tsBroodChamber = new TimeSeries(resourceMap.getString("chart.broodchamber.axis.label.text"));
        // precipitation
        tsPrecipitation = new TimeSeries(resourceMap.getString("chart.precipitation.axis.label.text"));
        // humidity:
        tsHumidity = new TimeSeries(resourceMap.getString("chart.humidity.axis.label.text"));

        // create datasets
        dsWeight = new TimeSeriesCollection();
        dsWeight.addSeries(tsWeight);

        dsWeightDiff = new TimeSeriesCollection();
        dsWeightDiff.addSeries(tsWeightDiff);
        // Because two series share the clustered renderer, each hour's bar width is split into two
        // slots. The weight difference takes the first slot.
        dsWeightDiff.addSeries(new TimeSeries(""));
        // for placebo empty (invisible) dataset of similar size as weightDiff data to keep positions of bar renderer
        // right

        dsTemperature = new TimeSeriesCollection();
        dsTemperature.addSeries(tsTemperature);

        // The brood chamber series is only present when some record had that value, which keeps an
        // empty legend entry out of the chart.
        if (hasBroodChamberTemperature) {
            dsTemperature.addSeries(tsBroodChamber);
        }

        dsPrecipitation = new TimeSeriesCollection();
        // The empty first series puts precipitation bars in the second slot, so they sit beside
        // the weight difference bars instead of on top of them.
        dsPrecipitation.addSeries(new TimeSeries("")); // empty dataset
        dsPrecipitation.addSeries(tsPrecipitation);

        dsHumidity = new TimeSeriesCollection();
        dsHumidity.addSeries(tsHumidity);

        // add renderer
        // weight
        XYLineAndShapeRenderer weightRenderer = new XYLineAndShapeRenderer();

        // Each RGBA component can be overridden in user preferences and falls back to the resource
        // colour. The same pattern is repeated for every series colour below.
        Color weightDefaultColor = resourceMap.getColor("chart.weight.color");
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        int wr = prefs.getInt("chart.weight.color.red", weightDefaultColor.getRed());
        int wg = prefs.getInt("chart.weight.color.green", weightDefaultColor.getGreen());
        int wb = prefs.getInt("chart.weight.color.blue", weightDefaultColor.getBlue());
        int wa = prefs.getInt("chart.weight.color.alpha", weightDefaultColor.getAlpha());
        Color weightCustomColor = new Color(wr, wg, wb, wa);
        weightRenderer.setSeriesPaint(0, weightCustomColor);
        weightRenderer.setSeriesStroke(0, new BasicStroke(resourceMap.getFloat("chart.weight.stroke.size")));
        weightRenderer.setSeriesShapesVisible(0, true);
        weightRenderer.setDrawOutlines(true);
        weightRenderer.setUseFillPaint(true);
        weightRenderer.setSeriesFillPaint(0, resourceMap.getColor("chart.weight.dot.color"));
        // A 6 by 6 circle centred on the data point.
        weightRenderer.setSeriesShape(0, new Ellipse2D.Double(-3, -3, 6, 6));
        // The tooltip shows the hour and one or two digits, matching the location precision.
        if (this.pensoLocation != null && pensoLocation.getPrecision() == 100) {
            weightRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap
                    .getString("chart.weight.tooltip.text"), new SimpleDateFormat("HH"), df1));

        } else {
            weightRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap
                    .getString("chart.weight.tooltip.text"), new SimpleDateFormat("HH"), df2));
        }

        weightRenderer.setSeriesPaint(1, Color.ORANGE);
        weightRenderer.setSeriesStroke(1, new BasicStroke(resourceMap.getFloat("chart.weight.stroke.size")));
        weightRenderer.setSeriesShapesVisible(1, true);
        weightRenderer.setSeriesFillPaint(1, resourceMap.getColor("chart.weight.dot.color"));
        weightRenderer.setSeriesShape(1, new Ellipse2D.Double(-3, -3, 6, 6));

        // temperature
        XYLineAndShapeRenderer temperatureRenderer = new XYLineAndShapeRenderer();
        Color temperatureDefaultColor = resourceMap.getColor("chart.temperature.color");
        int tr = prefs.getInt("chart.temperature.color.red", temperatureDefaultColor.getRed());
        int tg = prefs.getInt("chart.temperature.color.green", temperatureDefaultColor.getGreen());
        int tb = prefs.getInt("chart.temperature.color.blue", temperatureDefaultColor.getBlue());
        int ta = prefs.getInt("chart.temperature.color.alpha", temperatureDefaultColor.getAlpha());
        Color temperatureCustomColor = new Color(tr, tg, tb, ta);
        temperatureRenderer.setSeriesPaint(0, temperatureCustomColor);
        temperatureRenderer.setSeriesStroke(0, new BasicStroke(3.0f));
        temperatureRenderer.setSeriesShapesVisible(0, true);
        temperatureRenderer.setDrawOutlines(true);
        temperatureRenderer.setUseFillPaint(true);
        temperatureRenderer.setSeriesFillPaint(0, java.awt.Color.WHITE);
        temperatureRenderer.setSeriesShape(0, new Ellipse2D.Double(-3, -3, 6, 6));
        temperatureRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap
                .getString("chart.temperature.tooltip.text"), new SimpleDateFormat("HH"), df1));

        Color broodChamberDefaultColor = resourceMap.getColor("chart.broodchamber.color");
        int br = prefs.getInt("chart.broodchamber.color.red", broodChamberDefaultColor.getRed());
        int bg = prefs.getInt("chart.broodchamber.color.green", broodChamberDefaultColor.getGreen());
        int bb = prefs.getInt("chart.broodchamber.color.blue", broodChamberDefaultColor.getBlue());
        int ba = prefs.getInt("chart.broodchamber.color.alpha", broodChamberDefaultColor.getAlpha());
        Color broodChamberCustomColor = new Color(br, bg, bb, ba);
        temperatureRenderer.setSeriesPaint(1, broodChamberCustomColor);
        temperatureRenderer.setSeriesStroke(1, new BasicStroke(3.0f));
        temperatureRenderer.setSeriesShapesVisible(1, true);
        temperatureRenderer.setSeriesFillPaint(1, java.awt.Color.WHITE);
        temperatureRenderer.setSeriesShape(1, new Ellipse2D.Double(-3, -3, 6, 6));

        Color weightDiffDefaultColor = resourceMap.getColor("chart.weight.diff.color");
        int wdr = prefs.getInt("chart.weight.diff.color.red", weightDiffDefaultColor.getRed());
        int wdg = prefs.getInt("chart.weight.diff.color.green", weightDiffDefaultColor.getGreen());
        int wdb = prefs.getInt("chart.weight.diff.color.blue", weightDiffDefaultColor.getBlue());
        int wda = prefs.getInt("chart.weight.diff.color.alpha", weightDiffDefaultColor.getAlpha());
        Color weightDiffCustomColor = new Color(wdr, wdg, wdb, wda);

        Color precipitationDefaultColor = resourceMap.getColor("chart.precipitation.color");
        int pr = prefs.getInt("chart.precipitation.color.red", precipitationDefaultColor.getRed());
        int pg = prefs.getInt("chart.precipitation.color.green", precipitationDefaultColor.getGreen());
        int pb = prefs.getInt("chart.precipitation.color.blue", precipitationDefaultColor.getBlue());
        int pa = prefs.getInt("chart.precipitation.color.alpha", precipitationDefaultColor.getAlpha());
        Color precipitationCustomColor = new Color(pr, pg, pb, pa);

        // weightdiff
        ClusteredXYBarRenderer.setDefaultShadowsVisible(false);
        ClusteredXYBarRenderer clusteredRenderer1 = new ClusteredXYBarRenderer();
        clusteredRenderer1.setSeriesPaint(0, weightDiffCustomColor);
        // Series 1 of this renderer is the empty placeholder, so it is kept out of the legend.
        clusteredRenderer1.setSeriesVisibleInLegend(1, false); // make placebo data invisible
        clusteredRenderer1.setDrawBarOutline(true);
        clusteredRenderer1.setMargin(0.1);
        if (this.pensoLocation != null && pensoLocation.getPrecision() == 100) {
            clusteredRenderer1.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap
                    .getString("chart.weight.diff.tooltip.text"), new SimpleDateFormat("HH"), df1));
        } else {
            clusteredRenderer1.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap
                    .getString("chart.weight.diff.tooltip.text"), new SimpleDateFormat("HH"), df2));
        }

        // regen schauer
        ClusteredXYBarRenderer.setDefaultShadowsVisible(false);
        ClusteredXYBarRenderer clusteredRenderer2 = new ClusteredXYBarRenderer();
        clusteredRenderer2.setSeriesVisibleInLegend(0, false); // make placebo data invisible
        clusteredRenderer2.setSeriesPaint(1, precipitationCustomColor);
        clusteredRenderer2.setDrawBarOutline(true);
        clusteredRenderer2.setMargin(0.1);
        clusteredRenderer2.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap
                .getString("chart.precipitation.tooltip.text"), new SimpleDateFormat("HH"), df1));

        XYLineAndShapeRenderer humidityRenderer = new XYLineAndShapeRenderer();
        Color humidityDefaultColor = resourceMap.getColor("chart.humidity.color");
        int hr = prefs.getInt("chart.humidity.color.red", humidityDefaultColor.getRed());
        int hg = prefs.getInt("chart.humidity.color.green", humidityDefaultColor.getGreen());
        int hb = prefs.getInt("chart.humidity.color.blue", humidityDefaultColor.getBlue());
        int ha = prefs.getInt("chart.humidity.color.alpha", humidityDefaultColor.getAlpha());
        Color humidityCustomColor = new Color(hr, hg, hb, ha);
        humidityRenderer.setSeriesPaint(0, humidityCustomColor);
        humidityRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap
                .getString("chart.humidity.tooltip.text"), new SimpleDateFormat("HH"), new DecimalFormat("0")));
        humidityRenderer.setSeriesStroke(0, new BasicStroke(3.0f));
        humidityRenderer.setSeriesShapesVisible(0, true);
        humidityRenderer.setDrawOutlines(true);
        humidityRenderer.setUseFillPaint(true);
        humidityRenderer.setSeriesFillPaint(0, Color.white);
        humidityRenderer.setSeriesShape(0, new Ellipse2D.Double(-3, -3, 6, 6));

        DateAxis domainAxis = new DateAxis(resourceMap.getString("chart.date.axis.label.text"));
        // One tick per hour, labelled with the hour of day.
        DateTickUnit dtu = new DateTickUnit(DateTickUnitType.HOUR, 1, new SimpleDateFormat("HH"));
        domainAxis.setTickUnit(dtu);

        weightAxis = new NumberAxis(resourceMap.getString("chart.weight.axis.label.text"));
        weightAxis.setLabelPaint(weightCustomColor);
        weightAxis.setTickLabelPaint(weightCustomColor);

        weightDiffAxis = new NumberAxis(resourceMap.getString("chart.weight.diff.axis.label.text"));
        weightDiffAxis.setLabelPaint(weightDiffCustomColor);
        weightDiffAxis.setTickLabelPaint(weightDiffCustomColor);

        temperatureAxis = new NumberAxis(resourceMap.getString("chart.temperature.axis.label.text"));
        temperatureAxis.setAutoRange(resourceMap.getBoolean("chart.temperature.axis.auto"));
        temperatureAxis.setAutoRangeIncludesZero(resourceMap.getBoolean("chart.temperature.axis.auto.includezero"));
        temperatureAxis.setRange(resourceMap.getDouble("chart.temperature.axis.min"), resourceMap
                .getDouble("chart.temperature.axis.max"));
        temperatureAxis.setLabelPaint(temperatureCustomColor);
        temperatureAxis.setTickLabelPaint(temperatureCustomColor);

        precipitationAxis = new NumberAxis(resourceMap.getString("chart.precipitation.axis.label.text"));
        precipitationAxis.setLabelPaint(precipitationCustomColor);
        precipitationAxis.setTickLabelPaint(precipitationCustomColor);

        // number format that leaves negative tick labels empty
        class HideNegativeNumberFormat extends NumberFormat {

            /**
             * The precipitation axis extends below zero to lift its bars. Blank negative labels
             * keep that part of the scale empty while non-negative ticks use the locale's number
             * format.
             */
            DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());

            public void setFormat(DecimalFormat df) {
                decimalFormat = df;
            }

            public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                if (number >= 0) {
                    return toAppendTo.append(decimalFormat.format(number));
                } else {
                    return toAppendTo.append("");
                }
            }

            public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
                if (number >= 0) {
                    return toAppendTo.append(decimalFormat.format(number));
                } else {
                    return toAppendTo.append("");
                }
            }

            /**
             * Axes only format numbers, so parsing is never needed here.
             */
            public Number parse(String source, ParsePosition parsePosition) {
                throw new UnsupportedOperationException();
            }
        }

        precipitationAxis.setNumberFormatOverride(new HideNegativeNumberFormat());

        humidityAxis = new NumberAxis(resourceMap.getString("chart.humidity.axis.label.text"));
        // Humidity gets a fixed range from resources and whole-number ticks.
        int humidityAxisMin = resourceMap.getInteger("chart.humidity.axis.min");
        int humidityAxisMax = resourceMap.getInteger("chart.humidity.axis.max");
        humidityAxis.setRange(humidityAxisMin, humidityAxisMax);
        humidityAxis.setNumberFormatOverride(new HideNegativeNumberFormat());
        humidityAxis.setLabelPaint(humidityCustomColor);
        humidityAxis.setTickLabelPaint(humidityCustomColor);
        humidityAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits(Locale.getDefault()));

        // finally create the plot
        XYPlot plot = new XYPlot();
        // Weight and weight difference axes sit on the left, while precipitation, temperature and
        // humidity sit on the right. Range axis 0 is the weight axis, and the chart mouse handlers
        // read it through getRangeAxis() without an index.
        plot.setDomainAxis(domainAxis);

        // weight
        plot.setDataset(0, dsWeight);
        plot.setRenderer(0, weightRenderer);
        plot.setRangeAxis(0, weightAxis);
        plot.setRangeAxisLocation(0, AxisLocation.BOTTOM_OR_LEFT);
        plot.mapDatasetToRangeAxis(0, 0);

        // weightDiff
        plot.setDataset(1, dsWeightDiff);
        plot.setRangeAxis(1, weightDiffAxis);
        plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_LEFT);
        plot.setRenderer(1, clusteredRenderer1);
        plot.mapDatasetToRangeAxis(1, 1);

        // precipitation
        plot.setDataset(2, dsPrecipitation);
        plot.setRangeAxis(2, precipitationAxis);
        plot.setRenderer(2, clusteredRenderer2);
        plot.setRangeAxisLocation(2, AxisLocation.BOTTOM_OR_RIGHT);
        plot.mapDatasetToRangeAxis(2, 2);

        // temperature + brood chamber temperature
        plot.setDataset(3, dsTemperature);
        plot.setRenderer(3, temperatureRenderer);
        plot.setRangeAxis(3, temperatureAxis);
        plot.setRangeAxisLocation(3, AxisLocation.BOTTOM_OR_RIGHT);

        plot.mapDatasetToRangeAxis(3, 3);

        // humidity
        plot.setRenderer(4, humidityRenderer);
        plot.mapDatasetToRangeAxis(4, 4);
        // if available
        if (hasHumidity) {
            plot.setDataset(4, dsHumidity);
            plot.setRangeAxis(4, humidityAxis);
            plot.setRangeAxisLocation(4, AxisLocation.BOTTOM_OR_RIGHT);
        }

        // for correction: create annotation

        correctionAnnotation =
                new XYTextAnnotation(resourceMap.getString("correction.annotation.init.text"), 1.0d, 1.0d);
        correctionAnnotation.setFont(new Font("SansSerif", Font.BOLD, 24));
        correctionAnnotation.setPaint(Color.WHITE);

        correctionAnnotation.setBackgroundPaint(new Color(0, 0, 0, 150));
        correctionAnnotation.setOutlinePaint(new Color(255, 0, 0, 200));

        // now create a chart
        String titleStr = String.format(resourceMap.getString("chart.title.text"), pensoLocation.getName());
        chart = new JFreeChart(titleStr, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        // getDescription must not return null here, because StringBuilder(String) rejects null. An
        // empty description gives just the date as subtitle.
        StringBuilder subTitleStr = new StringBuilder(pensoLocation.getDescription());
        DateFormat formatter = new SimpleDateFormat("E, dd. MMM yyyy", Locale.getDefault());
        String dateStr = formatter.format(pensoRecordsSummary.getDate());
        if (subTitleStr.length() > 0) {
            subTitleStr.append(" - ");
        }
        subTitleStr.append(dateStr);

        chart.addSubtitle(new TextTitle(subTitleStr.toString()));

        chart.setBackgroundPaint(Color.WHITE);

        // for test data: change to semi-transparent background image
        if (this.pensoRecordsSummary.isTest()) {
            logger.debug("Test data -> changing background of chart");
            ImageIcon icon = resourceMap.getImageIcon("background.testdata.icon");
            plot.setBackgroundImage(icon.getImage());
            plot.setBackgroundImageAlignment(Align.CENTER);
        }

        ImageIcon icon = resourceMap.getImageIcon("watermark.icon");
        chart.setBackgroundImage(icon.getImage());
        chart.setBackgroundImageAlignment(Align.BOTTOM_RIGHT);

        // then put the chart into a panel
        chartPanel = new PensoChartPanel(chart);
        // Zoom, the wheel and the built-in popup are off because clicks and moves on the chart
        // drive the weight correction. Tooltips appear at once and stay visible.
        chartPanel.setMouseWheelEnabled(false);
        chartPanel.setMouseZoomable(false);
        chartPanel.setPopupMenu(null); // hide popup menu

        chartPanel.setFocusable(false);
        chartPanel.setInitialDelay(0);
        chartPanel.setDismissDelay(Integer.MAX_VALUE); // effectively this means tooltip is never hidden

        // finally add panel to the content panel
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(chartPanel, BorderLayout.CENTER);
        chartPanel.revalidate();

        chartPanel.addChartMouseListener(this);
    }

    /**
     * Opens the chart panel's print dialog and prints the current chart.
     */
    @Action
    public void printButtonClicked() {
        Logger logger = LoggerFactory.getLogger(this.getClass());

        // show print dialog and then print...
        this.chartPanel.createChartPrintJob();
    }

    @Action
    public void adjustButtonClicked() {
        // Resets the chart panel to its automatic axis bounds.
        this.chartPanel.restoreAutoBounds();
    }

    /**
     * Rebuilds the title and all components for the current summary, and is used after each
     * navigation.
     */
    @Override
    public void refresh() {
        initTab();
        initExtraComponents();
    }

    @Action
    public void previousButtonClicked() {
        // Moves to the preceding summary in the list filtered by showTestData. Nothing happens at
        // the first entry.
        List<PensoRecordsSummary> prsList = pensoLocation.getPensoRecordsSummaryList(getShowTestData());
        int index = prsList.indexOf(pensoRecordsSummary);
        // find previous PensoRecordsSummary and show it
        if (index > 0) {
            PensoRecordsSummary previousPrs = prsList.get(index - 1);
            if (previousPrs != null) {
                pensoRecordsSummary = previousPrs;
                refresh();
            }
        }
    }

    @Action
    public void nextButtonClicked() {
        // If the current summary is not in the filtered list, indexOf gives −1 and the first entry
        // is shown.
        List<PensoRecordsSummary> prsList = pensoLocation.getPensoRecordsSummaryList(getShowTestData());
        int index = prsList.indexOf(pensoRecordsSummary);
        // find next PensoRecordsSummary and show it
        if (index < prsList.size() - 1) {
            PensoRecordsSummary nextPrs = prsList.get(index + 1);
            if (nextPrs != null) {
                pensoRecordsSummary = nextPrs;
                refresh();
            }
        }
    }

    @Action
    public void firstButtonClicked() {
        // An empty list leaves the tab unchanged.
        List<PensoRecordsSummary> prsList = pensoLocation.getPensoRecordsSummaryList(getShowTestData());
        if (prsList.size() > 0) {
            PensoRecordsSummary firstPrs = prsList.get(0);
            if (firstPrs != null) {
                pensoRecordsSummary = firstPrs;
                refresh();
            }
        }
    }

    @Action
    public void lastButtonClicked() {
        List<PensoRecordsSummary> prsList = pensoLocation.getPensoRecordsSummaryList(getShowTestData());
        if (prsList.size() > 0) {
            PensoRecordsSummary lastPrs = prsList.get(prsList.size() - 1);
            if (lastPrs != null) {
                pensoRecordsSummary = lastPrs;
                refresh();
            }
        }
    }

    private void checkNavigationButtons() {
        // Example: with three summaries and the first shown, first and previous are disabled. With
        // one summary, all four buttons are disabled. If the summary is not in the list, index −1
        // enables first and previous.
        List<PensoRecordsSummary> prsList = pensoLocation.getPensoRecordsSummaryList(getShowTestData());
        int index = prsList.indexOf(pensoRecordsSummary);
        // control buttons enabled / disabled state
        if (index == 0) {
            firstButton.setEnabled(false);
            previousButton.setEnabled(false);
        } else {
            firstButton.setEnabled(true);
            previousButton.setEnabled(true);
        }
        if (index == prsList.size() - 1) {
            lastButton.setEnabled(false);
            nextButton.setEnabled(false);
        } else {
            lastButton.setEnabled(true);
            nextButton.setEnabled(true);
        }
    }

    @Action
    public void copyButtonClicked() {
        // Copies the chart image to the system clipboard through the chart panel.
        this.chartPanel.doCopy();
    }

    @Action
    public void saveImageButtonClicked() {
        // The suggested file name is the location name, then a dash and the summary date in
        // day.month.year form, with either part left out when missing.
        Logger logger = LoggerFactory.getLogger(getClass());
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(getClass());
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        logger.debug("Opening last export directory: {}", prefs.get("exportLastDir", "."));
        StringBuilder sbFileName = new StringBuilder();
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        if (this.pensoLocation != null && this.pensoLocation.getName() != null) {
            sbFileName.append(this.pensoLocation.getName());
        }
        if (this.pensoRecordsSummary != null && this.pensoRecordsSummary.getDate() != null) {
            String dateStr = formatter.format(this.pensoRecordsSummary.getDate());
            if (dateStr != null) {
                sbFileName.append("-");
                sbFileName.append(dateStr);
            }
        }

        PensoExportFormatSelector selector = new PensoExportFormatSelector();
        selector.setType(PensoExportFormatSelector.Type.IMAGE);
        selector.setFileName(sbFileName.toString());
        selector.chooseFile();

        if (selector.getFile() != null) {
            logger.debug("Selected file: {}", selector.getFile().getName());
            // PNG, JPG and SVG show an error dialog themselves on failure. PDF relies on
            // saveChartToPDF, which shows its own dialog.
            switch (selector.getFormat()) {
                case PNG:
                    try {
                        int w = resourceMap.getInteger("export.png.width");
                        int h = resourceMap.getInteger("export.png.height");
                        saveChartToPNG(this.chart, selector.getFile().getAbsolutePath(), w, h);
                    } catch (Exception e) {
                        logger.error("PNG export exception: {}", e);
                        JOptionPane.showMessageDialog(this, resourceMap.getString("export.save.error.text"), resourceMap.getString("export.save.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    break;
                case JPG:
                    try {
                        // Unlike PNG, no file extension is added here, so the chosen file is
                        // written as named.
                        int w = resourceMap.getInteger("export.png.width");
                        int h = resourceMap.getInteger("export.png.height");
                        ChartUtilities.saveChartAsJPEG(selector.getFile(), this.chart, w, h);
                    } catch (Exception e) {
                        logger.error("JPG export exception: {}", e);
                        JOptionPane.showMessageDialog(this, resourceMap.getString("export.save.error.text"), resourceMap.getString("export.save.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    break;
                case SVG:
                    try {
                        int w = resourceMap.getInteger("export.png.width");
                        int h = resourceMap.getInteger("export.png.height");
                        saveChartToSVG(this.chart, selector.getFile().getAbsolutePath(), w, h);
                    } catch (Exception e) {
                        logger.error("SVG export exception: {}", e);
                        JOptionPane.showMessageDialog(this, resourceMap.getString("export.save.error.text"), resourceMap.getString("export.save.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    break;
                case PDF:
                    try {
                        saveChartToPDF(this.chart, selector.getFile());
                    } catch (Exception e) {
                        logger.error("PDF export exception: {}", e);
                    }
                    break;
                default:
                    logger.error("could not determine file type for image export.");
                    break;
            }
        } else {
            logger.debug("Save image: no file selected.");
        }
    }

    /**
     * Errors are caught here and shown in a dialog, so callers never see an exception.
     */
    public void saveChartToPDF(final JFreeChart chart, final File file) {
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(getClass());
        Logger logger = LoggerFactory.getLogger(getClass());
        PensoPdfWriter writer = new PensoPdfWriter();
        try {
            writer.write(chart, file, null);
        } catch (Exception e) {
            logger.error("Error on export: {}", e.getMessage());
            JOptionPane.showMessageDialog(PensoRecordsTab.this, resourceMap.getString("export.save.error.text"),
                    resourceMap.getString("export.save.error.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The extension check is case sensitive, so a name ending in .PNG still gets .png appended.
     */
    public void saveChartToPNG(final JFreeChart chart, String fileName, int width, int height)
            throws IOException {
        if (!fileName.endsWith(".png")) {
            fileName += ".png";
        }
        ChartUtilities.saveChartAsPNG(new File(fileName), chart, width, height);
    }

    /**
     * Draws the chart into a Batik SVG generator sized by the export.svg.width and
     * export.svg.height resources, then writes it as UTF-8 with CSS style attributes. A .svg
     * extension is appended when missing.
     */
    public void saveChartToSVG(final JFreeChart chart, String fileName, int width, int height)
            throws IOException {
        Logger logger = LoggerFactory.getLogger(getClass());
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(getClass());
        logger.debug("SVG export to file {}", fileName);
        if (!fileName.endsWith(".svg")) {
            fileName += ".svg";
            logger.debug("adding file name extension .svg");
        }
        int w = resourceMap.getInteger("export.svg.width");
        int h = resourceMap.getInteger("export.svg.height");

        // Get a DOMImplementation.
        DOMImplementation domImpl =
                GenericDOMImplementation.getDOMImplementation();
        // Create an instance of org.w3c.dom.Document.
        Document document = domImpl.createDocument(null, "svg", null);

        // Create an instance of the SVG Generator.
        SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
        // Coordinates in the SVG are written with at most six significant digits.
        svgGenerator.getGeneratorContext().setPrecision(6);

        // Render the chart into the SVG Graphics2D implementation.
        chart.draw(svgGenerator, new Rectangle2D.Double(0, 0, w, h), null);

        // Finally, stream out SVG to the file using UTF-8 encoding.
        boolean useCSS = true; // we want to use CSS style attribute
        // try-with-resources closes the writer even if streaming fails. The IOException still
        // reaches the caller's catch.
        try (Writer out =
                new OutputStreamWriter(new FileOutputStream(new File(fileName)), "UTF-8")) {
            svgGenerator.stream(out, useCSS);
        }
        logger.debug("SVG export done.");
    }

    /**
     * Updates only the toolbar and popup texts. The chart and table titles keep their language
     * until the tab is rebuilt.
     */
    @Override
    public void onLocaleChange(LocaleChangeEvent event) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        saveImageButton.setText(resourceMap.getString("saveImageButton.text"));
        saveImageButton.setToolTipText(resourceMap.getString("saveImageButton.toolTipText"));
        clipboardButtonButton.setText(resourceMap.getString("clipboardButtonButton.text"));
        clipboardButtonButton.setToolTipText(resourceMap.getString("clipboardButtonButton.toolTipText"));
        printButton.setText(resourceMap.getString("printButton.text"));
        printButton.setToolTipText(resourceMap.getString("printButton.toolTipText"));
        firstButton.setText(resourceMap.getString("firstButton.text"));
        previousButton.setText(resourceMap.getString("previousButton.text"));
        previousButton.setToolTipText(resourceMap.getString("previousButton.toolTipText"));
        nextButton.setText(resourceMap.getString("nextButton.text"));
        lastButton.setText(resourceMap.getString("lastButton.text"));
        exportDataMenuItem.setText(resourceMap.getString("popup.export.data.text"));
        exportAllDataMenuItem.setText(resourceMap.getString("popup.export.all.data.text"));
    }

    public Boolean getShowTestData() {
        return showTestData;
    }

    /**
     * Changing the filter re-checks which navigation buttons apply, without reloading the shown
     * summary.
     */
    public void setShowTestData(Boolean showTestData) {
        this.showTestData = showTestData;
        checkNavigationButtons();
    }

    /**
     * The row is a model row. Sorting is off, so it is also the view row. Selecting it and
     * focusing the table make it visible to the user.
     */
    private void scrollTableToRow(int row) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        recordsTable.scrollRectToVisible(recordsTable.getCellRect(row, 0, true));
        ListSelectionModel selectionModel = recordsTable.getSelectionModel();
        selectionModel.setSelectionInterval(row, row);

        recordsTable.requestFocusInWindow();
        logger.debug("Scrolled to row {}", row);
    }

    private void scrollTableToRow(PensoRecord pr) {
        if (pr != null) {
            // Looks up the record's row in the model. A null record does nothing.
            int row = prtm.getRow(pr);
            scrollTableToRow(row);
        }
    }

    /**
     * Finds the record whose date equals the X value of the clicked point exactly. The previous
     * day's reference point is not in this summary's list, so it yields null.
     */
    private PensoRecord findPensoRecord(XYItemEntity entity) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        PensoRecord pensoRecord = null;
        if (entity != null) {
            int item = entity.getItem();
            int series = entity.getSeriesIndex();
            XYDataset set = entity.getDataset();

            List<PensoRecord> prList = pensoRecordsSummary.getPensoRecords();
            Date dateX = new Date(set.getX(series, item).longValue());
            logger.debug("X date value: {}", dateX);
            for (PensoRecord pr : prList) {
                if (pr.getDate().equals(dateX)) {
                    logger.debug("Found coresponding PensoRecord by date: [{}] {}", prList.indexOf(pr), pr.getDate());
                    pensoRecord = pr;
                    break;
                }
            }
        }
        return pensoRecord;
    }

    private void editRemarksCol(PensoRecord pr) {
        // Only a record that is in the model is edited. The remarks column is converted to its
        // view index because the user may hide or move columns.
        int row = prtm.getRow(pr);
        if (row >= 0) {
            scrollTableToRow(row);
            int col = recordsTable.convertColumnIndexToView(PensoRecordsTableModel.REMARKS_COLUMN);
            if (recordsTable.editCellAt(row, col)) {
                ListSelectionModel selectionModel = recordsTable.getSelectionModel();
                selectionModel.setSelectionInterval(row, row);
                // Focus goes to the editor component so the user can type an explanation straight
                // away.
                recordsTable.getEditorComponent().requestFocusInWindow();
            }
        }
    }

    /**
     * A two-click protocol. The first click on a weight point starts a drag. The next click ends
     * it: the right button restores the old correction, any other button keeps the new one. Both
     * end paths then fire the model and clear the drag state.
     */
    public void chartMouseClicked(ChartMouseEvent event) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        Logger logger = LoggerFactory.getLogger(this.getClass());
        if (dragEntity == null && event.getEntity() != null && event.getEntity() instanceof XYItemEntity) {
            XYItemEntity entity = (XYItemEntity) event.getEntity();
            int item = entity.getItem();
            int series = entity.getSeriesIndex();
            XYDataset set = entity.getDataset();
            // Only weight points start a drag. A click on another dataset's item, with no drag
            // active, does nothing.
            if (set == dsWeight) {
                logger.debug("chartMouseClicked on {}", entity);
                PensoRecord pr = findPensoRecord(entity);
                correctionAnnotation.setText(resourceMap.getString("correction.annotation.init.text"));
                // Capture the correction before any move changes it, so a cancel can restore it.
                if (pr != null && pr.getWeightCorrection() != null) {
                    dragInitialCorrectionValue = pr.getWeightCorrection();
                }
                scrollTableToRow(pr);
                this.dragInitialWeightValue = new BigDecimal(set.getYValue(series, item));
                dragEntity = entity;
                XYPlot plot = (XYPlot) this.chart.getPlot();
                plot.setDomainCrosshairVisible(true);
                // The annotation is placed at the centre of the current axis ranges, in weight
                // axis units.
                Double aX = plot.getDomainAxis().getRange().getCentralValue();
                Double aY = plot.getRangeAxis().getRange().getCentralValue();
                this.correctionAnnotation.setX(aX);
                this.correctionAnnotation.setY(aY);
                plot.clearAnnotations();
                plot.addAnnotation(correctionAnnotation);

                // show status message
                PensoView view = PensoApp.getApplication().getView();
                view.setStatusMessage(resourceMap.getString("correction.statusbar.help.message"));

            }
        } else {
            // This branch also runs with no drag active when the click missed every item. The
            // record lookup then yields null, but the status message and the model fire below
            // still happen.
            if (event.getTrigger().getButton() == MouseEvent.BUTTON3) { // RIGHT BUTTON = CANCEL DRAG CORRECTION
                if (dragEntity != null) {
                    int item = dragEntity.getItem();
                    int series = dragEntity.getSeriesIndex();
                    XYDataset set = dragEntity.getDataset();

                    PensoRecord pr = findPensoRecord(dragEntity);
                    if (pr != null) {
                        pr.setWeightCorrection(dragInitialCorrectionValue);
                        prtm.fireTableDataChanged();
                    }
                    PensoView view = PensoApp.getApplication().getView();
                    view.setStatusMessage(resourceMap.getString("correction.statusbar.canceled.message"));
                }
            } else { // any other button: finalize drag correction
                // Keeps the new correction. A result of exactly zero is stored as null rather than
                // as a zero correction.
                PensoRecord pr = findPensoRecord(dragEntity);
                if (pr != null) {
                    scrollTableToRow(pr);
                    if (pr.getWeightCorrection() != null) {
                        logger.debug("Final correction: {}", pr.getWeightCorrection());
                        if (pr.getWeightCorrection().compareTo(BigDecimal.ZERO) == 0) { // correction is zero -> remove
                            pr.setWeightCorrection(null);
                            prtm.fireTableDataChanged();
                        } else {
                            // A non-zero correction opens the remarks cell so the user can record
                            // a reason.
                            editRemarksCol(pr); // immediately edit remarks col to explain the correction
                        }
                    }
                }
                // show status message
                PensoView view = PensoApp.getApplication().getView();
                view.setStatusMessage(resourceMap.getString("correction.statusbar.changed.message"));
            }
            // The record must be looked up before dragEntity is cleared, because findPensoRecord
            // needs the entity.
            PensoRecord draggedPr = findPensoRecord(dragEntity);
            // reset drag first, so that tableChanged saves the final correction and refreshes the
            // chart tab
            dragEntity = null;
            prtm.fireTableDataChanged();
            // scroll table to corresponding entry
            scrollTableToRow(draggedPr);
            dragCorrection = null;
            dragInitialCorrectionValue = null;
            dragInitialWeightValue = null;
            // remove annotation
            XYPlot plot = (XYPlot) this.chart.getPlot();
            plot.setDomainCrosshairVisible(false);
            plot.clearAnnotations();
        }

    }

    // interactive modify weight correction values per drag and drop on the plot
    public void chartMouseMoved(ChartMouseEvent event) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        Logger logger = LoggerFactory.getLogger(this.getClass());
        if (dragEntity != null) {
            int item = dragEntity.getItem();
            int series = dragEntity.getSeriesIndex();
            XYDataset set = dragEntity.getDataset();
            if (set == dsWeight) {
                XYPlot plot = (XYPlot) this.chart.getPlot();
                // The mouse point is converted from screen coordinates to the chart's Java2D space
                // before being mapped to axis values.
                Point2D p = this.chartPanel.translateScreenToJava2D(event.getTrigger().getPoint());

                Rectangle2D plotArea = this.chartPanel.getChartRenderingInfo().getPlotInfo().getDataArea();
                Double chartX = plot.getDomainAxis().java2DToValue(p.getX(), plotArea, plot.getDomainAxisEdge());
                // getRangeAxis() is axis 0, the weight axis, so chartY is in cumulative gain units
                // like dragInitialWeightValue.
                Double chartY = plot.getRangeAxis().java2DToValue(p.getY(), plotArea, plot.getRangeAxisEdge());

                // The mouse value is rounded half up to the location precision before the
                // correction is computed.
                BigDecimal bd = new BigDecimal(chartY.doubleValue());
                DecimalFormat df;
                if (this.pensoLocation != null && pensoLocation.getPrecision() == 100) {
                    bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                    df = df1;
                } else {
                    bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                    df = df2;
                }
                chartY = bd.doubleValue();

                if (this.dragInitialCorrectionValue != null) {
                    // Example: a point at 1.2 with an existing correction of 0.3, moved to 1.5,
                    // gives 1.5 − 1.2 + 0.3 = 0.6. Moving the point up by 0.3 raises the
                    // correction by the same amount.
                    BigDecimal bdCorr = new BigDecimal(chartY.doubleValue());
                    bdCorr = bdCorr.subtract(dragInitialWeightValue);
                    bdCorr = bdCorr.add(this.dragInitialCorrectionValue);
                    this.dragCorrection = bdCorr;
                } else {
                    BigDecimal bdCorr = new BigDecimal(chartY.doubleValue());
                    bdCorr = bdCorr.subtract(dragInitialWeightValue);
                    dragCorrection = bdCorr;
                }
                // Rounding again removes the binary noise that new BigDecimal(double) carries in
                // from chartY.
                if (this.pensoLocation != null && pensoLocation.getPrecision() == 100) {
                    this.dragCorrection = this.dragCorrection.setScale(1, BigDecimal.ROUND_HALF_UP);
                } else {
                    this.dragCorrection = this.dragCorrection.setScale(2, BigDecimal.ROUND_HALF_UP);
                }

                // Set correction value in the appropriate record
                if (dragCorrection.compareTo(dragLastCorrection) != 0) {
                    PensoRecord pr = findPensoRecord(dragEntity);

                    PensoView view = PensoApp.getApplication().getView();
                    view.setStatusMessage(resourceMap.getString("correction.statusbar.help.message"));

                    if (pr != null) {
                        BigDecimal prevCorrection = pr.getWeightCorrection();
                        if (prevCorrection == null) {
                            pr.setWeightCorrection(dragCorrection);
                        } else {
                            pr.setWeightCorrection(dragCorrection);
                        }
                        int row = prtm.getRow(pr);
                        logger.debug("row: {}", row);
                        if (row >= 0) {
                            // The weight difference column already reflects the new correction and
                            // is shown in the annotation. A value that is not a BigDecimal shows a
                            // placeholder instead.
                            Object value = prtm.getValueAt(row, PensoRecordsTableModel.WEIGHT_DIFF_COLUMN);

                            // show difference to previous record in the correction annotation
                            if (value != null && value instanceof BigDecimal) {
                                BigDecimal weightDiff = (BigDecimal) value;
                                String weightDiffStr = df.format(weightDiff);
                                StringBuilder sb = new StringBuilder();
                                sb.append(" ");
                                sb.append(resourceMap.getString("correction.annotation.difference.text", weightDiffStr));
                                sb.append(" ");
                                this.correctionAnnotation.setText(sb.toString());
                            } else {
                                this.correctionAnnotation.setText("\u0394 --");
                            }
                        }
                        // This fires tableChanged, which redraws the chart with throttled
                        // rescaling but does not persist while dragEntity is set.
                        prtm.fireTableDataChanged();
                        // scroll table to the row to see record
                        scrollTableToRow(pr);
                    }
                    // Remembers the written value so identical rounded moves are skipped.
                    dragLastCorrection = this.dragCorrection;

                }
            }
        } else { // dragEntity == null
            // Hovering a weight point without a drag shows how to start a correction.
            if (event.getEntity() != null && event.getEntity() instanceof XYItemEntity) {
                XYItemEntity entity = (XYItemEntity) event.getEntity();
                int item = entity.getItem();
                int series = entity.getSeriesIndex();
                XYDataset set = entity.getDataset();
                if (set == dsWeight) {
                    PensoView view = PensoApp.getApplication().getView();
                    view.setStatusMessage(resourceMap.getString("correction.statusbar.init.message"));
                }
            }
        }
    }

}
