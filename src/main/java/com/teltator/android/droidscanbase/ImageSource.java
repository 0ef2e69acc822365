package com.teltator.android.droidscanbase;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * Provides the bitmap, tiles, paints and labels for a grid of preview images.
 */
public interface ImageSource {
    Bitmap getBitmap();

    /**
     * position indexes a tile; getPaint and getLabel take the same index.
     */
    DetectionResult getTile(int position);

    Paint getPaint(int position);

    Integer[] getButtonIds();

    EdgeDetector.ChannelLog getLog();
    /**
     * Get the label for an image tile.
     * @param position index of image tile being requested to display
     */
    String getLabel(int position);
}
