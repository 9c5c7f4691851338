// Stand-in for DataFixerUpper's DynamicOps: a data format that codecs write to and read from, here always by way of JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {

    /** This format's value as a JSON tree (stand-in bridge: every stand-in codec works on JSON). */
    JsonElement toJson(T value);

    /** A JSON tree as this format's value. */
    T fromJson(JsonElement json);
}
