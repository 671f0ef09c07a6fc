/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ixvotec.messageBox;

public class MsgJsonParser {
}
