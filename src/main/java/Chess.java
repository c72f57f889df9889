/*
 * Runs a chess game as a MIDlet whose screens are all TextListScreen objects drawn on one shared
 * canvas, with commandAction as the single command listener. The constructor only prepares the
 * loader. startApp starts LoaderScreen.run on its own thread, which reads the string table, builds
 * every Command from it, creates the menus, waits for the board, and then starts run() as the
 * animation loop. Navigation goes through showScreen and goBack, which keep a parent chain on each
 * screen, and the static settings array holds sound, vibration, display, language, timer, level,
 * saved-game and puzzle-progress state shared by all branches. Many branches in commandAction do
 * not return but rewrite cmd, so a shared tail at the end of that method finishes the action.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Serves as the listener for every screen it creates and as the Runnable behind the animation
 * thread started when loading ends.
 */
public class Chess extends MIDlet implements CommandListener, Runnable {
    static Display display;
    static GameView board;
    /**
     * Background image given to every screen made by createMenu, so it has to be loaded before the
     * first createMenu call; the loader loads it before building any menu.
     */
    Image backImage;

    private TextListScreen modesHelpMenu;
    private TextListScreen controlsHelpScreen;
    private TextListScreen helpPageScreen;
    private TextListScreen exitScreen;
    private TextListScreen aboutScreen;
    private TextListScreen dataErrorScreen;

    /**
     * Menu that every cancel, leave and exit path falls back to; it is the root of the parent
     * chain.
     */
    TextListScreen mainMenu;
    TextListScreen gameMenu;
    TextListScreen playMenu;
    HighScores highScoreScreen;
    TextListScreen rankedResultScreen;
    TextListScreen resultScreen;
    TextListScreen helpMenu;
    TextListScreen settingsMenu;
    TextListScreen levelMenu;
    TextListScreen moveListScreen;
    TextListScreen startPositionMenu;
    TextListScreen computerTimeMenu;
    TextListScreen colorMenu;
    TextListScreen firstMoveMenu;
    TextListScreen backToEditorScreen;
    TextListScreen newOrLoadMenu;
    TextListScreen moveTimeForm;
    TextListScreen gameTimeForm;
    TextListScreen puzzlePageMenu;
    TextListScreen taskListMenu;
    TextListScreen taskScreen;
    TextListScreen resetScreen;
    TextListScreen languageMenu;
    TextListScreen soundQuestionScreen;
    TextListScreen saveOnLeaveScreen;
    /**
     * Screen that the help menu and settings menu return to; settingsSummary also checks it to
     * decide whether to offer the language row.
     */
    TextListScreen previousScreen;
    /**
     * Screen now shown and animated; commandAction picks its branch by this value and the canvas
     * paints whatever it holds.
     */
    static TextListScreen currentScreen = null;
    static ChessCanvas displayCanvas;
    private TextBox textBox = null;
    private TextListScreen loadErrorScreen;
    NetGameScreen onlineScreen;
    private int loadStep = 0;
    /**
     * Phase marker: 102 after construction, 101 once the loader thread has started, and values of
     * 100 or more mean loading has not finished, so pauseApp, destroyApp and exit leave the board
     * alone; below 100 it takes values such as 3, 4, 5, 6, 13 and 15 depending on the screen
     * shown.
     */
    public int state;
    /**
     * Holds string 28 of the table, read once in LoaderScreen.run and placed at the end of the
     * about text.
     */
    private static String copyrightLine;

    /**
     * Every Command below is created in LoaderScreen.run from the string table, so all of them are
     * null until loading has passed loadStrings; commandAction compares them by identity, and a
     * reload replaces them with new objects.
     */
    Command menuCommand;
    private Command refuseCommand;
    Command selectCommand;
    Command cancelCommand;
    Command confirmCommand;
    Command actionsCommand;
    Command startCommand;
    Command movesCommand;
    Command exitCommand;
    Command nextCommand;
    Command noCommand;
    Command yesCommand;
    Command newGameCommand;
    Command taskCommand;
    Command declineCommand;
    Command acceptCommand;
    private Command infoCommand;
    /**
     * Decides whether confirming dataErrorScreen exits the app; it stays true for a startup
     * failure and is cleared only around a failed save.
     */
    boolean exitOnDataError = true;
    /**
     * Loop condition of run; destroyApp and the exit path clear it so the animation thread ends.
     */
    boolean running = true;
    private LoaderScreen loader;
    /**
     * Index 0 packs flags: bit 1 sound, bit 2 vibration, bit 4 hints, bit 8 animation, and
     * saved-game bits 16..512. Its high 16 bits hold the language number. Indexes 1 and 2 hold the
     * slider values for moveTimeForm and gameTimeForm, index 3 holds the level, and indexes 4..7 hold ten
     * solved-slot bits per puzzle page.
     */
    static int[] settings = {1, 5, 1, 0, 0, 0, 0, 0};
    /**
     * Maps each visible row of gameMenu to the action id that the switch in commandAction
     * handles. Entries past the rows built last time keep stale values.
     */
    static int[] gameMenuIds = new int[16];
    /**
     * Gate polled by waitUntilReady; pauseApp clears it while loading so the loader thread stalls,
     * and startApp sets it again.
     */
    public static boolean ready;
    /**
     * String table filled by loadStrings, at most 193 entries, indexed by getString.
     */
    private static String[] strings;

    /**
     * Returns four rows, sound, vibration and the bits 4 and 8, each followed by "\r" and 1 or 0
     * from settings[0], so the row order matches cases 0 to 3 of the settingsMenu branch. For
     * example settings[0] = 5 gives rows ending \r1, \r0, \r1, \r0. A fifth row, which opens
     * languageMenu as case 4, is added only when previousScreen is mainMenu and more than one
     * language is listed.
     */
    final String settingsSummary() {
        return getString(95) + ((settings[0] & 1) != 0 ? "\r1" : "\r0") + '\n'
                + getString(96) + ((settings[0] & 2) != 0 ? "\r1" : "\r0") + '\n'
                + getString(142) + ((settings[0] & 4) != 0 ? "\r1" : "\r0") + '\n'
                + getString(143) + ((settings[0] & 8) != 0 ? "\r1" : "\r0")
                + (previousScreen == mainMenu && languageMenu.lines.length > 1
                ? "\n" + getString(169) : "");
    }

    /**
     * Argument i is a global task number, page times ten plus slot. For i = 23 the result is
     * string 157 followed by " 4" and then string 162.
     */
    final String taskText(int i) {
        return getString(157) + ' ' + (1 + i % 10) + '\n' + getString(160 + i / 10);
    }

    /**
     * Builds the ten slot rows of puzzle page i from settings[i + 4], where slot n is solved when
     * bit n - 1 is set. For example settings[4] = 5 marks slots 1 and 3 with \r1 and the rest with
     * \r0; the n < 11 test holds for all ten rows, so every row, including the last, ends with a
     * newline.
     */
    final String taskListText(int i) {
        String s = "";
        for (int n = 1; n <= 10; n++) {
            s += getString(157) + ' ' + n + ((settings[i + 4] & 1 << n - 1) != 0 ? "\r1" : "\r0");
            if (n < 11) {
                s += '\n';
            }
        }
        return s;
    }

    /**
     * Picks the saved-game bit for the current opponent and mode: a base of 16 against the
     * computer or 128 for two players, shifted by 0 for mode 0, by 1 for mode 25 and by 2 for any
     * other mode. A computer game in mode 25 therefore tests bit 32, and a two-player game in mode
     * 0 tests bit 128.
     */
    final boolean hasSavedGame() {
        return (settings[0] & (BoardGame.vsComputer
                ? 16 : 128) << (BoardGame.mode == 0
                ? 0 : (BoardGame.mode == 25
                ? 1 : 2))) != 0;
    }

    /**
     * Reads bit 4 on every call, so a toggle in settingsMenu takes effect at once without a
     * reload.
     */
    final boolean isAttackedPiecesOn() {
        return (settings[0] & 4) != 0;
    }

    /**
     * Reads bit 8 on every call, just as isAttackedPiecesOn does with bit 4.
     */
    final boolean isLegalMovesOn() {
        return (settings[0] & 8) != 0;
    }

    /**
     * Builds the game menu text and fills gameMenuIds. Every candidate entry consumes one action id
     * whether it is shown or not, so ids 0..7 stay fixed and match the cases in commandAction.
     */
    final String buildMenuText(boolean canResume) {
        // i counts the rows actually shown and indexes gameMenuIds; n is the next action id, and
        // it advances for every candidate whether shown or not.
        int i = 0, n = 0;
        // c means the game is against the computer; d is true when the side to move is not the
        // side stored in computerWhite.
        boolean c = BoardGame.vsComputer,
                d = (GameView.boardGame.whiteToMove != GameView.boardGame.computerWhite);
        // Puzzle games use modes of 256 and above (page plus 256), and they get a separate fixed
        // menu.
        boolean s = (BoardGame.mode >= 256);
        String a = "";
        // Id 0, which case 0 uses to save the game, appears only in the resume variant outside
        // puzzles.
        if (!s && canResume) {
            gameMenuIds[i++] = n++;
            a += getString(99) + "\n";
        } else {
            n++;
        }
        // Id 1 loads a game and is listed only when hasSavedGame finds a save for the current
        // opponent and mode.
        if (!s && hasSavedGame() && canResume) {
            a += getString(100) + "\n";
            gameMenuIds[i++] = n++;
        } else {
            n++;
        }
        // Id 2 resigns the game and appears only in the resume variant.
        if (!s && canResume) {
            a += getString(144) + "\n";
            gameMenuIds[i++] = n++;
        } else {
            n++;
        }
        // Id 3 flips the board and appears only in the setup variant.
        if (!s && !canResume) {
            a += getString(145) + "\n";
            gameMenuIds[i++] = n++;
        } else {
            n++;
        }
        // Id 4 swaps sides; it is offered in the setup variant for two-player games or when d is
        // true.
        if (!s && (!c || d) && !canResume) {
            a += getString(146) + "\n";
            gameMenuIds[i++] = n++;
        } else {
            n++;
        }
        // Id 5 forces a move, offered only against the computer when d is false, in the setup
        // variant, and only while menuShown is false.
        if (!s && c && !d) {
            if (!GameView.boardGame.menuShown && !canResume) {
                a += getString(147) + "\n";
                gameMenuIds[i++] = n++;
            } else {
                n++;
            }
        } else {
            n++;
        }
        // Id 6 shows a hint under the opposite side condition to id 5, with the same menuShown and
        // setup-variant tests.
        if (!s && (!c || d)) {
            if (!GameView.boardGame.menuShown && !canResume) {
                a += getString(148) + "\n";
                gameMenuIds[i++] = n++;
            } else {
                n++;
            }
        } else {
            n++;
        }
        // Id 7 returns to the position editor, offered in the resume variant only for the editor
        // modes, which are the modes above 0.
        if (!s && BoardGame.mode > 0 && canResume) {
            a += getString(149) + "\n";
            gameMenuIds[i++] = n++;
        } else {
            n++;
        }
        // Outside puzzles, by this point n is 8. The resume variant appends the multi-row string
        // 102 and maps its four rows to ids 8 to 11; the setup variant appends one row mapped to
        // id 13, which opens the move list.
        if (!s) {
            if (canResume) {
                a += getString(102);
                for (int r = 0; r < 4; r++) {
                    gameMenuIds[i++] = n++;
                }
            }
            if (!canResume) {
                a += getString(125);
                gameMenuIds[i++] = 13;
            }
        } else {
            // In a puzzle all eight earlier blocks took their else branch, so n starts at 8. The
            // loop writes 8, 9, 9, 10, 11 and ends with n = 12, and the row-1 slot is then set to
            // 12. Rows 0 to 4 therefore map to restart, task screen, help, settings and leave.
            a = getString(159);
            for (int r = 0; r < 5; r++) {
                gameMenuIds[i++] = n;
                if (r != 1) {
                    n++;
                }
            }
            gameMenuIds[1] = n;
        }
        return a;
    }

    final String levelListText() {
        return getString(103);
    }

    /**
     * caption is a string index; a negative index yields a null caption through getString, which
     * the main menu uses. The left and right commands are added in that order when not null, and
     * the new screen shares backImage and reports to this object.
     */
    final TextListScreen createMenu(int caption, boolean interactive, Command left, Command right) {
        TextListScreen result = new TextListScreen(getString(caption), 0xfffffe, 0xff0000, 0xffc845, 0xfafafa, interactive);
        if (left != null) {
            result.addCommand(left);
        }
        if (right != null) {
            result.addCommand(right);
        }
        result.background = backImage;
        result.setListener(this);
        return result;
    }

    /**
     * Sets ready, the gate read by waitUntilReady; it does not touch running.
     */
    public static void setRunning(boolean value) {
        ready = value;
    }

    /**
     * Blocks the calling thread in 100 ms sleeps until ready is true, ignoring interrupts, so the
     * loader stalls at each checkpoint while the app is paused.
     */
    public static void waitUntilReady(int count) {
        while (!ready) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Only creates the canvas and the loader; state 102 tells startApp that the loader thread has
     * not been started yet.
     */
    public Chess() {
        ready = false;
        display = Display.getDisplay(this);
        displayCanvas = new ChessCanvas();
        loader = new LoaderScreen(this);
        state = 102;
    }

    /**
     * On the first call state 102 becomes 101, the canvas is shown and the loader thread starts;
     * setRunning(true) then releases any waitUntilReady in the loader. After loading, a resume
     * restarts play only if the board is the screen shown.
     */
    public void startApp() throws MIDletStateChangeException {
        if (state >= 100) {
            if (state == 100) {
                showScreen(loader);
            }
            if (state == 102) {
                state = 101;
                display.setCurrent(displayCanvas);
                new Thread(loader).start();
            }
            setRunning(true);
        }
        if (board != null && currentScreen == board) {
            board.startGame();
        }
    }

    /**
     * Also called by commandAction whenever it leaves the board. While loading, clearing ready
     * makes the loader thread stall at its next checkpoint; after loading it suspends the game
     * instead.
     */
    public void pauseApp() {
        MidiPlayer.stopPlayer();
        if (state >= 100 || board == null) {
            setRunning(false);
        } else {
            board.suspendGame();
        }
    }

    /**
     * During loading it sets ready so a stalled loader thread is not left blocked; after loading
     * it saves scores (once highScoreScreen exists) and stops the board thread. In both cases the
     * network flag and the animation loop flag are cleared.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (state >= 100 || board == null) {
            setRunning(true);
        } else {
            if (highScoreScreen != null) {
                HighScores.saveScores();
            }
            board.stopBoardThread();
        }
        NetGameScreen.running = false;
        running = false;
    }

    /**
     * Argument base is a global task number. The scan starts at the next slot on the same page,
     * wraps within the ten slots, and stops at the first unsolved slot or when it comes back to
     * base's own slot. Example: base 13 with settings[5] = 0x30 (slots 4 and 5 solved) tries 4 and
     * 5 and returns 16. If every other slot on the page is solved, it returns base itself.
     */
    int findFreeSlot(int base) {
        int s = (base + 1) % 10;
        while (s != base % 10 && (settings[4 + base / 10] & 1 << s) != 0) {
            s = (s + 1) % 10;
        }
        return s + 10 * (base / 10);
    }

    /**
     * Checks run in layers: the loader's confirm, then commands that apply only on the board, then
     * a shared cancel path, then one branch per screen, then a tail that acts on cmd. Branches
     * that do not return often replace cmd with startCommand, confirmCommand, movesCommand,
     * exitCommand or null, so the tail does the final step.
     */
    public void commandAction(Command cmd, Displayable s) {
        // A snapshot, because the branches call showScreen and later checks must still test the
        // screen the command came from.
        TextListScreen screen = currentScreen;
        if (cmd == confirmCommand && loader == screen) {
            state = 3;
            showScreen(mainMenu);
            return;
        }
        if (screen == board) {
            if (cmd == newGameCommand) {
                board.suspendGame();
                if (BoardGame.vsComputer) {
                    showScreen(computerTimeMenu);
                } else {
                    board.resetAndStart();
                }
                return;
            }
            if (cmd == cancelCommand) {
                // In gameState 27 a cancel only moves to state 26 and brings back the new-game
                // command; otherwise the board is suspended before leaving.
                if (BoardGame.gameState == 27) {
                    BoardGame.gameState = 26;
                    board.addCommand(newGameCommand);
                } else {
                    board.suspendGame();
                    // scrollTicks is 1 when main-menu row 5 uses the board as a text viewer, so
                    // cancel returns straight to the main menu.
                    if (GameView.boardGame.scrollTicks != 0) {
                        showScreen(mainMenu);
                    } else if (BoardGame.gameState >= 25
                            && BoardGame.gameState <= 28) {
                        showScreen(startPositionMenu);
                    } else {
                        goBack();
                    }
                }
                return;
            }
            if (cmd == confirmCommand && BoardGame.gameState == 28) {
                board.openEditor();
                return;
            }
            if (cmd == taskCommand) {
                board.suspendGame();
                taskScreen.removeCommand(confirmCommand);
                taskScreen.addCommand(cancelCommand);
                showScreen(taskScreen);
                return;
            }
            if (cmd == yesCommand) {
                // Yes in gameState 19 moves to the next unsolved slot on the same page, shows its
                // task text, and then reloads the board with that position; settingUp stays true
                // during the reload.
                if (BoardGame.gameState == 19) {
                    BoardGame.settingUp = true;
                    board.suspendGame();
                    taskScreen.addCommand(confirmCommand);
                    taskScreen.removeCommand(cancelCommand);
                    BoardGame.taskNumber = findFreeSlot(BoardGame.taskNumber);
                    taskScreen.setText(taskText(BoardGame.taskNumber));
                    showScreen(taskScreen);
                    // refreshGame resets the mode, so it is kept across the call
                    int mode = BoardGame.mode;
                    board.refreshGame();
                    BoardGame.mode = mode;
                    GameView.boardGame.loadPosition(BoardGame.taskNumber);
                    BoardGame.settingUp = false;
                } else {
                    // In any other state, yes restores the menu and task commands and replays the
                    // current position.
                    board.addCommand(menuCommand);
                    board.addCommand(taskCommand);
                    board.restartPosition();
                }
                return;
            }
            // No, or confirm in gameState 19, leaves the board for the puzzle page list.
            if (cmd == noCommand || cmd == confirmCommand && BoardGame.gameState == 19) {
                board.suspendGame();
                showScreen(puzzlePageMenu);
                return;
            }
        }
        // A single exit to the main menu covers cancel on the board, in states 12 and 2, or on
        // loadErrorScreen, and also "no" on exitScreen; pauseApp runs first so the game or loader
        // is halted.
        if (cmd == cancelCommand
                && (board == screen || state == 12 || state == 2 || loadErrorScreen == screen)
                || cmd == noCommand && exitScreen == screen) {
            state = 3;
            pauseApp();
            showScreen(mainMenu);
            return;
        }
        if (screen == mainMenu) {
            // Recorded so that help and settings return to the main menu and settingsSummary
            // offers the language row.
            previousScreen = mainMenu;
            if (cmd == selectCommand) {
                switch (mainMenu.selectedIndex) {
                    case 0:
                        // Row 0 prepares the board commands for normal play, and rewriting cmd to
                        // startCommand lets the tail open playMenu with state 6.
                        board.removeCommand(cancelCommand);
                        board.addCommand(menuCommand);
                        board.addCommand(actionsCommand);
                        GameView.boardGame.scrollTicks = 0;
                        board.title = null;
                        board.lines = null;
                        cmd = startCommand;
                        break;
                    case 1:
                        showScreen(helpMenu);
                        return;
                    case 2:
                        settingsMenu.setText(settingsSummary());
                        showScreen(settingsMenu);
                        return;
                    case 3:
                        // Row 3 opens the score table in browse mode: cancel is added and confirm
                        // removed, so the later branch for highScoreScreen returns to the main
                        // menu.
                        HighScores.lastRank = -1;
                        HighScores.unusedCounter = 0;
                        highScoreScreen.addCommand(cancelCommand);
                        highScoreScreen.removeCommand(confirmCommand);
                        showScreen(highScoreScreen);
                        state = 5;
                        return;
                    case 4:
                        aboutScreen.scrollOffset = 0;
                        showScreen(aboutScreen);
                        state = 4;
                        return;
                    case 5:
                        // Row 5 uses the board as a read-only text page: scrollTicks = 1 marks
                        // this mode, both soft keys are removed, and only cancel is offered.
                        GameView.boardGame.scrollTicks = 1;
                        BoardGame.onlineGame = false;
                        board.setText("");
                        board.title = getString(24);
                        board.removeCommand(board.leftCommand);
                        board.removeCommand(board.rightCommand);
                        board.setListener(this);
                        board.addCommand(cancelCommand);
                        board.startGame();
                        return;
                    case 6:
                        // Row 6 saves before rewriting cmd, and the exit step in the tail saves
                        // again and shuts down.
                        HighScores.saveScores();
                        cmd = exitCommand;
                        break;
                    default:
                        break;
                }
            } else {
                // The main menu's only other command is exitCommand, so any non-select command
                // ends the app through the tail.
                cmd = exitCommand;
            }
        } else if (helpMenu == screen) {
            if (cmd == selectCommand) {
                // Rows 2 and 3 show text pages from strings 186 and 187; row 0 opens the modes
                // help list and row 1 the controls text.
                if (helpMenu.selectedIndex == 2 || helpMenu.selectedIndex == 3) {
                    helpPageScreen.title = helpMenu.lines[helpMenu.selectedIndex];
                    helpPageScreen.setText(getString(186 + helpMenu.selectedIndex - 2));
                    showScreen(helpPageScreen);
                } else {
                    showScreen(helpMenu.selectedIndex == 0 ? modesHelpMenu : controlsHelpScreen);
                }
            } else {
                showScreen(previousScreen);
            }
            return;
        } else if (screen == helpPageScreen) {
            goBack();
            return;
        } else if (settingsMenu == screen) {
            // Kept so the list can be restored after setText rebuilds the rows, keeping the view
            // in place while a toggle changes.
            int oldScroll = settingsMenu.scrollOffset;
            if (cmd == selectCommand) {
                switch (settingsMenu.selectedIndex) {
                    case 0:
                        // Each case flips one bit, rebuilds the rows and reselects the same row;
                        // turning sound on plays song 1 as feedback.
                        settings[0] ^= 1;
                        settingsMenu.setText(settingsSummary());
                        settingsMenu.selectedIndex = 0;
                        if ((settings[0] & 1) != 0) {
                            playSoundIf(1);
                        } else {
                            MidiPlayer.stopPlayer();
                        }
                        break;
                    case 1:
                        settings[0] ^= 2;
                        settingsMenu.setText(settingsSummary());
                        settingsMenu.selectedIndex = 1;
                        vibrateIf();
                        break;
                    case 2:
                        settings[0] ^= 4;
                        // The board highlights are refreshed right after the bit flips, so they
                        // match the new setting before the game resumes.
                        GameView.boardGame.updateMoveHighlights();
                        settingsMenu.setText(settingsSummary());
                        settingsMenu.selectedIndex = 2;
                        break;
                    case 3:
                        settings[0] ^= 8;
                        GameView.boardGame.updateSelectionHighlights();
                        settingsMenu.setText(settingsSummary());
                        settingsMenu.selectedIndex = 3;
                        break;
                    case 4:
                        // The language number in the high 16 bits becomes the preselected row, and
                        // the list scrolls so that row is visible. Example: row 5 with
                        // visibleCount 4 gives scrollOffset 2.
                        languageMenu.selectedIndex = settings[0] >> 16;
                        if (languageMenu.selectedIndex >= languageMenu.visibleCount) {
                            languageMenu.scrollOffset = languageMenu.selectedIndex + 1
                                    - languageMenu.visibleCount;
                        }
                        showScreen(languageMenu);
                        return;
                    default:
                        break;
                }
                settingsMenu.scrollOffset = oldScroll;
                settingsMenu.animPhase = 0;
                settingsMenu.animate();
                settingsMenu.repaint();
            } else {
                // Leaving settings persists through HighScores.saveScores before returning.
                HighScores.saveScores();
                showScreen(previousScreen);
            }
            return;
        } else if (playMenu == screen) {
            if (cmd == selectCommand) {
                previousScreen = playMenu;
                board.suspendGame();
                board.setListener(this);
                // Defaults for every row: against the computer and not online; row 1 then switches
                // to two players.
                BoardGame.vsComputer = true;
                BoardGame.onlineGame = false;
                switch (playMenu.selectedIndex) {
                    case 0:
                        showScreen(startPositionMenu);
                        return;
                    case 1:
                        BoardGame.vsComputer = false;
                        showScreen(startPositionMenu);
                        return;
                    case 2:
                        // Row 2 only prepares the board and constructs NetGameScreen; this branch
                        // does not show it.
                        board.addCommand(movesCommand);
                        BoardGame.onlineGame = true;
                        onlineScreen = new NetGameScreen();
                        return;
                    case 3:
                        puzzlePageMenu.title = playMenu.lines[playMenu.selectedIndex];
                        showScreen(puzzlePageMenu);
                        return;
                    default:
                        board.removeCommand(confirmCommand);
                        board.addCommand(menuCommand);
                        // Any other row resets and starts a game directly.
                        board.refreshGame();
                        board.resetAndStart();
                        break;
                }
            } else {
                showScreen(mainMenu);
            }
            return;
        } else if (levelMenu == screen) {
            if (cmd != selectCommand) {
                goBack();
                return;
            }
            // Rows 0 to 5 are difficulty levels, remembered in settings[3] and followed by the
            // color choice; any later row loads the saved computer game.
            if (levelMenu.selectedIndex < 6) {
                GameView.boardGame.difficulty = levelMenu.selectedIndex;
                settings[3] = levelMenu.selectedIndex;
                board.removeCommand(confirmCommand);
                board.addCommand(menuCommand);
                showScreen(colorMenu);
                return;
            }
            BoardGame.vsComputer = true;
            if (!GameView.boardGame.loadGame()) {
                state = 15;
                showScreen(loadErrorScreen);
                return;
            }
            GameView.boardGame.newGame = false;
            board.removeCommand(confirmCommand);
            board.addCommand(menuCommand);
            GameView.boardGame.scrollTicks = 0;
            // After a load, confirmCommand makes the tail resume the board.
            cmd = confirmCommand;
        } else if (modesHelpMenu == screen || controlsHelpScreen == screen) {
            if (modesHelpMenu == screen && cmd == selectCommand) {
                helpPageScreen.title = modesHelpMenu.lines[modesHelpMenu.selectedIndex];
                helpPageScreen.setText(getString(182 + modesHelpMenu.selectedIndex));
                showScreen(helpPageScreen);
            } else {
                showScreen(helpMenu);
            }
            return;
        } else if (gameMenu == screen) {
            if (cmd == selectCommand) {
                previousScreen = gameMenu;
                // The selected row is translated through gameMenuIds, so the case numbers are action
                // ids, not row positions.
                switch (gameMenuIds[gameMenu.selectedIndex]) {
                    case 0:
                        // The game is saved only when gameState is not 4 and is below 16.
                        // Otherwise cmd becomes null, so no tail branch matches, no saved bit is
                        // set, and gameMenu stays shown.
                        if (BoardGame.gameState != 4) {
                            if (BoardGame.gameState < 16) {
                                if (!GameView.boardGame.saveGame()) {
                                    // A false exitOnDataError keeps the confirm on dataErrorScreen from
                                    // exiting the app.
                                    exitOnDataError = false;
                                    state = 13;
                                    showScreen(dataErrorScreen);
                                    return;
                                }
                                cmd = confirmCommand;
                            } else {
                                cmd = null;
                            }
                        } else {
                            cmd = null;
                        }
                        // Same bit layout as hasSavedGame, set only when a game was written. For
                        // example, a two-player game in mode 26 sets bit 512.
                        int saved = (BoardGame.vsComputer ? 16 : 128)
                                << (BoardGame.mode == 0 ? 0
                                : (BoardGame.mode == 25 ? 1 : 2));
                        if (cmd != null) settings[0] |= saved;
                        // These lines run even when cmd is null, resetting the board's scroll flag
                        // and soft keys.
                        GameView.boardGame.scrollTicks = 0;
                        board.removeCommand(confirmCommand);
                        board.addCommand(menuCommand);
                        break;
                    case 1:
                        // A successful load resumes the board through the tail; a failed one shows
                        // loadErrorScreen with state 15.
                        if (GameView.boardGame.loadGame()) {
                            GameView.boardGame.newGame = false;
                            board.removeCommand(cancelCommand);
                            board.addCommand(menuCommand);
                            board.addCommand(actionsCommand);
                            GameView.boardGame.scrollTicks = 0;
                            cmd = confirmCommand;
                            break;
                        }
                        state = 15;
                        showScreen(loadErrorScreen);
                        return;
                    case 2:
                        // Resigning sets gameState 18 and the resigned flag; the searcher's
                        // searchLimit is set to 6, as the leave paths also do.
                        if (BoardGame.searcher != null) {
                            BoardGame.searcher.searchLimit = 6;
                        }
                        BoardGame.gameState = 18;
                        GameView.boardGame.redrawNeeded = true;
                        GameView.boardGame.resigned = true;
                        cmd = confirmCommand;
                        break;
                    case 3:
                        GameView.boardGame.flipBoard();
                        cmd = confirmCommand;
                        break;
                    case 4:
                        board.swapSides();
                        cmd = confirmCommand;
                        break;
                    case 5:
                        board.moveNow();
                        cmd = confirmCommand;
                        break;
                    case 6:
                        board.showHint();
                        cmd = confirmCommand;
                        break;
                    case 7:
                        showScreen(backToEditorScreen);
                        return;
                    case 8:
                        board.restartPosition();
                        cmd = confirmCommand;
                        break;
                    case 9:
                        showScreen(helpMenu);
                        return;
                    case 10:
                        settingsMenu.setText(settingsSummary());
                        showScreen(settingsMenu);
                        return;
                    case 11:
                        // Puzzles leave straight to the main menu; other games first ask through
                        // saveOnLeaveScreen whether to save.
                        if (BoardGame.searcher != null
                                && BoardGame.mode >= 256) {
                            BoardGame.searcher.searchLimit = 6;
                        }
                        showScreen(BoardGame.mode >= 256
                                ? mainMenu : saveOnLeaveScreen);
                        return;
                    case 12:
                        taskScreen.removeCommand(confirmCommand);
                        taskScreen.addCommand(cancelCommand);
                        showScreen(taskScreen);
                        return;
                    case 13:
                        // Rewriting cmd to movesCommand lets the tail pause the game and open the
                        // move list.
                        cmd = movesCommand;
                        break;
                    default:
                        break;
                }
            } else {
                // Cancel on gameMenu resumes the board through the tail's confirm step.
                board.removeCommand(confirmCommand);
                board.addCommand(menuCommand);
                GameView.boardGame.scrollTicks = 0;
                cmd = confirmCommand;
            }
        } else if (screen == startPositionMenu) {
            if (cmd != selectCommand) {
                showScreen(playMenu);
                return;
            }
            int index = startPositionMenu.selectedIndex;
            newOrLoadMenu.title = startPositionMenu.lines[index];
            // refreshGame runs before BoardGame.mode is assigned, because refreshGame resets the
            // mode.
            board.refreshGame();
            // Rows 0..2 select modes 0, 25 and 26. When a save exists for that mode,
            // newOrLoadMenu offers a new game or loading the save.
            if (index == 0) {
                BoardGame.mode = 0;
                if (!hasSavedGame()) {
                    if (BoardGame.vsComputer) {
                        showScreen(computerTimeMenu);
                    } else {
                        board.resetAndStart();
                    }
                } else {
                    showScreen(newOrLoadMenu);
                }
                return;
            } else if (index == 1) {
                BoardGame.mode = 25;
                if (!hasSavedGame()) {
                    board.showEditorIntro(25, startPositionMenu.lines[index]);
                } else {
                    showScreen(newOrLoadMenu);
                }
                return;
            } else if (index == 2) {
                BoardGame.mode = 26;
                if (!hasSavedGame()) {
                    board.showEditorIntro(26, startPositionMenu.lines[index]);
                } else {
                    showScreen(newOrLoadMenu);
                }
                return;
            }
        } else if (computerTimeMenu == screen) {
            if (cmd != selectCommand) {
                goBack();
                return;
            }
            // Row 0 picks the level, preselected from settings[3]; rows 1 and 2 open sliders
            // seeded from settings[1] and settings[2] with a range of 1 to 300.
            switch (computerTimeMenu.selectedIndex) {
                case 0:
                    levelMenu.setText(levelListText());
                    levelMenu.selectedIndex = settings[3];
                    showScreen(levelMenu);
                    break;
                case 1:
                    moveTimeForm.title = computerTimeMenu.lines[1];
                    moveTimeForm.setText(getString(152) + getString(154));
                    moveTimeForm.sliderValue = settings[1];
                    moveTimeForm.sliderMin = 1;
                    moveTimeForm.sliderMax = 300;
                    showScreen(moveTimeForm);
                    break;
                case 2:
                    gameTimeForm.title = computerTimeMenu.lines[2];
                    gameTimeForm.setText(getString(153) + getString(155));
                    gameTimeForm.sliderValue = settings[2];
                    gameTimeForm.sliderMin = 1;
                    gameTimeForm.sliderMax = 300;
                    showScreen(gameTimeForm);
                    break;
                default:
                    break;
            }
        } else if (screen == colorMenu) {
            if (cmd == selectCommand) {
                // Row 0 passes true to setPlayerSide. Mode 26 also asks which side moves first,
                // and the other modes start right away.
                GameView.boardGame.setPlayerSide(colorMenu.selectedIndex == 0);
                if (BoardGame.mode == 26) {
                    showScreen(firstMoveMenu);
                } else {
                    board.resetAndStart();
                }
            } else {
                goBack();
            }
            return;
        } else if (screen == firstMoveMenu) {
            if (cmd == selectCommand) {
                BoardGame.startWhite = firstMoveMenu.selectedIndex == 0;
                board.resetAndStart();
            } else {
                goBack();
            }
            return;
        } else if (screen == backToEditorScreen) {
            if (cmd == yesCommand) {
                // The editor title is taken from start-position row 1 for mode 25 and row 2
                // otherwise.
                board.reopenEditor(BoardGame.mode,
                        startPositionMenu.lines[BoardGame.mode == 25 ? 1 : 2]);
            } else {
                goBack();
            }
            return;
        } else if (screen == newOrLoadMenu) {
            if (cmd != selectCommand) {
                goBack();
                return;
            }
            // Row 0 starts fresh along the same path that startPositionMenu takes when no save
            // exists; row 1 loads the save and resumes through the tail.
            if (newOrLoadMenu.selectedIndex == 0) {
                if (BoardGame.mode == 0) {
                    if (BoardGame.vsComputer) {
                        showScreen(computerTimeMenu);
                    } else {
                        board.resetAndStart();
                    }
                } else {
                    board.showEditorIntro(BoardGame.mode, newOrLoadMenu.title);
                }
                return;
            }
            if (!GameView.boardGame.loadGame()) {
                state = 15;
                showScreen(loadErrorScreen);
                return;
            }
            GameView.boardGame.newGame = false;
            board.removeCommand(cancelCommand);
            board.addCommand(menuCommand);
            board.addCommand(actionsCommand);
            GameView.boardGame.scrollTicks = 0;
            cmd = confirmCommand;
        } else if (screen == moveTimeForm || screen == gameTimeForm) {
            if (cmd == confirmCommand) {
                // Only the slider being confirmed is stored. For example a move slider of 5 gives
                // moveTimeLimit 5000, and a game slider of 5 gives gameTimeLimit 300000. Both
                // sliders then lead to colorMenu.
                if (screen == moveTimeForm) {
                    settings[1] = moveTimeForm.sliderValue;
                    BoardGame.moveTimeLimit = settings[1] * 1000;
                } else {
                    settings[2] = gameTimeForm.sliderValue;
                    BoardGame.gameTimeLimit = settings[2] * 60 * 1000;
                }
                board.removeCommand(confirmCommand);
                board.addCommand(menuCommand);
                showScreen(colorMenu);
            } else {
                goBack();
            }
            return;
        } else if (screen == puzzlePageMenu) {
            if (cmd == selectCommand) {
                // Rows 0 to 3 are puzzle pages; any later row opens resetScreen, which clears all
                // progress.
                if (puzzlePageMenu.selectedIndex < 4) {
                    taskListMenu.title = puzzlePageMenu.lines[puzzlePageMenu.selectedIndex];
                    taskListMenu.setText(taskListText(puzzlePageMenu.selectedIndex));
                    // preselect the first unsolved slot
                    int i = 0;
                    // The first clear bit among slots 0 to 8 is preselected, and slot 9 is chosen
                    // when all nine are solved. Example: i = 7 with visibleCount 5 gives
                    // scrollOffset 3, and i = 2 gives 0.
                    while (i < 9 && (settings[4 + puzzlePageMenu.selectedIndex] & 1 << i) != 0) {
                        i++;
                    }
                    taskListMenu.selectedIndex = i;
                    taskListMenu.scrollOffset = i + 1 - taskListMenu.visibleCount < 0
                            ? 0 : i + 1 - taskListMenu.visibleCount;
                    BoardGame.vsComputer = true;
                    board.refreshGame();
                    // Assigned after refreshGame so the puzzle mode survives; page 2 becomes mode
                    // 258.
                    BoardGame.mode = puzzlePageMenu.selectedIndex + 256;
                    showScreen(taskListMenu);
                } else {
                    showScreen(resetScreen);
                }
            } else {
                showScreen(playMenu);
            }
            return;
        } else if (screen == taskListMenu) {
            if (cmd == selectCommand) {
                // The global task number is page times ten plus row, so page 1 row 4 loads task
                // 14.
                GameView.boardGame.loadPosition(puzzlePageMenu.selectedIndex * 10 + taskListMenu.selectedIndex);
                taskScreen.title = taskListMenu.title;
                taskScreen.addCommand(confirmCommand);
                taskScreen.setText(taskText(BoardGame.taskNumber));
                showScreen(taskScreen);
            } else {
                goBack();
            }
            return;
        } else if (screen == taskScreen) {
            if (cmd == confirmCommand) {
                board.title = taskScreen.title;
                board.startPuzzle();
            } else {
                goBack();
                // Cancel steps back along the parent chain and restarts play only if that leads to
                // the board.
                if (currentScreen == board) {
                    board.startGame();
                }
            }
            return;
        } else if (screen == resetScreen) {
            if (cmd == yesCommand) {
                // Yes clears the solved bits of all four puzzle pages, settings[4] to settings[7].
                for (int i = 4; i < 8; i++) {
                    settings[i] = 0;
                }
            }
            goBack();
            return;
        } else if (screen == soundQuestionScreen) {
            // The startup sound question: yes turns sound on and plays song 0. Showing the loader
            // again ends the loader thread's wait loop.
            if (cmd == yesCommand) {
                settings[0] |= 1;
                playSoundIf(0);
            } else {
                settings[0] &= ~1;
            }
            showScreen(loader);
            return;
        } else if (screen == languageMenu) {
            if (cmd == selectCommand) {
                // The low 16 bits are kept and the new language number goes in the high bits, and
                // the result is saved. loader.run then runs on this thread; after the first load
                // skipLoading is true, so it rebuilds the strings, commands and menus and ends on
                // settingsMenu.
                settings[0] &= 0xffff;
                settings[0] |= languageMenu.selectedIndex << 16;
                HighScores.saveScores();
                loader.run();
            } else {
                goBack();
            }
            return;
        } else if (screen == moveListScreen) {
            // Leaving the move list resumes play only if the parent chain leads back to the board.
            goBack();
            if (board == currentScreen) {
                board.startGame();
            }
            return;
        }
        if (screen == saveOnLeaveScreen) {
            // Yes saves and sets the same saved bit as case 0 of the game menu; a failed save
            // shows dataErrorScreen with exitOnDataError cleared. No skips the save, and both
            // answers reach the main menu.
            if (cmd == yesCommand) {
                if (!GameView.boardGame.saveGame()) {
                    exitOnDataError = false;
                    state = 13;
                    showScreen(dataErrorScreen);
                    return;
                }
                int mode = (BoardGame.vsComputer ? 16 : 128)
                        << (BoardGame.mode == 0 ? 0
                        : (BoardGame.mode == 25 ? 1 : 2));
                settings[0] |= mode;
            }
            if (BoardGame.searcher != null) {
                BoardGame.searcher.searchLimit = 6;
            }
            showScreen(mainMenu);
        }
        // Next or select on the board acts as a press of the centre key.
        if (screen == board
                && (cmd == nextCommand || cmd == selectCommand)) {
            board.keyPressed(Canvas.KEY_NUM5);
            return;
        }
        // Any command on the about or score screens returns to the main menu with state 3.
        if (screen == aboutScreen || screen == highScoreScreen) {
            setRunning(false);
            showScreen(mainMenu);
            mainMenu.repaint();
            state = 3;
            return;
        }
        if (cmd == confirmCommand && screen == dataErrorScreen) {
            // Only a true exitOnDataError (a failed load at startup) exits. A failed save has cleared
            // it and only returns. The flag is reset afterwards for the next use.
            if (exitOnDataError) {
                cmd = exitCommand;
            }
            exitOnDataError = true;
        }
        // Reached from main-menu row 0; it opens playMenu.
        if (cmd == startCommand) {
            state = 6;
            showScreen(playMenu);
            return;
        }
        if (cmd == confirmCommand || cmd == cancelCommand) {
            // After a ranked game the rating is added as a score, the board is reset, and the
            // score table opens with confirm only.
            if (rankedResultScreen == screen) {
                highScoreScreen.addScore(HighScores.defaultName, GameView.boardGame.rating);
                board.refreshGame();
                state = 5;
                highScoreScreen.addCommand(confirmCommand);
                highScoreScreen.removeCommand(cancelCommand);
                showScreen(highScoreScreen);
                return;
            }
            if (resultScreen == screen) {
                board.refreshGame();
                state = 5;
                showScreen(mainMenu);
                return;
            }
            // Cancel from playMenu goes to the main menu; any other confirm or cancel that reaches
            // here restores the board's soft keys and resumes the game.
            if (cmd == cancelCommand) {
                if (playMenu == screen) {
                    showScreen(mainMenu);
                    return;
                }
                GameView.boardGame.scrollTicks = 0;
                board.removeCommand(confirmCommand);
                board.addCommand(menuCommand);
            }
            board.startGame();
            return;
        }
        // The game is paused before the move history is copied into the list screen.
        if (cmd == movesCommand) {
            state = 3;
            pauseApp();
            moveListScreen.setMoves(GameView.boardGame.moveHistory);
            showScreen(moveListScreen);
            return;
        }
        if (cmd == menuCommand || cmd == actionsCommand) {
            // The game menu opens only while animDelay is below 255. OK builds the resume variant;
            // change builds the setup variant.
            if (GameView.boardGame.animDelay < 255) {
                MidiPlayer.stopPlayer();
                pauseApp();
                gameMenu.setText(buildMenuText(cmd == menuCommand));
                gameMenu.title = getString(cmd == menuCommand ? 107 : 189);
                showScreen(gameMenu);
                state = 3;
                return;
            }
        }
        // The board thread is stopped only when loading has finished, since board may not exist
        // before then. notifyDestroyed comes last, after both loop flags are cleared.
        if (cmd == exitCommand) {
            setRunning(false);
            if (highScoreScreen != null) {
                HighScores.saveScores();
            }
            if (state < 100 && board != null) {
                board.stopBoardThread();
            }
            NetGameScreen.running = false;
            running = false;
            notifyDestroyed();
        }
    }

    /**
     * Reads "/st" plus the language number plus ".txt" as one readUTF string, so the file holds a
     * two-byte length followed by modified UTF-8. The text is split at each '\n', the character
     * before each '\n' is dropped, and '^' becomes a newline. A last line without '\n' is kept
     * whole, because p becomes length + 1. For example "ab^cX\n" yields "ab\nc".
     */
    void loadStrings() {
        int attempt = 0;
        while (attempt < 2) {
            try {
                InputStream in = getClass().getResourceAsStream(
                        "/st" + (settings[0] >> 16) + ".txt");
                DataInputStream input = new DataInputStream(in);
                String s = input.readUTF();
                input.close();
                strings = new String[193];
                int n = 0;
                int p;
                for (int st = 0; n < 193 && st < s.length(); st = p + 1) {
                    p = s.indexOf('\n', st);
                    if (p < 0) {
                        p = s.length() + 1;
                    }
                    // each line ends with a character before '\n' that is dropped
                    strings[n++] = s.substring(st, p - 1).replace('^', '\n');
                }
                // Adding 2 ends the loop after a successful read.
                attempt += 2;
            } catch (Exception e) {
                // On any failure the language is reset to 0 and the read is tried once more.
                // Language 3 with no file, for example, falls back to "/st0.txt".
                settings[0] &= 0xffff;
                attempt++;
            }
        }
    }

    /**
     * Negative indexes return null, and so does an index past the table or a table not yet loaded,
     * because the exception is caught.
     */
    static String getString(int num) {
        if (num >= 0) {
            try {
                return strings[num];
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Showing the screen already shown is a no-op, so a screen never becomes its own parent;
     * otherwise the old screen becomes the new screen's parent before the canvas repaints.
     */
    static void showScreen(TextListScreen s) {
        if (currentScreen != s) {
            s.parent = currentScreen;
            currentScreen = s;
            displayCanvas.repaint();
        }
    }

    /**
     * Animates the current screen about every 100 ms, but always sleeps at least 30 ms. If animate
     * takes 80 ms, the sleep is max(20, 30) = 30 ms.
     */
    public void run() {
        while (running) {
            if (currentScreen != null) {
                long elapsed = System.currentTimeMillis();
                currentScreen.animate();
                try {
                    Thread.sleep(Math.max(elapsed + 100L - System.currentTimeMillis(), 30L));
                } catch (Exception ex) {
                }
            }
        }
    }

    void playSoundIf(int index) {
        if ((settings[0] & 1) != 0) {
            MidiPlayer.playSong(index);
        }
    }

    void vibrateIf() {
        if ((settings[0] & 2) != 0) {
            MidiPlayer.vibrate();
        }
    }

    /**
     * Needs currentScreen.parent to be non-null. The grandparent is saved first, because
     * showScreen sets the parent's parent to the screen being left; restoring it keeps two screens
     * from pointing at each other. Example: main to play to start, then goBack shows play with
     * main restored as its parent.
     */
    void goBack() {
        TextListScreen s = currentScreen.parent.parent;
        showScreen(currentScreen.parent);
        currentScreen.parent = s;
        if (board != null && currentScreen == board) {
            board.startGame();
        }
    }

    /**
     * Shows the loading progress and also holds the loading routine that builds the whole UI;
     * after the first run it is reused to rebuild the UI after a language change.
     */
    class LoaderScreen extends TextListScreen implements Runnable {
        Image logoImage;
        int progress;
        boolean skipLoading;
        int[] stepDelays;
        Image[] frames;

        /**
         * Progress steps run from 1 to 10; each repaints and then pauses 100 ms so the step can be
         * seen.
         */
        protected final void advanceProgress(int value) {
            progress = value;
            repaint();
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }

        /**
         * Publishes the app through TextListScreen.game so screens can reach it. If the logo image
         * fails to load it stays null and paint skips it.
         */
        LoaderScreen(Chess game) {
            super(null, 0xffff00, 0xff0000, 0xffc845, 0xffff00, false);
            logoImage = null;
            progress = 0;
            stepDelays = new int[20];
            frames = new Image[4];
            TextListScreen.game = game;
            try {
                logoImage = Image.createImage("/Cybiko.png");
            } catch (Exception e) {
            }
        }

        /**
         * With skipLoading false it is the first load: locale, scores, images, songs, the sound
         * question, the board, and waits at checkpoints while paused. With skipLoading true it
         * rebuilds only the strings, commands and menus, reusing the board, images and main menu.
         */
        public void run() {
            // Kept so the reload path can restore the cursor position changed below.
            int oldCursorY = cursorY;
            if (!skipLoading) {
                try {
                    // pick the UI language
                    String locale = System.getProperty("microedition.locale");
                    try {
                        locale = game.getAppProperty("Lang");
                    } catch (Exception exc) {
                    }
                    int index = "en".indexOf(locale.toLowerCase());
                    if (index < 0) {
                        index = 0;
                    }
                    settings[0] &= 0xffff;
                    // The match position halved becomes the language number in the high 16 bits of
                    // settings[0].
                    settings[0] |= index / 2 << 16;
                } catch (Exception ex) {
                }
                HighScores.loadScores();
            } else {
                board.parent = null;
            }
            // Strings must be loaded before any Command or menu, because every label comes from
            // the table.
            loadStrings();
            copyrightLine = getString(28);
            menuCommand = new Command(getString(30), Command.SCREEN, 1);
            refuseCommand = new Command(getString(31), Command.SCREEN, 2);
            selectCommand = new Command(getString(32), Command.OK, 1);
            cancelCommand = new Command(getString(33), Command.BACK, 2);
            confirmCommand = new Command(getString(34), Command.OK, 1);
            actionsCommand = new Command(getString(189), Command.SCREEN, 2);
            startCommand = new Command(getString(26), Command.SCREEN, 1);
            movesCommand = new Command(getString(125), Command.SCREEN, 2);
            exitCommand = new Command(getString(27), Command.BACK, 2);
            nextCommand = new Command(getString(35), Command.OK, 1);
            noCommand = new Command(getString(36), Command.BACK, 2);
            yesCommand = new Command(getString(37), Command.OK, 1);
            acceptCommand = new Command(getString(38), Command.OK, 1);
            infoCommand = new Command(getString(43), Command.SCREEN, 1);
            newGameCommand = new Command(getString(137), Command.SCREEN, 1);
            taskCommand = new Command(getString(158), Command.SCREEN, 2);
            declineCommand = new Command(getString(176), Command.SCREEN, 2);
            cursorY = -16;
            setListener(game);
            addCommand(exitCommand);
            if (!skipLoading) {
                // The loader becomes visible only on the first load, and each Chess.waitUntilReady
                // checkpoint holds loading while the app is paused.
                showScreen(this);
                Chess.waitUntilReady(0);
                advanceProgress(1);
                try {
                    // A missing image is ignored and its field stays as it was.
                    backImage = Image.createImage("/Back.png");
                    cursorImage = Image.createImage("/tws.png");
                    NetGameScreen.fieldImage = Image.createImage("/wnd.png");
                    tile = Image.createImage("/obv.png");
                    handImage = Image.createImage("/hand.png");
                } catch (IOException ex) {
                }
            }
            resultScreen = createMenu(7, false, confirmCommand, null);
            rankedResultScreen = createMenu(7, false, confirmCommand, null);
            if (!skipLoading) {
                Chess.waitUntilReady(0);
            }
            gameMenu = createMenu(107, true, selectCommand, cancelCommand);
            advanceProgress(2);
            helpMenu = createMenu(93, true, selectCommand, cancelCommand);
            helpMenu.setText(
                    getString(105) + "\n"
                    + getString(106) + "\n"
                    + getString(181) + "\n"
                    + getString(94));
            helpPageScreen = createMenu(105, false, null, cancelCommand);
            settingsMenu = game.createMenu(94, true, selectCommand, cancelCommand);
            levelMenu = game.createMenu(104, true, selectCommand, cancelCommand);
            modesHelpMenu = game.createMenu(105, true, selectCommand, cancelCommand);
            modesHelpMenu.setText(getString(51));
            controlsHelpScreen = game.createMenu(106, false, null, cancelCommand);
            controlsHelpScreen.setText(getString(19));
            if (!skipLoading) {
                Chess.waitUntilReady(0);
            }
            advanceProgress(3);
            languageMenu = game.createMenu(169, true, selectCommand, cancelCommand);
            languageMenu.setText(getString(170));
            if (!skipLoading) {
                try {
                    // Caption -1 gives the main menu no text title; an image is shown in its
                    // place.
                    mainMenu = createMenu(-1, true, selectCommand, exitCommand);
                    mainMenu.titleImg = Image.createImage("/mmimg.png");
                    Chess.waitUntilReady(0);
                } catch (Exception exc) {
                }
            } else {
                // On reload the existing main menu is kept but receives the newly built commands.
                mainMenu.addCommand(selectCommand);
                mainMenu.addCommand(exitCommand);
            }
            mainMenu.setText(getString(49));
            if (skipLoading) {
                // After a reload, row 2 (settings) is preselected, which is the row that led to
                // the language change.
                mainMenu.selectedIndex = 2;
            }
            playMenu = createMenu(92, true, selectCommand, cancelCommand);
            playMenu.setText(getString(51));
            advanceProgress(4);
            aboutScreen = game.createMenu(52, false, null, cancelCommand);
            aboutScreen.setText(
                    getString(7) + "\n" + getString(53) + "\n"
                    + copyrightLine);
            advanceProgress(4);
            exitScreen = createMenu(54, false, yesCommand, noCommand);
            exitScreen.setText(getString(55));
            advanceProgress(4);
            startPositionMenu = createMenu(131, true, selectCommand, cancelCommand);
            startPositionMenu.setText(getString(132));
            computerTimeMenu = createMenu(133, true, selectCommand, cancelCommand);
            computerTimeMenu.setText(getString(134));
            colorMenu = createMenu(135, true, selectCommand, cancelCommand);
            colorMenu.setText(getString(136));
            firstMoveMenu = createMenu(140, true, selectCommand, cancelCommand);
            firstMoveMenu.setText(getString(141));
            backToEditorScreen = createMenu(149, false, yesCommand, noCommand);
            backToEditorScreen.setText(getString(150));
            newOrLoadMenu = createMenu(
                    7, true, selectCommand, cancelCommand);
            newOrLoadMenu.setText(getString(151));
            moveTimeForm = createMenu(7, false, confirmCommand, cancelCommand);
            gameTimeForm = createMenu(7, false, confirmCommand, cancelCommand);
            resetScreen = createMenu(149, false, yesCommand, noCommand);
            resetScreen.setText(getString(167));
            if (!skipLoading) {
                Chess.waitUntilReady(0);
            }
            advanceProgress(5);
            dataErrorScreen = createMenu(7, false, confirmCommand, null);
            dataErrorScreen.setText(getString(56));
            loadErrorScreen = createMenu(7, false, confirmCommand, null);
            loadErrorScreen.setText(getString(57));
            moveListScreen = createMenu(125, false, null, cancelCommand);
            saveOnLeaveScreen = createMenu(54, false, yesCommand, noCommand);
            saveOnLeaveScreen.setText(getString(126));
            puzzlePageMenu = createMenu(
                    7, true, selectCommand, cancelCommand);
            puzzlePageMenu.setText(getString(156));
            taskListMenu = createMenu(
                    7, true, selectCommand, cancelCommand);
            taskScreen = createMenu(
                    7, false, null, cancelCommand);
            if (!skipLoading) {
                Chess.waitUntilReady(0);
            }
            advanceProgress(6);
            if (!skipLoading) {
                MidiPlayer.loadSongs(game);
                Chess.waitUntilReady(0);
                advanceProgress(7);
            }
            highScoreScreen = new HighScores();
            highScoreScreen.setListener(game);
            if (!skipLoading) {
                // The sound question is shown in place of the loader; the loop below yields until
                // commandAction puts the loader back.
                soundQuestionScreen = game.createMenu(
                        7, false, yesCommand, noCommand);
                soundQuestionScreen.setText(getString(168));
                showScreen(soundQuestionScreen);
                logoImage = null;
                try {
                    background = Image.createImage("/intro.png");
                } catch (IOException ex) {
                }
                // wait until the intro screen has been answered
                while (currentScreen != this) {
                    Thread.yield();
                }
            }
            advanceProgress(8);
            if (!skipLoading) {
                // The board is created only once; a reload keeps the running game.
                board = new GameView();
            }
            // The board's text is handed to BoardGame.lines and then removed from the board
            // itself, so the board does not draw it as its own text.
            board.setText(getString(25));
            BoardGame.lines = board.lines;
            board.lines = null;
            board.addCommand(menuCommand);
            board.addCommand(actionsCommand);
            board.setListener(game);
            if (!skipLoading) {
                // The loader waits for the board's own initialization to report ready before
                // checking its data.
                while (!GameView.boardGame.ready) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex1) {
                    }
                }
                Chess.waitUntilReady(0);
            }
            advanceProgress(9);
            // Missing data ends on dataErrorScreen. exitOnDataError is still true there, so its confirm exits
            // the app.
            if (HighScores.dirty || !GameView.boardGame.loaded) {
                state = 13;
                Chess.showScreen(dataErrorScreen);
                return;
            }
            advanceProgress(10);
            if (!skipLoading) {
                try {
                    // Holds the full progress bar for two seconds before the menu appears.
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
            }
            // After the first load, the animation thread starts and skipLoading becomes true for
            // later reloads. A reload instead returns to settingsMenu with its last row, the
            // language row, selected.
            if (state == 101 && !skipLoading) {
                background = null;
                state = 3;
                new Thread(game).start();
                skipLoading = true;
                Chess.showScreen(mainMenu);
            } else if (skipLoading) {
                state = 3;
                previousScreen = mainMenu;
                settingsMenu.setText(settingsSummary());
                settingsMenu.selectedIndex = settingsMenu.lines.length - 1;
                cursorY = oldCursorY;
                Chess.showScreen(settingsMenu);
            }
        }

        /**
         * The logo is drawn over the normal screen, centred horizontally at height 149.
         */
        public void paint(Graphics g) {
            super.paint(g);
            if (logoImage != null) {
                g.drawImage(logoImage, screenWidth / 2, 149, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
}
