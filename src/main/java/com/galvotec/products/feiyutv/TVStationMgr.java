/*
 * Keeps stations by id. CreateStation replaces any station already stored under that id, and
 * GetStation returns null for an unknown id.
 */
package com.galvotec.products.feiyutv;

import java.util.HashMap;

public class TVStationMgr {

	private HashMap<Integer, TVStation2> FStations = new HashMap<Integer, TVStation2>();
	
	public TVStation2 GetStation(int id) {
		return FStations.get(id);
	}
	
	public TVStation2 CreateStation(int id, String name, String icon) {
		TVStation2 station = new TVStation2(id, name, icon);
		FStations.put(id, station);
		return station;
	}
}
