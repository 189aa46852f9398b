/*
 * Checks a started program from end to end. A class-wide setup writes two locations into a new
 * data folder and starts the program on it with -d and with sync at start turned off. Each test
 * then reads the Swing state on the event thread. One test checks the home tab's tiles and that a
 * newly saved location reaches the folder. The other drives the home tab's table view with a
 * synthetic click and arrow key. The table view choice stays in the user preferences, so an
 * after-all step removes it.
 */
package net.alrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JToggleButton;

import net.alrevio.controller.PensoLocationController;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoLocationTableModel;
import net.alrevio.view.PensoHomeTab;
import net.alrevio.view.PensoLocationPanel;

import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program starts on a data folder given with -d and shows its locations on the home tab; in
 * its table view the row the keys move to is the selected location.
 */
class PensoAppStartTest extends PensoAppTestSupport {

	/**
	 * Shared with the first test, which watches this folder for the file that a new save writes.
	 */
	static File dataDir;

	@BeforeAll
	static void startWithTwoLocations() throws Exception {
		dataDir = newDataDir();
		persist(dataDir, location("0A1B", "North hive"));
		persist(dataDir, location("0C2D", "South hive"));

		// start returns only once the home tab's sync button is enabled, so both tests see the
		// locations already loaded.
		start(false, "-d", dataDir.getPath());
	}

	@Test
	void startShowsTheLocationsOfTheDataFolder() throws Exception {
		// The names are sorted because the test does not assert the order of the tiles.
		List<String> names = onEdt(() -> find(homeTab(), PensoLocationPanel.class, null).stream()
				.map(p -> p.getPensoLocation().getName()).sorted().collect(Collectors.toList()));
		assertEquals(List.of("North hive", "South hive"), names);
		assertTrue(onEdt(() -> PensoApp.getApplication().getView().getFrame().isShowing()));

		// a location added now is saved in the folder given with -d
		PensoApp.getApplication().getPensoLocationController().savePensoLocation(location("0E3F", "East hive"));
		// The save finishes off the test thread, so this polls for up to 20 s for the file that
		// the cache writes for scale id 0E3F.
		waitFor(() -> new File(dataDir, "0E3F_1.xml.gz").isFile());
	}

	@Test
	void tableViewKeysSelectTheLocationOfTheRow() throws Exception {
		PensoLocationController controller = PensoApp.getApplication().getPensoLocationController();
		JXTable table = onEdt(() -> {
			find(homeTab(), JToggleButton.class, "viewTableToggleButton").get(0).doClick();
			return find(homeTab(), JXTable.class, null).get(0);
		});
		PensoLocation clicked = onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			// Selecting row 0 and then clicking it makes the first row's location the controller's
			// selection.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false,
					MouseEvent.BUTTON1));
			return controller.getSelectedPensoLocation();
		});
		PensoLocation below = onEdt(() -> {
			for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
				// A Down arrow press and release moves the selection to view row 1;
				// convertRowIndexToModel maps that row through any sorting to the model's
				// location.
				table.dispatchEvent(new KeyEvent(table, id, System.currentTimeMillis(), 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
			}
			return ((PensoLocationTableModel) table.getModel()).getPensoLocation(table.convertRowIndexToModel(1));
		});
		assertSame(below, controller.getSelectedPensoLocation());
		// Shows that the key really moved the selection to a different location.
		assertNotSame(clicked, below);
	}

	/**
	 * The test classes after this one start in the block view again.
	 */
	@AfterAll
	static void forgetTableView() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(PensoHomeTab.class);
		prefs.remove("homeView");
		prefs.flush();
	}
}
