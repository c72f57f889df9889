/*
 * Shows a titled, scrollable list on the shared display canvas, with soft-key labels at the
 * bottom, and handles its keys. setText or setMoves fill lines or items and set lineCount,
 * visibleCount, scrollOffset and selectedIndex. paint reads these to draw one of three layouts:
 * label/value table rows, a two-column move list, or plain or interactive rows with an optional
 * slider. keyPressed changes the scroll and selection and asks the canvas to repaint, and animate
 * advances animPhase for the bouncing cursor, blinking table rows or key repeat. The cursor
 * images, tile, cursorY and font are static, so every screen shares them, and drawPopup reuses
 * setText to word-wrap a framed box onto any Graphics.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrollable screen that paints onto Chess.displayCanvas and takes its keys and repaints from
 * it. It shows plain or word-wrapped lists, label/value rows split by '\r', move lists of Integer
 * moves, and popups.
 */
class TextListScreen {

    String title;
    /**
     * Rows built by setText, which paint reads as lines[scrollOffset + i]. setMoves leaves this an
     * empty array and paint reads items instead.
     */
    String[] lines;
    int lineCount = 0;
    int visibleCount = 0;
    /**
     * Index of the row drawn at the top of the list area.
     */
    int scrollOffset = 0;
    /**
     * Only interactive screens move it. paint highlights this row, and in non-interactive table
     * mode it is the row that blinks.
     */
    public int selectedIndex = 0;
    /**
     * Supplies strings by number to setMoves and formatMove.
     */
    static Chess game;
    Command leftCommand, rightCommand;
    CommandListener listener;
    int screenWidth;
    int screenHeight;
    int backColor;
    int titleColor;
    int textColor;
    Font titleFont;
    Font listFont;
    /**
     * Set only by the first constructor and shared by all screens. It sizes and labels the command
     * bar.
     */
    static Font font;
    boolean interactive;
    /**
     * Rows hold a label, '\r' and a value, drawn as a left label and a right-aligned value.
     */
    boolean tableMode;
    /**
     * Set by setMoves when there are moves. items then holds Integer-packed moves that formatMove
     * decodes.
     */
    boolean moveListMode;
    Image background;
    Image titleImg;
    int alignment;
    int indent = 8;
    /**
     * -1 for text lists and 0 for move lists. It is subtracted in the visibleCount formulas, and
     * when negative it lets paint centre a short list by its own row count.
     */
    int highlightColumn = -1;
    /**
     * Key code that animate resends. 0 stops the repeat.
     */
    int lastKey;
    /**
     * Calls to animate since the last clearKeyRepeat. Repeats start once it passes 2.
     */
    int frameCount = 0;
    /**
     * Interactive mode uses its low three bits to index the tables below, and table mode uses bit
     * 3 as a blink flag.
     */
    int animPhase = 0;
    /**
     * 0 means no slider. Otherwise the last plain row shows this number between arrows, kept
     * within sliderMin..sliderMax by LEFT and RIGHT.
     */
    int sliderValue;
    int sliderMax;
    int sliderMin;
    int originX;
    /**
     * Current top of the animated cursor, moved by animate toward getSelectedY.
     */
    static int cursorY;
    // per animation phase: vertical shift and frame of the top cursor image, bounce of the small cursor
    static final int[] topShift = { 0, 3, 3, 0, 3, 6, 3 };
    static final int[] bounce = { 0, 0, -3, -6, -3, 0, 0 };
    static final int[] topFrame = { 0, 1, 2, 2, 2, 2, 1 };
    static Image handImage;
    static Image cursorImage;
    static Image tile;
    TextListScreen parent;
    /**
     * Holds the split rows as Strings after setText, or the move Integers after setMoves.
     */
    Vector items;

    /**
     * interactive selects a left-aligned list at indent 36 with a large plain font, tile backgrounds,
     * check boxes and the animated cursor.
     */
    TextListScreen( String title, int originX, int titleColor, int textColor, int backColor, boolean interactive )
    {
        this.title = title;
        this.originX = originX;
        this.titleColor = titleColor;
        this.textColor = textColor;
        this.backColor = backColor;
        titleFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
        listFont = interactive ? Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE ) : Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
        font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
        // The size is fixed rather than read from the canvas. The same 240×299 appears in every
        // full-screen clip reset.
        screenWidth = 240;
        screenHeight = 299;
        // leave room for the command bar
        screenHeight -= font.getHeight();
        this.interactive = interactive;
        if (interactive)
        {
            alignment = Graphics.LEFT;
            // Interactive rows start at x 36, leaving room for the cursor images at the left edge.
            indent = 36;
        }
        else
            alignment = Graphics.HCENTER;
    }

    /**
     * Builds a list with centred black text on white and one bold font for both title and rows.
     * font is static and is assigned only by the other constructor, so it must already be set
     * before this runs.
     */
    TextListScreen()
    {
        screenWidth = 240;
        screenHeight = 299;
        titleFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
        listFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
        screenHeight -= font.getHeight();
        // Rows are counted at the list font height with no spacing and 7 margin pixels. setText
        // recounts them one pixel taller.
        visibleCount = (screenHeight - 7) / listFont.getHeight();
        textColor = 0;
        backColor = 0xffffff;
        alignment = Graphics.HCENTER;
    }

    public void setMoves( Vector moves )
    {
        // An empty vector gives a centred message row instead of a move list.
        if ( moves.size() > 0 )
        {
            moveListMode = true;
            // setText("") resets scroll and selection and replaces items, so the moves are stored
            // only after it returns.
            setText( "" );
            items = moves;
            highlightColumn = 0;
            // a list that starts with a black move has a leading "..." row
            lineCount = items.size() + (BoardGame.startWhite ? 0 : 1);
            // Move rows are 26 pixels tall. With a screen height of 280 and a title font of 20,
            // (280 - 20 - 7 - 0) / 26 gives 9 rows.
            visibleCount = (screenHeight - titleFont.getHeight() - 7 - highlightColumn) / 26;
            // Starts scrolled to the end so the latest moves show. For example, 30 rows with 9
            // visible gives scrollOffset 21.
            if ( visibleCount < lineCount )
                scrollOffset = lineCount - visibleCount;
            alignment = Graphics.LEFT;
        }
        else
        {
            items = moves;
            moveListMode = false;
            alignment = Graphics.HCENTER;
            highlightColumn = -1;
            // highlightColumn is reset before setText, so the message's visibleCount uses -1.
            setText( game.getString( 190 ) );
        }
    }

    /**
     * Splits text into rows at '\n'. Plain lists (not interactive, not tableMode) are also
     * word-wrapped to screenWidth - 32. "a\n\nb" gives "a", "", "b", and a trailing '\n' adds no
     * empty row.
     */
    public void setText( String text )
    {
        int startPos = 0;
        lineCount = 0;
        scrollOffset = 0;
        selectedIndex = 0;
        items = new Vector();
        int lineStart = 0;
        // Interactive and table lists measure with the plain medium font, the same one paint draws
        // them in.
        Font wrapFont = !interactive && !tableMode ? listFont : Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
        int rowHeight = wrapFont.getHeight() + 1;
        // Space left after the title or title image and 7 margin pixels, divided by the row
        // height. A highlightColumn of -1 adds one pixel.
        visibleCount = (screenHeight - (title != null ? titleFont.getHeight() : 0) - (titleImg != null ? titleImg.getHeight() : 0) - 7 - highlightColumn) / rowHeight;
        if ( interactive )
        {
            alignment = Graphics.LEFT;
            indent = 36;
            // These colours replace whatever the constructor set, so every setText call restores
            // them.
            textColor = 0xf9a628;
        }
        else
        {
            alignment = Graphics.HCENTER;
            textColor = 0xffc845;
        }
        // The outer loop takes one '\n'-separated segment per pass. lineStart marks where the row
        // being built begins.
        for ( ; startPos < text.length(); startPos = lineStart )
        {
            int splitPos = text.indexOf( '\n', startPos );
            if ( splitPos < 0 ) splitPos = text.length();
            int endPos;
            // The inner loop walks the segment word by word. endPos is the next space or the
            // segment end, and startPos is the space before the current word.
            for ( ; startPos < splitPos; startPos = endPos )
            {
                endPos = text.indexOf( ' ', startPos + 1 );
                if ( endPos < 0 ) endPos = text.length();
                if ( splitPos < endPos ) endPos = splitPos;
                // only plain lists are word-wrapped
                if ( wrapFont.stringWidth( text.substring( lineStart, endPos ) ) > screenWidth - 32 && !interactive && !tableMode )
                {
                    // A row is emitted up to the space before the overflowing word, and that space
                    // is dropped.
                    if ( startPos > lineStart )
                    {
                        items.addElement( text.substring( lineStart, startPos ) );
                        lineStart = startPos + 1;
                    }
                    else
                    {
                        // a single word too wide for the line is cut in half
                        items.addElement( text.substring( lineStart, (endPos + lineStart) / 2 ) );
                        // With lineStart 0 and endPos 40 the row gets characters 0 to 19 and
                        // lineStart becomes 20. The second half is only re-measured if a later
                        // word follows in the segment.
                        lineStart = (endPos + lineStart) / 2;
                    }
                }
            }
            // Whatever is left of the segment becomes a row, so an empty segment gives an empty
            // row.
            items.addElement( text.substring( lineStart, splitPos ) );
            lineStart = splitPos + 1;
        }
        // lines is the array paint reads, and items keeps the same Strings.
        lineCount = items.size();
        this.lines = new String[lineCount];
        for ( int i = 0; i < lineCount; i++ )
            lines[i] = (String)items.elementAt(i);
    }

    protected void paint( Graphics g )
    {
        // Without a background image the list area is filled with backColor. With one, the whole
        // 240×299 screen is blacked out and the image is centred at the top.
        if ( background == null )
        {
            g.setColor( backColor );
            g.fillRect( 0, 0, screenWidth, screenHeight );
        }
        else
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, 240, 299 );
            g.drawImage( background, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER );
        }
        int titleHeight = 1;
        if ( title != null )
        {
            titleHeight = titleFont.getHeight() + 1;
            if ( background == null )
            {
                g.setColor( titleColor );
                g.fillRect( 0, 0, screenWidth, titleHeight );
                // ORing 0x555555 lightens each channel for the outer edge, and ANDing darkens them
                // for the bottom and right edges, giving a bevel.
                g.setColor( titleColor | 0x555555 );
                g.drawRect( 0, 0, screenWidth, titleHeight - 1 );
                g.setColor( titleColor & 0x555555 );
                g.drawLine( 0, titleHeight - 1, screenWidth, titleHeight - 1 );
                g.drawLine( screenWidth - 1, titleHeight - 1, screenWidth - 1, 0 );
            }
            g.setFont(titleFont);
            drawGradientText( g, title, screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER, 0xfcfca5, 0xcca634 );
        }
        else if ( titleImg != null )
        {
            // A title image takes its height plus 4 pixels of margin.
            titleHeight = titleImg.getHeight() + 4;
            g.drawImage( titleImg, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER );
        }
        if ( lines != null )
        {
            int startY = titleHeight;
            Font textFont = !interactive && !tableMode ? listFont : Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
            g.setFont( textFont );
            int rowHeight = textFont.getHeight() + 1;
            // Table lists start 5 pixels under the title, move lists centre visibleCount 26-pixel
            // rows, and other lists centre all rows (short text lists) or a full screen of them.
            // For example, screenHeight 280, title 21, 3 rows of 20 and visibleCount 12 give 21 +
            // 2 + (280 - 21 - 5 - 60) / 2 = 120.
            if ( tableMode && !interactive )
                startY += 5;
            else if ( moveListMode )
                startY += 1 + (screenHeight - startY - visibleCount * 26) / 2;
            else
                startY += 2 + (screenHeight - startY - 5 - (lineCount < visibleCount && highlightColumn < 0 ? lineCount : visibleCount) * rowHeight) / 2;
            // Pale yellow rules under the title and just above the command bar.
            g.setColor( 0xffff90 );
            g.drawLine( 0, titleHeight, screenWidth, titleHeight );
            g.drawLine( 0, screenHeight - 2, screenWidth, screenHeight - 2 );
            g.setColor( textColor );
            if ( tableMode )
            {
                if ( !interactive )
                {
                    for ( int i = 0; i < visibleCount && i < lineCount; i++ )
                    {
                        // selected line blinks, the others fade from top to bottom
                        if ( scrollOffset + i == selectedIndex && (animPhase & 8) == 0 )
                            g.setColor( 0xffffff );
                        else
                            g.setColor( (0xfedc81 * (lineCount - i - scrollOffset) + 0xaf8c30 * (scrollOffset + i)) / lineCount >> 16, (0xdc00 * (lineCount - scrollOffset - i) + 0x8c00 * (scrollOffset + i)) / lineCount >> 8, (0x81 * (lineCount - scrollOffset - i) + 0x30 * (scrollOffset + i)) / lineCount );
                        // '\r' splits the label from the value. Without one, the whole row is the
                        // label.
                        int splitPos = lines[scrollOffset + i].indexOf( '\r' );
                        if ( splitPos < 0 ) splitPos = lines[scrollOffset + i].length();
                        String label = lines[scrollOffset + i].substring( 0, splitPos );
                        // A value is shown only when at least two characters follow the '\r'. With
                        // one or none it is empty.
                        String value = splitPos < lines[scrollOffset + i].length() - 2 ? lines[scrollOffset + i].substring( splitPos + 1, lines[scrollOffset + i].length() ) : "";
                        // The label is cut one character at a time until it fits beside the value,
                        // which is measured with the title font.
                        while ( g.getFont().stringWidth( label ) > screenWidth - 8 - 20 - titleFont.stringWidth( value ) && splitPos > 0 )
                            label = lines[scrollOffset + i].substring( 0, splitPos-- );
                        // Values end 16 pixels from the right while the list is longer than the
                        // screen, otherwise 8.
                        g.drawString( value, screenWidth - (visibleCount < lineCount ? 16 : 8), startY, Graphics.TOP | Graphics.RIGHT );
                        g.drawString( label, 8, startY, Graphics.TOP | Graphics.LEFT );
                        startY += rowHeight;
                        // dotted leader between label and value
                        for ( int dotX = 8; dotX < screenWidth - 9 - titleFont.stringWidth( value ); dotX += 8 )
                            if ( dotX > g.getFont().stringWidth( label ) + 9 )
                                g.drawLine( dotX, startY - 7, dotX, startY - 7 );
                    }
                }
                else
                {
                    // Interactive tables draw the cursor before the rows.
                    drawCursor( g );
                    animPhase &= 7;
                    for ( int i = 0; i < visibleCount && i + scrollOffset < lineCount; i++ )
                    {
                        if ( i + scrollOffset == selectedIndex )
                        {
                            // Dark red bar behind the selected row, drawn only without a
                            // background image.
                            g.setColor( 0x400000 );
                            if ( background == null )
                                g.fillRect( 0, startY, screenWidth, g.getFont().getHeight() );
                            g.setColor( 0xffffff );
                        }
                        else
                            g.setColor( textColor );
                        int splitPos = lines[scrollOffset + i].indexOf( '\r' );
                        if ( splitPos < 0 ) splitPos = lines[scrollOffset + i].length();
                        String label = lines[scrollOffset + i].substring( 0, splitPos );
                        int cut = splitPos;
                        // The first trim fits the label alone into the width after indent and 20
                        // pixels. The second also leaves room for the value.
                        while ( g.getFont().stringWidth( label ) > screenWidth - indent - 20 && cut > 0 )
                            label = lines[scrollOffset + i].substring( 0, cut-- );
                        String value = splitPos < lines[scrollOffset + i].length() - 2 ? lines[scrollOffset + i].substring( splitPos + 1, lines[scrollOffset + i].length() ) : "";
                        cut = splitPos;
                        while ( g.getFont().stringWidth( label ) + g.getFont().stringWidth( value ) > screenWidth - indent - 20 && cut > 0 )
                            label = lines[scrollOffset + i].substring( 0, cut-- );
                        g.drawString( value, screenWidth - 16, startY, Graphics.TOP | Graphics.RIGHT );
                        g.drawString( label, indent, startY, Graphics.TOP | Graphics.LEFT );
                        startY += rowHeight;
                    }
                }
            }
            else if ( moveListMode )
            {
                // when the list does not start with a white move, the first row shows "..."
                int skip = BoardGame.startWhite ? 0 : 1;
                for ( int i = 0; i < visibleCount && i < lineCount; i++ )
                {
                    // Even rows hold white moves with the move number at a third of the width, and
                    // odd rows hold black moves at half the width. Row 4 gets the label "3.".
                    int columnX = screenWidth / 2;
                    if ( ((i + scrollOffset) & 1) == 0 )
                    {
                        columnX = screenWidth / 3;
                        g.drawString( "" + ((i + scrollOffset) / 2 + 1) + ".", columnX - 24 - 8, startY, Graphics.TOP | Graphics.RIGHT );
                    }
                    if ( i + scrollOffset - skip >= 0 )
                    {
                        // The sprite number is 64 plus the low three move bits, plus 32 on even
                        // rows. skip shifts the item index past the "..." row.
                        BoardGame.drawPieceSprite( g, columnX - 24 - 4, startY - 1, 64 + ( (((Integer)items.elementAt( i + scrollOffset - skip )).intValue() & 7) + 32 * (((i + scrollOffset) & 1) ^ 1) ) );
                        g.drawString( formatMove( i + scrollOffset - skip ), columnX + 4, startY, Graphics.TOP | Graphics.LEFT );
                    }
                    else
                        g.drawString( "...", columnX - 24, startY, Graphics.TOP | Graphics.LEFT );
                    startY += 26;
                }
            }
            else
            {
                // Remembered so the second pass restarts at the first row.
                int firstY = startY;
                // first pass draws the item backgrounds, second pass the text
                for ( int pass = 0; pass < 2; pass++ )
                {
                    startY = firstY;
                    for ( int i = 0; i < visibleCount && i < lineCount; i++ )
                    {
                        int itemHeight = g.getFont().getHeight();
                        // The slider replaces the last row of the list when sliderValue is above
                        // 0.
                        if ( sliderValue > 0 && scrollOffset + i == lineCount - 1 )
                        {
                            // The box is sized for four digits plus the row text, so it does not
                            // resize as the value changes.
                            int msWidth = g.getFont().stringWidth( "9999" + lines[scrollOffset + i] );
                            g.setColor( 0x9e7c2a );
                            g.drawRect( (screenWidth - msWidth) / 2, startY, msWidth, g.getFont().getHeight() );
                            // Five lines of shrinking height form each arrow. The right one is lit
                            // while sliderValue can rise, the left one while it can fall.
                            for ( int step = 1; step < 6; ++step )
                            {
                                g.setColor( sliderValue < sliderMax ? 0xffffff : 0x9e7c2a );
                                g.drawLine( (screenWidth + msWidth) / 2 + step + 2, startY + itemHeight / 2 - 5 + step, (screenWidth + msWidth) / 2 + step + 2, startY + itemHeight / 2 + 5 - step );
                                g.setColor( sliderValue > sliderMin ? 0xffffff : 0x9e7c2a );
                                g.drawLine( (screenWidth - msWidth) / 2 - step - 2, startY + itemHeight / 2 - 5 + step, (screenWidth - msWidth) / 2 - step - 2, startY + itemHeight / 2 + 5 - step );
                            }
                            g.setColor( textColor );
                            // The number is drawn immediately before the row's text, centred as
                            // one string.
                            g.drawString( "" + sliderValue + lines[scrollOffset + i], screenWidth / 2, startY, alignment | Graphics.TOP );
                        }
                        else
                        {
                            // Selected interactive rows get white text, over a dark red bar when
                            // there is no background image.
                            if ( interactive && scrollOffset + i == selectedIndex )
                            {
                                g.setColor( 0x400000 );
                                if ( background == null )
                                    g.fillRect( 0, startY, screenWidth, g.getFont().getHeight() );
                                g.setColor( 0xffffff );
                            }
                            else g.setColor( textColor );
                            // Rows with '\r' are check-box options: a label, then a box whose
                            // state is the character after '\r'.
                            if ( interactive && lines[scrollOffset + i].indexOf( '\r' ) >= 0 )
                            {
                                int splitPos = lines[scrollOffset + i].indexOf( '\r' );
                                String label = lines[scrollOffset + i].substring( 0, splitPos );
                                int cut = splitPos;
                                // Labels are trimmed to leave 34 pixels for the check box and
                                // margins.
                                while ( g.getFont().stringWidth( label ) > screenWidth - indent - 34 && cut > 0 )
                                    label = lines[scrollOffset + i].substring( 0, cut-- );
                                if ( pass == 0 )
                                {
                                    // The tile spans the indent and label plus 29 pixels (16 + 15
                                    // - 17 + 15) that cover the check box.
                                    int width = g.getFont().stringWidth( label ) + indent + 16 + 15 - 17 + 15;
                                    drawTiledBackground( g, 2, startY, width, rowHeight - 1, scrollOffset + i == selectedIndex );
                                }
                                else
                                {
                                    // setColor ignores the top byte, so 0x0fffffff draws white.
                                    drawOutlinedText( g, label, indent, startY, alignment | Graphics.TOP, 0, scrollOffset + i == selectedIndex ? 0x0fffffff : textColor );
                                    g.setColor( 0x412c01 );
                                    // A 10×10 box 5 pixels past the label, centred in the row.
                                    g.fillRect( g.getFont().stringWidth( label ) + indent + 5, startY + (rowHeight - 12) / 2, 10, 10 );
                                    g.setColor( textColor );
                                    g.drawRect( g.getFont().stringWidth( label ) + indent + 5, startY + (rowHeight - 12) / 2, 10, 10 );
                                    g.setColor( 0xffffff );
                                    // a '1' after the separator marks a checked box
                                    if ( lines[scrollOffset + i].charAt( splitPos + 1 ) == '1' )
                                        g.fillRect( g.getFont().stringWidth( label ) + indent + 8, startY + (rowHeight - 6) / 2, 5, 5 );
                                }
                            }
                            else if ( interactive )
                            {
                                if ( pass == 0 )
                                {
                                    // Without a check box the tile is 13 pixels wider than indent
                                    // plus text.
                                    int width = g.getFont().stringWidth( lines[scrollOffset + i] ) + indent + 15 - 17 + 15;
                                    drawTiledBackground( g, 2, startY, width, rowHeight - 1, scrollOffset + i == selectedIndex );
                                }
                                else
                                    drawOutlinedText( g, lines[scrollOffset + i], indent, startY + 1, alignment | Graphics.TOP, 0, scrollOffset + i == selectedIndex ? 0x0fffffff : textColor );
                            }
                            else
                                g.drawString( lines[scrollOffset + i], alignment == Graphics.LEFT ? indent : screenWidth / 2, startY, alignment | Graphics.TOP );
                        }
                        startY += rowHeight;
                    }
                    // Only interactive lists get a second pass. Plain lists draw their text in pass
                    // 0, and this increment ends the loop. In interactive mode the cursor is drawn
                    // between the tile backgrounds and the labels.
                    if ( interactive && pass == 0 ) drawCursor( g );
                    else pass++;
                }
                animPhase &= 7;
            }
            // Without a background image the bottom 6 pixels are cleared, and small triangles left
            // and right of centre show that rows lie above or below.
            if ( background == null )
            {
                g.setColor( backColor );
                g.fillRect( 0, screenHeight - 6, screenWidth, 6 );
                g.setColor( 0 );
                // scroll arrows
                if ( scrollOffset > 0 )
                    for ( int row = 0; row < 4; row++ )
                        g.drawLine( screenWidth / 2 - 7 + row, screenHeight - 1 - row, screenWidth / 2 - row, screenHeight - 1 - row );
                if ( scrollOffset + visibleCount < lineCount )
                    for ( int row = 0; row < 4; row++ )
                        g.drawLine( screenWidth / 2 + row, screenHeight - 5 + row, screenWidth / 2 + 7 - row, screenHeight - 5 + row );
            }
            else if ( cursorImage != null && visibleCount < lineCount && lineCount > 1 )
            {
                // scroll bar with a piece as its thumb
                g.setColor( textColor );
                g.drawLine( screenWidth - 7 - 1, titleHeight + 8, screenWidth - 7 - 1, screenHeight - 10 );
                // For example, trackLength 200 and selectedIndex 3 of 11 rows give range 10 and a
                // thumb 60 pixels down.
                int trackLength = screenHeight - 18 - titleHeight - 17;
                // Interactive lists track the selection, others the scroll position.
                int position = interactive ? selectedIndex : scrollOffset;
                int range = interactive ? lineCount - 1 : lineCount - visibleCount;
                // The guard above keeps range at 1 or more: lineCount > 1 covers interactive mode and
                // visibleCount < lineCount covers the rest. The clip leaves one 14×17 cell of the
                // cursor image as the thumb. drawCommands restores the full clip afterwards.
                g.setClip( screenWidth - 14 - 1, titleHeight + 8 + trackLength * position / range, 14, 17 );
                g.drawImage( cursorImage, screenWidth - 1, titleHeight + 8 + trackLength * position / range, Graphics.RIGHT | Graphics.TOP );
            }
        }
        // Drawn last, and it restores the full clip, so the soft-key labels sit over everything
        // else.
        drawCommands( g );
    }

    /**
     * Soft keys fire commands, UP and DOWN move the selection or scroll, LEFT and RIGHT change the
     * slider, and FIRE fires an OK left command. Handled keys end in repaint, while FIRE and
     * unmapped keys return without one.
     */
    protected void keyPressed( int keyCode )
    {
        // Key code -10 is ignored before any command handling.
        if ( keyCode == -10 ) return;
        // -21 fires leftCommand and -22 rightCommand, with Chess.displayCanvas as the displayable,
        // before any game-action mapping.
        if ( keyCode == -21 )
        {
            if ( leftCommand != null )
                listener.commandAction( leftCommand, Chess.displayCanvas );
            return;
        }
        if ( keyCode == -22 )
        {
            if ( rightCommand != null )
                listener.commandAction( rightCommand, Chess.displayCanvas );
            return;
        }
        int action;
        try
        {
            // Canvas.getGameAction throws IllegalArgumentException for a key code that is not
            // valid, and such keys are ignored.
            action = getGameAction( keyCode );
        }
        catch ( IllegalArgumentException iae )
        {
            return;
        }
        // 2 and 8 always act as UP and DOWN, whatever the canvas maps them to.
        switch ( keyCode )
        {
            case Canvas.KEY_NUM2:
                action = Canvas.UP;
                break;
            case Canvas.KEY_NUM8:
                action = Canvas.DOWN;
                break;
        }
        switch ( action )
        {
            case Canvas.UP:
                if ( interactive )
                {
                    if ( selectedIndex > 0 )
                    {
                        selectedIndex--;
                        // A move restarts the cursor animation at phase 6 only when it is in
                        // phases 0 to 2. A slide or countdown already running is left alone.
                        if ( animPhase < 3 ) animPhase = 6;
                    }
                    // If the selection moved above the first visible row, it becomes the top row.
                    scrollOffset = (scrollOffset > selectedIndex ? selectedIndex : scrollOffset);
                }
                else if ( scrollOffset > 0 )
                {
                    scrollOffset--;
                }
                // move lists scroll by a whole move (two rows)
                if ( moveListMode && scrollOffset > 0 )
                {
                    scrollOffset--;
                }
                // Remembered so animate can resend the key until clearKeyRepeat is called.
                lastKey = keyCode;
                break;
            case Canvas.LEFT:
                // While sliderValue is 0 there is no slider and LEFT and RIGHT do nothing.
                if ( sliderValue > 0 && sliderValue > sliderMin )
                {
                    sliderValue--;
                    lastKey = keyCode;
                }
                break;
            case Canvas.RIGHT:
                if ( sliderValue > 0 && sliderValue < sliderMax )
                {
                    sliderValue++;
                    lastKey = keyCode;
                }
                break;
            case Canvas.DOWN:
                if ( interactive )
                {
                    if ( selectedIndex < lineCount - 1 )
                    {
                        selectedIndex++;
                        if ( animPhase < 3 ) animPhase = 6;
                    }
                    // Scrolls just enough to show the new selection at the bottom. scrollOffset 0,
                    // visibleCount 5 and selectedIndex 5 give scrollOffset 1.
                    scrollOffset = (scrollOffset + visibleCount <= selectedIndex ? selectedIndex - visibleCount + 1 : scrollOffset);
                }
                else if ( scrollOffset + visibleCount < lineCount )
                {
                    scrollOffset++;
                }
                if ( moveListMode && scrollOffset + visibleCount < lineCount )
                {
                    scrollOffset++;
                }
                lastKey = keyCode;
                break;
            // FIRE falls through to default, so it returns without repainting.
            case Canvas.FIRE:
                if ( leftCommand != null && leftCommand.getCommandType() == Command.OK )
                    listener.commandAction( leftCommand, Chess.displayCanvas );
            default:
                return;
        }
        repaint();
    }

    /**
     * Stops key repeat and resets its delay count. The key code is not used.
     */
    protected void clearKeyRepeat( int keyCode )
    {
        lastKey = 0;
        frameCount = 0;
    }

    /**
     * Word-wraps text into a box at x, y through this screen's setText, so it also resets lines,
     * lineCount, scroll, selection and textColor. The given height is replaced by one that fits
     * the wrapped rows.
     */
    void drawPopup( Graphics g, String text, int x, int y, int width, int height, boolean framed, int anchor )
    {
        // setText wraps at screenWidth - 32, so widening by 24 first wraps at width - 8. For
        // example, width 200 wraps at 192, and the width is restored right after.
        screenWidth = width + 24;
        g.setFont( listFont );
        setText( text );
        screenWidth -= 24;
        // fit the box to the wrapped text, keeping its vertical centre
        if ( height != listFont.getHeight() * lineCount + 8 )
        {
            // Example: height 100 with 3 rows of font height 20 becomes 68, and y moves down by 50
            // - 36 = 14.
            int centerY = y + height / 2;
            height = listFont.getHeight() * lineCount + 8;
            y = centerY - (height / 2 + 2);
        }
        if ( framed )
        {
            for ( int i = 0; i < height; i++ )
            {
                // A red gradient from 0xb5 at the top to 0x76 at the bottom. The mask keeps only
                // the red channel.
                g.setColor( (0xb50000 * (height - i) + 0x760000 * i) / height & 0xff0000 );
                g.drawLine( x, y + i, x + width - 1, y + i );
            }
            // A black outline offset by one pixel, then the frame in the text colour with small
            // corner marks at the top-left and bottom-right.
            g.setColor( 0 );
            g.drawRect( x + 1, y + 1, width - 1, height - 1 );
            g.setColor( textColor );
            g.drawRect( x, y, width - 1, height - 1 );
            g.drawLine( x + 2, y + 2, x + 2, y + 2 );
            g.drawLine( x + 2, y + 4, x + 2, y + 8 );
            g.drawLine( x + 4, y + 2, x + 12, y + 2 );
            g.drawLine( x + width - 3, y + height - 3, x + width - 3, y + height - 3 );
            g.drawLine( x + width - 3, y + height - 5, x + width - 3, y + height - 9 );
            g.drawLine( x + width - 13, y + height - 3, x + width - 5, y + height - 3 );
        }
        int textY = y + 4;
        // Text x follows the anchor: 4 pixels in for LEFT, the middle for HCENTER, otherwise 4
        // pixels from the right.
        int textX = x + ((anchor & Graphics.LEFT) > 0 ? 4 : (anchor & Graphics.HCENTER) > 0 ? (width + 1) / 2 : width - 4);
        // black shadow first, then the text in the text colour
        for ( int i = 0; i < lineCount; i++ )
            for ( int k = 0; k < 2; k++ )
            {
                g.setColor( textColor * k );
                g.drawString( lines[i], textX + 1 - k, textY + 1 - k + i * listFont.getHeight(), anchor );
            }
    }

    void drawPopupSimple( Graphics g, String s, int x, int y, int width, int height )
    {
        drawPopup( g, s, x, y, width, height, true, Graphics.TOP | Graphics.HCENTER );
    }

    void drawPopupWithFont( Graphics g, String s, int x, int y, int width, int height, Font font )
    {
        // The new font stays as listFont after the popup is drawn.
        listFont = font;
        drawPopupSimple( g, s, x, y, width, height );
    }

    public void setListener( CommandListener l )
    {
        listener = l;
    }

    /**
     * Priority 1 goes to the left soft key and any other priority to the right. A second command
     * for the same side replaces the first.
     */
    public void addCommand( Command cmd )
    {
        if ( cmd != null )
        {
            if ( cmd.getPriority() == 1 )
                leftCommand = cmd;
            else
                rightCommand = cmd;
        }
    }

    /**
     * Clears a side only when it holds this exact command object.
     */
    public void removeCommand( Command cmd )
    {
        if ( cmd != null )
        {
            if ( cmd.getPriority() == 1 )
            {
                if ( leftCommand == cmd )
                    leftCommand = null;
            }
            else
            {
                if ( rightCommand == cmd )
                    rightCommand = null;
            }
        }
    }

    void drawCommands( Graphics g )
    {
        g.setClip( 0, 0, 240, 299 );
        g.setFont( font );
        // The bar starts at screenHeight and is 4 pixels taller than the title font.
        int barHeight = titleFont.getHeight() + 4;
        if ( background == null )
        {
            g.setColor( backColor );
            g.fillRect( 0, screenHeight, screenWidth, barHeight );
        }
        // Without a background image labels are black on a yellow outline, and with one they are
        // white on black.
        if ( leftCommand != null && leftCommand.getLabel() != null )
            drawOutlinedText( g, leftCommand.getLabel(), 2, screenHeight + 2, Graphics.LEFT | Graphics.TOP, background == null ? 0xeeee00 : 0, background == null ? 0 : 0xffffff );
        if ( rightCommand != null && rightCommand.getLabel() != null )
            drawOutlinedText( g, rightCommand.getLabel(), screenWidth - 2, screenHeight + 2, Graphics.RIGHT | Graphics.TOP, background == null ? 0xeeee00 : 0, background == null ? 0 : 0xffffff );
    }

    /**
     * Gives the cursor's target y for the selected row, using paint's plain-list centring with
     * title-font row heights. It is then offset by (titleFont height - 16) / 2 to centre a
     * 16-pixel cursor on the row.
     */
    int getSelectedY()
    {
        int titleHeight = titleImg != null ? titleImg.getHeight() + 4 : titleFont.getHeight() + 1;
        return titleHeight + (2 + (screenHeight - titleHeight - 7 - (lineCount < visibleCount ? lineCount : visibleCount) * (titleFont.getHeight() + 1)) / 2 + (titleFont.getHeight() + 1) * (selectedIndex - scrollOffset)) + (titleFont.getHeight() - 16) / 2;
    }

    /**
     * Expanded mode: once idle (phase 0) and away from getSelectedY, the cursor goes to phase 3.
     * It then slides 8 pixels per call, snaps when within 8, and counts 2, 1, 0 while bouncing.
     * Phases 6 to 4, set by a key, count down before the slide. Nothing moves unless cursorImage is
     * loaded.
     */
    void animate()
    {
        if ( interactive )
        {
            // Clears the table-mode blink bits so the phase indexes the cursor tables.
            animPhase &= 7;
            int selectedY = getSelectedY();
            // A changed selection starts a slide.
            if ( animPhase == 0 && selectedY != cursorY )
                animPhase = 3;
            if ( cursorImage != null )
            {
                if ( animPhase == 0 )
                {
                    if ( cursorY != selectedY )
                    {
                        cursorY = selectedY;
                        repaint();
                    }
                }
                else if ( animPhase == 3 )
                {
                    // slide the cursor towards the selected row
                    if ( cursorY > selectedY - 8 && cursorY < selectedY + 8 )
                    {
                        // Within 8 pixels it snaps. For example, cursorY 100 with target 130 goes
                        // 108, 116, 124, then 130.
                        cursorY = selectedY;
                        animPhase--;
                    }
                    else if ( cursorY > selectedY )
                        cursorY -= 8;
                    else if ( cursorY < selectedY ) cursorY += 8;
                    repaint();
                }
                else
                {
                    // Phases 6 to 4 and 2 to 1 just count down, each step repainting for the next
                    // table entry.
                    animPhase--;
                    repaint();
                }
            }
        }
        else if ( tableMode )
        {
            // Bit 3 of animPhase flips every 8 calls. Only then does the blinking row change, so
            // only then is a repaint requested.
            animPhase++;
            if ( (animPhase & 8) != ((animPhase - 1) & 8) )
                repaint();
        }
        else if ( lastKey != 0 )
        {
            // key repeat
            if ( frameCount++ <= 2 ) return;
            // animPhase is not changed here, and n and n - 1 always differ in bit 0. So each call
            // after the first three since clearKeyRepeat resends lastKey.
            if ( (animPhase & 1) != ((animPhase - 1) & 1) )
                keyPressed( lastKey );
        }
    }

    /**
     * Draws the small bouncing cursor and the hand above it at cursorY for the current animPhase,
     * clipping to single cells of each image. animPhase must be 0 to 6 to index the tables.
     */
    void drawCursor( Graphics g )
    {
        if ( cursorImage != null )
        {
            // Two cells of the cursor image form the side cursor. The first is offset by
            // two-thirds of the bounce sideways and five-thirds vertically, the second by the
            // bounce vertically only.
            g.setClip( 22 - bounce[animPhase] * 2 / 3, cursorY + 16 - 12 + bounce[animPhase] * 5 / 3 - 1, 15, 12 );
            g.drawImage( cursorImage, 12 - bounce[animPhase] * 2 / 3, cursorY + 16 - 12 + bounce[animPhase] * 5 / 3 - 1, Graphics.LEFT | Graphics.TOP );
            g.setClip( 17, cursorY + bounce[animPhase] - 1, 10, 16 );
            g.drawImage( cursorImage, 17, cursorY + bounce[animPhase] - 1, Graphics.LEFT | Graphics.TOP );
            g.setClip( 0, 0, 240, 299 );
        }
        if ( handImage != null )
        {
            // The hand sits in the 42 pixels above cursorY, lowered by topShift.
            g.setClip( 0, cursorY - 42 + topShift[animPhase], 48, 42 );
            // handImage is a vertical strip of 42-pixel frames. Shifting it up by 42 × topFrame
            // shows that frame in the 48×42 window; e.g. frame 2 is drawn 84 pixels higher.
            g.drawImage( handImage, 0, cursorY - 42 + topShift[animPhase] - 42 * topFrame[animPhase], Graphics.LEFT | Graphics.TOP );
            g.setClip( 0, 0, 240, 299 );
        }
    }

    // draw bordered, colored text
    static void drawOutlinedText( Graphics g, String s, int x, int y, int anchor, int borderColor, int textColor )
    {
        // Four copies offset by one pixel form the outline, and the text drawn on top covers their
        // centre.
        g.setColor( borderColor );
        g.drawString( s, x - 1, y, anchor );
        g.drawString( s, x + 1, y, anchor );
        g.drawString( s, x, y + 1, anchor );
        g.drawString( s, x, y - 1, anchor );
        g.setColor( textColor );
        g.drawString( s, x, y, anchor );
    }

    // outlined text with a vertical colour gradient, drawn one pixel row at a time
    static void drawGradientText( Graphics g, String str, int x, int y, int anchor, int top, int bottom )
    {
        int fontHeight = g.getFont().getHeight();
        // Draws the black outline with the text in the average of the two colours. The loop then
        // recolours it row by row.
        drawOutlinedText( g, str, x, y, anchor, 0x000000, (top + bottom) / 2 );
        for ( int i = 0; i < fontHeight; i++ )
        {
            // clipRect narrows the clip to one pixel row, so the redraw only recolours that row.
            // setClip afterwards resets to the full screen, dropping any clip set earlier.
            g.clipRect( 0, y + i, 256, 1 );
            // The weights favour top near the first row and bottom near the last. With a font
            // height of 16, row 0 uses bottom 16 and top 256, and row 15 uses 256 and 16.
            int bottomWeight = 0x100 / (fontHeight - i);
            int topWeight = 0x100 / (i + 1);
            g.setColor( ((bottom >> 16) * bottomWeight + (top >> 16) * topWeight) / (bottomWeight + topWeight), (((bottom >> 8) & 0xff) * bottomWeight + ((top >> 8) & 0xff) * topWeight) / (bottomWeight + topWeight), ((bottom & 0xff) * bottomWeight + (top & 0xff) * topWeight) / (bottomWeight + topWeight) );
            g.drawString( str, x, y, anchor );
            g.setClip( 0, 0, 240, 299 );
        }
    }

    /**
     * Builds the text for items[moveIndex] from a packed Integer. Bits 0-2 hold the moved piece
     * kind, bits 8-10 the kind after the move, bit 4 the separator choice, and bits 5 and 6 a
     * suffix. The from and to squares are packed as file and row in bits 16-21 and 24-29.
     */
    String formatMove( int moveIndex )
    {
        String result = "";
        // Squares are a file and a row from the top. File 4 row 6 reads "e2", since 'a' + 4 is 'e'
        // and 8 - 6 is 2. A kind above 1 adds a prefix string, a changed kind adds a suffix, and
        // bit 4 picks string 122 over "-" between the squares.
        int move = ((Integer)items.elementAt( moveIndex )).intValue();
        // a king moving two files is castling
        if ( (move & 7) == 6 && Math.abs( ((move >> 16) & 7) - ((move >> 24) & 7) ) > 1 )
            result += ((move >> 16) & 7) > ((move >> 24) & 7) ? "0-0-0" : "0-0";
        else
            result += ((move & 7) > 1 ? game.getString( 117 + (move & 7) - 2 ) : "") +
                (char)('a' + ((move >> 16) & 7)) + (8 - ((move >> 19) & 7)) + ((move & 16) != 0 ? game.getString( 122 ) : "-") +
                (char)('a' + ((move >> 24) & 7)) + (8 - ((move >> 27) & 7)) +
                ((move & 7) != ((move >> 8) & 7) ? game.getString( 117 + ((move >> 8) & 7) - 2 ) : "");
        // Bit 6 takes precedence over bit 5 when choosing the suffix string.
        if ( (move & 64) != 0 )
            result += game.getString( 124 );
        else if ( (move & 32) != 0 ) result += game.getString( 123 );
        return result;
    }

    /**
     * Builds a box from tile whose upper half shows the top of a 30-pixel band and whose lower
     * half shows its bottom, so both edges appear at any height. activeBackground picks the band
     * 30 pixels further down.
     */
    void drawTiledBackground( Graphics g, int x, int y, int width, int height, boolean activeBackground )
    {
        // For height 19, half is 10. The first pass shows band rows 0-9 at y, and the second shows
        // rows 20-29 at y + 10.
        int half = (height + 1) / 2;
        int offset = activeBackground ? 30 : 0;
        for ( int startY = y; startY < y + height - 1; startY += half )
        {
            g.setClip( x, startY, 15, half );
            g.drawImage( tile, x, startY - offset, Graphics.TOP | Graphics.LEFT );
            // Middle columns repeat tile columns 15-28 in 14-pixel slices. The last slice is cut
            // short so it stops 15 pixels before the right edge.
            for ( int x2 = x + 15; x2 < x + width - 15; x2 += 14 )
            {
                g.setClip( x2, startY, Math.min( 14, x + width - 15 - x2 ), half );
                g.drawImage( tile, x2 - 15, startY - offset, Graphics.TOP | Graphics.LEFT );
            }
            g.setClip( x + width - 15, startY, 15, half );
            // The right cap comes from the last 15 columns of tile.
            g.drawImage( tile, x + width - tile.getWidth(), startY - offset, Graphics.TOP | Graphics.LEFT );
            offset += 30 - half;
        }
        g.setClip( 0, 0, 240, 299 );
    }

    /**
     * Maps key codes through the display canvas, so this screen follows the canvas's mapping.
     */
    public int getGameAction( int keyCode )
    {
        return Chess.displayCanvas.getGameAction( keyCode );
    }

    void repaint()
    {
        Chess.displayCanvas.repaint();
    }

    /**
     * Blocks until pending repaints of the display canvas have been painted.
     */
    void flushRepaints()
    {
        Chess.displayCanvas.serviceRepaints();
    }

    public void onHide()
    {
    }

    public void onShow()
    {
    }

    /**
     * Asks for a repaint of only the given rectangle of the display canvas.
     */
    void repaint( int x, int y, int w, int h )
    {
        Chess.displayCanvas.repaint( x, y, w, h );
    }

}
