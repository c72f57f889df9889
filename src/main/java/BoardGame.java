/*
 * Runs a chess game on a 240x299 javax.microedition screen: a game thread runs one logic frame at
 * most every 80 ms, and paintView draws the current picture. The position lives in a 64-byte board
 * whose bytes hold a piece type in bits 0-2 and a colour in bit 32 (white) or bit 16, and moves
 * travel as packed ints to a ChessEngine, which applies them and reports endings through
 * rootScore, drawDetected and bestMoves. updateGameLogic turns key bits into cursor moves,
 * selections and promotions, plays the engine's or online opponent's reply, and sets gameState,
 * the shared integer that both logic and drawing branch on. Cells are drawn into an offscreen
 * 140x140 buffer only where board differs from renderedBoard, and moves are shown by sliding
 * sprites over that buffer. Games are saved to and loaded from a record store, tasks come from a
 * bundled resource, and a board editor and a credits scroller reuse the same loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most images and game-wide settings are static, so any other instance shares the images, board
 * buffer, engine, clocks, gameState and mode, while board arrays, cursor, selection and animation
 * slots belong to one instance. tryMove, resetBoard, saveGame and loadGame synchronize on the
 * instance.
 */
class BoardGame implements Runnable {
    Random random = new Random();
    Chess chess;
    static Image pieceImage;
    static Image leftPanelImage;
    static Image bottomPanelImage;
    /**
     * Two 16-pixel cell backgrounds side by side; drawCellBackground picks one by the parity of
     * row plus column.
     */
    static Image cellsImage;
    static Image clockImage;
    /**
     * Tiled in 8-pixel slices behind each clock; drawClock shows one quarter of it, chosen by
     * anchor and by whose turn it is.
     */
    static Image plashkaImage;
    GameView canvas;

    TextListScreen textBox = new TextListScreen();
    /**
     * Read by run on every pass; once set, the thread leaves its loop. stopGame sets it.
     */
    public static boolean stopped = false;

    int waitCounter = 0;
    /**
     * The constructor leaves ready true even when images failed; loaded keeps the real result of
     * loadImages.
     */
    public boolean ready = false;
    int id;
    /**
     * While set, run skips every frame; restartGame holds it during the rebuild.
     */
    static boolean settingUp = false;

    boolean checkmated;
    boolean redrawNeeded;
    boolean newGame;
    boolean flipped;
    boolean loaded = false;
    /**
     * boardDirty makes the next drawBoardFrame repaint the frame and force all 64 cells to redraw;
     * redrawNeeded is the gate that lets redrawBoard run at all. Most changes set both.
     */
    boolean boardDirty = true;
    boolean whiteToMove = true;
    /**
     * Works with computerWhite: the engine moves only when vsComputer is set and whiteToMove
     * equals computerWhite.
     */
    static boolean vsComputer = true;
    boolean computerWhite;
    static boolean startWhite = true;
    /**
     * While set, run skips its frames; the online branch of updateGameLogic takes the opponent's
     * move from pendingMove on the opponentWhite side's turns.
     */
    static boolean onlineGame = false;
    boolean opponentWhite;
    boolean menuShown;
    /**
     * Sound number for the move just begun, played once on the first animation step and then set
     * to -1.
     */
    int moveSound;
    String[] playerNames = new String[2];
    /**
     * Elapsed milliseconds per side: index 1 is white's and index 0 black's, matching whiteToMove
     * ? 1 : 0 in accumulateTime.
     */
    static long[] clockMillis = new long[2];
    /**
     * Time the running clock last started; -1 means stopped, which accumulateTime checks.
     */
    static long clockStart;
    boolean resigned;
    /**
     * A move in tryMove's packed layout, taken by updateGameLogic on the online opponent's turn;
     * 0xfffffff means none is waiting.
     */
    int pendingMove = 0xfffffff;
    static Image boardBuffer;
    /**
     * Shared phase that both updateGameLogic and paintView branch on. Negative values count up to
     * 6; 6 checks the start position; 7 waits for the engine or opponent; 12 and 13 show the
     * cursor for human input; 16 follows a root score of -32000 or less, 17 a draw, 18 a
     * resignation; 19 and 20 end tasks; 24 opens the result screen; 25 to 27 belong to the editor.
     */
    static int gameState = 0;
    /**
     * Finished state copied before gameState becomes 24, so showResult can still tell a 21 ending
     * apart.
     */
    static int previousState = 0;
    int spinnerIndex = 1;
    /**
     * Positive values are the credits scroll offset in pixels; negative values count down to -32
     * while the high-score list blinks; zero means neither.
     */
    int scrollTicks = 0;
    /**
     * Frame counter whose bit 2 blinks the selected square. In the editor it counts idle frames
     * and resets on any key.
     */
    int frameCount = 0;
    int moveNumber;
    int halfMoveClock;
    /**
     * Displayed square 0-63, row = cursor >> 3 and column = cursor & 7; it goes through
     * orientSquare before indexing board.
     */
    int cursor;
    /**
     * Index of the task record in the bundled task file; it also picks the settings bit
     * recordResult sets.
     */
    static int taskNumber;
    /**
     * 0 for a normal game, 256 and above for tasks, where values above 257 end the task after
     * (mode - 257) * 2 history entries; setState also stores 25 to 27 here.
     */
    static int mode = 0;
    /**
     * Per-move and per-game limits in milliseconds; zero means unset, and updateGameLogic turns
     * them into the engine's timeBudget.
     */
    static long moveTimeLimit;
    static long gameTimeLimit;
    /**
     * Board index is row * 8 + column; 0 is an empty square.
     */
    byte[] board;
    /**
     * Piece value last drawn into boardBuffer for each board index; drawBoard redraws a cell only
     * when it differs from board, and 0xff marks every cell stale.
     */
    int[] renderedBoard;
    /**
     * Snapshot from resumeGame that restartGame copies back; saved and loaded with the game.
     */
    byte[] savedBoard;
    /**
     * Squares the selected piece can reach, from markMoveTargets; drawBoard outlines them in green
     * when the legal-moves option is on.
     */
    boolean[] highlights;
    /**
     * Squares marked by markPieces or markAttackedBy; drawBoard draws them with the bit-128
     * underlay while no animation runs.
     */
    boolean[] moveFlags;
    /**
     * Expected move for the loaded task, compared by checkTaskEnd with tryMove's from + to * 64 +
     * type * 4096 in displayed squares.
     */
    int taskAnswer;
    /**
     * During play 255 means nothing selected; otherwise bits 0-5 hold the from square, bits 8-15
     * the target and bits 16 and up the promotion code. In the editor it holds the piece byte
     * being carried, with 0 for none.
     */
    int selectedSquare;
    int historySize;
    /**
     * Single-element arrays passed whole to the engine's move calls, so those calls can update the
     * value in place.
     */
    int[] castleFlags = new int[1];
    int[] repetitions = new int[1];
    /**
     * Move list of Integer values, sent to the engine with each call and written out by saveGame.
     */
    Vector moveHistory = new Vector();

    /**
     * rating is the player's score during the game and startRating its value at the start,
     * restored on resignation.
     */
    int rating;
    int startRating;
    int opponentRating;

    /**
     * Engine level, set on the searcher by newGameSetup and resumeGame; opponentRating is 1600,
     * 1700 or 1800 by its value.
     */
    int difficulty = 0;
    static ChessEngine searcher;

    /**
     * Two animation slots, enough for king and rook when castling. Positions pack x in the low 16
     * bits and y above; the sprite starts at animTo and ends at animFrom as animSteps counts down
     * from animTotal.
     */
    int[] animSteps = new int[2];
    int[] animFrom = new int[2];
    int[] animTo = new int[2];
    int[] animSquare = new int[2];
    int[] animPiece = new int[2];
    int[] animTotal = new int[2];
    /**
     * Packed move of the running animation, replayed by flipBoard.
     */
    int lastMove;
    /**
     * animCount is the number of live slots, animDelay the frames before stepping starts, endDelay
     * the frames after the last step before animating clears.
     */
    int animCount = 0;
    int animDelay = 0;
    int endDelay = 0;
    boolean animating = false;

    /**
     * Set while the promotion chooser is open; tryMove reads it to resubmit the move with the
     * chosen piece.
     */
    boolean choosingPromotion;
    /**
     * Editor palette slot 0-9: column = index % 5, row = index / 5.
     */
    int paletteIndex = 0;
    /**
     * Bit masks of keys for this frame, tested by isPressed and cleared at the end of each logic
     * frame.
     */
    int keyHeld = 0;
    int keyPressed;

    /**
     * Starting position: row 0 holds the bit-16 side, row 7 the bit-32 side; the low three bits
     * give the type, with 6 the type the castling test looks for and 1 the type that promotes.
     */
    static final byte[] initialBoard = new byte[]{
            20, 18, 19, 21, 22, 19, 18, 20,
            17, 17, 17, 17, 17, 17, 17, 17,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            33, 33, 33, 33, 33, 33, 33, 33,
            36, 34, 35, 37, 38, 35, 34, 36
    };

    boolean[] promoFlags = new boolean[64];
    /**
     * Promotion chooser slot 0-3, left to right; updateGameLogic turns it into code 4 -
     * promoChoice.
     */
    int promoChoice;
    /**
     * Set while updateGameLogic runs; waitWhileBusy polls it.
     */
    boolean busy = false;
    /**
     * Editor popup text; any key clears it.
     */
    String message;
    /**
     * Credit lines scrolled by drawCredits.
     */
    static String[] lines;
    /**
     * Ascending rating gaps searched by recordResult; the index found is the adjustment in points.
     */
    static final int[] ratingSteps = {11, 33, 55, 78, 101, 125, 150, 177, 206, 238, 274, 315, 365, 429, 524, 720};

    /**
     * Cells are 16 pixels after a 6-pixel left and 5-pixel top margin in boardBuffer. Example:
     * square 10 (row 1, column 2) gives x 38 here and y 21 from squareY.
     */
    int squareX(int square) {
        return 6 + (square & 7) * 16;
    }

    int squareY(int square) {
        return 5 + ((square >> 3) & 7) * 16;
    }

    /**
     * Clips to one 16-pixel cell and draws the 18-pixel sprite one pixel up and left, so its
     * centre fills the cell.
     */
    static void drawSquare(Graphics g, int x, int y, int piece) {
        g.setClip(x, y, 16, 16);
        drawPieceSprite(g, x - 1, y - 1, piece);
    }

    static void drawPieceSprite(Graphics g, int x, int y, int piece) {
        // A zero or negative piece draws nothing and leaves the clip as it was; otherwise clipRect
        // narrows any clip already set, such as drawSquare's cell.
        if (piece > 0) {
            g.clipRect(x, y, 18, 18);
            if ((piece & 64) != 0) {
                // Sprite cells are 18 pixels: column type - 1, row 0 or 1 by bit 32. Bit 64 adds
                // the third-row cell behind the piece and bit 128 the first cell of the fourth
                // row.
                g.drawImage(pieceImage, x - ((piece & 7) - 1) * 18, y - 36, Graphics.TOP | Graphics.LEFT);
            }
            if ((piece & 128) != 0) {
                g.drawImage(pieceImage, x, y - 54, Graphics.TOP | Graphics.LEFT);
            }
            // Example: piece 35 is type 3 with bit 32, so the sheet shifts 36 pixels left and 18
            // up.
            g.drawImage(pieceImage, x - ((piece & 7) - 1) * 18, y - (((piece & 32) != 0) ? 18 : 0), Graphics.TOP | Graphics.LEFT);
            // Resets the clip to the full 240x299 screen, so any narrower clip must be set again
            // afterwards.
            g.setClip(0, 0, 240, 299);
        }
    }

    /**
     * boardBuffer and searcher are static and built only on first use; image loading is retried up
     * to three times.
     */
    public BoardGame(Chess chess) {
        this.chess = chess;
        board = new byte[64];
        renderedBoard = new int[64];
        savedBoard = new byte[64];
        highlights = new boolean[64];
        moveFlags = new boolean[64];
        if (boardBuffer == null) {
            boardBuffer = Image.createImage(140, 140);
        }
        if (searcher == null) {
            searcher = new ChessEngine(1);
        }

        // loadImages keeps images that already loaded, so a retry only fetches the missing ones.
        for (int i = 0; i < 3 && !ready; i++) {
            ready = loadImages();
        }
        loaded = ready;
        ready = true;

    }

    /**
     * Math.abs leaves Integer.MIN_VALUE negative; newGameSetup masks the result with 63, which
     * still yields 0 to 63.
     */
    public final int nextRandom() {
        return Math.abs(random.nextInt());
    }

    public final int orientSquare(int square) {
        // 63 - square mirrors both rank and file. The mirror follows the engine's side (vsComputer
        // with computerWhite) or the opponent's side online, and flipped inverts whichever applies.
        // Applying it twice returns the square.
        return ((vsComputer && computerWhite) || (onlineGame && opponentWhite)) != flipped ? 63 - square : square;
    }

    public final boolean hasWon(boolean white) {
        // After a mate whiteToMove stays on the side that gave it, and the engine scored the root
        // at -32000 or lower, the level every game-over test here treats as lost for the other.
        return whiteToMove == white && searcher.rootScore <= -32000;
    }

    /**
     * Marks pieces only when the attacked-pieces option is on and it is the human's turn, meaning
     * neither the engine's side nor the online opponent's; otherwise clears moveFlags. Either way
     * the whole board is redrawn next time.
     */
    void updateMoveHighlights() {
        if (chess.isAttackedPiecesOn() && (whiteToMove != computerWhite || !vsComputer) && (whiteToMove != opponentWhite || !onlineGame)) {
            searcher.markPieces(whiteToMove, moveFlags);
        } else {
            clearFlags(moveFlags);
        }
        redrawNeeded = true;
        boardDirty = true;
    }

    /**
     * Same turn test as updateMoveHighlights, plus a selection (not 255) and the legal-moves
     * option; selectedSquare & 63 strips the target and promotion bits.
     */
    void updateSelectionHighlights() {
        if (selectedSquare != 255 && chess.isLegalMovesOn() && (whiteToMove != computerWhite || !vsComputer) && (whiteToMove != opponentWhite || !onlineGame)) {
            searcher.markMoveTargets(selectedSquare & 63, whiteToMove, moveHistory, highlights);
        } else {
            clearFlags(highlights);
        }
        redrawNeeded = true;
        boardDirty = true;
    }

    /**
     * Besides clearing, it marks the board dirty so removed outlines disappear, since drawBoard
     * alone redraws only cells whose piece changed.
     */
    void clearFlags(boolean[] flags) {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        redrawNeeded = true;
        boardDirty = true;
    }

    /**
     * square is a displayed index. With no selection, a square whose bit 32 matches white is
     * selected and true returned. With a selection, another own piece is reselected with false
     * returned; any other square becomes the target and the result is tryMove's.
     */
    boolean trySelectSquare(boolean white, int square) {
        if ((selectedSquare == 255) && (((board[orientSquare(square)] & 32) != 0) == white)) {
            selectedSquare = orientSquare(square);
            updateSelectionHighlights();
            return true;
        }
        if (selectedSquare != 255) {
            if ((board[orientSquare(square)] != 0) && (((board[orientSquare(square)] & 32) == 0) != white)) {
                selectedSquare = orientSquare(square);
                updateSelectionHighlights();
                return false;
            }
            // Clears bits 8-15 only, keeping the from square and any promotion code already in
            // bits 16 and up.
            selectedSquare &= 0xffff00ff;
            selectedSquare |= orientSquare(square) << 8;

            return tryMove();
        }
        return false;
    }

    /**
     * Locking keeps resetBoard, saveGame and loadGame from changing the board mid-move. pack puts
     * the from square in bits 16-21, the target in bits 24-29, the piece byte in bits 8-15 and its
     * type in bits 0-2, the layout the engine path and beginMoveAnimation also use.
     */
    public boolean tryMove() {
        synchronized (this) {
            int pack = ((selectedSquare & 0xffff) << 16) +
                    (board[selectedSquare & 63] << 8) +
                    (board[selectedSquare & 63] & 7);
            // A pawn (type 1) landing on row 7 as black or row 0 as white, or a resubmission while
            // choosingPromotion is set, takes the promotion path.
            if (choosingPromotion || (((board[selectedSquare & 63] & 7) == 1) &&
                    ((!whiteToMove && (selectedSquare >> 8) > 55) || (whiteToMove && (selectedSquare >> 8) < 8)))) {
                // The code is added to the piece byte, so the new type is pawn type 1 plus the
                // code. Example: 33 plus the default code 4 gives 37, type 5.
                pack += (selectedSquare >> 16 == 0 ? 4 : (selectedSquare >> 16 & 7)) << 8;
                // On a first pass with no chosen piece, success sets choosingPromotion to open the chooser
                // and returns without animating. The move is submitted again once a choice fills
                // bits 16 and up of selectedSquare.
                if (selectedSquare >> 16 == 0 && searcher.tryAddMove(moveHistory, board, castleFlags, pack, repetitions, true, whiteToMove)) {
                    choosingPromotion = true;
                    return true;
                }
            }
            // Reached on the second pass and for ordinary moves; the chooser closes whatever
            // happens next.
            choosingPromotion = false;
            if (searcher.tryAddMove(moveHistory, board, castleFlags, pack, repetitions, false, whiteToMove)) {
                // Both squares go back through orientSquare, which is its own inverse, so the
                // value uses displayed squares: from + to*64 + type*4096. Example: 12, 28 and type
                // 1 give 5900, which checkTaskEnd compares with taskAnswer.
                checkTaskEnd(orientSquare(selectedSquare & 63) + (orientSquare(selectedSquare >> 8) & 63) * 64 +
                        (board[orientSquare((selectedSquare >> 8) & 63)] & 7) * 64 * 64);
                // 255 clears the selection before the animation starts, so the next key begins a
                // fresh pick.
                selectedSquare = 255;
                beginMoveAnimation(pack);
                return true;
            } else {
                // On rejection the selection is kept; state 13 is chosen only while either
                // attackerCounts entry is non-zero, and paintView then shows string 130 until a
                // key is pressed.
                chess.playSoundIf(4);
                if ((searcher != null) && ((searcher.attackerCounts[1][0] != 0) ||
                        (searcher.attackerCounts[0][16] != 0))) {
                    gameState = 13;
                }
                return false;
            }
        }
    }

    /**
     * Fills the animation slots from a packed move. It reads pre-move pieces from renderedBoard,
     * so callers run it before the buffer is redrawn; applyMoveSequence restores those two cells
     * first for the same reason.
     */
    final void beginMoveAnimation(int move) {
        lastMove = move;
        accumulateTime();
        // Stops the clock during the animation. stepAnimation restarts it when the human is to
        // move, and the engine path calls markStart before settingUp.
        clearStart();
        // whiteToMove still names the mover here, so the sound is 2 when the mover is white on an
        // unmirrored board or black on a mirrored one, else 3.
        moveSound = (orientSquare(0) == 0) == whiteToMove ? 2 : 3;
        animCount = 0;
        // Castling: the rook is animated first
        if (6 == (renderedBoard[(move >> 16) & 63] & 7)) {
            // King moved two or more columns right. Example: from 60 to 62 slides the rook from 63
            // to 61.
            if ((move >> 24 & 7) > (move >> 16 & 7) + 1) {
                animSteps[0] = 8;
                animTotal[0] = 8;
                animFrom[0] = squareX(orientSquare((move >> 24 & 63) - 1)) +
                        (squareY(orientSquare(move >> 24 & 63)) << 16);
                animTo[0] = squareX(orientSquare((move >> 16 & 63) + 3)) +
                        (squareY(orientSquare(move >> 16 & 63)) << 16);
                animSquare[0] = orientSquare((move >> 24 & 63) - 1);
                animPiece[0] = board[(move >> 24 & 63) - 1];
                animCount++;
            } else if ((move >> 24 & 7) + 1 < (move >> 16 & 7)) {
                animSteps[0] = 8;
                animTotal[0] = 8;
                animFrom[0] = squareX(orientSquare((move >> 24 & 63) + 1)) +
                        (squareY(orientSquare(move >> 24 & 63)) << 16);
                animTo[0] = squareX(orientSquare((move >> 16 & 63) - 4)) +
                        (squareY(orientSquare(move >> 16 & 63)) << 16);
                animSquare[0] = orientSquare((move >> 24 & 63) + 1);
                animPiece[0] = board[(move >> 24 & 63) + 1];
                animCount++;
            }
        }
        // Steps grow with the longer of the column and row distances. Example: 52 to 36 is two
        // rows, 4 + 2 * 2 = 8 steps; the longest move takes 18.
        animSteps[animCount] = 4 + 2 * Math.max(Math.abs((move >> 16 & 7) - (move >> 24 & 7)),
                Math.abs((move >> 19 & 7) - (move >> 27 & 7)));
        animTotal[animCount] = animSteps[animCount];
        animFrom[animCount] = squareX(orientSquare(move >> 24 & 63)) +
                (squareY(orientSquare(move >> 24 & 63)) << 16);
        animTo[animCount] =
                squareX(orientSquare(move >> 16 & 63)) + (squareY(orientSquare(move >> 16 & 63)) << 16);
        animSquare[animCount] = orientSquare(move >> 24 & 63);
        // Low byte is the moving piece, high byte whatever was drawn on the target, so paintView
        // can keep a captured piece under the sprite and stepAnimation can tell a capture.
        animPiece[animCount] = renderedBoard[(move >> 16 & 63)] | (renderedBoard[move >> 24 & 63] << 8);
        animCount++;
        animating = true;
        redrawNeeded = true;
    }

    /**
     * Called once per logic frame while animating; it plays the move sound, steps the sprites, and
     * after endDelay runs out clears animating and gives the end-of-move sounds.
     */
    final void stepAnimation() {
        // With animDelay 15, the first 14 calls return here while paintView blinks the sprite.
        if (--animDelay > 0) return;
        if (moveSound > 0) {
            chess.playSoundIf(moveSound);
            moveSound = -1;
        }
        // Only the last live slot advances; when it reaches zero animCount drops and the slot
        // before it advances next, so a castling king's slot, filled last, moves before the
        // rook's.
        if (--animSteps[animCount - 1] <= 0) {
            animSteps[animCount - 1] = 0;
            if (--animCount <= 0) {
                // animCount is held at 1 so paintView keeps drawing the finished sprite while
                // endDelay runs.
                animCount = 1;

                // On the first end-delay frame of mode 256 the board is redrawn once with
                // animating cleared, because drawBoard skips moveFlags while animating.
                if ((endDelay == 10) && (mode == 256)) {
                    boardDirty = true;
                    redrawNeeded = true;
                    searcher.markAttackedBy(true, orientSquare(cursor), moveFlags);
                    animating = false;
                    redrawBoard();
                    animating = true;
                }
                if (--endDelay <= 0) {
                    animating = false;
                    boardDirty = true;
                    redrawNeeded = true;
                    // Sounds only while the game is still on; a non-zero high byte in slot 0 means
                    // a piece was captured.
                    if (gameState < 16) {
                        if ((searcher != null) && ((searcher.attackerCounts[1][0] != 0) ||
                                (searcher.attackerCounts[0][16] != 0))) {
                            chess.playSoundIf(5);
                            chess.vibrateIf();
                        } else if (animPiece[0] >> 8 != 0) {
                            chess.playSoundIf(9);
                            chess.vibrateIf();
                        }
                    }
                    // Restarts the clock only for the human's side; the engine path starts its own
                    // clock.
                    if (whiteToMove != computerWhite || !vsComputer) {
                        markStart();
                    }
                }
            }
        }
    }

    /**
     * Replays a list of packed moves from index 1 on and animates the last one; moves[0] is
     * skipped.
     */
    void applyMoveSequence(int[] moves, int count) {
        redrawBoard();
        canvas.repaint();

        if (moves == null || count <= 1 || moves.length < count) return;

        whiteToMove = true;
        // A trailing 0xfffffff is dropped from the count.
        if (moves[count - 1] == 0xfffffff && --count == 0) return;
        byte fromPiece = 0, toPiece = 0;
        // Every move but the last goes in without a search, flipping the side after each; the last
        // is added with a search so rootScore and drawDetected describe the final position.
        // Example: with moves 1 and 2, move 1 is white's, move 2 black's, and white is to move
        // afterwards unless the search ended the game.
        for (int i = 1; i < count; i++) {
            // The last loop pass leaves the pre-move pieces of the final move here, restored into
            // renderedBoard below.
            fromPiece = board[(moves[i] >> 16) & 63];
            toPiece = board[(moves[i] >> 24) & 63];

            if (moves[i] != 0xfffffff) {
                if (i < count - 1) {
                    searcher.tryAddMoveNoSearch(moveHistory, board, castleFlags, moves[i], repetitions, false, whiteToMove);
                    whiteToMove = !whiteToMove;
                } else searcher.tryAddMove(moveHistory, board, castleFlags, moves[i], repetitions, false, whiteToMove);
            }
        }
        int last = moves[count - 1];

        cursor = orientSquare(last >> 24 & 255) & 255;
        gameState = 12;
        if (searcher.rootScore <= -32000) gameState = 16;
        else whiteToMove = !whiteToMove;
        if (searcher.drawDetected || (searcher.rootScore == 0 && searcher.bestMoves[0] == -1)) {
            gameState = 17;
        }
        selectedSquare = 255;
        keyHeld = 0;
        keyPressed = 0;
        redrawNeeded = true;
        boardDirty = true;

        redrawBoard();
        // Redrawing above copied the new board into renderedBoard; restoring the two old cells
        // lets beginMoveAnimation see the old pieces and forces those cells to repaint.
        renderedBoard[(last >> 16) & 63] = fromPiece;
        renderedBoard[(last >> 24) & 63] = toPiece;
        beginMoveAnimation(last);
        updateMoveHighlights();
    }

    /**
     * One logic frame: it advances a delay or animation, handles end screens, the promotion
     * chooser, the online opponent's move or the engine's move, then reads cursor keys. Keys are
     * cleared and the buffer redrawn at the end, except on task-end states.
     */
    final void updateGameLogic() {
        frameCount++;
        // Values from -100 to -1 jump straight to 6; lower values rise one per frame. Example:
        // -102 gives -101, then -100, then 6.
        if (gameState < 0) {
            if (gameState >= -100) gameState = 6;
            else ++gameState;
            redrawBoard();
            return;
        }

        // busy lets waitWhileBusy callers hold off until this frame finishes.
        busy = true;
        if (gameState == 6) {
            // checkStartResult can end the game before the first move; otherwise play starts in
            // state 12.
            if (checkStartResult()) {
                gameState = 12;
            } else {
                boardDirty = true;
                redrawNeeded = true;
            }
            markStart();
        }

        if (animating && gameState != 18) {
            // Select during an animation skips ahead: slot 0 with one step left and no delay
            // finishes on this very call.
            if (isPressed(8)) {
                animDelay = 1;
                animCount = 1;
                animSteps[0] = 1;
            }
            stepAnimation();
        } else if (gameState == 24) {
            // Result screen is pending
        } else if (gameState == 13) {
            if (keyPressed != 0) {
                gameState = 12;
            }
        } else if (gameState == 16 || gameState == 17 ||
                gameState == 18 || gameState == 21) {
            // Game finished
            if (!menuShown) {
                // Commands are added once per finished game; menuShown guards the repeat. Sound 6
                // follows a draw, 8 a resignation or a state-16 ending that passes the orientation
                // test, 7 otherwise.
                canvas.addCommand(chess.nextCommand);
                canvas.addCommand(chess.movesCommand);
                menuShown = true;
                chess.playSoundIf(gameState == 17 ? 6 : resigned ? 8 : ((gameState == 16) && (orientSquare(0) == 0) != whiteToMove) ? 8 : 7);
                chess.vibrateIf();
            }
            // Any key stores this state in previousState and moves to 24, which run answers with
            // showResult.
            if (keyPressed != 0) {
                previousState = gameState;
                gameState = 24;
            }
        } else if (gameState == 19 || gameState == 20) {
            // Task finished
            if (!menuShown) {
                menuShown = true;
                canvas.removeCommand(canvas.leftCommand);
                canvas.removeCommand(canvas.rightCommand);
                // Confirm alone appears only for a solved task (19) whose slot findFreeSlot
                // returns unchanged; otherwise yes and no.
                if ((gameState != 20) && (taskNumber == chess.findFreeSlot(taskNumber))) {
                    canvas.addCommand(chess.confirmCommand);
                } else {
                    canvas.addCommand(chess.yesCommand);
                    canvas.addCommand(chess.noCommand);
                }
                chess.playSoundIf(gameState == 20 ? 8 : 7);
                chess.vibrateIf();
            }
            // Returns before the shared tail, so keys are not cleared and the buffer not redrawn
            // in these states.
            busy = false;
            return;
        } else if (choosingPromotion) {
            // Select promotion piece
            if (isPressed(1)) {
                // Slots 0-3 from left to right, clamped at both ends.
                if (promoChoice > 0) promoChoice--;
            } else if (isPressed(2)) {
                if (promoChoice < 3) promoChoice++;
            } else if (isPressed(8)) {
                // Code 4 - promoChoice is added to the pawn's byte in tryMove. Example: slot 0
                // gives code 4 and type 5, slot 3 gives code 1 and type 2, the same types the
                // chooser draws in those slots.
                selectedSquare |= (4 - promoChoice) << 16;
                tryMove();
                canvas.removeCommand(chess.selectCommand);
                canvas.addCommand(chess.menuCommand);
                canvas.addCommand(onlineGame ? chess.movesCommand : (mode < 256) ? chess.actionsCommand : chess.taskCommand);

                // The engine's root score after the human's move decides: -32000 or lower ends the
                // game with result 1 (state 19 in tasks), a draw ends it as 17, else the turn
                // passes.
                if (searcher.rootScore <= -32000) {
                    canvas.removeCommand(chess.menuCommand);
                    canvas.removeCommand(chess.actionsCommand);
                    if (mode < 256) canvas.addCommand(chess.movesCommand);
                    gameState = (mode < 256) ? 16 : 19;
                    endDelay = 10;
                    recordResult(1);
                } else if (searcher.drawDetected || (searcher.rootScore == 0 && searcher.bestMoves[0] == -1)) {
                    canvas.removeCommand(chess.menuCommand);
                    canvas.removeCommand(chess.actionsCommand);
                    if (mode < 256) canvas.addCommand(chess.movesCommand);
                    gameState = 17;
                    recordResult(0);
                } else {
                    whiteToMove = !whiteToMove;
                    clearFlags(highlights);
                    if (!vsComputer && !onlineGame) updateMoveHighlights();
                    else clearFlags(moveFlags);
                }
                redrawNeeded = true;
            }
        } else if (onlineGame && (whiteToMove == opponentWhite)) {
            // The opponent's move is taken and reset to 0xfffffff so it is applied only once.
            if (pendingMove != 0xfffffff) {
                int move = pendingMove;
                pendingMove = 0xfffffff;
                clearFlags(moveFlags);
                clearFlags(highlights);
                searcher.tryAddMoveFromBoard(moveHistory, board, castleFlags,
                        move, repetitions, false, whiteToMove);
                cursor = orientSquare(move >> 24 & 255) & 255;
                gameState = 12;
                beginMoveAnimation(move);
                if (searcher.rootScore <= -32000) {
                    canvas.removeCommand(chess.menuCommand);
                    gameState = 16;
                } else {
                    whiteToMove = !whiteToMove;
                }
                if (searcher.drawDetected ||
                        (searcher.rootScore == 0 && searcher.bestMoves[0] == -1)) {
                    canvas.removeCommand(chess.menuCommand);
                    gameState = 17;
                }
                selectedSquare = 255;
                keyHeld = 0;
                keyPressed = 0;
                updateMoveHighlights();
                // Holds the new animation for 15 frames, during which paintView blinks the moving
                // piece.
                animDelay = 15;
                redrawNeeded = true;
            } else {
                // With no move yet, shows waiting (7) unless the game already ended or the result
                // screen is pending.
                if (gameState != 7 && gameState != 16 && gameState != 17 && gameState != 24) {

                    gameState = 7;
                    redrawNeeded = true;
                }
            }
        } else {
            // Computer move
            if (whiteToMove == computerWhite && vsComputer) {
                // This branch runs when whiteToMove equals computerWhite, so the engine plays the
                // computerWhite side. Highlights are cleared and the board repainted before the
                // search blocks this thread.
                gameState = 7;
                redrawNeeded = true;
                clearFlags(moveFlags);
                clearFlags(highlights);
                redrawBoard();
                canvas.repaint();

                // A per-move limit wins; else, with a game limit, after 60 history entries and at
                // least 1000 ms left the budget is a tenth of what remains, otherwise a fortieth
                // of the limit. Example: a 600000 ms limit gives 15000 ms early on; 480000 ms left
                // later gives 48000.
                if (moveTimeLimit > 0) ChessEngine.timeBudget = moveTimeLimit;
                else if (gameTimeLimit > 0) {
                    if (moveHistory.size() > 60 && gameTimeLimit - clockMillis[whiteToMove ? 1 : 0] >= 1000) {
                        ChessEngine.timeBudget = (gameTimeLimit - clockMillis[whiteToMove ? 1 : 0]) / 10;
                    } else {
                        ChessEngine.timeBudget = gameTimeLimit / 40;
                    }
                } else ChessEngine.timeBudget = 0;
                markStart();
                // best holds the target in bits 0-5 and the from square in bits 8-13; it is
                // repacked into tryMove's layout.
                int best = searcher.findBestMove(moveHistory, board,
                        castleFlags[0], mode == 0, whiteToMove);
                int move = ((best & 63) << 24) + ((best >> 8 & 63) << 16) +
                        (board[best >> 8 & 63] & 7) +
                        (board[best >> 8 & 63] << 8);
                // An engine pawn reaching the last row always gets code 4 (1024 = 4 << 8),
                // promoting to type 5.
                if (((board[(best >> 8) & 63] & 7) == 1) &&
                        ((!whiteToMove && ((best & 63) > 55)) || (whiteToMove && ((best & 63) < 8))))
                    move += 1024;
                searcher.tryAddMoveFromBoard(moveHistory, board, castleFlags,
                        move, repetitions, false, whiteToMove);
                cursor = orientSquare(best) & 0xff;
                gameState = 12;
                beginMoveAnimation(move);
                // Same ending checks as after a human move, with result -1 and task state 20.
                if (searcher.rootScore <= -32000) {
                    canvas.removeCommand(chess.menuCommand);
                    canvas.removeCommand(chess.actionsCommand);
                    if (mode < 256) canvas.addCommand(chess.movesCommand);
                    gameState = (mode < 256) ? 16 : 20;
                    recordResult(-1);
                } else if (searcher.drawDetected ||
                        (searcher.rootScore == 0 && searcher.bestMoves[0] == -1)) {
                    canvas.removeCommand(chess.menuCommand);
                    canvas.removeCommand(chess.actionsCommand);
                    if (mode < 256) canvas.addCommand(chess.movesCommand);
                    gameState = mode < 256 ? 17 : 20;
                    recordResult(0);
                } else {
                    whiteToMove = !whiteToMove;
                }
                selectedSquare = 255;
                keyHeld = 0;
                keyPressed = 0;

                // When resigned is set, rating returns to startRating and state 18 replaces
                // whatever was chosen above.
                if (!resigned) {
                    clearFlags(highlights);
                    updateMoveHighlights();
                    animDelay = 15;
                } else {
                    rating = startRating;
                    gameState = 18;
                }
                // In task modes an engine move counts toward the move limit; checkTaskEnd gets 0
                // as the move value.
                checkTaskEnd(0);
                redrawNeeded = true;
            }
            // Cursor movement and square selection
            if (isPressed(1) && (cursor & 7) > 0) --cursor;
            if (isPressed(2) && (cursor & 7) < 7) ++cursor;
            if (isPressed(16) && cursor > 7) cursor -= 8;
            if (isPressed(32) && cursor < 56) cursor += 8;
            // With no selection, select just picks a piece; with one, a true result means a move
            // went in, and the branches below open the chooser or end the game.
            if (isPressed(8)) {
                if (selectedSquare == 255) {
                    trySelectSquare(whiteToMove, cursor);
                } else {
                    if (trySelectSquare(whiteToMove, cursor)) {
                        redrawNeeded = true;
                        pendingMove = 0xfffffff;
                        // A promotion is waiting: the menu gives way to the select command until
                        // the chooser finishes.
                        if (choosingPromotion) {
                            promoChoice = 0;
                            canvas.removeCommand(chess.menuCommand);
                            canvas.removeCommand(onlineGame ? chess.movesCommand : chess.actionsCommand);
                            canvas.addCommand(chess.selectCommand);
                        } else if (searcher.rootScore <= -32000) {
                            canvas.removeCommand(chess.menuCommand);
                            canvas.removeCommand(chess.actionsCommand);
                            if (mode < 256) canvas.addCommand(chess.movesCommand);
                            gameState = (mode < 256) ? 16 : 19;
                            endDelay = 10;
                            recordResult(1);
                        } else if (searcher.drawDetected ||
                                (searcher.rootScore == 0 && searcher.bestMoves[0] == -1)) {
                            canvas.removeCommand(chess.menuCommand);
                            canvas.removeCommand(chess.actionsCommand);
                            if (mode < 256) canvas.addCommand(chess.movesCommand);
                            gameState = (mode < 256) ? 17 : 20;
                            recordResult(0);
                        } else {
                            whiteToMove = !whiteToMove;
                            clearFlags(highlights);
                            if (!vsComputer && !onlineGame) updateMoveHighlights();
                            else clearFlags(moveFlags);
                        }
                    }
                }
            }
        }
        keyHeld = 0;
        keyPressed = 0;
        redrawBoard();
        busy = false;
    }

    /**
     * In modes above 257 it ends with state 20 once (mode - 257) * 2 history entries are in while
     * the game is still on; example: mode 259 ends after 4. Modes 256 and 257 compare move with
     * taskAnswer and end at once, 19 on a match.
     */
    void checkTaskEnd(int move) {
        if (mode >= 256) {
            if (mode > 257) {
                if ((moveHistory.size() >= (mode - 257) * 2) && (gameState < 16)) {
                    menuShown = false;
                    gameState = 20;
                    endDelay = 10;
                }
            } else {
                menuShown = false;
                gameState = (move == taskAnswer) ? 19 : 20;
                endDelay = 10;
                recordResult(0);
            }
        }
    }

    /**
     * Outline one pixel outside the cell. Example: cell 9 gives a 17 by 17 rectangle at 21, 20.
     */
    void drawCellMarker(Graphics g, int cell, int color) {
        g.setClip(5 + ((cell & 7) << 4), 4 + ((cell >> 3) << 4), 18, 18);
        g.setColor(color);
        g.drawRect(5 + ((cell & 7) << 4), 4 + ((cell >> 3) << 4), 17, 17);
        g.setClip(0, 0, 240, 299);
    }

    /**
     * Repaints the frame only when boardDirty is set: green strips on the top and right, and the
     * left and bottom panel images placed by orientation.
     */
    public void drawBoardFrame(Graphics g) {
        g.setColor(0xffffff);
        if (boardDirty) {
            boardDirty = false;
            g.setClip(0, 0, 140, 140);
            g.setColor(0x92b158);
            g.fillRect(0, 0, 140, 5);
            g.fillRect(134, 0, 6, 140);
            g.setClip(0, 0, 6, 140);
            // Orientation picks which part of each panel image shows: offset 0 or -6 on the left,
            // 133 or 126 at the bottom.
            g.drawImage(leftPanelImage, orientSquare(0) == 0 ? 0 : -6, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(6, 133, 134, 7);
            g.drawImage(bottomPanelImage, 6, orientSquare(0) == 0 ? 133 : 126, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 140, 140);
            // 255 never equals a byte value, so drawBoard then redraws all 64 cells.
            for (int i = 0; i < 64; i++) {
                renderedBoard[i] = 0xff;
            }
        }
        g.setColor(0);
        g.setColor(0xffffff);
    }

    /**
     * Two-stage redraw into the static 140x140 boardBuffer; paintView only copies that image to
     * the screen.
     */
    public void redrawBoard() {
        if (redrawNeeded) {
            redrawNeeded = false;
            drawBoardFrame(boardBuffer.getGraphics());
            drawBoard(boardBuffer.getGraphics());
        }
    }

    /**
     * An even row plus column shifts cellsImage 16 pixels left, showing its second cell. Example:
     * cell 0 uses the shifted image, cell 1 the unshifted one.
     */
    void drawCellBackground(Graphics g, int cell) {
        g.setClip(squareX(cell), squareY(cell), 16, 16);
        g.drawImage(cellsImage, squareX(cell) - ((((cell & 7) + (cell >> 3)) & 1) == 0 ? 16 : 0),
                squareY(cell), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 299);
    }

    /**
     * i is the displayed cell; board, highlights and moveFlags are indexed through orientSquare. A
     * cell is redrawn, background first, only when its piece differs from renderedBoard.
     */
    void drawBoard(Graphics g) {
        g.setClip(0, 0, 240, 299);
        g.setColor(0xffffff);
        g.drawRect(5, 4, 129, 129);

        for (int i = 0; i < 64; i++) {
            if (board[orientSquare(i)] != renderedBoard[orientSquare(i)]) {
                drawCellBackground(g, i);
                if (chess.isLegalMovesOn() && highlights[orientSquare(i)]) {
                    g.setColor(0xff00);
                    g.drawRect(squareX(i), squareY(i), 15, 15);
                    g.drawRect(squareX(i) + 1, squareY(i) + 1, 13, 13);
                }
                {
                    if (board[orientSquare(i)] != 0) {
                        // Marked pieces get the bit-128 underlay drawn first; it is skipped during
                        // animations.
                        if (!animating && moveFlags[orientSquare(i)]) {
                            drawSquare(g, squareX(i), squareY(i), board[orientSquare(i)] | 128);
                        }
                        drawSquare(g, squareX(i), squareY(i), board[orientSquare(i)]);
                    }
                }
                renderedBoard[orientSquare(i)] = board[orientSquare(i)];
            }
        }
        // Once the animation ends, states 16 and 17 add a centred popup: string 1 on a draw, else
        // 2 or 3 by whiteToMove.
        if (!animating && (gameState == 16 || gameState == 17)) {
            Font font = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
            g.setFont(font);
            String status = gameState == 17 ? Chess.getString(1)
                    : (whiteToMove ? Chess.getString(2) : Chess.getString(3));
            textBox.backColor = 0xff0000;
            textBox.textColor = 0xffff00;
            // Width is the text plus 40 pixels, clamped to the buffer width less 8.
            int w = Math.min(font.stringWidth(status) + 40, boardBuffer.getWidth() - 8);
            textBox.drawPopupWithFont(g, status, (boardBuffer.getWidth() - w) / 2,
                    (boardBuffer.getHeight() - 20) / 2, w, 20, font);
            g.setFont(Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
    }

    /**
     * Restores initialBoard and clears the castling flags and the selection; the lock keeps it
     * from running inside tryMove.
     */
    void resetBoard() {
        animating = false;
        synchronized (this) {
            moveNumber = 0;
            for (int i = 0; i < 64; i++) board[i] = initialBoard[i];
            boardDirty = true;
            redrawNeeded = true;
            castleFlags[0] = 0;
            selectedSquare = 255;
        }
    }

    /** Closes a store that a failed read or write left open; a store that never opened is skipped. */
    static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Polls every 100 ms until the current logic frame ends.
     */
    void waitWhileBusy() {
        while (busy) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets everything for a fresh game. Highlights are cleared before waiting for the frame, the
     * engine is reused or built with difficulty, and its search is prepared only after moveHistory
     * is emptied.
     */
    void newGameSetup() {
        clearFlags(moveFlags);
        clearFlags(highlights);
        if (searcher != null) searcher.searchLimit = 6;

        waitWhileBusy();
        gameState = 6;
        flipped = false;
        choosingPromotion = false;
        resigned = false;
        menuShown = false;
        mode = 0;
        moveTimeLimit = 0L;
        gameTimeLimit = 0L;
        pendingMove = 0xfffffff;
        // Online games set computerWhite false and difficulty 1.
        if (onlineGame) {
            computerWhite = false;
            difficulty = 1;
        }
        if (searcher == null) {
            searcher = new ChessEngine(difficulty);
        } else {
            searcher.level = difficulty;
        }
        resetBoard();
        waitCounter = 0;
        frameCount = 0;
        newGame = true;
        halfMoveClock = 0;

        keyHeld = 0;
        keyPressed = 0;
        startWhite = true;
        whiteToMove = true;
        if (vsComputer) {
            // Random side for the human player
            computerWhite = ((nextRandom() & 63) < 32);
        }

        // The game's rating starts from the last stored score.
        rating = HighScores.lastScore;
        startRating = rating;

        gameState = 6;
        moveHistory.removeAllElements();
        searcher.prepareSearch(moveHistory, board, 0, whiteToMove);
        // Cursor starts on row 4, column 2.
        cursor = 34;
        if (vsComputer) {
            setPlayerSide(!computerWhite);
        } else if (!onlineGame) {
            playerNames[0] = new StringBuffer().append(Chess.getString(47)).append(1).toString();
            playerNames[1] = new StringBuffer().append(Chess.getString(47)).append(2).toString();
        }
        clockMillis[0] = 0L;
        clockMillis[1] = 0L;
        gameState = 6;
    }

    /**
     * playerNames index 1 is white's, as in clockMillis, so the index of the engine's side gets
     * string 129 and the other string 47.
     */
    void setPlayerSide(boolean humanWhite) {
        computerWhite = !humanWhite;
        playerNames[0] = Chess.getString(computerWhite ? 47 : 129);
        playerNames[1] = Chess.getString(computerWhite ? 129 : 47);
        boardDirty = true;
        redrawNeeded = true;
        redrawBoard();
    }

    /**
     * True when any bit of button is in this frame's keyPressed.
     */
    final boolean isPressed(int button) {
        return ((button & keyPressed) != 0);
    }

    /**
     * Loads each missing image from the application's resources; an IOException returns false and
     * keeps images that loaded before it.
     */
    public boolean loadImages() {
        boolean res = true;
        try {
            if (pieceImage == null) {
                pieceImage = Image.createImage("/chess.png");
            }
            if (leftPanelImage == null) {
                leftPanelImage = Image.createImage("/lp.png");
            }
            if (bottomPanelImage == null) {
                bottomPanelImage = Image.createImage("/bp.png");
            }
            if (cellsImage == null) {
                cellsImage = Image.createImage("/cells.png");
            }
            if (clockImage == null) {
                clockImage = Image.createImage("/clock.png");
            }
            if (plashkaImage == null) {
                plashkaImage = Image.createImage("/plashka.png");
            }
        } catch (IOException ex) {
            res = false;
        }
        return res;
    }

    /**
     * Game thread loop. After the frame gate it runs one step of the active view: the high-score
     * blink, the credits scroll, the editor, or a logic frame with repaint; state 24 then shows
     * the result.
     */
    public void run() {
        long lastMilliseconds = System.currentTimeMillis();
        while (!stopped) {
            do {
                {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                    Thread.yield();
                }
                long currentMilliseconds = System.currentTimeMillis();
                if (!Chess.ready) continue;
                // A frame runs at most every 80 ms, and a clock that went backwards also lets one
                // through. Nothing runs while onlineGame or settingUp is set, which restartGame
                // uses to pause this thread.
                if (currentMilliseconds - lastMilliseconds < 80 && currentMilliseconds >=
                        lastMilliseconds) continue;
                if (onlineGame || settingUp) continue;
                lastMilliseconds = System.currentTimeMillis();
                break;
            }
            while (true);
            if (scrollTicks != 0) {
                // Counts from -1 to -32: every fourth tick toggles bit 32 of
                // HighScores.unusedCounter, then the counter is set to 1, scrollTicks zeroed and
                // the game suspended.
                if (scrollTicks < 0) {
                    --scrollTicks;
                    if ((scrollTicks & 3) == 0) HighScores.unusedCounter ^= 32;
                    if (scrollTicks < -31) HighScores.unusedCounter = 1;
                    if (scrollTicks != 0) {
                        chess.highScoreScreen.repaint();
                        chess.highScoreScreen.flushRepaints();
                    }
                    if (scrollTicks < -31) {
                        scrollTicks = 0;
                        canvas.suspendGame();
                    }
                } else {
                    scrollCredits();
                }
            } else {
                // Editor states repaint without flushing; play states below 24 run logic and flush
                // the repaint.
                if (gameState == 25 ||
                        gameState == 26 ||
                        gameState == 27) {
                    // Board setup editor
                    handleEditorInput();
                    canvas.repaint();
                } else if (gameState < 24) {
                    updateGameLogic();
                    canvas.repaint();
                    canvas.flushRepaints();
                }

                if (gameState == 24) {
                    showResult();
                }
            }
        }
    }

    /**
     * Builds the result screen. The title depends on resignation, a 21 ending, a decisive score or
     * a draw, in that order; normal engine games also show start and end ratings and, when the
     * rating ranks, its place. It then suspends the game and shows the box.
     */
    void showResult() {
        String title;
        if (resigned) {
            // Resigning undoes any rating gain and records a loss.
            rating = startRating;
            recordResult(-1);
            title = vsComputer ? Chess.getString(115) :
                    Chess.getString(whiteToMove ? 3 : 2);
        } else if (previousState == 21) {
            title = Chess.getString(191);
        } else if (!searcher.drawDetected && searcher.rootScore != 0) {
            title = vsComputer && hasWon(!computerWhite) ? Chess.getString(4) :
                    Chess.getString(hasWon(true) ? 2 : 3);
        } else {
            title = Chess.getString(1);
        }

        // Only normal engine games are ranked; a negative place is treated as unranked and picks
        // resultScreen.
        int place = vsComputer && mode == 0 ? chess.highScoreScreen.rankOf(rating) : -1;

        TextListScreen box = place >= 0 ? chess.rankedResultScreen : chess.resultScreen;

        String lines;
        if (vsComputer && mode == 0) {
            box.title = title;
            lines = new StringBuffer().append(Chess.getString(5)).
                    append(" ").append(startRating).append("\n").
                    append(Chess.getString(6)).
                    append(" ").append(rating).toString();
            HighScores.lastScore = rating;
        } else {
            box.title = Chess.getString(7);
            lines = new StringBuffer().append("\n").append(title).toString();
            waitCounter = 0;
        }
        if (place >= 0) {
            lines = new StringBuffer().append(lines).append("\n").
                    append(Chess.getString(8)).toString();
            lines = new StringBuffer().append(lines).append(
                    (place == 0 ? Chess.getString(9) : "#" + (place + 1))).toString();
            lines = new StringBuffer().append(lines).append(' ').append(
                    Chess.getString(10)).append('!').toString();
            // Place 0 stores 17, other places place + 1.
            HighScores.unusedCounter = place == 0 ? 17 : place + 1;
            chess.highScoreScreen.addScore(null, rating);
        } else if (vsComputer && mode == 0) {
            lines = new StringBuffer().append(lines).append(Chess.getString(11)).toString();
        }
        box.setText(lines);
        canvas.suspendGame();
        waitCounter = 0;
        // chess.state records which of the two boxes is showing.
        if (place >= 0) {
            chess.state = 11;
        } else {
            chess.state = 12;
        }
        Chess.showScreen(box);
    }

    void stopGame() {
        onlineGame = false;
        stopped = true;
        settingUp = false;
    }

    /**
     * Centres a yellow popup over the board buffer, at most 132 of its 140 pixels wide, at y 60.
     */
    void drawMessage(Graphics g, String str) {
        Font font = Font.getFont(0, Font.STYLE_BOLD, 0);
        int w = font.stringWidth(str) + 40;
        if (w > 132) w = 132;
        textBox.textColor = 0xffff00;
        textBox.drawPopupWithFont(g, str, (140 - w) / 2, 60, w, 20, font);
    }

    /**
     * Draws one frame: credits or editor take the whole call; otherwise the clocks, then the board
     * buffer centred on screen, then animated sprites or the cursor and overlays, then state
     * messages.
     */
    public void paintView(Graphics g) {
        if (scrollTicks != 0) {
            drawCredits(g);
            return;
        }
        if (gameState == 25 ||
                gameState == 26 ||
                gameState == 27) {
            drawEditor(g);
            return;
        }
        if (gameState == 28) return;

        if (mode < 256) {
            // The board origin is half the spare screen. Example: a 240 by 299 screen puts it at
            // 50, 79, the top clock at 48, 78 and the bottom clock at 192, 222.
            drawClock(g, (canvas.screenWidth - 140 >> 1) - 2, (canvas.screenHeight - 140 >> 1) - 1, Graphics.BOTTOM | Graphics.LEFT);
            drawClock(g, (canvas.screenWidth + 140 >> 1) + 2, (canvas.screenHeight + 140 >> 1) + 3, Graphics.TOP | Graphics.RIGHT);
        }

        g.setColor(0xffff88);
        g.drawRect((canvas.screenWidth - 140 >> 1) - 2, (canvas.screenHeight - 140 >> 1) - 1, 143, 143);

        g.translate(canvas.screenWidth - 140 >> 1, canvas.screenHeight - 140 >> 1);
        // One extra pixel down, matching the frame rectangle drawn one pixel above the origin.
        g.translate(0, 1);

        g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (animating && gameState != 18) {
            for (int i = 0; i < animCount; i++) {
                // Each slot repaints its destination background and any captured piece, then the
                // moving sprite over them.
                drawCellBackground(g, animSquare[i]);
                drawSquare(g, animFrom[i] & 65535, (animFrom[i] & 0xffff0000) >> 16, animPiece[i] >> 8);
                drawCellMarker(g, cursor, 0xff);
                // Packed x and y are blended together; x stays below 65536 because 134 times at
                // most 18 steps fits. Example: start x 6, end x 54, 8 steps with 6 left: 6 * 6 +
                // 54 * 2 = 144, over 8 gives 18.
                int pos = animTo[i] * animSteps[i] + animFrom[i] * (animTotal[i] - animSteps[i]);
                // Earlier slots always show; the last one blinks while animDelay is positive.
                if (i < animCount - 1 || animDelay <= 0 || ((animDelay & 2) == 0)) {
                    drawSquare(g, (pos & 65535) / animTotal[i], ((pos & 0xffff0000) >> 16) / animTotal[i], animPiece[i] & 255);
                }
            }
        } else if ((gameState == 11 || gameState == 12 || gameState == 13)) {
            // Player move
            if (selectedSquare != 255 && board[selectedSquare & 63] != 0 &&
                    ((frameCount & 2) != 0)) {
                // A selected piece's square blinks by repainting its background every other pair
                // of frames.
                drawCellBackground(g, orientSquare(selectedSquare & 63));
            }
            drawCellMarker(g, cursor, 0xff);

            if (choosingPromotion) {
                int x = 10, y = 55;
                g.setColor(0xafafaf);
                g.fillRect(x, y, 120, 30);
                g.setColor(0xffff00);
                g.drawRect(x, y, 120, 30);
                g.setColor(0xff0000);
                g.fillRect(x + promoChoice * 30 + 1, y + 1, 28, 28);
                // Slots 0-3 show types 5 down to 2, the sheet row chosen by whiteToMove.
                for (int i = 5; i > 1; i--) {
                    g.setClip(x + (5 - i) * 30 + 7, y + 7, 16, 16);
                    g.drawImage(pieceImage, x + (5 - i) * 30 + 7 - ((i - 1) * 18),
                            y + 6 - (whiteToMove ? 18 : 0), Graphics.TOP | Graphics.LEFT);
                }
            }
            if (gameState == 13) {
                drawMessage(g, Chess.getString(130));
            }
        } else if (gameState == 9 || gameState == 5) {
            String str = vsComputer && whiteToMove != computerWhite ? Chess.getString(14) :
                    new StringBuffer().
                            append(Chess.getString(whiteToMove ? 15 : 12)).
                            append(Chess.getString(17)).toString();
            drawMessage(g, str);
        } else if (gameState == 6) {
            drawMessage(g, Chess.getString(0));
        } else if (gameState == 19) {
            drawMessage(g, Chess.getString(164) +
                    (chess.findFreeSlot(taskNumber) != taskNumber ? "\n" + Chess.getString(165) : ""));
        } else if (gameState == 20) {
            drawMessage(g, Chess.getString(166));
        } else if (gameState == 21) {
            drawMessage(g, Chess.getString(191));
        }
        // String 116 online, 128 against the engine, else the name of the side to move plus string
        // 127.
        if (gameState == 18) {
            textBox.backColor = 0xff0000;
            textBox.textColor = 0xffff00;
            String message = onlineGame ? Chess.getString(116) :
                    vsComputer ? Chess.getString(128) :
                            new StringBuffer().append(playerNames[whiteToMove ? 1 : 0]).
                                    append(' ').append(Chess.getString(127)).toString();
            drawMessage(g, message);
        }
        // Undoes both translations so later drawing starts at the screen origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Editor view: board at y 32 with the palette (27), a blinking carried piece (26) or just the
     * cursor.
     */
    void drawEditor(Graphics g) {
        g.setColor(0xffff88);
        g.drawRect((canvas.screenWidth - 140 >> 1) - 2, 30, 143, 143);
        g.translate(canvas.screenWidth - 140 >> 1, 32);
        g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (gameState == 27) {
            drawPalette(g);
        } else if (gameState == 26) {
            drawCellMarker(g, cursor, 0xff);
            if (selectedSquare != 0) {
                if ((frameCount & 2) == 0) {
                    drawCellBackground(g, cursor);
                    drawSquare(g, squareX(cursor), squareY(cursor), selectedSquare);
                }
                drawCellMarker(g, cursor, 0xff);
            }
        } else drawCellMarker(g, cursor, 0xff);

        if (message != null) {
            drawMessage(g, message);
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    void drawPalette(Graphics g) {
        g.setColor(0);
        g.fillRect(21, 48, 98, 44);
        g.setColor(0xffff88);
        g.drawRect(21, 48, 97, 43);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 5; j++) {
                // Bit 64 adds the cell background behind each sprite; row 1 adds bit 32.
                drawPieceSprite(g, 26 + j * 18, 53 + i * 18, 64 + (j + 1) + 32 * i);
            }
        }
        drawPaletteCursor(g);
    }

    void drawPaletteCursor(Graphics g) {
        g.setColor(0xaaaaaa);
        // Two grey rectangles, one wider and one taller, frame the blue one to thicken its edges.
        g.drawRect(25 + ((paletteIndex % 5) * 18) - 1, 52 + (paletteIndex / 5) * 18, 19, 17);
        g.drawRect(25 + ((paletteIndex % 5) * 18), 52 + (paletteIndex / 5) * 18 - 1, 17, 19);
        g.setColor(0x0000ff);
        g.drawRect(25 + ((paletteIndex % 5) * 18), 52 + (paletteIndex / 5) * 18, 17, 17);
    }

    /**
     * Rejects pawns on rows 0 or 7 and more than 16 pieces of one colour, leaving the reason in
     * message for drawEditor.
     */
    boolean validatePosition() {
        int sideA = 0, sideB = 0;
        for (int i = 0; i < 64; i++) {
            if (board[i] != 0) {
                if (((board[i] & 7) == 1) &&
                        (((i >> 3) == 0) || ((i >> 3) == 7))) {
                    message = Chess.getString(191);
                    return false;
                }
                if ((board[i] & 32) != 0) sideB++;
                else sideA++;
            }
        }
        if (sideA > 16 || sideB > 16) {
            message = Chess.getString(188);
            return false;
        }
        return true;
    }

    /**
     * Enters a state that also becomes mode. State 26 starts from kings only, 25 from the full
     * starting position; selectedSquare 0 means nothing carried.
     */
    void setState(int state) {
        selectedSquare = 0;
        gameState = state;
        mode = state;
        computerWhite = false;
        keyHeld = 0;
        keyPressed = 0;
        message = null;
        if (gameState == 26) {
            for (int i = 0; i < 64; i++) {
                if ((initialBoard[i] & 7) == 6)
                    board[i] = initialBoard[i];
                else board[i] = 0;
            }
        } else if (gameState == 25) {
            for (int i = 0; i < 64; i++) {
                board[i] = initialBoard[i];
            }
        }
        redrawNeeded = true;
        boardDirty = true;
        redrawBoard();
    }

    /**
     * Starts play from the current board: clocks zeroed and started, board copied to savedBoard
     * for restartGame, engine level and search prepared for startWhite's move.
     */
    void resumeGame() {
        markStart();
        clockMillis[0] = 0L;
        clockMillis[1] = 0L;
        selectedSquare = 255;
        cursor = 34;
        whiteToMove = startWhite;

        System.arraycopy(board, 0, savedBoard, 0, 64);

        searcher.level = difficulty;
        opponentRating = difficulty == 0 ? 1600 : difficulty == 1 ? 1700 : 1800;
        searcher.prepareSearch(moveHistory, board, 0, whiteToMove);
    }

    /**
     * One editor frame: palette moves in state 27, cursor and placement in 25 and 26; keys are
     * cleared and the buffer redrawn at the end as in updateGameLogic.
     */
    void handleEditorInput() {
        if (keyPressed == 0) ++frameCount;
        else {
            message = null;
            frameCount = 0;
        }

        if (gameState == 27) {
            // Palette keys stay inside 5 columns and 2 rows.
            if (isPressed(1) && paletteIndex % 5 > 0) paletteIndex--;
            if (isPressed(2) && paletteIndex % 5 < 4) paletteIndex++;
            if (isPressed(16) && paletteIndex > 4) paletteIndex -= 5;
            if (isPressed(32) && paletteIndex < 5) paletteIndex += 5;
            if (isPressed(8)) {
                // Palette index to piece byte: the column gives type 1-5 and the second row adds
                // bit 32. Example: paletteIndex 7 gives 32 + 3 = 35. Type 6 is never offered.
                selectedSquare = (paletteIndex / 5) * 32 + (paletteIndex % 5) + 1;
                gameState = 26;
                canvas.addCommand(chess.newGameCommand);
            }
        } else {
            if (isPressed(1) && (cursor & 7) > 0) --cursor;
            if (isPressed(2) && (cursor & 7) < 7) ++cursor;
            if (isPressed(16) && cursor > 7) cursor -= 8;
            if (isPressed(32) && cursor < 56) cursor += 8;
            if (isPressed(8)) {
                if (gameState == 26) {
                    if (selectedSquare == 0) {
                        // Empty hand: lift the piece under the cursor, a king included.
                        if (board[cursor] != 0) {
                            selectedSquare = board[cursor];
                            board[cursor] = 0;
                        }
                    } else if ((board[cursor] & 7) != 6) {
                        board[cursor] = (byte) selectedSquare;
                        if (!validatePosition()) board[cursor] = 0;
                        selectedSquare = 0;
                    }
                } else if (board[cursor] != 0) {
                    if ((board[cursor] & 7) != 6) board[cursor] = 0; // erase
                } else board[cursor] = initialBoard[cursor]; // restore
                redrawNeeded = true;
            } else if (isPressed(64)) {
                // Key 64 in state 26 discards a held non-king piece or erases a non-king under the
                // cursor; in 25 it toggles like select.
                if (gameState == 26) {
                    if (selectedSquare != 0) {
                        if ((selectedSquare & 7) != 6) selectedSquare = 0;
                    } else if ((board[cursor] & 7) != 6) board[cursor] = 0;
                } else if (board[cursor] != 0) {
                    if ((board[cursor] & 7) != 6) board[cursor] = 0; // erase
                } else board[cursor] = initialBoard[cursor]; // restore
                redrawNeeded = true;
            } else if (isPressed(128)) {
                if (gameState == 26 && (selectedSquare & 7) != 6) {
                    gameState = 27; // piece palette
                    canvas.addCommand(chess.selectCommand);
                }
            }
        }
        keyPressed = 0;
        keyHeld = 0;
        redrawBoard();
    }

    /**
     * Writes the game as one record: state, board, savedBoard, move count and moves, castling
     * flags, four flags, four clock values and difficulty. loadGame reads the same order, so both
     * must change together.
     */
    public boolean saveGame() {
        synchronized (this) {
            byte[] ms;
            String path;

            RecordStore f = null;
            try {
                // Store name depends on vsComputer and mode, giving engine and two-player games
                // separate slots per mode.
                path = vsComputer ? "Save" + mode : "Sh" + mode;
                f = RecordStore.openRecordStore(path, true);
            } catch (RecordStoreException e) {
                return false;
            }
            if (f == null) return false;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);

            try {
                d.writeInt(gameState);
                d.write(board, 0, 64);
                d.write(savedBoard, 0, 64);

                d.writeInt(moveHistory.size());
                for (int i = 0; i < moveHistory.size(); i++)
                    d.writeInt(((Integer) moveHistory.elementAt(i)).intValue());
                d.writeInt(castleFlags[0]);

                d.writeBoolean(vsComputer);
                d.writeBoolean(whiteToMove);
                d.writeBoolean(computerWhite);
                d.writeBoolean(startWhite);
                d.writeLong(clockMillis[0]);
                d.writeLong(clockMillis[1]);
                d.writeLong(moveTimeLimit);
                d.writeLong(gameTimeLimit);
                d.writeInt(difficulty);
            } catch (Exception e) {
                return false;
            }
            ms = b.toByteArray();
            try {
                // The first save adds record 1; later saves overwrite it.
                if (f.getNumRecords() == 0) f.addRecord(ms, 0, ms.length);
                else f.setRecord(1, ms, 0, ms.length);
                f.closeRecordStore();
            } catch (RecordStoreException e) {
                closeStore(f);
                return false;
            }
            return true;
        }
    }

    /**
     * Restores a saved game: clears the board text fields, waits for the frame, then under the
     * lock reads the record, rebuilds the engine and resets view state.
     */
    public boolean loadGame() {
        Chess.board.title = null;
        Chess.board.lines = null;
        if (searcher != null) searcher.searchLimit = 6;

        onlineGame = false;
        resigned = false;
        menuShown = false;

        // Waits outside the monitor: a frame that is busy may be submitting a move in tryMove.
        waitWhileBusy();
        synchronized (this) {
            DataInputStream s;
            String path;
            RecordStore f = null;
            ByteArrayInputStream b = null;
            try {
                // The store is chosen with the current vsComputer, before the saved value is read.
                path = vsComputer ? "Save" + mode : "Sh" + mode;
                f = RecordStore.openRecordStore(path, false);
                b = new ByteArrayInputStream(f.getRecord(1));
            } catch (RecordStoreException e) {
                closeStore(f);
                return false;
            }
            if (f == null) return false;
            s = new DataInputStream(b);
            moveHistory.removeAllElements();
            try {
                // Field order must match saveGame.
                gameState = s.readInt();
                s.read(board, 0, 64);
                s.read(savedBoard, 0, 64);

                historySize = s.readInt();
                for (int i = 0; i < historySize; i++)
                    moveHistory.addElement(new Integer(s.readInt()));
                castleFlags[0] = s.readInt();

                vsComputer = s.readBoolean();
                whiteToMove = s.readBoolean();
                computerWhite = s.readBoolean();
                startWhite = s.readBoolean();
                clockMillis[0] = s.readLong();
                clockMillis[1] = s.readLong();
                moveTimeLimit = s.readLong();
                gameTimeLimit = s.readLong();
                difficulty = s.readInt();
                f.closeRecordStore();
            } catch (Exception e) {
                closeStore(f);
                return false;
            }
            selectedSquare = 255;
            b = null;
            s = null;
            f = null;
            choosingPromotion = false;

            // Drops the old engine before building one, then prepares it with the restored
            // castling flags and side.
            searcher = null;
            System.gc();
            searcher = new ChessEngine(difficulty);
            searcher.prepareSearch(moveHistory, board, castleFlags[0], whiteToMove);
            rating = HighScores.lastScore;
            startRating = rating;
            flipped = false;
            if (vsComputer) {
                setPlayerSide(!computerWhite);
            } else {
                playerNames[0] = new StringBuffer().append(Chess.getString(47)).append(1).toString();
                playerNames[1] = new StringBuffer().append(Chess.getString(47)).append(2).toString();
            }
            opponentRating = difficulty == 0 ? 1600 : difficulty == 1 ? 1700 : 1800;
            animating = false;
            redrawNeeded = true;
            boardDirty = true;
            // Highlight updates come after sides and names are restored, since they test
            // computerWhite.
            updateMoveHighlights();
            updateSelectionHighlights();
            markStart();
            return true;
        }
    }

    /**
     * Credits step: one pixel per frame; the up key goes back 10 but not below 1, the down key
     * skips 8.
     */
    final void scrollCredits() {
        scrollTicks++;

        gameState = 6;
        if (isPressed(16)) {
            scrollTicks = Math.max(1, scrollTicks - 10);
        } else if (isPressed(32)) {
            scrollTicks += 8;
        }
        // keyPressed takes the held keys, so a held key keeps scrolling.
        keyPressed = keyHeld;
        if (scrollTicks != 0) {
            canvas.repaint();
            canvas.flushRepaints();
        }
    }

    /**
     * Credits view: lines scroll up from y 40, clipped below the title, with a scroll thumb on the
     * right; once the last line has left, the cancel command closes it.
     */
    final void drawCredits(Graphics g) {
        int y = 40 - scrollTicks;
        g.setFont(canvas.titleFont);
        int h = canvas.titleFont.getHeight() + 1;
        boolean stringVisible = false;
        g.setColor(0xffc845);
        g.setClip(0, h + 5, canvas.screenWidth, canvas.screenHeight - h - 7);
        for (int i = 0; i < lines.length; i++) {
            // stringVisible ends holding the test for the last line, which is what the check at
            // the end reads.
            if (stringVisible = (y > -h + 10)) {
                if (y < canvas.screenHeight) g.drawString(lines[i], canvas.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
            y += h;
        }
        g.setClip(0, 0, 240, 299);
        g.setColor(0xffc845);
        g.drawLine(canvas.screenWidth - 7 - 1, h + 8 + 5, canvas.screenWidth - 7 - 1, canvas.screenHeight - 10);
        // Thumb travel is scaled by scrollTicks over the full text height.
        int scrollTotal = canvas.screenHeight - 18 - 5 - h - 17;
        int scrollRange = lines.length * h + 40 - h;
        g.setClip(canvas.screenWidth - 14 - 1, h + 8 + 5 + scrollTotal * scrollTicks / scrollRange, 14, 17);
        g.drawImage(TextListScreen.cursorImage, canvas.screenWidth - 1,
                h + 8 + 5 + scrollTotal * scrollTicks / scrollRange, Graphics.TOP | Graphics.RIGHT);

        if ((scrollTicks != 0) && (!stringVisible)) {
            chess.commandAction(chess.cancelCommand, Chess.displayCanvas);
        }
    }

    /**
     * Updates the rating after a normal engine game (result 1, 0 or -1), or marks a solved task.
     */
    void recordResult(int result) {
        if (vsComputer && mode == 0) {
            int d = Math.abs(opponentRating - rating);
            int j;
            // j is the first ratingSteps index whose entry reaches d, capped at 15. Example: limit
            // 1600, target 1500, result 1 gives d = 100 and j = 4, so the target becomes 1520;
            // with result -1 it becomes 1488.
            for (j = 0; (ratingSteps[j] < d) && (j < 15); j++) ;
            // The j term moves the rating toward the opponent's; 16 points per win or loss come on
            // top.
            rating += (16 * result) + (opponentRating > rating ? j : -j);
        } else if (mode >= 256 && gameState == 19) {
            // Sets the bit for this task. Example: task 23 sets bit 3 of settings[6].
            Chess.settings[4 + (taskNumber / 10)] |= (1 << (taskNumber % 10));
        }
    }

    /**
     * Formats milliseconds as h:mm:ss. Example: 3725000 gives 1:02:05.
     */
    String formatTime(long t) {
        String s = "";
        s += t / 3600000 + ":";
        long h = t % 3600000;
        s += h / 600000;
        h = h % 600000;
        s += h / 60000 + ":";
        h = h % 60000;
        s += h / 10000;
        h = h % 10000;
        s += h / 1000;
        return s;
    }

    /**
     * Draws a name plate with clock and elapsed time at one board corner: the LEFT anchor is the
     * upper plate, RIGHT the lower.
     */
    void drawClock(Graphics g, int x, int y, int anchor) {
        // The left plate on an unmirrored board shows side 0, the same index as in clockMillis and
        // playerNames.
        int side = ((anchor & Graphics.LEFT) != 0) == (orientSquare(0) == 0) ? 0 : 1;
        int ty = y & ~1;
        Font font = TextListScreen.font;
        g.setFont(font);
        // Room for the time text; online games leave it out.
        int xf = onlineGame ? 1 : font.stringWidth("0:00:00") + 8;
        int w = 16 + font.stringWidth(playerNames[side]) + xf + clockImage.getWidth();
        int ox = x;
        int oy = ty;
        int half = plashkaImage.getHeight() / 2;
        int dy = 0;
        int dx = -plashkaImage.getWidth() / 2;
        int xof = -1;
        if ((anchor & Graphics.LEFT) != 0) {
            oy -= half;
            // dx 0 shows the left half of plashkaImage; the clock icon then blinks with frameCounter
            // and the text turns yellow. Animating inverts the choice.
            if (((orientSquare(0) == 0) != whiteToMove) ^ animating) dx = 0;
        } else {
            ox -= w;
            xof = 8 + dx + 1;
            dy -= half;
            if (((orientSquare(0) == 0) == whiteToMove) ^ animating) {
                dx = 0;
            }
        }
        // The plate is built from 8-pixel slices: left cap, middle tiles, right cap, each clipped
        // to half the image height.
        g.setClip(ox, oy, 8, half);
        g.drawImage(plashkaImage, ox + dx, oy + dy, Graphics.TOP | Graphics.LEFT);
        for (int idx = ox + 8; idx < ox + w - 8; idx += 8) {
            g.setClip(idx, oy, Math.min(8, ox + w - 8 - idx), half);
            g.drawImage(plashkaImage, idx + dx + xof, oy + dy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(ox + w - 8, oy, 8, half);
        g.drawImage(plashkaImage, ox + w - plashkaImage.getWidth() / 2 + dx, oy + dy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 299);

        g.setColor(0);
        // The clock icon blinks with the canvas frame counter on the highlighted plate, where dx
        // is 0.
        if (dx != 0 || (canvas.frameCounter & 8) != 0) {
            g.drawImage(clockImage, x + ((anchor & Graphics.LEFT) != 0 ? 1 : -1) * xf, ty, anchor);
        }

        if ((anchor & Graphics.LEFT) != 0) {
            ty++;
        } else {
            ty--;
        }
        // Text is drawn twice: first in black one pixel right, then in yellow or dim gold at the
        // exact spot, giving a shadow.
        for (int i = 0; i < 2; i++) {
            if (!onlineGame) {
                g.drawString(formatTime(clockMillis[side]), x + ((anchor & Graphics.LEFT) != 0 ? 5 : -4)
                        + (i ^ 1), ty, anchor);
            }
            g.drawString(playerNames[side], x + ((anchor & Graphics.LEFT) != 0 ? xf + 24 : -xf - 24)
                    + (i ^ 1), ty, anchor);
            g.setColor(dx == 0 ? 0xffff00 : 0xb59a27);
        }
    }

    void markStart() {
        clockStart = System.currentTimeMillis();
    }

    void clearStart() {
        clockStart = -1;
    }

    /**
     * Adds the running time to the side to move, only in states 7-15 and while the clock runs,
     * then restarts the count.
     */
    void accumulateTime() {
        if (gameState > 6 && gameState < 16 && clockStart >= 0) {
            clockMillis[whiteToMove ? 1 : 0] += System.currentTimeMillis() - clockStart;
            clockStart = System.currentTimeMillis();
        }
    }

    /**
     * Toggles orientation; a running animation is rebuilt for the new orientation, keeping the
     * piece it showed.
     */
    void flipBoard() {
        flipped = !flipped;
        boardDirty = true;
        redrawNeeded = true;

        if (animating) {
            int piece = animPiece[animCount - 1];
            cursor = orientSquare(lastMove >> 24) & 63;
            beginMoveAnimation(lastMove);
            animPiece[animCount - 1] = piece;
        }
        redrawBoard();
    }

    /**
     * Swaps names and clocks between the two indices, then flips the board.
     */
    void swapPlayers() {
        String temp = playerNames[0];
        playerNames[0] = playerNames[1];
        playerNames[1] = temp;
        long time = clockMillis[0];
        clockMillis[0] = clockMillis[1];
        clockMillis[1] = time;
        flipBoard();
    }

    void restartGame() {
        // settingUp makes run() skip frames while the board is rebuilt. newGameSetup resets sides
        // and mode, so they are saved before it and restored after it.
        settingUp = true;
        boolean playerRestore = computerWhite;
        boolean startRestore = startWhite;
        int modeRestore = mode;
        newGameSetup();
        computerWhite = playerRestore;
        startWhite = startRestore;
        whiteToMove = startWhite;
        mode = modeRestore;
        if (vsComputer) setPlayerSide(!computerWhite);

        // Puts back the position resumeGame saved, then resumes play from it.
        System.arraycopy(savedBoard, 0, board, 0, 64);

        resumeGame();
        redrawNeeded = true;
        boardDirty = true;
        updateMoveHighlights();
        redrawBoard();
        settingUp = false;
    }

    /**
     * Asks the engine for a move with a 1000 ms budget, restoring the budget and level afterwards;
     * the from square becomes the selection and the cursor goes to the target.
     */
    void showHint() {
        int level = searcher.level;
        long budget = ChessEngine.timeBudget;
        ChessEngine.timeBudget = 1000;
        int best = searcher.findBestMove(moveHistory, board, castleFlags[0], mode == 0, whiteToMove);
        ChessEngine.timeBudget = budget;
        searcher.level = level;
        selectedSquare = best >> 8 & 255;
        cursor = orientSquare(best & 255);
        updateSelectionHighlights();
    }

    /**
     * Reads task number from ts.bin: a total length, then records that each begin with their own
     * length byte; the first number records are skipped.
     */
    boolean loadPosition(int number) {
        try {
            InputStream in = getClass().getResourceAsStream("/ts.bin");
            DataInputStream d = new DataInputStream(in);
            int total = d.readShort();
            byte[] b = new byte[total];
            d.readFully(b, 0, total - 2);
            d.close();
            int i = 0, position = 0;
            while ((i < number) && (position < total - 2)) {
                position += b[position];
                i++;
            }
            for (i = 0; i < 64; i++) board[i] = 0;

            // Piece and square byte pairs fill the board; the last two bytes are the answer, low
            // then high, read as unsigned. Example: a record of length 7 has pairs at 1-2 and 3-4
            // and answer bytes at 5 and 6.
            for (i = position + 1; i < position + (b[position]) - 2; i += 2) {
                board[b[i + 1]] = (byte) b[i];
            }
            taskAnswer = (b[position + (b[position]) - 1]);
            taskAnswer = taskAnswer < 0 ? (256 + taskAnswer) << 8 : taskAnswer << 8;
            taskAnswer += (b[position + (b[position]) - 2]) < 0 ? 256 + b[position + (b[position]) - 2] : (b[position + (b[position]) - 2]);
            taskNumber = number;
        } catch (Exception ignore) {
            return false;
        }
        boardDirty = true;
        redrawNeeded = true;
        return true;
    }

    /**
     * Checks the position before the first move. With an empty history, a non-zero attacker count
     * for the side to move gives state 21; an engine result of 0 gives 17, a negative one 16 with
     * the side switched. Returns true when play can start.
     */
    boolean checkStartResult() {
        int end;
        if (moveHistory.size() == 0) {
            if (searcher.attackerCounts[whiteToMove ? 0 : 1][(whiteToMove ? 16 : 0)] != 0) {
                gameState = 21;
                return false;
            }

            end = searcher.checkGameResult(moveHistory, board, castleFlags[0], whiteToMove);
            if (end <= 0) {
                gameState = end == 0 ? 17 : 16;
                if (end < 0) whiteToMove = !whiteToMove;
                return false;
            }
        }
        return true;
    }

}
