/*
 * Renders a number's low byte as 0x plus two uppercase hex digits, so 300 gives 0x2C.
 */
package app.hex

class FormatHexByte :
  (
  Number,
) -> String {
  override fun invoke(value: Number): String =
    String.format(
      "0x%02X",
      value.toByte(),
    )

  companion object {
    @JvmField
    val instance = FormatHexByte()
  }
}
