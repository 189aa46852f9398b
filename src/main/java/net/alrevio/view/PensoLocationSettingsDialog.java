/*
 * Swing dialog that edits one PensoLocation across three tabs: scale ID, PIN, name, description
 * and preview image; guest access status with a date window; and POP3 mail settings, precision and
 * start date. setPensoLocation copies the model into the widgets, okClicked validates the input
 * and copies the widgets back, and getResult tells the caller which button closed the dialog.
 * Guest access works as a small state machine keyed on the status of the shared guestAccess field.
 * The single guest button checks, enables, disables or revokes access through background Tasks,
 * whose succeeded callbacks stop the busy spinner and re-render the status. Document listeners on
 * the ID and PIN fields clear red error borders once the text becomes valid.
 */
package net.alrevio.view;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.alrevio.PensoApp;
import net.alrevio.controller.PensoSettingsController;
import net.alrevio.model.PensoGuestAccess;
import net.alrevio.model.PensoImageComboBoxModel;
import net.alrevio.model.PensoLocation;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskService;
import org.jdesktop.swingx.JXDatePicker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoLocationSettingsDialog extends JDialog implements DocumentListener, MouseListener {

    /**
     * Anchored pattern that accepts four or more ASCII letters or digits and nothing else. "AB12"
     * matches, while "AB1" (too short) and "AB-12" (hyphen) do not. validateId applies it to the
     * trimmed field text.
     */
    private static final String ID_PATTERN = "^[0-9A-Za-z]{4,}$";
    /**
     * Same shape as the ID rule. validatePin applies it to the raw PIN characters without
     * trimming, so "ab12 " with a trailing space fails because the space is outside the character
     * class.
     */
    private static final String PIN_PATTERN = "^[0-9A-Za-z]{4,}$";
    /**
     * Exactly seven digits, such as "1234567"; six or eight digits do not match.
     */
    private static final String GUESTCODE_PATTERN = "^[0-9]{7}$";
    /**
     * Target preview size in pixels. Together with IMAGE_HEIGHT it matches the fixed 160 x 120
     * size of imagePreviewLabel, and any image of another size is rescaled to it by
     * scalePreviewImage.
     */
    public static final int IMAGE_WIDTH = 160;
    public static final int IMAGE_HEIGHT = 120;

    /**
     * Outcome reported by getResult once the dialog is hidden; the code here only ever assigns OK
     * and CANCEL.
     */
    public enum Result {

        OK, CANCEL, MODIFIED;
    }
    /**
     * Starts as CANCEL, so closing the window with its close box reads as a cancel, because that
     * path disposes the dialog without calling either button action. Only a successful okClicked
     * sets OK.
     */
    private Result result = Result.CANCEL;
    /**
     * Model being edited. It is null until setPensoLocation supplies one; if it is still null,
     * okClicked creates a fresh instance before copying the widgets into it.
     */
    private PensoLocation pensoLocation;
    private Boolean isNewCode = false;
    /**
     * Last image accepted by setPreviewImage, already scaled to 160 x 120 when it had another
     * size; okClicked stores it on the location.
     */
    private BufferedImage image;
    /**
     * Spinner frames taken from the main view. busyIconTimer steps busyIconIndex through them on
     * the status label while a guest access task runs.
     */
    private Icon[] busyIcons;
    private Timer busyIconTimer;
    private int busyIconIndex = 0;
    /**
     * Guest access state shown on the guest tab and consulted by guestAccessButtonClicked.
     * initExtraComponents gives it an empty instance and setPensoLocation replaces it with the
     * location's own. The check and enable tasks may also replace or fill it. The code here only
     * ever assigns non-null values to it.
     */
    PensoGuestAccess guestAccess;

    /** Creates the location settings dialog. */
    public PensoLocationSettingsDialog(Frame parent, boolean modal) {

        // The modal flag is passed straight to JDialog, so with true, a setVisible(true) call by
        // the caller blocks until okClicked or cancelClicked hides the dialog.
        super(parent, modal);
        // initComponents has to run first, because initExtraComponents attaches listeners, a combo
        // model and a renderer to widgets it creates.
        initComponents();
        initExtraComponents();

    }

    private void initExtraComponents() {

        guestAccess = new PensoGuestAccess();

        // Both credential fields report their edits, so insertUpdate and changedUpdate can clear a
        // red border as soon as the text becomes valid.
        pensoIdTextField.getDocument().addDocumentListener(this);
        pensoPinPasswordField.getDocument().addDocumentListener(this);


        // populate images from saved images dir
        PensoSettingsController settings = PensoSettingsController.getInstance();
        // Directory of saved template images, read from the settings under images.path. The combo
        // model is built from it, and imageSelected loads whichever entry the user picks.
        final String imagePath = settings.getProperty("images.path");

        imageSelectComboBox.setModel(new PensoImageComboBoxModel(imagePath));
        imageSelectComboBox.setRenderer(new PensoImageListCellRenderer());

        busyIcons = PensoApp.getApplication().getView().getBusyIcons();
        final int busyAnimationRate = 30;

        // Fires every 30 ms and advances the spinner by one frame, wrapping with the modulo; with
        // 15 icons, index 14 steps to 0. The timer is started only by the three guest task
        // constructors and stopped in their succeeded callbacks.
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                guestAccessStatusLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });

        // Makes the status label clickable; mouseClicked copies the guest code to the clipboard.
        guestAccessStatusLabel.addMouseListener(this);

        pensoIdTextField.requestFocusInWindow();

    }

    public PensoLocation getPensoLocation() {

        return this.pensoLocation;
    }

    /**
     * Loads a location into the widgets. A null argument only clears the model reference and
     * leaves every widget and the title untouched.
     */
    public void setPensoLocation(PensoLocation pensoLocation) {

        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        this.pensoLocation = pensoLocation;

        if (this.pensoLocation != null) {

            // A location with an ID gets the edit title; one whose ID is null gets the
            // new-location title.
            if (pensoLocation.getId() != null) {

                this.setTitle(resourceMap.getString("Form.edit.title"));

            } else {

                this.setTitle(resourceMap.getString("Form.new.title"));
            }


            locationTextField.setText(this.pensoLocation.getName());
            descriptionTextField.setText(this.pensoLocation.getDescription());
            // ID and PIN are filled before the guest section below. When the location has no guest
            // access yet, checkGuestAccess reads and validates these two fields, so they must
            // already hold the location's values.
            pensoIdTextField.setText(this.pensoLocation.getScaleId());
            pensoPinPasswordField.setText(this.pensoLocation.getScalePin());
            setPreviewImage(this.pensoLocation.getImage());


            // guest access data
            if (this.pensoLocation.getGuestAccess() != null) {
                // The stored guest access becomes the shared state, and its status decides which
                // guestStatus method renders the button, label and date pickers. An unexpected
                // status falls back to the unknown view.
                guestAccess = this.pensoLocation.getGuestAccess();

                switch (guestAccess.getStatus()) {

                    case UNKNOWN:

                        guestStatusUnknown();
                        break;

                    case OPEN:

                        guestStatusOpen();
                        break;

                    case PRIMARY:

                        guestStatusPrimary();
                        break;

                    case SECONDARY:

                        guestStatusSecondary();
                        break;

                    default:

                        guestStatusUnknown();
                        break;

                }
            } else {
                // No stored guest access: ask the server in the background. The request only
                // starts when both the ID and PIN fields pass validation; otherwise it is logged
                // and the initial label text stays.
                checkGuestAccess();
            }

            // The date window is loaded after the status view. The status methods only enable or
            // disable the pickers and never change their dates, so this order keeps the stored
            // dates in them.
            fromDatePicker.setDate(this.pensoLocation.getGuestStartAt());
            tillDatePicker.setDate(this.pensoLocation.getGuestEndAt());


            // POP3 login
            if (this.pensoLocation.isPop3Enabled()) {
                pop3EnabledCheckBox.setSelected(true);
            } else {
                pop3EnabledCheckBox.setSelected(false);
            }
            if (this.pensoLocation.isPop3SSL()) {
                pop3SecuredCheckBox.setSelected(true);
            } else {
                pop3SecuredCheckBox.setSelected(false);
            }
            // Called after both checkboxes are set. With POP3 on, the POP3 fields are enabled and
            // filled from the location; with it off, they are disabled and reset to their resource
            // defaults.
            togglePop3Enabled();


            // Only a stored precision of exactly 25 selects the 25 button; any other value, such
            // as 0 or 50, is shown as 100.
            if (this.pensoLocation.getPrecision() == 25) {
                precision25RadioButton.setSelected(true);
            } else {
                precision100RadioButton.setSelected(true);
            }

            startAtDatePicker.setDate(this.pensoLocation.getStartOn());


        }
    }

    // Handle the [Cancel] button.
    @Action
    public void cancelClicked() {

        // Hiding rather than disposing keeps the dialog alive, so the caller can still read
        // getResult and getPensoLocation afterwards.
        result = Result.CANCEL;
        setVisible(false);
    }

    // Handle the [OK] button.
    @Action
    public void okClicked() {

        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        logger.debug("ok clicked, validating input");

        // A missing model is created here, before validation. It therefore stays assigned even if
        // the input is rejected and the dialog stays open, and the next OK press reuses it.
        if (pensoLocation == null) {

            logger.debug("okClicked: instantiating new PensoLocation.");
            pensoLocation = new PensoLocation();
        } else {
            logger.debug("okClicked: PensoLocation is not null.");
        }

        // When validation fails, the ID field gets a red border, its tab is brought to the front,
        // nothing is copied and the dialog stays visible.
        if (validateInput()) {

            // The stored ID is trimmed and upper-cased, so " ab12 " is saved as "AB12". The PIN is
            // stored exactly as typed.
            pensoLocation.setScaleId(pensoIdTextField.getText().trim().toUpperCase());
            pensoLocation.setScalePin(String.valueOf(pensoPinPasswordField.getPassword()));

            // An empty name falls back to the owner.default.name resource, formatted with the
            // trimmed ID; for ID "AB12" the resource text receives "AB12" as its argument.
            if (locationTextField.getText() == null || locationTextField.getText().length() == 0) {

                pensoLocation.setName(resourceMap.getString("owner.default.name", pensoIdTextField.getText().trim()));

            } else {
                pensoLocation.setName(locationTextField.getText());
            }

            if (descriptionTextField.getText() == null || descriptionTextField.getText().length() == 0) {

                // An empty description falls back to owner.default.description, formatted with
                // today's date in the default locale's short style.
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                String dateStr = df.format(new Date());

                pensoLocation.setDescription(resourceMap.getString("owner.default.description", dateStr));

            } else {

                pensoLocation.setDescription(descriptionTextField.getText());
            }

            // Any exception while setting the image is logged and swallowed, so the remaining
            // settings are still copied and OK still completes.
            try {

                logger.debug("setting image.");
                pensoLocation.setImage(image);

            } catch (Exception e) {
                logger.error("Could not convert image to byte array!", e);
            }

            // The guest access object shown on the guest tab, possibly replaced or updated by a
            // background task, is attached to the location.
            pensoLocation.setGuestAccess(guestAccess);

            // swap the dates when the start date is after the end date
            if (fromDatePicker.getDate() != null && tillDatePicker.getDate() != null && fromDatePicker.getDate().compareTo(tillDatePicker.getDate()) > 0) {
                logger.debug("Swapping Dates!");
                Date newerDate = fromDatePicker.getDate();
                Date olderDate = tillDatePicker.getDate();
                fromDatePicker.setDate(olderDate);
                tillDatePicker.setDate(newerDate);
            }

            logger.debug("guest date start at: {}", fromDatePicker.getDate());
            logger.debug("guest date end at: {}", tillDatePicker.getDate());
            pensoLocation.setGuestStartAt(fromDatePicker.getDate());
            pensoLocation.setGuestEndAt(tillDatePicker.getDate());

            // The enabled flag is stored as it is. The server, login and password below are stored
            // whether or not their fields are enabled, so with POP3 off they hold the resource
            // defaults written by togglePop3Enabled.
            pensoLocation.setPop3Enabled(pop3EnabledCheckBox.isSelected());

            // A NullPointerException in these three steps is swallowed, so the keep-mails, SSL,
            // precision and start date settings below are still stored.
            try {

                pensoLocation.setPop3Server(pop3ServerTextField.getText().trim());
                pensoLocation.setPop3Login(pop3LoginTextField.getText().trim());
                pensoLocation.setPop3Password(new String(pop3PasswordField.getPassword()));

            } catch (NullPointerException e) {
                // ignore null exceptions of the pop3 server fields
            }

            if (pop3KeepEmailsCheckBox.isSelected()) {
                pensoLocation.setPop3KeepMails(true);
            } else {
                pensoLocation.setPop3KeepMails(false);
            }
            if (pop3SecuredCheckBox.isSelected()) {
                pensoLocation.setPop3SSL(true);
            } else {
                pensoLocation.setPop3SSL(false);
            }


            // Precision is written as 25 or 100, the two values setPensoLocation distinguishes
            // when reading it back.
            if (precision25RadioButton.isSelected()) {
                pensoLocation.setPrecision(25);
            } else {
                pensoLocation.setPrecision(100);
            }


            pensoLocation.setStartOn(startAtDatePicker.getDate());

            // The result becomes OK and the dialog is hidden only after every field has been
            // copied, so a caller waiting on a modal dialog sees a fully updated location.
            result = Result.OK;
            setVisible(false);
        }

    }

    /**
     * True when the trimmed ID text matches ID_PATTERN. Because the pattern is anchored at both
     * ends, find acts as a whole-string match: "AB12" passes and "AB12!" does not. An empty field
     * fails the four-character minimum.
     */
    private Boolean validateId() {

        Boolean valid = false;

        Pattern pattern = Pattern.compile(ID_PATTERN);
        Matcher matcher = pattern.matcher(pensoIdTextField.getText().trim());

        if (matcher.find()) {
            valid = true;
        }

        return valid;

    }

    /**
     * True when the PIN characters, untrimmed, match PIN_PATTERN. The null branch treats a missing
     * password array as invalid.
     */
    private Boolean validatePin() {

        Boolean valid = false;

        if (pensoPinPasswordField.getPassword() != null) {

            Pattern pattern = Pattern.compile(PIN_PATTERN);
            Matcher matcher = pattern.matcher(new String(pensoPinPasswordField.getPassword()));

            if (matcher.find()) {
                valid = true;
            }

        } else {

            valid = false;
        }

        return valid;

    }

    /**
     * Checks only the scale ID and returns whether OK may proceed. As a side effect it draws or
     * clears the error border on the ID field.
     */
    private Boolean validateInput() {

        Boolean valid = true;

        if (validateId()) {

            hideInputError(pensoIdTextField);

        } else {

            showInputError(pensoIdTextField);
            valid = false;

        }

        return valid;
    }

    /**
     * Marks a field with a red etched border. Its parent is passed to the tabbed pane as the tab
     * to select, which assumes the field sits directly on one of the three tab panels, as the ID
     * field does on generalPanel.
     */
    private void showInputError(JComponent component) {

        Logger logger = LoggerFactory.getLogger(this.getClass());

        if (component != null) {
            Container parent = component.getParent();
            if (parent != null) {
                // select the tab that contains the component
                tabbedPane.setSelectedComponent(parent);
            }

            component.setBorder(BorderFactory.createEtchedBorder(Color.RED, new Color(255, 50, 50)));
            component.revalidate();

            logger.debug("drawing error border on: {}", component);
        }

    }

    /**
     * Replaces the field's border with the current look and feel's default text field border,
     * undoing showInputError. The password field uses the same default.
     */
    private void hideInputError(JComponent component) {

        Logger logger = LoggerFactory.getLogger(this.getClass());

        if (component != null) {

            component.setBorder(((Border) UIManager.getLookAndFeelDefaults().get("TextField.border")));
            component.revalidate();

            logger.debug("hiding error border on: {}", component);
        }

    }

    /**
     * Starts CheckGuestAccessTask only when a location is loaded and both credentials validate;
     * otherwise it only logs. The task constructor disables the guest button, sets the fetching
     * text and starts the spinner before execute hands the task to the application's task service.
     */
    private void checkGuestAccess() {

        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());
        Logger logger = LoggerFactory.getLogger(this.getClass());

        if (pensoLocation != null) {

            logger.debug("Checking guest access...");
            String id = pensoIdTextField.getText();
            String pin = new String(pensoPinPasswordField.getPassword());

            if (validateId() && validatePin()) {

                // Show busy icon for fetching uid
                Task t = new CheckGuestAccessTask(PensoApp.getInstance(), id, pin);
                TaskService ts = PensoApp.getInstance().getContext().getTaskService();
                ts.execute(t);

            } else {
                logger.error("Can't check guest access status! No valid id ({}) or pin given.", id);
            }
        }

    }

    /**
     * Background fetch of the guest access state for an ID and PIN. The constructor runs on the
     * creating thread and updates the widgets, and doInBackground performs the fetch. succeeded is
     * called by the framework on the event dispatch thread after doInBackground returns normally;
     * it stops the spinner and renders whatever status came back.
     */
    private class CheckGuestAccessTask extends Task<Object, Void> {

        private String id;
        private String pin;
        /**
         * Fetched state, left null when the fetch fails with an I/O or access error. succeeded
         * reads this field rather than its argument, which holds the same object.
         */
        PensoGuestAccess pga;

        CheckGuestAccessTask(Application app, String id, String pin) {

            super(app);

            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoLocationSettingsDialog.class);

            this.id = id;
            this.pin = pin;

            guestAccessButton.setEnabled(false);
            guestAccessStatusLabel.setText(resourceMap.getString("guest.access.label.fetching.text"));

            busyIconTimer.start();
        }

        @Override
        protected Object doInBackground() throws Exception {

            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoLocationSettingsDialog.class);
            Logger logger = LoggerFactory.getLogger(this.getClass());

            setMessage(resourceMap.getString("guest.access.status.fetching.text", id));

            try {

                // Both expected failures are only logged. doInBackground therefore still returns
                // normally, and succeeded runs with a null result and shows the unknown status.
                pga = PensoGuestAccess.fetch(id, pin);
                logger.debug("Fetch PensoAccessData.");

            } catch (IOException e) {

                logger.debug("Fetch UID IO error: {}", e.getMessage());

            } catch (IllegalAccessException e) {

                logger.debug("Fetch UID: Access not allowed!");

            }

            return pga;
        }

        @Override
        protected void succeeded(Object result) {

            Logger logger = LoggerFactory.getLogger(this.getClass());
            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoLocationSettingsDialog.class);

            logger.debug("succeeded. Result: {}", result);

            setMessage(resourceMap.getString("guest.access.status.fetched.text", id));

            busyIconTimer.stop();
            guestAccessButton.setEnabled(true);
            guestAccessStatusLabel.setIcon(null);

            // A fetched state replaces the shared guestAccess and is written straight into the
            // location, so the location keeps it even if the user later cancels the dialog.
            if (pga != null) {
                guestAccess = pga;
                if (pensoLocation != null) {
                    pensoLocation.setGuestAccess(guestAccess);
                }

                switch (pga.getStatus()) {

                    case UNKNOWN:
                        guestStatusUnknown();
                        break;

                    case OPEN:
                        guestStatusOpen();
                        break;

                    case PRIMARY:
                        guestStatusPrimary();
                        break;

                    case SECONDARY:
                        guestStatusSecondary();
                        break;

                    default:
                        guestStatusUnknown();
                        break;
                }
            } else {
                // On failure the previous guestAccess object stays in place; only the view
                // switches to unknown.
                logger.error("Could not fetch uid from web.");
                guestStatusUnknown();
            }
        }
    }

    /**
     * Asks for confirmation and, on yes, runs DisableGuestAccessTask with the current ID and PIN
     * texts. Answering no or closing the prompt returns something other than YES_OPTION and does
     * nothing.
     */
    private void disableGuestAccess() {

        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        int response = JOptionPane.showConfirmDialog(
                this,
                resourceMap.getString("guest.access.disable.confirm.text"),
                resourceMap.getString("guest.access.disable.confirm.title"),
                JOptionPane.YES_NO_OPTION);

        if (response == JOptionPane.YES_OPTION) {

            logger.debug("User wants to disable guest access.");

            if (guestAccess != null) {
                String id = pensoIdTextField.getText();
                String pin = new String(pensoPinPasswordField.getPassword());
                Task t = new DisableGuestAccessTask(PensoApp.getInstance(), id, pin);
                TaskService ts = PensoApp.getInstance().getContext().getTaskService();
                ts.execute(t);
            }
        }
    }

    /**
     * Background call that disables guest access through the shared guestAccess object for the
     * given ID and PIN. Unlike the check task, its constructor leaves the label text alone; it
     * only disables the button and starts the spinner.
     */
    private class DisableGuestAccessTask extends Task<Object, Void> {

        private String id;
        private String pin;

        DisableGuestAccessTask(Application app, String id, String pin) {

            super(app);

            this.id = id;
            this.pin = pin;

            guestAccessButton.setEnabled(false);

            busyIconTimer.start();
        }

        @Override
        protected Object doInBackground() throws Exception {

            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoLocationSettingsDialog.class);
            Logger logger = LoggerFactory.getLogger(this.getClass());

            setMessage(resourceMap.getString("guest.access.status.disabling.text", id));


            // Errors are logged and shown in an error dialog, and the method still returns
            // normally. succeeded then stops the spinner and re-renders the current status.
            if (guestAccess != null) {

                if (id != null && pin != null) {

                    try {
                        guestAccess.disable(id, pin);

                    } catch (IOException e) {

                        logger.error("disable guest access error: {}", e.getMessage());

                        showGuestAccessErrorDialog(e.getMessage());

                    } catch (IllegalAccessException e) {

                        logger.error("disable guest access error: {}", e.getMessage());

                        showGuestAccessErrorDialog(e.getMessage());
                    }

                } else {
                    logger.error("disable guest access has no valid penso id or pin!");
                    showGuestAccessErrorDialog(resourceMap.getString("guest.access.no.id.or.pin.error.text"));
                }
            }

            return guestAccess;
        }

        @Override
        protected void succeeded(Object result) {

            Logger logger = LoggerFactory.getLogger(this.getClass());
            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoLocationSettingsDialog.class);

            setMessage(resourceMap.getString("guest.access.status.disabled.text", id));

            busyIconTimer.stop();
            guestAccessButton.setEnabled(true);
            guestAccessStatusLabel.setIcon(null);

            // The status is re-read from the same guestAccess object that disable was called on,
            // so whatever that call recorded there decides the view. The location receives that
            // same object.
            if (guestAccess != null) {
                if (pensoLocation != null) {
                    pensoLocation.setGuestAccess(guestAccess);
                }
                switch (guestAccess.getStatus()) {

                    case UNKNOWN:
                        guestStatusUnknown();
                        break;

                    case OPEN:
                        guestStatusOpen();
                        break;

                    case PRIMARY:
                        guestStatusPrimary();
                        break;

                    case SECONDARY:
                        guestStatusSecondary();
                        break;

                    default:
                        guestStatusUnknown();
                        break;
                }
            }
        }
    }

    /**
     * Starts EnableGuestAccessTask with the raw field texts. This method only tests them for null;
     * guestAccessButtonClicked has already validated both before it routes here.
     */
    private void enableGuestAccess() {

        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        logger.debug("User wants to enable guest access.");

        String id = pensoIdTextField.getText();
        String pin = new String(pensoPinPasswordField.getPassword());

        if (id != null && pin != null) {

            Task t = new EnableGuestAccessTask(PensoApp.getInstance(), id, pin);
            TaskService ts = PensoApp.getInstance().getContext().getTaskService();
            ts.execute(t);

        } else {

            logger.error("enable guest access has no valid penso id or pin!");
            showGuestAccessErrorDialog(resourceMap.getString("guest.access.no.id.or.pin.error.text"));
        }
    }

    /**
     * Background call that enables guest access using a newly generated guest code and the
     * application's uid.
     */
    private class EnableGuestAccessTask extends Task<Object, Void> {

        private String id;
        private String pin;

        EnableGuestAccessTask(Application app, String id, String pin) {

            super(app);

            this.id = id;
            this.pin = pin;

            guestAccessButton.setEnabled(false);

            busyIconTimer.start();

            // Preparation happens in the constructor, before the task runs: a missing guestAccess
            // is created, a new guest code is generated from the scale ID, and the application uid
            // is attached. The enable call in doInBackground therefore works on an object that
            // already holds both.
            if (guestAccess == null) {
                guestAccess = new PensoGuestAccess();
            }

            guestAccess.generateGuestCode(id);
            guestAccess.setUid(PensoApp.getApplication().getUid());

        }

        @Override
        protected Object doInBackground() throws Exception {

            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoLocationSettingsDialog.class);
            Logger logger = LoggerFactory.getLogger(this.getClass());

            setMessage(resourceMap.getString("guest.access.status.enabling.text", id));

            if (guestAccess != null) {

                if (id != null && pin != null) {

                    try {
                        // Only I/O errors are caught here. Each one is logged and shown in an
                        // error dialog, and the shared object is returned either way.
                        guestAccess.enable(id, pin);

                    } catch (IOException e) {

                        logger.error("enable guest access error: {}", e.getMessage());

                        showGuestAccessErrorDialog(e.getMessage());
                    }

                } else {
                    logger.error("enable guest access has no valid penso id or pin!");
                    showGuestAccessErrorDialog(resourceMap.getString("guest.access.no.id.or.pin.error.text"));
                }
            }

            return guestAccess;
        }

        @Override
        protected void succeeded(Object result) {

            Logger logger = LoggerFactory.getLogger(this.getClass());
            ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoLocationSettingsDialog.class);

            logger.debug("succeeded. Result: {}", result);

            setMessage(resourceMap.getString("guest.access.status.enabled.text", id));

            busyIconTimer.stop();
            guestAccessButton.setEnabled(true);
            guestAccessStatusLabel.setIcon(null);

            // The view is re-rendered from whatever status enable left on guestAccess, and that
            // object is attached to the location.
            if (guestAccess != null) {
                if (pensoLocation != null) {
                    pensoLocation.setGuestAccess(guestAccess);
                }
                switch (guestAccess.getStatus()) {

                    case UNKNOWN:
                        guestStatusUnknown();
                        break;

                    case OPEN:
                        guestStatusOpen();
                        break;

                    case PRIMARY:
                        guestStatusPrimary();
                        break;

                    case SECONDARY:
                        guestStatusSecondary();
                        break;

                    default:
                        guestStatusUnknown();
                        break;
                }
            }
        }
    }

    /**
     * Shows a modal error box over this dialog. The guest.access.error.dialog.text resource is
     * formatted with the given detail, for example an exception message or the missing-credentials
     * text.
     */
    private void showGuestAccessErrorDialog(String text) {

        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        JOptionPane.showMessageDialog(this,
                resourceMap.getString("guest.access.error.dialog.text", text),
                resourceMap.getString("guest.access.error.dialog.title"),
                JOptionPane.ERROR_MESSAGE);

    }

    /**
     * View for OPEN. The button offers to enable access, and the label shows plain text with no
     * spinner, hand cursor or tooltip. The date window becomes editable.
     */
    private void guestStatusOpen() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        guestAccessButton.setText(resourceMap.getString("guest.access.button.open.text"));
        guestAccessButton.setEnabled(true);
        guestAccessStatusLabel.setText(resourceMap.getString("guest.access.status.open.text"));
        guestAccessStatusLabel.setIcon(null);
        guestAccessStatusLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        guestAccessStatusLabel.setToolTipText(null);

        fromDatePicker.setEnabled(true);
        tillDatePicker.setEnabled(true);
    }

    /**
     * View for UNKNOWN, which is also the fallback after a failed fetch or an unexpected status.
     * The button triggers a new check, and the date pickers are locked.
     */
    private void guestStatusUnknown() {

        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        guestAccessButton.setText(resourceMap.getString("guest.access.button.unknown.text"));
        guestAccessButton.setEnabled(true);
        guestAccessStatusLabel.setText(resourceMap.getString("guest.access.status.unknown.text"));
        guestAccessStatusLabel.setIcon(null);
        guestAccessStatusLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        guestAccessStatusLabel.setToolTipText(null);

        fromDatePicker.setEnabled(false);
        tillDatePicker.setEnabled(false);
    }

    /**
     * View for PRIMARY. The label shows the guest code through a resource format and invites a
     * click with a hand cursor and tooltip, because mouseClicked copies that code. The date window
     * stays editable.
     */
    private void guestStatusPrimary() {

        Logger logger = LoggerFactory.getLogger(this.getClass());

        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        if (guestAccess != null) {

            guestAccessButton.setEnabled(true);
            guestAccessButton.setText(resourceMap.getString("guest.access.button.primary.text"));
            guestAccessStatusLabel.setText(resourceMap.getString("guest.access.status.primary.text", guestAccess.getCode()));
            guestAccessStatusLabel.setIcon(null);
            guestAccessStatusLabel.setToolTipText(resourceMap.getString("guest.access.status.primary.tooltip.text"));
            guestAccessStatusLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

        } else {

            // Without a guestAccess object the button and label text keep whatever they showed
            // before; only the cursor, icon and tooltip are reset.
            logger.error("Error: guestStatusEnabled no guestCode!");

            guestAccessStatusLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            guestAccessStatusLabel.setIcon(null);
            guestAccessStatusLabel.setToolTipText(null);
        }

        fromDatePicker.setEnabled(true);
        tillDatePicker.setEnabled(true);
    }

    /**
     * View for SECONDARY. The code appears in the label when one is known, otherwise a generic
     * text is shown. The button offers revocation, and the date pickers are locked.
     */
    private void guestStatusSecondary() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        if (guestAccess != null && guestAccess.getCode() != null) {
            guestAccessStatusLabel.setText(
                    resourceMap.getString("guest.access.status.secondary.code.text", guestAccess.getCode()));
        } else {
            guestAccessStatusLabel.setText(resourceMap.getString("guest.access.status.secondary.text"));
        }

        guestAccessButton.setEnabled(true);
        guestAccessButton.setText(resourceMap.getString("guest.access.button.secondary.text"));
        guestAccessStatusLabel.setIcon(null);
        guestAccessStatusLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        guestAccessStatusLabel.setToolTipText(null);

        fromDatePicker.setEnabled(false);
        tillDatePicker.setEnabled(false);
    }

    /**
     * Bound to the POP3 checkbox and also called by setPensoLocation. Checking it enables the four
     * POP3 widgets and refills them from the location, overwriting anything typed. Unchecking it
     * disables them and resets the three text fields to their resource defaults, leaving the
     * keep-mails box as it is.
     */
    @Action
    public void togglePop3Enabled() {

        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(this.getClass());

        if (pop3EnabledCheckBox.isSelected()) {

            pop3ServerTextField.setEnabled(true);
            pop3LoginTextField.setEnabled(true);
            pop3PasswordField.setEnabled(true);
            pop3KeepEmailsCheckBox.setEnabled(true);

            // put location data into fields
            if (pensoLocation != null) {
                pop3ServerTextField.setText(pensoLocation.getPop3Server());
                pop3LoginTextField.setText(pensoLocation.getPop3Login());
                pop3PasswordField.setText(pensoLocation.getPop3Password());
                if (pensoLocation.isPop3KeepMails()) {
                    pop3KeepEmailsCheckBox.setSelected(true);
                } else {
                    pop3KeepEmailsCheckBox.setSelected(false);
                }
            }

        } else {

            pop3ServerTextField.setEnabled(false);
            pop3LoginTextField.setEnabled(false);
            pop3PasswordField.setEnabled(false);
            pop3KeepEmailsCheckBox.setEnabled(false);

            pop3ServerTextField.setText(resourceMap.getString("pop3ServerTextField.text"));
            pop3LoginTextField.setText(resourceMap.getString("pop3LoginTextField.text"));
            pop3PasswordField.setText(resourceMap.getString("pop3PasswordField.text"));

        }
    }

    /**
     * Read by the caller after the dialog is hidden. It is OK only after a successful okClicked
     * and CANCEL otherwise.
     */
    public Result getResult() {
        return this.result;
    }

    /**
     * Typing only ever clears errors. When the edited document belongs to the ID or PIN field and
     * that field now validates, its border is restored; no new error is drawn here.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {

        Logger logger = LoggerFactory.getLogger(this.getClass());

        if (e.getDocument() == pensoIdTextField.getDocument() && validateId()) {

            hideInputError(pensoIdTextField);

        }

        if (e.getDocument() == pensoPinPasswordField.getDocument() && validatePin()) {

            hideInputError(pensoPinPasswordField);

        }
    }

    /**
     * Deletions are not checked, so a cleared border is not redrawn until okClicked validates
     * again.
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
    }

    /**
     * Applies the same clearing rule as insertUpdate when a document reports an attribute change.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {

        Logger logger = LoggerFactory.getLogger(this.getClass());

        if (e.getDocument() == pensoIdTextField.getDocument() && validateId()) {

            hideInputError(pensoIdTextField);

        }

        if (e.getDocument() == pensoPinPasswordField.getDocument() && validatePin()) {

            hideInputError(pensoPinPasswordField);

        }
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the form: creates every widget, styles it from the resource map, binds buttons to
        // the @Action methods by name, and lays out three tabs plus the OK and Cancel buttons in
        // the content pane.
        precisionButtonGroup = new ButtonGroup();
        tabbedPane = new JTabbedPane();
        generalPanel = new JPanel();
        pensoIdLabel = new JLabel();
        pensoIdTextField = new JTextField();
        jLabel1 = new JLabel();
        pensoPinPasswordField = new JPasswordField();
        locationLabel = new JLabel();
        locationTextField = new JTextField();
        descriptionLabel = new JLabel();
        descriptionTextField = new JTextField();
        imageLabel = new JLabel();
        imageSelectComboBox = new JComboBox();
        customImageButton = new JButton();
        templatesLabel = new JLabel();
        imagePreviewLabel = new JLabel();
        guestPanel = new JPanel();
        dateLimitationsLabel = new JLabel();
        fromLabel = new JLabel();
        fromDatePicker = new JXDatePicker();
        tillLabel = new JLabel();
        tillDatePicker = new JXDatePicker();
        guestAccessStatusLabel = new JLabel();
        guestAccessButton = new JButton();
        advancedPanel = new JPanel();
        pop3Label = new JLabel();
        pop3EnabledCheckBox = new JCheckBox();
        serverLabel = new JLabel();
        pop3ServerTextField = new JTextField();
        loginLabel = new JLabel();
        pop3LoginTextField = new JTextField();
        passwordLabel = new JLabel();
        pop3PasswordField = new JPasswordField();
        precisionLabel = new JLabel();
        precision25RadioButton = new JRadioButton();
        precision100RadioButton = new JRadioButton();
        pop3KeepEmailsCheckBox = new JCheckBox();
        startAtTitelLabel = new JLabel();
        startAtDateTextLabel = new JLabel();
        startAtDatePicker = new JXDatePicker();
        pop3SecuredCheckBox = new JCheckBox();
        cancelButton = new JButton();
        okButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        tabbedPane.setName("tabbedPane"); // NOI18N

        generalPanel.setName("generalPanel"); // NOI18N

        // Labels, fonts, colours, icons and initial texts are looked up in this class's resource
        // map under keys formed from the widget names.
        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(PensoLocationSettingsDialog.class);
        pensoIdLabel.setFont(resourceMap.getFont("pensoIdLabel.font")); // NOI18N
        pensoIdLabel.setText(resourceMap.getString("pensoIdLabel.text")); // NOI18N
        pensoIdLabel.setName("pensoIdLabel"); // NOI18N

        pensoIdTextField.setText(resourceMap.getString("pensoIdTextField.text")); // NOI18N
        pensoIdTextField.setName("pensoIdTextField"); // NOI18N
        pensoIdTextField.setPreferredSize(new Dimension(160, 20));

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        pensoPinPasswordField.setText(resourceMap.getString("pensoPinPasswordField.text")); // NOI18N
        pensoPinPasswordField.setName("pensoPinPasswordField"); // NOI18N
        pensoPinPasswordField.setPreferredSize(new Dimension(160, 20));

        locationLabel.setText(resourceMap.getString("locationLabel.text")); // NOI18N
        locationLabel.setName("locationLabel"); // NOI18N

        locationTextField.setText(resourceMap.getString("locationTextField.text")); // NOI18N
        locationTextField.setName("locationTextField"); // NOI18N
        locationTextField.setPreferredSize(new Dimension(160, 20));

        descriptionLabel.setText(resourceMap.getString("descriptionLabel.text")); // NOI18N
        descriptionLabel.setName("descriptionLabel"); // NOI18N

        descriptionTextField.setText(resourceMap.getString("descriptionTextField.text")); // NOI18N
        descriptionTextField.setName("descriptionTextField"); // NOI18N
        descriptionTextField.setPreferredSize(new Dimension(160, 20));

        imageLabel.setText(resourceMap.getString("imageLabel.text")); // NOI18N
        imageLabel.setName("imageLabel"); // NOI18N

        // Action keys resolve to the @Action methods of this class by method name: imageSelected,
        // customImageButtonClicked, guestAccessButtonClicked, togglePop3Enabled, cancelClicked and
        // okClicked. Renaming one of those methods means renaming its key here as well.
        ActionMap actionMap = Application.getInstance().getContext().getActionMap(PensoLocationSettingsDialog.class, this);
        imageSelectComboBox.setAction(actionMap.get("imageSelected")); // NOI18N
        imageSelectComboBox.setName("imageSelectComboBox"); // NOI18N
        imageSelectComboBox.setPreferredSize(new Dimension(160, 20));

        customImageButton.setAction(actionMap.get("customImageButtonClicked")); // NOI18N
        customImageButton.setText(resourceMap.getString("customImageButton.text")); // NOI18N
        customImageButton.setName("customImageButton"); // NOI18N
        customImageButton.setPreferredSize(new Dimension(160, 20));

        templatesLabel.setLabelFor(imageSelectComboBox);
        templatesLabel.setText(resourceMap.getString("templatesLabel.text")); // NOI18N
        templatesLabel.setName("templatesLabel"); // NOI18N

        imagePreviewLabel.setBackground(resourceMap.getColor("imagePreviewLabel.background")); // NOI18N
        imagePreviewLabel.setForeground(resourceMap.getColor("imagePreviewLabel.foreground")); // NOI18N
        imagePreviewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imagePreviewLabel.setText(resourceMap.getString("imagePreviewLabel.text")); // NOI18N
        imagePreviewLabel.setToolTipText(resourceMap.getString("imagePreviewLabel.toolTipText")); // NOI18N
        imagePreviewLabel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        imagePreviewLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        // The fixed 160 x 120 size matches IMAGE_WIDTH and IMAGE_HEIGHT, so a scaled preview fills
        // the label exactly.
        imagePreviewLabel.setMaximumSize(new Dimension(160, 120));
        imagePreviewLabel.setMinimumSize(new Dimension(160, 120));
        imagePreviewLabel.setName("imagePreviewLabel"); // NOI18N
        imagePreviewLabel.setOpaque(true);
        imagePreviewLabel.setPreferredSize(new Dimension(160, 120));

        GroupLayout generalPanelLayout = new GroupLayout(generalPanel);
        generalPanel.setLayout(generalPanelLayout);
        generalPanelLayout.setHorizontalGroup(
            generalPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(generalPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, generalPanelLayout.createSequentialGroup()
                        .addGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(locationLabel)
                            .addComponent(descriptionLabel)
                            .addComponent(imageLabel)
                            .addComponent(templatesLabel))
                        .addGap(8, 8, 8))
                    .addComponent(pensoIdLabel)
                    .addComponent(jLabel1))
                .addPreferredGap(ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.TRAILING, false)
                    .addComponent(imagePreviewLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(descriptionTextField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(locationTextField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pensoPinPasswordField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pensoIdTextField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(customImageButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(imageSelectComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        generalPanelLayout.setVerticalGroup(
            generalPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(generalPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(pensoIdLabel)
                    .addComponent(pensoIdTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(pensoPinPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(locationLabel)
                    .addComponent(locationTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(descriptionLabel)
                    .addComponent(descriptionTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(imageLabel)
                    .addComponent(imagePreviewLabel, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
                .addGap(11, 11, 11)
                .addComponent(customImageButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(imageSelectComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(templatesLabel))
                .addContainerGap(12, Short.MAX_VALUE))
        );

        // Tabs are added in the order general, guest, advanced. showInputError selects a tab by
        // passing its panel.
        tabbedPane.addTab(resourceMap.getString("generalPanel.TabConstraints.tabTitle"), resourceMap.getIcon("generalPanel.TabConstraints.tabIcon"), generalPanel); // NOI18N

        guestPanel.setName("guestPanel"); // NOI18N

        dateLimitationsLabel.setFont(resourceMap.getFont("dateLimitationsLabel.font")); // NOI18N
        dateLimitationsLabel.setIcon(resourceMap.getIcon("dateLimitationsLabel.icon")); // NOI18N
        dateLimitationsLabel.setText(resourceMap.getString("dateLimitationsLabel.text")); // NOI18N
        dateLimitationsLabel.setName("dateLimitationsLabel"); // NOI18N

        fromLabel.setText(resourceMap.getString("fromLabel.text")); // NOI18N
        fromLabel.setName("fromLabel"); // NOI18N

        fromDatePicker.setToolTipText(resourceMap.getString("fromDatePicker.toolTipText")); // NOI18N
        // Both guest date pickers start disabled; only the OPEN and PRIMARY status views enable
        // them.
        fromDatePicker.setEnabled(false);
        fromDatePicker.setName("fromDatePicker"); // NOI18N

        tillLabel.setText(resourceMap.getString("tillLabel.text")); // NOI18N
        tillLabel.setName("tillLabel"); // NOI18N

        tillDatePicker.setToolTipText(resourceMap.getString("tillDatePicker.toolTipText")); // NOI18N
        tillDatePicker.setEnabled(false);
        tillDatePicker.setName("tillDatePicker"); // NOI18N

        guestAccessStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        guestAccessStatusLabel.setText(resourceMap.getString("guestAccessStatusLabel.text")); // NOI18N
        guestAccessStatusLabel.setName("guestAccessStatusLabel"); // NOI18N

        guestAccessButton.setAction(actionMap.get("guestAccessButtonClicked")); // NOI18N
        guestAccessButton.setText(resourceMap.getString("guestAccessButton.text")); // NOI18N
        guestAccessButton.setName("guestAccessButton"); // NOI18N

        GroupLayout guestPanelLayout = new GroupLayout(guestPanel);
        guestPanel.setLayout(guestPanelLayout);
        guestPanelLayout.setHorizontalGroup(
            guestPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(guestPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(guestPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(guestAccessButton, Alignment.CENTER)
                    .addComponent(guestAccessStatusLabel, Alignment.CENTER, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE)
                    .addGroup(guestPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(guestPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(fromLabel)
                            .addComponent(tillLabel))
                        .addGap(10, 10, 10)
                        .addGroup(guestPanelLayout.createParallelGroup(Alignment.LEADING, false)
                            .addComponent(fromDatePicker, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(tillDatePicker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(dateLimitationsLabel))
                .addContainerGap())
        );
        guestPanelLayout.setVerticalGroup(
            guestPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(guestPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(guestAccessStatusLabel)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(guestAccessButton)
                .addGap(18, 18, 18)
                .addComponent(dateLimitationsLabel)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(guestPanelLayout.createParallelGroup(Alignment.CENTER)
                    .addComponent(fromDatePicker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fromLabel))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(guestPanelLayout.createParallelGroup(Alignment.CENTER)
                    .addComponent(tillDatePicker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tillLabel))
                .addContainerGap(180, Short.MAX_VALUE))
        );

        tabbedPane.addTab(resourceMap.getString("guestPanel.TabConstraints.tabTitle"), resourceMap.getIcon("guestPanel.TabConstraints.tabIcon"), guestPanel); // NOI18N

        advancedPanel.setName("advancedPanel"); // NOI18N

        pop3Label.setFont(resourceMap.getFont("pop3Label.font")); // NOI18N
        pop3Label.setIcon(resourceMap.getIcon("pop3Label.icon")); // NOI18N
        pop3Label.setText(resourceMap.getString("pop3Label.text")); // NOI18N
        pop3Label.setName("pop3Label"); // NOI18N

        pop3EnabledCheckBox.setAction(actionMap.get("togglePop3Enabled")); // NOI18N
        pop3EnabledCheckBox.setText(resourceMap.getString("pop3EnabledCheckBox.text")); // NOI18N
        pop3EnabledCheckBox.setName("pop3EnabledCheckBox"); // NOI18N

        serverLabel.setText(resourceMap.getString("serverLabel.text")); // NOI18N
        serverLabel.setName("serverLabel"); // NOI18N

        pop3ServerTextField.setText(resourceMap.getString("pop3ServerTextField.text")); // NOI18N
        // The POP3 text fields start disabled and are switched by togglePop3Enabled.
        pop3ServerTextField.setEnabled(false);
        pop3ServerTextField.setName("pop3ServerTextField"); // NOI18N

        loginLabel.setText(resourceMap.getString("loginLabel.text")); // NOI18N
        loginLabel.setName("loginLabel"); // NOI18N

        pop3LoginTextField.setText(resourceMap.getString("pop3LoginTextField.text")); // NOI18N
        pop3LoginTextField.setEnabled(false);
        pop3LoginTextField.setName("pop3LoginTextField"); // NOI18N

        passwordLabel.setText(resourceMap.getString("passwordLabel.text")); // NOI18N
        passwordLabel.setName("passwordLabel"); // NOI18N

        pop3PasswordField.setText(resourceMap.getString("pop3PasswordField.text")); // NOI18N
        pop3PasswordField.setEnabled(false);
        pop3PasswordField.setName("pop3PasswordField"); // NOI18N

        precisionLabel.setFont(resourceMap.getFont("precisionLabel.font")); // NOI18N
        precisionLabel.setIcon(resourceMap.getIcon("precisionLabel.icon")); // NOI18N
        precisionLabel.setText(resourceMap.getString("precisionLabel.text")); // NOI18N
        precisionLabel.setName("precisionLabel"); // NOI18N

        precisionButtonGroup.add(precision25RadioButton);
        precision25RadioButton.setText(resourceMap.getString("precision25RadioButton.text")); // NOI18N
        precision25RadioButton.setName("precision25RadioButton"); // NOI18N

        precisionButtonGroup.add(precision100RadioButton);
        // 100 is the default precision, consistent with setPensoLocation treating every value
        // other than 25 as 100.
        precision100RadioButton.setSelected(true);
        precision100RadioButton.setText(resourceMap.getString("precision100RadioButton.text")); // NOI18N
        precision100RadioButton.setName("precision100RadioButton"); // NOI18N

        // Keep-mails starts checked but disabled until POP3 is turned on.
        pop3KeepEmailsCheckBox.setSelected(true);
        pop3KeepEmailsCheckBox.setText(resourceMap.getString("pop3KeepEmailsCheckBox.text")); // NOI18N
        pop3KeepEmailsCheckBox.setEnabled(false);
        pop3KeepEmailsCheckBox.setName("pop3KeepEmailsCheckBox"); // NOI18N

        startAtTitelLabel.setFont(resourceMap.getFont("startAtTitelLabel.font")); // NOI18N
        startAtTitelLabel.setText(resourceMap.getString("startAtTitelLabel.text")); // NOI18N
        startAtTitelLabel.setName("startAtTitelLabel"); // NOI18N

        startAtDateTextLabel.setText(resourceMap.getString("startAtDateTextLabel.text")); // NOI18N
        startAtDateTextLabel.setName("startAtDateTextLabel"); // NOI18N

        startAtDatePicker.setToolTipText(resourceMap.getString("startAtDatePicker.toolTipText")); // NOI18N
        startAtDatePicker.setName("startAtDatePicker"); // NOI18N

        pop3SecuredCheckBox.setText(resourceMap.getString("pop3SecuredCheckBox.text")); // NOI18N
        pop3SecuredCheckBox.setName("pop3SecuredCheckBox"); // NOI18N

        GroupLayout advancedPanelLayout = new GroupLayout(advancedPanel);
        advancedPanel.setLayout(advancedPanelLayout);
        advancedPanelLayout.setHorizontalGroup(
            advancedPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(advancedPanelLayout.createSequentialGroup()
                .addGroup(advancedPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(advancedPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(advancedPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(pop3Label)
                            .addGroup(advancedPanelLayout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addGroup(advancedPanelLayout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(serverLabel)
                                    .addGroup(advancedPanelLayout.createSequentialGroup()
                                        .addComponent(pop3EnabledCheckBox)
                                        .addGap(18, 18, 18)
                                        .addComponent(pop3SecuredCheckBox))
                                    .addComponent(loginLabel)
                                    .addComponent(passwordLabel)
                                    .addComponent(pop3KeepEmailsCheckBox)))))
                    .addGroup(advancedPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(advancedPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(advancedPanelLayout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(precision25RadioButton)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(precision100RadioButton))
                            .addComponent(precisionLabel)))
                    .addGroup(advancedPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(advancedPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(advancedPanelLayout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(startAtDateTextLabel)
                                .addGap(18, 18, 18)
                                .addComponent(startAtDatePicker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addComponent(startAtTitelLabel)))
                    .addGroup(advancedPanelLayout.createSequentialGroup()
                        .addGap(79, 79, 79)
                        .addGroup(advancedPanelLayout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(pop3PasswordField, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 156, Short.MAX_VALUE)
                            .addComponent(pop3LoginTextField, GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                            .addComponent(pop3ServerTextField, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 156, Short.MAX_VALUE))))
                .addContainerGap())
        );
        advancedPanelLayout.setVerticalGroup(
            advancedPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(advancedPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pop3Label)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(advancedPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(pop3EnabledCheckBox)
                    .addComponent(pop3SecuredCheckBox))
                .addGap(7, 7, 7)
                .addGroup(advancedPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(pop3ServerTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(serverLabel))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(advancedPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(pop3LoginTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(loginLabel))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(advancedPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(pop3PasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwordLabel))
                .addGap(18, 18, 18)
                .addComponent(pop3KeepEmailsCheckBox)
                .addGap(18, 18, 18)
                .addComponent(precisionLabel)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(advancedPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(precision25RadioButton)
                    .addComponent(precision100RadioButton))
                .addGap(18, 18, 18)
                .addComponent(startAtTitelLabel)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(advancedPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(startAtDateTextLabel)
                    .addComponent(startAtDatePicker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        tabbedPane.addTab(resourceMap.getString("advancedPanel.TabConstraints.tabTitle"), resourceMap.getIcon("advancedPanel.TabConstraints.tabIcon"), advancedPanel); // NOI18N

        cancelButton.setAction(actionMap.get("cancelClicked")); // NOI18N
        cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N

        okButton.setAction(actionMap.get("okClicked")); // NOI18N
        okButton.setText(resourceMap.getString("okButton.text")); // NOI18N
        okButton.setName("okButton"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(86, Short.MAX_VALUE)
                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(cancelButton)
                .addContainerGap())
            .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE,
                    Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        // pack sizes the non-resizable dialog to the preferred sizes of the layout, so the fixed
        // widget sizes above determine the window size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Loads the template chosen in the combo box into the preview. The selected item is cast to
     * File before loading.
     */
    @Action
    public void imageSelected() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        File file = (File) imageSelectComboBox.getSelectedItem();
        logger.debug("Selected image {}", file);

        setPreviewImage(file);

    }

    /**
     * Lets the user pick any image file. The chooser starts in the folder remembered under the
     * imagesLastDir preference of this package's user node, or in the working directory "." when
     * nothing is remembered yet.
     */
    @Action
    public void customImageButtonClicked() {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());

        logger.debug("Clicked custom image button.");

        JFileChooser fileChooser = new JFileChooser(prefs.get("imagesLastDir", "."));
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        logger.debug("Opening last image directory: {}", prefs.get("imagesLastDir", "."));

        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {

            File selectedFile = fileChooser.getSelectedFile();
            logger.debug("Selected file: {}", selectedFile.getAbsoluteFile());
            // The chosen file's folder is remembered before loading, so the next chooser opens
            // there even if the file turns out not to be a readable image.
            prefs.put("imagesLastDir", fileChooser.getSelectedFile().getParent());

            setPreviewImage(selectedFile);

        }

    }

    /**
     * Stretches an image to exactly 160 x 120 with bilinear interpolation, without keeping the
     * aspect ratio. A 640 x 480 image shrinks evenly by a factor of 4, while 800 x 400 is squeezed
     * unevenly. The copy is TYPE_INT_RGB, so transparency is dropped. A null image, one already
     * 160 x 120, or one with a zero side is returned unchanged.
     */
    private BufferedImage scalePreviewImage(BufferedImage img) {

        Logger logger = LoggerFactory.getLogger(this.getClass());

        if (img != null
                && (img.getWidth() != IMAGE_WIDTH || img.getHeight() != IMAGE_HEIGHT)
                && img.getWidth() > 0
                && img.getHeight() > 0) {

            logger.debug("Preview image size ({} x {}).", img.getWidth(), img.getHeight());
            logger.debug("Scaling image to {} x {}...", IMAGE_WIDTH, IMAGE_HEIGHT);

            BufferedImage resized = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = resized.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, IMAGE_WIDTH, IMAGE_HEIGHT, 0, 0, img.getWidth(), img.getHeight(), null);
            g.dispose();
            img = resized;
        }

        return img;

    }

    /**
     * Shows an image in the preview and remembers it for okClicked, scaling anything that is not
     * already 160 x 120. A null image changes nothing, so the previous preview and stored image
     * remain.
     */
    public void setPreviewImage(BufferedImage img) {

        Logger logger = LoggerFactory.getLogger(this.getClass());
        logger.debug("Settings preview image: {}", img);

        if (img != null) {

            if (img.getWidth(null) != IMAGE_WIDTH || img.getHeight(null) != IMAGE_HEIGHT) {

                logger.debug("Preview image needs to resize ({} x {}).", img.getWidth(), img.getHeight());
                img = scalePreviewImage(img);

            } else {
                logger.debug("Preview image dont need resize ({} x {}).", img.getWidth(), img.getHeight());
            }

            imagePreviewLabel.setIcon(new ImageIcon(img));
            image = img;

        }

    }

    /**
     * Reads the file with ImageIO. A file that no registered reader can decode yields null, so the
     * preview stays unchanged; an I/O failure is logged.
     */
    public void setPreviewImage(File file) {
        Logger logger = LoggerFactory.getLogger(this.getClass());

        try {
            BufferedImage img = ImageIO.read(file);
            setPreviewImage(img);
        } catch (IOException e) {
            logger.error("Could not load image from {}", file);
        }

    }

    /**
     * Used for the SECONDARY status. After its own confirmation prompt it runs the same
     * DisableGuestAccessTask as disableGuestAccess, with the current ID and PIN texts.
     */
    private void revokeGuestAccess() {
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());
        Logger logger = LoggerFactory.getLogger(this.getClass());

        int response = JOptionPane.showConfirmDialog(
                this,
                resourceMap.getString("guest.access.revoke.confirm.text"),
                resourceMap.getString("guest.access.revoke.confirm.title"),
                JOptionPane.YES_NO_OPTION);

        if (response == JOptionPane.YES_OPTION) {
            logger.debug("User wants to revoke guest code from another computer.");

            if (guestAccess != null) {
                String id = pensoIdTextField.getText();
                String pin = new String(pensoPinPasswordField.getPassword());
                Task t = new DisableGuestAccessTask(PensoApp.getInstance(), id, pin);
                TaskService ts = PensoApp.getInstance().getContext().getTaskService();
                ts.execute(t);
            }
        }
    }

    /**
     * The guest button's meaning follows the current status: UNKNOWN checks, OPEN enables, PRIMARY
     * disables and SECONDARY revokes. Both credentials must validate first; otherwise an error box
     * is shown and no task starts.
     */
    @Action
    public void guestAccessButtonClicked() {
        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());
        Logger logger = LoggerFactory.getLogger(this.getClass());

        logger.debug("guest access button clicked.");

        if (guestAccess != null) {

            if (!validateId() || !validatePin()) {
                showGuestAccessErrorDialog(resourceMap.getString("guest.access.no.id.or.pin.error.text"));
                return;
            }

            // A status outside these four cases matches no branch, so the click does nothing.
            switch (guestAccess.getStatus()) {

                case UNKNOWN:
                    checkGuestAccess();
                    break;
                case OPEN:
                    enableGuestAccess();
                    break;
                case PRIMARY:
                    disableGuestAccess();
                    break;
                case SECONDARY:
                    revokeGuestAccess();
                    break;

            }
        }
    }

    /**
     * Clicking the status label copies the guest code to the system clipboard whenever a code is
     * known, whatever the status, and reports the copy in the main view's status bar.
     */
    @Override
    public void mouseClicked(MouseEvent e) {

        ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());

        if (e.getSource() == guestAccessStatusLabel) {

            if (guestAccess != null && guestAccess.getCode() != null) {

                StringSelection ss = new StringSelection(guestAccess.getCode());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);

                PensoView view = PensoApp.getApplication().getView();
                view.setStatusMessage(resourceMap.getString("guestcode.copy.action.status.text"));

            }
        }
    }

    /**
     * The remaining MouseListener methods have no behaviour; only clicks matter for the status
     * label.
     */
    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel advancedPanel;
    private JButton cancelButton;
    private JButton customImageButton;
    private JLabel dateLimitationsLabel;
    private JLabel descriptionLabel;
    private JTextField descriptionTextField;
    /**
     * Start and end of the guest date window. okClicked swaps them when they are reversed and then
     * stores both on the location.
     */
    private JXDatePicker fromDatePicker;
    private JLabel fromLabel;
    private JPanel generalPanel;
    /**
     * Its text and enabled state are driven by the guestStatus methods and by the guest task
     * constructors and callbacks.
     */
    private JButton guestAccessButton;
    private JLabel guestAccessStatusLabel;
    private JPanel guestPanel;
    private JLabel imageLabel;
    private JLabel imagePreviewLabel;
    private JComboBox imageSelectComboBox;
    private JLabel jLabel1;
    private JLabel locationLabel;
    private JTextField locationTextField;
    private JLabel loginLabel;
    private JButton okButton;
    private JLabel passwordLabel;
    private JLabel pensoIdLabel;
    private JTextField pensoIdTextField;
    private JPasswordField pensoPinPasswordField;
    private JCheckBox pop3EnabledCheckBox;
    private JCheckBox pop3KeepEmailsCheckBox;
    private JLabel pop3Label;
    private JTextField pop3LoginTextField;
    private JPasswordField pop3PasswordField;
    private JCheckBox pop3SecuredCheckBox;
    private JTextField pop3ServerTextField;
    private JRadioButton precision100RadioButton;
    private JRadioButton precision25RadioButton;
    private ButtonGroup precisionButtonGroup;
    private JLabel precisionLabel;
    private JLabel serverLabel;
    /**
     * Holds the date stored on the location as startOn, loaded by setPensoLocation and saved by
     * okClicked.
     */
    private JXDatePicker startAtDatePicker;
    private JLabel startAtDateTextLabel;
    private JLabel startAtTitelLabel;
    private JTabbedPane tabbedPane;
    private JLabel templatesLabel;
    private JXDatePicker tillDatePicker;
    private JLabel tillLabel;
    // End of variables declaration//GEN-END:variables
}
