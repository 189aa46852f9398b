/*
 * Shows a location's daily record summaries as a single time chart with several value axes, inside
 * a tab whose toolbar offers image export, copy and print, plus a popup menu that switches the
 * optional layers on and off. The constructor builds the widgets, wires the checkboxes and enables
 * them according to which values the summaries contain. It then starts a background task that runs
 * createChart and passes the result to setChart. createChart also stores the datasets, series,
 * axes and markers in fields, which the toggle methods later change in place on the displayed
 * plot. A locale change or refresh drops the chart panel and builds the whole chart again from
 * prsList.
 */
package net.alrevio.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;

import net.alrevio.PensoApp;
import net.alrevio.io.PensoPdfWriter;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordRemark;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.util.LocaleChangeEvent;
import net.alrevio.util.LocaleChangeListener;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskService;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.XYDifferenceRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.RangeType;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.Align;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Extends PensoTab, whose id, type, title, icon and single-tab flag are filled in by initTab. The
 * chart-related fields below are package-private and are written again by every createChart call.
 */
@SuppressWarnings("serial")
public class PensoChartTab extends PensoTab implements ActionListener, LocaleChangeListener {

    /**
     * Location whose name feeds the tab title, chart title and suggested export file name, and
     * whose description starts the chart subtitle; its id, scale id or name becomes the tab id.
     */
    PensoLocation pensoLocation;
    /**
     * Summaries in display order: createChart and saveImageButtonClicked take the first and last
     * entries as start and stop dates, and updateButtons scans the list to decide which layer
     * checkboxes are usable.
     */
    List<PensoRecordsSummary> prsList;
    /**
     * Chart currently shown; null until the first CreateChartTask succeeds, and the toggle methods
     * dereference it without a check.
     */
    JFreeChart chart;
    /**
     * Panel wrapping chart; null before the first build and again between refresh and the next
     * setChart, which is why copy and print test it first.
     */
    PensoChartPanel chartPanel;
    /**
     * Bar renderer for the weight change dataset at plot index 1, replaced by each createChart
     * call.
     */
    ClusteredXYBarRenderer clusteredRenderer1;

    /**
     * Precipitation dataset and axis are kept so that togglePrecipitation can reattach them at
     * plot index 2; showPrecipitation mirrors the checkbox and also decides whether createChart
     * attaches them at all.
     */
    TimeSeriesCollection dsPrecipitation;
    NumberAxis precipitationAxis;
    boolean showPrecipitation = true;

    /**
     * Series that the temperature dataset displays; the temperature and brood chamber toggles
     * empty them with clear() and refill them from the backup series.
     */
    TimeSeries tsMinTemperature;
    TimeSeries tsMaxTemperature;
    TimeSeries tsBroodChamber;
    /**
     * Full copies of the temperature and brood chamber values, filled alongside the displayed
     * series, so data removed by a toggle can be restored without building the chart again.
     */
    TimeSeries tsMinTemperatureBackup;
    TimeSeries tsMaxTemperatureBackup;
    TimeSeries tsBroodChamberBackup;
    /**
     * Temperature dataset at plot index 3 and its axis; the axis is hidden only while neither the
     * temperature nor the brood chamber checkbox is selected.
     */
    TimeSeriesCollection dsTemperature;
    NumberAxis temperatureAxis;
    boolean showTemperature = true;

    /**
     * Humidity layer for plot index 4; showHumidity starts false, matching the checkbox, which
     * starts unselected.
     */
    TimeSeriesCollection dsHumidity;
    NumberAxis humidityAxis;
    boolean showHumidity = false;

    /**
     * Velocity layer for plot index 5, hidden by default like humidity.
     */
    TimeSeriesCollection dsVelocity;
    NumberAxis velocityAxis;
    boolean showVelocity = false;

    /**
     * Whether remark markers are drawn; starts true to match the remarks checkbox, which
     * initComponents selects.
     */
    boolean showRemarks = true;
    
    /**
     * Markers from the most recent createChart call, kept so that toggleRemarks can add them back
     * after clearDomainMarkers removed them from the plot.
     */
    List<Marker> markers = new ArrayList<Marker>();
    
    /**
     * Popup menu that ends up holding all six layer checkboxes; showButton opens it.
     */
    JPopupMenu showMenu;

    private JCheckBox broodChamberCheckBox;
    private JPanel contentPanel;
    private JButton copyButton;
    private JCheckBox humidityCheckBox;
    private JToolBar.Separator jSeparator1;
    private JCheckBox precipitationCheckBox;
    private JButton printButton;
    private JCheckBox remarksCheckBox;
    private JButton saveImageButton;
    private JButton showButton;
    private JCheckBox temperatureCheckBox;
    private JToolBar toolBar;
    private JCheckBox velocityCheckBox;
    private JLabel waitLabel;

    /**
     * The order matters: initComponents creates the checkboxes that initExtraComponents wires and
     * updateButtons enables. The task starts last because createChart reads the brood chamber
     * checkbox state that updateButtons has just set. The chart appears later, when the task's
     * succeeded callback calls setChart; until then the wait label fills the content panel.
     */
    public PensoChartTab(PensoLocation pl, List<PensoRecordsSummary> prsList) {
        pensoLocation = pl;
        this.prsList = prsList;

        initTab();
        initComponents();
        initExtraComponents();
        updateButtons();

        Task t = new CreateChartTask(PensoApp.getInstance());
        TaskService ts = PensoApp.getInstance().getContext().getTaskService();
        ts.execute(t);
    }

    /**
     * Builds the tab id from the first non-null value among the location's id, scale id and name,
     * each passed through the tab.id format. If all three are null, no id is set and an error is
     * logged. The title is the location name passed through the tab.title format.
     */
    private void initTab() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());
        Logger logger = LoggerFactory.getLogger(getClass());
        if (pensoLocation != null) {
            if (pensoLocation.getId() != null) {
                setId(String.format(resourceMap.getString("tab.id"), pensoLocation.getId()));
            }
            else if (pensoLocation.getScaleId() != null) {
                setId(String.format(resourceMap.getString("tab.id"), pensoLocation.getScaleId()));
            }
            else if (pensoLocation.getName() != null){
                setId(String.format(resourceMap.getString("tab.id"), pensoLocation.getName()));
            }
            else {
                logger.error("Could not set tab id!");
            }
        }
        setType(PensoTab.Type.CHART);
        setTitle(String.format(resourceMap.getString("tab.title"), pensoLocation.getName()));
        setIcon(resourceMap.getIcon("tab.icon"));
        setSingleTab(resourceMap.getBoolean("tab.singleTab"));
    }

    /**
     * Creates the toolbar buttons, layer checkboxes and wait label, reading texts, tooltips,
     * icons, colors and fonts from this class's resource map. The content panel starts with only
     * the wait label, which setChart later swaps for the chart panel.
     */
    private void initComponents() {
        toolBar = new JToolBar();
        saveImageButton = new JButton();
        copyButton = new JButton();
        printButton = new JButton();
        jSeparator1 = new JToolBar.Separator();
        precipitationCheckBox = new JCheckBox();
        temperatureCheckBox = new JCheckBox();
        broodChamberCheckBox = new JCheckBox();
        humidityCheckBox = new JCheckBox();
        velocityCheckBox = new JCheckBox();
        remarksCheckBox = new JCheckBox();
        showButton = new JButton();
        contentPanel = new JPanel();
        waitLabel = new JLabel();

        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(PensoChartTab.class);
        setBackground(resourceMap.getColor("Form.background"));
        setName("Form");

        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.setName("toolBar");

        // Action map entries are keyed by the names of this class's @Action methods, so the three
        // buttons below are bound to saveImageButtonClicked, copyButtonClicked and
        // printButtonClicked by name; renaming one of those methods unbinds its button.
        ActionMap actionMap = Application.getInstance().getContext().getActionMap(PensoChartTab.class, this);
        saveImageButton.setAction(actionMap.get("saveImageButtonClicked"));
        saveImageButton.setIcon(resourceMap.getIcon("saveImageButton.icon"));
        saveImageButton.setText(resourceMap.getString("saveImageButton.text"));
        saveImageButton.setToolTipText(resourceMap.getString("saveImageButton.toolTipText"));
        saveImageButton.setFocusable(false);
        saveImageButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        saveImageButton.setName("saveImageButton");
        toolBar.add(saveImageButton);

        copyButton.setAction(actionMap.get("copyButtonClicked"));
        copyButton.setIcon(resourceMap.getIcon("copyButton.icon"));
        copyButton.setText(resourceMap.getString("copyButton.text"));
        copyButton.setToolTipText(resourceMap.getString("copyButton.toolTipText"));
        copyButton.setFocusable(false);
        copyButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        copyButton.setName("copyButton");
        toolBar.add(copyButton);

        printButton.setAction(actionMap.get("printButtonClicked"));
        printButton.setIcon(resourceMap.getIcon("printButton.icon"));
        printButton.setText(resourceMap.getString("printButton.text"));
        printButton.setToolTipText(resourceMap.getString("printButton.toolTipText"));
        printButton.setFocusable(false);
        printButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        printButton.setName("printButton");
        toolBar.add(printButton);

        jSeparator1.setName("jSeparator1");
        toolBar.add(jSeparator1);

        // These initial selections must agree with the defaults of the show flags (precipitation,
        // temperature and remarks on; humidity and velocity off). createChart reads the
        // precipitation flag but reads the humidity and velocity checkboxes directly.
        precipitationCheckBox.setSelected(true);
        precipitationCheckBox.setText(resourceMap.getString("precipitationCheckBox.text"));
        precipitationCheckBox.setToolTipText(resourceMap.getString("precipitationCheckBox.toolTipText"));
        precipitationCheckBox.setFocusable(false);
        precipitationCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        precipitationCheckBox.setIcon(resourceMap.getIcon("precipitationCheckBox.icon"));
        precipitationCheckBox.setName("precipitationCheckBox");
        precipitationCheckBox.setSelectedIcon(resourceMap.getIcon("precipitationCheckBox.selectedIcon"));
        toolBar.add(precipitationCheckBox);

        temperatureCheckBox.setSelected(true);
        temperatureCheckBox.setText(resourceMap.getString("temperatureCheckBox.text"));
        temperatureCheckBox.setToolTipText(resourceMap.getString("temperatureCheckBox.toolTipText"));
        temperatureCheckBox.setDisabledIcon(resourceMap.getIcon("temperatureCheckBox.disabledIcon"));
        temperatureCheckBox.setFocusable(false);
        temperatureCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        temperatureCheckBox.setIcon(resourceMap.getIcon("temperatureCheckBox.icon"));
        temperatureCheckBox.setName("temperatureCheckBox");
        temperatureCheckBox.setSelectedIcon(resourceMap.getIcon("temperatureCheckBox.selectedIcon"));
        toolBar.add(temperatureCheckBox);

        // Brood chamber starts unselected here; updateButtons selects it when some summary has a
        // brood chamber value.
        broodChamberCheckBox.setText(resourceMap.getString("broodChamberCheckBox.text"));
        broodChamberCheckBox.setFocusable(false);
        broodChamberCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        broodChamberCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        broodChamberCheckBox.setIcon(resourceMap.getIcon("broodChamberCheckBox.icon"));
        broodChamberCheckBox.setName("broodChamberCheckBox");
        broodChamberCheckBox.setSelectedIcon(resourceMap.getIcon("broodChamberCheckBox.selectedIcon"));
        toolBar.add(broodChamberCheckBox);

        humidityCheckBox.setText(resourceMap.getString("humidityCheckBox.text"));
        humidityCheckBox.setToolTipText(resourceMap.getString("humidityCheckBox.toolTipText"));
        humidityCheckBox.setFocusable(false);
        humidityCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        humidityCheckBox.setIcon(resourceMap.getIcon("humidityCheckBox.icon"));
        humidityCheckBox.setName("humidityCheckBox");
        humidityCheckBox.setSelectedIcon(resourceMap.getIcon("humidityCheckBox.selectedIcon"));
        toolBar.add(humidityCheckBox);

        velocityCheckBox.setText(resourceMap.getString("velocityCheckBox.text"));
        velocityCheckBox.setToolTipText(resourceMap.getString("velocityCheckBox.toolTipText"));
        velocityCheckBox.setFocusable(false);
        velocityCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        velocityCheckBox.setIcon(resourceMap.getIcon("velocityCheckBox.icon"));
        velocityCheckBox.setName("velocityCheckBox");
        velocityCheckBox.setSelectedIcon(resourceMap.getIcon("velocityCheckBox.selectedIcon"));
        toolBar.add(velocityCheckBox);

        remarksCheckBox.setSelected(true);
        remarksCheckBox.setText(resourceMap.getString("remarksCheckBox.text"));
        remarksCheckBox.setToolTipText(resourceMap.getString("remarksCheckBox.toolTipText"));
        remarksCheckBox.setFocusable(false);
        remarksCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        remarksCheckBox.setIcon(resourceMap.getIcon("remarksCheckBox.icon"));
        remarksCheckBox.setName("remarksCheckBox");
        remarksCheckBox.setSelectedIcon(resourceMap.getIcon("remarksCheckBox.selectedIcon"));
        toolBar.add(remarksCheckBox);

        // showButton gets no action; initExtraComponents attaches a mouse listener to it that
        // opens the popup menu.
        showButton.setIcon(resourceMap.getIcon("showButton.icon"));
        showButton.setText(resourceMap.getString("showButton.text"));
        showButton.setFocusable(false);
        showButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        showButton.setName("showButton");
        toolBar.add(showButton);

        contentPanel.setBackground(resourceMap.getColor("contentPanel.background"));
        contentPanel.setDoubleBuffered(false);
        contentPanel.setName("contentPanel");

        waitLabel.setFont(resourceMap.getFont("waitLabel.font"));
        waitLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        waitLabel.setText(resourceMap.getString("waitLabel.text"));
        waitLabel.setName("waitLabel");

        // The wait label fills the content panel, minus container gaps, until setChart replaces
        // this GroupLayout with a BorderLayout.
        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(waitLabel, GroupLayout.DEFAULT_SIZE, 785, Short.MAX_VALUE)
                .addContainerGap())
        );
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(waitLabel, GroupLayout.DEFAULT_SIZE, 235, Short.MAX_VALUE)
                .addContainerGap())
        );

        // The toolbar keeps its preferred height and the content panel stretches over the rest of
        // the tab.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(toolBar, GroupLayout.DEFAULT_SIZE, 805, Short.MAX_VALUE)
            .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(toolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Runs createChart on a worker thread, then installs the result in succeeded, which the
     * application framework calls on the event dispatch thread. tmpChart carries the chart from
     * one to the other, and startTime and stopTime only time the build for the debug log.
     */
    private class CreateChartTask extends Task<Object, Void> {
        JFreeChart tmpChart;
        Long startTime, stopTime;

        CreateChartTask(Application app) {
            super(app);

            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoChartTab.class);
        }

        @Override
        protected Object doInBackground() {
            Logger logger = LoggerFactory.getLogger(getClass());
            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoChartTab.class);
            startTime = System.currentTimeMillis();
            tmpChart = createChart();
            return null;
        }

        @Override
        protected void succeeded(Object result) {
            Logger logger = LoggerFactory.getLogger(getClass());
            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoChartTab.class);
            stopTime = System.currentTimeMillis();
            logger.debug("Chart generated in {} ms.", (stopTime - startTime)/1000.0);
            // setChart changes Swing components, so it belongs here on the event thread and not in
            // doInBackground.
            setChart(tmpChart);
        }
    }

    /**
     * Wraps the chart in a new panel and replaces the content panel's layout and contents with it.
     * Removing waitLabel is a no-op once it has already been removed, so the same method serves
     * the first build and every rebuild started by refresh.
     */
    public void setChart(JFreeChart chart) {
        this.chart = chart;

        chartPanel = new PensoChartPanel(chart);
        chartPanel.setDoubleBuffered(true);
        chartPanel.setMouseWheelEnabled(false);
        // Zooming works only along the date axis; the value axes keep the ranges that createChart
        // computed.
        chartPanel.setMouseZoomable(true);
        // A null popup menu removes the chart panel's built-in context menu, so copy, print and
        // save are reached only through the toolbar.
        chartPanel.setPopupMenu(null);
        chartPanel.setDomainZoomable(true);
        chartPanel.setRangeZoomable(false);
        // A zero initial delay and the maximal dismiss delay make tooltips appear at once and stay
        // while the pointer rests on a data item.
        chartPanel.setInitialDelay(0);
        chartPanel.setDismissDelay(Integer.MAX_VALUE);

        contentPanel.remove(waitLabel);
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(chartPanel, BorderLayout.CENTER);
        // revalidate lays out the newly added chart panel; without it the content panel could keep
        // its old layout until some other change.
        contentPanel.revalidate();
    }

    /**
     * Builds a new chart from prsList and replaces the dataset, series and axis fields that the
     * toggle methods use. prsList must not be empty, because the weight diff axis compares values
     * that stay null otherwise. Synchronized, because the tab's own task may build the chart at
     * the same time as a caller, and both set the same fields.
     */
    public final synchronized JFreeChart createChart() {
        Logger logger = LoggerFactory.getLogger(getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        // Every call creates new series, and the temperature and brood chamber fields are
        // replaced, so later toggles act on the series of this newest chart.
        TimeSeries tsWeight = new TimeSeries(resourceMap.getString("chart.weight.axis.label.text"));
        TimeSeries tsWeightDiff = new TimeSeries(resourceMap.getString("chart.weight.diff.axis.label.text"));
        tsMinTemperature    = new TimeSeries("Min. " + resourceMap.getString("chart.temperature.axis.label.text"));
        tsMaxTemperature    = new TimeSeries("Max. " + resourceMap.getString("chart.temperature.axis.label.text"));
        tsMinTemperatureBackup    = new TimeSeries("Min. " + resourceMap.getString("chart.temperature.axis.label.text"));
        tsMaxTemperatureBackup    = new TimeSeries("Max. " + resourceMap.getString("chart.temperature.axis.label.text"));
        tsBroodChamber = new TimeSeries(resourceMap.getString("chart.broodchamber.axis.label.text"));
        tsBroodChamberBackup = new TimeSeries(resourceMap.getString("chart.broodchamber.axis.label.text"));
        TimeSeries tsPrecipitation = new TimeSeries(resourceMap.getString("chart.precipitation.axis.label.text"));
        TimeSeries tsMinHumidity    = new TimeSeries("Min. " + resourceMap.getString("chart.humidity.axis.label.text"));
        TimeSeries tsMaxHumidity    = new TimeSeries("Max. " + resourceMap.getString("chart.humidity.axis.label.text"));
        TimeSeries tsMaxVelocity    = new TimeSeries(resourceMap.getString("chart.velocity.axis.label.text"));

        /**
         * DATASETS
         */

        TimeSeriesCollection dsWeight = new TimeSeriesCollection();
        // The MIDDLE anchor places each daily value at the middle of its Day period, around
        // midday, which lines points and bars up with date ticks that the domain axis also sets to
        // MIDDLE.
        dsWeight.setXPosition(TimePeriodAnchor.MIDDLE);
        dsWeight.addSeries(tsWeight);

        // The empty second series pairs with the empty first series of dsPrecipitation. A
        // ClusteredXYBarRenderer splits each period's bar width among its dataset's series by
        // index, so weight change bars take the left half and precipitation bars the right half of
        // the same day instead of covering each other.
        TimeSeriesCollection dsWeightDiff = new TimeSeriesCollection();
        dsWeightDiff.setXPosition(TimePeriodAnchor.MIDDLE);
        dsWeightDiff.addSeries(tsWeightDiff);
        dsWeightDiff.addSeries(new TimeSeries(""));

        dsTemperature = new TimeSeriesCollection();
        dsTemperature.setXPosition(TimePeriodAnchor.MIDDLE);
        dsTemperature.addSeries(tsMinTemperature);
        dsTemperature.addSeries(tsMaxTemperature);
        // The brood chamber series only joins the dataset when updateButtons enabled its checkbox,
        // i.e. when some summary has a brood chamber value; it then becomes series index 2 of the
        // temperature renderer.
        if (broodChamberCheckBox.isEnabled()) {
            dsTemperature.addSeries(tsBroodChamber);
        }

        dsPrecipitation = new TimeSeriesCollection();
        dsPrecipitation.setXPosition(TimePeriodAnchor.MIDDLE);
        // Empty placeholder at series 0 so the precipitation bars take the second slot; see the
        // weight change dataset above.
        dsPrecipitation.addSeries(new TimeSeries(""));
        dsPrecipitation.addSeries(tsPrecipitation);

        dsHumidity = new TimeSeriesCollection();
        dsHumidity.setXPosition(TimePeriodAnchor.MIDDLE);
        dsHumidity.addSeries(tsMinHumidity);
        dsHumidity.addSeries(tsMaxHumidity);

        dsVelocity = new TimeSeriesCollection();
        dsVelocity.setXPosition(TimePeriodAnchor.MIDDLE);
        dsVelocity.addSeries(tsMaxVelocity);

        /**
         * SERIES VALUES
         */

        Double weightDiff = null;
        // weightGain sums the daily changes, so the weight series shows the change since the first
        // day rather than the raw weight. weightDiff stays null only until the first summary has
        // been handled and so marks the first row, and weightPrev holds the last non-null weight
        // seen.
        Double weightGain = 0.0;
        Double weightPrev = 0.0;
        Double weightGainMin = 0.0;
        Double weightGainMax = 0.0;
        // The change extremes start null and take the first row's value; after a loop over at
        // least one summary both hold numbers.
        Double weightDiffMin = null;
        Double weightDiffMax = null;

        // The temperature, precipitation and velocity extremes stay null when no summary has that
        // value, which the axis code below checks before using them.
        Double temperatureMin = null;
        Double temperatureMax = null;
        Double precipitationMax = null;
        Integer velocityMax = null;

        // Markers are collected locally and stored in the markers field only once the loop has
        // finished.
        List<Marker> newMarkers = new ArrayList<Marker>();
        int count = 0;
        // A single pass fills every series and tracks the extremes used for the axis ranges.
        // Example with weights 30.0, 30.5, none, 29.8 and no correction: weightDiff is 0, 0.5, 0,
        // -0.7, since the missing day counts as no change and weightPrev stays 30.5. weightGain is
        // then 0, 0.5, 0.5, -0.2, giving a change range of -0.7 to 0.5 and a gain range of -0.2 to
        // 0.5.
        for (PensoRecordsSummary prs : prsList) {
            if (prs.getMinTemperature() != null) {
                // addOrUpdate is keyed by Day, so two summaries on the same date leave only the
                // later value in each series.
                tsMinTemperature.addOrUpdate(new Day(prs.getDate()), prs.getMinTemperature());
                tsMinTemperatureBackup.addOrUpdate(new Day(prs.getDate()), prs.getMinTemperature());
            }
            if (prs.getMaxTemperature() != null) {
                tsMaxTemperature.addOrUpdate(new Day(prs.getDate()), prs.getMaxTemperature());
                tsMaxTemperatureBackup.addOrUpdate(new Day(prs.getDate()), prs.getMaxTemperature());
            }

            if (weightDiff == null) {
                // first weight diff is always zero.
                weightDiff = 0.0;
            }
            else {
                // A missing weight counts as zero change, and weightPrev is not updated below, so
                // the next known weight is compared with the last known one.
                if (prs.getWeight() != null) {
                    weightDiff = prs.getWeight().doubleValue() - weightPrev;
                }
                else {
                    weightDiff = 0.0;
                }
                // The correction is added to the change on every row but the first, including rows
                // without a weight, where it becomes the whole change for that day.
                if (prs.getWeightCorr() != null) {
                    weightDiff = weightDiff + prs.getWeightCorr().doubleValue();
                }
            }
            if (weightDiffMax == null) {
                weightDiffMax = weightDiff;
            }
            else {
                if (weightDiff > weightDiffMax) {
                    weightDiffMax = weightDiff;
                }
            }
            if (weightDiffMin == null) {
                weightDiffMin = weightDiff;
            }
            else {
                if (weightDiff < weightDiffMin) {
                    weightDiffMin = weightDiff;
                }
            }

            tsWeightDiff.addOrUpdate(new Day(prs.getDate()), weightDiff);
            if (prs.getWeight() != null) {
                weightPrev = prs.getWeight().doubleValue();
            }

            /**
             * WEIGHT
             */
            weightGain += weightDiff;
            // On the first row the change is zero, so weightGain is 0 here; the gain extremes
            // therefore start at 0, and the weight range always includes zero.
            if (count == 0) {
                //first weight value
                weightGainMin = weightGain;
                weightGainMax = weightGain;
            }
            if (weightGain < weightGainMin) {
                weightGainMin = weightGain;
            }
            if (weightGain > weightGainMax) {
                weightGainMax = weightGain;
            }

            tsWeight.addOrUpdate(new Day(prs.getDate()), weightGain);

            /**
             * PRECIPITATION
             */
            if (prs.getPrecipitation() != null) {
                if (precipitationMax == null) {
                    precipitationMax = prs.getPrecipitation().doubleValue();
                }
                else if (precipitationMax.compareTo(Double.valueOf(prs.getPrecipitation().doubleValue())) < 0) {
                    precipitationMax = prs.getPrecipitation().doubleValue();
                }
            }

            /**
             * TEMPERATURE
             */
            if (prs.getMinTemperature() != null) {
                if (temperatureMin == null) {
                    temperatureMin = prs.getMinTemperature().doubleValue();
                }
                else if (temperatureMin.compareTo(Double.valueOf(prs.getMinTemperature().doubleValue())) > 0) {
                    temperatureMin = prs.getMinTemperature().doubleValue();
                }
            }
            if (prs.getMaxTemperature() != null) {
                if (temperatureMax == null) {
                    temperatureMax = prs.getMaxTemperature().doubleValue();
                }
                else if (temperatureMax.compareTo(Double.valueOf(prs.getMaxTemperature().doubleValue())) < 0) {
                    temperatureMax = prs.getMaxTemperature().doubleValue();
                }
            }
            
            /**
             * BROOD CHAMBER
             */
            if (prs.getBroodChamberTemperature() != null) {
                tsBroodChamber.addOrUpdate(new Day(prs.getDate()), prs.getBroodChamberTemperature());
                tsBroodChamberBackup.addOrUpdate(new Day(prs.getDate()), prs.getBroodChamberTemperature());
            }
            
            /**
             * PRECIPITATION
             */
            if (prs.getPrecipitation() != null) {
                tsPrecipitation.addOrUpdate(new Day(prs.getDate()), prs.getPrecipitation());
            }

            /**
             * HUMIDITY
             */
            if (prs.getMinHumidity() != null) {
                tsMinHumidity.addOrUpdate(new Day(prs.getDate()), prs.getMinHumidity());
            }
            if (prs.getMaxHumidity() != null) {
                tsMaxHumidity.addOrUpdate(new Day(prs.getDate()), prs.getMaxHumidity());
            }

            /**
             * VELOCITY
             */
            if (prs.getMaxVelocity() != null) {
                tsMaxVelocity.addOrUpdate(new Day(prs.getDate()), prs.getMaxVelocity());
                if (velocityMax == null) {
                    velocityMax = prs.getMaxVelocity();
                }
                else if (velocityMax.compareTo(prs.getMaxVelocity()) < 0) {
                    velocityMax = prs.getMaxVelocity();
                }
            }

            /**
             * REMARKS
             */
            if (prs.getRemarks() != null && prs.getRemarks().size() > 0) {
                // Hour 0 and minute 0 of the summary's day give its first millisecond, midnight in
                // the default time zone, so a remark's vertical line sits at the start of the day,
                // about half a day before that day's points and bars.
                Hour h = new Hour(0, new Day(prs.getDate()));
                Minute m = new Minute(0, h);
                double millis = m.getFirstMillisecond();

                for (PensoRecordRemark remark : prs.getRemarks()) {
                    // Remarks that are null, have no text or are not marked visible get no marker;
                    // every other remark on the day gets its own marker at the same position.
                    if (remark != null && remark.getText() != null && remark.isVisible()) {
                        Marker marker = new ValueMarker(millis);
                        marker.setPaint(resourceMap.getColor("marker.line.color"));
                        marker.setLabel(remark.getText());
                        marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                        marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
                        newMarkers.add(marker);
                    }
                }
            }
            count++;
        }

        /**
         * GET DATE RANGE
         */

        Date startDate = null, stopDate = null;
        // The dates are only taken when there are at least two summaries; with one summary both
        // stay null and the subtitle shows no date range.
        if (prsList.size() > 1) {
            try {
                startDate = prsList.get(0).getDate();
                stopDate = prsList.get(prsList.size()-1).getDate();
            }
            catch (IndexOutOfBoundsException e) {
                logger.error("IndexOutOfBoundsException on finding first and last entity:", e);
            }
        }

        /**
         * RENDERER
         */
        XYLineAndShapeRenderer weightRenderer = new XYLineAndShapeRenderer();
        Color weightDefaultColor = resourceMap.getColor("chart.weight.color");
        // Each layer color is read channel by channel from the user preference node of this
        // class's package, and every channel without a stored value falls back to the resource
        // default. For example, a stored red of 200 with no other keys gives the default color
        // with only its red channel replaced. The same pattern repeats for every layer below.
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        int wr = prefs.getInt("chart.weight.color.red", weightDefaultColor.getRed());
        int wg = prefs.getInt("chart.weight.color.green", weightDefaultColor.getGreen());
        int wb = prefs.getInt("chart.weight.color.blue", weightDefaultColor.getBlue());
        int wa = prefs.getInt("chart.weight.color.alpha", weightDefaultColor.getAlpha());
        Color weightCustomColor = new Color(wr, wg, wb, wa);
        logger.debug("Restored weight custom color from prefs: {}", weightCustomColor);
        weightRenderer.setSeriesPaint(0, weightCustomColor);
        weightRenderer.setSeriesStroke(0, new BasicStroke(resourceMap.getFloat("chart.weight.stroke.size")));
        weightRenderer.setSeriesShapesVisible(0, true);
        weightRenderer.setDrawOutlines(true);
        weightRenderer.setUseFillPaint(true);
        weightRenderer.setSeriesFillPaint(0, resourceMap.getColor("chart.weight.dot.color"));
        resourceMap.getDouble("chart.weight.dot.size");
        // The dot is a 6-pixel circle; the offset of -3, -3 centers it on the data point.
        weightRenderer.setSeriesShape(0, new Ellipse2D.Double(-3, -3, 6, 6));

        // The resource pattern receives the series name, the date (d.MM.yyyy) and the value (one
        // decimal) as format arguments 0, 1 and 2.
        StandardXYToolTipGenerator tooltipGenerator = new StandardXYToolTipGenerator(resourceMap.getString("chart.weight.tooltip.text"), new SimpleDateFormat("d.MM.yyyy"), new DecimalFormat("0.0"));
        weightRenderer.setBaseToolTipGenerator(tooltipGenerator);

        Color weightDiffDefaultColor = resourceMap.getColor("chart.weight.diff.color");
        int wdr = prefs.getInt("chart.weight.diff.color.red", weightDiffDefaultColor.getRed());
        int wdg = prefs.getInt("chart.weight.diff.color.green", weightDiffDefaultColor.getGreen());
        int wdb = prefs.getInt("chart.weight.diff.color.blue", weightDiffDefaultColor.getBlue());
        int wda = prefs.getInt("chart.weight.diff.color.alpha", weightDiffDefaultColor.getAlpha());
        Color weightDiffCustomColor = new Color(wdr, wdg, wdb, wda);
        logger.debug("Restored weight diff custom color from prefs: {}", weightDiffCustomColor);

        Color precipitationDefaultColor = resourceMap.getColor("chart.precipitation.color");
        int pr = prefs.getInt("chart.precipitation.color.red", precipitationDefaultColor.getRed());
        int pg = prefs.getInt("chart.precipitation.color.green", precipitationDefaultColor.getGreen());
        int pb = prefs.getInt("chart.precipitation.color.blue", precipitationDefaultColor.getBlue());
        int pa = prefs.getInt("chart.precipitation.color.alpha", precipitationDefaultColor.getAlpha());
        Color precipitationCustomColor = new Color(pr, pg, pb, pa);
        logger.debug("Restored precipitation custom color from prefs: {}", precipitationCustomColor);

        // The shadow setting is a static default that only affects renderers created afterwards,
        // which is why it is set before each constructor.
        ClusteredXYBarRenderer.setDefaultShadowsVisible(false);
        clusteredRenderer1 = new ClusteredXYBarRenderer();
        clusteredRenderer1.setSeriesPaint(0, weightDiffCustomColor);
        // Series 1 is the empty placeholder, so its legend entry is hidden; clusteredRenderer2
        // below hides its series 0 for the same reason.
        clusteredRenderer1.setSeriesVisibleInLegend(1, false);
        clusteredRenderer1.setDrawBarOutline(true);
        clusteredRenderer1.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap.getString("chart.weight.diff.tooltip.text"), new SimpleDateFormat("d.MM.yyyy"), new DecimalFormat("0.0")));

        ClusteredXYBarRenderer.setDefaultShadowsVisible(false);
        ClusteredXYBarRenderer clusteredRenderer2 = new ClusteredXYBarRenderer();
        clusteredRenderer2.setSeriesVisibleInLegend(0, false);
        clusteredRenderer2.setSeriesPaint(1, precipitationCustomColor);
        clusteredRenderer2.setDrawBarOutline(true);
        clusteredRenderer2.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap.getString("chart.precipitation.tooltip.text"), new SimpleDateFormat("d.MM.yyyy"), new DecimalFormat("0.0")));

        Color temperatureDefaultColor = resourceMap.getColor("chart.temperature.color");
        int tr = prefs.getInt("chart.temperature.color.red", temperatureDefaultColor.getRed());
        int tg = prefs.getInt("chart.temperature.color.green", temperatureDefaultColor.getGreen());
        int tb = prefs.getInt("chart.temperature.color.blue", temperatureDefaultColor.getBlue());
        int ta = prefs.getInt("chart.temperature.color.alpha", temperatureDefaultColor.getAlpha());
        Color temperatureCustomColor = new Color(tr, tg, tb, ta);
        logger.debug("Restored temperature custom color from prefs: {}", temperatureCustomColor);

        Color temperatureDefaultFillColor = resourceMap.getColor("chart.temperature.fill.color");
        int tfr = prefs.getInt("chart.temperature.fill.color.red", temperatureDefaultFillColor.getRed());
        int tfg = prefs.getInt("chart.temperature.fill.color.green", temperatureDefaultFillColor.getGreen());
        int tfb = prefs.getInt("chart.temperature.fill.color.blue", temperatureDefaultFillColor.getBlue());
        int tfa = prefs.getInt("chart.temperature.fill.color.alpha", temperatureDefaultFillColor.getAlpha());
        Color temperatureCustomFillColor = new Color(tfr, tfg, tfb, tfa);
        logger.debug("Restored temperature custom fill color from prefs: {}", temperatureCustomFillColor);

        // The difference renderer fills the band between series 0 (minimum) and series 1
        // (maximum). Using one color for both the positive and negative fill makes the band look
        // the same whichever line is higher, and false turns shapes off.
        XYDifferenceRenderer temperatureRenderer = new XYDifferenceRenderer(temperatureCustomFillColor, temperatureCustomFillColor, false);
        // Minimum and maximum lines share one color and a 2-pixel stroke, so they read as the
        // edges of a single band.
        temperatureRenderer.setSeriesStroke(0, new BasicStroke(2.0f));
        temperatureRenderer.setSeriesStroke(1, new BasicStroke(2.0f));
        temperatureRenderer.setSeriesPaint(0, temperatureCustomColor);
        temperatureRenderer.setSeriesPaint(1, temperatureCustomColor);
        temperatureRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap.getString("chart.temperature.tooltip.text"), new SimpleDateFormat("d.MM.yyyy"), new DecimalFormat("0.0")));

        Color broodChamberDefaultColor = resourceMap.getColor("chart.broodchamber.color");
        int br = prefs.getInt("chart.broodchamber.color.red", broodChamberDefaultColor.getRed());
        int bg = prefs.getInt("chart.broodchamber.color.green", broodChamberDefaultColor.getGreen());
        int bb = prefs.getInt("chart.broodchamber.color.blue", broodChamberDefaultColor.getBlue());
        int ba = prefs.getInt("chart.broodchamber.color.alpha", broodChamberDefaultColor.getAlpha());
        Color broodChamberCustomColor = new Color(br, bg, bb, ba);
        // Styles series 2, the brood chamber line, when the dataset contains it; it is drawn with
        // a thicker 3-pixel stroke than the band edges.
        temperatureRenderer.setSeriesPaint(2, broodChamberCustomColor);
        temperatureRenderer.setSeriesStroke(2, new BasicStroke(3.0f));
        temperatureRenderer.setSeriesFillPaint(2, Color.WHITE);
        temperatureRenderer.setSeriesShape(2, new Ellipse2D.Double(-3, -3, 6, 6));
        
        Color humidityDefaultColor = resourceMap.getColor("chart.humidity.color");
        int hr = prefs.getInt("chart.humidity.color.red", humidityDefaultColor.getRed());
        int hg = prefs.getInt("chart.humidity.color.green", humidityDefaultColor.getGreen());
        int hb = prefs.getInt("chart.humidity.color.blue", humidityDefaultColor.getBlue());
        int ha = prefs.getInt("chart.humidity.color.alpha", humidityDefaultColor.getAlpha());
        Color humidityCustomColor = new Color(hr, hg, hb, ha);
        logger.debug("Restored humidity custom color from prefs: {}", humidityCustomColor);

        Color humidityDefaultFillColor = resourceMap.getColor("chart.humidity.fill.color");
        int hfr = prefs.getInt("chart.humidity.fill.color.red", humidityDefaultFillColor.getRed());
        int hfg = prefs.getInt("chart.humidity.fill.color.green", humidityDefaultFillColor.getGreen());
        int hfb = prefs.getInt("chart.humidity.fill.color.blue", humidityDefaultFillColor.getBlue());
        int hfa = prefs.getInt("chart.humidity.fill.color.alpha", humidityDefaultFillColor.getAlpha());
        Color humidityCustomFillColor = new Color(hfr, hfg, hfb, hfa);
        logger.debug("Restored humidity custom fill color from prefs: {}", humidityCustomFillColor);

        XYDifferenceRenderer humidityRenderer = new XYDifferenceRenderer(humidityCustomFillColor, humidityCustomFillColor, false);
        humidityRenderer.setSeriesStroke(0, new BasicStroke(2.0f));
        humidityRenderer.setSeriesStroke(1, new BasicStroke(2.0f));
        humidityRenderer.setSeriesPaint(0, humidityCustomColor);
        humidityRenderer.setSeriesPaint(1, humidityCustomColor);
        humidityRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap.getString("chart.humidity.tooltip.text"), new SimpleDateFormat("d.MM.yyyy"), new DecimalFormat("0")));

        Color velocityDefaultColor = resourceMap.getColor("chart.velocity.color");
        int vr = prefs.getInt("chart.velocity.color.red", velocityDefaultColor.getRed());
        int vg = prefs.getInt("chart.velocity.color.green", velocityDefaultColor.getGreen());
        int vb = prefs.getInt("chart.velocity.color.blue", velocityDefaultColor.getBlue());
        int va = prefs.getInt("chart.velocity.color.alpha", velocityDefaultColor.getAlpha());
        Color velocityCustomColor = new Color(vr, vg, vb, va);

        // Velocity is a line with white-filled circles, styled like the weight series but with a
        // fixed 3-pixel stroke.
        XYLineAndShapeRenderer velocityRenderer = new XYLineAndShapeRenderer();
        velocityRenderer.setSeriesPaint(0, velocityCustomColor);
        velocityRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator(resourceMap.getString("chart.velocity.tooltip.text"), new SimpleDateFormat("d.MM.yyyy"), new DecimalFormat("0")));
        velocityRenderer.setSeriesStroke(0, new BasicStroke(3.0f));
        velocityRenderer.setSeriesShapesVisible(0, true);
        velocityRenderer.setDrawOutlines(true);
        velocityRenderer.setUseFillPaint(true);
        velocityRenderer.setSeriesFillPaint(0, Color.white);
        velocityRenderer.setSeriesShape(0, new Ellipse2D.Double(-3, -3, 6, 6));

        /**
         * AXES
         */
        DateAxis domainAxis = new DateAxis(resourceMap.getString("chart.date.axis.label.text"));
        // Ticks in the middle of each day match the MIDDLE anchor of the datasets; labels show day
        // and short month name.
        domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
        domainAxis.setDateFormatOverride(new SimpleDateFormat("d. MMM"));

        /**
         * WEIGHT AXIS
         */
        double weightAxisSteps = resourceMap.getDouble("chart.weight.axis.steps");
        
        // The top of the range is one step above the largest gain. With steps of 5 and a largest
        // gain of 12.3, (floor(2.46) + 1) * 5 = 15, and the bottom is -3. A gain that is an exact
        // multiple, such as 10, still gets one more step, 15. The negative part is a fifth of the
        // positive one, which puts zero one sixth of the way up the plot, as on the other axes
        // built with this ratio.
        double weightAxisMax = (Math.floor(weightGainMax / weightAxisSteps) + 1) * weightAxisSteps;
        double weightAxisMin = -weightAxisMax * 0.2;
        // If the lowest gain falls below that fifth, the negative side becomes the base: a lowest
        // gain of -4.5 with negative steps of 2 gives (floor(-2.25) - 1) * 2 = -8, and the top
        // becomes 8 / 0.2 = 40, keeping the same ratio.
        if (weightGainMin.compareTo(weightAxisMin) < 0) {
            logger.debug("Negative value ({}) is not within range of negative axis ({})!", weightGainMin, weightAxisMin);
            weightAxisSteps = resourceMap.getDouble("chart.weight.axis.negative.steps");
            weightAxisMin = (Math.floor(weightGainMin / weightAxisSteps) - 1) * weightAxisSteps;
            weightAxisMax = -weightAxisMin / 0.2;
            logger.debug("new negative axis: {}", weightAxisMin);
            logger.debug("new positive axis: {}", weightAxisMax);
        }

        NumberAxis weightAxis = new NumberAxis(resourceMap.getString("chart.weight.axis.label.text"));
        weightAxis.setLabelPaint(weightCustomColor);
        weightAxis.setTickLabelPaint(weightCustomColor);
        // With chart.weight.axis.auto set, the range computed above is not used and the axis fits
        // itself to the data.
        if (resourceMap.getBoolean("chart.weight.axis.auto")) {
            weightAxis.setAutoRange(true);
            weightAxis.setAutoRangeIncludesZero(resourceMap.getBoolean("chart.weight.axis.auto.includezero"));
        }
        else {
            weightAxis.setRange(weightAxisMin, weightAxisMax);
        }
        

        /**
         *  WEIGHT DIFF AXIS
         */
        double weightDiffAxisSteps = resourceMap.getDouble("chart.weight.diff.axis.steps");
        
        // The weight change axis starts from fixed resource bounds and is recalculated only when
        // the data go beyond them. First the top: a largest change of 2.3 with steps of 1 gives (2
        // + 1) * 1 = 3 and a bottom of -0.6. Then, if the lowest change is still below the bottom,
        // the negative side becomes the base as on the weight axis. While the data fit, the
        // resource bounds keep whatever ratio they have.
        double weightDiffAxisMax = resourceMap.getDouble("chart.weight.diff.axis.max");
        double weightDiffAxisMin = resourceMap.getDouble("chart.weight.diff.axis.min");
        if (weightDiffMax.compareTo(weightDiffAxisMax) > 0) {
            logger.debug("weight diff max ({}) out of axis range ({})!", weightDiffMax, weightDiffAxisMax);
            weightDiffAxisMax = (Math.floor(weightDiffMax / weightDiffAxisSteps) + 1) * weightDiffAxisSteps;
            weightDiffAxisMin = -weightDiffAxisMax * 0.2;
        }
        logger.debug("weight diff max: {} min {}", weightDiffMax, weightDiffMin);
        logger.debug("weight diff axis max: {} min: {}", weightDiffAxisMax, weightDiffAxisMin);
        if (weightDiffMin.compareTo(weightDiffAxisMin) < 0) {
            logger.debug("negative weight diff value out of negative axis range!");
            weightDiffAxisSteps = resourceMap.getDouble("chart.weight.diff.axis.negative.steps");
            weightDiffAxisMin = (Math.floor(weightDiffMin / weightDiffAxisSteps) - 1) * weightDiffAxisSteps;
            weightDiffAxisMax = -weightDiffAxisMin / 0.2;
        }

        NumberAxis weightDiffAxis = new NumberAxis(resourceMap.getString("chart.weight.diff.axis.label.text"));
        weightDiffAxis.setLabelPaint(weightDiffCustomColor);
        weightDiffAxis.setTickLabelPaint(weightDiffCustomColor);
        if (resourceMap.getBoolean("chart.weight.diff.axis.auto")) {
            weightDiffAxis.setAutoRange(true);
            weightDiffAxis.setAutoRangeIncludesZero(resourceMap.getBoolean("chart.weight.diff.axis.auto.includezero"));
        }
        else {
            weightDiffAxis.setRange(weightDiffAxisMin, weightDiffAxisMax);
        }

        /**
         * TEMPERATURE AXIS
         */
        double temperatureAxisSteps = resourceMap.getDouble("chart.temperature.axis.steps");
        double temperatureAxisNegativeSteps = resourceMap.getDouble("chart.temperature.axis.negative.steps");
        // The resource range is kept unless the lowest minimum or highest maximum lies outside it;
        // then both ends are recalculated from the data. Both extremes must be non-null, so
        // summaries without any temperature keep the resource range.
        double temperatureAxisMin = resourceMap.getDouble("chart.temperature.axis.min");
        double temperatureAxisMax = resourceMap.getDouble("chart.temperature.axis.max");
        if (temperatureMin != null && temperatureMax != null && (temperatureMin.compareTo(temperatureAxisMin) < 0 || temperatureMax.compareTo(temperatureAxisMax) > 0)) {
            logger.debug("temperature is out of axis range ({} .. {})!", temperatureAxisMin, temperatureAxisMax);
            logger.debug("temperature min: {}", temperatureMin);
            logger.debug("temperature max: {}", temperatureMax);

            // The lower end is one negative step below the minimum and is forced to be negative: a
            // minimum of 12 with steps of 5 gives (2 - 1) * 5 = 5, which becomes -5.
            double newTemperatureAxisMin = (Math.floor(temperatureMin / temperatureAxisNegativeSteps) - 1) * temperatureAxisNegativeSteps;
            if (newTemperatureAxisMin > 0)
                newTemperatureAxisMin = -newTemperatureAxisMin;
            double newTemperatureAxisMax = (Math.floor(temperatureMax / temperatureAxisSteps) + 1) * temperatureAxisSteps;
            logger.debug("new temperature axis min: {}", newTemperatureAxisMin);
            logger.debug("new temperature axis max: {}", newTemperatureAxisMax);
            
            // Whichever side needs more room sets the other so that the negative part is a fifth
            // of the positive one. With both step sizes 5, a minimum of -7 and a maximum of 28
            // give -15 and 30; 15 exceeds 30 * 0.2 = 6, so the top becomes 15 / 0.2 = 75. With a
            // minimum of 12 instead, the lower end is -5, within 6, so the bottom becomes -6.
            if (Math.abs(newTemperatureAxisMin) > newTemperatureAxisMax * 0.2) {
                logger.debug("using negative temperature axis as base");
                newTemperatureAxisMax = Math.abs(newTemperatureAxisMin) / 0.2;
            }
            else {
                logger.debug("using positive temperature axis as base");
                newTemperatureAxisMin = -newTemperatureAxisMax * 0.2;
            }

            logger.debug("setting new temperature axis to {} ... {}", newTemperatureAxisMin, newTemperatureAxisMax);
            
            temperatureAxisMin = newTemperatureAxisMin;
            temperatureAxisMax = newTemperatureAxisMax;
        }

        temperatureAxis = new NumberAxis(resourceMap.getString("chart.temperature.axis.label.text"));
        temperatureAxis.setAutoRange(resourceMap.getBoolean("chart.temperature.axis.auto"));
        temperatureAxis.setAutoRangeIncludesZero(resourceMap.getBoolean("chart.temperature.axis.auto.includezero"));
        temperatureAxis.setRange(temperatureAxisMin, temperatureAxisMax);
        temperatureAxis.setLabelPaint(temperatureCustomColor);
        temperatureAxis.setTickLabelPaint(temperatureCustomColor);


        /**
         * PRECIPITATION AXIS
         */
        precipitationAxis = new NumberAxis(resourceMap.getString("chart.precipitation.axis.label.text"));
        precipitationAxis.setLabelPaint(precipitationCustomColor);
        precipitationAxis.setTickLabelPaint(precipitationCustomColor);
        if (resourceMap.getBoolean("chart.precipitation.axis.auto")) {
            precipitationAxis.setAutoRange(true);
            precipitationAxis.setAutoRangeIncludesZero(resourceMap.getBoolean("chart.precipitation.axis.auto.includezero"));
        }
        else {
            // For a fixed range the resource bounds apply unless some day has precipitation; then
            // the top is one step above the largest value and the bottom a fifth of it below zero.
            // A maximum of 7.5 with steps of 5 gives (1 + 1) * 5 = 10 and a bottom of -2.
            Double precipitationAxisMax = resourceMap.getDouble("chart.precipitation.axis.max");
            Double precipitationAxisMin = resourceMap.getDouble("chart.precipitation.axis.min");
            
            if (precipitationMax != null) {
                logger.debug("precipitation max: {}", precipitationMax);
                Double precipitationAxisSteps = resourceMap.getDouble("chart.precipitation.axis.steps");
                logger.debug("precipitation axis steps: {}", precipitationAxisSteps);
                precipitationAxisMax = ( Math.floor(precipitationMax / precipitationAxisSteps) + 1 ) * precipitationAxisSteps;
                precipitationAxisMin = precipitationAxisMax * -0.2;
                logger.debug("precipitation axis max: {}", precipitationAxisMax);
                logger.debug("precipitation axis min: {}", precipitationAxisMin);
            }
            
            precipitationAxis.setRange(precipitationAxisMin, precipitationAxisMax);
        }
        precipitationAxis.setRangeType(RangeType.POSITIVE);

        // number format that leaves negative tick labels blank
        class HideNegativeNumberFormat extends NumberFormat {
            /**
             * Wrapped format for non-negative values, initially the default locale's number
             * format; parse throws because axes only ever format their tick values.
             */
            DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());

            public void setFormat(DecimalFormat df) {
                decimalFormat = df;
            }

            @Override
            public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                // A negative value appends nothing, so its tick keeps its place but has no label;
                // this blanks the band below zero that these axes reserve.
                if (number >= 0) {
                    return toAppendTo.append(decimalFormat.format(number));
                }
                else {
                    return toAppendTo.append("");
                }
            }
            @Override
            public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
                if (number >= 0) {
                    return toAppendTo.append(decimalFormat.format(number));
                }
                else {
                    return toAppendTo.append("");
                }
            }
            @Override
            public Number parse(String source, ParsePosition parsePosition) { throw new UnsupportedOperationException(); }
        }
        HideNegativeNumberFormat hnnf = new HideNegativeNumberFormat();
        // Only the precipitation axis limits labels to one fraction digit; the humidity and
        // velocity axes get fresh instances with the locale format's default digits.
        hnnf.decimalFormat.setMaximumFractionDigits(1);
        precipitationAxis.setNumberFormatOverride(hnnf);

        /**
         * HUMIDITY AXIS
         */
        humidityAxis = new NumberAxis(resourceMap.getString("chart.humidity.axis.label.text"));

        // Humidity always uses the resource range, whatever the data contain.
        double humidityAxisMin = resourceMap.getDouble("chart.humidity.axis.min");
        double humidityAxisMax = resourceMap.getDouble("chart.humidity.axis.max");
        humidityAxis.setRange(humidityAxisMin, humidityAxisMax);
        
        humidityAxis.setNumberFormatOverride(new HideNegativeNumberFormat());
        humidityAxis.setLabelPaint(humidityCustomColor);
        humidityAxis.setTickLabelPaint(humidityCustomColor);

        /**
         * VELOCITY AXIS
         */
        velocityAxis = new NumberAxis(resourceMap.getString("chart.velocity.axis.label.text"));
        int velocityAxisMin = resourceMap.getInteger("chart.velocity.axis.min");
        int velocityAxisMax = resourceMap.getInteger("chart.velocity.axis.max");
        // The resource range applies first, then one of three presets chosen by the highest speed,
        // each with a negative part of one fifth: a highest speed of 37 falls in the second band
        // and gives -10 to 50. Above 100, or with no speed values at all, the resource range
        // stays.
        velocityAxis.setRange(velocityAxisMin, velocityAxisMax);
        if (velocityMax != null) {
        	if (velocityMax <= 10) {
        		velocityAxis.setRange(-2, 10);
        	}
        	else if (velocityMax <= 50) {
        		velocityAxis.setRange(-10, 50);
        	}
        	else if (velocityMax <= 100) {
        		velocityAxis.setRange(-20, 100);
        	}
        }
        velocityAxis.setNumberFormatOverride(new HideNegativeNumberFormat());
        velocityAxis.setLabelPaint(velocityCustomColor);
        velocityAxis.setTickLabelPaint(velocityCustomColor);

        // make font bigger
        Font labelFont = new Font(Font.SANS_SERIF, Font.BOLD, 14);
        Font tickLabelFont  = new Font(Font.SANS_SERIF, Font.BOLD, 12);
        domainAxis.setLabelFont(labelFont);
        domainAxis.setTickLabelFont(tickLabelFont);
        weightAxis.setLabelFont(labelFont);
        weightAxis.setTickLabelFont(tickLabelFont);
        weightDiffAxis.setLabelFont(labelFont);
        weightDiffAxis.setTickLabelFont(tickLabelFont);
        temperatureAxis.setLabelFont(labelFont);
        temperatureAxis.setTickLabelFont(tickLabelFont);
        precipitationAxis.setLabelFont(labelFont);
        precipitationAxis.setTickLabelFont(tickLabelFont);
        humidityAxis.setLabelFont(labelFont);
        humidityAxis.setTickLabelFont(tickLabelFont);
        velocityAxis.setLabelFont(labelFont);
        velocityAxis.setTickLabelFont(tickLabelFont);

        /**
         * PLOT
         */
        XYPlot plot = new XYPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setForegroundAlpha(1.0f);
        plot.setBackgroundAlpha(1.0f);
        // Panning is allowed along the date axis only, matching the panel's date-only zoom.
        plot.setDomainPannable(true);
        plot.setDomainAxis(domainAxis);

        plot.setDataset(0, dsWeight);
        plot.setRenderer(0, weightRenderer);
        plot.setRangeAxis(0, weightAxis);
        // Weight, temperature and humidity axes go to the right, weight change, precipitation and
        // velocity to the left.
        plot.setRangeAxisLocation(0, AxisLocation.BOTTOM_OR_RIGHT);
        plot.mapDatasetToRangeAxis(0, 0);

        plot.setDataset(1, dsWeightDiff);
        plot.setRangeAxis(1, weightDiffAxis);
        plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_LEFT);
        plot.setRenderer(1, clusteredRenderer1);
        plot.mapDatasetToRangeAxis(1, 1);

        // The dataset and axis are attached only when precipitation is shown, while the renderer
        // is always set, so togglePrecipitation only has to swap dataset and axis.
        if (showPrecipitation) {
            plot.setDataset(2, dsPrecipitation);
            plot.setRangeAxis(2, precipitationAxis);
        }
        plot.setRenderer(2, clusteredRenderer2);
        plot.setRangeAxisLocation(2, AxisLocation.BOTTOM_OR_LEFT);
        plot.mapDatasetToRangeAxis(2, 2);

        plot.setDataset(3, dsTemperature);
        plot.setRenderer(3, temperatureRenderer);
        plot.setRangeAxis(3, temperatureAxis);
        plot.setRangeAxisLocation(3, AxisLocation.BOTTOM_OR_RIGHT);
        plot.mapDatasetToRangeAxis(3, 3);

        plot.setRenderer(4, humidityRenderer);
        plot.mapDatasetToRangeAxis(4, 4);
        plot.setRangeAxisLocation(4, AxisLocation.BOTTOM_OR_RIGHT);
        // Humidity and velocity read their checkboxes here rather than their show flags;
        // actionPerformed keeps flag and checkbox in step.
        if (humidityCheckBox.isSelected()) {
            plot.setDataset(4, dsHumidity);
            plot.setRangeAxis(4, humidityAxis);
        }

        plot.setRenderer(5, velocityRenderer);
        plot.mapDatasetToRangeAxis(5, 5);
        plot.setRangeAxisLocation(5, AxisLocation.BOTTOM_OR_LEFT);
        if (velocityCheckBox.isSelected()) {
            plot.setDataset(5, dsVelocity);
            plot.setRangeAxis(5, velocityAxis);
        }
        
        // ADD ALL MARKERS TO PLOT (OR NONE)
        markers = newMarkers;
        // markers is replaced even while remarks are hidden, so switching them on later adds this
        // chart's markers and not those of an earlier build.
        if (showRemarks) {
            for (Marker marker : newMarkers)
            	plot.addDomainMarker(marker);
        }
        
        /**
         * CHART
         */
        String titleStr = String.format(resourceMap.getString("chart.title.text"), pensoLocation.getName());
        // The last argument turns on the legend; the placeholder series leave no entry because
        // their legend visibility was switched off.
        JFreeChart newChart = new JFreeChart(titleStr, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        // The subtitle is the location description, then " - " and the start date, then " - " and
        // the stop date, each written as weekday, day, month and year in the default locale.
        StringBuilder subTitleStr = new StringBuilder(pensoLocation.getDescription());
        //Date
        DateFormat formatter = new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault());
        if (startDate != null) {
            String startDateStr = formatter.format(startDate);
            subTitleStr.append(" - ");
            subTitleStr.append(startDateStr);
        }
        if (stopDate != null) {
            String stopDateStr = formatter.format(stopDate);
            subTitleStr.append(" - ");
            subTitleStr.append(stopDateStr);
        }
        newChart.addSubtitle(new TextTitle(subTitleStr.toString()));
        newChart.setBackgroundPaint(Color.WHITE);

        // The watermark is optional: with no icon resource the background stays plain white.
        ImageIcon icon = resourceMap.getImageIcon("watermark.icon");
        if (icon != null) {
            newChart.setBackgroundImage(icon.getImage());
            newChart.setBackgroundImageAlignment(Align.BOTTOM_RIGHT);
        }

        return newChart;
    }

    /**
     * Resets the zoom to the full data range; it needs chartPanel, which exists only after a build
     * has finished.
     */
    @Action
    public void adjustButtonClicked() {
        chartPanel.restoreAutoBounds();
    }

    /**
     * Hands the chart to PensoPdfWriter with a null third argument and turns any exception into a
     * log entry and an error dialog, so no failure reaches the caller.
     */
    public void saveChartToPDF(JFreeChart chart, File file) {
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());
        Logger logger = LoggerFactory.getLogger(this.getClass());
        PensoPdfWriter writer = new PensoPdfWriter();
        try {
            writer.write(chart, file, null);
        }
        catch(Exception e) {
            logger.error("Error on export: {}", e.getMessage());
            JOptionPane.showMessageDialog(this, resourceMap.getString("export.save.error.text"), resourceMap.getString("export.save.error.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Appends .png unless the name already ends with it; the test is case-sensitive, so chart.PNG
     * becomes chart.PNG.png. The chart is rendered at the given pixel size, and IO errors reach
     * the caller.
     */
    public void saveChartToPNG(JFreeChart chart, String fileName, int width, int height) throws IOException {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        if (!fileName.endsWith(".png")) {
            fileName += ".png";
        }
        logger.debug("saving chart as PNG...");
        ChartUtilities.saveChartAsPNG(new File(fileName), chart, width, height);
    }

    /**
     * Draws the chart into a Batik SVG document at w by h user units and writes it as UTF-8,
     * adding .svg by the same rule as for PNG. A null chart is only logged, while IO errors reach
     * the caller.
     */
    public void saveChartToSVG(JFreeChart chart, String fileName, int w, int h) throws IOException {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());
        if (chart == null) {
            logger.error("SVG export: given chart is null!");
            return;
        }
        
        logger.debug("SVG export to file {}", fileName);
        if (!fileName.endsWith(".svg")) {
            fileName += ".svg";
            logger.debug("adding file name extension .svg");
        }
        logger.debug("raster image dimensions: {} x {}", w, h);
        // using the prepackaged GenericDOMImplementation getDOMImplementation() method.
        DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
        // The document only serves as the factory for the elements the generator creates; stream
        // writes the generator's own root element.
        Document document = domImpl.createDocument(null, "svg", null);
        SVGGraphics2D generator = new SVGGraphics2D(document);
        generator.getGeneratorContext().setPrecision(6);    // Set precision to 6 decimal places
        // The null third argument means no rendering info is collected during drawing.
        chart.draw(generator, new Rectangle2D.Double(0, 0, w, h), null);
        // With CSS enabled, Batik writes styling into style attributes instead of separate
        // presentation attributes.
        boolean useCSS = true;
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(fileName)), "UTF-8");
        // finally closes the writer even when streaming fails, so the file handle is released in
        // both cases.
        try {
            generator.stream(out, useCSS);
        }
        finally {
            out.close();
        }
        logger.debug("SVG export done.");
    }

    @Action
    public void copyButtonClicked() {
        // Copies the chart image to the clipboard; the null check covers clicks before the first
        // chart exists or while a refresh is rebuilding it.
        if (chartPanel != null)
            chartPanel.doCopy();
    }

    @Action
    public void printButtonClicked() {
        // Opens the chart panel's print dialog, with the same null check as copy.
        if (chartPanel != null)
            chartPanel.createChartPrintJob();
    }

    /**
     * Suggests a file name made of the location name and the first and last dates (dd.MM.yyyy),
     * lets PensoExportFormatSelector pick the file and format, then dispatches by format. prsList
     * must hold at least one entry here. Every format uses the export.png.width and
     * export.png.height sizes; PNG and SVG go through the helpers that add an extension, JPG
     * writes to the chosen file as it is.
     */
    @Action
    public void saveImageButtonClicked() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());

        PensoRecordsSummary prsFirst = prsList.get(0);
        PensoRecordsSummary prsLast = prsList.get(prsList.size()-1);
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String startStr = formatter.format(prsFirst.getDate());
        String stopStr = formatter.format(prsLast.getDate());

        StringBuilder fileName = new StringBuilder();
        fileName.append(pensoLocation.getName());
        fileName.append("-");
        fileName.append(startStr);
        fileName.append("-");
        fileName.append(stopStr);
        
        PensoExportFormatSelector selector = new PensoExportFormatSelector();
        selector.setType(PensoExportFormatSelector.Type.IMAGE);
        selector.setFileName(fileName.toString());
        selector.chooseFile();

        if (selector.getFile() != null) {
            logger.debug("Selected file: {}", selector.getFile().getName());

            // Each branch shows the same error dialog on failure except PDF, whose helper already
            // shows it and returns normally.
            switch(selector.getFormat()) {
                case PNG:
                    try {
                        int w = resourceMap.getInteger("export.png.width");
                        int h = resourceMap.getInteger("export.png.height");
                        saveChartToPNG(chart, selector.getFile().getAbsolutePath(), w, h);
                    }
                    catch (Exception e) {
                        logger.error("PNG export exception: {}", e);
                        JOptionPane.showMessageDialog(this, resourceMap.getString("export.save.error.text"), resourceMap.getString("export.save.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    break;
                case JPG:
                    try {
                        int w = resourceMap.getInteger("export.png.width");
                        int h = resourceMap.getInteger("export.png.height");
                        ChartUtilities.saveChartAsJPEG(selector.getFile(), chart, w, h);
                    }
                    catch (Exception e) {
                        logger.error("JPG export exception: {}", e);
                        JOptionPane.showMessageDialog(this, resourceMap.getString("export.save.error.text"), resourceMap.getString("export.save.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    break;
                case SVG:
                    try {
                        int w = resourceMap.getInteger("export.png.width");
                        int h = resourceMap.getInteger("export.png.height");
                        saveChartToSVG(chart, selector.getFile().getAbsolutePath(), w, h);
                    }
                    catch (Exception e) {
                        logger.error("SVG export exception: {}", e);
                        JOptionPane.showMessageDialog(this, resourceMap.getString("export.save.error.text"), resourceMap.getString("export.save.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    break;
                case PDF:
                    try {
                        saveChartToPDF(chart, selector.getFile());
                    }
                    catch(Exception e) {
                        logger.error("PDF export exception: {}", e);
                    }
                    break;
                default:
                    logger.error("could not determine file type for image export.");
                    break;
            }
        }
        else {
            logger.debug("Save image: no file selected.");
        }
    }

    /**
     * Removes the chart panel, if there is one, and starts a new build; the chart field keeps the
     * old chart until setChart replaces it. No revalidate happens here, so the removal shows once
     * setChart revalidates the content panel.
     */
    @Override
    public void refresh() {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("refreshing chart: {}", this);
        logger.debug("refreshing chart panel: {}", chartPanel);
        if (chartPanel != null) {
            logger.debug("removing chart panel: {}", chartPanel);
            contentPanel.remove(chartPanel);
            logger.debug("refresh: destroying chart panel.");
            chartPanel = null;
        }
        else {
            logger.debug("refresh: chart panel is already null!");
        }
        Task t = new CreateChartTask(PensoApp.getInstance());
        TaskService ts = PensoApp.getInstance().getContext().getTaskService();
        ts.execute(t);
    }

    /**
     * Attaches or detaches dataset 2 and its axis according to showPrecipitation, which the caller
     * must set first; the renderer stays in place. Requires chart to be set.
     */
    public void togglePrecipitation() {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("precipitation toggled");
        if (showPrecipitation) {
            chart.getXYPlot().setDataset(2, dsPrecipitation);
            chart.getXYPlot().setRangeAxis(2, precipitationAxis);
        }
        else {
            chart.getXYPlot().setDataset(2, null);
            chart.getXYPlot().setRangeAxis(2, null);
            if (!showTemperature) {
            }
        }
    }
    
    /**
     * Reads the checkbox directly. Showing makes series 2 of renderer 3 visible again and refills
     * tsBroodChamber from its backup through addAndOrUpdate, which adds or overwrites by day;
     * hiding makes it invisible and empties the series. Showing brood data makes the temperature
     * axis visible again, whatever the temperature checkbox says.
     */
    public void toggleBroodChamber() {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("brood chamber toggled");
        if (broodChamberCheckBox.isSelected()) {
            chart.getXYPlot().getRenderer(3).setSeriesVisible(2, true);
            tsBroodChamber.addAndOrUpdate(tsBroodChamberBackup);
            temperatureAxis.setVisible(true);
        }
        else {
            chart.getXYPlot().getRenderer(3).setSeriesVisible(2, false);
            tsBroodChamber.clear();
            if (!temperatureCheckBox.isSelected() && !broodChamberCheckBox.isSelected()) {
                temperatureAxis.setVisible(false);
            }
        }
    }
    
    /**
     * Same pattern for series 0 and 1: the data are cleared as well as hidden and refilled from
     * the backups when shown again, and the temperature axis comes back with them.
     */
    public void toggleTemperature() {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("temperature toggled");
        if (temperatureCheckBox.isSelected()) {
            tsMinTemperature.addAndOrUpdate(tsMinTemperatureBackup);
            tsMaxTemperature.addAndOrUpdate(tsMaxTemperatureBackup);
            chart.getXYPlot().getRenderer(3).setSeriesVisible(0, true);
            chart.getXYPlot().getRenderer(3).setSeriesVisible(1, true);
            temperatureAxis.setVisible(true);
        }
        else {
            tsMinTemperature.clear();
            tsMaxTemperature.clear();
            chart.getXYPlot().getRenderer(3).setSeriesVisible(0, false);
            chart.getXYPlot().getRenderer(3).setSeriesVisible(1, false);
            // The brood chamber check keeps the axis visible while brood chamber data are still
            // shown.
            if (!temperatureCheckBox.isSelected() && !broodChamberCheckBox.isSelected()) {
                temperatureAxis.setVisible(false);
            }
            if (!showPrecipitation) {
            }
        }
    }
    
    /**
     * Swaps dataset 4 and its axis according to showHumidity, which actionPerformed sets before
     * calling; renderer 4 stays attached.
     */
    public void toggleHumidity() {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("humidity toggled");
        if (showHumidity) {
            chart.getXYPlot().setDataset(4, dsHumidity);
            chart.getXYPlot().setRangeAxis(4, humidityAxis);
        }
        else {
            chart.getXYPlot().setDataset(4, null);
            chart.getXYPlot().setRangeAxis(4, null);
        }
    }
    
    /**
     * Swaps dataset 5 and its axis according to showVelocity, set by actionPerformed before the
     * call.
     */
    public void toggleVelocity() {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("velocity toggled");
        if (showVelocity) {
            chart.getXYPlot().setDataset(5, dsVelocity);
            chart.getXYPlot().setRangeAxis(5, velocityAxis);
        }
        else {
            chart.getXYPlot().setDataset(5, null);
            chart.getXYPlot().setRangeAxis(5, null);
        }
    }
    
    /**
     * Showing adds the stored markers back, which relies on clearDomainMarkers having removed them
     * when they were hidden. clearDomainMarkers removes every domain marker on the plot, and in
     * this class only remarks add domain markers.
     */
    public void toggleRemarks() {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("remarks toggled");
        
        if (showRemarks) {
        	for (Marker marker : markers)
        		chart.getXYPlot().addDomainMarker(marker);
        }
        else {
        	chart.getXYPlot().clearDomainMarkers();
        }
        
    }
    
    /**
     * Dispatches by event source. For precipitation, humidity, velocity and remarks the show flag
     * is copied from the checkbox before the toggle runs, because those toggles read the flag; the
     * temperature and brood chamber toggles read their checkboxes themselves.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Logger logger = LoggerFactory.getLogger(getClass());
        if (e.getSource() == precipitationCheckBox) {
            if (precipitationCheckBox.isSelected()) {
                logger.debug("actionPerformed(): showing precipitation");
                showPrecipitation = true;
                togglePrecipitation();
            }
            else {
                logger.debug("actionPerformed(): hiding precipitation");
                showPrecipitation = false;
                togglePrecipitation();
            }
        }
        if (e.getSource() == broodChamberCheckBox) {
            toggleBroodChamber();
        }
        if (e.getSource() == temperatureCheckBox) {
            toggleTemperature();
        }
        if (e.getSource() == humidityCheckBox) {
            if (humidityCheckBox.isSelected()) {
                logger.debug("actionPerformed(): showing humidity");
                showHumidity = true;
                toggleHumidity();
            }
            else {
                logger.debug("actionPerformed(): hiding humidity");
                showHumidity = false;
                toggleHumidity();
            }
        }
        if (e.getSource() == velocityCheckBox) {
            if (velocityCheckBox.isSelected()) {
                logger.debug("actionPerformed(): showing velocity");
                showVelocity = true;
                toggleVelocity();
            }
            else {
                logger.debug("actionPerformed(): hiding velocity");
                showVelocity = false;
                toggleVelocity();
            }
        }
        if (e.getSource() == remarksCheckBox) {
            if (remarksCheckBox.isSelected()) {
                logger.debug("actionPerformed(): showing remarks");
                showRemarks = true;
                toggleRemarks();
            }
            else {
                logger.debug("actionPerformed(): hiding remarks");
                showRemarks = false;
                toggleRemarks();
            }
        }
    }

    /**
     * Registers this tab on all six checkboxes and moves them into the popup menu: a Swing
     * component has a single parent, so adding them to showMenu takes them out of the toolbar
     * where initComponents placed them.
     */
    public final void initExtraComponents() {
        precipitationCheckBox.addActionListener(this);
        temperatureCheckBox.addActionListener(this);
        humidityCheckBox.addActionListener(this);
        velocityCheckBox.addActionListener(this);
        remarksCheckBox.addActionListener(this);
        broodChamberCheckBox.addActionListener(this);

        showMenu = new JPopupMenu();
        showMenu.add(precipitationCheckBox);
        showMenu.add(temperatureCheckBox);
        showMenu.add(broodChamberCheckBox);
        showMenu.add(humidityCheckBox);
        showMenu.add(velocityCheckBox);
        showMenu.add(remarksCheckBox);

        // The menu opens at the press position on mousePressed, so it appears as soon as the
        // button goes down rather than after release.
        showButton.addMouseListener(new MouseAdapter(){
                                        @Override
                                        public void mousePressed(MouseEvent e){
                                            showMenu.show(e.getComponent(),
                                                          e.getX(), e.getY());
                                        }
                                    });
    }

    /**
     * Scans the summaries until humidity, velocity and brood chamber values have all been found or
     * the list ends; a null list counts as no data. A checkbox whose layer has no data is
     * unchecked and disabled. Brood chamber is also checked when data exist, while humidity and
     * velocity keep their unselected start. createChart adds the brood chamber series only when
     * its checkbox is enabled.
     */
    public final void updateButtons() {
        // check if we have data for humidity, velocity and brood chamber
        Iterator iterator;
        boolean hasHumidity = false;
        boolean hasVelocity = false;
        boolean hasBroodChamber = false;
        if (prsList != null) {
            for(iterator = prsList.iterator(); iterator.hasNext();) {
                PensoRecordsSummary prs = (PensoRecordsSummary) iterator.next();
                // Either humidity bound being present counts as humidity data.
                if (prs.getMaxHumidity() != null || prs.getMinHumidity() != null) {
                    hasHumidity = true;
                }
                if (prs.getMaxVelocity() != null) {
                    hasVelocity = true;
                }
                if (prs.getBroodChamberTemperature() != null) {
                    hasBroodChamber = true;
                }
                if (hasHumidity && hasVelocity && hasBroodChamber) {
                    break;
                }
            }
        }
        if (hasHumidity) {
            humidityCheckBox.setEnabled(true);
        }
        else {
            humidityCheckBox.setSelected(false);
            humidityCheckBox.setEnabled(false);
        }
        if (hasVelocity) {
            velocityCheckBox.setEnabled(true);
        }
        else {
            velocityCheckBox.setSelected(false);
            velocityCheckBox.setEnabled(false);
        }
        if (hasBroodChamber) {
            broodChamberCheckBox.setEnabled(true);
            broodChamberCheckBox.setSelected(true);
        }
        else {
            broodChamberCheckBox.setSelected(false);
            broodChamberCheckBox.setEnabled(false);
        }
    }

    /**
     * Reads every toolbar text and the three button tooltips again from the resource map for the
     * new locale before the chart is rebuilt.
     */
    @Override
    public void onLocaleChange(LocaleChangeEvent event) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());
        saveImageButton.setText(resourceMap.getString("saveImageButton.text"));
        saveImageButton.setToolTipText(resourceMap.getString("saveImageButton.toolTipText"));
        copyButton.setText(resourceMap.getString("copyButton.text"));
        copyButton.setToolTipText(resourceMap.getString("copyButton.toolTipText"));
        printButton.setText(resourceMap.getString("printButton.text"));
        printButton.setToolTipText(resourceMap.getString("printButton.toolTipText"));
        precipitationCheckBox.setText(resourceMap.getString("precipitationCheckBox.text"));
        temperatureCheckBox.setText(resourceMap.getString("temperatureCheckBox.text"));
        broodChamberCheckBox.setText(resourceMap.getString("broodChamberCheckBox.text"));
        humidityCheckBox.setText(resourceMap.getString("humidityCheckBox.text"));
        velocityCheckBox.setText(resourceMap.getString("velocityCheckBox.text"));
        remarksCheckBox.setText(resourceMap.getString("remarksCheckBox.text"));
        showButton.setText(resourceMap.getString("showButton.text"));
        waitLabel.setText(resourceMap.getString("waitLabel.text"));
        
        // The chart is rebuilt because series names, axis labels, the title and the tooltip texts
        // are all read from the resource map when it is created; refresh drops the old panel.
        refresh();
    }

}
