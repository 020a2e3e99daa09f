/*
 * Holds one wheel's texture, its rewards and an ordered list of winning locations.
 * getNextWinningLocation hands the locations out in order, one per call, and keeps returning the
 * last one once the list runs out.
 */
package com.belvarix.happystarrewards.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class WheelData
{
	public int id;
	public Bitmap wheelTexture = null;
	public String usersPrizeId = null;
	
	/**
	 * Points at the next location to return. Only getNextWinningLocation advances it.
	 */
	private int winnerIndex = 0;
	public ArrayList<Reward> rewards = new ArrayList<Reward>();
	public ArrayList<WinningLocation> winningLocations = new ArrayList<WinningLocation>();
	
	public class WinningLocation
	{
		public int placardNumber;
		public String prizeId;
		public int visitsRemaining;
		
		public String toString() {
			return "Location: " + placardNumber + " PrizeID: " + prizeId + " Visits Remaining: " + visitsRemaining;
		}
	}
	
	public void addReward(Reward reward)
	{
		rewards.add(reward);
	}

	public void addWinningLocation(int location, String id, int visits)
	{
		WinningLocation loc = new WinningLocation();
		loc.placardNumber = location;
		loc.prizeId = id;
		loc.visitsRemaining = visits;
		winningLocations.add(loc);
	}
	
	public WinningLocation getNextWinningLocation()
	{
		// An empty list gets a placeholder (0, "0", 0), so there is always something to return.
		if(winningLocations.size() == 0)
			addWinningLocation(0,"0",0);
		// Example: with two locations, successive calls return the first, then the second, then
		// the second again.
		return winningLocations.size() > winnerIndex ? winningLocations.get(winnerIndex++) : winningLocations.get(winningLocations.size()-1);
	}

	public String getWinningPrizeId()
	{
		// Reads the last location's prize id, or "0" when there is none.
		String id;
		if(winningLocations.size() > 0)
			id = winningLocations.get(winningLocations.size() - 1).prizeId;
		else
			id = "0";
		return id;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Winning Locations: ");
		sb.append(winningLocations.toString());
		sb.append("\nRewards: ");
		sb.append(rewards.toString());
		sb.append("\nUsers Prize ID: ");
		sb.append(usersPrizeId);
		
		return sb.toString();
	}
}
