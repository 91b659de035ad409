package com.norvelin.engine.server;

public final class RecordToString {
  /**
   * Field names are separated by ';' and must line up by index with the values; extra values are
   * ignored.
   */
  public static String describe(Object[] recordFieldsAsObjects, Class<?> self, String lineSeparatedPlainFieldNames) {
    // An empty name list gives "Name[]" instead of one empty-named field.
    String[] names = lineSeparatedPlainFieldNames.isEmpty() ? new String[]{} : lineSeparatedPlainFieldNames.split(";");
    StringBuilder sb = new StringBuilder();
    sb.append(self.getSimpleName()).append("[");
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      sb.append(name).append("=").append(recordFieldsAsObjects[i]);
      if (i != names.length - 1) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
