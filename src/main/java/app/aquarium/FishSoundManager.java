/*
 * Starts and checks per-owner fish sound files through a shared instance and its MessageSink.
 * Paths are built from the owner id. reloadSounds clears the sink after a short delay and resets
 * the loaded flag. It then starts a watchdog thread. If loadFishSound or markSoundsLoaded does not
 * set the flag within about 14.5 s, the watchdog cancels the shop and hides the popup.
 */
package app.aquarium;

public class FishSoundManager {
    /**
     * Set by the most recent constructor. The static methods need an instance to exist and to have
     * a loader set.
     */
    private static FishSoundManager instance;
    private MessageSink loader;

    public FishSoundManager() {
        instance = this;
    }

    public static void startFishSound(PetFish fish) {
        // With the flag off, starting does nothing and readiness always reports true.
        if (!FeatureFlags.enabledA) {
            return;
        }
        instance.loader.showMessage(
                fish.getIndex(),
                "smartscale/aquarium/fish_snd_" + fish.getOwnerId() + ".dat");
    }

    public static boolean isFishSoundReady(int ownerId) {
        if (!FeatureFlags.enabledA) {
            return true;
        }
        // Readiness means the owner's sound file exists in the progress storage.
        return GameProgress.getStorage().exists("smartscale/aquarium/fish_snd_" + ownerId + ".dat");
    }

    public static void unloadFishSound(int ownerId) {
        GameProgress.getStorage().writeText("smartscale/aquarium/fish_snd_" + ownerId + ".dat");
    }

    public static void loadFishSound(int ownerId) {
        instance.loader.showText("smartscale/aquarium/fish_snd_" + ownerId + ".dat");
        // Setting the flag ends the watchdog's wait started by reloadSounds.
        instance.loaded = true;
    }

    public static void reloadSounds() {
        // The clear happens 200 ms later on its own thread, while the flag reset and watchdog
        // start happen at once.
        instance.releaseLoaderAsync();
        instance.loaded = false;
        instance.startWhenLoaded();
    }

    public static void markSoundsLoaded() {
        instance.loaded = true;
    }

    public void releaseLoaderAsync() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loader.clear();
            }
        }.start();
    }

    public void setLoader(MessageSink loader) {
        this.loader = loader;
    }

    public MessageSink getLoader() {
        return loader;
    }

    /**
     * Volatile because caller threads write it while the watchdog thread reads it.
     */
    private volatile boolean loaded;

    public void startWhenLoaded() {
        new Thread() {
            @Override
            public void run() {
                // poll every 100 ms, giving up after 145 tries
                int timeout = 145;
                // Exits as soon as loaded is true, or after 145 waits of 100 ms, about 14.5 s.
                while (!loaded && timeout > 0) {
                    timeout--;
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (loaded) {
                    return;
                }
                // Reached only on timeout.
                ShopController.getInstance().onCancel();
                PopupDialog.getInstance().hide();
            }
        }.start();
    }
}
