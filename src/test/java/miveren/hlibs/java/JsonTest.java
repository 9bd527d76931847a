/*
 * JSON's static helpers are tested on the plain JVM: parsing, reading with defaults, writing, and
 * searching and removing in arrays. JSON.deserialize is checked filling public fields. A
 * JSONSerializable subclass is checked loading its fields in the constructor and writing them back
 * out.
 */
package miveren.hlibs.java;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/** JSON's lenient helpers and JSONSerializable's field mapping. */
public class JsonTest {
    /**
     * deserialize fills these public fields by matching key names.
     */
    public static class Point {
        public String name;
        public int x;
        public boolean on;
    }

    public static class Person extends JSONSerializable {
        public String name; // no initializer: it would run after the loading constructor
        public int age;

        /**
         * The string goes to the super constructor, which fills the subclass's fields.
         */
        public Person(String json) {
            super(json);
        }
    }

    @Test
    public void jsonHelpersReadAndSearchWithDefaults() {
        // One object holds a string, a number, a nested object and an array, so each getter has a
        // matching key.
        JSONObject jo = JSON.getJO("{\"s\":\"t\",\"n\":5,\"o\":{\"k\":1},\"a\":[1,2]}");
        assertEquals("t", JSON.getString(jo, "s"));
        assertEquals(5L, JSON.getLong(jo, "n"));
        assertEquals(1, (int) JSON.getInt(JSON.getJO(jo, "o"), "k"));
        // getInt on an array reads by index, and index 1 of [1,2] is 2.
        assertEquals(2, (int) JSON.getInt(JSON.getJA(jo, "a"), 1));
        // wrong or missing input gives the empty value instead of an exception
        assertEquals(0, JSON.getJO("not json").length());
        assertEquals("", JSON.getString(jo, "none"));
        // "s" holds "t", which is not a number, so the default 0 comes back.
        assertEquals(0, (int) JSON.getInt(jo, "s"));
        assertFalse(JSON.getBoolean((JSONObject) null, "b"));
        // NaN is not stored, so the object stays empty.
        assertEquals(0, JSON.put(new JSONObject(), "nan", Double.NaN).length());
        // Putting at index 1 of an empty array pads index 0 with null, and toListString turns that
        // null into "".
        assertEquals(Arrays.asList("", "x"), JSON.toListString(JSON.put(new JSONArray(), 1, "x")));

        // fromList maps each name to an object holding it under "name".
        JSONArray people = JSON.fromList(Arrays.asList("ann", "bob", "cy"), n -> JSON.put(new JSONObject(), "name", n));
        assertTrue(JSON.containInArray(people, p -> JSON.getString(p, "name").equals("bob")));
        assertNull(JSON.getInArray(people, p -> false));
        // Removing index 1 drops "bob", so "cy" moves to index 1.
        assertEquals("cy", JSON.getString(JSON.getJO(JSON.Remove(people, 1), 1), "name"));

        Point p = (Point) JSON.deserialize(Point.class, "{\"name\":\"p\",\"x\":3,\"on\":true}");
        assertEquals("p", p.name);
        assertEquals(3, p.x);
        assertTrue(p.on);
        assertNull(JSON.deserialize(JSONSerializable.class, "{}")); // abstract: no instance
    }

    @Test
    public void jsonSerializableLoadsAndWritesItsFields() throws Exception {
        Person p = new Person("{\"name\":\"Ann\",\"age\":30}");
        assertEquals("Ann", p.name);
        assertEquals(30, p.age);
        // toJSONString writes the fields back, and the output parses to age 30.
        assertEquals(30, new JSONObject(p.toJSONString()).getInt("age"));

        Person partial = new Person("{\"age\":\"old\"}"); // missing and wrong-typed keys are skipped
        assertNull(partial.name);
        assertEquals(0, partial.age);
    }
}
