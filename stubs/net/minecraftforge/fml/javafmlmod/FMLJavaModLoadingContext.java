// Stand-in for Forge's FMLJavaModLoadingContext: handed to the mod's constructor while it loads.
package net.minecraftforge.fml.javafmlmod;

public record FMLJavaModLoadingContext(String modId) {
}
