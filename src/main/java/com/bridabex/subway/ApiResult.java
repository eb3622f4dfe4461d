/*
 * Holds an API call's outcome as a public code, message and optional data map; the two-argument
 * constructor leaves data null, and the three-argument one stores the given map reference as is.
 */
package com.bridabex.subway;

import java.util.Map;

public final class ApiResult {
    public int code;
    public String message;
    public Map<String, Object> data;
    public ApiResult(int resultCode, String messageString) {
        super();
        this.code = resultCode;
        this.message = messageString;
    }

    public ApiResult(int resultCode, String messageString, Map<String, Object> input) {
        this(resultCode, messageString);
        this.data = input;
    }
}
