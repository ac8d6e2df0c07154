/*
 * Splits the result string on '&' and each pair at its first '=', keeping only result_code and
 * auth_code, while the status is copied as it is. A null map or a missing result leaves both codes
 * null.
 */
package com.dratevio.school.common.pay.alipay;

import java.util.Map;

/**
 * The map AuthTask.authV2 returns; result is "k=v&k=v" holding result_code and auth_code
 * (values in braces or quotes when removeBrackets asks to strip them).
 */
public class AuthResult {
    private final String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        String result = rawResult == null ? null : rawResult.get("result");
        if (result == null) {
            return;
        }
        // With removeBrackets, the result result_code="200"&auth_code={abc} gives resultCode 200
        // and authCode abc; pairs without '=' are skipped and a later duplicate key overrides an
        // earlier one.
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            // A one-character value is never stripped, so a lone quote stays.
            if (removeBrackets && value.length() > 1
                    && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("{") && value.endsWith("}"))) {
                value = value.substring(1, value.length() - 1);
            }
            if ("result_code".equals(key)) {
                resultCode = value;
            } else if ("auth_code".equals(key)) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
