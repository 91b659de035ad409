package com.norvelin.engine.server;

/**
 * Empty class with no members.
 */
public final class GuestAiSchedulerBackport4 {}
