import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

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
 * The MIDlet owns every menu screen and routes all their commands through commandAction. State
 * values of 100 and above mean loading is still in progress; lower values mean menus or play.
 */
public class Chess extends MIDlet implements CommandListener, Runnable {
    static Display display;
    static GameView board;
    Image backImage;

    private TextListScreen settingsScreen;
    private TextListScreen settingsDetailScreen;
    private TextListScreen editScreen;
    private TextListScreen exitScreen;
    private TextListScreen listScreen;
    private TextListScreen endScreen;

    TextListScreen mainMenu;
    TextListScreen gameTypeMenu;
    TextListScreen playMenu;
    HighScores textScreen;
    TextListScreen shareScreen;
    TextListScreen newGameScreen;
    TextListScreen aboutScreen;
    TextListScreen statsScreen;
    TextListScreen timeMenu;
    TextListScreen quitMenu;
    TextListScreen sideMenu;
    TextListScreen optionsMenu;
    TextListScreen soundMenu;
    TextListScreen animationMenu;
    TextListScreen themeMenu;
    TextListScreen difficultyMenu;
    TextListScreen timeForm;
    TextListScreen blitzForm;
    TextListScreen boardForm;
    TextListScreen sizeMenu;
    TextListScreen moveMenu;
    TextListScreen resetScreen;
    TextListScreen speedMenu;
    TextListScreen introScreen;
    TextListScreen boardScreen;
    TextListScreen previousScreen;
    static TextListScreen currentScreen = null;
    static ChessCanvas loadingScreen;
    private TextBox textBox = null;
    private TextListScreen resignScreen;
    NetGameScreen helpScreen;
    private int loadStep = 0;
    public int state;
    private static String label;

    Command okCommand;
    private Command closeCommand;
    Command selectCommand;
    Command cancelCommand;
    Command confirmCommand;
    Command changeCommand;
    Command startCommand;
    Command helpCommand;
    Command exitCommand;
    Command noCommand;
    Command quitCommand;
    Command yesCommand;
    Command newGameCommand;
    Command moreCommand;
    Command auxCommand;
    Command continueCommand;
    private Command infoCommand;
    boolean resultFlag = true;
    boolean running = true;
    private LoaderScreen loader;
    /**
     * Index 0 packs flags: bit 1 sound, bit 2 vibration, bit 4 hints, bit 8 animation, and
     * saved-game bits 16..512. Its high 16 bits hold the language number. Indexes 1 and 2 hold the
     * slider values for timeForm and blitzForm, index 3 holds the level, and indexes 4..7 hold ten
     * solved-slot bits per puzzle page.
     */
    static int[] settings = {1, 5, 1, 0, 0, 0, 0, 0};
    /**
     * Maps each visible row of gameTypeMenu to the action id that the switch in commandAction
     * handles. Entries past the rows built last time keep stale values.
     */
    static int[] menuIds = new int[16];
    public static boolean ready;
    private static String[] strings;

    /**
     * Four toggle rows, each a label followed by "\r1" or "\r0", in the order the settings switch
     * toggles them (bits 1, 2, 4, 8). The language row is added only when the screen is opened
     * from the main menu and the language list has more than one entry.
     */
    final String settingsSummary() {
        return getString(95) + ((settings[0] & 1) != 0 ? "\r1" : "\r0") + '\n'
                + getString(96) + ((settings[0] & 2) != 0 ? "\r1" : "\r0") + '\n'
                + getString(142) + ((settings[0] & 4) != 0 ? "\r1" : "\r0") + '\n'
                + getString(143) + ((settings[0] & 8) != 0 ? "\r1" : "\r0")
                + (previousScreen == mainMenu && speedMenu.lines.length > 1
                ? "\n" + getString(169) : "");
    }

    /**
     * A slot number 0..39 becomes a row label plus a page caption. For example, 23 gives label "
     * 4" on one line and string 162 on the next.
     */
    final String pageLabel(int i) {
        return getString(157) + ' ' + (1 + i % 10) + '\n' + getString(160 + i / 10);
    }

    /**
     * One row per slot of puzzle page i. Row n reads bit n-1 of settings[i + 4].
     */
    final String slotList(int i) {
        String s = "";
        for (int n = 1; n < 10 + 1; n++) {
            s += getString(157) + ' ' + n + ((settings[i + 4] & 1 << n - 1) != 0 ? "\r1" : "\r0");
            if (n < 11) {
                s += '\n';
            }
        }
        return s;
    }

    /**
     * Tests the saved-game bit for the current opponent type and mode. The base is 16 against the
     * computer or 128 for two players, shifted by 0, 1 or 2 for modes 0, 25 and other. For
     * example, computer play in mode 25 tests bit 32.
     */
    final boolean canSave() {
        return (settings[0] & (BoardGame.vsComputer
                ? 16 : 128) << (BoardGame.mode == 0
                ? 0 : (BoardGame.mode == 25
                ? 1 : 2))) != 0;
    }

    final boolean isHintOn() {
        return (settings[0] & 4) != 0;
    }

    final boolean isAnimationOn() {
        return (settings[0] & 8) != 0;
    }

    /**
     * Builds the game menu text and fills menuIds. Every candidate entry consumes one action id
     * whether it is shown or not, so ids 0..7 stay fixed and match the cases in commandAction.
     */
    final String buildMenuText(boolean canResume) {
        int i = 0, n = 0;
        boolean c = BoardGame.vsComputer,
                d = (GameView.game2.whiteToMove != GameView.game2.playerWhite);
        boolean s = (BoardGame.mode >= 256);
        String a = "";
        if (!s && canResume) {
            menuIds[i++] = n++;
            a += getString(99) + "\n";
        } else {
            n++;
        }
        if (!s && canSave() && canResume) {
            a += getString(100) + "\n";
            menuIds[i++] = n++;
        } else {
            n++;
        }
        if (!s && canResume) {
            a += getString(144) + "\n";
            menuIds[i++] = n++;
        } else {
            n++;
        }
        if (!s && !canResume) {
            a += getString(145) + "\n";
            menuIds[i++] = n++;
        } else {
            n++;
        }
        if (!s && (!c || d) && !canResume) {
            a += getString(146) + "\n";
            menuIds[i++] = n++;
        } else {
            n++;
        }
        if (!s && c && !d) {
            if (!GameView.game2.menuShown && !canResume) {
                a += getString(147) + "\n";
                menuIds[i++] = n++;
            } else {
                n++;
            }
        } else {
            n++;
        }
        if (!s && (!c || d)) {
            if (!GameView.game2.menuShown && !canResume) {
                a += getString(148) + "\n";
                menuIds[i++] = n++;
            } else {
                n++;
            }
        } else {
            n++;
        }
        if (!s && BoardGame.mode > 0 && canResume) {
            a += getString(149) + "\n";
            menuIds[i++] = n++;
        } else {
            n++;
        }
        // When canResume is set, string 102 supplies four rows mapped to ids 8..11. Otherwise a
        // single help row maps to id 13.
        if (!s) {
            if (canResume) {
                a += getString(102);
                for (int r = 0; r < 0 + 4; r++) {
                    menuIds[i++] = n++;
                }
            }
            if (!canResume) {
                a += getString(125);
                menuIds[i++] = 0 + 13;
            }
        } else {
            // In puzzle modes (256 and up) every earlier branch has skipped, so n is 8 here. The
            // loop plus the override yields ids 8, 12, 9, 10, 11 for the five rows of string 159.
            a = getString(159);
            for (int r = 0; r < 0 + 5; r++) {
                menuIds[i++] = n;
                if (r != 1) {
                    n++;
                }
            }
            menuIds[1] = n;
        }
        return a;
    }

    final String helpText() {
        return getString(103);
    }

    /**
     * A caption of -1 gives a null title, because getString returns null for negative numbers.
     */
    final TextListScreen createMenu(int caption, boolean maxHeight, Command left, Command right) {
        TextListScreen result = new TextListScreen(getString(caption), 0xfffffe, 0xff0000, 0xffc845, 0xfafafa, maxHeight);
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

    public static void setRunning(boolean value) {
        ready = value;
    }

    /**
     * Blocks the loader thread in 100 ms steps while the app is paused. The count argument is not
     * used.
     */
    public static void waitUntilReady(int count) {
        while (!ready) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
    }

    public Chess() {
        // Cleared so the loader thread waits at its checkpoints until startApp sets ready.
        ready = false;
        display = Display.getDisplay(this);
        loadingScreen = new ChessCanvas();
        loader = new LoaderScreen(this);
        state = 102;
    }

    public void startApp() throws MIDletStateChangeException {
        if (state >= 100) {
            if (state == 100) {
                showScreen(loader);
            }
            // The first start moves to state 101 and runs the loader on its own thread. Later
            // starts skip this because state is no longer 102.
            if (state == 102) {
                state = 101;
                display.setCurrent(loadingScreen);
                new Thread(loader).start();
            }
            setRunning(true);
        }
        if (board != null && currentScreen == board) {
            board.startGame();
        }
    }

    public void pauseApp() {
        MidiPlayer.stopPlayer();
        // While loading, pausing only clears ready, so the loader stops at its next checkpoint.
        // During play the game is ended instead.
        if (state >= 100 || board == null) {
            setRunning(false);
        } else {
            board.endGame();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Setting ready here releases a loader thread that is blocked in waitUntilReady. Clearing
        // running ends the animation loop.
        if (state >= 100 || board == null) {
            setRunning(true);
        } else {
            if (textScreen != null) {
                HighScores.saveScores();
            }
            board.showMenu();
        }
        NetGameScreen.running = false;
        running = false;
    }

    /**
     * Finds the next unsolved slot after base on the same page of ten, wrapping around. For
     * example, base 23 with slots 4 and 5 of page 2 solved returns 26. If every other slot is
     * solved, base itself is returned.
     */
    int findFreeSlot(int base) {
        int s = (base + 1) % 10;
        while (s != base % 10 && (settings[4 + base / 10] & 1 << s) != 0) {
            s = (s + 1) % 10;
        }
        return s + 10 * (base / 10);
    }

    /**
     * Several branches replace cmd and fall through, so the generic handlers at the end (start,
     * confirm, help, ok/change, exit) also serve those menus. Keep the order of the trailing
     * checks.
     */
    public void commandAction(Command cmd, Displayable s) {
        TextListScreen screen = currentScreen;
        if (cmd == confirmCommand && loader == screen) {
            state = 3;
            showScreen(mainMenu);
            return;
        }
        if (screen == board) {
            if (cmd == newGameCommand) {
                board.endGame();
                if (BoardGame.vsComputer) {
                    showScreen(optionsMenu);
                } else {
                    board.resetAndStart();
                }
                return;
            }
            if (cmd == cancelCommand) {
                // Stage 27 is stepped back to 26 without leaving the board.
                if (BoardGame.gameState == 27) {
                    BoardGame.gameState = 26;
                    board.addCommand(newGameCommand);
                } else {
                    board.endGame();
                    if (GameView.game2.scrollTicks != 0) {
                        showScreen(mainMenu);
                    } else if (BoardGame.gameState >= 25
                            && BoardGame.gameState <= 28) {
                        showScreen(sideMenu);
                    } else {
                        goBack();
                    }
                }
                return;
            }
            if (cmd == confirmCommand && BoardGame.gameState == 28) {
                board.resumeMatch();
                return;
            }
            if (cmd == moreCommand) {
                board.endGame();
                moveMenu.removeCommand(confirmCommand);
                moveMenu.addCommand(cancelCommand);
                showScreen(moveMenu);
                return;
            }
            if (cmd == yesCommand) {
                if (BoardGame.gameState == 19) {
                    BoardGame.searching = true;
                    board.endGame();
                    moveMenu.addCommand(confirmCommand);
                    moveMenu.removeCommand(cancelCommand);
                    BoardGame.level = findFreeSlot(BoardGame.level);
                    moveMenu.setText(pageLabel(BoardGame.level));
                    showScreen(moveMenu);
                    // refreshGame resets the mode, so it is kept across the call
                    int mode = BoardGame.mode;
                    board.refreshGame();
                    BoardGame.mode = mode;
                    GameView.game2.loadPosition(BoardGame.level);
                    BoardGame.searching = false;
                } else {
                    board.addCommand(okCommand);
                    board.addCommand(moreCommand);
                    board.updateMenu();
                }
                return;
            }
            // Quit, or confirm at stage 19, returns to the puzzle page list.
            if (cmd == quitCommand || cmd == confirmCommand && BoardGame.gameState == 19) {
                board.endGame();
                showScreen(boardForm);
                return;
            }
        }
        if (cmd == cancelCommand
                && (board == screen || state == 12 || state == 2 || resignScreen == screen)
                || cmd == quitCommand && exitScreen == screen) {
            state = 3;
            pauseApp();
            showScreen(mainMenu);
            return;
        }
        if (screen == mainMenu) {
            previousScreen = mainMenu;
            if (cmd == selectCommand) {
                // The row order must match the text from string 49.
                switch (mainMenu.selectedIndex) {
                    case 0:
                        board.removeCommand(cancelCommand);
                        board.addCommand(okCommand);
                        board.addCommand(changeCommand);
                        GameView.game2.scrollTicks = 0;
                        board.title = null;
                        board.lines = null;
                        // Falls through to the startCommand handler, which opens playMenu.
                        cmd = startCommand;
                        break;
                    case 1:
                        showScreen(aboutScreen);
                        return;
                    case 2:
                        statsScreen.setText(settingsSummary());
                        showScreen(statsScreen);
                        return;
                    case 3:
                        HighScores.lastRank = -1;
                        HighScores.unusedCounter = 0;
                        textScreen.addCommand(cancelCommand);
                        textScreen.removeCommand(confirmCommand);
                        showScreen(textScreen);
                        state = 5;
                        return;
                    case 4:
                        listScreen.scrollOffset = 0;
                        showScreen(listScreen);
                        state = 4;
                        return;
                    case 5:
                        GameView.game2.scrollTicks = 1;
                        BoardGame.analysisMode = false;
                        board.setText("");
                        board.title = getString(24);
                        board.removeCommand(board.leftCommand);
                        board.removeCommand(board.rightCommand);
                        board.setListener(this);
                        board.addCommand(cancelCommand);
                        board.startGame();
                        return;
                    case 6:
                        HighScores.saveScores();
                        // Handled by the shared exit code at the end of this method.
                        cmd = exitCommand;
                        break;
                    default:
                        break;
                }
            } else {
                cmd = exitCommand;
            }
        } else if (aboutScreen == screen) {
            if (cmd == selectCommand) {
                if (aboutScreen.selectedIndex == 2 || aboutScreen.selectedIndex == 3) {
                    editScreen.title = aboutScreen.lines[aboutScreen.selectedIndex];
                    editScreen.setText(getString(186 + aboutScreen.selectedIndex - 2));
                    showScreen(editScreen);
                } else {
                    showScreen(aboutScreen.selectedIndex == 0 ? settingsScreen : settingsDetailScreen);
                }
            } else {
                showScreen(previousScreen);
            }
            return;
        } else if (screen == editScreen) {
            goBack();
            return;
        } else if (statsScreen == screen) {
            // Toggling rebuilds the text, so the scroll position and selected row are restored
            // afterwards.
            int oldScroll = statsScreen.scrollOffset;
            if (cmd == selectCommand) {
                switch (statsScreen.selectedIndex + 0) {
                    case 0:
                        settings[0] ^= 1;
                        statsScreen.setText(settingsSummary());
                        statsScreen.selectedIndex = 0;
                        if ((settings[0] & 1) != 0) {
                            playSoundIf(1);
                        } else {
                            MidiPlayer.stopPlayer();
                        }
                        break;
                    case 1:
                        settings[0] ^= 2;
                        statsScreen.setText(settingsSummary());
                        statsScreen.selectedIndex = 1;
                        playAlertIf();
                        break;
                    case 2:
                        settings[0] ^= 4;
                        GameView.game2.updateMoveHighlights();
                        statsScreen.setText(settingsSummary());
                        statsScreen.selectedIndex = 2;
                        break;
                    case 3:
                        settings[0] ^= 8;
                        GameView.game2.updateSelectionHighlights();
                        statsScreen.setText(settingsSummary());
                        statsScreen.selectedIndex = 3;
                        break;
                    case 4:
                        // The language number lives in the high 16 bits. If the selection lies
                        // below the visible rows, the list is scrolled so it is the last visible
                        // row. For example, index 5 with 4 visible rows gives offset 2.
                        speedMenu.selectedIndex = settings[0] >> 16;
                        if (speedMenu.selectedIndex >= speedMenu.visibleCount) {
                            speedMenu.scrollOffset = speedMenu.selectedIndex + 1
                                    - speedMenu.visibleCount;
                        }
                        showScreen(speedMenu);
                        return;
                    default:
                        break;
                }
                statsScreen.scrollOffset = oldScroll;
                statsScreen.animPhase = 0;
                statsScreen.animate();
                statsScreen.repaint();
            } else {
                HighScores.saveScores();
                showScreen(previousScreen);
            }
            return;
        } else if (playMenu == screen) {
            if (cmd == selectCommand) {
                previousScreen = playMenu;
                board.endGame();
                board.setListener(this);
                BoardGame.vsComputer = true;
                BoardGame.analysisMode = false;
                switch (playMenu.selectedIndex) {
                    case 0:
                        showScreen(sideMenu);
                        return;
                    case 1:
                        BoardGame.vsComputer = false;
                        showScreen(sideMenu);
                        return;
                    case 2:
                        board.addCommand(helpCommand);
                        BoardGame.analysisMode = true;
                        helpScreen = new NetGameScreen();
                        return;
                    case 3:
                        boardForm.title = playMenu.lines[playMenu.selectedIndex];
                        showScreen(boardForm);
                        return;
                    default:
                        board.removeCommand(confirmCommand);
                        board.addCommand(okCommand);
                        board.refreshGame();
                        board.resetAndStart();
                        break;
                }
            } else {
                showScreen(mainMenu);
            }
            return;
        } else if (timeMenu == screen) {
            if (cmd != selectCommand) {
                goBack();
                return;
            }
            // Rows 0..5 pick a level. Any later row loads the saved computer game.
            if (timeMenu.selectedIndex < 6) {
                GameView.game2.difficulty = timeMenu.selectedIndex;
                settings[3] = timeMenu.selectedIndex;
                board.removeCommand(confirmCommand);
                board.addCommand(okCommand);
                showScreen(soundMenu);
                return;
            }
            BoardGame.vsComputer = true;
            if (!GameView.game2.loadGame()) {
                state = 15;
                showScreen(resignScreen);
                return;
            }
            GameView.game2.newGame = false;
            board.removeCommand(confirmCommand);
            board.addCommand(okCommand);
            GameView.game2.scrollTicks = 0;
            cmd = confirmCommand;
        } else if (settingsScreen == screen || settingsDetailScreen == screen) {
            if (settingsScreen == screen && cmd == selectCommand) {
                editScreen.title = settingsScreen.lines[settingsScreen.selectedIndex];
                editScreen.setText(getString(182 + settingsScreen.selectedIndex));
                showScreen(editScreen);
            } else {
                showScreen(aboutScreen);
            }
            return;
        } else if (gameTypeMenu == screen) {
            if (cmd == selectCommand) {
                previousScreen = gameTypeMenu;
                // The selected row is translated through menuIds, so the case numbers are action
                // ids, not row positions.
                switch (menuIds[gameTypeMenu.selectedIndex]) {
                    case 0:
                        // At stage 4 or at 16 and above nothing is written. cmd becomes null so no
                        // handler further down runs.
                        if (BoardGame.gameState != 4) {
                            if (BoardGame.gameState < 16) {
                                if (!GameView.game2.saveGame()) {
                                    // A false resultFlag keeps the confirm on endScreen from
                                    // exiting the app.
                                    resultFlag = false;
                                    state = 13;
                                    showScreen(endScreen);
                                    return;
                                }
                                cmd = confirmCommand;
                            } else {
                                cmd = null;
                            }
                        } else {
                            cmd = null;
                        }
                        // Same bit layout as canSave, set only when a game was written. For
                        // example, a two-player game in mode 26 sets bit 512.
                        int saved = (BoardGame.vsComputer ? 16 : 128)
                                << (BoardGame.mode == 0 ? 0
                                : (BoardGame.mode == 25 ? 1 : 2));
                        if (cmd != null) settings[0] |= saved;
                        GameView.game2.scrollTicks = 0;
                        board.removeCommand(confirmCommand);
                        board.addCommand(okCommand);
                        break;
                    case 1:
                        if (GameView.game2.loadGame()) {
                            GameView.game2.newGame = false;
                            board.removeCommand(cancelCommand);
                            board.addCommand(okCommand);
                            board.addCommand(changeCommand);
                            GameView.game2.scrollTicks = 0;
                            cmd = confirmCommand;
                            break;
                        }
                        state = 15;
                        showScreen(resignScreen);
                        return;
                    case 2:
                        if (BoardGame.searcher != null) {
                            BoardGame.searcher.searchLimit = 6;
                        }
                        BoardGame.gameState = 18;
                        GameView.game2.redrawNeeded = true;
                        GameView.game2.pendingPromotion = true;
                        cmd = confirmCommand;
                        break;
                    case 3:
                        GameView.game2.flipBoard();
                        cmd = confirmCommand;
                        break;
                    case 4:
                        board.flipBoard();
                        cmd = confirmCommand;
                        break;
                    case 5:
                        board.setInputDelay();
                        cmd = confirmCommand;
                        break;
                    case 6:
                        board.finishGame();
                        cmd = confirmCommand;
                        break;
                    case 7:
                        showScreen(themeMenu);
                        return;
                    case 8:
                        board.updateMenu();
                        cmd = confirmCommand;
                        break;
                    case 9:
                        showScreen(aboutScreen);
                        return;
                    case 10:
                        statsScreen.setText(settingsSummary());
                        showScreen(statsScreen);
                        return;
                    case 11:
                        if (BoardGame.searcher != null
                                && BoardGame.mode >= 256) {
                            BoardGame.searcher.searchLimit = 6;
                        }
                        showScreen(BoardGame.mode >= 256
                                ? mainMenu : boardScreen);
                        return;
                    case 12:
                        moveMenu.removeCommand(confirmCommand);
                        moveMenu.addCommand(cancelCommand);
                        showScreen(moveMenu);
                        return;
                    case 13:
                        cmd = helpCommand;
                        break;
                    default:
                        break;
                }
            } else {
                board.removeCommand(confirmCommand);
                board.addCommand(okCommand);
                GameView.game2.scrollTicks = 0;
                cmd = confirmCommand;
            }
        } else if (screen == sideMenu) {
            if (cmd != selectCommand) {
                showScreen(playMenu);
                return;
            }
            int index = sideMenu.selectedIndex;
            difficultyMenu.title = sideMenu.lines[index];
            board.refreshGame();
            // Rows 0..2 select modes 0, 25 and 26. When a save exists for that mode,
            // difficultyMenu offers a new game or loading the save.
            if (index == 0) {
                BoardGame.mode = 0;
                if (!canSave()) {
                    if (BoardGame.vsComputer) {
                        showScreen(optionsMenu);
                    } else {
                        board.resetAndStart();
                    }
                } else {
                    showScreen(difficultyMenu);
                }
                return;
            } else if (index == 1) {
                BoardGame.mode = 25;
                if (!canSave()) {
                    board.startNewMatch(25, sideMenu.lines[index]);
                } else {
                    showScreen(difficultyMenu);
                }
                return;
            } else if (index == 2) {
                BoardGame.mode = 26;
                if (!canSave()) {
                    board.startNewMatch(26, sideMenu.lines[index]);
                } else {
                    showScreen(difficultyMenu);
                }
                return;
            }
        } else if (optionsMenu == screen) {
            if (cmd != selectCommand) {
                goBack();
                return;
            }
            switch (optionsMenu.selectedIndex) {
                case 0:
                    timeMenu.setText(helpText());
                    timeMenu.selectedIndex = settings[3];
                    showScreen(timeMenu);
                    break;
                case 1:
                    timeForm.title = optionsMenu.lines[1];
                    timeForm.setText(getString(152) + getString(154));
                    timeForm.sliderVal = settings[1];
                    timeForm.maxMinus = 1;
                    timeForm.maxPlus = 300;
                    showScreen(timeForm);
                    break;
                case 2:
                    blitzForm.title = optionsMenu.lines[2];
                    blitzForm.setText(getString(153) + getString(155));
                    blitzForm.sliderVal = settings[2];
                    blitzForm.maxMinus = 1;
                    blitzForm.maxPlus = 300;
                    showScreen(blitzForm);
                    break;
                default:
                    break;
            }
        } else if (screen == soundMenu) {
            if (cmd == selectCommand) {
                GameView.game2.setPlayerSide(soundMenu.selectedIndex == 0);
                if (BoardGame.mode == 26) {
                    showScreen(animationMenu);
                } else {
                    board.resetAndStart();
                }
            } else {
                goBack();
            }
            return;
        } else if (screen == animationMenu) {
            if (cmd == selectCommand) {
                BoardGame.startWhite = animationMenu.selectedIndex == 0;
                board.resetAndStart();
            } else {
                goBack();
            }
            return;
        } else if (screen == themeMenu) {
            if (cmd == yesCommand) {
                board.loadMatch(BoardGame.mode,
                        sideMenu.lines[BoardGame.mode == 25 ? 1 : 2]);
            } else {
                goBack();
            }
            return;
        } else if (screen == difficultyMenu) {
            if (cmd != selectCommand) {
                goBack();
                return;
            }
            // Row 0 starts a new game. Any other row loads the saved game.
            if (difficultyMenu.selectedIndex == 0) {
                if (BoardGame.mode == 0) {
                    if (BoardGame.vsComputer) {
                        showScreen(optionsMenu);
                    } else {
                        board.resetAndStart();
                    }
                } else {
                    board.startNewMatch(BoardGame.mode, difficultyMenu.title);
                }
                return;
            }
            if (!GameView.game2.loadGame()) {
                state = 15;
                showScreen(resignScreen);
                return;
            }
            GameView.game2.newGame = false;
            board.removeCommand(cancelCommand);
            board.addCommand(okCommand);
            board.addCommand(changeCommand);
            GameView.game2.scrollTicks = 0;
            cmd = confirmCommand;
        } else if (screen == timeForm || screen == blitzForm) {
            if (cmd == confirmCommand) {
                if (screen == timeForm) {
                    settings[1] = timeForm.sliderVal;
                    // The slider holds seconds, so 30 becomes 30000 ms.
                    BoardGame.timeLimit = settings[1] * 1000;
                } else {
                    settings[2] = blitzForm.sliderVal;
                    // The slider holds minutes, so 5 becomes 300000 ms.
                    BoardGame.timeLeft = settings[2] * 60 * 1000;
                }
                board.removeCommand(confirmCommand);
                board.addCommand(okCommand);
                showScreen(soundMenu);
            } else {
                goBack();
            }
            return;
        } else if (screen == boardForm) {
            if (cmd == selectCommand) {
                // Rows 0..3 are puzzle pages, shown as modes 256..259. Any later row offers the
                // reset.
                if (boardForm.selectedIndex < 4) {
                    sizeMenu.title = boardForm.lines[boardForm.selectedIndex];
                    sizeMenu.setText(slotList(boardForm.selectedIndex));
                    // preselect the first unsolved slot
                    int i = 0;
                    while (i < 9 && (settings[4 + boardForm.selectedIndex] & 1 << i) != 0) {
                        i++;
                    }
                    sizeMenu.selectedIndex = i;
                    // Scrolls so the preselected row is visible. For example, row 6 with 4 visible
                    // rows gives offset 3.
                    sizeMenu.scrollOffset = i + 1 - sizeMenu.visibleCount < 0
                            ? 0 : i + 1 - sizeMenu.visibleCount;
                    BoardGame.vsComputer = true;
                    board.refreshGame();
                    BoardGame.mode = boardForm.selectedIndex + 256;
                    showScreen(sizeMenu);
                } else {
                    showScreen(resetScreen);
                }
            } else {
                showScreen(playMenu);
            }
            return;
        } else if (screen == sizeMenu) {
            if (cmd == selectCommand) {
                // The slot number is page * 10 + row, for example page 2 row 3 gives 23.
                GameView.game2.loadPosition(boardForm.selectedIndex * 10 + sizeMenu.selectedIndex);
                moveMenu.title = sizeMenu.title;
                moveMenu.addCommand(confirmCommand);
                moveMenu.setText(pageLabel(BoardGame.level));
                showScreen(moveMenu);
            } else {
                goBack();
            }
            return;
        } else if (screen == moveMenu) {
            if (cmd == confirmCommand) {
                board.title = moveMenu.title;
                board.startNewRound();
            } else {
                goBack();
                if (currentScreen == board) {
                    board.startGame();
                }
            }
            return;
        } else if (screen == resetScreen) {
            if (cmd == yesCommand) {
                // Clears the solved-slot bits of all four puzzle pages.
                for (int i = 4; i < 8; i++) {
                    settings[i] = 0;
                }
            }
            goBack();
            return;
        } else if (screen == introScreen) {
            if (cmd == yesCommand) {
                // The intro answer sets or clears the sound bit. Showing the loader again ends the
                // loader thread's wait loop.
                settings[0] |= 1;
                playSoundIf(0);
            } else {
                settings[0] &= ~1;
            }
            showScreen(loader);
            return;
        } else if (screen == speedMenu) {
            if (cmd == selectCommand) {
                // Keeps the low 16 flag bits and stores the new language number above them. The
                // loader then reruns on this thread with skipLoading set, rebuilding strings,
                // commands and menus in the new language.
                settings[0] &= 0xffff;
                settings[0] |= speedMenu.selectedIndex << 16;
                HighScores.saveScores();
                loader.run();
            } else {
                goBack();
            }
            return;
        } else if (screen == quitMenu) {
            goBack();
            if (board == currentScreen) {
                board.startGame();
            }
            return;
        }
        // There is no return here. After the save the method continues, and none of the later
        // checks match this screen.
        if (screen == boardScreen) {
            if (cmd == yesCommand) {
                if (!GameView.game2.saveGame()) {
                    resultFlag = false;
                    state = 13;
                    showScreen(endScreen);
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
        if (screen == board
                && (cmd == noCommand || cmd == selectCommand)) {
            // 53 is the key code of the '5' key in MIDP.
            board.keyPressed(53);
            return;
        }
        if (screen == listScreen || screen == textScreen) {
            setRunning(false);
            showScreen(mainMenu);
            mainMenu.repaint();
            state = 3;
            return;
        }
        if (cmd == confirmCommand && screen == endScreen) {
            // Only a true resultFlag (a failed load at startup) exits. A failed save has cleared
            // it and only returns. The flag is reset afterwards for the next use.
            if (resultFlag) {
                cmd = exitCommand;
            }
            resultFlag = true;
        }
        if (cmd == startCommand) {
            state = 6;
            showScreen(playMenu);
            return;
        }
        if (cmd == confirmCommand || cmd == cancelCommand) {
            if (shareScreen == screen) {
                textScreen.addScore(HighScores.defaultName, GameView.game2.cursorTarget);
                board.refreshGame();
                state = 5;
                textScreen.addCommand(confirmCommand);
                textScreen.removeCommand(cancelCommand);
                showScreen(textScreen);
                return;
            }
            if (newGameScreen == screen) {
                board.refreshGame();
                state = 5;
                showScreen(mainMenu);
                return;
            }
            if (cmd == cancelCommand) {
                if (playMenu == screen) {
                    showScreen(mainMenu);
                    return;
                }
                GameView.game2.scrollTicks = 0;
                board.removeCommand(confirmCommand);
                board.addCommand(okCommand);
            }
            board.startGame();
            return;
        }
        if (cmd == helpCommand) {
            state = 3;
            pauseApp();
            quitMenu.setItems(GameView.game2.moveHistory);
            showScreen(quitMenu);
            return;
        }
        if (cmd == okCommand || cmd == changeCommand) {
            // The game menu opens only while animDelay is below 255. OK builds the resume variant;
            // change builds the setup variant.
            if (GameView.game2.animDelay < 255) {
                MidiPlayer.stopPlayer();
                pauseApp();
                gameTypeMenu.setText(buildMenuText(cmd == okCommand));
                gameTypeMenu.title = getString(cmd == okCommand ? 107 : 189);
                showScreen(gameTypeMenu);
                state = 3;
                return;
            }
        }
        if (cmd == exitCommand) {
            setRunning(false);
            if (textScreen != null) {
                HighScores.saveScores();
            }
            if (state < 100 && board != null) {
                board.showMenu();
            }
            NetGameScreen.running = false;
            running = false;
            notifyDestroyed();
        }
    }

    /**
     * Reads one modified-UTF string from "/st<language>.txt" and splits it at '\n' into at most
     * 193 entries. A '^' inside an entry becomes a line break.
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
                        // For the last line there is no '\n', so p - 1 equals the text length and
                        // the whole remainder is kept.
                        p = s.length() + 1;
                    }
                    // each line ends with a character before '\n' that is dropped
                    strings[n++] = s.substring(st, p - 1).replace('^', '\n');
                }
                attempt += 2;
            } catch (Exception e) {
                // On failure the language falls back to number 0 and is tried once more. A second
                // failure leaves strings as they were.
                settings[0] &= 0xffff;
                attempt++;
            }
        }
    }

    /**
     * Returns null for negative numbers, numbers past the table, or when no strings are loaded;
     * the array exception is caught.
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
     * Records the screen being left as the new screen's parent, which goBack relies on. Showing
     * the current screen again does nothing, so it never becomes its own parent.
     */
    static void showScreen(TextListScreen s) {
        if (currentScreen != s) {
            s.parent = currentScreen;
            currentScreen = s;
            loadingScreen.repaint();
        }
    }

    /**
     * Animates the current screen about every 100 ms, sleeping at least 30 ms. For example, a 20
     * ms frame sleeps 80 ms and a 90 ms frame sleeps 30 ms.
     */
    public void run() {
        while (running) {
            if (currentScreen != null && currentScreen instanceof TextListScreen) {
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

    void playAlertIf() {
        if ((settings[0] & 2) != 0) {
            MidiPlayer.vibrate2();
        }
    }

    /**
     * The current screen must have a parent. showScreen overwrites the parent's own parent with
     * the screen being left, so the grandparent is saved first and restored after the switch.
     */
    void goBack() {
        TextListScreen s = currentScreen.parent.parent;
        showScreen(currentScreen.parent);
        currentScreen.parent = s;
        if (board != null && currentScreen == board) {
            board.startGame();
        }
    }

    class LoaderScreen extends TextListScreen implements Runnable {
        Image logoImage;
        int progress;
        boolean skipLoading;
        int[] stepDelays;
        Image[] frames;

        protected final void advanceProgress(int value) {
            progress = value;
            repaint();
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }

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
         * The first run loads everything, then sets skipLoading. Later runs, after a language
         * change, only rebuild texts, commands and menus, and reuse the images, the main menu and
         * the board.
         */
        public void run() {
            int oldCursorY = cursorY;
            if (!skipLoading) {
                try {
                    // pick the UI language
                    String locale = System.getProperty("microedition.locale");
                    try {
                        locale = game.getAppProperty("Lang");
                    } catch (Exception exc) {
                    }
                    // The language number is the position in the code list divided by 2, since
                    // each code takes two characters. If no locale is available, toLowerCase
                    // throws and the language bits stay unchanged.
                    int index = "en".indexOf(locale.toLowerCase());
                    if (index < 0) {
                        index = 0;
                    }
                    settings[0] &= 0xffff;
                    settings[0] |= index / 2 << 16;
                } catch (Exception ex) {
                }
                HighScores.loadScores();
            } else {
                board.parent = null;
            }
            loadStrings();
            label = getString(28);
            // Commands are recreated on every run so their labels follow the loaded language.
            okCommand = new Command(getString(30), Command.SCREEN, 1);
            closeCommand = new Command(getString(31), Command.SCREEN, 2);
            selectCommand = new Command(getString(32), Command.OK, 1);
            cancelCommand = new Command(getString(33), Command.BACK, 2);
            confirmCommand = new Command(getString(34), Command.OK, 1);
            changeCommand = new Command(getString(189), Command.SCREEN, 2);
            startCommand = new Command(getString(26), Command.SCREEN, 1);
            helpCommand = new Command(getString(125), Command.SCREEN, 2);
            exitCommand = new Command(getString(27), Command.BACK, 2);
            noCommand = new Command(getString(35), Command.OK, 1);
            quitCommand = new Command(getString(36), Command.BACK, 2);
            yesCommand = new Command(getString(37), Command.OK, 1);
            continueCommand = new Command(getString(38), Command.OK, 1);
            infoCommand = new Command(getString(43), Command.SCREEN, 1);
            newGameCommand = new Command(getString(137), Command.SCREEN, 1);
            moreCommand = new Command(getString(158), Command.SCREEN, 2);
            auxCommand = new Command(getString(176), Command.SCREEN, 2);
            // Moved off screen during loading; a rerun restores the saved value at the end.
            cursorY = -16;
            setListener(game);
            addCommand(exitCommand);
            if (!skipLoading) {
                showScreen(this);
                // Each wait is a checkpoint where a paused app halts loading.
                Chess.waitUntilReady(0);
                advanceProgress(1);
                try {
                    backImage = Image.createImage("/Back.png");
                    pieces = Image.createImage("/tws.png");
                    NetGameScreen.fieldImage = Image.createImage("/wnd.png");
                    tile = Image.createImage("/obv.png");
                    piecesTop = Image.createImage("/hand.png");
                } catch (IOException ex) {
                }
            }
            newGameScreen = createMenu(7, false, confirmCommand, null);
            shareScreen = createMenu(7, false, confirmCommand, null);
            if (!skipLoading) {
                Chess.waitUntilReady(0);
            }
            gameTypeMenu = createMenu(107, true, selectCommand, cancelCommand);
            advanceProgress(2);
            aboutScreen = createMenu(93, true, selectCommand, cancelCommand);
            aboutScreen.setText(
                    getString(105) + "\n"
                    + getString(106) + "\n"
                    + getString(181) + "\n"
                    + getString(94));
            editScreen = createMenu(105, false, null, cancelCommand);
            statsScreen = game.createMenu(94, true, selectCommand, cancelCommand);
            timeMenu = game.createMenu(104, true, selectCommand, cancelCommand);
            settingsScreen = game.createMenu(105, true, selectCommand, cancelCommand);
            settingsScreen.setText(getString(51));
            settingsDetailScreen = game.createMenu(106, false, null, cancelCommand);
            settingsDetailScreen.setText(getString(19));
            if (!skipLoading) {
                Chess.waitUntilReady(0);
            }
            advanceProgress(3);
            speedMenu = game.createMenu(169, true, selectCommand, cancelCommand);
            speedMenu.setText(getString(170));
            if (!skipLoading) {
                try {
                    mainMenu = createMenu(-1, true, selectCommand, exitCommand);
                    mainMenu.titleImg = Image.createImage("/mmimg.png");
                    Chess.waitUntilReady(0);
                } catch (Exception exc) {
                }
            } else {
                // The reused main menu is given the newly created commands.
                mainMenu.addCommand(selectCommand);
                mainMenu.addCommand(exitCommand);
            }
            mainMenu.setText(getString(49));
            if (skipLoading) {
                // After a language change the main menu points at its settings row.
                mainMenu.selectedIndex = 2;
            }
            playMenu = createMenu(92, true, selectCommand, cancelCommand);
            playMenu.setText(getString(51));
            advanceProgress(4);
            listScreen = game.createMenu(52, false, null, cancelCommand);
            listScreen.setText(
                    getString(7) + "\n" + getString(53) + "\n"
                    + label);
            advanceProgress(4);
            exitScreen = createMenu(54, false, yesCommand, quitCommand);
            exitScreen.setText(getString(55));
            advanceProgress(4);
            sideMenu = createMenu(131, true, selectCommand, cancelCommand);
            sideMenu.setText(getString(132));
            optionsMenu = createMenu(133, true, selectCommand, cancelCommand);
            optionsMenu.setText(getString(134));
            soundMenu = createMenu(135, true, selectCommand, cancelCommand);
            soundMenu.setText(getString(136));
            animationMenu = createMenu(140, true, selectCommand, cancelCommand);
            animationMenu.setText(getString(141));
            themeMenu = createMenu(149, false, yesCommand, quitCommand);
            themeMenu.setText(getString(150));
            difficultyMenu = createMenu(
                    7, true, selectCommand, cancelCommand);
            difficultyMenu.setText(getString(151));
            timeForm = createMenu(7, false, confirmCommand, cancelCommand);
            blitzForm = createMenu(7, false, confirmCommand, cancelCommand);
            resetScreen = createMenu(149, false, yesCommand, quitCommand);
            resetScreen.setText(getString(167));
            if (!skipLoading) {
                Chess.waitUntilReady(0);
            }
            advanceProgress(5);
            endScreen = createMenu(7, false, confirmCommand, null);
            endScreen.setText(getString(56));
            resignScreen = createMenu(7, false, confirmCommand, null);
            resignScreen.setText(getString(57));
            quitMenu = createMenu(125, false, null, cancelCommand);
            boardScreen = createMenu(54, false, yesCommand, quitCommand);
            boardScreen.setText(getString(126));
            boardForm = createMenu(
                    7, true, selectCommand, cancelCommand);
            boardForm.setText(getString(156));
            sizeMenu = createMenu(
                    7, true, selectCommand, cancelCommand);
            moveMenu = createMenu(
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
            textScreen = new HighScores();
            textScreen.setListener(game);
            if (!skipLoading) {
                introScreen = game.createMenu(
                        7, false, yesCommand, quitCommand);
                introScreen.setText(getString(168));
                // The answer handler shows this loader again, which ends the wait loop below.
                showScreen(introScreen);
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
                board = new GameView();
            }
            board.setText(getString(25));
            // The board text lines are handed over and cleared from the board itself.
            BoardGame.lines = board.lines;
            board.lines = null;
            board.addCommand(okCommand);
            board.addCommand(changeCommand);
            board.setListener(game);
            if (!skipLoading) {
                while (!GameView.game2.ready) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex1) {
                    }
                }
                Chess.waitUntilReady(0);
            }
            advanceProgress(9);
            // Missing data ends on endScreen. resultFlag is still true there, so its confirm exits
            // the app.
            if (HighScores.dirty || !GameView.game2.loaded) {
                state = 13;
                Chess.showScreen(endScreen);
                return;
            }
            advanceProgress(10);
            if (!skipLoading) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
            }
            // Only the first full load starts the animation thread and opens the main menu. A
            // rerun returns to the settings screen with its last row (language) selected.
            if (state == 101 && !skipLoading) {
                background = null;
                state = 3;
                new Thread(game).start();
                skipLoading = true;
                Chess.showScreen(mainMenu);
            } else if (skipLoading) {
                state = 3;
                previousScreen = mainMenu;
                statsScreen.setText(settingsSummary());
                statsScreen.selectedIndex = statsScreen.lines.length - 1;
                cursorY = oldCursorY;
                Chess.showScreen(statsScreen);
            }
        }

        public void paint(Graphics g) {
            super.paint(g);
            if (logoImage != null) {
                // Anchor 0x03 is HCENTER | VCENTER, so the logo is centred on x = width / 2, y =
                // 149.
                g.drawImage(logoImage, screenWidth / 2, 149, 0x03);
            }
        }
    }
}
