/*
 * Extends JSONObject so that puts and getString log failures instead of throwing, and adds two
 * reflective copiers: from fills JObject's own fields from another JSONObject, and fromObject puts
 * each field of any object in as a key. Failures are caught per field, so a bad key leaves the
 * object partly filled.
 */
package miveren.hlibs.android.json

import miveren.hlibs.java.A
import miveren.hlibs.java.S

import org.json.JSONException
import org.json.JSONObject

class JObject : JSONObject {
    constructor() : super()

    /**
     * Hands the new, empty object to callback's a, so the caller can fill it in place.
     */
    constructor(callback: A<JObject>) : super() {
        callback.a(this)
    }

    @Throws(JSONException::class)
    constructor(json: String) : super(json)

    /**
     * Reads JObject's own declared fields, not a subclass's. For each field it looks up the last
     * element of S.split(field.name, ".") in jsonObject. A missing key makes get throw, which is
     * printed, and that field is skipped.
     */
    fun from(jsonObject: JSONObject) {
        val fields = JObject::class.java.declaredFields
        for (field in fields) {
            field.isAccessible = true
            try {
                val parts = S.split(field.name, ".")
                val name = parts[parts.size - 1]
                val value = jsonObject.get(name)
                field.set(this, value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses data's runtime class: fields x=1 and y="a" become keys x:1 and y:"a". Inherited fields
     * are not read, and failing fields are dropped silently.
     */
    fun fromObject(data: Any) {
        val fields = data::class.java.declaredFields
        for (field in fields) {
            field.isAccessible = true
            try {
                val name = field.name
                val value = field.get(data)
                put(name, value)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Each put overload prints the JSONException, for example for a NaN Double, and returns this.
     */
    override fun put(name: String, value: Any?): JSONObject {
        try {
            return super.put(name, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    override fun put(name: String, value: Boolean): JSONObject {
        try {
            return super.put(name, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    override fun put(name: String, value: Double): JSONObject {
        try {
            return super.put(name, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    override fun put(name: String, value: Int): JSONObject {
        try {
            return super.put(name, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    override fun put(name: String, value: Long): JSONObject {
        try {
            return super.put(name, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    /**
     * A missing or unconvertible value yields "", so it reads the same as a stored empty string.
     */
    override fun getString(name: String): String {
        return try {
            super.getString(name)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
