package com.belvarix.happystarrewards.model;

import java.util.Date;

/**
 * Objects of this class contain information about a post from the front page
 * of a brand's Facebook or Twitter
 */
public class HappyStarLivePost implements Comparable {

	public enum HappyStarLiveSource {FACEBOOK, TWITTER};
	
	public HappyStarLiveSource source;
	public String id = "";
	public Date timeCreated = null;
	public String timeAgo = "";
	public String avatarUrl = "";
	public String postMessage = "";
	public String postImageUrl = "";

	/**
	 * Sorts newest first by negating the date comparison. If either timeCreated is null, the two
	 * posts compare as equal. An argument that is not a HappyStarLivePost throws
	 * ClassCastException.
	 */
	public int compareTo(Object o) {
		int intCompare = 0;
		HappyStarLivePost otherPost = (HappyStarLivePost) o;
		if ((timeCreated != null) && (otherPost.timeCreated != null))
			intCompare = this.timeCreated.compareTo(otherPost.timeCreated);

		return -intCompare;
	}
}
