/*
 * Parses base-16 text to an Int and keeps its low byte, so "FF" gives -1.
 */
package app.hex

class ParseHexByte :
  (String) -> Byte {
   override fun invoke(text: String): Byte = text.toInt(16).toByte()

    companion object {
      @JvmField
      val instance = ParseHexByte()
    }
}
