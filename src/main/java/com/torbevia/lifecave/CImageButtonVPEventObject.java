/*
 * Event type carrying only its source object, adding nothing beyond java.util.EventObject.
 */
package com.torbevia.lifecave;

import java.util.EventObject;

public class CImageButtonVPEventObject extends EventObject {
	private static final long serialVersionUID = 1L;

	public CImageButtonVPEventObject(Object source) {
		super(source);
	}

}
