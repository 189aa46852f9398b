/*
 * Builds the main frame: a tab pane for the content, a menu bar whose items are bound to @Action
 * methods, and a status bar driven by a TaskMonitor. A task's started, done, message and progress
 * events switch the busy-icon timer, the progress bar and the status text, and a one-shot timer
 * clears each message. Tabs are looked up by id so that single tabs are reused, and tabs that
 * listen for locale changes are registered with the application when added and unregistered when
 * removed. A locale change re-reads every text, and an update notice from the update controller
 * becomes a dialog on the event thread.
 */
package net.alrevio.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

import net.alrevio.PensoApp;
import net.alrevio.controller.PensoUpdateController;
import net.alrevio.model.PensoUpdate;
import net.alrevio.util.LocaleChangeEvent;
import net.alrevio.util.LocaleChangeListener;

import org.jdesktop.application.Action;
import org.jdesktop.application.ApplicationAction;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main window of the application: the tabs of the open content and a status bar with the
 * message, busy icon and progress of the running task.
 */
public class PensoView extends FrameView implements LocaleChangeListener, Observer {

    /**
     * Number of frames of the busy animation.
     */
    private static final int BUSY_ICON_COUNT = 15;

    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final JLabel statusMessageLabel = new JLabel();
    private final JLabel statusAnimationLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar();

    /**
     * The menus are kept as fields so that setTexts can retitle them and walk their items on every
     * locale change.
     */
    private final JMenu fileMenu = new JMenu();
    private final JMenu settingsMenu = new JMenu();
    private final JMenu languageMenu = new JMenu();
    private final JMenu helpMenu = new JMenu();
    /**
     * These are kept as fields so that setTexts can select the item for the current language.
     */
    private final JRadioButtonMenuItem englishMenuItem = new JRadioButtonMenuItem();
    private final JRadioButtonMenuItem germanMenuItem = new JRadioButtonMenuItem();

    /**
     * These frames are loaded in the constructor from StatusBar.busyIcons[0] through [14];
     * getBusyIcons hands out this same array.
     */
    private final Icon[] busyIcons = new Icon[BUSY_ICON_COUNT];
    private Icon idleIcon;
    /**
     * This is the frame shown now; each timer tick advances it and wraps back to 0.
     */
    private int busyIconIndex = 0;
    private final Timer busyIconTimer;
    private final Timer messageTimer;

    public PensoView(SingleFrameApplication app) {
        super(app);

        ResourceMap resourceMap = getResourceMap();

        tabbedPane.setName("tabbedPane"); // NOI18N
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        // The tabs are added after the window is shown, so the window gets its size here.
        mainPanel.setPreferredSize(new Dimension(1024, 700));

        JPanel statusPanel = new JPanel(new BorderLayout(5, 0));
        statusPanel.setName("statusPanel"); // NOI18N
        statusPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        statusMessageLabel.setName("statusMessageLabel"); // NOI18N
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N
        progressBar.setName("progressBar"); // NOI18N
        progressBar.setVisible(false);
        JPanel busyPanel = new JPanel(new BorderLayout(5, 0));
        busyPanel.add(progressBar, BorderLayout.CENTER);
        busyPanel.add(statusAnimationLabel, BorderLayout.EAST);
        statusPanel.add(statusMessageLabel, BorderLayout.CENTER);
        statusPanel.add(busyPanel, BorderLayout.EAST);

        // The FrameView builds the frame around the component, menu bar and status bar handed to
        // it here.
        setComponent(mainPanel);
        setMenuBar(createMenuBar());
        setStatusBar(statusPanel);

        // The message stays for the time in ms of "status.message.timeout", then it is cleared.
        messageTimer = new Timer(resourceMap.getInteger("status.message.timeout"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        // The timer fires once, and each restart in setStatusMessage runs the full timeout again,
        // so every new message gets the whole display time.
        messageTimer.setRepeats(false);

        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(resourceMap.getInteger("StatusBar.busyAnimationRate"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The index advances modulo the array length, so with 15 frames, frame 14 is
                // followed by frame 0.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        // The idle icon shows until the first task starts and again after each task is done.
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);

        // Shows the message and progress of the foreground task of the application's task
        // services, e.g. loading and synchronizing the locations.
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        taskMonitor.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // A start while the animation is already running keeps the current frame
                    // instead of resetting to frame 0. The bar stays indeterminate until a
                    // progress value arrives.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    // On done the view goes back to idle: the timer stops, the idle icon returns,
                    // and the bar is hidden with its value reset to 0 for the next task.
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    // The new value is cast to String, and a null message clears the label.
                    setStatusMessage((String) evt.getNewValue());
                } else if ("progress".equals(propertyName)) {
                    // A progress value makes the bar determinate. With the bar's default range of
                    // 0 to 100, a value of 40 fills 40 percent of it.
                    int value = (Integer) evt.getNewValue();
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });

        // Texts are set last, once the menus exist, because setTexts walks their items.
        setTexts();
    }

    /**
     * Builds the menus; each item is bound to an @Action of this view, quit to the application's.
     */
    private JMenuBar createMenuBar() {
        ActionMap actionMap = getContext().getActionMap(PensoView.class, this);
        Preferences prefs = Preferences.userNodeForPackage(PensoApp.class);

        fileMenu.setName("fileMenu"); // NOI18N
        addMenuItem(fileMenu, new JMenuItem(), actionMap, "interfaceDebug");
        addMenuItem(fileMenu, new JMenuItem(), actionMap, "interfaceInfo");
        fileMenu.addSeparator();
        addMenuItem(fileMenu, new JMenuItem(), actionMap, "quit");

        languageMenu.setName("languageMenu"); // NOI18N
        // The button group makes the two language items exclusive, and setTexts selects the one
        // for the current locale.
        ButtonGroup languageGroup = new ButtonGroup();
        languageGroup.add(englishMenuItem);
        languageGroup.add(germanMenuItem);
        addMenuItem(languageMenu, englishMenuItem, actionMap, "english");
        addMenuItem(languageMenu, germanMenuItem, actionMap, "german");

        settingsMenu.setName("settingsMenu"); // NOI18N
        settingsMenu.add(languageMenu);
        settingsMenu.addSeparator();
        // Both preferences are enabled while they were never stored, as their readers assume.
        addMenuItem(settingsMenu, new JCheckBoxMenuItem(), actionMap, "autoSync")
                .setSelected(prefs.getBoolean("auto.sync", true));
        addMenuItem(settingsMenu, new JCheckBoxMenuItem(), actionMap, "updateCheck")
                .setSelected(prefs.getBoolean("update.check", true));
        settingsMenu.addSeparator();
        addMenuItem(settingsMenu, new JMenuItem(), actionMap, "chartColors");

        helpMenu.setName("helpMenu"); // NOI18N
        addMenuItem(helpMenu, new JMenuItem(), actionMap, "about");

        JMenuBar menuBar = new JMenuBar();
        menuBar.setName("menuBar"); // NOI18N
        menuBar.add(fileMenu);
        menuBar.add(settingsMenu);
        menuBar.add(helpMenu);
        return menuBar;
    }

    /**
     * Binds the action, names the item after it (for example "aboutMenuItem"), adds the item to
     * the menu and returns it so the caller can set its initial state.
     */
    private JMenuItem addMenuItem(JMenu menu, JMenuItem item, ActionMap actionMap, String action) {
        item.setAction(actionMap.get(action));
        item.setName(action + "MenuItem"); // NOI18N
        menu.add(item);
        return item;
    }

    /**
     * Sets the texts of the window from the resources of the current locale.
     */
    private void setTexts() {
        ResourceMap resourceMap = getResourceMap();
        getFrame().setTitle(resourceMap.getString("Application.title"));
        fileMenu.setText(resourceMap.getString("fileMenu.text"));
        settingsMenu.setText(resourceMap.getString("settingsMenu.text"));
        languageMenu.setText(resourceMap.getString("languageMenu.text"));
        helpMenu.setText(resourceMap.getString("helpMenu.text"));
        // The framework reads the action texts only when it builds the actions. The texts here
        // carry no mnemonic, so the framework's one (quit's "E&xit") is dropped.
        for (JMenu menu : new JMenu[] {fileMenu, languageMenu, settingsMenu, helpMenu}) {
            for (int i = 0; i < menu.getItemCount(); i++) {
                // Separators come back as null items and are skipped, and only framework actions
                // get new texts.
                if (menu.getItem(i) != null && menu.getItem(i).getAction() instanceof ApplicationAction) {
                    ApplicationAction action = (ApplicationAction) menu.getItem(i).getAction();
                    // The key is the action name plus ".Action.text"; for example, the about
                    // action reads "about.Action.text".
                    action.putValue(javax.swing.Action.NAME, resourceMap.getString(action.getName() + ".Action.text"));
                    action.putValue(javax.swing.Action.MNEMONIC_KEY, null);
                }
            }
        }
        // Only German is recognised; any other language, or a locale without one, selects English.
        boolean german = "de".equals(PensoApp.getApplication().getLocale().getLanguage());
        germanMenuItem.setSelected(german);
        englishMenuItem.setSelected(!german);
    }

    @Action
    public void english() {
        // This only fires the change through the application; the language items are reselected in
        // setTexts from the application's locale, not here.
        PensoApp.getApplication().fireLocaleChangeEvent(new LocaleChangeEvent(this, Locale.ENGLISH));
    }

    @Action
    public void german() {
        PensoApp.getApplication().fireLocaleChangeEvent(new LocaleChangeEvent(this, Locale.GERMAN));
    }

    /**
     * Whether the home tab synchronizes all locations after loading them at the next start.
     */
    @Action
    public void autoSync(ActionEvent e) {
        // The source is the clicked check box item, which already holds its new state, so that
        // state is what gets stored under "auto.sync".
        Preferences.userNodeForPackage(PensoApp.class).putBoolean("auto.sync", ((AbstractButton) e.getSource()).isSelected());
    }

    /**
     * Whether the PensoUpdateController looks for a newer version at the next start.
     */
    @Action
    public void updateCheck(ActionEvent e) {
        // As with autoSync, the item's state after the click is stored, here under "update.check".
        Preferences.userNodeForPackage(PensoApp.class).putBoolean("update.check", ((AbstractButton) e.getSource()).isSelected());
    }

    /**
     * The chart colours are stored when the dialog is closed with OK; charts read them when they
     * are built.
     */
    @Action
    public void chartColors() {
        // The dialog is modal, and nothing is read back from it here.
        ChartPreferencesDialog dialog = new ChartPreferencesDialog(getFrame(), true);
        dialog.setLocationRelativeTo(getFrame());
        dialog.setVisible(true);
    }

    @Action
    public void interfaceDebug() {
        // This delegates to the home tab found by its id, so the home tab must be open.
        getHomeTab().pensoInterfaceButtonClicked();
    }

    @Action
    public void interfaceInfo() {
        PensoInterfaceInfoDialog dialog = new PensoInterfaceInfoDialog(getFrame(), true);
        // The interface comes from the home tab's interface service, so this dialog also needs the
        // home tab to be open.
        dialog.setPensoInterface(getHomeTab().getPensoInterfaceService().getPensoInterface());
        dialog.setLocationRelativeTo(getFrame());
        dialog.setVisible(true);
    }

    @Action
    public void about() {
        ResourceMap resourceMap = getResourceMap();
        PensoApp app = PensoApp.getApplication();
        // about.text is a format pattern filled, in order, with the title, version, vendor and
        // homepage.
        JOptionPane.showMessageDialog(getFrame(),
                String.format(resourceMap.getString("about.text"), resourceMap.getString("Application.title"),
                        app.getVersion(), app.getVendor(), app.getHomepage()),
                resourceMap.getString("about.title"), JOptionPane.INFORMATION_MESSAGE);
    }

    private PensoHomeTab getHomeTab() {
        // The id comes from the tab.id resource of PensoHomeTab, and the cast takes the tab with
        // that id to be a PensoHomeTab.
        return (PensoHomeTab) findTab(getContext().getResourceMap(PensoHomeTab.class).getString("tab.id"));
    }

    /**
     * Adds the tab and selects it. A single tab that is open already is only selected.
     */
    public void addTab(PensoTab tab) {
        // Boolean.TRUE.equals treats a null single-tab flag as false, so such a tab is added again
        // on every call.
        if (Boolean.TRUE.equals(tab.isSingleTab())) {
            PensoTab openTab = findTab(tab.getId());
            if (openTab != null) {
                selectTab(openTab);
                return;
            }
        }
        tabbedPane.addTab(tab.getTitle(), tab.getIcon(), tab);
        // The tab's header is replaced by the tab's own component, whose index is looked up right
        // after the tab is added.
        tabbedPane.setTabComponentAt(tabbedPane.indexOfComponent(tab), tab.getTabComponent());
        // Listeners registered here are removed in removeTab, so the application does not keep
        // notifying tabs that have been closed.
        if (tab instanceof LocaleChangeListener) {
            PensoApp.getApplication().addLocaleChangeListener((LocaleChangeListener) tab);
        }
        selectTab(tab);
    }

    /**
     * Returns the open tab with the given id, or null.
     */
    public PensoTab findTab(String id) {
        // A null id matches no tab.
        if (id != null) {
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                // Every component of the tab pane is taken as a PensoTab, and the first one with a
                // matching id is returned.
                PensoTab tab = (PensoTab) tabbedPane.getComponentAt(i);
                if (id.equals(tab.getId())) {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * Removes the tab; null is ignored.
     */
    public void removeTab(PensoTab tab) {
        if (tab != null) {
            tabbedPane.remove(tab);
            if (tab instanceof LocaleChangeListener) {
                PensoApp.getApplication().removeLocaleChangeListener((LocaleChangeListener) tab);
            }
        }
    }

    public void selectTab(PensoTab tab) {
        tabbedPane.setSelectedComponent(tab);
    }

    public Icon[] getBusyIcons() {
        return busyIcons;
    }

    /**
     * Shows the message in the status bar for a while. May be called from any thread.
     */
    public void setStatusMessage(final String message) {
        // Off the event thread, the call re-posts itself and returns, so the label and timer are
        // only ever touched on the event thread.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    setStatusMessage(message);
                }
            });
            return;
        }
        // A null message clears the label, and each call restarts the timer, so the message
        // disappears the configured time after the latest call.
        statusMessageLabel.setText(message == null ? "" : message);
        messageTimer.restart();
    }

    /**
     * Tells the user that saving or deleting a location failed.
     */
    public void showPersistenceExceptionDialog(Exception e) {
        ResourceMap resourceMap = getResourceMap();
        // persistence.error.text is a format pattern that takes the exception's message.
        JOptionPane.showMessageDialog(getFrame(),
                String.format(resourceMap.getString("persistence.error.text"), e.getMessage()),
                resourceMap.getString("persistence.error.title"), JOptionPane.ERROR_MESSAGE);
    }

    public void onLocaleChange(LocaleChangeEvent event) {
        // This recomputes every text from the resource map and reselects the language item.
        setTexts();
    }

    /**
     * Receives a newer PensoUpdate from the PensoUpdateController and offers it to the user.
     */
    public void update(final Observable o, final Object arg) {
        // Other notices are ignored. Observable notifies on the notifying thread, so the dialog is
        // built on the event thread.
        if (arg instanceof PensoUpdate) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    showUpdateDialog((PensoUpdateController) o, (PensoUpdate) arg);
                }
            });
        }
    }

    private void showUpdateDialog(PensoUpdateController controller, PensoUpdate update) {
        Logger logger = LoggerFactory.getLogger(getClass());
        PensoUpdateDialog dialog = new PensoUpdateDialog(getFrame(), true);
        dialog.setInstalledVersion(PensoApp.getApplication().getVersion());
        dialog.setAvailableVersion(update.getVersion());
        dialog.setMessage(update.getMessage());
        dialog.setLocationRelativeTo(getFrame());
        dialog.setVisible(true);

        // Update later marks the update as checked on the controller, and update now opens the
        // link in the default browser, where a failure is only logged. Any other response does
        // nothing.
        if (dialog.getResponse() == PensoUpdateDialog.Response.UPDATELATER) {
            controller.setChecked();
        } else if (dialog.getResponse() == PensoUpdateDialog.Response.UPDATENOW) {
            try {
                Desktop.getDesktop().browse(new URI(update.getLink()));
            } catch (Exception e) {
                logger.error("Cannot open update link {}", update.getLink(), e);
            }
        }
    }
}
