/*
 * Explains a runtime permission in a non-cancelable dialog before asking Android for it, and
 * tracks per permission whether a request is pending. requestPermission picks a request code,
 * records the permission and posts the dialog to the UI thread. OK calls
 * Activity.requestPermissions, and Cancel finishes the activity. The activity must forward
 * onRequestPermissionsResult here so that granted permissions stop counting as pending.
 * hasPermission queries the grant through a support-library helper when that class loads, and
 * otherwise reports true.
 */
package com.jalrevex.ring.scc.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Hashtable;

public class PermissionHelper {

	/**
	 * True means a request is pending, false means granted after a request, and an absent key
	 * means never requested.
	 */
	private Hashtable<String,Boolean> permissionRequested;
	
	Activity activity;
	
	public PermissionHelper(Activity acty){
		
		activity = acty;
		
		permissionRequested = new Hashtable<String,Boolean>();
		
	}
	
	/**
	 * Within this class it is only handed to runOnUiThread, so run executes on the UI thread and
	 * no new thread is started.
	 */
	class PermissionDialogThread extends Thread{
		
		final String permission;
		final int requestCode;
		final String message;
		
		PermissionDialogThread(String msg, String per, int reqCode){
			
			message = msg;
			permission = per;
			requestCode = reqCode;
			
		}
		
		class PermissionGrantListener implements DialogInterface.OnClickListener{

			final PermissionDialogThread dialogThread;
			
			PermissionGrantListener(PermissionDialogThread thread){
				
				dialogThread = thread;
				
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				
				activity.requestPermissions(new String[]{dialogThread.permission},dialogThread.requestCode);
				 
				
			}
			
		}
		
		class PermissionCancelListener implements DialogInterface.OnClickListener{

			final PermissionDialogThread dialogThread;
			
			PermissionCancelListener(PermissionDialogThread thread){
				
				dialogThread = thread;
				
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				activity.finish();
				
			}
			
		}
		
	
		@Override
		public void run() {
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			// A non-cancelable dialog forces a choice between the two buttons.
			dialogBuilder.setCancelable(false);
			dialogBuilder.setTitle("授权提醒");
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton("确定", new PermissionGrantListener(this));
			dialogBuilder.setNegativeButton("取消", new PermissionCancelListener(this));
			dialogBuilder.show();
			
		}
		
	}

	
	@TargetApi(Build.VERSION_CODES.M)
	private void showRationale(String permission,String message, int requestCode){
		
		activity.runOnUiThread(new PermissionDialogThread(message, permission, requestCode));
		
	}
	
	/**
	 * Read storage gives 1, write storage gives 2, and any other permission gives 0, so all other
	 * permissions share code 0.
	 */
	private int permissionCode(String permission){
		
		int code = 0;
		
		if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
			code = 1;
		}else if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			code = 2;
		}
		
		return code;
	}
	
	public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults){
		

		
		if(null != permissions && null != grantResults && grantResults.length > 0){
			
			// Only the first result is checked; if it is granted, every permission in the batch is
			// marked false.
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
				
				for(String itor : permissions){
					
					permissionRequested.put(itor, false);
					
				}
				
			}
			
		}
		
	}
	
	 @TargetApi(Build.VERSION_CODES.M)
		public void requestPermission(String permission, String message){
		
		int reqCode = permissionCode(permission);
		 
		// Both branches show the rationale; the first call for a permission also marks it as
		// pending.
		if(permissionRequested.get(permission) == null){
			
			permissionRequested.put(permission, true);
			
			 showRationale(permission, message, reqCode);
			
		 }else{
			 
			 showRationale(permission, message, reqCode);
			 
		 }
		
	}
	 
	 public boolean isRuntimePermissionSupported(){
		 
			 
			 if (Build.VERSION.SDK_INT >= 23) {
				 
				 return true;

			 }else{
				 
				return false;
				 
			 }
		 
	 }
	 
	 public boolean hasPermission(String permission){
		 
		 boolean hasPermission = true;
		 
		 // the permission is only queried when the support library class is present
		 try {
			 // Class.forName throws instead of returning null when the class is absent, so the
			 // catch leaves the default true.
			 Class<?> un = Class.forName("androidx.core.content.a");
			 if(null != un){
				 hasPermission = androidx.core.content.a_2.a(activity, permission) == PackageManager.PERMISSION_GRANTED;
			 }
		 } catch (ClassNotFoundException e) {
			 e.printStackTrace();
		 }
		 
		 
		 return hasPermission;
	 }
	 
	 public boolean isPermissionRequested(String permission){
		
		 // True only between requestPermission and a granted result.
		 if(permissionRequested.get(permission) != null){
			 
			 return permissionRequested.get(permission);
			 
		 }else{
			 
			 return false;
			 
		 }
		 
	 }
	 
	
}
