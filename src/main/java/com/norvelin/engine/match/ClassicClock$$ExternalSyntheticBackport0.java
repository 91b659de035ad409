package com.norvelin.engine.match;

public final class ClassicClock$$ExternalSyntheticBackport0 {
}
