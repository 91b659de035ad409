package com.norvelin.engine.server;

/**
 * Declares no members and holds no state.
 */
public final class AndroidGameBridge$$ExternalSyntheticBackport0 {
}
