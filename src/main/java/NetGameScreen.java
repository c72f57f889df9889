/*
 * Runs an online chess session on one worker thread. onMessage queues network callbacks and run
 * drains them, reads the last soft-key command, steps the board during play and times the
 * multi-tap text entry. Integer states, set through changeState, decide which text and soft keys
 * are shown and how each command and server message is answered; changeState also remembers the
 * list selection for each state. Incoming byte[] messages start with a type byte that
 * handleMessage switches on. Move data lives in moveBuffer as 4-byte ints, and local moves are
 * sent as chunks at byte offset moveCount*4. The login name and password are kept in the "Net"
 * record store, and the static text-entry fields are shared by keyPressed and the worker under the
 * class lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Screen that handles logging in, finding opponents and playing chess over the network
class NetGameScreen extends TextListScreen implements Callback, CommandListener, Runnable {

	// Network state and messaging
	NetworkClient connection;
	/**
	 * State to return to. changeState copies the old state here except when leaving 17 or 3, so
	 * the message and connecting screens go back to the screen before them. The menu command in
	 * state 7 briefly stores the board's gameState here.
	 */
	int prevState;
	int state;
	/**
	 * Reply the screen is waiting for (10, 13, 14 or 25). changeState resets it to -1 before the
	 * new state may set it, so a reply of type 6, 15, 16 or 18 that arrives after leaving the
	 * screen is ignored.
	 */
	int pendingRequest;
	/**
	 * Title saved on first entry to state 17 and restored when state 17 returns anywhere but play.
	 */
	String savedTitle;
	/**
	 * Keeps the run loop going. Clearing it ends the loop, after which the connection is
	 * disconnected; onMessage also stops waiting for queue space.
	 */
	static boolean running = false;

	// Remembered menu selection per screen
	static final int MENU_SIZE = 30;
	/**
	 * Indexed by state number. changeState stores selectedIndex under the old state and reloads it
	 * for the new state when that number is below MENU_SIZE.
	 */
	static int[] savedSelections = new int[MENU_SIZE];

	/**
	 * Two slots; setSoftKey swaps the command held in each.
	 */
	Command[] softKeys = new Command[2];
	/**
	 * Index of the first player on the shown page of online players. Menu picks move it in steps
	 * of 20, and a type 18 reply overwrites it.
	 */
	static int pageOffset;

	/**
	 * Captions drawn above the entry fields.
	 */
	private static String[] labels;
	/**
	 * Player being challenged or challenging; compared without case.
	 */
	private static String opponentName;

	// Background image of the text entry fields
	static Image fieldImage;

	/**
	 * Characters cycled by each key: index 0 to 9 for the digit keys, 10 for star, 11 for pound.
	 * Taken from the lines the constructor's first setText produces.
	 */
	private static String[] keyChars;
	/**
	 * Committed text of the entry fields. Field 0 is drawn as typed and field 1 is masked with
	 * asterisks.
	 */
	private static String[] entryTexts;

	// Text entry state
	private static int maxEntryLength;
	/**
	 * Key whose character is still being chosen by repeated taps, or -1 when none is pending.
	 */
	private static int pendingKey;
	/**
	 * Position in keyChars[pendingKey] of the candidate character shown at the cursor.
	 */
	private static int pendingKeyIndex;
	/**
	 * Set by a digit-key press and cleared in clearKeyRepeat. While it is set the idle clock
	 * stops, and a commit of keys 0 to 9 appends the digit itself.
	 */
	private static boolean keyHeld;
	/**
	 * When set, each key press is committed at once and no multi-tap cycling takes place.
	 */
	private static boolean autoCommit;
	/**
	 * While set, any challenge (type 20) is shown. Otherwise a challenge is declined by leaving
	 * its game, unless state 26 is waiting on that same name.
	 */
	private static boolean acceptsChallenges;
	/**
	 * Set when a received challenge is answered yes. The idle branch of run then opens the game
	 * once the opponent is ready.
	 */
	private static boolean challengeAccepted;
	/**
	 * Height of the title font, used as the row height of the fields.
	 */
	private static int lineHeight;
	/**
	 * 0 or 1, flipped with XOR by up and down.
	 */
	private static int activeField;
	/**
	 * Milliseconds since the last key, advanced 100 per loop pass. Below 500 within each second
	 * the cursor bar shows, and above 1000 the pending key is committed.
	 */
	private static int cursorTicks;

	/**
	 * Login credentials. The name is matched against seat and list names without case.
	 */
	String myName;
	String myPassword;

	// Player information
	String[] playerNames = new String[2];
	/**
	 * Per-seat ratings. After the final ratings arrive, the own seat holds the change rather than
	 * the total.
	 */
	long[] playerRatings = new long[2];
	/**
	 * Rating after the game. -16777215L means none has arrived yet, and 16777215L is set when an
	 * opened game has already ended; changeState(21) shows different text for each.
	 */
	long myNewRating;
	/**
	 * Own seat: 1 when myName matches playerNames[1], otherwise 0.
	 */
	int mySide;
	/**
	 * Occupied seats, between 0 and 2.
	 */
	int playerCount = 0;

	/**
	 * Current game, 0 when none. Status, end and move messages carrying another id are ignored.
	 */
	long gameId = 0L;
	/**
	 * Parallel arrays filled from the own-games list. opponentNames also holds up to 20 names of
	 * the online-players page.
	 */
	long[] ownGameIds;
	boolean[] opponentIsSecond;
	String[] opponentNames;

	// Move buffer shared with the server
	int[] moveBuffer = new int[512];
	/**
	 * Last game status. Play starts or resumes only while it is 0.
	 */
	byte statusCode;
	/**
	 * Number of ints in moveBuffer, including entry 0. It is set to -1 when one of the user's own
	 * games is opened.
	 */
	int moveCount = 0;
	int moveIndex = 0;
	/**
	 * Count of buffer entries after entry 0 that the board and buffer already share. run compares
	 * it against moveCount - 1 and the board's move history to decide whether to apply or send.
	 */
	int moveSent = 0;
	/**
	 * Game request kind last sent.
	 */
	int requestType;

	// Game state flags
	boolean opponentReady;
	/**
	 * True once both seats are filled; cleared by a type 9 message. On the result screen it
	 * decides whether a rematch can be confirmed and whether inGame stays set.
	 */
	boolean rematchPossible;
	/**
	 * Seat messages (types 3, 4 and 5) update the players only while this is set.
	 */
	boolean inGame;

	// Message queue between the network and the screen thread
	static final int QUEUE_SIZE = 32;
	/**
	 * Ring buffer with one slot always left empty. tail+1 == head means full, so at most 31
	 * messages wait.
	 */
	Object[] messageQueue = new Object[QUEUE_SIZE];
	int queueTail;
	int queueHead;
	/**
	 * Only the newest command is kept; run takes it and clears the field.
	 */
	Command lastCommand;

	/**
	 * Resets the text-entry state for a new screen. One-field screens pass null for the second
	 * entry and label, and only field 0 is used there.
	 */
	void initEntryScreen(String entry0, String entry1, String label0,
			String label1, int maxLength, boolean autoCommit) {
		NetGameScreen.autoCommit = autoCommit;
		entryTexts = new String[2];
		labels = new String[2];
		entryTexts[0] = entry0;
		entryTexts[1] = entry1;
		labels[0] = label0;
		labels[1] = label1;
		maxEntryLength = maxLength;
		lineHeight = titleFont.getHeight();
		pendingKey = -1;
		pendingKeyIndex = 0;
		activeField = 0;
		cursorTicks = 0;
	}

	/**
	 * Appends the pending candidate and clears the pending key. Example: pendingKey 2 with index 1
	 * appends keyChars[2].charAt(1), or the digit 2 while the key is still held. When the field is
	 * full the candidate is dropped.
	 */
	private static synchronized void commitPendingKey() {
		if (pendingKey >= 0
				&& entryTexts[activeField].length() < maxEntryLength) {
			if (keyHeld && pendingKey <= 9) {
				entryTexts[activeField] = new StringBuffer().append(
						entryTexts[activeField]).append(pendingKey).toString();
			} else {
				entryTexts[activeField] = new StringBuffer().append(
						entryTexts[activeField]).append(
						keyChars[pendingKey].charAt(pendingKeyIndex)).toString();
			}
		}
		pendingKey = -1;
	}

	/**
	 * Commits once more than 1000 ms have passed without a key. The worker calls it, and the class
	 * lock keeps it from interleaving with keyPressed.
	 */
	static synchronized void autoCommitIdle() {
		if (cursorTicks > 1000) {
			commitPendingKey();
		}
	}

	static void resetCursorTicks() {
		cursorTicks = 0;
	}

	/**
	 * First discards an uncommitted candidate; only when none is pending does it remove the last
	 * committed character. An empty field is left unchanged.
	 */
	static synchronized void backspace() {
		if (pendingKey >= 0) {
			pendingKey = -1;
		} else if (entryTexts[activeField].length() > 0) {
			entryTexts[activeField] = entryTexts[activeField].substring(0,
					entryTexts[activeField].length() - 1);
		}
	}

	public void keyPressed(int keyCode) {
		// Key code -10 is ignored entirely.
		if (keyCode == -10) {
			return;
		}
		// Key 5 is withheld from the list handling here; outside the entry states it is passed on
		// below, so in those states it only types.
		if (keyCode != Canvas.KEY_NUM5) {
			super.keyPressed(keyCode);
		}
		// -21 and -22 are the soft keys
		if (keyCode != -21 && keyCode != -22) {
			// States 4, 5, 15 and 16 are the text-entry screens; every other state leaves non-soft
			// keys to the list screen.
			if (state != 4 && state != 5 && state != 16 && state != 15) {
				if (keyCode == Canvas.KEY_NUM5) {
					super.keyPressed(keyCode);
				}
				return;
			}
			// Navigation is read only for non-digit keys, because the digit keys type characters.
			if ((state == 4 || state == 5 || state == 16)
					&& (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9)) {
				int action = 0;
				try {
					action = getGameAction(keyCode);
				} catch (Exception _ex) {
				}
				// up or down switches between the two fields
				if ((state == 4 || state == 5) && (action == Canvas.UP || action == Canvas.DOWN)) {
					commitPendingKey();
					// Commits first so the candidate lands in the field it was typed in, then
					// flips the field between 0 and 1.
					activeField ^= 1;
					// Stops repeats so holding the arrow does not keep flipping fields.
					super.clearKeyRepeat(keyCode);
					return;
				}
				// left deletes
				if (action == Canvas.LEFT) {
					backspace();
				}
			}
			// Maps keys to keyChars rows: digits to 0-9, star to 10, pound to 11. Any other key
			// gets -1.
			int keyDigit = -1;
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				keyDigit = keyCode - Canvas.KEY_NUM0;
			} else if (keyCode == Canvas.KEY_STAR) {
				keyDigit = 10;
			} else if (keyCode == Canvas.KEY_POUND) {
				keyDigit = 11;
			}
			// the worker thread's idle commit takes the same lock, so a tap is neither lost nor typed twice
			if (keyDigit >= 0) synchronized (NetGameScreen.class) {
				// A repeated tap on the same key steps to the next candidate and wraps. Example: a
				// row of length 4 goes from index 3 back to 0.
				if (keyDigit == pendingKey) {
					pendingKeyIndex++;
					if (pendingKeyIndex >= keyChars[keyDigit].length()) {
						pendingKeyIndex = 0;
					}
				} else if (entryTexts[activeField].length() < maxEntryLength
						- (pendingKey >= 0 ? 1 : 0)) {
					// A different key is accepted only when there is room for both the pending
					// character and the new one. Example: max 10, length 9 and a pending key gives
					// 9 < 9, so the new key is ignored.
					commitPendingKey();
					pendingKey = keyDigit;
					pendingKeyIndex = 0;
				}
				keyHeld = true;
			} else if (keyCode == -8) {
				// Key code -8 deletes too.
				backspace();
			}
			// Screens with autoCommit never keep a candidate pending.
			if (autoCommit) {
				commitPendingKey();
			}
			resetCursorTicks();
			repaint();
			return;
		}
		// Soft keys only restart the idle clock.
		resetCursorTicks();
	}

	/**
	 * Releasing a non-soft key ends the hold, so the idle clock runs again and a later commit uses
	 * the character, not the digit.
	 */
	public void clearKeyRepeat(int i) {
		super.clearKeyRepeat(i);
		if (i != -21 && i != -22) {
			keyHeld = false;
		}
	}

	/**
	 * Draws the active field with its cursor, clipped to maxWidth.
	 */
	void drawEntryField(Graphics g, int x, int y, int maxWidth) {
		String displayText;
		// Field 1 is masked by cutting the asterisk string to the text's length.
		if (activeField == 0) {
			displayText = entryTexts[activeField];
		} else {
			// show obscured password
			displayText = "**********************".substring(0, entryTexts[activeField].length());
		}
		g.setColor(textColor);
		g.setFont(titleFont);
		int textWidth = titleFont.stringWidth(displayText);
		int startX = x;
		// scroll left so the end of the text stays visible
		if (textWidth + titleFont.stringWidth("") >= maxWidth) {
			startX += maxWidth - textWidth - titleFont.stringWidth("");
		}
		g.setClip(x, y, maxWidth - 1, lineHeight + 1);
		g.drawString(displayText, startX, y, Graphics.LEFT | Graphics.TOP);
		int cursorX = startX + textWidth;
		// A pending candidate is drawn in a filled box after the text. Otherwise a 2-pixel bar
		// shows during the first 500 ms of each 1000.
		if (pendingKey >= 0) {
			String pendingChar = keyChars[pendingKey].substring(pendingKeyIndex,
					pendingKeyIndex + 1);
			g.setColor(16777215);
			g.fillRect(cursorX, y, titleFont.stringWidth(pendingChar), lineHeight);
			g.setColor(0);
			g.drawString(pendingChar, cursorX, y, Graphics.LEFT | Graphics.TOP);
		} else if (cursorTicks % 1000 < 500) {
			g.setColor(16777215);
			g.fillRect(cursorX, y, 2, lineHeight);
		}
		// Resets the clip to a full 240 by 299 area.
		g.setClip(0, 0, 240, 299);
	}

	/**
	 * Stretches fieldImage across width. The first 7 pixels are the left cap, the image's columns
	 * 7 to 13 repeat in the middle, and the image's right edge forms the right cap. Nothing is
	 * drawn without an image.
	 */
	static void drawTiledBackground(Graphics g, int startX, int y, int width) {
		if (fieldImage != null) {
			int tileH = fieldImage.getHeight();
			g.setClip(startX, y, 7, tileH);
			g.drawImage(fieldImage, startX, y, Graphics.LEFT | Graphics.TOP);
			// Example: startX 4 and width 30 give a left cap at 4..11, middle tiles at 11, 18 and
			// 25 (the last clipped to 2 pixels by the min), and the right cap at 27..34.
			for (int i = startX + 7; i < startX + width - 7; i += 7) {
				g.setClip(i, y, Math.min(7, startX + width - 7 - i), tileH);
				g.drawImage(fieldImage, i - 7, y, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(startX + width - 7, y, 7, tileH);
			g.drawImage(fieldImage, startX + width - fieldImage.getWidth(), y, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 240, 299);
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		// States 15 and 16 show one captioned field, states 4 and 5 show two, and any other state
		// shows only the list.
		if (state != 4 && state != 5) {
			if (state == 16 || state == 15) {
				// Centres the caption and field vertically: the space left after one caption, the
				// 8-pixel gap and one field, halved.
				int menuStartY = (screenHeight - listFont.getHeight() - 8
						- (fieldImage != null ? fieldImage.getHeight() : lineHeight)) / 2;
				g.setColor(textColor);
				g.setFont(titleFont);
				g.drawString(labels[0], 16, menuStartY, Graphics.LEFT | Graphics.TOP);
				int fieldY = menuStartY + (lineHeight + 4);
				drawTiledBackground(g, 4, fieldY, screenWidth - 8);
				drawEntryField(g, 16, fieldY
						+ (fieldImage != null ? (fieldImage.getHeight() - lineHeight) / 2 : 0), screenWidth - 32);
			}
		} else {
			// name and password fields
			int menuStartY = (screenHeight - 2 * listFont.getHeight() - 8
					- 2 * (fieldImage != null ? fieldImage.getHeight() : lineHeight)) / 2;
			// Stacks caption, field and caption, field. Each caption starts right below the
			// previous field.
			for (int i = 0; i < 2; i++) {
				g.setColor(textColor);
				g.setFont(listFont);
				g.drawString(labels[i], 16, menuStartY, Graphics.LEFT | Graphics.TOP);
				int fieldY = menuStartY + (listFont.getHeight() + 4);
				drawTiledBackground(g, 4, fieldY, screenWidth - 8);
				int textY = fieldY
						+ (fieldImage != null ? (fieldImage.getHeight() - lineHeight) / 2 : 0);
				g.setFont(titleFont);
				if (i == activeField) {
					drawEntryField(g, 16, textY, screenWidth - 32);
				} else {
					// inactive field - draw without cursor
					String text = i == 0 ? entryTexts[i] : "**********************".substring(0, entryTexts[i].length());
					g.drawString(text, 16, textY, Graphics.LEFT | Graphics.TOP);
				}
				// The next caption starts right after this field's height.
				menuStartY = textY
						+ (fieldImage != null ? fieldImage.getHeight() : lineHeight);
			}
		}
	}

	/**
	 * Shows the waiting text, keeps the soft-key command and starts the worker thread. State 0 is
	 * handled like state 4 in run.
	 */
	NetGameScreen() {
		super(Chess.getString(110), 16777214, 16711680, 16762949, 15792891, false);
		background = game.backImage;
		running = true;
		setText(Chess.getString(82));
		// Reads the lines produced by the setText just above, before the next setText replaces
		// them.
		keyChars = lines;
		setText(Chess.getString(74));
		setSoftKey(1, game.cancelCommand);
		setListener(this);
		state = 0;
		Chess.showScreen(this);
		new Thread(this).start();
	}

	/**
	 * Removes the slot's previous command before adding the new one. null leaves the slot empty,
	 * and exceptions from the display are ignored.
	 */
	void setSoftKey(int i, Command command) {
		try {
			if (softKeys[i] != null)
				removeCommand(softKeys[i]);
			if ((softKeys[i] = command) != null)
				addCommand(softKeys[i]);
		} catch (Exception _ex) {
		}
	}

	/**
	 * Reads the name and then the password as UTF strings from record 1. It returns false when the
	 * store is missing or unreadable, which sends run to the entry screen.
	 */
	boolean loadLogin() {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("Net", false);
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(r.getRecord(1)));
			myName = stream.readUTF();
			myPassword = stream.readUTF();
			r.closeRecordStore();
			return true;
		} catch (Exception _ex) {
			BoardGame.closeStore(r);
			return false;
		}
	}

	/**
	 * Writes both strings to record 1, replacing it when the store already has a record and adding
	 * it otherwise.
	 */
	boolean saveLogin() {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("Net", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(myName);
			dos.writeUTF(myPassword);
			if (r.getNumRecords() > 0) {
				r.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
			} else {
				r.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			}
			r.closeRecordStore();
			return true;
		} catch (Exception _ex) {
			BoardGame.closeStore(r);
			return false;
		}
	}

	/**
	 * Runs on the worker thread. Any exception while reading simply drops the rest of the message.
	 */
	public void handleMessage(Object msg) {
		try {
			if (msg instanceof byte[]) {
				DataInputStream messageStream = new DataInputStream(
						new ByteArrayInputStream((byte[]) msg));
				switch (messageStream.read()) {
				case 1: // logged in
					// Only credentials typed on an entry screen are taken and stored; an automatic
					// login leaves the saved ones as they are.
					if (prevState == 4 || prevState == 5) {
						myName = entryTexts[0].trim();
						myPassword = entryTexts[1].trim();
						saveLogin();
					}
					changeState(1);
					return;

				case 2: // login refused
					changeState(2);
					return;

				// Reads a game id, seat and name. In a game it updates that seat; outside a game a
				// seat under the user's own name is left or answered with empty bytes, depending
				// on whether moves exist.
				case 3: { // player joined
					long id = messageStream.readLong();
					int playerIndex = messageStream.readByte();
					String playerName = messageStream.readUTF();
					if (inGame) {
						messageStream.readByte();
						messageStream.readByte();
						long rating = messageStream.readLong();
						playerRatings[playerIndex] = rating;
						playerNames[playerIndex] = playerName;
						gameId = id;
						if (id == gameId
								&& !playerName.toUpperCase().equals(
										myName.toUpperCase()) && playerCount == 1
								&& playerName.length() > 0) {
							playerCount = 2;
							rematchPossible = true;
						}
						if (inGame && state != 26 && state != 27 && state != 7) {
							changeState(6);
						}
						return;
					}
					if (playerName.toUpperCase().equals(myName.toUpperCase())) {
						if (moveCount == 0) {
							connection.sendLeaveGame(id);
							return;
						}
						connection.sendBytes(id, new byte[] {});
					}
					return;
				}

				// For each seat: a name, and for a non-empty name a byte, a count and count longs,
				// the first being the rating. Example: a count of 3 reads the rating and skips 2
				// longs.
				case 4: { // game seats
					long id = messageStream.readLong();
					int seatCount = messageStream.readShort();
					if (inGame) {
						for (int i = 0; i < seatCount; i++) {
							try {
								playerNames[i] = messageStream.readUTF();
								if (playerNames[i].length() > 0) {
									messageStream.readByte();
									int count = messageStream.readByte();
									playerRatings[i] = messageStream.readLong();
									for (int j = 1; j < count; j++) {
										messageStream.readLong();
									}
								}
							} catch (Exception ex) {
							}
						}
						gameId = id;
						// Falls back to 1 when either seat is empty or the second name never
						// arrived.
						playerCount = seatCount;
						if (playerNames[1] != null) {
							if (playerNames[1].length() == 0) {
								playerCount = 1;
							} else if (playerNames[0].length() == 0) {
								playerCount = 1;
							}
						} else {
							playerCount = 1;
						}
						if (playerCount == 2) {
							mySide = myName.toUpperCase().equals(
									playerNames[1].toUpperCase()) ? 1 : 0;
							rematchPossible = true;
						}
						// Refreshes the waiting screen unless a challenge screen (26 or 27) or
						// play (7) is showing.
						if (!opponentReady && state != 26 && state != 27 && state != 7) {
							changeState(6);
							return;
						}
					}
					return;
				}

				// Clears opponentReady, so a new first chunk is needed before the waiting screen
				// offers confirm.
				case 5:
					if (inGame) {
						long id = messageStream.readLong();
						messageStream.readLong();
						gameId = id;
						opponentReady = false;
					}
					return;

				// Shown only while the own-statistics screen asked for it.
				case 6: // player statistics
					if (pendingRequest == 10) {
						String name = messageStream.readUTF();
						messageStream.readByte();
						messageStream.readByte();
						long rating = messageStream.readLong();
						long games = messageStream.readLong();
						long wins = messageStream.readLong();
						long losses = messageStream.readLong();
						// The last figure is derived as games - wins - losses. Example: 10 games,
						// 6 wins and 3 losses show 1.
						setText(name
								+ '\n'
								+ Chess.getString(85)
								+ rating
								+ '\n'
								+ Chess.getString(86)
								+ games
								+ '\n'
								+ Chess.getString(87)
								+ wins
								+ '\n'
								+ Chess.getString(88)
								+ losses
								+ '\n'
								+ Chess.getString(89)
								+ (games - losses - wins));
						repaint();
					}
					return;

				// Status 2 with opponentWhite, or status 1 without it, matches the value the
				// in-game menu sends for the opponent's side, so here it is an offer from the
				// opponent.
				case 7: // game status
					if (messageStream.readLong() == gameId) {
						statusCode = messageStream.readByte();
						if ((statusCode == 2 && GameView.boardGame.opponentWhite)
								|| (statusCode == 1 && !GameView.boardGame.opponentWhite)) {
							// When the user's own offer is still open (state 18) the offer is
							// answered at once with status 3 and one point each. Otherwise screen
							// 19 asks the user, unless a challenge prompt is showing.
							if (state == 18) {
								connection.sendGameStatus(gameId, statusCode, 3, new byte[] { 1, 1 });
							} else {
								if (state == 27) {
									return;
								}
								changeState(19);
							}
							Chess.board.suspendGame();
							Chess.showScreen(this);
							return;
						}
						// Status 0 while the user's offer is open moves to screen 20; status 3
						// leads to the result screen.
						if (statusCode == 0 && state == 18) {
							changeState(20);
						}
						if (statusCode == 3 && (state == 18 || state == 19)) {
							changeState(21);
						}
					}
					return;

				case 8: // move data, handled below
					break;

				// The effect depends on the screen. Waiting screens leave the game and reopen
				// challenges; challenge screens show text 179; play is stopped with text 180.
				case 9: { // game ended
					long id = messageStream.readLong();
					messageStream.readUTF();
					if (id == gameId) {
						rematchPossible = false;
						// Refreshes the result screen so the rematch option disappears.
						if (state == 6 || state == 22) {
							changeState(9);
							connection.sendLeaveGame(gameId);
							gameId = 0L;
							acceptsChallenges = true;
							connection.sendStatus(1);
						}
						if (state == 26 || state == 27) {
							setText(opponentName + ' ' + Chess.getString(179));
							repaint();
							connection.sendLeaveGame(gameId);
							gameId = 0L;
							setSoftKey(0, null);
							setSoftKey(1, game.cancelCommand);
						}
						if (state == 21) {
							changeState(21);
						}
						if (state == 7) {
							tableMode = (interactive = false);
							setText(Chess.getString(180));
							changeState(17);
							Chess.board.suspendGame();
							Chess.showScreen(this);
							return;
						}
					}
					return;
				}

				case 10:
					messageStream.readLong();
					return;

				// A short value of 2 or less shows the built-in text; otherwise the server's text
				// follows and is shown.
				case 11:
					if (messageStream.readLong() == gameId && state != 27) {
						String text;
						if (messageStream.readShort() <= 2) {
							text = Chess.getString(180);
						} else {
							text = messageStream.readUTF();
						}
						tableMode = (interactive = false);
						setText(text);
						if (state == 7) {
							Chess.board.suspendGame();
							Chess.showScreen(this);
						}
						changeState(17);
					}
					return;

				// Per seat: a name, a byte, a count, count longs starting with the new rating,
				// then the rating before the game.
				case 12: // final ratings
					if (messageStream.readLong() == gameId) {
						int seatCount = messageStream.readShort();
						for (int i = 0; i < seatCount; i++) {
							try {
								if (messageStream.readUTF().length() > 0) {
									messageStream.readByte();
									int longCount = messageStream.readByte();
									long rating = messageStream.readLong();
									for (int j = 1; j < longCount; j++) {
										messageStream.readLong();
									}
									// Own seat: keeps the new rating and stores the change.
									// Example: 1510 after 1500 stores 10, which the result screen
									// prints before the new rating.
									long ratingBeforeChange = messageStream.readLong();
									if (i == mySide) {
										myNewRating = rating;
										playerRatings[mySide] = myNewRating
												- ratingBeforeChange;
									} else {
										playerRatings[i] = rating;
									}
								}
							} catch (Exception _ex) {
							}
						}
						// A status of 3 from the offer screens moves straight to the result.
						if (statusCode == 3) {
							if (state == 18 || state == 19 || state == 21) {
								changeState(21);
							}
							return;
						}
						if (state == 21) {
							changeState(21);
						}
						// These are the two codes the in-game menu's second item sends. During
						// play the board is set to gameState 18 instead of leaving it.
						if (statusCode == 9 || statusCode == 17) {
							if (state == 7) {
								BoardGame.gameState = 18;
								GameView.boardGame.redrawNeeded = true;
								return;
							}
							changeState(21);
						}
					}
					return;

				case 14: {
					long id = messageStream.readLong();
					messageStream.readUTF();
					if (id == gameId) {
						if (state == 7) {
							Chess.board.suspendGame();
							Chess.showScreen(this);
						}
						tableMode = (interactive = false);
						setText(Chess.getString(180));
						changeState(17);
					}
					break;
				}

				// Lists every non-empty seat name that is not the user's own, one row per
				// opponent, with that opponent's game id and whether it sat in a seat other than
				// the first.
				case 15: { // list of own games
					if (pendingRequest == 13) {
						int count = messageStream.readShort();
						String listText = "";
						if (count > 0) {
							ownGameIds = new long[count];
							opponentIsSecond = new boolean[count];
							opponentNames = new String[count];
							int index = 0;
							for (int i = 0; i < count; i++) {
								boolean listed = false;
								long id = messageStream.readLong();
								int nameCount = messageStream.readShort();
								for (int j = 0; j < nameCount; j++) {
									String name = messageStream.readUTF();
									if (!name.toUpperCase().equals(myName.toUpperCase())
											&& name.length() > 0) {
										if (listText.length() > 0) {
											listText += '\n';
										}
										listText += name;
										opponentNames[index] = name;
										ownGameIds[index] = id;
										opponentIsSecond[index] = j != 0;
										index++;
										listed = true;
									}
								}
								// The status byte is read for every game so the stream stays
								// aligned, even when no row was added.
								int status = messageStream.readByte();
								if (listed) {
									// Adds "\r0" when (status == 0) equals opponentIsSecond and
									// "\r1" otherwise. Example: opponent in the second seat with
									// status 0 gives "\r0".
									listText += (status == 0) == opponentIsSecond[index - 1] ? "\r0"
											: "\r1";
								}
							}
							if (listText.length() > 0) {
								interactive = true;
								setText(listText);
								savedSelections[13] = 0;
								setSoftKey(0, game.selectCommand);
								repaint();
							}
						}
						// An empty reply moves to state 12.
						if (listText.length() == 0) {
							changeState(12);
							return;
						}
					}
					return;
				}

				// Reads the row count, the own row position and the number shown for the first
				// later row.
				case 16: { // rankings
					if (pendingRequest == 14) {
						int pageCount = messageStream.read();
						int i = messageStream.read();
						int start = messageStream.readShort();
						int myPlace = -1;
						// When the own position lies inside the page an extra row is added for it.
						// That row shows "***" and reads no data.
						if (i < pageCount) {
							pageCount += 1;
						}
						String rankings = "";
						for (int j = 0; j < pageCount; j++) {
							if (j == i) {
								rankings += "***";
							} else {
								// Rows before the own position are numbered j+1 and later rows
								// start + j - i. Example: pageCount 5, i 3 and start 40 give 1, 2,
								// 3, ***, 41, 42.
								if (j < i) {
									rankings += j + 1;
								} else {
									rankings += start + j - i;
								}
								rankings += ". ";
								String name = messageStream.readUTF();
								if (myName.toUpperCase().equals(name.toUpperCase())) {
									myPlace = j;
								}
								rankings += name;
								rankings += '\r';
								rankings += messageStream.readLong();
							}
							if (j < pageCount - 1) {
								rankings += '\n';
							}
						}
						tableMode = true;
						setText(rankings);
						// Selects the row with the user's own name, or -1 when it is absent.
						selectedIndex = myPlace;
						savedSelections[14] = selectedIndex;
						repaint();
					}
					return;
				}

				case 18: { // players online
					if (pendingRequest == 25) {
						pageOffset = messageStream.readShort();
						// A leading "..." row marks that earlier pages exist; the select handler
						// for state 25 allows for it.
						String response = pageOffset > 0 ? "..." : "";
						int nameCount = 0;
						opponentNames = new String[20];
						long v;
						// Groups end at id -1. Id 0 holds one record; any other id is followed by
						// a short record count.
						do {
							v = messageStream.readLong();
							if (v != -1L) {
								int recordCount = 1;
								if (v != 0L) {
									recordCount = messageStream.readShort();
								}
								while (recordCount-- > 0) {
									String name = messageStream.readUTF();
									// Each non-empty name is followed by a skipped byte, a count,
									// the rating and count-1 skipped longs.
									if (name.length() > 0) {
										opponentNames[nameCount++] = name;
										if (response.length() > 0) {
											response += '\n';
										}
										response += name;
										response += '\r';
										messageStream.read();
										int longCount = messageStream.read();
										response += messageStream.readLong();
										while (--longCount > 0) {
											messageStream.readLong();
										}
									}
								}
							}
						} while (v != -1L);
						// On an empty page past the first, the request is sent again with
						// pageOffset - 1. On the first page a no-players text is shown.
						if (nameCount == 0) {
							if (pageOffset > 0) {
								connection.requestPlayers(pageOffset - 1, 20);
							} else {
								setText(Chess.getString(171));
								repaint();
							}
							return;
						}
						// A full page of 20 gets a trailing "..." row that the select handler
						// treats as the next page.
						if (nameCount == 20) {
							response += "\n...";
						}
						interactive = true;
						tableMode = true;
						setText(response);
						setSoftKey(0, game.selectCommand);
						repaint();
					}
					return;
				}

				case 20: { // challenge received
					long challengeGameId = messageStream.readLong();
					String name = messageStream.readUTF();
					// Shown when challenges are open, or when it comes from the player this screen
					// already challenged.
					if (acceptsChallenges
							|| (state == 26 && name != null && name
									.toUpperCase().equals(
											opponentName.toUpperCase()))) {
						challengeAccepted = false;
						moveCount = 0;
						acceptsChallenges = false;
						opponentName = name;
						messageStream.readByte();
						messageStream.readByte();
						long challengerRating = messageStream.readLong();
						changeState(27);
						setText(opponentName + " (" + Chess.getString(10) + " "
								+ challengerRating + ") "
								+ Chess.getString(175));
						gameId = challengeGameId;
						opponentReady = false;
						repaint();
					} else {
						// Declined by leaving the challenge's game.
						connection.sendLeaveGame(challengeGameId);
					}
					return;
				}

				// While a sent challenge waits, shows text 192 after the name and drops the game
				// id.
				case 21:
					if (state == 26) {
						setText(opponentName + ' ' + Chess.getString(192));
						repaint();
						gameId = 0L;
					}
					return;

				// Answers the server's login prompt, using the typed fields when they came from an
				// entry screen.
				case 64: // login requested
					if (prevState != 4 && prevState != 5) {
						connection.sendLogin("Chess", myName, myPassword);
					} else {
						connection.sendLogin("Chess", entryTexts[0].trim(),
								entryTexts[1].trim());
					}
					return;

				case 127: // connection error
					changeState(127);
					return;

				default:
					return;
				}

				// Move data: game id, byte offset, byte length, then the moves
				long id = messageStream.readLong();
				// Offset and length are in bytes, 4 per move int; a negative value drops the
				// chunk.
				short offset = messageStream.readShort();
				short length = messageStream.readShort();
				if (offset < 0 || length < 0) {
					return;
				}
				if (id == gameId) {
					// Grows the buffer to the chunk's end and keeps the earlier entries.
					if (moveBuffer == null) {
						moveBuffer = new int[(offset + length) / 4];
					} else if (moveBuffer.length < (offset + length) / 4) {
						int[] grown = new int[(offset + length) / 4];
						System.arraycopy(moveBuffer, 0, grown, 0, moveBuffer.length);
						moveBuffer = grown;
					}
					for (int i = 0; i < length / 4; i++) {
						moveBuffer[i + offset / 4] = messageStream.readInt();
					}
					// Example: offset 8 and length 4 write moveBuffer[2] and set moveCount to 3.
					moveCount = (offset + length) / 4;
					// Outside the rematch and challenge screens, the first chunk at offset 0 only
					// marks the opponent ready and refreshes the waiting screen.
					if (state != 22 && state != 26 && state != 27) {
						if (!opponentReady && offset == 0) {
							opponentReady = true;
							if (state != 26 && state != 27 && state != 7) {
								changeState(6);
								return;
							}
						}
						return;
					}
					opponentReady = true;
					// 268435455 marks a request for a new game
					if (state == 22 && mySide == 1 && moveCount > 0
							&& moveBuffer[moveCount - 1] == 268435455) {
						// While waiting for a rematch, the player in seat 1 answers the other
						// side's marker.
						acceptRematch();
						return;
					}
					// Starts play when a rematch has been reset to a single first-mover entry, or
					// on the first chunk of a sent or accepted challenge. Side, colours and names
					// come from moveBuffer[0].
					if (moveCount == 1 && moveBuffer[0] < 2 && state == 22
							|| moveCount > 0 && offset == 0 && (state == 26 || state == 27 && challengeAccepted)) {
						connection.sendGameStatus(gameId, statusCode, 0, null);
						statusCode = 0;
						myNewRating = -16777215L;
						mySide = myName.toUpperCase().equals(
								playerNames[1].toUpperCase()) ? 1 : 0;
						BoardGame.onlineGame = true;
						GameView.boardGame.opponentWhite = mySide == (1 ^ moveBuffer[0]);
						GameView.boardGame.moveNumber = 0;
						BoardGame.vsComputer = false;
						GameView.boardGame.newGameSetup();
						GameView.boardGame.playerNames[0] = playerNames[1 ^ moveBuffer[0]];
						GameView.boardGame.playerNames[1] = playerNames[moveBuffer[0]];
						Chess.board.setListener(this);
						Chess.board.prepareOnlineGame();
						moveSent = 0;
						// Sets state directly instead of through changeState, so the list layout
						// and soft keys are left untouched while the board shows.
						state = 7;
						Chess.board.startGame();
					}
					return;
				}
			}
			return;
		} catch (Exception _ex) {
			return;
		}
	}

	/**
	 * Stores the command and nothing else; run acts on it on its next pass, and a second command
	 * before then replaces the first.
	 */
	public void commandAction(Command command, Displayable d) {
		lastCommand = command;
	}

	/**
	 * Blocks the caller, polling every 100 ms, while the ring is full and the session is running.
	 * There is one producer and one consumer, so no lock is taken.
	 */
	public void onMessage(Object msg) {
		while (running && (queueTail + 1) % QUEUE_SIZE == queueHead) {
			try {
				Thread.sleep(100L);
			} catch (Exception ex) {
			}
		}
		messageQueue[queueTail] = msg;
		queueTail = (queueTail + 1) % QUEUE_SIZE;
	}

	/**
	 * Resets the list layout, saves the selection for the old state and clears pendingRequest. It
	 * then sets up the new state's text and soft keys, updates prevState and state, and restores
	 * the remembered selection.
	 */
	void changeState(int newState) {
		alignment = 1;
		indent = 8;
		highlightColumn = -1;
		tableMode = false;
		moveListMode = false;
		savedSelections[state] = selectedIndex;
		pendingRequest = -1;

		// Initialize UI for new state
		switch (newState) {
		case 1: // online main menu
			interactive = true;
			acceptsChallenges = true;
			title = Chess.getString(110);
			setText(Chess.getString(80));
			setSoftKey(0, game.selectCommand);
			setSoftKey(1, game.cancelCommand);
			selectedIndex = savedSelections[1];
			inGame = false;
			connection.sendStatus(1);
			break;

		// Keeps text 75 unless it comes from the login-refused screen, then shares case 2's title
		// and soft keys and brings this screen to the front.
		case 127: // connection error
			interactive = false;
			if (state != 2) {
				setText(Chess.getString(75));
			}
			// falls through
		case 2: // login refused
			title = Chess.getString(73);
			interactive = false;
			if (newState == 2) {
				setText(Chess.getString(81));
			}
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			Chess.board.suspendGame();
			Chess.showScreen(this);
			break;

		case 3: // connecting
			interactive = false;
			setText(Chess.getString(74));
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		case 4: // enter username/password
		case 5:
			interactive = false;
			title = Chess.getString(76);
			setText("");
			setSoftKey(0, game.confirmCommand);
			setSoftKey(1, game.cancelCommand);
			break;

		// Names the opponent and rating when both seats are filled, otherwise shows text 174.
		// Confirm is offered only once the opponent is ready.
		case 6: { // waiting for an opponent
			interactive = false;
			inGame = true;
			if (playerCount == 2) {
				mySide = myName.toUpperCase().equals(playerNames[1].toUpperCase()) ? 1
						: 0;
			}
			if (playerCount == 2) {
				setText(playerNames[mySide ^ 1] + " ("
						+ Chess.getString(10) + " "
						+ playerRatings[mySide ^ 1] + ") ");
			} else {
				setText(Chess.getString(174));
			}
			setSoftKey(1, game.cancelCommand);
			if (playerCount == 2 && opponentReady) {
				setSoftKey(0, game.confirmCommand);
			} else {
				setSoftKey(0, null);
			}
			break;
		}

		case 8: // in-game menu
			title = Chess.getString(107);
			interactive = true;
			setText(Chess.getString(83));
			setSoftKey(0, game.selectCommand);
			setSoftKey(1, game.cancelCommand);
			break;

		case 9:
			interactive = false;
			setText(Chess.getString(84));
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		case 10: // own statistics
			interactive = false;
			setText(Chess.getString(74));
			pendingRequest = 10;
			connection.requestMyStats();
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		case 11: // start menu
			interactive = true;
			setText(Chess.getString(108) + '\n' + Chess.getString(77));
			setSoftKey(0, game.selectCommand);
			setSoftKey(1, game.cancelCommand);
			break;

		case 12:
			interactive = false;
			setText(Chess.getString(90));
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		case 13: // own games
			interactive = false;
			setText(Chess.getString(74));
			statusCode = 0;
			pendingRequest = 13;
			connection.requestMyGames();
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		case 14: // rankings
			interactive = false;
			setText(Chess.getString(74));
			pendingRequest = 14;
			connection.requestRankings(20);
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		case 15: // single text entry
		case 16:
			interactive = false;
			title = Chess.getString(newState == 16 ? 101 : 109);
			setText("");
			setSoftKey(0, game.confirmCommand);
			setSoftKey(1, game.cancelCommand);
			break;

		case 17: // message from the server
			interactive = false;
			if (state != 17) {
				savedTitle = title;
			}
			title = Chess.getString(101);
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		case 18:
		case 22:
			interactive = false;
			title = Chess.getString(newState == 18 ? 1 : 114);
			setText(Chess.getString(111));
			setSoftKey(0, null);
			setSoftKey(1, game.exitCommand);
			break;

		case 19: // offer from the opponent
			interactive = false;
			title = Chess.getString(1);
			setText(Chess.getString(112));
			setSoftKey(0, game.acceptCommand);
			setSoftKey(1, game.noCommand);
			break;

		case 20:
			interactive = false;
			title = Chess.getString(1);
			setText(Chess.getString(113));
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		// inGame follows rematchPossible, so seat messages are still applied while a rematch is
		// possible.
		case 21: { // game result
			inGame = rematchPossible;
			interactive = false;
			if (statusCode != 0) {
				int titleId;
				if (statusCode == 3) {
					titleId = 1;
				} else {
					// Status 3 takes title 1. Otherwise the title is 4 when "status is 8 or 17"
					// agrees with opponentWhite, and 115 when it does not.
					titleId = (statusCode == 8 || statusCode == 17) == GameView.boardGame.opponentWhite ? 4
							: 115;
				}
				title = Chess.getString(titleId);
			}
			// No rating has arrived yet, so the same text as the waiting screen is shown with only
			// exit.
			if (myNewRating == -16777215L) {
				setText(Chess.getString(111));
				setSoftKey(0, null);
				setSoftKey(1, game.exitCommand);
				break;
			}
			// An already-ended game shows one line with playerRatings[mySide]. Otherwise the
			// change is shown, then the new rating, plus a rematch question when possible.
			setText((myNewRating == 16777215L ? Chess.getString(6)
					+ playerRatings[mySide]
					: Chess.getString(5)
							+ playerRatings[mySide]
							+ '\n'
							+ Chess.getString(6)
							+ myNewRating)
					+ (rematchPossible ? '\n'
							+ Chess.getString(114) + '?'
							: ""));
			setSoftKey(0, rematchPossible ? game.confirmCommand : null);
			setSoftKey(1, game.exitCommand);
			break;
		}

		case 23: // game type selection
			interactive = true;
			setText(Chess.getString(103));
			selectedIndex = Chess.settings[3];
			setSoftKey(0, game.selectCommand);
			setSoftKey(1, game.cancelCommand);
			break;

		case 24: // move list
			interactive = false;
			indent = 8;
			title = Chess.getString(125);
			setMoves(GameView.boardGame.moveHistory);
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		case 25: // players online
			interactive = false;
			setText(Chess.getString(172));
			pendingRequest = 25;
			connection.requestPlayers(pageOffset, 20);
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		case 26: // challenge sent
			inGame = true;
			interactive = false;
			title = Chess.getString(178);
			setSoftKey(0, null);
			setSoftKey(1, game.cancelCommand);
			break;

		case 27: // challenge received
			inGame = true;
			interactive = false;
			title = Chess.getString(177);
			setSoftKey(0, game.yesCommand);
			setSoftKey(1, game.declineCommand);
			break;

		default:
			break;
		}

		// Screens 17 and 3 are passed over, so cancelling them returns to the screen before them.
		if (state != 17 && state != 3) {
			prevState = state;
		}
		state = newState;
		// A state number of MENU_SIZE or above, such as 127, keeps the current selection.
		if (state < savedSelections.length) {
			// get prior menu selection
			selectedIndex = savedSelections[state];
		}
		if (interactive) {
			// Sets animPhase to 0 when the cursor already sits on the selected row, otherwise to
			// 3.
			animPhase = cursorY == getSelectedY() ? 0 : 3;
		}
		repaint();
	}

	/**
	 * Two fields of up to 10 characters each. State 4 cancels to the play menu and state 5 back to
	 * the start menu.
	 */
	public void openSession(String name, String password, boolean hosting) {
		initEntryScreen(name, password, Chess.getString(78),
				Chess.getString(79), 10, false);
		changeState(hosting ? 4 : 5);
	}

	/**
	 * One field of up to 20 characters, which state 16 sends as text to the game.
	 */
	public void promptMessage() {
		initEntryScreen("", null, Chess.getString(101), null, 20,
				false);
		changeState(16);
	}

	/**
	 * Swaps the first mover for the next game: after the restart request it writes the other seat
	 * as entry 0 and clears both counters. Example: moveBuffer[0] 0 sends 1.
	 */
	void acceptRematch() {
		int firstMoverSeat = moveBuffer[0];
		connection.sendRestartGame(gameId);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(firstMoverSeat ^ 1);
			connection.sendChunk(gameId, 0, baos.toByteArray(), 0, 4,
					firstMoverSeat ^ 1);
			moveCount = 0;
			moveSent = 0;
		} catch (Exception _ex) {
		}
	}

	/**
	 * The server address comes from the "URL" application property. Login follows when the server
	 * sends type 64, and a failure shows the error screen.
	 */
	void connect() {
		try {
			connection = new NetworkClient(game.getAppProperty("URL"),
					this);
		} catch (Exception _ex) {
			changeState(127);
		}
	}

	public void run() {
		// A saved login opens the start menu; otherwise the two-field entry screen opens.
		if (loadLogin()) {
			changeState(11);
		} else {
			state = 4;
			openSession("", "", true);
		}

		// Each pass sleeps about 100 ms, drains the queue, then handles one command, or does the
		// current state's periodic work when no command is waiting.
		do {
			Thread.yield();
			try {
				Thread.sleep(100L);
			} catch (Exception _ex) {
			}
			// Messages are handled on this thread, so their state changes never overlap with
			// command handling.
			while (queueTail != queueHead) {
				handleMessage(messageQueue[queueHead]);
				messageQueue[queueHead] = null;
				queueHead = (queueHead + 1) % QUEUE_SIZE;
			}
			if (lastCommand != null) {
				Command command = lastCommand;
				lastCommand = null;

				switch (state) {
				// Confirm needs both fields non-blank before connecting; any other command leaves
				// the online screen.
				case 0:
				case 4: // name and password entry
					if (command == game.confirmCommand) {
						if (entryTexts[0].trim().length() > 0
								&& entryTexts[1].trim().length() > 0) {
							changeState(3);
							Chess.showScreen(this);
							connect();
						}
						continue;
					}
					running = false;
					Chess.showScreen(game.playMenu);
					continue;

				case 1: // online main menu
					if (command == game.selectCommand) {
						// The chosen menu line becomes the title of the screen it opens.
						title = lines[selectedIndex];
						switch (selectedIndex) {
						case 0:
							statusCode = 0;
							myNewRating = -16777215L;
							moveCount = 0;
							moveIndex = 0;
							gameId = 0L;
							playerCount = 0;
							opponentReady = false;
							// changeState(6) sets inGame before the request goes out, so the seat
							// replies are applied.
							changeState(6);
							requestType = 3;
							connection.sendGameRequest(3, "");
							break;
						case 1:
							pageOffset = 0;
							changeState(25);
							break;
						case 2:
							changeState(13);
							break;
						case 3:
							changeState(14);
							break;
						case 4:
							changeState(10);
							break;
						default:
							break;
						}
					}
					break;

				case 2: // login refused
					if (command == game.cancelCommand) {
						// With a socket present it returns to the start menu; without one it
						// leaves to the play menu.
						if (connection.connection != null) {
							changeState(11);
							continue;
						}
						Chess.showScreen(game.playMenu);
					}
					continue;

				// Any command cancels the connection attempt and returns to the screen before it.
				case 3: // connecting
					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
					changeState(prevState);
					continue;

				case 5:
					if (command == game.confirmCommand) {
						if (entryTexts[0].trim().length() > 0
								&& entryTexts[1].trim().length() > 0) {
							changeState(3);
							Chess.showScreen(this);
							connect();
						}
						continue;
					}
					changeState(11);
					Chess.showScreen(this);
					continue;

				// Confirm starts or resumes the game. Seat 0 writes entry 0 as 0 when the buffer
				// is empty, so seat 0 moves first.
				case 6: // waiting for an opponent
					if (command == game.confirmCommand) {
						acceptsChallenges = false;
						connection.sendStatus(0);
						opponentReady = true;
						rematchPossible = true;
						mySide = myName.toUpperCase().equals(
								playerNames[1].toUpperCase()) ? 1 : 0;
						if (moveCount == 0) {
							moveBuffer[0] = 0;
							if (mySide == 0) {
								try {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									DataOutputStream dos = new DataOutputStream(
											baos);
									dos.writeInt(0);
									connection.sendChunk(gameId,
											moveCount * 4, baos
													.toByteArray(), 0,
											4, 0);
									moveCount++;
								} catch (Exception _ex) {
								}
							}
						}
						BoardGame.onlineGame = true;
						GameView.boardGame.opponentWhite = mySide == (1 ^ moveBuffer[0]);
						GameView.boardGame.moveNumber = 0;
						BoardGame.vsComputer = false;
						GameView.boardGame.newGameSetup();
						// set player names
						GameView.boardGame.playerNames[0] = playerNames[1 ^ moveBuffer[0]];
						GameView.boardGame.playerNames[1] = playerNames[moveBuffer[0]];
						Chess.board.prepareOnlineGame();
						Chess.board.setListener(this);
						moveSent = 0;
						// Status 0 starts play. The end codes show the result with the
						// already-ended marker, and 1 or 2 show the pending offer as the user's
						// own (18) or the opponent's (19).
						if (statusCode == 0) {
							state = 7;
							Chess.board.startGame();
						} else if (statusCode == 3
								|| statusCode == 8
								|| statusCode == 16
								|| statusCode == 9
								|| statusCode == 17) {
							myNewRating = 16777215L;
							changeState(21);
						} else if (statusCode == 1 || statusCode == 2) {
							changeState((statusCode == 1) == GameView.boardGame.opponentWhite ? 18
									: 19);
						}
						continue;
					}
					// Cancel leaves the game before any move exists; once moves exist it sends
					// empty bytes instead.
					if (command == game.cancelCommand) {
						if (moveCount == 0) {
							connection.sendLeaveGame(gameId);
						} else {
							connection.sendBytes(gameId, new byte[] {});
						}
						gameId = 0L;
						changeState(1);
					}
					continue;

				case 7: // playing
					if (command == game.menuCommand) {
						// The board state is held here only for the check below; changeState(8)
						// then overwrites prevState with 7.
						prevState = BoardGame.gameState;
						if (prevState != 16 && prevState != 18 && prevState != 17) {
							MidiPlayer.stopPlayer();
							changeState(8);
							Chess.board.suspendGame();
							Chess.showScreen(this);
							continue;
						}
						continue;
					}
					// Commands other than menu, next and select open the move list; next and
					// select reach the board as key 5.
					if (command != game.nextCommand
							&& command != game.selectCommand) {
						changeState(24);
						Chess.board.suspendGame();
						Chess.showScreen(this);
						continue;
					}
					Chess.board.keyPressed(Canvas.KEY_NUM5);
					continue;

				case 8: // in-game menu
					if (command == game.selectCommand) {
						game.previousScreen = this;
						// With five lines or fewer the list lacks the first two items, so the
						// index is shifted by 2 to keep the item numbers below.
						int menuItem = lineCount > 5 ? selectedIndex : selectedIndex + 2;
						switch (menuItem) {
						case 0:
							// An offer can be made only while the game status is 0. Its value, 1
							// or 2, follows opponentWhite.
							if (statusCode == 0) {
								int offerStatus = GameView.boardGame.opponentWhite ? 1 : 2;
								connection.sendGameStatus(gameId, statusCode, offerStatus, null);
								changeState(18);
							}
							break;
						case 1:
							if (statusCode == 0) {
								int resignStatus = 9;
								byte[] points = new byte[2];
								if (!GameView.boardGame.opponentWhite) {
									resignStatus = 17;
								}
								// The point goes to the opponent's seat; the code is 9 or 17
								// depending on opponentWhite.
								points[1 - mySide] = 1;
								connection.sendGameStatus(gameId, statusCode, resignStatus, points);
								title = lines[selectedIndex];
								changeState(21);
							}
							break;
						case 2:
							promptMessage();
							break;
						case 3:
							Chess.showScreen(game.helpMenu);
							break;
						case 4:
							game.settingsMenu.setText(game.settingsSummary());
							Chess.showScreen(game.settingsMenu);
							break;
						case 5:
							connection.sendBytes(gameId, new byte[] {});
							gameId = 0L;
							changeState(1);
							break;
						default:
							break;
						}
					}
					// Cancel resumes the board without changeState.
					if (command == game.cancelCommand) {
						state = 7;
						Chess.board.startGame();
					}
					continue;

				// Information screens return to the main menu on any command.
				case 9:
				case 10:
				case 12:
				case 14:
					changeState(1);
					animPhase = 0;
					continue;

				case 11: // start menu
					if (command == game.selectCommand) {
						// Item 0 connects with the saved login; the other item opens the entry
						// screen with the saved name and a blank password.
						if (selectedIndex == 0) {
							changeState(3);
							connect();
							continue;
						}
						openSession(myName, "", false);
						continue;
					}
					// Stopping the loop also disconnects once run ends.
					if (connection != null) {
						running = false;
					}
					Chess.showScreen(game.playMenu);
					continue;

				case 13: // own games
					if (command == game.selectCommand) {
						// Marks the buffer as not yet filled for a game opened from the list.
						moveCount = -1;
						moveIndex = 0;
						gameId = ownGameIds[selectedIndex];
						// The user takes seat 0 when the opponent sat in a later seat, otherwise
						// seat 1.
						int playerIndex = 1;
						if (opponentIsSecond[selectedIndex])
							playerIndex = 0;
						playerNames[playerIndex] = myName;
						playerNames[playerIndex ^ 1] = opponentNames[selectedIndex];
						opponentReady = false;
						acceptsChallenges = false;
						inGame = true;
						requestType = 3;
						connection.sendOpenGame(ownGameIds[selectedIndex]);
						changeState(6);
						continue;
					}
					changeState(1);
					continue;

				case 15:
					if (command == game.cancelCommand) {
						changeState(1);
						animPhase = 0;
						Chess.showScreen(this);
						continue;
					}
					// Blank text is ignored; otherwise a type 4 request goes out with the typed
					// name.
					if (entryTexts[0].trim().length() > 0) {
						myNewRating = -16777215L;
						moveCount = 0;
						moveIndex = 0;
						gameId = 0L;
						changeState(3);
						requestType = 4;
						connection.sendGameRequest(4, entryTexts[0].trim());
						Chess.showScreen(this);
					}
					continue;

				// Sends the typed text to the current game and returns to the in-game menu.
				case 16:
					if (command == game.cancelCommand) {
						changeState(8);
						Chess.showScreen(this);
						continue;
					}
					if (entryTexts[0].trim().length() > 0) {
						connection.sendText(gameId, entryTexts[0]);
						changeState(8);
						Chess.showScreen(this);
					}
					continue;

				// Returns to play directly, or to the earlier screen with its saved title.
				case 17:
					if (prevState == 7) {
						state = 7;
						Chess.board.startGame();
						continue;
					}
					title = savedTitle;
					changeState(prevState);
					continue;

				case 18:
					if (command == game.exitCommand) {
						gameId = 0L;
						changeState(1);
					}
					continue;

				// Accepting answers with status 3 and one point each. Exit leaves, and any other
				// command replies with status 0 and resumes play.
				case 19: // offer from the opponent
					if (command == game.acceptCommand) {
						connection.sendGameStatus(gameId, statusCode, 3, new byte[] { 1, 1 });
						statusCode = 3;
						changeState(21);
						continue;
					}
					if (command == game.exitCommand) {
						gameId = 0L;
						changeState(1);
						continue;
					}
					connection.sendGameStatus(gameId, statusCode, 0, null);
					state = 7;
					Chess.board.startGame();
					continue;

				case 20:
					state = 7;
					Chess.board.startGame();
					continue;

				// Exit leaves the game and reopens challenges. Confirm on the result screen moves
				// to the rematch wait.
				case 21:
				case 22:
					if (command == game.exitCommand) {
						changeState(1);
						connection.sendLeaveGame(gameId);
						acceptsChallenges = true;
						connection.sendStatus(1);
						gameId = 0L;
						continue;
					}
					if (state == 21) {
						changeState(22);
						// Seat 0 asks for the rematch by appending the marker after the last move.
						if (mySide == 0) {
							try {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								new DataOutputStream(baos).writeInt(268435455);
								connection.sendChunk(gameId, moveCount * 4,
										baos.toByteArray(), 0, 4,
										GameView.boardGame.opponentWhite ? 0 : 1);
								moveCount++;
								continue;
							} catch (Exception _ex) {
								continue;
							}
						}
						// Seat 1 answers at once when the marker has already arrived; otherwise
						// handleMessage answers it when it comes.
						if (moveCount > 0 && moveBuffer[moveCount - 1] == 268435455) {
							acceptRematch();
						}
					}
					continue;

				case 23: // game type selection
					if (command == game.selectCommand) {
						statusCode = 0;
						myNewRating = -16777215L;
						moveCount = 0;
						moveIndex = 0;
						gameId = 0L;
						opponentReady = false;
						// Remembers the chosen game type, which is also sent as the request kind.
						Chess.settings[3] = selectedIndex;
						changeState(3);
						requestType = Chess.settings[3];
						connection.sendGameRequest(requestType, "");
						continue;
					}
					changeState(1);
					continue;

				case 24:
					state = 7;
					Chess.board.startGame();
					continue;

				case 25: // players online
					if (command == game.selectCommand) {
						// With a leading "..." row, list positions sit one past the names.
						// Example: pageOffset 20 and selectedIndex 21 give pick 20, the next page;
						// selectedIndex 0 gives -1, the previous page.
						int pick = pageOffset == 0 ? selectedIndex
								: selectedIndex - 1;
						if (pick >= 0 && pick < 20) {
							statusCode = 0;
							myNewRating = -16777215L;
							moveCount = 0;
							moveIndex = 0;
							gameId = 0L;
							opponentReady = false;
							acceptsChallenges = false;
							tableMode = (interactive = false);
							opponentName = opponentNames[pick];
							setText(Chess.getString(111)
									+ '\n'
									+ Chess.getString(173)
									+ opponentName + "...");
							changeState(26);
							connection.sendGameRequest(6, opponentNames[pick]);
							continue;
						}
						if (pick == 20) { // next page
							pageOffset += 20;
							changeState(25);
							continue;
						}
						// previous page
						pageOffset = pageOffset > 20 ? pageOffset - 20 : 0;
						// The previous page never goes below offset 0.
						changeState(25);
						continue;
					}
					changeState(1);
					continue;

				// Any command withdraws the sent challenge and reopens the players list.
				case 26: // cancel a sent challenge
					acceptsChallenges = true;
					if (moveCount == 0) {
						connection.sendLeaveGame(gameId);
					} else {
						connection.sendBytes(gameId, new byte[] {});
					}
					connection.sendStatus(1);
					changeState(25);
					continue;

				// Yes opens the challenge's game; the idle branch of run writes the first entry
				// once both seats are ready.
				case 27: // answer a received challenge
					if (command == game.yesCommand) {
						setText(Chess.getString(0));
						setSoftKey(0, null);
						opponentReady = false;
						challengeAccepted = true;
						inGame = true;
						connection.sendOpenGame(gameId);
						repaint();
						continue;
					}
					if (moveCount == 0) {
						connection.sendLeaveGame(gameId);
					} else {
						connection.sendBytes(gameId, new byte[] {});
					}
					gameId = 0L;
					acceptsChallenges = true;
					connection.sendStatus(1);
					// When the screen before was the connecting screen, the challenge returns to
					// the main menu instead.
					changeState(prevState == 3 ? 1 : prevState);
					continue;

				case 127:
					break;

				default:
					continue;
				}
				// Reached from states 1 and 127; cancel leaves the online screen.
				if (command == game.cancelCommand) {
					running = false;
					Chess.showScreen(game.playMenu);
				}
			} else if (state == 7) {
				// Entries beyond moveSent came from the server. Only while the board's gameState
				// is below 16, the first sync replays the whole buffer and later syncs pass only
				// the newest move, skipping the rematch marker.
				if (moveSent < moveCount - 1) {
					// apply moves received from the server
					if (BoardGame.gameState < 16) {
						if (moveSent == 0) {
							GameView.boardGame.applyMoveSequence(moveBuffer,
									moveCount);
						} else if (moveBuffer[moveCount - 1] != 268435455) {
							GameView.boardGame.pendingMove = moveBuffer[moveCount - 1];
						}
						moveSent = moveCount - 1;
					}
				} else if (moveSent < GameView.boardGame.moveHistory.size()) {
					// send the last local move
					Vector moveHistory = GameView.boardGame.moveHistory;
					// The board has a local move the buffer lacks; it is stored at moveCount and
					// sent at byte offset moveCount*4. Example: moveCount 5 sends at offset 20.
					int lastMove = ((Integer) moveHistory
							.elementAt(GameView.boardGame.moveHistory.size() - 1))
							.intValue();
					moveBuffer[moveCount] = lastMove;
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						dos.writeInt(lastMove);
						// The counters change only after the send succeeds, so a failed send is
						// tried again on the next pass.
						connection.sendChunk(gameId,
								moveCount * 4, baos.toByteArray(), 0,
								4, GameView.boardGame.opponentWhite ? 0
										: 1);
						moveCount++;
						moveSent++;
					} catch (Exception _ex) {
					}
				}
				if (Chess.ready) {
					GameView.boardGame.updateGameLogic();
					Chess.board.repaint();

					// Board states 16 and 17 are reported to the server with a result code and
					// per-seat points.
					int gameStatus = BoardGame.gameState;
					// report the end of the game
					if (gameStatus == 16 || gameStatus == 17) {
						byte[] points = new byte[2];
						statusCode = 3;
						if (gameStatus == 16) {
							if (GameView.boardGame.whiteToMove) {
								statusCode = 16;
							} else {
								statusCode = 8;
							}
							// For state 16 the code is 16 or 8 by side to move, and the point goes
							// to the seat not to move. For example, with the opponent to move the
							// index is 1 - mySide.
							points[GameView.boardGame.whiteToMove == GameView.boardGame.opponentWhite ? 1 - mySide
									: mySide] = 1;
						} else {
							points[0] = 1;
							points[1] = 1;
						}
						connection.sendGameStatus(gameId, 0, statusCode, points);
					}
					// Board state 24 opens the result screen.
					if (gameStatus == 24) {
						changeState(21);
						Chess.board.suspendGame();
						Chess.showScreen(this);
					}
				}
			} else if (state != 4 && state != 5 && state != 16 && state != 15) {
				// start an accepted challenge
				if (state == 27 && challengeAccepted && opponentReady && playerCount == 2
						&& moveCount == 0) {
					// The receiver of an accepted challenge writes entry 0 as 0 once. The
					// moveCount == 0 check stops a second write after moveCount becomes 1.
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						dos.writeInt(0);
						connection.sendChunk(gameId,
								moveCount * 4, baos
										.toByteArray(), 0,
								4, 0);
						moveCount++;
					} catch (Exception _ex) {
					}
				}
			} else {
				// text entry cursor blinking and multi-tap timeout
				if (!keyHeld) {
					// A held key stops the clock, so a long press never triggers the idle commit.
					cursorTicks += 100;
				}
				autoCommitIdle();
				repaint();
			}
		} while (running);
		// Disconnects when the loop ends, whichever screen ended it.
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

}
