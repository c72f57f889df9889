import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Issue 9: settings, help, about, credits, the high-score table, exit, pause and resume, run
 * through the keys on the emulator's canvas.
 */
public class SettingsTest {
    /** The settings array as the class declares it, i.e. what a new start of the program has. */
    static final int[] FRESH = Chess.settings.clone();
    static final int ARROW_LEFT = -3, ARROW_RIGHT = -4;

    @BeforeClass
    public static void boot() throws Exception {
        Boot.start();
    }

    static Chess game() {
        return TextListScreen.game;
    }

    static void mainMenu(int row) throws Exception {
        assertSame(game().mainMenu, Chess.currentScreen);
        Boot.choose(row);
    }

    /**
     * Starts the MIDlet again in the same emulator, on the same record store, as the phone does
     * the next time the user opens it. Its classes stay loaded in this JVM, so the settings array
     * first gets the value a new start has; everything else the loader builds anew.
     */
    static void startAgain() throws Exception {
        final Chess old = game();
        Chess.settings = FRESH.clone();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Boot.waitFor("sound question", () -> game() != old && Chess.currentScreen == game().soundQuestionScreen);
        Boot.key(Boot.RIGHT);
        Boot.waitFor("main menu", () -> Chess.currentScreen == game().mainMenu);
    }

    static void twoPlayerGame() throws Exception {
        mainMenu(0);
        Boot.choose(1); // two players
        Boot.choose(0); // standard start
        Boot.waitFor("board", () -> Chess.currentScreen == Chess.board && Chess.ready);
    }

    /** Opens the game menu and picks the row that carries the given action id. */
    static void gameMenu(int id) throws Exception {
        Boot.key(Boot.LEFT);
        assertSame(game().gameMenu, Chess.currentScreen);
        int row = 0;
        while (Chess.gameMenuIds[row] != id) {
            row++;
        }
        for (int i = 0; i < row; i++) {
            Boot.key(Boot.DOWN);
        }
        Boot.key(Boot.FIRE);
    }

    static void leaveGame() throws Exception {
        gameMenu(11);
        Boot.key(Boot.RIGHT); // no, do not save
        assertSame(game().mainMenu, Chess.currentScreen);
    }

    static String marked(boolean[] squares) {
        String s = "";
        for (int i = 0; i < squares.length; i++) {
            if (squares[i]) {
                s += i + " ";
            }
        }
        return s;
    }

    @Test
    public void toggledSettingIsStillSetAfterTheProgramStartsAgain() throws Exception {
        mainMenu(2);
        Boot.key(Boot.DOWN, Boot.FIRE); // vibration
        if ((Chess.settings[0] & 2) == 0) { // on, which a new start is not
            Boot.key(Boot.FIRE);
        }
        assertEquals("Vibration\r1", game().settingsMenu.lines[1]);
        Boot.key(Boot.RIGHT);
        mainMenu(6); // exit
        startAgain();
        assertEquals(2, Chess.settings[0] & 2);
        mainMenu(2);
        assertEquals("Vibration\r1", game().settingsMenu.lines[1]);
        Boot.key(Boot.RIGHT);
    }

    @Test
    public void exitWritesTheSettings() throws Exception {
        // The level picked for a game is kept in settings[3]; only exit writes it.
        mainMenu(0);
        Boot.choose(0); // vs computer
        Boot.choose(0); // standard start
        Boot.choose(0); // level
        assertSame(game().levelMenu, Chess.currentScreen);
        Boot.choose(3);
        assertEquals(3, Chess.settings[3]);
        Boot.key(Boot.RIGHT, Boot.RIGHT, Boot.RIGHT, Boot.RIGHT, Boot.RIGHT);
        Chess old = game();
        Boot.key(Boot.RIGHT); // the exit key of the main menu
        assertFalse(old.running);
        assertNotSame(old, MIDletBridge.getCurrentMIDlet());
        startAgain();
        assertEquals(3, Chess.settings[3]);
    }

    @Test
    public void creditsReturnToTheMainMenuByThemselves() throws Exception {
        mainMenu(5);
        assertSame(Chess.board, Chess.currentScreen);
        assertEquals("Credits", Chess.board.title);
        long end = System.currentTimeMillis() + 90000;
        while (Chess.currentScreen == Chess.board && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertSame(game().mainMenu, Chess.currentScreen);
        // the back key leaves them at once
        mainMenu(5);
        Boot.key(Boot.RIGHT);
        assertSame(game().mainMenu, Chess.currentScreen);
    }

    @Test
    public void settingsRowsToggleTheirBitsAndAreWrittenOnLeaving() throws Exception {
        mainMenu(2);
        TextListScreen s = game().settingsMenu;
        assertEquals(4, s.lineCount); // one language: no language row
        int before = Chess.settings[0];
        int[] bits = {1, 2, 4, 8};
        for (int row = 0; row < 4; row++) {
            Boot.key(Boot.FIRE);
            assertEquals(bits[row], (Chess.settings[0] ^ before) & 15);
            assertEquals((Chess.settings[0] & bits[row]) != 0, s.lines[row].endsWith("\r1"));
            assertEquals(row, s.selectedIndex);
            if (row == 0 && (Chess.settings[0] & 1) != 0) { // sound on plays song 1
                Field f = MidiPlayer.class.getDeclaredField("player");
                f.setAccessible(true);
                Player p = (Player) f.get(null);
                assertEquals(Player.STARTED, p.getState());
            }
            before = Chess.settings[0];
            Boot.key(Boot.DOWN);
        }
        Boot.key(Boot.RIGHT);
        assertSame(game().mainMenu, Chess.currentScreen);
        // what the next start reads back
        int[] shown = Chess.settings.clone();
        Chess.settings = FRESH.clone();
        HighScores.loadScores();
        assertArrayEquals(shown, Chess.settings);
    }

    @Test
    public void boardAidsFromTheGameMenuMarkTheBoard() throws Exception {
        twoPlayerGame();
        // e2-e4, d7-d5, then select e4 (squares count from a8 = 0)
        Boot.boardKey(Boot.DOWN, Boot.DOWN, ARROW_RIGHT, ARROW_RIGHT, Boot.FIRE, Boot.UP, Boot.UP, Boot.FIRE);
        Thread.sleep(2000);
        Boot.boardKey(Boot.UP, Boot.UP, Boot.UP, ARROW_LEFT, Boot.FIRE, Boot.DOWN, Boot.DOWN, Boot.FIRE);
        Thread.sleep(2000);
        Boot.boardKey(Boot.DOWN, ARROW_RIGHT, Boot.FIRE);
        BoardGame b = GameView.boardGame;
        assertEquals(36, b.selectedSquare);
        int aids = Chess.settings[0] & 12;
        gameMenu(10);
        assertSame(game().settingsMenu, Chess.currentScreen);
        Boot.key(Boot.DOWN, Boot.DOWN);
        if ((aids & 4) != 0) { // both aids off first
            Boot.key(Boot.FIRE);
        }
        Boot.key(Boot.DOWN);
        if ((aids & 8) != 0) {
            Boot.key(Boot.FIRE);
        }
        Boot.key(Boot.UP);
        assertEquals("", marked(b.moveFlags) + marked(b.highlights));
        Boot.key(Boot.FIRE); // attacked pieces: e4 is attacked by d5
        assertEquals("36 ", marked(b.moveFlags));
        Boot.key(Boot.DOWN, Boot.FIRE); // legal moves of e4: d5 and e5
        assertEquals("27 28 ", marked(b.highlights));
        Boot.key(Boot.FIRE, Boot.UP, Boot.FIRE);
        assertEquals("", marked(b.moveFlags) + marked(b.highlights));
        Boot.key(Boot.RIGHT);
        assertSame(game().gameMenu, Chess.currentScreen);
        Boot.key(Boot.RIGHT);
        assertSame(Chess.board, Chess.currentScreen);
        leaveGame();
    }

    @Test
    public void helpPagesOpenAndBackReturnsWhereItCameFrom() throws Exception {
        Chess c = game();
        mainMenu(1);
        assertSame(c.helpMenu, Chess.currentScreen);
        Boot.key(Boot.FIRE); // game modes: four pages titled by their rows
        String[] modes = Chess.getString(51).split("\n");
        for (int i = 0; i < 4; i++) {
            Boot.key(Boot.FIRE);
            assertEquals(modes[i], Chess.currentScreen.title);
            assertTrue(Chess.currentScreen.lines[0], Chess.getString(182 + i).startsWith(Chess.currentScreen.lines[0]));
            Boot.key(Boot.RIGHT, Boot.DOWN);
        }
        Boot.key(Boot.RIGHT);
        assertSame(c.helpMenu, Chess.currentScreen);
        int[] pages = {19, 186, 187};
        for (int i = 1; i < 4; i++) {
            Boot.key(Boot.DOWN, Boot.FIRE);
            assertTrue(Chess.getString(pages[i - 1]).startsWith(Chess.currentScreen.lines[0]));
            Boot.key(Boot.RIGHT);
            assertSame(c.helpMenu, Chess.currentScreen);
        }
        Boot.key(Boot.RIGHT);
        assertSame(c.mainMenu, Chess.currentScreen);
        // from the game menu, back returns to the game menu
        twoPlayerGame();
        gameMenu(9);
        assertSame(c.helpMenu, Chess.currentScreen);
        Boot.key(Boot.RIGHT);
        assertSame(c.gameMenu, Chess.currentScreen);
        Boot.key(Boot.RIGHT);
        leaveGame();
    }

    @Test
    public void highScoresAndAboutShowTheirTextsAndGoBack() throws Exception {
        Chess c = game();
        mainMenu(3);
        assertSame(c.highScoreScreen, Chess.currentScreen);
        assertEquals(5, c.highScoreScreen.lineCount);
        Boot.key(Boot.RIGHT);
        assertSame(c.mainMenu, Chess.currentScreen);
        mainMenu(4);
        assertArrayEquals(new String[] {Chess.getString(7), Chess.getString(53), Chess.getString(28)},
                Chess.currentScreen.lines);
        Boot.key(Boot.RIGHT);
        assertSame(c.mainMenu, Chess.currentScreen);
    }

    @Test
    public void pauseStopsTheGameAndItsClockAndResumeCarriesOn() throws Exception {
        twoPlayerGame();
        Thread.sleep(500);
        Chess c = game();
        MIDletBridge.getMIDletAccess(c).pauseApp();
        assertFalse(Chess.ready);
        long white = BoardGame.clockMillis[1];
        Thread.sleep(1000);
        assertEquals(white, BoardGame.clockMillis[1]);
        MIDletBridge.getMIDletAccess(c).startApp();
        assertTrue(Chess.ready);
        Thread.sleep(1000);
        assertTrue(BoardGame.clockMillis[1] > white + 500);
        leaveGame();
    }
}
