/*
 * Runs the game's menu side: persisted settings, language choice, the high-score table and a
 * full-screen menu canvas. The constructor loads settings from the "blocks_setup" record store and
 * detects the locale, then builds the game canvas, the score table and the menu canvas, in that
 * order. When the menu canvas becomes visible it starts an animation thread. That thread moves the
 * canvas from STATE_NONE through the logo and splash screens to the menu. Key presses then walk a
 * state machine of menu, settings, scores, help, about and name entry screens. The canvas reads
 * and changes the owner's settings, selectedSetting and playerName directly, and calls back into
 * it to start or resume a game.
 */
package blocks2;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BlocksN30 extends MIDlet {

    /**
     * Set by the constructor so the static exitGame can reach the running MIDlet, and cleared once
     * it has notified the platform.
     */
    private static BlocksN30 instance;
    private GameCanvas gameCanvas;
    public MenuCanvas menuCanvas;
    
    /**
     * Index 0 is sound, 1 difficulty, 2 show next and 3 language. loadSettings replaces the whole
     * array.
     */
    public byte[] settings = new byte[4];
    /**
     * Number of values each entry of settings cycles through, index for index; cycleSetting wraps
     * to 0 on reaching the limit. Language allows 0 for "from locale" plus 1 to 5 for a fixed
     * language, which getLanguageIndex maps to indexes 0 to 4.
     */
    public static final byte[] settingLimits = { 2, 2, 2, 6 };
    private static final int SOUND_SETTING = 0;
    private static final int DIFFICULTY_SETTING = 1;
    private static final int SHOW_NEXT_SETTING = 2;
    private static final int LANGUAGE_SETTING = 3;
    /**
     * Row highlighted on the settings screen. MenuCanvas.keyPressed moves it and wraps it over
     * settings.length entries.
     */
    private int selectedSetting;
    
    /**
     * Lets the first showMenu leave the canvas in STATE_NONE so the animation thread plays the
     * logo and splash screens; later calls jump straight to the menu.
     */
    private boolean firstStart = true;
    public HighScoreTable scores = null;
    public String playerName;
    
    /**
     * Index derived from the device locale by detectLanguage, from 0 to 4; used only while the
     * language setting is 0.
     */
    private int languageIndex;
    
    // Constructor
    public BlocksN30() {
        instance = this;
        // Settings and language must be known before MenuCanvas is built, because its constructor
        // loads labels through pickLocalized. gameCanvas must exist before the menu canvas enters
        // STATE_MENU, which asks it for a saved game.
        loadSettings();
        detectLanguage();
        gameCanvas = new GameCanvas(this);
        scores = new HighScoreTable("blocks", 5);
        // A top score of 0 is taken to mean an empty table, which is then filled with five default
        // entries.
        if (scores.getScore(0) == 0) {
            scores.insert("Player", 1000);
            scores.insert("Player", 700);
            scores.insert("Player", 500);
            scores.insert("Player", 300);
            scores.insert("Player", 100);
        }
        // Starting value for the name shown and edited on the name-entry screen.
        playerName = scores.getName();
        menuCanvas = new MenuCanvas(this);
    }
    
    /**
     * Each code is two letters and a space, so an entry's offset divided by 3 is its language
     * index. The trailing space makes indexOf match a whole code only.
     */
    private static final String LANGUAGE_CODES = "en da fr de es ";
    
    public void detectLanguage() {
        String lang = null;
        try {
            // A missing locale property makes substring throw a NullPointerException, which is
            // caught and leaves lang null.
            lang = System.getProperty("microedition.locale").substring(0, 2).toLowerCase();
        } catch (NullPointerException npe) {}
        
        // No locale, or a code not in the list, falls back to index 0, the first code.
        if (lang == null) {
            languageIndex = 0;
        } else {
            // For example "de" is found at offset 9 in the code list, and 9 / 3 gives index 3.
            languageIndex = LANGUAGE_CODES.indexOf(lang + " ");
            if (languageIndex < 0)
                languageIndex = 0;
            else
                languageIndex /= 3;
        }
    }
    
    /**
     * Setting 0 means "use the locale"; any other value v picks language v - 1, so a setting of 3
     * gives index 2.
     */
    public int getLanguageIndex() {
        return settings[LANGUAGE_SETTING] == 0 ? languageIndex : settings[LANGUAGE_SETTING] - 1;
    }
    
    /**
     * Uses the same index as getLanguageIndex, so every options array must hold at least five
     * entries, one per language.
     */
    public String pickLocalized(String[] options) {
        return settings[LANGUAGE_SETTING] == 0 ? options[languageIndex] : options[settings[LANGUAGE_SETTING] - 1];
    }
    
    // MIDlet lifecycle
    public void startApp() {
        showMenu();
    }
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {}
    
    /**
     * Static so the menu canvas can end the application from its key handler.
     */
    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    /**
     * On later calls the canvas is forced back to the menu state; the first call relies on the
     * animation thread to start the logo sequence.
     */
    public void showMenu() {
        if (!firstStart) {
            menuCanvas.setState(menuCanvas.STATE_MENU);
        }
        firstStart = false;
        Display.getDisplay(this).setCurrent(menuCanvas);
    }
    
    /**
     * Unlike showMenu, also puts the menu cursor back on the first entry.
     */
    public void showTitle() {
        menuCanvas.setState(menuCanvas.STATE_MENU);
        menuCanvas.menuCursor = 0;
        Display.getDisplay(this).setCurrent(menuCanvas);
    }
    
    public void showScores() {
        menuCanvas.setState(menuCanvas.STATE_SCORES);
        Display.getDisplay(this).setCurrent(menuCanvas);
    }
    
    public void showNameEntry() {
        // STATE_NAME_ENTRY is the only static state constant, so it is referenced through the
        // class here.
        menuCanvas.setState(MenuCanvas.STATE_NAME_ENTRY);
        Display.getDisplay(this).setCurrent(menuCanvas);
    }
    
    public void startGame() {
        // The game canvas is set up for a new game before it becomes the current display.
        gameCanvas.startGame();
        Display.getDisplay(this).setCurrent(gameCanvas);
    }
    
    public void resumeGame() {
        // Restores the saved game into the game canvas before showing it; the menu offers this
        // only when the canvas reports a save.
        gameCanvas.loadGame();
        Display.getDisplay(this).setCurrent(gameCanvas);
    }
    
    /**
     * Settings live in record 1 of "blocks_setup". Opening with create set to true makes the store
     * on first run. The stored bytes replace the whole settings array.
     */
    public void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("blocks_setup", true);
            try {
                settings = rs.getRecord(1);
            } catch (InvalidRecordIDException e) {
                // With no record 1 yet, all zeros mean sound and show next on, difficulty easy and
                // language from the locale. If the store cannot be opened, settings keeps its
                // previous contents.
                settings = new byte[] { 0, 0, 0, 0 };
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("RS exception: " + e);
        }
    }
    
    /**
     * Updates record 1 if it exists. In a new, empty store setRecord fails with
     * InvalidRecordIDException and addRecord creates the record, which is given ID 1 as the first
     * record of that store.
     */
    public void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("blocks_setup", true);
            try {
                rs.setRecord(1, settings, 0, settings.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(settings, 0, settings.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("RS exception: " + e);
        }
    }
    
    /**
     * Each two-valued setting uses 0 for the default choice: sound on, easy difficulty, next piece
     * shown.
     */
    public boolean isSoundOn() {
        return settings[SOUND_SETTING] == 0;
    }
    
    public boolean isEasy() {
        return settings[DIFFICULTY_SETTING] == 0;
    }
    
    public boolean isShowNextOn() {
        return settings[SHOW_NEXT_SETTING] == 0;
    }
    
    // Splits text into lines that fit the given width, breaking at spaces, hyphens and newlines
    public String[] wrapText(String text, Font font, int width) {
        int pos = 0;
        int breakPos = 0;
        String word = "";
        String currentLine = "";
        Vector lines = new Vector();
        boolean newLine = false;
        int newlinePos = 0;
        int hyphenPos = 0;
        
        // The next newline position is looked up once here and again only after a line ends, since
        // until then it stays ahead of pos.
        newlinePos = text.indexOf("\n", pos);
        
        while (pos < text.length()) {
            breakPos = text.indexOf(' ', pos);
            hyphenPos = text.indexOf('-', pos);
            // Whichever of the next space or hyphen comes first is the break.
            if (hyphenPos > -1 && (breakPos == -1 || hyphenPos < breakPos)) {
                breakPos = hyphenPos;
            }
            // A space or hyphen that comes before the next newline ends the word just after
            // itself.
            if (breakPos > 0 && (newlinePos == -1 || breakPos < newlinePos)) {
                breakPos++;
            } else if (newlinePos > -1 && (breakPos == -1 || newlinePos < breakPos)) {
                // A newline comes first, so the word stops before it and the line must end there.
                breakPos = newlinePos;
                newLine = true;
            } else {
                // No break character is left, so the rest of the text is the last word.
                breakPos = text.length();
                newLine = true;
            }
            word = text.substring(pos, breakPos);
            // The width check is strict, so a line exactly width pixels wide goes to the next
            // line.
            if (font.stringWidth(currentLine + word) < width) {
                currentLine += word;
            } else {
                lines.addElement(currentLine);
                currentLine = word;
            }
            pos = breakPos;
            if (newLine) {
                // Steps past the newline character itself, or past the end, which stops the loop.
                pos++;
                // Ending at a newline or at the end of the text always stores the current line,
                // even when it is empty, as with two newlines in a row.
                lines.addElement(currentLine);
                newlinePos = text.indexOf("\n", pos);
                currentLine = "";
                newLine = false;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    // Inner class MenuCanvas
    public static class MenuCanvas extends FullCanvas implements Runnable {
        
        /**
         * Time of the last key press or state change. It drives both the 2-second automatic
         * advance from the logo and splash screens and the 1-second multi-tap window of name
         * entry.
         */
        private long lastKeyTime;
        /**
         * Thread running the animation loop in run; a loop keeps running only while this field
         * refers to its own thread.
         */
        private Thread animThread;
        private boolean stopRequested;
        
        public final byte STATE_NONE = -1;
        /**
         * LOGO, SPLASH and MENU must stay consecutive numbers, because both keyPressed and run
         * advance with state + 1.
         */
        public final byte STATE_LOGO = 0;
        public final byte STATE_SPLASH = 1;
        public final byte STATE_MENU = 2;
        public final byte STATE_SETTINGS = 3;
        public final byte STATE_SCORES = 4;
        public final byte STATE_HELP = 5;
        public final byte STATE_ABOUT = 6;
        public static final byte STATE_NAME_ENTRY = 7;
        /**
         * Current screen, changed only through setState.
         */
        private byte state;
        
        public byte cursor;
        private byte previousState;
        /**
         * Counts loop passes in run.
         */
        private long frameCounter;
        
        /**
         * Two label sets: index 0 is the plain main menu and index 1 adds a leading resume entry.
         * menuVariant picks which one is shown and navigated.
         */
        private String[][] menuLabels;
        private int menuVariant;
        /**
         * Index into the active label set; paint shows five rows and scrolls once it passes 4.
         */
        private int menuCursor;
        
        private String[] helpLines;
        private String[] aboutLines;
        /**
         * Rows shown at once on the help and about screens, and the bound used when clamping their
         * scroll.
         */
        private final byte visibleLines = 5;
        /**
         * First wrapped line shown on the help or about screen.
         */
        private int scrollOffset = 0;
        
        /**
         * Background drawn centred under every screen: the logo, the splash or the menu image,
         * depending on the last state that loaded one.
         */
        private Image splashImage;
        /**
         * Digit of the previous key in name entry, or -1 after any other key, so a non-digit key
         * always breaks a multi-tap run.
         */
        private int digitKey;
        /**
         * Position of the current character within keyLetters[digitKey].
         */
        private int letterIndex;
        // Multi-tap characters for keys 0-9
        private byte[][] keyLetters = {
            { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
            { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' },
            { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' }
        };
        /**
         * Toggled by the # key; while false, letters from the table are written in lower case.
         */
        private boolean uppercase = false;
        /**
         * Names never grow past this many characters; at the limit a new character replaces the
         * last one.
         */
        private byte maxNameLength = 8;
        private final BlocksN30 owner;
        
        public MenuCanvas(BlocksN30 midlet) {
            owner = midlet;
            // STATE_NONE tells the animation loop to start the logo screen on its first pass.
            state = STATE_NONE;
            menuLabels = new String[2][];
            menuLabels[0] = new String[5]; // Main menu
            menuLabels[1] = new String[6]; // Menu with resume entry
            loadLabels();
        }
        
        /**
         * Rebuilds every label and the wrapped help and about text in the current language, at 96
         * pixels wide in a small bold proportional font. Called at construction and whenever the
         * language setting changes.
         */
        private void loadLabels() {
            menuLabels[0][0] = owner.pickLocalized(UiStrings.NEW_GAME);
            menuLabels[0][1] = owner.pickLocalized(UiStrings.OPTIONS);
            menuLabels[0][2] = owner.pickLocalized(UiStrings.HIGHSCORES);
            menuLabels[0][3] = owner.pickLocalized(UiStrings.HELP);
            menuLabels[0][4] = owner.pickLocalized(UiStrings.ABOUT);
            
            menuLabels[1][0] = owner.pickLocalized(UiStrings.CONTINUE);
            menuLabels[1][1] = owner.pickLocalized(UiStrings.NEW_GAME);
            menuLabels[1][2] = owner.pickLocalized(UiStrings.OPTIONS);
            menuLabels[1][3] = owner.pickLocalized(UiStrings.HIGHSCORES);
            menuLabels[1][4] = owner.pickLocalized(UiStrings.HELP);
            menuLabels[1][5] = owner.pickLocalized(UiStrings.ABOUT);
            
            aboutLines = owner.wrapText(owner.pickLocalized(UiStrings.ABOUT_TEXT),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 96);
            helpLines = owner.wrapText(owner.pickLocalized(UiStrings.HELP_TEXT),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 96);
        }
        
        public byte getState() {
            return state;
        }
        
        /**
         * Leaving the splash screen drops its image so that entering the menu loads the menu
         * background. From any other state the current image is kept; for example, returning from
         * settings keeps the menu image. An image that fails to load is ignored, and the state
         * still changes.
         */
        public void setState(byte newState) {
            try {
                if (state == STATE_SPLASH) {
                    splashImage = null;
                }
                switch (newState) {
                    case STATE_LOGO:
                        splashImage = Image.createImage("/images/logo.png");
                        break;
                    case STATE_SPLASH:
                        splashImage = Image.createImage("/images/splash.png");
                        break;
                    case STATE_MENU:
                        if (splashImage == null) {
                            splashImage = Image.createImage("/images/menu.png");
                        }
                        break;
                }
            } catch (Exception e) {}
            
            state = newState;
            // The menu variant is chosen again on every entry, so the resume entry appears only
            // while the game canvas reports a saved game.
            if (newState == STATE_MENU) {
                menuVariant = 0;
                if (owner.gameCanvas.hasSave()) {
                    menuVariant = 1;
                }
            }
            // Help and about always open at their first line.
            if (newState == STATE_HELP || newState == STATE_ABOUT) {
                scrollOffset = 0;
            }
        }
        
        /**
         * Steps one setting to its next value and wraps at its limit. For example, language 5
         * becomes 6, reaches the limit of 6 and returns to 0, which means "from locale". Changes
         * stay in memory until the settings screen is left with the back key.
         */
        public void cycleSetting(int index) {
            owner.settings[index]++;
            if (owner.settings[index] >= settingLimits[index]) {
                owner.settings[index] = 0;
            }
            if (index == LANGUAGE_SETTING) {
                // Relabels at once so the settings screen redraws in the newly chosen language.
                loadLabels();
            }
        }
        
        protected void keyPressed(int key) {
            // The previous key time is kept before lastKeyTime is overwritten, so multi-tap can
            // measure the gap between presses.
            long previousKeyTime = lastKeyTime;
            lastKeyTime = System.currentTimeMillis();
            
            if (getState() == STATE_NAME_ENTRY) {
                if (key == KEY_POUND) {
                    uppercase = !uppercase;
                }
                
                String playerNameStr = owner.playerName;
                // In name entry the right soft key deletes the last character.
                if (key == KEY_SOFTKEY2 && playerNameStr.length() > 0) {
                    playerNameStr = playerNameStr.substring(0, playerNameStr.length() - 1);
                }
                
                int prevDigitKey = digitKey;
                digitKey = -1;
                
                if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                    digitKey = key - KEY_NUM0;
                }
                
                if (digitKey >= 0) {
                    // A new key or a pause starts a new character, otherwise the last one is cycled
                    if (previousKeyTime == 0L || System.currentTimeMillis() - previousKeyTime > 1000L || digitKey != prevDigitKey) {
                        letterIndex = -1;
                    }
                    letterIndex++;
                    // A fifth press of 2, which has four entries, comes back round to 'A'.
                    if (letterIndex >= keyLetters[digitKey].length) {
                        letterIndex = 0;
                    }
                    
                    boolean appendChar = true;
                    // At full length the last character is replaced rather than a new one added.
                    // Both this case and a repeated tap remove at most one character, since they
                    // only clear the same flag.
                    if (playerNameStr.length() == maxNameLength) {
                        appendChar = false;
                    }
                    if (System.currentTimeMillis() - previousKeyTime <= 1000L && digitKey == prevDigitKey) {
                        appendChar = false;
                    }
                    if (!appendChar) {
                        playerNameStr = playerNameStr.substring(0, playerNameStr.length() - 1);
                    }
                    
                    if (!uppercase && letterIndex != keyLetters[digitKey].length - 1) {
                        // Adding 32 turns the table's capital letters into lower case, e.g. 'B'
                        // (66) becomes 'b' (98). The last entry of each key is its digit and is
                        // never shifted.
                        playerNameStr = playerNameStr + (char)(keyLetters[digitKey][letterIndex] + 32);
                    } else {
                        playerNameStr = playerNameStr + (char)keyLetters[digitKey][letterIndex];
                    }
                }
                
                // Editing a name counts as fresh activity, so the timer restarts from now.
                lastKeyTime = System.currentTimeMillis();
                owner.playerName = playerNameStr;
                repaint();
                serviceRepaints();
                
                // The left soft key or FIRE confirms the name, except that key 5 is kept for
                // typing. On devices that map 5 to FIRE it would otherwise end name entry. The
                // name is stored with the game canvas's score and the scores screen follows.
                if (key == KEY_SOFTKEY1 || getGameAction(key) == FIRE && key != KEY_NUM5) {
                    owner.scores.insert(owner.playerName, owner.gameCanvas.score);
                    setState(STATE_SCORES);
                }
            } else if (getState() != STATE_NONE) {
                // Any key skips the logo or splash screen to the next one, the same step the
                // animation loop takes after 2 seconds.
                if (getState() == STATE_LOGO || getState() == STATE_SPLASH) {
                    lastKeyTime = System.currentTimeMillis();
                    setState((byte)(getState() + 1));
                } else if (getState() == STATE_MENU) {
                    // On the menu the right soft key quits the application at once.
                    if (key == KEY_SOFTKEY2) {
                        exitGame();
                        return;
                    }
                    
                    if (key == KEY_SOFTKEY1 || getGameAction(key) == FIRE) {
                        if (menuVariant == 0) {
                            switch (menuCursor) {
                                case 0: // START GAME
                                    owner.startGame();
                                    break;
                                case 1: // SETTINGS
                                    setState(STATE_SETTINGS);
                                    break;
                                case 2: // SCORES
                                    setState(STATE_SCORES);
                                    break;
                                case 3: // HELP
                                    scrollOffset = 0;
                                    setState(STATE_HELP);
                                    break;
                                case 4: // ABOUT
                                    setState(STATE_ABOUT);
                                    break;
                                case 5: // EXIT
                                    exitGame();
                                    return;
                            }
                        } else {
                            // With a saved game each entry sits one row lower, because the resume
                            // entry takes row 0.
                            switch (menuCursor) {
                                case 0: // RESUME GAME
                                    owner.resumeGame();
                                    break;
                                case 1: // START GAME
                                    owner.startGame();
                                    break;
                                case 2: // SETTINGS
                                    setState(STATE_SETTINGS);
                                    break;
                                case 3: // SCORES
                                    setState(STATE_SCORES);
                                    break;
                                case 4: // HELP
                                    scrollOffset = 0;
                                    setState(STATE_HELP);
                                    break;
                                case 5: // ABOUT
                                    setState(STATE_ABOUT);
                                    break;
                                case 6: // EXIT
                                    exitGame();
                                    return;
                            }
                        }
                    } else if (getGameAction(key) == UP || key == KEY_NUM2) {
                        // Up on the first entry wraps to the last entry of the active label set,
                        // and down on the last wraps to the first.
                        menuCursor = menuCursor > 0 ? menuCursor - 1 : menuLabels[menuVariant].length - 1;
                    } else if (getGameAction(key) == DOWN || key == KEY_NUM8) {
                        menuCursor = menuCursor < menuLabels[menuVariant].length - 1 ? menuCursor + 1 : 0;
                    }
                } else {
                    // Handle scrolling for help/about screens
                    if (state == STATE_HELP) {
                        if (getGameAction(key) == UP) {
                            scrollOffset = scrollOffset > 0 ? scrollOffset - 1 : 0;
                        } else if (getGameAction(key) == DOWN) {
                            // Scrolling stops once the last line is in the bottom row. With 8
                            // lines the offset stays within 0 to 3. With fewer lines than
                            // visibleLines the bound is negative and is raised to 0.
                            scrollOffset = scrollOffset < helpLines.length - visibleLines ? scrollOffset + 1 : helpLines.length - visibleLines;
                            if (scrollOffset < 0) scrollOffset = 0;
                        }
                    }
                    if (state == STATE_ABOUT) {
                        if (getGameAction(key) == UP) {
                            scrollOffset = scrollOffset > 0 ? scrollOffset - 1 : 0;
                        } else if (getGameAction(key) == DOWN) {
                            scrollOffset = scrollOffset < aboutLines.length - visibleLines ? scrollOffset + 1 : aboutLines.length - visibleLines;
                            if (scrollOffset < 0) scrollOffset = 0;
                        }
                    }
                    
                    // The right soft key goes back to the menu from every other screen, but only
                    // the settings screen saves first. Once the state is the menu, the settings
                    // checks below no longer match this key.
                    if (key == KEY_SOFTKEY2) {
                        if (getState() == STATE_SETTINGS) {
                            owner.saveSettings();
                        }
                        setState(STATE_MENU);
                    }
                    
                    if (getState() == STATE_SETTINGS) {
                        if (getGameAction(key) == UP || key == KEY_NUM2) {
                            // Moves through all four settings and wraps at either end.
                            owner.selectedSetting = owner.selectedSetting > 0 ? owner.selectedSetting - 1 : owner.settings.length - 1;
                        } else if (getGameAction(key) == DOWN || key == KEY_NUM8) {
                            owner.selectedSetting = owner.selectedSetting < owner.settings.length - 1 ? owner.selectedSetting + 1 : 0;
                        }
                    }
                    
                    if (getState() == STATE_SETTINGS && (key == KEY_SOFTKEY1 || getGameAction(key) == FIRE)) {
                        cycleSetting(owner.selectedSetting);
                    }
                }
            }
        }
        
        /**
         * Called on every showNotify, so each time the canvas becomes visible a new loop starts
         * and any older one ends.
         */
        public void startThread() {
            if (animThread != null) {
                stopThread();
            }
            stopRequested = false;
            animThread = new Thread(this);
            animThread.start();
        }
        
        /**
         * Clearing animThread ends the running loop on its next pass, even if a restart sets
         * stopRequested back to false first.
         */
        public void stopThread() {
            stopRequested = true;
            animThread = null;
            System.gc();
        }
        
        protected void showNotify() {
            // The 2-second automatic advance counts from the moment the canvas appears.
            lastKeyTime = System.currentTimeMillis();
            startThread();
        }
        
        protected void hideNotify() {}
        
        protected void paint(Graphics g) {
            // Each repaint draws the whole canvas again: a background fill, the image, then the
            // layer for the current state.
            resetClip(g);
            g.setColor(102);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            
            if (getState() == STATE_MENU) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                
                int cx = getWidth() / 2;
                int cy = 3;
                int lineHeight = 10;
                // This local offset hides the field: the menu shows five rows and, with the cursor
                // past row 4, the window moves so it stays on the bottom row. Cursor 5 gives
                // offset 1 and shows rows 1 to 5.
                int scrollOffset = 0;
                
                if (menuCursor > 4) {
                    scrollOffset += menuCursor - 4;
                }
                
                for (int i = scrollOffset; i < scrollOffset + 5; i++) {
                    // The selected entry is drawn in white with an outline; the others are drawn
                    // plain in the outline colour.
                    if (i == menuCursor) {
                        g.setColor(16777215);
                        drawOutlinedText(g, menuLabels[menuVariant][i], cx, cy + (i - scrollOffset) * lineHeight + 0, Graphics.TOP | Graphics.HCENTER, 10053154);
                    } else {
                        g.setColor(10053154);
                        g.drawString(menuLabels[menuVariant][i], cx, cy + (i - scrollOffset) * lineHeight + 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                drawLeftSoftKey(g, owner.pickLocalized(UiStrings.SELECT));
                drawRightSoftKey(g, owner.pickLocalized(UiStrings.EXIT));
                owner.gameCanvas.clipToCanvas(g);
            }
            
            if (getState() == STATE_SETTINGS) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                int cx = getWidth() / 2;
                int cy = 3;
                int lineHeight = 10;
                
                g.setColor(16777215);
                
                int scrollOffset = 0;
                // Five rows fit: sound takes one, and difficulty and show next take two each.
                // Selecting the language shifts everything up two rows so its own two rows fit at
                // rows 3 and 4. Sound is then skipped and the difficulty label falls above the top
                // edge.
                if (owner.selectedSetting == LANGUAGE_SETTING) {
                    scrollOffset = 2;
                }
                
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                
                // Sound row, hidden while the language row is shown
                if (scrollOffset == 0) {
                    if (owner.selectedSetting == SOUND_SETTING) {
                        g.setColor(16777215);
                        drawOutlinedText(g, owner.pickLocalized(UiStrings.SOUND) + ": " + (owner.isSoundOn() ? owner.pickLocalized(UiStrings.ON) : owner.pickLocalized(UiStrings.OFF)), cx, cy + 0 * lineHeight + 0, Graphics.TOP | Graphics.HCENTER, 10053154);
                    } else {
                        g.setColor(10053154);
                        g.drawString(owner.pickLocalized(UiStrings.SOUND) + ": " + (owner.isSoundOn() ? owner.pickLocalized(UiStrings.ON) : owner.pickLocalized(UiStrings.OFF)), cx, cy + 0 * lineHeight + 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                
                if (owner.selectedSetting == DIFFICULTY_SETTING) {
                    g.setColor(16777215);
                    // Rows are lineHeight apart from cy, so with the language row selected the
                    // difficulty value moves from row 2 to row 0 at y = 3.
                    drawOutlinedText(g, owner.pickLocalized(UiStrings.DIFFICULTY) + ":", cx, cy + (1 - scrollOffset) * lineHeight + 0, Graphics.TOP | Graphics.HCENTER, 10053154);
                    drawOutlinedText(g, owner.isEasy() ? owner.pickLocalized(UiStrings.EASY) : owner.pickLocalized(UiStrings.HARD), cx, cy + (2 - scrollOffset) * lineHeight + 0, Graphics.TOP | Graphics.HCENTER, 10053154);
                } else {
                    g.setColor(10053154);
                    g.drawString(owner.pickLocalized(UiStrings.DIFFICULTY) + ":", cx, cy + (1 - scrollOffset) * lineHeight + 0, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(owner.isEasy() ? owner.pickLocalized(UiStrings.EASY) : owner.pickLocalized(UiStrings.HARD), cx, cy + (2 - scrollOffset) * lineHeight + 0, Graphics.TOP | Graphics.HCENTER);
                }
                
                if (owner.selectedSetting == SHOW_NEXT_SETTING) {
                    g.setColor(16777215);
                    drawOutlinedText(g, owner.pickLocalized(UiStrings.SHOW_NEXT) + ":", cx, cy + (3 - scrollOffset) * lineHeight + 0, Graphics.TOP | Graphics.HCENTER, 10053154);
                    drawOutlinedText(g, owner.isShowNextOn() ? owner.pickLocalized(UiStrings.ON) : owner.pickLocalized(UiStrings.OFF), cx, cy + (4 - scrollOffset) * lineHeight + 0, Graphics.TOP | Graphics.HCENTER, 10053154);
                } else {
                    g.setColor(10053154);
                    g.drawString(owner.pickLocalized(UiStrings.SHOW_NEXT) + ":", cx, cy + (3 - scrollOffset) * lineHeight + 0, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(owner.isShowNextOn() ? owner.pickLocalized(UiStrings.ON) : owner.pickLocalized(UiStrings.OFF), cx, cy + (4 - scrollOffset) * lineHeight + 0, Graphics.TOP | Graphics.HCENTER);
                }
                
                if (scrollOffset == 2) {
                    // The language label is not localized, and LANGUAGE_NAMES is indexed by the
                    // raw setting from 0 to 5, so it needs six entries, the first for "from
                    // locale".
                    if (owner.selectedSetting == LANGUAGE_SETTING) {
                        g.setColor(16777215);
                        drawOutlinedText(g, UiStrings.LANGUAGE_LABEL + ":", cx, cy + 3 * lineHeight + 0, Graphics.TOP | Graphics.HCENTER, 10053154);
                        drawOutlinedText(g, UiStrings.LANGUAGE_NAMES[owner.settings[LANGUAGE_SETTING]], cx, cy + 4 * lineHeight + 0, Graphics.TOP | Graphics.HCENTER, 10053154);
                    } else {
                        g.setColor(10053154);
                        g.drawString(UiStrings.LANGUAGE_LABEL + ":", cx, cy + 3 * lineHeight + 0, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(UiStrings.LANGUAGE_NAMES[owner.settings[LANGUAGE_SETTING]], cx, cy + 4 * lineHeight + 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                
                drawLeftSoftKey(g, owner.pickLocalized(UiStrings.CHANGE));
                drawRightSoftKey(g, owner.pickLocalized(UiStrings.BACK));
                owner.gameCanvas.clipToCanvas(g);
            }
            
            if (getState() == STATE_NAME_ENTRY) {
                int cy = 10;
                g.setColor(16777215);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                // Name entry uses a larger monospace font and shows the name being typed below the
                // prompt.
                drawOutlinedText(g, owner.pickLocalized(UiStrings.NAME_PROMPT), getWidth() / 2, cy + 3, Graphics.TOP | Graphics.HCENTER, 10053154);
                drawOutlinedText(g, owner.playerName, getWidth() / 2, cy + 25, Graphics.TOP | Graphics.HCENTER, 10053154);
                
                drawLeftSoftKey(g, owner.pickLocalized(UiStrings.OK));
                drawRightSoftKey(g, owner.pickLocalized(UiStrings.CLEAR));
            }
            
            if (getState() == STATE_SCORES) {
                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                
                int cx = 16;
                int cy = 3;
                int lineHeight = 10;
                
                g.setColor(16777215);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(10053154);
                
                // Entries with a score of 0 are skipped, which leaves their row blank. Ranks are
                // right-aligned just left of x = 16, names start at 16 and scores are
                // right-aligned 4 pixels from the right edge.
                for (int i = 0; i < owner.scores.getPerPage(); i++) {
                    if (owner.scores.getScore(i) > 0) {
                        g.drawString((i + 1) + ".", cx - 3, cy + (i + 0) * lineHeight, Graphics.TOP | Graphics.RIGHT);
                        g.drawString(owner.scores.getEntryName(i), cx, cy + (i + 0) * lineHeight, Graphics.TOP | Graphics.LEFT);
                        g.drawString("" + owner.scores.getScore(i), getWidth() - 4, cy + (i + 0) * lineHeight, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                
                drawRightSoftKey(g, owner.pickLocalized(UiStrings.BACK));
            }
            
            if (getState() == STATE_HELP) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                int cy = 3;
                int lineHeight = 10;
                
                g.setColor(10053154);
                // Draws up to visibleLines wrapped lines from scrollOffset and stops early at the
                // end of the text.
                for (int i = 0; i < visibleLines; i++) {
                    if (i + scrollOffset < helpLines.length && scrollOffset >= 0) {
                        g.drawString(helpLines[i + scrollOffset], getWidth() / 2, cy + i * lineHeight + 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                
                drawRightSoftKey(g, owner.pickLocalized(UiStrings.BACK));
            }
            
            if (getState() == STATE_ABOUT) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                int cy = 3;
                int lineHeight = 10;
                
                g.setColor(10053154);
                for (int i = 0; i < visibleLines; i++) {
                    if (i + scrollOffset < aboutLines.length && scrollOffset >= 0) {
                        g.drawString(aboutLines[i + scrollOffset], getWidth() / 2, cy + i * lineHeight + 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                
                drawRightSoftKey(g, owner.pickLocalized(UiStrings.BACK));
            }
        }
        
        /**
         * Draws the text four times in the outline colour, offset one pixel diagonally each way,
         * then once on top in the colour the caller set. That colour is restored before the last
         * draw.
         */
        public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor) {
            int currentColor = g.getColor();
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y - 1, anchor);
            g.drawString(text, x + 1, y - 1, anchor);
            g.drawString(text, x - 1, y + 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
            g.setColor(currentColor);
            g.drawString(text, x, y, anchor);
        }
        
        /**
         * Soft-key labels sit in the bottom corners, inset 5 pixels, in white with an outline.
         */
        public void drawLeftSoftKey(Graphics g, String label) {
            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            drawOutlinedText(g, label, 5, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT, 10053154);
        }
        
        public void drawRightSoftKey(Graphics g, String label) {
            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            drawOutlinedText(g, label, getWidth() - 5, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT, 10053154);
        }
        
        /**
         * Setting and then intersecting the same rectangle leaves the clip exactly equal to it.
         */
        private void setClipRect(Graphics g, int x, int y, int w, int h) {
            g.setClip(x, y, w, h);
            g.clipRect(x, y, w, h);
        }
        
        private void resetClip(Graphics g) {
            // Paint first widens the clip to the whole canvas, so its full redraw is not limited
            // to the region the repaint asked for.
            setClipRect(g, 0, 0, getWidth(), getHeight());
        }
        
        /**
         * About every 50 ms the loop moves STATE_NONE to the logo screen. It also advances the
         * logo or splash screen once 2 seconds pass with no key, then repaints and waits for the
         * paint to finish.
         */
        public void run() {
            // A restart replaces animThread, which ends the loop of the thread it replaced.
            while (!stopRequested && animThread == Thread.currentThread()) {
                frameCounter++;
                if (getState() == STATE_NONE) {
                    lastKeyTime = System.currentTimeMillis();
                    setState(STATE_LOGO);
                }
                if ((getState() == STATE_LOGO || getState() == STATE_SPLASH) && System.currentTimeMillis() - lastKeyTime > 2000L) {
                    lastKeyTime = System.currentTimeMillis();
                    setState((byte)(getState() + 1));
                }
                
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {}
            }
        }
    }
}
