/*
 * Listener contract: GetEventArgType names the event class whose events OnGetEvent receives.
 */
package com.galvotec.products.utils;

import java.util.EventListener;
import java.util.EventObject;

public interface ITommEvent extends EventListener{

	public void OnGetEvent(Object sender, EventObject e);
	public String GetEventArgType();
}
