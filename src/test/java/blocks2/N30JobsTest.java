/*
 * Drives the Series 30 MIDlet through its screens by calling keyPressed directly on the menu and
 * game canvases, then polling with Emulator.waitFor until the canvases' own threads catch up. The
 * MIDlet is started once and kept in static fields, and each job leaves the screen, cursor and
 * stored data that the next job starts from. The jobNN names must therefore stay in the order
 * NAME_ASCENDING runs them. Job02 relies on nothing having been stored before it runs. Private
 * fields are read by reflection through Emulator.get.
 */
package blocks2;

import static blocks2.Emulator.get;
import static blocks2.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Every job of the Series 30 MIDlet, in the order a player meets them, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class N30JobsTest {

    /**
     * The one running MIDlet every job shares; nothing resets it between jobs.
     */
    private static BlocksN30 midlet;
    private static BlocksN30.MenuCanvas menu;
    private static GameCanvas game;
    /**
     * Key codes the game canvas maps to the game actions, read once and also sent to the menu
     * canvas, which expects the same codes there.
     */
    private static int fire, up, down, left, right;

    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = (BlocksN30) Emulator.start("blocks2.BlocksN30");
        menu = midlet.menuCanvas;
        game = get(midlet, "gameCanvas");
        fire = game.getKeyCode(Canvas.FIRE);
        up = game.getKeyCode(Canvas.UP);
        down = game.getKeyCode(Canvas.DOWN);
        left = game.getKeyCode(Canvas.LEFT);
        right = game.getKeyCode(Canvas.RIGHT);
    }

    private static void showsMenu() throws Exception {
        // Both checks are needed: the menu canvas can be current while it still shows another of
        // its states, such as the splash or the score table.
        waitFor("the menu is shown", () -> Emulator.current(midlet) == menu && menu.getState() == menu.STATE_MENU);
    }

    private static void plays() throws Exception {
        waitFor("the game is shown", () -> Emulator.current(midlet) == game);
        // Waiting for STATE_PLAYING lets the countdown finish, so later keys move the falling
        // piece.
        waitFor("the countdown ends", () -> game.getState() == GameCanvas.STATE_PLAYING);
    }

    /** Pauses with the right soft key, then picks Exit, which saves the game. */
    private static void pauseAndExit() throws Exception {
        // On the menu the same code -7 leaves a sub-screen (job02) or ends the MIDlet (job10).
        game.keyPressed(-7);
        waitFor("the pause menu opens", () -> game.getState() == GameCanvas.STATE_MENU);
        // Fire on the first pause row resumes play (job04), so one down reaches Exit.
        game.keyPressed(down);
        game.keyPressed(fire);
        showsMenu();
    }

    /** Blocks the top row, so the next piece cannot enter. */
    private static void blockTopRow() {
        // Column 0 stays empty so the row is not full; a full row would be cleared instead of
        // blocking the next piece.
        for (int x = 1; x < GameCanvas.BOARD_WIDTH; x++) {
            game.board[x][GameCanvas.BOARD_HEIGHT - 1] = 1;
        }
    }

    @Test
    public void job01Start() throws Exception {
        // The logo is the first state; KEY_NUM1 skips it and moves straight to the splash.
        waitFor("the logo", () -> menu.getState() == menu.STATE_LOGO);
        menu.keyPressed(Canvas.KEY_NUM1);
        assertEquals(menu.STATE_SPLASH, menu.getState());
        long skipped = System.currentTimeMillis();
        showsMenu();
        // The splash lasts about two seconds after the skip; the bound is 1900 ms so a coarse
        // clock step does not fail it.
        assertTrue(System.currentTimeMillis() - skipped >= 1900);
    }

    @Test
    public void job02HighScores() throws Exception {
        // From the first row, two downs reach the high-score row.
        menu.keyPressed(down);
        menu.keyPressed(down);
        menu.keyPressed(fire);
        assertEquals(menu.STATE_SCORES, menu.getState());
        // With nothing stored yet, the table holds these five default scores, highest first, all
        // under the name Player.
        int[] seeded = {1000, 700, 500, 300, 100};
        for (int i = 0; i < seeded.length; i++) {
            assertEquals(seeded[i], midlet.scores.getScore(i));
            assertEquals("Player", midlet.scores.getEntryName(i));
        }
        menu.keyPressed(-7);
        showsMenu();
    }

    @Test
    public void job03NewGame() throws Exception {
        // The two ups undo job02's two downs, which left the cursor on the scores row, and put it
        // back on the first row.
        menu.keyPressed(up);
        menu.keyPressed(up);
        // The seed has to be set before fire, so that the first piece of the new game is drawn
        // from it on every run.
        game.random = new Random(4);
        menu.keyPressed(fire);
        waitFor("the game is shown", () -> Emulator.current(midlet) == game);
        // Right after the game is chosen the canvas counts down and is not yet playing.
        assertEquals(GameCanvas.STATE_COUNTDOWN, game.getState());
        plays();
        Piece piece = get(game, "piece");
        int type = piece.type;
        assertEquals("this seed falls a piece with four rotations", 4, Piece.SHAPES[type].length);
        int column = piece.getColumn();
        int rotation = piece.rotation;
        game.keyPressed(left);
        assertEquals(column - 1, piece.getColumn());
        game.keyPressed(right);
        assertEquals(column, piece.getColumn());
        game.keyPressed(up);
        // Up adds one rotation, wrapping from 3 to 0, and down takes it back.
        assertEquals((rotation + 1) % 4, piece.rotation);
        game.keyPressed(down);
        assertEquals(rotation, piece.rotation);
        // A full bottom row: the dropped piece lands on it, the row clears and the piece moves down.
        byte filler = (byte) (type == 0 ? 2 : 1);
        // The filler never equals type + 1, so any row-0 cell equal to type + 1 after the clear
        // comes from the landed piece; for type 0 the piece writes 1, so the filler is 2.
        for (int x = 0; x < GameCanvas.BOARD_WIDTH; x++) {
            game.board[x][0] = filler;
        }
        game.keyPressed(fire);
        waitFor("the landed piece fills row 0 after the clear", () -> {
            int cells = 0;
            for (int x = 0; x < GameCanvas.BOARD_WIDTH; x++) {
                cells += game.board[x][0] == type + 1 ? 1 : 0;
            }
            // Starting from 0, one cleared row gives exactly 5, the same step as 95 to 100 in the
            // rules test.
            return game.score == 5 && cells > 0;
        });
    }

    @Test
    public void job04PauseAndSave() throws Exception {
        game.keyPressed(-7);
        waitFor("the pause menu opens", () -> game.getState() == GameCanvas.STATE_MENU);
        // Fire on the first pause row resumes at once, with no countdown.
        game.keyPressed(fire);
        assertEquals(GameCanvas.STATE_PLAYING, game.getState());
        pauseAndExit();
        // Going back to the menu must not leave a second menu run loop alive; Emulator.loops
        // counts the threads inside the menu class's run method.
        waitFor("the menu shown again runs one loop thread", () -> Emulator.loops(menu) == 1);
        assertTrue(game.hasSave());
        String[][] items = get(menu, "menuLabels");
        // menuVariant picks the row of menuLabels on screen; once a save exists, its first label
        // reads Continue.
        int set = get(menu, "menuVariant");
        assertEquals("Continue", items[set][0]);
    }

    @Test
    public void job05Continue() throws Exception {
        // Leaving a game put the cursor on row 0, so one down picks the second row, which here
        // starts a game.
        menu.keyPressed(down);
        menu.keyPressed(fire);
        plays();
        // These values exist only in the live canvas until Exit on the pause menu writes them to
        // the save.
        game.score = 42;
        game.board[0][0] = 3;
        pauseAndExit();
        assertEquals("leaving a game puts the cursor on the first row", 0, (int) get(menu, "menuCursor"));
        // Zeroing the live fields proves that the 42 and 3 read back below come from the save.
        game.board[0][0] = 0;
        game.score = 0;
        // Fire on row 0, Continue, loads the save.
        menu.keyPressed(fire);
        waitFor("the game is shown", () -> Emulator.current(midlet) == game);
        assertEquals(42, game.score);
        assertEquals(3, game.board[0][0]);
    }

    @Test
    public void job06GameOver() throws Exception {
        // The top row is blocked before plays(), so the piece already in flight can be dropped and
        // the next one then cannot enter.
        blockTopRow();
        plays();
        game.keyPressed(fire);
        waitFor("game over", () -> game.getState() == GameCanvas.STATE_GAME_OVER);
        // The continued game's score stays under the lowest table score of 100, so game over goes
        // straight to the table with no name entry.
        waitFor("the high-score table", () -> Emulator.current(midlet) == menu && menu.getState() == menu.STATE_SCORES);
        // Game over removes the save, so row 0 starts a new game again.
        assertFalse(game.hasSave());
        menu.keyPressed(-7);
        showsMenu();
        menu.keyPressed(fire);
        waitFor("a new game counts down", () -> game.getState() == GameCanvas.STATE_COUNTDOWN);
        // The score and the blocked row are set during the countdown, so the first piece cannot
        // enter; 150 beats the fifth score of 100, so name entry opens.
        game.score = 150;
        blockTopRow();
        waitFor("game over", () -> game.getState() == GameCanvas.STATE_GAME_OVER);
        waitFor("name entry", () -> menu.getState() == BlocksN30.MenuCanvas.STATE_NAME_ENTRY);
    }

    @Test
    public void job07NameEntry() throws Exception {
        // Name entry starts from the current player name.
        assertEquals("Player", midlet.playerName);
        // -7 deletes the last letter.
        menu.keyPressed(-7);
        assertEquals("Playe", midlet.playerName);
        menu.keyPressed(Canvas.KEY_NUM2);
        // A second press of 2 moves on to its next letter, turning the a from the first press into
        // b.
        menu.keyPressed(Canvas.KEY_NUM2);
        assertEquals("Playeb", midlet.playerName);
        menu.keyPressed(Canvas.KEY_POUND);
        menu.keyPressed(Canvas.KEY_NUM3);
        // After KEY_POUND, one press of 3 adds an upper-case D, so pound switches the letter case.
        assertEquals("PlayebD", midlet.playerName);
        // -6 confirms the name and shows the table.
        menu.keyPressed(-6);
        assertEquals(menu.STATE_SCORES, menu.getState());
        // 150 sorts above the old 100, which drops out, so the new entry is the fifth, index 4.
        assertEquals("PlayebD", midlet.scores.getEntryName(4));
        // A new table opened on the same store name reads the entry back, which shows it was
        // written to the record store.
        HighScoreTable reread = new HighScoreTable("blocks", 5);
        assertEquals("PlayebD", reread.getEntryName(4));
        assertEquals(150, reread.getScore(4));
        menu.keyPressed(-7);
        showsMenu();
    }

    @Test
    public void job08Options() throws Exception {
        // From row 0 one down reaches Options.
        menu.keyPressed(down);
        menu.keyPressed(fire);
        assertEquals(menu.STATE_SETTINGS, menu.getState());
        for (int i = 0; i < midlet.settings.length; i++) {
            // Each fire steps the current setting by one and wraps at its limit, so after
            // settingLimits[i] presses it is back at 0; a limit of 2, for example, gives 1 and
            // then 0.
            for (int n = 1; n <= BlocksN30.settingLimits[i]; n++) {
                menu.keyPressed(fire);
                assertEquals(n % BlocksN30.settingLimits[i], midlet.settings[i]);
            }
            menu.keyPressed(down);
        }
        // After the last down the cursor has wrapped to the first setting, so this fire sets
        // settings[0] to 1, which is what the final check expects.
        menu.keyPressed(fire);
        // Up wraps back to the language setting, index 3, and four fires set it to 4, which
        // switches the labels to German.
        menu.keyPressed(up);
        for (int n = 0; n < 4; n++) {
            menu.keyPressed(fire);
        }
        String[][] items = get(menu, "menuLabels");
        assertEquals("Neues Spiel", items[0][0]);
        menu.keyPressed(-7);
        showsMenu();
        // Zeroing the array and reloading it shows that the options were stored when the screen
        // was left.
        midlet.settings = new byte[4];
        midlet.loadSettings();
        assertArrayEquals(new byte[] {1, 0, 0, 4}, midlet.settings);
    }

    @Test
    public void job09HelpAndAbout() throws Exception {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        String[] screens = {"helpLines", "aboutLines"};
        // This down, plus one more down in each pass, moves the cursor to the help row and then to
        // the about row.
        menu.keyPressed(down);
        for (int s = 0; s < screens.length; s++) {
            menu.keyPressed(down);
            menu.keyPressed(fire);
            String[] lines = get(menu, screens[s]);
            assertTrue(lines.length > 8);
            for (String line : lines) {
                // A line may be 96 pixels wide or wider only if it has no inner space, that is, a
                // single word too long to break.
                assertTrue(line, font.stringWidth(line) < 96 || line.trim().indexOf(' ') < 0);
            }
            menu.keyPressed(up);
            // Up at the top leaves the offset at 0.
            assertEquals(0, (int) get(menu, "scrollOffset"));
            for (int i = 0; i < lines.length; i++) {
                menu.keyPressed(down);
            }
            // Pressing down once for every line stops the offset at lines.length − 5, the furthest
            // it can scroll.
            assertEquals(lines.length - 5, (int) get(menu, "scrollOffset"));
            menu.keyPressed(-7);
            showsMenu();
        }
    }

    @Test
    public void job10Exit() throws Exception {
        // -7 on the main menu ends the MIDlet.
        menu.keyPressed(-7);
        // The emulator's current MIDlet changes once this one has ended.
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
