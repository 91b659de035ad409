package com.norvelin.engine.match;

/**
 * Empty class with no members; nothing in this package refers to it.
 */
public final class ClassicWizardDisclosure$$ExternalSyntheticBackport0 {
}
