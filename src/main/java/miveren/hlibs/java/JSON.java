/*
 * Wraps org.json reads and writes so that a missing key, wrong type, bad index or unparsable text
 * gives a default (an empty object or array, "", 0 or false) instead of an exception. The
 * converters between Java lists and JSONArray reuse these getters, so an entry of the wrong kind
 * becomes an empty value rather than being skipped. The search, filter and removal helpers walk
 * arrays by index with the same lenient getters. deserialize fills a new object's fields from a
 * JSONObject by reflection.
 */
package miveren.hlibs.java;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSON {

    /**
     * Keeps length and order: list entry i comes from array entry i, with "" wherever
     * getStringJA's getString call fails.
     */
    public static List<String> toListString(JSONArray ja){
        List<String> listResult = new ArrayList<String>();
        for (int i = 0; i < ja.length(); i++) listResult.add(getStringJA(ja,i));
        return listResult;
    }

    public static JSONArray fromListJSONObject(List<JSONObject> list){
        JSONArray ja = new JSONArray();
        for(JSONObject jo : list) put(ja, jo);
        return ja;
    }

    public static JSONArray fromListString(List<String> list){
        JSONArray ja = new JSONArray();
        for(String text : list) ja.put(text);
        return ja;
    }

    /**
     * Each list item goes through fs.f, and the returned object is appended in list order.
     */
    public static JSONArray fromList(List<? extends Object> list, F1<JSONObject, Object> fs){
        JSONArray ja = new JSONArray();
        for(Object item : list) put(ja, fs.f(item));
        return ja;
    }

    public static List<JSONObject> toList(JSONArray ja){
        List<JSONObject> listResult = new ArrayList<JSONObject>();
        for(int i = 0; i < ja.length(); i++) listResult.add(getJO_A(ja, i));
        return listResult;
    }

    /**
     * Any parse failure, including null or malformed text, gives a new empty object, so callers
     * can't tell "{}" from bad input.
     */
    public static JSONObject getJO(String text){
        JSONObject jObject;
        try{
            jObject = new JSONObject(text);
        }catch (Exception e){
            jObject = new JSONObject();
        }
        return jObject;
    }

    public static JSONArray getJA(String text){
        JSONArray jArray;
        try{
            jArray = new JSONArray(text);
        }catch (Exception e){
            jArray = new JSONArray();
        }
        return jArray;
    }

    public static JSONArray getJA_A(JSONArray ja, int pos){
        JSONArray jArray;
        try{
            jArray = ja.getJSONArray(pos);
        }catch (Exception e){
            jArray = new JSONArray();
        }
        return jArray;
    }

    /**
     * getJO(JSONArray, int) below does the same. An index out of range, or an entry that isn't an
     * object, gives an empty object.
     */
    public static JSONObject getJO_A(JSONArray ja, int pos){
        JSONObject jObject;
        try{
            jObject = ja.getJSONObject(pos);
        }catch (Exception e){
            jObject = new JSONObject();
        }
        return jObject;
    }

    public static JSONObject getJO(JSONArray ja, int pos){
        JSONObject jObject;
        try{
            jObject = ja.getJSONObject(pos);
        }catch (Exception e){
            jObject = new JSONObject();
        }
        return jObject;
    }

    public static JSONObject getJO(JSONObject jo, String key){
        JSONObject jObject;
        try{
            jObject = jo.getJSONObject(key);
        }catch (Exception e){
            jObject = new JSONObject();
        }
        return jObject;
    }

    public static JSONArray getJA(JSONObject jo, String key){
        JSONArray jArray;
        try{
            jArray = jo.getJSONArray(key);
        }catch (Exception e){
            jArray = new JSONArray();
        }
        return jArray;
    }

    /**
     * A missing key or a failed getString gives "", which a caller can't tell apart from a stored
     * empty string.
     */
    public static String getString(JSONObject jo, String key){
        String text;
        try{
            text = jo.getString(key);
        }catch (Exception e){
            text = "";
        }
        return text;
    }

    public static String getStringJA(JSONArray ja, int pos){
        String text;
        try{
            text = ja.getString(pos);
        }catch (Exception e){
            text = "";
        }
        return text;
    }

    public static long getLong(JSONObject jo, String key){
        long value;
        try{
            value = jo.getLong(key);
        }catch (Exception e){
            value = 0;
        }
        return value;
    }

    public static double getDouble(JSONObject jo, String key){
        double value;
        try{
            value = jo.getDouble(key);
        }catch (Exception e){
            value = 0;
        }
        return value;
    }

    /**
     * A null object is checked up front and gives 0. A missing key, or a value getInt can't read
     * as a number, also gives 0.
     */
    public static Integer getInt(JSONObject jo, String key){
        Integer i = 0; if (jo == null) return i;
        try{
            i = jo.getInt(key);
        }catch (Exception e){
            i = 0;
        }
        return i;
    }

    public static Integer getInt(JSONArray ja, Integer key){
        Integer i = 0;
        try{
            i = ja.getInt(key);
        }catch (Exception e){
            i = 0;
        }
        return i;
    }

    public static Boolean getBoolean(JSONArray ja, Integer key){
        Boolean i = false;
        try{
            i = ja.getBoolean(key);
        }catch (Exception e){
            i = false;
        }
        return i;
    }

    public static Boolean getBoolean(JSONObject jo, String key){
        Boolean i = false; if (jo == null) return i;
        try{
            i = jo.getBoolean(key);
        }catch (Exception e){
            i = false;
        }
        return i;
    }

    /**
     * get throws for a key that isn't present, and that is what turns an absent key into false
     * here. A null jo also lands in the catch.
     */
    public static boolean hasKey(JSONObject jo, String key){
        boolean b;
        try{
            b = jo.get(key) != null;
        }catch (Exception e){
            b = false;
        }
        return b;
    }

    public static boolean hasKey(JSONArray ja,int key){
        boolean b;
        try{
            b = ja.get(key) != null;
        }catch (Exception e){
            b = false;
        }
        return b;
    }

    /**
     * Any exception from put is swallowed, and the same jo reference is returned either way, so
     * chaining keeps working after a failed write.
     */
    public static JSONObject put(JSONObject jo, String key, Object value){
        try{
            jo = jo.put(key,value);
        }catch (Exception e){}
        return jo;
    }


    public static JSONObject put(JSONObject jo, String key, String value){
        try{
            jo = jo.put(key,value);
        }catch (Exception e){}
        return jo;
    }

    /**
     * Failures such as a negative index are swallowed, and ja is returned as is.
     */
    public static JSONArray put(JSONArray ja, int pos, Object value){
        try{
            ja = ja.put(pos,value);
        }catch (Exception e){}
        return ja;
    }

    public static JSONArray put(JSONArray listData, JSONObject itemData){
        listData.put(itemData); return listData;
    }

    /**
     * Each entry reaches f through getJO, so an entry that isn't an object is tested as an empty
     * object. The scan stops at the first true.
     */
    public static boolean containInArray(JSONArray jsonArray, F1<Boolean, JSONObject> f){
        if (jsonArray == null) return false;
        for (int i = 0; i < jsonArray.length(); i++) {
            if (f.f(getJO(jsonArray, i))){
                return true;
            }
        }
        return false;
    }

    public static boolean containInArray(JSONArray jsonArray, String val){
        if (jsonArray == null) return false;
        for (int i = 0; i < jsonArray.length(); i++) {
            // optString gives each entry as text ("null" for a JSON null); its "" for a missing
            // entry never comes up, as i stays in range.
            if (jsonArray.optString(i).equals(val)){
                return true;
            }
        }
        return false;
    }

    /**
     * Works like containInArray, but entries arrive through getJA_A, so a non-array entry is
     * tested as an empty array.
     */
    public static boolean containArrayInArray(JSONArray jsonArray, F1<Boolean, JSONArray> f){
        if (jsonArray == null) return false;
        for (int i = 0; i < jsonArray.length(); i++) {
            if (f.f(getJA_A(jsonArray, i))){
                return true;
            }
        }
        return false;
    }

    /**
     * A null array gives null, not an empty array. Entries are tested as objects via getJO, so a
     * non-object entry that the predicate accepts is copied as {}.
     */
    public static JSONArray filterArray(JSONArray jsonArray, F1<Boolean, JSONObject> f){
        JSONArray jArray = new JSONArray(); if (jsonArray == null) return null;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = getJO(jsonArray, i);
            if (f.f(jo)){
                jArray.put(jo);
            }
        }
        return jArray;
    }

    /**
     * Returns the first matching entry, fetched a second time after the match, or null when none
     * match.
     */
    public static JSONObject getInArray(JSONArray jsonArray, F1<Boolean, JSONObject> f){
        for (int i = 0; i < jsonArray.length(); i++) {
            if (f.f(getJO(jsonArray, i))) return getJO(jsonArray, i);
        }
        return null;
    }

    public static void each(JSONObject jo, A<String> c){
        Iterator<?> keys = jo.keys();
        while (keys.hasNext()) {
            c.a((String) keys.next());
        }
    }

    /**
     * Builds a new array without the entry at index, and an index outside 0..length-1 copies
     * everything. Entries pass through getJO_A, so for [{"a":1}, 5, {"b":2}] and index 0 the
     * result is [{}, {"b":2}].
     */
    public static JSONArray Remove(JSONArray jArray,int index){
        JSONArray rsArray = new JSONArray();
        for (int i = 0; i < jArray.length(); i++) {
            if (i != index){
                rsArray = put(rsArray, getJO_A(jArray, i));
            }
        }
        return rsArray;
    }

    public static JSONArray shuffleArray(JSONArray ja) {
        JSONArray j = new JSONArray();
        List<Integer> ids = new ArrayList<>(ja.length());
        for(int i=0; i < ja.length(); i++){
            ids.add(i);
        }
        // The positions are shuffled, not the values, and the values are then copied in that
        // order. Shuffled ids [2, 0, 1] make j = [ja[2], ja[0], ja[1]], the same length as ja.
        Collections.shuffle(ids);
        for (int i = 0; i < ids.size(); i++) {
            try {
                j.put(i, ja.get(ids.get(i)));
            } catch (Exception e) {
            }
        }
        return j;
    }

    /**
     * Only fields declared on clasz itself are read, each from the key with the same name.
     */
    public static Object deserialize(Class<?> clasz, JSONObject jsonObject){
        try {
            // Needs a no-argument constructor that newInstance can call. If it throws, the outer
            // catch returns null.
            Object o = clasz.newInstance();
            Field[] fields = clasz.getDeclaredFields();
            for (Field field : fields) {
                String keyName = field.getName();
                String type = field.getType().getSimpleName();
                field.setAccessible(true);
                try {
                    // Only the simple type names String, double, int and boolean are filled; other
                    // fields stay at their defaults. A missing key leaves that field unset.
                    switch (type){
                        case "String": field.set(o, jsonObject.getString(keyName)); break;
                        case "double": field.setDouble(o, jsonObject.getDouble(keyName)); break;
                        case "int": field.setInt(o, jsonObject.getInt(keyName)); break;
                        case "boolean": field.setBoolean(o, jsonObject.getBoolean(keyName)); break;
                    }
                }catch (Exception e){
                }
            } return o;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Unparsable text becomes an empty object, so the result is a new instance with every field at
     * its default rather than null.
     */
    public static Object deserialize(Class<?> clasz, String json){
        return deserialize(clasz, getJO(json));
    }

    public static List<JSONArray> toListArray(JSONArray ja){
        List<JSONArray> listResult = new ArrayList<JSONArray>();
        for (int i = 0; i < ja.length(); i++) listResult.add(getJA_A(ja,i));
        return listResult;
    }

    /**
     * Entries go through getJA_A, so a non-array entry reaches f as an empty array and is kept if
     * f accepts it.
     */
    public static List<JSONArray> toListArray(JSONArray ja, F1<Boolean, JSONArray> f){
        List<JSONArray> listResult = new ArrayList<JSONArray>();
        for (int i = 0; i < ja.length(); i++){
            JSONArray jItem = getJA_A(ja,i);
            if (f.f(jItem)) listResult.add(jItem);
        }
        return listResult;
    }

    public static JSONArray toJArray(List<JSONObject> listA){
        JSONArray jArray = new JSONArray();
        if (listA.isEmpty()) return jArray;
        for (JSONObject mj : listA) {
            jArray.put(mj);
        }
        return jArray;
    }

    /**
     * Returns the array's toString. A null array lands in the catch and yields "[]".
     */
    public static String getString(JSONArray data) {
        try{
            return data.toString();
        }catch (Exception e){
            return "[]";
        }
    }
}
