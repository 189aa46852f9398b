/*
 * Tests comparing locations on the home tab through one program start, with the steps run in a
 * fixed order. The setup writes two locations, each with three daily weights in a different year,
 * and removes any old history file. The first step drags tiles onto the compare button with the
 * real mouse and checks the chart series, the axis range and the kept history. The second step
 * runs this class's main in a child JVM on the same data folder and history file, and that JVM
 * reopens the kept compare. Later steps clear the history and export the compare tab's chart in
 * four formats and to the clipboard.
 */
package net.alrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import net.alrevio.controller.PensoCompareController;
import net.alrevio.model.PensoCompareHistoryItem;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.view.PensoChartPanel;
import net.alrevio.view.PensoCompareComboBoxEditor;
import net.alrevio.view.PensoCompareTab;
import net.alrevio.view.PensoLocationPanel;

import org.w3c.dom.Document;
import org.jdesktop.application.ResourceMap;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.lowagie.text.pdf.PdfReader;

/**
 * Compare on the home tab: tiles dragged onto the compare button, the history across a restart
 * (a child JVM on the same data folder and history file), clearing it, and the compare tab's
 * image export. The steps run in order on one program start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PensoCompareTest extends PensoAppTestSupport {

	private static File dataDir;
	/**
	 * The history file is relative to the working directory, which the child JVM shares, so both
	 * JVMs read the same history.
	 */
	private static final File HISTORY = new File("history.xml");

	@BeforeAll
	static void startOnTwoLocations() throws Exception {
		// Removes the history left by an earlier run, so the first compare is the only entry kept.
		HISTORY.delete();
		dataDir = newDataDir();
		// The years differ so that each series name, such as "North hive (2023)", shows which
		// location it came from.
		persist(dataDir, records(location("0A1B", "North hive"), 2023, 40.0, 41.5, 42.0));
		persist(dataDir, records(location("0C2D", "South hive"), 2024, 30.0, 30.5, 32.5));
		start(false, "-d", dataDir.getPath());
	}

	@Test
	@Order(1)
	void droppedTilesAreComparedAndKept() throws Exception {
		JButton button = compareButton();
		drag(tileImage("North hive"), button);
		// The count label updates after the drop is handled, so waitForCount polls for it.
		waitForCount(button, "1");
		drag(tileImage("South hive"), button);
		waitForCount(button, "2");
		// Dropping tiles alone opens no compare tab; only the click below does.
		assertEquals(null, onEdt(() -> PensoApp.getApplication().getView().findTab("COMPARE")));

		click(button);
		assertEquals(List.of("North hive (2023)", "South hive (2024)"), compareSeries());
		// the weight axis keeps the fixed scale that the resources ask for
		assertEquals(new Range(-1.0, 5.0), onEdt(() -> find(PensoApp.getApplication().getView().findTab("COMPARE"),
				PensoChartPanel.class, null).get(0).getChart().getXYPlot().getRangeAxis().getRange()));
		// The history file names the compared locations in the order they were dropped.
		assertTrue(Files.readString(HISTORY.toPath()).contains("North hive, South hive"));

		// the same set in the other order is compared, but not kept twice
		showHome();
		drag(tileImage("South hive"), button);
		waitForCount(button, "1");
		drag(tileImage("North hive"), button);
		waitForCount(button, "2");
		click(button);
		// The compare tab is already open from the first compare, so this waits until its series
		// change to the new order.
		waitFor(() -> List.of("South hive (2024)", "North hive (2023)").equals(compareSeries()));
		JComboBox<?> box = compareBox();
		// Three items: the one kept compare plus the two items that remain once the history is
		// empty (see the clear step), so the reordered set added no entry.
		assertEquals(3, (int) onEdt(() -> box.getItemCount()));
	}

	@Test
	@Order(2)
	void historyIsReopenedAfterRestart() throws Exception {
		File log = new File(dataDir, "restart.log");
		// The child JVM gets the data folder as args[0]; exit code 0 means every assert in main
		// passed, and the log becomes the failure message.
		int rc = runMain(log, PensoCompareTest.class, dataDir.getPath());
		assertEquals(0, rc, Files.readString(log.toPath()));
	}

	/**
	 * The restarted program: the compare box offers the kept compare first; picking it with the
	 * mouse opens the compare tab again.
	 */
	public static void main(String[] args) {
		try {
			start(false, "-d", args[0]);
			JComboBox<?> box = compareBox();
			Object entry = onEdt(() -> box.getItemAt(0));
			assertEquals(3, (int) onEdt(() -> box.getItemCount()));
			// The kept entry holds both dropped locations.
			assertEquals(2, ((PensoCompareHistoryItem) entry).size());
			pick(box, entry);
			assertEquals(List.of("North hive (2023)", "South hive (2024)"), compareSeries());
			// Picking a kept entry does not add it to the history a second time.
			assertEquals(3, (int) onEdt(() -> box.getItemCount()));
			// An explicit exit is needed because the running Swing program would keep the child
			// JVM alive; the exit code is what the parent test checks.
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			// Any throwable, failed asserts included, gives exit code 1, and its stack trace goes
			// to the log.
			System.exit(1);
		}
	}

	@Test
	@Order(3)
	void clearLabelEmptiesTheHistory() throws Exception {
		JComboBox<?> box = compareBox();
		showHome();
		// The last item of the box is the entry that clears the history.
		pick(box, onEdt(() -> box.getItemAt(box.getItemCount() - 1)));
		waitFor(() -> onEdt(() -> box.getItemCount() == 2));
		assertEquals(0, PensoCompareController.getInstance().getHistory().size());
		// The cleared history must also be gone from the file, not only from the controller.
		assertEquals(0, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(HISTORY)
				.getElementsByTagName("PensoHistoryItems").getLength());
	}

	@Test
	@Order(4)
	void compareTabSavesAndCopiesItsImage() throws Exception {
		PensoCompareTab tab = onEdt(() -> (PensoCompareTab) PensoApp.getApplication().getView().findTab("COMPARE"));
		JButton save = find(tab, JButton.class, "saveImageButton").get(0);
		ResourceMap map = PensoApp.getInstance().getContext().getResourceMap(PensoCompareTab.class);
		// Each save call blocks until the exported file exists and is not empty.
		Image png = ImageIO.read(save(save, "png"));
		assertEquals(map.getInteger("export.png.width"), png.getWidth(null));
		assertEquals(map.getInteger("export.png.height"), png.getHeight(null));
		assertEquals(map.getInteger("export.png.width"), ImageIO.read(save(save, "jpg")).getWidth(null));
		DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
		// Stops the parser from loading the external DTD that the SVG file may declare.
		xml.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document svg = xml.newDocumentBuilder().parse(save(save, "svg"));
		assertEquals("svg", svg.getDocumentElement().getTagName());
		assertTrue(svg.getElementsByTagName("path").getLength() > 0);
		assertEquals(1, new PdfReader(save(save, "pdf").getPath()).getNumberOfPages());

		onEdt(() -> {
			find(tab, JButton.class, "copyButton").get(0).doClick();
			return null;
		});
		// The copied chart is drawn when it is read: on the event thread, as the tab paints it too.
		Image copied = onEdt(() -> (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor));
		// Reading the clipboard data draws the copied chart, so it must happen on the event
		// thread.
		assertTrue(copied.getWidth(null) > 0);
	}

	private static PensoLocation records(PensoLocation pl, int year, double... weights) {
		List<PensoRecordsSummary> list = new ArrayList<PensoRecordsSummary>();
		for (int i = 0; i < weights.length; i++) {
			PensoRecordsSummary prs = new PensoRecordsSummary();
			// GregorianCalendar months start at zero, so 4 is May; three weights in 2023 give
			// summaries at noon on 1, 2 and 3 May 2023.
			prs.setDate(new GregorianCalendar(year, 4, 1 + i, 12, 0).getTime());
			prs.setWeight(BigDecimal.valueOf(weights[i]));
			list.add(prs);
		}
		pl.setPensoRecordsSummaryList(list);
		return pl;
	}

	private static void showHome() throws Exception {
		onEdt(() -> {
			PensoApp.getApplication().getView().selectTab(homeTab());
			return null;
		});
	}

	private static JComboBox<?> compareBox() throws Exception {
		return onEdt(() -> find(homeTab(), JComboBox.class, "compareComboBox").get(0));
	}

	private static JButton compareButton() throws Exception {
		JComboBox<?> box = compareBox();
		// The compare button is part of the combo box's editor.
		return onEdt(() -> ((PensoCompareComboBoxEditor) box.getEditor()).getButton());
	}

	/**
	 * Waits until the compare button's count label shows the number of dropped locations.
	 */
	private static void waitForCount(JButton button, String count) throws Exception {
		// The first label inside the button is taken as its count label.
		waitFor(() -> onEdt(() -> count.equals(find(button, JLabel.class, null).get(0).getText())));
	}

	private static JLabel tileImage(String name) throws Exception {
		return onEdt(() -> {
			for (PensoLocationPanel p : find(homeTab(), PensoLocationPanel.class, null)) {
				if (name.equals(p.getPensoLocation().getName())) {
					return find(p, JLabel.class, "imageLabel").get(0);
				}
			}
			// null when no tile has that name.
			return null;
		});
	}

	/**
	 * The series names of the compare tab's chart, once it is open.
	 */
	private static List<String> compareSeries() throws Exception {
		waitFor(() -> onEdt(() -> PensoApp.getApplication().getView().findTab("COMPARE") != null));
		return onEdt(() -> {
			PensoChartPanel panel = find(PensoApp.getApplication().getView().findTab("COMPARE"),
					PensoChartPanel.class, null).get(0);
			// Each series key of the plot's dataset is read as the series name.
			TimeSeriesCollection ds = (TimeSeriesCollection) panel.getChart().getXYPlot().getDataset();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < ds.getSeriesCount(); i++) {
				names.add(String.valueOf(ds.getSeriesKey(i)));
			}
			return names;
		});
	}

	/**
	 * Chooses a file of the format in the file chooser the save button opens and returns it once
	 * written.
	 */
	private static File save(JButton button, String ext) throws Exception {
		File file = new File(dataDir, "chart-" + ext);
		// invokeLater, because the save button opens a modal chooser that would block
		// invokeAndWait.
		EventQueue.invokeLater(button::doClick);
		JDialog dialog = showing(JDialog.class);
		JFileChooser chooser = onEdt(() -> find(dialog, JFileChooser.class, null).get(0));
		onEdt(() -> {
			for (FileFilter f : chooser.getChoosableFileFilters()) {
				if (f instanceof FileNameExtensionFilter && ((FileNameExtensionFilter) f).getExtensions()[0].equals(ext)) {
					chooser.setFileFilter(f);
				}
			}
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		// One pass through the event queue after the approval, before the test looks for the
		// written file.
		onEdt(() -> null);
		// The test expects the extension to be appended to the chosen name, so ext "svg" gives
		// chart-svg.svg.
		File written = new File(dataDir, "chart-" + ext + "." + ext);
		assertTrue(written.length() > 0, written + " written");
		return written;
	}
}
