// Stand-in for the game's level: block states by position and entities by id, in one overworld.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create("dimension", ResourceLocation.withDefaultNamespace("overworld"));
    private final Level server;
    private final Map<BlockPos, BlockState> blocks;
    private final Map<Integer, Entity> entities;
    private final RecipeManager recipes;

    /** A server level holds the world; a client level (server != null) reads the same one. */
    protected Level(Level server) {
        this.server = server;
        // A client level shares the server's maps, so a change on either side shows at once; the
        // game's client level keeps its own copy, synced over the network.
        this.blocks = server == null ? new HashMap<>() : server.blocks;
        this.entities = server == null ? new LinkedHashMap<>() : server.entities;
        this.recipes = server == null ? new RecipeManager(BuiltInRegistries.vanillaRecipes()) : server.recipes;
    }

    public boolean isClientSide() {
        return server != null;
    }

    public ResourceKey<Level> dimension() {
        // Always the overworld in this stub.
        return OVERWORLD;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state
                : BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("air")).defaultBlockState();
    }

    public void setBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos.immutable(), state);
        }
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Map<Integer, Entity> entities() {
        return entities;
    }

    public void addFreshEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }
}
