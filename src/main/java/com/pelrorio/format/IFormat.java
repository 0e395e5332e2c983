/*
 * Declares one membership test: whether a given string value is contained.
 */
package com.pelrorio.format;

public interface IFormat {
    boolean contains(String value);
}
