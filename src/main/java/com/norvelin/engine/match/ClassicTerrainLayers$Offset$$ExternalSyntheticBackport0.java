package com.norvelin.engine.match;

/**
 * Empty class.
 */
public final class ClassicTerrainLayers$Offset$$ExternalSyntheticBackport0 {}
