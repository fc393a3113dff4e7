import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts SuDoku in MicroEmulator's headless host, as the phone starts it, and reads the canvas
// that the MIDlet shows (its class comes from MicroEmulator's MIDlet class loader).
abstract class HeadlessGame
{
	/**
	 * Waits first for any current screen, then for boardReady, so no test reads the board before
	 * the game has set it up.
	 */
	static DisplayAccess display;
	static Displayable canvas;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void startGame() throws Exception
	{
		Headless.main(new String[] {"SuDoku"});
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		waitFor(new Condition() { public boolean holds() { return display.getCurrent() != null; } });
		canvas = display.getCurrent();
		waitFor(new Condition() { public boolean holds() throws Exception { return (Boolean) field("boardReady"); } });
	}

	static void waitFor(Condition condition) throws Exception
	{
		// Polls every 10 ms and fails the test after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	// Presses a key as the phone does, and waits until the game has handled it.
	static void key(int keyCode) throws Exception
	{
		display.keyPressed(keyCode);
		// callSerially runs after the key event queued before it, so once the latch opens the game
		// has handled the key.
		final CountDownLatch handled = new CountDownLatch(1);
		display.getDisplay().callSerially(new Runnable() { public void run() { handled.countDown(); } });
		assertTrue(handled.await(5, TimeUnit.SECONDS));
	}

	static Object field(String name) throws Exception
	{
		// Only static fields can be read, since the value is taken with a null instance.
		Field f = canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int intField(String name) throws Exception
	{
		return (Integer) field(name);
	}

	static int[][] board() throws Exception
	{
		// This is the game's own array, so writing to it changes the game's board.
		return (int[][]) field("board");
	}

	static Object call(String name, Object... args) throws Exception
	{
		// Takes the first method with this name; overloads are not told apart.
		for (Method m : canvas.getClass().getDeclaredMethods())
		{
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	// Paints one frame off screen; fails where paint() throws.
	static void paintFrame() throws Exception
	{
		call("paint", Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
	}
}
