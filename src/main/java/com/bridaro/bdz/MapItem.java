/*
 * Holds one train from the parsed radar data: its number, latitude, longitude and delay, each kept
 * as the string read from JSON.
 */
package com.bridaro.bdz;

public class MapItem {
	String train;
	String lat;
	String lng;
	String delay;

	public MapItem(String train,String lat,String lng,String delay) {
		this.train = train;
		this.lat = lat;
		this.lng = lng;
		this.delay = delay;
	}

	public String getTrain()
	{
		return train;
	}

	public String getLat()
	{
		return lat;
	}

	public String getLng()
	{
		return lng;
	}

	public String getDelay()
	{
		return delay;
	}
}
