import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game menus (left key, title 107) and actions (right key, title 189) as a user runs them. */
public class GameMenuTest {
    static final int L = Boot.LEFT, R = Boot.RIGHT, UP = Boot.UP, DOWN = Boot.DOWN, FIRE = Boot.FIRE;
    /** computerTimeMenu keys: levels, Beginner. */
    static final int[] BEGINNER = {UP, UP, FIRE, UP, UP, UP, UP, UP, UP, FIRE};
    static Chess g;

    @BeforeClass
    public static void boot() throws Exception {
        Boot.start();
        g = TextListScreen.game;
    }

    static BoardGame b() {
        return GameView.boardGame;
    }

    /** From the main menu, a standard game; time are the computerTimeMenu keys (none: two players). */
    static void newGame(int... time) throws Exception {
        Boot.key(UP, FIRE, UP, UP, UP);
        if (time.length == 0) {
            Boot.key(DOWN);
        }
        Boot.key(FIRE, UP, UP, FIRE);
        if (Chess.currentScreen == g.newOrLoadMenu) {
            Boot.key(UP, FIRE);
        }
        if (time.length > 0) {
            Boot.key(time);
            Boot.key(UP, FIRE); // play White
        }
        yourTurn();
    }

    static void yourTurn() throws Exception {
        Boot.waitFor("a move by hand", new Boot.Cond() {
            public boolean ok() {
                return Chess.currentScreen == Chess.board && BoardGame.gameState == 12 && !b().animating
                        && (!BoardGame.vsComputer || b().whiteToMove != b().computerWhite);
            }
        });
    }

    /** Moves from one square to another with the digit keys (squares as shown, a8 = 0, h1 = 63). */
    static void move(int from, int to) throws Exception {
        for (int sq : new int[] {from, to}) {
            while (b().cursor % 8 != sq % 8) {
                Boot.boardKey(b().cursor % 8 < sq % 8 ? '6' : '4');
            }
            while (b().cursor / 8 != sq / 8) {
                Boot.boardKey(b().cursor / 8 < sq / 8 ? '8' : '2');
            }
            Boot.boardKey('5');
        }
    }

    /** Opens a menu with soft key k and chooses the row with the given text. */
    static void menu(int k, String row) throws Exception {
        Boot.key(k);
        int r = rows().indexOf(row);
        assertTrue(row + " in " + rows(), r >= 0);
        Boot.key(UP, UP, UP, UP, UP, UP, UP, UP);
        for (int i = 0; i < r; i++) {
            Boot.key(DOWN);
        }
        Boot.key(FIRE);
    }

    static void menu(int k, int string) throws Exception {
        menu(k, Chess.getString(string));
    }

    /** Row i of string 102: restart, help, settings, leave. */
    static String row102(int i) {
        return Chess.getString(102).split("\n")[i];
    }

    static List<String> rows() {
        return Arrays.asList(Chess.currentScreen.lines);
    }

    /** Leave (id 11), answering the save question with key k; both answers end on the main menu. */
    static void leave(int k) throws Exception {
        menu(L, row102(3));
        assertSame(g.saveOnLeaveScreen, Chess.currentScreen);
        Boot.key(k);
        assertSame(g.mainMenu, Chess.currentScreen);
    }

    @Test
    public void saveThenLoadRestoresThePositionAndSideToMove() throws Exception {
        newGame();
        move(52, 36); // e2-e4
        byte[] saved = b().board.clone();
        menu(L, 99);
        assertTrue(g.hasSavedGame());
        move(12, 28); // e7-e5
        menu(L, 100);
        assertSame(Chess.board, Chess.currentScreen);
        assertArrayEquals(saved, b().board);
        assertFalse(b().whiteToMove);
        assertEquals(1, b().moveHistory.size());
        leave(R);
    }

    @Test
    public void theStartMenusLoadTheGameSavedOnLeaving() throws Exception {
        // nothing saved yet: the time menu's row after the six levels shows loadErrorScreen, OK goes on
        Boot.key(UP, FIRE, UP, UP, UP, FIRE, UP, UP, FIRE, UP, UP, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(Chess.getString(57), String.join(" ", rows()));
        Boot.key(L);
        assertSame(Chess.board, Chess.currentScreen);
        leave(R);

        newGame(BEGINNER);
        move(52, 36);
        yourTurn();
        byte[] saved = b().board.clone();
        leave(L); // yes: saved
        Boot.key(FIRE, FIRE, FIRE);
        assertSame(g.newOrLoadMenu, Chess.currentScreen);
        Boot.key(DOWN, FIRE);
        assertArrayEquals(saved, b().board);
        move(51, 35);
        yourTurn();
        leave(R); // no: the save stays as it was; load it from the time menu
        Boot.key(FIRE, FIRE, FIRE, UP, FIRE, UP, UP, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertArrayEquals(saved, b().board);
        leave(R);
    }

    @Test
    public void resigningAgainstTheComputerEndsTheGameAsResigned() throws Exception {
        newGame(BEGINNER);
        move(52, 36);
        yourTurn();
        menu(L, 144);
        assertEquals(18, BoardGame.gameState);
        assertTrue(b().resigned);
        Boot.waitFor("the game-over keys", new Boot.Cond() {
            public boolean ok() {
                return Chess.board.leftCommand == g.nextCommand;
            }
        });
        Boot.key(L);
        Boot.waitFor("the result", new Boot.Cond() {
            public boolean ok() {
                return Chess.currentScreen != Chess.board;
            }
        });
        assertEquals(Chess.getString(115), Chess.currentScreen.title);
        assertTrue(b().rating < b().startRating);
        Boot.key(L);
        if (Chess.currentScreen == g.highScoreScreen) {
            Boot.key(L);
        }
        assertSame(g.mainMenu, Chess.currentScreen);
    }

    @Test
    public void moveNowMakesTheEngineMoveAtOnceAndALaterLevelGameKeepsItsLevel() throws Exception {
        Chess.settings[1] = 300; // seconds per move, as set before
        newGame(UP, UP, DOWN, FIRE, FIRE); // seconds per move
        Boot.key(R); // on your turn: hint, no move now
        assertTrue(rows().contains(Chess.getString(148)));
        assertFalse(rows().contains(Chess.getString(147)));
        Boot.key(R); // resume
        assertSame(Chess.board, Chess.currentScreen);
        move(48, 40); // a2-a3, out of the book
        yourTurn();
        move(55, 47); // h2-h3: from its sixth ply on, the engine searches for seconds
        Boot.waitFor("the engine to think", new Boot.Cond() {
            public boolean ok() {
                return BoardGame.gameState == 7;
            }
        });
        long clock = BoardGame.clockMillis[0];
        Boot.waitFor("the engine's long steps", new Boot.Cond() {
            public boolean ok() {
                return BoardGame.gameState == 7 && b().searcher.depth >= 6;
            }
        });
        Thread.sleep(1000);
        assertTrue("Black's clock runs while it thinks", BoardGame.clockMillis[0] - clock > 800);
        long t = System.currentTimeMillis();
        menu(R, 147);
        Boot.waitFor("the engine's move", new Boot.Cond() {
            public boolean ok() {
                return b().moveHistory.size() == 4;
            }
        });
        assertTrue(System.currentTimeMillis() - t < 2000);
        leave(R);
        // the next game, at a level, searches at that level and not by the timed game's budget
        newGame(BEGINNER);
        move(48, 40);
        yourTurn();
        assertEquals(0, b().searcher.level);
        leave(R);
    }

    @Test
    public void theMoveListShowsTheMovesMade() throws Exception {
        newGame();
        menu(R, 125);
        assertSame(g.moveListScreen, Chess.currentScreen);
        assertEquals(Arrays.asList(Chess.getString(190).split("\n")), rows());
        Boot.key(R, R);
        move(52, 36);
        move(12, 28);
        menu(R, 125);
        assertEquals(b().moveHistory, g.moveListScreen.items);
        assertEquals("e2-e4 e7-e5", g.moveListScreen.formatMove(0) + " " + g.moveListScreen.formatMove(1));
        Boot.key(R, R);
        assertSame(Chess.board, Chess.currentScreen);
        leave(R);
    }

    @Test
    public void aMoveListThatStartsWithBlackOpensAndScrollsToItsLastMove() throws Exception {
        // kings and pawns from the editor against the computer at Beginner, which plays Black and starts
        EditorTest.toEditor(0, 2);
        for (int sq : new int[] {14, 15, 48, 49}) {
            EditorTest.place(sq < 32 ? 0 : 5, sq); // g7 h7, a2 b2
        }
        Boot.key(L);
        Boot.choose(0);
        Boot.choose(0);
        Boot.choose(0);
        Boot.choose(1);
        while (b().moveHistory.size() < 10) {
            yourTurn();
            menu(R, 148); // the hint's move, played
            Boot.boardKey('5');
        }
        yourTurn();
        menu(R, 125);
        TextListScreen list = g.moveListScreen;
        // the "..." row and one row a move: the last move is the bottom row, there and after scrolling
        int rows = b().moveHistory.size() + 1;
        assertEquals(rows, list.scrollOffset + list.visibleCount);
        Boot.key(UP, DOWN, DOWN);
        assertEquals(rows, list.scrollOffset + list.visibleCount);
        Boot.key(R, R);
        leave(R);
    }

    @Test
    public void theOtherRowsActOnTheRunningGame() throws Exception {
        newGame(BEGINNER);
        move(52, 36);
        yourTurn();
        menu(L, row102(0));
        assertEquals(0, b().moveHistory.size());
        assertTrue(b().whiteToMove);
        menu(R, 145);
        assertTrue(b().flipped);
        menu(R, 148); // hint: one of your pieces is selected
        assertNotEquals(0, b().board[b().selectedSquare] & 32);
        for (int i = 1; i <= 2; i++) { // help, settings: back to the menu, then to the game
            menu(L, row102(i));
            assertSame(i == 1 ? g.helpMenu : g.settingsMenu, Chess.currentScreen);
            Boot.key(R);
            assertSame(g.gameMenu, Chess.currentScreen);
            Boot.key(R);
        }
        menu(R, 146); // switch sides: the computer now plays White and moves
        assertTrue(b().computerWhite);
        yourTurn();
        assertEquals(1, b().moveHistory.size());
        leave(R);
    }
}
