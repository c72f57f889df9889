import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing the computer, two players on one phone, and the high-score table, run by keys as a user
 * does. Board squares are numbered 0 (a8) to 63 (h1); the human plays White, so the board is not
 * turned and the cursor's squares are the board's.
 */
public class PlayTest {
    static Chess game;
    static BoardGame board;

    @BeforeClass
    public static void boot() throws Exception {
        Boot.start();
        game = TextListScreen.game;
        board = GameView.boardGame;
    }

    /** A test that leaves a game running goes back to the main menu: Menu, Leave game, no save. */
    @After
    public void leaveTheBoard() throws Exception {
        if (Chess.currentScreen == Chess.board && Chess.board.leftCommand == game.menuCommand) {
            Boot.key(Boot.LEFT);
            choose(game.gameMenu, game.gameMenu.lineCount - 1);
            Boot.key(Boot.RIGHT);
        }
    }

    @Test
    public void theEngineAnswersTheHumansFirstMove() throws Exception {
        newGame(true);
        move(52, 36); // e2-e4
        Boot.waitFor("the engine's reply", () -> board.moveHistory.size() == 2 && !board.animating);
        assertTrue(board.whiteToMove);
        assertEquals(12, BoardGame.gameState);
        // The reply is one of Black's 20 legal answers to 1.e4: a pawn one or two squares
        // forward, or a knight to a6, c6, f6 or h6.
        byte[] before = BoardGame.initialBoard.clone();
        before[36] = before[52];
        before[52] = 0;
        int from = -1, to = -1, changed = 0;
        for (int i = 0; i < 64; i++) {
            if (board.board[i] != before[i]) {
                changed++;
                if (board.board[i] == 0) from = i; else to = i;
            }
        }
        assertEquals(2, changed);
        assertEquals(before[from], board.board[to]);
        assertEquals(0, before[to]);
        assertEquals(0, before[from] & 32); // a black piece
        int files = Math.abs((to & 7) - (from & 7)), ranks = (to >> 3) - (from >> 3);
        assertTrue((before[from] & 7) == 1 && files == 0 && (ranks == 1 || ranks == 2)
                || (before[from] & 7) == 2 && files == 1 && ranks == 2);
    }

    @Test
    public void foolsMateIsWonByBlackAndTheResultSaysSo() throws Exception {
        newGame(false);
        move(53, 45); // f3
        move(12, 28); // e5
        move(54, 38); // g4
        move(3, 39);  // Qh4 mate
        assertEquals(16, BoardGame.gameState);
        Boot.waitFor("the end of the move", () -> !board.animating);
        Boot.key('5');
        Boot.waitFor("the result", () -> Chess.currentScreen == game.resultScreen);
        assertTrue(Arrays.asList(game.resultScreen.lines).contains(Chess.getString(3))); // Black wins
        Boot.key(Boot.FIRE);
        assertEquals(game.mainMenu, Chess.currentScreen);
    }

    @Test
    public void aRatedResultEntersTheHighScoresAndIsKeptInTheRecordStore() throws Exception {
        newGame(true, 5); // Master, after the other tests' Beginner games
        Boot.key(Boot.LEFT);
        choose(game.gameMenu, Arrays.asList(game.gameMenu.lines).indexOf(Chess.getString(144)));
        Boot.waitFor("the resignation", () -> Chess.board.leftCommand == game.nextCommand);
        Boot.key('5');
        Boot.waitFor("the placed result", () -> Chess.currentScreen == game.rankedResultScreen);
        int rating = board.rating, home = board.startRating, j = 0;
        while (j < 15 && BoardGame.ratingSteps[j] < Math.abs(1800 - home)) j++;
        assertEquals("a loss against Master's 1800", home - 16 + (1800 > home ? j : -j), rating);
        assertTrue(Arrays.asList(game.rankedResultScreen.lines).contains(Chess.getString(6) + " " + rating));
        Boot.key(Boot.FIRE);
        assertEquals(game.highScoreScreen, Chess.currentScreen);
        int rank = HighScores.lastRank;
        String entry = game.highScoreScreen.lines[rank];
        assertTrue(entry, entry.endsWith("\r" + rating));
        // A new table, as at the next start, reads the record store "BestScores" again.
        assertEquals(entry, new HighScores().lines[rank]);
        Boot.key(Boot.FIRE);
    }

    @Test
    public void illegalMovesAreRefusedAndTheSameSideStaysToMove() throws Exception {
        newGame(false);
        move(52, 28); // e2-e5
        assertEquals(0, board.moveHistory.size());
        assertTrue(board.whiteToMove);
        assertEquals(33, board.board[52]);
        move(52, 36); // e4
        move(13, 21); // f6
        move(59, 31); // Qh5 check
        move(8, 16);  // a6 leaves the king in check: refused with the check message
        assertEquals(13, BoardGame.gameState);
        assertEquals(3, board.moveHistory.size());
        assertFalse(board.whiteToMove);
    }

    @Test
    public void aPawnReachingTheLastRowOffersTheChooser() throws Exception {
        newGame(false);
        int[] moves = {55, 39, 14, 30, 39, 30, 6, 21, 30, 22, 8, 16, 22, 14, 16, 24};
        for (int i = 0; i < moves.length; i += 2) {
            move(moves[i], moves[i + 1]);
        }
        move(14, 7); // gxh8
        assertTrue(board.choosingPromotion); // the chooser is open and nothing has moved yet
        assertEquals(20, board.board[7]);
        Boot.boardKey('6'); // queen, rook, bishop, knight: the rook
        Boot.boardKey('5');
        assertEquals(36, board.board[7]); // a white rook
        assertFalse(board.whiteToMove);
    }

    static void newGame(boolean computer) throws Exception {
        newGame(computer, 0);
    }

    /** From the main menu to the board: the computer (at level, human White) or two players. */
    static void newGame(boolean computer, int level) throws Exception {
        choose(game.mainMenu, 0);
        choose(game.playMenu, computer ? 0 : 1);
        choose(game.startPositionMenu, 0);
        if (Chess.currentScreen == game.newOrLoadMenu) {
            choose(game.newOrLoadMenu, 0); // a saved game exists: start a new one
        }
        if (computer) {
            choose(game.computerTimeMenu, 0);
            choose(game.levelMenu, level);
            choose(game.colorMenu, 0);
        }
        Boot.waitFor("the start", () -> Chess.currentScreen == Chess.board && BoardGame.gameState == 12);
    }

    static void choose(TextListScreen menu, int row) throws Exception {
        Boot.waitFor("menu " + menu.title, () -> Chess.currentScreen == menu);
        Boot.choose(row);
    }

    /** Picks up the piece on from and puts it down on to, with 2/4/6/8 and 5. */
    static void move(int from, int to) throws Exception {
        Boot.waitFor("the board", () -> !board.animating && BoardGame.gameState == 12);
        pick(from);
        pick(to);
    }

    static void pick(int square) throws Exception {
        for (int i = 0; i < 16 && board.cursor != square; i++) {
            int c = board.cursor;
            Boot.boardKey((c & 7) < (square & 7) ? '6' : (c & 7) > (square & 7) ? '4' : c < square ? '8' : '2');
        }
        Boot.boardKey('5');
    }
}
