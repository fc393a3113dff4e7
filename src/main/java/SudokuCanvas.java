/*
 * Runs a touch-free Sudoku game on a MIDP canvas: a title splash, then a 9×9 board loaded from a
 * built-in list of puzzle strings, edited with keypad keys. A background thread started by the
 * constructor calls tick about every 50 ms; tick advances animations and forces a repaint, while
 * keyPressed changes the cursor and board between ticks. All game state lives in static fields
 * shared by paint, tick, keyPressed and the helper methods, and screenState decides which branch
 * each of them takes. enterDigit recomputes conflict highlights and, once the board is full and
 * valid, starts a solve animation that relights cells along a fixed path. The background-animation
 * and key-mode choices persist as single int records in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts both as the drawing surface and as the Runnable for its own game-loop thread.
 */
class SudokuCanvas extends Canvas implements Runnable
{
	private static Display display;
	/**
	 * When non-null, paint draws into this image and then copies it to the screen; when null,
	 * paint draws straight onto the supplied Graphics.
	 */
	private static Image backBuffer;
	/**
	 * Screen mode: 2 is the title splash and 0 is gameplay; paint, tick and keyPressed each switch
	 * on it and do nothing for other values.
	 */
	private static int screenState = 2;
	private static Random random;
	private static int canvasWidth;
	private static int canvasHeight;
	/**
	 * Pixel size of one board cell; initLayout makes cellWidth and cellHeight equal.
	 */
	private static int cellWidth;
	private static int cellHeight;
	/**
	 * Pixel position of the grid's top-left corner, chosen so the 9×9 grid is centred.
	 */
	private static int boardX;
	private static int boardY;
	/**
	 * Counts calls to randomIndex and is multiplied into the seed, so two calls in the same
	 * millisecond still get different seeds.
	 */
	private static int randomCalls;
	/**
	 * Sprite sheet cut into 10 columns by 4 rows; drawDigitSprite picks the column by digit value
	 * and the row by drawing style.
	 */
	private static Image digitSprites;
	private static Image splashImage;
	private static Image tileImage;

	/**
	 * Indexed [x][y], that is [column][row]; 0 means empty and 1 to 9 are placed digits.
	 */
	private static int[][] board = new int[9][9];
	/**
	 * True for cells holding a puzzle clue, which enterDigit refuses to change; after a solve the
	 * flags are cleared and reused to mark cells already lit by the animation.
	 */
	private static boolean[][] givenCells = new boolean[9][9];
	/**
	 * True for cells whose digit clashes with the same digit in their row, column or box; rebuilt
	 * by enterDigit and wiped by clearHighlights.
	 */
	private static boolean[][] conflictCells = new boolean[9][9];
	/**
	 * paint skips digits and cursor until initBoard has filled the board.
	 */
	private static boolean boardReady = false;

	/**
	 * Width of the white frame painted over the splash; starts at half the longer screen side and
	 * shrinks by 3 pixels each tick.
	 */
	private static int splashBorder;

	/**
	 * Cursor column and row, each kept in 0..8 by wrapping in keyPressed.
	 */
	private static int cursorX;
	private static int cursorY;
	/**
	 * Position in puzzleText while loadPuzzle copies characters into the board.
	 */
	private static int cellIndex;
	private static String puzzleText;

	/**
	 * The constructor picks one of these tile images at random for the scrolling background.
	 */
	private static final String[] tileNames = {"/tile1.png", "/tile2.png",
		"/tile3.png", "/tile4.png", "/tile5.png", "/tile6.png", "/tile7.png",
		"/tile8.png", "/tile9.png", "/tile10.png", "/tile11.png", 
		"/tile12.png", "/tile13.png", "/tile14.png", "/tile15.png", 
		"/tile16.png", "/tile17.png", "/tile18.png", "/tile19.png", 
		"/tile20.png"
	};
	/**
	 * Pixel shift applied to both x and y of every tile, so the background scrolls diagonally.
	 */
	private static int tileOffset;
	/**
	 * Tick counter that slows the scroll to one pixel every third tick.
	 */
	private static int tileTick;
	/**
	 * The initial true is replaced in initLayout by the stored setting.
	 */
	private static boolean animateBackground = true;
	/**
	 * Set when a digit is entered so the next cursor move clears that entry's conflict highlights.
	 */
	private static boolean inputPending = false;
	/**
	 * Set once the board is complete and valid; while true enterDigit ignores input, the cursor is
	 * hidden and lit cells use the solved sprite row.
	 */
	private static boolean solved = false;
	/**
	 * Chooses between two key layouts in keyPressed; the initial value is replaced in initLayout
	 * by the stored setting.
	 */
	private static boolean numericKeyMode = true;

	/**
	 * 0 when no solve animation runs; otherwise the current index into animRows and animCols.
	 */
	private static int solveStep = 0;
	/**
	 * First (column) index of each cell on the solve-animation path, paired by position with
	 * animCols, which holds the second (row) index.
	 */
	private static int[] animRows =	{0,0,0,1,2,3,4,5,6, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 6, 5, 4, 3, 2, 1, 0,0,0,0,0,0,0,0,1,2,3,4,5,6, 7, 7, 7, 7, 7, 7, 7, 6, 5, 4, 3, 2, 1,1,1,1,1,1,2,3,4,5,6,6,6,6,6,5,4,3, 2, 2, 2, 2, 3, 4, 5, 5, 5, 4, 3, 3, 4};
	private static int[] animCols =	{0,0,0,0,0,0,0,0,0,0,0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 6, 5, 4, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7,7,7,7,7,7,7,6,5,4,3,2,2,2,2,2,2, 3, 4, 5, 6, 6, 6, 6, 6, 5, 4, 3, 3, 3, 3, 4, 5, 5, 5, 4, 4	};

	/**
	 * Reset to 0 each time the solve animation advances.
	 */
	private static int solveTick = 0;

	/**
	 * Each string lists cells for loadPuzzle, which reads the first 81 characters as digits with 0
	 * for an empty cell.
	 */
	private static final String[] puzzles = {
		"000100230241500000000670810500043007900000002600920001035089000000007453027006000",
		"123000000000145000000000167000218400419000823006394000742000000000689000000000351",
		"001200003002456000007000842040090010150000034020030080975000400000748300300009600",
		"120000000300425000546300000472050000800603004000080179000007953000569002000000068",
		"123000000000030456600789000009807000061000870000604100000178005584060000000000382",
		"100230400320000500000670800050409080980000072060307050007092000002000091009053008",
		"010234000562000000000000127206170000809000503000095602327000000000000245000928030",
		"100020340000516000078000210200070009400308002500060001024000750000792000016030008",
		"000000123145000000000167000001582000938000215000931400000413000000000987652000000",
		"102300400300000506000475000030640010081000620020019040000751000907000004005004803",
		"123000000000000456004789000085230000410000025000061890000423700679000000000000581",
		"100020030004530060007800020800160003370000015200074009080001700060043800090050002",
		"001230400035000600020160300100407006800000009600809005007083060006000280004092500",
		"100200030432500000000130067008710300005000100004096700950042000000001652070008001",
		"000000123415000000000617008000190086038000410160053000300472000000000751879000000",
		"000000123000245060278000000947060000100402009000080745000000982020317000456000000",
		"102300040000546000000000678056480000704000206000037950379000000000169000080003405",
		"000100234040325000032000600200050003100706008800040009006000180000692070725003000",
		"123000000000451000040000167000080924900103008486090000397000080000826000000000541",
		"012003400300501200600007100070080050480000012020090060007200008005608003009400620",
		"000123000010000345637000000100387000902000701000219006000000827351000060000694000",
		"100000023300045100657002000080070050520000091010020080000900634004210005830000009",
		"102000000300415000647000000005321000839000125000598600000000387000673002000000904",
		"100200030200450060700300080004680700069000520002035400050004002020061009080003001",
		"000123400000500360378000000000890012820000074940012000000000538039001000007356000",
		"000000123245000006000276000021530000089000230000021860000462000300000497854000000",
		"100234000005067000000000623580601000430000091000309065873000000000120900000786004",
		"000123000453000000020000367000260809602000104108075000714000080000000536000982000",
		"100020300400010500600470200020304010058000420010206090001048002009030004007060008",
		"000000123000456000789000000035180000271000849000027350000000617000539000824000000",
		"000123000415000000200000167002376000089000630000859200691000002000000594000938000",
		"010002340040003500060007800400790001305000904900084007008500020004600090057400060",
		"012000300000043500460070800790308000320000081000706039009030065004150000008000420",
		"123000000000435000050000637000060345500207008489050000265000090000123000000000284",
		"100200300400510600600700800020640050067000410090085070005006009006073004008001002",
		"001200304000100506475300000030860050090000080020043060000005928802007000309002100",
		"010000234000325000630000007003280100209000308007036500300000065000754000458000090",
		"100020300040560700060800400500630002801000906700019008008007010002085090003040007",
		"001200300400500160700130800050060040080402070010090020006057009045001006003008200",
		"100020030004500060006780010500390008390000025700015006010054600080003900020070001",
		"001230004050100006070500008006980300108000209009041800300009010800003070400056900",
		"120003004003500006007400008080370010069000280070069040700008400400001300600700095",
		"000102030004005010006074080200590006503000102700036004030450900080700500010603000",
		"100200030400500060600340070007013400803000509006480300060059002080004001050006003",
		"001200003002400001004560007050034080093000710060170090800016500700002400300009100",
		"000123000324000050000600270800031005103000609500840001017008000090000832000265000",
		"123000000000000435600378000000650708056000240809047000000726004384000000000000519",
		"120300400300500600000780900000018026980000037560270000006029000003004008004007091",
		"000100234025600000073400080800075006300000009600390002090008540000002160764001000",
		"100200300400530100600700800080065010016000490070410050005008002001073006009002001",
		"102340000503600007000500831040090050030000070010080020658007000700004309000061705",
		"100020300040500200060370100800140005304000602900056008002039060007002040008060001",
		"102300000000100245506700000020061050450000016010580090000005903981003000000002107",
		"102304000000005406000078103010023000098000350000850010609480000301500000000106709",
		"102300000000456000000010763058201000076000920000709850521070000000683000000005409",
		"010020030004530060007600080100790006890000021200085004050006900060043200080050070",
		"102300000000456000050000673005860400307000509001097200978000040000649000000001305",
		"100020030004500060003780050300450009602000503500038004050072800030001700090040006",
		"120304000000000156078090000800907003340000072500206008000050240261000000000108097",
		"012000300400000512600231000030070020070406080090050040000647008561000009008000230",
		"001002300200004506400078200040060020090201080070050030007420003306700001004900700",
		"123000000000000415000617000000784001348000297700239000000521000916000000000000178",
		"000123000000000456789000100000460012603000708170082000007000931246000000000875000",
		"010000234050402000040670000607820000405000108000054609000085060000907010932000080",
		"100230400500601700200800900090010020340000057020070030003002006002109008007054001",
		"102300000000000345000467000500189000478000916000746008000578000793000000000002701",
		"102300000000000345000467000500189000478000916000746008000578000793000000000002701",
		"120003400050640300046000700700508004900000005400701002004000580003057040001900063",
		"010200003040350006060400007006034500089000360007160400500002030600049010200003080",
		"001002300040056100050007400600230008180000032200095001008600070009470010003500200",
		"000123000001000405678000001010970050047000930020048060100000678405000200000619000",
	};

	/**
	 * Starts the game-loop thread, then loads the sprite, splash and background images; an
	 * IOException is swallowed and leaves the failed image null.
	 */
	SudokuCanvas(Display d)
	{
		display = d;
		if (!isDoubleBuffered())
		{
		}
		(new Thread(this)).start();

		try
		{
			digitSprites = Image.createImage("/numbers.png");
			splashImage = Image.createImage("/sudoku.png");
			// randomIndex(tileNames.length) yields an index from 0 to length - 1, so any listed
			// tile can be chosen.
			tileImage = Image.createImage(tileNames[randomIndex(tileNames.length)]);
		}
		catch (java.io.IOException ex)
		{
		}
	}

	/**
	 * Redraws the whole frame from the static state; in gameplay the layers go tiled background,
	 * shadow, white backdrop, thin grid, thick grid, digits, then cursor.
	 */
	public void paint(Graphics g) 
	{
		// uBg is a graphics used for painting. This way
		// we could direct the drawing in double buffer, or
		// direct onscreen.
		Graphics uBg = backBuffer == null ? g : backBuffer.getGraphics();

		// Clears the whole canvas to white first so nothing from the previous frame remains.
		uBg.setColor(255, 255, 255);
		uBg.fillRect(0, 0, canvasWidth, canvasHeight);
		uBg.setColor(0, 0, 0);

		switch (screenState)
		{
			case 0:
				// Display background.
				if (animateBackground)
				{
					int col, row;
					// Loops start at -1 and run one past the tile count so that, after shifting
					// every tile by tileOffset, the edges are still covered; with a 176-pixel
					// width and 32-pixel tiles, columns -1 to 5 are drawn.
					for (col = -1; col < ((canvasWidth / tileImage.getWidth()) + 1); col ++)
					{
						for (row = -1; row < ((canvasHeight / tileImage.getHeight()) + 1); row ++)
						{
							uBg.drawImage(tileImage, (col * tileImage.getWidth()) + tileOffset, (row * tileImage.getHeight()) + tileOffset, Graphics.LEFT | Graphics.TOP);
						}
					}
				}

				// Shadow.
				uBg.setColor(100, 100, 100);
				// The grey rectangle sits 2 pixels down and right, so after the white backdrop
				// covers it only a 2-pixel strip shows on the right and bottom.
				uBg.fillRect(boardX + 2, boardY + 2, cellWidth * board.length, cellHeight * board.length);

				// Backdrop.
				uBg.setColor(255, 255, 255);
				uBg.fillRect(boardX, boardY, cellWidth * board.length, cellHeight * board.length);

				// Display board, thin lines.
				uBg.setColor(200, 200, 200);
				int i;
				// Running i from 0 to 9 draws ten lines each way, which includes both outer edges
				// of the nine cells.
				for (i = 0; i < board.length + 1; i ++)
				{
					uBg.drawLine(boardX, boardY + (cellHeight * i), 
									boardX + (cellWidth * board.length), boardY + (cellHeight * i));
					uBg.drawLine(boardX + (cellWidth * i), boardY, 
									boardX + (cellWidth * i), boardY + (cellHeight * board.length));
				}

				// Display board, thick lines.
				uBg.setColor(0, 0, 0);
				// Redraws every third line in black, at cells 0, 3, 6 and 9, to mark the 3×3 boxes
				// and the border.
				for (i = 0; i < 4; i ++)
				{
					uBg.drawLine(boardX, boardY + (cellHeight * i * 3), 
									boardX + (cellWidth * 9), boardY + (cellHeight * i * 3));
					uBg.drawLine(boardX + (cellWidth * i * 3), boardY, 
									boardX + (cellWidth * i * 3), boardY + (cellHeight * 9));
				}

				// Display board, pawns.
				if (boardReady)
				{
					int col, row;
					for (col = 0; col < board.length; col ++)
					{
						for (row = 0; row < board.length; row ++)
						{
							// Styles are chosen in priority order: conflict, then clue, then
							// player entry; a value of 0 matches no case in any switch, so empty
							// cells draw nothing.
							if (conflictCells[col][row])
							{
								// This is a conflicting cell.
								switch (board[col][row])
								{
									// Sprite row 1 is the conflict style, and the digit value
									// selects the column.
									case 1:
										// Sprite 1.
										drawDigitSprite(col, row, 1, 1, uBg);
										break;
									case 2:
										// Sprite 2.
										drawDigitSprite(col, row, 2, 1, uBg);
										break;
									case 3:
										// Sprite 3.
										drawDigitSprite(col, row, 3, 1, uBg);
										break;
									case 4:
										// Sprite 4.
										drawDigitSprite(col, row, 4, 1, uBg);
										break;
									case 5:
										// Sprite 5.
										drawDigitSprite(col, row, 5, 1, uBg);
										break;
									case 6:
										// Sprite 6.
										drawDigitSprite(col, row, 6, 1, uBg);
										break;
									case 7:
										// Sprite 7.
										drawDigitSprite(col, row, 7, 1, uBg);
										break;
									case 8:
										// Sprite 8.
										drawDigitSprite(col, row, 8, 1, uBg);
										break;
									case 9:
										// Sprite 9.
										drawDigitSprite(col, row, 9, 1, uBg);
										break;
								}
							}
							else if (givenCells[col][row])
							{
								// Given cell.
								if (solved)
								{
									// Solved cell (animation).
									switch (board[col][row])
									{
										// Sprite row 3 is used for cells the solve animation has
										// lit, because enterDigit reuses givenCells for them.
										case 1:
											// Sprite 1.
											drawDigitSprite(col, row, 1, 3, uBg);
											break;
										case 2:
											// Sprite 2.
											drawDigitSprite(col, row, 2, 3, uBg);
											break;
										case 3:
											// Sprite 3.
											drawDigitSprite(col, row, 3, 3, uBg);
											break;
										case 4:
											// Sprite 4.
											drawDigitSprite(col, row, 4, 3, uBg);
											break;
										case 5:
											// Sprite 5.
											drawDigitSprite(col, row, 5, 3, uBg);
											break;
										case 6:
											// Sprite 6.
											drawDigitSprite(col, row, 6, 3, uBg);
											break;
										case 7:
											// Sprite 7.
											drawDigitSprite(col, row, 7, 3, uBg);
											break;
										case 8:
											// Sprite 8.
											drawDigitSprite(col, row, 8, 3, uBg);
											break;
										case 9:
											// Sprite 9.
											drawDigitSprite(col, row, 9, 3, uBg);
											break;
									}
								}
								else
								{
									// Unsolved cell.
									switch (board[col][row])
									{
										// Sprite row 0 is the clue style.
										case 1:
											// Sprite 1.
											drawDigitSprite(col, row, 1, 0, uBg);
											break;
										case 2:
											// Sprite 2.
											drawDigitSprite(col, row, 2, 0, uBg);
											break;
										case 3:
											// Sprite 3.
											drawDigitSprite(col, row, 3, 0, uBg);
											break;
										case 4:
											// Sprite 4.
											drawDigitSprite(col, row, 4, 0, uBg);
											break;
										case 5:
											// Sprite 5.
											drawDigitSprite(col, row, 5, 0, uBg);
											break;
										case 6:
											// Sprite 6.
											drawDigitSprite(col, row, 6, 0, uBg);
											break;
										case 7:
											// Sprite 7.
											drawDigitSprite(col, row, 7, 0, uBg);
											break;
										case 8:
											// Sprite 8.
											drawDigitSprite(col, row, 8, 0, uBg);
											break;
										case 9:
											// Sprite 9.
											drawDigitSprite(col, row, 9, 0, uBg);
											break;
									}
								}
							}
							else
							{
								// Player-entered digits use sprite row 2.
								switch (board[col][row])
								{
									case 1:
										// Sprite 1.
										drawDigitSprite(col, row, 1, 2, uBg);
										break;
									case 2:
										// Sprite 2.
										drawDigitSprite(col, row, 2, 2, uBg);
										break;
									case 3:
										// Sprite 3.
										drawDigitSprite(col, row, 3, 2, uBg);
										break;
									case 4:
										// Sprite 4.
										drawDigitSprite(col, row, 4, 2, uBg);
										break;
									case 5:
										// Sprite 5.
										drawDigitSprite(col, row, 5, 2, uBg);
										break;
									case 6:
										// Sprite 6.
										drawDigitSprite(col, row, 6, 2, uBg);
										break;
									case 7:
										// Sprite 7.
										drawDigitSprite(col, row, 7, 2, uBg);
										break;
									case 8:
										// Sprite 8.
										drawDigitSprite(col, row, 8, 2, uBg);
										break;
									case 9:
										// Sprite 9.
										drawDigitSprite(col, row, 9, 2, uBg);
										break;
								}
							}
						}
					}

					// Display cursor.
					uBg.setColor(0, 255, 0);
					// The cursor box is inset by one pixel on each side so it sits inside the grid
					// lines.
					if (!solved)
					{
						uBg.drawRect(boardX + (cellWidth * cursorX) + 1, boardY + (cellHeight * cursorY) + 1, cellWidth - 2, cellHeight - 2);
					}
				}
				break;

			// Title screen.
			case 2:
				// Draw splash image.
				uBg.drawImage(splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

				// Draw border.
				uBg.setColor(255, 255, 255);
				// Four white bars cover the screen edges; as splashBorder shrinks, more of the
				// centred splash shows, and on a 176×208 screen the bars start 104 pixels wide.
				uBg.fillRect(0, 0, splashBorder, canvasHeight);
				uBg.fillRect(0, 0, canvasWidth, splashBorder);
				uBg.fillRect(canvasWidth - splashBorder, 0, canvasWidth, canvasHeight);
				uBg.fillRect(0, canvasHeight - splashBorder, canvasWidth, canvasHeight);
				break;
		}

		// Copies the finished back buffer to the screen in one call.
		if (backBuffer != null)
		{
			// Time to draw the double buffer to g.
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}

	// Game loop.
	public void run()
	{
		// Layout is computed on the loop thread, after the canvas has a size and before the first
		// tick.
		initLayout();

		// Main game loop.
		long m;
		int n;
		System.out.println(puzzles.length + " boards.");
		while (true)
		{
			m = System.currentTimeMillis();
			tick();
			n = (int)(System.currentTimeMillis() - m);
			// Paces the loop at about 50 ms per tick: a tick taking 12 ms is followed by a 38 ms
			// sleep, and a tick taking 50 ms or longer gets no sleep.
			if (n < 50)
			{
				try
				{
					Thread.sleep(50 - n);
				}
				catch (Exception ex)
				{ 
				}
			}
		}
	}

	/**
	 * Advances one frame of animation for the current screen, then paints it.
	 */
	public void tick()
	{
		switch (screenState)
		{
			case 0:
				// Gameplay.
				if (animateBackground)
				{
					tileTick ++;
					// tileOffset moves once tileTick passes 2, so it gains one pixel every three
					// ticks, about every 150 ms.
					if (tileTick > 2)
					{
						tileTick = 0;
						tileOffset ++;
						// Wraps the offset back to 0 after it passes the tile width, so the tiled
						// pattern repeats with no visible jump.
						if (tileOffset > tileImage.getWidth())
						{
							tileOffset = 0;
						}
					}
				}
				if (solveStep > 0)
				{
					// Animating a solved board.
					solveTick ++;
					if (solveTick >= 0)
					{
						solveTick = 0;
						// Each step moves to the next path cell and lights it by setting its given
						// flag, which paint then draws with the solved sprite row.
						solveStep ++;
						// Past the last path index the step resets to 0, which stops further steps
						// and lights the cell at index 0.
						if (solveStep > animRows.length - 1)
						{
							// Done.
							solveStep = 0;
						}
						givenCells[animRows[solveStep]][animCols[solveStep]] = true;
					}
				}
				break;
			// On the title screen each tick narrows the white frame by 3 pixels.
			case 2:
				// Title screen.
				splashBorder -= 3;
				break;
		}
		// serviceRepaints blocks until paint finishes, so the timing in run counts the drawing
		// too.
		repaint();
		serviceRepaints();
	}

	/**
	 * Handles a key press according to screenState and numericKeyMode; any key on the title screen
	 * starts the game.
	 */
	public void keyPressed(int keyCode)
	{
		switch (screenState)
		{
			case 0:
				// Gameplay.
				if (numericKeyMode)
				{
					// Keypad style input.
					if (keyCode == -1)
					{
						// Moving the cursor drops the conflict highlights left by the last entry.
						if (inputPending)
						{
							clearHighlights();
							inputPending = false;
						}
						cursorY --;
						if (cursorY < 0)
						{
							// Moving past the top edge wraps to row 8; each of the other
							// directions wraps the same way.
							cursorY = board.length - 1;
						}
					}
					else if (keyCode == -2)
					{
						if (inputPending)
						{
							clearHighlights();
							inputPending = false;
						}
						cursorY ++;
						if (cursorY > board.length - 1)
						{
							cursorY = 0;
						}
					}
					else if (keyCode == -3)
					{
						if (inputPending)
						{
							clearHighlights();
							inputPending = false;
						}
						cursorX --;
						if (cursorX < 0)
						{
							cursorX = board.length - 1;
						}
					}
					else if (keyCode == -4)
					{
						if (inputPending)
						{
							clearHighlights();
							inputPending = false;
						}
						cursorX ++;
						if (cursorX > board.length - 1)
						{
							cursorX = 0;
						}
					}
					else if (keyCode == -5)
					{
						// Cycles the cell value: a 9 becomes 10, which is above board.length and
						// so turns into 0, clearing the cell.
						int n = board[cursorX][cursorY] + 1;
						if (n > board.length)
						{
							n = 0;
						}
						enterDigit(n);
					}
					else if (keyCode == Canvas.KEY_NUM1)
					{
						enterDigit(1);
					}
					else if (keyCode == Canvas.KEY_NUM2)
					{
						enterDigit(2);
					}
					else if (keyCode == Canvas.KEY_NUM3)
					{
						enterDigit(3);
					}
					else if (keyCode == Canvas.KEY_NUM4)
					{
						enterDigit(4);
					}
					else if (keyCode == Canvas.KEY_NUM5)
					{
						enterDigit(5);
					}
					else if (keyCode == Canvas.KEY_NUM6)
					{
						enterDigit(6);
					}
					else if (keyCode == Canvas.KEY_NUM7)
					{
						enterDigit(7);
					}
					else if (keyCode == Canvas.KEY_NUM8)
					{
						enterDigit(8);
					}
					else if (keyCode == Canvas.KEY_NUM9)
					{
						enterDigit(9);
					}
					else if (keyCode == Canvas.KEY_NUM0)
					{
						enterDigit(0);
					}
					else if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
					{
						// The toggled choice is saved at once as 1 or 0 so it survives restarts.
						animateBackground = !animateBackground;
						if (animateBackground)
						{
							saveAnimateSetting(1);
						}
						else
						{
							saveAnimateSetting(0);
						}
					}
					else if (keyCode == -10)
					{
						// Switches to the other key layout and stores it as 1 for numeric or 0 for
						// the other layout.
						numericKeyMode = !numericKeyMode;
						if (numericKeyMode)
						{
							saveKeyMode(1);
						}
						else
						{
							saveKeyMode(0);
						}
					}
				}
				else
				{
					// Normal style input.
					if (keyCode == Canvas.KEY_NUM2)
					{
						// In this layout the digit keys 2, 8, 4 and 6 move the cursor up, down,
						// left and right, and 0 clears the cell.
						if (inputPending)
						{
							clearHighlights();
							inputPending = false;
						}
						cursorY --;
						if (cursorY < 0)
						{
							cursorY = board.length - 1;
						}
					}
					else if (keyCode == Canvas.KEY_NUM8)
					{
						if (inputPending)
						{
							clearHighlights();
							inputPending = false;
						}
						cursorY ++;
						if (cursorY > board.length - 1)
						{
							cursorY = 0;
						}
					}
					else if (keyCode == Canvas.KEY_NUM4)
					{
						if (inputPending)
						{
							clearHighlights();
							inputPending = false;
						}
						cursorX --;
						if (cursorX < 0)
						{
							cursorX = board.length - 1;
						}
					}
					else if (keyCode == Canvas.KEY_NUM6)
					{
						if (inputPending)
						{
							clearHighlights();
							inputPending = false;
						}
						cursorX ++;
						if (cursorX > board.length - 1)
						{
							cursorX = 0;
						}
					}
					else if (keyCode == Canvas.KEY_NUM0)
					{
						enterDigit(0);
					}
					else if (keyCode == -5)
					{
						int n = board[cursorX][cursorY] + 1;
						if (n > board.length)
						{
							n = 0;
						}
						enterDigit(n);
					}
					else if (keyCode == Canvas.KEY_NUM5)
					{
						// Key 5 cycles the cell value the same way as key code -5.
						int n = board[cursorX][cursorY];
						n ++;
						if (n > 9)
						{
							n = 0;
						}
						enterDigit(n);
					}
					else if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
					{
						animateBackground = !animateBackground;
						if (animateBackground)
						{
							saveAnimateSetting(1);
						}
						else
						{
							saveAnimateSetting(0);
						}
					}
					else if (keyCode == -10)
					{
						numericKeyMode = !numericKeyMode;
						if (numericKeyMode)
						{
							saveKeyMode(1);
						}
						else
						{
							saveKeyMode(0);
						}
					}
				}
				break;
			// On the title screen any key moves to gameplay and drops the splash image.
			case 2:
				// Skip splash on any key.
				screenState = 0;

				// Don't need splash again.
				splashImage = null;
				break;
		}
	}

	/**
	 * Sizes the board from the canvas, loads the two stored settings and loads a puzzle; for a
	 * 176×208 screen the cells are 17 pixels, with boardX 11 and boardY 27.
	 */
	private void initLayout()
	{
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		cellWidth = canvasWidth / 10;
		cellHeight = canvasHeight / 10;
		// Takes the smaller of the two sizes so the cells come out square.
		if (cellWidth > cellHeight)
		{
			cellWidth = cellHeight;
		}
		if (cellHeight > cellWidth)
		{
			cellHeight = cellWidth;
		}
		boardX = (canvasWidth - (cellWidth * 9)) / 2;
		boardY = (canvasHeight - (cellHeight * 9)) / 2;

		// Splash border, biggun'.
		if (canvasWidth / 2 > canvasHeight / 2)
		{
			// Starting the frame at half the longer side makes the white bars cover the whole
			// screen at first.
			splashBorder = canvasWidth / 2;
		}
		else
		{
			splashBorder = canvasHeight / 2;
		}

		// A missing record reads as 0, so on first run both background animation and numeric key
		// mode start off.
		if (loadAnimateSetting() == 1)
		{
			animateBackground = true;
		}
		else
		{
			animateBackground = false;
		}
		if (loadKeyMode() == 1)
		{
			numericKeyMode = true;
		}
		else
		{
			numericKeyMode = false;
		}

		initBoard();
	}

	/**
	 * Loads a random puzzle and marks every non-zero cell as a clue, clears all conflicts and
	 * centres the cursor.
	 */
	private void initBoard()
	{
		// Load board and set up all the crap.
		loadPuzzle();
		for (int i = 0; i < board.length; i ++)
		{
			for (int j = 0; j < board[0].length; j ++)
			{
				if (board[i][j] == 0)
				{
					givenCells[i][j] = false;
				}
				else
				{
					givenCells[i][j] = true;
				}
				conflictCells[i][j] = false;
			}
		}
		// With a 9-cell board the cursor starts at column 4, row 4, the centre cell.
		cursorX = board.length / 2;
		cursorY = board.length / 2;
		boardReady = true;
	}

	/**
	 * Draws one sprite frame centred in board cell (col, row): the clip is one frame in size, and
	 * the whole sheet is shifted so the chosen frame lands inside it.
	 */
	private void drawDigitSprite(int col, int row, int digit, int frame, Graphics g)
	{
		// Draw a gamepiece at the target location.
		g.setClip(boardX + (cellWidth * col) + (cellWidth / 2) - (digitSprites.getWidth() / 20), 
						boardY + (cellHeight * row) + (cellHeight / 2) + 1 - (digitSprites.getHeight() / 8), 
						digitSprites.getWidth() / 10, digitSprites.getHeight() / 4);
		// For a 200×80 sheet each frame is 20×20; digit 3 in row 2 shifts the sheet 60 pixels left
		// and 40 up from the clip's corner.
		g.drawImage(digitSprites, boardX + (cellWidth * col) + (cellWidth / 2) - (digitSprites.getWidth() / 20) - ((digitSprites.getWidth() / 10) * digit),
						boardY + (cellHeight * row) + (cellHeight / 2) + 1 - (digitSprites.getHeight() / 8) - ((digitSprites.getHeight() / 4) * frame),
						Graphics.LEFT | Graphics.TOP);
		// Restores the full-canvas clip so later drawing is not cut to this cell.
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Reseeds a new Random on each call from the time multiplied by randomCalls.
	 */
	private int randomIndex(int maxRange)
	{
		// Returns a value from 0 to maxRange - 1.
		randomCalls ++;
		random = new Random(System.currentTimeMillis() * randomCalls);
		// The remainder lies between -(maxRange - 1) and maxRange - 1, and its absolute value
		// gives 0 to maxRange - 1.
		return Math.abs(random.nextInt() % maxRange);
	}

	/**
	 * Picks one puzzle string at random and copies its digits into board.
	 */
	private void loadPuzzle()
	{
		// Boards should be kept in an array string, randomIndex() can grab one at random.
		puzzleText = puzzles[randomIndex(puzzles.length)];
		cellIndex = 0;
		for (int i = 0; i < board.length; i ++)
		{
			for (int j = 0; j < board[0].length; j ++)
			{
				// Character i*9 + j goes to board[i][j], so each run of nine characters fills one
				// column from top to bottom.
				board[i][j] = Integer.parseInt("" + puzzleText.charAt(cellIndex));
				cellIndex ++;
			}
		}
		// Clear string.
		for (int i = 0; i < puzzles.length; i ++)
		{
			// After this puzzleText holds the only copy of the chosen board.
			puzzles[i] = null;
		}
	}

	/**
	 * Reports whether digit at (targetX, targetY) has no equal digit elsewhere in its column, row
	 * or 3×3 box; 0 always counts as valid.
	 */
	private boolean isValidPlacement(int targetX, int targetY, int digit)
	{
		// Is this a valid digit cell?
		boolean valid = true;
		// 3 rules. One for vertical.
		for (int i = 0; i < board.length; i ++)
		{
			// First pass checks the column, skipping the target cell itself.
			if (board[targetX][i] == digit && i != targetY)
			{
				valid = false;
			}
		}
		// Horizontal space.
		for (int i = 0; i < board.length; i ++)
		{
			// Second pass checks the row, again skipping the target.
			if (board[i][targetY] == digit && i != targetX)
			{
				valid = false;
			}
		}
		// Subbox.
		if (valid)
		{
			// The box check runs only if the row and column passed; targetX 4 gives a box starting
			// at column 3.
			for (int i = 0; i < board.length / 3; i ++)
			{
				for (int j = 0; j < board[0].length / 3; j ++)
				{
					// Cells sharing a row or column with the target are skipped here because the
					// earlier passes already checked them.
					if (board[(targetX / 3 * 3) + i][(targetY / 3 * 3) + j] == digit
									&& (targetX / 3 * 3) + i != targetX
									&& (targetY / 3 * 3) + j != targetY)
					{
						valid = false;
					}
				}
			}
		}

		// Cells with a 0 should be safe as they contain no number!
		if (digit == 0)
		{
			// Empty cells never clash, even though other zeros share their row, column or box.
			valid = true;
		}

		return valid;
	}

	/**
	 * Places n at the cursor unless the cell is a clue or the game is solved, refreshes the
	 * conflict flags and checks for a finished board.
	 */
	private void enterDigit(int n)
	{
		// Place a digit at the cursor.
		if (!givenCells[cursorX][cursorY] && !solved)
		{
			// Marks that highlights should be cleared on the next cursor move.
			inputPending = true;
			board[cursorX][cursorY] = n;

			// Is this a conflicting cell?
			for (int i = 0; i < board.length;i ++)
			{
				for (int j = 0; j < board[0].length; j ++)
				{
					conflictCells[i][j] = false;
					// Only cells holding the value just entered can be flagged, so highlights for
					// other digits from earlier entries are dropped; entering 0 flags nothing,
					// since 0 is always valid.
					if (board[i][j] == board[cursorX][cursorY])
					{
						// These digits conflict. Don't flag a cell as a conflict if
						// it does not actually have digits duplicated, counting itself as
						// one.
						conflictCells[i][j] = !isValidPlacement(i, j, board[cursorX][cursorY]);
					}
				}
			}

			// If the board is now solved, start the solve animation.
			if (isSolved())
			{
				// Starting solveStep at 1 lets tick run the animation, which relights cells along
				// the path by setting their given flags.
				solved = true;
				// Clear all given flags; the animation sets them again.
				for (int i = 0; i < board.length; i ++)
				{
					for (int j = 0; j < board[0].length; j ++)
					{
						givenCells[i][j] = false;
					}
				}
				solveStep = 1;
			}
		}
	}

	private void clearHighlights()
	{
		// Erase any conflicting cells.
		for (int i = 0; i < board.length; i ++)
		{
			for (int j = 0; j < board[0].length; j ++)
			{
				conflictCells[i][j] = false;
			}
		}
	}

	/**
	 * Returns true only when all 81 cells are filled and every cell passes isValidPlacement.
	 */
	private boolean isSolved()
	{
		// Is the board solved?
		int n = 0;

		// Easily simply by seeing if we have one number in every space.
		for (int i = 0; i < board.length; i ++)
		{
			for (int j = 0; j < board[0].length; j ++)
			{
				if (board[i][j] != 0)
				{
					// Then this space is filled.
					n ++;
				}
			}
		}

		// If any cell is empty n stays below 81, the rule check is skipped, and the method returns
		// false; with 80 cells filled, n is 80.
		if (n == board.length * board.length)
		{
			// Is a solution. Lastly compare each cell against the rules.
			n = 0;
			for (int i = 0; i < board.length; i ++)
			{
				for (int j = 0; j < board[0].length; j ++)
				{
					if (isValidPlacement(i, j, board[i][j]))
					{
						n ++;
					}
				}
			}
		}

		// n now counts cells that pass the rules, so one clash anywhere keeps it below 81.
		if (n == board.length * board.length)
		{
			// Solved.
			return true;
		}
		return false;
	}

	// Load anim. setting.----------
	public int loadAnimateSetting()
	{
		RecordStore rs;
		ByteArrayInputStream bi;
		DataInputStream din;
		byte[] raw;

		int n;

		n = 0;

		try
		{
			// Opening with create set to true makes an empty store on first run, which leaves n at
			// 0.
			rs = RecordStore.openRecordStore("SDBACK", true);
			if (rs.getNumRecords() > 0)
			{
				// Reads the int written by saveAnimateSetting from record ID 1; any exception also
				// returns 0.
				raw = rs.getRecord(1);
				bi = new ByteArrayInputStream(raw);
				din = new DataInputStream(bi);
				n = din.readInt();
				din.close();
				bi.close();
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}	
		return n;
	}

	// Return an int value representing if numeric key input is being used.
	// 0 = non-numeric.
	// 1 = numeric.
	public int loadKeyMode()
	{
		RecordStore rs;
		ByteArrayInputStream bi;
		DataInputStream din;
		byte[] raw;

		int n;

		n = 0;

		try
		{
			// Same layout as the animation setting: one record at ID 1 holding an int, read as 0
			// if absent.
			rs = RecordStore.openRecordStore("SDKEYS", true);
			if (rs.getNumRecords() > 0)
			{
				raw = rs.getRecord(1);
				bi = new ByteArrayInputStream(raw);
				din = new DataInputStream(bi);
				n = din.readInt();
				din.close();
				bi.close();
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}	
		return n;
	}

	/**
	 * Stores n as the only record of the background-animation store; failures are swallowed and
	 * leave the previous setting.
	 */
	public void saveAnimateSetting(int n)
	{
		RecordStore rs;
		ByteArrayOutputStream bo;
		DataOutputStream dout;
		byte[] raw;

		try
		{
			// Deleting and recreating the store leaves only the new record, which becomes record
			// ID 1, the one the loader reads.
			RecordStore.deleteRecordStore("SDBACK");
			rs = RecordStore.openRecordStore("SDBACK", true);

			bo = new ByteArrayOutputStream();
			dout = new DataOutputStream(bo);

			// Setting.
			dout.writeInt(n);

			raw = bo.toByteArray();
			rs.addRecord(raw, 0, raw.length);
			bo.reset();

			bo.close();
			dout.close();
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Stores n as the only record of the key-mode store, in the same way as saveAnimateSetting.
	 */
	public void saveKeyMode(int n)
	{
		RecordStore rs;
		ByteArrayOutputStream bo;
		DataOutputStream dout;
		byte[] raw;

		try
		{
			// Recreating the store here also leaves only the new record, at ID 1, for loadKeyMode
			// to read.
			RecordStore.deleteRecordStore("SDKEYS");
			rs = RecordStore.openRecordStore("SDKEYS", true);

			bo = new ByteArrayOutputStream();
			dout = new DataOutputStream(bo);

			// Setting.
			dout.writeInt(n);

			raw = bo.toByteArray();
			rs.addRecord(raw, 0, raw.length);
			bo.reset();

			bo.close();
			dout.close();
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
