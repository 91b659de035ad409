/*
 * Immutable player description holding name, title, color and an AI-controlled flag.
 */
package com.norvelin.engine.match;

public record ClassicPlayer(
        String name,
        String title,
        String color,
        boolean ai) {
}
