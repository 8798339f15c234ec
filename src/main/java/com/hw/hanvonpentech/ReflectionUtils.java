/*
 * Calls methods and reads fields by name through reflection, turning off access checks. Lookups
 * search only the members declared by the target's own class, not its superclasses, and they
 * return null instead of throwing.
 */
package com.hw.hanvonpentech;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
    public static Object invokeMethod(Object target, String method, Object... args) throws Throwable {
        Class<?> typeArray[];
        // Parameter types are the runtime classes of the arguments, so a method declared with a
        // primitive or a supertype parameter is not found, and a null argument leaves a null type.
        if(args != null) {

            typeArray = new Class[args.length];
            for (int i = 0; i < args.length; i++) {

                if (args[i] != null) typeArray[i] = args[i].getClass();
            }
        } else {

            typeArray = null;
        }
        // A failed lookup gives null here, and the invoke call then throws NullPointerException.
        // Exceptions from the called method arrive wrapped in InvocationTargetException.
        Method methodObj = ReflectionUtils.findDeclaredMethod(target.getClass(), method, typeArray);
        return methodObj.invoke(target, args);
    }
    private static Method findDeclaredMethod(Class<?> target, String method, Class<?>[] typeArray) {
        if (target == null)
            return null;
        try {
            Method methodObj = target.getDeclaredMethod(method, typeArray);
            if (methodObj == null) return null;
            methodObj.setAccessible(true);
            return methodObj;
        } catch (Throwable e){
            return null;
        }
    }

    public static Object getFieldValue(Object target, String field) {
        Class<?> clazz = target.getClass();
        Field fieldObj = findDeclaredField(clazz, field);
        // A missing field and a field holding null both give null.
        if (fieldObj == null) return null;
        fieldObj.setAccessible(true);
        try{
            return fieldObj.get(target);
        } catch (Throwable e) {
            return null;
        }
    }
    public static Field findDeclaredField(Class<?> clazz, String field) {
        if(clazz == null) return null;
        try {
            return clazz.getDeclaredField(field);
        } catch (Throwable e) {
            return null;
        }
    }
}
