/*
 * Drives one synchronization with a PensoInterface and shows its progress. As an Observer of the
 * service, update receives each chunk of device data and parses it into PensoRecordsSummary
 * objects. It matches them by scale id to the locations of the application's
 * PensoLocationController, syncs existing locations or creates new ones, and remembers each
 * changed location. After any response that yields summaries, it asks the service for the next
 * record, so the sync runs as a request-and-reply loop driven by update. close ends the loop on
 * cancel, on a timeout, error or disconnect event, on a no-data or page-access reply, or after
 * NO_NEW_DATA_MAX unchanged results; it stops the sync, detaches the dialog, persists the
 * remembered locations and disposes the window.
 */
package net.alrevio.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.LayoutStyle;
import javax.swing.Timer;

import net.alrevio.PensoApp;
import net.alrevio.controller.PensoLocationController;
import net.alrevio.controller.PensoSyncController;
import net.alrevio.io.PensoCache;
import net.alrevio.io.PensoDaoException;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.protocol.PensoSMSProtocol;
import net.alrevio.service.PensoInterfaceService;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays synchronization status of a PensoInterface.
 *
 */
public class PensoInterfaceSyncDialog extends javax.swing.JDialog implements Observer {

    /**
     * The number of sync results without new data after which update closes the dialog; see
     * noNewDataCounter.
     */
    public final static int NO_NEW_DATA_MAX = 16;
    private PensoInterfaceService pensoInterfaceService;
    /**
     * Counts location syncs, not responses, that found nothing new since the last new data. New
     * data, or a newly created location, resets it to 0.
     */
    private int noNewDataCounter = 0;
    private int busyIconIndex = 0;
    private Icon[] busyIcons;
    private Timer busyIconTimer;
    /**
     * The delay in milliseconds between busy icon frames, used by the Swing Timer.
     */
    private int busyAnimationRate = 30;
    /**
     * Holds the locations changed during this sync, each location once. close persists every
     * location in the list.
     */
    private List<PensoLocation> modifiedPensoLocations = new ArrayList<PensoLocation>();

    /** Creates new PensoInterfaceSyncDialog */
    public PensoInterfaceSyncDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // initComponents must run first, since the timer started by initExtraComponents sets icons
        // on waitLabel.
        initComponents();
        initExtraComponents();
    }

    private void initExtraComponents() {
        ResourceMap resourceMap =
                PensoApp.getInstance().getContext().getResourceMap(getClass());

        // Synchronization waiting Icon settings
        busyIcons = PensoApp.getApplication().getView().getBusyIcons();

        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Steps through the frames and wraps with the modulo: with 15 icons, index 14
                // moves to 0. The icon array must not be empty, since a length of 0 makes the
                // modulo throw ArithmeticException.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                waitLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        // The animation starts at once, and the timer keeps firing until close stops it.
        busyIconTimer.start();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        titleLabel = new javax.swing.JLabel();
        waitLabel = new javax.swing.JLabel();
        cancelButton = new javax.swing.JButton();
        infoLabel = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The wait cursor covers the whole dialog. The dialog is undecorated, so it has no title
        // bar, and the cancel button is its visible control for ending the sync; that button gets
        // the default cursor below.
        setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
        setName("Form"); // NOI18N
        setUndecorated(true);

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(PensoInterfaceSyncDialog.class);
        titleLabel.setBackground(resourceMap.getColor("titleLabel.background")); // NOI18N
        titleLabel.setFont(resourceMap.getFont("titleLabel.font")); // NOI18N
        titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        titleLabel.setIcon(resourceMap.getIcon("titleLabel.icon")); // NOI18N
        titleLabel.setText(resourceMap.getString("titleLabel.text")); // NOI18N
        titleLabel.setInheritsPopupMenu(false);
        titleLabel.setName("titleLabel"); // NOI18N

        waitLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        waitLabel.setText(resourceMap.getString("waitLabel.text")); // NOI18N
        waitLabel.setName("waitLabel"); // NOI18N

        ActionMap actionMap = Application.getInstance(PensoApp.class).getContext().getActionMap(PensoInterfaceSyncDialog.class, this);
        // Binds the button to the @Action method cancelButtonClicked through the application
        // framework's action map. The setText call that follows replaces the text supplied by the
        // action.
        cancelButton.setAction(actionMap.get("cancelButtonClicked")); // NOI18N
        cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
        cancelButton.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        cancelButton.setName("cancelButton"); // NOI18N

        infoLabel.setForeground(resourceMap.getColor("infoLabel.foreground")); // NOI18N
        infoLabel.setText(resourceMap.getString("infoLabel.text")); // NOI18N
        infoLabel.setName("infoLabel"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(waitLabel, GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE)
                    .addComponent(titleLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(infoLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 135, Short.MAX_VALUE)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titleLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(waitLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(infoLabel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    @Action
    public void cancelButtonClicked() {
        // Cancelling goes through close, so the locations changed so far are still persisted.
        close();
    }

    /**
     * Called by PensoInterfaceService when data arrives via the update Observer
     * mechanism.
     *
     * @param o Most probably a PensoInterfaceService.
     * @param arg Most probably a String containing data from the PensoInterface.
     */
    public void update(Observable o, Object arg) {
        Logger logger = LoggerFactory.getLogger(getClass());
        ResourceMap resourceMap =
                PensoApp.getInstance().getContext().getResourceMap(getClass());

        if (o instanceof PensoInterfaceService) {
            // These service events end the sync. They are not Strings, so the data handling below
            // is skipped for them.
            if (arg == PensoInterfaceService.PensoInterfaceEvent.TIMEOUT
                    || arg == PensoInterfaceService.PensoInterfaceEvent.ERROR
                    || arg == PensoInterfaceService.PensoInterfaceEvent.DISCONNECTED) {
                close();
            }

            // Only a String payload carries device data. Any other argument is ignored once the
            // event check above is done.
            if (arg instanceof String) {
                String data = (String) arg;
                logger.debug("Received data from PensoInterface: {}", data);
                boolean foundData = false;

                PensoSMSProtocol p = new PensoSMSProtocol();
                // Extract the PensoRecordsSummary list from the data
                List<PensoRecordsSummary> prsList = p.parse(data);

                // Got a good list of PensoRecordsSummary?
                if (prsList.size() > 0) {

                    // The local PensoLocationController
                    PensoLocationController locationController = PensoApp.getApplication().getPensoLocationController();

                    // Iterate through the PensoRecordsSummary List
                    for (PensoRecordsSummary prs : prsList) {

                        // Scale id of this summary
                        String scaleId = prs.getScaleId();
                        // Each summary's scale id is shown in turn, so after the loop the label
                        // keeps the last one.
                        infoLabel.setText(scaleId);

                        // Look if any PensoLocation with this scale id is on
                        // the local PensoLocationController
                        List<PensoLocation> plList = locationController.getPensoLocations(scaleId, true);

                        // Found PensoLocation/s with this scale id on the local PensoLocationController
                        if (plList != null && plList.size() > 0) {
                            // Each matching location is synced against the same summary, using its
                            // own new PensoSyncController.
                            logger.debug("Found {} PensoLocation(s) with this scale id from Penso-Interface data!", plList.size());
                            foundData = true;

                            // For every PensoLocation with this scale id
                            // on the local PensoLocationController
                            for (PensoLocation pl : plList) {
                                // Sync and see if there are new data
                                PensoSyncController syncController = new PensoSyncController();
                                // Found new data?
                                if (syncController.sync(pl, prs)) {
                                    // New data resets the count, so only an unbroken run of stale
                                    // results closes the dialog. The location is also marked dirty
                                    // and given the new-data type and message.
                                    noNewDataCounter = 0;
                                    pl.setMessageType(PensoLocation.MessageType.NEWDATA);
                                    pl.setMessage(resourceMap.getString("sync.new.data.text"));
                                    pl.setDirty(true);
                                    // The contains check keeps each location in the list only
                                    // once, even when later responses bring more new data for it,
                                    // so close persists it once.
                                    if (!modifiedPensoLocations.contains(pl)) {
                                        logger.debug("Adding PensoLocation {} to List of modified.", pl.getScaleId());
                                        modifiedPensoLocations.add(pl);
                                    }
                                    infoLabel.setIcon(resourceMap.getIcon("infoLabel.new.data.icon"));
                                } else {
                                    // This is counted per location. With two locations sharing a
                                    // scale id and no new data, each response adds 2, so 8 such
                                    // responses reach the limit of 16.
                                    noNewDataCounter++;
                                    infoLabel.setIcon(resourceMap.getIcon("infoLabel.old.data.icon"));
                                }
                            }
                        // No PensoLocation with this scale id found on the
                        // local PensoLocationController
                        } else {
                            // Add the PensoLocation into the local PensoLocationController
                            logger.debug("Found NO PensoLocation with this scale id: {}", scaleId);
                            // An unknown scale id creates a location whose name is that id and
                            // whose only summary is this one. calculateSummary runs before the
                            // summary's date is read for lastSynced. The new location goes into
                            // both the modified list and the controller, and unlike a synced
                            // location it is not marked dirty here.
                            PensoLocation pl = new PensoLocation();
                            pl.setScaleId(scaleId);
                            pl.setName(scaleId);
                            pl.setDescription(resourceMap.getString("PensoLocation.new.description"));
                            prs.calculateSummary();
                            pl.setLastSynced(prs.getDate());
                            pl.getPensoRecordsSummaryList().add(prs);
                            pl.sort();
                            pl.setMessageType(PensoLocation.MessageType.NEWDATA);
                            pl.setMessage(resourceMap.getString("sync.new.data.text"));
                            logger.debug("Adding new PensoLocation {} to List of modified.", pl.getScaleId());
                            modifiedPensoLocations.add(pl);
                            locationController.addPensoLocation(pl);
                            infoLabel.setIcon(resourceMap.getIcon("infoLabel.new.data.icon"));
                            noNewDataCounter = 0;
                            foundData = true;
                        }
                    }
                }

                // Number of no-new-data reached?
                if (noNewDataCounter >= NO_NEW_DATA_MAX) {
                    // This check runs after the whole response is handled, so that response's
                    // changes are already in the modified list when close persists it.
                    logger.debug("Reached MAX number of no new data, closing!");
                    close();
                }

                // Other checks
                if (data != null && data.length() > 0 && data.contains("No Data")) {
                    // This check and the one below test the raw text whether or not any summaries
                    // were parsed from it; a match closes the dialog.
                    logger.debug("Received No Data from PensoInterface");
                    close();
                }

                // Other checks
                if (data != null && data.length() > 0 && data.contains("Error Page Access")) {
                    logger.debug("Received Error Page Access from PensoInterface");
                    close();
                }

                // Request the next record
                if (pensoInterfaceService != null
                        && pensoInterfaceService.isConnected()
                        && pensoInterfaceService.isSyncing() && foundData) {
                    // foundData is true whenever the response yielded at least one summary,
                    // whether matched or newly created. A response with no parsed summaries
                    // therefore sends no further request, yet by itself does not close the dialog.
                    pensoInterfaceService.requestData();
                }
            }
        }
    }

    /**
     * Stop listening, release resources.
     */
    public void close() {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("Closing.");

        // The observer is removed also after a disconnect, so a later sync has only its own dialog.
        if (pensoInterfaceService != null) {
            pensoInterfaceService.stopSync();
            pensoInterfaceService.deleteObserver(this);
        }

        if (modifiedPensoLocations.size() > 0) {
            logger.debug("Persisting {} PensoLocations", modifiedPensoLocations.size());
            PensoCache cache = new PensoCache();
            // Each location is persisted separately: a PensoDaoException is logged and the
            // remaining locations are still tried.
            for (PensoLocation pl : modifiedPensoLocations) {
                try {
                    // The flag is cleared before persist is called, so it stays cleared even if
                    // persist fails.
                    pl.setDirty(false); // do not mark them dirty again...
                    cache.persist(pl);
                } catch (PensoDaoException e) {
                    logger.error("Could not persist PensoLocation from Penso-Interface: {}", e.getMessage());
                }
            }
        }

        // Stops the busy animation that initExtraComponents started.
        busyIconTimer.stop();
        setVisible(false);
        dispose();
    }

    /**
     * @return Returns the PensoInterfaceService.
     */
    public PensoInterfaceService getService() {
        return pensoInterfaceService;
    }

    /**
     * @param service The PensoInterfaceService to set.
     */
    public void setService(PensoInterfaceService service) {
        // While this is null, update cannot request the next record and close cannot stop the
        // sync, because both skip the service.
        this.pensoInterfaceService = service;
    }

    // Variables declaration - do not modify
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel infoLabel;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JLabel waitLabel;
    // End of variables declaration
}
