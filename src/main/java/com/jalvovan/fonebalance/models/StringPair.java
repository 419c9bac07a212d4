/*
 * Immutable pair: both strings are set once in the constructor, may be null, and are only read
 * afterwards.
 */
package com.jalvovan.fonebalance.models;

/**
 * A shown name and the value kept for it, e.g. a survey option's label and its stored answer.
 */
public class StringPair {

    private String name;
    private String value;

    public StringPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
