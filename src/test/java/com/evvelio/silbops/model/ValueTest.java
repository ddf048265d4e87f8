/*
 * Checks Value, a typed string, integer or float: each converts to the JSON array form ["type",
 * value] and back to an equal value, prints a text form, compares only against values of its own
 * type, and rejects JSON or Java objects that fit no supported type.
 */
package com.evvelio.silbops.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

/**
 * Typed values: JSON round trip, text form, comparison rules and rejected input.
 */
class ValueTest {

    private static Value parse(String json) {
        // The text must parse to a JSON array; anything else fails with ClassCastException before
        // Value sees it.
        return Value.fromJSON((JSONArray) JSONValue.parse(json));
    }

    @Test
    void eachTypeGoesToJSONAndBackAndPrintsItsTextForm() {
        Value[] values = {new Value("say \"hi\""), new Value(42L), new Value(1.5)};
        // Strings print quoted with inner quotes escaped, integers bare, and floats with a
        // trailing D, so 1.5 prints as 1.5D.
        String[] texts = {"\"say \\\"hi\\\"\"", "42", "1.5D"};
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], parse(values[i].toJSONString()));
            assertEquals(texts[i], values[i].toString());
        }
        assertEquals("[\"int\",42]", new Value(42L).toJSONString());
        // json-simple reads a whole number as Long, which a float value takes as a Double
        assertEquals(new Value(2.0), parse("[\"float\", 2]"));
    }

    @Test
    void comparesOnlyValuesOfOneType() {
        assertTrue(new Value(3L).compare(OperatorType.Gt, new Value(2L)));
        assertTrue(new Value(1.5).compare(OperatorType.Le, new Value(1.5)));
        assertTrue(new Value("abc").compare(OperatorType.Ne, new Value("abd")));
        assertTrue(new Value("abc").compare(OperatorType.Prefix, new Value("ab")));
        assertFalse(new Value("abc").compare(OperatorType.Prefix, new Value("bc")));
        assertTrue(new Value("abc").compare(OperatorType.Suffix, new Value("bc")));
        assertTrue(new Value("abc").compare(OperatorType.Contains, new Value("b")));

        // A Long 1 and a Double 1.0 are of different types, so both Eq and Ne give false.
        assertFalse(new Value(1L).compare(OperatorType.Eq, new Value(1.0)));
        assertFalse(new Value(1L).compare(OperatorType.Ne, new Value(1.0)));

        // The string operators give false, without throwing, when the values are numbers.
        assertFalse(new Value(12L).compare(OperatorType.Contains, new Value(1L)));
        assertFalse(new Value(1.5).compare(OperatorType.Prefix, new Value(1.5)));
    }

    @Test
    void rejectsWhatIsNotATypedValue() {
        assertThrows(IllegalArgumentException.class, () -> Value.fromObject(1));
        // Rejected in turn: an unknown type name, a type given as a number, and an int type
        // holding text.
        assertThrows(IllegalArgumentException.class, () -> parse("[\"long\", 1]"));
        assertThrows(IllegalArgumentException.class, () -> parse("[1, 1]"));
        assertThrows(IllegalArgumentException.class, () -> parse("[\"int\", \"one\"]"));
    }

}
