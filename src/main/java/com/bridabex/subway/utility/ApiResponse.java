/*
 * Holds one service response's status code and body text in two plain fields; the body is written
 * through setResponseText and read through getBody.
 */
package com.bridabex.subway.utility;

/**
 * Status code and body text of a service response.
 */
public final class ApiResponse {
    private int statusCode;
    private String body;

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final String getBody() {
        return body;
    }

    public final void setResponseText(String body) {
        this.body = body;
    }
}
