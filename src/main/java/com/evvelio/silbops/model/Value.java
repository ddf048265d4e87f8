/*
 * Holds a single typed scalar: a string, a Long or a Double, with its ValueType recorded. It can
 * be compared with another value using an OperatorType, and it converts to and from a two-element
 * JSON array of type keyword and payload. Comparisons only succeed between values of the same
 * type. Within each type, the private compare helpers apply the operator to the unwrapped Java
 * values.
 */
package com.evvelio.silbops.model;

import com.evvelio.silbops.util.JSONUtil;
import com.evvelio.silbops.util.JSONizable;

import org.json.simple.JSONArray;

public class Value implements JSONizable {

    /**
     * Selects which of the three payload fields below is in use. Each constructor sets exactly one
     * of them and leaves the other two null.
     */
    private final ValueType type;

    private final String stringValue;

    private final Long integerValue;

    private final Double floatValue;

    public Value(String value) {
        this.type = ValueType.StringType;
        this.stringValue = value;
        this.integerValue = null;
        this.floatValue = null;
    }

    public Value(Long value) {
        this.type = ValueType.IntegerType;
        this.stringValue = null;
        this.integerValue = value;
        this.floatValue = null;
    }

    public Value(Double value) {
        this.type = ValueType.FloatType;
        this.stringValue = null;
        this.integerValue = null;
        this.floatValue = value;
    }

    /**
     * The assertion only runs when assertions are enabled. Without it, a getter called for the
     * wrong type returns null.
     */
    public Double getFloat() {
        assert type == ValueType.FloatType;
        return floatValue;
    }

    public Long getInteger() {
        assert type == ValueType.IntegerType;
        return integerValue;
    }

    public String getString() {
        assert type == ValueType.StringType;
        return stringValue;
    }

    public Object getValue() {
        switch (type) {
            case StringType:
                return stringValue;
            case IntegerType:
                return integerValue;
            case FloatType:
                return floatValue;
            default:
                throw new IllegalStateException("Unexpected type");
        }
    }

    public ValueType getType() {
        return type;
    }

    /**
     * If the types differ, the result is false for every operator, including Ne. For example,
     * Value(1L) compared with Value(1.0) using Ne gives false. The right operand must not be null,
     * because its type is read directly.
     */
    public boolean compare(OperatorType op, Value right) {
        if (type != right.type) {
            return false;
        }

        switch (type) {
            case StringType:
                return compareString(stringValue, op, right.stringValue);
            case IntegerType:
                return compareInteger(integerValue, op, right.integerValue);
            case FloatType:
                return compareFloat(floatValue, op, right.floatValue);
            default:
                throw new IllegalStateException("Unexpected type");
        }
    }

    /**
     * Accepts only exact String, Long and Double objects. An Integer or Float throws
     * IllegalArgumentException, and a null input throws NullPointerException when getClass is
     * called in the error message.
     */
    public static Value fromObject(Object value) {
        if (value instanceof String) {
            return new Value((String) value);
        } else if (value instanceof Long) {
            return new Value((Long) value);
        } else if (value instanceof Double) {
            return new Value((Double) value);
        } else {
            throw new IllegalArgumentException("Invalid type: " + value.getClass().getCanonicalName());
        }
    }

    /**
     * Expects the shape that toJSON writes: index 0 holds a type keyword and index 1 holds the
     * payload, for example ["int", 5]. If the first element is not a string, the method throws. An
     * unknown keyword throws inside ValueType.fromJSON.
     */
    public static Value fromJSON(JSONArray json) {
        if (json.get(0) instanceof String) {
            ValueType type = ValueType.fromJSON((String) json.get(0));

            switch (type) {
                case StringType:
                    return new Value((String) json.get(1));
                case IntegerType:
                    return new Value(JSONUtil.unboxInteger(json.get(1)));
                case FloatType:
                    return new Value(JSONUtil.unboxFloat(json.get(1)));
                default:
                    throw new IllegalArgumentException("Malformed object");
            }
        } else {
            throw new IllegalArgumentException("Malformed object");
        }
    }

    private static boolean compareString(String left, OperatorType op, String right) {
        switch (op) {
            case Eq:
                return left.equals(right);
            case Ne:
                return !left.equals(right);
            case Gt:
                return left.compareTo(right) > 0;
            case Ge:
                return left.compareTo(right) >= 0;
            case Lt:
                return left.compareTo(right) < 0;
            case Le:
                return left.compareTo(right) <= 0;
            case Prefix:
                // Matches only when right starts at position 0 of left. An empty right therefore
                // matches every string, and the same holds for Contains.
                return left.indexOf(right) == 0;
            case Suffix:
                return left.endsWith(right);
            case Contains:
                return left.indexOf(right) >= 0;
            default:
                throw new IllegalStateException("Unhandled operator");
        }
    }

    /**
     * Eq and Ne compare the Long values with equals. The ordering operators unbox to primitive
     * long. The string-only operators always answer false.
     */
    private static boolean compareInteger(Long left, OperatorType op, Long right) {
        switch (op) {
            case Eq:
                return left.equals(right);
            case Ne:
                return !left.equals(right);
            case Gt:
                return left > right;
            case Ge:
                return left >= right;
            case Lt:
                return left < right;
            case Le:
                return left <= right;
            case Prefix:
            case Suffix:
            case Contains:
                return false;
            default:
                throw new IllegalStateException("Unhandled operator");
        }
    }

    private static boolean compareFloat(Double left, OperatorType op, Double right) {
        switch (op) {
            case Eq:
                // Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0. The
                // ordering cases use primitive comparison, so for NaN, Eq is true while Ge is
                // false.
                return left.equals(right);
            case Ne:
                return !left.equals(right);
            case Gt:
                return left > right;
            case Ge:
                return left >= right;
            case Lt:
                return left < right;
            case Le:
                return left <= right;
            case Prefix:
            case Suffix:
            case Contains:
                return false;
            default:
                throw new IllegalStateException("Unhandled operator");
        }
    }

    @Override
    public String toString() {
        switch (type) {
            case StringType:
                // Wraps strings in double quotes and escapes embedded quotes, so a"b prints as
                // "a\"b". Floats get a D suffix: 1.5 prints as 1.5D, which keeps them distinct
                // from integers.
                return "\"" + stringValue.replace("\"", "\\\"") + "\"";
            case IntegerType:
                return integerValue.toString();
            case FloatType:
                return floatValue.toString() + "D";
            default:
                throw new IllegalStateException("Unexpected value type");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final Value other = (Value) obj;
        if (this.type != other.type) {
            return false;
        }

        // Only the field that matches the shared type is compared. As a result, Value(2L) and
        // Value(2.0) are never equal.
        switch (type) {
            case StringType:
                return stringValue.equals(other.stringValue);
            case IntegerType:
                return integerValue.equals(other.integerValue);
            case FloatType:
                return floatValue.equals(other.floatValue);
            default:
                throw new IllegalStateException("Unexpected value type");
        }
    }

    @Override
    public int hashCode() {
        // Mixes the type with all three payload fields. The two unused fields are null and each
        // adds 0, so equal values produce equal hashes.
        int hash = 3;
        hash = 83 * hash + (this.type != null ? this.type.hashCode() : 0);
        hash = 83 * hash + (this.stringValue != null ? this.stringValue.hashCode() : 0);
        hash = 83 * hash + (this.integerValue != null ? this.integerValue.hashCode() : 0);
        hash = 83 * hash + (this.floatValue != null ? this.floatValue.hashCode() : 0);
        return hash;
    }

    @Override
    public String toJSONString() {
        return toJSON().toJSONString();
    }

    @Override
    public JSONArray toJSON() {
        JSONArray result = new JSONArray();

        result.add(type.toJSON());

        switch (type) {
            case StringType:
                result.add(stringValue);
                break;
            case IntegerType:
                result.add(integerValue);
                break;
            case FloatType:
                result.add(floatValue);
                break;
            default:
                throw new IllegalStateException("Invalid value type");
        }

        return result;
    }

}
