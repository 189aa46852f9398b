package net.alrevio.view;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JToggleButton;

import net.alrevio.PensoApp;
import net.alrevio.PensoAppTestSupport;
import net.alrevio.controller.PensoLocationController;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoLocationTableModel;

import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The home tab's table view: the row the keys move to is the selected location.
 */
class PensoHomeTabTest extends PensoAppTestSupport {

	@Test
	void tableViewKeysSelectTheLocationOfTheRow() throws Exception {
		File dataDir = newDataDir();
		persist(dataDir, location("0A1B", "North hive"));
		persist(dataDir, location("0C2D", "South hive"));
		start(false, "-d", dataDir.getPath());
		PensoLocationController controller = PensoApp.getApplication().getPensoLocationController();

		JXTable table = onEdt(() -> {
			find(homeTab(), JToggleButton.class, "viewTableToggleButton").get(0).doClick();
			return find(homeTab(), JXTable.class, null).get(0);
		});
		PensoLocation clicked = onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false,
					MouseEvent.BUTTON1));
			return controller.getSelectedPensoLocation();
		});
		PensoLocation below = onEdt(() -> {
			for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
				table.dispatchEvent(new KeyEvent(table, id, System.currentTimeMillis(), 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
			}
			return ((PensoLocationTableModel) table.getModel()).getPensoLocation(table.convertRowIndexToModel(1));
		});
		assertSame(below, controller.getSelectedPensoLocation());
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
