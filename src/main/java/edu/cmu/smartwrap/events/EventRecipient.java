package edu.cmu.smartwrap.events;

/**
 * Exceptions thrown from receiveEvent are logged by the dispatcher and never reach the code that
 * fired the event.
 */
public interface EventRecipient {
	/**
	 * Called by the dispatcher for each matching event.
	 * 
	 * @param eventObject - a fresh object created for each delivery
	 */
	public void receiveEvent(Class payloadType, Object payload,
		Dispatcher dispatcher, Object eventObject) throws Exception;
}
