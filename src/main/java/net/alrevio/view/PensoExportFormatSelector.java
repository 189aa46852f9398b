package net.alrevio.view;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.alrevio.PensoApp;
import net.alrevio.io.PensoCSVWriter;
import net.alrevio.io.PensoWriter;
import net.alrevio.io.PensoXLSWriter;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects the appropriate export file format based on the user selection in a file chooser.
 * If the user selects a file format, the PensoWriter which matches the selected
 * format can be retrieved.
 *
 */
public class PensoExportFormatSelector {

	public static String DEFAULT_FILENAME = "penso-export";
	public static Format DEFAULT_DATA_FORMAT = Format.CSV;
	public static Format DEFAULT_IMAGE_FORMAT = Format.PNG;

	//the various modes of this exporter
	public enum Type {IMAGE, DATA};

	//the formats supported by this exporter
	public enum Format {CSV, XLS, XML, RAW, PNG, JPG, SVG, PDF};

	//the name of the file (without extension - just the base name)
	private String fileName = DEFAULT_FILENAME;

	//the selected format
	private Format format = DEFAULT_DATA_FORMAT;

	//the exporter type
	private Type type = Type.DATA;

	//the file to be exported (without any format extension appended)
	private File file;

	/**
	 * Opens a file chooser where the user can select a file name and export
	 * file format. The available format depend on the selected exporter
	 * type (e.g. image or data exporter).
	 * @return the selected file if the user selected one - null if the dialog was canceled
	 */
	public File chooseFile() {

		//get resource map
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
		//get the logger
		Logger logger = LoggerFactory.getLogger(getClass());
		//get the preferences for the app
		Preferences prefs = Preferences.userNodeForPackage(getClass());

		//create a file chooser for selecting a file (with the appropriate filters)
		File f = null;
		// One preference key holds the last directory for both data and image exports. "." (the
		// working directory) is used until a directory has been saved.
		logger.debug("Opening last export directory: {}", prefs.get("export.data.last.dir", "."));
		JFileChooser fileChooser = new JFileChooser(prefs.get("export.data.last.dir", "."));
		//set selected default file
		fileChooser.setSelectedFile(new File(getFileName()));
		//use a save dialog
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);

		//add the appropriate file filters based on exporter type
		switch (type) {
			case DATA:
				addDataFileFilters(fileChooser);
				break;
			case IMAGE:
				addImageFileFilters(fileChooser);
				break;
		}

		//show the file chooser until the user selects a file or cancels
		boolean close = false;
		// The chooser opens again when the chosen filter carries no extension or the user answers
		// No to overwriting.
		while (!close) {
			//show file chooser and remember the return value (only proceed if user clicks ok)
			int returnVal = fileChooser.showSaveDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				f = fileChooser.getSelectedFile();
				logger.debug("Selected file for export: {}", f);
				FileFilter filter = fileChooser.getFileFilter();

				//all filters initialized here are FileNameExtensionFilter
				if (filter instanceof FileNameExtensionFilter) {
					//get the file extensions once for all
					String[] extensions = ((FileNameExtensionFilter)filter).getExtensions();
					// Each filter added here has exactly one extension, so the first one names the
					// format.
					logger.debug("Selected format: {}", extensions[0]);
					switch (type) {
						case DATA:
							format = getFormat(extensions[0]);
							rememberLastDataFormat(extensions[0]);
							break;
						case IMAGE:
							format = getFormat(extensions[0]);
							rememberLastImageFormat(extensions[0]);
							break;
					}
					// The check uses the name with the extension appended, since the user may type
					// a name without it.
					if (appendFormat(f).exists()) {
						int confirmResult = JOptionPane.showConfirmDialog(null,
								String.format(resourceMap.getString("export.file.exists.message"), appendFormat(f)),
								resourceMap.getString("export.file.exists.title"),
								JOptionPane.YES_NO_CANCEL_OPTION);
						// NO_OPTION and closing the confirm dialog fall through with close still
						// false, so the chooser opens again.
						switch (confirmResult) {
							case JOptionPane.YES_OPTION:
								file = f;
								close = true;
								break;
							case JOptionPane.CANCEL_OPTION:
								//close file chooser without setting the file
								f = null;
								close = true;
						}
					} else {
						file = f;
						close = true;
					}
					// The directory is saved after every approved selection with a format filter,
					// even when the chooser is shown again.
					prefs.put("export.data.last.dir", fileChooser.getCurrentDirectory().toString());
				} else {
					logger.debug("No file format selected!");
					JOptionPane.showMessageDialog(null,
							resourceMap.getString("export.error.no.format.selected.text"),
							resourceMap.getString("export.error.no.format.selected.title"),
							JOptionPane.ERROR_MESSAGE);
					//keep file chooser open
				}
			} else {
				f = null;
				close = true;
			}
		}
		//return the file if selected or null if file chooser was canceled
		return f;
	}

	/**
	 * Gets the export format by its associated string.
	 * @param format the associated string (e.g. file extension).
	 * @return the associated export file format or null if no format matched the request
	 */
	public Format getFormat(String format) {
		// Matching ignores case, so "png" and "PNG" both give PNG. Unknown strings give null.
		if (format == null)
			return null;
		for (Format f : Format.values())
			if (format.equalsIgnoreCase(f.toString()))
				return f;
		return null;
	}

	/**
	 * Returns the writer which matches the currently selected file format.
	 * @return the writer or null if no writer matched the requested file format
	 */
	public PensoWriter getWriter() {
		// Only XLS and CSV have a writer; every other format returns null. The file must already
		// be set by chooseFile or setFile, and a null format throws at the switch.
		PensoWriter writer = null;
		switch (format) {
			case XLS:
				writer = new PensoXLSWriter();
				writer.setFile(appendFormat(file));
				break;
			case CSV:
				writer = new PensoCSVWriter();
				writer.setFile(appendFormat(file));
				break;
		}
		return writer;
	}

	/**
	 * Appends the selected format extension to the file if it not already has this extension.
	 * @param f the file
	 * @return the file with the format extension appended or input file if it already had this extension
	 */
	public File appendFormat(File f) {
		// Requires a non-null format. Example with CSV: "data" becomes "data.csv", "data.CSV" is
		// kept, and "data.Csv" becomes "data.Csv.csv". A file that gets the extension appended is
		// turned into an absolute path.
		if (f != null) {
			//first convert format to lower and upper case and prepend dot
			String lc = "." + format.toString().toLowerCase();
			String uc = "." + format.toString().toUpperCase();
			//only append if file is not ending with extension already
			if (!(f.getName().endsWith(lc) || f.getName().endsWith(uc))) {
				f = new File(f.getAbsoluteFile() + lc);
			}
		}
		return f;
	}

	/**
	 * Remember last export data file format (CSV, XLS)
	 * @param format the format extension
	 */
	private void rememberLastDataFormat(String format) {
		//get the preferences for the app
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		//write last export format to app preferences
		prefs.put("export.data.last.format", format);
	}

	/**
	 * Remember last export image file format (PNG, SVG, JPG, PDF)
	 * @param format the format extension
	 */
	private void rememberLastImageFormat(String format) {
		//get the preferences for the app
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		//write last export format to app preferences
		prefs.put("export.image.last.format", format);
	}

	private void addDataFileFilters(JFileChooser fileChooser) {
		//get resource map
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
		LoggerFactory.getLogger(getClass());
		//get the preferences for the app
		Preferences prefs = Preferences.userNodeForPackage(getClass());

		if (fileChooser != null) {
			//create various file filters to choose from
			FileNameExtensionFilter csvFilter = new FileNameExtensionFilter(
					resourceMap.getString("export.csv.text"), "csv");
			FileNameExtensionFilter xlsFilter = new FileNameExtensionFilter(
					resourceMap.getString("export.xls.text"), "xls");
			//add filter to file chooser
			fileChooser.addChoosableFileFilter(csvFilter);
			fileChooser.addChoosableFileFilter(xlsFilter);
			//set last selected export data file filter as current filter
			if (prefs.get("export.data.last.format", DEFAULT_DATA_FORMAT.toString()).equalsIgnoreCase("xls")) {
				fileChooser.setFileFilter(xlsFilter);
			} else if (prefs.get("export.data.last.format", DEFAULT_DATA_FORMAT.toString()).equalsIgnoreCase("csv")) {
				fileChooser.setFileFilter(csvFilter);
			}
		}
	}

	private void addImageFileFilters(JFileChooser fileChooser) {
		//get resource map
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
		LoggerFactory.getLogger(getClass());
		//get the preferences for the app
		Preferences prefs = Preferences.userNodeForPackage(getClass());

		if (fileChooser != null) {
			//create various file filters to choose from
			FileNameExtensionFilter pngFilter = new FileNameExtensionFilter(
					resourceMap.getString("export.png.text"), "png");
			FileNameExtensionFilter jpgFilter = new FileNameExtensionFilter(
					resourceMap.getString("export.jpg.text"), "jpg");
			FileNameExtensionFilter svgFilter = new FileNameExtensionFilter(
					resourceMap.getString("export.svg.text"), "svg");
			FileNameExtensionFilter pdfFilter = new FileNameExtensionFilter(
					resourceMap.getString("export.pdf.text"), "pdf");
			//add filter to file chooser
			fileChooser.addChoosableFileFilter(pngFilter);
			fileChooser.addChoosableFileFilter(jpgFilter);
			fileChooser.addChoosableFileFilter(svgFilter);
			fileChooser.addChoosableFileFilter(pdfFilter);
			//set last selected export image file filter as current filter
			if (prefs.get("export.image.last.format", DEFAULT_IMAGE_FORMAT.toString()).equalsIgnoreCase("png")) {
				fileChooser.setFileFilter(pngFilter);
			} else if (prefs.get("export.image.last.format", DEFAULT_IMAGE_FORMAT.toString()).equalsIgnoreCase("jpg")) {
				fileChooser.setFileFilter(jpgFilter);
			} else if (prefs.get("export.image.last.format", DEFAULT_IMAGE_FORMAT.toString()).equalsIgnoreCase("svg")) {
				fileChooser.setFileFilter(svgFilter);
			} else if (prefs.get("export.image.last.format", DEFAULT_IMAGE_FORMAT.toString()).equalsIgnoreCase("pdf")) {
				fileChooser.setFileFilter(pdfFilter);
			}
		}
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * @return the format
	 */
	public Format getFormat() {
		return format;
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(Format format) {
		this.format = format;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		// Returns the file with the current format's extension. setFile stores it unchanged.
		return appendFormat(file);
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}

}
