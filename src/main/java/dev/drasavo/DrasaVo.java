/*
 * Registers the mod's one item, a journal that stacks to one, through a deferred item register,
 * puts it in the tools-and-utilities creative tab and registers a client config file. The
 * constructor must attach the register to the mod event bus, or JOURNAL never resolves to an item.
 */
package dev.drasavo;

import dev.drasavo.config.ClientConfig;
import dev.drasavo.item.DrasaVoItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DrasaVo.MOD_ID)
public final class DrasaVo {
    public static final String MOD_ID = "drasavo";
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    /**
     * The supplier runs when the registry fills, so the DrasaVoItem instance is created then, not
     * when this class loads.
     */
    public static final DeferredItem<Item> JOURNAL = ITEMS.register(
            "taste_journal", () -> new DrasaVoItem(new Item.Properties().stacksTo(1)));

    public DrasaVo(IEventBus modBus, ModContainer modContainer) {
        ITEMS.register(modBus);
        modBus.addListener(this::onBuildCreativeTab);
        modContainer.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, "drasavo-client.toml");
    }

    private void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Tab keys are shared constants, so a reference comparison is enough; every other tab gets
        // nothing from this listener.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(JOURNAL);
        }
    }
}
