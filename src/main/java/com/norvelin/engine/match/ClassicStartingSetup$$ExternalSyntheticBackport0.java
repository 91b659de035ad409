package com.norvelin.engine.match;

/**
 * Empty class.
 */
public final class ClassicStartingSetup$$ExternalSyntheticBackport0 {}
