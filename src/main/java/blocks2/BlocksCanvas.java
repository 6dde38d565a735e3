/*
 * Runs a falling-block game on a canvas. startThread() starts a game thread whose run() loop calls
 * updateGame() and then repaints, about every 25 ms, until stopThread() ends the loop.
 * updateGame() moves through the game states (countdown, play, pause menu, score). While playing,
 * it either drives the shared Piece or removes complete rows from the inherited board grid, and
 * Piece.update() calls back into requestClear() and gameOver(). paint() redraws everything only
 * while the redraw flag is set; otherwise it just erases and redraws the piece. When the loop
 * ends, a paused game is written to a record store for loadGame(), and any other ending deletes
 * that save.
 */
package blocks2;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The board grid comes from BoardCanvas and is indexed board[column][row], with row 0 at the
 * bottom. A cell holds 0 when empty or a piece type plus one.
 */
public class BlocksCanvas extends BoardCanvas implements Runnable {

    private BlocksN40 midlet;
    private Thread thread;
    private boolean stopped;
    private boolean paused;
    private long lastTick;
    private long lastInputTime;
    private long startTime;
    private int timer;
    private static final int FRAME_DELAY = 25;
    /**
     * Shared with spawnPiece() to choose the next piece type and rotation.
     */
    public Random random;
    // main game stuff
    public long frameCount = 0;
    /**
     * Holds one of the STATE_ constants. setState() copies the old value into previousState so the
     * pause menu can return to it.
     */
    private byte state;
    private byte previousState;
    public static final byte STATE_INIT = 0;
    public static final byte STATE_COUNTDOWN = 1;
    public static final byte STATE_PLAYING = 2;
    public static final byte STATE_MENU = 3;
    public static final byte STATE_SCORE = 4;
    private int level;
    public int score;
    // time of the last key press
    private long lastKeyTime;
    // now the tetris stuff
    public static final byte CELL_SIZE = 7;
    public static final byte BOARD_WIDTH = 10;
    public static final byte BOARD_HEIGHT = 15;
    /**
     * Seven rows of three shades. Only the row count is read here, and it sizes blockImages, one
     * tile per piece type.
     */
    private static final int[][] BLOCK_COLORS = {
        {0xFF00FF, 0xDD00DD, 0xBB00BB},
        {0xFFFF00, 0xDDDD00, 0xBBBB00},
        {0xFF0000, 0xDD0000, 0xBB0000},
        {0xFF9900, 0xDD7700, 0xBB5500},
        {0x00FF00, 0x00DD00, 0x00BB00},
        {0x0000FF, 0x0000DD, 0x0000BB},
        {0x00FFFF, 0x00DDDD, 0x00BBBB}
    };
    // PNG tile images, one per block type
    private Image[] blockImages = new Image[BLOCK_COLORS.length];
    private int pieceType;
    private int pieceRotation;
    private Piece piece;
    private boolean redraw; //wipe and redraw (optimization)
    private boolean clearPending; //rows must be checked for complete lines
    private boolean scorePending; //score the next clear once
    // sounds
    public Sound[] sounds;
    /**
     * Three tone sequences, indexed by playSound(): 0 for rotate and drop, 1 for a row clear, 2
     * for game over.
     */
    private static final String[] soundData =
    {
        "024A3A51C185CDCC04000B1CCAE6A05A8000",
        "024A3A51BDAD7CC804000D24CAE4E056065000",
        "024A3A69CDA1BDBDD17D9DBD85B00400111CCAE6A8A23449A80000"
    };
    /**
     * These share the values 0 to 2 with STATE_INIT, STATE_COUNTDOWN and STATE_PLAYING. A test for
     * STATE_ACTIVE therefore matches the value 1, the same as STATE_COUNTDOWN.
     */
    public static final byte STATE_START = 0;
    public static final byte STATE_ACTIVE = 1;
    public static final byte STATE_FINISHED = 2;
    public Image background;
    public Image scoreImage;
    public Image bonusImage;
    private boolean bonusShown;
    private long bonusTime;
    /**
     * Whole seconds since startTime, used as an index into COUNTDOWN_LABELS.
     */
    private int countdown;
    private static final String[] COUNTDOWN_LABELS = {"3", "2", "1", "GO!"};
    private long gameOverTime;
    /**
     * Two entries, continue and exit, filled with localized text each time the menu state is
     * entered.
     */
    private String[] menuItems = new String[2];
    private int menuIndex;
    /**
     * Set by the pause key or by hideNotify(). updateGame() only honours it once the current piece
     * is between drops.
     */
    private boolean pauseRequested = false;

    public BlocksCanvas(BlocksN40 mainMidlet) {
        midlet = mainMidlet;
        // Every load shares one try block, so a failure leaves that field and all later images and
        // sounds null.
        try {
            background = Image.createImage("/images/blocks_bg.png");
            for (int i = 0; i < blockImages.length; i++) {
                blockImages[i] = Image.createImage("/images/block" + i + ".png");
            }
            scoreImage = Image.createImage("/images/score.png");
            bonusImage = Image.createImage("/images/bonus.png");
            sounds = new Sound[soundData.length];
            for (int i = 0; i < sounds.length; i++) {
                sounds[i] = new Sound(hexToBytes(soundData[i]), Sound.FORMAT_TONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //game state
        random = new Random();
        // The piece starts inactive. startNewGame() or loadGame() must run before it moves.
        piece = new Piece(this);
    }

    /**
     * Reads two hex characters per byte, so "FF" becomes 255 and is cast to -1. A trailing odd
     * character is dropped, and a pair that fails to parse becomes 0.
     */
    public static final byte[] hexToBytes(final String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            final String pair = hex.substring(i * 2, i * 2 + 2);
            int value;
            try {
                value = Integer.parseInt(pair, 16);
            } catch (Exception e) {
                value = 0;
            }
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    /**
     * Stops every sound first so only one plays at a time, then plays the chosen one once. Any
     * failure, including a sounds array left null, is swallowed.
     */
    public void playSound(int sound) {
        if (midlet.isSoundOn()) {
            try {
                for (int i = 0; i < sounds.length; i++) {
                    sounds[i].stop();
                }
                sounds[sound].play(1);
            } catch (Exception e) {
                //oh well...
            }
        }
    }

    /**
     * Fills the rectangle as a four-point polygon through DirectUtils, because plain Graphics
     * fills take no alpha. The colour is ARGB.
     */
    public void fillQuad(Graphics g, int x1, int y1, int x2, int y2) {
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];
        xPoints[0] = x1;
        xPoints[1] = x2;
        xPoints[2] = x2;
        xPoints[3] = x1;
        yPoints[0] = y1;
        yPoints[1] = y1;
        yPoints[2] = y2;
        yPoints[3] = y2;
        // the alpha is in the most significant octet
        DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, 0x66777777);
    }

    public void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
    }

    public void resetClip(Graphics g) {
        setClipRect(g, 0, 0, getWidth(), getHeight());
    }

    /**
     * Full redraws happen when the redraw flag is set, which happens on every spawn, state change,
     * row clear and countdown frame. Other frames only erase the piece at its last drawn spot and
     * draw it at the new one.
     */
    protected void paint(Graphics g) {
        int xoff = 4;
        int yoff = 0;
        //init part: first draw, draw everything in full!
        boolean fullRedraw = redraw;
        if (fullRedraw) {
            resetClip(g);
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // The preview sits centred on (105, 20). During the countdown it shows the falling
            // piece's own shape instead of the queued one.
            if (midlet.isShowNextOn()) {
                //draw next piece (preview)
                if (getState() == STATE_INIT) {
                    piece.drawCells(g, piece.type, piece.rotation, 105, 20, true, false);
                } else {
                    piece.drawCells(g, pieceType, pieceRotation, 105, 20, true, false);
                }
            } else {
                //draw level
                g.setColor(0x000000);
                g.drawString("" + level, 105, 15, Graphics.HCENTER | Graphics.TOP);
            }
            //draw score
            drawDigits(g, scoreImage, score, 86, 117, 5);
            resetClip(g);
            //draw empty board
            g.setColor(0xFFEECC);
            g.fillRect(xoff, yoff, CELL_SIZE * BOARD_WIDTH, CELL_SIZE * BOARD_HEIGHT);
            //draw "permanent" blocks
            for (int x = 0; x < board.length; x++) {
                for (int y = 0; y < board[x].length; y++) {
                    if (board[x][y] > 0) {
                        // Board row y is flipped to screen space. Row 0 lands at yoff + 14*7 = 98,
                        // the bottom cell of the board.
                        drawBlock(g, xoff + x * CELL_SIZE, yoff + (BOARD_HEIGHT - y - 1) * CELL_SIZE, board[x][y] - 1);
                    }
                }
            }
            redraw = false;
        }
        //do optimized work
        setClipRect(g, xoff, yoff, CELL_SIZE * BOARD_WIDTH, CELL_SIZE * BOARD_HEIGHT);
        //clear previous piece: only if not redrawing
        if (!fullRedraw && piece.savedVersion == piece.version) {
            piece.eraseDrawn(g, xoff, yoff);
        }
        //draw current piece
        piece.drawCurrent(g, piece.getColumn() * CELL_SIZE + xoff, yoff + (BOARD_HEIGHT - piece.getRow()) * CELL_SIZE - piece.getHeight(), false);
        //now change saved position (version)
        piece.drawnRotation = piece.rotation;
        piece.drawnRow = piece.getRow();
        piece.drawnColumn = piece.getColumn();
        piece.savedVersion = piece.version;

        resetClip(g);
        //draw bonus
        if (bonusShown) {
            g.drawImage(bonusImage, getWidth(), 31, Graphics.RIGHT | Graphics.TOP);
        }
        //countdown
        if (getState() == STATE_INIT) {
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            try {
                // Indexes 0 to 2 show "3", "2" and "1". Index 3 shows the localized word in place
                // of the last array entry.
                if (countdown < COUNTDOWN_LABELS.length - 1) {
                    drawOutlinedText(g, COUNTDOWN_LABELS[countdown], 40, 40, Graphics.TOP | Graphics.HCENTER, 0x996622);
                } else {
                    drawOutlinedText(g, midlet.localize(UiStrings.GO), 40, 40, Graphics.TOP | Graphics.HCENTER, 0x996622);
                }
            } catch (Exception e) {
                //ignore...
            }
        }
        //// overlay state-based elements
        if (state == STATE_SCORE) {
            int top = 30;
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            drawOutlinedText(g, midlet.localize(UiStrings.GAME_WORD), getWidth() / 2, top, Graphics.BOTTOM | Graphics.HCENTER, 0x996622);
            drawOutlinedText(g, midlet.localize(UiStrings.GAME_OVER), getWidth() / 2, top + 3, Graphics.HCENTER | Graphics.TOP, 0x996622);
            drawOutlinedText(g, midlet.localize(UiStrings.SCORE_LABEL) + " " + score, getWidth() / 2, top + 27, Graphics.HCENTER | Graphics.TOP, 0x996622);
        }
        if (state == STATE_MENU) {
            int top = 30;
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            for (int i = 0; i < menuItems.length; i++) {
                if (menuIndex == i) {
                    g.setColor(0xFFFFFF);
                    drawOutlinedText(g, menuItems[i], getWidth() / 2, top + i * 20, Graphics.HCENTER | Graphics.TOP, 0x996622);
                } else {
                    g.setColor(0x996622);
                    g.drawString(menuItems[i], getWidth() / 2, top + i * 20, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * The outline is four copies shifted one pixel diagonally in the given colour. The caller's
     * colour is then restored for the centre copy, so callers set the text colour before calling.
     */
    public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int foreground) {
        int previousForeground = g.getColor();
        g.setColor(foreground);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(previousForeground);
        g.drawString(text, x, y, anchor);
    }

    public void drawBlock(Graphics g, int x, int y, int type) {
        g.drawImage(blockImages[type], x, y, Graphics.LEFT | Graphics.TOP);
    }

    public int getCellSize() {
        return CELL_SIZE;
    }

    /**
     * The font image is a vertical strip of ten digit glyphs, 0 at the top. Each glyph is clipped
     * to one tenth of its height and the strip is shifted up by digit times that height. For score
     * 1234 with 5 digits, base starts at 10000 and the digits are 0,1,2,3,4. Higher places are
     * dropped, so 123456 shows 23456. Glyphs step width-1 pixels apart, overlapping by one column.
     */
    private void drawDigits(Graphics g, Image font, int score, int x, int y, int digits) {
        for (int i = 0; i < digits; i++) {
            int base = 1;
            for (int j = 0; j < digits - i - 1; j++) {
                base *= 10;
            }
            int digit = score / base % 10;
            setClipRect(g, x + (font.getWidth() - 1) * i, y, font.getWidth(), font.getHeight() / 10);
            g.drawImage(font, x + (font.getWidth() - 1) * i, y - font.getHeight() / 10 * digit, Graphics.LEFT | Graphics.TOP);
        }
    }

    protected void keyPressed(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
        // In the menu, keys only move the selection or confirm it, and the return keeps them away
        // from the piece.
        if (getState() == STATE_MENU) {
            // The left soft key also confirms.
            if (getGameAction(keyCode) == FIRE || keyCode == KEY_SOFTKEY1) {
                if (menuIndex == 0) {
                    //resume
                    setState(previousState);
                } else {
                    //quit
                    stopThread();
                }
            }
            if (getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN) {
                // There are two items, so up and down both toggle between them.
                menuIndex = menuIndex == 0 ? 1 : 0;
            }
            return;
        }
        if (state == STATE_ACTIVE) {
            if (keyCode == KEY_SOFTKEY2) {
                //pause!!!
                pauseRequested = true;
                return;
            }
            //move...
            if (getGameAction(keyCode) == LEFT) {
                piece.tryMove(-1, 0);
            }
            if (getGameAction(keyCode) == RIGHT) {
                piece.tryMove(1, 0);
            }
            if (getGameAction(keyCode) == UP) {
                piece.rotate(1);
            }
            if (getGameAction(keyCode) == DOWN) {
                piece.rotate(-1);
            }
            if (getGameAction(keyCode) == FIRE) {
                // A hard drop makes the piece fall one row per frame. It does not place it at
                // once.
                piece.hardDrop();
            }
        }
    }

    /**
     * The board is replaced before spawning so collision checks see an empty grid.
     */
    public void startNewGame() {
        level = 1;
        score = 0;
        board = new byte[BOARD_WIDTH][BOARD_HEIGHT];
        // The first call only queues a random preview; the second makes that preview the falling
        // piece and queues a new one.
        spawnPiece();
        spawnPiece();
        redraw = true;
        clearPending = false;
        bonusShown = false;
        startThread();
    }

    /**
     * Opening with create set to false throws when no save exists, and that exception is the false
     * answer.
     */
    public boolean hasSave() {
        try {
            RecordStore db = RecordStore.openRecordStore("PP_Save", false);
            db.closeRecordStore();
            db = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void deleteSave() {
        if (hasSave()) {
            try {
                RecordStore.deleteRecordStore("PP_Save");
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Deleting first means the new store holds a single record with id 1, which loadGame() reads.
     * The layout is score, preview type and preview rotation as ints, then 10 columns of 15 cell
     * bytes, then Piece.save() fields.
     */
    public void saveGame() {
        deleteSave();
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
            dataOutputStream.writeInt(score);
            dataOutputStream.writeInt(pieceType);
            dataOutputStream.writeInt(pieceRotation);
            for (int i = 0; i < board.length; i++) {
                dataOutputStream.write(board[i]);
            }
            dataOutputStream = piece.save(dataOutputStream);
            byte[] data = byteStream.toByteArray();
            dataOutputStream.close();
            dataOutputStream = null;
            byteStream.close();
            byteStream = null;
            RecordStore db = RecordStore.openRecordStore("PP_Save", true);
            db.addRecord(data, 0, data.length);
            db.closeRecordStore();
            data = null;
            db = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public void loadGame() {
        // The grid is allocated before reading so a failed load still leaves an empty, correctly
        // sized board.
        board = new byte[BOARD_WIDTH][BOARD_HEIGHT];
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("PP_Save", false);
            byte[] data = null;
            ByteArrayInputStream byteStream = null;
            DataInputStream dataInputStream = null;
            data = db.getRecord(1);
            byteStream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(byteStream);
            score = dataInputStream.readInt();
            // Level is not stored; it is rebuilt from score the same way updateGame() does, so 250
            // gives level 3.
            level = score / 100 + 1;
            pieceType = dataInputStream.readInt();
            pieceRotation = dataInputStream.readInt();
            for (int i = 0; i < board.length; i++) {
                dataInputStream.read(board[i]);
            }
            // Must read the Piece fields in the order Piece.save() wrote them.
            dataInputStream = piece.load(dataInputStream);
            dataInputStream.close();
            dataInputStream = null;
            byteStream.close();
            byteStream = null;
            db.closeRecordStore();
            db = null;
            data = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(e);
            // db may still be null if opening failed. The resulting exception is swallowed along
            // with any close error.
            try {
                db.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        // Play resumes even after a failed load, starting from whatever fields were read, and the
        // thread begins a fresh countdown.
        redraw = true;
        clearPending = false;
        startThread();
    }

    /**
     * The timestamp lets updateGame() keep the score screen up for 3000 ms before the loop ends.
     */
    public void gameOver() {
        gameOverTime = System.currentTimeMillis();
        setState(STATE_SCORE);
    }

    public void spawnPiece() {
        int prevType = pieceType;
        int prevRotation = pieceRotation;
        // Taking the absolute value of the remainder keeps the range 0 to n-1, because nextInt() %
        // n lies between -(n-1) and n-1.
        pieceType = Math.abs(random.nextInt() % Piece.SHAPES.length);
        pieceRotation = Math.abs(random.nextInt() % Piece.SHAPES[pieceType].length);
        // the previously previewed piece becomes the falling one
        // hard halves the drop interval
        piece.spawn(prevType, prevRotation, (14 - level) / (midlet.isEasy() ? 1 : 2));
        redraw = true;
    }

    /**
     * scorePending lets the row scan add points only on its first pass after a lock. The repeated
     * passes that remove further rows add nothing.
     */
    public void requestClear() {
        clearPending = true;
        scorePending = true;
    }

    /**
     * A thread is created only when none exists. stopThread() nulls the reference so a later call
     * here makes a new one.
     */
    public void startThread() {
        paused = false;
        if (thread == null) {
            stopped = false;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stopThread() {
        // The loop checks stopped once per frame, so run() finishes its current frame and then
        // takes its exit path.
        stopped = true;
        thread = null;
    }

    public void pause() {
        paused = true;
    }

    /**
     * Leaving the screen mid-game opens the pause menu through the same deferred path as the pause
     * key.
     */
    protected void hideNotify() {
        if (getState() == STATE_ACTIVE) {
            pauseRequested = true;
        }
    }

    protected void showNotify() {
        // Resets the countdown clock, so a countdown interrupted by hiding starts over from "3".
        startTime = System.currentTimeMillis();
    }

    public void setState(byte stateValue) {
        previousState = state;
        state = stateValue;
        switch (stateValue) {
            case STATE_INIT:
                startTime = System.currentTimeMillis();
                break;
            case STATE_MENU:
                menuItems[0] = midlet.localize(UiStrings.CONTINUE);
                menuItems[1] = midlet.localize(UiStrings.EXIT);
                menuIndex = 0;
                break;
            case STATE_SCORE:
                playSound(2);
                break;
        }
        redraw = true;
    }

    public byte getState() {
        return state;
    }

    private void updateGame() {
        // isReadyToDrop() is false while a piece is locked and rows are being cleared, so the menu
        // waits for the next spawn.
        if (pauseRequested && piece.isReadyToDrop()) {
            pauseRequested = false;
            setState(STATE_MENU);
            return;
        }
        //countdown
        if (getState() == STATE_INIT) {
            // For example, 2500 ms after entering STATE_INIT gives 2, which shows "1". At 4000 ms
            // it reaches 4 and play starts.
            countdown = (int) ((System.currentTimeMillis() - startTime) / 1000);
            if (countdown >= COUNTDOWN_LABELS.length) {
                // The active branch below then runs in this same frame.
                setState(STATE_ACTIVE);
            }
            redraw = true;
        }
        if (state == STATE_SCORE) {
            // STATE_SCORE is not STATE_MENU, so ending the loop here deletes the save and goes to
            // name entry or the scores list.
            if (System.currentTimeMillis() - gameOverTime > 3000) {
                stopThread();
                return;
            }
        }
        if (getState() == STATE_MENU) {
            redraw = true;
        }
        //playing
        if (getState() == STATE_ACTIVE) {
            //timeout
            if (bonusShown) {
                if (System.currentTimeMillis() - bonusTime > 1000) {
                    bonusShown = false;
                    redraw = true;
                }
            }
            //clear complete rows
            if (clearPending) {
                int cleared = 0;
                int start = -1;
                // Scans every row from the bottom, counting complete rows and noting the lowest
                // one.
                for (int y = 0; y < board[0].length; y++) {
                    boolean c = true;
                    for (int x = 0; x < board.length; x++) {
                        if (board[x][y] == 0) {
                            c = false;
                        }
                    }
                    if (c) {
                        if (start == -1) {
                            start = y;
                        }
                        cleared++;
                    }
                }
                if (cleared == 0) {
                    clearPending = false;
                    // No complete rows left, so the next piece enters. Its spawn also sets redraw.
                    spawnPiece();
                } else {
                    //score it
                    if (scorePending) {
                        // One row earns 5 and more earn 10 each, so 3 rows give 30. The level is
                        // recomputed so every 100 points adds one, which shortens later drop
                        // intervals.
                        if (cleared == 1) {
                            score += 5;
                        } else {
                            score += cleared * 10;
                        }
                        scorePending = false;
                        level = score / 100 + 1;
                    }
                    //remove the lowest complete row, shifting the rows above down
                    for (int y = start; y < board[0].length - 1; y++) {
                        for (int x = 0; x < board.length; x++) {
                            board[x][y] = board[x][y + 1];
                        }
                    }
                    for (int x = 0; x < board.length; x++) {
                        // The top row has nothing above it to copy, so it is emptied.
                        board[x][board[0].length - 1] = 0;
                    }
                    bonusShown = true;
                    bonusTime = System.currentTimeMillis();
                    playSound(1);
                }
                redraw = true;
            } else {
                //move piece as needed
                piece.update();
            }
        }
    }

    public void run() {
        // Every run starts with the countdown, for new and loaded games alike.
        setState(STATE_INIT);
        while (!stopped) {
            frameCount++;

            // Update and repaint
            updateGame();
            repaint();
            // serviceRepaints() waits for the pending paint to finish, so paint() never overlaps
            // the next updateGame().
            serviceRepaints();

            try {
                Thread.sleep(FRAME_DELAY);
            } catch (Exception e) {
                //keep going...
            }
        }
        if (state == STATE_MENU) {
            saveGame();
            // The save is written even if the canvas is hidden, but the menu is only shown when
            // the canvas is visible.
            if (isShown()) {
                midlet.showMenu();
            }
        } else {
            //make sure it's deleted (if it can't be deleted, it won't be loaded again)
            deleteSave();
            if (midlet.highScores.qualifies(score)) {
                midlet.showNameEntry();
            } else {
                midlet.showScores();
            }
        }
    }
}
