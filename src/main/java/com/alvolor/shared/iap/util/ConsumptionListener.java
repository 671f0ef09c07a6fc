/*
 * Callback contract reporting, through one boolean, whether a consumption attempt succeeded.
 */
package com.alvolor.shared.iap.util;

public interface ConsumptionListener {
    void consumptionResult(boolean success);
}
