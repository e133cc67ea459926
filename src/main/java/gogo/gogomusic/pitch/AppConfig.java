/*
 * Holds process-wide settings as public static fields and fills them from XML through loadConfig,
 * whose flags should be read only after it runs; initialized turns true near its end. loadConfig
 * first sets edition flags from elements the reader already reports. It then parses the reader's
 * own file and hands each cpu, instrument, command, vendor and plugin element to a small parser.
 * Next it reads an edition-specific uri resource for the update URL, menu entries and group, and
 * menu entries overwrite slots in the parallel piano and violin arrays. Last it reads a saved MIDI
 * scan version, which saveMidiVersion writes back.
 */
package gogo.gogomusic.pitch;

import java.io.File;
import java.io.InputStream;

public class AppConfig {
	
	
	/**
	 * Set by loadConfig after both XML passes, even when the uri pass fails; the ssmidi step runs
	 * after it.
	 */
	public static boolean initialized;
	
	public static int maxSlots = 8;
	public static int retryCount;
	
	/**
	 * Stays 1 unless the ssmidi file parses to an integer; a value above 1 switches
	 * midiScanEnabled on.
	 */
	public static int midiVersion = 1;
	
	public static int groupIndex;
	
	/**
	 * Both CPU fields keep their defaults unless the config file has a cpu element.
	 */
	public static int cpuSpeed = 1600;
	/**
	 * Overwritten by each res element in the uri resource, so the last one wins.
	 */
	public static int groupId = 0;
	
	public static int cpuCores = 2;
	
	public static boolean spEdition = false;
	public static boolean featureQ = false;
	public static int maxTracks = 9;
	public static boolean featureR = false;
	
	public static String defaultInstrument = "piano";
	public static boolean violinEnabled = false;
	
	
	public static boolean featureEnabled = false;
	
	public static int maxWidth = 1280;
	
	public static int counter;
	public static boolean featureO = false;
	

	public static int screenWidth = 1280;
	public static int screenHeight = 800;
	
	public static String osName = null;
	
	public static boolean oemEdition = false;
	
	public static int defaultLevel = 5;
	
	public static int sessionCount = 0;
	public static int maxVoices = 10;
	
	/**
	 * Parsed from a hexadecimal attribute, so a value of 1F gives 31.
	 */
	public static int haltCode;
	public static boolean flagP = false;
	public static boolean flagM = false;
	
	public static boolean flagK = false;
	public static boolean flagO = false;
	
	public static int midiSaveVersion;
	public static boolean debugFlag = false;
	public static boolean verboseFlag = false;
	
	public static boolean freqGenEnabled;
	public static boolean midiScanEnabled;
	
	public static boolean oemCrc = false;
	public static boolean oemSea = false;
	public static boolean flagC0 = false;
	public static boolean flagD0 = false;
	
	public static boolean spEdition2 = false;
	
	public static boolean flagN = false;
	public static boolean flagX = false;
	
	public static boolean oemBexsm = false;
	public static boolean eOrganEnabled = false;
	
	public static boolean flagJ = false;
	public static boolean flagH = false;
	
	public static String instrumentKey = null;
	
	public static String extraInfo = "";
	public static String vendorName = "JALREVEX";
	
	/**
	 * Replaced by the url attribute of any update element in the uri resource.
	 */
	public static String serverUrl = "http://forum.example:8080/app/forum";

	// Mode, layout and device switches the screens read; the screens set the ones they detect.
	public static boolean appMode;
	public static boolean bluetoothFound;
	public static boolean bluetoothPaired;
	public static boolean bluetoothReady;
	public static boolean bluetoothRing;
	public static boolean clipBottom;
	public static boolean compactHeader;
	public static boolean configLoaded;
	public static boolean deviceEventsEnabled;
	public static boolean deviceMode;
	public static boolean directMode;
	public static boolean disableHardwareMidi;
	public static boolean disableUsb;
	public static boolean enlarged;
	public static boolean extendedLeadIn;
	public static boolean externalMode;
	public static boolean extraIndent;
	public static boolean featureP;
	public static boolean fitToDevice;
	public static boolean fitToScreen;
	public static boolean fixedHeightMode;
	public static boolean forcePortrait;
	public static boolean gradingOverride;
	public static boolean gradingUnlocked;
	public static boolean gradingUnlockedExtra;
	public static boolean handlerMode;
	public static boolean highPrecisionPickup;
	public static boolean jumpEnabled;
	public static boolean keepModeOrder;
	public static boolean largeIcons;
	public static boolean largeScreen;
	public static boolean ledEnabled;
	public static boolean mediumScreen;
	public static boolean midHeightScreen;
	public static boolean oemMode;
	public static boolean oemSecondMode;
	public static boolean oemStyle;
	public static boolean remoteEnabled;
	public static boolean ringOnline;
	public static boolean simpleLayout;
	public static boolean singleScoreFile;
	public static boolean skipUpdateCheck;
	public static boolean smallScreen;
	public static boolean sparseNotes;
	public static boolean syncMode;
	public static boolean usbMicDevice;
	public static boolean usbMidiMode;
	public static boolean useCompanionAudio;
	public static boolean useMidiOutput;
	public static boolean wideScreen;
	public static boolean wirelessAccessory;
	public static boolean testMode;
	public static boolean rk30Device;
	public static int fixedHeight;
	public static int jumpEnd;
	public static int jumpStart;
	public static int level;
	public static int levelL;
	public static int playMode;
	public static int screenDpWidth;
	public static int speedMode;
	public static String deviceModel;
	
	/**
	 * Lets SmartFFT's static setup fill osName before loadConfig has run.
	 */
	public static void initOsName() {
		osName = System.getProperty("os.name");
	}
	
	/**
	 * Both attributes must be decimal integers; a missing or non-numeric one throws
	 * NumberFormatException out of loadConfig, since the first element loop has no catch.
	 */
	private static void parseCpu(XmlReader reader, int index) {
		String number = reader.getAttribute(index, "number");
		String speed = reader.getAttribute(index, "speed");
		cpuCores = Integer.parseInt(number);
		cpuSpeed = Integer.parseInt(speed);
		System.out.println("CPU info : "+cpuCores+","+cpuSpeed);
	}

	/**
	 * The reader is reused for three sources in order, so a vendor element in the config file
	 * decides which uri resource is read next. Within the file, a later instrument or vendor
	 * element overwrites what an earlier one set.
	 */
	public static void loadConfig(XmlReader reader, File midiUserFile) {
		osName = System.getProperty("os.name");
		// These checks run before parseFile, so they see whatever the reader holds on entry.
		if (reader.hasElement("violin")) {
			violinEnabled = true;
			defaultInstrument = "violin";
		}
		if(reader.hasElement("oem/sp")) {
		    oemEdition = true;
		    spEdition = true;
		}
		if(reader.hasElement("oem/sea")) {
		    oemSea = true;
		}
        if(reader.hasElement("oem/crc")) {
            oemCrc = true;
        }
        if(reader.hasElement("oem/bexsm")) {
            oemBexsm = true;
        }
		File file = new File(reader.getFilePath());
		// A missing file skips this pass and leaves the defaults in place.
		if (file.exists()) {
			reader.parseFile(file);
			for (int i = 0; i < reader.getElementCount(); ++i) {
				if (reader.getElementName(i).equals("cpu")) {
					parseCpu(reader, i);
				} else 
					if (reader.getElementName(i).equals("instrument")) {
					parseInstrument(reader, i);
				} else if (reader.getElementName(i).equals("command")) {
					parseCommand(reader, i);
				} else if (reader.getElementName(i).equals("vendor")) {
					parseVendor(reader, i);	
				} else if (reader.getElementName(i).equals("plugin")) {
					parsePlugin(reader, i);
				}
			}
		}

		// Any exception here, such as a menu index outside 0 to 7 or a non-numeric lvl, is printed
		// and ends this pass; settings already applied stay.
		try {
			InputStream is=null;
			// oemEdition may have just been changed by a vendor element in the config file.
			if(AppConfig.oemEdition){ 
				is=reader.openResource("config/urioem.xml");
			} else 
				is=reader.openResource("config/uri.xml");
			
			if(is != null){
				reader.parseStream(is);
			    for (int i = 0; i < reader.getElementCount(); ++i) {
			        if (reader.getElementName(i).equals("update")) {
			            parseUrl(reader, i);
			        } else if (reader.getElementName(i).equals("mainitem")) {
			            parseMainItem(reader, i);
			        } else if (reader.getElementName(i).equals("res")) {
						parseGroup(reader, i);
					}
			    }
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("is oem version "+oemEdition);
		initialized = true;

		// An unparsable file leaves midiVersion at its prior value, which is still printed.
		File ssmidiFile = new File(midiUserFile, "ssmidi");
		if (ssmidiFile.exists()) {
			String midiVer = FileUtil.readText(ssmidiFile);
			try {
				midiVersion = Integer.parseInt(midiVer);
			} catch (Exception e) {
				}
			if (midiVersion > 1)
				midiScanEnabled = true;

			System.out.println("midiscan version " + midiVersion);
		}
	}

	/**
	 * Writes nothing unless midiScanEnabled is set, which loadConfig does only for a stored
	 * version above 1.
	 */
	public static void saveMidiVersion(File midiUserFile) {
		if (midiScanEnabled) {
			FileUtil.writeText(new File(midiUserFile, "ssmidi"), "" + midiVersion);
		}
	}

	/**
	 * Only a command named halt is handled; other names are ignored.
	 */
	private static void parseCommand(XmlReader reader, int index) {
		if (reader.getAttribute(index, "name").equals("halt")) {
			haltCode = Integer.parseInt(reader.getAttribute(index, "value"), 16);
			System.out.println("command halt : " + haltCode);
		}
	}

	/**
	 * The name replaces defaultInstrument whatever it is, and only e-organ, piano and violin
	 * change flags. eOrganEnabled is never cleared here by a later piano or violin element. Any
	 * other name leaves violinEnabled as it was.
	 */
	private static void parseInstrument(XmlReader reader, int index) {
		defaultInstrument = reader.getAttribute(index, "name");
		if(defaultInstrument.equals("e-organ")) {
		    eOrganEnabled = true;
		    violinEnabled = false;
		}
		if(defaultInstrument.equals("piano")) {
		    violinEnabled = false;
		}
		if (defaultInstrument.equals("violin")) {
			violinEnabled = true;
		}
		System.out.println("instrument info : " + defaultInstrument);
	}
	
	/**
	 * The index attribute picks which slot to overwrite in the three parallel arrays for ins piano
	 * or violin, and other ins values are ignored. The arrays are final but their elements are
	 * not, so this replaces the built-in key, display name and level for that slot.
	 */
	private static void parseMainItem(XmlReader reader, int index) {
		String ins = reader.getAttribute(index, "ins");
		String i=reader.getAttribute(index, "index");
		String name=reader.getAttribute(index, "name");
		String req= reader.getAttribute(index, "path");
		String level= reader.getAttribute(index, "lvl");
		int id = Integer.parseInt(i);
		if (ins.equals("piano")){
			pianoKeys[id]=req;
			pianoNames[id]=name;
			pianoLevels[id]=Integer.parseInt(level);
		} else if(ins.equals("violin")) {
			violinKeys[id]=req;
			violinNames[id]=name;
			violinLevels[id]=Integer.parseInt(level);
		}
	}

	/**
	 * Only freqgen is handled; any status but exactly enable turns it off, so a later element can
	 * disable an earlier one.
	 */
	private static void parsePlugin(XmlReader reader, int index) {
		String name = reader.getAttribute(index, "name");
		String status = reader.getAttribute(index, "status");
		if(name.equals("freqgen")) {
			freqGenEnabled = status.equals("enable");
		}
	}
	
	private static void parseGroup(XmlReader reader, int index) {
		String linkHint=reader.getAttribute(index, "group");
	    groupId = Integer.parseInt(linkHint);
	}
	
	private static void parseUrl(XmlReader reader, int index) {
	    serverUrl = reader.getAttribute(index, "url");
	}

	private static void parseVendor(XmlReader reader, int index) {
		vendorName = reader.getAttribute(index, "name");
		// Only the exact name "JALREVEX" clears oemEdition; any other name sets it, and "SP" also
		// sets spEdition, which nothing here clears.
		if (vendorName.equals("JALREVEX"))
			oemEdition = false;
		else{
		    if(vendorName.equals("SP"))
		        spEdition = true;
			oemEdition = true;
		}
	}
	
	/**
	 * Slot i of pianoKeys, pianoNames and pianoLevels describes one piano menu entry, and the
	 * violin arrays work the same way, with eight slots each.
	 */
	public static final String[] pianoKeys = {
		"classical",
		"popular",
		"piano",
		"practice",
		"jazzother",
		"jianpu",
		"exam",
		"local"
	};
	public static final String[] pianoNames = {
		"古典曲谱",
		"流行曲谱",
		"钢琴曲谱",
		"钢琴教程",
		"爵士及其他",
		"简谱",
		"考级曲谱",
		"本地",
	};
	public static final String[] violinKeys = {
		"classical",
		"popular",
		"light",
		"practice",
		"practice2",
	    "jianpu",
	    "exam",
	    "local",
	};
	public static final String[] violinNames = {
		"古典曲谱",
		"流行曲谱",
		"轻音乐",
		"小提琴教程",
		"大提琴教程",
		"简谱",
		"考级曲谱",
		"本地",
	};
	
	/**
	 * Default per-entry levels, replaced by a mainitem's lvl attribute.
	 */
	public static final int [] pianoLevels = {
		1,
		1,
		1,
		2,
		1,
		1,
		1,
		0,
	};
	
	public static final int [] violinLevels ={
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		0
	};
}
