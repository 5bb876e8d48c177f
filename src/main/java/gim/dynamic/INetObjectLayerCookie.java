/*
 * Layer cookie holding a filter number and a geometry type. Its key is the filter written as a
 * decimal string, so two cookies with equal filters share one key.
 */
package gim.dynamic;

public class INetObjectLayerCookie extends ObjectLayerCookie {
	
	public int filter;
	
	public byte geomType; 
	
	public INetObjectLayerCookie(int filter, byte geomType) {
		this.filter = filter;
		this.geomType = geomType;
	}
	
	public String getKey() {
		return String.valueOf(filter);
	}

}
