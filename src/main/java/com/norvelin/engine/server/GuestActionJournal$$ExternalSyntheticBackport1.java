package com.norvelin.engine.server;

/**
 * Holds no members in this package.
 */
public final class GuestActionJournal$$ExternalSyntheticBackport1 {
}
