/*
 * Builds a line chart that compares cumulative weight gain across a list of locations, and shows
 * it in a tab whose toolbar can export, copy and print that chart. The constructor stores the list
 * and builds the toolbar and an empty content panel. It then sets the tab metadata from resources
 * and calls createChart, which turns each location's summary records into one series per calendar
 * year. setChart wraps the result in a chart panel inside the content panel. Every series is
 * shifted into the current year, so different years overlap on one date axis. The stored chart and
 * chartPanel are later used by the three toolbar actions, and onLocaleChange reloads the tab and
 * toolbar texts.
 */
package net.alrevio.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import net.alrevio.PensoApp;
import net.alrevio.io.PensoPdfWriter;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.util.LocaleChangeEvent;
import net.alrevio.util.LocaleChangeListener;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.Align;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class PensoCompareTab extends PensoTab implements LocaleChangeListener {

    /**
     * Internal enum to determine which data should be compared.
     */
    public enum CompareMode {

        COMPARE_WEIGHT, COMPARE_MIN_TEMPERATURE, COMPARE_MAX_TEMPERATURE
    }
    /**
     * Locations to compare, kept as given. createChart reads it for the series and
     * saveImageButtonClicked reads it for the default file name; a null list gives a chart without
     * series.
     */
    private List<PensoLocation> compareList;
    /**
     * Chart currently shown; every export branch in saveImageButtonClicked passes this instance.
     */
    private JFreeChart chart;
    /**
     * Panel that displays chart; the copy and print actions delegate to it, so they depend on
     * setChart having run.
     */
    private PensoChartPanel chartPanel;
    private CompareMode mode = CompareMode.COMPARE_WEIGHT;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel contentPanel;
    private javax.swing.JButton copyButton;
    private javax.swing.JButton printButton;
    private javax.swing.JButton saveImageButton;
    private javax.swing.JToolBar toolBar;

    // End of variables declaration//GEN-END:variables
    /**
     * Creates a new tab for the given PensoStand locations, comparing the weight
     * of all locations in the list.
     *
     * @param compareList
     */
    public PensoCompareTab(List<PensoLocation> compareList) {
        // Order matters: the list must be stored before initExtraComponents reads it in
        // createChart, and initComponents must run before setChart adds the chart panel to
        // contentPanel.
        this.compareList = compareList;
        initComponents();
        initTab();
        initExtraComponents();
    }

    /**
     * Builds the chart from compareList and installs it through setChart when one is returned.
     */
    public final void initExtraComponents() {
        JFreeChart tmpChart = createChart();
        if (tmpChart != null) {
            this.setChart(tmpChart);
        }
    }

    /**
     * Shows the chart in a new PensoChartPanel. Zooming works by mouse drag on the date axis only,
     * with no mouse-wheel zoom and no context menu. Tooltips appear at once and stay while the
     * pointer rests, because the dismiss delay is Integer.MAX_VALUE ms.
     */
    public void setChart(JFreeChart chart) {
        this.chart = chart;
        this.chartPanel = new PensoChartPanel(chart);
        this.chartPanel.setDoubleBuffered(true);
        this.chartPanel.setMouseWheelEnabled(false);
        this.chartPanel.setMouseZoomable(true);
        this.chartPanel.setPopupMenu(null);
        this.chartPanel.setDomainZoomable(true);
        this.chartPanel.setRangeZoomable(false);
        this.chartPanel.setInitialDelay(0);
        this.chartPanel.setDismissDelay(Integer.MAX_VALUE);

        // initialize chart panel and add it
        contentPanel.setLayout(new BorderLayout());
        // The content panel has just been switched from the placeholder GroupLayout to
        // BorderLayout, so CENTER lets the chart panel fill all space below the toolbar.
        contentPanel.add(this.chartPanel, BorderLayout.CENTER);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        toolBar = new javax.swing.JToolBar();
        saveImageButton = new javax.swing.JButton();
        copyButton = new javax.swing.JButton();
        printButton = new javax.swing.JButton();
        contentPanel = new javax.swing.JPanel();

        setName("Form"); // NOI18N

        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.setName("toolBar"); // NOI18N

        // The action map binds the buttons to this instance's @Action methods by name, so the
        // strings saveImageButtonClicked, copyButtonClicked and printButtonClicked must match
        // those method names exactly.
        ActionMap actionMap = Application.getInstance().getContext().getActionMap(PensoCompareTab.class, this);
        saveImageButton.setAction(actionMap.get("saveImageButtonClicked")); // NOI18N
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext().getResourceMap(PensoCompareTab.class);
        // Set after setAction, so these resource values override what the action supplies;
        // onLocaleChange later reloads texts and tooltips but not icons.
        saveImageButton.setIcon(resourceMap.getIcon("saveImageButton.icon")); // NOI18N
        saveImageButton.setText(resourceMap.getString("saveImageButton.text")); // NOI18N
        saveImageButton.setToolTipText(resourceMap.getString("saveImageButton.toolTipText")); // NOI18N
        saveImageButton.setFocusable(false);
        saveImageButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        saveImageButton.setName("saveImageButton"); // NOI18N
        toolBar.add(saveImageButton);

        copyButton.setAction(actionMap.get("copyButtonClicked")); // NOI18N
        copyButton.setIcon(resourceMap.getIcon("copyButton.icon")); // NOI18N
        copyButton.setText(resourceMap.getString("copyButton.text")); // NOI18N
        copyButton.setToolTipText(resourceMap.getString("copyButton.toolTipText")); // NOI18N
        copyButton.setFocusable(false);
        copyButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        copyButton.setName("copyButton"); // NOI18N
        toolBar.add(copyButton);

        printButton.setAction(actionMap.get("printButtonClicked")); // NOI18N
        printButton.setIcon(resourceMap.getIcon("printButton.icon")); // NOI18N
        printButton.setText(resourceMap.getString("printButton.text")); // NOI18N
        printButton.setToolTipText(resourceMap.getString("printButton.toolTipText")); // NOI18N
        printButton.setFocusable(false);
        printButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        printButton.setName("printButton"); // NOI18N
        toolBar.add(printButton);

        contentPanel.setBackground(resourceMap.getColor("contentPanel.background")); // NOI18N
        contentPanel.setName("contentPanel"); // NOI18N

        // Placeholder layout with a preferred 575 by 262 area that can shrink to 0 or grow without
        // limit; setChart replaces it once the chart exists.
        javax.swing.GroupLayout contentPanelLayout = new javax.swing.GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 575, Short.MAX_VALUE)
        );
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 262, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(contentPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(toolBar, javax.swing.GroupLayout.DEFAULT_SIZE, 575, Short.MAX_VALUE)
        );
        // Toolbar on top at its preferred height, then a fixed 1 pixel gap, then the content
        // panel, which takes all remaining height; horizontally both stretch to the full width.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(toolBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(1, 1, 1)
                .addComponent(contentPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Registers the tab as a chart tab and reads its id, title, icon and single-tab flag from
     * resources; of these, onLocaleChange re-reads only the title.
     */
    private void initTab() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());
        Logger logger = LoggerFactory.getLogger(this.getClass());
        setType(Type.CHART);
        setId(resourceMap.getString("tab.id"));
        setTitle(resourceMap.getString("tab.title"));
        setIcon(resourceMap.getIcon("tab.icon"));
        setSingleTab(resourceMap.getBoolean("tab.singleTab"));
    }

     /**
      * Builds a new chart from compareList on each call without touching the chart or chartPanel
      * fields, so it can only take effect through setChart.
      */
     public final JFreeChart createChart() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());
        TimeSeries tsWeight;

        // create dataset for weight data 
        TimeSeriesCollection dsWeight = new TimeSeriesCollection();
        // Each daily value is plotted at the middle of its day, which matches the MIDDLE tick mark
        // position of the date axis below.
        dsWeight.setXPosition(TimePeriodAnchor.MIDDLE);

        // Running values of the current series: weightDiff stays null until the series' first
        // record, weightPrev holds the last non-null weight, and weightGain is the sum of the
        // differences so far.
        Double weightDiff = null;
        Double weightGain = 0.0d;
        Double weightPrev = 0.0d;
        // Lowest and highest cumulative gain over every series of every location. count is never
        // reset, so these are seeded only once, and they later size the fixed weight axis.
        Double weightGainMin = 0.0d;
        Double weightGainMax = 0.0d;
        Double weightDiffMin = null;
        Double weightDiffMax = null;

        int y, year;
        // One Calendar both reads each record's year and rebuilds its date in currentYear; setTime
        // on the next record discards the previous shift.
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);

        int count = 0;
        // A null or empty list yields a chart with no series; the fixed axis then spans from -0.2
        // times the step size up to one step size, since the maximum gain stays 0.0.
        if (compareList != null && !compareList.isEmpty()) {
            for (PensoLocation pl : compareList) {
                List<PensoRecordsSummary> prsList = pl.getPensoRecordsSummaryList();
                // A Calendar year is never 0, so the first dated record of each location always
                // opens a new series. The series created on the next line is only a placeholder
                // and is not added to the dataset.
                year = 0;
                tsWeight = new TimeSeries(resourceMap.getString("chart.weight.axis.label.text"));
                if (prsList != null && !prsList.isEmpty()) {
                    for (PensoRecordsSummary prs : prsList) {

                        // Only enabled, non-test records with a date are plotted; skipped records
                        // neither reset nor advance the running values.
                        if (prs.isEnabled() && !prs.isTest()) {
                            Date d = prs.getDate();
                            if (d != null) {
                                cal.setTime(d);
                                y = cal.get(Calendar.YEAR);
                                // Every change of year from the previous plotted record opens a
                                // new series. A location whose records span two years therefore
                                // gives two series, and records out of year order open further
                                // series.
                                if (y != year) {
                                    logger.debug("New year detected for {}: {}", pl.getName(), y);
                                    logger.debug("First PRS is from {}", d);

                                    StringBuilder sb = new StringBuilder();
                                    sb.append(pl.getName());
                                    // The year is appended unless it already occurs in the name
                                    // after the first character. A location named Field becomes
                                    // Field (y), while a name that starts with the year still gets
                                    // the suffix, because indexOf returns 0 there.
                                    if (pl.getName().indexOf(String.valueOf(y)) > 0) {
                                        logger.debug("PensoLocation name contains year: {}.", String.valueOf(y));
                                    } else {
                                        logger.debug("PensoLocation name does not contains year, appending it.");
                                        sb.append(" (");
                                        sb.append(String.valueOf(y));
                                        sb.append(")");
                                    }

                                    // create new time series for this location
                                    tsWeight = new TimeSeries(sb.toString());
                                    dsWeight.addSeries(tsWeight);

                                    // Reset so that the new series starts with a zero difference
                                    // and zero gain, even when the previous series belonged to the
                                    // same location.
                                    weightDiff = null;
                                    weightGain = 0.0d;
                                    weightPrev = 0.0d;
                                    year = y;
                                }

                                // Worked example: weights 20.0, 21.5 and 21.0, with a correction
                                // of 0.5 on the third, give differences 0, 1.5 and 0.0, and
                                // cumulative gains 0, 1.5 and 1.5.
                                if (weightDiff == null) {
                                    // for first row, set weight difference to 0
                                    weightDiff = 0.0d;
                                } else {
                                    // calculate weight difference from last measurement
                                    if (prs.getWeight() != null) {
                                        // add weight difference to last
                                        weightDiff = prs.getWeight().doubleValue() - weightPrev;
                                    } else {
                                        weightDiff = 0.0d;
                                    }
                                    if (prs.getWeightCorr() != null) {
                                        // add correction to difference
                                        weightDiff = weightDiff + prs.getWeightCorr().doubleValue();
                                    }
                                }

                                if (weightDiffMax == null) {
                                    weightDiffMax = weightDiff;
                                } else {
                                    if (weightDiff > weightDiffMax) {
                                        weightDiffMax = weightDiff;
                                    }
                                }
                                if (weightDiffMin == null) {
                                    weightDiffMin = weightDiff;
                                } else {
                                    if (weightDiff < weightDiffMin) {
                                        weightDiffMin = weightDiff;
                                    }
                                }

                                // remember current weight as new previous weight
                                if (prs.getWeight() != null) {
                                    // weightPrev keeps the last known weight across records
                                    // without one. If the first record of a series has no weight,
                                    // weightPrev stays 0.0 and the next difference equals that
                                    // record's full weight.
                                    weightPrev = prs.getWeight().doubleValue();
                                }
                                // add weight difference to daily gain
                                weightGain += weightDiff;
                                // remember minimun or maximum
                                if (count == 0) {
                                    // The first plotted value overall is always 0.0, because each
                                    // series starts with a zero difference. For example, gains of
                                    // 0, 1.5 and 1.5 followed by -0.3 in a second series end with
                                    // a minimum of -0.3 and a maximum of 1.5.
                                    weightGainMin = weightGain;
                                    weightGainMax = weightGain;
                                }
                                count++;
                                if (weightGain < weightGainMin) {
                                    weightGainMin = weightGain;
                                }
                                if (weightGain > weightGainMax) {
                                    weightGainMax = weightGain;
                                }

                                // ATTENTION: This sets the year always to the current year, ignoring the actual year
                                // of the PRS date! Each year is displayed as its own series, and all series
                                // share one common year on the X axis.
                                cal.set(Calendar.YEAR, currentYear);
                                // Rebuilt with the current year so all series share one axis.
                                // Because addOrUpdate is used, a later record on the same day
                                // overwrites the earlier value in that series instead of adding a
                                // point.
                                Date tmpDate = cal.getTime();
                                // now add the PRS to graph:
                                tsWeight.addOrUpdate(new Day(tmpDate), weightGain);
                            }
                        }
                    }
                }
            }
        }

        // create special renderer 
        XYLineAndShapeRenderer weightRenderer = new XYLineAndShapeRenderer();

        // One colour for the weight axis label and ticks; the line colours of the series come from
        // the plot's drawing supplier set below.
        Color weightDefaultColor = resourceMap.getColor("chart.weight.color");

        // set standard tooltip generator
        weightRenderer.setBaseToolTipGenerator(
                new StandardXYToolTipGenerator(
                resourceMap.getString("chart.weight.tooltip.text"),
                new SimpleDateFormat("d.MM"),
                new DecimalFormat("0.0")));

        // determine axis range for right axis
        double weightAxisSteps = resourceMap.getDouble("chart.weight.axis.steps");
        // The top of the fixed axis is the next multiple of the step strictly above the highest
        // gain. With steps of 5, a maximum of 12.3 gives (2 + 1) * 5 = 15, a maximum of exactly 10
        // also gives 15, and the bottom is then -3.
        double weightAxisMax = (Math.floor(weightGainMax / weightAxisSteps) + 1.0d) * weightAxisSteps;
        // negative axis has always 1/5 of the positive axis range:
        double weightAxisMin = -weightAxisMax * 0.2d;

        // check if negative values exceed the minimum axis value
        if (weightGainMin.compareTo(weightAxisMin) < 0) {
            // The bottom is recomputed from the minimum with the negative step, and the top is
            // rescaled to keep the 1:5 ratio. With negative steps of 2 and a minimum of -4.2, this
            // gives (floor(-2.1) - 1) * 2 = -8 and a top of 8 / 0.2 = 40.
            logger.debug("Negative value ({}) is not within range of negative axis ({})!", weightGainMin, weightAxisMin);

            // automatically set new axis value
            weightAxisSteps = resourceMap.getDouble("chart.weight.axis.negative.steps");

            weightAxisMin = (Math.floor(weightGainMin / weightAxisSteps) - 1.0d) * weightAxisSteps;
            weightAxisMax = -weightAxisMin / 0.2d;

            logger.debug("new negative axis: {}", weightAxisMin);
            logger.debug("new positive axis: {}", weightAxisMax);
        }

        DateAxis domainAxis = new DateAxis(resourceMap.getString("chart.date.axis.label.text"));
        domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
        // The labels omit the year because every point has been moved into the current year.
        domainAxis.setDateFormatOverride(new SimpleDateFormat("d. MMM"));

        NumberAxis weightAxis = new NumberAxis(resourceMap.getString("chart.weight.axis.label.text"));
        weightAxis.setLabelPaint(weightDefaultColor);
        weightAxis.setTickLabelPaint(weightDefaultColor);

        // With auto range the bounds computed above are ignored and the axis is fitted to the
        // data; the includezero resource decides whether 0 must stay inside that range.
        if (resourceMap.getBoolean("chart.weight.axis.auto")) {
            // use auto range for weight axis
            weightAxis.setAutoRange(true);
            weightAxis.setAutoRangeIncludesZero(resourceMap.getBoolean("chart.weight.axis.auto.includezero"));
        } else {
            // use fixed axis scale for weight axis
            weightAxis.setRange(weightAxisMin, weightAxisMax);
        }

        // create global plot object to hold all data, renderers and axes
        XYPlot plot = new XYPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setForegroundAlpha(1.0f);
        plot.setBackgroundAlpha(1.0f);

        // allow chart zooming/panning in domain (date axis) only
        plot.setDomainPannable(true);
        plot.setDomainAxis(domainAxis);

        // add weight dataset as dataset 0 (default dataset)
        plot.setDataset(0, dsWeight);
        // set weight renderer for dataset 0
        plot.setRenderer(0, weightRenderer);
        // add weight axis as range axis 0 (default range axis)
        plot.setRangeAxis(0, weightAxis);
        // The range axis is drawn on the right, and dataset 0 is plotted against it through the
        // mapping below.
        plot.setRangeAxisLocation(0, AxisLocation.BOTTOM_OR_RIGHT);
        // map weight dataset to default axis
        plot.mapDatasetToRangeAxis(0, 0);


        // use special drawing supplier
        plot.setDrawingSupplier(new PensoDrawingSupplier());

        // Empty title; the final true passed to the constructor adds a legend with one entry per
        // location-and-year series.
        String titleStr = "";
        JFreeChart newChart = new JFreeChart(titleStr, JFreeChart.DEFAULT_TITLE_FONT,
                plot, true);
        newChart.setBackgroundPaint(Color.WHITE);

        // add watermark
        ImageIcon icon = resourceMap.getImageIcon("watermark.icon");
        // The watermark is optional: without an icon in the resources, the chart has no background
        // image.
        if (icon != null) {
            newChart.setBackgroundImage(icon.getImage());
            // bottom right
            newChart.setBackgroundImageAlignment(Align.BOTTOM_RIGHT);
        }
        return newChart;
    }

    /**
     * Writes the chart through PensoPdfWriter and handles every Exception itself by logging it and
     * showing an error dialog, so callers are not told whether the export failed.
     */
    public void saveChartToPDF(JFreeChart chart, File file) {
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());
        Logger logger = LoggerFactory.getLogger(this.getClass());

        PensoPdfWriter writer = new PensoPdfWriter();
        try {
            writer.write(chart, file, null);
        } catch (Exception e) {
            logger.error("Error on export: {}", e.getMessage());
            JOptionPane.showMessageDialog(this,
                    resourceMap.getString("export.save.error.text"),
                    resourceMap.getString("export.save.error.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void saveChartToPNG(JFreeChart chart, String fileName, int width, int height) throws IOException {
        // The extension check is case sensitive: chart.PNG becomes chart.PNG.png.
        if (!fileName.endsWith(".png")) {
            fileName = fileName + ".png";
        }
        ChartUtilities.saveChartAsPNG(new File(fileName), chart, width, height);
    }

    /**
     * Renders the chart into a Batik SVG DOM and streams it to the file as UTF-8; the drawing
     * rectangle is sized by the export.svg.width and export.svg.height resources.
     */
    public void saveChartToSVG(JFreeChart chart, String fileName, int width, int height) throws IOException {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());

        logger.debug("SVG export to file {}", fileName);

        if (!fileName.endsWith(".svg")) {
            fileName = fileName + ".svg";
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

        svgGenerator.getGeneratorContext().setPrecision(6);

        // Render the chart into the SVG Graphics2D implementation.
        chart.draw(svgGenerator, new Rectangle2D.Double(0, 0, w, h), null);

        boolean useCSS = true; // we want to use CSS style attributes

        // Closed in finally so the file is released even when streaming fails; an IOException from
        // stream still reaches the caller.
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(fileName)), "UTF-8");
        try {
            svgGenerator.stream(out, useCSS);
        } finally {
            out.close();
        }
        logger.debug("SVG export done.");
    }

    /**
     * Both handlers work on chartPanel, which setChart fills during construction;
     * copyButtonClicked hands off to doCopy and printButtonClicked to createChartPrintJob.
     */
    @Action
    public void copyButtonClicked() {
        chartPanel.doCopy();
    }

    @Action
    public void printButtonClicked() {
        chartPanel.createChartPrintJob();
    }

    /**
     * Proposes a file name, lets the user pick a format and file, then runs the matching export.
     * Failures are logged and shown in an error dialog; PDF failures are the exception, since
     * saveChartToPDF shows its own dialog.
     */
    @Action
    public void saveImageButtonClicked() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());


        // create filename with simple date format
        StringBuilder fileName = new StringBuilder();
        // The default name joins the location names with underscores, with spaces replaced and
        // null names skipped, then appends _ and today's date as dd.MM.yyyy. For example, North
        // Field and East give North_Field_East_ plus the date, while a null or empty list gives a
        // name starting with the underscore.
        if (compareList != null) {
            for (PensoLocation pl : compareList) {
                if (pl.getName() != null) {
                    if (fileName.length() > 0) {
                        fileName.append("_");
                    }
                    fileName.append(pl.getName().replaceAll(" ", "_"));
                }
            }
        }

        DateFormat formatter = new SimpleDateFormat(
                "dd.MM.yyyy", Locale.getDefault());

        fileName.append("_");
        fileName.append(formatter.format(new Date()));

        // show file selector for file format and name
        PensoExportFormatSelector selector = new PensoExportFormatSelector();
        selector.setType(PensoExportFormatSelector.Type.IMAGE);
        selector.setFileName(fileName.toString());
        // The user's choice is read back through getFile and getFormat; a null file means no file
        // was chosen, and nothing is exported.
        selector.chooseFile();

        // selector.getFile() != null means some file was selected
        if (selector.getFile() != null) {
            logger.debug("Selected file: {}", selector.getFile().getName());

            // depending on the chosen format
            switch (selector.getFormat()) {

                case PNG: {
                    try {
                        // export to PNG using default image size from resources
                        int w = resourceMap.getInteger("export.png.width");
                        int h = resourceMap.getInteger("export.png.height");
                        // saveChartToPNG appends .png when the chosen path lacks it.
                        saveChartToPNG(chart, selector.getFile().getAbsolutePath(), w, h);
                    } catch (Exception e) {
                        logger.error("PNG export exception: {}", e);
                        JOptionPane.showMessageDialog(this, resourceMap.getString("export.save.error.text"), resourceMap.getString("export.save.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    break;
                }
                case JPG: {
                    try {
                        int w = resourceMap.getInteger("export.png.width");
                        int h = resourceMap.getInteger("export.png.height");
                        // Written to the chosen file as it stands, with no extension added, using
                        // the PNG size resources.
                        ChartUtilities.saveChartAsJPEG(selector.getFile(), chart, w, h);
                    } catch (Exception e) {
                        logger.error("JPG export exception: {}", e);
                        JOptionPane.showMessageDialog(this, resourceMap.getString("export.save.error.text"), resourceMap.getString("export.save.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    break;
                }
                case SVG: {
                    try {
                        // export to SVG using default image size from resources
                        int w = resourceMap.getInteger("export.png.width");
                        int h = resourceMap.getInteger("export.png.height");
                        // The width and height are passed on, but saveChartToSVG sizes the drawing
                        // from its own SVG resources.
                        saveChartToSVG(chart, selector.getFile().getAbsolutePath(), w, h);
                    } catch (Exception e) {
                        logger.error("SVG export exception: {}", e);
                        JOptionPane.showMessageDialog(this, resourceMap.getString("export.save.error.text"), resourceMap.getString("export.save.error.title"), JOptionPane.ERROR_MESSAGE);
                    }
                    break;
                }
                case PDF: {
                    try {
                        // saveChartToPDF already catches its exceptions and shows the dialog, so
                        // this branch only logs and shows no second dialog.
                        saveChartToPDF(chart, selector.getFile());
                    } catch (Exception e) {
                        logger.error("PDF export exception: {}", e);
                    }
                    break;
                }
                default:
                    // Reached for any other format value from the selector; nothing is written.
                    logger.error("could not determine file type for image export.");

            }
        } else {
            logger.debug("Save image: no file selected.");
        }
    }

    /**
     * Nothing to refresh: the chart is built once from the list given to the constructor.
     */
    @Override
    public void refresh() {
    }

    /**
     * Reloads only the tab title and the toolbar texts and tooltips. The chart's axis labels,
     * legend names and tooltip format keep the text they were built with.
     */
    @Override
    public void onLocaleChange(LocaleChangeEvent event) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        setTitle(resourceMap.getString("tab.title"));
        saveImageButton.setText(resourceMap.getString("saveImageButton.text"));
        saveImageButton.setToolTipText(resourceMap.getString("saveImageButton.toolTipText"));
        copyButton.setText(resourceMap.getString("copyButton.text"));
        copyButton.setToolTipText(resourceMap.getString("copyButton.toolTipText"));
        printButton.setText(resourceMap.getString("printButton.text"));
        printButton.setToolTipText(resourceMap.getString("printButton.toolTipText"));
    }
}
