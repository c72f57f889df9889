/*
 * Plays one online game end to end: the MIDlet's online screen is driven by Boot key presses,
 * while a second client, scripted through NetworkClient, takes the other seat against a
 * ChessServer started in the same JVM. The tests share the server, bob and gameId, and each starts
 * on the screen the previous one left behind. Peer turns the client's callbacks into a queue of
 * raw frames, and the tests read that queue in order. Each frame is checked by its type byte and
 * then decoded with DataInputStream in the server's field order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Online play through the MIDlet's NetGameScreen against the stand-in server started here, with
 * the second player (bob) scripted through NetworkClient. The tests run in name order as one
 * session: alice logs in, plays bob, resigns, then tries a wrong password.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static ChessServer server;
    static Peer bob;
    static long gameId;

    @BeforeClass
    public static void boot() throws Exception {
        // getPort gives the port the server actually listens on; Boot writes it into the JAD's
        // URL, so the MIDlet connects to this server.
        server = ChessServer.start(0);
        Boot.start(server.getPort());
    }

    /** A second player: a NetworkClient whose frames are read in order. */
    static class Peer implements Callback {
        /**
         * onMessage adds frames here and next takes them, so a frame that arrives before the test
         * asks for it is kept rather than lost.
         */
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
        final NetworkClient client;

        Peer(int port, String name, String password) throws Exception {
            client = new NetworkClient("socket://localhost:" + port, this);
            // A type 64 frame must arrive before the login is sent; its contents are not read.
            next(64);
            client.sendLogin("Chess", name, password);
            // Type 1 is the frame the login must produce; a refused login here fails the
            // constructor.
            next(1);
        }

        public void onMessage(Object msg) {
            // Messages that are not byte arrays are dropped, so next only ever sees raw frames.
            if (msg instanceof byte[]) {
                frames.add((byte[]) msg);
            }
        }

        /** The next frame, which must be of this type, read past its type byte. */
        DataInputStream next(int type) throws Exception {
            // poll returns null after ten seconds without a frame, which the assertion turns into
            // a failure naming the expected type.
            byte[] f = frames.poll(10, TimeUnit.SECONDS);
            assertTrue("no frame of type " + type, f != null);
            assertEquals(type, f[0]);
            // Offset 1 skips the type byte already checked, so callers start reading at the
            // frame's first field.
            return new DataInputStream(new ByteArrayInputStream(f, 1, f.length - 1));
        }

        /** The next frame must be move buffer data (type 8) of game g from index i; its ints. */
        int[] moves(long g, int i) throws Exception {
            DataInputStream in = next(8);
            assertEquals(g, in.readLong());
            // Offsets and lengths are in bytes and each move-buffer entry is one int, so index 1
            // must arrive as offset 4 and a length of 8 holds two ints.
            assertEquals(4 * i, in.readShort());
            int[] ints = new int[in.readShort() / 4];
            for (int n = 0; n < ints.length; n++) {
                ints[n] = in.readInt();
            }
            return ints;
        }

        /** Writes one int of game g's move buffer at index i. */
        void chunk(long g, int i, int value) throws Exception {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            new DataOutputStream(b).writeInt(value);
            // Writes the four big-endian bytes of value at byte offset 4 * i, the same layout that
            // moves reads.
            client.sendChunk(g, 4 * i, b.toByteArray(), 0, 4, 0);
        }
    }

    static NetGameScreen net() {
        return TextListScreen.game.onlineScreen;
    }

    static void waitState(final int s) throws Exception {
        Boot.waitFor("online state " + s, new Boot.Cond() {
            public boolean ok() {
                // The screen must also be on display, so a state reached behind another screen
                // does not count.
                return net() != null && net().state == s && Chess.currentScreen == net();
            }
        });
    }

    /** Types text with the keypad table (string 82), letting a letter commit when a key repeats. */
    static void type(String text) throws Exception {
        // Row k of the table lists the letters on digit key k; a letter at position p in that row
        // takes p + 1 presses of that key.
        String[] keys = Chess.getString(82).split("\n");
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            int k = 0;
            while (keys[k].indexOf(text.charAt(i)) < 0) {
                k++;
            }
            // Two letters on the same key need the pause, or the second set of presses would keep
            // cycling the first letter.
            if (k == last) {
                Thread.sleep(1300);
            }
            for (int n = 0; n <= keys[k].indexOf(text.charAt(i)); n++) {
                Boot.key('0' + k);
            }
            last = k;
        }
        // Lets the last letter commit before the caller presses the next key.
        Thread.sleep(1300);
    }

    /** Selects a row of the shown list with the left soft key. */
    static void pick(int row) throws Exception {
        while (Chess.currentScreen.selectedIndex != row) {
            Boot.key(Chess.currentScreen.selectedIndex < row ? Boot.DOWN : Boot.UP);
        }
        Boot.key(Boot.LEFT);
    }

    /** Moves the board cursor to a square (0 = a8, 63 = h1) and presses fire there. */
    static void press(int square) throws Exception {
        final BoardGame b = GameView.boardGame;
        // orientSquare maps the square to where the cursor shows it, so the walk also works on a
        // flipped board.
        final int to = b.orientSquare(square);
        while (b.cursor != to) {
            int at = b.cursor;
            // Moves the row first and then the column, with -4 stepping right and -3 left, one
            // square per press.
            Boot.key(at >> 3 < to >> 3 ? Boot.DOWN : at >> 3 > to >> 3 ? Boot.UP : (at & 7) < (to & 7) ? -4 : -3);
            // Waits until the board frame has consumed the key, so the next step reads the updated
            // cursor and does not overshoot.
            Boot.waitFor("cursor step", new Boot.Cond() {
                public boolean ok() {
                    return b.keyPressed == 0;
                }
            });
        }
        Boot.key(Boot.FIRE);
        Boot.waitFor("fire", new Boot.Cond() {
            public boolean ok() {
                return b.keyPressed == 0;
            }
        });
    }

    @Test
    public void t1_firstStartAsksNameAndPasswordThenShowsTheOnlineMenu() throws Exception {
        pick(0); // main menu: play
        pick(2); // play menu: online
        waitState(4);
        type("alice");
        Boot.key(Boot.DOWN);
        type("pw");
        Boot.key(Boot.LEFT);
        waitState(1);
        assertEquals(Chess.getString(80), String.join("\n", net().lines));
        RecordStore r = RecordStore.openRecordStore("Net", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.getRecord(1)));
        assertEquals("alice", in.readUTF());
        assertEquals("pw", in.readUTF());
        r.closeRecordStore();
    }

    @Test
    public void t2_quickGamePairsAndMovesGoBothWays() throws Exception {
        pick(0); // quick game
        Boot.waitFor("a waiting game", new Boot.Cond() {
            public boolean ok() {
                // A nonzero gameId shows that the server has created the game alice is waiting in.
                return net().state == 6 && net().gameId != 0;
            }
        });
        bob = new Peer(server.getPort(), "bob", "b");
        bob.client.sendGameRequest(3, "");
        DataInputStream seats = bob.next(4);
        gameId = seats.readLong();
        // The seat list holds two names, and alice, who asked first, is listed first.
        assertEquals(2, seats.readShort());
        assertEquals("alice", seats.readUTF());
        // Right after pairing, bob's buffer from index 0 is still empty.
        assertArrayEquals(new int[0], bob.moves(gameId, 0)); // paired: no header yet
        Boot.waitFor("the Select key", new Boot.Cond() {
            public boolean ok() {
                return net().leftCommand == TextListScreen.game.confirmCommand;
            }
        });
        Boot.key(Boot.LEFT);
        // Confirming writes alice's header, the single int 0, at index 0; moves follow from index
        // 1.
        assertArrayEquals(new int[] {0}, bob.moves(gameId, 0)); // alice's header: seat 0 is white
        Boot.waitFor("the board", new Boot.Cond() {
            public boolean ok() {
                return Chess.currentScreen == Chess.board;
            }
        });

        final BoardGame b = GameView.boardGame;
        press(52); // e2
        press(36); // e4
        // The move's top 16 bits are target << 8 | source: e4 = 36 and e2 = 52 give 9268.
        assertEquals(36 << 8 | 52, bob.moves(gameId, 1)[0] >>> 16);
        int pawn = b.board[12];
        // Bob's reply uses the same layout: target 28 and source 12 in the top half, then the pawn
        // byte and its low three bits.
        bob.chunk(gameId, 2, (28 << 24) + (12 << 16) + (pawn << 8) + (pawn & 7)); // e7-e5
        Boot.waitFor("black's reply on alice's board", new Boot.Cond() {
            public boolean ok() {
                // Waiting for e7 to empty as well as for the count shows that the reply was
                // applied to alice's board.
                return b.moveHistory.size() == 2 && b.board[12] == 0;
            }
        });
        assertEquals(pawn, b.board[28]);
    }

    @Test
    public void t3_resignationEndsWithNewRatingsOnBothSides() throws Exception {
        Boot.key(Boot.LEFT); // the board's menu key
        waitState(8);
        pick(1); // resign
        DataInputStream end = bob.next(7);
        assertEquals(gameId, end.readLong());
        assertEquals(17, end.readByte()); // white resigned
        DataInputStream ratings = bob.next(12);
        assertEquals(gameId, ratings.readLong());
        assertEquals(2, ratings.readShort());
        long[] newAndOld = new long[4];
        for (int i = 0; i < 2; i++) {
            ratings.readUTF();
            ratings.readByte();
            ratings.readByte();
            newAndOld[2 * i] = ratings.readLong();
            newAndOld[2 * i + 1] = ratings.readLong();
        }
        // Both players start at 1200, so each expected score is 0.5; losing gives 1200 - 32 * 0.5
        // = 1184 and winning gives 1216, listed as new and old per seat.
        assertArrayEquals(new long[] {1184, 1200, 1216, 1200}, newAndOld); // Elo, K = 32
        Boot.waitFor("alice's ratings", new Boot.Cond() {
            public boolean ok() {
                return net().state == 21 && net().myNewRating == 1184;
            }
        });
        assertEquals(Chess.getString(115), net().title);
        // The first line shows the change, 1184 - 1200 = -16, and the second the new rating.
        assertEquals(Chess.getString(5) + "-16", net().lines[0]);
        assertEquals(Chess.getString(6) + "1184", net().lines[1]);
    }

    @Test
    public void t4_storedLoginIsOfferedAndAWrongPasswordIsRefused() throws Exception {
        Boot.key(Boot.RIGHT); // exit the result
        waitState(1);
        final NetGameScreen old = net();
        Boot.key(Boot.RIGHT); // leave online play
        // Waits for the old screen to drop its connection before reopening, so the next login does
        // not run alongside the old session.
        Boot.waitFor("the old session to end", new Boot.Cond() {
            public boolean ok() {
                return old.connection == null;
            }
        });
        pick(2);
        // State 11 offers the login stored in t1 or a new one.
        waitState(11);
        assertEquals(Chess.getString(108), net().lines[0]);
        assertEquals(Chess.getString(77), net().lines[1]);
        pick(1); // new login
        waitState(5);
        for (int i = 0; i < "alice".length(); i++) {
            // One left press deletes one character, so five presses clear "alice".
            Boot.key(-3); // left deletes
        }
        type("bob");
        Boot.key(Boot.DOWN);
        type("x");
        Boot.key(Boot.LEFT);
        // State 127 is the refused-login screen, with title 73 and text 81.
        waitState(127);
        assertEquals(Chess.getString(73), net().title);
        assertEquals(Chess.getString(81), String.join(" ", net().lines));
        // The refused login leaves the stored name unchanged.
        assertEquals("alice", net().myName); // nothing stored
        Boot.key(Boot.RIGHT); // Back leaves online play
        Boot.waitFor("the play menu", new Boot.Cond() {
            public boolean ok() {
                return Chess.currentScreen == TextListScreen.game.playMenu;
            }
        });
    }
}
