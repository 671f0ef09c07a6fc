package com.alvolor.sharedlibs.service;

/**
 * One name=value pair of a service's query string.
 */
public class QueryItem {
    public final String name;
    public final String value;

    public QueryItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
