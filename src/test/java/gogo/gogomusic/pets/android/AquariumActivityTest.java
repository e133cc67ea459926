/*
 * Drives the aquarium game through Player, which takes GameLoop's graphics and reads each frame it
 * draws. The tests cover the serial prompt, the two starter fish of a new game and their reload,
 * and the Back chain of popup, widgets and quit prompt. They also cover pause and resume, and a
 * fish learning a voice from a scripted microphone and playing it through AudioTrack. Each test
 * makes its own Player, and GameTest quits the last one afterwards. State is shared through
 * GameLoop's static scene and the files under the app's files dir.
 */
package gogo.gogomusic.pets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import app.aquarium.GameLoop;
import app.aquarium.GameProgress;
import app.aquarium.PetFish;
import app.aquarium.PopupDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * GameScreen replaces the SurfaceView shadow, so the game's surface has a canvas and a 1024×700
 * size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameScreen.class)
public class AquariumActivityTest extends GameTest {
    @Test
    public void serialGateBindsOnlyAWellFormedSerialAndCancelExits() throws Exception {
        // The constructor alone answers no prompt, so the serial gate stays open, and it must not
        // be cancelable.
        player = new Player();
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertFalse(shadowOf(gate).isCancelable());
        // The serial has no hyphen and is 11 characters against SERIAL's 34, so it is refused and
        // no sn file is written.
        player.answerSerial("A0123456789");
        assertEquals("序列号格式不正确，未绑定成功", ShadowToast.getTextOfLatestToast());
        File sn = new File(player.activity.getFilesDir(), "smartscale/sn");
        assertFalse(sn.exists());
        player.quit();

        player = new Player();
        gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        // The temporary security manager turns System.exit into a SecurityException that carries
        // the status. Its empty checkPermission allows everything else, including putting the old
        // manager back in the finally block.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("cancel must end the process");
        } catch (SecurityException e) {
            // Cancel must exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        player.quit();

        player = new Player();
        player.answerSerial(Player.SERIAL);
        assertEquals("序列号格式正确，已绑定成功", ShadowToast.getTextOfLatestToast());
        // A well-formed serial is stored as the exact bytes of the sn file.
        assertEquals(Player.SERIAL, new String(FileUtils.readBytes(sn)));
    }

    @Test
    public void newGameStartsWithTwoStarterFishAndReloadsThemNextTime() throws Exception {
        player = new Player();
        player.answerSerial(Player.SERIAL);
        // the loading screen: the logo, centred and raised by 20
        int logo = player.pixelOf("logo/viewstartlogo.png", 30, 60);
        // Worked: x = (1024 - 240) / 2 + 30 = 422, and y = (700 - 120) / 2 - 20 + 60 = 330, the
        // logo's pixel (30, 60) on the frame.
        player.await(() -> player.pixel((GameScreen.W - 240) / 2 + 30, (GameScreen.H - 120) / 2 - 20 + 60) == logo);
        // fishDrawn counts the drawSpriteRegion calls of the last frame, and only fish are counted
        // there.
        player.await(() -> player.fishDrawn == 2);
        assertEquals(Player.SERIAL, GameProgress.getStorageName());
        assertEquals(2, GameLoop.getMainScene().getFishCount());
        PetFish first = GameLoop.getMainScene().getFishes().get(0);
        // A starter fish has a species index below 10.
        assertTrue(first.getIndex() < 10);
        assertTrue(player.shows("小主人好，您可以通过弹琴得到很多积分。"));
        assertTrue(new File(player.activity.getFilesDir(), "smartscale/aquarium/data").exists());
        player.quit();

        // The second game loads the saved data file, so both fish keep their species and owner,
        // and the welcome hint is not shown again.
        player = Player.play();
        assertEquals(2, GameLoop.getMainScene().getFishCount());
        PetFish again = GameLoop.getMainScene().getFishes().get(0);
        assertEquals(first.getIndex(), again.getIndex());
        assertEquals(first.getOwnerId(), again.getOwnerId());
        assertFalse(player.shows("小主人好，您可以通过弹琴得到很多积分。"));
    }

    @Test
    public void backClosesThePopupThenTheWidgetsThenAsksToQuit() throws Exception {
        player = Player.play();
        // The tap at (90, 120) opens the popup showing the version line; the first Back closes it.
        player.tap(90, 120);
        assertTrue(player.shows("音乐水族馆 v1.6.4"));
        player.back();
        assertFalse(PopupDialog.visible);

        // Worked: the button's tap point is (1024 - 78, 700 - 68) = (946, 632). The help page is
        // 336×270 and centred, so its pixel (100, 100) falls at (444, 315).
        player.tap(GameScreen.W - 50 - 28, GameScreen.H - 40 - 28);
        int page = player.pixelOf("help/help1.png", 100, 100);
        assertEquals(page, player.pixel((GameScreen.W - 336) / 2 + 100, (GameScreen.H - 270) / 2 + 100));
        player.back();
        assertTrue(page != player.pixel((GameScreen.W - 336) / 2 + 100, (GameScreen.H - 270) / 2 + 100));

        player.back();
        assertTrue(player.shows("是否确定退出游戏？"));
        // Same offsets as tapCheck. touch is used instead of tap, so no frames are awaited after
        // the activity starts finishing.
        player.touch(PopupDialog.getInstance().getX() + 140, PopupDialog.getInstance().getY() + 130);
        player.await(player.activity::isFinishing);
    }

    @Test
    public void pauseHoldsTheTankAndResumeLetsItLive() throws Exception {
        player = Player.play();
        PetFish fish = GameLoop.getMainScene().getFishes().get(0);
        player.controller.pause();
        // Both samples are taken while paused, 400 ms apart, so x must not change. After resume
        // the fish must move.
        Thread.sleep(200);
        int x = fish.getX();
        Thread.sleep(400);
        assertEquals(x, fish.getX());
        player.controller.resume();
        player.await(() -> fish.getX() != x);
    }

    /** Taps the fish until the last frame shows this text, five taps at most. */
    private void tapFishUntilShown(PetFish fish, String text) {
        for (int i = 0; i < 5 && !player.shows(text); i++) {
            player.tapFish(fish);
        }
        assertTrue(player.shows(text));
    }

    @Test
    public void aFishLearnsToSpeakFromTheMicrophoneAndSpeaksWhenTapped() throws Exception {
        // One saved fish of species 12 with vitality 100 and owner 1, saved just now with
        // multiplier 1.
        Player.saveGame(1, 0, new int[]{12, 100, 1});
        AtomicInteger heardByMic = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Sample i of each read is 1000 + i, so the first two samples of a read are
                    // 1000 and 1001. Sleeping size / 8 ms paces the reads.
                    samples[offset + i] = (short) (1000 + i);
                }
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                heardByMic.addAndGet(size);
                return size;
            }
        });
        player = Player.play();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(player.activity).getLastRequestedPermission().requestedPermissions[0]);
        PetFish fish = GameLoop.getMainScene().getFishes().get(0);
        // Tapping a fish with no voice opens its voice lesson.
        tapFishUntilShown(fish, "请对着小鱼教会它说话，最多15秒");
        // the lesson starts recording a moment after the prompt shows
        player.await(() -> heardByMic.get() > 0);
        player.tapCheck();
        File voice = new File(player.activity.getFilesDir(), "smartscale/aquarium/fish_snd_1.dat");
        player.await(voice::exists);

        DataInputStream in = new DataInputStream(new FileInputStream(voice));
        // The file starts with two positive ints, the second a length, then the samples big-endian
        // as DataInputStream reads them.
        assertTrue(in.readInt() > 0);
        int length = in.readInt();
        assertTrue(length > 0);
        assertEquals(1000, in.readShort());
        assertEquals(1001, in.readShort());
        in.close();

        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        int[] rate = new int[1];
        // The listener collects every byte written to an AudioTrack and the last sample rate used.
        ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, audio, format) -> {
            heard.write(audio, 0, audio.length);
            rate[0] = format.getSampleRate();
        };
        ShadowAudioTrack.addAudioDataListener(ear);
        try {
            // The age line is not shown before the tap.
            assertFalse(player.shows("年龄0小时"));
            // the startled fish darts off, its vitality bar and age showing
            tapFishUntilShown(fish, "年龄0小时");
            player.await(() -> heard.size() > 4);
            // Playback runs at the rate FishProvider gives for the fish's species, 12.
            assertEquals(FishProvider.rateFor(12), rate[0]);
            ByteBuffer pcm = ByteBuffer.wrap(heard.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            // The first two samples played little-endian are the recorded 1000 and 1001.
            assertEquals(1000, pcm.getShort());
            assertEquals(1001, pcm.getShort());
            // the game goes on after the fish has spoken
            player.waitFrames(5);
        } finally {
            // The listener and the microphone source are static in Robolectric's shadows, so they
            // are removed even when an assert fails.
            ShadowAudioTrack.removeAudioDataListener(ear);
            ShadowAudioRecord.clearSource();
        }
    }
}
