import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The stand-in server's rules that NetGameScreen rests on, seen by two NetworkClients. */
public class ChessServerTest {
    @Test
    public void headerIsEchoedToBothSeatsAndMovesGoToTheOtherSeatOnly() throws Exception {
        ChessServer server = ChessServer.start(0);
        try {
            OnlineTest.Peer ann = new OnlineTest.Peer(server.getPort(), "ann", "1");
            OnlineTest.Peer ben = new OnlineTest.Peer(server.getPort(), "ben", "2");
            ann.client.sendCommand(3, "");
            long g = ann.next(4).readLong();
            ben.client.sendCommand(3, "");
            for (OnlineTest.Peer p : new OnlineTest.Peer[] {ann, ben}) {
                assertEquals(g, p.next(4).readLong());
                assertArrayEquals(new int[0], p.moves(g, 0));
            }
            ann.chunk(g, 0, 0);
            assertArrayEquals(new int[] {0}, ann.moves(g, 0)); // the header comes back to its writer
            assertArrayEquals(new int[] {0}, ben.moves(g, 0));
            ann.chunk(g, 1, 111);
            assertArrayEquals(new int[] {111}, ben.moves(g, 1));
            ben.chunk(g, 2, 222);
            assertArrayEquals(new int[] {222}, ann.moves(g, 2)); // not its own move 111 first
            assertNull(ben.frames.poll(300, TimeUnit.MILLISECONDS)); // nor 222 back to ben
        } finally {
            server.close();
        }
    }
}
