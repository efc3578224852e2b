/*
 * One stream address of a station, with an HD flag and a play status starting at UnKnown.
 */
package com.galvotec.products.feiyutv;

public class TVStationUrl {
	public int ID;
	public String Url;
	public boolean IsHD;
	public static enum TVUrlPlayStatus {
		UnKnown,
		TimeOut,
		CanPlay,
		CanNotPlay
	}
	public TVUrlPlayStatus PlayStatus = TVUrlPlayStatus.UnKnown;
}
