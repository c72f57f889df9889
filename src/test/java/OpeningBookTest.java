import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

/**
 * The engine's opening book (PatternTable), driven the way BoardGame drives ChessEngine: board
 * bytes with row 0 = rank 8, White 32 and Black 16, moves packed as BoardGame.tryMove packs them.
 */
public class OpeningBookTest {
    Vector moveHistory = new Vector();
    byte[] board = new byte[64];
    int[] castleFlags = new int[1];
    int[] repetitions = new int[1];
    ChessEngine searcher = new ChessEngine(1);

    /** Square in BoardGame's orientation, e.g. "e2" is 52. */
    static int sq(String s) {
        return (s.charAt(0) - 'a') + 8 * ('8' - s.charAt(1));
    }

    /** Starts a game as BoardGame.newGameSetup does; the bytes equal BoardGame.initialBoard. */
    void newGame() {
        for (int i = 0; i < 64; i++) {
            int p = ChessEngine.initialBoard[ChessEngine.toIndex(i)];
            board[i] = (byte) (p == 0 ? 0 : (p & 7) + ((p & 8) != 0 ? 32 : 16));
        }
        searcher.prepareSearch(moveHistory, board, 0, true);
    }

    /** The engine's move for the side to move, played as BoardGame plays it; fails if refused. */
    int engineMove(boolean whiteToMove) {
        int best = searcher.findBestMove(moveHistory, board, castleFlags[0], true, whiteToMove);
        int move = ((best & 63) << 24) + ((best >> 8 & 63) << 16) + (board[best >> 8 & 63] & 7) + (board[best >> 8 & 63] << 8);
        Assert.assertTrue("engine move refused: " + Integer.toHexString(best),
                searcher.tryAddMoveFromBoard(moveHistory, board, castleFlags, move, repetitions, false, whiteToMove));
        return best & 0x3f3f;
    }

    @Test
    public void firstMoveComesFromTheBook() {
        int[] book = {sq("c4") | sq("c2") << 8, sq("d4") | sq("d2") << 8, sq("e4") | sq("e2") << 8, sq("f3") | sq("g1") << 8};
        for (int n = 0; n < 20; n++) {
            moveHistory.removeAllElements();
            newGame();
            int best = engineMove(true);
            boolean found = false;
            for (int i = 0; i < book.length; i++)
                found |= best == book[i];
            Assert.assertTrue("not a book move: " + Integer.toHexString(best), found);
        }
    }

    @Test
    public void outOfBookMoveIsSearched() {
        newGame();
        // 1.a2-a3 is not in the book
        Assert.assertTrue(play("a2", "a3", true));
        int best = engineMove(false);
        Assert.assertEquals(16, board[best & 63] & 48);
        Assert.assertEquals(2, moveHistory.size());
    }

    /** A player's move from-to, packed as BoardGame.tryMove packs it. */
    int pack(String from, String to) {
        int f = sq(from);
        return (f << 16) + (sq(to) << 24) + (board[f] << 8) + (board[f] & 7);
    }

    boolean play(String from, String to, boolean whiteToMove) {
        return searcher.tryAddMove(moveHistory, board, castleFlags, pack(from, to), repetitions, false, whiteToMove);
    }

    @Test
    public void aReplayedMoveThatLeavesTheKingInCheckIsRefusedAndTakenBack() {
        newGame();
        Assert.assertTrue(play("e2", "e4", true) && play("e7", "e5", false) && play("d2", "d4", true) && play("f8", "b4", false));
        int[] before = searcher.board.clone();
        int score = searcher.score;
        // a2-a3 leaves the White king in check from b4, as a loaded game's replay would offer it
        Assert.assertFalse(searcher.tryAddMoveNoSearch(moveHistory, board, castleFlags, pack("a2", "a3"), repetitions, false, true));
        Assert.assertArrayEquals(before, searcher.board);
        Assert.assertEquals(score, searcher.score);
        Assert.assertTrue(play("c2", "c3", true));
    }
}
