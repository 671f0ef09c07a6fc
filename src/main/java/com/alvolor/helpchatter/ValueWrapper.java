package com.alvolor.helpchatter;

/**
 * Holds a sender name. getValue() and getName() return the same text.
 */
public class ValueWrapper {
    public final String value;

    public ValueWrapper(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return value;
    }
}
