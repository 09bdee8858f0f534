/*
 * Called when a CImageVP wipe finishes, including one that ends at once.
 */
package com.torbevia.lifecave;

import java.util.EventListener;

public interface CImageVPListener extends EventListener {
	public void eventWipeEnd(CImageVP s);
}
