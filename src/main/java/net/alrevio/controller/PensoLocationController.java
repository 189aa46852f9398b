/*
 * Holds the program's list of locations and mirrors it into the home tab. Locations come from the
 * cache directory at start-up, from single XML files, from owner and guest dialogs, and from
 * copied clipboard text. Clipboard text is parsed into day summaries, and each summary is matched
 * to a location by scaleId, synced and persisted. View changes are queued with
 * SwingUtilities.invokeLater, while the list itself is changed in the calling thread. The selected
 * and previous location drive the remove and edit buttons and decide what edit, remove and sync
 * act on.
 */
package net.alrevio.controller;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.alrevio.PensoApp;
import net.alrevio.io.PensoCache;
import net.alrevio.io.PensoXMLDao;
import net.alrevio.model.PensoCompareHistoryItem;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.protocol.PensoProtocol;
import net.alrevio.protocol.PensoSMSProtocol;
import net.alrevio.view.PensoArchiveLocationDialog;
import net.alrevio.view.PensoGuestLocationDialog;
import net.alrevio.view.PensoHomeTab;
import net.alrevio.view.PensoLocationSettingsDialog;
import net.alrevio.view.PensoTab;
import net.alrevio.view.PensoView;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoLocationController implements FlavorListener {
	/**
	 * Built in initComponents before anything else uses it; every view change of a location goes
	 * through it.
	 */
	private PensoHomeTab homeTab;
	
	/**
	 * Only addPensoLocation sorts after adding; the other add paths append, so order is not
	 * guaranteed. getPensoLocations() returns this list itself.
	 */
	private List<PensoLocation> pensoLocationList = new ArrayList<PensoLocation>();

	private PensoLocation selectedPensoLocation = null;
	/**
	 * Holds whatever was selected before the last setSelectedPensoLocation call, including null.
	 */
	private PensoLocation previousPensoLocation = null;
	
	public PensoLocationController() {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		// Must run first: homeTab is null until here, and the locale listener and the queued
		// Runnable both use it.
		initComponents();
		PensoApp.getApplication().addLocaleChangeListener(homeTab);
		// Text copied while the program runs is offered for import.
		Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(this);
		
		// The tab is added and the location loading started later on the event dispatch thread,
		// after the constructor has returned.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				PensoApp.getApplication().getView().addTab(homeTab);
				
				// The home tab builds the load task and the application's TaskService runs it, so
				// loading does not block the constructor.
				Task t = homeTab.loadLocationsClicked();
				TaskService ts = PensoApp.getInstance().getContext().getTaskService();
				ts.execute(t);
			}
		});
	}

	public void run() {
		
	}
	
	private void initComponents() {
		homeTab = new PensoHomeTab();
	}
	
	@Override
	public void flavorsChanged(FlavorEvent e) {
        Logger logger = LoggerFactory.getLogger(getClass());
        
        // add some delay to ensure the clipboard is filled 
        try {
        	Thread.sleep(20);
        } catch(Exception e1) { }
        
        try {
            Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable transferData = systemClipboard.getContents(null);
            logger.debug("System clipboard event triggered.");
            // An empty clipboard gives null contents, and nothing is done.
            if (transferData == null) return;
            
            // Only the first flavor that yields a String is parsed, then the method returns. A
            // flavor that fails is logged and the next one is tried. Text with frames is imported
            // if the user agrees.
            for (DataFlavor dataFlavor : transferData.getTransferDataFlavors()) {
                try {
                    Object content = transferData.getTransferData(dataFlavor);
                    if (content instanceof String) {
                    	logger.debug("Detected String in system clipboard: {}", content);
                    	PensoProtocol pp = new PensoSMSProtocol();
                    	List<PensoRecordsSummary> clipboardPrsList = pp.parse((String)content);
                    	// The import dialog appears only when the text parses into at least one
                    	// summary; importPensoData then parses the same text again.
                    	if (!clipboardPrsList.isEmpty() && homeTab.showPensoDataImportDialog() == JOptionPane.OK_OPTION) {
                    		importPensoData((String)content);
                    	}
                    	return;
                    	
                    } else {
                    	continue;
                    }
                
                } catch(UnsupportedFlavorException exception) {
                	logger.error("System clipboard exception: {}", exception);
                
                } catch(Exception exception) { 
                	logger.error("System clipboard exception: {}", exception);
                }
        }
        
        } catch(IllegalStateException ise) {
        	logger.error("System clipboard exception: {}", ise);
        }
    }
	
	/**
	 * For each parsed summary, the first listed non-archive location with an equal scaleId
	 * receives it; otherwise the user may create one. Declined scaleIds go into ignoreList, so the
	 * question comes once per scaleId in one call: for summaries A, A, B with A declined, the
	 * second A is skipped silently and B is asked.
	 */
	public void importPensoData(String input) {
		Logger logger = LoggerFactory.getLogger(getClass());
		PensoView pensoView = PensoApp.getApplication().getView();
		ResourceMap homeTabResourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoHomeTab.class);
		// Lives only for this call; a later import asks again for every unknown scaleId.
		List<String> ignoreList = new ArrayList<String>();
		PensoProtocol pp = new PensoSMSProtocol();
    	List<PensoRecordsSummary> prsList = pp.parse(input);
		for (PensoRecordsSummary prs : prsList) {
			PensoLocation foundPensoLocation = null;
			
			// select the PensoLocation this PensoData scale_id has (if known)
			logger.debug("searching in {} PensoLocations for scaleId.", pensoLocationList.size());
			for (PensoLocation pl : pensoLocationList) {
				logger.info("comparing existing scaleId {} with {}", pl.getScaleId(), prs.getScaleId());
				
				// The scaleId match here is case-sensitive. getPensoLocations(String) ignores
				// case. Guest locations have no scaleId.
				if (!prs.getScaleId().equals(pl.getScaleId())) continue;
				
				// The loop goes on past an archived match, so a second, non-archived location with
				// the same scaleId can still take the data.
				if (pl.isArchive()) {
					logger.debug("found PensoLocation is set as archive, not importing this data!");
					continue;
				
				} else {
					logger.debug("found PensoLocation with scaleId {}: {}", prs.getScaleId(), pl.getName());
					foundPensoLocation = pl;
					break;
				}
			}
			
			if (foundPensoLocation != null) {
				logger.debug("Found existing PensoLocation: {}", foundPensoLocation.getName());
			} else {
				// if no PensoLocation could be found (unknown scaleId) present dialog to create one
				logger.debug("Data with unknown PensoLocation! scale_id={}", prs.getScaleId());
				if (!ignoreList.contains(prs.getScaleId())) {
					
					// Asked only for scaleIds the user has not already declined in this call.
					int result = homeTab.showPensoDataImportCreatePensoLocationDialog();
					if (result == JOptionPane.OK_OPTION) {
						PensoLocation npl = new PensoLocation();
						npl.setScaleId(prs.getScaleId());
						
						// The new location is saved and listed below with this summary, so a
						// later summary with the same scaleId joins it.
						if (showPensoOwnerLocationDialog(npl)) {
							foundPensoLocation = npl;
						} else {
							// Cancelling the settings dialog does not add the scaleId to
							// ignoreList, so the next summary with that scaleId asks again.
							foundPensoLocation = null;
						}
					} else {
						ignoreList.add(prs.getScaleId());
					}
				}
			} 
			
			if ((prs != null) && (foundPensoLocation != null)) {
				logger.debug("persisting PensoRecordsSummary with PensoLocation id: {}", foundPensoLocation.getId());
				try {
					// A day the location already has is left as it is.
					logger.debug("persisting {} PensoRecords.", prs.getPensoRecords().size());
					// Only a sync that reports new data clears the dirty flag, writes the location
					// to the cache and posts the new-data message; when it reports false, nothing
					// here changes.
					if (new PensoSyncController().sync(foundPensoLocation, prs)) {
						foundPensoLocation.setDirty(false);
						new PensoCache().persist(foundPensoLocation);
						// A location just created from the dialog is not yet listed;
						// addPensoLocation adds it sorted and shows its tile.
						if (!pensoLocationList.contains(foundPensoLocation)) {
							addPensoLocation(foundPensoLocation);
						}
						// The tile and the open summary tab observe the location.
						foundPensoLocation.setMessageType(PensoLocation.MessageType.NEWDATA);
						foundPensoLocation.setMessage(homeTabResourceMap.getString("sync.new.row.text"));
					}
				} catch(Exception e) {
					logger.error("Error persisting PensoRecordsSummary: {}", e);
					pensoView.showPersistenceExceptionDialog(e);
				}
			} else {
				logger.debug("not persisting, PensoRecordsSummary or PensoLocation is null!");
			}
		}
	}
	
	/**
	 * Appends even when the location is already listed, since contains is only logged, then sorts
	 * by the natural order of PensoLocation and queues a tile without focus.
	 */
	public synchronized void addPensoLocation(PensoLocation pl) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		logger.debug("Checking if PensoLocaion is in list: {}", pensoLocationList.contains(pl));
		if (pl != null) {
			logger.debug("adding PensoLocation {} to list.", pl.getName());
			pensoLocationList.add(pl);
			Collections.sort(pensoLocationList);
			
			addPensoLocationToView(pl, false);
		
		} else {
			logger.error("Error: Not adding PensoLocation to list!");
		}
	}
	
	/**
	 * Safe to call off the event thread, since the tile is added later on it; focus is passed on
	 * to the home tab.
	 */
	public void addPensoLocationToView(final PensoLocation pl, final boolean focus) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Logger logger = LoggerFactory.getLogger(getClass());
				if (pl != null) {
					logger.debug("asking HomeTab to add PensoLocation: {}", pl.getName());
					homeTab.addPensoLocation(pl, focus);
				
				} else {
					logger.error("Error: Not adding null PensoLocation to HomeTab!");
				}
			
			}
		});
	}
	
	/**
	 * Removes the tile, the summary tab and, by repeating the lookup, every open records tab of
	 * the location.
	 */
	public void removePensoLocationFromView(final PensoLocation pl) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				PensoView pensoView = PensoApp.getApplication().getView();
				
				homeTab.removePensoLocation(pl);
				// Tab keys are built from the id, e.g. id 7 gives "PRS_7" and "PR_7"; a location may
				// have several records tabs open.
				pensoView.removeTab(pensoView.findTab("PRS_" + pl.getId()));
				for (PensoTab tab; (tab = pensoView.findTab("PR_" + pl.getId())) != null;) {
					pensoView.removeTab(tab);
				}
			}
		});
	}
	
	/**
	 * Accepts names ending in "xml" or "xml.gz", e.g. "site.xml.gz"; "site.txt" or a null file is
	 * only logged. Loaded locations are marked manual, so removal skips the cache and the active
	 * scaleId lookup leaves them out.
	 */
	public synchronized final void loadPensoLocation(File file) {
		if ((file != null) && (file.getName().endsWith("xml") || file.getName().endsWith("xml.gz"))) {
			PensoXMLDao dao = new PensoXMLDao();
			PensoLocation tmpPl = dao.parse(file);
			if (tmpPl != null) {
				tmpPl.setManuallyLoaded(true);
				// Appended without sorting; a parse result of null adds nothing and logs nothing.
				pensoLocationList.add(tmpPl);
			
				addPensoLocationToView(tmpPl, true);
			}
		} else {
			LoggerFactory.getLogger(getClass()).error("not a location file: {}", file);
		}
	}
	
	/**
	 * Reads every file the cache finds and appends each location that loads; files that give null
	 * are logged and skipped.
	 */
	public synchronized final void loadPensoLocations() {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		PensoCache cache = new PensoCache();
		ArrayList<File> fileList = cache.find();
		for (File f : fileList) {
			PensoLocation pl = cache.load(f);
			if (pl != null) {
				logger.debug("Successfully loaded PensoLocation: [{}] {}", pl.getId(), pl.getName());
				pensoLocationList.add(pl);
				
				addPensoLocationToView(pl, false);
				
			} else {
				logger.error("Loading PensoLocation from file {} returned null!", f.getAbsolutePath());
			}
		}
		
		logger.debug("Number of PensoLocations loaded: {}", pensoLocationList.size());
	}
	
	/**
	 * Writes to the cache first; if that throws, the list, view and selection stay unchanged and
	 * an error dialog is shown.
	 */
	public synchronized void savePensoLocation(PensoLocation pl) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		PensoView pensoView = PensoApp.getApplication().getView(); 
		
		try {
			logger.debug("persisting PensoLocation: {}", pl);
			PensoCache cache = new PensoCache();
		    cache.persist(pl); 
		    
		    logger.debug("persisted PensoLocation successfully: [{}] {}", pl.getId(), pl);

		    // Edited locations are already listed, so only new ones get a tile, with focus.
		    if (!pensoLocationList.contains(pl)) {
				pensoLocationList.add(pl);
				
				logger.debug("Adding new PensoLocation to view");
				addPensoLocationToView(pl, true);
			}
			
			// The saved location becomes the selection, which enables the edit and remove buttons,
			// before the home tab's sync task is run.
			setSelectedPensoLocation(pl);
			
			logger.debug("calling homeTab to sync PensoLocation");
			Task t = homeTab.syncSelectedPensoLocation();
			if (t != null) t.execute();
			
		} catch(Exception e) {
			logger.error("could not persist PensoLocation: {}", e);
			pensoView.showPersistenceExceptionDialog(e);
		}
	}
	
	/**
	 * guest picks the guest dialog or the owner dialog; the location is saved only when that
	 * dialog ends with OK.
	 */
	@Action
	public void newPensoLocation(Boolean guest) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		if (guest) {
			logger.debug("new guest account clicked!");
			PensoLocation pl = new PensoLocation();
			pl.setGuest(true);
			
			if (showGuestLocationDialog(pl)) {
				logger.debug("guest access dialog was successful");
				savePensoLocation(pl);
				
			}
		} else {
			PensoLocation pl = new PensoLocation();
			pl.setGuest(false);
			
			if (showPensoOwnerLocationDialog(pl)) {
				logger.debug("scale owner dialog successful");
				savePensoLocation(pl);
			}
		}
	}
	
	// TODO: add exception handling
	public Boolean showGuestLocationDialog(PensoLocation pl) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		PensoView pensoView = PensoApp.getApplication().getView(); 
		if (pl == null) {
			pl = new PensoLocation();
			logger.debug("newPensoLocation: PensoLocation is null, creating new one.");
		}
		PensoGuestLocationDialog guestDialog = new PensoGuestLocationDialog(PensoApp.getApplication().getMainFrame(), true);
		guestDialog.setLocationRelativeTo(PensoApp.getApplication().getMainFrame());
		guestDialog.setPensoLocation(pl);
		guestDialog.setVisible(true);
		
		if (guestDialog.getResult() == PensoGuestLocationDialog.Result.OK) {
			logger.debug("guest location dialog result: OK");
			String guestCode = guestDialog.getGuestCode();
			logger.debug("guestcode: {}", guestCode);
			
			pl.setGuest(true);
			pl.setGuestPin(guestCode);
			
			return true;
		}
		logger.debug("guest location dialog canceled");
		
		return false;
	}
	
	// TODO: add exception handling
	@Action
	public Boolean showPensoOwnerLocationDialog(PensoLocation pl) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		PensoView pensoView = PensoApp.getApplication().getView(); 
		if (pl == null) {
			pl = new PensoLocation();
			logger.debug("newPensoLocation: PensoLocation is null, creating new one.");
		}
		
		if (pl.isArchive()) {
			PensoArchiveLocationDialog dialog = new PensoArchiveLocationDialog(pensoView.getFrame(), true);
			dialog.setLocationRelativeTo(pensoView.getFrame());
			dialog.setPensoLocation(pl);
			dialog.setVisible(true);
			if (dialog.getResult() == PensoArchiveLocationDialog.Result.OK) {
				logger.debug("Dialog result OK for archived location: {}", pl.getName());
				return true;
			} else {
				return false;
			}
		} else {
			PensoLocationSettingsDialog dialog = new PensoLocationSettingsDialog(pensoView.getFrame(), true);
			dialog.setLocationRelativeTo(pensoView.getFrame());
			dialog.setPensoLocation(pl);
			dialog.setVisible(true);
			if (dialog.getResult() == PensoLocationSettingsDialog.Result.OK) {
				logger.debug("Dialog result OK for location: {}", pl.getName());
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * previous always takes the old selection, even when the same location is selected again; both
	 * buttons are enabled exactly when the new selection is non-null.
	 */
	public void setSelectedPensoLocation(PensoLocation pensoLocation) {
		Logger logger = LoggerFactory.getLogger(getClass());
		previousPensoLocation = selectedPensoLocation;
		selectedPensoLocation = pensoLocation;
		
		if (selectedPensoLocation != null) {
			homeTab.setRemoveLocationButtonEnabled(true);
			homeTab.setEditLocationButtonEnabled(true);
		} else {
			homeTab.setRemoveLocationButtonEnabled(false);
			homeTab.setEditLocationButtonEnabled(false);
		}
		
		logger.debug("selected PensoLocation: {} ", pensoLocation);
	}

	/**
	 * Manually loaded locations are dropped from view and list without asking and without touching
	 * the cache. Others need confirmation and are removed from the cache first; if that throws,
	 * they stay listed and selected.
	 */
	public void removeSelectedPensoLocation() {
		Logger logger = LoggerFactory.getLogger(getClass());
		PensoView pensoView = PensoApp.getApplication().getView();
		
		if (selectedPensoLocation != null) {
			PensoLocation pl = selectedPensoLocation;
			logger.debug("requesting removal of PensoLocation: {}", pl);
			// check if PensoLocation is empty or has data
			List<PensoRecordsSummary> prs = pl.getPensoRecordsSummaryList();
			Boolean hasData = null;
			if ((prs != null) && (prs.size() > 0)) {
				logger.debug("PensoLocation {} has data", pl);
				hasData = true;
			} else {
				logger.debug("PensoLocation {} has NO data", pl);
				hasData = false;
			}

			if (pl.isManuallyLoaded()) {
				removePensoLocationFromView(pl);
				pensoLocationList.remove(pl);
				setSelectedPensoLocation(null);
			} else {
				int response = homeTab.showRemovePensoLocationDialog(pl);
				
				if (response == JOptionPane.OK_OPTION) {
					logger.debug("user decided to remove PensoLocation: {}", pl);
					try {
						PensoCache cache = new PensoCache();
						cache.remove(pl);
						removePensoLocationFromView(pl);
						logger.debug("removing object from local list in PensoLocationController");
						pensoLocationList.remove(pl);
						logger.debug("Destroying object.");
						setSelectedPensoLocation(null);
						
					} catch(Exception e) {
						logger.error("Exception on removing PensoLocation {}: {}", pl, e);
					}
				} else {
					logger.debug("user canceled dialog to remove PensoLocation: {}", pl);
				}
			}
		}
	}
	
	public PensoLocation getSelectedPensoLocation() {
		return selectedPensoLocation;
	}
	
	public PensoLocation getPreviousPensoLocation() {
		return previousPensoLocation;
	}
	
	/**
	 * Matches by File.equals and returns the first hit; locations without a file never match, and
	 * no match gives null.
	 */
	public PensoLocation getPensoLocation(File f) {
		for (PensoLocation pl : pensoLocationList) {
			if ((pl != null) && (pl.getFile() != null) && (pl.getFile().equals(f))) {
				return pl;
			}
		}
		return null;
	}
	
	/**
	 * Files with no listed location are skipped, so the result can be shorter than the item's file
	 * list.
	 */
	public List<PensoLocation> getPensoLocations(PensoCompareHistoryItem item) {
		List<PensoLocation> list = new ArrayList<PensoLocation>();

		for (File f : item.getPensoLocationFiles()) {
			PensoLocation pl = getPensoLocation(f);
			if (pl != null) {
				list.add(pl);
			}
		}
		
		return list;
	}
	
	public List<PensoLocation> getPensoLocations() {
		return pensoLocationList;
	}
	
	/**
	 * Case-insensitive, unlike the match in importPensoData; a null scaleId matches nothing and
	 * gives an empty list.
	 */
	public List<PensoLocation> getPensoLocations(String scaleId) {
		List<PensoLocation> plList = new ArrayList<PensoLocation>();
		
		if (pensoLocationList != null) {
			for (PensoLocation pl : pensoLocationList) {
				if ((pl.getScaleId() != null) && (pl.getScaleId().equalsIgnoreCase(scaleId))) {
					plList.add(pl);
				}
			}
		}
		
		return plList;
	}
	
	/**
	 * Like getPensoLocations(String), but leaves out guest, archived and manually loaded
	 * locations.
	 */
	public List<PensoLocation> getPensoLocations(String scaleId, boolean onlyActive) {
		List<PensoLocation> plList = new ArrayList<PensoLocation>();
		
		if (pensoLocationList != null) {
			for (PensoLocation pl : pensoLocationList) {
				if ((pl.getScaleId() != null) && (pl.getScaleId().equalsIgnoreCase(scaleId)) 
						&& !(pl.isGuest() || pl.isArchive() || pl.isManuallyLoaded())) {
					plList.add(pl);
				}
			}
		}
		
		return plList;
	}
	
	/**
	 * Owner edits are marked dirty before saving and guest edits are not; either save then runs
	 * the home tab's sync task.
	 */
	public void editSelectedPensoLocation() {
		Logger logger = LoggerFactory.getLogger(getClass());
		PensoView pensoView = PensoApp.getApplication().getView();
		
		if (selectedPensoLocation != null) {
			PensoLocation editedPensoLocation = selectedPensoLocation;
			if (editedPensoLocation.isGuest()) {
				if (showGuestLocationDialog(editedPensoLocation)) {
					savePensoLocation(editedPensoLocation);
				}
			} else {
				if (showPensoOwnerLocationDialog(editedPensoLocation)) {
					editedPensoLocation.setDirty(true);
					savePensoLocation(editedPensoLocation);
				}
			}
		}
	}
	
	/**
	 * Does nothing when no location is selected; otherwise runs the sync task the home tab
	 * returns, if any.
	 */
	public void syncSelectedPensoLocation() {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		if (selectedPensoLocation != null) {
			PensoLocation pl = selectedPensoLocation;
			logger.debug("manually synchronizing PensoLocation");
			
			Task t = homeTab.syncSelectedPensoLocation();
			if (t != null) t.execute();
		}
	}
}
