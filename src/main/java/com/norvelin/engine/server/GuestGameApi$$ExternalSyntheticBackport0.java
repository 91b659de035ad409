package com.norvelin.engine.server;

/**
 * Declares no members and is not referred to by GuestGameApi.
 */
public final class GuestGameApi$$ExternalSyntheticBackport0 {}
