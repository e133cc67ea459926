/*
 * Shows a title-less dialog that browses directories from a fixed root folder and hands a chosen
 * directory back to the owning ActivitySpectrum. Directory paths are kept in a stack whose front
 * entry is the directory on screen. navigateTo pushes a path and goUp pops one, and each then
 * refills the AddItemAdapter through listDirectory and notifies it. Row taps come back from the
 * adapter as enterFolder, which descends, or selectItem, which passes the item to addLink and
 * closes the dialog.
 */
package gogo.gogomusic.filebrowser;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppConfig;

import java.io.File;
import java.util.ArrayList;

public class AddDirectoryDialog extends Dialog {

	private ActivitySpectrum activity;

	// 路径堆栈
	private ArrayList<String> pathStack;

	// 需要显示的ListView
	private ListView listView;

	// 显示在列表中的内容
	private AddItemAdapter listAdapter;

	// 返回上层和返回按钮
	private Button upButton, returnButton;

	public AddDirectoryDialog(ActivitySpectrum activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.local_add_dialog);
		this.activity = activity;
		listView = (ListView) findViewById(R.id.mainAddDialogListView);
		upButton = (Button) findViewById(R.id.mainAddDialogButtonUp);
		returnButton =(Button) findViewById(R.id.mainAddDialogButtonReturn);

		// The adapter holds this dialog so its row listeners can call selectItem and enterFolder;
		// it has no items until navigateTo below fills it.
		listAdapter = new AddItemAdapter(activity, this);
		listView.setCacheColorHint(0);
		listView.setAdapter(listAdapter);

		upButton.setOnTouchListener(touchListener);
		returnButton.setOnTouchListener(touchListener);

		pathStack = new ArrayList<String>();
		// This must run after pathStack and listAdapter exist, since navigateTo uses both; the
		// root becomes the single bottom entry of the stack.
		navigateTo("/sdcard/smartscale/");
	}

	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.mainAddDialogButtonReturn:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					returnButton.setBackgroundResource(R.drawable.back_pressed);
					break;
				case MotionEvent.ACTION_UP:
					returnButton.setBackgroundResource(R.drawable.back_default);
					// 点击"返回"按钮即退出文件浏览界面
					cancel();
					break;
				}
				break;
			case R.id.mainAddDialogButtonUp:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					upButton.setBackgroundResource(R.drawable.back_up_pressed);
					break;
				case MotionEvent.ACTION_UP:
					upButton.setBackgroundResource(R.drawable.back_up_default);
					// 点击"返回上层"按钮即返回上层目录
					goUp();
					break;
				}
				break;
			default:
				break;
			}
			// Returning false lets each button's own touch handling run as well as this listener.
			return false;
		}

	};

	/** 向上浏览 */
	private void goUp() {
		// Index 0 is the current directory, so a size of 1 means only the root remains. Example:
		// root, then folder A, gives [A, root]; one goUp removes A and lists root again, and a
		// second goUp only shows the toast.
		if (pathStack.size() > 1) {
			pathStack.remove(0);
			listAdapter.setItems(listDirectory(pathStack.get(0)));
			listAdapter.notifyDataSetChanged();
		} else {
			activity.showToast("已经返回到最顶层了");
		}
	}

	/** 转到指定目录显示, 并将其加入到目录堆栈中 */
	private void navigateTo(String path) {
		pathStack.add(0, path);
		listAdapter.setItems(listDirectory(path));
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * 列出指定路径中目录下的全部文件 注意!目前只显示目录, 不显示任何文件
	 */
	private ArrayList<TrackItem> listDirectory(String path) {
		ArrayList<TrackItem> list = new ArrayList<TrackItem>();
		File ioPath = new File(path);
		if (ioPath.exists()) {
			// This is an exact string match, so only this spelling of the root gets the seven
			// fixed folders. AppConfig must supply at least seven entries in both arrays, with
			// names[i] paired to dirs[i].
			if (path.equals("/sdcard/smartscale/")) {
				// 如果浏览的是根目录, 添加固定的几个目录
				for (int i = 0; i < 7; i++) {
					File iPath = new File(ioPath, AppConfig.getFolderDirs()[i]);
					list.add(new TrackItem(AppConfig.getFolderNames()[i], iPath.getAbsolutePath(), 6));
				}
			} else {
				// listFiles returns null when the path cannot be listed; that case shows a toast
				// and yields an empty list, as a path that does not exist also does. Plain files
				// are skipped.
				File[] files = ioPath.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							list.add(new TrackItem(files[i].getName(), files[i].getAbsolutePath(), 6));
						}
					}
				} else {
					activity.showToast("文件受保护无法打开");
				}
			}
		}
		return list;
	}
	
	/**
	 * 选择某一列表项
	 */
	public void selectItem(int position) {
		// 交给Activity处理选中的目录
		activity.addLink(listAdapter.getItems().get(position));
		// 取消对话框
		cancel();
	}
	
	/**
	 * 进入某个列表项
	 */
	public void enterFolder(int position) {
		TrackItem item = listAdapter.getItems().get(position);
		navigateTo(item.name);
	}

	@Override
	public void cancel() {
		super.cancel();
	}
}
