/*
 * Declares an event service: listeners are added for all events or for one event type, removed by
 * listener or by type, events are fired, and getEventName turns an integer code into a name.
 */
package com.maverick.events;

public interface EventService
{
	public void addListener(EventListener listener);
	public void addListener(String eventType, EventListener listener);
	
	public void removeListener(EventListener listener);
	public void removeListener(String eventType);
	
	public void fireEvent(Event event);
	
    public String getEventName(Integer value);
    public void registerEventCodeDescriptor(Class c);
}
