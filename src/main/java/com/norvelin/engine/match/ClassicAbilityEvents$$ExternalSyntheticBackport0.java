package com.norvelin.engine.match;

/**
 * Has no members.
 */
public final class ClassicAbilityEvents$$ExternalSyntheticBackport0 {}
