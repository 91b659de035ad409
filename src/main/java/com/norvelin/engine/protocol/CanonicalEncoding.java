/*
 * Builds a byte string from name-value pairs in call order. Each name and value is written as a
 * four-byte big-endian length followed by its bytes, so the boundaries between parts can be read
 * back unambiguously. Calls chain, and toByteArray returns everything written so far.
 */
package com.norvelin.engine.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Length-prefixed canonical encoding of named fields. */
public final class CanonicalEncoding {
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();

  public CanonicalEncoding field(String name, String value) {
    if (name == null || value == null) {
      throw new IllegalArgumentException("Canonical fields cannot be null.");
    }
    write(name.getBytes(StandardCharsets.UTF_8));
    write(value.getBytes(StandardCharsets.UTF_8));
    return this;
  }

  public CanonicalEncoding field(String name, int value) {
    // Integers are written as decimal text, so -5 becomes the two bytes of "-5".
    return field(name, Integer.toString(value));
  }

  public CanonicalEncoding bytes(String name, byte[] value) {
    if (name == null || value == null) {
      throw new IllegalArgumentException("Canonical fields cannot be null.");
    }
    write(name.getBytes(StandardCharsets.UTF_8));
    // Raw bytes are written directly, not as hex text.
    write(value);
    return this;
  }

  public byte[] toByteArray() {
    return output.toByteArray();
  }

  private void write(byte[] value) {
    int length = value.length;
    // A length of 300 is written as 00 00 01 2C.
    output.write((length >>> 24) & 0xff);
    output.write((length >>> 16) & 0xff);
    output.write((length >>> 8) & 0xff);
    output.write(length & 0xff);
    output.write(value, 0, value.length);
  }
}
