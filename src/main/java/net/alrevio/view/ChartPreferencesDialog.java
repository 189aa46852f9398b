/*
 * A Swing dialog that lets the user pick a color and an alpha level for each of five chart series:
 * weight, temperature line, temperature fill, weight difference and precipitation. It stores them
 * as integers in the user Preferences node of this package. The constructor builds the widgets and
 * then fills them through loadPreferences, which takes each stored red, green, blue and alpha
 * value and falls back to the application resource map. Each color button opens one shared
 * JColorChooser seeded with its swatch, and the matching listener copies the confirmed color back
 * onto that swatch label. The swatch backgrounds and the sliders are the only working state: OK
 * writes them out through savePreferences, Cancel hides without writing, and Reset reloads them
 * from the stored values.
 */
package net.alrevio.view;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

import net.alrevio.PensoApp;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each series keeps its edited state in two widgets. The background of its preview label holds
 * red, green and blue, and its slider holds alpha. Load, save and the chooser listeners must all
 * address the same pair for a series and use the same key prefix.
 */
public class ChartPreferencesDialog extends javax.swing.JDialog {

    /** Creates new form ChartPreferencesDialog */
    public ChartPreferencesDialog(java.awt.Frame parent, boolean modal) {
        // With modal true, setVisible(true) blocks the caller until the dialog is hidden, which
        // main relies on.
        super(parent, modal);
        // Must run first: it creates every label and slider, and loadPreferences would dereference
        // null fields without it.
        initComponents();
        // Replaces the resource-file swatch colors that initComponents just set with the stored
        // preferences, so the dialog opens on the saved values.
        loadPreferences();
    }

    /**
     * Reads four integer keys per series, chart.<series>.color.red, green, blue and alpha, and
     * pushes them into that series' swatch and slider. It is public and reused by
     * resetButtonClicked, so calling it discards any unsaved edits shown in the dialog.
     */
    public void loadPreferences()
    {
        // Supplies the default for each key. The default argument is evaluated on every getInt
        // call, even when a stored value exists, so every one of these resource keys is read each
        // time.
        ResourceMap resourceMap =
            Application.getInstance(PensoApp.class).
                getContext().getResourceMap(getClass());
        // userNodeForPackage uses the package of the runtime class, so load and save share one
        // node as long as both use getClass() on the same instance.
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        // getInt returns the fallback when the key is absent or its stored text does not parse as
        // an int. Example: a stored value of 200 gives wr = 200 whatever the resource says, and a
        // missing key gives the resource value.
        int wr = prefs.getInt("chart.weight.color.red",
            resourceMap.getInteger("chart.weight.color.red"));
        int wg = prefs.getInt("chart.weight.color.green",
            resourceMap.getInteger("chart.weight.color.green"));
        int wb = prefs.getInt("chart.weight.color.blue",
            resourceMap.getInteger("chart.weight.color.blue"));
        int wa = prefs.getInt("chart.weight.color.alpha",
            resourceMap.getInteger("chart.weight.color.alpha"));

        // Only red, green and blue go into the Color. The three-int Color constructor throws
        // IllegalArgumentException for any component outside 0 to 255, so such a stored value
        // stops loading at this point. Alpha stays separate and goes to the slider.
        Color wc = new Color(wr, wg, wb);
        // The swatch background is the working copy of the color; the chooser and savePreferences
        // read it back from here.
        weightColorPreviewLabel.setBackground(wc);
        // The slider range is 0 to 255, set in initComponents, and its model keeps the value
        // within that range.
        weightAlphaSlider.setValue(wa);

        // The same four-key pattern repeats for the temperature line. The blocks differ only in
        // key prefix and target widgets, so a new series needs a matching block here and in
        // savePreferences.
        int tr = prefs.getInt("chart.temperature.color.red",
            resourceMap.getInteger("chart.temperature.color.red"));
        int tg = prefs.getInt("chart.temperature.color.green",
            resourceMap.getInteger("chart.temperature.color.green"));
        int tb = prefs.getInt("chart.temperature.color.blue",
            resourceMap.getInteger("chart.temperature.color.blue"));
        int ta = prefs.getInt("chart.temperature.color.alpha",
            resourceMap.getInteger("chart.temperature.color.alpha"));
        Color tc = new Color(tr, tg, tb);
        temperatureColorPreviewLabel.setBackground(tc);
        temperatureAlphaSlider.setValue(ta);

        // The fill has its own prefix, chart.temperature.fill, stored independently of the
        // temperature line color.
        int tfr = prefs.getInt("chart.temperature.fill.color.red",
            resourceMap.getInteger("chart.temperature.fill.color.red"));
        int tfg = prefs.getInt("chart.temperature.fill.color.green",
            resourceMap.getInteger("chart.temperature.fill.color.green"));
        int tfb = prefs.getInt("chart.temperature.fill.color.blue",
            resourceMap.getInteger("chart.temperature.fill.color.blue"));
        int tfa = prefs.getInt("chart.temperature.fill.color.alpha",
            resourceMap.getInteger("chart.temperature.fill.color.alpha"));
        Color tfc = new Color(tfr, tfg, tfb);
        temperatureFillColorPreviewLabel.setBackground(tfc);
        temperatureFillAlphaSlider.setValue(tfa);

        // Weight difference series, prefix chart.weight.diff.
        int wdr = prefs.getInt("chart.weight.diff.color.red",
            resourceMap.getInteger("chart.weight.diff.color.red"));
        int wdg = prefs.getInt("chart.weight.diff.color.green",
            resourceMap.getInteger("chart.weight.diff.color.green"));
        int wdb = prefs.getInt("chart.weight.diff.color.blue",
            resourceMap.getInteger("chart.weight.diff.color.blue"));
        int wda = prefs.getInt("chart.weight.diff.color.alpha",
            resourceMap.getInteger("chart.weight.diff.color.alpha"));
        Color wdc = new Color(wdr, wdg, wdb);
        weightDiffColorPreviewLabel.setBackground(wdc);
        weightDiffAlphaSlider.setValue(wda);

        // Precipitation series, prefix chart.precipitation. It is the last block, so the last
        // widgets updated are its swatch and slider.
        int pr = prefs.getInt("chart.precipitation.color.red",
            resourceMap.getInteger("chart.precipitation.color.red"));
        int pg = prefs.getInt("chart.precipitation.color.green",
            resourceMap.getInteger("chart.precipitation.color.green"));
        int pb = prefs.getInt("chart.precipitation.color.blue",
            resourceMap.getInteger("chart.precipitation.color.blue"));
        int pa = prefs.getInt("chart.precipitation.color.alpha",
            resourceMap.getInteger("chart.precipitation.color.alpha"));
        Color pc = new Color(pr, pg, pb);
        precipitationColorPreviewLabel.setBackground(pc);
        precipitationAlphaSlider.setValue(pa);
    }

    /**
     * The mirror of loadPreferences: it writes the current swatch RGB and slider alpha under the
     * same keys. Example: a weight swatch of Color(200, 30, 40) with the slider at 128 stores 200,
     * 30, 40 and 128 under chart.weight.color.red, green, blue and alpha.
     */
    public void savePreferences()
    {
        // The logger is named after the dialog's runtime class.
        Logger logger = LoggerFactory.getLogger(getClass());
        Application.getInstance(PensoApp.class).
            getContext().getResourceMap(getClass());
        // This is the same node that loadPreferences reads, so values written here are what the
        // next load or Reset returns.
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        // Only the RGB components of this Color are written. Alpha is taken from the slider, never
        // from the Color.
        Color color = weightColorPreviewLabel.getBackground();
        int alpha = weightAlphaSlider.getValue();
        prefs.putInt("chart.weight.color.red", color.getRed());
        prefs.putInt("chart.weight.color.green", color.getGreen());
        prefs.putInt("chart.weight.color.blue", color.getBlue());
        prefs.putInt("chart.weight.color.alpha", alpha);
        // Color's text form lists red, green and blue, so the saved alpha does not appear in this
        // message.
        logger.info("saving weight color: {}", color);

        // color and alpha are reused for each following series. Each block reads its own widgets
        // before writing, so the blocks do not depend on one another.
        color = temperatureColorPreviewLabel.getBackground();
        alpha = temperatureAlphaSlider.getValue();
        prefs.putInt("chart.temperature.color.red", color.getRed());
        prefs.putInt("chart.temperature.color.green", color.getGreen());
        prefs.putInt("chart.temperature.color.blue", color.getBlue());
        prefs.putInt("chart.temperature.color.alpha", alpha);
        logger.info("saving temperature color: {}", color);

        // Temperature fill, written under its own prefix.
        color = temperatureFillColorPreviewLabel.getBackground();
        alpha = temperatureFillAlphaSlider.getValue();
        prefs.putInt("chart.temperature.fill.color.red", color.getRed());
        prefs.putInt("chart.temperature.fill.color.green", color.getGreen());
        prefs.putInt("chart.temperature.fill.color.blue", color.getBlue());
        prefs.putInt("chart.temperature.fill.color.alpha", alpha);
        logger.info("saving temperature fill color: {}", color);

        // Weight difference series.
        color = weightDiffColorPreviewLabel.getBackground();
        alpha = weightDiffAlphaSlider.getValue();
        prefs.putInt("chart.weight.diff.color.red", color.getRed());
        prefs.putInt("chart.weight.diff.color.green", color.getGreen());
        prefs.putInt("chart.weight.diff.color.blue", color.getBlue());
        prefs.putInt("chart.weight.diff.color.alpha", alpha);
        logger.info("saving weight diff color: {}", color);

        // Precipitation series.
        color = precipitationColorPreviewLabel.getBackground();
        alpha = precipitationAlphaSlider.getValue();
        prefs.putInt("chart.precipitation.color.red", color.getRed());
        prefs.putInt("chart.precipitation.color.green", color.getGreen());
        prefs.putInt("chart.precipitation.color.blue", color.getBlue());
        prefs.putInt("chart.precipitation.color.alpha", alpha);
        logger.info("saving precipitation color: {}", color);

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every widget is created before any is configured, so all fields are non-null when the
        // later layout groups refer to widgets across several rows.
        jTabbedPane1 = new javax.swing.JTabbedPane();
        weightPanel = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        weightColorPreviewLabel = new javax.swing.JLabel();
        weightColorButton = new javax.swing.JButton();
        jLabel8 = new javax.swing.JLabel();
        weightAlphaSlider = new javax.swing.JSlider();
        temperaturePanel = new javax.swing.JPanel();
        jLabel12 = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        temperatureColorPreviewLabel = new javax.swing.JLabel();
        temperatureColorButton = new javax.swing.JButton();
        jLabel16 = new javax.swing.JLabel();
        temperatureAlphaSlider = new javax.swing.JSlider();
        jLabel25 = new javax.swing.JLabel();
        temperatureFillColorPreviewLabel = new javax.swing.JLabel();
        temperatureFillColorButton = new javax.swing.JButton();
        jLabel26 = new javax.swing.JLabel();
        temperatureFillAlphaSlider = new javax.swing.JSlider();
        weightDiffPanel = new javax.swing.JPanel();
        jLabel20 = new javax.swing.JLabel();
        jLabel21 = new javax.swing.JLabel();
        weightDiffColorPreviewLabel = new javax.swing.JLabel();
        weightDiffColorButton = new javax.swing.JButton();
        jLabel24 = new javax.swing.JLabel();
        weightDiffAlphaSlider = new javax.swing.JSlider();
        precipitationPanel = new javax.swing.JPanel();
        jLabel37 = new javax.swing.JLabel();
        jLabel38 = new javax.swing.JLabel();
        precipitationColorPreviewLabel = new javax.swing.JLabel();
        precipitationColorButton = new javax.swing.JButton();
        jLabel41 = new javax.swing.JLabel();
        precipitationAlphaSlider = new javax.swing.JSlider();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        resetButton = new javax.swing.JButton();

        // Closing through the window frame disposes the dialog without calling savePreferences.
        // The OK and Cancel handlers only hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Texts, fonts, colors and icons below are looked up in the resource map for this class,
        // keyed by widget name plus property.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(ChartPreferencesDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        // The dialog cannot be resized, so the fixed sizes chosen in the layouts below hold.
        setResizable(false);

        jTabbedPane1.setName("jTabbedPane1"); // NOI18N

        weightPanel.setName("weightPanel"); // NOI18N

        jLabel4.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        // Initial swatch color from the resources. loadPreferences overwrites it right after
        // construction.
        weightColorPreviewLabel.setBackground(resourceMap.getColor("weightColorPreviewLabel.background")); // NOI18N
        weightColorPreviewLabel.setText(resourceMap.getString("weightColorPreviewLabel.text")); // NOI18N
        // A black line border outlines the swatch, so its edge shows even when its color is close
        // to the panel background.
        weightColorPreviewLabel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        // The 60 by 20 size is fixed, but the vertical layout below forces the height to exactly
        // 23 by giving PREFERRED_SIZE as both minimum and maximum.
        weightColorPreviewLabel.setMaximumSize(new java.awt.Dimension(60, 20));
        weightColorPreviewLabel.setMinimumSize(new java.awt.Dimension(60, 20));
        weightColorPreviewLabel.setName("weightColorPreviewLabel"); // NOI18N
        // JLabel is not opaque by default and then does not paint its background; without this the
        // swatch would show no color at all.
        weightColorPreviewLabel.setOpaque(true);
        weightColorPreviewLabel.setPreferredSize(new java.awt.Dimension(60, 20));

        // This ActionMap holds the @Action methods of this instance, keyed by method name. Each
        // string passed to get must match a handler's name exactly, so renaming a handler needs
        // the string changed here as well.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getActionMap(ChartPreferencesDialog.class, this);
        weightColorButton.setAction(actionMap.get("chooseWeightColorClicked")); // NOI18N
        // setText after setAction replaces whatever text the bound action supplied.
        weightColorButton.setText(resourceMap.getString("weightColorButton.text")); // NOI18N
        weightColorButton.setToolTipText(resourceMap.getString("weightColorButton.toolTipText")); // NOI18N
        weightColorButton.setName("weightColorButton"); // NOI18N

        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        // Alpha runs from 0 to 255. The minimum stays at the JSlider default of 0.
        weightAlphaSlider.setMaximum(255);
        weightAlphaSlider.setName("weightAlphaSlider"); // NOI18N

        // Horizontally there is a column of labels, then after a 60-pixel gap a non-resizable
        // column where the slider and the swatch-plus-button row share one width.
        javax.swing.GroupLayout weightPanelLayout = new javax.swing.GroupLayout(weightPanel);
        weightPanel.setLayout(weightPanelLayout);
        weightPanelLayout.setHorizontalGroup(
            weightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(weightPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(weightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4)
                    .addComponent(jLabel8)
                    .addGroup(weightPanelLayout.createSequentialGroup()
                        .addComponent(jLabel5)
                        .addGap(60, 60, 60)
                        .addGroup(weightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(weightAlphaSlider, javax.swing.GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, weightPanelLayout.createSequentialGroup()
                                .addComponent(weightColorPreviewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(weightColorButton, javax.swing.GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)))))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Rows from top to bottom: the first label, the color row aligned on baselines, and the
        // alpha row centered. The trailing gap starts at 75 and may grow.
        weightPanelLayout.setVerticalGroup(
            weightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(weightPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel4)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(weightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(weightColorPreviewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(weightColorButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(weightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jLabel8)
                    .addComponent(weightAlphaSlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(75, Short.MAX_VALUE))
        );

        // Tabs appear in the order of the addTab calls: weight, temperature, weight difference,
        // precipitation. This tab and the last one also get an icon from the resources.
        jTabbedPane1.addTab(resourceMap.getString("weightPanel.TabConstraints.tabTitle"), resourceMap.getIcon("weightPanel.TabConstraints.tabIcon"), weightPanel); // NOI18N

        temperaturePanel.setName("temperaturePanel"); // NOI18N

        jLabel12.setFont(resourceMap.getFont("jLabel12.font")); // NOI18N
        jLabel12.setText(resourceMap.getString("jLabel12.text")); // NOI18N
        jLabel12.setName("jLabel12"); // NOI18N

        jLabel13.setText(resourceMap.getString("jLabel13.text")); // NOI18N
        jLabel13.setName("jLabel13"); // NOI18N

        // Temperature line swatch. It is configured like the weight swatch, so the same opacity
        // and border reasons apply.
        temperatureColorPreviewLabel.setBackground(resourceMap.getColor("temperatureColorPreviewLabel.background")); // NOI18N
        temperatureColorPreviewLabel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        temperatureColorPreviewLabel.setMaximumSize(new java.awt.Dimension(60, 20));
        temperatureColorPreviewLabel.setMinimumSize(new java.awt.Dimension(60, 20));
        temperatureColorPreviewLabel.setName("temperatureColorPreviewLabel"); // NOI18N
        temperatureColorPreviewLabel.setOpaque(true);
        temperatureColorPreviewLabel.setPreferredSize(new java.awt.Dimension(60, 20));

        temperatureColorButton.setAction(actionMap.get("chooseTemperatureColorClicked")); // NOI18N
        temperatureColorButton.setText(resourceMap.getString("temperatureColorButton.text")); // NOI18N
        temperatureColorButton.setName("temperatureColorButton"); // NOI18N

        jLabel16.setText(resourceMap.getString("jLabel16.text")); // NOI18N
        jLabel16.setName("jLabel16"); // NOI18N

        // Same 0 to 255 alpha range as the other sliders.
        temperatureAlphaSlider.setMaximum(255);
        temperatureAlphaSlider.setName("temperatureAlphaSlider"); // NOI18N

        jLabel25.setText(resourceMap.getString("jLabel25.text")); // NOI18N
        jLabel25.setName("jLabel25"); // NOI18N

        // Temperature fill swatch. It is separate from the line swatch, so the two colors are
        // chosen and stored independently.
        temperatureFillColorPreviewLabel.setBackground(resourceMap.getColor("temperatureFillColorPreviewLabel.background")); // NOI18N
        temperatureFillColorPreviewLabel.setText(resourceMap.getString("temperatureFillColorPreviewLabel.text")); // NOI18N
        temperatureFillColorPreviewLabel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        temperatureFillColorPreviewLabel.setFocusable(false);
        temperatureFillColorPreviewLabel.setMaximumSize(new java.awt.Dimension(60, 20));
        temperatureFillColorPreviewLabel.setMinimumSize(new java.awt.Dimension(60, 20));
        temperatureFillColorPreviewLabel.setName("temperatureFillColorPreviewLabel"); // NOI18N
        temperatureFillColorPreviewLabel.setOpaque(true);
        temperatureFillColorPreviewLabel.setPreferredSize(new java.awt.Dimension(60, 20));

        temperatureFillColorButton.setAction(actionMap.get("chooseTemperatureFillColorClicked")); // NOI18N
        temperatureFillColorButton.setText(resourceMap.getString("temperatureFillColorButton.text")); // NOI18N
        temperatureFillColorButton.setName("temperatureFillColorButton"); // NOI18N

        jLabel26.setText(resourceMap.getString("jLabel26.text")); // NOI18N
        jLabel26.setName("jLabel26"); // NOI18N

        temperatureFillAlphaSlider.setMaximum(255);
        temperatureFillAlphaSlider.setName("temperatureFillAlphaSlider"); // NOI18N

        javax.swing.GroupLayout temperaturePanelLayout = new javax.swing.GroupLayout(temperaturePanel);
        temperaturePanel.setLayout(temperaturePanelLayout);
        // The temperature tab holds two color-and-alpha pairs, line then fill. Their labels share
        // one column, 28 pixels left of the controls.
        temperaturePanelLayout.setHorizontalGroup(
            temperaturePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(temperaturePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(temperaturePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel12)
                    .addComponent(jLabel16)
                    .addGroup(temperaturePanelLayout.createSequentialGroup()
                        .addGroup(temperaturePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel13)
                            .addComponent(jLabel25)
                            .addComponent(jLabel26))
                        .addGap(28, 28, 28)
                        .addGroup(temperaturePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(temperatureAlphaSlider, javax.swing.GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, temperaturePanelLayout.createSequentialGroup()
                                .addComponent(temperatureColorPreviewLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(temperatureColorButton, javax.swing.GroupLayout.PREFERRED_SIZE, 101, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(temperaturePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                .addComponent(temperatureFillAlphaSlider, javax.swing.GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                                .addGroup(javax.swing.GroupLayout.Alignment.LEADING, temperaturePanelLayout.createSequentialGroup()
                                    .addComponent(temperatureFillColorPreviewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addGap(10, 10, 10)
                                    .addComponent(temperatureFillColorButton))))))
                .addContainerGap())
        );
        // The fill color row uses center alignment and may stretch vertically, unlike the
        // baseline-aligned line color row. A fixed 112-pixel gap closes the tab.
        temperaturePanelLayout.setVerticalGroup(
            temperaturePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(temperaturePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel12)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(temperaturePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel13)
                    .addComponent(temperatureColorPreviewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(temperatureColorButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(temperaturePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jLabel16)
                    .addComponent(temperatureAlphaSlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(temperaturePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jLabel25)
                    .addComponent(temperatureFillColorPreviewLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                    .addComponent(temperatureFillColorButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(temperaturePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jLabel26)
                    .addComponent(temperatureFillAlphaSlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(112, 112, 112))
        );

        jTabbedPane1.addTab(resourceMap.getString("temperaturePanel.TabConstraints.tabTitle"), temperaturePanel); // NOI18N

        weightDiffPanel.setName("weightDiffPanel"); // NOI18N

        jLabel20.setFont(resourceMap.getFont("jLabel20.font")); // NOI18N
        jLabel20.setText(resourceMap.getString("jLabel20.text")); // NOI18N
        jLabel20.setName("jLabel20"); // NOI18N

        jLabel21.setText(resourceMap.getString("jLabel21.text")); // NOI18N
        jLabel21.setName("jLabel21"); // NOI18N

        // Weight difference swatch with its resource default, replaced by loadPreferences.
        weightDiffColorPreviewLabel.setBackground(resourceMap.getColor("weightDiffColorPreviewLabel.background")); // NOI18N
        weightDiffColorPreviewLabel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        weightDiffColorPreviewLabel.setMaximumSize(new java.awt.Dimension(60, 20));
        weightDiffColorPreviewLabel.setMinimumSize(new java.awt.Dimension(60, 20));
        weightDiffColorPreviewLabel.setName("weightDiffColorPreviewLabel"); // NOI18N
        weightDiffColorPreviewLabel.setOpaque(true);
        weightDiffColorPreviewLabel.setPreferredSize(new java.awt.Dimension(60, 20));

        weightDiffColorButton.setAction(actionMap.get("chooseWeightDiffColorClicked")); // NOI18N
        weightDiffColorButton.setText(resourceMap.getString("weightDiffColorButton.text")); // NOI18N
        weightDiffColorButton.setName("weightDiffColorButton"); // NOI18N

        jLabel24.setText(resourceMap.getString("jLabel24.text")); // NOI18N
        jLabel24.setName("jLabel24"); // NOI18N

        weightDiffAlphaSlider.setMaximum(255);
        weightDiffAlphaSlider.setName("weightDiffAlphaSlider"); // NOI18N

        javax.swing.GroupLayout weightDiffPanelLayout = new javax.swing.GroupLayout(weightDiffPanel);
        weightDiffPanel.setLayout(weightDiffPanelLayout);
        // Same arrangement as the weight tab: labels, a 60-pixel gap, then the slider over the
        // swatch-and-button row. Here the slider starts at 171 and may grow.
        weightDiffPanelLayout.setHorizontalGroup(
            weightDiffPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(weightDiffPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(weightDiffPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel20)
                    .addComponent(jLabel24)
                    .addGroup(weightDiffPanelLayout.createSequentialGroup()
                        .addComponent(jLabel21)
                        .addGap(60, 60, 60)
                        .addGroup(weightDiffPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(weightDiffAlphaSlider, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
                            .addGroup(weightDiffPanelLayout.createSequentialGroup()
                                .addComponent(weightDiffColorPreviewLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(weightDiffColorButton, javax.swing.GroupLayout.PREFERRED_SIZE, 101, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap())
        );
        weightDiffPanelLayout.setVerticalGroup(
            weightDiffPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(weightDiffPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel20)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(weightDiffPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel21)
                    .addComponent(weightDiffColorPreviewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(weightDiffColorButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(weightDiffPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jLabel24)
                    .addComponent(weightDiffAlphaSlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(75, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab(resourceMap.getString("weightDiffPanel.TabConstraints.tabTitle"), weightDiffPanel); // NOI18N

        precipitationPanel.setName("precipitationPanel"); // NOI18N

        jLabel37.setFont(resourceMap.getFont("jLabel37.font")); // NOI18N
        jLabel37.setText(resourceMap.getString("jLabel37.text")); // NOI18N
        jLabel37.setName("jLabel37"); // NOI18N

        jLabel38.setText(resourceMap.getString("jLabel38.text")); // NOI18N
        jLabel38.setName("jLabel38"); // NOI18N

        // Precipitation swatch with its resource default, replaced by loadPreferences.
        precipitationColorPreviewLabel.setBackground(resourceMap.getColor("precipitationColorPreviewLabel.background")); // NOI18N
        precipitationColorPreviewLabel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        precipitationColorPreviewLabel.setMaximumSize(new java.awt.Dimension(60, 20));
        precipitationColorPreviewLabel.setMinimumSize(new java.awt.Dimension(60, 20));
        precipitationColorPreviewLabel.setName("precipitationColorPreviewLabel"); // NOI18N
        precipitationColorPreviewLabel.setOpaque(true);
        precipitationColorPreviewLabel.setPreferredSize(new java.awt.Dimension(60, 20));

        precipitationColorButton.setAction(actionMap.get("choosePrecipitationColorClicked")); // NOI18N
        precipitationColorButton.setText(resourceMap.getString("precipitationColorButton.text")); // NOI18N
        precipitationColorButton.setToolTipText(resourceMap.getString("weightColorButton.toolTipText")); // NOI18N
        precipitationColorButton.setName("precipitationColorButton"); // NOI18N

        jLabel41.setText(resourceMap.getString("jLabel41.text")); // NOI18N
        jLabel41.setName("jLabel41"); // NOI18N

        precipitationAlphaSlider.setMaximum(255);
        precipitationAlphaSlider.setName("precipitationAlphaSlider"); // NOI18N

        // Same row arrangement as the weight tab, including its non-resizable control column.
        javax.swing.GroupLayout precipitationPanelLayout = new javax.swing.GroupLayout(precipitationPanel);
        precipitationPanel.setLayout(precipitationPanelLayout);
        precipitationPanelLayout.setHorizontalGroup(
            precipitationPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(precipitationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(precipitationPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel37)
                    .addComponent(jLabel41)
                    .addGroup(precipitationPanelLayout.createSequentialGroup()
                        .addComponent(jLabel38)
                        .addGap(60, 60, 60)
                        .addGroup(precipitationPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(precipitationAlphaSlider, javax.swing.GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, precipitationPanelLayout.createSequentialGroup()
                                .addComponent(precipitationColorPreviewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(precipitationColorButton, javax.swing.GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)))))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        precipitationPanelLayout.setVerticalGroup(
            precipitationPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(precipitationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel37)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(precipitationPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel38)
                    .addComponent(precipitationColorPreviewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(precipitationColorButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(precipitationPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jLabel41)
                    .addComponent(precipitationAlphaSlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(75, Short.MAX_VALUE))
        );

        // The last tab added, so it appears fourth.
        jTabbedPane1.addTab(resourceMap.getString("precipitationPanel.TabConstraints.tabTitle"), resourceMap.getIcon("precipitationPanel.TabConstraints.tabIcon"), precipitationPanel); // NOI18N

        // OK, Cancel and Reset bind to okButtonClicked, cancelButtonPressed and resetButtonClicked
        // through the same action map, and those names must match as well.
        okButton.setAction(actionMap.get("okButtonClicked")); // NOI18N
        okButton.setText(resourceMap.getString("okButton.text")); // NOI18N
        okButton.setName("okButton"); // NOI18N

        cancelButton.setAction(actionMap.get("cancelButtonPressed")); // NOI18N
        cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N

        resetButton.setAction(actionMap.get("resetButtonClicked")); // NOI18N
        resetButton.setText(resourceMap.getString("resetButton.text")); // NOI18N
        resetButton.setName("resetButton"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The tab pane has a fixed width of 288. The button row below sits right-aligned, and OK
        // may stretch from 70 pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 288, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(okButton, javax.swing.GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(resetButton)
                .addContainerGap())
        );
        // Only the tab pane grows vertically, from 185. An 11-pixel gap separates it from the
        // baseline-aligned button row.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
                .addGap(11, 11, 11)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(resetButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        // pack sizes the dialog from the preferred sizes in the layouts, so it has to follow all
        // the layout setup above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Builds and shows the dialog on the event dispatch thread, where Swing components are
        // meant to be created and used.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // A new, never-shown JFrame serves as owner. With modal true, setVisible below
                // blocks this runnable until the dialog is hidden.
                ChartPreferencesDialog dialog = new ChartPreferencesDialog(new javax.swing.JFrame(), true);
                // Ends the JVM only when the window is closed from its frame. OK and Cancel merely
                // hide the dialog and do not reach this listener.
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Opens the chooser for the weight series. The shared chooser keeps the last color it showed,
     * so it is first set to the current swatch color. Its OK button runs
     * weightColorActionListener, and the cancel listener is null, so cancelling leaves the swatch
     * unchanged.
     */
    @Action
    public void chooseWeightColorClicked()
    {
        ResourceMap resourceMap =
            Application.getInstance(PensoApp.class).
                getContext().getResourceMap(getClass());

        Color color = weightColorPreviewLabel.getBackground();
        colorChooser.setColor(color);

        // The true argument makes the chooser dialog modal, so setVisible below blocks until it
        // closes. A new JDialog is built on each click around the same chooser instance.
        JDialog colorDialog = JColorChooser.createDialog(this,
            resourceMap.getString("colorChooser.title"),
            true, colorChooser, weightColorActionListener, null);
        colorDialog.setVisible(true);
    }

    /**
     * Runs when the chooser's OK is pressed. It reads the chooser's current color and sets it on
     * the weight swatch, where savePreferences reads it later. Inside this anonymous class
     * getClass() returns the listener's class, so the logger is named after that class, not the
     * dialog.
     */
    ActionListener weightColorActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
                Logger logger = LoggerFactory.getLogger(getClass());
		Color color = colorChooser.getColor();
		weightColorPreviewLabel.setBackground(color);
                logger.info("Chosen weight color: {}", color);
	}
    };

    /**
     * Same flow as the weight chooser, but it seeds from and writes back to the temperature line
     * swatch.
     */
    @Action
    public void chooseTemperatureColorClicked()
    {
        ResourceMap resourceMap =
            Application.getInstance(PensoApp.class).
                getContext().getResourceMap(getClass());

        Color color = temperatureColorPreviewLabel.getBackground();
        colorChooser.setColor(color);

        JDialog colorDialog = JColorChooser.createDialog(this,
            resourceMap.getString("colorChooser.title"),
            true, colorChooser, temperatureColorActionListener, null);
        colorDialog.setVisible(true);
    }

    /**
     * Copies the confirmed chooser color onto the temperature line swatch only. The slider and
     * stored preferences stay untouched until OK in the main dialog.
     */
    ActionListener temperatureColorActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
                Logger logger = LoggerFactory.getLogger(getClass());
		Color color = colorChooser.getColor();
		temperatureColorPreviewLabel.setBackground(color);
                logger.info("Chosen temperature color: {}", color);
	}
    };

    /**
     * Same flow for the temperature fill swatch, which is independent of the line swatch.
     */
    @Action
    public void chooseTemperatureFillColorClicked()
    {
        ResourceMap resourceMap =
            Application.getInstance(PensoApp.class).
                getContext().getResourceMap(getClass());

        Color color = temperatureFillColorPreviewLabel.getBackground();
        colorChooser.setColor(color);

        JDialog colorDialog = JColorChooser.createDialog(this,
            resourceMap.getString("colorChooser.title"),
            true, colorChooser, temperatureFillColorActionListener, null);
        colorDialog.setVisible(true);
    }

    /**
     * Copies the confirmed color onto the temperature fill swatch.
     */
    ActionListener temperatureFillColorActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
                Logger logger = LoggerFactory.getLogger(getClass());
		Color color = colorChooser.getColor();
		temperatureFillColorPreviewLabel.setBackground(color);
                logger.info("Chosen temperature fill color: {}", color);
	}
    };

    /**
     * Same flow for the weight difference swatch.
     */
    @Action
    public void chooseWeightDiffColorClicked()
    {
        ResourceMap resourceMap =
            Application.getInstance(PensoApp.class).
                getContext().getResourceMap(getClass());

        Color color = weightDiffColorPreviewLabel.getBackground();
        colorChooser.setColor(color);

        JDialog colorDialog = JColorChooser.createDialog(this,
            resourceMap.getString("colorChooser.title"),
            true, colorChooser, weightDiffColorActionListener, null);
        colorDialog.setVisible(true);
    }

    /**
     * Copies the confirmed color onto the weight difference swatch.
     */
    ActionListener weightDiffColorActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
                Logger logger = LoggerFactory.getLogger(getClass());
		Color color = colorChooser.getColor();
		weightDiffColorPreviewLabel.setBackground(color);
                logger.info("Chosen weight diff color: {}", color);
	}
    };


    /**
     * Same flow for the precipitation swatch.
     */
    @Action
    public void choosePrecipitationColorClicked()
    {
        ResourceMap resourceMap =
            Application.getInstance(PensoApp.class).
                getContext().getResourceMap(getClass());

        Color color = precipitationColorPreviewLabel.getBackground();
        colorChooser.setColor(color);

        JDialog colorDialog = JColorChooser.createDialog(this,
            resourceMap.getString("colorChooser.title"),
            true, colorChooser, precipitationColorActionListener, null);
        colorDialog.setVisible(true);
    }

    /**
     * Copies the confirmed color onto the precipitation swatch.
     */
    ActionListener precipitationColorActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
                Logger logger = LoggerFactory.getLogger(getClass());
		Color color = colorChooser.getColor();
		precipitationColorPreviewLabel.setBackground(color);
                logger.info("Chosen precipitation color: {}", color);
	}
    };

    /**
     * Saves before hiding. The dialog is hidden, not disposed, so the same instance can be shown
     * again with its widgets as they were.
     */
    @Action
    public void okButtonClicked()
    {
        savePreferences();
        setVisible(false);
    }

    /**
     * Hides without saving. The swatches and sliders keep their edited values, so showing this
     * instance again shows those edits unless loadPreferences runs first.
     */
    @Action
    public void cancelButtonPressed()
    {
        setVisible(false);
    }

    /**
     * Reloads from the stored preferences, undoing every edit made since the last save. Keys never
     * saved fall back to the resource defaults.
     */
    @Action
    public void resetButtonClicked()
    {
        loadPreferences();
    }

    /**
     * One chooser is shared by all five series, which is why each choose method sets its color
     * before showing it. The listener fields are initialized before this one, but they only read
     * it when invoked, which happens after construction.
     */
    JColorChooser colorChooser = new JColorChooser();

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel24;
    private javax.swing.JLabel jLabel25;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel37;
    private javax.swing.JLabel jLabel38;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel41;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JButton okButton;
    private javax.swing.JSlider precipitationAlphaSlider;
    private javax.swing.JButton precipitationColorButton;
    private javax.swing.JLabel precipitationColorPreviewLabel;
    private javax.swing.JPanel precipitationPanel;
    private javax.swing.JButton resetButton;
    private javax.swing.JSlider temperatureAlphaSlider;
    private javax.swing.JButton temperatureColorButton;
    private javax.swing.JLabel temperatureColorPreviewLabel;
    private javax.swing.JSlider temperatureFillAlphaSlider;
    private javax.swing.JButton temperatureFillColorButton;
    private javax.swing.JLabel temperatureFillColorPreviewLabel;
    private javax.swing.JPanel temperaturePanel;
    /**
     * Alpha for the weight series, 0 to 255. savePreferences reads it directly, and the Color
     * chooser never changes it.
     */
    private javax.swing.JSlider weightAlphaSlider;
    private javax.swing.JButton weightColorButton;
    /**
     * Its background is the only place the edited weight RGB lives between the chooser and
     * savePreferences.
     */
    private javax.swing.JLabel weightColorPreviewLabel;
    /**
     * Alpha for the weight difference series, saved under chart.weight.diff.color.alpha.
     */
    private javax.swing.JSlider weightDiffAlphaSlider;
    private javax.swing.JButton weightDiffColorButton;
    /**
     * Holds the edited weight difference RGB as its background.
     */
    private javax.swing.JLabel weightDiffColorPreviewLabel;
    private javax.swing.JPanel weightDiffPanel;
    private javax.swing.JPanel weightPanel;
    // End of variables declaration//GEN-END:variables
}
