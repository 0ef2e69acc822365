/*
 * Holds 4x5 Android color matrices as 20-float arrays, one row each for the red, green, blue and
 * alpha output, each row multiplying R, G, B and A and then adding an offset. It turns a numeric
 * mode into a Paint carrying the matching ColorMatrixColorFilter. presetMatrix maps the mode
 * numbers 0 to 6 to one matrix each, and createPaint builds on it, adding two combined modes and a
 * caller-supplied matrix. The filter clamps each result channel to 0..255.
 */
package com.teltator.android.droidscanbase;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

class ColorFilters{

    /**
     * Identity scale with an offset of -128 on red, green and blue, so mid-gray 128 maps to 0 and
     * anything below it clamps to black.
     */
    final static float[] contrastNeutral={1,0,0, 0,0-128,
            0,1,0, 0,0-128,
            0,0,1,0, 0-128,
            0,0,0, 1, 0};
    /**
     * Multiplies each color channel by 255, so any value of 1 or more saturates to 255 and only 0
     * stays 0.
     */
    final static float[] maxScale= {255,0,0, 0,0,
            0, 255,0, 0,0,
            0,0,255,0, 0,
            0,0,0, 1, 0};
    /**
     * Doubles each color and subtracts 63: 128 becomes 193 and 32 becomes 1, so dark tones fall to
     * black faster than with the other contrast tables.
     */
    final static float[] contrastHigh={2,0,0, 0, 0-63,
            0,2,0, 0,0-63,
            0,0,2,0, 0-63,
            0,0,0, 1, 0};
    /**
     * Used by preset 3: a 1.56 gain minus 35, so 128 becomes about 165 and 22 drops to 0 after
     * clamping.
     */
    final static float[] contrastStrong={1.56f,0,0,0, 0-35,
            0,1.56f,0, 0,0-35,
            0,0,1.56f, 0, 0-35,
            0, 0,0, 1, 0};
    final static float[] contrastMild={1.2f,0,0,0, 0-20,
            0,1.2f,0, 0,0-20,
            0,0,1.2f,0, 0-20,
            0,0, 0, 1, 0};
    /**
     * Lowers contrast with a 0.83 gain plus 20, so 0 lifts to 20 and 255 falls to about 232.
     */
    final static float[] contrastSoft={.83f,0,0,0, 20,
            0,.83f,0, 0,20,
            0,0,.83f,0, 20,
            0,0, 0, 1, 0};
    /**
     * Used by preset 4: each color channel becomes .31R+.61G+.08B, and the weights sum to 1, so a
     * pixel of 100,100,100 stays 100.
     */
    final static float[] grayscaleLuma={.31f,.61f,.08f,0, 0,
            .31f,.61f,.08f, 0,0,
            .31f,.61f,.08f,0, 0,
            0,0, 0, 1, 0};
    /**
     * Same mix, but the weights sum to 1.5, so 100,100,100 becomes 150 and any gray above 170
     * clamps to white.
     */
    final static float[] grayscaleBright={.46f,.92f,.12f,0, 0,
            .46f,.92f,.12f, 0,0,
            .46f,.92f,.12f,0, 0,
            0,0, 0, 1, 0};
    /**
     * Only the green output is non-zero (.9R+1.8G+.24B); red and blue become 0 and alpha is kept.
     */
    static float[] hazeBlue = {0,0,0,0,0,
            .9f,1.8f,.24f,0,0,
            0,0,0,0,0,
            0,0,0,1,0};
    final static float[] brightenSlight={1.20f,0,0,0,0,
            0,1.2f,0,0,0,
            0,0,1.20f,0,0,
            0,0,0,1,0};
    final static float[] darkenSlight={.83f,0,0,0,0,
            0,.83f,0,0,0,
            0,0,.83f,0,0,
            0,0,0,1,0};
    final static float[] brightenLow={1,0,0,0,0-16,
            0,1,0,0,0-16,
            0,0,1,0,0-16,
            0,0,0,1,0};
    final static float[] brightenMid={1.20f,0,0,0,32,
            0,1.20f,0,0,32,
            0,0,1.20f,0,32,
            0,0,0,1,0};
    final static float[] brightenHigh={1.2f,0,0,0,48,
            0,1.2f,0,0,48,
            0,0,1.2f,0,48,
            0,0,0,1,0};

    final static float[] luminanceYuv={1,       -0f,     -0f,    0f,     0,
            -0f,     1,      -0f,   0,0,
            -0f,     -0f,    1,0,0,
            .299f,  .587f  ,  .114f,  0,0};
    /**
     * Used by preset 2: colors pass through unchanged and alpha is replaced by .31R+.61G+.08B,
     * dropping the source alpha, so white stays at alpha 255 and black becomes fully transparent.
     */
    final static float[] luminanceBt={1,       -0f,     -0f,    0f,   0,
            -0f,     1,      -0f,   0,0,
            -0f,     -0f,    1,0,0,
            .31f,  .61f  ,  .08f  ,  0,0};
    final static float[] channelSwapGreen={0f,       .61f,     .08f,    0f,   0,
            .31f,     0,      .08f,   0,0,
            .31f,     .61f,    0,0,0,
            .31f,  .61f  ,  .08f  ,  0,0};
    final static float[] redChannel={1,     -0f,     -0f,    0f,     0,
            .3f,     0,      -0f,  0,0,
            .3f,     -0f,    0,0,0,
            0,  0  ,  0  ,  0f,  255};
    final static float[] greenChannel={0,     .3f,     -0f,    0f,     0,
            -0f,     1,      -0f,  0,0,
            -0f,     .3f,    0,0,0,
            0,  0  ,  0  ,  0,  255};
    final static float[] blueChannel={0,     0,     .3f,    0f,     0,
            -0f,     0,      .3f,  0,0,
            -0f,     0,     1,0,0,
            0,  0  ,  0  ,  0,  255};
    final static float[] alphaChannel={0,     0,     -0f,    1f,     0,
            -0f,     0,      -0f,  1,0,
            -0f,     0,    0,1,0,
            0,  0  ,  0  ,  0,  255};
    final static float[] sepiaTone={.217f,    .427f,    .056f,  0,      30,
            -0f,     1,      -0f,     0,0,
            -0f,     -0f,    1,0,0,
            .31f,  .61f  ,  .08f  ,  0,0};
    /**
     * Used by preset 6: colors are unchanged and alpha becomes 255 minus the weighted gray, so
     * black turns opaque and white transparent.
     */
    final static float[] invertLuma={1,       -0f,     -0f,    0f,    0,
            -0f,     1,      -0f,   0,0,
            -0f,     -0f,    1,0,0,
            -.31f,  -.61f,  -.08f,  0,255};
    /**
     * Used by preset 5: each color becomes R+G+B, so any pixel whose channels sum past 255 clamps
     * to white; alpha becomes about a third of the sum.
     */
    final static float[] averageGray={1,       1,       1,    0,0,
            1,       1,       1,     0,0,
            1,       1,       1,     0,0,
            .33f,  .33f,  .33f,  0,0};

    /**
     * Starts from the identity matrix, so an unlisted type such as 7 or -1 returns identity and
     * leaves colors unchanged.
     */
    public static ColorMatrix presetMatrix(int type){
        ColorMatrix colorMatrix=new ColorMatrix();
        switch(type){
            case 0: // color
                colorMatrix.reset();
                break;
            case 1: // yuv
                colorMatrix.setRGB2YUV();
                break;
            case 2: // luma
                colorMatrix.set(ColorFilters.luminanceBt);
                break;
            case 3: // contrast
                colorMatrix.set(ColorFilters.contrastStrong);
                break;
            case 4: // gray
                colorMatrix.set(ColorFilters.grayscaleLuma);
                break;
            case 5: // average gray
                colorMatrix.set(ColorFilters.averageGray);
                break;
            case 6: // inverted luma
                colorMatrix.set(ColorFilters.invertLuma);
                break;
        }
        return colorMatrix;
    }

    public static Paint createPaint(int mode, float[] customMatrix){
        // Modes with no case of their own, such as 0, 3 and 4, take the preset of that number.
        ColorMatrix colorMatrix=ColorFilters.presetMatrix(mode);
        if(mode==23){
            // bleached: high contrast, then luma
            colorMatrix=new ColorMatrix();
            // postConcat applies its argument after the matrix already held, so contrastHigh acts
            // first and the alpha set by preset 2 is computed from the contrasted colors: a gray
            // of 100 gives alpha 2*100-63 = 137 rather than 100.
            colorMatrix.postConcat(new ColorMatrix(ColorFilters.contrastHigh));
            colorMatrix.postConcat(ColorFilters.presetMatrix(2));
        }
        else if(mode==2) {
            colorMatrix=ColorFilters.presetMatrix(2);
        }
        else if(mode==34){
            // gray contrast: contrast combined with gray
            ColorMatrix contrast=ColorFilters.presetMatrix(3);
            ColorMatrix gray=ColorFilters.presetMatrix(4);
            colorMatrix=new ColorMatrix();
            // setConcat(a, b) applies b first, so the gray mix of preset 4 runs before the
            // contrast of preset 3: a 100,100,100 pixel becomes 1.56*100-35 = 121 on each color.
            colorMatrix.setConcat(contrast, gray);
        }
        else if(mode==5) {
            colorMatrix=ColorFilters.presetMatrix(5);
        }
        else if(mode==6) {
            colorMatrix=ColorFilters.presetMatrix(6);
        }
        else if(mode==1) {
            colorMatrix=ColorFilters.presetMatrix(1);
        }
        else if(mode==-1){
            // Mode -1 takes the caller's array as a full 4x5 matrix in the same row layout as the
            // tables above; customMatrix is read only in this mode.
            colorMatrix=new ColorMatrix(customMatrix);
        }
        Paint paint=new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        return paint;
    }
}
