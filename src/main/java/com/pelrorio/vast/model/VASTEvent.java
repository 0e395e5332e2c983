/*
 * Enumerates twelve event names, declared in order from impression through skip.
 */
package com.pelrorio.vast.model;

public enum VASTEvent {
    impression,
    error,
    start,
    firstQuartile,
    midpoint,
    thirdQuartile,
    complete,
    pause,
    resume,
    click,
    progress,
    skip
}
