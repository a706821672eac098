// Stand-in for Minecraft's HolderLookup: the registries a codec may look things up in.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

public interface HolderLookup {
    interface Provider {
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> delegate) {
            return new RegistryOps<>(delegate, this);
        }
    }
}
