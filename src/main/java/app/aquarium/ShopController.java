/*
 * A lazily created shared instance that listens to dialogs for fish sounds. onConfirm marks the
 * sounds as loaded, and onCancel loads the sound for the owner id of the fish set through setFish,
 * so setFish must be called first. currentScreen and pushScreen read and replace the loader held
 * by its FishSoundManager.
 */
package app.aquarium;

public class ShopController implements DialogListener {
    private static ShopController instance;
    private FishSoundManager screenStack;
    private PetFish listener;

    public static ShopController getInstance() {
        if (instance == null) {
            instance = new ShopController();
        }
        return instance;
    }

    public ShopController() {
        this.screenStack = new FishSoundManager();
    }

    public MessageSink currentScreen() {
        return this.screenStack.getLoader();
    }

    public void pushScreen(MessageSink screen) {
        this.screenStack.setLoader(screen);
    }

    public void setFish(PetFish fish) {
        this.listener = fish;
    }

    @Override
    public void onConfirm() {
        FishSoundManager.markSoundsLoaded();
    }

    @Override
    public void onCancel() {
        FishSoundManager.loadFishSound(this.listener.getOwnerId());
    }
}
