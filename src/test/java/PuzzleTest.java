import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Puzzles (Play row 3): 4 pages of 10 tasks from /ts.bin, solved marks in Chess.settings[4..7].
 * Squares are row * 8 + file with row 0 = rank 8 (a8 = 0, h1 = 63); the human plays White.
 */
public class PuzzleTest {
    static Chess game;
    static BoardGame board;

    @BeforeClass
    public static void boot() throws Exception {
        Boot.start();
        game = TextListScreen.game;
        board = GameView.boardGame;
        PlayTest.game = game; // PlayTest's key helpers (choose, move) read these
        PlayTest.board = board;
    }

    /** Play -> Puzzles: the page list (puzzlePageMenu), from the main menu unless already there. */
    static void pages() throws Exception {
        if (Chess.currentScreen != game.puzzlePageMenu) {
            Chess.board.suspendGame();
            Chess.showScreen(game.mainMenu);
            PlayTest.choose(game.mainMenu, 0);
            PlayTest.choose(game.playMenu, 3);
        }
    }

    /** Page list -> page -> task -> start: the task's board, White to move. */
    static void openTask(int page, int task) throws Exception {
        pages();
        PlayTest.choose(game.puzzlePageMenu, page);
        PlayTest.choose(game.taskListMenu, task);
        Boot.waitFor("the task text", () -> Chess.currentScreen == game.taskScreen);
        Boot.key(Boot.LEFT);
        Boot.waitFor("the task board", () -> Chess.currentScreen == Chess.board && BoardGame.gameState == 12);
    }

    /** Waits for the end balloon's keys: yes / quit, or confirm alone when the page is done. */
    static void waitForEnd() throws Exception {
        Boot.waitFor("the task's end", () -> board.menuShown && !board.animating);
    }

    @Test
    public void theAnswerSolvesATaskSetsItsMarkAndYesOpensTheNextTask() throws Exception {
        Chess.settings[4] = 0;
        openTask(0, 0); // r1bqkb1r/pppp1ppp/2n2n2/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w
        PlayTest.move(31, 13); // Qh5xf7
        waitForEnd();
        assertEquals(19, BoardGame.gameState);
        assertEquals(1, Chess.settings[4]);
        assertSame(game.yesCommand, Chess.board.leftCommand);
        Boot.key(Boot.LEFT);
        assertSame(game.taskScreen, Chess.currentScreen);
        assertEquals(1, BoardGame.taskNumber);
        assertEquals(Chess.getString(157) + " 2", game.taskScreen.lines[0]);
    }

    @Test
    public void aWrongMoveFailsTheTaskAndYesRetriesIt() throws Exception {
        Chess.settings[4] = 0;
        openTask(0, 1); // 2q2rk1/pp3ppp/8/3N4/8/8/PP3PPP/3R2K1 w, answer Nd5-e7+
        PlayTest.move(27, 42); // Nc3
        waitForEnd();
        assertEquals(20, BoardGame.gameState);
        assertEquals(0, Chess.settings[4]);
        Boot.key(Boot.LEFT); // yes: try again from the task's position
        Boot.waitFor("the retry", () -> BoardGame.gameState == 12 && board.board[27] == 32 + 2);
        assertEquals(0, board.moveHistory.size());
        PlayTest.move(27, 12);
        waitForEnd();
        assertEquals(19, BoardGame.gameState);
        assertEquals(2, Chess.settings[4]);
        Boot.key(Boot.RIGHT); // quit: back to the page list
        PlayTest.choose(game.puzzlePageMenu, 0);
        assertTrue(game.taskListMenu.lines[1].endsWith("\r1")); // task 2 checked, task 1 not
        assertTrue(game.taskListMenu.lines[0].endsWith("\r0"));
        assertEquals(0, game.taskListMenu.selectedIndex); // the first unsolved task is preselected
        Boot.key(Boot.RIGHT);
    }

    @Test
    public void aMatingMoveSolvesAMateInOneTask() throws Exception {
        Chess.settings[6] = 0;
        openTask(2, 0); // rnbqkbnr/ppppp2p/5p2/6p1/3PP3/8/PPP2PPP/RNBQKBNR w
        PlayTest.move(59, 31); // Qd1-h5 mate
        waitForEnd();
        assertEquals(19, BoardGame.gameState);
        assertEquals(1, Chess.settings[6]);
        Boot.key(Boot.RIGHT);
        assertSame(game.puzzlePageMenu, Chess.currentScreen);
    }

    @Test
    public void resetClearsEverySolvedMark() throws Exception {
        Chess.settings[5] = 3;
        Chess.settings[7] = 512;
        pages();
        PlayTest.choose(game.puzzlePageMenu, 4);
        assertSame(game.resetScreen, Chess.currentScreen);
        Boot.key(Boot.LEFT);
        assertSame(game.puzzlePageMenu, Chess.currentScreen);
        for (int i = 4; i < 8; i++) {
            assertEquals(0, Chess.settings[i]);
        }
    }

    /**
     * Every record read by BoardGame.loadPosition is a legal start (Black's king not in check, the
     * program's own test for "Illegal position"), its answer is a move ChessEngine accepts with the
     * answer's piece type, and on page 2 that move mates.
     */
    @Test
    public void everyTaskInTsBinIsLegalAndPageTwoAnswersMate() {
        BoardGame tasks = new BoardGame(game); // images and searcher exist after the boot; nothing starts
        ChessEngine engine = new ChessEngine(1);
        for (int n = 0; n < 40; n++) {
            assertTrue(tasks.loadPosition(n));
            byte[] b = tasks.board;
            int answer = tasks.taskAnswer, from = answer & 63, to = answer >> 6 & 63;
            engine.prepareSearch(new Vector(), b, 0, true);
            assertEquals("task " + n + " is illegal", 0, engine.attackerCounts[0][16]);
            int move = (to << 24) + (from << 16) + (b[from] << 8) + (b[from] & 7); // as BoardGame.tryMove packs it
            assertTrue("task " + n + ": answer refused", engine.tryAddMove(new Vector(), b, new int[1], move, new int[1], false, true));
            assertEquals("task " + n, answer >> 12, b[to] & 7);
            if (n / 10 == 2) {
                assertTrue("task " + n + " is no mate in one", engine.rootScore <= -32000);
            }
        }
    }
}
