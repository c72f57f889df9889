/*
 * Turns device key presses and releases into bits of the shared boardGame.keyHeld, and drives one
 * static BoardGame through normal, puzzle, editor and online setups. Each setup method resets the
 * title, text and soft commands and then usually calls startGame. startGame clears input, starts
 * the board's own thread once per view, restarts timing and shows this screen. While the game
 * state is below 16, the frame tick counts frames and accumulates game time. onHide suspends the
 * game and onShow starts it again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Input is kept as bits in boardGame.keyHeld: 1 left, 2 right, 16 up, 32 down, 8 fire, 4 game A, 64
 * star, 128 hash.
 */
public class GameView extends TextListScreen {
   /**
    * Static, so every GameView shares one board game, and each constructor call replaces it.
    */
   static BoardGame boardGame;
   /**
    * Stays true until the first startGame, and that call is the only place the board thread is
    * created.
    */
   boolean firstRun = true;
   /**
    * Counts frames only while gameState is below 16, and is reset to 0 otherwise.
    */
   int frameCounter = 0;

   public GameView() {
      boardGame = new BoardGame(game);
      boardGame.canvas = this;
      this.background = game.backImage;
   }

   void refreshGame() {
      boardGame.newGameSetup();
   }

   protected void paint(Graphics g) {
      try {
         super.paint(g);
         boardGame.paintView(g);
      } catch (Exception e) {
      }

   }

   protected void keyPressed(int key) {
      // Key -10 is ignored entirely. Keys -21 and -22, and states 19, 20 and 28, go to the list
      // screen's own key handling instead.
      if (key != -10) {
         if (key != -21 && key != -22) {
            if (BoardGame.gameState != 19 && BoardGame.gameState != 20 && BoardGame.gameState != 28) {
               int action = 0;

               try {
                  // A code with no game action throws here, and the press is dropped without
                  // touching keyHeld.
                  action = this.getGameAction(key);
               } catch (IllegalArgumentException e) {
                  return;
               }

               // Number keys override the mapped action: 2, 4, 6 and 8 give plain directions, and
               // 1, 3, 7 and 9 also set the up or down bit, giving diagonals. For example, key 9
               // sets 32, then RIGHT clears 1 and sets 2, so keyHeld gains 34.
               switch(key) {
               case -21:
                  return;
               case Canvas.KEY_POUND:
                  boardGame.keyHeld |= 128;
                  break;
               case Canvas.KEY_STAR:
                  boardGame.keyHeld |= 64;
                  break;
               case Canvas.KEY_NUM1:
                  boardGame.keyHeld |= 16;
                  action = Canvas.LEFT;
                  break;
               case Canvas.KEY_NUM2:
                  action = Canvas.UP;
                  break;
               case Canvas.KEY_NUM3:
                  boardGame.keyHeld |= 16;
                  action = Canvas.RIGHT;
                  break;
               case Canvas.KEY_NUM4:
                  action = Canvas.LEFT;
                  break;
               case Canvas.KEY_NUM5:
                  boardGame.keyHeld |= 8;
                  break;
               case Canvas.KEY_NUM6:
                  action = Canvas.RIGHT;
                  break;
               case Canvas.KEY_NUM7:
                  boardGame.keyHeld |= 32;
                  action = Canvas.LEFT;
                  break;
               case Canvas.KEY_NUM8:
                  action = Canvas.DOWN;
                  break;
               case Canvas.KEY_NUM9:
                  boardGame.keyHeld |= 32;
                  action = Canvas.RIGHT;
               }

               // Each direction clears its opposite bit first.
               switch(action) {
               case Canvas.UP:
                  boardGame.keyHeld &= ~32;
                  boardGame.keyHeld |= 16;
                  break;
               case Canvas.LEFT:
                  boardGame.keyHeld &= ~2;
                  boardGame.keyHeld |= 1;
                  break;
               case Canvas.RIGHT:
                  boardGame.keyHeld &= ~1;
                  boardGame.keyHeld |= 2;
                  break;
               case Canvas.DOWN:
                  boardGame.keyHeld &= ~16;
                  boardGame.keyHeld |= 32;
                  break;
               case Canvas.FIRE:
                  boardGame.keyHeld |= 8;
                  break;
               case Canvas.GAME_A:
                  boardGame.keyHeld |= 4;
               }

               // keyPressed snapshots keyHeld as it stands right after this press.
               boardGame.keyPressed = boardGame.keyHeld;
               // A key press leaves waiting or message modes
               if (BoardGame.gameState != 16 && BoardGame.gameState != 4) {
                  // Example: state -100 becomes 6 here and -300 becomes -255 below, while state 4
                  // becomes 24. State 16, other non-negative states and states at or below -500
                  // keep their value.
                  if (BoardGame.gameState < 0 && BoardGame.gameState > -255) {
                     BoardGame.gameState = 6;
                  } else if (BoardGame.gameState <= -255 && BoardGame.gameState > -500) {
                     BoardGame.gameState = -255;
                  }
               } else if (BoardGame.gameState == 4) {
                  BoardGame.gameState = 24;
               }

            } else {
               super.keyPressed(key);
            }
         } else {
            super.keyPressed(key);
         }
      }
   }

   /**
    * Runs on key release. Key 1 maps to GAME_A here, not left as it does on press, and keys 3, 7
    * and 9 keep their getGameAction mapping. Unmapped codes return before anything is cleared.
    */
   protected void clearKeyRepeat(int key) {
      if (key != -10) {
         int action = 0;

         try {
            action = this.getGameAction(key);
         } catch (IllegalArgumentException e) {
            return;
         }

         switch(key) {
         case Canvas.KEY_NUM1:
            action = Canvas.GAME_A;
            break;
         case Canvas.KEY_NUM2:
            action = Canvas.UP;
            break;
         case Canvas.KEY_NUM4:
            action = Canvas.LEFT;
            break;
         case Canvas.KEY_NUM5:
            action = Canvas.FIRE;
            break;
         case Canvas.KEY_NUM6:
            action = Canvas.RIGHT;
            break;
         case Canvas.KEY_NUM8:
            action = Canvas.DOWN;
         }

         switch(action) {
         case Canvas.UP:
            boardGame.keyHeld &= ~16;
            break;
         case Canvas.LEFT:
            boardGame.keyHeld &= ~1;
            break;
         default:
            break;
         case Canvas.RIGHT:
            boardGame.keyHeld &= ~2;
            break;
         case Canvas.DOWN:
            boardGame.keyHeld &= ~32;
            break;
         case Canvas.FIRE:
            boardGame.keyHeld &= ~8;
            break;
         case Canvas.GAME_A:
            boardGame.keyHeld &= ~4;
         }

         // Every release ends here, so after any release keyHeld is 0, whichever key was let go.
         boardGame.keyHeld = 0;
      }
   }

   void stopBoardThread() {
      // Marks the game as running before asking the board game to stop.
      game.setRunning(true);
      if (boardGame != null) {
         boardGame.stopGame();
      }

   }

   void suspendGame() {
      // Clears the board's start mark before running is set false, then requests a repaint.
      boardGame.clearStart();
      game.setRunning(false);
      this.repaint();
   }

   public void onHide() {
      this.suspendGame();
   }

   public void onShow() {
      this.startGame();
   }

   void prepareOnlineGame() {
      // Unlike resetAndStart, this does not call startGame. It only resets the running flag, game
      // state, stopped flag and keys, so no thread is started and the screen is not shown.
      this.prepareGame();
      game.setRunning(true);
      game.state = 0;
      boardGame.canvas = this;
      BoardGame.stopped = false;
      boardGame.keyHeld = 0;
   }

   void startGame() {
      // Running is false while the state is reset and true again only after the screen is shown.
      game.setRunning(false);
      game.state = 0;
      BoardGame.stopped = false;
      boardGame.keyHeld = 0;
      if (this.firstRun) {
         this.firstRun = false;
         Thread boardThread = new Thread(boardGame);
         // Minimum priority is used so the board thread yields to the UI thread that runs paint
         // and key handling.
         boardThread.setPriority(Thread.MIN_PRIORITY);
         boardThread.start();
      }

      if (boardGame != null) {
         // Time is accumulated before markStart sets a new start point.
         boardGame.accumulateTime();
         boardGame.markStart();
      }

      game.showScreen(this);
      game.setRunning(true);
   }

   /** Chess.run's frame keeps the clock; the board itself runs on its own thread (startGame). */
   void animate() {
      this.updateTimer();
   }

   void updateTimer() {
      // Stamps ChessEngine.startTime with the current time on every counted frame.
      if (BoardGame.gameState < 16) {
         ++this.frameCounter;
         ChessEngine.startTime = System.currentTimeMillis();
         if (boardGame != null) {
            boardGame.accumulateTime();
         }

         // Bit 3 of consecutive counts flips every 8 frames (7 to 8, 15 to 16), so mode 7
         // repaints once every 8 frames.
         if (((this.frameCounter - 1) & 8) != (this.frameCounter & 8) && BoardGame.gameState == 7) {
            // Picks the top strip (y 0) or the bottom one (y 224), each 74 pixels tall, by
            // matching whether cell 0 is 0 against whiteToMove.
            int y = boardGame.orientSquare(0) == 0 == boardGame.whiteToMove ? 224 : 0;
            this.repaint(0, y, 240, 74);
         }
      } else {
         this.frameCounter = 0;
      }

   }

   void reopenEditor(int id, String title) {
      // newGameSetup resets the board before state id is applied. The left and right commands are
      // replaced by new-game and cancel, and then the game starts.
      this.refreshGame();
      boardGame.setState(id);
      this.title = title;
      this.removeCommand(this.leftCommand);
      this.removeCommand(this.rightCommand);
      this.addCommand(game.newGameCommand);
      this.addCommand(game.cancelCommand);
      this.startGame();
   }

   void showEditorIntro(int id, String title) {
      // Stores id in BoardGame.mode for openEditor and enters state 28, where keyPressed hands
      // keys to the list screen. The intro text is string 138 for id 25, otherwise 139.
      BoardGame.mode = id;
      BoardGame.gameState = 28;
      this.title = title;
      this.setText(game.getString(id == 25 ? 138 : 139));
      this.removeCommand(this.leftCommand);
      this.removeCommand(this.rightCommand);
      this.addCommand(game.confirmCommand);
      this.addCommand(game.cancelCommand);
      this.startGame();
   }

   void openEditor() {
      // Drops the intro text, swaps confirm for new-game and enters the mode saved by
      // showEditorIntro.
      this.lines = null;
      this.removeCommand(game.confirmCommand);
      this.addCommand(game.newGameCommand);
      boardGame.setState(BoardGame.mode);
   }

   void prepareGame() {
      game.setRunning(false);
      // Waits until the board is no longer busy before the screen and state are changed.
      boardGame.waitWhileBusy();
      this.title = null;
      this.lines = null;
      this.removeCommand(this.leftCommand);
      this.removeCommand(this.rightCommand);
      this.addCommand(game.menuCommand);
      // An online game gets the moves command, and any other game gets the actions command.
      this.addCommand(BoardGame.onlineGame ? game.movesCommand : game.actionsCommand);
      BoardGame.gameState = 6;
      boardGame.resumeGame();
   }

   void resetAndStart() {
      this.prepareGame();
      this.startGame();
   }

   void startPuzzle() {
      // settingUp is true only across resumeGame, updateMoveHighlights and startGame.
      BoardGame.settingUp = true;
      // The computer does not play white, so the player moves first against it.
      this.lines = null;
      this.removeCommand(this.leftCommand);
      this.removeCommand(this.rightCommand);
      this.addCommand(game.menuCommand);
      this.addCommand(game.taskCommand);
      boardGame.computerWhite = false;
      BoardGame.vsComputer = true;
      // Difficulty is 0 below task 30, otherwise 7.
      boardGame.difficulty = BoardGame.taskNumber < 30 ? 0 : 7;
      BoardGame.gameState = 6;
      boardGame.resumeGame();
      boardGame.updateMoveHighlights();
      this.startGame();
      BoardGame.settingUp = false;
   }

   void swapSides() {
      // Against the computer, this flips the computer's side, tells the board the player's new
      // side and marks the board for redraw. Otherwise, the two players are swapped.
      if (BoardGame.vsComputer) {
         boardGame.computerWhite = !boardGame.computerWhite;
         boardGame.setPlayerSide(!boardGame.computerWhite);
         boardGame.boardDirty = true;
         boardGame.redrawNeeded = true;
      } else {
         boardGame.swapPlayers();
      }

      // Requires animCount of at least 1, since the animPiece entry before animCount is read.
      if (boardGame.animating) {
         // Re-applying the last move must not alter the animPiece entry
         int savedPiece = boardGame.animPiece[boardGame.animCount - 1];
         // Bits from 24 up of lastMove give the square, and & 63 keeps the cursor in 0 to 63 after
         // orientSquare.
         boardGame.cursor = boardGame.orientSquare(boardGame.lastMove >> 24) & 63;
         boardGame.beginMoveAnimation(boardGame.lastMove);
         boardGame.animPiece[boardGame.animCount - 1] = savedPiece;
      }

   }

   void restartPosition() {
      boardGame.restartGame();
   }

   void moveNow() {
      // "Move now": the engine search ends within 200 ms from now.
      BoardGame.searcher.deadline = System.currentTimeMillis() + 200L;
   }

   void showHint() {
      // A repaint follows so the hint is drawn at once.
      boardGame.showHint();
      this.repaint();
   }
}
