import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Test helper: starts the Chess MIDlet in MicroEmulator's headless host on our device, answers the
 * loader's sound question as a user does, and presses keys through Chess.displayCanvas.
 */
class Boot {
    static final int LEFT = -21, RIGHT = -22, UP = -1, DOWN = -2, FIRE = -5;

    /** Boots to the main menu; port is the online server's port written into the JAD. */
    static void start(int port) throws Exception {
        File jad = File.createTempFile("chess", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Chess,,Chess\nMIDlet-Name: Chess\nMIDlet-Vendor: Chess\nMIDlet-Version: 1.0\n"
                + "Lang: en\nURL: socket://localhost:" + port + "\n");
        w.close();
        final String[] args = {"--appclassloader", "system", "--device", "device/device.xml",
                "Chess", "--propertiesjad", jad.getAbsolutePath()};
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor("sound question", new Cond() {
            public boolean ok() {
                return TextListScreen.game != null && Chess.currentScreen != null
                        && Chess.currentScreen == TextListScreen.game.soundQuestionScreen;
            }
        });
        key(RIGHT); // no sound
        waitFor("main menu", new Cond() {
            public boolean ok() {
                return Chess.currentScreen == TextListScreen.game.mainMenu;
            }
        });
    }

    static void start() throws Exception {
        start(5555);
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Cond c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: "
                        + (Chess.currentScreen == null ? null : Chess.currentScreen.title));
            }
            Thread.sleep(20);
        }
    }

    /** Moves the shown list's selection to row and selects it. */
    static void choose(int row) throws Exception {
        TextListScreen menu = Chess.currentScreen;
        while (menu.selectedIndex < row) key(DOWN);
        while (menu.selectedIndex > row) key(UP);
        key(FIRE);
    }

    /** Presses each key on the board and waits until a board frame has taken it. */
    static void boardKey(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
            waitFor("board frame", new Cond() {
                public boolean ok() {
                    return GameView.boardGame.keyPressed == 0;
                }
            });
        }
    }

    /** Presses and releases each key as the phone does, with a short pause after each. */
    static void key(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Chess.displayCanvas.keyPressed(codes[i]);
            Chess.displayCanvas.keyReleased(codes[i]);
            Thread.sleep(60);
        }
    }
}
