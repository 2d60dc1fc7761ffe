/*
 * Holds two integer coordinates and a scale factor in public, mutable fields.
 */
package com.evsanor.pressreader.android;

public class ViewportPosition {
    
    public int x;
    public int y;
    public float scale;
    
    public ViewportPosition(int x, int y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;
    }
}
