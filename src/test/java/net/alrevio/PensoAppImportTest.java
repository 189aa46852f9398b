package net.alrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import net.alrevio.io.PensoXMLDao;
import net.alrevio.model.PensoLocation;
import net.alrevio.protocol.PensoSMSProtocol;
import net.alrevio.view.PensoLocationGroupPanel;
import net.alrevio.view.PensoLocationPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Data comes in by -f (a location file, also drawn as PNG with -p) and by the clipboard (scale SMS).
 */
class PensoAppImportTest extends PensoAppTestSupport {

	/** A version 1 frame of the scale 0100. */
	static final String SMS = "#%='.9$$k+$$(5@(ic$$A+a%$A+W%$A+R%$A+M%$A+H%$@+C%$@+>%$@+9%$@+/%$@+/%$@+9%$?+R%$>++&$=+D&$>+X&$?+,'$?+J'$@+c'$C+6'$D+g&$D+X&$D+N&$D+?&$D+5&$$$$$$D#";

	static File dataDir;
	static File locationFile;

	@BeforeAll
	static void startWithALocationFile() throws Exception {
		locationFile = new File(newDataDir(), "0A1B_1.xml.gz");
		PensoLocation visited = location("0A1B", "Visited hive");
		visited.getPensoRecordsSummaryList().addAll(new PensoSMSProtocol().parse(SMS));
		new PensoXMLDao().persist(visited, locationFile);
		dataDir = newDataDir();
		persist(dataDir, location("0100", "Home hive"));

		start(false, "-d", dataDir.getPath(), "-f", locationFile.getPath());
	}

	@Test
	void fileOptionShowsTheLocationInTheTemporaryGroup() throws Exception {
		waitFor(() -> onEdt(() -> find(find(homeTab(), PensoLocationGroupPanel.class, null).get(0),
				PensoLocationPanel.class, null).stream()
				.anyMatch(p -> "Visited hive".equals(p.getPensoLocation().getName()))));

		// a file that does not exist is logged, and the start goes on
		File log = new File(dataDir, "missing-file.log");
		assertEquals(0, runMain(log, PensoAppImportTest.class, dataDir.getPath()), Files.readString(log.toPath()));
	}

	/**
	 * The program started with -f on a file that does not exist, in its own JVM: a tile's double
	 * click opens the location's days.
	 */
	public static void main(String[] args) {
		try {
			start(false, "-d", args[0], "-f", new File(args[0], "missing.xml").getPath());
			openFromTile("Home hive", "PRS_0100_1");
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	@Test
	void pngOptionWritesTheChartOfTheFileAndExits() throws Exception {
		File png = new File(locationFile.getParentFile(), "chart.png");
		assertEquals(0, runProgram(new File("png.log"), "-f", locationFile.getPath(), "-p", png.getPath(), "-x", "800", "-y", "600"));
		BufferedImage image = ImageIO.read(png);
		assertEquals(800, image.getWidth());
		assertEquals(600, image.getHeight());

		// without -f, or with a width that is no number: an error and no file
		File none = new File(locationFile.getParentFile(), "none.png");
		assertNotEquals(0, runProgram(new File("png-no-file.log"), "-p", none.getPath()));
		assertNotEquals(0, runProgram(new File("png-bad-width.log"), "-f", locationFile.getPath(), "-p", none.getPath(), "-x", "wide"));
		assertFalse(none.exists());
	}

	@Test
	void copiedScaleSmsIsImportedAndTextWithoutFramesChangesNothing() throws Exception {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		PensoLocation home = PensoApp.getApplication().getPensoLocationController().getPensoLocations("0100").get(0);
		File homeFile = new File(dataDir, "0100_1.xml.gz");

		clipboard.setContents(new StringSelection(SMS), null);
		pressOptionButton(0); // import: yes
		waitFor(() -> new PensoXMLDao().parse(homeFile).getPensoRecordsSummaryList().size() == 1);
		assertEquals(24, home.getPensoRecordsSummaryList().get(0).getPensoRecords().size());

		// The clipboard reports changed flavours only: it is emptied before the next text.
		Transferable empty = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[0];
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return false;
			}
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				throw new UnsupportedFlavorException(flavor);
			}
		};
		clipboard.setContents(empty, null);
		long saved = homeFile.lastModified();
		clipboard.setContents(new StringSelection("no frames in here"), null);
		// the program reads the clipboard when it handles a change: each is handled before the next
		onEdt(() -> null);
		clipboard.setContents(empty, null);
		onEdt(() -> null);
		clipboard.setContents(new StringSelection(SMS), null);
		// the framed text after it brings the only import offer
		pressOptionButton(1); // import: no
		assertNull(onEdt(() -> showingOptionPane()));
		assertEquals(1, home.getPensoRecordsSummaryList().size());
		assertEquals(saved, homeFile.lastModified());
	}
}
