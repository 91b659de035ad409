package com.norvelin.engine.match;

/**
 * Empty holder class with no members or behaviour.
 */
public final class ClassicActionFocus$$ExternalSyntheticBackport0 {
}
