/*
 * Lists stored account names, each row with a delete button and a limits button. Delete asks for
 * confirmation in an AlertDialog. If the user accepts, the account is removed through the common
 * PlayerConfig and its name is dropped from the list. Limits opens the account and shows a
 * UserInfoLimitsDialog for it. Rows are recycled through a ViewHolder kept as the view tag.
 */
package gogo.gogomusic.filebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.PlayerConfig;

import java.util.ArrayList;

public class UserManagerAdapter extends BaseAdapter {

	private class ViewHolder {
		Button deleteButton;
		Button limitsButton;
		TextView nameView;
	}

	private Context context;
	private ArrayList<String> items;

	public UserManagerAdapter(Context context) {
		this.context = context;
	}

	public void confirmDelete(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.string_main_exit);
		// The message names the account and warns that all its records will be deleted and cannot
		// be restored.
		builder.setMessage(items.get(position) + "的信息记录都将被删除，并且此操作不可逆，请谨慎操作。你确定要要删除么？");
		builder.setPositiveButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// This reuses the position captured when the dialog opened. The account is removed
				// from storage first, then from the list object the caller passed to setItems, and
				// then the list is redrawn.
				PlayerConfig.removeAccount(items.get(position), context);
				items.remove(position);
				UserManagerAdapter.this.notifyDataSetChanged();
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.string_main_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	public void openLimits(int position) {
		// openAccount loads the account by name, and the dialog edits that object directly.
		PlayerConfig account = PlayerConfig.openAccount(items.get(position), context);
		new UserInfoLimitsDialog(context, account).show();
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return items.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.cssuserinfomanagerlist, null);
			holder.deleteButton = (Button) convertView.findViewById(R.id.userinfomanagerlistButtonDelete);
			holder.limitsButton = (Button) convertView.findViewById(R.id.userinfomanagerlistButtonLimits);
			holder.nameView = (TextView) convertView.findViewById(R.id.userinfomanagerlistTextViewName);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 设置按钮的响应
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(position);
			}
		});

		holder.limitsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLimits(position);
			}
		});

		holder.deleteButton.setVisibility(View.VISIBLE);

		// 文本设置
		holder.nameView.setText(items.get(position));
		convertView.setTag(holder);
		return convertView;
	}
}
