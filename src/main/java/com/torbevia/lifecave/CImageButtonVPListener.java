/*
 * Callbacks from CImageButtonVP: eventClick after a confirmed tap, and eventMoved when move()
 * arrives.
 */
package com.torbevia.lifecave;

import java.util.EventListener;

public interface CImageButtonVPListener extends EventListener {
	public void eventClick(CImageButtonVP s);
	public void eventMoved(CImageButtonVP s);
}
