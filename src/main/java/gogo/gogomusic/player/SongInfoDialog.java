/*
 * Shows a dialog with one score's tags, its folder and location taken from its path, and, outside
 * SharedState mode, its practice history read through a ScoreIndexFile. The dialog switches
 * between three table panels (info, history list and a drawn score chart) by toggling their
 * visibility. The two image buttons drive this, and so does a D-pad focus index kept in
 * currentCheckedID. onKeyUp moves that index and highlights the matching button, and
 * dispatchKeyEvent acts on it when Enter, L1 or D-pad center is released. In SharedState mode the
 * other layout is used, the history controls are hidden and no ScoreIndexFile is created, which
 * the key handler checks for.
 */
package gogo.gogomusic.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.AppConfig;
import app.device.link.SharedState;

import java.util.ArrayList;

public class SongInfoDialog extends Dialog
{
    private ScoreListAdapter adapter;
    private ImageView imageView;
    /**
     * Null in SharedState mode; dispatchKeyEvent tests it before opening any history panel.
     */
    private ScoreIndexFile instance;
    private TextView textViewAlbum;
    private TextView textViewCoins;
    private TextView textViewFilename;
    private TextView textViewFolder;
    private TextView textViewGenre;
    private TextView textViewLocation;
    private TextView textViewName;
    private TextView textViewSinger;
    private TableLayout tbHistory;
    private TableLayout tbImage;
    private TableLayout tbInfo;
    /**
     * Keyboard focus: -1 until an arrow key is released, then 0 for btnDetail or 1 for btnChart.
     */
    private int currentCheckedID = -1;
    private ImageButton btnRetrun;
    private TextView title;
    private ImageButton btnDetail;
    private ImageButton btnChart;
    private TextView zanwu;
    private ListView listViewHistory;
    private Context context;

    /**
     * fileDir is the score's full path; it feeds both the folder and location labels and the
     * ScoreIndexFile.
     */
    public SongInfoDialog(Context context, CharSequence name, CharSequence singer, CharSequence album, CharSequence genre, CharSequence filename, String fileDir)
    {
        super(context);
        this.context = context;
        // Window features have to be requested before setContentView, so this call comes first.
        requestWindowFeature(1);
        if (SharedState.enabled)
        {
            this.setContentView(R.layout.dialogssinfoscc);
        }
        else
        {
            this.setContentView(R.layout.dialogssinfo);
        }
        btnRetrun = (ImageButton) findViewById(R.id.dialogssinforeturn1);
        title = (TextView) findViewById(R.id.dialogssinfoTopTitle);
        textViewName = (TextView) findViewById(R.id.ssinfo1);
        textViewFilename = (TextView) findViewById(R.id.ssinfo2);
        textViewSinger = (TextView) findViewById(R.id.ssinfo3);
        textViewAlbum = (TextView) findViewById(R.id.ssinfo4);
        textViewGenre = (TextView) findViewById(R.id.ssinfo5);
        textViewFolder = (TextView) findViewById(R.id.ssinfo7);
        textViewLocation = (TextView) findViewById(R.id.ssinfo8);
        textViewCoins = (TextView) findViewById(R.id.ssinfo9);
        btnDetail = (ImageButton) findViewById(R.id.ssinfoButtonDetail);
        btnChart = (ImageButton) findViewById(R.id.ssinfoButtonImage);
        zanwu = (TextView) findViewById(R.id.ssinfoTextViewNull);
        listViewHistory = (ListView) findViewById(R.id.ssinfoListView1);
        tbInfo = (TableLayout) findViewById(R.id.ssinfoTableLayoutInfo);
        tbHistory = (TableLayout) findViewById(R.id.ssinfoTableLayoutHistory);
        tbImage = (TableLayout) findViewById(R.id.ssinfoTableLayoutHistoryImage);
        imageView = (ImageView) findViewById(R.id.imgWXQRL);

        textViewName.setText(name);
        textViewSinger.setText(singer);
        textViewAlbum.setText(album);
        textViewGenre.setText(genre);
        showLocation(fileDir);
        textViewFilename.setText(filename);

        // In that build the logo, the h1 and h2 views and the filename and album labels are
        // hidden.
        if (AppConfig.oemBexsm)
        {
            ImageView topClef = (ImageView) findViewById(R.id.dialogssinfoLogo);
            topClef.setVisibility(View.GONE);
            findViewById(R.id.h1).setVisibility(View.GONE);
            findViewById(R.id.h2).setVisibility(View.GONE);
            textViewFilename.setVisibility(View.GONE);
            textViewAlbum.setVisibility(View.GONE);
        }

        btnRetrun.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SongInfoDialog.this.cancel();
            }
        });
        if (SharedState.enabled)
        {
            btnDetail.setVisibility(View.GONE);
            btnChart.setVisibility(View.GONE);
            textViewCoins.setVisibility(View.GONE);
            textViewFolder.setVisibility(View.GONE);
            textViewLocation.setVisibility(View.GONE);
        }
        else
        {
            // instance is created only here, so every history and chart action depends on this
            // branch.
            instance = new ScoreIndexFile(fileDir, this.context);
            btnDetail.setOnClickListener(clickListener);
            btnChart.setOnClickListener(clickListener);
            // getLastPlayed() supplies two numbers: endBar is shown as the coin count and startBar
            // as the score, the same value that drawChart plots.
            textViewCoins.setText("历史最多获得金币 " + this.instance.getLastPlayed().endBar + "枚" + "  (" + "成绩 " + this.instance.getLastPlayed().startBar + "分" + ")");
            // Opens on the info panel.
            showInfo();
        }
    }

    // Maps a score of 0..100 to a y coordinate on the chart.
    private int computeY(int score, int imgH, int yMargin)
    {
        // With imgH 240 and yMargin 30, as drawChart passes them, score 0 gives 210 (on the x
        // axis), 50 gives 105 and 100 gives 0; integer division truncates, so 33 gives 240 - 69 -
        // 30 = 141.
        return imgH - ((score * (imgH - yMargin)) / 100) - yMargin;
    }

    /**
     * Paints a 3 by 3 block of red points centred on the given point and leaves the paint red, so
     * callers set the colour again before drawing anything else.
     */
    private void drawMarker(int x2, int y2, Canvas canvas, Paint paint)
    {
        paint.setColor(Color.RED);
        canvas.drawPoint(x2, y2, paint);
        canvas.drawPoint(x2 - 1, y2, paint);
        canvas.drawPoint(x2 + 1, y2, paint);
        canvas.drawPoint(x2, y2 - 1, paint);
        canvas.drawPoint(x2, y2 + 1, paint);
        canvas.drawPoint(x2 - 1, y2 - 1, paint);
        canvas.drawPoint(x2 - 1, y2 + 1, paint);
        canvas.drawPoint(x2 + 1, y2 - 1, paint);
        canvas.drawPoint(x2 + 1, y2 + 1, paint);
    }

    /**
     * Expects str as root/title/folders/file: with root '/r' and str '/r/a/b/c/x', temp1 is
     * 'a/b/c/x', title 'a', temp2 'b/c/x' and location 'b/c'; 47 is the '/' character.
     */
    private void showLocation(String str)
    {
        String location = "";
        if (str.indexOf(AppGlobals.getRootPath()) >= 0)
        {
            String title = "";
            try
            {
                // The substring steps count from the start of str, as if it began with the root
                // path.
                String temp1 = str.substring(AppGlobals.getRootPath().length() + 1);
                title = temp1.substring(0, temp1.indexOf(47));
                String temp2 = temp1.substring(temp1.indexOf(47) + 1);
                location = temp2.substring(0, temp2.lastIndexOf(47));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Swaps a matching folder name for the subtitle at the same index; without a match the
            // raw folder name stays.
            for (int i = 0; i < AppGlobals.getTitleCount(); i++)
            {
                if (AppGlobals.getTitles()[i].equals(title))
                {
                    title = AppGlobals.getSubtitles()[i];
                    break;
                }
            }
            this.textViewFolder.setText(title);
        }
        else
        {
            // Paths outside the root show the same fixed text in both labels.
            this.textViewFolder.setText("未知");
            location = "未知";
        }
        this.textViewLocation.setText(location);
    }

    /**
     * Draws the history on a 440 by 240 bitmap with the y axis at x 30 and the x axis at y 210,
     * the 30-pixel margin that computeY also uses.
     */
    private Bitmap drawChart()
    {
        ScoreIndexFile.Entry recordPre;
        ScoreIndexFile.Entry recordPost;
        ArrayList<ScoreIndexFile.Entry> records = this.instance.getSortedEntries();
        int imgW = 440;
        Bitmap curBitmap = Bitmap.createBitmap(440, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(curBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(-1);
        canvas.drawLine(30.0f, 0.0f, 30.0f, 240.0f, paint);
        canvas.drawLine(0.0f, 210.0f, 440.0f, 210.0f, paint);
        canvas.drawLine(30.0f, 0.0f, 25.0f, 5.0f, paint);
        canvas.drawLine(30.0f, 0.0f, 35.0f, 5.0f, paint);
        canvas.drawLine(440.0f, 210.0f, 435.0f, 205.0f, paint);
        canvas.drawLine(440.0f, 210.0f, 435.0f, 215.0f, paint);
        // Eleven ticks 21 pixels apart label scores 100 down to 0, so tick i sits at y = 21i,
        // exactly where computeY puts score (10 - i) * 10.
        for (int i = 0; i < 11; i++)
        {
            canvas.drawLine(27.0f, (i * 21) * 1.0f, 30.0f, (i * 21) * 1.0f, paint);
            canvas.drawText(((10 - i) * 10) + "", 10.0f, ((i * 21) + 12) * 1.0f, paint);
        }
        // For a null or empty list nothing beyond the axes is drawn.
        int len = records != null ? records.size() : 0;
        if (len >= 1)
        {
            // The last entry is plotted first at x 30 and its name labels the left end; the first
            // entry's name labels the right end.
            recordPost = records.get(len - 1);
            // Horizontal step per entry: with 4 entries it is 110, so the points land at x 30,
            // 140, 250 and 360.
            imgW = 440 / len;
            drawMarker(30, computeY(recordPost.startBar, 240, 30), canvas, paint);
            // Resets the paint away from the marker's red before drawing the label.
            paint.setColor(-1);
            canvas.drawText(recordPost.name, 32.0f, 226.0f, paint);
            if (len > 1)
            {
                canvas.drawText(records.get(0).name, 320.0f, 226.0f, paint);
            }
        }
        else
        {
            recordPost = null;
            imgW = 440;
        }
        int x = 30;
        // Walks from the second-last entry back to the first, each step drawing the new marker and
        // a line from the previous point; with fewer than two entries the start index is negative
        // and the loop does not run.
        for (int i2 = len - 2; i2 >= 0; i2--)
        {
            int x3 = x + imgW;
            recordPre = records.get(i2);
            drawMarker(x3, computeY(recordPre.startBar, 240, 30), canvas, paint);
            paint.setColor(-16711936);
            canvas.drawLine(x, computeY(recordPost.startBar, 240, 30), x3, computeY(recordPre.startBar, 240, 30), paint);
            recordPost = recordPre;
            x = x3;
        }
        return curBitmap;
    }

    /**
     * Fills the list from the sorted entries, shows the empty-state text when getEntries() is
     * empty, and then shows the dialog itself.
     */
    public void showHistoryList()
    {
        this.title.setText("练习记录列表");
        this.tbHistory.setVisibility(View.VISIBLE);
        this.tbInfo.setVisibility(View.GONE);
        this.tbImage.setVisibility(View.GONE);
        this.adapter = new ScoreListAdapter(this.context);
        this.adapter.setResults(this.instance.getSortedEntries());
        this.adapter.notifyDataSetChanged();
        listViewHistory.setAdapter(this.adapter);
        if (this.instance.getEntries().size() > 0)
        {
            this.zanwu.setVisibility(View.GONE);
        }
        else
        {
            this.zanwu.setVisibility(View.VISIBLE);
        }
        super.show();
    }

    /**
     * Rebuilds the chart bitmap on every call, so it reflects the current entries.
     */
    public void showChart()
    {
        tbInfo.setVisibility(View.GONE);
        tbHistory.setVisibility(View.GONE);
        tbImage.setVisibility(View.VISIBLE);
        this.title.setText("练习曲线图");
        this.imageView.setImageBitmap(drawChart());
    }

    public void showInfo()
    {
        tbInfo.setVisibility(View.VISIBLE);
        tbHistory.setVisibility(View.GONE);
        tbImage.setVisibility(View.GONE);
        this.title.setText("曲谱信息");
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when the
     * constructor attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == btnDetail)
            {
                showHistoryList();
            }
            else if (v == btnChart)
            {
                showChart();
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // These keys are consumed on both press and release, but only a release with a history
        // loaded opens the focused panel; while currentCheckedID is still -1 nothing happens.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            if (event.getAction() == KeyEvent.ACTION_UP && instance != null)
            {
                switch(currentCheckedID)
                {
                    case 0:
                    {
                        clickListener.onClick(btnDetail);
                        break;
                    }
                    case 1:
                    {
                        clickListener.onClick(btnChart);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles focus movement for every key release and reports each one as handled without calling
     * super.onKeyUp.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            // From the starting -1, left or up goes to -2 and is clamped to 0, so either direction
            // first focuses btnDetail.
            this.currentCheckedID--;
            if (this.currentCheckedID < 0)
            {
                this.currentCheckedID = 0;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            this.currentCheckedID++;
            if (this.currentCheckedID > 1)
            {
                this.currentCheckedID = 1;
            }
        }
        // Both backgrounds are cleared before the focused one is highlighted, so at most one
        // button looks selected.
        btnDetail.setBackgroundColor(Color.TRANSPARENT);
        btnChart.setBackgroundColor(Color.TRANSPARENT);
        ImageButton curButton;
        switch(currentCheckedID)
        {
            case 0:
            {
                curButton = btnDetail;
                break;
            }
            case 1:
            {
                curButton = btnChart;
                break;
            }
            default:
            {
                curButton = null;
                break;
            }
        }
        if (curButton != null)
        {
            curButton.setBackgroundColor(0xFF0C5DA5);
        }
        // Escape closes the dialog after the focus update above.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE)
        {
            cancel();
        }
        return true;
    }
}
