package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset maker's Canvas extension, which is not published. It is a plain
 * Canvas that hands the code of every key event to keyPressee, keyRepeatee and keyReleasee.
 */
public abstract class CanvasPlus extends Canvas
{
	protected void keyPressed(int keyCode)
	{
		keyPressee(keyCode);
	}

	protected void keyRepeated(int keyCode)
	{
		keyRepeatee(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		keyReleasee(keyCode);
	}

	protected void keyPressee(int keyCode)
	{
	}

	protected void keyRepeatee(int keyCode)
	{
	}

	protected void keyReleasee(int keyCode)
	{
	}
}
