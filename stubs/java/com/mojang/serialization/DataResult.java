// Stand-in for DataFixerUpper's DataResult (not served): the encoded value; nothing encoded here
// can fail.
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;

    private DataResult(R value) {
        this.value = value;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value);
    }

    public Optional<R> result() {
        return Optional.of(value);
    }
}
