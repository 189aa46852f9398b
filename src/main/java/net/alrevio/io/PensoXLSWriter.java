package net.alrevio.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JTable;

import net.alrevio.PensoApp;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a JTable as an .xls workbook with one sheet: a centred header row followed by the data
 * rows.
 */
public class PensoXLSWriter extends PensoWriter {

	// fixed column numbers
	public static int DATE_COLUMN = 0;
	public static int WEIGHT_COLUMN = 1;
	public static int TEMPERATURE_COLUMN = 2;
	public static int PRECIPITATION_COLUMN = 3;

	public PensoXLSWriter() {
	}


	/**
	 * Writes the table (header and rows) as an XLS sheet to the file.
	 * @param table table to get data from
	 * @param onlySelected true if only selected rows should be exported
	 */
	@Override
	public void write(JTable table, boolean onlySelected) throws FileNotFoundException, IOException
	{
		// obtain needed objects
		final ResourceMap rm = PensoApp.getInstance().getContext().getResourceMap(PensoWriter.class);
		Logger logger = LoggerFactory.getLogger(this.getClass());
		
		// create Workbook, Sheet, Header cell style for alignment, and date cell style for formatting
		Workbook wb = new HSSFWorkbook();
		wb.getCreationHelper();
		Sheet sheet = wb.createSheet("Penso Export");
		CellStyle headerStyle = wb.createCellStyle();
		headerStyle.setAlignment(HorizontalAlignment.CENTER);

		// In Excel format codes, m between d and yyyy means the month, while mm after hh means the
		// minutes.
		String dateFormat = rm.getString("penso.record.date.format", "d.m.yyyy hh:mm");
		// One style is shared by all date cells, which keeps the workbook far below the .xls limit
		// of about 4000 cell styles.
		CellStyle cellStyle = wb.createCellStyle();
		DataFormat formatter =  wb.createDataFormat();
		
		
		// write header row
		int rowNum = 0; // 0 = first row
		Row row = sheet.createRow(rowNum);
		for (int i = 0; i < table.getColumnCount(); i++) {
			Cell cell = row.createCell(i);
			cell.setCellValue(table.getColumnName(i));
			cell.setCellStyle(headerStyle);
		}
		
		// Data starts at sheet row 1; e.g. three exported rows land in sheet rows 1 to 3.
		rowNum++;

		// write data itself
		int rowCount = 0;
		// Selected indices and getValueAt() both use view indices, so sorting or filtering in the
		// table carries over to the export.
		int[] selectedRows = table.getSelectedRows();
		if (onlySelected) {
			rowCount = table.getSelectedRowCount();
		} else {
			rowCount = table.getRowCount();
		}

		for (int i = 0; i < rowCount; i++) {
			row = sheet.createRow(rowNum);

			for (int j = 0; j < table.getColumnCount(); j++) {
				Cell cell = row.createCell(j);

				Object o = null;
				if (onlySelected) {
					o = table.getValueAt(selectedRows[i], j);
				} else {
					o = table.getValueAt(i, j);
				}
				// A null value leaves the created cell blank.
				if (o != null) {
					if (o instanceof Date) {
						Date d = (Date)o;
						cellStyle.setDataFormat(formatter.getFormat(dateFormat));
						cell.setCellValue(d);
						cell.setCellStyle(cellStyle);
					} else if (o instanceof Double) {
						Double d = (Double)o;
						cell.setCellValue(d.doubleValue());
					} else if (o instanceof Integer) {
						Integer d = (Integer)o;
						cell.setCellValue(d.intValue());
					} else if (o instanceof BigDecimal) {
						BigDecimal d = (BigDecimal)o;
						// BigDecimal values are stored as double, the only numeric type an .xls
						// cell holds.
						cell.setCellValue(d.doubleValue());
					} else if (o instanceof String) {
						// Strings
						String s = (String) o;
						cell.setCellValue(s);
					} else {
						// unknown, use Strings
						cell.setCellValue(o.toString());
						logger.error("Unknown Cell data class! {}", o);
					}
				}
			}
			rowNum++;
		}

		// Auto-size columns sizes
		for (int i = 0; i < table.getColumnCount(); i++) {
			// Sizing runs after all rows are written, so each width fits the longest cell in its
			// column.
			sheet.autoSizeColumn(i);
		}

		// write to disk
		FileOutputStream fileOut = new FileOutputStream(getFile());		
		try {
			wb.write(fileOut);
		} finally {
			fileOut.close();
		}
	}

	/**
	 * Returns if export dialog should be shown to let user select columns and set preferences.
	 */
	@Override
	public boolean hasDialog() {
		return false;
	}
}
