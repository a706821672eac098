// Stand-in for Minecraft's RegistryOps: data ops that also carry the registries.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {
    /** The item codecs here look items up by id, so neither the delegate nor the registries are read again. */
    public RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
    }
}
