/*
 * Tests parts of the Series 30 game logic directly, on new GameCanvas objects and on the running
 * BlocksN30, without sending key input. It covers the piece cell size, row clearing run one frame
 * at a time through the private updateState, text wrapping, the language choice and hex decoding.
 * The MIDlet is started once for all of these checks.
 */
package blocks2;

import static blocks2.Emulator.get;
import static blocks2.N40RulesTest.fillRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the Series 30 jobs rest on, where its code is its own. */
public class N30RulesTest {

    private static BlocksN30 midlet;

    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = (BlocksN30) Emulator.start("blocks2.BlocksN30");
    }

    @Test
    public void pieceDrawsAtTheSeriesThirtyCellSize() {
        Piece piece = new Piece(new GameCanvas(midlet));
        // Type 0 in rotation 1 stands four cells tall, so its height shows the piece uses
        // GameCanvas.CELL_SIZE from the board canvas it is given.
        piece.spawn(0, 1, 0);
        assertEquals(4 * GameCanvas.CELL_SIZE, piece.getHeight());
    }

    @Test
    public void rowClearingScoresAndRemovesOneRowAFrame() throws Exception {
        GameCanvas canvas = new GameCanvas(midlet);
        // The new canvas gets a blank board here; the rows are filled with N40RulesTest.fillRow.
        canvas.board = new byte[GameCanvas.BOARD_WIDTH][GameCanvas.BOARD_HEIGHT];
        canvas.setState(GameCanvas.STATE_PLAYING);
        fillRow(canvas.board, 0);
        canvas.board[5][1] = 2;
        canvas.score = 95;
        canvas.requestClear();
        // One call is one frame and removes one row: 95 + 5 reaches 100 and level 2, and the cell
        // at [5][1] falls into row 0.
        Emulator.call(canvas, "updateState");
        assertEquals(100, canvas.score);
        assertEquals(2, (int) get(canvas, "level"));
        assertEquals(2, canvas.board[5][0]);
        assertEquals(0, canvas.board[0][0]);

        fillRow(canvas.board, 1);
        fillRow(canvas.board, 2);
        canvas.requestClear();
        Emulator.call(canvas, "updateState");
        // The first frame scores both full rows together, 100 + 20 = 120, but removes only one;
        // the row that is still full drops into row 1.
        assertEquals(120, canvas.score);
        assertEquals(1, canvas.board[0][1]);
        // The second frame removes that row without scoring again.
        Emulator.call(canvas, "updateState");
        assertEquals(120, canvas.score);
        assertEquals(0, canvas.board[0][1]);
        Piece piece = get(canvas, "piece");
        long version = piece.version;
        Emulator.call(canvas, "updateState");
        assertEquals("no full row left: the next piece spawns", version + 1, piece.version);
    }

    @Test
    public void wrapTextBreaksAtSpacesHyphensAndNewlines() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int wide = 1000;
        // The trailing newline adds no empty line; the double newline does.
        assertArrayEquals(new String[] {"ab cd", "", "ef"}, midlet.wrapText("ab cd\n\nef\n", font, wide));
        // A width equal to the whole text's width still breaks it, and the space stays at the end
        // of the first line.
        assertArrayEquals(new String[] {"aa bb ", "cc"}, midlet.wrapText("aa bb cc", font, font.stringWidth("aa bb cc")));
        // A hyphen is a break point and stays at the end of the first line.
        assertArrayEquals(new String[] {"well-", "known"}, midlet.wrapText("well-known", font, font.stringWidth("well-known")));
        // A word wider than the limit is kept whole on a line of its own.
        assertArrayEquals(new String[] {"x ", "abcdefgh"}, midlet.wrapText("x abcdefgh", font, font.stringWidth("abc")));
    }

    @Test
    public void languageFollowsTheLocaleUnlessSet() {
        String locale = System.getProperty("microedition.locale");
        try {
            // Setting 3 at 0 means the language follows microedition.locale.
            midlet.settings[3] = 0;
            System.setProperty("microedition.locale", "de-DE");
            midlet.detectLanguage();
            assertEquals("Neues Spiel", midlet.pickLocalized(UiStrings.NEW_GAME));
            System.setProperty("microedition.locale", "xx-XX");
            midlet.detectLanguage();
            // An unknown locale falls back to English.
            assertEquals("New Game", midlet.pickLocalized(UiStrings.NEW_GAME));
            midlet.settings[3] = 3;
            // A non-zero setting overrides the locale, and 3 gives French.
            assertEquals("Nouveau jeu", midlet.pickLocalized(UiStrings.NEW_GAME));
        } finally {
            midlet.settings[3] = 0;
            if (locale != null) {
                System.setProperty("microedition.locale", locale);
            }
        }
    }

    @Test
    public void hexToBytesDropsAnOddDigitAndReadsABadPairAsZero() {
        // The odd trailing 1 is dropped, and FF becomes −1 as a signed byte.
        assertArrayEquals(new byte[] {127, -1}, GameCanvas.hexToBytes("7FFF1"));
        // zz is not hex and reads as 0, and 1A is 26.
        assertArrayEquals(new byte[] {0, 26}, GameCanvas.hexToBytes("zz1A"));
    }
}
