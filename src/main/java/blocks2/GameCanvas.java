/*
 * Runs a falling-block puzzle game on a canvas. A background thread started by start() loops every
 * 25 ms, calling updateState() and then repaint()/serviceRepaints(), until stop() sets the stopped
 * flag. The state byte moves through countdown, playing, menu and game over, and setState keeps
 * the previous state so the pause menu can return to it. This class, Piece and the inherited board
 * array share the game state: paint redraws only the falling piece unless redrawNeeded forces a
 * full repaint. When the loop ends, run either saves the game (exit from the menu) or deletes the
 * save and opens the score screens.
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

public class GameCanvas extends BoardCanvas implements Runnable {

	private BlocksN30 game;
	private Thread thread;
	/**
	 * stopped ends the run loop after the current frame; stop also clears thread so that the next
	 * start() creates a fresh one.
	 */
	private boolean stopped, paused;

	/**
	 * Start time of the countdown, reset by setState(STATE_COUNTDOWN) and by showNotify.
	 */
	private long timer;
	private long t;

	public long frameNum = 0;

	private static final int FRAME_DELAY_MS = 25;
	
	public Random random;
	
	/**
	 * lastState is captured by every setState call, so Continue in the pause menu restores the
	 * state that was active before the menu.
	 */
	private byte state;
	private byte lastState;
	
	public static final byte STATE_COUNTDOWN = 0;
	public static final byte STATE_PLAYING = 1;
	public static final byte STATE_LOADING = 2;
	public static final byte STATE_MENU = 3;
	public static final byte STATE_GAME_OVER = 4;
	
	private int level;
	public int score;

	private long lastKeyTime;
	
	/**
	 * The board is 10 columns by 15 rows of 4-pixel cells, giving a 40x60 play area that paint
	 * draws at x=2, y=0.
	 */
	public static final byte CELL_SIZE = 4;
	public static final byte BOARD_WIDTH = 10;
	public static final byte BOARD_HEIGHT = 15;
	
	private static final int[][] BLOCK_COLORS = {
		{ 0xFF00FF, 0xDD00DD, 0xBB00BB },
		{ 0xFFFF00, 0xDDDD00, 0xBBBB00 },
		{ 0xFF0000, 0xDD0000, 0xBB0000 },
		{ 0xFF9900, 0xDD7700, 0xBB5500 },
		{ 0x00FF00, 0x00DD00, 0x00BB00 },
		{ 0x0000FF, 0x0000DD, 0x0000BB },
		{ 0x00FFFF, 0x00DDDD, 0x00BBBB } };
	
	/**
	 * Only the row count of BLOCK_COLORS is used here, to size this array; the constructor loads
	 * block0 to block6 into it.
	 */
	private Image[] blockImages = new Image[BLOCK_COLORS.length];
	private int nextType, nextRotation;
	private Piece piece;
	
	private boolean redrawNeeded;
	private boolean checkBlocks;
	private boolean scoreWaiting;
	
	public Sound[] sounds;
	
	/**
	 * The constructor turns these hex strings into tone sounds; index 1 plays on a row clear and
	 * index 2 on game over.
	 */
	private static final String[] soundData = {
		"024A3A51C185CDCC04000B1CCAE6A05A8000",
		"024A3A51BDAD7CC804000D24CAE4E056065000",
		"024A3A69CDA1BDBDD17D9DBD85B00400111CCAE6A8A23449A80000"};
	
	public static final byte OPTION_FIRST = 0;
	public static final byte OPTION_SECOND = 1;
	public static final byte OPTION_THIRD = 2;
	
	public Image backgroundImage, scoreImage, bonusImage;
	private boolean isBonusOnScreen;
	private long bonusStartTime;
	
	private int countdownIndex;
	private static final String[] countdownText = { "3", "2", "1", "GO!" };
	
	private long deathTime;
	
	private String[] menuItems = new String[2];
	private int menuIndex;
	
	private boolean pauseRequested = false;
	
	/**
	 * Each two-character pair becomes one byte, e.g. "FF0A" gives {-1, 10}; a trailing odd
	 * character is dropped by the halved length, and a pair that fails to parse becomes 0.
	 */
	public static final byte[] hexToBytes(String hex) {
		final byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			final String pair = hex.substring(i * 2, i * 2 + 2);
			int value;
			try {
				value = Integer.parseInt(pair, 16);
			}
			catch (Exception ex) {
				value = 0;
			}
			bytes[i] = (byte)value;
		}
		return bytes;
	}
	
	/**
	 * Every sound is stopped before the chosen one plays, so only one plays at a time; any
	 * failure, including a sound array left null by the constructor, is ignored.
	 */
	public void playSound(int idx) {
        if (game.isSoundOn()) {
            try {
            	for (int i = 0; i < sounds.length; i++) sounds[i].stop();
                sounds[idx].play(1);
            }  catch (Exception ex) { }
        }
	}
	
	/**
	 * Fills the rectangle with the ARGB colour 0x66777777, a translucent grey, through
	 * DirectGraphics because plain Graphics has no alpha fill.
	 */
	public void fillQuad(Graphics g, int sx, int sy, int ex, int ey) {
        int[] x = new int[4];
        int[] y = new int[4];
        x[0] = sx;
        x[1] = ex;
        x[2] = ex;
        x[3] = sx;
        y[0] = sy;
        y[1] = sy;
        y[2] = ey;
        y[3] = ey;
        DirectUtils.getDirectGraphics(g).fillPolygon(x, 0, y, 0, 4, 0x66777777);
	}
	
	/**
	 * Setting and then intersecting the same rectangle leaves the clip equal to exactly that
	 * rectangle.
	 */
	public void clipTo(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		g.clipRect(x, y, width, height);
	}
	
	public void clipToCanvas(Graphics g) {
		clipTo(g, 0, 0, getWidth(), getHeight());
	}
	
	protected void paint(Graphics g) {
		final int bx = 2;
		final int by = 0;
		
		boolean fullRedraw = redrawNeeded;
		if (fullRedraw) {
			clipToCanvas(g);
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
			if (game.isShowNextOn()) {
				// During the countdown the preview box shows the piece about to fall; afterwards
				// it shows the queued next piece.
				if (getState() == STATE_COUNTDOWN) piece.drawCells(g, piece.type, piece.rotation, 59, 11, true, false); else piece.drawCells(g, nextType, nextRotation, 59, 11, true, false);
			} else {
				g.setColor(0);
				g.drawString(""+level, 59, 8, Graphics.TOP | Graphics.HCENTER);
			}
			drawDigits(g, scoreImage, score, 58, 55, 5);

			clipToCanvas(g);
			g.setColor(0xFFEECC);
			g.fillRect(bx, by, BOARD_WIDTH * CELL_SIZE, BOARD_HEIGHT * CELL_SIZE);
			for (int i = 0; i < board.length; i++) {
				for (int j = 0; j < board[i].length; j++) {
					// Row j counts from the bottom: j=0 is drawn at y=(15-0-1)*4=56. A cell value
					// of 0 is empty, and a value v uses block image v-1.
					if (board[i][j] > 0) drawBlock(g, bx + i * CELL_SIZE, by + (BOARD_HEIGHT - j - 1) * CELL_SIZE, board[i][j] - 1);
				}
			}
			
			redrawNeeded = false;
		}
		
		clipTo(g, bx, by, BOARD_WIDTH * CELL_SIZE, BOARD_HEIGHT * CELL_SIZE);
		// The old piece image is erased only on a partial redraw, and only while piece.version
		// still matches the version recorded at the last draw; a full redraw has already painted
		// over it.
		if (!fullRedraw && piece.savedVersion == piece.version) piece.eraseDrawn(g, bx, by);
		// Converts the bottom-based row to screen y: row r has its top edge at (15-r)*4 minus the
		// piece height.
		piece.drawCurrent(g, bx + piece.getColumn() * CELL_SIZE, by + (BOARD_HEIGHT - piece.getRow()) * CELL_SIZE - piece.getHeight(), false);
		// Records what was just drawn so that eraseDrawn can clear exactly this image on the next
		// partial redraw.
		piece.drawnRotation = piece.rotation;
		piece.drawnRow = piece.getRow();
		piece.drawnColumn = piece.getColumn();
		piece.savedVersion = piece.version;
		
		clipToCanvas(g);
		if (isBonusOnScreen) g.drawImage(bonusImage, getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
		
		if (getState() == STATE_COUNTDOWN) {
			g.setColor(0xFFFFFF);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
			try {
				// Indexes 0 to 2 show the digits, and index 3 shows the localized GO text instead
				// of the fixed string.
				if (countdownIndex < countdownText.length - 1) {
					drawOutlinedText(g, countdownText[countdownIndex], 22, 20, Graphics.TOP | Graphics.HCENTER, 0x996622);
				} else {
					drawOutlinedText(g, game.pickLocalized(UiStrings.GO), 22, 20, Graphics.TOP | Graphics.HCENTER, 0x996622);
				}
			} catch (Exception ex) {}
		}
		
		if (state == STATE_GAME_OVER) {
			int top = 6;
			g.setColor(0xFFFFFF);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			drawOutlinedText(g, game.pickLocalized(UiStrings.GAME_WORD), getWidth() / 2, top, Graphics.TOP | Graphics.HCENTER, 0x996622);
			drawOutlinedText(g, game.pickLocalized(UiStrings.GAME_OVER), getWidth() / 2, top + 12, Graphics.TOP | Graphics.HCENTER, 0x996622);
			drawOutlinedText(g, game.pickLocalized(UiStrings.SCORE_LABEL), getWidth() / 2, top + 24, Graphics.TOP | Graphics.HCENTER, 0x996622);
			drawOutlinedText(g, "" + score, getWidth() / 2, top + 36, Graphics.TOP | Graphics.HCENTER, 0x996622);	
		}
		
		if (state == STATE_MENU) {
			int top = 18;
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			for (int i = 0; i < menuItems.length; i++) {
				// The selected item is drawn white with an outline; the others are drawn plainly
				// in the outline colour.
				if (menuIndex == i) {
					g.setColor(0xFFFFFF);
					drawOutlinedText(g, menuItems[i], getWidth() / 2, top + 15 * i, Graphics.TOP | Graphics.HCENTER, 0x996622);
				} else {
					g.setColor(0x996622);
					g.drawString(menuItems[i], getWidth() / 2, top + 15 * i, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}
	
	/**
	 * Draws the text four times at diagonal one-pixel offsets in the outline colour, then once in
	 * the caller's colour on top.
	 */
	public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color) {
		int oldColor = g.getColor();
		g.setColor(color);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(oldColor);
		g.drawString(text, x, y, anchor);
	}
	
	public void drawBlock(Graphics g, int x, int y, int type) {
		g.drawImage(blockImages[type], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int getCellSize() {
		return CELL_SIZE;
	}

	/**
	 * The strip holds ten digit glyphs stacked vertically. Each digit is clipped to one glyph and
	 * the image is shifted up by digit times the glyph height. For val=1234 and 5 digits this
	 * prints 0,1,2,3,4; values above 99999 lose their high digits. Neighbouring digits overlap by
	 * one pixel.
	 */
	private void drawDigits(Graphics g, Image strip, int val, int x, int y, int digits) {
		for (int i = 0; i < digits; i++) {
			int m = 1;
			for (int j = 0; j < digits - i - 1; j++) m *= 10;
			final int digit = val / m % 10;
			clipTo(g, x + (strip.getWidth() - 1) * i, y, strip.getWidth(), strip.getHeight() / 10);
			g.drawImage(strip, x + (strip.getWidth() - 1) * i, y - strip.getHeight() / 10 * digit, Graphics.TOP | Graphics.LEFT);
		}
	}
	
    protected void keyPressed(int keyCode) {
    	lastKeyTime = System.currentTimeMillis();
    	
    	if (getState() == STATE_MENU) {
	    	// Continue returns to lastState. Exit stops the thread while state is still MENU,
	    	// which makes run save the game.
	    	if ((getGameAction(keyCode) == FIRE) || (keyCode == KEY_SOFTKEY1)) {
	    		if (menuIndex == 0) {
	    			setState(lastState);
	    		} else {
	    			stop();
	    		}
	    	}
	    	if ((getGameAction(keyCode) == UP) || (getGameAction(keyCode) == DOWN)) {
	    		// With exactly two items, up and down both just toggle between them.
	    		menuIndex = (menuIndex == 0) ? 1 : 0;
	    	}
    		return;
    	}
    	
    	if (state == STATE_PLAYING) {
	    	// The soft key only requests a pause; updateState opens the menu once the piece is
	    	// ready to drop.
	    	if (keyCode == KEY_SOFTKEY2) pauseRequested = true;
	    	if (getGameAction(keyCode) == LEFT) piece.tryMove(-1, 0);
	        if (getGameAction(keyCode) == RIGHT) piece.tryMove(1, 0);
	        if (getGameAction(keyCode) == UP) piece.rotate(1);
	        if (getGameAction(keyCode) == DOWN) piece.rotate(-1);
	        if (getGameAction(keyCode) == FIRE) piece.hardDrop();
    	}
    }
    
    public void startGame() {
    	level = 1;
    	score = 0;
    	board = new byte[BOARD_WIDTH][BOARD_HEIGHT];
    	
    	// The first call only moves a random piece into the queue (the piece it spawns from the
    	// default nextType is replaced); the second spawns that queued piece.
    	spawnNextPiece();
    	spawnNextPiece();

    	redrawNeeded = true;
    	checkBlocks = false;
    	isBonusOnScreen = false;
    	
    	start();
    }
    
    /**
     * Existence is tested by opening without creation, which throws when the store is absent.
     */
    public boolean hasSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore("PP_Save", false);
			rs.closeRecordStore();
			rs = null;
			System.gc();
			return true;
		} catch (Exception ex) {
			return false;
		}
    }

    public void deleteSave() {
    	if (hasSave()) {
			try {
				RecordStore.deleteRecordStore("PP_Save");
			} catch (Exception ex) {
				System.out.println(ex);
			}
    	}
    }
    
	/**
	 * Record layout: score, nextType and nextRotation as ints, then 10 columns of 15 bytes, then
	 * the piece's own data. Deleting first keeps a single record, which loadGame reads as record
	 * 1.
	 */
	public void saveGame() {
		deleteSave();

		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(score);
			dos.writeInt(nextType);
			dos.writeInt(nextRotation);
			for (int i = 0; i < board.length; i++) dos.write(board[i]);
			piece.save(dos);
			final byte[] saveData = baos.toByteArray();
			dos.close();
			baos.close();
			
			RecordStore rs = RecordStore.openRecordStore("PP_Save", true);
			rs.addRecord(saveData, 0, saveData.length);
			rs.closeRecordStore();
			rs = null;
			System.gc();
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}
    
	public void loadGame() {
		board = new byte[BOARD_WIDTH][BOARD_HEIGHT];

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("PP_Save", false);
			final byte[] saveData = rs.getRecord(1);
			final ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
			final DataInputStream dis = new DataInputStream(bais);
			score = dis.readInt();
			// Level is derived from the score, not stored: a score of 250 gives level 3.
			level = (score / 100) + 1;
			nextType = dis.readInt();
			nextRotation = dis.readInt();
			for (int i = 0; i < board.length; i++) dis.read(board[i]);
			piece.load(dis).close();
			bais.close();
			rs.closeRecordStore();
			rs = null;
			System.gc();
		} catch (Exception ex) {
			System.out.println(ex);
			try {
				// Closing can fail as well, including when opening failed and rs is still null;
				// that error is ignored.
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		
		redrawNeeded = true;
		checkBlocks = false;

		start();
	}
	
    public void gameOver() {
    	deathTime = System.currentTimeMillis();
    	setState(STATE_GAME_OVER);
    }
    
    public void spawnNextPiece() {
    	final int type = nextType;
    	final int rotation = nextRotation;
    	// nextInt() % n lies between -(n-1) and n-1, so abs gives an index from 0 to n-1.
    	nextType = Math.abs(random.nextInt() % Piece.SHAPES.length);
    	nextRotation = Math.abs(random.nextInt() % Piece.SHAPES[nextType].length);
    	// Level 1 gives 13 frames on easy and 6 on hard. Levels above 14 go negative and are
    	// clamped to 0 in spawn.
    	piece.spawn(type, rotation, (14 - level) / (game.isEasy() ? 1 : 2));
    	redrawNeeded = true;
    }
    
    /**
     * scoreWaiting makes a clear score once, even though the rows are removed one per frame over
     * several frames.
     */
    public void requestClear() {
    	checkBlocks = true;
    	scoreWaiting = true;
    }
    
    /**
     * While a thread already exists, this only clears paused.
     */
    public void start() {
		paused = false;
		if (thread == null) {
			stopped = false; 
			thread = new Thread(this); 
			thread.start();
		}
    }
    
    public void stop() {
    	stopped = true;
    	thread = null;
    }
    
    public void pause() {
    	paused = true;
    }
    
    protected void hideNotify() {
    	// Leaving the screen mid-game requests the same deferred pause as the soft key.
    	if (getState() == STATE_PLAYING) {
    		pauseRequested = true;
    	}
    }
    
    protected void showNotify() {
    	// Resetting the timer makes a running countdown restart its count from when the canvas
    	// reappears.
    	timer = System.currentTimeMillis();
    }
    
    public void setState(byte newState) {
    	lastState = state;
    	state = newState;
    	switch (state) {
	    	case STATE_COUNTDOWN:
	    		timer = System.currentTimeMillis();
	    		break;
	    		
	    	case STATE_MENU:
	    		menuItems[0] = game.pickLocalized(UiStrings.CONTINUE);
	    		menuItems[1] = game.pickLocalized(UiStrings.EXIT);
	    		menuIndex = 0;
	    		break;
	    		
	    	case STATE_GAME_OVER:
	    		playSound(2);
	    		break;
    	}
    	redrawNeeded = true;
    }
    
    public byte getState() {
    	return state;
    }
    
    private void updateState() {
    	// The pause waits for piece.isReadyToDrop() so that the menu never interrupts a piece
    	// mid-step.
    	if (pauseRequested && piece.isReadyToDrop()) {
    		pauseRequested = false;
    		setState(STATE_MENU);
    		return;
    	}
    	
    	if (getState() == STATE_COUNTDOWN) {
    		// Elapsed whole seconds select the text: 3.5 s shows index 3 (GO), and 4 s starts
    		// play.
    		countdownIndex = (int) ((System.currentTimeMillis() - timer) / 1000);
    		if (countdownIndex >= countdownText.length) {
    			setState(STATE_PLAYING);
    		}
    		redrawNeeded = true;
    	}
    	
    	if (state == STATE_GAME_OVER) {
    		// The game-over text stays for 3 seconds, then the loop ends and run decides between
    		// name entry and the score list.
    		if (System.currentTimeMillis() - deathTime > 3000) {
    			stop();
    			return;
    		}
    	}
    	
    	if (getState() == STATE_MENU) redrawNeeded = true;
    	
    	if (getState() == STATE_PLAYING) {
	    	if (isBonusOnScreen) {
	    		if (System.currentTimeMillis() - bonusStartTime > 1000) {
	    			isBonusOnScreen = false;
	    			redrawNeeded = true;
	    		}
	    	}
	    	
	    	if (checkBlocks) {
	    		int count = 0;
	    		int startY = -1;
	    		
	    		// Counts the full rows and notes the lowest one; a single empty cell rules a row
	    		// out.
	    		for (int y = 0; y < board[0].length; y++) {
	    			boolean full = true;
	    			for (int x = 0; x < board.length; x++) {
	    				if (board[x][y] == 0) full = false;
	    			}
	    			if (full) {
	    				if (startY == -1) startY = y;
	    				count++;
	    			}
	    		}
	    		
	    		// No full rows remain, so clearing is finished and only now does the next piece
	    		// spawn.
	    		if (count == 0) {
	    			checkBlocks = false;
	    			spawnNextPiece();
	    		} else {
	    			if (scoreWaiting) {
	    				// One row scores 5 and several score 10 each, e.g. 3 rows give 30. The
	    				// level then rises every 100 points: 95 is level 1 and 100 is level 2.
	    				if (count == 1) score += 5; else score += count * 10;
	    				scoreWaiting = false;
	    				level = (score / 100) + 1;
	    			}
	    			
	    			// remove the lowest full row; further full rows are removed on later frames
	    			for (int y = startY; y < board[0].length - 1; y++) {
	    				for (int x = 0; x < board.length; x++) {
	    					board[x][y] = board[x][y + 1];
	    				}
	    			}
	    			
	    			// After the shift the top row still holds its old contents, so it is emptied
	    			// here.
	    			for (int i = 0; i < board.length; i++) {
	    				board[i][board[0].length - 1] = 0;
	    			}
	    			
	    			// The bonus image stays for one second, timed by the check at the top of the
	    			// playing branch.
	    			isBonusOnScreen = true;
	    			bonusStartTime = System.currentTimeMillis();
	    			playSound(1);
	    		}
	    		redrawNeeded = true;
	    	} else {
	    		// The piece moves only when no clear is pending, so it stays frozen while rows are
	    		// removed.
	    		piece.update();
	    	}
    	}
    }
    
	public void run() {
		// Every new thread begins with the countdown, whether the game was just started or just
		// loaded.
		setState(STATE_COUNTDOWN);

		while (!stopped) {
			frameNum++;
			
			updateState();
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(FRAME_DELAY_MS);
			} catch (Exception ex) {}
		}
		
        // Ending in the menu means the player chose Exit, so progress is kept; any other end is a
        // finished game.
        if (state == STATE_MENU) {
        	saveGame();
        	game.showTitle();
        } else {
            deleteSave();
            if (game.scores.qualifies(score)) {
            	game.showNameEntry();
            } else {
            	game.showScores();
            }
        }
	}

	/**
	 * Image or sound loading stops at the first failure and leaves the rest null. Random is
	 * created before Piece, which receives this canvas.
	 */
	public GameCanvas(BlocksN30 midlet) {
		this.game = midlet;
		try {
			backgroundImage = Image.createImage("/images/blocks_bg.png");
			for (int i = 0; i < blockImages.length; i++) {
				blockImages[i] = Image.createImage("/images/block" + i + ".png");
			}
			scoreImage = Image.createImage("/images/score.png");
			bonusImage = Image.createImage("/images/bonus.png");
			
			sounds = new Sound[soundData.length];
			for (int i = 0; i < sounds.length; i++) sounds[i] = new Sound(hexToBytes(soundData[i]), Sound.FORMAT_TONE);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
		random = new Random();
		piece = new Piece(this);
	}
}
