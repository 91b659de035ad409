package com.norvelin.engine.match;

/**
 * Declares no members beyond the implicit constructor.
 */
public final class SeededTerrain$$ExternalSyntheticBackport1 {
}
