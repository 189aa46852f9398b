package net.alrevio;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.InputEvent;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.alrevio.controller.PensoSettingsController;
import net.alrevio.io.PensoCache;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecord;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.view.PensoHomeTab;
import net.alrevio.view.PensoLocationPanel;
import net.alrevio.view.PensoTab;

import org.jdesktop.application.Application;

/**
 * Starts the program in the test JVM (one start per test class: surefire forks a JVM per class)
 * on a data folder of its own, and helps reading its Swing state.
 */
public abstract class PensoAppTestSupport {

	/**
	 * Whether start lets the program check for updates.
	 */
	protected static boolean checkUpdates = false;

	/**
	 * The last mouse move the program saw; start records them.
	 */
	private static volatile MouseEvent lastMove;

	/**
	 * A fresh data folder in the working directory, target/.
	 */
	protected static File newDataDir() throws Exception {
		return Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "data").toFile();
	}

	/**
	 * Writes the location into the data folder with PensoCache, as the program does.
	 */
	protected static PensoLocation persist(File dataDir, PensoLocation pl) throws Exception {
		Application.getInstance(PensoApp.class);
		PensoSettingsController settings = PensoSettingsController.getInstance();
		settings.setProperty("data.path", dataDir.getPath());
		settings.setProperty("use.home", "false");
		new PensoCache().persist(pl);
		return pl;
	}

	protected static PensoLocation location(String scaleId, String name) {
		PensoLocation pl = new PensoLocation();
		pl.setScaleId(scaleId);
		pl.setScalePin("1234");
		pl.setName(name);
		pl.setDescription(name);
		return pl;
	}

	/**
	 * A day's report of the scale as the web service and the mails carry it: one JSON line.
	 */
	protected static String report(String scaleId, String day) {
		return "{\"id\":\"" + scaleId + "\",\"date\":\"" + day + "\",\"time\":\"20\",\"type\":\"day\",\"w\":[30.5,30.7]}\n";
	}

	/**
	 * A guest access record as the program posts it to the web service.
	 */
	protected static String guestAccess(String code, String uid) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<PensoGuestAccess><code>" + code
				+ "</code><uid>" + uid + "</uid><date>2024-01-01T00:00:00Z</date></PensoGuestAccess>\n";
	}

	/**
	 * Starts the program with the arguments, with or without the sync at start, and waits until
	 * the home tab has loaded the locations.
	 */
	protected static PensoApp start(boolean autoSync, String... args) throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(PensoApp.class);
		prefs.putBoolean("auto.sync", autoSync);
		prefs.putBoolean("update.check", checkUpdates);
		prefs.remove("update.last.check");
		return start(args);
	}

	/**
	 * Starts the program with the arguments and the stored preferences, and waits until the home
	 * tab has loaded the locations (and synchronized them, if it does so at start).
	 */
	protected static PensoApp start(String... args) throws Exception {
		Application.launch(PensoApp.class, args);
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> lastMove = (MouseEvent) e, AWTEvent.MOUSE_MOTION_EVENT_MASK);
		waitFor(() -> onEdt(() -> PensoApp.getApplication().getView() != null
				&& PensoApp.getApplication().getView().findTab("HOME") != null
				&& find(homeTab(), javax.swing.JButton.class, "syncWebButton").get(0).isEnabled()));
		return PensoApp.getApplication();
	}

	/**
	 * Runs the main class in a new JVM with this test's class path, preferences and home, and
	 * returns what it prints on stdout.
	 */
	protected static String runInNewJvm(Class<?> main, String... args) throws Exception {
		Process p = new ProcessBuilder(command(main, args)).redirectError(new File(main.getSimpleName() + "-child.log")).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new AssertionError("child JVM failed: " + out);
		}
		return out;
	}

	protected static PensoHomeTab homeTab() {
		return (PensoHomeTab) PensoApp.getApplication().getView().findTab("HOME");
	}

	/**
	 * Runs the call on the event thread and returns its result.
	 */
	protected static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	protected interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Waits up to 20 s for the check to hold.
	 */
	protected static void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				if (check.ok()) {
					return;
				}
			} catch (RuntimeException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(100);
		}
	}

	/**
	 * The components of the type below the container (menu items included), with the name if it is
	 * not null.
	 */
	protected static <T extends Component> List<T> find(Container c, Class<T> type, String name) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (name == null || name.equals(child.getName()))) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type, name));
			}
			if (child instanceof javax.swing.JMenu) {
				found.addAll(find(((javax.swing.JMenu) child).getPopupMenu(), type, name));
			}
		}
		return found;
	}

	/**
	 * The centre of the component (or of the part given in its coordinates) on the screen. Without a
	 * window manager, AWT can keep a frame that was just shown at 0,0 for good while X shows it
	 * centred. So the point is moved by as much as the last mouse move seen in the same window lies
	 * off from where AWT places it: the move carries the screen point that X reported.
	 */
	protected static Point onScreen(Component c, Rectangle part) throws Exception {
		return onEdt(() -> {
			Rectangle r = part != null ? part : new Rectangle(c.getSize());
			Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
			SwingUtilities.convertPointToScreen(p, c);
			MouseEvent move = moveIn(c);
			if (move != null) {
				Point placed = move.getPoint();
				SwingUtilities.convertPointToScreen(placed, move.getComponent());
				p.translate(move.getXOnScreen() - placed.x, move.getYOnScreen() - placed.y);
			}
			return p;
		});
	}

	/**
	 * The last mouse move, if the program saw it in the window of the component and its target still
	 * shows. Call on the event thread.
	 */
	private static MouseEvent moveIn(Component c) {
		MouseEvent move = lastMove;
		return move != null && move.getComponent().isShowing()
				&& SwingUtilities.getRoot(move.getComponent()) == SwingUtilities.getRoot(c) ? move : null;
	}

	/**
	 * Moves the mouse to the aim, by a pixel to and fro, until the check holds: a program that is
	 * late sees the mouse move when it gets to it, and an aim that rests on what it saw improves.
	 */
	private static void hover(Robot robot, Callable<Point> aim, Check seen) throws Exception {
		int[] nudge = { 0 };
		waitFor(() -> {
			Point p = aim.call();
			robot.mouseMove(p.x + nudge[0], p.y);
			nudge[0] ^= 1;
			return seen.ok();
		});
	}

	/**
	 * Moves the mouse onto the centre of the component (or of the part) and waits until the program
	 * has seen it move there. Until it has seen a move in that window, the mouse aims at the window's
	 * centre, which lies in the window wherever X shows it.
	 */
	private static void moveOnto(Robot robot, Component c, Rectangle part) throws Exception {
		hover(robot, () -> onEdt(() -> moveIn(c) != null) ? onScreen(c, part) : onScreen(SwingUtilities.getRoot(c), null),
				() -> onEdt(() -> {
					MouseEvent move = moveIn(c);
					return move != null && SwingUtilities.isDescendingFrom(move.getComponent(), c) && (part == null
							|| part.contains(SwingUtilities.convertPoint(move.getComponent(), move.getPoint(), c)));
				}));
	}

	/**
	 * Presses the mouse on one component, moves it onto the other and releases it: a real drag and
	 * drop. It goes by what the program's drag source reports: X drops nothing on a target that has
	 * not yet answered and ends a drag that starts after the release only at the next one; so the
	 * release waits until the target under the mouse has taken the drag, and the next step until the
	 * drag has ended.
	 */
	protected static void drag(Component from, Component to) throws Exception {
		DragSource source = onEdt(() -> {
			for (MouseListener l : from.getMouseListeners()) {
				if (l instanceof DragGestureRecognizer) {
					return ((DragGestureRecognizer) l).getDragSource();
				}
			}
			return null;
		});
		AtomicReference<DragSourceEvent> last = new AtomicReference<DragSourceEvent>();
		DragSourceAdapter watch = new DragSourceAdapter() {
			@Override
			public void dragEnter(DragSourceDragEvent e) {
				last.set(e);
			}

			@Override
			public void dragOver(DragSourceDragEvent e) {
				dragEnter(e);
			}

			@Override
			public void dragDropEnd(DragSourceDropEvent e) {
				last.set(e);
			}
		};
		source.addDragSourceListener(watch);
		try {
			Robot robot = new Robot();
			robot.setAutoDelay(20);
			moveOnto(robot, from, null);
			Point p = onScreen(from, null);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			Point q = onScreen(to, null);
			for (int i = 1; i <= 20; i++) {
				robot.mouseMove(p.x + (q.x - p.x) * i / 20, p.y + (q.y - p.y) * i / 20);
			}
			Rectangle target = new Rectangle(q.x - to.getWidth() / 2, q.y - to.getHeight() / 2, to.getWidth(), to.getHeight());
			hover(robot, () -> q, () -> last.get() instanceof DragSourceDragEvent && target.contains(last.get().getLocation()));
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			waitFor(() -> last.get() instanceof DragSourceDropEvent);
			onEdt(() -> null);
		} finally {
			source.removeDragSourceListener(watch);
		}
	}

	/**
	 * Clicks the button with the mouse once the program has seen the mouse on it, releasing once it
	 * shows the button pressed.
	 */
	protected static void click(AbstractButton button) throws Exception {
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		moveOnto(robot, button, null);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> onEdt(() -> button.getModel().isPressed()));
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> onEdt(() -> !button.getModel().isPressed()));
	}

	/**
	 * Opens the combo box popup and clicks the item in it with the mouse, once the popup list shows
	 * the mouse on the item; then waits until the popup has closed.
	 */
	protected static void pick(JComboBox<?> box, Object item) throws Exception {
		JList<?> list = onEdt(() -> {
			box.showPopup();
			return ((BasicComboPopup) box.getUI().getAccessibleChild(box, 0)).getList();
		});
		waitFor(() -> onEdt(() -> list.isShowing()));
		int i = onEdt(() -> ((javax.swing.DefaultComboBoxModel<?>) box.getModel()).getIndexOf(item));
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		moveOnto(robot, list, onEdt(() -> list.getCellBounds(i, i)));
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> onEdt(() -> !list.isShowing()));
	}

	/**
	 * The command that runs the main class in a child JVM with this test's class path, (flushed)
	 * preferences and home.
	 */
	private static List<String> command(Class<?> main, String... args) throws Exception {
		Preferences.userRoot().flush();
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				"-Duser.home=" + System.getProperty("user.home"), main.getName()));
		command.addAll(List.of(args));
		return command;
	}

	/**
	 * Runs the program in a child JVM with the arguments, on the same preferences, home and display,
	 * and returns its exit code; its output goes to the log file.
	 */
	protected static int runProgram(File log, String... args) throws Exception {
		return runMain(log, PensoApp.class, args);
	}

	/**
	 * Runs the main method of the class in such a child JVM (e.g. a test's own steps after a
	 * restart).
	 */
	protected static int runMain(File log, Class<?> main, String... args) throws Exception {
		Process process = new ProcessBuilder(command(main, args)).redirectErrorStream(true).redirectOutput(log).start();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("program did not end");
		}
		return process.exitValue();
	}

	/**
	 * The option pane of a showing (modal) dialog, or null. Call on the event thread.
	 */
	protected static JOptionPane showingOptionPane() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && !find(w, JOptionPane.class, null).isEmpty()) {
				return find(w, JOptionPane.class, null).get(0);
			}
		}
		return null;
	}

	/**
	 * Waits for a showing option pane and presses its button with the index (0: yes/OK).
	 */
	protected static void pressOptionButton(int index) throws Exception {
		waitFor(() -> onEdt(() -> {
			JOptionPane pane = showingOptionPane();
			if (pane != null) {
				find(pane, JButton.class, null).get(index).doClick();
			}
			return pane != null;
		}));
	}

	/**
	 * Runs the named @Action of the object on the event thread without waiting for it, as a click
	 * does; for actions that show a modal dialog.
	 */
	protected static void startAction(Object actions, String name) {
		EventQueue.invokeLater(() -> Application.getInstance().getContext().getActionMap(actions)
				.get(name).actionPerformed(new ActionEvent(actions, ActionEvent.ACTION_PERFORMED, name)));
	}

	/**
	 * A location with days in a row from 1 May 2024, each with a record at every full hour: weight
	 * 40 kg + 1 kg a day + 0.1 kg an hour, temperature 10 °C + 0.5 °C an hour, 0.5 mm rain at noon.
	 */
	protected static PensoLocation locationWithDays(String scaleId, String name, int days) {
		PensoLocation pl = location(scaleId, name);
		for (int d = 0; d < days; d++) {
			PensoRecordsSummary prs = new PensoRecordsSummary();
			for (int h = 0; h < 24; h++) {
				PensoRecord pr = new PensoRecord();
				pr.setDate(new GregorianCalendar(2024, 4, 1 + d, h, 0).getTime());
				pr.setWeight(new BigDecimal(40 + d).add(BigDecimal.valueOf(h, 1)));
				pr.setTemperature(BigDecimal.valueOf(100 + 5 * h, 1));
				pr.setPrecipitation(h == 12 ? new BigDecimal("0.5") : BigDecimal.ZERO);
				prs.add(pr);
			}
			prs.setDate(prs.last().getDate());
			pl.getPensoRecordsSummaryList().add(prs);
		}
		return pl;
	}

	/**
	 * Double clicks the image of the location's tile, as a user opens its days, and returns the
	 * tab that shows up under the id.
	 */
	protected static PensoTab openFromTile(String name, String tabId) throws Exception {
		onEdt(() -> {
			for (PensoLocationPanel lp : find(homeTab(), PensoLocationPanel.class, null)) {
				if (lp.getPensoLocation().getName().equals(name)) {
					JLabel image = find(lp, JLabel.class, "imageLabel").get(0);
					image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false,
							MouseEvent.BUTTON1));
				}
			}
			return null;
		});
		return tab(tabId);
	}

	/**
	 * Waits for the open tab with the id.
	 */
	protected static PensoTab tab(String id) throws Exception {
		waitFor(() -> onEdt(() -> PensoApp.getApplication().getView().findTab(id) != null));
		return onEdt(() -> PensoApp.getApplication().getView().findTab(id));
	}

	/**
	 * Runs the job later on the event thread, for jobs that open a modal dialog.
	 */
	protected static void later(Runnable job) {
		EventQueue.invokeLater(job);
	}

	/**
	 * Waits for a showing window that is or holds a component of the type, and returns that
	 * component.
	 */
	protected static <T extends Component> T showing(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows()) {
				List<T> in = type.isInstance(w) ? List.of(type.cast(w)) : find(w, type, null);
				if (w.isShowing() && !in.isEmpty()) {
					found.set(in.get(0));
					return true;
				}
			}
			return false;
		}));
		return found.get();
	}

	/**
	 * Answers the showing file chooser with the file in the format of the extension, and waits
	 * until the job that asked has gone on.
	 */
	protected static void chooseFile(File file, String extension) throws Exception {
		JFileChooser chooser = showing(JFileChooser.class);
		onEdt(() -> {
			for (FileFilter filter : chooser.getChoosableFileFilters()) {
				if (filter instanceof FileNameExtensionFilter
						&& ((FileNameExtensionFilter) filter).getExtensions()[0].equals(extension)) {
					chooser.setFileFilter(filter);
				}
			}
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		onEdt(() -> null);
	}
}
