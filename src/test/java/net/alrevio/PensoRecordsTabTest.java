/*
 * Drives the records tab of the second of four stored days in a running program, with each Swing
 * call made on the event thread, and checks the results both in the live table model and in the
 * gzipped XML file that is parsed back from disk. The setup opens the summary tab from the
 * location tile, clicks its chart button and double-clicks the second summary row, so the records
 * tab and its table exist and are shared by every test. Each test first moves with the navigation
 * buttons to a known day, because the shared tab keeps whatever day the previous test left. The
 * helpers day, saved, chartPanel, point and mouse read that state back or feed events to the
 * chart.
 */
package net.alrevio;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import net.alrevio.io.PensoXMLDao;
import net.alrevio.model.PensoRecord;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.model.PensoRecordsTableModel;
import net.alrevio.view.PensoChartPanel;
import net.alrevio.view.PensoRecordsTab;
import net.alrevio.view.PensoTab;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdesktop.swingx.JXComboBox;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The records of one day: navigation, corrections and remarks (typed and dragged on the chart),
 * saving the chart as images, copy, print, and the table's export.
 */
class PensoRecordsTabTest extends PensoAppTestSupport {

	/**
	 * The folder the location is persisted to; the exports are written into it, and saved() reads
	 * the location file 0A1B_1.xml.gz from it.
	 */
	static File dataDir;
	static PensoRecordsTab records;
	static JXTable table;

	@BeforeAll
	static void openTheSecondDay() throws Exception {
		dataDir = newDataDir();
		// Four stored days, so the navigation tests span day 1 to day 4.
		persist(dataDir, locationWithDays("0A1B", "North hive", 4));
		start(false, "-d", dataDir.getPath());
		PensoTab summary = openFromTile("North hive", "PRS_0A1B_1");
		JButton chart = onEdt(() -> find(summary, JButton.class, "chartButton").get(0));
		onEdt(() -> {
			// The chart button is clicked before the records tab is opened; a later test looks up
			// the chart tab named CHART_0A1B_1.
			chart.doClick();
			JXTable days = find(summary, JXTable.class, "summaryTable").get(0);
			// Row 1 is selected and then gets a double click (click count 2), 5 px inside its
			// first cell; the records tab is then found by its name, PR_0A1B_1.
			days.setRowSelectionInterval(1, 1);
			Rectangle cell = days.getCellRect(1, 0, true);
			days.dispatchEvent(new MouseEvent(days, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 5,
					cell.y + 5, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		records = (PensoRecordsTab) tab("PR_0A1B_1");
		table = onEdt(() -> find(records, JXTable.class, "recordsTable").get(0));
	}

	static void click(String button) throws Exception {
		// later() queues the click, so this call returns without waiting for the click's handlers.
		JButton b = onEdt(() -> find(records, JButton.class, button).get(0));
		later(b::doClick);
	}

	static int day() throws Exception {
		// The empty task runs only after the events queued before it, including a click queued by
		// click(), so the read below sees the new day.
		onEdt(() -> null);
		// The day of the month of the first record, which the test data numbers 1 to 4.
		return onEdt(() -> records.getPrtm().getPensoRecords().get(0).getDate().getDate());
	}

	/**
	 * Reads from disk, not from the model: the summary at index day - 1 and the record at index
	 * hour, so saved(2, 5) is record 5 of day 2.
	 */
	static PensoRecord saved(int day, int hour) {
		PensoRecordsSummary prs = new PensoXMLDao().parse(new File(dataDir, "0A1B_1.xml.gz")).getPensoRecordsSummaryList()
				.get(day - 1);
		return prs.getPensoRecords().get(hour);
	}

	static PensoChartPanel chartPanel(PensoTab tab) throws Exception {
		// Polls until the tab holds a PensoChartPanel, then returns the first one.
		waitFor(() -> onEdt(() -> !find(tab, PensoChartPanel.class, null).isEmpty()));
		return onEdt(() -> find(tab, PensoChartPanel.class, null).get(0));
	}

	@Test
	void buttonsGoToTheFirstPreviousNextAndLastDay() throws Exception {
		// Starting from the first day makes the steps independent of where the shared tab was
		// left: 1, 2, then last = 4, then 3 and 2.
		click("firstButton");
		assertEquals(1, day());
		click("nextButton");
		assertEquals(2, day());
		click("lastButton");
		assertEquals(4, day());
		click("previousButton");
		assertEquals(3, day());
		click("previousButton");
		assertEquals(2, day());
	}

	@Test
	void typedCorrectionAndRemarkAreSavedShownInTheChartTabAndExported() throws Exception {
		click("firstButton");
		click("nextButton");
		assertEquals(2, day());
		PensoTab chartTab = tab("CHART_0A1B_1");
		XYPlot before = chartPanel(chartTab).getChart().getXYPlot();
		// The y value of item 1 of series 0 before the edit; a correction of 1 must raise it by
		// exactly 1, for example 0.4 becomes 1.4.
		double gain = before.getDataset(0).getYValue(0, 1);

		onEdt(() -> {
			// The model column is converted to a view index so the edit hits the right column even
			// when the view orders its columns differently; row 5 is record 5.
			table.editCellAt(5, table.convertColumnIndexToView(PensoRecordsTableModel.WEIGHT_CORRECTION_COLUMN));
			((JTextField) table.getEditorComponent()).setText("1");
			// stopCellEditing commits the typed text to the model, which saves it to the file read
			// below.
			return table.getCellEditor().stopCellEditing();
		});
		// compareTo ignores scale, so a saved 1.0 and 1 are both accepted, which BigDecimal.equals
		// would not do.
		assertEquals(0, BigDecimal.ONE.compareTo(saved(2, 5).getWeightCorrection()));
		// the chart tab is drawn again: the day gains 1 kg more
		waitFor(() -> chartPanel(chartTab).getChart().getXYPlot() != before);
		XYPlot corrected = chartPanel(chartTab).getChart().getXYPlot();
		assertEquals(gain + 1, corrected.getDataset(0).getYValue(0, 1), 1e-9);

		onEdt(() -> {
			// Editing the remarks cell opens an editor holding a check box and a combo box;
			// choosing an item saves the remark without stopCellEditing, as the assertions below
			// show.
			table.editCellAt(6, table.convertColumnIndexToView(PensoRecordsTableModel.REMARKS_COLUMN));
			find(records, JCheckBox.class, null).get(0).setSelected(true);
			find(records, JXComboBox.class, null).get(0).setSelectedItem("Swarm");
			return null;
		});
		assertEquals("Swarm", saved(2, 6).getRemark().getText());
		assertTrue(saved(2, 6).getRemark().isVisible());
		// and marks the remark
		waitFor(() -> chartPanel(chartTab).getChart().getXYPlot() != corrected);
		assertNotNull(chartPanel(chartTab).getChart().getXYPlot().getDomainMarkers(Layer.FOREGROUND));

		// the table's popup exports the selected records to CSV, all of them to XLS
		onEdt(() -> {
			table.setRowSelectionInterval(5, 6);
			// A right-button press with the popup flag set opens the table's popup; its first item
			// exports the selection and its second item exports every record.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		JPopupMenu popup = showing(JPopupMenu.class);
		File csv = new File(dataDir, "day.csv");
		later(((JMenuItem) popup.getComponent(0))::doClick);
		chooseFile(csv, "csv");
		List<String> lines = Files.readAllLines(csv.toPath());
		// A header line plus the two selected records 5 and 6; fields are separated by semicolons
		// and the remark is the last field.
		assertEquals(3, lines.size());
		assertTrue(lines.get(1).contains(";41.5;"), lines.get(1));
		assertTrue(lines.get(2).endsWith(";Swarm"), lines.get(2));

		onEdt(() -> {
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		File xls = new File(dataDir, "day.xls");
		later(((JMenuItem) showing(JPopupMenu.class).getComponent(1))::doClick);
		chooseFile(xls, "xls");
		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
			// getLastRowNum is zero-based, so 24 means 25 rows: a header and 24 hourly records.
			// Row 7 is therefore record 6, and its last cell holds the remark.
			assertEquals(24, book.getSheetAt(0).getLastRowNum());
			assertEquals("Swarm", book.getSheetAt(0).getRow(7).getCell(table.getColumnCount() - 1).getStringCellValue());
		}
	}

	@Test
	void shiftCtrlEMakesTemperatureAndDateEditable() throws Exception {
		click("firstButton");
		click("nextButton");
		click("nextButton");
		assertEquals(3, day());
		onEdt(() -> {
			// Ctrl+Shift+E unlocks the temperature and date columns, which the edits below depend
			// on.
			table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_E, 'E'));
			// the table's own number editor hands a number
			table.editCellAt(20, table.convertColumnIndexToView(PensoRecordsTableModel.TEMPERATURE_COLUMN));
			((JTextField) table.getEditorComponent()).setText("12");
			table.getCellEditor().stopCellEditing();
			// the date picker hands a date
			table.editCellAt(20, table.convertColumnIndexToView(PensoRecordsTableModel.DATE_COLUMN));
			((JXDatePicker) table.getEditorComponent()).setDate(new GregorianCalendar(2024, 4, 9).getTime());
			table.getCellEditor().stopCellEditing();
			// Locks the shared model again so that later tests see the usual editable columns.
			records.getPrtm().setEditable(false);
			return null;
		});
		// The number typed into the temperature cell is saved as a BigDecimal of 12 at any scale.
		assertEquals(0, new BigDecimal(12).compareTo(saved(3, 20).getTemperature()));
		// the picked day, at the record's hour
		assertEquals(new GregorianCalendar(2024, 4, 9, 20, 0).getTime(), saved(3, 20).getDate());
	}

	@Test
	void aClickOnTheRemarksBoxMakesTheRemarkVisible() throws Exception {
		click("lastButton");
		assertEquals(4, day());
		onEdt(() -> {
			// The records tab is brought to the front because the click below is a mouse click on
			// the box, which must be showing on screen.
			PensoApp.getApplication().getView().selectTab(records);
			return null;
		});
		JCheckBox box = onEdt(() -> {
			table.editCellAt(9, table.convertColumnIndexToView(PensoRecordsTableModel.REMARKS_COLUMN));
			return find(records, JCheckBox.class, null).get(0);
		});
		waitFor(() -> onEdt(box::isShowing));
		click(box);
		onEdt(() -> {
			find(records, JXComboBox.class, null).get(0).setSelectedItem("Feeding");
			return null;
		});
		// The remark is both saved and visible even though the box was clicked before the text was
		// chosen.
		assertEquals("Feeding", saved(4, 9).getRemark().getText());
		assertTrue(saved(4, 9).getRemark().isVisible());
	}

	@Test
	void aCorrectionDraggedOnTheChartIsSaved() throws Exception {
		click("firstButton");
		assertEquals(1, day());
		// The records tab has its own chart panel; noon is the date of record 12, which identifies
		// the point on that chart.
		PensoChartPanel panel = chartPanel(records);
		Date noon = onEdt(() -> records.getPrtm().getPensoRecords().get(12).getDate());
		// the weight point at noon, where the panel drew it
		waitFor(() -> onEdt(() -> point(panel, noon) != null));
		Point p = onEdt(() -> point(panel, noon));

		// The first click picks up the weight point, a move 30 px higher sets a nonzero correction
		// while dragging, and a second click drops the point.
		mouse(panel, MouseEvent.MOUSE_CLICKED, p.x, p.y);
		mouse(panel, MouseEvent.MOUSE_MOVED, p.x, p.y - 30);
		BigDecimal dragged = onEdt(() -> records.getPrtm().getPensoRecords().get(12).getWeightCorrection());
		assertNotNull(dragged);
		assertNotEquals(0, dragged.signum());
		mouse(panel, MouseEvent.MOUSE_CLICKED, p.x, p.y - 30);
		// the remark of the record opens; it is left without one
		assertTrue(onEdt(table::isEditing));
		onEdt(() -> {
			// Cancelling the remark editor keeps the dragged correction but adds no remark.
			table.getCellEditor().cancelCellEditing();
			return null;
		});

		// The same BigDecimal value that the model held while dragging is compared, so equals is
		// enough here.
		assertEquals(dragged, saved(1, 12).getWeightCorrection());
	}

	/**
	 * Finds the rendered item of dataset 0 whose x value equals the date in milliseconds and
	 * returns the centre of its area in panel coordinates. It returns null until the panel has
	 * rendering info or when no item matches, which lets waitFor retry.
	 */
	static Point point(PensoChartPanel panel, Date date) {
		if (panel.getChartRenderingInfo().getEntityCollection() == null) {
			return null;
		}
		for (Object e : panel.getChartRenderingInfo().getEntityCollection().getEntities()) {
			if (e instanceof XYItemEntity && ((XYItemEntity) e).getDataset() == panel.getChart().getXYPlot().getDataset(0)
					&& ((XYItemEntity) e).getDataset().getXValue(0, ((XYItemEntity) e).getItem()) == date.getTime()) {
				Rectangle r = ((XYItemEntity) e).getArea().getBounds();
				return panel.translateJava2DToScreen(new java.awt.geom.Point2D.Double(r.getCenterX(), r.getCenterY()));
			}
		}
		return null;
	}

	static void mouse(PensoChartPanel panel, int id, int x, int y) throws Exception {
		onEdt(() -> {
			// A plain button-1 event with no modifiers, a click count of 1 and no popup flag.
			panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	@Test
	void theChartIsSavedAsImagesCopiedAndPrinted() throws Exception {
		// The exported width comes from the resource key export.png.width and is checked for both
		// the PNG and the JPEG file.
		int width = PensoApp.getApplication().getContext().getResourceMap(PensoRecordsTab.class).getInteger("export.png.width");
		for (String format : new String[] {"png", "jpg"}) {
			File file = new File(dataDir, "chart." + format);
			click("saveImageButton");
			chooseFile(file, format);
			assertEquals(width, ImageIO.read(file).getWidth());
		}
		File svg = new File(dataDir, "chart.svg");
		click("saveImageButton");
		chooseFile(svg, "svg");
		DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
		// Turns off loading the external DTD, so parsing the SVG does not fetch the DTD that the
		// file declares.
		xml.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		assertEquals("svg", xml.newDocumentBuilder().parse(svg).getDocumentElement().getNodeName());
		File pdf = new File(dataDir, "chart.pdf");
		click("saveImageButton");
		chooseFile(pdf, "pdf");
		// ISO-8859-1 maps each byte to one char, so the binary PDF is read without decoding errors
		// and its %PDF header and %%EOF trailer can be checked.
		String pdfText = Files.readString(pdf.toPath(), ISO_8859_1);
		assertTrue(pdfText.startsWith("%PDF") && pdfText.trim().endsWith("%%EOF"));

		click("clipboardButtonButton");
		waitFor(() -> Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));

		// printing asks the printer job for the page format; with no printer here the JDK says so,
		// and after OK nothing more is asked
		click("printButton");
		pressOptionButton(0);
		onEdt(() -> null);
		// After OK no dialog may still be showing, which proves that printing asked nothing more.
		assertTrue(onEdt(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof Dialog && w.isShowing())));
	}
}
