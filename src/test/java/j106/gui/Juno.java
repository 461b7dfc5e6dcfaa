package j106.gui;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lanvalia.JCustomEvent;

/**
 * Test helpers: starts the program as its main does, uses its menus, answers
 * its dialogues from another thread and reads what the MIDI stand-in receives.
 */
public final class Juno {

	public static final String JUNO = "Juno-106 stand-in";

	private static String pending = "";
	private static List<Thread> answerers = new ArrayList<Thread>();

	private Juno() {
	}

	/** Starts the program with no saved settings. */
	public static Core start() {
		new File("j106.cfg").delete();
		return new Core();
	}

	/**
	 * Closes the program's ports, if any, and its windows; fails if a dialogue
	 * step given to answer was never reached.
	 */
	public static void close(Core core) {
		if (core != null) {
			core.disableMidiInPort();
			core.disableMidiOutPort();
			core.disableMidiThruPort();
		}
		// on the event thread: disposed from another thread, a window can lose its
		// dispose to the event thread disposing it too, and never return
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		String unanswered;
		synchronized (Juno.class) {
			unanswered = pending;
			pending = "";
		}
		for (Thread t : answerers) {
			t.interrupt();
		}
		answerers.clear();
		if (!unanswered.isEmpty()) {
			throw new AssertionError("No dialogue for:" + unanswered);
		}
	}

	/** Clicks the menu item found by its path of texts, on the event thread. */
	public static void menu(Core core, String... path) {
		Component[] items = core.mainFrame.getJMenuBar().getComponents();
		JMenuItem found = null;
		for (String text : path) {
			found = null;
			for (Component c : items) {
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
					found = (JMenuItem) c;
				}
			}
			if (found == null) {
				throw new AssertionError("No menu item " + text);
			}
			if (found instanceof JMenu) {
				items = ((JMenu) found).getMenuComponents();
			}
		}
		JMenuItem item = found;
		onEdt(() -> item.doClick(0));
	}

	/**
	 * Answers the next dialogues in order, from another thread: each step
	 * clicks the button with its text, or with "type:" types into the text
	 * field of the dialogue, or with "close" closes the dialogue's window.
	 */
	public static void answer(String... steps) {
		settle();
		for (String step : steps) {
			expect(step);
		}
		Thread answerer = new Thread(() -> {
			for (String step : steps) {
				while (!perform(step)) {
					if (!pause(50)) {
						return;
					}
				}
				done(step);
			}
		});
		answerers.add(answerer);
		answerer.setDaemon(true);
		answerer.start();
	}

	/** Notes a step that is still to be answered. */
	private static synchronized void expect(String step) {
		pending += " " + step;
	}

	private static synchronized void done(String step) {
		pending = pending.replaceFirst(" " + Pattern.quote(step), "");
	}

	private static boolean perform(String step) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				if (step.equals("close")) {
					pause(100);
					onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
					return true;
				}
				Component c = step.startsWith("type:") ? find(w, JTextField.class, null) : find(w, AbstractButton.class, step);
				if (c != null && c.isEnabled()) {
					// after the dialogue's own handling of being shown
					pause(100);
					onEdt(() -> {
						if (c instanceof JTextField) {
							((JTextField) c).setText(step.substring(5));
						} else {
							((AbstractButton) c).doClick(0);
						}
					});
					return true;
				}
			}
		}
		return false;
	}

	private static Component find(Container container, Class<?> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return c;
			}
			if (c instanceof Container) {
				Component inner = find((Container) c, type, text);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	/** Approves the given files in the chooser once it shows, from another thread. */
	public static void choose(JFileChooser chooser, File... files) {
		settle();
		expect(files[0].getName());
		Thread answerer = new Thread(() -> {
			while (!chooser.isShowing()) {
				if (!pause(50)) {
					return;
				}
			}
			pause(100);
			onEdt(() -> {
				if (chooser.isMultiSelectionEnabled()) {
					chooser.setSelectedFiles(files);
				} else {
					chooser.setSelectedFile(files[0]);
				}
				chooser.approveSelection();
			});
			done(files[0].getName());
		});
		answerers.add(answerer);
		answerer.setDaemon(true);
		answerer.start();
	}

	/** Sends a GUI event of the editor panel as its controls do, on the event thread. */
	public static void event(Core core, JunoGui.ComponentId id, int value) {
		onEdt(() -> core.junoGui.g.processEvent(new JCustomEvent(id, value)));
	}

	public static void release(Core core, JunoGui.ComponentId id) {
		JCustomEvent e = new JCustomEvent(id, 0);
		e.setType(JCustomEvent.EventType.RELEASE);
		onEdt(() -> core.junoGui.g.processEvent(e));
	}

	/** Runs the action and returns what it printed on standard output. */
	public static String output(Runnable action) {
		PrintStream original = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(original);
		}
		return buffer.toString();
	}

	/**
	 * Runs the action and returns the messages that the Juno-106 stand-in
	 * printed meanwhile, in hex.
	 */
	public static List<String> sent(Runnable action) {
		List<String> messages = new ArrayList<String>();
		for (String line : output(action).split("\n")) {
			if (line.startsWith(JUNO + " ")) {
				messages.add(line.substring(JUNO.length() + 1));
			}
		}
		return messages;
	}

	public static void onEdt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the event thread has finished its work, such as closing a dialogue. */
	public static void settle() {
		onEdt(() -> {
		});
	}

	/**
	 * Waits until the windows have handled every event that the display sent
	 * them, such as the resizes that follow a pack, and returns the
	 * component's width as the user then sees it.
	 */
	public static int settledWidth(Component c) {
		try {
			new Robot().waitForIdle();
		} catch (AWTException e) {
			throw new RuntimeException(e);
		}
		return c.getWidth();
	}

	/** @return false if interrupted */
	public static boolean pause(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}
}
