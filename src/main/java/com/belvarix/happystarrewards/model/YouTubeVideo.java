package com.belvarix.happystarrewards.model;

/**
 * One video of the brand's feed.
 */
public class YouTubeVideo {
	public String id;
	public String title;
	public String thumbnailUrl;
	/**
	 * Read from the feed's "video_url"; empty when the feed omits it.
	 */
	public String httpVideoUrl;
}
