/*
 * Lets an overlay place itself through the projection and level, and ask for a redraw through
 * notifyOverlayChanged.
 */
package pl.valsaro.map.overlay;

import pl.valsaro.map.Projection;

/**
 * The map an overlay is drawn on: it converts geo positions to pixels at its current level and
 * redraws when an overlay changes.
 */
public interface OverlayContainer {

	public Projection getProjection();

	public float getLevel();

	public void notifyOverlayChanged(AbstractOverlay overlay);
}
