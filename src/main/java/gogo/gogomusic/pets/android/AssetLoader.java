/*
 * Connects Android assets and bitmaps to the aquarium renderer: it opens files from the app's
 * assets, builds sprite frames from bytes, and makes horizontally mirrored copies of existing
 * frames.
 */
package gogo.gogomusic.pets.android;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.aquarium.RenderBase;
import gogo.gogomusic.pitch.Box;

import java.io.IOException;
import java.io.InputStream;

public class AssetLoader extends RenderBase {
    private AssetManager assets;

    public AssetLoader(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * transform to horizontal flip image
     *
     * @param original   original animation frame to be transformed
     * @return the mirrored frame
     */
    @Override
    public Box transformSprite(Box original) {
        Matrix matrix = new android.graphics.Matrix();
        Bitmap source = (Bitmap) original.image;
        // A -1 x-scale mirrors around the left edge; createBitmap moves the result back into a
        // bitmap of the same width and height.
        matrix.preScale(-1, 1);
        Bitmap b2 = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);

        // Each new frame goes through prepare and then finish, the same pair createSprite uses.
        ImageFrame frame = new ImageFrame();
        frame.image = b2;
        frame.prepare();
        frame.finish();
        return frame;
    }

    @Override
    public Box createSprite(byte[] bytes) {
        ImageFrame frame = new ImageFrame();
        frame.setImage(bytes);
        frame.prepare();
        frame.finish();
        return frame;
    }

    /**
     * remove first '/' in path
     */
    @Override
    public InputStream openAsset(String asset) {
        try {
            // AssetManager paths are relative to the assets root, so "/scene/click.wav" opens
            // "scene/click.wav".
            if (asset.startsWith("/")) {
                return assets.open(asset.substring(1));
            }
            return assets.open(asset);
        } catch (IOException e) {
            // A missing or unreadable asset yields null instead of an exception, so callers must
            // check the result.
            return null;
        }
    }
}
