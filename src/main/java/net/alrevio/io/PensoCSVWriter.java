package net.alrevio.io;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTable;

import net.alrevio.PensoApp;

import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schreibt Penso-Daten als durch ein Trennzeichen separierte Datei (CSV).
 *
 */
public class PensoCSVWriter extends PensoWriter {

	/**
	 * Ends the header and every data row, independent of the platform line separator.
	 */
	public static String CRLF = "\r\n";
	
	public enum Delimiter { SEMICOLON, COMMA, TAB, SPACE, OTHER };

	private Delimiter delimiter = Delimiter.SEMICOLON;		
	
	private char delimiterChar;	
	
	private boolean useNames = true; // columns names

	private boolean useHeader = true; // column header
	
	private boolean useQuotes = false; // always use quotes
	
	private String[] names;
	
	/**
	 * Writes the header, if enabled, and then one line per table row in view order. With
	 * onlySelected, only the rows from getSelectedRows are written, in that order. The file is
	 * overwritten, not appended to.
	 */
	@Override
	public void write(JTable table, boolean onlySelected) throws FileNotFoundException, IOException {
		ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(PensoWriter.class);
		Logger logger = LoggerFactory.getLogger(this.getClass());
		
		FileWriter fw = new FileWriter(this.getFile());
		try {
		@SuppressWarnings("unused")
		StringBuilder data = new StringBuilder();
		DateFormat df = new SimpleDateFormat(resourceMap.getString("penso.record.date.format", "d.M.yyyy HH:mm"), Locale.getDefault());

		
		// header
		String header = buildHeader(table);
		
		if (useHeader && useNames) {
			// print out header to csv file
			fw.write(header);
			fw.write(CRLF);
		}
		
		// data
		int rowCount = 0;
		int[] selectedRows = table.getSelectedRows();
		if (onlySelected) {
			rowCount = table.getSelectedRowCount();
		} else {
			rowCount = table.getRowCount();
		}
		
		for (int i = 0 ; i < rowCount ; i++) {
			StringBuilder row = new StringBuilder();
			int fields = 0;
			
			for (int j = 0 ; j < table.getColumnCount() ; j++) {
				if (!isNamed(table, j)) {
					continue;
				}
				Object o = null;

				if (onlySelected) {
					// selectedRows is indexed by i, so in this branch rowCount must equal its
					// length.
					o = table.getValueAt(selectedRows[i], j);
				} else {
					o = table.getValueAt(i, j);
				}
				
				if (fields++ > 0) {
					row.append(getDelimiterChar());
				}
				
				// A null cell adds no text to the row; another type is written as its text and
				// logged.
				if (o != null) {
					if (o instanceof Date) {
						Date d = (Date)o;
						String field = sanitize(df.format(d));
						row.append(field);
					} else if (o instanceof Double) {
						Double d = (Double)o;
						String field = sanitize(String.valueOf(d));
						row.append(field);
					} else if (o instanceof Integer) {
						Integer d = (Integer)o;
						String field = sanitize(String.valueOf(d));
						row.append(field);
					} else if (o instanceof BigDecimal) {
						BigDecimal d = (BigDecimal)o;
						String field = sanitize(d.toString());
						row.append(field);
					} else if (o instanceof String) {
						String s = sanitize((String)o);
						row.append(s);
					} else {
						row.append(sanitize(o.toString()));
						logger.error("CSV Export: Unknown field data class! {}", o);						
					}
				}
				
				
			}
			
			fw.write(row.toString());
			fw.write(CRLF);
		}		

		} finally {
			// close writer
			fw.close();
		}
	}

	private String buildHeader(JTable table) {
		StringBuilder header = new StringBuilder();
		
		for (int i = 0 ; i < table.getColumnCount() ; i++) {
			if (!isNamed(table, i)) {
				continue;
			}
			String name =  sanitize(table.getColumnName(i));
			
			if (header.length() > 0) {
				header.append(getDelimiterChar());
			}
			header.append(name);
		}
		
		return header.toString();
		
	}

	/**
	 * True if the column is to be written: all columns, or those named by setNames.
	 */
	private boolean isNamed(JTable table, int column) {
		return names == null || Arrays.asList(names).contains(table.getColumnName(column));
	}

	/**
	 * Doubles every quote and wraps such a field in quotes, e.g. a"b becomes "a""b". Null
	 * becomes an empty field.
	 */
	private String sanitize(String input) {
		if (input == null) {
			return "";
		}

		String s = input.replaceAll("\"", "\"\"");
		
		// Only a field without the delimiter or a quote and with useQuotes off returns here; the
		// empty branches fall through to the quoting below.
		if (s.contains(Character.toString(getDelimiterChar())) || s.contains("\"")) {

		} else {
			if (useQuotes) {
				
			} else {
				return s;
			}
		}		
		
		// quote the field if it contains the delimiter or a quote, or quoting is forced
		StringBuilder sb = new StringBuilder(s);
		sb.insert(0, "\"");
		sb.append("\"");
		
		return sb.toString();
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	public char getDelimiterChar() {
		return getDelimiterChar(delimiter);
	}

	/**
	 * A value that matches no case falls back to semicolon.
	 */
	public char getDelimiterChar(Delimiter delimiter) {
		switch (delimiter) {
		case COMMA:	
			return ',';
		case SEMICOLON:
			return ';';
		case TAB:
			return '\t';
		case SPACE: 
			return (char) 0x20;
		case OTHER:
			return this.delimiterChar;
		default:
			return ';';		
		}		
	}

	public Delimiter getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(Delimiter delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * The delimiter written for OTHER.
	 */
	public void setDelimiterChar(char delimiterChar) {
		this.delimiterChar = delimiterChar;
	}
	
	public void useNames(boolean b) {
		this.useNames = b;
	}

	public boolean useNames() {
		return useNames;
	}

	public void useQuotes(boolean b) {
		this.useQuotes = b;
	}

	public boolean useQuotes() {
		return useQuotes;
	}

	public String[] getNames() {
		return names;
	}

	public void setNames(String[] names) {
		this.names = names;
	}
	
}
