/*
 * Clears cached history files under the storage base directory in three passes run by
 * clearHistory(). Regular files directly inside the check and appbox folders are all deleted. The
 * listed single files and the files in the account and medal folders are deleted only when empty.
 * Subfolders are not entered.
 */
package gogo.gogomusic.playback;

import gogo.gogomusic.common.Storage;
import java.io.File;

/**
 * 历史记录和缓存清理类
 * 负责清理history目录下的临时文件和空文件
 */
public class HistoryCleaner {
	/** 检查文件目录路径 */
	private static final String checkPath = Storage.getBaseDir() + "/history/check";
	/** 匿名奖牌文件路径 */
	private static final String anonymousMedalPath = Storage.getBaseDir() + "/history/medal/anony";
	/** 输出版本文件路径 */
	private static final String outVersionPath = Storage.getBaseDir()+ "/history/out_version";
	/** 输出歌曲结束文件路径 */
	private static final String outPlayEndPath = Storage.getBaseDir()+ "/history/out_play_end";
	/** 输出播放数据文件路径 */
	private static final String outPlayDataPath=Storage.getBaseDir()+"/history/out_play_data";
	/** 输入播放数据文件路径 */
	private static final String inPlayDataPath=Storage.getBaseDir()+"/history/in_play_data";
	/** 应用盒子文件目录路径 */
	private static final String appboxPath=Storage.getBaseDir()+"/history/appbox";
	/** 播放MIDI文件路径 */
	private static final String playMidPath=Storage.getBaseDir()+"/history/play.mid";
	/** 配置XML文件路径 */
	private static final String configXmlPath=Storage.getBaseDir()+"/history/config.xml";
	/** A文件路径 */
	private static final String aPath=Storage.getBaseDir()+"/history/A";
	/** AMPL文件路径 */
	private static final String amplPath=Storage.getBaseDir()+"/history/AMPL";
	
	/** 需要清空文件的目录路径数组 */
	private static final String[] dirPaths={
			checkPath,
			appboxPath
	};
	/** 需要检查空文件的文件路径数组 */
	private static final String[] filePaths={
			anonymousMedalPath,
			outVersionPath,
			outPlayEndPath,
			outPlayDataPath,
			inPlayDataPath,
			playMidPath,
			configXmlPath,
			aPath,
			amplPath
	};
	/**
	 * The anony entry of filePaths lies inside medal, so it can be checked twice;
	 * deleteIfZeroLength re-checks existence, so the second visit does nothing.
	 */
	private static final String accountPath = Storage.getBaseDir()+"/history/account";
	private static final String medalPath = Storage.getBaseDir()+"/history/medal";
	private static final String[] accountPaths = {
		accountPath,
		medalPath 
	};

	/**
	 * 清理应用的历史记录和缓存数据
	 * 按顺序执行：清理目录下的文件 → 删除特定的空文件 → 删除账户和奖牌目录下的空文件
	 */
	public static void clearHistory()
	{
		clearDirs();
		clearFiles();
		removeZeroMedal();
	}
	
	/**
	 * 清理指定目录下的所有文件
	 * 遍历dirPaths数组中的每个目录，删除其中的所有文件
	 */
	private static void clearDirs()
	{
		for (String path : dirPaths) {
			File f = new File(path);
			if (f.exists() && f.isDirectory())
				for (File g : f.listFiles()) {
					// Only files at the top level go; a subfolder and its contents stay.
					if (g.isFile())
						g.delete();
				}
		}
	}

	/**
	 * 清理指定的文件
	 * 删除filePaths数组中大小为0的文件
	 */
	private static void clearFiles()
	{
		for (String path : filePaths) {
			File f = new File(path);
			deleteIfZeroLength(f);
		}
	}

	/**
	 * 如果文件存在且大小为0，则删除该文件
	 * @param f 要检查的文件对象
	 */
	private static void deleteIfZeroLength(File f) {
		// Directories and missing paths are skipped, and a file with any content, even one byte,
		// is kept.
		if(f.exists() && f.isFile() && f.length() == 0) {
			System.err.println("find a zero file "+f.getPath());
			f.delete();
		}
	}
	
	/**
	 * 检查账户和奖牌目录下的所有文件，删除大小为0的文件
	 */
	private static void removeZeroMedal() {
		File f = null;
		for (String path : accountPaths) {
			f = new File(path);
			if (f.exists() && f.isDirectory()) {
				for (File g: f.listFiles())
					deleteIfZeroLength(g);
			}
		}
	}
}
