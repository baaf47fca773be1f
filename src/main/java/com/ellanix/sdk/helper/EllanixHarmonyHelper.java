/*
 * Reflection helpers that read a public static field or call a public instance method by name. Any
 * failure is logged through WLOG and turned into a null return, so null can mean either a failure
 * or a genuine null value.
 */
package com.ellanix.sdk.helper;

import com.ellanix.sdk.WLOG;

import java.lang.reflect.Method;

/**
 * 通过反射读取常量、调用方法
 */
public class EllanixHarmonyHelper {

    public static Object getConstantValue(Class<?> clazz, String name) {
        try {
            // The null target works only for static fields, and getField finds public fields,
            // including inherited ones.
            return clazz.getField(name).get(null);
        } catch (Exception e) {
            WLOG.e("getConstantValue " + name + ":" + e);
            return null;
        }
    }

    public static Object invokeInstanceMethod(Object object, String name, Class<?>[] parameterTypes, Object[] args) {
        try {
            Method method = object.getClass().getMethod(name, parameterTypes);
            return method.invoke(object, args);
        } catch (Exception e) {
            WLOG.e("invokeInstanceMethod " + name + ":" + e);
            return null;
        }
    }
}
