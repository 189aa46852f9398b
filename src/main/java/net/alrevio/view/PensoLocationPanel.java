/*
 * Shows one location as a fixed-size card: a title, an image with overlay badges, a status or
 * description line and a date line, plus a right-click menu. The constructor builds the labels,
 * then registers the panel as an Observer of its PensoLocation, so model changes come back through
 * update() and refresh only the affected labels. Focus, mouse and key events on the image label
 * pass the selection to PensoLocationController and open records through
 * PensoRecordsSummaryController. Borders and colours are static, so all cards share them. The
 * image label is also a drag source that carries the location itself.
 */
package net.alrevio.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

import net.alrevio.PensoApp;
import net.alrevio.controller.PensoLocationController;
import net.alrevio.controller.PensoRecordsSummaryController;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.util.LocaleChangeEvent;
import net.alrevio.util.LocaleChangeListener;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.swingx.border.DropShadowBorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comparable orders cards by location name, so a container can sort them alphabetically. Most
 * listeners are attached to the inner image label rather than to the panel itself.
 */
public class PensoLocationPanel extends javax.swing.JPanel implements Observer, FocusListener, MouseListener, KeyListener, DragSourceListener, DragGestureListener, LocaleChangeListener, Comparable<PensoLocationPanel> {

    /**
     * Stored in milliseconds, like the other timer values in this class.
     */
    private static int TOOLTIP_DISMISS_DELAY = 10000;
    private PensoLocation pensoLocation;
    /**
     * Reflected only through the image label's border. setHover reads it to choose which border to
     * restore when the pointer leaves.
     */
    private Boolean selected = false;
    /**
     * Border for an unselected card. This field and the other static borders and colours below are
     * filled on the first call to initExtraComponents, and later panels reuse them.
     */
    private static Border border;
    private static Border borderSelected;
    private static Border borderHover;
    private static Color color;
    private static Color shadowColor;
    private static Color colorSelected;
    private static Color shadowColorSelected;
    private static Color hoverColor;
    private static Color shadowHoverColor;
    private Color enabledTitleColor;
    private Color disabledTitleColor;
    /**
     * Holds the plain description text from setDescription. ResetDescriptionAction writes it back
     * after a temporary status message has been shown in the same label.
     */
    private String descriptionIcon = null;
    private String description = null;
    JPopupMenu popupMenu;
    JCustomTooltip tooltip = null;
    /**
     * Advanced by busyIconTimer and wrapped modulo busyIcons.length, so it stays a valid array
     * index.
     */
    private int busyIconIndex = 0;      // Index into busyIcons[]
    private Icon[] busyIcons;           // Array of busy icons
    private Timer busyIconTimer;        // Timer to animate busy icons
    /**
     * Single-shot timer that clears a status message. It is stopped and replaced on each new
     * MESSAGE event, so a reset still pending from an older message cannot erase a newer one.
     */
    private Timer resetTimer;

    /**
     * Weight-change badge in the image's top-right corner. It is hidden whenever its text is null.
     */
    private JLabel weightOverlayLabel;
    /**
     * Badge in the image's bottom-right corner for guest access. Clicking it copies the guest code
     * to the clipboard.
     */
    private JLabel guestOverlayLabel;
    private JLabel compareLabel;
    private JLabel editLabel;
    private DragSource dragSource;
    private TransferHandler transferHandler;
    private JMenuItem nameMenuItem;
    private JMenuItem openMenuItem;
    private JMenuItem syncMenuItem;
    private JMenuItem prefMenuItem;
    private JMenuItem removeMenuItem;
    private javax.swing.JLabel descriptionLabel;
    private javax.swing.JLabel imageLabel;
    private javax.swing.JLabel infoLabel;
    private javax.swing.JLabel titleLabel;

    /** Creates new form PensoLocationPanel */
    public PensoLocationPanel() {
        // With no location, initExtraComponents puts the generic "open" item at the top of the
        // popup menu instead of the location-name item, and nothing registers as an observer.
        initComponents();
        initExtraComponents();
    }

    public PensoLocationPanel(PensoLocation pensoLocation) {
        // The field is set before initExtraComponents runs, so the popup menu is built with the
        // location's name as its first item.
        this.pensoLocation = pensoLocation;

        initComponents();
        initExtraComponents();
        // Registers this panel as an observer and fills every label from the model.
        setPensoLocation(pensoLocation);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        titleLabel = new javax.swing.JLabel();
        descriptionLabel = new javax.swing.JLabel();
        infoLabel = new javax.swing.JLabel();
        imageLabel = new javax.swing.JLabel();

        // Resource keys below take the form "component.property". Swing Application Framework
        // looks them up in the PensoLocationPanel resource bundle.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(PensoLocationPanel.class);
        setBackground(resourceMap.getColor("Form.background")); // NOI18N
        setFocusable(false);
        // The card has a fixed size of 168x190, because its minimum, preferred and maximum sizes
        // are all equal. Parent layouts therefore cannot stretch or shrink it.
        setMaximumSize(new java.awt.Dimension(168, 190));
        setMinimumSize(new java.awt.Dimension(168, 190));
        setName("Form"); // NOI18N
        setOpaque(false);
        setPreferredSize(new java.awt.Dimension(168, 190));

        titleLabel.setBackground(resourceMap.getColor("titleLabel.background")); // NOI18N
        titleLabel.setFont(resourceMap.getFont("titleLabel.font")); // NOI18N
        titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        titleLabel.setText(resourceMap.getString("titleLabel.text")); // NOI18N
        titleLabel.setDoubleBuffered(true);
        titleLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        titleLabel.setMaximumSize(new java.awt.Dimension(160, 22));
        titleLabel.setMinimumSize(new java.awt.Dimension(160, 22));
        titleLabel.setName("titleLabel"); // NOI18N
        titleLabel.setPreferredSize(new java.awt.Dimension(160, 22));
        titleLabel.setRequestFocusEnabled(false);

        descriptionLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        descriptionLabel.setIcon(resourceMap.getIcon("descriptionLabel.icon")); // NOI18N
        descriptionLabel.setText(resourceMap.getString("descriptionLabel.text")); // NOI18N
        descriptionLabel.setFocusable(false);
        descriptionLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        descriptionLabel.setMaximumSize(new java.awt.Dimension(160, 16));
        descriptionLabel.setMinimumSize(new java.awt.Dimension(160, 16));
        descriptionLabel.setName("descriptionLabel"); // NOI18N
        descriptionLabel.setPreferredSize(new java.awt.Dimension(160, 16));
        descriptionLabel.setRequestFocusEnabled(false);

        infoLabel.setForeground(resourceMap.getColor("infoLabel.foreground")); // NOI18N
        infoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        infoLabel.setText(resourceMap.getString("infoLabel.text")); // NOI18N
        infoLabel.setMaximumSize(new java.awt.Dimension(69, 16));
        infoLabel.setMinimumSize(new java.awt.Dimension(69, 16));
        infoLabel.setName("infoLabel"); // NOI18N
        infoLabel.setPreferredSize(new java.awt.Dimension(69, 16));

        imageLabel.setBackground(resourceMap.getColor("imageLabel.background")); // NOI18N
        imageLabel.setText(resourceMap.getString("imageLabel.text")); // NOI18N
        imageLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        imageLabel.setName("imageLabel"); // NOI18N
        imageLabel.setOpaque(true);
        // The layout below fixes the image row at 128 pixels high. That value wins over the 120 in
        // this preferred size.
        imageLabel.setPreferredSize(new java.awt.Dimension(160, 120));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(titleLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addComponent(descriptionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)
            .addComponent(infoLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)
            .addComponent(imageLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)
        );
        // Stacks the parts top to bottom: title, a 1-pixel gap, image, a related gap, description,
        // a 1-pixel gap, then info. Remaining height goes to the trailing container gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addComponent(titleLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(1, 1, 1)
            .addComponent(imageLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 128, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(descriptionLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(1, 1, 1)
            .addComponent(infoLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Adds the parts the form layout does not cover: shared borders, listeners, the popup menu,
     * overlay badges, the busy animation and drag support. Each constructor calls it once, after
     * initComponents, because it configures imageLabel and descriptionLabel, which initComponents
     * creates.
     */
    public final void initExtraComponents() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());

        // The colours are static, so each one is set to its default only if no earlier panel has
        // set it already.
        if (this.color == null) {
            this.color = Color.BLACK;
        }

        if (this.shadowColor == null) {
            this.shadowColor = Color.BLACK;
        }

        if (this.colorSelected == null) {
            this.colorSelected = Color.BLUE;
        }

        if (this.shadowColorSelected == null) {
            this.shadowColorSelected = Color.BLUE;
        }

        if (this.hoverColor == null) {
            this.hoverColor = Color.ORANGE;
        }

        if (this.shadowHoverColor == null) {
            this.shadowHoverColor = Color.ORANGE;
        }

        // Title colours are stored per instance and reset to the same values on every call.
        this.enabledTitleColor = Color.BLACK;
        this.disabledTitleColor = Color.GRAY;

        // Each border is a 6-pixel drop shadow wrapped around a 1-pixel line. The normal, selected
        // and hover variants differ only in colour.
        if (this.border == null) {
            this.border = BorderFactory.createCompoundBorder(
                    new DropShadowBorder(this.shadowColor, 6), BorderFactory.createLineBorder(this.color, 1));
        }

        if (this.borderSelected == null) {
            this.borderSelected = BorderFactory.createCompoundBorder(
                    new DropShadowBorder(this.shadowColorSelected, 6), BorderFactory.createLineBorder(this.colorSelected, 1));
        }

        if (this.borderHover == null) {
            this.borderHover = BorderFactory.createCompoundBorder(
                    new DropShadowBorder(this.shadowHoverColor, 6), BorderFactory.createLineBorder(this.hoverColor, 1));
        }

        // set the border of the image part
        this.imageLabel.setBorder(this.border);

        // Focus, mouse and key events come from the image label, not the panel. The panel is not
        // focusable, so the image label acts as the card's focus target.
        this.imageLabel.addFocusListener(this);
        this.imageLabel.addMouseListener(this);
        this.imageLabel.addKeyListener(this);

        // The popup's first item depends on whether a location is known. With a name, the item
        // shows that name in bold; without one, it shows generic "open" text. Both items open the
        // records summary.
        String locationName = pensoLocation != null ? pensoLocation.getName() : null;
        this.popupMenu = new JPopupMenu(locationName);
        this.nameMenuItem = new JMenuItem(locationName);
        this.nameMenuItem.setFont(new Font("Tahoma", Font.BOLD, 11));
        this.nameMenuItem.setIcon(resourceMap.getIcon("popup.menu.label.icon"));
        this.nameMenuItem.addActionListener(new OpenMenuAction());
        this.openMenuItem = new JMenuItem(resourceMap.getString("popup.menu.open.text"));
        this.openMenuItem.setIcon(resourceMap.getIcon("popup.menu.open.icon"));
        this.openMenuItem.addActionListener(new OpenMenuAction());
        if (locationName != null) {
            this.popupMenu.add(this.nameMenuItem);
            this.popupMenu.addSeparator();
        } else {
            this.popupMenu.add(this.openMenuItem);
            this.popupMenu.addSeparator();
        }
        // The sync, preferences and remove items appear in every case. Their actions first make
        // this card's location the controller's selection.
        this.syncMenuItem = new JMenuItem(resourceMap.getString("popup.menu.sync.text"));
        this.syncMenuItem.setIcon(resourceMap.getIcon("popup.menu.sync.icon"));
        this.syncMenuItem.addActionListener(new SyncMenuAction());
        this.prefMenuItem = new JMenuItem(resourceMap.getString("popup.menu.preferences.text"));
        this.prefMenuItem.setIcon(resourceMap.getIcon("popup.menu.preferences.icon"));
        this.prefMenuItem.addActionListener(new PreferencesMenuAction());
        this.removeMenuItem = new JMenuItem(resourceMap.getString("popup.menu.remove.text"));
        this.removeMenuItem.setIcon(resourceMap.getIcon("popup.menu.remove.icon"));
        this.removeMenuItem.addActionListener(new RemoveMenuAction());
        this.popupMenu.add(this.syncMenuItem);
        this.popupMenu.add(this.prefMenuItem);
        this.popupMenu.add(this.removeMenuItem);

        // The alpha of 150 out of 255 makes the dark badge background partly transparent, so the
        // image shows through behind the weight text.
        this.weightOverlayLabel = new JLabel();
        this.weightOverlayLabel.setOpaque(true);
        this.weightOverlayLabel.setBackground(new Color(30, 30, 30, 150));
        this.weightOverlayLabel.setForeground(Color.WHITE);
        this.weightOverlayLabel.setFont(resourceMap.getFont("overLay.font"));
        this.weightOverlayLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.weightOverlayLabel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 4));
        this.weightOverlayLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        this.guestOverlayLabel = new JLabel();
        this.guestOverlayLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.guestOverlayLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        this.guestOverlayLabel.setOpaque(true);
        this.guestOverlayLabel.setBackground(new Color(30, 30, 30, 150));
        this.guestOverlayLabel.setForeground(Color.WHITE);
        this.guestOverlayLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        this.guestOverlayLabel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        this.guestOverlayLabel.setFocusable(false);
        // The badge gets the panel's mouse listener so mouseClicked can respond to it. Moving from
        // the image onto the badge triggers an exit followed by an enter, so the hover effect
        // stays on.
        this.guestOverlayLabel.addMouseListener(this);

        // Runs here so the weight badge starts with the correct text or is hidden. With a null
        // location it leaves the badge unchanged.
        updateOverlayWeight();

        this.compareLabel = new JLabel(resourceMap.getIcon("compareLabel.icon"));
        this.compareLabel.setOpaque(true);
        this.compareLabel.setBackground(new Color(230, 230, 230, 150));
        this.compareLabel.setVisible(false);

        this.editLabel = new JLabel(resourceMap.getIcon("editLabel.icon"));
        this.editLabel.setOpaque(true);
        this.editLabel.setBackground(new Color(230, 230, 230, 150));
        this.editLabel.setVisible(false);

        // Overlays are placed inside the image label. The left column holds the compare and edit
        // icons at the top. In the right column, glue pushes the weight badge to the top and the
        // guest badge to the bottom.
        Box horizontalBox = Box.createHorizontalBox();
        Box leftVerticalBox = Box.createVerticalBox();
        Box rightVerticalBox = Box.createVerticalBox();

        horizontalBox.add(leftVerticalBox);
        horizontalBox.add(Box.createGlue());
        horizontalBox.add(rightVerticalBox);

        leftVerticalBox.add(this.compareLabel);
        leftVerticalBox.add(this.editLabel);
        leftVerticalBox.add(Box.createGlue());

        rightVerticalBox.add(this.weightOverlayLabel);
        rightVerticalBox.add(Box.createGlue());
        rightVerticalBox.add(this.guestOverlayLabel);

        this.imageLabel.setLayout(new BoxLayout(this.imageLabel, BoxLayout.X_AXIS));
        this.imageLabel.add(horizontalBox);


        // Borrows the main view's animation frames. The array must not be empty, because the timer
        // takes the index modulo its length.
        this.busyIcons = PensoApp.getApplication().getView().getBusyIcons();
        int busyAnimationRate = 30;    // milliseconds
        // Shows the next frame in the description label every 30 ms while the timer runs. With n
        // frames, index n-1 wraps back to 0. update() starts the timer only for a SYNCING message.
        this.busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                descriptionLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });

        // Returns the location itself as the Transferable, so PensoLocation must implement
        // Transferable.
        this.transferHandler = new TransferHandler() {

            @Override
            public Transferable createTransferable(JComponent c) {
                Logger logger = LoggerFactory.getLogger(getClass());
                logger.debug("Transferable.createTransferable: JComponent: {}", c);
                return pensoLocation;
            }
        };

        // A drag that starts on the image label offers only the copy action. The drag itself is
        // started in dragGestureRecognized.
        this.dragSource = new DragSource();
        this.dragSource.createDefaultDragGestureRecognizer(this.imageLabel, DnDConstants.ACTION_COPY, this);

    }

    public Boolean isSelected() {
        return selected;
    }

    /**
     * Selection is shown only by swapping the image border. The Boolean is unboxed, so a null
     * argument throws.
     */
    public void setSelected(Boolean selected) {
        this.selected = selected;

        if (selected) {
            this.imageLabel.setBorder(this.borderSelected);
        } else {
            this.imageLabel.setBorder(this.border);
        }
    }

    /**
     * Hover brightens a copy of the location's image and leaves the model's image untouched. This
     * method reads pensoLocation without a null check, so it needs a location.
     */
    public void setHover(Boolean hover) {
        if (hover) {
            BufferedImage img = pensoLocation.getImage();

            if (img != null) {
                // create a copy of the image before changing it
                BufferedImage imageHover = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = imageHover.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                g.drawImage(img, 0, 0, null);
                g.dispose();

                // Scale 1.2 plus offset 15 per colour channel, clamped to 255. For example, a
                // channel value of 100 becomes 135, and 220 becomes 279, clamped to 255.
                RescaleOp rescaleOp = new RescaleOp(1.2f, 15, null);

                // apply rescaling; source and destination are the same
                rescaleOp.filter(imageHover, imageHover);

                setImage(imageHover);
            }
        } else {
            // Restores the unmodified image, and the border that matches the selection state, in
            // case a border was changed during hover.
            BufferedImage img = pensoLocation.getImage();
            setImage(img);

            if (this.isSelected()) {
                this.imageLabel.setBorder(this.borderSelected);
            } else {
                this.imageLabel.setBorder(this.border);
            }
        }
    }

    public PensoLocation getPensoLocation() {
        return this.pensoLocation;
    }

    /**
     * Registers as an observer only for a non-null location. Calling this again with another
     * location does not remove the registration on the previous one.
     */
    public final void setPensoLocation(PensoLocation pensoLocation) {
        this.pensoLocation = pensoLocation;

        if (this.pensoLocation != null) {
            this.pensoLocation.addObserver(this);
            updateAll();
        }

        updateTooltip();
    }

    public void updateTooltip() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");

        if (pensoLocation != null && pensoLocation.getScaleId() != null) {
            pensoLocation.getPensoRecordsSummaryList().size();

            sb.append("<strong>id:</strong> ");
            sb.append(pensoLocation.getScaleId());
        }
    }

    /**
     * Writes the date of the newest enabled, non-test record that has a date into the info label,
     * in the default locale's medium format. If the list is non-empty but no record qualifies, the
     * info label keeps its earlier text.
     */
    public void updateLastRecord() {
        if (pensoLocation != null) {
            if (pensoLocation.getPensoRecordsSummaryList() != null
                    && pensoLocation.getPensoRecordsSummaryList().size() > 0) {
                // search backwards from the last record
                for (int i = 1; i <= pensoLocation.getPensoRecordsSummaryList().size(); i++) {
                    // The loop counts i from 1 to size, so size - i visits indexes from the end of
                    // the list to the start. With 3 records, that is index 2, then 1, then 0.
                    PensoRecordsSummary prs = pensoLocation.getPensoRecordsSummaryList().get(pensoLocation.getPensoRecordsSummaryList().size() - i);
                    if (prs != null && prs.getDate() != null && prs.isEnabled() && !prs.isTest()) {
                        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                        String dateStr = df.format(prs.getDate());
                        setInfo(dateStr);
                        return;
                    }
                }
            } else {
                // A null or empty list clears the date line. A null location leaves it unchanged.
                setInfo(null);
            }
        }
    }

    /**
     * Fills every label from the model: title, description, last date, both overlays, the image
     * and the colours. It is called when a location is attached, while update() refreshes only the
     * part a change affects.
     */
    public void updateAll() {
        ResourceMap rm = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(getClass());

        if (pensoLocation != null) {
            setTitle(pensoLocation.getName());
            setDescription(pensoLocation.getDescription());

            updateLastRecord();
            updateOverlayWeight();
            updateGuestOverlay();

            setImage(pensoLocation.getImage());
            updateTitleColor();
        }
    }

    /**
     * Shows the guest badge only for a location that is not archived and has a guest access with a
     * code. PRIMARY and SECONDARY each have their own icon, and their tooltip text has the code
     * inserted as a format argument. Any other status hides the badge and clears its icon.
     */
    public void updateGuestOverlay() {
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(getClass());

        if (pensoLocation != null) {
            if (!pensoLocation.isArchive() && pensoLocation.getGuestAccess() != null
                    && pensoLocation.getGuestAccess().getCode() != null) {

                switch (pensoLocation.getGuestAccess().getStatus()) {
                    case PRIMARY:
                        guestOverlayLabel.setToolTipText(resourceMap.getString("guestOverlayLabel.primary.text", pensoLocation.getGuestAccess().getCode()));
                        guestOverlayLabel.setIcon(resourceMap.getIcon("guestOverlayLabel.primary.icon"));
                        guestOverlayLabel.setVisible(true);
                        guestOverlayLabel.setFocusable(false);
                        break;
                    case SECONDARY:
                        guestOverlayLabel.setToolTipText(resourceMap.getString("guestOverlayLabel.secondary.text", pensoLocation.getGuestAccess().getCode()));
                        guestOverlayLabel.setIcon(resourceMap.getIcon("guestOverlayLabel.secondary.icon"));
                        guestOverlayLabel.setVisible(true);
                        guestOverlayLabel.setFocusable(false);
                        break;
                    default:
                        guestOverlayLabel.setToolTipText(null);
                        guestOverlayLabel.setVisible(false);
                        guestOverlayLabel.setIcon(null);
                }
            } else {
                guestOverlayLabel.setToolTipText(null);
                guestOverlayLabel.setVisible(false);
            }
        } else {
            guestOverlayLabel.setToolTipText(null);
            guestOverlayLabel.setVisible(false);
        }
    }

    /**
     * A null image falls back to the "default.image" resource. A non-null image is wrapped
     * directly in an ImageIcon.
     */
    public void setImage(BufferedImage img) {
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(getClass());

        if (img != null) {
            if (pensoLocation.isArchive()) {
                this.imageLabel.setIcon(new ImageIcon(img));
            } else {
                this.imageLabel.setIcon(new ImageIcon(img));
            }
        } else {
            ImageIcon image = resourceMap.getImageIcon("default.image");

            this.imageLabel.setIcon(image);
        }
    }

    public void setTitle(String title) {
        this.titleLabel.setText(title);
    }

    public void setTitleColor(Color color) {
        this.titleLabel.setForeground(color);
    }

    /**
     * The text is also cached in description, so a timed status reset can restore it.
     */
    public void setDescription(String text) {
        this.description = text;
        this.descriptionLabel.setText(text);
    }

    public void setDescriptionColor(Color color) {
        this.descriptionLabel.setForeground(color);
    }

    public void setInfo(String text) {
        this.infoLabel.setText(text);
    }

    private void showActionLabels() {
        this.compareLabel.setVisible(true);
        this.editLabel.setVisible(true);
    }

    private void hideActionLabels() {
        this.compareLabel.setVisible(false);
        this.editLabel.setVisible(false);
    }

    /**
     * Keeps the controller's selection in line with keyboard focus. Gaining focus selects this
     * location, and losing it clears the controller's selection to null.
     */
    public void focusGained(FocusEvent e) {
        setSelected(true);

        PensoApp.getApplication().getPensoLocationController().setSelectedPensoLocation(pensoLocation);
    }

    public void focusLost(FocusEvent e) {
        setSelected(false);

        PensoApp.getApplication().getPensoLocationController().setSelectedPensoLocation(null);
    }

    @Action
    public void imageButtonClicked() {
    }

    /**
     * Enter or Space on the focused image opens the records summary, just as a double-click does.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getSource() == this.imageLabel && (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE)) {
            PensoRecordsSummaryController summaryController = PensoApp.getApplication().getPensoRecordsSummaryController();
            summaryController.openPensoRecordsSummary(pensoLocation);
        }

        // [ctrl]+[shift]+O -> open location folder
        if (e.getSource() == this.imageLabel && e.isControlDown() && e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_O && pensoLocation != null) {
            try {
                // Opens the folder that contains the location's file with the desktop's file
                // manager. Nothing happens where Desktop is not supported.
                File file = new File(pensoLocation.getFile().getParent());

                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(file);
                }
            } catch (IOException e1) {
                // Ignore exception if file cannot be opened for some reason.
            }
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * The same listener serves the guest badge and the image label, so the event source decides
     * the action.
     */
    public void mouseClicked(MouseEvent e) {
        Logger logger = LoggerFactory.getLogger(getClass());
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(getClass());

        if (e.getSource() == this.guestOverlayLabel) {
            logger.debug("mouseClicked on guestOverlayLabel!");

            if (pensoLocation != null && pensoLocation.getGuestAccess() != null
                    && pensoLocation.getGuestAccess().getCode() != null) {
                logger.debug("copying guest code to clipboard...");

                // Copies the guest code as plain text to the system clipboard and confirms with a
                // message in the main view's status bar.
                StringSelection ss = new StringSelection(pensoLocation.getGuestAccess().getCode());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);

                PensoView view = PensoApp.getApplication().getView();
                view.setStatusMessage(resourceMap.getString("guestOverlayLabel.action.text"));
            }
        }

        // getClickCount() reaches 2 on a double-click. A triple click also passes this test and
        // opens the summary again.
        if (e.getSource() == this.imageLabel && e.getClickCount() >= 2) {
            PensoRecordsSummaryController summaryController = PensoApp.getApplication().getPensoRecordsSummaryController();
            summaryController.openPensoRecordsSummary(pensoLocation);
        }
    }

    public void mouseEntered(MouseEvent e) {
        setHover(true);
    }

    public void mouseExited(MouseEvent e) {
        setHover(false);
    }

    public void mousePressed(MouseEvent e) {
        // Any press moves focus to the image, which selects this card through focusGained before a
        // popup menu is shown.
        this.imageLabel.requestFocus();

        if (e.getSource() == this.imageLabel) {
        }
        // On Linux and macOS the popup trigger is the press, on Windows the release.
        if (e.isPopupTrigger()) {
            this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Covers platforms whose popup trigger fires on release. Focus is requested here as well, so
     * the menu's actions apply to this card.
     */
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            this.imageLabel.requestFocus();

            this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Reacts only to notifications from this panel's own location. The guest overlay is refreshed
     * first for every such change. Each property change is then handled by its own branch, and
     * most branches return at once.
     */
    public void update(Observable o, Object arg) {
        Logger logger = LoggerFactory.getLogger(getClass());
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(getClass());

        logger.debug("Observer received update from {} with arg {}", o, arg);

        if (o == pensoLocation) {

            updateGuestOverlay();
            if (arg == PensoLocation.PropertyChange.NAME) {
                setTitle(pensoLocation.getName());
                return;
            }

            if (arg == PensoLocation.PropertyChange.DESCRIPTION) {
                // A new description replaces any status message shown in the label, including its
                // icon.
                this.descriptionLabel.setIcon(null);
                setDescription(pensoLocation.getDescription());
                return;
            }

            if (arg == PensoLocation.PropertyChange.IMAGE) {
                setImage(pensoLocation.getImage());
                return;
            }


            if (arg == PensoLocation.PropertyChange.GUEST) {
                updateTitleColor();
                updateGuestOverlay();
                return;
            }

            // Archiving changes the title colours and hides or restores the weight badge, because
            // updateOverlayWeight shows nothing for archived locations.
            if (arg == PensoLocation.PropertyChange.ARCHIVE) {
                updateTitleColor();
                updateOverlayWeight();

                if (this.getParent() != null) {
                    this.getParent();
                }
                return;
            }

            // New data changes both the weight difference and the last-record date.
            if (arg == PensoLocation.PropertyChange.DATA) {
                logger.debug("received PropertyChange.DATA");
                updateOverlayWeight();
                updateLastRecord();
            }

            if (arg == PensoLocation.PropertyChange.MESSAGE) {
                Icon icon = null;
                Boolean reset = false;
                Boolean updateLastRecord = false;

                // The message type picks the status icon. Only SYNCING runs the busy animation,
                // and every other type stops it. SYNCING and SYNC_COMPLETE set no icon.
                switch (pensoLocation.getMessageType()) {
                    case TEST:
                        this.busyIconTimer.stop();
                        icon = resourceMap.getIcon("message.test.icon");
                        logger.debug("message type is NEWDATA");
                        reset = true;
                        break;
                    case NEWDATA:
                        this.busyIconTimer.stop();
                        icon = resourceMap.getIcon("message.newdata.icon");
                        logger.debug("message type is NEWDATA");
                        reset = true;
                        updateLastRecord = true;
                        break;
                    case NOTFOUND:
                        this.busyIconTimer.stop();
                        icon = resourceMap.getIcon("message.notfound.icon");
                        logger.debug("message type is NOTFOUND");
                        reset = true;
                        break;
                    case LOWBATTERY:
                        this.busyIconTimer.stop();
                        icon = resourceMap.getIcon("message.lowbattery.icon");
                        logger.debug("message type is LOWBATTERY");
                        reset = true;
                        break;
                    case ERROR:
                        this.busyIconTimer.stop();
                        icon = resourceMap.getIcon("message.error.icon");
                        logger.debug("message type is ERROR");
                        break;
                    case DOWNLOADING:
                        this.busyIconTimer.stop();
                        icon = resourceMap.getIcon("message.downloading.icon");
                        logger.debug("message type is DOWNLOADING");
                        break;
                    case UPLOADING:
                        this.busyIconTimer.stop();
                        icon = resourceMap.getIcon("message.uploading.icon");
                        logger.debug("message type is DOWNLOADING");
                        break;
                    case SYNCING:
                        this.busyIconTimer.start();
                        logger.debug("message type is SYNCING");
                        break;
                    case SYNC_COMPLETE:
                        this.busyIconTimer.stop();
                        logger.debug("message type is SYNC_COMPLETE");
                        break;
                    default:
                        this.busyIconTimer.stop();
                        icon = resourceMap.getIcon("message.generic.icon");
                        logger.debug("message type is GENERIC");
                        reset = true;
                        break;
                }

                // Only TEST, NEWDATA, NOTFOUND, LOWBATTERY and unlisted types get a timed reset.
                // ERROR, DOWNLOADING, UPLOADING and the sync states stay until another message or
                // a description change replaces them.
                if (this.resetTimer != null) {
                    this.resetTimer.stop();
                }
                if (reset) {
                    // reset description icon after 30 seconds
                    this.resetTimer = new Timer(30000, new PensoLocationPanel.ResetDescriptionAction());
                    this.resetTimer.setRepeats(false);
                    this.resetTimer.start();
                }

                // The status text temporarily replaces the description. The cached description is
                // left untouched so the reset can bring it back.
                this.descriptionLabel.setIcon(icon);
                this.descriptionLabel.setText(pensoLocation.getMessage());

                // Only NEWDATA brings fresh records, so only that type refreshes the date line and
                // the weight badge.
                if (updateLastRecord) {
                    updateLastRecord();
                    updateOverlayWeight();
                }

                return;
            }

            if (arg == PensoLocation.PropertyChange.GUESTACCESS) {
                updateGuestOverlay();
            }
        }
    }

    /**
     * Picks one of four resource colours from two flags, guest and archive. The title and
     * description always get the same colour. This method needs a non-null location.
     */
    public void updateTitleColor() {
        ResourceMap rm = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(getClass());

        if (pensoLocation.isGuest()) {
            // select color based on isGuest and isArchive
            if (pensoLocation.isArchive()) {
                setTitleColor(rm.getColor("titleLabel.friendsArchive.foreground"));
                setDescriptionColor(rm.getColor("titleLabel.friendsArchive.foreground"));
            } else {
                setTitleColor(rm.getColor("titleLabel.friends.foreground"));
                setDescriptionColor(rm.getColor("titleLabel.friends.foreground"));
            }
        } else {
            if (pensoLocation.isArchive()) {
                setTitleColor(rm.getColor("titleLabel.archive.foreground"));
                setDescriptionColor(rm.getColor("titleLabel.archive.foreground"));
            } else {
                setTitleColor(rm.getColor("titleLabel.locations.foreground"));
                setDescriptionColor(rm.getColor("titleLabel.locations.foreground"));
            }
        }
    }

    /**
     * Reloads the translated menu texts. The name item keeps the location's name. The guest badge
     * is rebuilt so its tooltip text comes from the new locale's resources.
     */
    public void onLocaleChange(LocaleChangeEvent event) {
        ResourceMap rm = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(getClass());

        this.openMenuItem.setText(rm.getString("popup.menu.open.text"));
        this.syncMenuItem.setText(rm.getString("popup.menu.sync.text"));
        this.prefMenuItem.setText(rm.getString("popup.menu.preferences.text"));
        this.removeMenuItem.setText(rm.getString("popup.menu.remove.text"));

        updateGuestOverlay();
    }

    /**
     * Runs once, 30 seconds after a resettable message. It clears the status icon and puts back
     * the last description given to setDescription.
     */
    class ResetDescriptionAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            descriptionLabel.setIcon(null);
            descriptionLabel.setText(description);
        }
    }

    /**
     * The controller works on its selected location, so this card's location is selected before
     * the sync request. Preferences and remove below follow the same pattern.
     */
    class SyncMenuAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            PensoApp.getApplication().getPensoLocationController().setSelectedPensoLocation(pensoLocation);
            PensoApp.getApplication().getPensoLocationController().syncSelectedPensoLocation();
        }
    }

    class PreferencesMenuAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            PensoLocationController plc = PensoApp.getApplication().getPensoLocationController();
            plc.setSelectedPensoLocation(pensoLocation);
            plc.editSelectedPensoLocation();
        }
    }

    class RemoveMenuAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            PensoApp.getApplication().getPensoLocationController().setSelectedPensoLocation(pensoLocation);
            PensoApp.getApplication().getPensoLocationController().removeSelectedPensoLocation();
        }
    }

    class OpenMenuAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            PensoRecordsSummaryController summaryController = PensoApp.getApplication().getPensoRecordsSummaryController();
            summaryController.openPensoRecordsSummary(pensoLocation);
        }
    }

    public JLabel getImageLabel() {
        return this.imageLabel;
    }

    /**
     * A null text hides the badge, and any other text shows it. The badge's icon is managed
     * separately by updateOverlayWeight.
     */
    public void setOverLayText(String text) {
        this.weightOverlayLabel.setText(text);

        if (text != null) {
            this.weightOverlayLabel.setVisible(true);
        } else {
            this.weightOverlayLabel.setVisible(false);
        }
    }

    // update Overlay Weight & Difference
    public void updateOverlayWeight() {
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(getClass());
        Logger logger = LoggerFactory.getLogger(getClass());

        if (pensoLocation != null) {
            if (pensoLocation.isArchive()) {
                setOverLayText(null);
                return;
            }

            List<PensoRecordsSummary> prsList = pensoLocation.getPensoRecordsSummaryList();
            Double lastWeightValue = null;
            Double prevWeightValue = null;
            PensoRecordsSummary lastPrs = null;
            PensoRecordsSummary prevPrs = null;

            logger.debug("OverlayWeight number of PensoRecordSummary: {}", prsList != null ? prsList.size() : null);

            if (prsList != null && prsList.size() > 1) {
                int index = prsList.size() - 1;

                // find last and second to last record skipping test records.
                for (int i = index; i >= 0; i--) {
                    PensoRecordsSummary prs = prsList.get(i);
                    logger.debug("OverlayWeight checking index {}", i);

                    if (prs.isEnabled() && !prs.isTest() && prs.getWeight() != null) {
                        if (lastPrs != null) {
                            prevPrs = prs;
                            break;
                        } else {
                            lastPrs = prs;
                        }
                    } else {
                        logger.debug("OverlayWeight skipping index {}, either hidden or test.", i);
                    }
                }

                if (lastPrs != null && prevPrs != null) {
                    // do not show overlay if last date is older than three days
                    if (lastPrs.getDate() != null) {
                        Date currDate = new Date();
                        long diffTime = currDate.getTime() - lastPrs.getDate().getTime();

                        // Three days is 259,200,000 ms. A newest record dated four days ago hides
                        // the badge, while one from yesterday keeps it. A record without a date
                        // skips this check.
                        if (diffTime > (long) 3 * 24 * 60 * 60 * 1000) {
                            setOverLayText(null);
                            return;
                        }
                    }

                    // Only the newest weight gets its correction added. For example, 72.4 with a
                    // correction of -0.2 gives 72.2; with a previous weight of 71.8 the difference
                    // is 0.4.
                    lastWeightValue = lastPrs.getWeight().doubleValue();

                    if (lastWeightValue != null && lastPrs.getWeightCorr() != null) {
                        lastWeightValue = lastWeightValue + lastPrs.getWeightCorr().doubleValue();
                    }

                    prevWeightValue = prevPrs.getWeight().doubleValue();

                    if (lastWeightValue != null && prevWeightValue != null) {
                        Double weightDiff = lastWeightValue - prevWeightValue;

                        // The pattern "0.0" rounds to one decimal and adds the minus sign itself.
                        // The code adds "+" only for positive values, so a difference of 0.4 shows
                        // "+0.4 kg" and -0.3 shows "-0.3 kg". A positive difference as small as
                        // 0.02 shows as "+0.0 kg" but still gets the up icon.
                        DecimalFormat df = new DecimalFormat("0.0");
                        String diffStr = df.format(weightDiff);
                        StringBuilder sb = new StringBuilder();

                        if (weightDiff.compareTo(0.0) > 0) {
                            sb.append("+");
                            this.weightOverlayLabel.setIcon(resourceMap.getImageIcon("overLay.up.icon"));
                        } else if (weightDiff.compareTo(0.0) < 0) {
                            this.weightOverlayLabel.setIcon(resourceMap.getImageIcon("overLay.down.icon"));
                        } else {
                            this.weightOverlayLabel.setForeground(Color.WHITE);
                            this.weightOverlayLabel.setIcon(null);
                        }

                        sb.append(diffStr);
                        sb.append(" kg");
                        setOverLayText(sb.toString());
                    }
                } else {
                    logger.debug("No two PensoRecordSummary found for overlay weight.");
                    setOverLayText(null);
                }
            } else {
                logger.debug("Empty PensoRecordSummary list");
                setOverLayText(null);
            }
        }
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    /**
     * Starts a copy drag with the location as the transferred data and the copy-drop cursor. This
     * panel is passed as the DragSourceListener.
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
        Logger logger = LoggerFactory.getLogger(getClass());

        logger.debug("DnD recognized from {}!", dge.getDragSource());

        dragSource.startDrag(dge, DragSource.DefaultCopyDrop, this.pensoLocation, this);
    }

    /**
     * Sorts by location name, with cards that have no name placed after named ones and two unnamed
     * cards treated as equal. Both panels must have a location, because the location is read
     * without a check.
     */
    public int compareTo(PensoLocationPanel b) {
        if (b.getPensoLocation().getName() == null && this.getPensoLocation().getName() == null) {
            return 0;
        } else if (this.getPensoLocation().getName() == null) {
            return 1;
        } else if (b.getPensoLocation().getName() == null) {
            return -1;
        }

        return this.getPensoLocation().getName().compareTo(b.getPensoLocation().getName());
    }
}
