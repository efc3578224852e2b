/*
 * Event argument that also keeps its source in FObject, which GetSource returns.
 */
package com.galvotec.products.utils;

import java.util.EventObject;

public class TTommEventArg extends EventObject{

    protected Object FObject = null;
    public TTommEventArg(Object source) {
    	super(source);
    	FObject = source;
    } 
    
    public Object GetSource() {
    	return FObject;
    }
}
