/*
 * Runs a single-window desktop application on the Swing Application Framework, and also offers
 * command-line modes that exit before any window is shown. initialize reads the saved language
 * from user preferences, sets the default locales, logs environment details and keeps the raw
 * arguments. startup then parses those arguments: -h prints help, -d redirects the data directory
 * in the settings, -s syncs every cached location and -p renders one location's chart to PNG, with
 * -h, -s and -p each exiting the process. Without those options, startup shows the main view,
 * creates the controllers and starts the update check on its own thread. Locale changes go through
 * fireLocaleChangeEvent, which applies and stores the new language and then notifies the
 * registered listeners.
 */
package net.alrevio;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

import net.alrevio.controller.PensoLocationController;
import net.alrevio.controller.PensoRecordController;
import net.alrevio.controller.PensoRecordsSummaryController;
import net.alrevio.controller.PensoSettingsController;
import net.alrevio.controller.PensoSyncController;
import net.alrevio.controller.PensoUpdateController;
import net.alrevio.io.PensoCache;
import net.alrevio.io.PensoXMLDao;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.model.PensoUid;
import net.alrevio.util.LocaleChangeEvent;
import net.alrevio.util.LocaleChangeListener;
import net.alrevio.util.LocaleChangeSource;
import net.alrevio.view.PensoChartTab;
import net.alrevio.view.PensoView;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main class of the application.
 */
public class PensoApp extends SingleFrameApplication implements LocaleChangeSource {

	/**
	 * Kept by initialize so that startup, which the framework calls afterwards, can parse the same
	 * arguments.
	 */
	private String[] args;
	
	private PensoView pensoView;
	
	private File rootPath;
	private File dataPath;

	private PensoLocationController locationController;
	private PensoRecordsSummaryController summaryController;
	private PensoRecordController recordController;
	
	/**
	 * Current UI locale, first read from preferences in initialize and later replaced through
	 * setLocale.
	 */
	private Locale locale;
	
	/**
	 * Set when any location's sync throws; with -s, startup turns it into exit status 1.
	 */
	private boolean syncFailed;
	
	/**
	 * Read and changed only inside the synchronized listener methods, and it holds no duplicates
	 * because addLocaleChangeListener checks for them first.
	 */
	protected ArrayList<LocaleChangeListener> listenerList = new ArrayList<LocaleChangeListener>();
	
	/**
	 * Sets up the locale from the user preferences and logs environment information.
	 */
	@Override
	protected void initialize(String[] args) {

		Logger logger = LoggerFactory.getLogger(getClass());

		// The same preferences node is used by setLocale and getUid, so a language stored by
		// setLocale is read back here on the next launch.
		Preferences userPrefs = Preferences.userNodeForPackage(PensoApp.class);
		
		// When no preference has been stored, the JVM's own user.language is used as the default.
		String userLocale = userPrefs.get("user.language", System.getProperty("user.language"));
		
		if (userLocale != null) {
			// Only a language is given, so for "de" the locale has an empty country.
			locale = new Locale(userLocale);
		} else {
			locale = new Locale(System.getProperty("user.language"), "en", "de");
		}
		
		// Both defaults are set so that Swing components created after this point use the chosen
		// locale.
		Locale.setDefault(locale);
		JComponent.setDefaultLocale(locale);
		
		logger.info("------------------------------------------------------------------------------------------------------------------");
		logger.info("Application initializing - {}", new Date());
		logger.info("OS name: {}", System.getProperty("os.name"));
		logger.info("language: {}", System.getProperty("user.language"));
		logger.info("default locale: {}", Locale.getDefault());
		logger.info("default locale language: {}", Locale.getDefault().getLanguage());
		logger.info("Java version: {}", System.getProperty("java.version"));
		logger.info("Java vendor: {}", System.getProperty("java.vendor"));
		logger.info("Current path: {}", System.getProperty("user.dir"));

		this.args = args;
		logger.info("Number of command line arguments: " + args.length);
	}

	/**
	 * At startup create and show the main frame of the application.
	 */
	@Override
	protected void startup() {
			
		Logger logger = LoggerFactory.getLogger(getClass());
		// Used below for the application name shown in the macOS menu.
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());

		File pwd = new File(".");
		logger.info("Current directory: " + pwd.getAbsolutePath());
		
		PensoSettingsController settings = PensoSettingsController.getInstance();

		// These system properties are set before the view is created further down.
		if (System.getProperty( "os.name" ).startsWith("Mac")) {
			
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", resourceMap.getString("Application.name"));
		}
		
		Options options = new Options();
		
		options.addOption("h", "help", false, "Print this usage information");
		options.addOption("d", "dir", true, "use directory for data");
		options.addOption("f", "file", true, "Import data from file");
		options.addOption("s", "sync-only", false, "Synchronize all data and exit");
		options.addOption("p", "save-png", true, "Saves chart to PNG file");
		
		options.addOption("x", "width", true, "Width of the PNG image");
		options.addOption("y", "height", true, "Height of the PNG image");
		
		// If parsing fails, cmd stays null and every option is ignored, so the GUI starts as if no
		// arguments had been given.
		CommandLineParser parser = new GnuParser();
		CommandLine cmd = null;
		
		try {
			// parse the command line arguments
			cmd = parser.parse(options , args);
		} catch( ParseException exp ) {
			logger.error("CLI parsing exception", exp);
		}
		
		if (cmd != null) {
			
			if (cmd.hasOption('h')) {
				
				HelpFormatter f = new HelpFormatter();
				f.printHelp("Penso", options);
				// Exits before any settings are changed or any window is created.
				System.exit(0);
			}
		
			// A data directory is accepted only if it exists and is a directory. It is stored as
			// data.path with use.home set to false; otherwise the error is logged and the current
			// settings stay.
			if (cmd.hasOption('d')) {
				
				logger.info("directory for data changed");
			    String dir = cmd.getOptionValue('d');
				
				if (dir != null) {
					File customDataPath = new File(dir);
					if (customDataPath.exists() && customDataPath.isDirectory()) {
						settings.setProperty("data.path", customDataPath.getPath());
						settings.setProperty("use.home", "false");
					} else {
						logger.error("custom data path is invalid");
					}
				} else {
					logger.error("paramater for directory required!");
				}
				
			}		
			
			// Checked after -d, so -d DIR -s syncs the locations in DIR: with -s the process
			// exits after syncing, before any window exists.
			if (cmd.hasOption('s')) {
				syncPensoLocations();
				System.exit(syncFailed ? 1 : 0);
			}

			// Like -s, -p exits before any window exists.
			if (cmd.hasOption('p')) {
				// Exit status 0 means the PNG was written and 1 means it was not.
				System.exit(saveChartToPNG(cmd) ? 0 : 1);
			}
			
		} else {
			logger.error("cmd parsing result is null");
		}
		
		pensoView = new PensoView(this);
		show(pensoView);
		pensoView.getFrame().toFront();

		// Registering the view lets fireLocaleChangeEvent reach it.
		addLocaleChangeListener(pensoView);
		
		locationController = new PensoLocationController();
		// The home tab exists now; the file shows in its temporary group.
		if (cmd != null && cmd.hasOption('f')) {
			// Used only in GUI mode here, because -s and -p have already exited.
			locationController.loadPensoLocation(new File(cmd.getOptionValue('f')));
		}
		summaryController = new PensoRecordsSummaryController();
		recordController = new PensoRecordController();
		
		// Start updater in a new Thread. 
		PensoUpdateController updateController = new PensoUpdateController();
		
		updateController.addObserver(pensoView);

		// The update check runs on its own thread and reports to pensoView as an observer, so
		// startup returns without waiting for it.
		Thread updateThread = new Thread(updateController);
		updateThread.start();
	}
	
	/**
	 * Sync all scales.
	 */
	private void syncPensoLocations() {

		Logger logger = LoggerFactory.getLogger(getClass());
		
		// Every cached location is loaded before any sync begins.
		PensoCache pc = new PensoCache();
		
		List<PensoLocation> pensoLocationList = new ArrayList<PensoLocation>();
		for (File f : pc.find()) {
			pensoLocationList.add(pc.load(f));
		}
				
		logger.debug("Number of PensoLocations: {}", pensoLocationList.size());
		
		for (PensoLocation pl : pensoLocationList) {
			
			logger.debug("PensoLocation: [{}] {}", pl.getId(), pl.getName());
			
			// A new sync controller for each location keeps one location's modified state from
			// carrying over to the next.
			PensoSyncController psc = new PensoSyncController();
			try {
				if (psc.sync(pl)) {
					logger.debug("successfully synchronized PensoLocation [{}] {}", pl.getScaleId(), pl.getName());
				}
				// Saved as the home tab does after a sync: when modified or still dirty.
				if (psc.isModified() || pl.isDirty()) {
					// The dirty flag is cleared before persisting, so the stored copy is saved as
					// clean.
					pl.setDirty(false);
					pc.persist(pl);
				}
			} catch (Exception e) {
				logger.error("Error occured on sychronizing PensoLocation {}: ", pl.getName(), e);
				syncFailed = true;
			}			
		}		
	}
	
	/**
	 * Writes the chart that the chart tab draws for the location file given with -f to the PNG
	 * file given with -p, -x by -y pixels or the chart tab's export size. False if that fails.
	 */
	private boolean saveChartToPNG(CommandLine cmd) {

		Logger logger = LoggerFactory.getLogger(getClass());
		// This supplies the default export size when -x or -y is absent.
		ResourceMap chartResourceMap = getContext().getResourceMap(PensoChartTab.class);
		
		if (!cmd.hasOption('f')) {
			logger.error("-p needs the location file given with -f");
			return false;
		}
		try {
			// A non-numeric value makes parseInt throw, which the catch below turns into false.
			// For example, -x 800 alone gives width 800 and the height from export.png.height.
			int width = cmd.hasOption('x') ? Integer.parseInt(cmd.getOptionValue('x')) : chartResourceMap.getInteger("export.png.width");
			int height = cmd.hasOption('y') ? Integer.parseInt(cmd.getOptionValue('y')) : chartResourceMap.getInteger("export.png.height");
			
			// The days the summary tab hands to its chart: enabled and no test data.
			PensoLocation pl = new PensoXMLDao().parse(new File(cmd.getOptionValue('f')));
			List<PensoRecordsSummary> days = new ArrayList<PensoRecordsSummary>();
			for (PensoRecordsSummary prs : pl.getPensoRecordsSummaryList(false)) {
				if (prs.isEnabled()) {
					days.add(prs);
				}
			}
			PensoChartTab chartTab = new PensoChartTab(pl, days);
			chartTab.saveChartToPNG(chartTab.createChart(), cmd.getOptionValue('p'), width, height);
			return true;
			
		} catch (Exception e) {
			// SLF4J logs the trailing exception with its stack trace after filling the two
			// placeholders.
			logger.error("could not save the chart of {} to {}", cmd.getOptionValue('f'), cmd.getOptionValue('p'), e);
			return false;
		}
	}
	
	@Override
	protected void configureWindow(Window root) {
	}
	
	/**
	 * A convenient static getter for the application instance.
	 * @return the instance of PensoApp
	 */
	public static PensoApp getApplication() {
        // Returns the framework's single application instance, typed as PensoApp.
        return Application.getInstance(PensoApp.class);
    }

	public String[] getArgs() {
		return args;
	}
	
	public PensoLocationController getPensoLocationController() {
		return locationController;
	}
	
	public PensoRecordsSummaryController getPensoRecordsSummaryController() {
		return summaryController;
	}
	
	public PensoRecordController getPensoRecordController() {
		return recordController;
	}
	
	public PensoView getView() {
		return pensoView;
	}	

	public static void main(String[] args) {
		launch(PensoApp.class, args);
	}
	
	/**
	 * Getter for application version 
	 */
	public String getVersion() {

		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
		return resourceMap.getString("Application.version");
	}
	
	/**
	 * Getter for application vendor 
	 */	
	public String getVendor() {
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
		return resourceMap.getString("Application.vendor");
	}

	/**
	 * Getter for application homepage
	 */
	public String getHomepage() {
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
		return resourceMap.getString("Application.homepage");
	}

	public Locale getLocale() {
		return locale;
	}
	
	/**
	 * Only the language part is stored, so Locale("de", "CH") is saved as "de" and comes back
	 * without a country on the next start. Listeners are not notified here; fireLocaleChangeEvent
	 * does that.
	 */
	public void setLocale(Locale l) {
		
		Preferences userPrefs = Preferences.userNodeForPackage(PensoApp.class);
		
		this.locale = l;
		Locale.setDefault(l);
		JComponent.setDefaultLocale(this.locale);
		userPrefs.put("user.language", l.getLanguage());
	}
	
    @Override
    public synchronized void addLocaleChangeListener(LocaleChangeListener listener) {

    	// Adding a listener that is already registered has no effect, so it is never notified
    	// twice.
    	if (!listenerList.contains(listener)) {
			listenerList.add(listener);
		} 
    }
	
	// This method allows classes to unregister for LocaleChangeEvents
    @Override
    public synchronized void removeLocaleChangeListener(LocaleChangeListener listener) {
    	
		if (listenerList.contains(listener)) {
			listenerList.remove(listener);
		} 
	}
	
    // Applies the new locale and notifies all registered listeners
    @Override
    public synchronized void fireLocaleChangeEvent(LocaleChangeEvent event) {
    	
    	// A null event changes nothing and notifies nobody.
    	if (event != null) {
	    	
    		Locale l = event.getLocale(); 
    		// The locale is applied before any listener runs, so listeners already see the new
    		// default locale.
    		setLocale(l);
	    	
	        Iterator<LocaleChangeListener> listeners = listenerList.iterator();
	        while(listeners.hasNext()) {
	        	
	            LocaleChangeListener listener = listeners.next();
	            // Null entries in the list are skipped.
	            if(listener != null) {
	                listener.onLocaleChange(event);        
	            }
	        }
    	}
    }
	
	/** Creates a user Agent for http connections
	 */
	public String getUserAgent() {
		
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoApp.class);
		
		// The http.user-agent resource is used as a format string and gets seven arguments in this
		// order: application name, version, OS name, OS version, language, runtime name and Java
		// version.
		String userAgent = String.format(
				resourceMap.getString("http.user-agent"),
				resourceMap.getString("Application.name"),
				resourceMap.getString("Application.version"),
				System.getProperty("os.name"),
				System.getProperty("os.version"),
				System.getProperty("user.language"),
				System.getProperty("java.runtime.name"),
				System.getProperty("java.version")
				);			
				
		return userAgent;
	}
	
	/**
	 * Returns the stored uid, creating and storing one if none exists.
	 */
	public String getUid() {
		
		String uid = null;

		Preferences prefs = Preferences.userNodeForPackage(PensoApp.class);
		
		uid = prefs.get("uid", null);

		// The uid is generated only once and stored, so every later call, including after a
		// restart, returns the same value.
		if (uid == null) {
			PensoUid puid = new PensoUid();
			uid = puid.generate();
			prefs.put("uid", uid);
		}
		
		return uid;
	}	
}
