package net.alrevio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;

import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.model.PensoRecordsSummaryTableModel;
import net.alrevio.model.PensoRecordsTableModel;
import net.alrevio.protocol.PensoSMSProtocol;
import net.alrevio.view.ChartPreferencesDialog;
import net.alrevio.view.PensoArchiveLocationDialog;
import net.alrevio.view.PensoChartTab;
import net.alrevio.view.PensoExportCsvDialog;
import net.alrevio.view.PensoGuestLocationDialog;
import net.alrevio.view.PensoHomeTab;
import net.alrevio.view.PensoInterfaceDebugDialog;
import net.alrevio.view.PensoInterfaceSyncDialog;
import net.alrevio.view.PensoLocationNotesDialog;
import net.alrevio.view.PensoLocationSettingsDialog;
import net.alrevio.view.PensoRecordsSummaryTab;
import net.alrevio.view.PensoRecordsTab;
import net.alrevio.view.PensoUpdateDialog;

import org.junit.jupiter.api.Test;

/**
 * With German chosen, the screens show their German texts and no English one.
 */
class PensoGermanTextsTest extends PensoAppTestSupport {

	private static Properties texts(Class<?> c, String suffix) throws Exception {
		Properties p = new Properties();
		String name = "/" + c.getPackage().getName().replace('.', '/') + "/resources/" + c.getSimpleName() + suffix + ".properties";
		try (InputStream in = c.getResourceAsStream(name)) {
			p.load(in);
		}
		return p;
	}

	/**
	 * The texts of the labels, buttons and table headers below the container.
	 */
	private static List<String> shown(Container c) {
		List<String> shown = new ArrayList<String>();
		find(c, JLabel.class, null).forEach(l -> shown.add(l.getText()));
		find(c, AbstractButton.class, null).forEach(b -> shown.add(b.getText()));
		for (JTable t : find(c, JTable.class, null)) {
			for (int i = 0; i < t.getColumnCount(); i++) {
				shown.add(t.getColumnName(i));
			}
		}
		return shown;
	}

	/**
	 * The screen shows some German text of the classes' resources and none of their English
	 * texts that differ in German.
	 */
	private static void assertGerman(Container screen, Class<?>... classes) throws Exception {
		List<String> shown = onEdt(() -> shown(screen));
		boolean german = false;
		for (Class<?> c : classes) {
			Properties en = texts(c, "");
			Properties de = texts(c, "_de");
			for (String key : de.stringPropertyNames()) {
				String e = en.getProperty(key);
				if (key.endsWith("text") && e != null && !e.isEmpty() && !e.equals(de.getProperty(key))) {
					assertFalse(shown.contains(e), c.getSimpleName() + " shows English " + key + ": " + e);
					german |= shown.contains(de.getProperty(key));
				}
			}
		}
		assertTrue(german, "no German text in " + screen.getClass().getSimpleName() + ": " + shown);
	}

	@Test
	void screensShowGermanTexts() throws Exception {
		Preferences.userNodeForPackage(PensoApp.class).put("user.language", "de");
		PensoLocation pl = location("0100", "Stand");
		pl.setPensoRecordsSummaryList(new PensoSMSProtocol().parse(
				"#%='.9$$k+$$(5@(ic$$A+a%$A+W%$A+R%$A+M%$A+H%$@+C%$@+>%$@+9%$@+/%$@+/%$@+9%$?+R%$>++&$=+D&$>+X&$?+,'$?+J'$@+c'$C+6'$D+g&$D+X&$D+N&$D+?&$D+5&$$$$$$D#"));
		java.io.File dir = newDataDir();
		persist(dir, pl);
		start(false, "-d", dir.getPath());
		assertGerman(homeTab(), PensoHomeTab.class);

		PensoLocation loaded = PensoApp.getApplication().getPensoLocationController().getPensoLocations().get(0);
		PensoRecordsSummary day = loaded.getPensoRecordsSummaryList().get(0);
		onEdt(() -> {
			PensoApp.getApplication().getPensoRecordsSummaryController().openPensoRecordsSummary(loaded);
			PensoApp.getApplication().getPensoRecordController().openPensoRecords(loaded, day);
			PensoApp.getApplication().getPensoRecordsSummaryController().addPensoRecordsSummaryChart(loaded, List.of(day));
			return null;
		});
		Container window = PensoApp.getApplication().getMainFrame().getContentPane();
		assertGerman(find(window, PensoRecordsSummaryTab.class, null).get(0), PensoRecordsSummaryTab.class,
				PensoRecordsSummaryTableModel.class);
		assertGerman(find(window, PensoRecordsTab.class, null).get(0), PensoRecordsTab.class, PensoRecordsTableModel.class);
		waitFor(() -> onEdt(() -> find(window, org.jfree.chart.ChartPanel.class, null).size() == 2));
		assertGerman(find(window, PensoChartTab.class, null).get(0), PensoChartTab.class);

		Frame f = PensoApp.getApplication().getMainFrame();
		assertGerman(onEdt(() -> {
			PensoLocationSettingsDialog d = new PensoLocationSettingsDialog(f, false);
			d.setPensoLocation(loaded);
			return d;
		}), PensoLocationSettingsDialog.class);
		assertGerman(onEdt(() -> new PensoGuestLocationDialog(f, false)), PensoGuestLocationDialog.class);
		assertGerman(onEdt(() -> new PensoArchiveLocationDialog(f, false)), PensoArchiveLocationDialog.class);
		assertGerman(onEdt(() -> {
			PensoLocationNotesDialog d = new PensoLocationNotesDialog(f, false);
			d.setPensoLocation(loaded);
			return d;
		}), PensoLocationNotesDialog.class);
		assertGerman(onEdt(() -> new ChartPreferencesDialog(f, false)), ChartPreferencesDialog.class);
		assertGerman(onEdt(() -> new PensoExportCsvDialog(f, false)), PensoExportCsvDialog.class);
		assertGerman(onEdt(() -> new PensoUpdateDialog(f, false)), PensoUpdateDialog.class);
		assertGerman(onEdt(() -> new PensoInterfaceSyncDialog(f, false)), PensoInterfaceSyncDialog.class);
		assertGerman(onEdt(() -> new PensoInterfaceDebugDialog(f, false)), PensoInterfaceDebugDialog.class);
	}
}
