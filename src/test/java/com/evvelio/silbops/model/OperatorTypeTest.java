/*
 * Checks OperatorType: its JSON names read in any letter case, are written in lower case and
 * round-trip; its symbolic text forms; and which operand each operator accepts, none for Exists, a
 * string for Contains, and any value but not null for Eq.
 */
package com.evvelio.silbops.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Operators: JSON names in any case, symbols, and which operand each takes.
 */
class OperatorTypeTest {

    @Test
    void readsAnyCaseWritesLowerCaseAndShowsSymbol() {
        assertEquals(OperatorType.Prefix, OperatorType.fromJSON("PREFIX"));
        assertEquals(OperatorType.Contains, OperatorType.fromJSON("cOnTaInS"));
        assertEquals("\"ge\"", OperatorType.Ge.toJSONString());
        // Reading back the value that toJSON gives returns the same constant.
        assertEquals(OperatorType.Ge, OperatorType.fromJSON(OperatorType.Ge.toJSON()));
        assertEquals(">=", OperatorType.Ge.toString());
        assertEquals(">*", OperatorType.Prefix.toString());
    }

    @Test
    void tellsWhichOperandEachTakes() {
        assertTrue(OperatorType.Exists.validOperand(null));
        assertFalse(OperatorType.Exists.validOperand(new Value("x")));
        assertTrue(OperatorType.Contains.validOperand(new Value("x")));
        assertFalse(OperatorType.Contains.validOperand(new Value(1L)));
        assertTrue(OperatorType.Eq.validOperand(new Value(1.0)));
        assertFalse(OperatorType.Eq.validOperand(null));
    }

}
