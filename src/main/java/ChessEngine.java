/*
 * Plays chess on a 12x12 mailbox board whose two-cell border holds 255 and whose extra cell 144
 * holds castling-right bits. addAttacks and subtractAttacks keep an attack table, per-piece
 * attacker counts, threat counts and the score in step as each piece lands on or leaves a square;
 * executeMove and undoMove change the position only through them, and alphaBeta searches by
 * pairing the two. findBestMove, prepareSearch, tryAddMoveFromBoard and checkGameResult convert an
 * external 64-byte board to an 8x8 boardTemp and rebuild all state with setupPosition; tryAddMove,
 * tryAddMoveNoSearch and the mark methods work on whatever state the last rebuild or played move
 * left. Repetition checks replay the move-history Vector from initialBoard, and the static time
 * fields are shared by every instance.
 */
import java.util.Vector;

/**
 * One instance holds one position: setupPosition overwrites the fields below and the search
 * mutates them in place, so calls on one instance must not overlap.
 */
class ChessEngine {
    /**
     * Paired entries per level: depthTable[level * 2 + 1] becomes searchLimit and depthTable[ply *
     * 2] is the depth of deepening iteration ply in searchRoot. For level 2, searchLimit is
     * depthTable[5] = -6; iteration 1 searches depth 2 then 3, iteration 2 depth 3 then 4.
     */
    final static int[] depthTable = {1, -6, 2, -6, 3, -6, 4, -6, 5, -6, 6, -6, 7, -6, 3, 0};
    /**
     * Milliseconds per level. searchRoot adds timeLimits[level] to startTime unless timeBudget is
     * set, in which case it picks the first of the first six entries that is at least the budget:
     * a budget of 10000 stops the scan at index 2 (15000), so level becomes 2.
     */
    final static long[] timeLimits = {2000, 5000, 15000, 30000, 60000, 90000, 120000, 30000};
    /**
     * Steps on the 12-wide board. Entries 0 to 7 are single steps, even ones diagonal (±11, ±13)
     * and odd ones orthogonal (±12, ±1), and d and (d + 4) & 7 point opposite ways. Entries 8 to
     * 15 are knight jumps laid out the same way, so 8 + i and 8 + ((i + 4) & 7) are opposite, as
     * 23 and -23.
     */
    final static int[] directionOffsets = {11, 12, 13, 1, -11, -12, -13, -1, 23, 25, 14, -10, -23, -25, -14, 10};
    /**
     * Indexed by piece type 0 to 6: addAttacks adds the value to score and addThreat compares
     * attacker and target values. The 32100 for type 6 equals what alphaBeta returns when it can
     * take that piece.
     */
    final static int[] pieceValues = {0, 100, 330, 334, 500, 1000, 32100};
    /**
     * Start position in boardTemp layout, index x + 8y, with type in the low 3 bits and 8 added
     * for one color, which setupPosition maps to board codes without bit 128. isRepeated and
     * isRepeatedTwice replay moveHistory from here.
     */
    final static int[] initialBoard = {12, 10, 11, 13, 14, 11, 10, 12,
            9, 9, 9, 9, 9, 9, 9, 9,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 1, 1, 1, 1,
            4, 2, 3, 5, 6, 3, 2, 4};
    /**
     * Read only through PatternTable in lookupBook.
     */
    static long[] tableData = {412811316L, 416940079L, 416940103L, 421199923L, 455278655L, 472383573L, 476119097L, 480378940L, 480378945L,
            480378929L, 480903228L, 480903218L, 480903215L, 480903212L, 484638773L, 484638774L, 484638776L, 484638792L, 484638799L,
            485163088L, 485163067L, 488898620L, 488898609L, 489422908L, 489422895L, 489422896L, 497942576L, 778698825L, 778698826L,
            778698798L, 799866925L, 799866947L, 799866963L, 799866936L, 799866950L, 799866956L, 910884945L, 949551166L, 1051000898L,
            1062797380L, 1062797389L, 1063387220L, 1064566866L, 1064697928L, 2451046406L, 2459041833L, 2459041800L, 2459566096L,
            2459566113L, 2459631615L, 2463301664L, 2463825950L, 2463825948L, 2463825943L, 2463825930L, 2463825938L, 2463891455L, 2467561473L,
            2467561494L, 2468085803L, 2468151295L, 2471821332L, 2493186051L, 2535653390L, 2535653391L, 2535718926L, 2535718927L,
            2689728539L, 2689728526L, 2689728527L, 2689728536L, 2689728547L, 2689728538L, 2710896661L, 2710896647L, 2710896648L,
            2710896652L, 2710896665L, 2710896649L, 2710962175L, 2774204416L, 2961899557L, 2963669026L, 2975465493L, 2975465499L,
            2975924251L};

    /**
     * Returns true when the 8x8 boardTemp and the mailbox board bookEntry show the same position;
     * inner cell (x + 2, y + 2) is compared with boardTemp[x + 8y], row for row with no flip.
     */
    boolean matchesPattern(int[] boardTemp, int[] bookEntry) {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Types must match, and on an occupied square the two color bits must differ:
                // boardTemp bit 8 pairs with a board code lacking bit 128, exactly as
                // setupPosition converts them.
                if ((boardTemp[x + (y << 3)] & 7) != (bookEntry[x + 2 + (y + 2) * 12] & 7) || (boardTemp[x + (y << 3)] != 0 && boardTemp[x + (y << 3)] >> 3 == bookEntry[x + 2 + (y + 2) * 12] >> 7))
                    return false;
            }
        }
        return true;
    }

    /**
     * Flips the rank of a 0..63 index and keeps the file, so 0 maps to 56 and 63 to 7; applying it
     * twice returns the input. It converts between external byte order and boardTemp order.
     */
    final static int toIndex(int x) {
        return (x & 7) + 8 * (7 - (x >> 3));
    }

    /**
     * attackers[s * 16 + d] is the square of the nearest piece seen from s in direction
     * directionOffsets[d], or 0 for none. For d < 8 that is any piece on the ray; for d >= 8 it is a
     * knight. Border squares are included, hence 144 * 16.
     */
    int[] attackers = new int[144 * 16]; // 2304
    /**
     * Cells 0 to 143 form the grid, square = row * 12 + column, rows and columns 2 to 9 playable
     * and all others 255. A piece code is type (bits 0 to 2) plus its slot within its color
     * shifted left 3, plus 128 for one color, so code >> 3 is the slot 0 to 31 and code >> 7 the
     * color (255 also gives 1, so callers test for it first). Cell 144 holds bits 1 and 16 for the
     * two kings and 4, 2, 64, 32 for type-4 pieces on 26, 33, 110, 117.
     */
    int[] board = new int[145];
    /**
     * Square of each piece by slot, 0 once captured. Slots 0 to 15 hold pieces without bit 128, 16
     * to 31 the others; setupPosition sorts each half by code, so a type-6 king lands in slot 0 or
     * 16, which alphaBeta and executeMove read as the kings.
     */
    int[] pieceSquares = new int[32];
    /**
     * Set to 1 by addThreat when the piece in that slot is attacked by a cheaper enemy, or
     * attacked while undefended.
     */
    int[] threatened = new int[32];
    /**
     * Running evaluation from the viewpoint of pieces without bit 128: their material, mobility
     * and positionBonus add, the other side's subtract. sideScore turns it toward the side to
     * move.
     */
    int score;
    /**
     * Cells square * 16 + type serve pieces without bit 128 and square * 16 + 8 + type the others,
     * already signed. initPositionBonus fills it once per setupPosition, so during a search it
     * reflects the root position.
     */
    int[] positionBonus = new int[16 * 144]; //2304
    /**
     * Next free slot per color while setupPosition loads pieces, kept afterward as counts:
     * lowerPieceCount == 1 or upperPieceCount == 17 means that color has a single piece, a case
     * initPositionBonus checks in its pawn and king terms.
     */
    int lowerPieceCount;
    int upperPieceCount;
    /**
     * threatCounts[c] counts the threats counted for color c. It balances only when every
     * addThreat is matched by a removeThreat.
     */
    int[] threatCounts = new int[2];
    /**
     * attackerCounts[c][slot] is the number of color-c pieces attacking the piece in that slot.
     */
    int[][] attackerCounts = new int[2][32];
    /**
     * Per turn, 64 pairs of (square, score) that order quiet moves: resetHistory lays out the
     * inner squares with zero scores, alphaBeta raises a square's score when a quiet move to it
     * improves or cuts off, and sortHistory reorders the pairs by score between iterations.
     */
    int[][] history = new int[2][128];
    /**
     * moveCount is how many moveHistory entries the repetition checks replay. depth is always one
     * less than the root call's depthLeft, so depthLeft == depth marks nodes one ply below the
     * root.
     */
    int moveCount, depth;
    /**
     * Words 0 to 4095 are table 0 and 4096 to 8191 table 1, each 1024 entries of reply move,
     * value, key (both moves' low 16 bits) and two packed 16-bit bounds. Plies 0 and 1 store, and
     * plies 1 and 2 read table ply - 1.
     */
    int[] hashTable = new int[8192]; // 2048 entries of 4 ints
    /**
     * Best move per ply as target + (source << 8) in mailbox squares; 0 means standing still won
     * and -1 means no legal move without check. Entries left from one search are tried first by
     * the next.
     */
    int[] bestMoves = new int[20];
    /**
     * Shared by every instance: entry points set startTime and deadline, searchRoot derives
     * deadline from timeBudget or timeLimits, and alphaBeta compares the two at nodes where turn
     * == rootColor.
     */
    static long deadline, startTime, timeBudget;
    static int rootColor;
    int level;
    /**
     * One-element arrays per ply reused as executeMove's move and undo out-parameters; since
     * bestMoves[ply + 1] is written too, ply must stay at 18 or below, quiescence included.
     */
    int[][] scratchMoves = new int[20][1], scratchInfo = new int[20][1];
    /**
     * searchLimit is the depthLeft at or below which alphaBeta returns the static score at once,
     * and storeHash writes only while it is negative. rootKey is the last played move as mailbox
     * target + (source << 8), passed as lastMove to the root. rootScore keeps the root value from
     * tryAddMove or checkGameResult.
     */
    int searchLimit, rootKey, rootScore;
    /**
     * Each entry is an Integer with the external source index in bits 16 to 21, the target in bits
     * 24 to 29 and a promotion type in bits 8 to 10; tryAddMove also ORs in 16, 32, 64 and 128 as
     * result flags.
     */
    Vector moveHistory;
    /**
     * Set by tryAddMove when isRepeatedTwice finds the new position at least twice before or takes
     * its early piece-count return.
     */
    boolean drawDetected;

    /**
     * Plays a moveHistory entry on an 8x8 boardTemp for the repetition replays. Once the squares
     * are converted to boardTemp order, (move >> 16) & 0x3f is the source, (move >> 24) & 0x3f the
     * target, & 7 a file and & 0x38 the row times 8; color is 8 or 0.
     */
    void makeMove(int[] boardTemp, int move) {
        move = (move & 0xffff) + (toIndex((move >> 16) & 0x3f) << 16) + (toIndex((move >> 24) & 0x3f) << 24);
        int color = boardTemp[(move >> 16) & 0x3f] & 8;
        switch (boardTemp[(move >> 16) & 0x3f] & 7) {
            case 1:
                // A pawn changing file onto an empty square is an en passant capture; the victim
                // stands on the target's file in the source's row.
                if (((move >> 24) & 7) != ((move >> 16) & 7) && boardTemp[(move >> 24) & 0x3f] == 0)
                    boardTemp[((move >> 24) & 7) + ((move >> 16) & 0x38)] = 0;
                // Writes the promotion type when bits 8 to 10 hold one, else type 1, then adds the
                // mover's color.
                boardTemp[(move >> 24) & 0x3f] = ((move >> 8) & 7) == 0 ? 1 : (move >> 8) & 7;
                boardTemp[(move >> 24) & 0x3f] += color > 0 ? 8 : 0;
                // (move >> 27) is the target row; a pawn reaching row 0 or 7 with no promotion
                // type given gets 4 added, turning type 1 into 5, the same default executeMove
                // uses.
                if (((((move >> 27) & 0x3f) == 0 || ((move >> 27) & 0x3f) == 7) && ((move >> 8) & 7) == 0))
                    boardTemp[(move >> 24) & 0x3f] += 4;
                boardTemp[(move >> 16) & 0x3f] = 0;
                break;
            case 6:
                // A king moving two files right brings the piece from file 7 of its row onto the
                // crossed square; two files left brings file 0's piece to target + 1.
                if (((move >> 24) & 7) == ((move >> 16) & 7) + 2) {
                    boardTemp[((move >> 24) & 0x3f) - 1] = boardTemp[7 + ((move >> 16) & 0x38)];
                    boardTemp[7 + ((move >> 16) & 0x38)] = 0;
                } else if (((move >> 24) & 7) == ((move >> 16) & 7) - 2) {
                    boardTemp[((move >> 24) & 0x3f) + 1] = boardTemp[(move >> 16) & 0x38];
                    boardTemp[(move >> 16) & 0x38] = 0;
                }
                boardTemp[(move >> 24) & 0x3f] = boardTemp[(move >> 16) & 0x3f];
                boardTemp[(move >> 16) & 0x3f] = 0;
                break;
            default:
                boardTemp[(move >> 24) & 0x3f] = boardTemp[(move >> 16) & 0x3f];
                boardTemp[(move >> 16) & 0x3f] = 0;
        }
    }

    /**
     * Returns true if moveBoard equals a position reached earlier with turn to move. It replays
     * the first count moves from initialBoard, comparing before each move; the start position
     * counts as turn 1, and the position after the last replayed move is never compared, so the
     * current position cannot match itself.
     */
    final boolean isRepeated(int turn, int count, int[] moveBoard) {
        int i;
        int tmpTurn = 1;
        int[] boardTemp = new int[64];
        System.arraycopy(initialBoard, 0, boardTemp, 0, 64);
        for (i = 0; i < count; i++) {
            if (tmpTurn == turn) {
                if (matchesPattern(boardTemp, moveBoard))
                    return true;
            }
            makeMove(boardTemp, ((Integer) moveHistory.elementAt(i)).intValue());
            tmpTurn ^= 1;
        }
        return false;
    }

    /**
     * Same replay as isRepeated, but it counts matches and returns true only after more than one,
     * so the position must have occurred twice before. A piece count may return true first.
     */
    final boolean isRepeatedTwice(int turn, int count, int[] moveBoard) {
        int i, repeats;
        int tmpTurn = 1;
        int[] boardTemp = new int[64];
        int lowerCount = 0, upperCount = 0;
        // Each piece adds 1 to its own color's count, and every piece of type 1, 4 or 5, of either
        // color, adds 2 more to lowerCount. Two kings and a knight give counts of 1 and 2, so the
        // early return fires; any single pawn pushes lowerCount to at least 3.
        for (i = 0; i < 32; i++)
            if (pieceSquares[i] != 0) {
                if ((board[pieceSquares[i]] & 7) < 6)
                    if ((board[pieceSquares[i]] & 7) == 1 || (board[pieceSquares[i]] & 7) > 3)
                        lowerCount += 2;
                if (i < 16)
                    lowerCount++;
                else
                    upperCount++;
            }
        if (lowerCount < 3 && upperCount < 3)
            return true;
        repeats = 0;
        System.arraycopy(initialBoard, 0, boardTemp, 0, 64);
        for (i = 0; i < count; i++) {
            if (tmpTurn == turn) {
                if (matchesPattern(boardTemp, moveBoard))
                    repeats++;
            }
            makeMove(boardTemp, ((Integer) moveHistory.elementAt(i)).intValue());
            tmpTurn ^= 1;
        }
        return repeats > 1;
    }

    /**
     * Maps a mailbox square to (row - 2) * 8 + column - 2, shifts it left 4 and adds value (0 to
     * 15), giving 0 to 1023. Square 117 with value 3 gives 63 * 16 + 3 = 1011.
     */
    static final int encodeSquare(int value, int square) {
        return (((square / 12 - 2) << 3) + square % 12 - 2 << 4) + value;
    }

    /**
     * Puts the 64 inner squares into both history tables with zero scores. Square number i goes to
     * pair i XOR ticks, ticks being the clock's low 6 bits; XOR with a fixed value below 64
     * permutes 0 to 63, so each square appears once and only the starting order varies between
     * runs.
     */
    void resetHistory() {
        int i = 0, x, y;
        final int ticks = (int) (System.currentTimeMillis() & 63);
        for (y = 0; y < 12; y++)
            for (x = 0; x < 12; x++) {
                if (x > 1 && x < 10 && y > 1 && y < 10) {
                    history[0][(i ^ ticks) << 1] = y * 12 + x;
                    history[1][(i ^ ticks) << 1] = history[0][(i ^ ticks) << 1];
                    history[0][((i ^ ticks) << 1) + 1] = 0;
                    history[1][((i ^ ticks) << 1) + 1] = 0;
                    i++;
                }
            }
    }

    /**
     * Selection sort of the 64 (square, score) pairs by score, highest first. i steps by 2 through
     * the extra increment in the body, largest always names a pair's square cell, and the two
     * swaps move square and score together; ties keep the earlier pair.
     */
    void sortHistory(int[] history) {
        int i, j, largest;
        for (i = 0; i < 128; i++) {
            largest = i;
            for (j = i; j < 128; j += 2) {
                if (history[j + 1] > history[largest + 1])
                    largest = j;
            }
            j = history[i];
            history[i] = history[largest];
            history[largest] = j;
            i++;
            largest++;
            j = history[i];
            history[i] = history[largest];
            history[largest] = j;
        }
    }

    /**
     * level stays 0, so searchRoot runs no deepening iterations unless timeBudget picks a level.
     */
    ChessEngine() {
        resetHistory();
    }

    ChessEngine(int level) {
        this.level = level;
        resetHistory();
    }

    /**
     * Returns true if a piece of the given color (code >> 7) attacks space. Each of the 16
     * attackers entries names the nearest piece in that direction, so the path is already clear
     * and only the piece's type against the kind of direction needs checking.
     */
    final boolean isAttacked(int space, int color) {
        int i;
        int front;
        for (i = 0; i < 16; i++) {
            if (attackers[(space << 4) + i] == 0 || board[attackers[(space << 4) + i]] >> 7 != color)
                continue;
            front = attackers[(space << 4) + i];
            switch (board[front] & 7) {
                // Pawns without bit 128 attack the squares 11 or 13 above their own index, the
                // others those 11 or 13 below.
                case 1:
                    if (color == 0) {
                        if (space - front == 13 || space - front == 11)
                            return true;
                    } else {
                        if (front - space == 13 || front - space == 11)
                            return true;
                    }
                    break;
                case 6:
                    // A king counts only when it stands one step away along that direction.
                    if (i < 8 && Math.abs(front - space) == Math.abs(directionOffsets[i])) {
                        return true;
                    }
                    break;
                case 5:
                    if (i < 8)
                        return true;
                    break;
                case 4:
                    if ((i & 1) != 0 && i < 8)
                        return true;
                    break;
                case 3:
                    if ((i & 1) == 0 && i < 8)
                        return true;
                    break;
                case 2:
                    if (i > 7)
                        return true;
                    break;
            }
        }
        return false;
    }

    /**
     * Records that piece code threat attacks piece code target before counting the attack. Against
     * an enemy, target becomes threatened when the attacker is worth less, and again when it had
     * neither attacker nor defender yet, so both tests can fire and add 2, as for a pawn hitting
     * an unguarded rook. A friendly first defender of a piece enemies already attack clears its
     * flag and lowers the enemy's count.
     */
    final void addThreat(int threat, int target) {
        if (((threat ^ target) & 128) != 0) {
            if (pieceValues[threat & 7] < pieceValues[target & 7]) {
                threatened[target >> 3] = 1;
                threatCounts[threat >> 7]++;
            }
            if (attackerCounts[threat >> 7][target >> 3] == 0 && attackerCounts[target >> 7][target >> 3] == 0) {
                threatened[target >> 3] = 1;
                threatCounts[threat >> 7]++;
            }
        } else if (attackerCounts[threat >> 7][target >> 3] == 0 && attackerCounts[1 ^ (threat >> 7)][target >> 3] != 0) {
            threatened[target >> 3] = 0;
            threatCounts[1 ^ (threat >> 7)]--;
        }
        attackerCounts[threat >> 7][target >> 3]++;
    }

    /**
     * Mirror of addThreat. The count drops first, so the same "== 0" tests see the state addThreat
     * saw before its increment. Each call must pair with the earlier addThreat for the same two
     * pieces, or threatCounts drifts.
     */
    final void removeThreat(int threat, int target) {
        attackerCounts[threat >> 7][target >> 3]--;
        if (((threat ^ target) & 128) != 0) {
            if (pieceValues[threat & 7] < pieceValues[target & 7]) {
                threatened[target >> 3] = 0;
                threatCounts[threat >> 7]--;
            }
            if (attackerCounts[threat >> 7][target >> 3] == 0 && attackerCounts[target >> 7][target >> 3] == 0) {
                threatened[target >> 3] = 0;
                threatCounts[threat >> 7]--;
            }
        } else if (attackerCounts[threat >> 7][target >> 3] == 0 && attackerCounts[1 ^ (threat >> 7)][target >> 3] != 0) {
            threatened[target >> 3] = 1;
            threatCounts[1 ^ (threat >> 7)]++;
        }
    }

    /**
     * Takes piece code target off square, undoing addAttacks: sliders that stopped here see
     * through it, its own rays, knight entries and threats are withdrawn, and its material,
     * mobility and positionBonus leave score. Callers clear or overwrite board[square] after the
     * call; the walks start one step away, so it is not read here. Always returns 0.
     */
    final int subtractAttacks(int square, int target) {
        int i, slide, dir, neighbor, slot, step, count, help, piece;
        final int whiteBlack = (target & 128) == 0 ? 1 : 0;
        final int squareBase = square << 4;

        if (target == 0) return 0;
        // Removing a type-4 piece from a corner drops that corner's castling bit, on moves and
        // captures alike since both pass through here.
        if ((target & 7) == 4) {
            if (square == 26) board[144] &= ~4;
            else if (square == 33) board[144] &= ~2;
            else if (square == 110) board[144] &= ~64;
            else if (square == 117) board[144] &= ~32;
        }
        for (i = 0; i < 8; i++) {
            dir = square;
            slot = squareBase + i;
            // piece is the nearest piece seen from square in direction i, or 0; board[0] is the
            // border value 255, so the check below skips both "none" and border cells.
            piece = attackers[slot];
            // Walks the opposite way, pointing each newly reachable square's direction-i entry at
            // piece, until the first occupied or border cell, which becomes neighbor; count ends
            // as the number of steps taken.
            step = directionOffsets[4 + i & 7];
            slide = step << 4;
            count = 0;
            // the slider that attacked this square now reaches further along the ray
            do {
                count++;
                dir += step;
                slot += slide;
                attackers[slot] = piece;
            } while (board[dir] == 0);
            neighbor = board[dir];
            if (board[piece] != 255) {
                switch (board[piece] & 7) {
                    case 1:
                        if ((board[piece] & 128) != 0) {
                            if (piece - square == 13 || piece - square == 11)
                                removeThreat(board[piece], target);
                        } else {
                            if (square - piece == 13 || square - piece == 11)
                                removeThreat(board[piece], target);
                        }
                        break;
                    case 3:
                        if ((i & 1) == 0) {
                            // The uncovered slider gains count squares of mobility, the vacated
                            // square plus count - 1 empty ones beyond, and its threat moves from
                            // target to neighbor.
                            score -= (board[piece] & 128) != 0 ? count : -count;
                            removeThreat(board[piece], target);
                            if (neighbor != 255)
                                addThreat(board[piece], neighbor);
                        }
                        break;
                    case 4:
                        if ((i & 1) != 0) {
                            score -= (board[piece] & 128) != 0 ? count : -count;
                            removeThreat(board[piece], target);
                            if (neighbor != 255)
                                addThreat(board[piece], neighbor);
                        }
                        break;
                    case 5:
                        removeThreat(board[piece], target);
                        if (neighbor != 255)
                            addThreat(board[piece], neighbor);
                        break;
                    case 6:
                        if (Math.abs(piece - square) == Math.abs(step))
                            removeThreat(board[piece], target);
                        break;
                }
            }
            // From here count is the number of empty squares the removed piece itself saw in
            // direction step, which its own mobility loses.
            count--;

            // Withdraws the removed piece's own attack along direction step on the neighbor found
            // above; pawns and kings count only for an adjacent diagonal or step, as in
            // isAttacked.
            switch (target & 7) {
                case 1:
                    if (neighbor != 255) {
                        if (whiteBlack != 0) {
                            if (dir - square == 13 || dir - square == 11)
                                removeThreat(target, neighbor);
                        } else {
                            if (square - dir == 13 || square - dir == 11)
                                removeThreat(target, neighbor);
                        }
                    }
                    break;
                case 3:
                    if ((i & 1) == 0) {
                        score -= whiteBlack != 0 ? count : -count;
                        if (neighbor != 255)
                            removeThreat(target, neighbor);
                    }
                    break;
                case 4:
                    if ((i & 1) != 0) {
                        score -= whiteBlack != 0 ? count : -count;
                        if (neighbor != 255)
                            removeThreat(target, neighbor);
                    }
                    break;
                case 5:
                    if (neighbor != 255)
                        removeThreat(target, neighbor);
                    break;
                case 6:
                    if (neighbor != 255 && Math.abs(dir - square) == Math.abs(step))
                        removeThreat(target, neighbor);
            }
        }
        // For a knight, clears the back-pointing knight entry on each of its eight jump squares,
        // and help counts jumps that stay on the board, the knight's mobility. For any piece,
        // knights that jump to square stop threatening it.
        for (help = i = 0; i < 8; i++) {
            if ((target & 7) == 2) {
                attackers[(square + directionOffsets[i + 8] << 4) + 8 + (i + 4 & 7)] = 0;
                if (board[square + directionOffsets[i + 8]] != 255) {
                    if (board[square + directionOffsets[i + 8]] != 0)
                        removeThreat(target, board[square + directionOffsets[i + 8]]);
                    help++;
                }
            }
            if (attackers[squareBase + i + 8] != 0)
                removeThreat(board[attackers[squareBase + i + 8]], target);
        }
        // Example: a bishop without bit 128 loses 334 here, its diagonal mobility having been
        // subtracted in the ray loop.
        score -= whiteBlack != 0 ? pieceValues[target & 7] + help : -(pieceValues[target & 7] + help);
        // Bit 7 of the code shifted right 4 gives 8 for 128-bit pieces, selecting their half of
        // the square's 16 positionBonus cells.
        score -= positionBonus[squareBase + (target & 7) + ((target >> 4) & 8)];
        return 0;
    }

    /**
     * Puts piece code target on square, mirroring subtractAttacks: it writes square into the
     * attackers entries its rays reach, records its threats and mobility, cuts off sliders whose
     * rays now end here, sets its knight entries and adds material and positionBonus. Always
     * returns 0.
     */
    final int addAttacks(int square, int target) {
        int i, slide, dir, neighbor, opposite, slot, step, count, piece;
        final int whiteBlack = (target & 128) == 0 ? 1 : 0;
        final int squareBase = square << 4;

        if (target == 0) return 0;
        for (i = 0; i < 8; i++) {
            dir = square;
            opposite = i + 4 & 7;
            slot = opposite + squareBase;
            count = 0;
            step = directionOffsets[i];
            slide = step << 4;
            do {
                count++;
                dir += step;
                slot += slide;
                // Squares reached along step see square as their nearest piece in the opposite
                // direction, hence the opposite slot index; the walk stops at the first occupied
                // or border cell, neighbor.
                attackers[slot] = square;
            } while (board[dir] == 0);
            neighbor = board[dir];
            count--;
            switch (target & 7) {
                case 3:
                    if ((i & 1) == 0) {
                        score += whiteBlack != 0 ? count : -count;
                        if (neighbor != 255)
                            addThreat(target, neighbor);
                    }
                    break;
                case 4:
                    if ((i & 1) != 0) {
                        score += whiteBlack != 0 ? count : -count;
                        if (neighbor != 255)
                            addThreat(target, neighbor);
                    }
                    break;
                case 5:
                    if (neighbor != 255)
                        addThreat(target, neighbor);
                    break;
                case 6:
                    if (neighbor != 255 && Math.abs(dir - square) == Math.abs(step))
                        addThreat(target, neighbor);
                    break;
                case 1:
                    if (neighbor != 255) {
                        if (whiteBlack != 0) {
                            if (dir - square == 13 || dir - square == 11)
                                addThreat(target, neighbor);
                        } else {
                            if (square - dir == 13 || square - dir == 11)
                                addThreat(target, neighbor);
                        }
                    }
                    break;
            }
            // count now covers the newly occupied square plus the empty squares beyond it, all of
            // which an opposite slider loses.
            count++;
            // a slider from the opposite side is now blocked on this square
            piece = attackers[squareBase + opposite];
            // That slider's entries beyond square were already overwritten by the walk above, so
            // only its threat and mobility still move from neighbor to target.
            if (board[piece] != 255) {
                switch (board[piece] & 7) {
                    case 1:
                        if ((board[piece] & 128) != 0) {
                            if (piece - square == 13 || piece - square == 11)
                                addThreat(board[piece], target);
                        } else {
                            if (square - piece == 13 || square - piece == 11)
                                addThreat(board[piece], target);
                        }
                        break;
                    case 3:
                        if ((i & 1) == 0) {
                            score += (board[piece] & 128) != 0 ? count : -count;
                            addThreat(board[piece], target);
                            if (neighbor != 255)
                                removeThreat(board[piece], neighbor);
                        }
                        break;
                    case 4:
                        if ((i & 1) != 0) {
                            score += (board[piece] & 128) != 0 ? count : -count;
                            addThreat(board[piece], target);
                            if (neighbor != 255)
                                removeThreat(board[piece], neighbor);
                        }
                        break;
                    case 5:
                        addThreat(board[piece], target);
                        if (neighbor != 255)
                            removeThreat(board[piece], neighbor);
                        break;
                    case 6:
                        if (Math.abs(piece - square) <= 13 && Math.abs(piece - square) == Math.abs(step))
                            addThreat(board[piece], target);
                        break;
                }
            }
        }
        // Knights write their square into the back-pointing knight entry of each jump square and
        // count becomes their mobility; any knight already pointing at square starts threatening
        // the new piece.
        for (count = i = 0; i < 8; i++) {
            if ((target & 7) == 2) {
                attackers[(square + directionOffsets[i + 8] << 4) + 8 + (i + 4 & 7)] = square;
                if (board[square + directionOffsets[i + 8]] != 255) {
                    if (board[square + directionOffsets[i + 8]] != 0)
                        addThreat(target, board[square + directionOffsets[i + 8]]);
                    count++;
                }
            }
            if (attackers[squareBase + i + 8] != 0)
                addThreat(board[attackers[squareBase + i + 8]], target);
        }
        // Material plus knight mobility, signed by color: a knight without bit 128 with 6 on-board
        // jumps adds 330 + 6.
        score += whiteBlack != 0 ? pieceValues[target & 7] + count : -(pieceValues[target & 7] + count);
        score += positionBonus[squareBase + (target & 7) + ((target >> 4) & 8)];
        return 0;
    }

    /**
     * Checks moving the piece on square piece to space, found as attackers[space * 16 + direction]
     * == piece, so the squares between are empty. color is the turn, whose movers have code >> 7
     * == 1 - color; target is the mover's code, and lastMove (target + source << 8) feeds en
     * passant. The destination's owner is not checked here; callers require it empty or held by
     * the other side.
     */
    final boolean isValidMove(int color, int piece, int space, int direction, int target, int lastMove) {
        int jump;

        // Rejects border cells and pieces of the wrong side.
        if (board[piece] == 255 || (board[piece] >> 7) == color)
            return false;
        switch (target & 7) {
            case 1:
                // Pawn moves span at most two rows and never come from knight entries.
                if (Math.abs(space - piece) > 24 || direction > 7)
                    break;
                // Turn 0 moves 128-bit pawns toward lower rows, so the pawn must sit 11, 12 or 13
                // above the target (directions 0 to 2).
                if (color == 0) {
                    if (direction >= 3)
                        break;
                    if (board[space] == 0) {
                        if (piece - space == 12)
                            return true;
                        else if (piece - space == 24) {
                            // A double step only from row 8, squares 97 to 107.
                            if (piece > 96 && piece < 108)
                                return true;
                            else
                                break;
                        } else if (piece - space == 13 || piece - space == 11) {
                            // en passant
                            if ((board[lastMove & 255] & 7) == 1 && Math.abs((lastMove & 255) - piece) == 1) {
                                // The last moved pawn must have come from space - 12, so it just
                                // crossed space with a double step and landed beside ours.
                                if (((lastMove >> 8) & 255) == space - 12)
                                    return true;
                            }
                        }
                        break;
                    }
                    if (piece - space == 13 || piece - space == 11)
                        return true;
                    break;
                }
                // Turn 1 moves pawns without bit 128 toward higher rows: directions 4 to 6, double
                // step only from row 3 (37 to 47).
                if (direction <= 3 || direction >= 7)
                    break;
                if (board[space] == 0) {
                    if (space - piece == 12)
                        return true;
                    else if (space - piece == 24) {
                        if (piece > 36 && piece < 48)
                            return true;
                        else
                            break;
                    } else if (space - piece == 13 || space - piece == 11) {
                        // en passant
                        if ((board[lastMove & 255] & 7) == 1 && Math.abs((lastMove & 255) - piece) == 1) {
                            if (((lastMove >> 8) & 255) == space + 12)
                                return true;
                        }
                    }
                    break;
                }
                if (space - piece == 13 || space - piece == 11)
                    return true;
                break;
            case 6:
                // A king goes one step, or two files sideways to castle; horizontal directions 3
                // and 7 with a longer jump are excluded.
                if (Math.abs(space - piece) > 13 || direction > 7)
                    break;
                jump = space - piece;
                if ((direction & 3) == 3 && Math.abs(jump) > 2)
                    break;
                // A two-file jump needs an empty target, the king's right bit, the nearest piece
                // beyond the king toward the corner standing on the corner (space + 1 or space -
                // 2) so the gap is empty, that corner's bit, and none of the start, crossed and
                // target squares attacked by the other side. Turn 1 uses bit 1 with 2 or 4, turn 0
                // bit 16 with 32 or 64.
                if (Math.abs(space - piece) == 2) {
                    // castling
                    if (board[space] == 0 && (board[144] & (color != 0 ? 1 : 16)) != 0 && attackers[(piece << 4) + (direction + 4 & 7)] == (space > piece ? space + 1 : space - 2) && (board[144] & (color != 0 ? 1 : 16) * (space > piece ? 2 : 4)) != 0) {
                        if (!isAttacked(piece, color) && !isAttacked(space, color) && !isAttacked(piece + space >> 1, color))
                            return true;
                        else
                            break;
                    } else
                        break;
                }
                return true;
            case 5:
                return direction < 8;
            case 4:
                return (direction & 1) != 0 && direction < 8;
            case 3:
                return (direction & 1) == 0 && direction < 8;
            case 2:
                // Knight moves come only from knight entries.
                return direction > 7;
        }
        return false;
    }

    /**
     * Plays src to target for the side moving at turn; returns -32700 if that side's king is then
     * attacked, else 0 or 100. Callers fill undoInfo[0] with captured code + (moved code << 8) and
     * move[0] with target + (src << 8), optionally a promotion type at bit 16; this adds any en
     * passant victim to undoInfo from bit 16 and the mover's slot to move[0] from bit 24.
     * board[144] and score stay changed, so callers restore both after undoMove.
     */
    final int executeMove(int color, int src, int target, int[] undoInfo, int[] move) {
        int pieceCapture, offset;
        final int piece = board[src];

        // The mover's attacks leave before its square is cleared; from here its slot points at
        // target.
        subtractAttacks(src, piece);
        pieceSquares[piece >> 3] = target;
        board[src] = 0;
        // A king move clears its side's king bit (254 clears 1, 239 clears 16) and costs its side
        // 10 when that right was still held.
        if ((piece & 7) == 6) {
            if (color != 0 && (board[144] & 1) != 0)
                score -= 10;
            else if (color == 0 && (board[144] & 16) != 0)
                score += 10;
            board[144] &= (piece & 128) != 0 ? 239 : 254;
        } else {
            if ((piece & 7) == 4) {
                if (src == 26) board[144] &= ~4;
                else if (src == 33) board[144] &= ~2;
                else if (src == 110) board[144] &= ~64;
                else if (src == 117) board[144] &= ~32;
            }
        }
        // An empty target with a sideways pawn move is en passant: the victim stands beside src on
        // target's file, and its code goes into undoInfo from bit 16.
        pieceCapture = board[target];
        if (pieceCapture == 0) {
            if ((piece & 7) == 1 && Math.abs(src - target) != 12 && Math.abs(src - target) != 24) {
                // en passant capture
                offset = src % 12 < target % 12 ? src + 1 : src - 1;
                pieceCapture = board[offset];
                pieceSquares[pieceCapture >> 3] = 0;
                undoInfo[0] |= pieceCapture << 16;
                subtractAttacks(offset, pieceCapture);
                board[offset] = 0;
            }
            // A two-square king move carries the rook from src - 4 to src - 1 or from src + 3 to
            // src + 1, each through subtractAttacks and addAttacks, and gains 30 for its side.
            if ((piece & 7) == 6 && Math.abs(src - target) == 2) {
                if (src > target) {
                    subtractAttacks(src - 4, board[src - 4]);
                    board[src - 1] = board[src - 4];
                    board[src - 4] = 0;
                    pieceSquares[board[src - 1] >> 3] = src - 1;
                    addAttacks(src - 1, board[src - 1]);
                } else {
                    subtractAttacks(src + 3, board[src + 3]);
                    board[src + 1] = board[src + 3];
                    board[src + 3] = 0;
                    pieceSquares[board[src + 1] >> 3] = src + 1;
                    addAttacks(src + 1, board[src + 1]);
                }
                score += color != 0 ? 30 : -30;
            }
        } else {
            subtractAttacks(target, pieceCapture);
            pieceSquares[pieceCapture >> 3] = 0;
            board[target] = 0;
        }
        // Promotion on row 2 for 128-bit pawns and row 9 for the others; with no requested type
        // the pawn becomes type 5 and move[0] records that.
        board[target] = piece;
        if ((piece & 7) == 1) {
            if ((piece & 128) != 0) {
                if (target > 24 && target < 36) {
                    if (move[0] >> 16 != 0) {
                        board[target] &= ~7;
                        board[target] |= (move[0] >> 16) & 255;
                    } else {
                        board[target] |= 5;
                        move[0] |= 5 << 16;
                    }
                }
            } else {
                if (target > 108 && target < 120) {
                    if (((move[0] >> 16) & 255) != 0) {
                        board[target] &= ~7;
                        board[target] |= (move[0] >> 16) & 255;
                    } else {
                        board[target] |= 5;
                        move[0] |= 5 << 16;
                    }
                }
            }
        }
        addAttacks(target, board[target]);
        // The mover's slot within its color lands in move[0] from bit 24, which the hash indexes
        // read.
        move[0] |= (piece >> 3) << 24;
        // attackerCounts[turn] counts pieces of the side moving next, and slot (1 - turn) << 4 is
        // the mover's king, 0 for turn 1 and 16 for turn 0.
        if (attackerCounts[color][1 - color << 4] != 0)
            return -32700;
        // 0 when no threat is recorded anywhere and no opposing piece attacks the moved piece,
        // else 100; callers only test whether the result is above -32000.
        return threatCounts[0] == 0 && threatCounts[1] == 0 && attackerCounts[color][board[target] >> 3] == 0 ? 0 : 100;
    }

    /**
     * Reverses executeMove from the undo word: captured code in bits 0 to 7, the mover's original
     * code in bits 8 to 15, an en passant victim from bit 16. Slots are restored first, then each
     * piece leaves or returns through subtractAttacks and addAttacks so the attack table and
     * counts follow; callers restore board[144] and score themselves.
     */
    final void undoMove(int src, int target, int undo) {
        int offset;
        pieceSquares[board[target] >> 3] = src;
        // A real capture puts the victim's slot back on target; otherwise the move may have been
        // en passant or castling, recognised as in executeMove.
        if ((undo & 255) != 0)
            pieceSquares[(undo & 255) >> 3] = target;
        else {
            if (((undo >> 8) & 7) == 1 && Math.abs(src - target) != 12 && Math.abs(src - target) != 24) {
                offset = src % 12 < target % 12 ? src + 1 : src - 1;
                if ((undo & 255) == 0) {
                    // (undo >> 19) & 31 is the victim's code shifted right 3, its slot.
                    pieceSquares[(undo >> 19) & 31] = offset;
                    board[offset] = (undo >> 16) & 255;
                    addAttacks(offset, board[offset]);
                }
            }
            if (((undo >> 8) & 7) == 6 && Math.abs(src - target) == 2) {
                if (src > target) {
                    subtractAttacks(src - 1, board[src - 1]);
                    board[src - 4] = board[src - 1];
                    board[src - 1] = 0;
                    pieceSquares[board[src - 4] >> 3] = src - 4;
                    addAttacks(src - 4, board[src - 4]);
                } else {
                    subtractAttacks(src + 1, board[src + 1]);
                    board[src + 3] = board[src + 1];
                    board[src + 1] = 0;
                    pieceSquares[board[src + 3] >> 3] = src + 3;
                    addAttacks(src + 3, board[src + 3]);
                }
            }
        }
        // The moved or promoted piece leaves target, the captured code or 0 goes back there, and
        // the original code, a pawn again after promotion, returns to src.
        subtractAttacks(target, board[target]);
        board[target] = undo & 255;
        if (board[target] != 0)
            addAttacks(target, board[target]);
        board[src] = (undo >> 8) & 255;
        addAttacks(src, board[src]);
    }

    /**
     * Score seen by the side moving at turn; turn 1 moves pieces without bit 128, which score
     * counts positively.
     */
    final int sideScore(int top) {
        return top != 0 ? score : -score;
    }

    /**
     * Returns the reply stored where a (move, lastMove) pair hashes, without checking the key;
     * alphaBeta confirms the reply on the board before playing it. Table 0 keys on the mover's
     * slot and target square; table 1 folds the slot of the piece on move's target with lastMove's
     * slot and target into 1024 entries.
     */
    int probeHash(int table, int move, int lastMove) {
        final int index = table == 0 ? (encodeSquare(move >> 24 & 15, move & 255) << 2) : (4096 + (((encodeSquare((board[move & 255] >> 3) & 15, move & 255) + encodeSquare((lastMove >> 24) & 15, lastMove & 255)) & 1023) << 2));
        return hashTable[index];
    }

    /**
     * Stores reply, value, a key of both moves' low 16 bits and two bounds; it writes only tables
     * 0 and 1 and only while searchLimit is negative, and overwrites whatever shared the slot.
     */
    void storeHash(int table, int move, int lastMove, int reply, int bound1, int bound2, int value) {

        if (table > 1 || searchLimit >= 0)
            return;
        int index = table == 0 ? (encodeSquare(move >> 24 & 15, move & 255) << 2) : (4096 + (((encodeSquare((board[move & 255] >> 3) & 15, move & 255) + encodeSquare((lastMove >> 24) & 15, lastMove & 255)) & 1023) << 2));
        hashTable[index++] = reply;
        hashTable[index++] = value;
        hashTable[index++] = (move & 65535) | ((lastMove & 65535) << 16);
        // bound1 fills the low half and bound2 the high half, each cut to 16 bits, so bounds
        // outside -32768 to 32767 do not read back intact.
        hashTable[index] = (bound1 & 65535) + (bound2 << 16 & 0xffff0000);
    }

    // returns 16777215 when no usable entry is stored
    int lookupHash(int table, int move, int lastMove, int cutoff, int bound) {
        final int index = table == 0 ? (encodeSquare(move >> 24 & 15, move & 255) << 2) : (4096 + (((encodeSquare((board[move & 255] >> 3) & 15, move & 255) + encodeSquare((lastMove >> 24) & 15, lastMove & 255)) & 1023) << 2));

        int bound1, bound2;
        // An entry counts only if its key matches both moves exactly.
        if (hashTable[index + 2] != ((move & 65535) | ((lastMove & 65535) << 16)))
            return 16777215;
        bound1 = hashTable[index + 3] & 65535;
        // Sign-extends each half, so 0x8000 reads back as -32768.
        bound1 = (bound1 & 32768) != 0 ? bound1 - 65536 : bound1;
        bound2 = (hashTable[index + 3] >> 16) & 65535;
        bound2 = (bound2 & 32768) != 0 ? bound2 - 65536 : bound2;
        // After clearHash bound2 is -32768, so -value <= bound2 would need a value of 32768 or
        // more; a cleared entry therefore never passes either test.
        if (hashTable[index + 1] <= bound1 && -hashTable[index + 1] <= bound2)
            return hashTable[index + 1];
        if (hashTable[index + 1] > cutoff && -hashTable[index + 1] <= bound2)
            return hashTable[index + 1];
        return 16777215;
    }

    /**
     * Negamax search returning the value for the side moving at turn, whose pieces have code >> 7
     * == 1 - turn. It returns once value exceeds limit (cutoff, or stand pat below the horizon);
     * bound becomes the child's cutoff and is lowered to -value - 1 on each improvement. Order:
     * stored best, hash reply, recapture, captures, history-ordered quiet moves, each played by
     * executeMove and undone with board[144] and score restored; bestMoves[ply] ends as the best
     * move.
     */
    int alphaBeta(int turn, int ply, int depthLeft, int lastMove, int cutoff, int bound, int hashOffset, int previousMove) {
        int target, src, front, dir, c;

        // With searchLimit 0, as in tryAddMove, every child of a depth-1 root returns its static
        // score here.
        if (depthLeft <= searchLimit)
            return sideScore(turn);

        // Only plies 1 and 2 consult the hash, matching the tables storeHash fills at plies 0 and
        // 1.
        if (lastMove != 0 && ply > 0 && ply < 3) {
            int cached = lookupHash(ply - 1, lastMove, previousMove, cutoff, bound);
            if (cached != 16777215)
                return cached;
        }
        // Starts below anything a legal move yields, so a value still at or below -32100 after all
        // moves means there was none.
        int value = -32700;
        int[] playedMove = scratchMoves[ply];
        int oldScore = score;
        int[] undoInfo = scratchInfo[ply];
        final int oldCastling = board[144];
        final int ownKingSlot = turn != 0 ? 0 : 16;
        int nextBest = 0;

        // One ply below the root, a repeated position puts a floor of 0 under the value while the
        // search goes on.
        if (depthLeft == depth && isRepeated(turn, moveCount, board))
            value = 0;
        // limit is what value must exceed for an early return; below the horizon it drops to the
        // stand-pat score.
        int limit = cutoff;
        // Slot ownKingSlot is the king of the side moving at this node.
        boolean inCheck = attackerCounts[turn][ownKingSlot] != 0;
        final int enemyKingSlot = 16 - ownKingSlot;

        // the opponent's king can be taken
        if (pieceSquares[enemyKingSlot] != 0 && attackerCounts[1 - turn][enemyKingSlot] != 0) {
            target = pieceSquares[enemyKingSlot];
            front = target << 4;
            // Any mover's piece whose attack on that king passes isValidMove takes it, and the
            // node returns 32100.
            for (dir = 0; dir < 16; dir++)
                if (attackers[front + dir] != 0 && board[attackers[front + dir]] >> 7 == 1 - turn) {
                    src = attackers[front + dir];
                    if (isValidMove(turn, src, target, dir, board[src], lastMove)) {
                        bestMoves[ply] = target + (src << 8);
                        return 32100;
                    }
                }
        }

        c = sideScore(turn);
        // At or below the horizon and out of check, a static score above cutoff ends the node. At
        // depth 0 this also needs threatCounts[turn] to be zero.
        if (c > cutoff && depthLeft <= 0 && !inCheck && (depthLeft < 0 || threatCounts[turn] == 0))
            return c;

        // best move found for this ply so far
        target = bestMoves[ply] & 255;
        // The stored move may come from another position, so its target must be empty or hold the
        // other side's piece, its source a mover's piece, and an attacker entry plus isValidMove
        // must confirm it.
        if (target != 0 && target < 144 && (board[target] == 0 || (board[target] >> 7 & 1) == turn)) {
            front = target << 4;
            src = bestMoves[ply] >> 8 & 255;
            if ((board[src] >> 7 & 1) == 1 - turn) {
                for (dir = 0; dir < 16; dir++) {
                    if (attackers[front + dir] != 0 && attackers[front + dir] == src && isValidMove(turn, src, target, dir, board[src], lastMove)) {
                        if (depthLeft == depth + 1)
                            playedMove[0] = target + (src << 8);
                        undoInfo[0] = board[target] + (board[src] << 8);
                        if (executeMove(turn, src, target, undoInfo, playedMove) > -32000) {
                            // The bounds swap for the child and its result is negated back;
                            // storeHash keeps the child's best reply with the window used.
                            c = -alphaBeta(1 - turn, ply + 1, depthLeft - 1, playedMove[0], bound, cutoff, hashOffset + 4096, lastMove);
                            storeHash(ply, playedMove[0], lastMove, bestMoves[ply + 1], bound, cutoff, -c);
                            if (c > value) {
                                bestMoves[ply] = playedMove[0];
                                nextBest = bestMoves[ply + 1];
                                value = c;
                                // At the root any non-mate value resets bound, elsewhere only a
                                // tighter one is kept. Example: value 50 makes bound -51, so the
                                // next move's child returns once its own value exceeds -51,
                                // proving that move scores at most 50 here.
                                if (bound > -value - 1 || ply == 0 && -value < 32000)
                                    bound = -value - 1;
                            }
                        }
                        // Undo and the restores run for every tried move, legal or not, so each
                        // candidate starts from the same state.
                        undoMove(src, target, undoInfo[0]);
                        board[144] = oldCastling;
                        score = oldScore;
                        if (value > limit || depthLeft == depth + 2)
                            return value;
                    }
                }
            }
        }

        // move from the hash table
        if (ply > 0 && ply < 3 && lastMove != 0) {
            // The hash reply is skipped when it equals bestMoves[ply] or lands on the enemy king's
            // square, which the king-capture test above covers.
            int hashMove = probeHash(ply - 1, lastMove, previousMove);
            target = hashMove & 255;
            if (hashMove >= 0 && target != 0 && hashMove != bestMoves[ply] && pieceSquares[enemyKingSlot] != target && target < 144 && (board[target] == 0 || (board[target] >> 7 & 1) == turn)) {
                front = target << 4;
                src = hashMove >> 8 & 255;
                if ((board[src] >> 7 & 1) == 1 - turn && (target != (bestMoves[ply] & 255) || src != (bestMoves[ply] >> 8 & 255))) {
                    for (dir = 0; dir < 16; dir++) {
                        if (attackers[front + dir] != 0 && attackers[front + dir] == src && isValidMove(turn, src, target, dir, board[src], lastMove)) {
                            playedMove[0] = target + (src << 8);
                            undoInfo[0] = board[target] + (board[src] << 8);
                            if (executeMove(turn, src, target, undoInfo, playedMove) > -32000) {
                                c = -alphaBeta(1 - turn, ply + 1, depthLeft - 1, playedMove[0], bound, cutoff, hashOffset + 4096, lastMove);
                                storeHash(ply, playedMove[0], lastMove, bestMoves[ply + 1], bound, cutoff, -c);
                                if (c > value) {
                                    bestMoves[ply] = playedMove[0];
                                    nextBest = bestMoves[ply + 1];
                                    value = c;
                                    bound = Math.min(-value - 1, bound);
                                }
                            }
                            undoMove(src, target, undoInfo[0]);
                            board[144] = oldCastling;
                            score = oldScore;
                            if (value > limit)
                                return value;
                        }
                    }
                }
            }
        }

        // The clock test compares startTime with deadline and applies only at nodes of the root's
        // color; with no move found the node returns -31000, which ends searchRoot's deepening
        // loop.
        if (turn == rootColor && startTime > deadline)
            if (value > -32000)
                return value;
            else
                return -31000;

        // recapture on the square of the last move
        target = lastMove & 255;
        // A recapture on the last move's target is tried when a mover's piece attacks it; a move
        // equal to bestMoves[ply] was already searched and is skipped.
        if (target != 0 && pieceSquares[enemyKingSlot] != target && target < 144) {
            front = target << 4;
            if (attackerCounts[1 - turn][board[target] >> 3] != 0) {
                for (dir = 0; dir < 16; dir++) {
                    if (attackers[front + dir] != 0 && board[attackers[front + dir]] >> 7 == 1 - turn) {
                        src = attackers[front + dir];
                        if (isValidMove(turn, src, target, dir, board[src], lastMove)) {
                            playedMove[0] = target + (src << 8);
                            undoInfo[0] = board[target] + (board[src] << 8);
                            if (playedMove[0] != bestMoves[ply]) {
                                if (executeMove(turn, src, target, undoInfo, playedMove) > -32000) {
                                    c = -alphaBeta(1 - turn, ply + 1, depthLeft - 1, playedMove[0], bound, cutoff, hashOffset + 4096, lastMove);
                                    storeHash(ply, playedMove[0], lastMove, bestMoves[ply + 1], bound, cutoff, -c);
                                    if (c > value) {
                                        bestMoves[ply] = playedMove[0];
                                        nextBest = bestMoves[ply + 1];
                                        value = c;
                                        bound = Math.min(-value - 1, bound);
                                    }
                                }
                                undoMove(src, target, undoInfo[0]);
                            }
                            board[144] = oldCastling;
                            score = oldScore;
                            if (value > limit)
                                return value;
                        }
                    }
                }
            }
        }

        // captures of attacked opponent pieces
        if (depthLeft >= -2 || inCheck) {
            // Goes through the other side's slots 1 to 15, its king excluded, skipping captured
            // pieces, the square tried as recapture and pieces no mover attacks.
            for (int i = 1; i < 16; i++) {
                target = pieceSquares[enemyKingSlot + i];
                if (target == 0 || target == (lastMove & 255))
                    continue;
                if (attackerCounts[1 - turn][enemyKingSlot + i] == 0)
                    continue;
                // In quiescence and out of check, only pieces flagged in threatened are captured.
                if (depthLeft < 0 && !inCheck && threatened[enemyKingSlot + i] == 0)
                    continue;
                front = target << 4;
                for (dir = 0; dir < 16; dir++) {
                    if (attackers[front + dir] != 0 && board[attackers[front + dir]] >> 7 == 1 - turn) {
                        src = attackers[front + dir];
                        if (isValidMove(turn, src, target, dir, board[src], lastMove)) {
                            playedMove[0] = target + (src << 8);
                            undoInfo[0] = board[target] + (board[src] << 8);
                            if (playedMove[0] != bestMoves[ply]) {
                                if (executeMove(turn, src, target, undoInfo, playedMove) > -32000) {
                                    c = -alphaBeta(1 - turn, ply + 1, depthLeft - 1, playedMove[0], bound, cutoff, hashOffset + 4096, lastMove);
                                    storeHash(ply, playedMove[0], lastMove, bestMoves[ply + 1], bound, cutoff, -c);
                                    if (c > value) {
                                        bestMoves[ply] = playedMove[0];
                                        nextBest = bestMoves[ply + 1];
                                        value = c;
                                        bound = Math.min(-value - 1, bound);
                                    }
                                }
                                undoMove(src, target, undoInfo[0]);
                            }
                            score = oldScore;
                            board[144] = oldCastling;
                            if (value > limit)
                                return value;
                        }
                    }
                }
            }
        }

        int standPat = sideScore(turn);
        if (depthLeft <= 0)
            limit = standPat < cutoff ? standPat : cutoff;
        if (value > limit)
            return value;
        // Below the horizon out of check, or at the horizon with threatCounts[turn] zero, quiet
        // moves are skipped. Standing still then counts as a move, recorded as bestMoves[ply] = 0.
        if (depthLeft < 0 && !inCheck || depthLeft <= 0 && threatCounts[turn] == 0) {
            if (standPat > value) {
                bestMoves[ply] = 0;
                value = standPat;
            }
            return value;
        }

        // quiet moves to empty squares, ordered by the history table
        for (int slot = 0; slot < 128; slot += 2) {
            // Captures were handled above; only empty targets remain, taken in history order.
            if (board[history[turn][slot]] != 0)
                continue;
            // The same clock test repeats for each target square.
            if (turn == rootColor && startTime > deadline) {
                if (value > -32000)
                    return value;
                else
                    return -31000;
            }
            target = history[turn][slot];
            front = target << 4;
            for (dir = 0; dir < 16; dir++) {
                src = attackers[front + dir];
                if (src != 0 && board[src] >> 7 == 1 - turn && isValidMove(turn, src, target, dir, board[src], lastMove)) {
                    playedMove[0] = target + (src << 8);
                    undoInfo[0] = board[target] + (board[src] << 8);
                    if (executeMove(turn, src, target, undoInfo, playedMove) > -32000) {
                        boolean search;
                        c = sideScore(turn);
                        // With no threat recorded for either side a quiet move is searched only
                        // above the horizon; otherwise c is the static score after the move.
                        if (threatCounts[0] == 0 && threatCounts[1] == 0)
                            search = depthLeft > 0;
                        else {
                            search = true;
                            // near the horizon skip quiet moves that fall short of the best score
                            if (threatCounts[1 - turn] == 0 && depthLeft <= 2) {
                                // Example: value 40 and a static 180 after the move give 30, below
                                // 40, so the move is not searched; a static 250 gives 100 and it
                                // is searched.
                                c -= 150;
                                if (c < value)
                                    search = false;
                            }
                        }
                        if (search) {
                            c = -alphaBeta(1 - turn, ply + 1, depthLeft - 1, playedMove[0], bound, cutoff, hashOffset + 4096, lastMove);
                            storeHash(ply, playedMove[0], lastMove, bestMoves[ply + 1], bound, cutoff, -c);
                        }
                        // An unsearched move still competes with its static c; if it wins,
                        // bestMoves[ply] takes it and nextBest keeps the earlier reply.
                        if (c > value) {
                            bestMoves[ply] = playedMove[0];
                            if (search)
                                nextBest = bestMoves[ply + 1];
                            value = c;
                            bound = Math.min(-value - 1, bound);
                            // Improvement adds 1 to the target's history score; a cutoff above the
                            // horizon adds 64 << depthLeft more, 512 at depthLeft 3.
                            history[turn][slot + 1] += 1;
                        }
                    }
                    undoMove(src, target, undoInfo[0]);
                    board[144] = oldCastling;
                    score = oldScore;
                    if (value > limit) {
                        if (depthLeft > 0)
                            history[turn][slot + 1] += 64 << depthLeft;
                        return value;
                    }
                }
            }
        }
        // no legal move: stalemate or mate
        if (value <= -32100) {
            // Out of check this is stalemate, recorded as value 0 with bestMoves[ply] = -1; in
            // check the value is -32000.
            if (!inCheck) {
                bestMoves[ply] = -1;
                value = 0;
            } else
                value = -32000;
        }
        // Later siblings overwrite bestMoves[ply + 1], so the reply found under the best move is
        // put back for the next iteration.
        if (nextBest > 0)
            bestMoves[ply + 1] = nextBest;
        return value;
    }

    /**
     * Fills positionBonus from the current pieces. Side 1 fills cells 0 to 7 of each square, read
     * for pieces without bit 128, with the bonus as is; side 0 fills cells 8 to 15, negated. For
     * side 1, enemyKing is slot 0, the king of the pieces those cells serve, and 16 - enemyKing is
     * slot 16, while queenSquare and heavyCount scan slots 17 onward; side 0 mirrors this.
     */
    void initPositionBonus(int turn) {
        for (int i = 0; i < 144 * 16; i++) //2304
            positionBonus[i] = 0;
        // Squares 26 to 117 include border cells of the playable rows; their bonuses are computed
        // but no piece stands there.
        for (int square = 26; square < 118; square++) {
            int slot = square << 4;
            for (int side = 1; side >= 0; side--) {
                int enemyKing = 16 * (1 - side);
                // queenSquare is kept only while that slot holds a type-5 piece.
                int queenSquare = pieceSquares[16 * side + 1];
                if ((board[queenSquare] & 7) != 5)
                    queenSquare = 0;
                int col = square % 12;
                int row = square / 12;
                // development turns false once the scanned slots, which skip the king slot, hold
                // more than one piece of type 4 to 6.
                boolean development = true;
                int heavyCount = 0;
                for (int index = 16 * side + 1; index < 16 * (side + 1); index++)
                    if (pieceSquares[index] != 0 && (board[pieceSquares[index]] & 7) > 3)
                        heavyCount++;
                if (heavyCount > 1)
                    development = false;
                for (int type = 1; type <= 6; type++) {
                    int bonus = 0;
                    switch (type) {
                        // Pawn: 10 on columns 4 to 6 in its forward half, plus a term growing with
                        // advance while development holds; when the other color has a single
                        // piece, another advance term is added and the two king-distance terms
                        // below are skipped.
                        case 1:
                            if (col >= 4 && col <= 6 && (side != 0 && row >= 5 || side == 0 && row <= 6))
                                bonus = 10;
                            if (development)
                                bonus += side != 0 ? row : 12 - row;
                            if (side != 0 && upperPieceCount == 17 || side == 0 && lowerPieceCount == 1) {
                                bonus += side != 0 ? row - 2 : 8 - row;
                                break;
                            }
                            if ((board[144] & (side != 0 ? 1 : 16)) == 0 && !development && Math.abs(col - pieceSquares[enemyKing] % 12) < 3 && Math.abs(row - pieceSquares[enemyKing] / 12) < 3)
                                bonus += 20;
                            if ((board[144] & 17) != 0 && !development && Math.abs(col - pieceSquares[16 - enemyKing] % 12) < 2 && Math.abs(col - pieceSquares[enemyKing] % 12) > 1)
                                bonus += 16 - Math.abs(row - pieceSquares[16 - enemyKing] / 12);
                            break;
                        // Knight: 3 on columns 4 to 7 of rows 5 and 6, 3 more within four squares
                        // of slot 16 - enemyKing's king, minus 2 on its back row.
                        case 2:
                            if (col >= 4 && col <= 7 && row > 4 && row < 7)
                                bonus = 3;
                            if (Math.abs(col - pieceSquares[16 - enemyKing] % 12) < 5 && Math.abs(row - pieceSquares[16 - enemyKing] / 12) < 5)
                                bonus += 3;
                            if (side != 0 && row == 2 || side == 0 && row == 9)
                                bonus -= 2;
                            break;
                        case 3:
                            if (col == row || col + row == 11)
                                bonus += 4;
                            if (side != 0 && row == 2 || side == 0 && row == 9)
                                bonus -= 4;
                            break;
                        // Rook: -8 on rows 4 to 7, +8 on the far rows, +12 near the king in slot
                        // 16 - enemyKing, and +3 on a nearby file once no king right is left.
                        case 4:
                            if (row > 3 && row < 8)
                                bonus = -8;
                            if (side != 0) {
                                if (row > 7)
                                    bonus += 8;
                            } else if (row < 4)
                                bonus += 8;
                            if (Math.abs(col - pieceSquares[16 - enemyKing] % 12) < 4 && Math.abs(row - pieceSquares[16 - enemyKing] / 12) < 3)
                                bonus += 12;
                            if ((board[144] & 17) == 0 && Math.abs(col - pieceSquares[16 - enemyKing] % 12) < 2)
                                bonus += 3;
                            break;
                        // Queen: -8 on rows 4 to 7 while the checked king bit remains, +30 within
                        // two squares of the king in slot 16 - enemyKing.
                        case 5:
                            if ((board[144] & (side != 0 ? 1 : 16)) != 0 && row > 3 && row < 8)
                                bonus = -8;
                            if (Math.abs(col - pieceSquares[16 - enemyKing] % 12) < 3 && Math.abs(row - pieceSquares[16 - enemyKing] / 12) < 3)
                                bonus += 30;
                            break;
                        // King: against a lone other piece it closes in at -20 per square of
                        // distance; alone, or while development holds, it gets 20 or 12 times 6 -
                        // max(|col - 6|, |row - 6|), so square 66 (row 5, column 6) gives 5 * 20 =
                        // 100 when alone. With queenSquare set it loses 5 off its home row and 15
                        // more beyond the next row.
                        case 6:
                            if (side != 0 && upperPieceCount == 17 || side == 0 && lowerPieceCount == 1)
                                bonus = (-Math.abs(col - pieceSquares[16 - enemyKing] % 12) - Math.abs(row - pieceSquares[16 - enemyKing] / 12)) * 20;
                            else if (side != 0 && lowerPieceCount == 1 || side == 0 && upperPieceCount == 17)
                                bonus = (Math.abs(col - 6) > Math.abs(row - 6) ? 6 - Math.abs(col - 6) : 6 - Math.abs(row - 6)) * 20;
                            else if (development)
                                bonus = (Math.abs(col - 6) > Math.abs(row - 6) ? 6 - Math.abs(col - 6) : 6 - Math.abs(row - 6)) * 12;
                            if (queenSquare != 0 && (side != 0 && row != 2 || side == 0 && row != 9)) {
                                bonus -= 5;
                                if (side != 0 && row > 3 || side == 0 && row < 8)
                                    bonus -= 15;
                            }
                            break;
                    }
                    // The same bonus is stored positive for side 1 and negated for side 0,
                    // matching score's sign convention.
                    positionBonus[slot + type] = side != 0 ? bonus : -bonus;
                }
                // Moves from side 1's cells 0 to 7 to side 0's cells 8 to 15 of the same square.
                slot += 8;
            }
        }
    }

    /**
     * Asks PatternTable, built over tableData, for a move given the last played move and
     * boardTemp, and returns true with best[0] set when the answer is nonzero. Without history the
     * key is 0xffff; otherwise it is the last move's target index, plus its source index times 64,
     * plus the moved piece's boardTemp code shifted left 12.
     */
    boolean lookupBook(int[] best, int[] boardTemp, Vector moveHistory) {
        long index, key;
        best[0] = 0;
        PatternTable pattern = new PatternTable(tableData.length, tableData);
        key = 0xffff;
        if (!moveHistory.isEmpty()) {
            int i = ((Integer) moveHistory.lastElement()).intValue();
            index = toIndex((i >> 24) & 0x3f);
            key = index + toIndex((i >> 16) & 0x3f) * 64 + ((boardTemp[(int) index] & 15) << 12);
        }
        key = pattern.lookup(key, boardTemp);
        // The answer packs two squares as 3-bit file and rank pairs; each becomes an external
        // index with the rank flipped, the first in the low byte and the second shifted left 8.
        if (key != 0)
            best[0] = (int) (key & 7) + (7 - (int) ((key >> 3) & 7)) * 8 + ((int) ((key >> 6) & 7) + (7 - (int) ((key >> 9) & 7)) * 8 << 8);
        else
            best[0] = 0;
        return best[0] != 0;
    }

    /**
     * Rebuilds every engine structure from an 8x8 board. castleFlags bits 256, 512, 1024, 2048,
     * 4096 and 8192 suppress the rights of the pieces at boardTemp 0, 4, 7, 56, 60 and 63.
     * options[0] receives 1 when white is to move and is used as turn.
     */
    void setupPosition(int[] boardTemp, Vector moveHistory, int castleFlags, int[] options, final boolean whiteToMove) {
        int i, j;
        int[] position = new int[32];
        int pieceValue;
        int lastIndex = 0;
        // The loop body runs at most once and acts as an if: with history it stores the last
        // move's target and source in boardTemp order as lastIndex = target + (source << 8). The
        // header also resets piece counters, score and threat counts and records moveHistory and
        // its size.
        for (lowerPieceCount = 0, upperPieceCount = 16, score = 0, this.moveHistory = moveHistory, moveCount = moveHistory.size(), threatCounts[0] = 0, threatCounts[1] = 0; !moveHistory.isEmpty(); ) {
            int i1 = ((Integer) moveHistory.lastElement()).intValue();
            int j1 = toIndex((i1 >> 24) & 0x3f);
            int k1 = toIndex((i1 >> 16) & 0x3f);
            lastIndex = j1 + (k1 << 8);
            break;
        }
        // options[0] becomes the turn; 1 moves pieces without bit 128.
        options[0] = whiteToMove ? 1 : 0;
        for (board[144] = 0, i = 0; i < 32; i++) {
            pieceSquares[i] = 0;
            attackerCounts[0][i] = 0;
            attackerCounts[1][i] = 0;
        }
        for (i = 0; i < 12; i++)
            for (j = 0; j < 12; j++) {
                if (j > 1 && j < 10 && i > 1 && i < 10) {
                    // boardTemp codes without 8 become type | 128, codes with 8 lose it, empty
                    // stays 0, and each piece takes the next slot of its color, so a color may
                    // have at most 16 pieces.
                    board[i * 12 + j] = boardTemp[j - 2 + (i - 2) * 8] == 0 ? 0 : (boardTemp[j - 2 + (i - 2) * 8] & 8) == 0 ? boardTemp[j - 2 + (i - 2) * 8] & 7 | 128 : boardTemp[j - 2 + (i - 2) * 8] & 7;
                    if (board[i * 12 + j] != 0)
                        if ((board[i * 12 + j] & 128) != 0)
                            pieceSquares[upperPieceCount++] = i * 12 + j;
                        else
                            pieceSquares[lowerPieceCount++] = i * 12 + j;
                } else
                    board[i * 12 + j] = 255;
            }
        // A right is set only if the flags allow it and that cell still holds the same code as
        // initialBoard.
        if ((castleFlags & 256) == 0 && boardTemp[0] == 12)
            board[144] |= 4;
        if ((castleFlags & 512) == 0 && boardTemp[4] == 14)
            board[144] |= 1;
        if ((castleFlags & 1024) == 0 && boardTemp[7] == 12)
            board[144] |= 2;
        if ((castleFlags & 2048) == 0 && boardTemp[56] == 4)
            board[144] |= 64;
        if ((castleFlags & 4096) == 0 && boardTemp[60] == 6)
            board[144] |= 16;
        if ((castleFlags & 8192) == 0 && boardTemp[63] == 4)
            board[144] |= 32;
        // Bubble sort of each half by code, highest first, so a type-6 king takes slot 0 or 16 and
        // a type-5 piece, if any, slot 1 or 17. Comparisons stay inside the filled part of each
        // half.
        for (i = 0; i < 16; i++)
            for (j = 0; j < 15 - i; j++) {
                if (board[pieceSquares[j]] < board[pieceSquares[j + 1]] && j + 1 < lowerPieceCount) {
                    pieceValue = pieceSquares[j];
                    pieceSquares[j] = pieceSquares[j + 1];
                    pieceSquares[j + 1] = pieceValue;
                }
                if (board[pieceSquares[16 + j]] < board[pieceSquares[16 + j + 1]] && 16 + j + 1 < upperPieceCount) {
                    pieceValue = pieceSquares[16 + j];
                    pieceSquares[16 + j] = pieceSquares[16 + j + 1];
                    pieceSquares[16 + j + 1] = pieceValue;
                }
            }
        // Slot numbers enter bits 3 to 6 only after sorting, so code >> 3 names the final slot.
        for (i = 0; i < 16; i++) {
            if (pieceSquares[i] != 0)
                board[pieceSquares[i]] |= i << 3;
            if (pieceSquares[16 + i] != 0)
                board[pieceSquares[16 + i]] |= i << 3;
        }
        for (i = 0; i < 144 * 16; i++) { //2304
            attackers[i] = 0;
            positionBonus[i] = 0;
        }
        // Bonuses must exist before addAttacks adds them to score.
        initPositionBonus(options[0]);
        // All pieces are lifted and then replaced one at a time, so each addAttacks sees only
        // pieces already placed and the attack table, counts and score build up as if the position
        // were set up piece by piece.
        for (i = 0; i < 32; i++)
            if (pieceSquares[i] != 0) {
                threatened[i] = 0;
                position[i] = board[pieceSquares[i]];
                board[pieceSquares[i]] = 0;
            } else
                position[i] = 0;
        for (i = 0; i < 32; i++)
            if (pieceSquares[i] != 0) {
                board[pieceSquares[i]] = position[i];
                addAttacks(pieceSquares[i], position[i]);
            }
        // Converts both boardTemp indexes in lastIndex to mailbox squares, (x + 2) + (y + 2) * 12,
        // keeping target + (source << 8); index 12 (x 4, y 1) becomes 6 + 36 = 42.
        rootKey = lastIndex == 0 ? 0 : (lastIndex & 7) + 2 + ((((lastIndex & 56) >> 3) + 2) * 12) + (lastIndex & 1792) + 512 + ((((lastIndex & 14336) >> 3) + 512) * 12);
        for (i = 0; i < 20; i++)
            bestMoves[i] = 0;
        clearHash();
    }

    /**
     * Zeroes each entry's value word and sets both bounds to -32768, which lookupHash never
     * accepts; replies and keys stay, so probeHash may still offer an old reply for alphaBeta to
     * check.
     */
    void clearHash() {
        int j = 3;
        for (int i = 0; i < 2048; i++) {
            hashTable[j - 2] = 0;
            // both stored bounds become -32768
            hashTable[j] = 0x80008000;
            j += 4;
        }
    }

    /**
     * Returns 1 with best[0] set when the book answers; otherwise it rebuilds the position,
     * searches, and converts bestMoves[0] to external indexes. Levels 0 to 6 start with a depth-1
     * search and then, for each iteration up to level, run a shallow search and one a ply deeper
     * whose cutoff is the shallow result minus a margin; level 7 runs one depth-3 search.
     */
    int searchRoot(int[] best, int[] boardTemp, Vector moveHistory, int castleFlags, boolean bookAllowed, final boolean whiteToMove) {
        int[] moves = new int[1];
        int k;
        int value;
        if (bookAllowed)
            if (lookupBook(best, boardTemp, moveHistory))
                return 1;
        setupPosition(boardTemp, moveHistory, castleFlags, moves, whiteToMove);
        resetHistory();
        depth = 0;
        // searchLimit follows the level as it stands before timeBudget may change it.
        searchLimit = depthTable[(level << 1) + 1];
        // choose the level whose time limit fits the time budget
        if (timeBudget > 0) {
            for (k = 0; k < 6 && timeLimits[k] < timeBudget; k++) {
            }
            level = k;
        }
        startTime = System.currentTimeMillis();
        // deadline uses the level as possibly changed above.
        deadline = startTime + (timeBudget > 0 ? timeBudget : timeLimits[level]);
        rootColor = moves[0];
        clearHash();
        if (level < 7) {
            value = alphaBeta(moves[0], 0, 1, rootKey, 32000, 32000, 0, 0);
            if (level > 0) {
                int b = -30000;
                clearHash();
                // Deepening stops after level iterations, when a value reaches -31000 or 32000 or
                // beyond, as a clock abort or a king capture gives, or once startTime is not at
                // least 2000 ms before deadline.
                for (int ply = 1; ply <= level && value > -31000 && value < 32000 && startTime < deadline - 2000; value = b, ply++) {
                    sortHistory(history[0]);
                    sortHistory(history[1]);
                    // depth is kept one below the depthLeft passed, the root relation alphaBeta
                    // relies on.
                    depth = depthTable[ply << 1] - 1;
                    int shallow = alphaBeta(moves[0], 0, depthTable[ply << 1], rootKey, 30000, -b - 1, 0, 0);
                    sortHistory(history[0]);
                    sortHistory(history[1]);
                    clearHash();
                    if (shallow > -31000 && shallow < 32000 && startTime < deadline - 2000) {
                        depth = depthTable[ply << 1];
                        // Margin: odd depths lose 10, or 40 on the last iteration, even depths 3.
                        // At level 3, iteration 2 searches depth 3 and lowers the cutoff by 10;
                        // iteration 3 searches depth 4 and lowers it by 3.
                        if ((depthTable[ply << 1] & 1) == 1)
                            shallow -= ply == level ? 40 : 10;
                        else
                            shallow -= 3;
                        // The deeper search returns as soon as a root move beats the lowered
                        // shallow score; b then feeds the loop test as value.
                        b = alphaBeta(moves[0], 0, depthTable[ply << 1] + 1, rootKey, shallow, 30000, 0, 0);
                    } else
                        b = shallow;
                }
            }
        } else
            value = alphaBeta(moves[0], 0, 3, rootKey, -30000, 30000, 0, 0);
        clearHash();
        // Mailbox target and source become external indexes, column - 2 plus the flipped row times
        // 8: square 42 (row 3, column 6) gives 4 + 6 * 8 = 52. Target goes in the low byte, source
        // in the next.
        best[0] = (bestMoves[0] & 255) % 12 - 2 + (7 - ((bestMoves[0] & 255) / 12 % 12 - 2)) * 8 + ((bestMoves[0] >> 8 & 255) % 12 - 2 + (7 - ((bestMoves[0] >> 8 & 255) / 12 % 12 - 2)) * 8 << 8);
        return value;
    }

    /**
     * Converts the external board through toIndex, low 3 bits as type and bit 32 becoming
     * boardTemp's 8, and returns the move searchRoot packs into best[0].
     */
    int findBestMove(Vector moveHistory, byte[] boardBytes, int castleFlags, boolean bookAllowed, final boolean whiteToMove) {
        int[] boardTemp = new int[64];
        for (int i = 0; i < 64; i++)
            boardTemp[i] = (boardBytes[toIndex(i)] & 7) + ((boardBytes[toIndex(i)] & 32) != 0 ? 8 : 0);
        int[] best = new int[1];
        searchRoot(best, boardTemp, moveHistory, castleFlags, bookAllowed, whiteToMove);
        return best[0];
    }

    /**
     * Only rebuilds engine state from the external board, so tryAddMove, tryAddMoveNoSearch and
     * the mark methods can work on it afterward.
     */
    void prepareSearch(Vector moveHistory, byte[] boardBytes, int castleFlags, final boolean whiteToMove) {
        int[] boardTemp = new int[64];
        int[] moves = new int[1];
        for (int i = 0; i < 64; i++)
            boardTemp[i] = (boardBytes[toIndex(i)] & 7) + ((boardBytes[toIndex(i)] & 32) != 0 ? 8 : 0);
        setupPosition(boardTemp, moveHistory, castleFlags, moves, whiteToMove);
    }

    /**
     * Checks and plays an external move on the state already held; nothing is rebuilt. A legal
     * move updates castleFlags and boardBytes, gains result flags and is appended to moveHistory;
     * with checkOnly it is undone and true returned. Returns false when no attacker entry gives a
     * valid move that keeps the mover's king unattacked.
     */
    boolean tryAddMove(Vector moveHistory, byte[] boardBytes, int[] castleFlags, int move, int[] ignored, boolean checkOnly, final boolean whiteToMove) {
        int[] color = new int[1];
        color[0] = whiteToMove ? 1 : 0;
        startTime = System.currentTimeMillis();
        deadline = startTime + 30000;
        // rootColor is the replying side, whose nodes in the one-ply search below run the clock
        // test.
        rootColor = 1 - color[0];

        int lastIndex = 0;
        if (!moveHistory.isEmpty()) {
            int last = ((Integer) moveHistory.lastElement()).intValue();
            lastIndex = toIndex((last >> 24) & 0x3f) + 256 * toIndex((last >> 16) & 0x3f);
        }
        // Same boardTemp-to-mailbox conversion as setupPosition, here from external indexes
        // flipped by toIndex.
        rootKey = lastIndex != 0 ? (lastIndex & 0x07) + 2 +
                (((lastIndex & 0x38) >> 3) + 2) * 12 +
                (lastIndex & 0x700) + 512 +
                (((lastIndex & 0x3800) >> 3) + 512) * 12 : 0;
        int[] undo = new int[1];
        int[] moveInfo = new int[1];
        int squares = toIndex(move >> 24 & 0x3f) + (toIndex(move >> 16 & 0x3f) << 8);
        // encoded is mailbox target + (source << 8), with the promotion type from bits 8 to 10
        // placed at bit 16 where executeMove reads it.
        int encoded = (squares & 0x07) + 2 +
                (((squares & 0x38) >> 3) + 2) * 12 +
                (squares & 0x700) + 512 +
                (((squares & 0x3800) >> 3) + 512) * 12 +
                ((move >> 8 & 7) << 16);

        int savedCastlingRights = board[144];
        // Flag 16 marks a move onto an occupied square; en passant captures do not set it.
        if (board[encoded & 255] != 0)
            move |= 16;
        // The target must be a playable square that is empty or holds an opposing piece.
        if ((encoded & 255) != 0 && (encoded & 255) < 144 && (board[encoded & 255] == 0 || board[encoded & 255] >> 7 == color[0])) {
            int target = encoded & 255;
            int front = (encoded & 255) << 4;
            undo[0] = board[target];
            // Only attacker entries naming the requested source can produce the move, and only
            // when that source holds a mover's piece.
            for (int m = 0; m < 16; m++)
                if (attackers[front + m] != 0 && attackers[front + m] == (encoded >> 8 & 255) && board[attackers[front + m]] >> 7 == 1 - color[0]) {
                    int src = attackers[front + m];
                    if (isValidMove(color[0], src, target, m, board[src], rootKey)) {
                        int oldScore = score;
                        moveInfo[0] = encoded;
                        undo[0] = board[src];
                        undo[0] <<= 8;
                        undo[0] |= board[target];
                        // A move leaving the mover's king attacked is undone below and reported as
                        // false.
                        if (executeMove(color[0], src, target, undo, moveInfo) > -32000) {
                            if (checkOnly) {
                                undoMove(src, target, undo[0]);
                                board[144] = savedCastlingRights;
                                score = oldScore;
                                return true;
                            }
                            // Each right missing from board[144] sets its suppressing bit, in the
                            // bit order setupPosition reads.
                            if ((board[144] & 4) == 0)
                                castleFlags[0] |= 256;
                            if ((board[144] & 1) == 0)
                                castleFlags[0] |= 512;
                            if ((board[144] & 2) == 0)
                                castleFlags[0] |= 1024;
                            if ((board[144] & 64) == 0)
                                castleFlags[0] |= 2048;
                            if ((board[144] & 16) == 0)
                                castleFlags[0] |= 4096;
                            if ((board[144] & 32) == 0)
                                castleFlags[0] |= 8192;
                            // Writes the position back in external order: type plus 16 for 128-bit
                            // pieces or 32 for the others.
                            int squareIndex = 0;
                            for (int rank = 2; rank < 10; rank++)
                                for (int file = 2; file < 10; file++) {
                                    boardBytes[toIndex(squareIndex++)] = (byte) (board[file + rank * 12] == 0 ? 0 :
                                            (board[file + rank * 12] & 7) +
                                                    ((board[file + rank * 12] & 128) != 0 ? 16 : 32));
                                }
                            // Flag 32: the mover now attacks the other king, slot 16 * turn.
                            if (attackerCounts[1 - color[0]][16 * color[0]] != 0)
                                move |= 32;
                            depth = 0;
                            searchLimit = 0;

                            // With depth and searchLimit 0 this one-ply search asks whether the
                            // other side has a legal reply; a result of -32000 or below sets flag
                            // 64.
                            rootScore = alphaBeta(1 - color[0], 0, 1, moveInfo[0], 32000, 32000, 0, 0);
                            if (rootScore <= -32000)
                                move |= 64;
                            moveCount = moveHistory.size();
                            // moveCount excludes this move, so the replay compares the new
                            // position with earlier ones for the side now to move; flag 128 also
                            // covers stalemate, value 0 with bestMoves[0] = -1.
                            drawDetected = isRepeatedTwice(1 - color[0], moveCount, board);
                            if (drawDetected || (rootScore == 0 && bestMoves[0] == -1))
                                move |= 128;
                            moveHistory.addElement(new Integer(move));
                            return true;
                        }
                        // Only the first matching entry that passes isValidMove is tried; both
                        // outcomes return.
                        undoMove(src, target, undo[0]);
                        board[144] = savedCastlingRights;
                        score = oldScore;
                        return false;
                    }
                }
        }
        return false;
    }

    /**
     * Same as tryAddMove, but it first rebuilds everything from boardBytes and castleFlags[0] with
     * setupPosition, which also supplies the turn.
     */
    boolean tryAddMoveFromBoard(Vector moveHistory, byte[] boardBytes, int[] castleFlags, int move, int[] ignored, boolean checkOnly, boolean whiteToMove) {
        int i;
        int[] boardTemp = new int[64];
        int[] moves = new int[1];
        startTime = System.currentTimeMillis();
        deadline = startTime + 30000;
        for (i = 0; i < 64; i++)
            boardTemp[i] = (boardBytes[toIndex(i)] & 7) + ((boardBytes[toIndex(i)] & 32) != 0 ? 8 : 0);
        setupPosition(boardTemp, moveHistory, castleFlags[0], moves, whiteToMove);
        // rootColor is the replying side, as in tryAddMove.
        rootColor = 1 - moves[0];
        int[] undo = new int[1];
        int[] moveInfo = new int[1];
        int squares = toIndex(move >> 24 & 0x3f) + (toIndex(move >> 16 & 0x3f) << 8);
        int encoded = (squares & 0x07) + 2 +
                (((squares & 0x38) >> 3) + 2) * 12 +
                (squares & 0x700) + 512 +
                (((squares & 0x3800) >> 3) + 512) * 12 +
                ((move >> 8 & 7) << 16);

        int savedCastlingRights = board[144];
        if (board[encoded & 255] != 0)
            move |= 16;
        if ((encoded & 255) != 0 && (encoded & 255) < 144 && (board[encoded & 255] == 0 || board[encoded & 255] >> 7 == moves[0])) {
            int target = encoded & 255;
            int front = (encoded & 255) << 4;
            undo[0] = board[target];
            for (int m = 0; m < 16; m++)
                if (attackers[front + m] != 0 && attackers[front + m] == (encoded >> 8 & 255) && board[attackers[front + m]] >> 7 == 1 - moves[0]) {
                    int src = attackers[front + m];
                    if (isValidMove(moves[0], src, target, m, board[src], rootKey)) {
                        int oldScore = score;
                        moveInfo[0] = encoded;
                        undo[0] = board[src];
                        undo[0] <<= 8;
                        undo[0] |= board[target];
                        if (executeMove(moves[0], src, target, undo, moveInfo) > -32000) {
                            if (checkOnly) {
                                undoMove(src, target, undo[0]);
                                board[144] = savedCastlingRights;
                                score = oldScore;
                                return true;
                            }
                            if ((board[144] & 4) == 0)
                                castleFlags[0] |= 256;
                            if ((board[144] & 1) == 0)
                                castleFlags[0] |= 512;
                            if ((board[144] & 2) == 0)
                                castleFlags[0] |= 1024;
                            if ((board[144] & 64) == 0)
                                castleFlags[0] |= 2048;
                            if ((board[144] & 16) == 0)
                                castleFlags[0] |= 4096;
                            if ((board[144] & 32) == 0)
                                castleFlags[0] |= 8192;
                            int squareIndex = 0;
                            for (int rank = 2; rank < 10; rank++)
                                for (int file = 2; file < 10; file++) {
                                    boardBytes[toIndex(squareIndex++)] = (byte) (board[file + rank * 12] == 0 ? 0 :
                                            (board[file + rank * 12] & 7) +
                                                    ((board[file + rank * 12] & 128) != 0 ? 16 : 32));
                                }
                            if (attackerCounts[1 - moves[0]][16 * moves[0]] != 0)
                                move |= 32;
                            depth = 0;
                            searchLimit = 0;
                            rootScore = alphaBeta(1 - moves[0], 0, 1, moveInfo[0], 32000, 32000, 0, 0);
                            if (rootScore <= -32000)
                                move |= 64;
                            moveCount = moveHistory.size();
                            drawDetected = isRepeatedTwice(1 - moves[0], moveCount, board);
                            if (drawDetected || (rootScore == 0 && bestMoves[0] == -1))
                                move |= 128;
                            moveHistory.addElement(new Integer(move));
                            return true;
                        }
                        undoMove(src, target, undo[0]);
                        board[144] = savedCastlingRights;
                        score = oldScore;
                        return false;
                    }
                }
        }
        return false;
    }

    /**
     * For the piece on external square piece, sets moves[t] true for each external square it can
     * legally reach for the side named by turn (true moves pieces without bit 128), false
     * elsewhere. Each candidate is played and undone, with board[144] and score restored
     * afterward.
     */
    void markMoveTargets(int piece, boolean turn, Vector moveHistory, boolean[] moves) {
        // toIndex flips to boardTemp order, then column + 2 and row + 2 give the mailbox source.
        int source = 2 + (toIndex(piece) & 7) + (2 + (toIndex(piece) >> 3)) * 12;
        int[] undo = new int[1];
        int[] color = new int[1];
        int[] move = new int[1];
        int canMove;
        boolean test;
        int lastKey;
        int neighbor, front;
        int oldCastling = board[144];

        color[0] = turn ? 1 : 0;
        // A missing piece or one of the wrong color leaves every square false.
        if (board[source] == 0 || ((board[source] & 128) == 0) != turn)
            test = false;
        else
            test = true;
        if (test && !moveHistory.isEmpty()) {
            int i = ((Integer) moveHistory.lastElement()).intValue();
            int j = toIndex((i >> 24) & 0x3f);
            int k = toIndex((i >> 16) & 0x3f);
            i = j;
            i += k << 8;
            if (i != 0)
                i = (i & 0x07) + 2 +
                        (((i & 0x38) >> 3) + 2) * 12 +
                        (i & 0x700) + 512 +
                        (((i & 0x3800) >> 3) + 512) * 12;
            lastKey = i;
        } else
            lastKey = 0;
        for (int i = 0; i < 64; i++) {
            // Candidates are empty squares or squares holding the other color; own pieces stay
            // false.
            if (test && (board[2 + (i & 7) + (2 + (i >> 3)) * 12] == 0 || (board[2 + (i & 7) + (2 + (i >> 3)) * 12] & 128) == 0 != turn)) {
                boolean allIllegal = true;
                front = 2 + (i & 7) + (2 + (i >> 3)) * 12;
                neighbor = front << 4;
                move[0] = front + (source << 8);
                // Stops at the first direction whose move executeMove accepts; lastKey lets an en
                // passant reply to the last move count.
                for (int m = 0; m < 16 && allIllegal; m++) {
                    if (attackers[neighbor + m] != 0 && attackers[neighbor + m] == source && board[attackers[neighbor + m]] >> 7 == 1 - color[0] && isValidMove(color[0], source, front, m, board[source], lastKey)) {
                        int oldScore = score;
                        undo[0] = board[source];
                        undo[0] <<= 8;
                        undo[0] |= board[front];
                        canMove = executeMove(color[0], source, front, undo, move);
                        allIllegal = canMove <= -32000;
                        undoMove(source, front, undo[0]);
                        board[144] = oldCastling;
                        score = oldScore;
                    }
                }
                moves[toIndex(i)] = !allIllegal;
            } else {
                moves[toIndex(i)] = false;
            }
        }
    }

    /**
     * Marks each piece of the side named by turn (slots 0 to 15 when true) that attackerCounts
     * shows the other side attacking, on an external 64-entry array cleared first.
     */
    void markPieces(boolean turn, boolean[] moves) {
        int color = turn ? 1 : 0;
        int start = turn ? 0 : 16;
        for (int i = 0; i < 64; i++)
            moves[i] = false;
        for (int i = 0; i < 16; i++)
            if (pieceSquares[start + i] != 0 && attackerCounts[color][start + i] != 0) {
                int p = pieceSquares[start + i] & 255;
                // Column - 2 and the flipped row - 2 give the external index, as in searchRoot.
                int d1 = p % 12 - 2;
                int d2 = 7 - (p / 12 - 2);

                moves[d1 + d2 * 8] = true;
            }
    }

    /**
     * For the piece on external square piece, marks squares it reaches under isValidMove's
     * geometry, with no king-safety test and lastMove 0, which rules out en passant. With turn
     * true only squares holding 128-bit pieces are examined; with turn false empty squares and
     * pieces without bit 128.
     */
    void markAttackedBy(boolean turn, int piece, boolean[] moves) {
        int color = turn ? 1 : 0;
        int source = toIndex(piece);
        source = 2 + (source & 7) + (2 + (source >> 3)) * 12;
        int m = 0;
        for (int i = 0; i < 64; i++) {
            moves[toIndex(i)] = false;
            if ((board[2 + (i & 7) + (2 + (i >> 3)) * 12] & 128) == 0 != turn) {
                int front = 2 + (i & 7) + (2 + (i >> 3)) * 12;
                front <<= 4;
                for (int dir = 0; dir < 16; dir++)
                    if (attackers[front + dir] == source)
                        if (isValidMove(color, source, front >> 4, dir, board[source], m))
                            moves[toIndex(i)] = true;
            }
        }
    }

    /**
     * Rebuilds the position and runs a one-ply search with searchLimit -1, so replies get one
     * shallow reply search of their own. Returns 0 for stalemate, -1 when the value is -32000 or
     * lower, else 1; rootScore keeps the value.
     */
    int checkGameResult(Vector vector, byte[] boardBytes, int castleFlags, final boolean whiteToMove) {
        int i;
        int value;
        int[] castle = new int[1];
        int[] boardTemp = new int[64];
        for (i = 0; i < 64; i++)
            boardTemp[i] = (boardBytes[toIndex(i)] & 7) + ((boardBytes[toIndex(i)] & 32) != 0 ? 8 : 0);
        setupPosition(boardTemp, vector, castleFlags, castle, whiteToMove);
        resetHistory();
        depth = 0;
        searchLimit = -1;
        startTime = System.currentTimeMillis();
        deadline = startTime + 10000;
        rootColor = castle[0];
        clearHash();
        value = alphaBeta(castle[0], 0, 1, rootKey, 32000, 32000, 0, 0);
        rootScore = value;
        if (value == 0 && bestMoves[0] == -1)
            return 0;
        if (value <= -32000)
            return -1;
        return 1;
    }

    /**
     * Like tryAddMove without the search: it checks, plays and records a legal move, setting only
     * flags 16 and 32.
     */
    boolean tryAddMoveNoSearch(Vector moveHistory, byte[] boardBytes, int[] castleFlags, int move, int[] ignored, boolean checkOnly, final boolean whiteToMove) {
        int[] color = new int[1];
        color[0] = whiteToMove ? 1 : 0;
        startTime = System.currentTimeMillis();
        deadline = startTime + 30000;
        rootColor = 1 - color[0];

        int lastIndex = 0;
        if (!moveHistory.isEmpty()) {
            int last = ((Integer) moveHistory.lastElement()).intValue();
            lastIndex = toIndex((last >> 24) & 0x3f) + 256 * toIndex((last >> 16) & 0x3f);
        }
        rootKey = lastIndex != 0 ? (lastIndex & 0x07) + 2 +
                (((lastIndex & 0x38) >> 3) + 2) * 12 +
                (lastIndex & 0x700) + 512 +
                (((lastIndex & 0x3800) >> 3) + 512) * 12 : 0;
        int[] undo = new int[1];
        int[] moveInfo = new int[1];
        int squares = toIndex(move >> 24 & 0x3f) + (toIndex(move >> 16 & 0x3f) << 8);
        int encoded = (squares & 0x07) + 2 +
                (((squares & 0x38) >> 3) + 2) * 12 +
                (squares & 0x700) + 512 +
                (((squares & 0x3800) >> 3) + 512) * 12 +
                ((move >> 8 & 7) << 16);

        int savedCastlingRights = board[144];
        if (board[encoded & 255] != 0)
            move |= 16;
        if ((encoded & 255) != 0 && (encoded & 255) < 144 && (board[encoded & 255] == 0 || board[encoded & 255] >> 7 == color[0])) {
            int target = encoded & 255;
            int front = (encoded & 255) << 4;
            undo[0] = board[target];
            for (int m = 0; m < 16; m++)
                if (attackers[front + m] != 0 && attackers[front + m] == (encoded >> 8 & 255) && board[attackers[front + m]] >> 7 == 1 - color[0]) {
                    int src = attackers[front + m];
                    if (isValidMove(color[0], src, target, m, board[src], rootKey)) {
                        int oldScore = score;
                        moveInfo[0] = encoded;
                        undo[0] = board[src];
                        undo[0] <<= 8;
                        undo[0] |= board[target];
                        if (executeMove(color[0], src, target, undo, moveInfo) > -32000) {
                            if ((board[144] & 4) == 0)
                                castleFlags[0] |= 256;
                            if ((board[144] & 1) == 0)
                                castleFlags[0] |= 512;
                            if ((board[144] & 2) == 0)
                                castleFlags[0] |= 1024;
                            if ((board[144] & 64) == 0)
                                castleFlags[0] |= 2048;
                            if ((board[144] & 16) == 0)
                                castleFlags[0] |= 4096;
                            if ((board[144] & 32) == 0)
                                castleFlags[0] |= 8192;
                            int squareIndex = 0;
                            for (int rank = 2; rank < 10; rank++)
                                for (int file = 2; file < 10; file++) {
                                    boardBytes[toIndex(squareIndex++)] = (byte) (board[file + rank * 12] == 0 ? 0 :
                                            (board[file + rank * 12] & 7) +
                                                    ((board[file + rank * 12] & 128) != 0 ? 16 : 32));
                                }
                            // Flag 32 as in tryAddMove; no mate or draw flags are set here.
                            if (attackerCounts[1 - color[0]][16 * color[0]] != 0)
                                move |= 32;

                            moveHistory.addElement(new Integer(move));
                            return true;
                        }
                        undoMove(src, target, undo[0]);
                        board[144] = savedCastlingRights;
                        score = oldScore;
                        return false;
                    }
                }
        }
        return false;
    }
}
