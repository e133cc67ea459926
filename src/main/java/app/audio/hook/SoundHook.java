/*
 * Empty marker interface; BleChecker stores an anonymous instance in HookRegistry.hook.
 */
package app.audio.hook;

public interface SoundHook {
}
