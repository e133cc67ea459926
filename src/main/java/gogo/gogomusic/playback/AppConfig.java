/*
 * Holds process-wide settings as mutable static fields, which loadConfig fills in order. First,
 * checks for marker elements set the instrument and vendor flags. Next, the file at
 * reader.getFilePath() is parsed, if it exists, and each element is sent by name to a read helper.
 * Then a bundled resource, chosen by isOem, supplies the update link, category items and group.
 * Last, an "ssmidi" file sets the MIDI scan version. Later steps override earlier ones, so a
 * vendor element can clear isOem and change which resource is opened. saveMidiScan writes the
 * version back.
 */
package gogo.gogomusic.playback;

import java.io.File;
import java.io.InputStream;

public class AppConfig {
	public static int scaleMode = 1;
	public static int cpuCount = 2;
	public static int cpuSpeed = 1600;
	public static String instrumentType = "piano";
	public static boolean isViolin;
	public static boolean isEOrgan;
	public static boolean isOem;
	public static boolean isSpVendor;
	public static boolean isSea;
	public static boolean isBexsm;
	public static boolean isStandalone;
	public static boolean isCrc;
	public static String vendorName = "JALREVEX";
	/**
	 * pianoPaths, pianoLabels and pianoLevels are parallel arrays indexed by category slot, and
	 * readInstrumentItem overwrites their entries in place. The violin arrays work the same way.
	 */
	public static final String[] pianoPaths = {"classical", "popular", "piano", "practice", "jazzother", "jianpu", "exam", "local" };
	public static final String[] pianoLabels = {"古典曲谱", "流行曲谱", "钢琴曲谱", "钢琴教程", "爵士及其他", "简谱", "考级曲谱", "本地" };
	public static final String[] violinPaths = { "classical", "popular", "light", "practice", "practice2", "jianpu", "exam", "local" };
	public static final String[] violinLabels = { "古典曲谱", "流行曲谱", "轻音乐", "小提琴教程", "大提琴教程", "简谱", "考级曲谱", "本地" };
	public static final int[] pianoLevels = { 1, 1, 1, 2, 1, 1, 1, 0 };
	public static final int[] violinLevels = { 1, 1, 1, 1, 1, 1, 1, 0 };
	public static boolean configLoaded;
	public static int lowLevel = 5;
	public static int midLevel = 8;
	public static int highLevel = 9;
	public static int maxLevel = 0xa;
	public static int retryCount;
	public static boolean extendedMode;
	public static boolean midiScanEnabled;
	/**
	 * The default of 1 leaves scanning off, because loadConfig enables it only for values above 1.
	 */
	public static int midiScanVersion = 1;
	public static int displayWidth = 1280;
	public static int displayHeight = 800;
	public static int canvasWidth = 1280;
	public static int optionCount;
	public static boolean primaryEnabled;
	public static boolean secondaryEnabled;
	public static boolean auxiliaryEnabled;
	public static boolean reserveEnabled;
	public static int firstOption;
	public static int secondOption;
	public static boolean isTrial;
	public static int groupId = 0;
	public static boolean highDensity;
	public static boolean debugMode = false;
	public static boolean testMode = false;
	public static int haltCommand;
	public static String instrumentPath;
	public static boolean hasRecorder;
	public static boolean sysEnabled;
	public static boolean alternateMode;
	public static boolean compactMode;
	public static boolean freqGenEnabled = false;
	public static boolean debugEnabled;
	public static boolean useFallback;
	public static boolean showLog;
	public static String osName;
	public static String defaultLabel = "";
	public static String forumUrl = "https://www.vendor.example:8443/app/forum";
	public static int extraCount;
	
	/**
	 * SmartFFT's static initializer also calls this when osName is still null, because it may load
	 * before loadConfig runs.
	 */
	public static void detectOs() {
		osName = System.getProperty("os.name");
	}
	
	/**
	 * Both values are parsed as decimal. A bad value throws out of loadConfig, because the config
	 * file loop is not inside the try, so configLoaded stays false.
	 */
	private static void readCpuInfo(ConfigReader reader, int index) {
		String attr1 = reader.getAttribute(index, "number");
		String attr2 = reader.getAttribute(index, "speed");
		cpuCount = Integer.parseInt(attr1);
		cpuSpeed = Integer.parseInt(attr2);
		System.out.println("CPU info : " + cpuCount + "," + cpuSpeed);
	}
	
	public static void loadConfig(ConfigReader reader, File appDataDir) {
		int i;
		osName = System.getProperty("os.name");
		// These checks run before the file is parsed, so instrument and vendor elements read below
		// can override them.
		if (reader.hasElement("violin")) {
			AppConfig.isViolin = true;
			instrumentType = "violin";
		}
		if (reader.hasElement("oem/sp")) {
			isOem = true;
			isSpVendor = true;
		}
		if (reader.hasElement("oem/sea")) isSea = true;
		if (reader.hasElement("oem/crc")) isCrc = true;
		if (reader.hasElement("oem/bexsm")) isBexsm = true;
		File configFile = new File(reader.getFilePath());
		// When the file is absent, defaults and marker results are kept.
		if (configFile.exists()) {
			reader.parseFile(configFile);
			for (i = 0; i < reader.getElementCount(); ++i) {
				if (reader.getElementName(i).equals("cpu")) {
					readCpuInfo(reader, i);
				} else if (reader.getElementName(i).equals("instrument")) {
					readInstrument(reader, i);
				} else if (reader.getElementName(i).equals("command")) {
					readCommand(reader, i);
				} else if (reader.getElementName(i).equals("vendor")) {
					readVendor(reader, i);
				} else if (reader.getElementName(i).equals("plugin")) {
					readPlugin(reader, i);
				}
			}
		}
		InputStream is;
		try {
			is = reader.openResource(isOem ? "config/urioem.xml" : "config/uri.xml");
			if (is != null) {
				reader.parseStream(is);
				for (i = 0; i < reader.getElementCount(); ++i) {
					if (reader.getElementName(i).equals("update")) {
						readUpdateUrl(reader, i);
					} else if (reader.getElementName(i).equals("mainitem")) {
						readInstrumentItem(reader, i);
					} else if (reader.getElementName(i).equals("res")) {
						readGroup(reader, i);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("is oem version " + isOem);
		// This is set even when either source was missing or failed partway.
		configLoaded = true;
		
		File ssmidi = new File(appDataDir, "ssmidi");
		if (ssmidi.exists()) {
			String content = FileUtils.readText(ssmidi);
			// Non-numeric content keeps the previous version. For example, "3" enables scanning,
			// while "1" or "x" leaves it off.
			try {
				midiScanVersion = Integer.parseInt(content);
			} catch (Exception e) {
			}
			if (midiScanVersion > 1) midiScanEnabled = true;
			System.out.println("midiscan version " + midiScanVersion);
		}
	}
	
	/**
	 * Writes only when scanning is enabled, so a version of 1 is never saved from here.
	 */
	public static void saveMidiScan(File appDir) {
		if (midiScanEnabled) {
			FileUtils.writeText(new File(appDir, "ssmidi"), "" + midiScanVersion);
		}
	}
	
	private static void readCommand(ConfigReader reader, int index) {
		String name = reader.getAttribute(index, "name");
		if (name.equals("halt")) {
			String attr2 = reader.getAttribute(index, "value");
			// The value is hexadecimal, so "1f" gives 31. Commands other than "halt" are ignored.
			haltCommand = Integer.parseInt(attr2, 16);
			System.out.println("command halt : " + haltCommand);
		}
	}
	
	/**
	 * Any name is stored in instrumentType. "e-organ" sets isEOrgan and clears isViolin, "piano"
	 * clears isViolin, and "violin" sets it. Other names leave the flags alone, and isEOrgan is
	 * never cleared here.
	 */
	private static void readInstrument(ConfigReader reader, int index) {
		instrumentType = reader.getAttribute(index, "name");
		if (instrumentType.equals("e-organ")) {
			isEOrgan = true;
			isViolin = false;
		}
		if (instrumentType.equals("piano")) {
			isViolin = false;
		}
		if (instrumentType.equals("violin")) {
			isViolin = true;
		}
		System.out.println("instrument info : " + instrumentType);
	}

	/**
	 * The index picks a slot in the eight-entry arrays. An index outside 0 to 7 throws, and
	 * loadConfig catches it and skips later items. An ins value other than piano or violin is
	 * ignored.
	 */
	private static void readInstrumentItem(ConfigReader reader, int index) {
		String ins = reader.getAttribute(index, "ins");
		String idx = reader.getAttribute(index, "index");
		String nm = reader.getAttribute(index, "name");
		String pth = reader.getAttribute(index, "path");
		String lvl = reader.getAttribute(index, "lvl");
		int i = Integer.parseInt(idx);
		if (ins.equals("piano")) {
			pianoPaths[i] = pth;
			pianoLabels[i] = nm;
			pianoLevels[i] = Integer.parseInt(lvl);
		} else if (ins.equals("violin")) {
			violinPaths[i] = pth;
			violinLabels[i] = nm;
			violinLevels[i] = Integer.parseInt(lvl);
		}
	}
	
	private static void readPlugin(ConfigReader reader, int index) {
		String name = reader.getAttribute(index, "name");
		String status = reader.getAttribute(index, "status");
		// Only the exact status "enable" turns freqgen on; any other status turns it off.
		if (name.equals("freqgen")) {
			freqGenEnabled = status.equals("enable");
		}
	}
	
	private static void readGroup(ConfigReader reader, int index) {
		groupId = Integer.parseInt(reader.getAttribute(index, "group"));
	}
	
	private static void readUpdateUrl(ConfigReader reader, int index) {
		forumUrl = reader.getAttribute(index, "url");
	}
	
	/**
	 * Only the default vendor name clears isOem, and every other name sets it. "SP" also sets
	 * isSpVendor, which is never cleared here.
	 */
	private static void readVendor(ConfigReader reader, int index) {
		vendorName = reader.getAttribute(index, "name");
		if (vendorName.equals("JALREVEX")) {
			isOem = false;
		} else {
			if (vendorName.equals("SP")) {
				isSpVendor = true;
			}
			isOem = true;
		}
	}
}
