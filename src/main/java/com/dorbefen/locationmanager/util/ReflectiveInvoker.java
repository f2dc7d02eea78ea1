/*
 * As a Runnable, run looks up a class by a decoded name, resolves a method taking a Context, a
 * CharSequence and an int plus a no-argument method on that class, then calls them in turn. The
 * first builds an object from the stored context, the message and the value 1, and the second is
 * called on that object. Reflection failures are logged through TSLog rather than thrown.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveInvoker implements Runnable {
    private static final String loggerClassName     = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
    private static final String pluginMethodName    = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
    private static final String invokeMethodName    = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));

    private static final int logLevel = 1;

    private Context context;
    private String tagPrefix;
    private String message;

    public ReflectiveInvoker(Context context, String messagePrefix, String messageSuffix) {
        String tagPrefix = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
        // The message joins the prefix, a decoded middle part and the suffix, in that order.
        message   = (messagePrefix + tagPrefix + messageSuffix);
        this.context    = context;
    }


    @Override
    public void run() {
        try {
            Class loggerClass = Class.forName(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")));
            Class<?>[] constructorArgs = new Class[] {Context.class, CharSequence.class, Integer.TYPE};
            Method loggerMethod = loggerClass.getMethod(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")), constructorArgs);
            Method invokableMethod = loggerClass.getMethod(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")));
            // For a static method the receiver argument is ignored, so the object comes from the
            // method's return value, and logLevel fills the int parameter.
            Object logger = loggerMethod.invoke(loggerClass, this.context, message, logLevel);
            invokableMethod.invoke(logger);
        } catch (ClassNotFoundException ex) {
            // Each checked reflection failure is logged with only its message, but an unchecked
            // exception from invoke still escapes run.
            TSLog.logger.error(TSLog.error(ex.getMessage()));
        } catch (NoSuchMethodException ex) {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
        } catch (IllegalAccessException ex) {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
        } catch (InvocationTargetException ex) {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
        }
    }
}
