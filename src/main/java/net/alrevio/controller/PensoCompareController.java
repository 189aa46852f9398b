/*
 * Keeps one shared comparison history and writes it to, or reads it from, a single file as XML
 * through JAXB. Both save and load build the file path from the same settings, so they always meet
 * at the same file. The compress flag picks gzip streams or plain character streams in both
 * directions, so a file is readable only with the setting it was written with. Failures are logged
 * and never thrown, and load replaces the held history only when a readable file unmarshals
 * without error.
 */
package net.alrevio.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.alrevio.model.PensoCompareHistory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoCompareController {
	
	public static final int MAX_ITEMS = 5;
	
	/**
	 * Created by the first getInstance call and handed out on every later call.
	 */
	private static PensoCompareController instance;
	/**
	 * Starts as an empty history from the constructor; a successful load replaces the object
	 * rather than filling it.
	 */
	private PensoCompareHistory history;
	/**
	 * False from the constructor; true switches both save and load to gzip-compressed XML.
	 */
	private boolean compress;
	
	private PensoCompareController() {
		history = new PensoCompareHistory();
		compress = false;
	}
	
	public static PensoCompareController getInstance() {
		if (instance == null) {
			instance = new PensoCompareController();
		}
		return instance;
	}
	
	/**
	 * Errors are only logged, so a caller cannot tell whether the file was written.
	 */
	public void save() {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		PensoSettingsController settings = PensoSettingsController.getInstance();
		String path = settings.getProperty("history.file");
		// The plain history.file value, usually relative to the working directory, is kept unless
		// use.home is on and home.path is set; then, for example, home "/home/a", root ".penso"
		// and file "hist.xml" give "/home/a/.penso/hist.xml" on a system that uses "/".
		if (settings.getBoolean("use.home")) {
			if (settings.getProperty("home.path") != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(settings.getProperty("home.path")).append(File.separator)
					.append(settings.getProperty("root.path")).append(File.separator)
					.append(settings.getProperty("history.file"));
				path = sb.toString();
			}
		}
		
		try {
			logger.debug("Saving favourites to: {}", path);
			JAXBContext jc = JAXBContext.newInstance(PensoCompareHistory.class);
			Marshaller m = jc.createMarshaller();
			// Indented output, so the plain XML file stays readable by hand.
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			
			Writer w = null;
			GZIPOutputStream gzout = null;
			try {
				if (compress) {
					// The gzip branch hands the marshaller a byte stream, so the text encoding
					// comes from the marshaller, not from a Writer.
					gzout = new GZIPOutputStream(new FileOutputStream(path));
					m.marshal(history, gzout);
				
				} else {
					w = new FileWriter(path);
					m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
					m.marshal(history, w);
				}

			} catch(IOException ioe) {
				logger.error("XML export exception: ", ioe);
				
			} finally {
				// Whichever stream was opened is closed here, and close errors are swallowed so
				// they cannot hide an earlier one.
				try {
					if (w != null) w.close();
					if (gzout != null) gzout.close();
				} catch(Exception e) {}
			}
		} catch(JAXBException e) {
			logger.error("JAXB error: ", e);
		}
	}
	
	/**
	 * Uses the same path rule as save; a missing or unreadable file leaves the current history
	 * untouched and only logs a warning.
	 */
	public void load() {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		PensoSettingsController settings = PensoSettingsController.getInstance();
		String path = settings.getProperty("history.file");
		if (settings.getBoolean("use.home")) {
			if (settings.getProperty("home.path") != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(settings.getProperty("home.path")).append(File.separator)
					.append(settings.getProperty("root.path")).append(File.separator)
					.append(settings.getProperty("history.file"));
				path = sb.toString();
			}
		}
		
		File historyFile = new File(path);
		if (!historyFile.canRead()) {
			logger.warn("no history file present");
			return;
		}
		
		GZIPInputStream gzin = null;
		FileReader fin = null;
		try {
			JAXBContext jc = JAXBContext.newInstance(PensoCompareHistory.class);
			Unmarshaller u = jc.createUnmarshaller();
			
			if (compress) {
				gzin = new GZIPInputStream(new FileInputStream(historyFile));
				// history is assigned only after unmarshal returns, so a parse error keeps the
				// previous history.
				history = (PensoCompareHistory)u.unmarshal(gzin);

			} else {
				fin = new FileReader(historyFile);
				history = (PensoCompareHistory)u.unmarshal(fin);
			}
			
		} catch(JAXBException e) {
			logger.error("JAXB error: ", e);
		
		} catch(IOException e) {
			logger.error("IO error: ", e);
			
		} finally {
			if (gzin != null) {
				try {
					gzin.close();
				} catch(IOException e) {}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch(IOException e) {}
			}
		}
	}
	
	public PensoCompareHistory getHistory() {
		return history;
	}

	/**
	 * The new object is what the next save writes.
	 */
	public void setHistory(PensoCompareHistory history) {
		this.history = history;
	}
}
