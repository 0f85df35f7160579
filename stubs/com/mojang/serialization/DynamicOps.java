// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: a serialisation format.
// The stand-ins only serialise through NBT; a format is recognised by its empty value.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();
}
