package com.photoselector.model;

import java.io.Serializable;

/**
 * Stand-in for the photo picker library's (com.photoselector, not served by a registry) picture
 * entry: the file a picture was picked from, and the place a chat screen gives it among its own
 * pictures.
 */
public class PhotoModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String originalPath;
	private int picIndex;

	public PhotoModel(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	public int getPicIndex() {
		return picIndex;
	}

	public void setPicIndex(int picIndex) {
		this.picIndex = picIndex;
	}
}
