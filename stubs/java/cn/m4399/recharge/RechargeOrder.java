/*
 * Stand-in for the recharge library's order: the pay parameters an order was made from.
 */
package cn.m4399.recharge;

import java.util.HashMap;

public class RechargeOrder {

    private final HashMap<String, String> mParams;

    RechargeOrder(HashMap<String, String> params) {
        mParams = new HashMap<String, String>(params);
    }

    @Override
    public String toString() {
        HashMap<String, String> shown = new HashMap<String, String>(mParams);
        shown.remove("token");
        return "RechargeOrder" + shown;
    }
}
