package com.gallalia.paperartist.camera;

public interface ZoomChangedListener
{
	// zoom: from 0 (widest) to 1 (longest)
	void onZoomChanged(float zoom);
}
