/*
 * ChessServer: a plain stand-in for the Chess MIDlet's online game server.
 *
 * The game's real online server cannot be had. This one was written for this project from the
 * client's protocol only (NetworkClient.java and NetGameScreen.handleMessage). State lives
 * in memory only; everything it sends comes from what clients sent.
 *
 * Frames both ways: u16 body length (big-endian) + body; body[0] = message type.
 * Run:  javac -d /tmp/srv stubs/*.java && java -cp /tmp/srv ChessServer 5555
 * Test: ChessServer s = ChessServer.start(0); ... s.getPort() ... s.close();
 */
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

public class ChessServer implements Closeable {

    static final class User {
        final String name, password;
        long rating = 1200, games, wins, losses;
        Session session;                                   // online session, or null
        User(String name, String password) { this.name = name; this.password = password; }
    }

    static final class Game {
        final long id;
        final int kind;                                    // 0..5 quick/type pool, 6 challenge
        final User[] seat = new User[2];                   // null = empty seat
        User invited;                                      // seat 1 while a challenge is unanswered
        final List<Integer> buffer = new ArrayList<Integer>(); // [0] = seat moving first, then moves
        int status;                                        // 0, 1, 2 (draw offers) or final code
        Game(long id, int kind) { this.id = id; this.kind = kind; }
        boolean isFinal() { return status == 3 || status == 8 || status == 9 || status == 16 || status == 17; }
        boolean paired() { return seat[0] != null && seat[1] != null; }
        int moves() { return Math.max(0, buffer.size() - 1); }
        int seatToMove() { return buffer.isEmpty() ? 0 : (buffer.get(0) ^ moves()) & 1; }
        int seatOf(User u) { return seat[0] == u ? 0 : seat[1] == u ? 1 : -1; }
    }

    /** One outgoing frame body, built with DataOutputStream calls. */
    static final class Out extends DataOutputStream {
        Out(int type) throws IOException { super(new ByteArrayOutputStream()); write(type); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    static final byte[] CLOSE = new byte[0];               // writer-queue marker: close the socket
    static final int MAX_BUFFER = 8000;                    // keeps every type 8 under 32767 bytes

    private final ServerSocket listener;
    private final Thread acceptor;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<Long, Game> games = new LinkedHashMap<Long, Game>();
    private final Game[] waiting = new Game[6];
    private final Set<Session> sessions = new HashSet<Session>();
    private long nextId = 1;

    /** Starts a server on 127.0.0.1:port (0 = any free port) and returns at once. */
    public static ChessServer start(int port) throws IOException { return new ChessServer(port); }

    public ChessServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(this::acceptLoop, "ChessServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() { return listener.getLocalPort(); }

    public void close() {
        try { listener.close(); } catch (IOException e) { }
        synchronized (this) {
            for (Session s : new ArrayList<Session>(sessions)) { drop(s); closeQuietly(s.socket); }
        }
    }

    public static void main(String[] args) throws Exception {
        ChessServer server = start(Integer.parseInt(args[0]));
        System.out.println("ChessServer (stand-in) listening on 127.0.0.1:" + server.getPort());
        server.acceptor.join();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Session s = new Session(listener.accept());
                synchronized (this) { sessions.add(s); }
                daemon(s::readLoop);
                daemon(s::writeLoop);
            } catch (IOException e) { }
        }
    }

    static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }
    static void closeQuietly(Socket s) { try { s.close(); } catch (IOException e) { } }

    final class Session {
        final Socket socket;
        final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        User user;                                         // null until login
        Game game;                                         // attached game, or null
        boolean closed;
        Session(Socket socket) { this.socket = socket; }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    synchronized (ChessServer.this) {
                        if (closed) break;
                        if (body.length > 0) {
                            try { handle(this, body); } catch (IOException shortFrame) { }
                        }
                    }
                }
            } catch (IOException e) {
            } finally {
                synchronized (ChessServer.this) { drop(this); }
            }
        }

        void writeLoop() {
            try {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                for (byte[] b = queue.take(); b != CLOSE; b = queue.take()) {
                    out.writeShort(b.length);
                    out.write(b);
                    out.flush();
                }
            } catch (Exception e) {
            } finally {
                closeQuietly(socket);
            }
        }
    }

    // ---- sending -------------------------------------------------------------------------------

    void send(Session s, Out m) {
        byte[] b = m.bytes();
        if (b.length > 32767) { System.err.println("ChessServer: frame too long, dropped"); return; }
        if (s != null && !s.closed) s.queue.add(b);
    }

    /** The session of seat i's user if it is attached to g, else null. */
    Session attachedSeat(Game g, int i) {
        User u = g.seat[i];
        return u != null && u.session != null && u.session.game == g ? u.session : null;
    }

    Session other(Game g, Session s) { return attachedSeat(g, 1 - g.seatOf(s.user)); }

    void sendAttached(Game g, Out m) { send(attachedSeat(g, 0), m); send(attachedSeat(g, 1), m); }

    static void record(Out m, User u) throws IOException {
        m.writeUTF(u == null ? "" : u.name);
        if (u != null) { m.write(0); m.write(1); m.writeLong(u.rating); }
    }

    Out seats(Game g) throws IOException {                 // type 4: g, 2, rec0, rec1
        Out m = new Out(4);
        m.writeLong(g.id); m.writeShort(2); record(m, g.seat[0]); record(m, g.seat[1]);
        return m;
    }

    Out moves(Game g, int from) throws IOException {       // type 8: g, offset, length, ints
        Out m = new Out(8);
        m.writeLong(g.id); m.writeShort(4 * from); m.writeShort(4 * (g.buffer.size() - from));
        for (int i = from; i < g.buffer.size(); i++) m.writeInt(g.buffer.get(i));
        return m;
    }

    Out gameMsg(int type, Game g, int code) throws IOException { // type 7 (byte) / 11 (short) / 9, 14 (UTF "")
        Out m = new Out(type);
        m.writeLong(g.id);
        if (type == 7) m.write(code); else if (type == 11) m.writeShort(code); else m.writeUTF("");
        return m;
    }

    // ---- incoming frames (called under the server lock) ----------------------------------------

    void handle(Session s, byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int type = in.readUnsignedByte();
        if (type == 1) { if (s.user == null) login(s, in); return; }
        if (s.user == null) return;
        switch (type) {
            case 2: {
                int r = in.readUnsignedByte();
                String param = r == 4 || r == 6 ? in.readUTF() : "";
                if (r == 6) challenge(s, param);
                else if (r <= 5 && param.length() == 0) quickGame(s, r);
                break;
            }
            case 3: leave(s, in.readLong()); break;
            case 4: {
                long id = in.readLong();
                int offset = in.readShort(), size = in.readShort();
                if (size < 0 || size % 4 != 0) break;
                int[] ints = new int[size / 4];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                chunk(s, id, offset, ints);
                break;
            }
            case 6: {
                long id = in.readLong();
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                if (data.length == 0) leave(s, id); else text(s, id, data);
                break;
            }
            case 7: {
                long id = in.readLong();
                in.readByte();                             // "from": the client's belief, ignored
                int to = in.readByte();
                byte[] points = new byte[in.readUnsignedByte()];
                in.readFully(points);
                status(s, id, to, points);
                break;
            }
            case 9: myGames(s); break;
            case 10: open(s, in.readLong()); break;
            case 11: {
                Game g = attachedTo(s, in.readLong());
                if (g != null && g.isFinal()) { g.status = 0; g.buffer.clear(); }
                break;
            }
            case 12: {
                User u = s.user;
                Out m = new Out(6);
                m.writeUTF(u.name); m.write(0); m.write(4);
                m.writeLong(u.rating); m.writeLong(u.games); m.writeLong(u.wins); m.writeLong(u.losses);
                send(s, m);
                break;
            }
            case 13: rankings(s, in.readUnsignedByte()); break;
            case 16: players(s, in.readShort(), in.readShort()); break;
            case 17: if (in.readByte() == 1) detach(s, false); break;
            default: break;
        }
    }

    static String key(String name) { return name.toUpperCase(Locale.ROOT); }

    Game attachedTo(Session s, long id) { return s.game != null && s.game.id == id ? s.game : null; }

    void login(Session s, DataInputStream in) throws IOException {
        in.readShort();
        String name = in.readUTF().trim(), password = in.readUTF();
        User u = users.get(key(name));
        if (u == null && name.length() > 0) users.put(key(name), u = new User(name, password));
        if (u == null || !u.password.equals(password)) { send(s, new Out(2)); drop(s); return; }
        if (u.session != null) drop(u.session);            // a newer login replaces the old session
        s.user = u;
        u.session = s;
        send(s, new Out(1));
    }

    void quickGame(Session s, int kind) throws IOException {
        detach(s, false);
        Game g = waiting[kind];
        if (g != null && g.seat[0] != s.user) {
            g.seat[1] = s.user;
            s.game = g;
            waiting[kind] = null;
            Out seats = seats(g), empty = moves(g, 0);
            sendAttached(g, seats);
            sendAttached(g, empty);
        } else {
            g = newGame(kind, s.user, null);
            s.game = g;
            waiting[kind] = g;
            send(s, seats(g));
        }
    }

    Game newGame(int kind, User a, User b) {
        Game g = new Game(nextId++, kind);
        g.seat[0] = a;
        g.seat[1] = b;
        games.put(g.id, g);
        return g;
    }

    boolean isInvited(User u) {
        for (Game g : games.values()) if (g.invited == u) return true;
        return false;
    }

    void challenge(Session s, String name) throws IOException {
        User t = users.get(key(name.trim()));
        if (t == null || t == s.user || t.session == null || t.session.game != null || isInvited(t)) {
            send(s, new Out(21));
            return;
        }
        detach(s, false);
        Game g = newGame(6, s.user, t);
        g.invited = t;
        s.game = g;
        send(s, seats(g));
        Out m = new Out(20);
        m.writeLong(g.id); record(m, s.user);
        send(t.session, m);
    }

    /** [3,g] and [6,g,0]: decline an invitation, or leave the attached game. */
    void leave(Session s, long id) throws IOException {
        Game g = games.get(id);
        if (g != null && g.invited == s.user) close(g, s);
        else if (attachedTo(s, id) != null) detach(s, false);
    }

    void chunk(Session s, long id, int offset, int[] ints) throws IOException {
        Game g = attachedTo(s, id);
        if (g == null || offset < 0 || offset % 4 != 0 || offset / 4 > g.buffer.size()
                || offset / 4 + ints.length > MAX_BUFFER) return;
        if (g.isFinal() && offset == 0) g.status = 0;      // a new round (rematch header)
        g.buffer.subList(offset / 4, g.buffer.size()).clear();
        for (int v : ints) g.buffer.add(v);
        Out m = moves(g, offset / 4);
        if (offset == 0) sendAttached(g, m);               // header: echoed to both seats
        else send(other(g, s), m);                         // moves: to the other seat only
    }

    void text(Session s, long id, byte[] data) throws IOException {
        Game g = attachedTo(s, id);
        if (g == null) return;
        Out m = new Out(11);
        m.writeLong(g.id); m.writeShort(data.length); m.write(data);
        send(other(g, s), m);
    }

    void status(Session s, long id, int to, byte[] points) throws IOException {
        Game g = attachedTo(s, id);
        if (g == null || g.isFinal() || !g.paired() || g.invited != null) return;
        if (to == 1 || to == 2) {                          // draw offer
            if (g.status != 0) return;
            Session o = other(g, s);
            if (o == null) { send(s, gameMsg(7, g, 0)); return; }
            g.status = to;
            send(o, gameMsg(7, g, to));
        } else if (to == 0) {                              // offer declined (else the no-op start)
            if (g.status == 1 || g.status == 2) { g.status = 0; sendAttached(g, gameMsg(7, g, 0)); }
        } else if (to == 3 || to == 8 || to == 9 || to == 16 || to == 17) {
            finish(g, to, points);
        }
    }

    static double expected(long self, long other) { return 1 / (1 + Math.pow(10, (other - self) / 400.0)); }

    static void tally(User u, double score) {
        u.games++;
        if (score == 1) u.wins++; else if (score == 0) u.losses++;
    }

    void finish(Game g, int code, byte[] p) throws IOException {
        g.status = code;
        double s0;                                         // score of seat 0
        if (p.length == 2 && p[0] + p[1] > 0) s0 = p[0] == p[1] ? 0.5 : p[0] > p[1] ? 1 : 0;
        else if (code == 3) s0 = 0.5;
        else {
            int h = g.buffer.isEmpty() ? 0 : g.buffer.get(0) & 1;
            int winner = code == 16 || code == 9 ? h : h ^ 1;
            s0 = winner == 0 ? 1 : 0;
        }
        User a = g.seat[0], b = g.seat[1];
        long oldA = a.rating, oldB = b.rating;
        a.rating = oldA + Math.round(32 * (s0 - expected(oldA, oldB)));
        b.rating = oldB + Math.round(32 * (1 - s0 - expected(oldB, oldA)));
        tally(a, s0);
        tally(b, 1 - s0);
        sendAttached(g, gameMsg(7, g, code));
        Out m = new Out(12);
        m.writeLong(g.id); m.writeShort(2);
        record(m, a); m.writeLong(oldA);
        record(m, b); m.writeLong(oldB);
        sendAttached(g, m);
    }

    void myGames(Session s) throws IOException {
        List<Game> mine = new ArrayList<Game>();
        for (Game g : games.values())
            if (g.seatOf(s.user) >= 0 && g.paired() && !g.isFinal() && g.invited == null) mine.add(g);
        Out m = new Out(15);
        m.writeShort(mine.size());
        for (Game g : mine) {
            m.writeLong(g.id); m.writeShort(2);
            m.writeUTF(g.seat[0].name); m.writeUTF(g.seat[1].name);
            m.write(g.seatToMove());
        }
        send(s, m);
    }

    /** [10,g]: accept a challenge, or resume one of my games. */
    void open(Session s, long id) throws IOException {
        Game g = games.get(id);
        if (g != null && g.invited == s.user) {
            g.invited = null;
        } else if (g == null || g.seatOf(s.user) < 0 || !g.paired() || g.isFinal() || g.invited != null) {
            Out m = new Out(9);
            m.writeLong(id); m.writeUTF("");
            send(s, m);
            return;
        }
        if (s.game != g) detach(s, false);
        s.game = g;
        send(s, seats(g));
        send(s, moves(g, 0));
    }

    void rankings(Session s, int n) throws IOException {
        List<User> all = new ArrayList<User>(users.values());
        Collections.sort(all, (x, y) -> x.rating != y.rating ? Long.compare(y.rating, x.rating)
                : key(x.name).compareTo(key(y.name)));
        int page = Math.max(2, Math.min(20, n)), half = page / 2, total = all.size();
        int p = all.indexOf(s.user);
        List<User> shown;
        int gap, start;
        if (total <= page || p < page) {
            shown = all.subList(0, Math.min(total, page));
            gap = shown.size();
            start = 0;
        } else {
            start = Math.min(Math.max(half, p - half / 2), total - (page - half));
            shown = new ArrayList<User>(all.subList(0, half));
            shown.addAll(all.subList(start, start + page - half));
            gap = half;
        }
        Out m = new Out(16);
        m.write(shown.size()); m.write(gap); m.writeShort(start);
        for (User u : shown) { m.writeUTF(u.name); m.writeLong(u.rating); }
        send(s, m);
    }

    void players(Session s, int offset, int count) throws IOException {
        List<User> online = new ArrayList<User>();
        for (User u : users.values()) if (u.session != null && u != s.user) online.add(u);
        Collections.sort(online, (x, y) -> key(x.name).compareTo(key(y.name)));
        offset = Math.max(0, offset);
        int end = Math.min(online.size(), offset + Math.max(0, Math.min(count, 20)));
        Out m = new Out(18);
        m.writeShort(offset);
        for (int i = offset; i < end; i++) { m.writeLong(0); record(m, online.get(i)); }
        m.writeLong(-1);
        send(s, m);
    }

    // ---- leaving games and connections ---------------------------------------------------------

    /** Takes s off its game; closes the game unless it is a running game with moves. */
    void detach(Session s, boolean lost) throws IOException {
        Game g = s.game;
        if (g == null) return;
        s.game = null;
        if (g.kind < 6 && waiting[g.kind] == g) waiting[g.kind] = null;
        if (!g.paired() || g.invited != null || g.isFinal() || g.moves() == 0) { close(g, s); return; }
        Session o = other(g, s);
        if (o == null) return;
        if (g.status == 1 || g.status == 2) { g.status = 0; send(o, gameMsg(7, g, 0)); }
        send(o, lost ? gameMsg(14, g, 0) : gameMsg(11, g, 0));
    }

    /** Deletes g; every other seat's session attached to it or invited to it gets type 9. */
    void close(Game g, Session by) throws IOException {
        games.remove(g.id);
        if (g.kind < 6 && waiting[g.kind] == g) waiting[g.kind] = null;
        for (User u : g.seat) {
            if (u == null || u.session == null || u.session == by) continue;
            if (u.session.game == g || g.invited == u) {
                if (u.session.game == g) u.session.game = null;
                send(u.session, gameMsg(9, g, 0));
            }
        }
    }

    /** Ends a session: connection-lost cleanup, then the writer closes the socket. */
    void drop(Session s) {
        if (s.closed) return;
        try {
            if (s.user != null && s.user.session == s) {
                detach(s, true);
                for (Game g : new ArrayList<Game>(games.values())) if (g.invited == s.user) close(g, s);
                s.user.session = null;
            }
        } catch (IOException e) {
        }
        s.closed = true;
        sessions.remove(s);
        s.queue.add(CLOSE);
    }
}
