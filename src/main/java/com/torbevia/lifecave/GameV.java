/*
 * A CView for the game screen whose constructors both pass 20 to the superclass; dealloc only
 * delegates.
 */
package com.torbevia.lifecave;

import android.content.Context;
import android.util.AttributeSet;

public class GameV extends CView
{
	public GameV(Context context) {
		super(20, context);
	}

	public GameV(Context context, AttributeSet attrs) {
		super(20, context, attrs);
	}

	@Override
	public void dealloc() {
		super.dealloc();
	}
}
// **************************************************************************** ＥＯＦ
