/*
 * Lists the three payload types a Value can carry, each paired with the short keyword ("str",
 * "int" or "float") used as its JSON form.
 */
package com.evvelio.silbops.model;

import com.evvelio.silbops.util.JSONizable;

import org.json.simple.JSONValue;

public enum ValueType implements JSONizable {

    StringType("str"),
    IntegerType("int"),
    FloatType("float");

    private final String keyword;

    private ValueType(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Searches the keywords in turn. An unknown keyword, or null, matches nothing and throws
     * IllegalArgumentException.
     */
    public static ValueType fromJSON(String json) {
        for (ValueType type : values()) {
            if (type.keyword.equals(json)) {
                return type;
            }
        }

        throw new IllegalArgumentException("Malformed object");
    }

    @Override
    public String toJSONString() {
        return JSONValue.toJSONString(toJSON());
    }

    @Override
    public String toJSON() {
        return keyword;
    }

}
