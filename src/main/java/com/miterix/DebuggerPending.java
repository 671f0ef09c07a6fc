package com.miterix;

/**
 * Holds one buffered log entry until Debugger has a listener.
 */
public class DebuggerPending {
    String tag;
    String message;
    Object payload;
}
