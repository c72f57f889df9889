import java.util.Random;

/**
 * Opening book read by ChessEngine.lookupBook. Each entry is (move << 16) | parent, where move is
 * target + 64 * source + (piece << 12) on the 8x8 board of findBestMove (piece is the type, plus 8
 * for White) and parent is the index of the entry played just before it, or 0xffff for a first
 * move. The entries thus form a tree of lines from ChessEngine.initialBoard. lookup finds the entry
 * for the last move whose line leads to the given board and returns the move of a random child.
 */
class PatternTable {
    /**
     * Parent field of a first move, and lookupBook's key when there is no history.
     */
    final static int ROOT = 0xffff;
    /**
     * Static, since lookupBook builds a new table on every call.
     */
    static Random random = new Random();
    int count;
    long[] table;

    PatternTable(int count, long[] table) {
        this.count = count;
        this.table = table;
    }

    /**
     * Returns a book reply in the key's layout, or 0 when the position is not in the book or its
     * line ends there. The same key ends several lines, so the board decides which entry is meant.
     */
    long lookup(long key, int[] board) {
        int node = -1;
        int i, n = 0;
        if (key == ROOT) {
            if (reaches(ROOT, board))
                node = ROOT;
        } else {
            for (i = 0; i < count && node < 0; i++)
                if ((table[i] >>> 16) == key && reaches(i, board))
                    node = i;
        }
        if (node < 0)
            return 0;
        for (i = 0; i < count; i++)
            if ((table[i] & 0xffff) == node)
                n++;
        if (n == 0)
            return 0;
        n = random.nextInt(n);
        for (i = 0; i < count; i++)
            if ((table[i] & 0xffff) == node && n-- == 0)
                return table[i] >>> 16;
        return 0;
    }

    /**
     * Replays the line ending at node from ChessEngine.initialBoard and compares the result with
     * board. Book moves are plain (no castling, en passant or promotion), so a move only clears
     * its source and puts its piece on the target.
     */
    private boolean reaches(int node, int[] board) {
        int[] line = new int[count];
        int[] b = new int[64];
        int length = 0;
        for (; node != ROOT && length < count; node = (int) (table[node] & 0xffff))
            line[length++] = (int) (table[node] >>> 16);
        System.arraycopy(ChessEngine.initialBoard, 0, b, 0, 64);
        while (length > 0) {
            int move = line[--length];
            b[(move >> 6) & 63] = 0;
            b[move & 63] = (move >> 12) & 15;
        }
        for (int i = 0; i < 64; i++)
            if (b[i] != board[i])
                return false;
        return true;
    }
}
