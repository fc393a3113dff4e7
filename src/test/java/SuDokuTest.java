/*
 * Plays the game through ten tests that JUnit runs in name order on one MIDlet started once, so
 * each step starts from the board, cursor, mode and screen the last one left. Keys go in through
 * key(), and private fields are read back by name after each one.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The jobs of the game, played in order on one MIDlet, as a player plays them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SuDokuTest extends HeadlessGame
{
	/**
	 * Kept for its command fields, for pause and resume, and to see quitting replace it.
	 */
	private static MIDlet midlet;

	@BeforeClass
	public static void start() throws Exception
	{
		startGame();
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void step01TitleScreenWithQuitAndHelp() throws Exception
	{
		assertEquals("SudokuCanvas", canvas.getClass().getName());
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(canvas);
		assertEquals("Quit", ((Command) commands.elementAt(0)).getLabel());
		assertEquals("Help", ((Command) commands.elementAt(1)).getLabel());

		// State 2 is the title screen, whose border must shrink within 200 ms.
		assertEquals(2, intField("screenState"));
		int border = intField("splashBorder");
		Thread.sleep(200);
		assertTrue(intField("splashBorder") < border);
		paintFrame();
	}

	@Test
	public void step02AnyKeyShowsThePuzzle() throws Exception
	{
		// Character i of the puzzle text, '0' for blank, fills board[i / 9][i % 9], whose first
		// index is the cursor column, so character 10 lands at column 1, row 1; nonzero characters
		// are given cells.
		key(Canvas.KEY_NUM1);
		assertEquals(0, intField("screenState"));
		String puzzle = (String) field("puzzleText");
		boolean[][] given = (boolean[][]) field("givenCells");
		for (int i = 0; i < 81; i ++)
		{
			int digit = puzzle.charAt(i) - '0';
			assertEquals(digit, board()[i / 9][i % 9]);
			assertEquals(digit != 0, given[i / 9][i % 9]);
		}
		assertEquals(4, intField("cursorX"));
		assertEquals(4, intField("cursorY"));
		paintFrame();
	}

	@Test
	public void step03CursorMovesAndWraps() throws Exception
	{
		// With the mode flag off, keys 2, 4, 6 and 8 move up, left, right and down, and -2 does
		// nothing.
		assertFalse((Boolean) field("numericKeyMode"));
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM4);
		assertCursor(3, 3);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM6);
		assertCursor(5, 4);
		key(-2);
		assertCursor(5, 4);

		// After -10 switches mode, -1 and -3 move up and left, and five presses of -4 take column
		// 4 past 8 back to 0. The last -10 restores the first mode.
		key(-10);
		key(-1);
		key(-3);
		assertCursor(4, 3);
		for (int i = 0; i < 5; i ++)
		{
			key(-4);
		}
		key(-2);
		assertCursor(0, 4);
		key(-10);
	}

	@Test
	public void step04EntriesCycleAndGivenCellsStay() throws Exception
	{
		int[] free = findCell(false);
		moveTo(free[0], free[1]);
		// Key 5 and fire -5 step an open cell from 0 to 9 and round again: two presses give 2,
		// fire gives 3, and seven more wrap to 0.
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM5);
		assertEquals(2, board()[free[0]][free[1]]);
		key(-5);
		assertEquals(3, board()[free[0]][free[1]]);
		for (int i = 3; i < 10; i ++)
		{
			key(Canvas.KEY_NUM5);
		}
		assertEquals(0, board()[free[0]][free[1]]);
		key(-10);
		key(Canvas.KEY_NUM7);
		assertEquals(7, board()[free[0]][free[1]]);
		key(Canvas.KEY_NUM0);
		assertEquals(0, board()[free[0]][free[1]]);
		key(-10);

		int[] given = findCell(true);
		int digit = board()[given[0]][given[1]];
		moveTo(given[0], given[1]);
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM0);
		assertEquals(digit, board()[given[0]][given[1]]);
	}

	@Test
	public void step05RepeatedDigitsAreMarkedUntilTheCursorMoves() throws Exception
	{
		// other is the first column in this row holding a digit; pressing 5 that many times on the
		// emptied cell repeats that digit.
		int[] free = findCell(false);
		int col = free[0], row = free[1], other = 0;
		while (board()[other][row] == 0)
		{
			other ++;
		}
		int digit = board()[other][row];
		moveTo(col, row);
		for (int i = 0; i < digit; i ++)
		{
			key(Canvas.KEY_NUM5);
		}
		// Read only once, so the check after the move needs the game to clear this same array
		// rather than replace it.
		boolean[][] conflict = (boolean[][]) field("conflictCells");
		assertTrue(conflict[col][row]);
		assertTrue(conflict[other][row]);
		for (int c = 0; c < 9; c ++)
		{
			for (int r = 0; r < 9; r ++)
			{
				assertTrue(!conflict[c][r] || board()[c][r] == digit);
			}
		}
		paintFrame();

		key(Canvas.KEY_NUM6);
		assertFalse(conflict[other][row]);
		moveTo(col, row);
		key(Canvas.KEY_NUM0);
	}

	@Test
	public void step06BackgroundSwitchIsKept() throws Exception
	{
		// loadAnimateSetting reads the stored switch back as 1 or 0; tileOffset must change while
		// the background runs.
		assertFalse((Boolean) field("animateBackground"));
		key(Canvas.KEY_STAR);
		assertTrue((Boolean) field("animateBackground"));
		assertEquals(1, call("loadAnimateSetting"));
		final int offset = intField("tileOffset");
		waitFor(new Condition() { public boolean holds() throws Exception { return intField("tileOffset") != offset; } });
		paintFrame();
		key(Canvas.KEY_POUND);
		assertFalse((Boolean) field("animateBackground"));
		assertEquals(0, call("loadAnimateSetting"));
	}

	@Test
	public void step07GreenKeySwitchesModeAndIsKept() throws Exception
	{
		key(-10);
		assertTrue((Boolean) field("numericKeyMode"));
		assertEquals(1, call("loadKeyMode"));
		key(-10);
		assertFalse((Boolean) field("numericKeyMode"));
		assertEquals(0, call("loadKeyMode"));
	}

	@Test
	public void step08HelpBackAndResume() throws Exception
	{
		int[][] before = copy(board());
		display.commandAction(command("helpCommand"), canvas);
		waitFor(new Condition() { public boolean holds() { return display.getCurrent() instanceof Form; } });
		assertEquals("Help", display.getCurrent().getTitle());
		display.commandAction(command("backCommand"), display.getCurrent());
		waitFor(new Condition() { public boolean holds() { return display.getCurrent() == canvas; } });
		assertArrayEquals(before, board());
		assertEquals(0, intField("screenState"));

		// The two mode presses cancel out, and through key() they wait until the resumed game
		// handles events.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		key(-10);
		key(-10);
		assertEquals(canvas, display.getCurrent());
		assertArrayEquals(before, board());
	}

	@Test
	public void step09FilledBoardIsSolvedAndAnimated() throws Exception
	{
		String puzzle = (String) field("puzzleText");
		int[][] solution = new int[9][9];
		for (int i = 0; i < 81; i ++)
		{
			solution[i / 9][i % 9] = puzzle.charAt(i) - '0';
		}
		// solve fills this array in place so each blank can then be entered.
		assertTrue(solve(solution));

		key(-10);
		for (int i = 0; i < 81; i ++)
		{
			if (puzzle.charAt(i) == '0')
			{
				assertFalse((Boolean) field("solved"));
				moveTo(i / 9, i % 9);
				key(Canvas.KEY_NUM0 + solution[i / 9][i % 9]);
			}
		}
		assertTrue((Boolean) field("solved"));
		// A countdown in solveStep must reach 0, leaving every cell given, so key 0 cannot change
		// the solution.
		assertTrue(intField("solveStep") > 0);
		waitFor(new Condition() { public boolean holds() throws Exception { return intField("solveStep") == 0; } });
		boolean[][] given = (boolean[][]) field("givenCells");
		for (int c = 0; c < 9; c ++)
		{
			for (int r = 0; r < 9; r ++)
			{
				assertTrue(given[c][r]);
			}
		}
		paintFrame();

		key(Canvas.KEY_NUM0);
		assertArrayEquals(solution, board());
	}

	@Test
	public void step10QuitEndsTheMidlet() throws Exception
	{
		display.commandAction(command("quitCommand"), canvas);
		waitFor(new Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != midlet; } });
	}

	private static void assertCursor(int col, int row) throws Exception
	{
		assertEquals(col, intField("cursorX"));
		assertEquals(row, intField("cursorY"));
	}

	/**
	 * Nine presses per axis reach any column or row because the cursor wraps; which keys are used
	 * depends on the mode.
	 */
	private static void moveTo(int col, int row) throws Exception
	{
		boolean arrows = (Boolean) field("numericKeyMode");
		for (int i = 0; i < 9 && intField("cursorX") != col; i ++)
		{
			key(arrows ? -4 : Canvas.KEY_NUM6);
		}
		for (int i = 0; i < 9 && intField("cursorY") != row; i ++)
		{
			key(arrows ? -2 : Canvas.KEY_NUM8);
		}
		assertCursor(col, row);
	}

	/**
	 * Scans columns then rows, so repeated calls return the same cell while the flags stay put.
	 */
	private static int[] findCell(boolean given) throws Exception
	{
		boolean[][] givenCells = (boolean[][]) field("givenCells");
		for (int c = 0; c < 9; c ++)
		{
			for (int r = 0; r < 9; r ++)
			{
				if (givenCells[c][r] == given)
				{
					return new int[] {c, r};
				}
			}
		}
		throw new AssertionError("no such cell");
	}

	private static Command command(String name) throws Exception
	{
		// Commands are static fields, hence get(null).
		Field f = midlet.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (Command) f.get(null);
	}

	private static int[][] copy(int[][] b)
	{
		int[][] c = new int[9][];
		for (int i = 0; i < 9; i ++)
		{
			c[i] = b[i].clone();
		}
		return c;
	}

	/**
	 * Fills the first empty cell with each digit that fits and recurses; on a dead end the cell
	 * goes back to 0 and the caller tries its next digit.
	 */
	private static boolean solve(int[][] b)
	{
		for (int c = 0; c < 9; c ++)
		{
			for (int r = 0; r < 9; r ++)
			{
				if (b[c][r] == 0)
				{
					for (int d = 1; d <= 9; d ++)
					{
						if (fits(b, c, r, d))
						{
							b[c][r] = d;
							if (solve(b))
							{
								return true;
							}
						}
					}
					b[c][r] = 0;
					return false;
				}
			}
		}
		return true;
	}

	private static boolean fits(int[][] b, int col, int row, int d)
	{
		for (int i = 0; i < 9; i ++)
		{
			// One pass covers column, row and box: for col 4, row 7 the box starts at 3, 6, and i
			// = 5 reads cell 4, 8.
			if (b[col][i] == d || b[i][row] == d || b[col / 3 * 3 + i / 3][row / 3 * 3 + i % 3] == d)
			{
				return false;
			}
		}
		return true;
	}
}
