package app.util

object StringUtils {
  /**
   * Appends each part to builder and returns the builder's whole text, e.g. a fresh builder with
   * "Hanoi", "," gives "Hanoi,"; a null part is appended as "null".
   */
  @JvmStatic
  fun concat(
    builder: StringBuilder,
    vararg parts: String?,
  ): String {
    for (part in parts) builder.append(part)
    return builder.toString()
  }
}
