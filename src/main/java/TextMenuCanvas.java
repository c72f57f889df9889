/*
 * Draws and drives a full-screen list screen on a fixed 176 by 204 frame with four layouts:
 * wrapped plain text, an interactive menu with optional checkbox and value rows, a colour-blended
 * list with right-hand columns, and a two-column chess move list. Callers load content through
 * wrapText or setMoves and register commands with addCommand and setCommandListener. keyPressed
 * changes selectedIndex, scrollOffset, currentValue and lastKey and asks for a repaint. A periodic
 * tick call animates the menu cursor through animPhase and the static cursorY, blinks the blended
 * selection and repeats held keys. paint reads all of that state and ends with the soft-key
 * labels. softKeyFont is static and set only by the six-argument constructor, so one such instance
 * must exist before the no-argument constructor reads it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextMenuCanvas
extends Canvas {
    int frameX;
    int headerColor;
    int textColor;
    int backColor;
    Font titleFont;
    Font itemFont;
    /**
     * Static and shared by every instance; only the six-argument constructor assigns it.
     */
    static Font softKeyFont;
    /**
     * Turns on the selection highlight, the animated cursor, left-aligned text at x 36 and the
     * large plain font, and turns off word wrapping in wrapText.
     */
    boolean interactive;
    /**
     * When set, wrapText does not wrap and paint uses the blended or column layout. It is read
     * here but never assigned in this class.
     */
    boolean gradientMode;
    /**
     * True only after setMoves received a non-empty vector; it switches paint to 20 px move rows
     * and makes up and down scroll two rows at a time.
     */
    boolean movesMode;
    String title;
    /**
     * Snapshot of the rows built by wrapText; paint reads row text from here, not from moves.
     */
    String[] lines;
    int lineCount = 0;
    int visibleRows = 0;
    /**
     * Index of the first drawn row; paint draws at most visibleRows rows starting here.
     */
    int scrollOffset = 0;
    public int selectedIndex = 0;
    int frameW;
    /**
     * After construction this is the height above the soft-key bar, not the full screen height.
     */
    int frameH;
    static Chess chess;
    Command primaryCommand;
    Command secondaryCommand;
    CommandListener commandListener;
    Image backgroundImage;
    Image titleImage;
    int textAnchor;
    int textX = 8;
    /**
     * -1 in text mode and 0 in move-list mode. Subtracting it in the row-count formulas gives text
     * mode one extra pixel, and paint's centring treats a negative value as text mode.
     */
    int cursorSideUp = -1;
    /**
     * Counts tick calls while lastKey is held; keyReleased clears it.
     */
    int repeatCount = 0;
    /**
     * In menus it is a countdown from 6 to 0 that indexes the three offset tables; 3 is the
     * sliding step. In blended non-interactive mode it only increases, and its bit 8 drives the
     * blink.
     */
    int animPhase = 0;
    /**
     * A value above 0 makes the last menu row a value row and enables left and right stepping; 0
     * hides it.
     */
    int currentValue;
    int minValue;
    int maxValue;
    /**
     * Static, so the cursor starts sliding from wherever the previous screen left it.
     */
    static int cursorY;
    static Image sideImage;
    static Image cursorImage;
    static Image tileImage;
    TextMenuCanvas parentCanvas;
    /**
     * Holds Integer-encoded moves in move-list mode. wrapText also replaces it with its own line
     * buffer, so it holds moves only after setMoves has stored them.
     */
    Vector moves;
    /**
     * Key code that tick re-sends while it is held; 0 means no key is held.
     */
    int lastKey;
    /**
     * All three tables have seven entries, one for each animPhase value from 0 to 6, and are read
     * by drawCursor.
     */
    static final int[] cursorXOffsets = {0, 3, 3, 0, 3, 6, 3};
    static final int[] cursorYOffsets = {0, 0, -3, -6, -3, 0, 0};
    static final int[] sideFrameIndices = {0, 1, 2, 2, 2, 2, 1};

    /**
     * Only this constructor sets softKeyFont, headerColor and the interactive flag. wrapText later
     * replaces textColor with a fixed colour, so the textColor passed in only lasts until the
     * first wrap.
     */
    TextMenuCanvas(String title, int frameX, int headerColor, int textColor, int backColor, boolean interactive) {
        this.setFullScreenMode(true);
        this.title = title;
        this.frameX = frameX;
        this.textColor = textColor;
        this.backColor = backColor;
        this.headerColor = headerColor;
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.itemFont = interactive ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.frameW = 176;
        this.frameH = 204;
        // Reserves room for the soft-key bar. For example, a 16 px soft-key font leaves 204 - 18 =
        // 186.
        this.frameH -= softKeyFont.getHeight() + 2;
        this.interactive = interactive;
        if (interactive) {
            this.textAnchor = Graphics.LEFT;
            this.textX = 36;
        } else {
            this.textAnchor = Graphics.HCENTER;
        }
    }

    /**
     * Builds a centred, non-interactive text screen with no title. It reads the static
     * softKeyFont, so it throws if no six-argument instance has been created before it.
     */
    TextMenuCanvas() {
        this.setFullScreenMode(true);
        this.frameW = 176;
        this.frameH = 204;
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.frameH -= softKeyFont.getHeight() + 2;
        // Counts rows of the bold medium font with no spacing; wrapText recomputes this with its
        // own row step.
        this.visibleRows = (this.frameH - 7) / this.itemFont.getHeight();
        this.textColor = 0;
        this.backColor = 0xFFFFFF;
        this.textAnchor = Graphics.HCENTER;
    }

    /**
     * Chooses between a move list and a message. An empty vector shows string 190 as wrapped
     * centred text.
     */
    public void setMoves(Vector moves) {
        if (moves.size() > 0) {
            this.movesMode = true;
            // Called first because wrapText replaces moves with its line buffer; storing the move
            // vector afterwards keeps it.
            this.wrapText("");
            this.moves = moves;
            this.cursorSideUp = 0;
            // a list that starts with a black move has a leading "..." row
            this.lineCount = this.moves.size() + (BoardGame.startWhite ? 0 : 1);
            // Move rows are a fixed 20 px; cursorSideUp is 0 here, so it adds nothing.
            this.visibleRows = (this.frameH - this.titleFont.getHeight() - 7 - this.cursorSideUp) / 20;
            // keep the latest moves in view
            if (this.visibleRows < this.lineCount) {
                this.scrollOffset = this.lineCount - this.visibleRows;
            }
            this.textAnchor = Graphics.LEFT;
        } else {
            // This assignment is overwritten by the wrapText call below, which leaves moves
            // holding the wrapped lines.
            this.moves = moves;
            this.movesMode = false;
            this.textAnchor = Graphics.HCENTER;
            this.cursorSideUp = -1;
            this.wrapText(Chess.getString(190));
        }
    }

    /**
     * Resets selection, scroll and colours, then fills lines with rows. Newlines always split
     * rows; width-based breaking happens only when neither interactive nor gradientMode is set.
     */
    public void wrapText(String text) {
        this.lineCount = 0;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.moves = new Vector();
        int lineStart = 0;
        int lineEnd = 0;
        // Must match the font choice in paint, or wrapped widths and drawn widths would disagree.
        Font font = this.interactive || this.gradientMode ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) : this.itemFont;
        // Interactive rows are 3 px taller than the font to fit the tiled bars; other rows add 1
        // px.
        int lineStep = font.getHeight() + (this.interactive ? 3 : 1);
        // Example: with frameH 186, a 20 px title font, no title image and text rows 17 px apart,
        // (186 - 20 - 7 + 1) / 17 gives 9 visible rows.
        this.visibleRows = (this.frameH - (this.title != null ? this.titleFont.getHeight() : 0) - (this.titleImage != null ? this.titleImage.getHeight() : 0) - 7 - this.cursorSideUp) / lineStep;
        if (this.interactive) {
            this.textAnchor = Graphics.LEFT;
            this.textX = 36;
            // This overwrites any colour given to the constructor.
            this.textColor = 16361000;
        } else {
            this.textAnchor = Graphics.HCENTER;
            this.textColor = 16762949;
        }
        // split on newlines, then break lines that are too wide at spaces (or in the middle)
        while (lineStart < text.length()) {
            int wordStart;
            int wordEnd;
            lineEnd = text.indexOf('\n', lineStart);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            for (wordStart = lineStart; wordStart < lineEnd; wordStart = wordEnd) {
                // Searches from wordStart + 1, so wordStart sits on the space before each word
                // except for the first word of a line.
                wordEnd = text.indexOf(' ', wordStart + 1);
                if (wordEnd < 0) {
                    wordEnd = text.length();
                }
                if (lineEnd < wordEnd) {
                    wordEnd = lineEnd;
                }
                // The limit is frameW - 32, which leaves 16 px on each side of the 176 px frame.
                if (font.stringWidth(text.substring(lineStart, wordEnd)) > this.frameW - 32 && !this.interactive && !this.gradientMode) {
                    if (wordStart > lineStart) {
                        // Emits the text before the space, and the next row starts after that
                        // space, so the space is dropped.
                        this.moves.addElement(text.substring(lineStart, wordStart));
                        lineStart = wordStart + 1;
                    } else {
                        // A single word too wide to fit is cut in half. With lineStart = 0 and
                        // wordEnd = 30, the first 15 characters go out and nothing is dropped.
                        this.moves.addElement(text.substring(lineStart, (wordEnd + lineStart) / 2));
                        lineStart = (wordEnd + lineStart) / 2;
                    }
                }
            }
            // Emits the rest of the line. An empty segment between two newlines gives an empty
            // row, but a trailing newline adds no row because the loop ends at the text length.
            this.moves.addElement(text.substring(lineStart, lineEnd));
            lineStart = lineEnd + 1;
        }
        // Copies the buffer into an array so paint can index rows directly.
        this.lineCount = this.moves.size();
        this.lines = new String[this.lineCount];
        for (int i = 0; i < this.lineCount; ++i) {
            this.lines[i] = (String)this.moves.elementAt(i);
        }
    }

    /**
     * Paints in layers: background, title bar or title image, the list for the active mode, scroll
     * markers or a scrollbar, and then the soft keys. Rows come from lines, except in move-list
     * mode, where each row is built from moves.
     */
    protected void paint(Graphics graphics) {
        Font font;
        int n;
        int n2;
        int n3;
        int n4;
        int n5;
        int n6;
        int n7;
        int n8;
        int i;
        // Without a background image only the frame above the soft-key bar is filled; drawSoftKeys
        // fills the bar itself.
        if (this.backgroundImage == null) {
            graphics.setColor(this.backColor);
            graphics.fillRect(0, 0, this.frameW, this.frameH);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(this.backgroundImage, this.frameW / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        int y = 1;
        if (this.title != null) {
            y = this.titleFont.getHeight() + 1;
            if (this.backgroundImage == null) {
                graphics.setColor(this.headerColor);
                graphics.fillRect(0, 0, this.frameW, y);
                // OR-ing 0x555555 gives a lighter border and AND-ing gives a darker bottom and
                // right edge, both derived from headerColor.
                graphics.setColor(0x555555 | this.headerColor);
                graphics.drawRect(0, 0, this.frameW, y - 1);
                graphics.setColor(0x555555 & this.headerColor);
                graphics.drawLine(0, y - 1, this.frameW, y - 1);
                graphics.drawLine(this.frameW - 1, y - 1, this.frameW - 1, 0);
            }
            graphics.setFont(this.titleFont);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER.
            TextMenuCanvas.drawCenteredOutlinedText(graphics, this.title, this.frameW / 2, 1, 17, 16579749, 13411892);
        } else if (this.titleImage != null) {
            y = this.titleImage.getHeight() + 4;
            graphics.drawImage(this.titleImage, this.frameW / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.lines != null) {
            int rowHeight;
            // Remembers where the list area starts, for the separator line and the scrollbar
            // track.
            int listTop = y;
            font = this.interactive || this.gradientMode ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) : this.itemFont;
            rowHeight = font.getHeight() + (this.interactive ? 3 : 1);
            // Sets where the first row starts. Blended lists use a fixed 5 px gap, the move list
            // centres visibleRows rows of 20 px, and other modes centre the rows.
            if (this.gradientMode && !this.interactive) {
                y += 5;
            } else if (this.movesMode) {
                y += 1 + (this.frameH - y - this.visibleRows * 20) / 2;
            } else {
                // Text mode centres only the rows that exist when there are fewer than
                // visibleRows. Example: y 21, frameH 186, three 17 px rows gives y += 2 + (186 -
                // 21 - 5 - 51) / 2, which is 56.
                y += 2 + (this.frameH - y - 5 - (this.lineCount < this.visibleRows && this.cursorSideUp < 0 ? this.lineCount : this.visibleRows) * rowHeight) / 2;
            }
            graphics.setFont(font);
            graphics.setColor(16777104);
            graphics.drawLine(0, listTop, this.frameW, listTop);
            graphics.drawLine(0, this.frameH - 2, this.frameW, this.frameH - 2);
            graphics.setColor(this.textColor);
            if (this.gradientMode) {
                if (!this.interactive) {
                    // Non-interactive blended list: each row is a left label and an optional right
                    // column joined by a leader of dots.
                    for (i = 0; i < this.visibleRows && i < this.lineCount; ++i) {
                        // The selected row turns white while bit 8 of animPhase is clear; tick
                        // flips that bit every eight ticks.
                        if (this.scrollOffset + i == this.selectedIndex && (this.animPhase & 8) == 0) {
                            graphics.setColor(0xFFFFFF);
                        } else {
                            // blend the row colour from top to bottom of the list
                            n8 = (16702593 * (this.lineCount - i - this.scrollOffset) + 11504688 * (this.scrollOffset + i)) / this.lineCount >> 16;
                            int n12 = (56320 * (this.lineCount - this.scrollOffset - i) + 35840 * (this.scrollOffset + i)) / this.lineCount >> 8;
                            int n13 = (129 * (this.lineCount - this.scrollOffset - i) + 48 * (this.scrollOffset + i)) / this.lineCount;
                            graphics.setColor(n8, n12, n13);
                        }
                        // A '\r' splits the row into a left label and a right-aligned part;
                        // without one the whole row is the label.
                        n8 = this.lines[this.scrollOffset + i].indexOf('\r');
                        if (n8 < 0) {
                            n8 = this.lines[this.scrollOffset + i].length();
                        }
                        String string = this.lines[this.scrollOffset + i].substring(0, n8);
                        // The right part is shown only when at least two characters follow '\r'.
                        // Example: "Name\r12" shows "12", but "Name\r1" shows nothing on the
                        // right.
                        String string2 = n8 < this.lines[this.scrollOffset + i].length() - 2 ? this.lines[this.scrollOffset + i].substring(n8 + 1, this.lines[this.scrollOffset + i].length()) : "";
                        // Drops one character at a time from the label until it fits beside the
                        // right part; at length 0 it stops.
                        for (n7 = n8; font.stringWidth(string) > this.frameW - 8 - 20 - this.titleFont.stringWidth(string2) && n7 > 0; --n7) {
                            string = this.lines[this.scrollOffset + i].substring(0, n7);
                        }
                        // The right column moves 16 px in when rows overflow, leaving room for the
                        // scrollbar, and 8 px in otherwise.
                        graphics.drawString(string2, this.frameW - (this.visibleRows < this.lineCount ? 16 : 8), y, Graphics.RIGHT | Graphics.TOP);
                        graphics.drawString(string, 8, y, Graphics.LEFT | Graphics.TOP);
                        y += rowHeight;
                        // Puts single dots every 8 px between the end of the label and the start
                        // of the right part, 7 px above the next row's top.
                        for (n7 = 8; n7 < this.frameW - 9 - this.titleFont.stringWidth(string2); n7 += 8) {
                            if (n7 <= font.stringWidth(string) + 9) continue;
                            graphics.drawLine(n7, y - 7, n7, y - 7);
                        }
                    }
                } else {
                    // The cursor is drawn before the rows so the text stays on top of it.
                    this.drawCursor(graphics);
                    this.animPhase &= 7;
                    for (i = 0; i < this.visibleRows && this.scrollOffset + i < this.lineCount; ++i) {
                        if (this.scrollOffset + i == this.selectedIndex) {
                            graphics.setColor(0x400000);
                            if (this.backgroundImage == null) {
                                graphics.fillRect(0, y, this.frameW, font.getHeight());
                            }
                            graphics.setColor(0xFFFFFF);
                        } else {
                            graphics.setColor(this.textColor);
                        }
                        n8 = this.lines[this.scrollOffset + i].indexOf('\r');
                        if (n8 < 0) {
                            n8 = this.lines[this.scrollOffset + i].length();
                        }
                        String string = this.lines[this.scrollOffset + i].substring(0, n8);
                        // The label is first cut to the row width on its own, then cut further
                        // below until label and right part fit together.
                        for (n7 = n8; font.stringWidth(string) > this.frameW - this.textX - 20 && n7 > 0; --n7) {
                            string = this.lines[this.scrollOffset + i].substring(0, n7);
                        }
                        String string2 = n8 < this.lines[this.scrollOffset + i].length() - 2 ? this.lines[this.scrollOffset + i].substring(n8 + 1, this.lines[this.scrollOffset + i].length()) : "";
                        for (n7 = n8; font.stringWidth(string) + font.stringWidth(string2) > this.frameW - this.textX - 20 && n7 > 0; --n7) {
                            string = this.lines[this.scrollOffset + i].substring(0, n7);
                        }
                        graphics.drawString(string2, this.frameW - 16, y, Graphics.RIGHT | Graphics.TOP);
                        graphics.drawString(string, this.textX, y, Graphics.LEFT | Graphics.TOP);
                        y += rowHeight;
                    }
                }
            } else if (this.movesMode) {
                // one extra leading row when the list starts with a black move
                n = BoardGame.startWhite ? 0 : 1;
                for (n8 = 0; n8 < this.visibleRows && n8 < this.lineCount; ++n8) {
                    int columnX = this.frameW / 2;
                    // Even absolute rows carry a move number and sit at one third of the width;
                    // odd rows sit at the centre. Example: absolute row 4 shows "3.".
                    if ((n8 + this.scrollOffset & 1) == 0) {
                        columnX = this.frameW / 3;
                        graphics.drawString("" + ((n8 + this.scrollOffset) / 2 + 1) + ".", columnX - 18 - 8, y, Graphics.RIGHT | Graphics.TOP);
                    }
                    if (n8 + this.scrollOffset - n >= 0) {
                        // The sprite index is the move's low three bits plus 64, plus 32 on even
                        // absolute rows.
                        BoardGame.drawPieceSprite(graphics, columnX - 18 - 4, y - 1, (((Integer)this.moves.elementAt(n8 + this.scrollOffset - n)).intValue() & 7) + 32 * (n8 + this.scrollOffset & 1 ^ 1) + 64);
                        graphics.drawString(this.formatMove(n8 + this.scrollOffset - n), columnX + 4, y, Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawString("...", columnX - 18, y, Graphics.LEFT | Graphics.TOP);
                    }
                    y += 20;
                }
            } else {
                // Menu and text layout. With interactive set, pass 0 draws the tiled bars, the
                // cursor is drawn between passes, and pass 1 draws text on top.
                n = y;
                // interactive menus draw backgrounds first, then the cursor, then the text
                for (n8 = 0; n8 < 2; ++n8) {
                    n6 = n;
                    for (n7 = 0; n7 < this.visibleRows && n7 < this.lineCount; ++n7) {
                        n5 = font.getHeight();
                        // When currentValue is above 0, the last row becomes a spinner that shows
                        // the number before the row text and is drawn on both passes.
                        if (this.currentValue > 0 && n7 + this.scrollOffset == this.lineCount - 1) {
                            n4 = font.stringWidth("9999" + this.lines[this.scrollOffset + n7]);
                            graphics.setColor(10386474);
                            // The box is sized for four digits, so it keeps its width while the
                            // number changes.
                            graphics.drawRect((this.frameW - n4) / 2, n6, n4, font.getHeight());
                            for (n3 = 1; n3 < 6; ++n3) {
                                // Each arrow is white while a step is still possible in its
                                // direction and takes the box colour at a bound.
                                graphics.setColor(this.currentValue < this.maxValue ? 0xFFFFFF : 10386474);
                                graphics.drawLine((this.frameW + n4) / 2 + n3 + 2, n6 + n5 / 2 - 5 + n3, (this.frameW + n4) / 2 + n3 + 2, n6 + n5 / 2 + 5 - n3);
                                graphics.setColor(this.currentValue > this.minValue ? 0xFFFFFF : 10386474);
                                graphics.drawLine((this.frameW - n4) / 2 - n3 - 2, n6 + n5 / 2 - 5 + n3, (this.frameW - n4) / 2 - n3 - 2, n6 + n5 / 2 + 5 - n3);
                            }
                            graphics.setColor(this.textColor);
                            graphics.drawString("" + this.currentValue + this.lines[this.scrollOffset + n7], this.frameW / 2, n6, this.textAnchor | Graphics.TOP);
                        } else {
                            if (this.interactive && n7 + this.scrollOffset == this.selectedIndex) {
                                graphics.setColor(0x400000);
                                if (this.backgroundImage == null) {
                                    graphics.fillRect(0, n6, this.frameW, font.getHeight());
                                }
                                graphics.setColor(0xFFFFFF);
                            } else {
                                graphics.setColor(this.textColor);
                            }
                            // A '\r' in a menu row marks a checkbox, and the character after it
                            // gives its state; only '1' fills the box.
                            if (this.interactive && this.lines[this.scrollOffset + n7].indexOf('\r') >= 0) {
                                n4 = this.lines[this.scrollOffset + n7].indexOf('\r');
                                String string = this.lines[this.scrollOffset + n7].substring(0, n4);
                                for (n3 = n4; font.stringWidth(string) > this.frameW - this.textX - 34 && n3 > 0; --n3) {
                                    string = this.lines[this.scrollOffset + n7].substring(0, n3);
                                }
                                if (n8 == 0) {
                                    this.drawTiledBar(graphics, 5, n6, font.stringWidth(string) + this.textX + 16 + 12 - 17 + 12, rowHeight - 1, n7 + this.scrollOffset == this.selectedIndex);
                                } else {
                                    graphics.drawString(string, this.textX, n6 + 1, this.textAnchor | Graphics.TOP);
                                    graphics.setColor(4271105);
                                    graphics.fillRect(font.stringWidth(string) + this.textX + 5, n6 + (rowHeight - 12) / 2, 10, 10);
                                    graphics.setColor(this.textColor);
                                    graphics.drawRect(font.stringWidth(string) + this.textX + 5, n6 + (rowHeight - 12) / 2, 10, 10);
                                    graphics.setColor(0xFFFFFF);
                                    // checkbox state follows the '\r' separator
                                    if (this.lines[this.scrollOffset + n7].charAt(n4 + 1) == '1') {
                                        graphics.fillRect(font.stringWidth(string) + this.textX + 8, n6 + (rowHeight - 6) / 2, 5, 5);
                                    }
                                }
                            } else if (this.interactive) {
                                if (n8 == 0) {
                                    this.drawTiledBar(graphics, 5, n6, font.stringWidth(this.lines[this.scrollOffset + n7]) + this.textX + 12 - 17 + 12, rowHeight - 1, n7 + this.scrollOffset == this.selectedIndex);
                                } else {
                                    graphics.drawString(this.lines[this.scrollOffset + n7], this.textX, n6 + 1, this.textAnchor | Graphics.TOP);
                                }
                            } else {
                                graphics.drawString(this.lines[this.scrollOffset + n7], this.textAnchor == Graphics.LEFT ? this.textX : this.frameW / 2, n6, this.textAnchor | Graphics.TOP);
                            }
                        }
                        n6 += rowHeight;
                    }
                    // Only interactive menus draw the cursor here; otherwise n8 is pushed past the
                    // last pass.
                    if (this.interactive && n8 == 0) {
                        this.drawCursor(graphics);
                    } else {
                        ++n8;
                    }
                }
                this.animPhase &= 7;
            }
            // Without a background image, small triangles at the bottom show that more rows exist
            // above or below.
            if (this.backgroundImage == null) {
                graphics.setColor(this.backColor);
                graphics.fillRect(0, this.frameH - 6, this.frameW, 6);
                graphics.setColor(0);
                if (this.scrollOffset > 0) {
                    for (n2 = 0; n2 < 4; ++n2) {
                        graphics.drawLine(this.frameW / 2 - 7 + n2, this.frameH - 1 - n2, this.frameW / 2 - n2, this.frameH - 1 - n2);
                    }
                }
                if (this.scrollOffset + this.visibleRows < this.lineCount) {
                    for (n2 = 0; n2 < 4; ++n2) {
                        graphics.drawLine(this.frameW / 2 + n2, this.frameH - 5 + n2, this.frameW / 2 + 7 - n2, this.frameH - 5 + n2);
                    }
                }
            } else if (TextMenuCanvas.cursorImage != null && this.visibleRows < this.lineCount && this.lineCount > 1) {
                graphics.setColor(this.textColor);
                graphics.drawLine(this.frameW - 7 - 1, listTop + 8, this.frameW - 7 - 1, this.frameH - 10);
                // Thumb travel. Example: frameH 186 and listTop 21 give 130; with 11 rows and
                // selectedIndex 5, 130 * 5 / 10 = 65, so the thumb's top is at 94.
                n5 = this.frameH - 18 - listTop - 17;
                n4 = this.interactive ? this.selectedIndex : this.scrollOffset;
                n3 = this.interactive ? this.lineCount - 1 : this.lineCount - this.visibleRows;
                graphics.setClip(this.frameW - 14 - 1, listTop + 8 + n5 * n4 / n3, 14, 17);
                graphics.drawImage(TextMenuCanvas.cursorImage, this.frameW - 1, listTop + 8 + n5 * n4 / n3, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // drawSoftKeys resets the clip first, which undoes the scrollbar clip set above.
        this.drawSoftKeys(graphics);
    }

    /**
     * Soft-key codes go straight to commands. Other keys become game actions that move the
     * selection, scroll or step the value, and each of those ends in a repaint.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        int action = 0;
        // -21 fires the command drawn on the left (secondary) and -22 the one drawn on the right
        // (primary); neither repaints.
        if (keyCode == -21) {
            if (this.secondaryCommand != null) {
                this.commandListener.commandAction(this.secondaryCommand, this);
            }
            return;
        }
        if (keyCode == -22) {
            if (this.primaryCommand != null) {
                this.commandListener.commandAction(this.primaryCommand, this);
            }
            return;
        }
        // MIDP's getGameAction throws IllegalArgumentException for an invalid key code; such keys
        // are ignored.
        try {
            action = this.getGameAction(keyCode);
        }
        catch (IllegalArgumentException illegalArgumentException) {
            return;
        }
        // Digit keys 2 and 8 always scroll, whatever game action the device maps them to.
        switch (keyCode) {
            case Canvas.KEY_NUM2: {
                action = Canvas.UP;
                break;
            }
            case Canvas.KEY_NUM8: {
                action = Canvas.DOWN;
                break;
            }
        }
        switch (action) {
            case Canvas.UP: {
                if (this.interactive) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        // A new move of the selection restarts the cursor countdown at 6 unless it
                        // is already sliding or finishing.
                        if (this.animPhase < 3) {
                            this.animPhase = 6;
                        }
                    }
                    // Keeps the selection from moving above the window.
                    this.scrollOffset = this.scrollOffset > this.selectedIndex ? this.selectedIndex : this.scrollOffset;
                } else if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
                // Move lists go back two rows, one full move, when room allows; near the top they
                // may move only one.
                if (this.movesMode && this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
                this.lastKey = keyCode;
                break;
            }
            case Canvas.DOWN: {
                if (this.interactive) {
                    if (this.selectedIndex < this.lineCount - 1) {
                        ++this.selectedIndex;
                        if (this.animPhase < 3) {
                            this.animPhase = 6;
                        }
                    }
                    // Keeps the selection inside the window. Example: visibleRows 5, scrollOffset
                    // 0, selection going to 5 gives 0 + 5 <= 5, so scrollOffset becomes 1.
                    this.scrollOffset = this.scrollOffset + this.visibleRows <= this.selectedIndex ? this.selectedIndex - this.visibleRows + 1 : this.scrollOffset;
                } else if (this.scrollOffset + this.visibleRows < this.lineCount) {
                    ++this.scrollOffset;
                }
                if (this.movesMode && this.scrollOffset + this.visibleRows < this.lineCount) {
                    ++this.scrollOffset;
                }
                this.lastKey = keyCode;
                break;
            }
            case Canvas.FIRE: {
                // FIRE returns without a repaint.
                if (this.primaryCommand != null && this.primaryCommand.getCommandType() == Command.OK) {
                    this.commandListener.commandAction(this.primaryCommand, this);
                }
                return;
            }
            case Canvas.LEFT: {
                // Stepping is off when currentValue is 0 and stops at minValue and maxValue.
                if (this.currentValue <= 0 || this.currentValue <= this.minValue) break;
                --this.currentValue;
                this.lastKey = keyCode;
                break;
            }
            case Canvas.RIGHT: {
                if (this.currentValue <= 0 || this.currentValue >= this.maxValue) break;
                ++this.currentValue;
                this.lastKey = keyCode;
                break;
            }
            // Unhandled actions return without repainting and do not become lastKey, so they never
            // auto-repeat.
            default: {
                return;
            }
        }
        this.repaint();
    }

    /**
     * Stops tick's auto-repeat.
     */
    protected void keyReleased(int keyCode) {
        this.lastKey = 0;
        this.repeatCount = 0;
    }

    /**
     * Wraps text to the box width with wrapText, which also resets this canvas's rows, scroll and
     * textColor. It then fits the box height to the lines and draws an optional gradient frame and
     * shadowed text.
     */
    void drawBalloon(Graphics graphics, String text, int x, int y, int width, int height, boolean framed, int anchor) {
        int n6 = 1;
        int n7 = 0;
        // wrap the text to the balloon width
        this.frameW = width + 24;
        this.wrapText(text);
        graphics.setFont(this.itemFont);
        this.frameW -= 24;
        // Refits the height to the wrapped lines around the old centre, then lifts it 2 px more.
        // Example: height = 40 with three 14 px lines gives 50, so y moves up 7.
        if (height != this.itemFont.getHeight() * this.lineCount + 8) {
            y += height / 2;
            height = this.itemFont.getHeight() * this.lineCount + 8;
            y -= height / 2 + 2;
        }
        if (framed) {
            // Fills the box one line at a time, blending two packed colours and keeping only the
            // red byte.
            while (n7 < height) {
                graphics.setColor((11862016 * (height - n7) + 7733248 * n7) / height & 0xFF0000);
                graphics.drawLine(x, y + n7, x + width - n6, y + n7);
                ++n7;
            }
            graphics.setColor(0);
            graphics.drawRect(x + 1, y + n6, width - n6, height - n6);
            graphics.setColor(this.textColor);
            graphics.drawRect(x, y, width - n6, height - n6);
            graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
            graphics.drawLine(x + 2, y + 4, x + 2, y + 8);
            graphics.drawLine(x + 4, y + 2, x + 12, y + 2);
            graphics.drawLine(x + width - 3, y + height - 3, x + width - 3, y + height - 3);
            graphics.drawLine(x + width - 3, y + height - 5, x + width - 3, y + height - 9);
            graphics.drawLine(x + width - 12 - 1, y + height - 3, x + width - 4 - 1, y + height - 3);
        }
        n7 = y + 4;
        // Anchor bit 4 (LEFT) gives a 4 px margin, bit 1 (HCENTER) gives the middle, and anything
        // else aligns right 4 px from the edge.
        int textX = x + ((anchor & 4) > 0 ? 4 : ((anchor & 1) > 0 ? (width + 1) / 2 : width - 4));
        // shadow pass first, then the text in the text colour
        for (int i = 0; i < this.lineCount; ++i) {
            for (int j = 0; j < 2; ++j) {
                // Pass 0 draws black offset by 1 px down and right; pass 1 draws textColor in
                // place, which leaves a shadow.
                graphics.setColor(this.textColor * j);
                graphics.drawString(this.lines[i], textX + n6 - j, n7 + n6 - j + i * this.itemFont.getHeight(), anchor);
            }
        }
    }

    void drawBalloon(Graphics graphics, String text, int x, int y, int width, int height) {
        this.drawBalloon(graphics, text, x, y, width, height, true, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The font stays as this canvas's itemFont after the call.
     */
    void drawBalloon(Graphics graphics, String text, int x, int y, int width, int height, Font font) {
        this.itemFont = font;
        this.drawBalloon(graphics, text, x, y, width, height);
    }

    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    /**
     * Priority 1 makes a command primary, drawn on the right; any other priority makes it
     * secondary, drawn on the left. A new command replaces the earlier one in its slot.
     */
    public void addCommand(Command command) {
        if (command != null) {
            if (command.getPriority() == 1) {
                this.primaryCommand = command;
            } else {
                this.secondaryCommand = command;
            }
        }
    }

    /**
     * Clears a slot only when it holds this exact Command instance.
     */
    public void removeCommand(Command command) {
        if (command != null) {
            if (command.getPriority() == 1) {
                if (this.primaryCommand == command) {
                    this.primaryCommand = null;
                }
            } else if (this.secondaryCommand == command) {
                this.secondaryCommand = null;
            }
        }
    }

    void drawSoftKeys(Graphics graphics) {
        // Restores a full clip, because earlier drawing steps may leave a narrower one.
        graphics.setClip(0, 0, 176, 204);
        graphics.setFont(softKeyFont);
        int barHeight = this.titleFont.getHeight() + 4;
        if (this.backgroundImage == null) {
            graphics.setColor(this.backColor);
            graphics.fillRect(0, this.frameH, this.frameW, barHeight);
        }
        if (this.primaryCommand != null && this.primaryCommand.getLabel() != null) {
            // Black labels with light outlines on the plain background; white labels with black
            // outlines over a background image.
            TextMenuCanvas.drawOutlinedText(graphics, this.primaryCommand.getLabel(), this.frameW - 2, this.frameH + 2, Graphics.TOP | Graphics.RIGHT, this.backgroundImage == null ? 15658496 : 0, this.backgroundImage == null ? 0 : 16777215);
        }
        if (this.secondaryCommand != null && this.secondaryCommand.getLabel() != null) {
            TextMenuCanvas.drawOutlinedText(graphics, this.secondaryCommand.getLabel(), 2, this.frameH + 2, Graphics.TOP | Graphics.LEFT, this.backgroundImage == null ? 15658496 : 0, this.backgroundImage == null ? 0 : 16777215);
        }
    }

    /**
     * Repeats paint's centring of interactive rows, using titleFont height + 3 as the row step, to
     * find the selected row's y. It then centres a 16 px cursor within that row.
     */
    int computeCursorY() {
        int titleHeight = this.titleImage != null ? this.titleImage.getHeight() + 4 : this.titleFont.getHeight() + 1;
        return titleHeight + (2 + (this.frameH - titleHeight - 7 - (this.lineCount < this.visibleRows ? this.lineCount : this.visibleRows) * (this.titleFont.getHeight() + 3)) / 2) + (this.titleFont.getHeight() + 3) * (this.selectedIndex - this.scrollOffset) + (this.titleFont.getHeight() - 16) / 2;
    }

    /**
     * Call this regularly. Interactive menus move the cursor through the animPhase countdown.
     * Blended lists count up for the blink. Other screens re-send a held key.
     */
    void tick() {
        int targetY;
        if (this.interactive) {
            this.animPhase &= 7;
            targetY = this.computeCursorY();
            // An idle cursor that is not on the selected row starts sliding at phase 3.
            if (this.animPhase == 0 && targetY != cursorY) {
                this.animPhase = 3;
            }
            if (TextMenuCanvas.cursorImage != null) {
                if (this.animPhase == 0) {
                    if (cursorY != targetY) {
                        cursorY = targetY;
                        this.repaint();
                    }
                } else if (this.animPhase == 3) {
                    // slide the cursor towards the selected row
                    if (cursorY > targetY - 8 && cursorY < targetY + 8) {
                        // Snaps within 8 px and moves on to phase 2, so the cursor never
                        // overshoots.
                        cursorY = targetY;
                        --this.animPhase;
                    } else if (cursorY > targetY) {
                        cursorY -= 8;
                    } else if (cursorY < targetY) {
                        cursorY += 8;
                    }
                    this.repaint();
                } else {
                    // Counts down through phases 6 to 4 before the slide and 2 to 1 after it,
                    // repainting each step to play the offset tables.
                    --this.animPhase;
                    this.repaint();
                }
            }
        } else if (this.gradientMode) {
            ++this.animPhase;
            // Repaints only when bit 8 changes, which happens once every eight ticks.
            if ((this.animPhase & 8) != (this.animPhase - 1 & 8)) {
                this.repaint();
            }
        } else if (this.lastKey != 0 && this.repeatCount++ > 2 && (this.animPhase & 1) != (this.animPhase - 1 & 1)) {
            this.keyPressed(this.lastKey);
        }
    }

    /**
     * Draws the two clipped pieces of cursorImage and the current frame of sideImage, placed by
     * cursorY and the offset tables for animPhase.
     */
    void drawCursor(Graphics graphics) {
        if (TextMenuCanvas.cursorImage != null) {
            // Example: at phase 2 the offset is -3, so the first piece moves to x 14 (12 minus -3
            // * 2 / 3) and 5 px up.
            graphics.setClip(22 - cursorYOffsets[this.animPhase] * 2 / 3, cursorY + 16 - 12 + cursorYOffsets[this.animPhase] * 5 / 3 - 1, 15, 12);
            graphics.drawImage(TextMenuCanvas.cursorImage, 12 - cursorYOffsets[this.animPhase] * 2 / 3, cursorY + 16 - 12 + cursorYOffsets[this.animPhase] * 5 / 3 - 1, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(17, cursorY + cursorYOffsets[this.animPhase] - 1, 10, 16);
            graphics.drawImage(TextMenuCanvas.cursorImage, 17, cursorY + cursorYOffsets[this.animPhase] - 1, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 204);
        }
        if (TextMenuCanvas.sideImage != null) {
            // the side image is a vertical strip of 42-pixel frames
            graphics.setClip(0, cursorY - 42 + cursorXOffsets[this.animPhase], 48, 42);
            // Moves the strip up by 42 px per frame index so that only the chosen frame falls
            // inside the clip.
            graphics.drawImage(TextMenuCanvas.sideImage, 0, cursorY - 42 + cursorXOffsets[this.animPhase] - 42 * sideFrameIndices[this.animPhase], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 204);
        }
    }

    /**
     * Stamps the text in outlineColor one pixel left, right, down and up, then draws it in
     * fillColor on top.
     */
    static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int fillColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    static void drawCenteredOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int topColor, int bottomColor) {
        // The fill is the integer average of the two packed colour values, with a black outline.
        TextMenuCanvas.drawOutlinedText(graphics, text, x, y, anchor, 0, (topColor + bottomColor) / 2);
    }

    /**
     * Builds notation from a packed move. Bits 0-2 give the piece type, 16-18 and 19-21 the source
     * file and row, 24-26 and 27-29 the target, and 8-10 the piece after the move. Bits 0x10, 0x20
     * and 0x40 select separators and suffixes.
     */
    String formatMove(int index) {
        String text = "";
        int move = (Integer)this.moves.elementAt(index);
        // king moving more than one file is castling
        if ((move & 7) == 6 && Math.abs((move >> 16 & 7) - (move >> 24 & 7)) > 1) {
            // Moving toward a lower file gives "0-0-0". Example: from file 4 to file 2.
            text = text + ((move >> 16 & 7) > (move >> 24 & 7) ? "0-0-0" : "0-0");
        } else {
            // Rows print as 8 minus the value, so row 0 is rank 8. Example: type 1 from file 4,
            // row 6 to file 4, row 4 with no flags gives "e2-e4".
            text = text + ((move & 7) > 1 ? Chess.getString(117 + (move & 7) - 2) : "") + (char)('a' + (move >> 16 & 7)) + (8 - (move >> 19 & 7)) + ((move & 0x10) != 0 ? Chess.getString(122) : "-") + (char)('a' + (move >> 24 & 7)) + (8 - (move >> 27 & 7)) + ((move & 7) != (move >> 8 & 7) ? Chess.getString(117 + (move >> 8 & 7) - 2) : "");
        }
        // When both bits are set, 0x40's suffix wins over 0x20's.
        text = (move & 0x40) != 0 ? text + Chess.getString(124) : ((move & 0x20) != 0 ? text + Chess.getString(123) : text);
        return text;
    }

    /**
     * Builds a bar from tileImage: 12 px caps and 10 px middle tiles cut from a 22 px frame, taken
     * 22 px lower when the row is selected.
     */
    void drawTiledBar(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        int bandY;
        int half = (height + 1) / 2;
        int offset = selected ? 22 : 0;
        // left cap, repeated middle tiles, right cap; top and bottom halves
        for (bandY = y; bandY < y + height - 1; bandY += half) {
            graphics.setClip(x, bandY, 12, half);
            graphics.drawImage(tileImage, x, bandY - offset, Graphics.TOP | Graphics.LEFT);
            for (int i = x + 12; i < x + width - 12; i += 10) {
                // The last tile is narrowed so that it stops where the right cap begins.
                graphics.setClip(i, bandY, Math.min(10, x + width - 12 - i), half);
                graphics.drawImage(tileImage, i - 12, bandY - offset, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(x + width - 12, bandY, 12, half);
            // Aligns the image's right edge with the bar's end, so the cap comes from the tile's
            // rightmost 12 columns.
            graphics.drawImage(tileImage, x + width - tileImage.getWidth(), bandY - offset, Graphics.TOP | Graphics.LEFT);
            offset += 22 - half;
        }
        graphics.setClip(0, 0, 176, 204);
    }
}
