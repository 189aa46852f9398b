package net.alrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import net.alrevio.view.PensoLocationPanel;

import org.junit.jupiter.api.Test;

/**
 * The program starts on a data folder given with -d and shows its locations on the home tab.
 */
class PensoAppStartTest extends PensoAppTestSupport {

	@Test
	void startShowsTheLocationsOfTheDataFolder() throws Exception {
		File dataDir = newDataDir();
		persist(dataDir, location("0A1B", "North hive"));
		persist(dataDir, location("0C2D", "South hive"));

		start(false, "-d", dataDir.getPath());

		List<String> names = onEdt(() -> find(homeTab(), PensoLocationPanel.class, null).stream()
				.map(p -> p.getPensoLocation().getName()).sorted().collect(Collectors.toList()));
		assertEquals(List.of("North hive", "South hive"), names);
		assertTrue(onEdt(() -> PensoApp.getApplication().getView().getFrame().isShowing()));

		// a location added now is saved in the folder given with -d
		PensoApp.getApplication().getPensoLocationController().savePensoLocation(location("0E3F", "East hive"));
		waitFor(() -> new File(dataDir, "0E3F_1.xml.gz").isFile());
	}
}
