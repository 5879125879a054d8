/*
 * Builds a translated "source" label for an item id. The "minecraft" namespace gets its own
 * translated name; any other namespace gets the display name of the loaded mod with that id, or
 * the raw namespace when no mod matches.
 */
package dev.drasavo.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

final class ClientModSource {
    private ClientModSource() {}

    static Component label(ResourceLocation itemId) {
        String namespace = itemId.getNamespace();
        String source = namespace.equals("minecraft")
                ? Component.translatable("drasavo.source.minecraft").getString()
                : ModList.get().getModContainerById(namespace)
                        .map(ModContainer::getModInfo)
                        .map(IModInfo::getDisplayName)
                        .orElse(namespace);
        return Component.translatable("drasavo.source.label", source);
    }
}
