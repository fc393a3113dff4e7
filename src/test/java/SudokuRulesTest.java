/*
 * Checks the game's placement and solved rules on its live board array, overwritten in place,
 * calling its private methods by name.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// The rules that entries, conflict marks and the solve rest on.
public class SudokuRulesTest extends HeadlessGame
{
	@BeforeClass
	public static void start() throws Exception
	{
		startGame();
	}

	@Test
	public void placementIsCheckedInRowColumnAndBox() throws Exception
	{
		int[][] board = board();
		for (int c = 0; c < 9; c ++)
		{
			for (int r = 0; r < 9; r ++)
			{
				board[c][r] = 0;
			}
		}
		// With 5 at 0, 0, its own cell and 4, 4 accept 5; its row, column and box refuse it; 0
		// passes.
		board[0][0] = 5;
		assertEquals(true, call("isValidPlacement", 0, 0, 5));
		assertEquals(false, call("isValidPlacement", 8, 0, 5));
		assertEquals(false, call("isValidPlacement", 0, 8, 5));
		assertEquals(false, call("isValidPlacement", 2, 2, 5));
		assertEquals(true, call("isValidPlacement", 4, 4, 5));
		assertEquals(true, call("isValidPlacement", 8, 0, 0));
	}

	@Test
	public void onlyAFullBoardWithinTheRulesIsSolved() throws Exception
	{
		int[][] board = board();
		for (int c = 0; c < 9; c ++)
		{
			for (int r = 0; r < 9; r ++)
			{
				// A valid grid: column 0 starts 1, 4, 7, 2; a repeat in row 4 or a blank must
				// fail.
				board[c][r] = (r * 3 + r / 3 + c) % 9 + 1;
			}
		}
		assertEquals(true, call("isSolved"));
		board[4][4] = board[5][4];
		assertEquals(false, call("isSolved"));
		board[4][4] = 0;
		assertEquals(false, call("isSolved"));
	}
}
