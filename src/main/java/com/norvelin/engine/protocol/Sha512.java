/*
 * Returns the SHA-512 digest of the input bytes, turning the checked exception for a missing
 * algorithm into an IllegalStateException.
 */
package com.norvelin.engine.protocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-512 through the platform's MessageDigest. */
public final class Sha512 {
  private Sha512() {}

  public static byte[] digest(byte[] input) {
    try {
      return MessageDigest.getInstance("SHA-512").digest(input);
    } catch (NoSuchAlgorithmException missing) {
      throw new IllegalStateException("SHA-512 is unavailable.", missing);
    }
  }
}
