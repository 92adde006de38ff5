/*
 * Holds one video's path, title, id and duration as strings that are set once in the constructor
 * and only read back, with no check for null or empty values.
 */
package com.daldanix.purityplayer;

public class VideoItem {

	private String path;
	private String title;
	private String id;
	private String duration;

	public VideoItem(String path, String title, String id, String duration) {
		this.path = path;
		this.title = title;
		this.id = id;
		this.duration = duration;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public String getDuration() {
		return duration;
	}
}
