/*
 * Tests the records summary tab of four locations persisted before the app starts. North has four
 * days; one is set to version 2 and one record has a quoted remark. South has three days, East
 * two, and West two days whose hourly records are cleared. Each test opens a summary tab from a
 * tile with openFromTile and then acts through named buttons, mouse events, file choosers and
 * option dialogs. It reads results back from the table, the chart plot, the written export files,
 * or location files parsed by PensoXMLDao. The tests share one app and data directory, and both
 * the delete test and the notes test change South's file.
 */
package net.alrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import net.alrevio.io.PensoXMLDao;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordRemark;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.model.PensoRecordsSummaryTableModel;
import net.alrevio.view.PensoChartPanel;
import net.alrevio.view.PensoChartTab;
import net.alrevio.view.PensoExportCsvDialog;
import net.alrevio.view.PensoLocationNotesDialog;
import net.alrevio.view.PensoLocationPanel;
import net.alrevio.view.PensoRecordsTab;
import net.alrevio.view.PensoTab;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.jdesktop.swingx.JXTable;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The days of a location in the records summary tab, opened from its tile: a day opens its
 * records, the chart, exports, delete, notes; removing the location closes its tabs and clears the
 * selection.
 */
class PensoRecordsSummaryTabTest extends PensoAppTestSupport {

	static File dataDir;

	@BeforeAll
	static void startWithTwoLocations() throws Exception {
		dataDir = newDataDir();
		PensoLocation north = locationWithDays("0A1B", "North hive", 4);
		// Day 3 gets version 2, and the chart test expects it to be left out of the three plotted
		// days.
		north.getPensoRecordsSummaryList().get(3).setVersion(2); // test data
		PensoRecordRemark queen = new PensoRecordRemark();
		// The remark holds double quotes so the CSV test can check that they are doubled inside a
		// quoted field.
		queen.setText("Queen \"B\"");
		north.getPensoRecordsSummaryList().get(1).getPensoRecords().get(6).setRemark(queen);
		persist(dataDir, north);
		persist(dataDir, locationWithDays("0C2D", "South hive", 3));
		persist(dataDir, locationWithDays("0E3F", "East hive", 2));
		// days sent as daily summaries, without hourly records
		PensoLocation west = locationWithDays("0A4B", "West hive", 2);
		// Clearing each day's records leaves summaries with no hourly rows, which
		// aDayWithoutRecordsOpensToo relies on.
		west.getPensoRecordsSummaryList().forEach(prs -> prs.getPensoRecords().clear());
		persist(dataDir, west);
		start(false, "-d", dataDir.getPath());
	}

	static JXTable table(PensoTab tab) throws Exception {
		return onEdt(() -> find(tab, JXTable.class, "summaryTable").get(0));
	}

	static void click(PensoTab tab, String button) throws Exception {
		JButton b = onEdt(() -> find(tab, JButton.class, button).get(0));
		// The click goes through later, as do the other clicks that open a chooser or dialog the
		// test answers afterwards.
		later(b::doClick);
	}

	static PensoLocation saved(String fileName) {
		return new PensoXMLDao().parse(new File(dataDir, fileName));
	}

	@Test
	void aDoubleClickedDayOpensItsRecords() throws Exception {
		PensoTab summary = openFromTile("North hive", "PRS_0A1B_1");
		JXTable table = table(summary);
		assertEquals(4, onEdt(table::getRowCount));

		// Rows 1 and 2 each reopen the same records tab id, so each pass checks that the tab shows
		// that row's day.
		for (int row = 1; row < 3; row++) {
			doubleClick(table, row);
			// the selected tab shows that day's records
			PensoRecordsTab records = onEdt(() -> (PensoRecordsTab) find(PensoApp.getApplication().getView().getFrame(),
					JTabbedPane.class, null).get(0).getSelectedComponent());
			// Every day of a location opens under the same id PR_0A1B_1, so the day is told apart
			// by its records, not by the id.
			assertEquals("PR_0A1B_1", records.getId());
			assertEquals(summaryOf(table, row).getPensoRecords(), onEdt(() -> records.getPrtm().getPensoRecords()));
		}
	}

	@Test
	void aDayWithoutRecordsOpensToo() throws Exception {
		JXTable table = table(openFromTile("West hive", "PRS_0A4B_1"));
		// Row 1 of West has no hourly records, yet a records tab must still open with an empty
		// list.
		doubleClick(table, 1);
		PensoRecordsTab records = (PensoRecordsTab) tab("PR_0A4B_1");
		assertTrue(onEdt(() -> records.getPrtm().getPensoRecords().isEmpty()));
	}

	static void doubleClick(JXTable table, int row) throws Exception {
		onEdt(() -> {
			// The row is selected first, then a two-click BUTTON1 event is sent 5 px inside column
			// 0 of that row, as a real double click would be.
			table.setRowSelectionInterval(row, row);
			Rectangle cell = table.getCellRect(row, 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 5,
					cell.y + 5, 2, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	static PensoRecordsSummary summaryOf(JXTable table, int row) throws Exception {
		// convertRowIndexToModel maps the view row to the model row, so a sorted JXTable still
		// yields the day that was clicked.
		return onEdt(() -> (PensoRecordsSummary) table.getModel().getValueAt(table.convertRowIndexToModel(row),
				PensoRecordsSummaryTableModel.PENSO_RECORDS_SUMMARY_COLUMN));
	}

	@Test
	void chartShowsTheEnabledDaysHidesSeriesSavesAndCopies() throws Exception {
		PensoTab summary = openFromTile("North hive", "PRS_0A1B_1");
		click(summary, "chartButton");
		PensoTab chartTab = tab("CHART_0A1B_1");
		waitFor(() -> onEdt(() -> !find(chartTab, PensoChartPanel.class, null).isEmpty()));
		PensoChartPanel panel = onEdt(() -> find(chartTab, PensoChartPanel.class, null).get(0));
		XYPlot plot = panel.getChart().getXYPlot();
		// the test day is left out: three days of gain, temperature and rain
		assertEquals(3, plot.getDataset(0).getItemCount(0));
		assertEquals(3, plot.getDataset(3).getItemCount(0));
		assertNotNull(plot.getDataset(2));

		// the show button's popup hides and shows the rain
		JButton show = onEdt(() -> find(chartTab, JButton.class, "showButton").get(0));
		onEdt(() -> {
			// A press at (2, 2) inside the show button opens its popup of series check boxes.
			show.dispatchEvent(new MouseEvent(show, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false,
					MouseEvent.BUTTON1));
			return null;
		});
		JPopupMenu popup = showing(JPopupMenu.class);
		JCheckBox rain = onEdt(() -> find(popup, JCheckBox.class, "precipitationCheckBox").get(0));
		onEdt(() -> {
			rain.doClick();
			return null;
		});
		// Unchecking rain removes dataset 2 from the same plot at once.
		assertNull(plot.getDataset(2));
		// and it stays hidden when the chart is drawn again
		onEdt(() -> {
			((PensoChartTab) chartTab).refresh();
			return null;
		});
		waitFor(() -> onEdt(() -> !find(chartTab, PensoChartPanel.class, null).isEmpty()
				&& find(chartTab, PensoChartPanel.class, null).get(0) != panel));
		XYPlot redrawn = onEdt(() -> find(chartTab, PensoChartPanel.class, null).get(0).getChart().getXYPlot());
		assertNull(redrawn.getDataset(2));
		onEdt(() -> {
			rain.doClick();
			return null;
		});
		// Checking rain again puts dataset 2 back, this time on the redrawn plot.
		assertNotNull(redrawn.getDataset(2));

		File png = new File(dataDir, "north.png");
		click(chartTab, "saveImageButton");
		chooseFile(png, "png");
		// The saved image's width must equal export.png.width from the chart tab's resources, not
		// the on-screen size.
		assertEquals(PensoApp.getApplication().getContext().getResourceMap(PensoChartTab.class).getInteger("export.png.width"),
				ImageIO.read(png).getWidth());

		click(chartTab, "copyButton");
		// The copy reaches the clipboard asynchronously, so the test polls for an image flavour.
		waitFor(() -> Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
	}

	@Test
	void selectedDaysGoToCsvWithTheDialogsChoices() throws Exception {
		PensoTab summary = openFromTile("North hive", "PRS_0A1B_1");
		JXTable table = table(summary);
		onEdt(() -> {
			// Rows 0 and 1 are the first two days, and they make the two data lines.
			table.setRowSelectionInterval(0, 1);
			return null;
		});
		File csv = new File(dataDir, "days.csv");
		click(summary, "exportButton");
		chooseFile(csv, "csv");

		PensoExportCsvDialog dialog = showing(PensoExportCsvDialog.class);
		onEdt(() -> {
			// Index 3 is the "other" choice, which makes the delimiter text field's "|" apply.
			find(dialog, JComboBox.class, "delimiterComboBox").get(0).setSelectedIndex(3); // other
			find(dialog, JTextField.class, "delimiterTextField").get(0).setText("|");
			find(dialog, JCheckBox.class, "quotesCheckBox").get(0).setSelected(false);
			// The list indices are the model's column constants, so the list order is assumed to
			// match the table columns.
			find(dialog, JList.class, "fieldsList").get(0).setSelectedIndices(
					new int[] {PensoRecordsSummaryTableModel.DATE_COLUMN, PensoRecordsSummaryTableModel.WEIGHT_COLUMN,
							PensoRecordsSummaryTableModel.REMARKS_COLUMN});
			find(dialog, JButton.class, "exportButton").get(0).doClick();
			return null;
		});
		// An empty call on the event dispatch thread returns only after the queued write has run.
		onEdt(() -> null); // the dialog's caller writes
		List<String> lines = Files.readAllLines(csv.toPath());
		// One header line plus the two selected days.
		assertEquals(3, lines.size());
		// weight of the first two days after its date, then the remarks; a quote is doubled in a
		// quoted field
		assertTrue(lines.get(1).matches("1\\.0?5\\.\\S+ \\S+\\|42\\.3\\|"), lines.get(1));
		assertTrue(lines.get(2).endsWith("|43.3|\"Queen \"\"B\"\"\""), lines.get(2));
	}

	@Test
	void allDaysGoToXls() throws Exception {
		PensoTab summary = openFromTile("North hive", "PRS_0A1B_1");
		File xls = new File(dataDir, "days.xls");
		click(summary, "exportAllButton");
		chooseFile(xls, "xls");
		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
			Sheet sheet = book.getSheetAt(0);
			// getLastRowNum is zero-based, so 4 means one header row plus four day rows.
			assertEquals(4, sheet.getLastRowNum());
			for (int day = 0; day < 4; day++) {
				// Day d is expected to weigh 42.3 + d; for example, row 3 holds day 2 at 44.3.
				assertEquals(42.3 + day,
						sheet.getRow(1 + day).getCell(PensoRecordsSummaryTableModel.WEIGHT_COLUMN).getNumericCellValue(), 1e-9);
			}
			// The last row holds the fourth day, whose day of the month is 4.
			assertEquals(4, sheet.getRow(4).getCell(0).getLocalDateTimeCellValue().getDayOfMonth());
		}
	}

	@Test
	void deletedDaysAreDisabledAndSaved() throws Exception {
		PensoTab summary = openFromTile("South hive", "PRS_0C2D_1");
		JXTable table = table(summary);
		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		click(summary, "deleteButton");
		// Button 0 of the confirmation is Yes.
		pressOptionButton(0); // yes
		onEdt(() -> null); // the asking job saves
		List<PensoRecordsSummary> days = saved("0C2D_1.xml.gz").getPensoRecordsSummaryList();
		// The deleted day stays in the file but is disabled, so the count remains 3.
		assertEquals(3, days.size());
		assertFalse(days.get(0).isEnabled());
		assertTrue(days.get(1).isEnabled());
	}

	@Test
	void notesAreEditedAndSaved() throws Exception {
		PensoTab summary = openFromTile("South hive", "PRS_0C2D_1");
		click(summary, "notesButton");
		PensoLocationNotesDialog dialog = showing(PensoLocationNotesDialog.class);
		onEdt(() -> {
			find(dialog, JEditorPane.class, null).get(0).setText("Queen marked blue");
			find(dialog, JCheckBox.class, "shareNotesCheckBox").get(0).setSelected(true);
			find(dialog, JButton.class, "okButton").get(0).doClick();
			return null;
		});
		onEdt(() -> null); // the dialog's caller saves
		assertEquals("Queen marked blue", saved("0C2D_1.xml.gz").getNotes());
		assertTrue(saved("0C2D_1.xml.gz").isShareNotes());
	}

	@Test
	void removingTheLocationClosesItsTabs() throws Exception {
		PensoTab summary = openFromTile("East hive", "PRS_0E3F_1");
		// The East location object is taken from its tile on the home tab so it can be selected
		// for removal.
		PensoLocation east = onEdt(() -> find(homeTab(), PensoLocationPanel.class, null).stream()
				.map(PensoLocationPanel::getPensoLocation).filter(pl -> pl.getName().equals("East hive")).findFirst().get());
		// two days, two records tabs
		doubleClick(table(summary), 0);
		doubleClick(table(summary), 1);
		// Both days open under PR_0E3F_1, so the test counts two tabs with that id.
		waitFor(() -> onEdt(() -> find(PensoApp.getApplication().getView().getFrame(), PensoRecordsTab.class, null).stream()
				.filter(t -> t.getId().equals("PR_0E3F_1")).count() == 2));

		onEdt(() -> {
			PensoApp.getApplication().getPensoLocationController().setSelectedPensoLocation(east);
			return null;
		});
		// Removal asks for confirmation, so the call is queued with later and answered below.
		later(() -> PensoApp.getApplication().getPensoLocationController().removeSelectedPensoLocation());
		pressOptionButton(0); // yes
		// Removal must close both the summary tab and every records tab of the location.
		waitFor(() -> onEdt(() -> PensoApp.getApplication().getView().findTab("PRS_0E3F_1") == null
				&& PensoApp.getApplication().getView().findTab("PR_0E3F_1") == null));
		assertFalse(new File(dataDir, "0E3F_1.xml.gz").exists());
		// it stays selected no more: Edit and Remove grey out
		assertNull(PensoApp.getApplication().getPensoLocationController().getSelectedPensoLocation());
		assertFalse(onEdt(() -> find(homeTab(), JButton.class, "editButton").get(0).isEnabled()
				|| find(homeTab(), JButton.class, "removeButton").get(0).isEnabled()));
	}
}
