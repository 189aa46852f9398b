package net.alrevio.io;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alrevio.PensoApp;
import net.alrevio.controller.PensoSettingsController;
import net.alrevio.model.PensoLocation;
import net.alrevio.util.StopWatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verwaltet das Speichern, Laden, Suchen und Löschen von PensoLocations als Dateien.
 * 
 */
public class PensoCache {

	/**
	 * New files are always written with the compressed suffix, while find and load also accept
	 * plain .xml.
	 */
	public static final String FILE_SUFFIX = ".xml";
	public static final String FILE_SUFFIX_COMPRESSED = ".xml.gz";

	/**
	 * Stores a {@link PensoLocation} instance permanently as XML file for further use.
	 * Validation is triggered before the data file is written.<br/>
	 * You can later load saved data by using {@link #load(File)} or {@link #find()}. 
	 * 
	 * @param pl
	 *            the PensoLocation to write to XML
	 * @throws PensoDaoException 
	 */
	public void persist(PensoLocation pl) throws PensoDaoException {
		Logger logger = LoggerFactory.getLogger(this.getClass());
		
		if (pl != null) {
			// set version to be persisted
			pl.setVersion(PensoApp.getApplication().getVersion());
			
			// validate
			pl.validate();
			
				// A location that already has a file keeps it, so repeated saves overwrite the
				// same file. Otherwise the file name is derived from the id and stored back on the
				// location.
				File f = null;
				
				// retrieve file name?
				if (pl.getFile() != null) {
					f = pl.getFile();
					logger.debug("using file name stored in PensoLocation: {}", f.getName());
				} else {
					// generate new filename
					String id = pl.getId();
					// An existing id is kept; a sequence number is only searched for when the
					// location has none yet.
					if (id == null) {
						// new filename is needed
						int seq = getNextSequenceNumber(pl);
						if (pl.isGuest()) {
							// Guests are keyed by their pin and owners by the upper-cased scale
							// id, e.g. scale id 002359ee with free sequence 1 gives 002359EE_1.
							id = pl.getGuestPin() + "_" + seq;
						} else {
							id = pl.getScaleId().toUpperCase() + "_" + seq;
						}
						pl.setId(id);
						logger.debug("generated new id for PensoLocation \"{}\": {}", pl.getName(), id);
					}
					
	  				PensoSettingsController settings = PensoSettingsController.getInstance();

					
					// construct file name from elements
					String path = settings.getProperty("data.path");
					// With use.home the data directory is home.path/root.path/data.path, otherwise
					// data.path alone. remove, find and getNextSequenceNumber build it the same
					// way and must stay in step.
					if (settings.getBoolean("use.home")) {
						StringBuilder sb = new StringBuilder();
						sb.append(settings.getProperty("home.path"));
						sb.append(File.separator);
						sb.append(settings.getProperty("root.path"));
						sb.append(File.separator);
						sb.append(settings.getProperty("data.path"));
						path = sb.toString();
					}
					String dataName = path + File.separator + id + FILE_SUFFIX_COMPRESSED;
					f = new File(dataName);
					pl.setFile(f);
					
				}
				// check data dir exists. if not, create
				File parent = new File(f.getParent());
				// Missing directories are created here so the DAO can open the file.
				if (!parent.exists()) {
					parent.mkdirs();
				}

				logger.debug("persisting PensoLocation \"{}\" to {}", pl.getName(), f.getName());
				
				// serialize to XML
				StopWatch sw = new StopWatch();
	 			PensoXMLDao dao = new PensoXMLDao();
	 			sw.start();
	 			dao.persist(pl, f);
	 			sw.stop();
	 			logger.debug("persisted PensoLocation to XML in {} ms", sw.get());				
			
		}
	}
	
		
	/**
	 * Entfernt eine PensoLocation, indem die dazugehörige XML-Datei gelöscht wird.
	 * 
	 * @param pl
	 * @throws PensoDaoException 
	 */
	public void remove(PensoLocation pl) throws PensoDaoException {
		// Deletes only the file recorded on the location. A null or missing file is logged and the
		// call returns normally; only a failed delete throws.
		Logger logger = LoggerFactory.getLogger(this.getClass());

		if (pl != null) {
			
        	PensoSettingsController settings = PensoSettingsController.getInstance();
        	
        	String path = settings.getProperty("data.path");
        	if (settings.getBoolean("use.home")) { // use.home is boolean!
				StringBuilder sb = new StringBuilder();
				sb.append(settings.getProperty("home.path"));
				sb.append(File.separator);
				sb.append(settings.getProperty("root.path"));
				sb.append(File.separator);
				sb.append(settings.getProperty("data.path"));
				path = sb.toString();
			}
        	
        	File f = pl.getFile();

        	if (f != null) {
	        	
	        	logger.debug("trying to remove PensoLocation with id {} from disk: {}", pl.getId(), f);
	
	        	if (f.exists() && f.isFile()) {
	            	logger.debug("removing PensoLocation {} from disk: {}", pl.getId(), f);
	
	            	// remove file from disk
	            	Boolean success = f.delete();
	            	if (!success) {
	                	logger.error("could not delete PensoLocation {} from disk.", pl.getId());            		
	                	throw new PensoDaoException("Konnte Standort nicht löschen.");
	            	} else {
	                	logger.debug("successfully removed PensoLocation {} from disk.", pl.getId());            		            		
	            	}
	
	        	} else {
	        		logger.error("can't remove file: {}", f);
	        		logger.error("  dataFile.exists={} dataFile.isFile={}", f.exists(), f.isFile());
	        	}
        	} else {
        		logger.error("remove(): File is null!");
        	}

		}
	}	

	/**
	 * Creates an {@link PensoLocation} from a XML file Penso has written in earlier sessions.
	 *
	 * @return an {@link PensoLocation} with all children, or null if the file name is not valid
	 */
	public PensoLocation load(File f) {
	    Logger logger = LoggerFactory.getLogger(this.getClass());

		PensoXMLDao xmlDao = new PensoXMLDao();
		PensoLocation pl = null;

		StopWatch sw = new StopWatch();
		
		// Only names ending in .xml or .xml.gz are loaded; any other name returns null without the
		// file being read.
		if (isValidFileName(f)) {
			String id = getId( f );
			logger.debug ("Loading Penso file {}...", f.getName());
			logger.debug ("file id: {}", id);
			int seq = getSequenceNumber(f);
			logger.debug ("file sequence number: {}", seq);
	
			logger.debug ("Checking if entity is cached...");
	
			sw.start();
			
			logger.debug ("entitiy is not cached or cache expired, loading from XML...");
			pl = xmlDao.parse(f);
			// The id comes from the file name and replaces whatever parsing set. It is null when
			// the name lacks the hex_number prefix.
			pl.setId(id);
			
			sw.stop();
			logger.debug ("Finished loading Penso file {} in {} ms.", f.getName(), sw.get());
			
			pl.setFile(f);
		}		
		
		return pl;
		
	}
	
	/**
	 * Searches the data directory for Penso files and returns a list of them.<br/>
	 * Data path is either <code>home.path/root.path/data.path</code> or just <code>data.path</code>,
	 * depending on the setting <code>use.home</code>. The directory is created if it does not exist.
	 * 
	 * @return list of files to be parsed into {@link PensoLocation} objects
	 */
	public ArrayList<File> find() {
	    Logger logger = LoggerFactory.getLogger(this.getClass());		

		ArrayList<File> locationFiles = new ArrayList<File>();
		
		PensoSettingsController settings = PensoSettingsController.getInstance();
		
		String path = settings.getProperty("data.path");
		if (settings.getBoolean("use.home")) {
			StringBuilder sb = new StringBuilder();
			sb.append(settings.getProperty("home.path"));
			sb.append(File.separator);
			sb.append(settings.getProperty("root.path"));
			sb.append(File.separator);
			sb.append(settings.getProperty("data.path"));
			path = sb.toString();
		}

		// check data dir exists. if not, create
		File parent = new File(path);
		// The directory is created first because listFiles below returns null when the path is not
		// a readable directory.
		if (!parent.exists()) {
			parent.mkdirs();
		}		
		
		StopWatch sw = new StopWatch();
		
		// identify penso data file names = ids
		File[] fileList = new File(path).listFiles();

		sw.start();
		
		// search directory for valid file names 
		logger.debug("Searching for Penso files..."); 
		// Only regular files with a valid suffix are collected. Subdirectories are skipped and
		// nothing is parsed here.
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isFile()) {
				File f = fileList[i];
				logger.debug("found file: {}", f.getName());
				
				PensoLocation pl = null;
				
				if (isValidFileName(f)) {												
					logger.debug ("found valid filename {}", f.getName());
					locationFiles.add(f);
										
				}
						
			}	
		}
		
		sw.stop();
		logger.debug ("Finished searching for Penso files in {} ms.", sw.get());
			
		return locationFiles;
	}	

	/** 
	 * Extracts the id from the given filename using a regular expression.
	 * Id is combined of guest scale pin or scale id and sequence number separated
	 * by an underscore and followed by the suffix <code>.xml.gz</code>.
	 * <p>
	 * <code>002359EE_1.xml.gz</code>
	 * </p>
	 * 
	 * @param file the file whose name is to be parsed
	 * @return returns the extracted id or null if the name does not match
	 */
	public String getId(File file) {
		String id = null;

		// Pattern to match: <scaleId>_<sequence number>.xml.gz
		Pattern pattern = Pattern.compile("^([0-9A-Fa-f]+_[0-9]+)");
		// The prefix must be hexadecimal: 002359EE_1.xml.gz gives 002359EE_1, while a name with
		// non-hex characters before the underscore gives null.
		Matcher matcher = pattern.matcher(file.getName());

		if (matcher.find()) {
			id = matcher.group();
		}		
		return id;
	}
	
	/** 
	 * Extracts the sequence number from the given filename using a regular expression.
	 * 
	 * @return returns the extracted sequence number or 0 if the parsing of the file name fails
	 */
	public int getSequenceNumber(File file) {
	    Logger logger = LoggerFactory.getLogger(this.getClass());			
		
	    int sequence = 0;
		// Digits beyond the int range make parseInt fail. The error is then logged and 0 returned,
		// as for a name that does not match.
		Pattern pattern = Pattern.compile("^[0-9A-Fa-f]+_([0-9]+)");
		Matcher matcher = pattern.matcher(file.getName());

		if (matcher.find()) {
			try {
				sequence = Integer.parseInt(matcher.group(1));
			} catch (NumberFormatException e) {
				logger.error("can't get sequence number from file {}", file);
			}
		}
		
		return sequence;
	}	
	
	/** 
	 * Determines the next free sequence number for the data file of a PensoLocation instance.
	 * 
	 * @return returns the next free sequence number
	 */
	public int getNextSequenceNumber(PensoLocation pensoLocation) {					
	    Logger logger = LoggerFactory.getLogger(this.getClass());			
		int sequence = 0;
		
		PensoSettingsController settings = PensoSettingsController.getInstance();

		// construct file name from elements
		String path = settings.getProperty("data.path");
		
		if (settings.getBoolean("use.home")) {
			StringBuilder sb = new StringBuilder();
			sb.append(settings.getProperty("home.path"));
			sb.append(File.separator);
			sb.append(settings.getProperty("root.path"));
			sb.append(File.separator);
			sb.append(settings.getProperty("data.path"));
			path = sb.toString();
		}
		
		Boolean found = false;
		// Probes prefix_1, prefix_2 and so on, stopping at the first number with no file. For
		// example, with _1 and _3 present it returns 2, so gaps are reused.
		while (!found) {
			sequence++;
			String idPrefix = null;
			if (pensoLocation.isGuest()) {
				idPrefix = pensoLocation.getGuestPin();
			} else {
				idPrefix = pensoLocation.getScaleId().toUpperCase();
			}			
			// Only the .xml.gz name is probed; an uncompressed prefix_N.xml does not block N.
			File f = new File(path + File.separator + idPrefix + "_" + sequence + FILE_SUFFIX_COMPRESSED);
			
			if (!f.exists()) {
				found = true;
				logger.debug("found next sequence number: {}", sequence);
			}
		}

		return sequence;

	}	
	
	/**
	 * Checks if the supplied filename is valid for Penso purposes, i.e. follows the naming convention
	 * <code>^(.*)\.xml(\.gz)?$</code>.
	 *  
	 * @param file the {@link File} object with the name to be tested
	 * @return valid PensoLocation data file
	 */
	public Boolean isValidFileName(File file) {
		Logger logger = LoggerFactory.getLogger(this.getClass());					
		Boolean valid = false;		
		
		// Only the suffix is checked, and case matters: a.xml and a.xml.gz pass, a.XML and
		// a.xml.bak do not.
		Pattern pattern = Pattern.compile("^(.*)\\" + FILE_SUFFIX + "(\\" + ".gz)?$");
		Matcher matcher = pattern.matcher(file.getName());
		if (matcher.find()) {
			valid = true;
			logger.debug("file has valid file name: {}", file.getName());				
		} else {
			logger.debug("file name does not match criteria: {}", file.getName());
		}
		
		return valid;
	}
}
