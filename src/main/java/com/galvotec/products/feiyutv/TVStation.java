/*
 * Plain record of a station's id, name and stream address.
 */
package com.galvotec.products.feiyutv;

public class TVStation {
	public int Id;
	public String Name;
	public String Url;
}
