/*
 * Writes a service folder of pins, report files, a guest access file and update.xml, delivers two
 * scale mails, persists five locations and starts the program with sync at start and the update
 * check on. Tests then read the loaded locations on the event thread and the location files parsed
 * back from disk. The fixtures cover a right pin (0A1B), a wrong pin (0C2D), a shared location
 * (00AB), and two POP3 locations, of which only 0F4A keeps its mails. The server and the mail are
 * stopped after all tests.
 */
package net.alrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;

import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import net.alrevio.io.PensoXMLDao;
import net.alrevio.model.PensoLocation;
import net.alrevio.stub.PensoWebServiceStub;
import net.alrevio.view.PensoGuestLocationDialog;
import net.alrevio.view.PensoHomeTab;
import net.alrevio.view.PensoLocationPanel;
import net.alrevio.view.PensoUpdateDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

/**
 * Syncs against the web-service stand-in (port 8080) and GreenMail (POP3, port 110): at start,
 * from the toolbar, from a tile's popup and for a guest location; a wrong pin; the update dialog.
 * The Order(1) tests, and the Order(2) test first, read the state the sync at start left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PensoSyncTest extends PensoAppTestSupport {

	/** A report frame of scale 00AB, 2011-02-05 22:00. */
	private static final String SMS_00AB = "#'$)&/:9D3o+fO&$$$Pg$f$$%$FV$((HH%),J:&*0L,'+4Nc'.8PP(0<RB)3@T4*5DV&+7HXX+:LZJ,<Pa<-?Tc..DXee.IagR/NeiD0Sfk61Xfm(2bgoZ2ggqL3lhs>4nhu05qiwg5siy$$$b#";

	/**
	 * Tests append reports to this folder while the server is running, so the next sync picks them
	 * up.
	 */
	static File service;
	static HttpServer server;
	static GreenMail mail;

	@BeforeAll
	static void startAll() throws Exception {
		service = newDataDir();
		// 0C2D is registered with pin 1234, but its location is given 9999 below, which makes the
		// sync report it as forbidden.
		write("scales.properties", "0A1B = 1234\n0C2D = 1234\n00AB = 0000\n");
		write("0A1B.txt", report("0A1B", "2024-05-01") + report("0A1B", "2024-05-02"));
		write("0C2D.txt", report("0C2D", "2024-05-01"));
		write("00AB.txt", report("00AB", "2024-05-01"));
		// The guest code 7654321 is bound to this application's uid; the guest test types the same
		// code.
		write("00AB.access.xml", guestAccess("7654321", PensoApp.getApplication().getUid()));
		// The update dialog test expects this version on its label.
		write("update.xml", "<PensoUpdate><version>9.0.0</version></PensoUpdate>");
		server = PensoWebServiceStub.start(8080, service);

		mail = new GreenMail(new ServerSetup(110, "127.0.0.1", "pop3"));
		mail.start();
		GreenMailUser user = mail.setUser("scales@localhost", "scales", "secret");
		for (String id : new String[] { "0E3F", "0F4A" }) {
			// One mail per POP3 location, each with the scale id as its subject.
			user.deliver(GreenMailUtil.createTextEmail("scales@localhost", "scale@localhost", id,
					report(id, "2024-05-01"), mail.getPop3().getServerSetup()));
		}

		File data = newDataDir();
		persist(data, location("0A1B", "North hive"));
		PensoLocation wrongPin = location("0C2D", "South hive");
		wrongPin.setScalePin("9999");
		persist(data, wrongPin);
		PensoLocation sharing = location("00AB", "Shared hive");
		sharing.setScalePin("0000");
		persist(data, sharing);
		for (String id : new String[] { "0E3F", "0F4A" }) {
			PensoLocation pl = location(id, "Mail hive " + id);
			pl.setPop3Enabled(true);
			pl.setPop3Server("localhost");
			pl.setPop3Login("scales");
			pl.setPop3Password("secret");
			// Only 0F4A keeps its mail, so one message with subject 0F4A is left after the sync at
			// start.
			pl.setPop3KeepMails(id.equals("0F4A"));
			persist(data, pl);
		}
		// Set before start so that the start checks for updates and opens the update dialog.
		checkUpdates = true;
		start(true, "-d", data.getPath());
	}

	@AfterAll
	static void stopAll() {
		server.stop(0);
		mail.stop();
	}

	@Test
	@Order(2)
	void syncAtStartAndFromTheToolbarMergesAndSavesTheReports() throws Exception {
		PensoLocation pl = loaded("0A1B");
		assertEquals(2, pl.getPensoRecordsSummaryList().size());
		// The two reports are merged in memory and also saved to the file.
		assertEquals(2, new PensoXMLDao().parse(pl.getFile()).getPensoRecordsSummaryList().size());

		append("0A1B.txt", report("0A1B", "2024-05-03"));
		JButton sync = find(homeTab(), JButton.class, "syncWebButton").get(0);
		// The button is clicked only once it is enabled, so the click is not lost while it is
		// still disabled.
		waitFor(() -> onEdt(() -> sync.isEnabled()));
		onEdt(() -> {
			sync.doClick();
			return null;
		});
		// Polls the saved file until the appended third day appears in it.
		waitFor(() -> saved(pl, "2024-05-03"));
	}

	@Test
	@Order(1)
	void wrongPinIsReported() throws Exception {
		PensoLocation pl = loaded("0C2D");
		assertEquals(PensoLocation.MessageType.ERROR, pl.getMessageType());
		assertEquals(PensoApp.getApplication().getContext().getResourceMap(PensoHomeTab.class)
				.getString("sync.error.forbidden.text"), pl.getMessage());
		// A rejected pin merges nothing.
		assertEquals(0, pl.getPensoRecordsSummaryList().size());
	}

	@Test
	@Order(1)
	void pop3SyncReadsTheScaleMailsAndDeletesThemUnlessKept() throws Exception {
		for (String id : new String[] { "0E3F", "0F4A" }) {
			assertEquals(1, new PensoXMLDao().parse(loaded(id).getFile()).getPensoRecordsSummaryList().size());
		}
		MimeMessage[] left = mail.getReceivedMessages();
		assertEquals(1, left.length);
		assertEquals("0F4A", left[0].getSubject());
	}

	@Test
	@Order(1)
	void updateDialogOffersTheNewerVersion() throws Exception {
		PensoUpdateDialog dialog = showing(PensoUpdateDialog.class);
		assertEquals("9.0.0", onEdt(() -> find(dialog, JLabel.class, "availableVersionLabel").get(0).getText()));
		onEdt(() -> {
			// Closing the dialog keeps it from staying over the tests that follow.
			find(dialog, JButton.class, "updateLaterButton").get(0).doClick();
			return null;
		});
	}

	@Test
	void tilePopupSyncsItsLocation() throws Exception {
		PensoLocation pl = loaded("0A1B");
		append("0A1B.txt", report("0A1B", "2024-05-04"));
		JMenuItem item = onEdt(() -> {
			// A right press with the popup flag on the tile's image opens its popup. The sync item
			// is then searched in showing popups across all windows by its resource text, and null
			// is returned when none is found.
			JLabel image = find(homeTab(), PensoLocationPanel.class, null).stream()
					.filter(p -> p.getPensoLocation() == pl).findFirst().get().getImageLabel();
			image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1,
					true, MouseEvent.BUTTON3));
			String text = PensoApp.getApplication().getContext().getResourceMap(PensoLocationPanel.class)
					.getString("popup.menu.sync.text");
			for (Window w : Window.getWindows()) {
				for (JPopupMenu popup : find(w, JPopupMenu.class, null)) {
					for (JMenuItem i : find(popup, JMenuItem.class, null)) {
						if (popup.isShowing() && text.equals(i.getText())) {
							return i;
						}
					}
				}
			}
			return null;
		});
		onEdt(() -> {
			item.doClick();
			return null;
		});
		waitFor(() -> saved(pl, "2024-05-04"));
	}

	@Test
	void guestLocationIsAddedWithItsCodeAndSyncedFromTheOwner() throws Exception {
		// The summary count before the guest is added; the appended frame is expected to add
		// exactly one more day.
		int shared = loaded("00AB").getPensoRecordsSummaryList().size();
		// the guests' extra SMS data: a frame the owner has not uploaded yet
		append("00AB.txt", SMS_00AB + "\n");
		// invokeLater is used because the click opens a modal dialog, which would block a call
		// that waits for the event thread.
		EventQueue.invokeLater(() -> find(homeTab(), JButton.class, "addGuestButton").get(0).doClick());
		PensoGuestLocationDialog dialog = showing(PensoGuestLocationDialog.class);
		onEdt(() -> {
			find(dialog, JTextField.class, "guestCodeTextField").get(0).setText("7654321");
			find(dialog, JButton.class, "okButton").get(0).doClick();
			return null;
		});
		waitFor(() -> {
			PensoLocation guest = onEdt(() -> PensoApp.getApplication().getPensoLocationController().getPensoLocations()
					.stream().filter(PensoLocation::isGuest).findFirst().get());
			PensoLocation saved = new PensoXMLDao().parse(guest.getFile());
			return "7654321".equals(saved.getGuestPin()) && "Shared hive".equals(saved.getName())
					&& saved.getPensoRecordsSummaryList().size() == shared + 1;
		});
	}

	private static PensoLocation loaded(String scaleId) throws Exception {
		return onEdt(() -> PensoApp.getApplication().getPensoLocationController().getPensoLocations(scaleId).get(0));
	}

	/**
	 * Whether the location's saved file holds a summary of the day.
	 */
	private static boolean saved(PensoLocation pl, String day) {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe; dates
		// are formatted in the default time zone.
		return new PensoXMLDao().parse(pl.getFile()).getPensoRecordsSummaryList().stream()
				.anyMatch(prs -> new SimpleDateFormat("yyyy-MM-dd").format(prs.getDate()).equals(day));
	}

	private static void write(String name, String text) throws Exception {
		Files.writeString(new File(service, name).toPath(), text);
	}

	private static void append(String name, String text) throws Exception {
		Files.writeString(new File(service, name).toPath(), text, StandardOpenOption.APPEND);
	}
}
