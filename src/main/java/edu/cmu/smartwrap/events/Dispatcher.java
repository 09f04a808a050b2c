/*
 * Routes events from one shared instance to recipients registered under a payload type, a source
 * class and a target class. Each fireEvent walks every registration in order and keeps those whose
 * three classes are the fired ones or their supertypes. Only after that walk does it deliver to
 * the collected recipients, each with a new Object, so a registration made during delivery does
 * not hear the current event. A recipient's exception is logged, and delivery goes on to the next
 * recipient.
 */
package edu.cmu.smartwrap.events;

import edu.cmu.smartwrap.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Dispatcher {
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
	
	public static enum STREAM_TOKEN{FLUSH, CLOSE};
	
	private static Dispatcher instance = new Dispatcher();
	
	/**
	 * Indexes recipients by registered source class; each set holds a recipient once per class.
	 */
	private Map<Class, Set<EventRecipient>> sourceListeners =
		new HashMap<Class, Set<EventRecipient>>();
	private Map<Class, Set<EventRecipient>> targetListeners =
		new HashMap<Class, Set<EventRecipient>>();
	/**
	 * Holds one entry per registerListener call, in call order, so registering the same recipient
	 * twice makes it receive each matching event twice.
	 */
	private List<RecipientSpec> listeners = new ArrayList<RecipientSpec>();
	
	private class RecipientSpec{
		public EventRecipient recip;
		public Class payloadType;
		public Class source;
		public Class target;
	}
	
	public static Dispatcher getInstance(){
		return instance;
	}
	
	public void registerListener(EventRecipient recip, Class payloadType,
			Class source, Class target){
		RecipientSpec spec = new RecipientSpec();
		spec.recip = recip;
		spec.payloadType = payloadType;
		spec.source = source;
		spec.target = target;
		listeners.add(spec);
		
		Set<EventRecipient> sourceSet = this.sourceListeners.get(source);
		if(sourceSet == null){
			sourceSet = new HashSet<EventRecipient>();
			this.sourceListeners.put(source, sourceSet);
		}
		Set<EventRecipient> targetSet = this.targetListeners.get(target);
		if(targetSet == null){
			targetSet = new HashSet<EventRecipient>();
			this.targetListeners.put(target, targetSet);
		}
		sourceSet.add(recip);
		targetSet.add(recip);
	}
	
	public void fireEvent(Class payloadType, Object payload){
		// Source and target default to Object.class, which only registrations with Object.class in
		// that slot accept, since no other class is assignable from Object.
		fireEvent(payloadType, payload, Object.class, Object.class);
	}

	public void fireEvent(Class payloadType, Object payload, Class source){
		fireEvent(payloadType, payload, source, Object.class);
	}
	
	public void fireEvent(Class payloadType, Object payload, Class source, Class target){
		LogUtil.log(LOGGER, LogUtil.FINER, "fire event: {0}\n\t{1}\n\t{2}\n\t{3}",
			payloadType, payload, source, target);
		List<EventRecipient> recips = new ArrayList<EventRecipient>();
		for(int i=0;i<listeners.size();i++){
			RecipientSpec spec = listeners.get(i);
			LogUtil.log(LOGGER, LogUtil.TRACE, "listener{3}: {0} {1} {2}", spec.payloadType, spec.source, spec.target, i);
			boolean matches = true;
			
			// The registered class must be the fired class or a supertype: a spec for Object.class
			// hears every payload, while a spec for String.class misses an event fired as
			// Object.class.
			if(!spec.payloadType.isAssignableFrom(payloadType)){
				LogUtil.log(LOGGER, LogUtil.TRACE, "payload mismatch");
				matches = false;
			}
			if(!spec.source.isAssignableFrom(source)){
				LogUtil.log(LOGGER, LogUtil.TRACE, "source mismatch");
				matches = false;
			}
			if(!spec.target.isAssignableFrom(target)){
				LogUtil.log(LOGGER, LogUtil.TRACE, "target mismatch");
				matches = false;
			}
			if(matches){
				LogUtil.log(LOGGER, LogUtil.TRACE, "match");
				recips.add(spec.recip);
			}
		}
		
		
		LogUtil.log(LOGGER, LogUtil.TRACE, "heard by {0}", recips);
		for(EventRecipient recip:recips){
			Object eventObject = new Object();
			try{
				recip.receiveEvent(payloadType, payload, this, eventObject);
			}catch(Exception ex){
				LogUtil.log(LOGGER, LogUtil.ERROR, new LogUtil(ex));
			}
		}
	}
}
