/*
 * The outcome of one connection test: how the provider answered and its HTTP status (0 when no
 * HTTP answer came). Any 2xx is SUCCESS. Names are shown as spore_ai.connection.result.NAME;
 * ordinals go on the wire.
 */
package com.sx.sporeaimod.ai;

public final class AIConnectionProbe {
    public enum Status { SUCCESS, AUTH_FAILED, NOT_FOUND, RATE_LIMITED, SERVER_ERROR, REJECTED, TIMEOUT, NETWORK_ERROR }

    public record Result(Status status, int httpStatus) {}

    private AIConnectionProbe() {}

    static Result classify(int httpStatus) {
        Status status = httpStatus / 100 == 2 ? Status.SUCCESS
                : httpStatus == 401 || httpStatus == 403 ? Status.AUTH_FAILED
                : httpStatus == 404 ? Status.NOT_FOUND
                : httpStatus == 429 ? Status.RATE_LIMITED
                : httpStatus >= 500 ? Status.SERVER_ERROR : Status.REJECTED;
        return new Result(status, httpStatus);
    }
}
