/*
 * Downloads an APK through the system DownloadManager into the public Downloads folder and stores
 * the download id in shared preferences. When the matching completion broadcast arrives, the
 * receiver unregisters itself and opens the downloaded file with an install view intent.
 */
package app.update;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

/**
 * Holds the DownloadManager fetched once from the context; the same context also registers the
 * receiver and starts the installer.
 */
@SuppressLint("NewApi")
public class ApkDownloader {
	private DownloadManager downloadManager;
	private Context context;

	public ApkDownloader(Context context) {
		this.downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		this.context = context;
	}

	/**
	 * filename is the name inside the Downloads directory; each call registers its own receiver.
	 */
	public void download(String url, String filename) {
		Uri uri = Uri.parse(url);
		final DownloadManager.Request request = new DownloadManager.Request(uri);
		// 指定下载到SDCard的“我的Downloads”目录下
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		// 设置一些基本显示信息
		request.setDescription("智能钢琴软件更新");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setMimeType("application/vnd.android.package-archive");
		request.allowScanningByMediaScanner();
		request.setVisibleInDownloadsUi(true);
		// 将下载请求加入下载队列，加入下载队列后会给该任务返回一个long型的id，
		// 通过该id可以取消任务，重启任务、获取下载的文件等等
		final long id = downloadManager.enqueue(request);
		// 保存id
		context.getSharedPreferences("downloadcomplete", Context.MODE_PRIVATE).edit()
				.putLong("refernece", id).commit();
		// 注册广播接收者，监听下载状态
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long refernece = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Completion broadcasts come for every download, so other ids are ignored and the
				// receiver stays registered until its own id completes.
				if (id != refernece) {
					return;
				}
				ApkDownloader.this.context.unregisterReceiver(this);
				Uri uri = downloadManager.getUriForDownloadedFile(id);
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(uri,
						"application/vnd.android.package-archive");
				// NEW_TASK lets startActivity work from a context that is not an activity.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ApkDownloader.this.context.startActivity(install);
			}
		};
		// 注册接受下载完成状态的广播
		IntentFilter filter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		context.registerReceiver(receiver, filter);
	}
}
