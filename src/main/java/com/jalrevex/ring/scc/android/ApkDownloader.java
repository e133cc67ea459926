/*
 * Queues an APK download with the system DownloadManager and saves it to the app's external
 * Downloads folder. A notification shows while it runs and stays after it completes. The download
 * id is saved in private preferences. A one-shot receiver is then registered for download-complete
 * broadcasts; all it does is unregister itself.
 */
package com.jalrevex.ring.scc.android;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

@SuppressLint("NewApi")
public class ApkDownloader {

private DownloadManager downloadManager;	
private Context context;
	
	public ApkDownloader(Context context) {
		super();
		this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		this.context = context;
	}

	public void download(Context context,String downloadPath,String fileName) {
		long reference;
		
		Uri uri=Uri.parse(downloadPath);
		DownloadManager.Request request=new DownloadManager.Request(uri);
		// The file goes into the app-specific external Downloads directory under fileName as
		// given, resolved through the context argument rather than the stored one.
		request.setDestinationUri(Uri.fromFile(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)));
		request.setDescription("晨曦智能钢琴软件更新");
		
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setMimeType("application/vnd.android.package-archive");
		request.allowScanningByMediaScanner();
		request.setVisibleInDownloadsUi(true);
		
		reference = downloadManager.enqueue(request); 
		
		 // 把当前下载的ID保存起来   
        SharedPreferences sPreferences = this.context.getSharedPreferences("downloadcomplete", Context.MODE_PRIVATE);   
        // commit writes synchronously, and the id is stored under the key spelled refernece, so
        // readers must use that exact key.
        sPreferences.edit().putLong("refernece", reference).commit();
        
        BroadcastReceiver receiver = new BroadcastReceiver() {  
			@Override 
            public void onReceive(Context context, Intent intent) {
              // Runs on the first download-complete broadcast of any download, then removes
              // itself.
              context.unregisterReceiver(this);
            }
          };
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        this.context.registerReceiver(receiver, intentFilter);
	}

}
