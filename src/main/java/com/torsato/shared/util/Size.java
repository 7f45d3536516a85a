/*
 * Mutable width and height pair whose toString joins them with an x, giving 640x480 for width 640
 * and height 480.
 */
package com.torsato.shared.util;

public class Size {
	private int mWidth;
	private int mHeight;

	public Size(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	@Override
	public String toString() {
		return mWidth + "x" + mHeight;
	}
}
