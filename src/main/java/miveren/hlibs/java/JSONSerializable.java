package miveren.hlibs.java;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Maps declared fields of the concrete subclass to JSON keys by field name; inherited fields are
 * not included. Java runs a subclass's field initializers after this constructor, so a field
 * loaded from JSON must be declared without one.
 */
public abstract class JSONSerializable extends JSONObject{
    public JSONSerializable(){}

    public JSONSerializable(JSONObject jsonObject){
        Class<?> thisClass = getClass();
        Field[] thisFields = thisClass.getDeclaredFields();
        for (Field field : thisFields) {
            field.setAccessible(true);
            try {
                // Keeps the text after the last dot of the field name; a name without a dot is
                // used whole.
                String[] arr = S.split(field.getName(),".");
                // A missing key or a value of the wrong type only prints a stack trace and leaves
                // the field at its initializer.
                field.set(this, jsonObject.get(arr[arr.length-1]));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static JSONObject getJsonObject(Object t){
        JSONObject jsonObject = new JSONObject();
        Class<?> c = t.getClass();
        Field[] fields = c.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                // Fields whose value cannot be put are silently left out.
                jsonObject.put(field.getName(),field.get(t));
            }catch (Exception e){}
        } return jsonObject;
    }

    public static String jsonEncode(Object t){
        return getJsonObject(t).toString();
    }

    public JSONSerializable(String data){
        this(JSON.getJO(data));
    }

    public JSONObject toJSONObject(){
        JSONObject jsonObject = new JSONObject();
        Class<?> c = getClass();
        Field[] fields = c.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                jsonObject.put(field.getName(),field.get(this));
            }catch (Exception e){}
        } return jsonObject;
    }

    public String toJSONString(){
        return toJSONObject().toString();
    }
}
