/*
 * Holds one falling piece as a bottom-left board position, a shape from SHAPES, and a frame
 * counter that makes it fall. The canvas calls tryMove(), rotate() and hardDrop() from key input
 * and update() once per frame. Every move is checked by canPlace() against the canvas's board
 * grid. When a downward move fails, update() writes the cells into that grid and calls
 * requestClear() on the canvas, or gameOver() if a cell lies above the top. The version counters
 * and the drawn fields let the canvas erase only the piece's previous image. save() and load()
 * stream every field in a fixed order.
 */
package blocks2;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Falling piece - shape, position, rotation, drop timing and collision.
 */
public class Piece {
    private BoardCanvas game;
    /**
     * Indexed as [type][rotation][row][column], with row 0 at the top of the shape. Cells hold
     * type+1, and the types have 2,1,2,2,4,4,4 rotations.
     */
    public static final byte[][][][] SHAPES =
    {
        {
            {
                {1,1,1,1}
            },
            {
                {1},
                {1},
                {1},
                {1}
            }
        },
        {
            {
                {2,2},
                {2,2}
            }
        },
        {
            {
                {3,3,0},
                {0,3,3}
            },
            {
                {0,3},
                {3,3},
                {3,0}
            }
        },
        {
            {
                {0,4,4},
                {4,4,0}
            },
            {
                {4,0},
                {4,4},
                {0,4}
            }
        },
        {
            {
                {5,0,0},
                {5,5,5}
            },
            {
                {5,5},
                {5,0},
                {5,0}
            },
            {
                {5,5,5},
                {0,0,5}
            },
            {
                {0,5},
                {0,5},
                {5,5}
            }
        },
        {
            {
                {0,0,6},
                {6,6,6}
            },
            {
                {6,0},
                {6,0},
                {6,6}
            },
            {
                {6,6,6},
                {6,0,0}
            },
            {
                {6,6},
                {0,6},
                {0,6}
            }
        },
        {
            {
                {0,7,0},
                {7,7,7}
            },
            {
                {7,0},
                {7,7},
                {7,0}
            },
            {
                {7,7,7},
                {0,7,0}
            },
            {
                {0,7},
                {7,7},
                {0,7}
            }
        }
    };
    public int type;
    public int rotation;
    /**
     * Board row of the shape's bottom edge, counted upward from 0. Spawn sets it to 15, just above
     * the top row.
     */
    private int row;
    private int column;
    /**
     * These hold the position last painted and are set by the canvas's paint(); eraseDrawn() reads
     * them.
     */
    public int drawnRotation;
    public int drawnRow;
    public int drawnColumn;
    /**
     * Frames the piece waits before each one-row fall. Drops to 0 on a hard drop.
     */
    private int dropInterval; //update() interval
    /**
     * Counts frames since the last fall. It exceeds dropInterval only while a piece is locked and
     * waiting for the next spawn.
     */
    private int tick;
    private boolean active;
    public long version = 0; //for drawing trick, see BlocksCanvas.paint()
    public long savedVersion = 0;

    public Piece(BoardCanvas game) {
        this.game = game;
        reset();
    }

    /**
     * The field order must match load(). Write errors are swallowed, and the same stream is
     * returned so the caller can keep writing to it.
     */
    public DataOutputStream save(DataOutputStream out) {
        try {
            out.writeInt(type);
            out.writeInt(rotation);
            out.writeInt(row);
            out.writeInt(column);
            out.writeInt(drawnRotation);
            out.writeInt(drawnRow);
            out.writeInt(drawnColumn);
            out.writeInt(dropInterval);
            out.writeInt(tick);
            out.writeBoolean(active);
            out.writeLong(version);
            out.writeLong(savedVersion);
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Any read failure leaves the remaining fields as they were and is swallowed.
     */
    public DataInputStream load(DataInputStream in) {
        reset();
        try {
            type = in.readInt();
            rotation = in.readInt();
            row = in.readInt();
            column = in.readInt();
            drawnRotation = in.readInt();
            drawnRow = in.readInt();
            drawnColumn = in.readInt();
            dropInterval = in.readInt();
            tick = in.readInt();
            active = in.readBoolean();
            version = in.readLong();
            savedVersion = in.readLong();
        } catch (Exception e) {
        }
        return in;
    }

    /**
     * An inactive piece ignores update() and hardDrop() until spawn() is called.
     */
    public void reset() {
        active = false;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Row count times the canvas's cell size, so a 3-row shape gives 21 pixels on BlocksCanvas.
     * paint() subtracts it to find the shape's top.
     */
    public int getHeight() {
        return SHAPES[type][rotation].length * game.getCellSize();
    }

    /**
     * Same as getHeight(), but for the rotation saved in drawnRotation at the last paint.
     */
    public int getDrawnHeight() {
        return SHAPES[type][drawnRotation].length * game.getCellSize();
    }

    public void spawn(int newType, int newRotation, int newDropInterval) {
        type = newType;
        rotation = newRotation;
        dropInterval = newDropInterval;
        // Easy mode reaches -1 at level 15, which is raised to 0, so the piece falls every frame.
        if (dropInterval < 0) {
            dropInterval = 0;
        }
        tick = 0;
        active = true;
        row = BlocksCanvas.BOARD_HEIGHT;
        // Centres by width with integer division: width 4 gives column 3 and width 3 gives
        // (10-3)/2 = 3.
        column = (BlocksCanvas.BOARD_WIDTH - SHAPES[type][rotation][0].length) / 2;
        // A new version stops the canvas from erasing the old piece's image with this piece's
        // shape.
        version++;
    }

    public void hardDrop() {
        if (!active) {
            return;
        }
        // Makes update() move the piece down every frame from now until it locks.
        dropInterval = 0;
        game.playSound(0);
    }

    /**
     * True while the piece is between falls.
     */
    public boolean isReadyToDrop() {
        return tick <= dropInterval;
    }

    /**
     * With dropInterval 6, tick goes 1 to 7 over seven calls, and on the seventh it moves down and
     * returns to 0, so the piece falls one row every 7 frames.
     */
    public synchronized void update() {
        if (!active) {
            return;
        }
        if (tick <= dropInterval) {
            tick++;
        }
        if (tick > dropInterval) {
            if (tryMove(0, -1)) {
                tick = 0;
            } else {
                active = false;
                byte[][] shape = SHAPES[type][rotation];
                for (int r = 0; r < shape.length; r++) {
                    for (int c = 0; c < shape[r].length; c++) {
                        // Shape rows are flipped because shape row 0 is the top while board rows
                        // count upward from row.
                        if (shape[shape.length - r - 1][c] > 0) {
                            try {
                                // A cell above row 14 throws an index exception, which becomes
                                // game over. That can happen once per such cell, and
                                // requestClear() still runs afterwards.
                                game.board[column + c][row + r] = (byte) (type + 1);
                            } catch (Exception e) {
                                game.gameOver();
                            }
                        }
                    }
                }
                game.requestClear();
            }
        }
    }

    public void rotate(int clockDirection) {
        int oldRow = row;
        int oldColumn = column;
        int oldRotation = rotation;
        int oldWidth = SHAPES[type][rotation][0].length;
        int oldHeight = SHAPES[type][rotation].length;
        // Wraps at both ends, so rotating a one-rotation shape always lands back on 0.
        rotation += clockDirection;
        if (rotation < 0) {
            rotation = SHAPES[type].length - 1;
        }
        if (rotation >= SHAPES[type].length) {
            rotation = 0;
        }
        int newWidth = SHAPES[type][rotation][0].length;
        int newHeight = SHAPES[type][rotation].length;
        // Only the 4-long bar changes size by more than one. From horizontal (width 4, height 1)
        // to vertical, the column moves right by one and the row down by one, turning about an
        // inner cell.
        if (Math.abs(newWidth - oldWidth) > 1) {
            if (newWidth < oldWidth) {
                column++;
            } else {
                column--;
            }
        }
        if (Math.abs(newHeight - oldHeight) > 1) {
            if (newHeight < oldHeight) {
                row++;
            } else {
                row--;
            }
        }
        // A blocked rotation restores all three values, so nothing changes and no sound plays.
        if (!canPlace(0, 0)) {
            row = oldRow;
            column = oldColumn;
            rotation = oldRotation;
        } else {
            game.playSound(0);
        }
    }

    public boolean tryMove(int moveX, int moveY) {
        if (canPlace(moveX, moveY)) {
            row += moveY;
            column += moveX;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The arguments are offsets from the current position. There is no top bound, so cells above
     * the board pass.
     */
    public boolean canPlace(int checkColumn, int checkRow) {
        checkRow = row + checkRow;
        checkColumn = column + checkColumn;
        // check "walls" - bottom
        if (checkRow < 0) {
            return false;
        }
        // left and right
        if (checkColumn < 0) {
            return false;
        }
        if (checkColumn + SHAPES[type][rotation][0].length > BlocksCanvas.BOARD_WIDTH) {
            return false;
        }
        // check other pieces
        byte[][] shape = SHAPES[type][rotation];
        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length; c++) {
                if (shape[shape.length - r - 1][c] > 0) {
                    try {
                        // Cells outside the board, in practice those above row 14 at spawn, throw
                        // an index exception that is ignored and count as free.
                        if (game.board[checkColumn + c][checkRow + r] != 0) {
                            return false;
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }
        return true;
    }

    public void drawShape(Graphics g, int x, int y, int rotation) {
        drawCells(g, type, rotation, x, y, false, true);
    }

    public void drawCurrent(Graphics g, int x, int y, boolean mini) {
        drawCells(g, type, rotation, x, y, false, mini);
    }

    /**
     * type and rotation here shadow the fields, which lets the canvas draw the preview shape. With
     * mini set, cells are filled in the board's background colour instead of a tile.
     */
    public void drawCells(Graphics g, int type, int rotation, int x, int y, boolean center, boolean mini) {
        byte[][] shape = SHAPES[type][rotation];
        if (center) {
            // Moves the origin up and left by half the shape's pixel size. A 3x2 shape at (105,
            // 20) starts at (95, 13), since 21/2 is 10.
            x -= shape[0].length * game.getCellSize() / 2;
            y -= shape.length * game.getCellSize() / 2;
        }
        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length; c++) {
                if (shape[r][c] > 0) {
                    if (mini) {
                        g.setColor(0xFFEECC);
                        g.fillRect(x + c * game.getCellSize(), y + r * game.getCellSize(), game.getCellSize(), game.getCellSize());
                    } else {
                        game.drawBlock(g, x + c * game.getCellSize(), y + r * game.getCellSize(), type);
                    }
                }
            }
        }
    }

    // erase the piece at its last drawn position
    public void eraseDrawn(Graphics g, int x, int y) {
        // Uses the current type with the rotation last drawn. paint() only calls this while
        // version is unchanged since that draw, so the type is the same one.
        byte[][] shape = SHAPES[type][drawnRotation];
        int left = drawnColumn * game.getCellSize() + x;
        // Uses the same formula as drawCurrent in paint(). For row 0 and a 2-row shape it gives
        // y + 15*7 - 14 = y + 91, so the shape's bottom meets the board's bottom edge.
        int top = y + (BlocksCanvas.BOARD_HEIGHT - drawnRow) * game.getCellSize() - getDrawnHeight();
        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length; c++) {
                if (shape[r][c] > 0) {
                    // Same colour paint() uses for the empty board, so the erased cells blend in.
                    g.setColor(0xFFEECC);
                    g.fillRect(left + c * game.getCellSize(), top + r * game.getCellSize(), game.getCellSize(), game.getCellSize());
                }
            }
        }
    }
}
