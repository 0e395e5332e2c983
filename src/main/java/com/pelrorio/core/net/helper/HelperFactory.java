/*
 * Holds one static helper class, DefaultLoaderHelper until setHelper changes it; buildHelper makes
 * a new instance on each call.
 */
package com.pelrorio.core.net.helper;

public class HelperFactory {

    private static Class<? extends ILoaderHelper> helperClass = DefaultLoaderHelper.class;

    public static void setHelper(Class<? extends ILoaderHelper> helper) {
        helperClass = helper;
    }

    public static <D> ILoaderHelper<D> buildHelper() {
        try {
            return (ILoaderHelper<D>) helperClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        // Callers get null instead of an exception if the class cannot be instantiated.
        return null;
    }

}
