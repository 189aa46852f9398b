/*
 * Starts the program in English with sync at start for one location, then drives the main window's
 * menu items on the event thread. One test switches the language and turns off sync at start, then
 * checks the relabelled tab and menu, the stored preference, and a restart in a new JVM whose main
 * prints its state. The other test sets chart colours in the dialog and checks them on a chart
 * opened afterwards, and that a language switch rebuilds that chart.
 */
package net.alrevio.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;

import net.alrevio.PensoApp;
import net.alrevio.PensoAppTestSupport;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The menus of the main window: language, synchronize at start, chart colours.
 */
class PensoViewMenuTest extends PensoAppTestSupport {

	private static File dataDir;

	@BeforeAll
	static void startWithSyncAtStart() throws Exception {
		dataDir = newDataDir();
		persist(dataDir, location("0A1B", "North hive"));
		// English is stored before the start, so the titles read first are English and the switch
		// to German changes them.
		Preferences.userNodeForPackage(PensoApp.class).put("user.language", "en");
		start(true, "-d", dataDir.getPath());
	}

	private static JMenuItem item(String name) {
		// Menu items are found by the name plus the suffix MenuItem.
		return find(PensoApp.getApplication().getView().getMenuBar(), JMenuItem.class, name + "MenuItem").get(0);
	}

	private static String homeTitle() {
		// Reads the resource map when called, so after a switch it returns the title in the new
		// language.
		return PensoApp.getApplication().getContext().getResourceMap(PensoHomeTab.class).getString("tab.title");
	}

	@Test
	void languageSwitchRelabelsTheOpenTabAndHoldsWithSyncOffAfterARestart() throws Exception {
		// this start synchronized its location
		assertNotNull(PensoApp.getApplication().getPensoLocationController().getPensoLocations().get(0).getMessageType());
		String englishTitle = onEdt(() -> homeTab().getTitle());
		String englishMenu = onEdt(() -> PensoApp.getApplication().getView().getMenuBar().getMenu(1).getText());

		onEdt(() -> {
			item("german").doClick();
			// Turns sync at start off; the assertion below reads the stored auto.sync value as
			// false.
			item("autoSync").doClick();
			return null;
		});
		String germanTitle = homeTitle();
		assertNotEquals(englishTitle, germanTitle);
		assertEquals(germanTitle, onEdt(() -> homeTab().getTitle()));
		assertNotEquals(englishMenu, onEdt(() -> PensoApp.getApplication().getView().getMenuBar().getMenu(1).getText()));
		assertFalse(Preferences.userNodeForPackage(PensoApp.class).getBoolean("auto.sync", true));

		// The restarted program must show the German title, have German selected and leave the
		// location's message type null, which shows that no sync ran at that start.
		assertEquals(germanTitle + "|true|null", runInNewJvm(PensoViewMenuTest.class, dataDir.getPath()).trim());
	}

	/**
	 * The next start of the program, in its own JVM: prints the home tab title, whether German is
	 * marked and the sync state of the location.
	 */
	public static void main(String[] args) throws Exception {
		start("-d", args[0]);
		System.out.println(onEdt(() -> homeTab().getTitle() + "|" + item("german").isSelected() + "|"
				+ PensoApp.getApplication().getPensoLocationController().getPensoLocations().get(0).getMessageType()));
		// System.exit ends the child JVM, which the Swing threads would otherwise keep running.
		System.exit(0);
	}

	@Test
	void chosenChartColoursReachAChartOpenedAfterwards() throws Exception {
		// invokeLater because the menu item opens a modal dialog.
		EventQueue.invokeLater(() -> item("chartColors").doClick());
		ChartPreferencesDialog dialog = showing(ChartPreferencesDialog.class);
		onEdt(() -> {
			// The dialog takes the weight colour from the preview label's background when OK is
			// pressed; alpha 120 from the slider is combined with that colour into the expected
			// paint.
			find(dialog.getContentPane(), JLabel.class, "weightColorPreviewLabel").get(0).setBackground(new Color(10, 200, 30));
			find(dialog.getContentPane(), JSlider.class, "weightAlphaSlider").get(0).setValue(120);
			find(dialog.getContentPane(), JSlider.class, "temperatureFillAlphaSlider").get(0).setValue(200);
			find(dialog.getContentPane(), JButton.class, "okButton").get(0).doClick();
			return null;
		});
		// the temperature fill opacity is saved over its whole range, as the other opacities are
		assertEquals(200, Preferences.userNodeForPackage(ChartPreferencesDialog.class)
				.getInt("chart.temperature.fill.color.alpha", -1));

		PensoLocation pl = PensoApp.getApplication().getPensoLocationController().getPensoLocations().get(0);
		PensoRecordsSummary prs = new PensoRecordsSummary();
		prs.setDate(new Date());
		prs.setWeight(BigDecimal.TEN);
		onEdt(() -> {
			// A chart with one summary is opened directly through the controller, after the
			// colours were chosen.
			PensoApp.getApplication().getPensoRecordsSummaryController().addPensoRecordsSummaryChart(pl, List.of(prs));
			return null;
		});
		waitFor(() -> onEdt(() -> chartPanels().size() == 1));
		XYPlot plot = onEdt(() -> chartPanels().get(0).getChart().getXYPlot());
		assertEquals(new Color(10, 200, 30, 120), plot.getRenderer(0).getSeriesPaint(0));

		// a language switch rebuilds the chart in place of the old one
		onEdt(() -> {
			item("english").doClick();
			return null;
		});
		// The switch replaces the panel's chart, so the plot changes while there is still exactly
		// one panel.
		waitFor(() -> onEdt(() -> chartPanels().size() == 1 && chartPanels().get(0).getChart().getXYPlot() != plot));
	}

	private static List<ChartPanel> chartPanels() {
		return find(PensoApp.getApplication().getView().getComponent(), ChartPanel.class, null);
	}
}
