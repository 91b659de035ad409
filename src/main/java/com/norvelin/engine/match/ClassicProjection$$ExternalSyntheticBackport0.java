package com.norvelin.engine.match;

/**
 * Empty final class with no members.
 */
public final class ClassicProjection$$ExternalSyntheticBackport0
{
}
