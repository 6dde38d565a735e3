/*
 * Tests the Series 40 game rules and the shared Piece and HighScoreTable directly, without the
 * screens. A BlocksN40 is started once, and each test gets a new BlocksCanvas with an empty board
 * from newBoard. Pieces are spawned on that canvas and moved by hand, and game frames are run one
 * at a time through the private updateGame via Emulator.call. fillRow is also used by
 * N30RulesTest.
 */
package blocks2;

import static blocks2.Emulator.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the Series 40 jobs rest on, and the shared Piece and HighScoreTable. */
public class N40RulesTest {

    private static BlocksN40 midlet;
    private BlocksCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = (BlocksN40) Emulator.start("blocks2.BlocksN40");
    }

    /**
     * A new canvas and board per test, so the cells one test sets cannot leak into the next.
     */
    @Before
    public void newBoard() {
        canvas = new BlocksCanvas(midlet);
        canvas.board = new byte[BlocksCanvas.BOARD_WIDTH][BlocksCanvas.BOARD_HEIGHT];
    }

    /**
     * Sets every cell of the row to 1, making it a full row.
     */
    static void fillRow(byte[][] board, int row) {
        for (int x = 0; x < board.length; x++) {
            board[x][row] = 1;
        }
    }

    @Test
    public void pieceSpawnsCentredAboveTheBoardAndANegativeIntervalBecomesZero() {
        Piece piece = new Piece(canvas);
        piece.spawn(0, 0, 5);
        // The straight piece lies four wide, and (10 − 4) / 2 = 3 centres it; it starts at row
        // BOARD_HEIGHT, just above the top row.
        assertEquals(3, piece.getColumn());
        assertEquals(BlocksCanvas.BOARD_HEIGHT, piece.getRow());
        piece.spawn(1, 0, -3);
        assertEquals(4, piece.getColumn());
        // The interval of -3 is taken as 0, so the piece may fall at once.
        assertTrue(piece.isReadyToDrop());
        piece.update();
        assertEquals(BlocksCanvas.BOARD_HEIGHT - 1, piece.getRow());
        // Type 1 is two cells tall and lands at column 4, which is (10 − 2) / 2.
        assertEquals(2 * BlocksCanvas.CELL_SIZE, piece.getHeight());
    }

    @Test
    public void wallsAndLandedCellsBlockAMove() {
        Piece piece = new Piece(canvas);
        // An interval of 100 keeps the piece from falling by itself during the test.
        piece.spawn(1, 0, 100);
        // Column 4 − 4 and row BOARD_HEIGHT − BOARD_HEIGHT put it in the bottom-left corner at (0,
        // 0).
        assertTrue(piece.tryMove(-4, -BlocksCanvas.BOARD_HEIGHT));
        assertFalse(piece.tryMove(-1, 0));
        assertFalse(piece.tryMove(0, -1));
        // Column 8 is the right-most place for a two-wide piece, so one more step right hits the
        // wall.
        assertTrue(piece.tryMove(8, 0));
        assertFalse(piece.tryMove(1, 0));
        // A landed cell just left of the piece blocks the move as a wall does.
        canvas.board[7][1] = 1;
        assertFalse(piece.tryMove(-1, 0));
        // The failed moves left the position unchanged.
        assertEquals(8, piece.getColumn());
        assertEquals(0, piece.getRow());
    }

    @Test
    public void theStraightPieceShiftsAsItTurnsAndABlockedTurnChangesNothing() {
        Piece piece = new Piece(canvas);
        piece.spawn(0, 0, 100);
        // From row BOARD_HEIGHT, down 10 puts the lying piece in row 5.
        piece.tryMove(0, -10);
        piece.rotate(1);
        assertEquals(1, piece.rotation);
        assertEquals(4, piece.getColumn());
        // Turning to stand up moves the piece one column right and one row down, from (3, 5) to
        // (4, 4).
        assertEquals(4, piece.getRow());
        piece.tryMove(5, 0);
        // At column 9 the lying shape would stick out past the wall, so the turn is refused and
        // both the rotation and the position stay.
        piece.rotate(1);
        assertEquals(1, piece.rotation);
        assertEquals(9, piece.getColumn());
        assertEquals(4, piece.getRow());
    }

    @Test
    public void rowClearingScoresAndRemovesOneRowAFrame() throws Exception {
        canvas.setState(BlocksCanvas.STATE_ACTIVE);
        fillRow(canvas.board, 0);
        canvas.board[5][1] = 2;
        canvas.score = 95;
        canvas.requestClear();
        // One frame removes one full row: 95 + 5 = 100 reaches level 2, and [5][1] falls to
        // [5][0].
        Emulator.call(canvas, "updateGame");
        assertEquals(100, canvas.score);
        assertEquals(2, (int) get(canvas, "level"));
        assertEquals(2, canvas.board[5][0]);
        assertEquals(0, canvas.board[0][0]);

        fillRow(canvas.board, 1);
        fillRow(canvas.board, 2);
        canvas.requestClear();
        Emulator.call(canvas, "updateGame");
        // Both rows score together on the first frame, 100 + 20 = 120, but only one goes, so row 1
        // is still full.
        assertEquals(120, canvas.score);
        assertEquals(1, canvas.board[0][1]);
        // The second frame removes the remaining row and adds nothing.
        Emulator.call(canvas, "updateGame");
        assertEquals(120, canvas.score);
        assertEquals(0, canvas.board[0][1]);
        Piece piece = get(canvas, "piece");
        long version = piece.version;
        Emulator.call(canvas, "updateGame");
        assertEquals("no full row left: the next piece spawns", version + 1, piece.version);
    }

    @Test
    public void highScoreTableKeepsOrderAndResetsABadStore() throws Exception {
        HighScoreTable table = new HighScoreTable("order", 5);
        // An empty table does not take a score of 0.
        assertFalse(table.qualifies(0));
        table.insert("a", 30);
        table.insert("b", 50);
        table.insert("c", 40);
        // Of two equal scores, the one inserted first keeps the higher place, so c stays before d.
        table.insert("d", 40);
        table.insert("e", 10);
        String[] names = {"b", "c", "d", "a", "e"};
        int[] scores = {50, 40, 40, 30, 10};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], table.getEntryName(i));
            assertEquals(scores[i], table.getScore(i));
        }
        // A full table takes only a score above its lowest, 10.
        assertFalse(table.qualifies(10));
        assertTrue(table.qualifies(11));

        RecordStore store = RecordStore.openRecordStore("bad", true);
        // A store holding a single one-byte record cannot be read as a table.
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        assertEquals(0, new HighScoreTable("bad", 5).getScore(0));
        store = RecordStore.openRecordStore("bad", false);
        // The bad store is rewritten, and six records are expected afterwards.
        assertEquals(6, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void wrapTextBreaksAtSpacesHyphensAndNewlines() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int wide = 1000;
        // The trailing newline makes no extra line, while the blank line between the two newlines
        // is kept.
        assertArrayEquals(new String[] {"ab cd", "", "ef"}, midlet.wrapText("ab cd\n\nef\n", font, wide));
        // Text exactly as wide as the limit is still broken, with the space left at the end of the
        // first line.
        assertArrayEquals(new String[] {"aa bb ", "cc"}, midlet.wrapText("aa bb cc", font, font.stringWidth("aa bb cc")));
        // The hyphen is a break point and ends the first line.
        assertArrayEquals(new String[] {"well-", "known"}, midlet.wrapText("well-known", font, font.stringWidth("well-known")));
        // A word wider than the limit goes whole onto its own line.
        assertArrayEquals(new String[] {"x ", "abcdefgh"}, midlet.wrapText("x abcdefgh", font, font.stringWidth("abc")));
    }

    @Test
    public void languageFollowsTheLocaleUnlessSet() {
        String locale = System.getProperty("microedition.locale");
        try {
            // 0 in setting 3 means the language is taken from microedition.locale.
            midlet.settings[3] = 0;
            System.setProperty("microedition.locale", "de-DE");
            midlet.detectLocale();
            assertEquals("Neues Spiel", midlet.localize(UiStrings.NEW_GAME));
            System.setProperty("microedition.locale", "xx-XX");
            midlet.detectLocale();
            // Any locale not recognised gives English.
            assertEquals("New Game", midlet.localize(UiStrings.NEW_GAME));
            midlet.settings[3] = 3;
            // Any other value overrides the locale, and 3 picks French.
            assertEquals("Nouveau jeu", midlet.localize(UiStrings.NEW_GAME));
        } finally {
            midlet.settings[3] = 0;
            if (locale != null) {
                System.setProperty("microedition.locale", locale);
            }
        }
    }

    @Test
    public void hexToBytesDropsAnOddDigitAndReadsABadPairAsZero() {
        // The unpaired final 1 is ignored, and FF is −1 as a signed byte.
        assertArrayEquals(new byte[] {127, -1}, BlocksCanvas.hexToBytes("7FFF1"));
        // The non-hex pair zz gives 0, and 1A gives 26.
        assertArrayEquals(new byte[] {0, 26}, BlocksCanvas.hexToBytes("zz1A"));
    }
}
