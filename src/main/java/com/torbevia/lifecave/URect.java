/*
 * Rectangle held as origin plus width and height, with copy, in-place inset and conversion to and
 * from the edge-based android.graphics.Rect, where right is x + w and bottom is y + h.
 */
package com.torbevia.lifecave;

import android.graphics.Rect;

/**
 * A rectangle stored as position and size, convertible to and from Rect.
 * 
 */
final class URect {
    int x, y, w, h;

    URect() {
    }

    URect(URect other) {
        x = other.x;
        y = other.y;
        w = other.w;
        h = other.h;
    }

    URect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Converts edges to size, so a Rect from (10,20) to (40,25) becomes x=10, y=20, w=30, h=5.
     */
    URect(Rect rect) {
        set(rect);
    }

    public void copy(URect rect) {
        rect.x = x;
        rect.y = y;
        rect.h = h;
        rect.w = w;
    }

    public Rect createRect() {
        return new Rect(x, y, x + w, y + h);
    }

    /**
     * Moves each edge inward by dx, so the size shrinks by twice dx; dx=2 on x=0, w=10 gives x=2,
     * w=6, and a negative dx grows the rectangle.
     */
    public void inset(int dx) {
        x += dx;
        y += dx;
        w -= (dx * 2);
        h -= (dx * 2);
    }

    public void inset(int x, int y) {
        this.x += x;
        this.y += y;
        w -= (x * 2);
        h -= (y * 2);
    }

    public void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public void set(Rect rect) {
        x = rect.left;
        y = rect.top;
        w = rect.right - rect.left;
        h = rect.bottom - rect.top;
    }
}
