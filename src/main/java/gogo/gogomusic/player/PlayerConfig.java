/*
 * Keeps the per-score playback settings and moves them between a binary file under the history
 * folder, the extras of a launching Intent and direct assignment. load reads a version header,
 * then the fields in a fixed order, and skips any field newer than the stored version so older
 * files keep the defaults. It writes a fresh file when none exists or reading fails. save always
 * writes every field under VERSION_CURRENT in that same order. Both load and assign force
 * scoreMode 2 and maxCount 3 when AppConfig.oemBexsm or SharedState.enabled is set, and every path
 * that changes scoreMode ends in applyScoreSetting, which copies it into the static
 * PlaybackController.enabled flag.
 */
package gogo.gogomusic.player;

import android.content.Intent;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.Logger;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.PlaybackController;
import app.device.link.SharedState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlayerConfig
{
    // File format versions: a field is only read when the stored version is at least the given one.
    private static int VERSION_FLAG_J = 1048834;
    private static int VERSION_SCORE = 1048832;
    private static int VERSION_TEMPO_MODE = 1048833;
    private static int VERSION_INPUT_MODE = 1048835;
    private static int VERSION_COUNTDOWN = 1048836;
    private static int VERSION_METRONOME = 1048837;
    private static int VERSION_MAX_COUNT = 1049088;
    private static int VERSION_FLAG_N = 1049089;
    private static int VERSION_RESET = 1049090;
    /**
     * Written as the header by save; only files carrying it hold the trailing scoreHidden boolean.
     */
    private static int VERSION_CURRENT = 1049091;
    /**
     * Stored as the int right after tempo; apart from load, only the volume Intent extra changes
     * it.
     */
    private int volume = 70;
    public int tempo = 10;
    public int startIndex = 0;
    public boolean recordEnabled = false;
    public boolean loopEnabled = true;
    public boolean tempoEnabled = false;
    public boolean sectionLoop = false;
    /**
     * applyScoreSetting turns PlaybackController.enabled on for any value above 0; applyIntent
     * only sets 0 to 3, while load takes whatever int is stored.
     */
    public int scoreMode = 0;
    /**
     * load also copies this into AppGlobals.currentTheme.
     */
    public int inputMode = 0;
    public boolean shadowEnabled = false;
    public int countdown = 1;
    public boolean metronomeEnabled = true;
    public int maxCount = 3;
    public boolean flagN = false;
    public boolean scoreHidden = false;
    public boolean lyricsEnabled = false;
    /** The keyboard hint of command 6, for this run only. */
    public boolean keyboardHint = false;
    /** Accompaniment of track 2 on its own quiet channel (SequencePlayer); no setting turns it on. */
    public boolean quietMode = false;
    /** DevicePlayer's output switch: 2 keeps its notes off the device; no setting sets it. */
    public int outputMode = 0;

    /**
     * Returns the settings stored for scoreId; the file name is scoreId with 'playerconfig.ini'
     * appended, so id 'abc' gives root/history/abcplayerconfig.ini.
     */
    public static PlayerConfig load(String scoreId)
    {
        PlayerConfig config = new PlayerConfig();

        File file = new File(AppGlobals.getRootPath() + "/" + "history" + "/" + scoreId + "playerconfig.ini");
        DataInputStream reader = null;
        // Stays true unless every read finishes, so a missing file or any exception, such as
        // EOFException on a short file, leads to a save of whatever was loaded so far, with
        // defaults filling the rest.
        boolean needsSave = true;
        try
        {
            if (file.exists())
            {
                reader = new DataInputStream(new FileInputStream(file));
                // The header decides which optional fields below exist; the fields must be read in
                // exactly the order save writes them.
                int version = reader.readInt();

                config.tempo = reader.readInt();
                config.volume = reader.readInt();
                config.loopEnabled = reader.readBoolean();
                config.tempoEnabled = reader.readBoolean();
                // Stored as an int; any positive value counts as enabled, matching the 1 or 0 that
                // save writes.
                if (reader.readInt() > 0)
                {
                    config.recordEnabled = true;
                }
                else
                {
                    config.recordEnabled = false;
                }

                if (version >= VERSION_SCORE)
                {
                    config.scoreMode = reader.readInt();
                }
                else
                {
                    // Files older than VERSION_SCORE hold a boolean here instead, mapped true to
                    // mode 2 and false to 0.
                    if (reader.readBoolean())
                    {
                        config.scoreMode = 2;
                    }
                    else
                    {
                        config.scoreMode = 0;
                    }
                }

                // Pushed at once, so PlaybackController follows the stored mode even if a later
                // read fails.
                config.applyScoreSetting();

                config.startIndex = reader.readInt();

                // From VERSION_INPUT_MODE on the mode is an int; from VERSION_TEMPO_MODE up to it,
                // a boolean where true maps to 0 and false to 1; older files keep 0.
                if(version >= VERSION_INPUT_MODE)
                {
                    config.inputMode = reader.readInt();
                }
                else if(version >= VERSION_TEMPO_MODE)
                {
                    config.inputMode = reader.readBoolean() ? 0 : 1;
                }
                // Runs for every existing file, so the theme follows the input mode even when no
                // input mode was stored.
                AppGlobals.currentTheme = config.inputMode;

                if(version >= VERSION_FLAG_J)
                {
                    config.shadowEnabled = reader.readBoolean();
                }

                if(version >= VERSION_COUNTDOWN)
                {
                    config.countdown = reader.readInt();
                }

                if (version >= VERSION_METRONOME)
                {
                    config.metronomeEnabled = reader.readBoolean();
                }

                if (version >= VERSION_MAX_COUNT)
                {
                    config.maxCount = reader.readInt();
                }

                // Coming between the reads, this override only touches scoreMode and maxCount, so
                // the rest of the file still loads; it reaches the file only if needsSave stays
                // true.
                if (AppConfig.oemBexsm || SharedState.enabled)
                {
                    config.scoreMode = 2;
                    config.maxCount = 3;
                    config.applyScoreSetting();
                }

                if (version >= VERSION_FLAG_N)
                {
                    config.flagN = reader.readBoolean();
                }

                if (version >= VERSION_RESET)
                {
                    // The stored value is read only to keep the stream aligned and is then
                    // discarded; sectionLoop always ends false.
                    reader.readBoolean();
                    config.resetSectionLoop();
                }

                if (version >= VERSION_CURRENT)
                {
                    // In SharedState mode the stored boolean is left unread; it is the last field,
                    // so no later read is shifted.
                    if (SharedState.enabled)
                    {
                        config.scoreHidden = false;
                    }
                    else
                    {
                        config.scoreHidden = reader.readBoolean();
                    }
                }

                needsSave = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (Exception e)
            {
            }
        }

        // Reached for a new file or after a failed read; save then rewrites the file under
        // VERSION_CURRENT.
        if (needsSave)
        {
            try
            {
                if(!file.exists())
                {
                    file.createNewFile();
                }
                PlayerConfig.save(scoreId, config);

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return config;
    }

    private void resetSectionLoop()
    {
        this.sectionLoop = false;
    }

    /**
     * Overwrites the file with every field in the order load reads them; a write failure is only
     * logged, and the stream is closed either way.
     */
    public static void save(String scoreId, PlayerConfig config)
    {
        File file = new File(AppGlobals.getRootPath() + "/" + "history" + "/" + scoreId + "playerconfig.ini");
        DataOutputStream writer = null;
        try
        {
            if(!file.exists())
            {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            writer = new DataOutputStream(fos);
            writer.writeInt(VERSION_CURRENT);
            writer.writeInt(config.tempo);
            writer.writeInt(config.volume);
            writer.writeBoolean(config.loopEnabled);
            writer.writeBoolean(config.tempoEnabled);
            // Goes out as int 1 or 0, which load reads back as an int above 0.
            writer.writeInt(config.recordEnabled ? 1 : 0);
            writer.writeInt(config.scoreMode);

            writer.writeInt(config.startIndex);
            writer.writeInt(config.inputMode);
            writer.writeBoolean(config.shadowEnabled);
            writer.writeInt(config.countdown);

            writer.writeBoolean(config.metronomeEnabled);
            writer.writeInt(config.maxCount);
            writer.writeBoolean(config.flagN);
            // Fills the VERSION_RESET slot that load reads and discards.
            writer.writeBoolean(false);

            writer.writeBoolean(config.scoreHidden);

            writer.flush();
        }
        catch (Exception e)
        {
            Logger.log("set", "writeError!");
        }

        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * The one bridge from scoreMode to the static PlaybackController.enabled: 0 disables it, and
     * any value above 0 enables it.
     */
    private void applyScoreSetting()
    {
        PlaybackController.enabled = scoreMode > 0;
    }

    /**
     * Overrides fields from the String extras of a launching Intent and returns the 'entrystate'
     * extra, or null when it is absent; a missing extra leaves its field unchanged.
     */
    public String applyIntent(Intent intent)
    {
        if (intent.getStringExtra("volume") != null)
        {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, and it is not
            // caught here.
            this.volume = Integer.parseInt(intent.getStringExtra("volume"));
        }
        if (intent.getStringExtra("opentempo") != null)
        {
            this.tempoEnabled = "true".equals(intent.getStringExtra("opentempo"));
        }
        if (intent.getStringExtra("recordstate") != null)
        {
            String recordState = intent.getStringExtra("recordstate");
            // Only '0', '1' and '2' change the flag; '1' and '2' both mean enabled, and any other
            // string keeps the current value.
            if ("0".equals(recordState))
            {
                this.recordEnabled = false;
            } else if ("1".equals(recordState) || "2".equals(recordState))
            {
                this.recordEnabled = true;
            }
        }
        if (intent.getStringExtra("openscore") != null)
        {
            String scoreState = intent.getStringExtra("openscore");
            if ("0".equals(scoreState))
            {
                this.scoreMode = 0;
            }
            else if ("1".equals(scoreState))
            {
                this.scoreMode = 1;
            }
            else if ("2".equals(scoreState))
            {
                this.scoreMode = 2;
            }
            else if ("3".equals(scoreState))
            {
                this.scoreMode = 3;
            }
            // Runs whenever the extra is present, even when an unknown value left scoreMode
            // unchanged.
            applyScoreSetting();
        }

        String entryState = null;
        if (intent.getStringExtra("entrystate") != null)
        {
            entryState = intent.getStringExtra("entrystate");
        }

        // Both extras must be present; they are parsed into AppConfig globals and set
        // AppConfig.debugFlag, so the change outlives this config object.
        if (intent.getStringExtra("secstart") != null && intent.getStringExtra("secend") != null)
        {
            AppConfig.debugFlag = true;
            AppConfig.retryCount = Integer.parseInt(intent.getStringExtra("secstart"));
            AppConfig.groupIndex = Integer.parseInt(intent.getStringExtra("secend"));
        }
        return entryState;
    }

    /**
     * Takes the settings from the caller and then applies the same overrides as load; volume,
     * metronomeEnabled and the run-only flags stay as they are, while sectionLoop is always
     * cleared.
     */
    public void assign(int tempo, int startIndex,
            boolean recordEnabled, boolean loopEnabled, boolean tempoEnabled,
            int scoreMode, int inputMode, boolean shadowEnabled, int countdown,
            int maxCount, boolean flagN, boolean scoreHidden)
    {
        this.tempo = tempo;
        this.startIndex = startIndex;
        this.recordEnabled = recordEnabled;
        this.loopEnabled = loopEnabled;

        this.tempoEnabled = tempoEnabled;
        this.scoreMode = scoreMode;
        this.inputMode = inputMode;

        this.shadowEnabled = shadowEnabled;
        this.countdown = countdown;
        this.maxCount = maxCount;
        this.flagN = flagN;
        this.resetSectionLoop();

        if (SharedState.enabled)
        {
            this.scoreHidden = false;
        }
        else
        {
            this.scoreHidden = scoreHidden;
        }

        // Comes after the copies, so the forced scoreMode 2 and maxCount 3 win over the arguments.
        if (AppConfig.oemBexsm || SharedState.enabled)
        {
            this.scoreMode = 2;
            this.maxCount = 3;
        }

        // Called last so PlaybackController.enabled reflects the final, possibly forced scoreMode.
        applyScoreSetting();
    }
}
