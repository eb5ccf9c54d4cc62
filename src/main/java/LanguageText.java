/*
 * Loads the 68 display strings for one language from a bundled resource into a shared static
 * table, then builds the static menu label arrays from fixed positions in that table. loadLanguage
 * must run before any menu array is read, and again after a language or nickname change, because
 * the arrays copy strings at build time. getString is the only read path into the table. When
 * Connect4Canvas.hasNickname is set, the main menu gains a fifth row holding the player name.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class LanguageText
{

	/**
	 * Filled in file order by loadLanguage; the index is the id given to getString.
	 */
	public static String[] strings = new String[68];
	public static String[] languageFiles = {"English_utf.txt","French_utf.txt","Italian_utf.txt","German_utf.txt","Spanish_utf.txt","Czech_utf.txt"};
	public static String[][] mainMenu;
	public static String[][] modeMenu;
	public static String[][] soloMenu;
	public static String[][] onlineMenu;
	public static String[][] optionsMenu;
	public static String[][] gameMenu;

	static
	{
		String language[] = {"ENGLISH","FRENCH","ITALIAN","GERMAN","SPANISH","CZECH"};
	}

	public final void loadLanguage(int language)
	{
		// An index at or past the end of languageFiles falls back to entry 0; for example, 6 loads
		// English_utf.txt.
		if(language >= languageFiles.length) language = 0;
		String filename = languageFiles[language];
		InputStream is = null;
		try
		{
			is = getClass().getResourceAsStream(filename);
			DataInputStream dis = new DataInputStream(is);

			// Each entry is a readUTF record: a two-byte length followed by modified UTF-8. If the
			// file ends early, the exception stops the loop, and later slots keep whatever an
			// earlier load left in them.
			for(int i=0; i<68; i++){
				strings[i] = dis.readUTF();
			}

			dis = null;
			System.gc();
			is.close();
			is = null;
			System.gc();
		}catch(Exception e)
		{
			System.out.println("Error loading language: "+e.toString());
			try { is.close(); } catch(Exception closeError){}
		}//catch

		if(Connect4Canvas.hasNickname)
		{
			String myname;
			if(Connect4Canvas.playerName != null)
				myname = Connect4Canvas.playerName;
			else myname = getString(45);
			LanguageText.mainMenu = new String[][]{{getString(11)},{getString(3)},{getString(4)},{getString(53)},{myname}};
		}
		else LanguageText.mainMenu = new String[][]{{getString(11)},{getString(3)},{getString(4)},{getString(53)}};
		LanguageText.modeMenu = new String[][]{{getString(0)},{getString(1)},{getString(2)}};
		// The third row holds three alternatives that MenuList cycles through instead of separate
		// rows.
		LanguageText.soloMenu = new String[][]{{getString(6)},{getString(7)},{getString(8),getString(9),getString(10)}};
		LanguageText.onlineMenu = new String[][]{{getString(11)},{getString(12)},{getString(13)}};
		LanguageText.optionsMenu = new String[][]{{getString(14),getString(15)}};
		LanguageText.gameMenu = new String[][]{{getString(62)},{getString(14),getString(15)},{getString(4)},{getString(55)}};
	}//loadLanguage
	
	public static final String getString(int id) {
		// Returns the text "null" so a missing entry still shows something instead of a null
		// reference.
		if (strings[id] == null) {
			return "null";
		}
		return strings[id];
	}
	
}//LanguageText
