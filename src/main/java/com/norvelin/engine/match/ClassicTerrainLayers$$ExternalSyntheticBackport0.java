package com.norvelin.engine.match;

/**
 * Empty class.
 */
public final class ClassicTerrainLayers$$ExternalSyntheticBackport0 {}
