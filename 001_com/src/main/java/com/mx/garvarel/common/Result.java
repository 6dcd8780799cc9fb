/*
 * Carries either data or an error code, so callers test isSuccess before reading data.
 */
package com.mx.garvarel.common;

/**
 * Result of a reader or algorithm call: code 0 is success, any other code is an error.
 */
public class Result<T> {

    public int code;
    public T data;
    public Object tag;

    public Result(int code, T data, Object tag) {
        this.code = code;
        this.data = data;
        this.tag = tag;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public static <T> Result<T> success(T data) {
        return new Result<>(0, data, null);
    }

    public static <T> Result<T> success(T data, Object tag) {
        return new Result<>(0, data, tag);
    }

    /**
     * An error result carries neither data nor tag; code should be non-zero, since error(0) would
     * report success.
     */
    public static <T> Result<T> error(int code) {
        return new Result<>(code, null, null);
    }
}
