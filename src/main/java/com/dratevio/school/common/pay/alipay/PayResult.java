/*
 * Copies resultStatus, result and memo out of a payment call's result map; a null map leaves all
 * three null.
 */
package com.dratevio.school.common.pay.alipay;

import java.util.Map;

/**
 * The map PayTask.payV2 returns: resultStatus, result and memo.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;
    private final String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
        memo = rawResult == null ? null : rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Values are wrapped in braces and joined by ';', so a null memo prints as memo={null}.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
