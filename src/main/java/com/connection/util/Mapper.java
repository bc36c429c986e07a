/*
 * Single-method function from V to R; concatenate feeds it indexes.
 */
package com.connection.util;

public interface Mapper<V, R> {
    R apply(V v);
}
