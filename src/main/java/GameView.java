import javax.microedition.lcdui.Graphics;

/**
 * Input is kept as bits in game2.keyFlags: 1 left, 2 right, 16 up, 32 down, 8 fire, 4 game A, 64
 * star, 128 hash.
 */
public class GameView extends TextListScreen {
   static BoardGame game2;
   boolean firstRun = true;
   int frameCounter = 0;

   public GameView() {
      game2 = new BoardGame(game);
      game2.screen = this;
      this.backgroundImage = game.backImage;
   }

   void refreshGame() {
      game2.refresh();
   }

   protected void paint(Graphics g) {
      try {
         super.paint(g);
         game2.draw(g);
      } catch (Exception e) {
      }

   }

   /**
    * Keys -21 and -22, and any key in modes 19, 20 or 28, go to the superclass; -10 is ignored.
    */
   protected void keyPressed(int key) {
      if (key != -10) {
         if (key != -21 && key != -22) {
            if (BoardGame.mode != 19 && BoardGame.mode != 20 && BoardGame.mode != 28) {
               int action = 0;

               try {
                  action = this.getGameAction(key);
               } catch (IllegalArgumentException e) {
                  return;
               }

               // Digit keys override the game action: 2, 4, 6 and 8 are directions and 5 is fire.
               // Keys 1 and 3 add the up bit, and 7 and 9 the down bit, to a left or right action,
               // giving diagonals.
               switch(key) {
               case -21:
                  return;
               case 35:
                  game2.keyFlags |= 128;
                  break;
               case 42:
                  game2.keyFlags |= 64;
                  break;
               case 49:
                  game2.keyFlags |= 16;
                  action = 2;
                  break;
               case 50:
                  action = 1;
                  break;
               case 51:
                  game2.keyFlags |= 16;
                  action = 5;
                  break;
               case 52:
                  action = 2;
                  break;
               case 53:
                  game2.keyFlags |= 8;
                  break;
               case 54:
                  action = 5;
                  break;
               case 55:
                  game2.keyFlags |= 32;
                  action = 2;
                  break;
               case 56:
                  action = 6;
                  break;
               case 57:
                  game2.keyFlags |= 32;
                  action = 5;
               }

               // Each direction clears its opposite bit first: -3 is ~2, -2 is ~1, -17 is ~16 and
               // -33 is ~32.
               switch(action) {
               case 1:
                  game2.keyFlags &= -33;
                  game2.keyFlags |= 16;
                  break;
               case 2:
                  game2.keyFlags &= -3;
                  game2.keyFlags |= 1;
                  break;
               case 5:
                  game2.keyFlags &= -2;
                  game2.keyFlags |= 2;
                  break;
               case 6:
                  game2.keyFlags &= -17;
                  game2.keyFlags |= 32;
                  break;
               case 8:
                  game2.keyFlags |= 8;
                  break;
               case 9:
                  game2.keyFlags |= 4;
               }

               game2.lastKeyFlags = game2.keyFlags;
               // A key press leaves waiting or message modes
               if (BoardGame.mode != 16 && BoardGame.mode != 4) {
                  // Modes -1 to -254 return to 6 and modes -255 to -499 collapse to -255; mode 4
                  // goes to 24, and mode 16 is left alone.
                  if (BoardGame.mode < 0 && BoardGame.mode > -255) {
                     BoardGame.mode = 6;
                  } else if (BoardGame.mode <= -255 && BoardGame.mode > -500) {
                     BoardGame.mode = -255;
                  }
               } else if (BoardGame.mode == 4) {
                  BoardGame.mode = 24;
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
    * Release handler. Digit keys map back to the action whose bit they clear; 1 maps to game A
    * (bit 4) and 5 to fire (bit 8).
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
         case 49:
            action = 9;
            break;
         case 50:
            action = 1;
            break;
         case 52:
            action = 2;
            break;
         case 53:
            action = 8;
            break;
         case 54:
            action = 5;
            break;
         case 56:
            action = 6;
         }

         switch(action) {
         case 1:
            game2.keyFlags &= -17;
            break;
         case 2:
            game2.keyFlags &= -2;
            break;
         case 3:
         case 4:
         case 7:
         default:
            break;
         case 5:
            game2.keyFlags &= -3;
            break;
         case 6:
            game2.keyFlags &= -33;
            break;
         case 8:
            game2.keyFlags &= -9;
            break;
         case 9:
            game2.keyFlags &= -5;
         }

         // Every release ends with all flags cleared, including those of keys still held.
         game2.keyFlags = 0;
      }
   }

   void showMenu() {
      game.setRunning(true);
      if (game2 != null) {
         game2.resume();
      }

   }

   void endGame() {
      game2.stop();
      game.setRunning(false);
      this.repaint();
   }

   public void onShow() {
      this.endGame();
   }

   public void onHide() {
      this.startGame();
   }

   void restartGame() {
      this.resetBoard();
      game.setRunning(true);
      game.state = 0;
      game2.screen = this;
      BoardGame.interrupted = false;
      game2.keyFlags = 0;
   }

   /**
    * Updates are paused while state and flags are reset, and resumed only after the screen is
    * shown.
    */
   void startGame() {
      game.setRunning(false);
      game.state = 0;
      BoardGame.interrupted = false;
      game2.keyFlags = 0;
      if (this.firstRun) {
         this.firstRun = false;
      }

      if (game2 != null) {
         game2.update();
         game2.activate();
      }

      game.showScreen(this);
      game.setRunning(true);
   }

   void animate() {
      game2.tick();
      this.updateTimer();
   }

   void updateTimer() {
      if (BoardGame.mode < 16) {
         ++this.frameCounter;
         ChessEngine.startTime = System.currentTimeMillis();
         if (game2 != null) {
            game2.update();
         }

         // Minus binds before &, so this compares bit 3 of consecutive counts. It flips every 8
         // frames (7 to 8, 15 to 16), so mode 7 repaints once every 8 frames.
         if ((this.frameCounter - 1 & 8) != (this.frameCounter & 8) && BoardGame.mode == 7) {
            // Picks the top strip (y 0) or the bottom one (y 224), each 74 pixels tall, by
            // matching whether cell 0 is 0 against whiteSide.
            int y = game2.cellAt(0) == 0 == game2.whiteSide ? 224 : 0;
            this.repaintRegion(0, y, 240, 74);
         }
      } else {
         // Modes 16 and above hold the counter at zero, so the cycle restarts on return.
         this.frameCounter = 0;
      }

   }

   void loadMatch(int id, String title) {
      this.refreshGame();
      game2.loadMatch(id);
      this.title = title;
      this.removeCommand(this.leftCommand);
      this.removeCommand(this.rightCommand);
      this.addCommand(game.continueCommand);
      this.addCommand(game.cancelCommand);
      this.startGame();
   }

   void startNewMatch(int id, String resourceSuffix) {
      BoardGame.matchId = id;
      BoardGame.mode = 28;
      this.title = resourceSuffix;
      // String 138 is shown for match 25 and 139 for every other id.
      this.setText(game.getString(id == 25 ? 138 : 139));
      this.removeCommand(this.leftCommand);
      this.removeCommand(this.rightCommand);
      this.addCommand(game.confirmCommand);
      this.addCommand(game.cancelCommand);
      this.startGame();
   }

   void resumeMatch() {
      this.lines = null;
      this.removeCommand(game.confirmCommand);
      this.addCommand(game.continueCommand);
      game2.loadMatch(BoardGame.matchId);
   }

   void resetBoard() {
      game.setRunning(false);
      game2.clear();
      this.title = null;
      this.lines = null;
      this.removeCommand(this.leftCommand);
      this.removeCommand(this.rightCommand);
      this.addCommand(game.okCommand);
      this.addCommand(BoardGame.helpAvailable ? game.helpCommand : game.changeCommand);
      BoardGame.mode = 6;
      game2.setupBoard();
   }

   void resetAndStart() {
      this.resetBoard();
      this.startGame();
   }

   void startNewRound() {
      // resetting is true only across board setup, newGame and startGame.
      BoardGame.resetting = true;
      this.lines = null;
      this.removeCommand(this.leftCommand);
      this.removeCommand(this.rightCommand);
      this.addCommand(game.okCommand);
      this.addCommand(game.newGameCommand);
      game2.flipped = false;
      BoardGame.roundActive = true;
      // Cursor starts on row 0 below skill level 30, otherwise on row 7.
      game2.cursorRow = BoardGame.skillLevel < 30 ? 0 : 7;
      BoardGame.mode = 6;
      game2.setupBoard();
      game2.newGame();
      this.startGame();
      BoardGame.resetting = false;
   }

   void flipBoard() {
      if (BoardGame.roundActive) {
         BoardGame engine = game2;
         engine.flipped = !engine.flipped;
         game2.setFlipped(!game2.flipped);
         game2.boardChanged = true;
         game2.needsRepaint = true;
      } else {
         game2.flip();
      }

      // Requires moveCount of at least 1, since the history entry before moveCount is read.
      if (game2.hasPendingMove) {
         // Re-applying the last move must not alter the history entry
         int savedMove = game2.moveHistory[game2.moveCount - 1];
         // The top byte of lastMove selects the cell, and only the low 6 bits of its value, a
         // square 0 to 63, are kept.
         game2.lastSquare = game2.cellAt(game2.lastMove >> 24) & 63;
         game2.applyMove(game2.lastMove);
         game2.moveHistory[game2.moveCount - 1] = savedMove;
      }

   }

   void updateMenu() {
      game2.updateMenu();
   }

   void setInputDelay() {
      // Input is ignored for 200 ms from now.
      BoardGame.timer.inputDelayUntil = System.currentTimeMillis() + 200L;
   }

   void finishGame() {
      game2.finish();
      this.repaint();
   }
}
