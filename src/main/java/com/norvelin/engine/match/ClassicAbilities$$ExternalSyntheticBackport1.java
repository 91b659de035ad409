package com.norvelin.engine.match;

/**
 * Has no members.
 */
public final class ClassicAbilities$$ExternalSyntheticBackport1 {}
