package blocks2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Class for managing a list of high scores.
 *
 * The highscores are stored in a persistent store, which persists between application executions.
 * The RecordStore name and number of records have to be specified in the constructor.
 * For the table to function properly, the RecordStore ID MUST be unique throughout the Java application.
 *
 * A RecordStore which isn't correct, is -- in the context of this class -- defined as:
 * 0)       RecordStore couldn't be opened.
 * 1)       RecordStore doesn't have the expected number of records.
 * 2)       Something went wrong while reading records.
 * In this case, the table removes the old RecordStore, and resets it.
 *
 * The table can be paged, and the ordering can be set.
 */
public class HighScoreTable {

    // Constant definitions
    private static final String EMPTY_TEXT = "";	// Default player name
    /**
     * Names shorter than this are padded with spaces before they are stored, and the getters trim
     * the padding off again; longer names are kept whole.
     */
    private static final int NAME_LENGTH = 8;		// Length of a name

    // Internal variables
    private RecordStore store;		// Used to store highscores between sessions
    private String storeName;		// RecordStore identification
    private int perPage;			// Number of scores per page
    private int pageCount;			// Number of pages
    private String[] labels;		// Labels for pages
    private String name;			// Active players name
    private String[] entryNames;	// Names for stored highscores
    private int[] scores;			// Values for stored highscores

    private int currentScore;		// Current score for players
    private int insertIndex;		// Index for last added score
    private int page;				// Current page to display
    /**
     * Only ORDER_HIGHEST_FIRST is tested for, so any other value sorts lowest first.
     */
    private byte order;				// Display order

    // Constants for ordering
    public static final byte ORDER_HIGHEST_FIRST = 0;
    public static final byte ORDER_LOWEST_FIRST = 1;

    /**
     * Constructor
     *
     * @param storeName 	String for Rs ID, always unique
     * @param perPage  		int for number of scores per page
     * @param pageCount 	int for number of pages
     * @param labels 		String array with names for pages
     * @param name 			String for starting player's name
     */
    public HighScoreTable(String storeName, int perPage, int pageCount, String[] labels, String name) {
        this.storeName = storeName;
        this.perPage = perPage;
        this.pageCount = pageCount;
        this.labels = labels;
        this.name = name;
        this.order = ORDER_HIGHEST_FIRST;

        // Allocate arrays
        this.entryNames = new String[perPage * pageCount];
        // Both arrays hold every page back to back. Page p uses indices p * perPage to (p + 1) *
        // perPage - 1, e.g. 5 per page and 3 pages give 15 slots, with page 1 using 5 to 9.
        this.scores = new int[perPage * pageCount];
        this.page = 0;

        try {
            // Open specified RecordStore
            this.store = RecordStore.openRecordStore(this.storeName, false);			// Open Rs
        } catch (Exception e) {
            System.out.println("No RecordStore");
            reset();
            return;
        }

        // Check if RecordStore is filled as it should
        try {
            // The store holds one record per slot plus one trailing record for the player's name
            // and current score, so 5 per page over 3 pages needs 16 records.
            if (this.store.getNumRecords() != (perPage * pageCount + 1)) {
                System.out.println("Invalid RecordStore Size");
                // deleteRecordStore fails on a store that is still open, so the store is closed
                // first.
                this.store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                reset();
                return;
            }
        } catch (Exception e) {
            return;
        }

        try {
            // Load existing RecordStore
            ByteArrayInputStream inBuf = null;
            DataInputStream in = null;
            byte[] data = null;

            // Record IDs start at 1, so record i fills array slot i - 1.
            for (int i = 1; i <= perPage * pageCount; i++) {
                data = this.store.getRecord(i);										// Get record
                inBuf = new ByteArrayInputStream(data);								// Setup read buffer
                in = new DataInputStream(inBuf);									// Setup input stream

                // Each slot record is a UTF name followed by an int score, the same layout that
                // save() writes.
                this.entryNames[i - 1] = in.readUTF();
                this.scores[i - 1] = in.readInt();

                // Close streams
                in.close();
                inBuf.close();
            }

            // Get last record, i.e. player's name and score
            data = this.store.getRecord(perPage * pageCount + 1);					// Get last record
            // The last record has the same layout as a slot record but holds the active player's
            // name and score.
            inBuf = new ByteArrayInputStream(data);									// Setup read buffer
            in = new DataInputStream(inBuf);										// Setup input stream

            this.name = in.readUTF();												// Read player's name
            this.currentScore = in.readInt();										// Read player's current score

            // Close streams
            in.close();
            inBuf.close();

            this.store.closeRecordStore();
        } catch (Exception e) {
            // Delete and reset RecordStore
            System.out.println("RecordStore Reading Error");
            try {
                // The reset rebuilds the store from scratch, so the partly read store is closed
                // and deleted first; failures here are ignored.
                this.store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                reset();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Alternate constructor taking also the perPage and pageCount parameters.
     * Player's name defaults to an empty name.
     *
     * @param storeName 	String for Rs ID, always unique
     * @param perPage  		int for number of scores per page
     * @param pageCount 	int for number of pages
     * @param labels 		String array with names for pages
     */
    public HighScoreTable(String storeName, int perPage, int pageCount, String[] labels) {
        this(storeName, perPage, pageCount, labels, EMPTY_TEXT);
    }

    /**
     * Alternate constructor taking perPage parameter, using a single page.
     * Player's name defaults to an empty name.
     *
     * @param storeName 	String for Rs ID, always unique
     * @param perPage  		int for number of scores per page
     */
    public HighScoreTable(String storeName, int perPage) {
        this(storeName, perPage, 1, new String[1], EMPTY_TEXT);
    }

    /**
     * Alternate constructor taking perPage parameter, using a single page.
     *
     * @param storeName 	String for Rs ID, always unique
     * @param perPage  		int for number of scores per page
     * @param name 			String for starting player's name
     */
    public HighScoreTable(String storeName, int perPage, String name) {
        this(storeName, perPage, 1, new String[1], name);
    }

    /**
     * Reset RecordStore to default values,
     * and setup values for storing.
     */
    private void reset() {
        // Adjust name length
        while (this.name.length() < NAME_LENGTH)
            this.name = this.name + " ";

        // Setup default records
        for (int i = 0; i < perPage * pageCount; i++) {
            // Every slot starts with the current player's padded name and a score of 0. A score of
            // 0 marks an empty slot: qualifies() never accepts it, and lowest-first ordering
            // treats that slot as free.
            this.entryNames[i] = this.name;
            this.scores[i] = 0;
        }

        // Setup player's name and score
        this.currentScore = 0;

        // Save Rs
        save();
    }

    /**
     * Store all records to the RecordStore.
     */
    private void save() {
        // The store is first opened without creating it. Only when that fails is a new one made,
        // and that outcome decides between addRecord and setRecord below.
        boolean create = false;
        try {
            // Open specified RecordStore
            this.store = RecordStore.openRecordStore(this.storeName, false);				// Open Rs
        } catch (Exception e) {
            System.out.println("No RecordStore");
            create = true;
        }

        // Save all records
        try {
            // Create specified RecordStore if it couldn't be opened
            if (create)
                this.store = RecordStore.openRecordStore(this.storeName, true);	// Create Rs

            ByteArrayOutputStream outBuf = null;
            DataOutputStream out = null;
            byte[] data = null;

            for (int i = 0; i < perPage * pageCount; i++) {
                outBuf = new ByteArrayOutputStream();			// Create write buffer
                out = new DataOutputStream(outBuf);				// Setup output stream

                out.writeUTF(this.entryNames[i]);
                out.writeInt(this.scores[i]);

                // Get record from write buffer
                data = outBuf.toByteArray();
                // In a new store addRecord hands out IDs in call order from 1. Writing the slots
                // in index order and the player record last gives the layout the constructor reads
                // back.
                if (create)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(i + 1, data, 0, data.length);

                // Close streams
                out.close();
                outBuf.close();
            }

            // Store current name and score
            outBuf = new ByteArrayOutputStream();			// Create write buffer
            out = new DataOutputStream(outBuf);				// Setup output stream

            out.writeUTF(this.name);							// Write player's name
            out.writeInt(this.currentScore);					// Write player's current score

            // Get record from write buffer
            data = outBuf.toByteArray();
            // The player record always sits at ID perPage * pageCount + 1, after all the slots.
            if (create)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(perPage * pageCount + 1, data, 0, data.length);

            // Close streams
            out.close();
            outBuf.close();

            this.store.closeRecordStore();													// Close Rs
        } catch (Exception e) {
            System.out.println("Saving Error");
            try {
                this.store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Select to sort scores in order of value, highest or lowest first.
     *
     * @param order		byte for sort order; either ORDER_HIGHEST_FIRST (default) or ORDER_LOWEST_FIRST
     */
    public void setOrder(byte order) {
        // The order is not stored, so the same order has to be set each session for new scores to
        // be compared against the sort the pages were saved in.
        this.order = order;
    }

    /**
     * Fetches the number of scores per pages.
     *
     * @return perPage 		int representing number of scores per page
     */
    public int getPerPage() {
        return this.perPage;
    }

    /**
     * Fetches the number of pages.
     *
     * @return pageCount	int representing number of pages
     */
    public int getPageCount() {
        return this.pageCount;
    }

    /**
     * Fetch a name for an entry.
     *
     * @param index	int representing index for name retrieval
     * @return 		String representing the name at the specified index
     *
     * @throws ArrayIndexOutOfBoundsException 	As defined by the JVM specification
     */
    public String getEntryName(int index) {
        // The index is relative to the current page; trim drops the padding added when the name
        // was stored.
        return entryNames[page * perPage + index].trim();
    }

    /**
     * Fetch a score for an entry.
     *
     * @param index	int representing index on the current page
     * @return 		int representing the score at the specified index
     */
    public int getScore(int index) {
        // The index is relative to the current page, e.g. index 2 on page 1 with 5 per page reads
        // slot 7.
        return scores[page * perPage + index];
    }

    /**
     * Check if a score qualifies to be inserted into the table.
     * If a score doesn't qualify, the insert index is set to -1.
     *
     * @param score	int score to be checked for qualification
     * @return 		boolean, true if score qualifies, false if not
     */
    public boolean qualifies(int score) {
        // Scores of zero aren't eligible
        if (score == 0)
            return false;

        // Only the last slot of the current page is compared, because each page is kept sorted and
        // a new score replaces that slot. insertIndex is set to -1 when the score fails but is
        // left unchanged when it passes.
        if (order == ORDER_HIGHEST_FIRST) {
            // Check if last score on page is higher than 'score'
            if (score <= scores[(page + 1) * perPage - 1])
                insertIndex = -1;

            return (score > scores[(page + 1) * perPage - 1]);
        } else {
            // Check if last score on page is lower than 'score' or zero (i.e. empty spot)
            if (scores[(page + 1) * perPage - 1] != 0 && score >= scores[(page + 1) * perPage - 1])
                insertIndex = -1;

            // In lowest-first order an empty last slot (score 0) lets any nonzero score in.
            return (scores[(page + 1) * perPage - 1] == 0 || score < scores[(page + 1) * perPage - 1]);
        }
    }

    /**
     * Fetch name of player.
     *
     * @return 	String representing name of current player
     */
    public String getName() {
        return name.trim();
    }

    /**
     * Fetch score of the last entry, i.e. personal score.
     *
     * @return 	int representing the last entry's score
     */
    public int getCurrentScore() {
        return currentScore;
    }

    /**
     * Set score of the last entry, i.e. personal score.
     *
     * @param currentScore	int representing the score
     */
    public void setCurrentScore(int currentScore) {
        // The score is not written to the store until the next insert() or reset.
        this.currentScore = currentScore;
    }

    /**
     * Fetch index of last score insert.
     *
     * @return 	int representing last score insert's index; -1 if no insert
     */
    public int getInsertIndex() {
        return insertIndex;
    }

    /**
     * Fetch current page.
     *
     * @return 	int representing current page
     */
    public int getPage() {
        return page;
    }

    /**
     * Set page to display.
     *
     * @param page		int representing page to display
     */
    public void setPage(int page) {
        // The page must be from 0 to pageCount - 1, since every slot lookup uses it as an offset
        // into the arrays.
        this.page = page;
    }

    /**
     * Fetch label for a specific page.
     *
     * @param index	int representing the page
     * @return 		String representing label for the given page
     */
    public String getLabel(int index) {
        return labels[index];
    }

    /**
     * Insert player's name and score into the current page of the table.
     *
     * @param name			String representing name of player
     * @param currentScore	int player's current score
     */
    public void insert(String name, int currentScore) {
        // Setup player's name and score
        this.name = name;

        // Adjust name length
        while (this.name.length() < NAME_LENGTH)
            this.name = this.name + " ";

        // insert() does not check qualifies(); the new score always takes the last slot of the
        // page and drops whatever was there.
        this.currentScore = currentScore;

        // Put score into last slot of the current page
        this.entryNames[(page + 1) * perPage - 1] = this.name;
        this.scores[(page + 1) * perPage - 1] = this.currentScore;
        // The index is page-relative; it stays perPage - 1 if the new score never moves up.
        insertIndex = perPage - 1;

        // Find index where to be inserted
        for (int i = (page + 1) * perPage - 2; i >= page * perPage; i--) {
            // Walking up from the second-to-last slot, the new entry swaps upward one step at a
            // time while it beats the slot above it. For example, page 0 holding 50, 40, 30, 20,
            // 10 and a new 35 ends as 50, 40, 35, 30, 20 with insertIndex 2.
            if (order == ORDER_HIGHEST_FIRST) {
                // Check if score is higher than current index score
                if (this.currentScore > scores[i]) {
                    // Copy current index data to next index
                    entryNames[i + 1] = entryNames[i];
                    scores[i + 1] = scores[i];

                    // Input player name and score
                    this.entryNames[i] = this.name;
                    this.scores[i] = this.currentScore;
                    // The strict comparison keeps an equal older score above the new one.
                    insertIndex = i - page * perPage;
                }
            } else {
                // Check if score is lower than current index score
                if (this.currentScore < scores[i] || scores[i] == 0) {
                    // Copy current index data to next index
                    entryNames[i + 1] = entryNames[i];
                    scores[i + 1] = scores[i];

                    // Input player name and score
                    this.entryNames[i] = this.name;
                    this.scores[i] = this.currentScore;
                    insertIndex = i - page * perPage;
                }
            }
        }

        // Save
        save();
    }
}
