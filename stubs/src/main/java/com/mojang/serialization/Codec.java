// Stand-in for DataFixerUpper's Codec: encodes a value to a data format and parses it back (through JSON).
package com.mojang.serialization;

import com.google.gson.JsonElement;

import java.util.function.Function;

public interface Codec<A> {

    /** The value as JSON (stand-in core of the codec). */
    DataResult<JsonElement> encodeJson(A value);

    /** The value read from JSON (stand-in core of the codec). */
    DataResult<A> parseJson(JsonElement json);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encodeJson(input).map(ops::fromJson);
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return parseJson(ops.toJson(input));
        } catch (RuntimeException e) {
            return DataResult.error(() -> String.valueOf(e.getMessage()));
        }
    }

    /** A codec from its two directions. */
    static <A> Codec<A> of(Function<A, DataResult<JsonElement>> encode, Function<JsonElement, DataResult<A>> decode) {
        return new Codec<>() {
            @Override
            public DataResult<JsonElement> encodeJson(A value) {
                return encode.apply(value);
            }

            @Override
            public DataResult<A> parseJson(JsonElement json) {
                return decode.apply(json);
            }
        };
    }
}
