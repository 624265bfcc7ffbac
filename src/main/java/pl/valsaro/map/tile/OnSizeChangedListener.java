/*
 * Single callback receiving a view's new width and height after a layout change.
 */
package pl.valsaro.map.tile;

/**
 * Told the new size of a tiled view whenever its layout bounds change.
 */
public interface OnSizeChangedListener {

    void onSizeChanged(int w, int h);
}
