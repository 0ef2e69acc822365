/*
 * Matches a measured page shape against nine known width-to-height ratios. suggestPaper turns four
 * quad corners into an estimated width and height, wraps them in a PaperSize with index -1, and
 * getCandidates scores every table ratio by its distance from that shape, marking the closest as
 * selected. getSortedCandidates scores both orientations and sorts by score through compareTo.
 * getRotation and getSuggestedName read the best match from that sorted list. ratioTable,
 * paperNames and paperLabelIds share one index per paper.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaperSize implements Comparable<Object> {
    public int index;
    public float width;
    public float height;
    public final float score;
    boolean selected;
    /**
     * Width over height with height 1, ascending; only the last entry exceeds 1.
     */
    private final static float[] ratioTable={
            0.5f,0.60714287f,0.6469833f,0.6666667f,0.70902616f,0.71428573f,0.77272725f,1f,1.7254902f
    };
    private final static String[] paperNames={
            "RECEIPT","LEGAL","ANSIB","ARCHB","A4","ARCHE1","LETTER","SQUARE","BUSINESSCARD"
    };
    public final static int[] paperLabelIds={
            R.string.receipt,
            R.string.legal,
            R.string.ansi_b,
            R.string.arch_b,
            R.string.a4,
            R.string.arch_e1,
            R.string.letter,
            R.string.square,
            R.string.business_card
    };

    /**
     * Table entry: width is the table ratio, height is 1 and score is its distance from the
     * measured ratio.
     */
    public PaperSize(int sizeIndex, float score){
        this.index =sizeIndex;
        this.width=ratioTable[sizeIndex];
        this.height=1f;
        this.score=score;
        this.selected=false;
    }
    /**
     * Measured shape: index -1 makes getRatio use width/height, and getName must not be called on
     * it because paperNames has no index -1.
     */
    public PaperSize(int ignored, float nWidth, float nHeight){
        this.width=nWidth;
        this.height=nHeight;
        this.index=-1;
        this.score=999f;
        this.selected=false;
    }
    static String paperLabel(Context context,int pos){
        // Out-of-range positions clamp to the first or last label instead of throwing.
        if(pos<0){
            pos=0;
        }
        else if(pos>=paperLabelIds.length){
            pos=paperLabelIds.length-1;
        }
        return context.getString(paperLabelIds[pos]);
    }

    static float[] computeRatios(float[] corners){
        float[] edges=PaperSize.edgeLengths(corners);
        float largeW=Math.max(edges[0],edges[2]);
        float largeH=Math.max(edges[1],edges[3]);
        float smallW=Math.min(edges[0],edges[2]);
        float smallH=Math.min(edges[1],edges[3]);
        // Needs eight coordinates (four edges). Edges 100,150,100,150 give width1 = 150/150*100 =
        // 100 and width2 = 100/100*150 = 150, a ratio of about 0.667. A zero-length smaller edge
        // yields an infinite value.
        float width1=largeH/smallH*largeW;
        float width2=largeW/smallW*largeH;
        return new float[]{width1,width2};
    }
    static PaperSize[] suggestPaper(float[] corners, boolean repairMargins){
        float[] ratios=computeRatios(corners);
        PaperSize size=new PaperSize(0,ratios[0],ratios[1]);
        return size.getCandidates(repairMargins);
    }
    /**
     * Calculates the lengths of the edges between consecutive corners
     */
    private static float[] edgeLengths(float[] corners){
        final float[] edges=new float[corners.length/2];
        for(int i=0; i<corners.length; i+=2){
            // The modulo wraps the last corner back to the first, closing the quad.
            int j=(i+2)%corners.length;
            edges[i/2]=ScanUtils.distance(corners[i],corners[i+1],corners[j],corners[j+1]);
        }
        return edges;
    }
    public float getRatio(){
        if(index>=0){
            return ratioTable[index];
        }
        // Falls back to 1 when either side is zero or negative.
        if(width>0 && height>0){
            return width/height;
        }
        else{
            return 1f;
        }
    }

    /**
     * Compares paper ratio against a list of dimensions, returning a PaperSize object for each,
     * with the closest one marked as selected
     */
    public PaperSize[] getCandidates(boolean repairMargins){
        int curIndex=0;
        float bestDiff=Float.MAX_VALUE;
        List<PaperSize> maybeSizes=new ArrayList<>();
        float suggestedRatio=width/height;
        PaperSize suggestedSize=null;
        for(float ratio:ratioTable){
            float diff=Math.abs(ratio-suggestedRatio);
            if(repairMargins){
                // With repairMargins the inverse ratio is also tried, so a landscape 1.5 matches
                // ARCHB (0.667) with a diff near 0; without it, 1.5 picks BUSINESSCARD (diff about
                // 0.23).
                float diffLandscape=Math.abs(ratio-1f/suggestedRatio);
                diff=Math.min(diff,diffLandscape);
            }
            PaperSize maybeSize=new PaperSize(curIndex,diff);
            maybeSizes.add(maybeSize);
            // Strict < keeps the earlier table entry on ties.
            if(diff<bestDiff){
                bestDiff=diff;
                suggestedSize=maybeSize;
            }
            curIndex+=1;
        }
        if(suggestedSize!=null){
            suggestedSize.selected=true;
        }
        // All nine entries come back in table order, unsorted; only the selected flag marks the
        // best one.
        return maybeSizes.toArray(new PaperSize[1]);
    }
    public String getName(){
        return paperNames[index];
    }
    /**
     * Return a PaperSize for each known ratio, sorted by closest match in either orientation
     */
    public PaperSize[] getSortedCandidates(){
        List<PaperSize> maybeSizes=new ArrayList<>();
        float suggestedRatio=width/height;
        PaperSize maybeSize;
        float diff;
        for(int i=0; i<ratioTable.length; i++){
            float ratio=ratioTable[i];
            diff=Math.abs(ratio-suggestedRatio);
            float diffLandscape=Math.abs(ratio-1f/suggestedRatio);
            diff=Math.min(diff,diffLandscape);
            maybeSize=new PaperSize(i,diff);
            maybeSizes.add(maybeSize);
        }
        // compareTo orders by ascending score; the sort is stable, so equal scores keep table
        // order.
        Collections.sort(maybeSizes);
        return maybeSizes.toArray(new PaperSize[1]);
    }
    public int getRotation(){
        PaperSize[] suggestions=getSortedCandidates();
        // Only BUSINESSCARD has a table ratio above 1, so 90 is returned only when it is the best
        // match.
        if(suggestions[0].getRatio()>1f){
            return 90;
        }
        else{
            return 0;
        }
    }
    public String getSuggestedName(){
        PaperSize[] sizes=getSortedCandidates();
        // The length check always passes with nine entries; a name is given only when the best
        // score is under 0.05, so a measured 0.70 lies 0.009 from A4 and yields "A4".
        if(sizes.length>1 && sizes[0].score<0.05){
            return sizes[0].getName();
        }
        else{
            return "";
        }
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for an argument that is not a PaperSize; a NaN score compares
        // equal to everything.
        final PaperSize other=(PaperSize) o;
        if(score>other.score){
            return 1;
        }
        else if(score<other.score){
            return -1;
        }
        else{
            return 0;
        }
    }
}
