/*
 * Keeps parallel lookup tables for the enhance toolbar. modeNames, modeLabels, enhanceButtonIds
 * and toolParamIds share one index per mode, while paramIds and paramNames share one index per
 * slider parameter. The static helpers turn a mode name, slider view or string id back into those
 * indexes or into preference keys.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.view.View;

import java.util.Arrays;
import java.util.List;

class EnhanceTools{
    static final String[] modeNames={"COLOR","BLEACHEDCOLOR","GRAY","BLACKANDWHITE"};
    final static int[] modeLabels={
            R.string.color_mode_color,
            R.string.bleached_mode,
            R.string.grey_mode,
            R.string.black_and_white_mode
    };

    /**
     * Shared buffer refilled by loadModeNames; every call returns this same array, so a later call
     * overwrites what earlier callers hold.
     */
    private static final String[] modeLabelCache=new String[modeLabels.length];

    static final List<Integer> enhanceButtonIds= Arrays.asList(
            R.id.actionbar_enhance_tools_color,
            R.id.actionbar_enhance_tools_bleachedcolor,
            R.id.actionbar_enhance_tools_gray,
            R.id.actionbar_enhance_tools_blackandwhite
    );

    /**
     * Ordering must match modeNames
     */
    static int[][] toolParamIds={
            {R.string.contrast,R.string.brightness},
            {R.string.contrast,R.string.brightness},
            {R.string.contrast,R.string.brightness},
            {R.string.threshold, -1}
    };

    /**
     * Ordering must match paramNames
     */
    static List<Integer> paramIds=Arrays.asList(
            R.string.contrast,
            R.string.brightness,
            R.string.threshold
    );

    /**
     * Preference keys of the parameters.
     * Ordering must match paramIds.
     */
    static String[] paramNames={
            "contrastFloat",
            "brightnessFloat",
            "thresholdFloat"
    };
    final static List<Integer> sliderIds=Arrays.asList(
            R.id.actionbar_enhance_tools_slider1,
            R.id.actionbar_enhance_tools_slider2
    );
    /**
     * Ignores paramId, so every parameter scales by 2.
     */
    static float defaultScale(int paramId){
        return 2f;
    }
    static int sliderIndex(View slider){
        View parentLayout=(View) slider.getParent();
        // Looks at the parent's id, so a slider not directly inside one of the two slider layouts
        // gives -1.
        return sliderIds.indexOf(parentLayout.getId());
    }
    static int modeIndex(String modeName){
        // Exact, case-sensitive match; an unknown name returns -1.
        return Arrays.asList(EnhanceTools.modeNames).indexOf(modeName);
    }

    /**
     * Get ui-friendly names for the 'modes'
     */
    static String[] loadModeNames(Context context){
        for(int i=0; i<modeLabels.length; i++){
            modeLabelCache[i]=context.getString(modeLabels[i]);
        }
        return modeLabelCache;
    }
    static String paramName(int id){
        // R.string.brightness sits at index 1 and gives "brightnessFloat"; an id not in paramIds,
        // such as the -1 in toolParamIds, gives index -1 and throws
        // ArrayIndexOutOfBoundsException.
        return paramNames[paramIds.indexOf(id)];
    }
}
