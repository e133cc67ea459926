package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The teacher's comment on an uploaded recording, as the comment query stored it in the
 * recording's index (RecordInfo details): when it came, from whom, the mark and the words.
 */
public class RecordInfoDialog extends AlertDialog {

	public RecordInfoDialog(Activity activity, RecordInfo info, String title, String path) {
		super(activity);
		setTitle(title);
		StringBuilder text = new StringBuilder();
		text.append("录音：").append(path).append('\n');
		if (info.hasComment()) {
			text.append("上传时间：").append(info.getComment()).append('\n');
		}
		if (info.isDetailed()) {
			text.append("评论时间：").append(info.getAlbum()).append('\n');
			text.append("老师：").append(info.getArtist()).append('\n');
			text.append("评分：").append(info.getTrackIndex()).append('\n');
			text.append("评语：").append(info.getGenre());
		} else {
			text.append("老师还没有评论");
		}
		setMessage(text.toString());
		setButton(BUTTON_POSITIVE, activity.getString(com.jalrevex.ring.R.string.string_main_ok),
				(OnClickListener) null);
	}
}
