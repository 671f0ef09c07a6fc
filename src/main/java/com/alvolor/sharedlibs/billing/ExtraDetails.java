/*
 * Mutable holder for extra purchase context: a purchase type string that starts empty and a
 * manual-trigger flag.
 */
package com.alvolor.sharedlibs.billing;

public class ExtraDetails {
    public String purchaseType = "";
    public boolean triggeredManually;
}
