/*
 * Groups stateless string helpers: marker-based substring extraction, literal splitting and
 * joining, loose URL normalisation, JSON array and set conversion, US number grouping, and picking
 * a language section from text tagged "[[code]]". Several build on each other. fromXtoY feeds
 * fromXToEnd into getTo, translate feeds getFromToEnd into getTo, isLink defers to fixLink, and
 * fixLink first rejects anything isBlank accepts.
 */
package miveren.hlibs.java

import android.text.TextUtils
import org.json.JSONArray
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Pattern

object S {


    /**
     * Returns the text before the first marker, or the whole haystack when the marker is absent.
     * For example, getTo("a[[b", "[[") gives "a". A null marker throws.
     */
    @JvmStatic
    fun getTo(haystack: String, from_detect: String?): String {
        val idx = haystack.indexOf(from_detect!!)
        if (idx >= 0)
            return haystack.substring(0, idx)

        return haystack
    }

    /**
     * Drops trailing empty pieces, so split("a,b,,", ",") gives ["a","b"], and input made only of
     * separators gives an empty array.
     */
    @JvmStatic
    fun split(input: String, detector: String?): Array<String> {
        val parts = split(input, detector, 0)
        for (i in parts.indices.reversed()) {
            if (parts[i].isNotEmpty()) {
                return parts.copyOfRange(0, i + 1)
            }
        }
        return emptyArray<String>()
    }

    /**
     * The detector is quoted, so it matches literally. A negative limit becomes 0, which means no
     * limit and keeps trailing empties.
     */
    fun split(input: String, detector: String?, limit: Int): Array<String> {
        return Regex(Pattern.quote(detector)).split(input, limit.coerceAtLeast(0)).toTypedArray()
    }
    /**
     * Duplicate strings collapse into one set entry.
     */
    fun JSONArraytoSet(array: JSONArray): Set<String> {

        val set = mutableSetOf<String>()
        for (i in 0 until array.length()) {
            set.add(array.getString(i))
        }
        return set
    }

    fun Joint(arr: Array<String>): String {
        val builder = StringBuilder()
        for (s in arr) {
            builder.append(s)
        }
        return builder.toString()
    }

    /**
     * Glue goes only between elements, so ["a","b"] with "-" gives "a-b" and a single element
     * gives no glue.
     */
    fun Joint(arr: Array<String>, glue: String?): String {
        val builder = StringBuilder()
        var first = true
        for (s in arr) {
            if (!first) {
                builder.append(glue)
            }
            builder.append(s)
            first = false
        }
        return builder.toString()
    }

    fun fixLink(checkLink: String): String? {
        var checkLink = checkLink
        if (isBlank(checkLink)) {
            return null
        }
        if (checkLink.startsWith("http://") || checkLink.startsWith("https://")) {
            return checkLink
        }
        if (checkLink.startsWith("://")) {
            checkLink = "https$checkLink"
            return checkLink
        }
        if (checkLink.startsWith(":/")) {
            checkLink = "http://" + checkLink.substring(2)
            return checkLink
        }
        if (checkLink.contains(".com/") || checkLink.contains(".net/") || checkLink.contains(".org/") || checkLink.contains(".us/") || checkLink.contains(".app/") || checkLink.contains(
                ".com.vn/"
            ) || checkLink.contains(".vn/")
        ) {
            checkLink = "https://$checkLink"
            return checkLink
        }
        return null
    }

    /**
     * Returns everything after the first detect, or "" when it is absent; "key=val" with "=" gives
     * "val".
     */
    fun fromXToEnd(input: String, detect: String): String {
        val idx = input.indexOf(detect)
        if (idx > 0) {
            return input.substring(idx + detect.length, input.length)
        }
        return if (idx == 0) {
            input.substring(detect.length)
        } else ""
    }

    /**
     * "<a>b</a>" with ">" and "<" gives "b". If x is missing the result is "".
     */
    fun fromXtoY(input: String, x: String, y: String?): String {
        return getTo(fromXToEnd(input, x), y)
    }


    fun getFromToEnd(haystack: String, from_detect: String): String {
        val idx = haystack.indexOf(from_detect)
        return if (idx >= 0) haystack.substring(idx + from_detect.length, haystack.length) else ""
    }

    /**
     * Both sides are trimmed and lowercased before the containment test. Ties keep the earlier
     * entry. ["red","dark red"] against "Dark Red car" returns 2.
     */
    fun indexInArray(arr: Array<String>, checker: String): Int {
        var idx = 0
        var maxLen = 0
        for (i in arr.indices) {
            // 1-based index of the longest entry contained in checker, 0 if none
            if (checker.lowercase(Locale.getDefault()).trim { it <= ' ' }.contains(arr[i].trim { it <= ' ' }.lowercase(Locale.getDefault()))) {
                if (arr[i].length > maxLen) {
                    maxLen = arr[i].length
                    idx = i + 1
                }
            }
        }

        return idx
    }

    /**
     * Only digits, dots and commas match, so "1,234.5" is true, "-1" is false and "" is false.
     */
    fun isContainDigitOnly(data: String): Boolean {
        val regex = "[0-9.,]+"
        val pattern = Pattern.compile(regex)
        return pattern.matcher(data).matches()
    }

    fun isHasDigit(s: String): Boolean {
        for (n in arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")) {
            if (s.contains(n)) {
                return true
            }
        }
        return false
    }

    fun isLink(checkLink: String): Boolean {
        return fixLink(checkLink) != null
    }

    /**
     * Each separator is first rewritten to one shared placeholder, so a single split covers all of
     * them. A null separator entry throws.
     */
    fun listSpilit(s: String, detect: Array<String?>): Array<String> {
        return try {
            // rare byte sequence used as a temporary separator
            val uncommon = String(byteArrayOf(-23, -102, -27, 16, 99), Charset.forName("UTF-8"))

            var p = s
            for (sp in detect) {
                p = p.replace(sp!!, uncommon)
            }
            TextUtils.split(p, uncommon)
        } catch (e: UnsupportedEncodingException) {
            arrayOf(s)
        }

    }

    /**
     * Groups thousands with US commas: 1234567 gives "1,234,567".
     */
    fun nice(changeValue: Long): String {
        val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("#,###")

        return formatter.format(changeValue)
    }

    /**
     * Element order follows the set's iteration order.
     */
    fun setToJSONArray(listTags: Set<String>): JSONArray {
        val array = JSONArray()
        for (e in listTags) {
            array.put(e)
        }
        return array
    }

    /**
     * For "Hi[[vi]]Xin chào[[fr]]Salut" and "vi", it takes the text after "[[vi]]" up to the next
     * "[[" and returns "Xin chào". Without that tag it returns "Hi".
     */
    fun translate(langcode: String, input: String): String {
        return if (input.contains("[[$langcode]]")) {
            getTo(getFromToEnd(input, "[[$langcode]]"), "[[")
        } else {
            getTo(input, "[[")
        }
    }

    fun translate(input: String): String {
        return getTo(input, "[[")
    }

    /**
     * Any character at or below a space counts as whitespace, so control characters alone are
     * blank.
     */
    fun isBlank(s: String?): Boolean = s == null || s.trim { it <= ' ' } == ""
}
