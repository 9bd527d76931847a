/*
 * Turns text into numbers, booleans or URL-encoded strings, and doubles into ints, returning a
 * fallback instead of throwing when most input won't parse; every helper is a companion function,
 * and the deprecated ones only forward to their replacements.
 */
package miveren.hlibs.other

import java.net.URLEncoder
import kotlin.math.floor

class Parse {

    companion object {
        @JvmStatic
        fun doubleToInt (v: Double): Int {
            // floor rounds toward negative infinity, so -2.5 gives -3 where a plain toInt would
            // give -2.
            return floor(v).toInt()
        }

        fun dToI (d: Double?): Int{
            // A null d throws here, since nothing catches it.
            return floor(d!!).toInt()
        }

        fun toUrl(rawUrl: String?): String {
            return try {
                // Spaces become "+"; a null rawUrl makes encode throw, which yields an empty
                // string.
                URLEncoder.encode(rawUrl,"UTF-8")
            } catch (ex : Exception) {
                ""
            }
        }

        fun parseDoubleZero (s: String): Double{
            return try {
                // Exponent forms parse, so "1e3" gives 1000.0.
                s.toDouble()
            } catch (e: Exception){
                0.0
            }
        }

        fun parseIntZero (s: String): Int{
            return try {
                // Decimals such as "3.5" and values beyond Int range, such as "3000000000", fail
                // and give 0.
                s.toInt()
            } catch (e: Exception){
                0
            }
        }

        fun parseInt (s: String, d: Int): Int{
            return try {
                s.toInt()
            } catch (e: Exception){
                d
            }
        }

        fun parseLong (s: String, d: Long): Long{
            return try {
                s.toLong()
            } catch (e: Exception){
                d
            }
        }

        fun parseBoolean (s: String?): Boolean{
            // Only "true", in any letter case, gives true; null and all other text give false.
            return java.lang.Boolean.parseBoolean(s)
        }

        fun parseBoolean (s: String?, def: Boolean): Boolean{
            return try {
                // "true" or "false" in any letter case; null and other text give def.
                s!!.lowercase().toBooleanStrict()
            } catch (e: Exception){
                def
            }
        }

        @Deprecated("Use parseDoubleZero", ReplaceWith("parseDoubleZero(s)"))
        fun tryParseDouble (s: String): Double{
            return parseDoubleZero(s)
        }

        @Deprecated("Use parseIntZero", ReplaceWith("parseIntZero(s)"))
        fun tryParseInt (s: String): Int{
            return parseIntZero(s)
        }

        @Deprecated("Use parseInt", ReplaceWith("parseInt(s,i)"))
        fun tryParseInt (s: String, i: Int): Int{
            return parseInt(s,i)
        }
    }
}
