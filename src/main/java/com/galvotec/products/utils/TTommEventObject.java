/*
 * Keeps listeners in a Vector and dispatches events by name. FireEvent passes itself as sender and
 * calls OnGetEvent only on listeners whose GetEventArgType equals the event's class simple name,
 * ignoring case.
 */
package com.galvotec.products.utils;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

public class TTommEventObject {

    protected Vector<ITommEvent> FEventList = new Vector<ITommEvent>(); 
    public  TTommEventObject() {
    	
    }
    
    /**
     * A listener added twice is called twice for each event.
     */
    public void AddTommEventListener(ITommEvent listener){
    	FEventList.add(listener);
    }
    
    public void RemoveTommEventListener(ITommEvent listener) {
    	FEventList.remove(listener);
    }
    
    public void FireEvent(EventObject eventarg) {
    	Enumeration<ITommEvent> events = FEventList.elements();
    	while (events.hasMoreElements()) {
    		ITommEvent listener = events.nextElement();
    		if (listener.GetEventArgType().equalsIgnoreCase(eventarg.getClass().getSimpleName()))
    			listener.OnGetEvent(this, eventarg);
    	}
    }
}
