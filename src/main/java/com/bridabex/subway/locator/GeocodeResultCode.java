/*
 * Result codes carried in Message.what; the chain callbacks treat only values above Exception (0),
 * that is Success, as a result.
 */
package com.bridabex.subway.locator;

public enum GeocodeResultCode {
    Success(1),
    Exception(0),
    Unknown(-1);

    private int code;

    private GeocodeResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
