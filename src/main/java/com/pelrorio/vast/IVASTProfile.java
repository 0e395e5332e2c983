/*
 * Contract for profiles holding an identified ad, bytes and matching.
 */
package com.pelrorio.vast;

interface IVASTProfile<T> {

    String getId();

    T getAd();

    byte[] getBytes();

    void updateBytes(byte[] bytes);

    boolean compare(String key, String value);
}
