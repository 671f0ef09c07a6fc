package com.alvolor.sharedlibs.service;

/**
 * The parsed result of a service request.
 */
public class QueryResult<T> {
    public T resultObject;
}
