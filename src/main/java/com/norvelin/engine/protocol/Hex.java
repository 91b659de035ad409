/*
 * Converts between byte arrays and text with two hex digits per byte, and checks whether text has
 * the shape of a lower-case SHA-256 hex digest.
 */
package com.norvelin.engine.protocol;

/** Lower-case hexadecimal text for bytes. */
public final class Hex {
  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  private Hex() {}

  public static String encode(byte[] bytes) {
    StringBuilder text = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      // The mask undoes sign extension of the shifted byte: -1 (0xff) shifted right by four is
      // still -1, and & 0xf gives 15, so the byte prints as "ff".
      text.append(DIGITS[(value >> 4) & 0xf]).append(DIGITS[value & 0xf]);
    }
    return text.toString();
  }

  /** Accepts either case; a null, odd-length or non-hex value is rejected. */
  public static byte[] decode(String text) {
    if (text == null || text.length() % 2 != 0) {
      throw new IllegalArgumentException("Hex text needs an even number of digits.");
    }
    byte[] bytes = new byte[text.length() / 2];
    for (int index = 0; index < bytes.length; index++) {
      int high = digit(text.charAt(index * 2));
      int low = digit(text.charAt(index * 2 + 1));
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("Hex text has a non-hex digit.");
      }
      bytes[index] = (byte) (high << 4 | low);
    }
    return bytes;
  }

  private static int digit(char value) {
    // Non-ASCII characters are rejected before Character.digit, which would otherwise accept
    // digits from other scripts.
    return value < 128 ? Character.digit(value, 16) : -1;
  }

  /** True only for 64 lower-case hex digits. */
  public static boolean isSha256(String text) {
    return text != null && text.matches("[0-9a-f]{64}");
  }
}
