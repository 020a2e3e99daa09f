/*
 * Models one reward offer: its texts, codes, image link, where it came from, whether it is a
 * coupon or redeemable, a spin lock count, an optional expiry and an in-progress flag.
 * parseFromJSON builds an instance from a server JSON object. The Parcelable methods flatten it so
 * Android can pass it between components, and writeToParcel and readFromParcel must read and write
 * the fields in the same order. compareTo orders rewards by expiry, with expired ones placed after
 * unexpired ones.
 */
package com.belvarix.happystarrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class Reward implements Comparable, Parcelable{
	/**
	 * In a parcel COMMUNITY is written as 1 and MOBILE as 0.
	 */
	public enum RewardSource{ 
		MOBILE, 
		COMMUNITY
	};
	public enum RewardType{
		COUPON,
		REDEEMABLE
	}
	public String id;
	public String description;
	public String title;
	public String legal;
	public String primaryCode;
	public String secondaryCode;
	public String imageUrl;
	public RewardSource source;
	public RewardType type;
	/**
	 * Comes from "locked_until" through optInt, so it is 0 when the key is absent or not a number.
	 */
	public int lockedUntilSpin;
	/**
	 * Null means no expiry. It is written to a parcel as 0.
	 */
	public Date expirationDate;
	public boolean inProgress = false;
	
	public Reward(){
		
	}
	
	public Reward(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * If either expiry is null the result is 0, so such rewards compare as equal to everything. A
	 * non-Reward argument fails the cast. Example: with one reward expired yesterday and the other
	 * due next week, date order gives a negative value, but the expired rule turns it into 1.
	 */
	public int compareTo(Object r) {
		int result = 0;
		Reward otherReward = (Reward)r;
		
		Date today = new Date();
		
		if(expirationDate != null && otherReward.expirationDate != null)
		{
			// after() is strict, so a reward whose expiry is exactly now still counts as
			// unexpired.
			boolean thisExpired = today.after(expirationDate);
			boolean otherExpired = today.after(otherReward.expirationDate);
			
			result = expirationDate.compareTo(otherReward.expirationDate);
			// An expired reward goes after an unexpired one, whichever of the two this is.
			result = thisExpired && !otherExpired ? 1 : !thisExpired && otherExpired ? -1 : result;
		}
			
		
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match readFromParcel step for step, or every later field is read
		// into the wrong place.
		dest.writeString(id);
		dest.writeString(description);
		dest.writeString(title);
		dest.writeString(legal);
		dest.writeString(primaryCode);
		dest.writeString(secondaryCode);
		dest.writeString(imageUrl);
		if(source == RewardSource.COMMUNITY)
			dest.writeInt(1);
		else
			dest.writeInt(0);
		if(type == RewardType.REDEEMABLE)
			dest.writeInt(1);
		else
			dest.writeInt(0);
		dest.writeInt(lockedUntilSpin);
		// A null expiry is sent as 0. On reading, any value of 0 or less becomes null again, so a
		// date at or before the epoch also comes back as null.
		if(expirationDate != null)
			dest.writeLong(expirationDate.getTime());
		else
			dest.writeLong(0);
		if(inProgress)
			dest.writeInt(1);
		else
			dest.writeInt(0);
	}
	
	public void readFromParcel(Parcel in) {
		id = in.readString();
		description = in.readString();
		title = in.readString();
		legal = in.readString();
		primaryCode = in.readString();
		secondaryCode = in.readString();
		imageUrl = in.readString();
		
		// Any value other than 1 falls back to MOBILE, and likewise to COUPON and false below.
		int intS = in.readInt();
		if(intS == 1)
			source = RewardSource.COMMUNITY;
		else
			source = RewardSource.MOBILE;
		int intT = in.readInt();
		if(intT == 1)
			type = RewardType.REDEEMABLE;
		else
			type = RewardType.COUPON;
		
		lockedUntilSpin = in.readInt();
		long lExp = in.readLong();
		if(lExp > 0)
			expirationDate = new Date(lExp);
		else
			expirationDate = null;
		
		int intP = in.readInt();
		if(intP ==1)
			inProgress = true;
		else
			inProgress = false;
		
	}
	
	public static Reward parseFromJSON(JSONObject jsonReward, RewardSource source)
	{
		Reward reward = new Reward();
		reward.id = jsonReward.optString("id");
		reward.description = jsonReward.optString("description");
		// A value reading "null" in any letter case is stored as an empty string. Missing keys
		// already give an empty string through optString.
		if(reward.description.equalsIgnoreCase("null"))
			reward.description = "";
		reward.imageUrl = jsonReward.optString("icon");
		reward.legal = jsonReward.optString("legal");
		if(reward.legal.equalsIgnoreCase("null"))
			reward.legal = "";
		reward.lockedUntilSpin = jsonReward.optInt("locked_until");
		reward.primaryCode = jsonReward.optString("code");
		reward.secondaryCode = jsonReward.optString("secondary_code");
		reward.title = jsonReward.optString("title");
		
		String strDate = jsonReward.optString("expires_on");
		reward.expirationDate = SMIL.parseServerTimestamp(strDate);
		
		// Any kind other than "redeemable", including a missing one, becomes COUPON.
		if(jsonReward.optString("kind").equalsIgnoreCase("redeemable"))
			reward.type = RewardType.REDEEMABLE;
		else
			reward.type = RewardType.COUPON;
		
		reward.source = source;
		// The flag is looked up by id in the SMIL singleton, not read from the JSON.
		if(SMIL.getInstance().isRewardInProgress(reward.id))
			reward.inProgress = true;
		else
			reward.inProgress = false;
		
		return reward;
	}
	
	/**
	 * Android calls this to rebuild a Reward through the Parcel constructor, and to allocate typed
	 * arrays.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Reward createFromParcel(Parcel in) {
			return new Reward(in);
		}

		@Override
		public Reward[] newArray(int size) {
			return new Reward[size];
		}
		
	};
}
