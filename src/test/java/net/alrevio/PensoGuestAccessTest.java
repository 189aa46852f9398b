/*
 * Tests guest access in a location's settings dialog against a server started by
 * PensoWebServiceStub, which works from the files in a service directory. Setup writes a scales
 * file listing three scale ids. It writes an access record for 0B1C owned by another uid and one
 * for 0B3C owned by this app's uid, and leaves 0B2C without a record. It then persists the three
 * locations and starts the app. Each test opens the dialog and waits for the status the check
 * reaches. It may then toggle access, and it always closes the dialog with Cancel so the next test
 * can open the dialog again.
 */
package net.alrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import net.alrevio.model.PensoGuestAccess.GuestAccessStatus;
import net.alrevio.model.PensoLocation;
import net.alrevio.stub.PensoWebServiceStub;
import net.alrevio.view.PensoLocationSettingsDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Guest access in the location settings dialog against the web-service stand-in (port 8080): the
 * check when the dialog opens, enable and disable.
 */
class PensoGuestAccessTest extends PensoAppTestSupport {

	static File service;
	static HttpServer server;

	@BeforeAll
	static void startAll() throws Exception {
		service = newDataDir();
		File data = newDataDir();
		Files.writeString(new File(service, "scales.properties").toPath(), "0B1C = 1234\n0B2C = 1234\n0B3C = 1234\n");
		// The app's uid is read before start so that 0B3C's record names this computer and its
		// check yields PRIMARY.
		String uid = PensoApp.getApplication().getUid();
		Files.writeString(new File(service, "0B1C.access.xml").toPath(), guestAccess("1111111", "another computer"));
		Files.writeString(new File(service, "0B3C.access.xml").toPath(), guestAccess("3333333", uid));
		for (String id : new String[] { "0B1C", "0B2C", "0B3C" }) {
			persist(data, location(id, "Hive " + id));
		}
		// The port is fixed, so setup fails if another process already holds 8080.
		server = PensoWebServiceStub.start(8080, service);
		start(false, "-d", data.getPath());
	}

	@AfterAll
	static void stopAll() {
		server.stop(0);
	}

	@Test
	void checkShowsTheStoredAccessOfAnotherComputer() throws Exception {
		PensoLocation pl = open("0B1C");
		// The status is set off the test thread, so it is polled. A record owned by another uid
		// gives SECONDARY, and its stored code is kept.
		waitFor(() -> pl.getGuestAccess() != null && pl.getGuestAccess().getStatus() == GuestAccessStatus.SECONDARY);
		assertEquals("1111111", pl.getGuestAccess().getCode());
		close();
	}

	@Test
	void enableStoresANewCodeOnTheServer() throws Exception {
		PensoLocation pl = open("0B2C");
		// 0B2C has no record, so the check gives OPEN; the button is clicked only after that.
		waitFor(() -> pl.getGuestAccess() != null && pl.getGuestAccess().getStatus() == GuestAccessStatus.OPEN);
		clickGuestAccessButton();
		waitFor(() -> pl.getGuestAccess().getStatus() == GuestAccessStatus.PRIMARY);
		// The server's file must now hold the newly generated code and this computer's uid.
		String record = Files.readString(new File(service, "0B2C.access.xml").toPath());
		assertEquals(true, record.contains("<code>" + pl.getGuestAccess().getCode() + "</code>")
				&& record.contains(PensoApp.getApplication().getUid()));
		close();
	}

	@Test
	void disableDeletesTheAccessOnTheServer() throws Exception {
		PensoLocation pl = open("0B3C");
		waitFor(() -> pl.getGuestAccess() != null && pl.getGuestAccess().getStatus() == GuestAccessStatus.PRIMARY);
		clickGuestAccessButton();
		// Disabling asks for confirmation in a JOptionPane. Every showing window is searched on
		// the event dispatch thread until one holding an option pane appears.
		AtomicReference<JOptionPane> confirm = new AtomicReference<JOptionPane>();
		waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && !find(w, JOptionPane.class, null).isEmpty()) {
					confirm.set(find(w, JOptionPane.class, null).get(0));
				}
			}
			return confirm.get() != null;
		}));
		onEdt(() -> {
			// Setting the pane's value to YES_OPTION answers the question as pressing Yes would.
			confirm.get().setValue(JOptionPane.YES_OPTION);
			return null;
		});
		waitFor(() -> pl.getGuestAccess().getStatus() == GuestAccessStatus.OPEN);
		assertFalse(new File(service, "0B3C.access.xml").exists());
		close();
	}

	/**
	 * Opens the settings dialog of the location as its tile's "preferences" item does.
	 */
	private static PensoLocation open(String scaleId) throws Exception {
		PensoLocation pl = onEdt(() -> PensoApp.getApplication().getPensoLocationController().getPensoLocations(scaleId).get(0));
		// Queued with invokeLater and then awaited with showing, so the test thread does not
		// depend on when the edit call returns.
		EventQueue.invokeLater(() -> {
			PensoApp.getApplication().getPensoLocationController().setSelectedPensoLocation(pl);
			PensoApp.getApplication().getPensoLocationController().editSelectedPensoLocation();
		});
		showing(PensoLocationSettingsDialog.class);
		return pl;
	}

	private static void clickGuestAccessButton() throws Exception {
		JButton button = find(showing(PensoLocationSettingsDialog.class), JButton.class, "guestAccessButton").get(0);
		// A click on a disabled button does nothing, so the test waits until the button is
		// enabled.
		waitFor(() -> onEdt(() -> button.isEnabled()));
		EventQueue.invokeLater(() -> button.doClick());
	}

	private static void close() throws Exception {
		PensoLocationSettingsDialog dialog = showing(PensoLocationSettingsDialog.class);
		onEdt(() -> {
			find(dialog, JButton.class, "cancelButton").get(0).doClick();
			return null;
		});
		// Waits until the dialog is gone so the next test's showing call cannot return this closed
		// dialog.
		waitFor(() -> onEdt(() -> !dialog.isShowing()));
	}
}
