/*
 * Returns the SHA-256 digest of the input bytes, turning the checked exception for a missing
 * algorithm into an IllegalStateException.
 */
package com.norvelin.engine.protocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 through the platform's MessageDigest. */
public final class Sha256 {
  private Sha256() {}

  public static byte[] digest(byte[] input) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(input);
    } catch (NoSuchAlgorithmException missing) {
      throw new IllegalStateException("SHA-256 is unavailable.", missing);
    }
  }
}
