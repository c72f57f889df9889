import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Position editor (startPositionMenu rows 1 and 2): editing, its checks, and play from the edited board. */
public class EditorTest {
    static final int L = -3, R = -4;
    // Piece bytes: type 1-6 (pawn..king), bit 32 = White; the set-up black pieces also carry bit 16.
    static final int BK = 16 + 6, WK = 32 + 6, WQ = 32 + 5, WP = 32 + 1;

    @BeforeClass
    public static void boot() throws Exception {
        Boot.start();
    }

    /** Each test starts from the main menu. */
    @Before
    public void home() throws Exception {
        Chess.board.suspendGame();
        Chess.showScreen(TextListScreen.game.mainMenu);
    }

    /** Play -> opponent row (0 computer, 1 two players) -> start position row; a save question gets "new game". */
    static void toEditor(int opponent, int position) throws Exception {
        Boot.choose(0);
        Boot.choose(opponent);
        Boot.choose(position);
        if (Chess.currentScreen == TextListScreen.game.newOrLoadMenu) Boot.choose(0);
        Boot.key(Boot.LEFT); // confirm the text 138/139
        waitState(position == 1 ? 25 : 26);
    }

    static void waitState(final int s) throws Exception {
        Boot.waitFor("state " + s, new Boot.Cond() {
            public boolean ok() {
                return BoardGame.gameState == s;
            }
        });
    }

    static void moveTo(int square) throws Exception {
        BoardGame b = GameView.boardGame;
        while ((b.cursor & 7) < (square & 7)) Boot.boardKey(R);
        while ((b.cursor & 7) > (square & 7)) Boot.boardKey(L);
        while (b.cursor > square) Boot.boardKey(Boot.UP);
        while (b.cursor < square) Boot.boardKey(Boot.DOWN);
    }

    /** '#' opens the palette, entry i (0-4 black pawn..queen, 5-9 white) is selected and put down on square with 5. */
    static void place(int i, int square) throws Exception {
        BoardGame b = GameView.boardGame;
        Boot.boardKey('#');
        assertEquals(27, BoardGame.gameState);
        while (b.paletteIndex % 5 < i % 5) Boot.boardKey(R);
        while (b.paletteIndex % 5 > i % 5) Boot.boardKey(L);
        while (b.paletteIndex < i) Boot.boardKey(Boot.DOWN);
        while (b.paletteIndex > i) Boot.boardKey(Boot.UP);
        Boot.boardKey(Boot.LEFT); // Select
        assertEquals(26, BoardGame.gameState);
        moveTo(square);
        Boot.boardKey('5');
    }

    static void assertBoard(int... squareAndPiece) {
        byte[] want = new byte[64];
        for (int i = 0; i < squareAndPiece.length; i += 2) want[squareAndPiece[i]] = (byte) squareAndPiece[i + 1];
        for (int i = 0; i < 64; i++) assertEquals("square " + i, want[i], GameView.boardGame.board[i]);
    }

    /** Opens the game menu with the left key and selects the row of action id. */
    static void gameMenu(int id) throws Exception {
        Boot.key(Boot.LEFT);
        assertSame(TextListScreen.game.gameMenu, Chess.currentScreen);
        int row = 0;
        while (Chess.gameMenuIds[row] != id) row++;
        Boot.choose(row);
    }

    @Test
    public void queenFromPaletteNextToBlackKingStartsTwoPlayerGameOnExactlyThatBoard() throws Exception {
        toEditor(1, 2);
        assertBoard(4, BK, 60, WK);
        place(9, 12); // white queen on e7
        Boot.key(Boot.LEFT); // New game: two players start at once
        assertSame(Chess.board, Chess.currentScreen);
        // White moves first and Black is already in check: reported as an illegal position.
        waitState(21);
        assertBoard(4, BK, 12, WQ, 60, WK);
    }

    @Test
    public void pawnOnFirstOrLastRowIsRefusedWith191() throws Exception {
        toEditor(1, 2);
        place(5, 0); // white pawn on a8
        assertEquals(Chess.getString(191), GameView.boardGame.message);
        place(0, 63); // black pawn on h1
        assertEquals(Chess.getString(191), GameView.boardGame.message);
        assertEquals(0, GameView.boardGame.selectedSquare); // nothing left in hand
        place(5, 48); // a2 is fine
        assertNull(GameView.boardGame.message);
        assertBoard(4, BK, 48, WP, 60, WK);
    }

    @Test
    public void seventeenthPieceOfOneColourIsRefusedWith188() throws Exception {
        toEditor(1, 2);
        for (int sq = 16; sq < 31; sq++) place(9, sq); // king + 15 queens = 16
        assertNull(GameView.boardGame.message);
        place(9, 31);
        assertEquals(Chess.getString(188), GameView.boardGame.message);
        assertEquals(0, GameView.boardGame.board[31]);
    }

    @Test
    public void fullSetEditorRemovesAndRestoresButNeverAKing() throws Exception {
        toEditor(1, 1);
        BoardGame b = GameView.boardGame;
        moveTo(52);
        Boot.boardKey('5');
        assertEquals(0, b.board[52]);
        Boot.boardKey('5');
        assertEquals(WP, b.board[52]); // the original piece comes back
        Boot.boardKey('*');
        assertEquals(0, b.board[52]);
        moveTo(60);
        Boot.boardKey('5', '*');
        assertEquals(WK, b.board[60]);
    }

    @Test
    public void paletteBackReturnsToEditorWithStartKey() throws Exception {
        toEditor(1, 2);
        Boot.boardKey('#');
        assertEquals(27, BoardGame.gameState);
        Boot.key(Boot.RIGHT);
        assertEquals(26, BoardGame.gameState);
        assertSame(TextListScreen.game.newGameCommand, Chess.board.leftCommand);
    }

    @Test
    public void computerPlaysFromEditedPositionWhenBlackMovesFirst() throws Exception {
        Chess c = TextListScreen.game;
        toEditor(0, 2);
        place(9, 12);
        Boot.key(Boot.LEFT);
        assertSame(c.computerTimeMenu, Chess.currentScreen);
        Boot.choose(0); // levels
        Boot.choose(0);
        assertSame(c.colorMenu, Chess.currentScreen);
        Boot.choose(0); // setPlayerSide(true): the computer takes Black
        assertSame(c.firstMoveMenu, Chess.currentScreen);
        Boot.choose(1); // Black moves first
        // Black, in check, moves first: the engine takes the unguarded queen.
        Boot.waitFor("engine move", new Boot.Cond() {
            public boolean ok() {
                return GameView.boardGame.moveHistory.size() == 1;
            }
        });
        assertBoard(12, BK, 60, WK);
    }

    @Test
    public void editorGameIsSavedInItsOwnSlotAndGameMenuReturnsToEditor() throws Exception {
        Chess c = TextListScreen.game;
        toEditor(1, 2);
        place(9, 57); // white queen on b1, no check
        Boot.key(Boot.LEFT);
        waitState(12);
        gameMenu(0); // save: store Sh26
        home();
        Boot.choose(0);
        Boot.choose(1);
        Boot.choose(2);
        assertSame(c.newOrLoadMenu, Chess.currentScreen);
        Boot.choose(1); // load the saved game
        assertEquals(26, BoardGame.mode);
        assertBoard(4, BK, 57, WQ, 60, WK);
        gameMenu(7);
        assertSame(c.backToEditorScreen, Chess.currentScreen);
        Boot.key(Boot.LEFT); // yes
        assertEquals(26, BoardGame.gameState);
        assertSame(c.newGameCommand, Chess.board.leftCommand);
        assertBoard(4, BK, 60, WK);
    }
}
