/*
 * Full-screen canvas that passes painting, key presses, key releases and visibility changes to
 * whichever screen Chess.currentScreen holds at that moment. Any exception the screen throws is
 * swallowed, so input and visibility events fail silently.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class ChessCanvas extends Canvas {
   ChessCanvas() {
      this.setFullScreenMode(true);
   }

   protected void paint(Graphics g) {
      try {
         Chess.currentScreen.paint(g);
      } catch (Exception e) {
         // If the screen's paint throws, the 240 by 299 area is filled with white instead.
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 299);
      }

   }

   protected void keyPressed(int key) {
      try {
         Chess.currentScreen.keyPressed(key);
      } catch (Exception e) {
      }

   }

   protected void keyReleased(int key) {
      try {
         // A release goes to clearKeyRepeat, which on GameView clears the held-key bits.
         Chess.currentScreen.clearKeyRepeat(key);
      } catch (Exception e) {
      }

   }

   /**
    * Calls onHide, which on GameView suspends the game; showNotify calls onShow, which resumes it.
    */
   public void hideNotify() {
      try {
         Chess.currentScreen.onHide();
      } catch (Exception e) {
      }

   }

   public void showNotify() {
      try {
         Chess.currentScreen.onShow();
      } catch (Exception e) {
      }

   }
}
