/*
 * Tests the scale's interface through the FTDI Service, which reads replies from the file named by
 * Service.FRAMES_PROPERTY. Writing that file makes a device present, and deleting it removes the
 * device. The five tests run in the order given by @Order and share the running app, the data
 * directory and the frames file, so each relies on the state left by the one before. Results are
 * read from the home tab's sync button tooltip and icon, from location files loaded with
 * PensoCache, and from the text components of the debug and info dialogs.
 */
package net.alrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ftdichip.ftd2xx.Service;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import net.alrevio.io.PensoCache;
import net.alrevio.service.PensoInterfaceService;
import net.alrevio.view.PensoInterfaceDebugDialog;
import net.alrevio.view.PensoInterfaceInfoDialog;
import net.alrevio.view.PensoInterfaceSyncDialog;

import org.jdesktop.application.ResourceMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The scale's USB interface, simulated by the frames file named in the system property: it is
 * detected, synced into the locations, driven from the debug console, described by the info
 * dialog, and its removal is seen as a disconnect.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PensoInterfaceTest extends PensoAppTestSupport {

	/** A version 1 frame of scale 0100 from 25.03.2010 21:00. */
	private static final String FRAME = "#%='.9$$k+$$(5@(ic$$A+a%$A+W%$A+R%$A+M%$A+H%$@+C%$@+>%$@+9%$@+/%$@+/%$@+9%$?+R%$>++&$=+D&$>+X&$?+,'$?+J'$@+c'$C+6'$D+g&$D+X&$D+N&$D+?&$D+5&$$$$$$D#";

	private static File dataDir;
	private static File frames;

	/**
	 * The frame with another day (char 2) and high scale id digit (char 12, ')' gives 0140).
	 */
	private static String frame(char day, char idHigh) {
		// Characters 0–1, 3–11 and 13 onward come from FRAME, so the result keeps FRAME's length.
		// For example, frame('=', ')') is FRAME with '=' at index 2 and ')' at index 12.
		return FRAME.substring(0, 2) + day + FRAME.substring(3, 12) + idHigh + FRAME.substring(13);
	}

	private static ResourceMap homeMap() {
		// Expected texts are taken from the home tab's resource map, so they follow the app's
		// current locale.
		return PensoApp.getInstance().getContext().getResourceMap(homeTab().getClass());
	}

	private static JButton syncButton() {
		return find(homeTab(), JButton.class, "syncWebButton").get(0);
	}

	private static PensoInterfaceService service() {
		return homeTab().getPensoInterfaceService();
	}

	private static List<String> days(String fileName) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH");
		// Returns the saved days as sorted "yyyy-MM-dd HH" strings, so the comparison does not
		// depend on the order in the file.
		return new PensoCache().load(new File(dataDir, fileName)).getPensoRecordsSummaryList().stream()
				.map(prs -> f.format(prs.getDate())).sorted().collect(Collectors.toList());
	}

	private static boolean syncDialogShowing() throws Exception {
		return onEdt(() -> Arrays.stream(Window.getWindows())
				.anyMatch(w -> w instanceof PensoInterfaceSyncDialog && w.isShowing()));
	}

	@BeforeAll
	static void startUnplugged() throws Exception {
		dataDir = newDataDir();
		// The frames file sits beside the data directory and is not written yet, so the app starts
		// with no device attached.
		frames = new File(dataDir.getParentFile(), dataDir.getName() + ".frames");
		// Set before start so the Service reads this file.
		System.setProperty(Service.FRAMES_PROPERTY, frames.getPath());
		persist(dataDir, location("0100", "Garden"));
		start(false, "-d", dataDir.getPath());
	}

	@Test
	@Order(1)
	void attachingTheDeviceShowsItOnTheSyncButton() throws Exception {
		// The unplugged icon is kept so the test can check that connecting replaces it.
		Object unplugged = onEdt(() -> syncButton().getIcon());
		Files.writeString(frames.toPath(), FRAME + "\n");

		// "Penso-Interface" is the fallback if the key is missing from the map.
		String connected = homeMap().getString("pensoInterface.connected.text", "Penso-Interface");
		waitFor(() -> onEdt(() -> connected.equals(syncButton().getToolTipText())));
		assertEquals(connected, onEdt(() -> find(PensoApp.getApplication().getMainFrame(), JLabel.class,
				"statusMessageLabel").get(0).getText()));
		ImageIcon icon = (ImageIcon) onEdt(() -> syncButton().getIcon());
		assertNotSame(unplugged, icon);
	}

	@Test
	@Order(2)
	void syncAddsTheDaysOfTheFileToTheLocations() throws Exception {
		// Two frames carry the '(' id digit with different day characters. The test expects both
		// as days of 0100, and the ')' frame as a new location 0140, which was never persisted.
		Files.writeString(frames.toPath(), frame('=', '(') + "\n" + frame('=', ')') + "\n"
				+ frame('<', '(') + "\n");

		startAction(homeTab(), "syncButtonClicked");
		// the dialog saves the locations and closes itself on "No Data"
		waitFor(() -> new File(dataDir, "0140_1.xml.gz").isFile());
		waitFor(() -> !syncDialogShowing());

		assertEquals(List.of("2010-03-24 21", "2010-03-25 21"), days("0100_1.xml.gz"));
		assertEquals(List.of("2010-03-25 21"), days("0140_1.xml.gz"));
		// Exactly one location for 0140, so the new scale is not added twice.
		assertEquals(1, PensoApp.getApplication().getPensoLocationController().getPensoLocations("0140").size());
	}

	@Test
	@Order(3)
	void debugConsoleSendsACommandAndShowsTheRecord() throws Exception {
		// This frame is the reply the console receives to its command.
		Files.writeString(frames.toPath(), FRAME + "\n");
		startAction(homeTab(), "pensoInterfaceButtonClicked");
		PensoInterfaceDebugDialog console = showing(PensoInterfaceDebugDialog.class);

		onEdt(() -> {
			find(console, JTextField.class, "inputTextField").get(0).setText("gsd 0");
			find(console, JButton.class, "sendButton").get(0).doClick();
			return null;
		});
		JTextPane output = find(console, JTextPane.class, "outputTextPane").get(0);
		waitFor(() -> onEdt(() -> output.getText().contains("* Record from ")));
		String text = onEdt(() -> output.getText());
		// The output holds the echoed command, then the raw reply line ending in CR LF, then the
		// decoded record.
		assertTrue(text.contains("gsd 0\n" + FRAME + "\r\n"), text);
		assertTrue(text.contains("Found 1 Penso SMS-Data string!\n* Record from Thu Mar 25 21:00:00"), text);
		onEdt(() -> {
			console.dispose();
			return null;
		});
	}

	@Test
	@Order(4)
	void infoDialogShowsTheDescriptorAndLinkSettings() throws Exception {
		// Opened through the menu item and queued with later, since the test answers the dialog
		// afterwards.
		later(() -> find(PensoApp.getApplication().getView().getMenuBar(), JMenuItem.class, "interfaceInfoMenuItem")
				.get(0).doClick());
		PensoInterfaceInfoDialog info = showing(PensoInterfaceInfoDialog.class);

		String text = onEdt(() -> find(info, JTextArea.class, "textArea").get(0).getText());
		assertTrue(text.contains("Product description: Penso-Interface\n"), text);
		assertTrue(text.contains("baudRate=115200, dataBits=DATA_BITS_8, stopBits=STOP_BITS_1, parity=NONE, flowControl=NONE"), text);
		onEdt(() -> {
			info.dispose();
			return null;
		});
	}

	@Test
	@Order(5)
	void removingTheDeviceDuringASyncDisconnectsAndEndsTheSync() throws Exception {
		// a reply without a frame leaves the sync waiting for the next one
		Files.writeString(frames.toPath(), "x\n");
		// Counted before the sync so the test can check that the sync dialog's observer is removed
		// again once the dialog closes.
		int observers = service().countObservers();
		startAction(homeTab(), "syncButtonClicked");
		showing(PensoInterfaceSyncDialog.class);

		// Deleting the file unplugs the device while the sync dialog is still waiting for a frame.
		Files.delete(frames.toPath());
		String disconnected = homeMap().getString("pensoInterface.disconnected.text");
		waitFor(() -> onEdt(() -> disconnected.equals(syncButton().getToolTipText())));
		waitFor(() -> !syncDialogShowing());
		// the closed dialog no longer listens, so the next sync has one dialog asking for records
		assertEquals(observers, service().countObservers());
	}
}
