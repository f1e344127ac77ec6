/*
 * Mutable result of one image fetch, with status flags kept beside the image.
 */
package com.torlelin.device.android;

import java.awt.image.BufferedImage;

public class ImageInfo {

	public BufferedImage img = null;
	public boolean isInBackground = false;
	public boolean timeout = false;
	public boolean running = true;
		
}
