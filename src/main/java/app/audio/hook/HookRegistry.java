/*
 * Process-wide static hook state; BleChecker installs a SoundHook here when mode is 1.
 */
package app.audio.hook;

public class HookRegistry {

    public static int mode = 0;
    public static SoundHook hook;
    public static BufferListener listener;
}
