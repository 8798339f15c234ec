/*
 * Immutable description of one subscriber method, given by name, with its event type, thread mode,
 * priority and sticky flag. The shorter constructors default to ThreadMode.POSTING, priority 0 and
 * not sticky.
 */
package com.hw.hanvonpentech;

import org.greenrobot.eventbus.ThreadMode;

public class SubscriberMethodInfo {
	final String name;
	final ThreadMode threadMode;
	final Class<?> eventType;
	final int priority;
	final boolean sticky;
	
	public SubscriberMethodInfo(String name, Class<?> eventType) {
		this(name, eventType, ThreadMode.POSTING, 0, false);
	}

	public SubscriberMethodInfo(String name, Class<?> eventType, ThreadMode threadMode) {
		this(name, eventType, threadMode, 0, false);
	}

	public SubscriberMethodInfo(String name, Class<?> eventType, ThreadMode threadMode,
			int priority, boolean sticky) {
		this.name = name;
		this.threadMode = threadMode;
		this.eventType = eventType;
		this.priority = priority;
		this.sticky = sticky;
	}


}
