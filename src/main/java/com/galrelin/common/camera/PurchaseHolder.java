/*
 * Keeps one shared purchase item in a static field, initially null.
 */
package com.galrelin.common.camera;

import com.galrelin.common.billing.Billing;

public class PurchaseHolder {
    public static Billing.PurchaseItem purchase = null;
}
