/*
 * Runs the program in sync-only mode in a separate JVM on a folder of persisted locations, then
 * checks the exit code and what was written to the location files. The reports come either from
 * the HTTP server started by PensoWebServiceStub on port 8080, which serves files from a service
 * folder, or from a GreenMail POP3 server on port 110. Each test stops its server in a finally
 * block so that the port is free for the next test.
 */
package net.alrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.alrevio.io.PensoXMLDao;
import net.alrevio.model.PensoLocation;
import net.alrevio.stub.PensoWebServiceStub;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

/**
 * "-d DIR -s" syncs and saves the locations of DIR without a window, in a program of its own.
 */
class PensoSyncOnlyTest extends PensoAppTestSupport {

	@Test
	void syncOnlySavesTheLocationsOfTheFolder() throws Exception {
		File service = newDataDir();
		File data = newDataDir();
		// scales.properties maps a scale id to its pin; the report file holds two daily reports,
		// so two summaries are expected.
		Files.writeString(new File(service, "scales.properties").toPath(), "0D1E = 1234\n");
		Files.writeString(new File(service, "0D1E.txt").toPath(), report("0D1E", "2024-05-01") + report("0D1E", "2024-05-02"));
		PensoLocation pl = persist(data, location("0D1E", "West hive"));
		HttpServer server = PensoWebServiceStub.start(8080, service);
		try {
			syncOnly(data);
		} finally {
			server.stop(0);
		}
		assertEquals(2, new PensoXMLDao().parse(pl.getFile()).getPensoRecordsSummaryList().size());
	}

	@Test
	void pop3SyncIsSavedWhileTheWebServiceIsDown() throws Exception {
		File data = newDataDir();
		PensoLocation pl = location("0D2E", "Mail hive");
		pl.setPop3Enabled(true);
		pl.setPop3Server("localhost");
		pl.setPop3Login("scales");
		pl.setPop3Password("secret");
		persist(data, pl);
		// The mail with subject 0D2E is delivered to the account that the location logs into.
		GreenMail mail = new GreenMail(new ServerSetup(110, "127.0.0.1", "pop3"));
		mail.start();
		try {
			mail.setUser("scales@localhost", "scales", "secret").deliver(GreenMailUtil.createTextEmail("scales@localhost",
					"scale@localhost", "0D2E", report("0D2E", "2024-05-01"), mail.getPop3().getServerSetup()));
			syncOnly(data);
			// Nothing is left on the server because this location does not keep its mails.
			assertEquals(0, mail.getReceivedMessages().length);
		} finally {
			mail.stop();
		}
		assertEquals(1, new PensoXMLDao().parse(pl.getFile()).getPensoRecordsSummaryList().size());
	}

	@Test
	void syncOnlyEndsWithAnErrorWhenALocationCannotBeSynced() throws Exception {
		File data = newDataDir();
		// No server is started in this test, so the location cannot be synced and the program must
		// exit with 1.
		persist(data, location("0D3E", "East hive"));
		assertEquals(1, exitOfSyncOnly(data));
	}

	private static void syncOnly(File data) throws Exception {
		assertEquals(0, exitOfSyncOnly(data));
	}

	/**
	 * Runs the program with -d DIR -s in a JVM of its own, with this JVM's class path and
	 * preferences, and waits for it to end.
	 */
	private static int exitOfSyncOnly(File data) throws Exception {
		// Under Surefire the test class path is in surefire.test.class.path, while java.class.path
		// may list only the booter, so the first property is preferred. The preferences root and
		// user.home are passed on so the child JVM reads the same preferences as this one.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				"-Duser.home=" + System.getProperty("user.home"),
				PensoApp.class.getName(), "-d", data.getPath(), "-s").inheritIO().start();
		// waitFor returns false on timeout, and the assertion then fails before exitValue, which
		// would throw on a process that is still running.
		assertEquals(true, p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}
}
