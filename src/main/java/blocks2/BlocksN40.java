/*
 * A phone game shell that loads saved settings, picks a display language and seeds a five-entry
 * high score table before building two screens: BlocksCanvas for play and GameCanvas for every
 * other screen. GameCanvas runs a byte state machine that goes from logo to splash to menu, and
 * from the menu to options, scores, help, about and name entry, with a polling thread that
 * advances the timed screens and repaints. The MIDlet owns the shared state that both canvases
 * read: the four-byte settings array, the score table and the player name. Settings live in one
 * record store record, where 0 in each slot is the default. Text is chosen per language through
 * localize, and long help and about text is word-wrapped once per language change.
 */
package blocks2;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Owns the settings, score table and player name and switches the display between the menu canvas
 * and the game canvas; the static instance lets exitGame run without a reference.
 */
public class BlocksN40 extends MIDlet {

    /**
     * Set in the constructor and cleared by exitGame, so exitGame can only run once per instance.
     */
    private static BlocksN40 instance;
    private BlocksCanvas game;
    public GameCanvas canvas;
    /**
     * Indexed by the four setting constants below; replaced wholesale by loadSettings, so other
     * code must not keep a reference to the old array.
     */
    public byte[] settings = new byte[4];
    /** Number of values for each setting index; settings cycle by incrementing and wrapping. */
    public static final byte[] maxSettingValues = {2, 2, 2, 6};
    private static final int soundSetting = 0;
    private static final int difficultySetting = 1;
    private static final int showNextSetting = 2;
    private static final int languageSetting = 3;
    /**
     * Selected row on the options screen, from 0 to settings.length - 1; it is also compared
     * against the setting constants to pick the highlighted row.
     */
    private int settingsCursor;
    /**
     * Lets the first resume keep the state at STATE_NONE so the run loop starts with the logo;
     * each later resume jumps straight to the menu.
     */
    private boolean firstRun = true;
    public HighScoreTable highScores = null;
    public String playerName;
    private int localeIndex; // auto-detected locale index into LANGUAGE_CODES
    /**
     * Each code takes exactly three characters, so dividing a match position by 3 gives its index,
     * for example "fr " at 6 gives 2.
     */
    private static final String LANGUAGE_CODES = "en da fr de es ";

    /**
     * The order matters: settings and the locale must be known before GameCanvas is built, because
     * its constructor localizes the menu labels right away.
     */
    public BlocksN40() {
        instance = this;

        loadSettings();
        detectLocale();
        game = new BlocksCanvas(this);

        highScores = new HighScoreTable("blocks", 5);
        // A top score of 0 is taken as an empty table, so five default entries from 1000 down to
        // 100 are inserted once.
        if (highScores.getScore(0) == 0) {
            highScores.insert("Player", 1000);
            highScores.insert("Player", 700);
            highScores.insert("Player", 500);
            highScores.insert("Player", 300);
            highScores.insert("Player", 100);
        }
        playerName = highScores.getName();

        canvas = new GameCanvas(this);
    }

    /** Detects the phone's locale from microedition.locale and sets localeIndex. */
    public void detectLocale() {
        // Stays null when the property is missing, and the catch below leaves it that way, which
        // falls back to index 0.
        String lang = null;
        try {
            lang = System.getProperty("microedition.locale").substring(0, 2).toLowerCase();
        } catch (NullPointerException e) {
        }
        if (lang == null) { localeIndex = 0; } else {
            // The trailing space makes the match line up on a three-character slot; an unknown
            // code gives -1 and falls back to the first language.
            localeIndex = LANGUAGE_CODES.indexOf(lang + " ");
            if (localeIndex < 0) { localeIndex = 0; }
            else { localeIndex /= 3; }
        }
    }

    /** Returns the active language index: auto-detected if setting is 0, else explicit (1-based). */
    public int getLanguage() {
        // Setting value 0 means auto-detect and uses the detected index; values 1 to 5 choose a
        // language directly, so value 3 gives index 2.
        if (settings[languageSetting] == 0) return localeIndex;
        return settings[languageSetting] - 1;
    }

    /** Returns the appropriate string from a per-language array based on the language setting. */
    public String localize(String[] strings) {
        // Uses the same mapping as getLanguage, so each strings array needs one entry per code in
        // LANGUAGE_CODES, in the same order.
        if (settings[languageSetting] == 0) {
            return strings[localeIndex];
        }
        return strings[settings[languageSetting] - 1];
    }

    public void startApp() {
        resume();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * The first call shows the canvas in STATE_NONE so its thread starts the logo sequence; each
     * later call forces the menu instead.
     */
    public void resume() {
        if (!firstRun) {
            canvas.setState(canvas.STATE_MENU);
        }
        firstRun = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void showMenu() {
        canvas.setState(canvas.STATE_MENU);
        // Unlike resume, this resets the highlight to the first item.
        canvas.menuIndex = 0;
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void showScores() {
        canvas.setState(canvas.STATE_SCORES);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void showNameEntry() {
        canvas.setState(canvas.STATE_NAME_ENTRY);
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * The game canvas prepares a fresh game before it is shown, so it never paints stale state.
     */
    public void startGame() {
        game.startNewGame();
        Display.getDisplay(this).setCurrent(game);
    }

    public void resumeGame() {
        // Restores the saved game into the game canvas before switching to it; the menu only
        // offers this when hasSave reports a save.
        game.loadGame();
        Display.getDisplay(this).setCurrent(game);
    }

    public void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("blocks_setup", true);
            try {
                // Settings live in record 1 of "blocks_setup". A missing record means nothing was
                // saved yet. The defaults turn sound and show next on, set the difficulty to easy
                // and the language to auto-detect.
                settings = rs.getRecord(1);
            } catch (InvalidRecordIDException e) {
                settings = new byte[4];
                settings[soundSetting] = 0;
                settings[difficultySetting] = 0;
                settings[showNextSetting] = 0;
                settings[languageSetting] = 0; // 0 = auto-detect
            }
            // Reached both when the record was read and when defaults were built, so the store is
            // closed either way; a store error leaves the previous array in place and only logs.
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("RS exception: " + e);
        }
    }

    public void saveSettings() {
        try {
            // Opening with create set to true means the first save makes the store.
            RecordStore rs = RecordStore.openRecordStore("blocks_setup", true);
            try {
                rs.setRecord(1, settings, 0, settings.length);
            } catch (InvalidRecordIDException e) {
                // A missing record 1 means the store is empty, and the first record added to an
                // empty record store gets ID 1, so later loads find it.
                rs.addRecord(settings, 0, settings.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("RS exception: " + e);
        }
    }

    public boolean isSoundOn() {
        // 0 means on, or easy for the difficulty, so a fresh settings array enables them.
        return settings[soundSetting] == 0;
    }

    /**
     * Value 0 is easy, as with the other on or off settings.
     */
    public boolean isEasy() {
        return settings[difficultySetting] == 0;
    }

    public boolean isShowNextOn() {
        return settings[showNextSetting] == 0;
    }

    /** Word-wraps text to fit within maxWidth pixels, respecting newlines. */
    public String[] wrapText(String text, Font font, int maxWidth) {
        // Scans text one piece at a time from p: a piece ends after the next space or hyphen, or
        // at the next newline, or at the end. Each piece is added to the current line while the
        // line stays narrower than maxWidth; otherwise the line is flushed and the piece starts a
        // new one. For example "Hi there\nBye" gives the pieces "Hi ", "there" and "Bye" and the
        // lines "Hi there" and "Bye", when both fit.
        int p = 0;
        String word = "";
        String line = "";
        final Vector lines = new Vector();
        boolean newLine = false;
        int newlinePos = 0;
        int endPos = 0;
        int hyphenPos = 0;
        // Tracks only the next newline; it is looked up again after each newline is consumed, so
        // breaks before it are picked by comparing positions.
        newlinePos = text.indexOf("\n", p);
        while (p < text.length()) {
            endPos = text.indexOf(' ', p);
            hyphenPos = text.indexOf('-', p);
            // A hyphen before the next space ends the piece there, so hyphenated words can break
            // after the hyphen.
            if (hyphenPos > -1 && (endPos == -1 || hyphenPos < endPos)) {
                endPos = hyphenPos;
            }
            if (endPos > 0 && (newlinePos == -1 || endPos < newlinePos)) {
                // Moves past the space or hyphen, so the separator stays on the end of the current
                // piece.
                endPos++;
            } else if (newlinePos > -1 && (endPos == -1 || newlinePos < endPos)) {
                // The newline comes before any space, so the piece ends there and the line is
                // flushed; the newline character itself is skipped below.
                endPos = newlinePos;
                newLine = true;
            } else {
                // With no separator left, the rest of the text is the last piece, and setting
                // newLine makes sure it is flushed.
                endPos = text.length();
                newLine = true;
            }
            word = text.substring(p, endPos);
            // The width is measured with the piece added, and the test is strictly less than, so a
            // line exactly maxWidth wide is moved to the next line.
            if (font.stringWidth(line + word) < maxWidth) {
                line += word;
            } else {
                lines.addElement(line);
                line = word;
            }
            p = endPos;
            if (newLine) {
                // Skips the newline character; after the final piece this puts p past the end,
                // which ends the loop.
                p++;
                lines.addElement(line);
                newlinePos = text.indexOf("\n", p);
                line = "";
                newLine = false;
            }
        }
        final String[] lineArray = new String[lines.size()];
        lines.copyInto(lineArray);
        return lineArray;
    }

    /**
     * The menu, options, scores, help, about and name entry screens share this one canvas, with
     * state choosing what paint draws and how keyPressed reacts. States 0 to 2 are consecutive, so
     * adding 1 steps from logo to splash to menu. A thread started in showNotify repaints about
     * every 50 ms and moves on from the logo and splash after 2000 ms with no key.
     */
    public static class GameCanvas extends FullCanvas implements Runnable {
        /**
         * Shared by two timers: the gap between name entry key presses, and how long the logo or
         * splash has been shown.
         */
        private long lastKeyTime;
        private Thread thread;
        private boolean stopped;
        public final byte STATE_NONE = -1,
                STATE_LOGO = 0,
                STATE_SPLASH = 1,
                STATE_MENU = 2,
                STATE_OPTIONS = 3,
                STATE_SCORES = 4,
                STATE_HELP = 5,
                STATE_ABOUT = 6,
                STATE_NAME_ENTRY = 7;
        private byte state;
        public byte nextState;
        private byte lastMenuState;
        private long frameCounter;
        private String[][] menuItems;
        private int menuSet;
        private int menuIndex;
        private String[] helpLines;
        private String[] aboutLines;
        /**
         * Rows shown at once on the help and about screens; scrolling stops when the last line
         * reaches the bottom row.
         */
        private final byte visibleLines = 6;
        private int scrollOffset = 0;
        private Image logoImage;
        private int lastDigit;
        private int letterIndex;
        /**
         * Row n holds the characters cycled by digit key n, with the digit itself as the last
         * entry of each row.
         */
        private byte[][] keyLetters = {{0x30}, // 0
        {0x31}, // 1
        {0x41, 0x42, 0x43, 0x32}, // 2: ABC2
        {0x44, 0x45, 0x46, 0x33}, // 3: DEF3
        {0x47, 0x48, 0x49, 0x34}, // 4: GHI4
        {0x4A, 0x4B, 0x4C, 0x35}, // 5: JKL5
        {0x4D, 0x4E, 0x4F, 0x36}, // 6: MNO6
        {0x50, 0x51, 0x52, 0x53, 0x37}, // 7: PQRS7
        {0x54, 0x55, 0x56, 0x38}, // 8: TUV8
        {0x57, 0x58, 0x59, 0x5A, 0x39}}; // 9: WXYZ9
        private boolean uppercase = false; // lowercase by default
        /**
         * Once the name reaches this length, a new key replaces the last character instead of
         * appending.
         */
        private byte maxNameLength = 8;
        private final BlocksN40 midlet;

        public GameCanvas(BlocksN40 midlet) {
            this.midlet = midlet;
            state = STATE_NONE;
            // Set 0 is used when no save exists and set 1 adds a continue item at the top, so set
            // 1 indices are set 0 indices plus one.
            menuItems = new String[2][];
            menuItems[0] = new String[5];
            menuItems[1] = new String[6];
            // Labels depend on settings and the detected locale, which the MIDlet constructor sets
            // before it builds this canvas.
            loadMenuLabels();
        }

        /** Reloads menu labels based on the current language setting. */
        private void loadMenuLabels() {
            menuItems[0][0] = midlet.localize(UiStrings.NEW_GAME);
            menuItems[0][1] = midlet.localize(UiStrings.OPTIONS);
            menuItems[0][2] = midlet.localize(UiStrings.HIGHSCORES);
            menuItems[0][3] = midlet.localize(UiStrings.HELP);
            menuItems[0][4] = midlet.localize(UiStrings.ABOUT);
            menuItems[1][0] = midlet.localize(UiStrings.CONTINUE);
            menuItems[1][1] = midlet.localize(UiStrings.NEW_GAME);
            menuItems[1][2] = midlet.localize(UiStrings.OPTIONS);
            menuItems[1][3] = midlet.localize(UiStrings.HIGHSCORES);
            menuItems[1][4] = midlet.localize(UiStrings.HELP);
            menuItems[1][5] = midlet.localize(UiStrings.ABOUT);
            // Re-wrap text blocks for new language
            aboutLines = midlet.wrapText(midlet.localize(UiStrings.ABOUT_TEXT), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 126);
            helpLines = midlet.wrapText(midlet.localize(UiStrings.HELP_TEXT), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 126);
        }

        public byte getState() {
            return state;
        }

        public void setState(byte state) {
            try {
                // release the splash image when leaving the splash state
                if (this.state == STATE_SPLASH) {
                    // The splash image is dropped so the menu case below loads its own background;
                    // the logo image is replaced when the splash loads.
                    logoImage = null;
                }
                switch (state) {
                    case STATE_LOGO:
                        logoImage = Image.createImage("/images/logo.png");
                        break;
                    case STATE_SPLASH:
                        logoImage = Image.createImage("/images/splash.png");
                        break;
                    case STATE_MENU:
                        // A menu image already loaded is kept, so going back to the menu from
                        // other screens does not reload it.
                        if (logoImage == null) {
                            logoImage = Image.createImage("/images/menu.png");
                        }
                        break;
                }
            } catch (Exception e) {
            }
            this.state = state;
            if (state == STATE_MENU) {
                menuSet = 0;
                // Picks the item set each time the menu is entered, so a save made or cleared
                // during play is reflected.
                if (midlet.game.hasSave()) {
                    menuSet = 1;
                }
            }
            if (state == STATE_HELP || state == STATE_ABOUT) {
                scrollOffset = 0;
            }
        }

        public void cycleSetting(int index) {
            // Values wrap to 0 at their limit from maxSettingValues: sound goes 0, 1, 0 and the
            // language goes 0 to 5 and then back to 0, which is auto-detect.
            midlet.settings[index]++;
            if (midlet.settings[index] >= maxSettingValues[index]) {
                midlet.settings[index] = 0;
            }
            // Reload menu labels when language changes
            if (index == languageSetting) {
                // Labels and wrapped text are rebuilt so the next paint shows the new language.
                loadMenuLabels();
            }
        }

        /**
         * Name entry takes every key, and logo and splash skip ahead on any key. The other screens
         * share the soft key codes KEY_SOFTKEY1 (left) and KEY_SOFTKEY2 (right).
         */
        protected void keyPressed(int keyCode) {
            if (getState() == STATE_NAME_ENTRY) {

                // check for CAPS LOCK toggle
                if (keyCode == Canvas.KEY_POUND) {
                    // Pound is not a digit, so it also sets lastDigit to -1 below, and the next
                    // digit starts a new character.
                    uppercase = !uppercase;
                }
                // allow for keyboard editing
                String name = midlet.playerName;
                // right soft key deletes the last character
                if ((keyCode == KEY_SOFTKEY2) && name.length() > 0) {
                    name = name.substring(0, name.length() - 1);
                }
                // check for multi-tap entry
                int previousDigit = lastDigit;
                // Every non-digit key clears lastDigit, which makes the next digit count as a
                // different key even within one second.
                lastDigit = -1;
                if (keyCode >= Canvas.KEY_NUM0 && keyCode < Canvas.KEY_NUM0 + 10) {
                    lastDigit = keyCode - Canvas.KEY_NUM0;
                }
                if (lastDigit >= 0) {
                    // check if this is a different key
                    if ((lastKeyTime == 0) || (System.currentTimeMillis() - lastKeyTime > 1000) || (lastDigit != previousDigit)) {
                        letterIndex = -1;
                    }
                    letterIndex++;
                    // Wraps back to the first entry: a fifth press of 2 in quick succession, with
                    // four entries in that row, gives index 0 again.
                    if (letterIndex >= keyLetters[lastDigit].length) {
                        letterIndex = 0;
                    }
                    // check for room for the letter
                    boolean roomForLetter = true;
                    if (name.length() == maxNameLength) {
                        // no room for letter; replace last character
                        roomForLetter = false;
                    }
                    // check if this is the same key
                    if ((System.currentTimeMillis() - lastKeyTime > 1000) || (lastDigit != previousDigit)) {
                        // new key; append character
                    } else {
                        // same key; replace last character
                        roomForLetter = false;
                    }
                    // A full name or a repeated key overwrites the last character: pressing 2
                    // twice quickly first appends entry 0 and then replaces it with entry 1.
                    if (!roomForLetter) {
                        name = name.substring(0, name.length() - 1);
                    }
                    // append new character
                    if ((uppercase) || (letterIndex == keyLetters[lastDigit].length - 1)) {
                        name += (char) keyLetters[lastDigit][letterIndex];
                    } else {
                        name += (char) (keyLetters[lastDigit][letterIndex] + 32);
                    }

                }
                // Updated on every key in name entry, including non-digits, so the one-second
                // window is measured from the most recent press.
                lastKeyTime = System.currentTimeMillis();
                midlet.playerName = name;
                // The name is repainted before any confirm below, so the final name is visible
                // when the score is stored.
                repaint();
                serviceRepaints();
                if (keyCode == KEY_SOFTKEY1) {
                    // left soft key confirms
                    midlet.highScores.insert(midlet.playerName, midlet.game.score);
                    setState(STATE_SCORES);
                    return;
                } else if (getGameAction(keyCode) == FIRE && keyCode != Canvas.KEY_NUM5) {
                    midlet.highScores.insert(midlet.playerName, midlet.game.score);
                    setState(STATE_SCORES);
                    return;
                }
            } // check for quick skip of logo/splash
            else if (getState() != STATE_NONE) {
                if (getState() == STATE_LOGO || getState() == STATE_SPLASH) {
                    lastKeyTime = System.currentTimeMillis();
                    // Skips ahead one state, logo to splash or splash to menu, and resets the
                    // timer so the run loop gives the next screen its full 2000 ms.
                    setState((byte) (getState() + 1));
                    return;
                } else if (getState() == STATE_MENU) {
                    // right soft key
                    if (keyCode == KEY_SOFTKEY2) {
                        exitGame();
                        return;
                    }
                    // left soft key
                    if (keyCode == KEY_SOFTKEY1 || getGameAction(keyCode) == FIRE) {
                        if (menuSet == 0) {
                            // Indices follow the labels in menuItems[0]; in the set with continue
                            // below, every action moves down one index.
                            switch (menuIndex) {
                                case 0:
                                    midlet.startGame();
                                    break;
                                case 1:
                                    setState(STATE_OPTIONS);
                                    break;
                                case 2:
                                    setState(STATE_SCORES);
                                    break;
                                case 3:
                                    scrollOffset = 0;
                                    setState(STATE_HELP);
                                    break;
                                case 4:
                                    setState(STATE_ABOUT);
                                    break;
                                case 5:
                                    exitGame();
                                    return;
                            }
                        } else {
                            switch (menuIndex) {
                                case 0:
                                    midlet.resumeGame();
                                    break;
                                case 1:
                                    midlet.startGame();
                                    break;
                                case 2:
                                    setState(STATE_OPTIONS);
                                    break;
                                case 3:
                                    setState(STATE_SCORES);
                                    break;
                                case 4:
                                    scrollOffset = 0;
                                    setState(STATE_HELP);
                                    break;
                                case 5:
                                    setState(STATE_ABOUT);
                                    break;
                                case 6:
                                    exitGame();
                                    return;
                            }
                        }
                    } else if (getGameAction(keyCode) == UP || keyCode == Canvas.KEY_NUM2) {
                        // Up and down, or keys 2 and 8, wrap around the item list of the current
                        // set, so up from the first item selects the last.
                        menuIndex = (menuIndex > 0) ? (menuIndex - 1) : (menuItems[menuSet].length - 1);
                    } else if (getGameAction(keyCode) == DOWN || keyCode == Canvas.KEY_NUM8) {
                        menuIndex = (menuIndex < menuItems[menuSet].length - 1) ? (menuIndex + 1) : 0;
                    }
                } else {
                    if (state == STATE_HELP) {
                        if (getGameAction(keyCode) == UP) {
                            scrollOffset = ((scrollOffset > 0) ? (scrollOffset - 1) : 0);
                        } else if (getGameAction(keyCode) == DOWN) {
                            // The largest offset is lines minus visibleLines: 10 wrapped lines
                            // allow offsets 0 to 4. With 6 lines or fewer the limit is negative,
                            // and the check below keeps it at 0.
                            scrollOffset = (scrollOffset < helpLines.length - visibleLines) ? (scrollOffset + 1) : helpLines.length - visibleLines;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }
                    }
                    if (state == STATE_ABOUT) {
                        if (getGameAction(keyCode) == UP) {
                            scrollOffset = ((scrollOffset > 0) ? (scrollOffset - 1) : 0);
                        } else if (getGameAction(keyCode) == DOWN) {
                            scrollOffset = (scrollOffset < aboutLines.length - visibleLines) ? (scrollOffset + 1) : aboutLines.length - visibleLines;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }
                    }
                    // right soft key goes back
                    if (keyCode == KEY_SOFTKEY2) {
                        if (getState() == STATE_OPTIONS) {
                            midlet.saveSettings();
                        }
                        setState(STATE_MENU);
                    }
                    // Checked after the back key, so a back press has already changed state and no
                    // longer moves the cursor.
                    if (getState() == STATE_OPTIONS) {
                        if (getGameAction(keyCode) == UP || keyCode == Canvas.KEY_NUM2) {
                            // The cursor wraps over the four settings, the same rows that paint
                            // draws.
                            midlet.settingsCursor = ((midlet.settingsCursor > 0) ? (midlet.settingsCursor - 1) : (midlet.settings.length - 1));
                        } else if (getGameAction(keyCode) == DOWN || keyCode == Canvas.KEY_NUM8) {
                            midlet.settingsCursor = (midlet.settingsCursor < midlet.settings.length - 1) ? (midlet.settingsCursor + 1) : 0;
                        }
                    }
                    // left soft key changes the selected setting
                    if (getState() == STATE_OPTIONS && (keyCode == KEY_SOFTKEY1 || getGameAction(keyCode) == FIRE)) {
                        cycleSetting(midlet.settingsCursor);
                    }
                }
            }
        }

        public void startThread() {
            // Stopping first clears thread, so the loop of the old thread ends at its next check
            // while the new one runs.
            if (thread != null) {
                stopThread();
            }
            stopped = false;
            thread = new Thread(this);
            thread.start();
        }

        public void stopThread() {
            stopped = true;
            // Clearing thread ends run even if stopped is set to false again by a restart before
            // the old thread checks it.
            thread = null;
            System.gc();
        }

        protected void showNotify() {
            // Restarting the timer here gives the logo or splash its full time again after the
            // canvas is shown.
            lastKeyTime = System.currentTimeMillis();
            startThread();
        }

        protected void hideNotify() {
        }

        protected void paint(Graphics g) {
            // The clip is reset to the whole canvas before drawing, so an earlier smaller clip
            // cannot cut off part of the frame.
            clipToCanvas(g);
            // Each frame first fills the whole canvas with color value 102, then draws the current
            // background image centered, then the text for the current state.
            g.setColor(102);
            g.fillRect(0, 0, getWidth(), getHeight());

            // draw the background image
            if (logoImage != null) {
                g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }

            if (getState() == STATE_MENU) {
                // draw menu
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                int x = getWidth() / 2;
                // Items start at 24 with a 13-pixel step plus 6, so item 2 is drawn at y = 24 + 26
                // + 6 = 56.
                int y = 22 + 2;
                int lineHeight = 11 + 2;
                for (int i = 0; i < menuItems[menuSet].length; i++) {
                    // The selected item is drawn in white with an outline; the others are drawn
                    // plain in the outline color.
                    if (i == menuIndex) {
                        g.setColor(0xffffff);
                        drawOutlinedText(g, menuItems[menuSet][i], x, y + (i * lineHeight) + 6, Graphics.HCENTER | Graphics.TOP, 0x996622);
                    } else {
                        g.setColor(0x996622);
                        g.drawString(menuItems[menuSet][i], x, y + (i * lineHeight) + 6, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // draw soft key labels
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                drawBottomLeft(g, midlet.localize(UiStrings.SELECT));
                drawBottomRight(g, midlet.localize(UiStrings.EXIT));
                midlet.game.resetClip(g);
            }
            if (getState() == STATE_OPTIONS) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                int x = getWidth() / 2;
                int y = 20;
                int lineHeight = 11 + 1;
                g.setColor(0xffffff);
                drawOutlinedText(g, midlet.localize(UiStrings.OPTIONS), getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP, 0x996622);
                // Rows follow from y = 34: sound at 38, then after y += 2 difficulty at 52 and 62,
                // show next at 76 and 86, and language at 100.
                y += lineHeight + 2;
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // option 1: sound
                if (midlet.settingsCursor == soundSetting) {
                    g.setColor(0xffffff);
                    drawOutlinedText(g, midlet.localize(UiStrings.SOUND) + ": " + (midlet.isSoundOn() ? midlet.localize(UiStrings.ON) : midlet.localize(UiStrings.OFF)), x, y + (0 * lineHeight) + 4, Graphics.HCENTER | Graphics.TOP, 0x996622);
                } else {
                    g.setColor(0x996622);
                    g.drawString(midlet.localize(UiStrings.SOUND) + ": " + (midlet.isSoundOn() ? midlet.localize(UiStrings.ON) : midlet.localize(UiStrings.OFF)), x, y + (0 * lineHeight) + 4, Graphics.HCENTER | Graphics.TOP);
                }
                y += 2;
                // option 2: difficulty
                if (midlet.settingsCursor == difficultySetting) {
                    g.setColor(0xffffff);
                    drawOutlinedText(g, midlet.localize(UiStrings.DIFFICULTY) + ":", x, y + (1 * lineHeight) + 4, Graphics.HCENTER | Graphics.TOP, 0x996622);
                    drawOutlinedText(g, (midlet.isEasy() ? midlet.localize(UiStrings.EASY) : midlet.localize(UiStrings.HARD)), x, y + (2 * lineHeight) + 2, Graphics.HCENTER | Graphics.TOP, 0x996622);
                } else {
                    g.setColor(0x996622);
                    g.drawString(midlet.localize(UiStrings.DIFFICULTY) + ":", x, y + (1 * lineHeight) + 4, Graphics.HCENTER | Graphics.TOP);
                    g.drawString((midlet.isEasy() ? midlet.localize(UiStrings.EASY) : midlet.localize(UiStrings.HARD)), x, y + (2 * lineHeight) + 2, Graphics.HCENTER | Graphics.TOP);
                }
                if (midlet.settingsCursor == showNextSetting) {
                    // option 3: show next block
                    g.setColor(0xffffff);
                    drawOutlinedText(g, midlet.localize(UiStrings.SHOW_NEXT) + ":", x, y + (3 * lineHeight) + 4, Graphics.HCENTER | Graphics.TOP, 0x996622);
                    drawOutlinedText(g, (midlet.isShowNextOn() ? midlet.localize(UiStrings.ON) : midlet.localize(UiStrings.OFF)), x, y + (4 * lineHeight) + 2, Graphics.HCENTER | Graphics.TOP, 0x996622);
                } else {
                    g.setColor(0x996622);
                    g.drawString(midlet.localize(UiStrings.SHOW_NEXT) + ":", x, y + (3 * lineHeight) + 4, Graphics.HCENTER | Graphics.TOP);
                    g.drawString((midlet.isShowNextOn() ? midlet.localize(UiStrings.ON) : midlet.localize(UiStrings.OFF)), x, y + (4 * lineHeight) + 2, Graphics.HCENTER | Graphics.TOP);
                }
                // option 4: language
                if (midlet.settingsCursor == languageSetting) {
                    g.setColor(0xffffff);
                    // The language label is not localized and indexes LANGUAGE_NAMES by the raw
                    // setting, so index 0 is the auto-detect name and 1 to 5 are the languages.
                    drawOutlinedText(g, UiStrings.LANGUAGE_LABEL + ": " + UiStrings.LANGUAGE_NAMES[midlet.settings[languageSetting]], x, y + (5 * lineHeight) + 4, Graphics.HCENTER | Graphics.TOP, 0x996622);
                } else {
                    g.setColor(0x996622);
                    g.drawString(UiStrings.LANGUAGE_LABEL + ": " + UiStrings.LANGUAGE_NAMES[midlet.settings[languageSetting]], x, y + (5 * lineHeight) + 4, Graphics.HCENTER | Graphics.TOP);
                }
                // draw soft key labels
                drawBottomLeft(g, midlet.localize(UiStrings.CHANGE));
                drawBottomRight(g, midlet.localize(UiStrings.BACK));

                midlet.game.resetClip(g);
            }
            // draw high scores
            if (getState() == STATE_SCORES) {
                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                int x = 10 + 12;
                int y = 16 + 8;
                int lineHeight = 11 + 3;
                g.setColor(0xffffff);
                drawOutlinedText(g, midlet.localize(UiStrings.HIGHSCORES), getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP, 0x996622);
                // Row i is drawn at 29 + 14 * (i + 1); the rank is right-aligned at x = 17, the
                // name starts at 22 and the score is right-aligned 10 pixels from the right edge.
                y += 5;
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0x996622);
                for (int i = 0; i < midlet.highScores.getPerPage(); i++) {
                    // Entries with a score of 0 are skipped, which leaves their rows blank.
                    if (midlet.highScores.getScore(i) > 0) {
                        String s = (i + 1) + ".";
                        g.drawString(s, x - 5, y + ((i + 1) * lineHeight), Graphics.TOP | Graphics.RIGHT);
                        g.drawString(midlet.highScores.getEntryName(i), x, y + ((i + 1) * lineHeight), Graphics.TOP | Graphics.LEFT);
                        g.drawString("" + midlet.highScores.getScore(i), getWidth() - 10, y + ((i + 1) * lineHeight), Graphics.TOP | Graphics.RIGHT);
                    }
                }
                // draw soft key labels
                drawBottomRight(g, midlet.localize(UiStrings.BACK));
            }

            // draw NAME ENTRY
            if (getState() == STATE_NAME_ENTRY) {
                int y = 20 + 10;
                // draw prompt text
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                drawOutlinedText(g, midlet.localize(UiStrings.NAME_PROMPT), getWidth() / 2, y + 3, Graphics.HCENTER | Graphics.TOP, 0x996622);
                // Shows the name being built, which keyPressed stores in playerName after every
                // key.
                drawOutlinedText(g, midlet.playerName, getWidth() / 2, y + 27, Graphics.HCENTER | Graphics.TOP, 0x996622);
                // draw soft key labels
                drawBottomLeft(g, midlet.localize(UiStrings.OK));
                drawBottomRight(g, midlet.localize(UiStrings.CLEAR));

                midlet.game.resetClip(g);
            }
            if (getState() == STATE_HELP) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                int y = 10 + 12;
                int lineHeight = 11 + 1;
                g.setColor(0xffffff);
                drawOutlinedText(g, midlet.localize(UiStrings.HELP), getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP, 0x996622);
                // The first text line is drawn at 32 + 12, and each later line is 12 pixels lower.
                y += lineHeight - 2;
                g.setColor(0x996622);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // draw lines
                for (int i = 0; i < visibleLines; i++) {
                    // Rows past the end of the text are left empty, so short text uses fewer than
                    // six rows.
                    if (i + scrollOffset < helpLines.length && scrollOffset >= 0) {
                        g.drawString(helpLines[i + scrollOffset], getWidth() / 2, y + (i * lineHeight) + 12, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // draw soft key labels
                drawBottomRight(g, midlet.localize(UiStrings.BACK));
            }

            // draw ABOUT
            if (getState() == STATE_ABOUT) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                int y = 10 + 12;
                int lineHeight = 11 + 1;
                g.setColor(0xffffff);
                drawOutlinedText(g, midlet.localize(UiStrings.ABOUT), getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP, 0x996622);
                y += lineHeight - 2;
                g.setColor(0x996622);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // draw lines
                for (int i = 0; i < visibleLines; i++) {
                    if (i + scrollOffset < aboutLines.length && scrollOffset >= 0) {
                        g.drawString(aboutLines[i + scrollOffset], getWidth() / 2, y + (i * lineHeight) + 12, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // draw soft key labels
                drawBottomRight(g, midlet.localize(UiStrings.BACK));
            }
        }

        /** Draws text with a colored outline for readability on any background. */
        public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor) {
            // Draws the text four times, shifted one pixel along each diagonal, in the outline
            // color, then restores the color the caller set and draws the text at the exact
            // position on top.
            int oldColor = g.getColor();
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y - 1, anchor);
            g.drawString(text, x + 1, y - 1, anchor);
            g.drawString(text, x - 1, y + 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
            g.setColor(oldColor);
            g.drawString(text, x, y, anchor);
        }

        /** Draws the left soft key label as outlined text in the bottom-left corner. */
        public void drawBottomLeft(Graphics g, String label) {
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // Anchored at the bottom-left, 5 pixels in from the left edge and 1 pixel above the
            // bottom.
            drawOutlinedText(g, label, 1 + 4, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT, 0x996622);
        }

        /** Draws the right soft key label as outlined text in the bottom-right corner. */
        public void drawBottomRight(Graphics g, String label) {
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            drawOutlinedText(g, label, getWidth() - 1 - 4, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT, 0x996622);
        }

        private void setClipRect(Graphics g, int x, int y, int w, int h) {
            g.setClip(x, y, w, h);
            g.clipRect(x, y, w, h);
        }

        private void clipToCanvas(Graphics g) {
            setClipRect(g, 0, 0, getWidth(), getHeight());
        }

        public void run() {
            // A restart replaces thread, which ends the loop of the thread it replaced.
            while (!stopped && thread == Thread.currentThread()) {
                frameCounter++;

                // The canvas starts in STATE_NONE, so the first loop pass enters the logo state
                // and starts its 2000 ms timer.
                if (getState() == STATE_NONE) {
                    lastKeyTime = System.currentTimeMillis();
                    setState(STATE_LOGO);
                }

                if (getState() == STATE_LOGO || getState() == STATE_SPLASH) {
                    // Each of the logo and splash advances one state after 2000 ms with no key, so
                    // with no input the menu appears after about 4 seconds.
                    if (System.currentTimeMillis() - lastKeyTime > 2000) {
                        lastKeyTime = System.currentTimeMillis();
                        setState((byte) (getState() + 1));
                    }
                }

                repaint();
                // Waits for the paint to finish before sleeping, so each pass draws at most one
                // frame, about every 50 ms.
                serviceRepaints();

                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }
    }
}
