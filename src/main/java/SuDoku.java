/*
 * Runs a Sudoku game on a MIDP device, switching the screen between a game canvas and a help form.
 * The first startApp call builds both screens and their commands into static fields; later calls
 * return early. commandAction relies on those fields: Quit ends the MIDlet, Help shows the form,
 * and Back restores the same canvas, so the game in progress survives a trip to help.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class SuDoku extends MIDlet implements CommandListener
{
	
	/**
	 * Static so they persist across startApp calls; commandAction matches incoming commands
	 * against these with equals, so they must be set first.
	 */
	private static Command quitCommand;
	private static Command helpCommand;
	private static Command backCommand;
	private static SudokuCanvas gameCanvas;
	private static Display display;
	private static Form helpForm;
	

	public void startApp() 
	{
		//Resumed after a pause: keep the game that is already running
		if (gameCanvas != null)
		{
			return;
		}
		quitCommand = new Command("Quit",Command.EXIT,1);
		helpCommand = new Command("Help",Command.HELP,2);
		backCommand = new Command("Back",Command.SCREEN,1);				

		//Start the Sudoku engine
		display = Display.getDisplay(this);
		gameCanvas = new SudokuCanvas(display);
		
		gameCanvas.addCommand(quitCommand);
		gameCanvas.addCommand(helpCommand);
		gameCanvas.setCommandListener(this);
		
		//Start and construct the help form
		helpForm = new Form("Help");
		
		helpForm.append("Su Doku! \n");
		helpForm.append("\n");
		helpForm.append("Fill the grid using numbers 1-9 but the same number must not be repeated " +
				"within the same column, row or 3x3 box. " +
				"\n");		
		helpForm.append("There are two controls modes, use the green button to switch between them." +
				" \n");
		helpForm.append("MODE 1: Use 2 to move up, 8 to move down, 4 to move left and 6 to move right." +
				" Use 5 to cycle the contents of a square. \n");
		helpForm.append("MODE 2: Use the arrow keys to move and the appropriate number key to" +
				" fill a box. \n");
		helpForm.append("Use zero to clear a box. Use * or # to turn the background on and off. \n");
		
		helpForm.append("\t Enjoy. \n");
		helpForm.append(" \n");
		helpForm.append("puzzlehouse.example");
		
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
			
		Display.getDisplay(this).setCurrent(gameCanvas);
		
	}

	/**
	 * The three checks are independent ifs, and only one command can match.
	 */
	public void commandAction(Command c, Displayable s) 
	{		
		if(c.equals(quitCommand))
		{
			// destroyApp is empty, so notifyDestroyed alone ends the MIDlet.
			destroyApp(false); 
			notifyDestroyed();
		}		
		if(c.equals(helpCommand))
			{
				Display.getDisplay(this).setCurrent(helpForm);
			}
		if(c.equals(backCommand))
			Display.getDisplay(this).setCurrent(gameCanvas);
		
	}
	
	/**
	 * Nothing is released here, so the guard in startApp keeps the game state on resume.
	 */
	public void pauseApp() 
	{
		
	}

	public void destroyApp(boolean unconditional) 
	{
		
	}

    
}
