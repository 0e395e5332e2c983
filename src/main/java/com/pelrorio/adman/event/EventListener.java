package com.pelrorio.adman.event;

/**
 * General callback interface you implement to receive notifications about events of the adman.
 */
public interface EventListener {}
