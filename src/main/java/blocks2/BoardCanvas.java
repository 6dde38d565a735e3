package blocks2;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * What Piece needs of the game screen it falls on, shared by BlocksCanvas (Series 40) and
 * GameCanvas (Series 30).
 */
public abstract class BoardCanvas extends FullCanvas {

    /**
     * Indexed board[x][y], with x a column 0..9 and y a row 0..14, where row 0 is the bottom. 0
     * means empty; any other value is the shape type + 1.
     */
    public byte[][] board;

    public abstract void playSound(int sound);

    public abstract void drawBlock(Graphics g, int x, int y, int type);

    public abstract void gameOver();

    public abstract void requestClear();

    /** The side of one board cell in pixels, the canvas's CELL_SIZE. */
    public abstract int getCellSize();
}
