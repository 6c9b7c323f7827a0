/*
 * Gathers the game's shared static resources and helpers: fonts, a time-seeded random source,
 * image resource paths, text tables for each language, a sine table, big-endian int packing, pixel
 * effects on images, and saving settings to a record store. Settings go through loadSettings and
 * saveSettings, which move three FruitCanvas fields plus language in and out of one 10-byte
 * record, using writeInt and readInt for the two ints. Each image helper copies the source's ARGB
 * pixels with getRGB, builds new pixels from them, and returns a new image from createRGBImage
 * with alpha processing on, so the source image is never modified.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Every member is static, so the class is used without instances and its mutable fields are shared
 * by the whole program.
 */
public class GameUtils {
	/**
	 * Holds the handle from the most recent openRecordStore call; each method closes it before
	 * returning, so it never stays open between calls.
	 */
	private static RecordStore saveStore = null;
	//Fonts
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * The three fonts differ only in size, all using the plain system face.
	 */
	public static Font mediumFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_LARGE);	
	//Random
	public static Random random = new Random(System.currentTimeMillis());
	//Images
	public static final String[] imagePaths = {
		"/Duck.png",
		"/Digits.png",
		"/Snowman.png",
		"/Door.png",
		"/Sky.png",
		"/Forest2.png",
		"/Fruits.png",
		"/Castle.png",
		"/Infraworlds.png",
		"/LevelSel.png",
		"/LvlArrow.png",
		"/Mouse.png",
		"/Nina.png",
		"/NinaBoom.png",
		"/NinaEvil.png",
		"/NinaForest.png",
		"/NinaHead.png",
		"/NinaLose.png",
		"/NinaPom.png",
		"/NinaWin.png",
		"/NinaSlide.png",
		"/NinaMagic.png",
		"/NinaFall.png",
		"/Pass.png",
		"/Armor.png",
		"/King.png",
		"/Push.png",
		"/Dog.png",
		"/Moon.png",
		"/Star.png",
		"/Storm.png",
		"/Traps.png",
		"/Objects.png",
		"/Notes.png",
		"/WL.png",
		"/IntroLogo.png",
		"/MenuBack.png",
		"/Creditz.png",
		"/Map.png",
		"/Dream.png",
		"/Infraworlds2.png",
		"/IntroBack.png",
		"/IntroBackFlash.png",
		"/Intro1.png",
		"/Intro2.png",
		"/Intro3.png",
		"/Intro4.png",
		"/Intro5.png",
		"/Intro6.png",
		"/World1.png",
		"/World2.png",
		"/World3.png",
		"/Drap.png",
		"/Clouds.png",
		"/End1.png",
		"/End2.png",	
		"/FontTile.png",
		"/JavaPowered.png"
		};
	//Language of the texts, -1 until one is chosen
	public static byte language = (byte)0;
	//Text Message Strings
	public static final String languageNames[] =
	{
		"English",
		"Français",
		"Deutsch",
		"Italiano",
		"Español"
	};
	/**
	 * This and every later single-row text table holds one entry per language, in the order of
	 * languageNames (English, French, German, Italian, Spanish), and is indexed by language.
	 * Because loadSettings can set language to -1, it must be set to 0–4 before any of these
	 * tables is read.
	 */
	public static final String highScoreTexts[] =
	{
		"New HighScore!",
		"HighScore battu!",
		"Neuer HighScore!",
		"Battuto HiScore!",
		"¡El mejor resultado!"
	};
	public static final String timeLabels[] =
	{
		"Time",
		"Temps",
		"Zeit",
		"Tempo",
		"Tiempo",		
	};
	public static final String yesLabels[] =
	{
		"Yes",
		"Oui",
		"Ja",
		"Si",
		"Sí",
	};
	public static final String noLabels[] =
	{
		"No",
		"Non",
		"Nein",
		"No",
		"No",
	};
	public static final String quitPromptLine1[] =
	{
		"Do you want",
		"Souhaites-tu",
		"Willst du",
		"Vuoi",
		"¿Quieres",
	};
	public static final String quitPromptLine2[] =
	{
		"to quit?",
		"quitter?",
		"aufhören?",
		"uscire?",
		"salir?",
	};
	public static final String backLabels[] =
	{
		"Back",
		"Retour",
		"Zurueck",
		"Indietro",
		"Volver",
	};
	public static final String quitLabels[] =
	{
		"Quit",
		"Quitter",
		"Beenden",
		"Accetta",
		"Salir",
	};
	public static final String instructionTexts[] =
	{
		//Instructions Text
		"@Game:$" +
		"@Each night, Nina enters the magic world of YumYumLand in her dreams. She must gather all the Yummies and go to the exit door to explore new dreams."+
		"@@To control Nina:$" +
		"@2: Up@8: Down@4: Left@6: Right@#: Pause@" +
		"@",
		//French
		"@Jeu:$" +
		"@Chaque nuit, Nina rejoint en rêve le royaume magique de YumYumLand. Elle doit ramasser tous les Yummies et aller à la porte de sortie pour explorer d'autres rêves."+
		"@@Pour déplacer Nina:$" +
		"@2: Haut@8: Bas@4: Gauche@6: Droite@#: Pause@" +
		"@",
		//German
		"@Spiel:$" +
		"@Jede Nacht besucht Nina in ihren Traeumen die magische Welt von YumYum."+
		"@Sie muss alle Yummies sammeln und zum Ausgang gehen, um neue Traeume zu entdecken."+
		"@@Um Nina zu steuern:$" +
		"@2: Hoch@8: Runter@4: Links@6: Rechts@#: Pause@" +
		"@",
		//Italian
		"@Gioco:$" +
		"@Ogni notte Nina nei suoi sogni entra nel magico mondo di Yum-Yum-Landia."+
		"@Deve raccogliere tutti gli Yummies e raggiungere l'uscita per esplorare nuovi sogni."+
		"@@Per muovere Nina:$" +
		"@2: Su@8: Giu'@4: Sinistra@6: Destra@#: Pausa@" +
		"@",
		//Spanish
		"@Juego:$" +
		"@Cada noche, Nina entra en el mundo mágico de YumYumLand en sueños."+
		"@Debe recoger todos los Yummies e ir a la puerta de salida para explorar nuevos sueños."+
		"@@Para mover a Nina:$" +
		"@2: Arriba@8: Abajo@4: Izquierda@6: Derecha@#: Pausa@" +
		"@",
	};
	//Intro and Outro Strings
	public static final String introTexts[] =
	{
		//Intro Text
		"Another peaceful night in Nina's home.@But wait...",
		//French
		"Encore une nuit tranquille chez Nina.@A moins que...",
		//German
		"Wieder eine ruhige Nacht bei Nina daheim.@Doch warte...",
		//Italian
		"Un'altra notte quieta a casa di Nina.@Ma aspetta...",
		//Spanish
		"Otra noche pacífica en casa de Nina.@Espera...",
	};
	/**
	 * Lines inside one entry are separated by '@', as in the other story texts.
	 */
	public static final String introFireflyTexts[] =
	{
		//Intro Firefly Text
		"What is this light?@A firefly?@No... It's Ony the Yum Sprite.",
		//French
		"Mais non, ce n'est pas une luciole : c'est le gentil Ony.",
		//German
		"Dort ist ein Licht! Ein Leuchtkaefer?@Ach...es ist Ony die Elfe.",
		//Italian
		"Cos'è questa luce?@Una lucciola?@No… E' Ony, lo spirito Yum.",
		//Spanish
		"¿Qué es esa luz?@¿Una luciérnaga?@No... Es Ony el Yum Sprite.",
	};
	public static final String wakeUpTexts[] =
	{
		//Wake Up Text
		"Nina, wake up!@I need your help to find all the Yummies!",
		//French
		"Debout Nina!@Tu dois m'aider à trouver tous les Yummies.",
		//German
		"Nina, wach auf!@Hilf mir doch bitte, alle Yummies zu finden!",
		//Italian
		"Nina, svegliati!@Aiutami a trovare tutti gli Yummies!",
		//Spanish
		"¡Despierta, Nina!@¡Ayúdame a encontrar todos los Yummies!",
	};
	public static final String outroTexts[] =
	{
		//Outro Text
		"And so Nina flies away to YumYum Land for new adventures...",
		//French
		"Sans hésiter, Nina s'envole vers YumYum Land...",
		//German
		"Und so fliegt Nina zu neuen Abenteuern ins Land YumYum...",
		//Italian
		"E così Nina vola verso Yum-Yum-Landia per nuove avventure...",
		//Spanish
		"Y Nina vuela a YumYum Land para tener nuevas aventuras...",
	};
	/**
	 * Indexed first by level (three levels, one per commented place name) and then by language.
	 */
	public static final String levelIntroTexts[][] =
	{
		//Level Intro Texts
		{
			//Frosted Forest
			"Yes, Nina, the Frosted Forest is both sunny and cold.@But you must search it.",
			//French
			"Oui, Nina, la Forêt Glacée reste froide malgré le soleil, mais il faut la fouiller.",
			//German
			"Ja, Nina, der Eiswald ist sowohl sonnig als auch kalt.@Doch du musst ihn suchen.",
			//Italian
			"Nina, la Foresta ghiacciata è calda e fredda allo stesso tempo.@Vai a cercarla.",
			//Spanish
			"Sí, Nina, El Bosque Helado es frío y soleado a la vez.@Pero tienes que buscarlo.",			
		},
		{
			//Starlight Castle
			"Nina, don't be afraid!@Starlight Castle is not that dangerous.@Follow me!",
			//French
			"N'aie pas peur Nina !@Le Château aux Etoiles n'est pas si dangereux.@Suis-moi !",
			//German
			"Hab keine Angst, Nina!@Schloss Sternenlicht ist nicht so gefaehrlich.@Folge mir!",
			//Italian
			"Niente paura, Nina!@Il Castello luce di stelle non è così pericoloso.@Seguimi!",
			//Spanish
			"¡No tengas miedo, Nina!@El castillo Starlight no es tan peligroso.@¡Sígueme!",			
		},
		{
			//Heaven's Shore
			"Your magic wand lets you reach Heaven's Shore, Nina!@Fly with me!",
			//French
			"Ta baguette magique te permet de monter sur les Rives Célestes.@Vole avec moi !",
			//German
			"Mit deinem Zauberstab kommst du zur Himmelskueste, Nina!@Flieg mit mir!",
			//Italian
			"Nina, la tua bacchetta magica ti porta alla Costa del paradiso!@Vola con me!",
			//Spanish
			"¡Tu varita mágica que permite llegar la Costa Celeste, Nina!@¡Vuela conmigo!",			
		},
	};
	/**
	 * Unlike the other story texts, this table has its own matching endMarkers entry, which may be
	 * appended by the caller.
	 */
	public static final String endingTexts[] =
	{
		//End Text
		"All the Yummies have been found.@Everybody is happy!@Thank you Nina, you're so nice!",
		//French
		"On a retrouvé tous les Yummies.@Tout le monde est content!@Merci Nina, tu es géniale!",
		//German
		"Du hast alle Yummies gefunden.@Alle sind gluecklich!@Danke, Nina, du bist nett!",
		//Italian
		"Gli Yummies sono stati ritrovati.@Tutti sono contenti!@Grazie Nina, sei carina!",
		//Spanish
		"Ya están todos los Yummies.@¡Felicidad para todos!@¡Gracias Nina, qué amable!",
	};
	/**
	 * Identical for every language, but kept as a per-language array so it can be indexed the same
	 * way as the other tables.
	 */
	public static final String[] endMarkers =
	{
		"@@~END~",
		"@@~END~",
		"@@~END~",
		"@@~END~",
		"@@~END~",
	};
	public static final String dreamCompleteTexts[] =
	{
		"Dream Complete",//English
		"Rêve réussi", //French
		"Traum erfuellt", //German
		"Sogno completo", //Italian
		"Sueño completo", //Spanish
	};
	public static final String dreamOverTexts[] =
	{
		"Dream Over",//English
		"Fin du rêve",//French
		"Traum beendet",//German
		"Sogno finito",//Italian
		"Sueño terminado",//Spanish
	};
	public static final String pleaseWaitTexts[] =
	{
		"Please Wait...",//English
		"Veuillez patienter...",//French
		"Bitte Warten...",//German
		"Attendere prego...",//Italian
		"Por favor, espere...",//Spanish
	};	
	//Score Text Label
	public static final String levelLabels[] =
	{
		"Level",
		"Niveau",
		"Level",
		"Livello",
		"Nivel",
	};
	public static final String scoreLabels[] =
	{
		"Score",
		"Score",
		"Punkte",
		"Punti",
		"Puntos"
	};
	//Menu Sound Strings
	public static final String onLabels[] =
	{
		"On",	
		"On",	
		"An",
		"On",
		"On",
	};
	public static final String offLabels[] =
	{
		"Off",	
		"Off",
		"Aus",
		"Off",
		"Off",
	};
	//Menu Strings
	public static final String menuLabels[][] = 
	{
		{"Play","Jouer", "Spiel", "Gioca", "Jugar"},
		{"Instructions","Instructions", "Hilfe", "Aiuto", "Ayuda"},
		{"Language","Langue", "Sprache", "Lingua", "Idioma"},
		{"Sound ","Son ", "Ton ", "Suono ", "Sonido "},
		{"Replay Intro","Rejouer Intro", "Intro abspielen", "Ripeti introduzione", "Volver a jugar Intro"},
		{"CreditZ", "CreditZ", "CreditZ", "CreditZ", "CreditZ"},
		{"Exit","Quitter", "Beenden", "Esci", "Salir"},
	};
	//Sine Table
	public static final short[] sineTable = {
		0,1029,2057,3083,4106,5126,6140,7148,8149,9141,10125,11099,12062,13013,13951,14876,15786,16680,17557,18418,19260,20083,20887,21669,
		22431,23170,23886,24579,25248,25891,26509,27101,27666,28204,28714,29196,29649,30072,30466,30830,31164,31466,31738,31978,32187,32364,
		32509,32622,32703,32751,32767,32751,32703,32622,32509,32364,32187,31978,31738,31466,31164,30830,30466,30072,29649,29196,28714,28204,
		27666,27101,26509,25891,25248,24579,23886,23170,22431,21669,20887,20083,19260,18418,17557,16680,15786,14876,13951,13013,12062,11099,
		10125,9141,8149,7148,6140,5126,4106,3083,2057,1029,0,-1029,-2057,-3083,-4106,-5126,-6140,-7148,-8149,-9141,-10125,-11099,-12062,-13013,
		-13951,-14876,-15786,-16680,-17557,-18418,-19260,-20083,-20887,-21669,-22431,-23170,-23886,-24579,-25248,-25891,-26509,-27101,-27666,
		-28204,-28714,-29196,-29649,-30072,-30466,-30830,-31164,-31466,-31738,-31978,-32187,-32364,-32509,-32622,-32703,-32751,-32767,-32751,
		-32703,-32622,-32509,-32364,-32187,-31978,-31738,-31466,-31164,-30830,-30466,-30072,-29649,-29196,-28714,-28204,-27666,-27101,-26509,
		-25891,-25248,-24579,-23886,-23170,-22431,-21669,-20887,-20083,-19260,-18418,-17557,-16680,-15786,-14876,-13951,-13013,-12062,-11099,
		-10125,-9141,-8149,-7148,-6140,-5126,-4106,-3083,-2057,-1029};
	/**
	 * The table holds one full sine period in 200 steps, scaled so the peak is 32767 at index 50,
	 * zero at index 100 and the trough -32767 at index 150, so the sizes below are 200, 100 and
	 * 50.
	 */
	public static final int sineTableSize = sineTable.length;
	/**
	 * Adding this to an index moves half a period, which negates the sine value.
	 */
	public static final int halfSineTableSize = sineTable.length/2;
	/**
	 * Adding this to an index moves a quarter period, which turns a sine lookup into a cosine
	 * lookup.
	 */
	public static final int quarterSineTableSize = sineTable.length/4;
	
	//Random Number
	public static int randomValue(){
		// Masking to the low 24 bits clears the sign, so the result is always in 0..16777215 even
		// though nextInt can return negatives.
		return random.nextInt() & 0xffffff;
	}	
	
	//Integer reading and writing - for Record Stores
	public static void writeInt(int value, byte[] byteArray, int offSet)
	{		
		// Stores the int big-endian in byteArray[offSet..offSet+3]; for example 0x01020304 becomes
		// bytes 1, 2, 3, 4. For negative values the arithmetic shift sign-extends, but the cast to
		// byte keeps only the low 8 bits, so -1 is stored as four 0xFF bytes.
		byteArray[offSet] = (byte)((value & 0xff000000) >> 24);
		byteArray[offSet + 1] = (byte)((value & 0x00ff0000) >> 16);
		byteArray[offSet + 2] = (byte)((value & 0x0000ff00) >> 8);
		byteArray[offSet + 3] = (byte)((value & 0x000000ff));			
	}
	public static int readInt(byte[] byteArray, int offSet)
	{	
		// Reverses writeInt. Each & 0xFF stops Java's signed byte from sign-extending, so four
		// 0xFF bytes read back as -1 and the menuCount default of -1 round-trips.
		return byteArray[offSet + 3] & 0xFF |
		(byteArray[offSet + 2] & 0xFF) << 8 |
		(byteArray[offSet + 1] & 0xFF) << 16 |
		(byteArray[offSet] & 0xFF) << 24;
	}
	
	//Image Scaling
	public static Image scaleImage (Image srcImg, int scale)
	{
		// scale is a percentage: a 40x20 image at 50 becomes 20x10, and at 200 it becomes 80x40.
		int srcWidth = srcImg.getWidth();
		int srcHeight = srcImg.getHeight();
		// getRGB fills this array row by row with scanlength srcWidth, so pixel (x, y) is at x + y
		// * srcWidth.
		int srcPixels[] = new int [srcWidth* srcHeight];
		srcImg.getRGB(srcPixels, 0 , srcWidth, 0, 0, srcWidth, srcHeight);
		int destWidth = (srcWidth * scale) / 100;
		int destHeight = (srcHeight * scale) / 100;
		int destPixels[] = new int [destWidth * destHeight];
		for (int i = 0; i < destWidth * destHeight ; i++)
		{
			// The loop runs once per destination pixel and recovers its column and row from the
			// flat index.
			int x = i % destWidth;
			int y = i / destWidth;
			// Nearest-neighbour mapping in fixed point: (x << 16) / (destWidth << 8) gives x /
			// destWidth with 8 fraction bits, multiplying by srcWidth << 8 gives a 16.16 product,
			// and >> 16 truncates it to a source column. Example: srcWidth 40, destWidth 20, x 5
			// gives 327680 / 5120 = 64, then 10240 * 64 = 655360, which shifts to column 10.
			int _x = (srcWidth << 8) * ((x << 8 << 8)/ (destWidth << 8)) >> 8 >> 8;
			int _y = (srcHeight << 8) * ((y << 8 << 8)/ (destHeight << 8)) >> 8 >> 8;
			// Each destination pixel copies one source pixel whole, including alpha, so
			// transparency is kept without blending.
			destPixels[x + y * destWidth] = srcPixels[_x + _y * srcWidth];
		}
		return Image.createRGBImage(destPixels, destWidth, destHeight, true);
	}
	
	
	/**
	 * Returns true only when record 1 of the store was read and was at least 10 bytes long. On any
	 * failure it writes the defaults below and returns false.
	 */
	public static boolean loadSettings()
	{	
		boolean err = false;
		byte[] load;
		//Try to read saved data
		try{
			// Passing false means a missing store is not created; the RecordStoreNotFoundException
			// that results is a RecordStoreException, so it falls into the default branch.
			saveStore = RecordStore.openRecordStore("FFSave", false);
			try{
				// Layout of record 1: bytes 0–3 menuIndex, 4–7 menuCount, byte 8 music flag, byte
				// 9 language. This matches what saveSettings writes.
				load = saveStore.getRecord(1);	
			}finally{
				// The store is closed before the bytes are parsed, and it is closed even when
				// getRecord throws, because the finally block runs before the outer catch.
				saveStore.closeRecordStore();
			}
			if(load.length >= 10)
			{
				FruitCanvas.menuIndex = readInt(load,0);
				FruitCanvas.menuCount = readInt(load,4);
				// Any nonzero byte counts as music on, not only the 1 that saveSettings writes.
				FruitCanvas.musicOn = !(load[8] == 0);
				language = load[9];
			}
			else
			{
				//Load Error
				err = true;
			}
		}catch(RecordStoreException e)
		{
			//Load Error
			err = true;
		}
		// Defaults overwrite all four fields together, so none of them is left holding partly
		// loaded values.
		if(err)
		{
			//Set Default Settings
			FruitCanvas.menuIndex = 0;
			FruitCanvas.menuCount = -1;
			FruitCanvas.musicOn = true;
			// -1 is outside the text tables' 0–4 range, so a language must be chosen before any
			// text is shown.
			language = (byte)-1;
			return false;
		}
		return true;
	}
	
	
	/**
	 * Returns true once the 10-byte record is stored. It returns false if the store cannot be
	 * written, and on a full store it also reports the error through FruitCanvas.
	 */
	public static boolean saveSettings()
	{
		//Remove current Setting Store
		deleteSaveStore();
		
		//Save Settings
		byte[] save = new byte[10];	
		// Packs the fields in the same order and at the same offsets that loadSettings reads, so
		// both methods must change together.
		writeInt(FruitCanvas.menuIndex,save,0);
		writeInt(FruitCanvas.menuCount,save,4);
		save[8] = (byte)(FruitCanvas.musicOn ? 1 : 0);
		save[9] = language;
		
		//Try to save settings
		try{
			// Passing true creates the store. After the earlier deletion succeeds, the new store
			// is empty.
			saveStore = RecordStore.openRecordStore("FFSave", true);
			try{
				// In an empty store, addRecord gives the first record ID 1, which is the ID that
				// loadSettings and setRecord use. The setRecord branch handles a store that still
				// has records, for example when the deletion returned false.
				if(saveStore.getNumRecords() == 0)
				{
					saveStore.addRecord(save,0,save.length);	
				}
				else
				{
					saveStore.setRecord(1,save, 0, save.length);	
				}
			}finally{
				// The finally block closes the store even when addRecord or setRecord throws,
				// before the catches below run.
				saveStore.closeRecordStore();
			}
		}catch(RecordStoreFullException e){
			//Save Error
			FruitCanvas.errorMessage = "Out of memory!";
			// RecordStoreFullException is a subclass of RecordStoreException, so this catch must
			// come first to be reached at all. Only this case sets the user-visible error message.
			FruitCanvas.hasError = true;
			return false;
		}catch(RecordStoreException e)
		{
			return false;
		}
		return true;	
	}
	
	
	/**
	 * Returns false when the platform throws a RecordStoreException, such as when the store does
	 * not exist or is still open. saveSettings ignores this result.
	 */
	public static boolean deleteSaveStore()
	{	
		try{
			RecordStore.deleteRecordStore("FFSave");		
		}catch(RecordStoreException e)
		{
			return false;
		}
		return true;
	}	
	
	//Image Effects
	public static Image invertImage(Image srcImg)
	{
		int srcWidth = srcImg.getWidth();
		int srcHeight = srcImg.getHeight();
		int srcPixels[] = new int [srcWidth* srcHeight];
		srcImg.getRGB(srcPixels, 0 , srcWidth, 0, 0, srcWidth, srcHeight);
		for (int i = 0; i < srcWidth * srcHeight ; i++)
		{
			int x = i % srcWidth;
			int y = i / srcWidth;
			// The arithmetic >> 24 makes alpha negative when it is 128 or more, but the & 0xff
			// when repacking restores the original 8 bits.
			short alpha = (short)((srcPixels[x + y * srcWidth] & 0xff000000) >> 24);
			// Each color channel becomes 255 minus itself while alpha stays the same, so
			// 0xFF204060 becomes 0xFFDFBF9F.
			short r = (short)(255 - (short)((srcPixels[x + y * srcWidth] & 0xff0000) >> 16));
			short g = (short)(255 - (short)((srcPixels[x + y * srcWidth] & 0xff00) >> 8));
			short b = (short)(255 - (short)((srcPixels[x + y * srcWidth] & 0xff)));
			srcPixels[i] = 
			((alpha & 0xff) << 24) |
			((r & 0xff) << 16) |
			((g & 0xff) << 8) |
			((b & 0xff));
		}
		return Image.createRGBImage(srcPixels, srcWidth, srcHeight, true);
	}
	
	public static Image blurImage(Image srcImg)
	{
		int srcWidth = srcImg.getWidth();
		int srcHeight = srcImg.getHeight();
		int srcPixels[] = new int [srcWidth* srcHeight];
		srcImg.getRGB(srcPixels, 0 , srcWidth, 0, 0, srcWidth, srcHeight);
		// The copy means pixels on the one-pixel border keep their original color, because the
		// loop only rewrites interior pixels. An image less than 3 pixels wide or tall comes back
		// unchanged.
		int blurPixels[] = new int [srcWidth* srcHeight];
		System.arraycopy(srcPixels, 0, blurPixels, 0, srcPixels.length);
		for (int i = 0; i < srcWidth * srcHeight ; i++)
		{
			int x = i % srcWidth;
			int y = i / srcWidth;
			// All neighbours are read from srcPixels, not blurPixels, so each result uses the
			// original colors and not values blurred earlier in the same pass.
			if(x > 0 && x < srcWidth -1 && y > 0 && y < srcHeight -1)
			{
				short[] sample1 = new short[3];
				short[] sample2 = new short[3];
				short[] sample3 = new short[3];
				short[] sample4 = new short[3];
				sample1[0] = (short)((srcPixels[x-1 + y * srcWidth] & 0xff0000) >> 16);
				sample2[0] = (short)((srcPixels[x + (y-1) * srcWidth] & 0xff0000) >> 16);
				sample3[0] = (short)((srcPixels[x+1 + y * srcWidth] & 0xff0000) >> 16);
				sample4[0] = (short)((srcPixels[x + (y+1) * srcWidth] & 0xff0000) >> 16);
				sample1[1] = (short)((srcPixels[x-1 + y * srcWidth] & 0xff00) >> 8);
				sample2[1] = (short)((srcPixels[x + (y-1) * srcWidth] & 0xff00) >> 8);
				sample3[1] = (short)((srcPixels[x+1 + y * srcWidth] & 0xff00) >> 8);
				sample4[1] = (short)((srcPixels[x + (y+1) * srcWidth] & 0xff00) >> 8);
				sample1[2] = (short)((srcPixels[x-1 + y * srcWidth] & 0xff));
				sample2[2] = (short)((srcPixels[x + (y-1) * srcWidth] & 0xff));
				sample3[2] = (short)((srcPixels[x+1 + y * srcWidth] & 0xff));
				sample4[2] = (short)((srcPixels[x + (y+1) * srcWidth] & 0xff));
				short alpha = (short)((srcPixels[x + y * srcWidth] & 0xff000000) >> 24);
				// Averages the pixel with its left, top, right and bottom neighbours, and adds 2
				// so the division by 5 rounds instead of truncating. Example: 10, 11, 12, 13 and
				// 14 give (60 + 2) / 5 = 12. Alpha is taken only from the center pixel.
				short r = (short)((sample1[0] + sample2[0] + sample3[0] + sample4[0] + 2 + (short)((srcPixels[i] & 0xff0000) >> 16))/5);
				short g = (short)((sample1[1] + sample2[1] + sample3[1] + sample4[1] + 2 + (short)((srcPixels[i] & 0xff00) >> 8))/5);
				short b = (short)((sample1[2] + sample2[2] + sample3[2] + sample4[2] + 2 + (short)((srcPixels[i] & 0xff)))/5);
				blurPixels[i] = 
				((alpha & 0xff) << 24) |
				((r & 0xff) << 16) |
				((g & 0xff) << 8) |
				((b & 0xff));
			}
		}
		return Image.createRGBImage(blurPixels, srcWidth, srcHeight, true);
	}
	
	public static Image grayscaleImage(Image srcImg)
	{
		int srcWidth = srcImg.getWidth();
		int srcHeight = srcImg.getHeight();
		int srcPixels[] = new int [srcWidth* srcHeight];
		srcImg.getRGB(srcPixels, 0 , srcWidth, 0, 0, srcWidth, srcHeight);
		for (int i = 0; i < srcWidth * srcHeight ; i++)
		{
			int x = i % srcWidth;
			int y = i / srcWidth;
			short alpha = (short)((srcPixels[x + y * srcWidth] & 0xff000000) >> 24);
			// Plain average of the three channels, truncated: r 200, g 100, b 0 gives 100, which
			// is then written to all three channels.
			short val = (short)(
			((short)((srcPixels[x + y * srcWidth] & 0xff0000) >> 16) +
			(short)((srcPixels[x + y * srcWidth] & 0xff00) >> 8) +
			(short)(srcPixels[x + y * srcWidth] & 0xff))/3);
			srcPixels[i] = 
			((alpha & 0xff) << 24) |
			((val & 0xff) << 16) |
			((val & 0xff) << 8) |
			((val & 0xff));
		}
		return Image.createRGBImage(srcPixels, srcWidth, srcHeight, true);
	}
	
	public static Image darkenImage(Image srcImg, int amount)
	{
		int srcWidth = srcImg.getWidth();
		int srcHeight = srcImg.getHeight();
		int srcPixels[] = new int [srcWidth* srcHeight];
		srcImg.getRGB(srcPixels, 0 , srcWidth, 0, 0, srcWidth, srcHeight);
		for (int i = 0; i < srcWidth * srcHeight ; i++)
		{
			int x = i % srcWidth;
			int y = i / srcWidth;
			short alpha = (short)((srcPixels[x + y * srcWidth] & 0xff000000) >> 24);
			short r = (short)((srcPixels[x + y * srcWidth] & 0xff0000) >> 16);
			short g = (short)((srcPixels[x + y * srcWidth] & 0xff00) >> 8);
			short b = (short)(srcPixels[x + y * srcWidth] & 0xff);
			// Each channel drops by amount and is held at 0: with amount 50, a channel of 30
			// becomes 0 and a channel of 120 becomes 70. Alpha is not changed.
			if((r = (short)(r - amount)) < 0)r = 0;
			if((g = (short)(g - amount)) < 0)g = 0;
			if((b = (short)(b - amount)) < 0)b = 0;
			srcPixels[i] = 
			((alpha & 0xff) << 24) |
			((r & 0xff) << 16) |
			((g & 0xff) << 8) |
			((b & 0xff));
		}
		return Image.createRGBImage(srcPixels, srcWidth, srcHeight, true);
	}
	
	public static Image brightenImage(Image srcImg, int amount)
	{
		int srcWidth = srcImg.getWidth();
		int srcHeight = srcImg.getHeight();
		int srcPixels[] = new int [srcWidth* srcHeight];
		srcImg.getRGB(srcPixels, 0 , srcWidth, 0, 0, srcWidth, srcHeight);
		for (int i = 0; i < srcWidth * srcHeight ; i++)
		{
			int x = i % srcWidth;
			int y = i / srcWidth;
			short alpha = (short)((srcPixels[x + y * srcWidth] & 0xff000000) >> 24);
			short r = (short)((srcPixels[x + y * srcWidth] & 0xff0000) >> 16);
			short g = (short)((srcPixels[x + y * srcWidth] & 0xff00) >> 8);
			short b = (short)(srcPixels[x + y * srcWidth] & 0xff);
			// A channel above 255 - amount is set to 255, and any other channel has amount added,
			// so it ends at 255 or below. With amount 60, 200 becomes 255, 195 becomes 255 by
			// adding, and 100 becomes 160.
			if ((255-amount) < r)r = 255; else r = (short)(r + amount);
			if ((255-amount) < g)g = 255; else g = (short)(g + amount);
			if ((255-amount) < b)b = 255; else b = (short)(b + amount);
			srcPixels[i] = 
			((alpha & 0xff) << 24) |
			((r & 0xff) << 16) |
			((g & 0xff) << 8) |
			((b & 0xff));
		}
		return Image.createRGBImage(srcPixels, srcWidth, srcHeight, true);
	}
}
