/*
 * Runs a chess board on screen. It draws the board over a background and turns keypad presses into
 * bit flags in the board's keyHeld and keyPressed fields. It also swaps the screen's commands and
 * sets the board state when a game, puzzle or editor begins. startGame resets the board's run
 * fields, starts the board's Runnable thread on its first call, calls accumulateTime then
 * markStart, and makes this canvas current. hideNotify and showNotify pause and resume through
 * suspendGame and startGame, while tick counts frames and feeds elapsed time to the board.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends TextMenuCanvas
{
	BoardGame board;
	boolean firstRun=true;
	/**
	 * Frames counted since the board was last at state 16 or above; tick resets it to 0 in those
	 * states.
	 */
	int frameCounter=0;
	
	public GameScreen()
	{
		board=new BoardGame(chess);
		this.backgroundImage=chess.backImage;
	}
	
	void refreshGame()
	{
		board.newGameSetup();
	}
	
	protected void paint(Graphics graphics)
	{
		try
		{
			super.paint(graphics);
			board.paintView(graphics);
		}
		catch(Exception e) {}
	}
	
	protected void keyPressed(int keyCode)
	{
		if(keyCode == -10) return;
		// Soft keys -21 and -22, and board states 19, 20 and 28 (28 is the state showEditorIntro
		// sets), go to the menu canvas's own key handling instead of the board.
		if(keyCode == -21 || keyCode == -22 || board.gameState == 19 || board.gameState == 20 || board.gameState == 28)
		{
			super.keyPressed(keyCode); return;
		}
		int gameAction;
		// Codes with no game action throw IllegalArgumentException and are ignored.
		try { gameAction = getGameAction(keyCode); }
		catch(IllegalArgumentException e)
		  { return; }
		// Keypad digits override the game action. 2, 4, 6 and 8 act as up, left, right and down;
		// 1, 3, 7 and 9 give a horizontal move plus the up flag 0x10 or the down flag 0x20. Star
		// and pound set 0x40 and 0x80, and 5 sets the fire flag 0x08.
		switch(keyCode)
		{
			case -21:
				return;
			case Canvas.KEY_STAR:
				board.keyHeld |= 0x40; break;
			case Canvas.KEY_POUND:
				board.keyHeld |= 0x80; break;
			case Canvas.KEY_NUM2:
				gameAction=Canvas.UP; break;
			case Canvas.KEY_NUM4:
				gameAction=Canvas.LEFT; break;
			case Canvas.KEY_NUM6:
				gameAction=Canvas.RIGHT; break;
			case Canvas.KEY_NUM8:
				gameAction=Canvas.DOWN; break;
			case Canvas.KEY_NUM1:
				gameAction=Canvas.LEFT;
				board.keyHeld |= 0x10; break;
			case Canvas.KEY_NUM3:
				gameAction=Canvas.RIGHT;
				board.keyHeld |= 0x10; break;
			case Canvas.KEY_NUM5:
				board.keyHeld |= 0x08; break;
			case Canvas.KEY_NUM7:
				gameAction=Canvas.LEFT;
				board.keyHeld |= 0x20;
				break;
			case Canvas.KEY_NUM9:
				gameAction=Canvas.RIGHT;
				board.keyHeld |= 0x20;
				break;
		}
		// Each direction sets its own bit and clears the opposite one. For example, pressing 6
		// leaves 0x02, and pressing 4 next turns it into 0x01.
		switch(gameAction)
		{
			case Canvas.LEFT:
				board.keyHeld &= ~0x02; 
				board.keyHeld |= 0x01; break;
			case Canvas.RIGHT:
				board.keyHeld &= ~0x01;
				board.keyHeld |= 0x02; break;
			case Canvas.UP:
				board.keyHeld &= ~0x20;
				board.keyHeld |= 0x10; break;
			case Canvas.DOWN:
				board.keyHeld &= ~0x10;
				board.keyHeld |= 0x20; break;
			case Canvas.FIRE:
				board.keyHeld |= 0x08; break;
			case Canvas.GAME_A:
				board.keyHeld |= 0x04; break;
		}
		// keyPressed receives a snapshot of the flags as they stand after this press.
		board.keyPressed=board.keyHeld;
		// In state 4 any key moves the board to 24. A negative state above -255 becomes 6, one
		// from -499 to -255 becomes -255, and -500 or lower is left as it is.
		if(board.gameState==16)
			; //ignore keys
		else if(board.gameState==4)
			  board.gameState=24;
		else if(board.gameState < 0)
		{
			if(board.gameState > -255)
				board.gameState=6;
			else if(board.gameState > -500)
				board.gameState=-255;
		}
	}
	
	protected void keyReleased(int keyCode)
	{
		int gameAction;
		try { gameAction = getGameAction(keyCode); }
		catch(IllegalArgumentException e)
		  { return; }
		// Only the digits 1, 2, 4, 5, 6 and 8 are remapped here, and 1 clears the game-A flag 0x04
		// rather than a direction.
		switch(keyCode)
		{
			case Canvas.KEY_NUM1:
				gameAction=Canvas.GAME_A; break;
			case Canvas.KEY_NUM2:
				gameAction=Canvas.UP; break;
			case Canvas.KEY_NUM4:
				gameAction=Canvas.LEFT; break;
			case Canvas.KEY_NUM5:
				gameAction=Canvas.FIRE; break;
			case Canvas.KEY_NUM6:
				gameAction=Canvas.RIGHT; break;
			case Canvas.KEY_NUM8:
				gameAction=Canvas.DOWN; break;
		}
		switch(gameAction)
		{
			case Canvas.UP:
				board.keyHeld &= ~0x10; break;
			case Canvas.LEFT:
				board.keyHeld &= ~0x01; break;
			case Canvas.RIGHT:
				board.keyHeld &= ~0x02; break;
			case Canvas.DOWN:
				board.keyHeld &= ~0x20; break;
			case Canvas.FIRE:
				board.keyHeld &= ~0x08; break;
			case Canvas.GAME_A:
				board.keyHeld &= ~0x04; break;
		}
		// After the single bit is cleared, every flag is reset to 0, so releasing any key drops
		// all held directions.
		board.keyHeld=0;
	}
	
	void stopBoardThread()
	{
		Chess.setRunning(true);
		if(board!=null)
			board.stopGame();
	}
	
	void suspendGame()
	{
		// Clears the board's start mark and lowers the running flag, then repaints.
		board.clearStart();
		Chess.setRunning(false);
		repaint();
	}
	
	public void hideNotify()
	{
		suspendGame();
	}
	
	public void showNotify()
	{
		startGame();
	}
	
	void prepareOnlineGame()
	{
		prepareGame();
		Chess.setRunning(true);
		chess.state=0;
		board.stopped=false;
		board.keyHeld=0;
	}
	
	void startGame()
	{
		// Running is lowered while the fields are reset and raised again only after this canvas is
		// current.
		Chess.setRunning(false);
		chess.state=0;
		board.stopped=false;
		board.keyHeld=0;
		// firstRun starts true and is cleared here, so the board's thread is created only on
		// the first call.
		if(firstRun)
		{
			firstRun=false;
			Thread boardThread=new Thread(board);
			boardThread.setPriority(Thread.MIN_PRIORITY);
			boardThread.start();
		}
		if(board!=null)
		{
			board.accumulateTime();
			board.markStart();
		}
		Chess.display.setCurrent(this);
		Chess.setRunning(true);
	}
	
	void tick()
	{
		if(board.gameState >= 16)
		{
			frameCounter=0; return;
		}
		frameCounter++;
		// ChessEngine.startTime is restamped on every tick while the state is below 16.
		ChessEngine.startTime=System.currentTimeMillis();
		if(board!=null)
		{
			// every 8 ticks in state 7, redraw a strip at the top or bottom of the board
			if(((frameCounter-1)&0x08) != (frameCounter&0x08) && board.gameState == 7)
			{
				// The strip is 176 wide and 51 high. It starts at y 153 (17*9) when
				// (orientSquare(0)==0) equals whiteToMove, else at 0. At frameCounter 8, bit 3 of
				// 7 is 0 and of 8 is 1, so the repaint fires; at 9 both are 1 and it does not.
				int y=(board.orientSquare(0)==0==board.whiteToMove? 17*9 : 0);
				repaint(0,y,176,51);
			}
			board.accumulateTime();
		}
	}
	
	void showEditorIntro(int mode, String label)
	{
		board.mode=mode;
		board.gameState=28;
		title=label;
		// Mode 25 shows text 138, any other mode text 139. The mode is stored so openEditor can
		// pass it to setState.
		wrapText(chess.getString(mode==25? 138 : 139));
		removeCommand(primaryCommand);
		removeCommand(secondaryCommand);
		addCommand(chess.confirmCommand);
		addCommand(chess.cancelCommand);
		startGame();
	}
	
	void openEditor()
	{
		// Clearing lines drops the intro text that showEditorIntro wrapped.
		lines=null;
		removeCommand(chess.confirmCommand);
		addCommand(chess.newGameCommand);
		board.setState(board.mode);
	}
	
	void reopenEditor(int level, String label)
	{
		refreshGame();
		board.setState(level);
		title=label;
		removeCommand(primaryCommand);
		removeCommand(secondaryCommand);
		addCommand(chess.newGameCommand);
		addCommand(chess.cancelCommand);
		startGame();
	}
	
	void prepareGame()
	{
		// Lowers the running flag and waits until the board is no longer busy before changing the
		// title, commands and state. Online games get the moves command, others the actions
		// command.
		Chess.setRunning(false);
		board.waitWhileBusy();
		title=null;
		lines=null;
		removeCommand(primaryCommand);
		removeCommand(secondaryCommand);
		addCommand(chess.menuCommand);
		addCommand(board.onlineGame? chess.movesCommand : chess.actionsCommand);
		board.gameState=6;
		board.resumeGame();
	}
	
	void resetAndStart()
	{
		prepareGame();
		startGame();
	}
	
	void startPuzzle()
	{
		// settingUp stays true for the whole setup and is cleared only after startGame.
		board.settingUp=true;
		lines=null;
		removeCommand(primaryCommand);
		removeCommand(secondaryCommand);
		addCommand(chess.menuCommand);
		addCommand(chess.taskCommand);
		board.computerWhite=false;
		board.vsComputer=true;
		// Tasks below 30 get difficulty 0, and all others get 7.
		board.difficulty=board.taskNumber < 30? 0 : 7;
		board.gameState=6;
		board.resumeGame();
		board.updateMoveHighlights();
		startGame();
		board.settingUp=false;
	}
	
	void swapSides()
	{
		if(board.vsComputer)
		{
			board.computerWhite = !board.computerWhite;
			board.setPlayerSide(!board.computerWhite);
			board.boardDirty=true;
			board.redrawNeeded=true;
		} else
			board.swapPlayers();
		if(board.animating)
		{
			// Saves the last animPiece entry and replays the last move from its source square
			// (bits 24 and up of lastMove, masked to 0-63). The saved entry is put back after
			// beginMoveAnimation.
			int piece=board.animPiece[board.animCount-1];
			board.cursor=board.orientSquare(board.lastMove>>24)&0x3f;
			board.beginMoveAnimation(board.lastMove);
			board.animPiece[board.animCount-1]=piece;
		}
	}
	
	void restartPosition()
	{
		board.restartGame();
	}
	
	void moveNow()
	{
		// Sets the searcher's deadline to 200 ms from now.
		board.searcher.deadline=System.currentTimeMillis()+200L;
	}

	void showHint()
	{
		board.showHint();
		repaint();
	}
}
