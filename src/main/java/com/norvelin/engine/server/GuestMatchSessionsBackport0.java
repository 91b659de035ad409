package com.norvelin.engine.server;

/**
 * Declares no members.
 */
public final class GuestMatchSessionsBackport0 {
}
