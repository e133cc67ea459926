/*
 * Stores game files on the device. initScaleDir picks a smartscale folder in the app's files
 * directory and, on first run, asks for a serial number that is saved there as the file sn.
 * ensureDirs runs in every file method except writeText: it creates that folder and its aquarium
 * subfolder, and it resets the static dataDir to the folder's parent, where relative paths then
 * resolve. initScaleDir must run first, because ensureDirs builds a File from scaleDir.
 */
package gogo.gogomusic.pets.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.aquarium.SaveStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SerialStorage extends SaveStore {
	
	/**
	 * Starts as "/flash/" and is replaced by ensureDirs; being static, all instances share the
	 * last value.
	 */
	private static  String dataDir = "/flash/";
	private String scaleDir = null;

	/**
	 * Makes sure the data directories exist.
	 */
	private void ensureDirs(){
		File scaleDirPath = new File(scaleDir);
		File parent = scaleDirPath.getParentFile();
		dataDir = parent.getAbsolutePath();
		// The trailing slash lets callers concatenate, so "save.dat" becomes "<files
		// dir>/save.dat".
		if( !dataDir.endsWith( "/"))
			dataDir = dataDir + "/";
		
		if(!scaleDirPath.exists()){
			scaleDirPath.mkdir();
		}
		File configDir = new File(scaleDirPath, "aquarium");
		
		if(!configDir.exists())
			configDir.mkdir();
	}
	

	@Override
	public String readText() {
		if(scaleDir != null) {
			File localDir = new File(scaleDir);
			File snDir = new File(localDir, "sn");
			// A file of ten bytes or fewer counts as no serial, and readText returns an empty
			// string for it.
			if(snDir.exists() && snDir.length()>10){
				return FileUtils.readString(snDir);
			}
					
		}
		return "";
	}
	
	/**
	 * create file directory
	 * 
	 * @param context
	 * @return
	 */
	public String initScaleDir(Context context){
		String currentDir = scaleDir;

		// An instance that already has a scaleDir returns it unchanged and does not prompt again.
		if (currentDir==null || currentDir.length()==0) {
			File filesDir = context.getFilesDir();
			File localDir = new File(filesDir, "smartscale");//create a file object named smartscale
			if(!localDir.exists()){
				localDir.mkdir();
			}
			
			// If mkdir failed, scaleDir stays null, and any file method that calls ensureDirs
			// cannot build its path.
			if(!localDir.exists()){
				currentDir = null;
			}else{
				currentDir = localDir.getAbsolutePath();
				
				File snDir = new File(localDir, "sn");
				boolean exists = snDir.exists();
				// Only an absent sn file triggers the prompt; an sn file that exists but is too
				// short gets no prompt.
				if(!exists)
					//Prompt to enter a serial number
					showSerialDialog("首次请输入序列号，以便绑定积分", context);
			}
		}
		scaleDir = currentDir;
		return currentDir;
	}
	
	/**
	 * 
	 * 删除指定路径的文件 ，排除路径都应该使用/
	 * @param text
	 */
	@Override
	public void writeText(String text) {
		// Deletes the file named by text under dataDir and writes nothing; dataDir is used as last
		// set, since ensureDirs is not called here.
		File pathName = new File(dataDir+text);				
		
		if(pathName.exists())
			pathName.delete();								
	}
	
	/**
	 * 以对话框的形式显示信息
	 * 
	 */
	public void showSerialDialog( String mess, final Context context){				   
		final EditText text= new EditText(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(mess);
        builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setView(text); 
		
		builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,int i) {
                    	// The dialog closes before validation, so an invalid entry shows a toast
                    	// but does not reopen the prompt.
                    	dialogInterface.cancel();                    	
                    	String name = text.getText().toString();
                    	// 34 characters long, with a hyphen after the first character
                    	boolean valid = name!=null && name.length()==34 && name.indexOf('-')>0;
                    	if( valid){
                    		File filesDir = context.getFilesDir();
                    		File localDir = new File(filesDir, "smartscale");
                    		// This is the same smartscale/sn file that initScaleDir checks for and
                    		// readText reads.
                    		FileUtils.writeString(new File(localDir, "sn"), name);			
                    		Toast.makeText(context, "序列号格式正确，已绑定成功", Toast.LENGTH_LONG).show();
                    	}else{
                    		Toast.makeText(context, "序列号格式不正确，未绑定成功", Toast.LENGTH_LONG).show();
                    	}
                    }
                });
		
		 builder.setNegativeButton("取消",
                 new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface,int i) {   
                    	 dialogInterface.cancel();
                    	 // Cancelling ends the whole process, so play cannot go on without an
                    	 // entry attempt.
                    	 System.exit(0);
                     }
                 });
		
		// Back presses and outside taps cannot close the dialog; only its two buttons can.
		builder.setCancelable(false);
		builder.show(); 		
	} 
	
	/**
	 * save data to flash
	 * @param path   path to save data
	 * @param data   data need to be saved
	 */
	@Override
	public void writeFile(String path, byte[] data) {
		ensureDirs();
		FileUtils.writeBytes(new File(dataDir + path), data);		
	}
	
	
	/**
	 * read data from flash
	 * @param path     path of the data
	 * @return       data
	 */
	@Override
	public byte[] readFile(String path) {
		ensureDirs();
		return FileUtils.readBytes(new File(dataDir + path));
	}


	@Override
	public OutputStream openOutput(String path) {
		ensureDirs();
		File f = new File(dataDir + path);
		try {
			if(!f.exists()){
				f.createNewFile();
			}
			// A new FileOutputStream truncates an existing file; if the file can't be created or
			// opened, the method returns null.
			return new FileOutputStream(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 
	 * 判断指定路径的文件是否存在 ，排除路径都应该使用/
	 * @param relPath
	 * @return
	 */
	@Override
	public boolean exists(String relPath) {
		ensureDirs();
		File file = new File(dataDir+relPath);
		return file.exists();		
	}
}
