/*
 * Defines the operators that Value.compare applies. Each constant has a symbol from toString (for
 * example ">=" or ">*"), a lowercase JSON name from toJSON, and a way to read that name back with
 * fromJSON. validOperand states which operand each operator accepts.
 */
package com.evvelio.silbops.model;

import com.evvelio.silbops.util.JSONizable;

import org.json.simple.JSONValue;

public enum OperatorType implements JSONizable {

    Exists, Eq, Ne, Gt, Ge, Lt, Le, Prefix, Suffix, Contains;

    public static OperatorType fromJSON(String str) {
        // Upper-cases the first character and lower-cases the rest, so "gt", "GT" and "Gt" all
        // become "Gt" and "PREFIX" becomes "Prefix". An empty string throws from substring, and an
        // unknown name throws IllegalArgumentException from valueOf.
        String camelCase = str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
        return valueOf(camelCase);
    }

    /**
     * Exists must have no operand (null). Prefix, Suffix and Contains need a string operand. Every
     * other operator needs a non-null operand of any type.
     */
    public boolean validOperand(Value value) {
        switch (this) {
            case Prefix:
            case Suffix:
            case Contains:
                return value != null && value.getType() == ValueType.StringType;
            case Exists:
                return value == null;
            default:
                return value != null;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case Prefix:
                return ">*";
            case Suffix:
                return "*<";
            case Contains:
                return "*";
            case Exists:
                return "exists";
            case Eq:
                return "=";
            case Ne:
                return "!=";
            case Gt:
                return ">";
            case Ge:
                return ">=";
            case Lt:
                return "<";
            case Le:
                return "<=";
            default:
                throw new IllegalStateException("Unhandled type");
        }
    }

    @Override
    public String toJSON() {
        return name().toLowerCase();
    }

    @Override
    public String toJSONString() {
        return JSONValue.toJSONString(toJSON());
    }

}
