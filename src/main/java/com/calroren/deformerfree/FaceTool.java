/*
 * Base class for face deformers: process takes the eye distance and midpoint in pixels, edits
 * reper, and returns the changed area.
 */
package com.calroren.deformerfree;

import android.graphics.PointF;
import android.graphics.Rect;

public abstract class FaceTool {
    Rect processRect;
    
    FaceTool() {
    }
    
    Rect getProcessRect() {
    	return this.processRect;
    }
    
    abstract Rect process(float eyeDistance, PointF faceMidPoint, int[] reper, int w, int h);
}
