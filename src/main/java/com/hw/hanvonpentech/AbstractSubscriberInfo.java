/*
 * Supplies EventBus subscriber index entries. Each instance holds the subscriber class, an
 * optional class that describes the superclass's entry, and a flag that tells EventBus whether to
 * walk up to the superclass. Subclasses build their SubscriberMethod list through the protected
 * helpers, which look up each handler by reflection using its name and event type.
 */
package com.hw.hanvonpentech;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.SubscriberMethod;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SubscriberInfo;

public abstract class AbstractSubscriberInfo implements SubscriberInfo {
    private final Class subscriberClass;
    private final Class<? extends SubscriberInfo> subscriberInfoClass;
    private final boolean checkSuperclass;

    protected AbstractSubscriberInfo(Class subscriberClass, Class<? extends SubscriberInfo> subscriberInfoClass, boolean checkSuperclass) {
        this.subscriberClass = subscriberClass;
        this.subscriberInfoClass = subscriberInfoClass;
        this.checkSuperclass = checkSuperclass;
    }

    @Override
    public Class getSubscriberClass() {
        return subscriberClass;
    }

    @Override
    public SubscriberInfo getSuperSubscriberInfo() {
        // With no info class this returns null, meaning there is no superclass entry. Otherwise it
        // makes a new instance on every call through the no-argument constructor and rethrows
        // checked reflection failures as unchecked exceptions.
        if (subscriberInfoClass == null) {
            return null;
        }
        try {
            return subscriberInfoClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean shouldCheckSuperclass() {
        return checkSuperclass;
    }

    /**
     * Shortcut that posts on the posting thread with priority 0 and without sticky delivery.
     */
    protected SubscriberMethod subscribe(String methodName, Class<?> eventType) {
        return createSubscription(methodName, eventType, ThreadMode.POSTING,
                0 , false );
    }

    /**
     * Same defaults as subscribe, except that the caller picks the thread mode.
     */
    protected SubscriberMethod subscribeWithMode(String methodName, Class<?> eventType,
                                          ThreadMode threadMode) {
        return createSubscription(methodName, eventType, threadMode,
                0 , false );
    }

    protected SubscriberMethod createSubscription(String methodName, Class<?> eventType,
                                           ThreadMode threadMode, int priority, boolean sticky) {
        try {
            // getDeclaredMethod finds only methods declared on subscriberClass itself, at any
            // access level, and not inherited ones. The parameter list must be exactly eventType,
            // or the lookup fails and becomes an EventBusException.
            Method method = subscriberClass.getDeclaredMethod(methodName, eventType);
            return new SubscriberMethod(
                    method, eventType, threadMode, priority, sticky);
        } catch (NoSuchMethodException e) {
            throw new EventBusException("Could not find subscriber method in " +
                    subscriberClass + ". Maybe a missing ProGuard rule?", e);
        }
    }
}
