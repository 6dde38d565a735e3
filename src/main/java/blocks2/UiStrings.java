/*
 * Holds every user-visible text of the game as parallel string arrays, with one translation per
 * language at the same index across all arrays. Each translated array has exactly five entries in
 * one fixed language order, so a single language index picks a consistent set of texts from any of
 * them. LANGUAGE_NAMES lists the selectable languages for that index, and LANGUAGE_LABEL is the
 * one text kept in a single language.
 */
package blocks2;

public class UiStrings {

    /**
     * Main menu entries, each a five-entry array read by the shared language index.
     */
    public final static String[] NEW_GAME = {"New Game", "Nyt spil", "Nouveau jeu", "Neues Spiel", "Nuevo juego"};
    public final static String[] CONTINUE = {"Continue", "Fortsæt", "Continuer", "Fortsetzung", "Continuar"};
    public final static String[] OPTIONS = {"Options", "Indstillinger", "Options", "Eintstellungen", "Opciones"};
    public final static String[] HIGHSCORES = {"Highscores", "Highscores", "Meilleurs scores", "Highscores", "Puntajes más altos"};
    public final static String[] HELP = {"Help", "Hjælp", "Aide", "Hilfe", "Ayuda"};
    public final static String[] ABOUT = {"About", "Om spillet", "À propos de", "Vom Spiel", "Créditos"};
    public final static String[] EXIT = {"Exit", "Afslut", "Sortie", "Exit", "Salir"};

    public final static String[] CLEAR = {"Clear", "Ryd", "Effacer", "Clear", "Limpiar"};
    public final static String[] OK = {"OK", "OK", "OK", "OK", "Aceptar"};
    public final static String[] MENU = {"Menu", "Menu", "Menu", "Menü", "Menú"};

    public final static String[] SELECT = {"Select", "Vælg", "Choisir", "wählen", "Eligir"};
    public final static String[] CHANGE = {"Change", "Skift", "Changer", "wechseln", "Cambiar"};
    public final static String[] BACK = {"Back", "Tilbage", "Retour", "Zurück", "Regresar"};
    public final static String[] SOUND = {"Sound", "Lyd", "Son", "Laut", "Sonido"};
    public final static String[] DIFFICULTY = {"Difficulty", "Sværhedsgrad", "Difficulté", "Schwierigkeitsgrad", "Grado de dificultad"};
    public final static String[] SHOW_NEXT = {"Show Next", "Vis næste", "Montrer la prochaine", "Nächste zeigen", "Ver el siguiente"};

    /**
     * ON and OFF are paired by index, so the same language index gives the two labels of one
     * toggle in matching language.
     */
    public final static String[] ON = {"On", "til", "On", "ab", "On"};
    public final static String[] OFF = {"Off", "fra", "Off", "zu", "Off"};

    public final static String[] EASY = {"Easy", "let", "Facile", "leicht", "fácil"};
    public final static String[] HARD = {"Hard", "svær", "Difficile", "schwierig", "difícil"};

    /**
     * Each entry packs the whole control guide into one string, with a newline ending each key
     * description, so the text needs a display that breaks lines at newline characters.
     */
    public final static String[] HELP_TEXT = {
	"[Up] or [2] - rotate right,\n[Down] or [8] - rotate left,\n[Left] or [4] - move left,\n[Right] or [6] - move right,\n[OK] or [5] - drop,\n[Right Soft Key] - save game and exit to main menu",
	"[Up] el. [2] - roter til højre,\n[Down] el. [8] - roter til venstre,\n[Left] el. [4] - venstre,\n[Right] el. [6] - højre,\n[OK] el. [5] - ned,\n[Right Soft Key] - Gem spil tilbage til hovedmenu",
	"[Up] ou [2] - rotation à droite,\n[Down] ou [8] - rotation à gauche,\n[Left] ou [4] - mouvement à gauche,\n[Right] ou [6] - mouvement à droite,\n[OK] ou [5] - en bas,\n[Right Soft Key] - enregistrer la partie et sortie vers le menu principal",
	"[Up] oder [2] - nach rechts rotieren\n[Down] oder [8] - nach links rotieren\n[Left] oder [4] links\n[Right] oder [6] -rechts\n[OK] oder [5] - nach  unten\n[Right Soft Key] Spiel aufsparen und exit zum Hauptmenü",
	"[Up] o [2] rotar a la derecha\n[Down] o [8] rotar a la izquierda\n[izquierda] o [4] izquierda\n[Derecha] o [6] Derecha\n[OK] o [5] - bajar\n[boton de la derecha] guardar el juego y salir al menú principal"
    };

    /**
     * Blank lines made from a double newline split each entry into separate paragraphs when shown.
     */
    public final static String[] ABOUT_TEXT = {
	"Published by Harbor Bit Studio 2004\n\nDeveloped by www.dev-studio.example for HBS\n\nGraphics by Anna Berg\n\nCopyright 2004 HBS\nwww.publisher.example",
	"Udgivet af Harbor Bit Studio 2004\n\nUdviklet af www.dev-studio.example for HBS\n\nGrafik af Anna Berg\n\nCopyright 2004 HBS\nwww.publisher.example",
	"Publié par Harbor Bit Studio 2004\n\nDéveloppé par www.dev-studio.example pour HBS\n\nGraphiques de Anna Berg\n\nCopyright 2004 HBS\nwww.publisher.example",
	"Von Harbor Bit Studio herausgegeben\n\nVon www.dev-studio.example für HBS entwicklet\n\nGraphik von Anna Berg\n\nCopyright 2004 HBS\nwww.publisher.example",
	"Publicado por Harbor Bit Studio\n\nDesarrollado por www.dev-studio.example for HBS\n\nGraficas Anna Berg\n\nCopyright 2004 HBS\nwww.publisher.example"
    };

    // Game text
    public final static String[] GO = {"GO!", "Spil!", "Départ", "Spiel!", "Ir"};
    /**
     * Empty for the first three languages because their GAME_OVER entry already holds the full
     * phrase; for the last two languages GAME_WORD and GAME_OVER read as one phrase, such as "Das
     * Spiel" followed by "ist aus", so showing GAME_OVER alone there gives only half of it.
     */
    public final static String[] GAME_WORD = {"", "", "", "Das Spiel", "El juego"};
    public final static String[] GAME_OVER = {"Game Over", "Spillet er slut", "Fin du jeu", "ist aus", "ha terminado"};
    public final static String[] SCORE_LABEL = {"Your Score is", "Din score er", "Votre score est", "Deine Punkte:", "Tu puntaje es"};

    // Highscore
    public final static String[] NAME_PROMPT = {"Your Name:", "Dit navn:", "Votre nom:", "Dein Name", "Tu nombre:"};
    /**
     * A single string rather than a per-language array, so it reads the same whatever language is
     * chosen.
     */
    public final static String LANGUAGE_LABEL = "Language";
    /**
     * Has six entries, one more than the translated arrays, so a position here is one ahead of the
     * array index: "English" at position 1 maps to index 0, "Spanish" at 5 to index 4, and
     * "Automatic" at 0 has no translation column of its own.
     */
    public final static String LANGUAGE_NAMES[] = {"Automatic", "English", "Danish", "French", "German", "Spanish"}; // After "Automatic", same order as the translations in the arrays above.

}
