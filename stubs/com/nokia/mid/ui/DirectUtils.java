package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils (a device API no registry serves): only the call
 * the game makes, handing out a DirectGraphics that draws through MIDP 2.0 Graphics.
 */
public final class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			/** Fills the polygon's bounding box with the ARGB colour, blending its alpha. */
			public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb)
			{
				int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
				for(int i = 0; i < n; i++)
				{
					x0 = Math.min(x0, xs[xOffset + i]);
					x1 = Math.max(x1, xs[xOffset + i]);
					y0 = Math.min(y0, ys[yOffset + i]);
					y1 = Math.max(y1, ys[yOffset + i]);
				}
				int w = x1 - x0, h = y1 - y0;
				if(w <= 0 || h <= 0 || (argb >>> 24) == 0)
				{
					return;
				}
				int[] box = new int[w * h];
				for(int i = 0; i < box.length; i++)
				{
					box[i] = argb;
				}
				g.drawImage(Image.createRGBImage(box, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
