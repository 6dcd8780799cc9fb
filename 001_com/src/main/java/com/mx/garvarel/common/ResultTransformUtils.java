/*
 * Changes a Result's payload type in one call. On error the function is never applied and any tag
 * is dropped; on success the tag is carried over unchanged.
 */
package com.mx.garvarel.common;

import java.util.function.Function;

public class ResultTransformUtils {

    /**
     * A success maps its data; an error keeps its code.
     */
    public static <T, R> Result<R> map(Result<T> result, Function<T, R> function) {
        if (!result.isSuccess()) {
            return Result.error(result.code);
        }
        return Result.success(function.apply(result.data), result.tag);
    }
}
