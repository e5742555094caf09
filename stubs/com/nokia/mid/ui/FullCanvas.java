// Stand-in for Nokia's UI extension com.nokia.mid.ui.FullCanvas, which no package registry serves:
// a plain MIDP Canvas that puts itself in full-screen mode, with only what this program uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
