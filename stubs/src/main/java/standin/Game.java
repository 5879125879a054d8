// Stand-in host start: runs the stand-in game and NeoForge in the game directory, loads the mod and its
// data packs, logs the player in and takes typed commands (see README). It does the game's part only.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Game {
    private static final List<String> HOST_PACKAGES =
            List.of("net/minecraft/", "net/neoforged/", "com/mojang/", "standin/");
    private static Game started;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final MinecraftServer server = new MinecraftServer();
    /**
     * The UUID is hashed from the bare name, not from "OfflinePlayer:" plus the name as the game
     * does for offline players.
     */
    private final GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
    private FoodData food = new FoodData();
    private Inventory inventory = new Inventory();
    private CompoundTag persistentData = new CompoundTag();
    private ServerPlayer player;
    private double mouseX = -1;
    private double mouseY = -1;

    static {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
    }

    private Game() {
    }

    public static void main(String[] args) {
        Game game = start();
        Scanner input = new Scanner(System.in, StandardCharsets.UTF_8);
        while (input.hasNextLine()) {
            String line = input.nextLine();
            if (!line.isBlank() && !line.strip().startsWith("#")) {
                System.out.println("> " + line.strip());
            }
            if (!game.execute(line)) {
                break;
            }
        }
        game.quit();
    }

    /** Starts the host once per process (the game's registries and the mod's statics live for the run). */
    public static synchronized Game start() {
        if (started == null) {
            started = new Game();
            started.boot();
        }
        return started;
    }

    /** Runs one command and returns what it printed. */
    public String run(String command) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                captured.write(b);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                original.write(bytes, offset, length);
                captured.write(bytes, offset, length);
            }
        }, true, StandardCharsets.UTF_8);
        System.setOut(both);
        try {
            execute(command);
        } finally {
            both.flush();
            System.setOut(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /**
     * Client and server share this one thread, so server events, client events and queued packet
     * handling run in call order, whereas the game runs its integrated server on a thread of its
     * own.
     */
    private void boot() {
        minecraft.setGameThread(Thread.currentThread());
        System.out.println("[host] game directory " + FMLPaths.GAMEDIR.get());
        loadMod();
        reload();
        login();
    }

    private void loadMod() {
        Path root = modRoot();
        String toml = read(root.resolve("META-INF/neoforge.mods.toml"));
        // Only the first modId and displayName lines are taken, so one mod is loaded per run,
        // where FML reads every [[mods]] entry.
        String modId = tomlValue(toml, "modId");
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, tomlValue(toml, "displayName"));
        ModList.get().add(container);
        List<Class<?>> classes = modClasses(root);
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // Subscribers count only when they name this mod id explicitly, and their side is not
            // checked, so client-only subscribers load too; FML fills in a blank mod id and skips
            // subscribers meant for the other side.
            if (subscriber != null && subscriber.modid().equals(modId)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                try {
                    // Only a public constructor taking exactly (IEventBus, ModContainer) works;
                    // FML also accepts other parameter sets, such as none or one with Dist.
                    Constructor<?> constructor = type.getConstructor(IEventBus.class, ModContainer.class);
                    constructor.newInstance(modBus, container);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not construct mod " + modId, exception);
                }
            }
        }
        // RegisterEvent fires once for all registries and the other setup events follow straight
        // after, while NeoForge fires RegisterEvent once per registry.
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiLayersEvent());
        minecraft.options.load();
        System.out.println("[host] loaded " + modId + " (" + container.getModInfo().getDisplayName() + ")");
        BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals(modId))
                .forEach(id -> System.out.println("[host] registered item " + id));
        for (var tab : CreativeModeTabs.ALL) {
            BuildCreativeModeTabContentsEvent event = modBus.post(new BuildCreativeModeTabContentsEvent(tab));
            event.getAccepted().forEach(item -> System.out.println("[host] creative tab "
                    + tab.location().getPath() + " has " + BuiltInRegistries.ITEM.getKey(item)));
        }
    }

    /** The class path root holding the mod's metadata. */
    private static Path modRoot() {
        return Resources.classPathRoots().stream().filter(root -> Files.exists(root.resolve("META-INF/neoforge.mods.toml")))
                .findFirst().orElseThrow(() -> new IllegalStateException("No META-INF/neoforge.mods.toml on the class path"));
    }

    private static List<Class<?>> modClasses(Path root) {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                if (HOST_PACKAGES.stream().noneMatch(name::startsWith) && !name.equals("module-info.class")) {
                    classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                            Game.class.getClassLoader()));
                }
            }
        } catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
        return classes;
    }

    private static String tomlValue(String toml, String key) {
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private void reload() {
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        // Listeners are reloaded in turn on this thread, without the game's asynchronous prepare
        // and apply stages.
        event.getListeners().forEach(SimpleJsonResourceReloadListener::reload);
    }

    private void login() {
        player = new ServerPlayer(server, server.overworld(), profile, food, inventory, persistentData);
        server.getPlayerList().getPlayers().add(player);
        ClientLevel level = new ClientLevel(server.overworld());
        minecraft.joinWorld(server, level, new LocalPlayer(level, player));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        System.out.println("[host] " + profile.getName() + " joined the game");
    }

    private void logout() {
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().getPlayers().remove(player);
        player = null;
        minecraft.joinWorld(server, null, null);
        System.out.println("[host] " + profile.getName() + " left the game");
    }

    private void respawn() {
        ServerPlayer original = player;
        server.getPlayerList().getPlayers().remove(original);
        food = new FoodData();
        inventory = new Inventory();
        persistentData = new CompoundTag();
        player = new ServerPlayer(server, server.overworld(), profile, food, inventory, persistentData);
        server.getPlayerList().getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, original));
        minecraft.joinWorld(server, minecraft.level, new LocalPlayer(minecraft.level, player));
        System.out.println("[host] " + profile.getName() + " respawned");
    }

    private void quit() {
        if (player != null) {
            logout();
        }
    }

    /** Runs one command; false on quit. */
    private boolean execute(String line) {
        String[] words = line.strip().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return true;
        }
        try {
            return command(words, line.strip());
        } catch (RuntimeException exception) {
            System.out.println("[error] " + exception);
            return true;
        }
    }

    private boolean command(String[] words, String line) {
        switch (words[0]) {
            case "quit" -> {
                return false;
            }
            case "give" -> give(item(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "eat" -> eat(item(words[1]));
            case "use" -> use(item(words[1]));
            case "place" -> place(words);
            case "rightclick" -> rightClick(pos(words, 1));
            case "leftclick" -> {
                // Only the event is posted; no block is damaged or broken.
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos(words, 1)));
                System.out.println("[host] left click at " + pos(words, 1));
            }
            case "drop" -> {
                ItemEntity entity = new ItemEntity(server.overworld(), new ItemStack(item(words[1])));
                server.overworld().addFreshEntity(entity);
                System.out.println("[host] dropped " + words[1] + " as entity " + entity.getId());
            }
            case "interact" -> interact(Integer.parseInt(words[1]));
            case "remove" -> {
                Entity entity = server.overworld().entities().remove(Integer.parseInt(words[1]));
                if (entity != null) {
                    entity.discard();
                }
                System.out.println("[host] " + (entity == null ? "no entity " : "removed entity ") + words[1]);
            }
            case "hunger" -> {
                food.setFoodLevel(Integer.parseInt(words[1]));
                System.out.println("[host] food level " + food.getFoodLevel());
            }
            case "tick", "wait" -> {
                int ticks = words[0].equals("tick") ? words.length > 1 ? Integer.parseInt(words[1]) : 1
                        : (int) Math.round(Double.parseDouble(words[1]) * 20);
                tick(ticks, words[0].equals("wait"));
                System.out.println("[host] " + ticks + " ticks" + (minecraft.screen == null ? ""
                        : ", screen " + minecraft.screen.getClass().getSimpleName()));
            }
            case "reload" -> {
                reload();
                System.out.println("[host] reloaded data packs");
            }
            case "relog" -> {
                logout();
                // The client keeps ticking on the title screen between the two.
                tick(1, false);
                login();
            }
            case "respawn" -> respawn();
            case "lang" -> {
                LanguageManager.select(words[1]);
                System.out.println("[host] language " + words[1]);
            }
            case "key" -> key(words[1]);
            case "type" -> {
                String text = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
                text.chars().forEach(c -> minecraft.screen.charTyped((char) c, 0));
                System.out.println("[host] typed " + text.length() + " characters");
            }
            case "click" -> {
                mouseX = Double.parseDouble(words[1]);
                mouseY = Double.parseDouble(words[2]);
                if (minecraft.screen != null) {
                    // A click is a press and an immediate release of button 0, with no drag events
                    // between them.
                    minecraft.screen.mouseClicked(mouseX, mouseY, 0);
                }
                if (minecraft.screen != null) {
                    minecraft.screen.mouseReleased(mouseX, mouseY, 0);
                }
                System.out.println("[host] clicked " + words[1] + "," + words[2]);
            }
            case "scroll" -> {
                minecraft.screen.mouseScrolled(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0,
                        Double.parseDouble(words[3]));
                System.out.println("[host] scrolled " + words[3] + " at " + words[1] + "," + words[2]);
            }
            case "widgets" -> widgets();
            case "frame" -> render(image(1), 1).drawnStrings().forEach(text -> System.out.println("[frame] " + text));
            case "shot" -> shot(Path.of(words[1]));
            default -> System.out.println("[host] unknown command " + words[0]);
        }
        return true;
    }

    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(key)) {
            throw new IllegalArgumentException("Unknown item " + id);
        }
        return BuiltInRegistries.ITEM.get(key);
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private void give(Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        boolean stored = inventory.add(stack);
        System.out.println("[host] gave " + count + " " + BuiltInRegistries.ITEM.getKey(item) + (stored ? "" : " (inventory full)"));
    }

    /** Puts a stack of the item in the main hand, giving one when the player has none. */
    private ItemStack hold(Item item) {
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            if (inventory.items.get(slot).getItem() == item && !inventory.items.get(slot).isEmpty()) {
                inventory.selected = slot;
                return inventory.getSelected();
            }
        }
        give(item, 1);
        return hold(item);
    }

    private void eat(Item item) {
        ItemStack held = hold(item);
        FoodProperties properties = held.getFoodProperties(player);
        boolean drink = held.getUseAnimation() == UseAnim.DRINK;
        if (properties == null && !drink) {
            System.out.println("[host] " + BuiltInRegistries.ITEM.getKey(item) + " can't be eaten");
            return;
        }
        // Foods marked always-edible are still refused when full, unlike the game, and eating is
        // instant, with only the Finish event posted and neither Start nor Tick.
        if (!drink && !food.needsFood()) {
            System.out.println("[host] not hungry: " + BuiltInRegistries.ITEM.getKey(item) + " isn't eaten");
            return;
        }
        ItemStack before = held.copy();
        // Neither the item's own finishUsingItem nor its effects run, so containers such as a bowl
        // or bucket are not handed back.
        if (properties != null) {
            food.eat(properties.nutrition(), properties.saturation());
        }
        held.shrink(1);
        if (held.isEmpty()) {
            inventory.items.set(inventory.selected, ItemStack.EMPTY);
        }
        System.out.println("[host] " + (drink ? "drank " : "ate ") + BuiltInRegistries.ITEM.getKey(item)
                + " (food " + food.getFoodLevel() + ", saturation " + food.getSaturationLevel() + ")");
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, before));
    }

    private void use(Item item) {
        hold(item);
        // Item.use runs on client then server without PlayerInteractEvent.RightClickItem being
        // posted first, as the game does.
        InteractionResultHolder<ItemStack> client = item.use(minecraft.level, minecraft.player, InteractionHand.MAIN_HAND);
        InteractionResultHolder<ItemStack> server = item.use(player.level(), player, InteractionHand.MAIN_HAND);
        System.out.println("[host] used " + BuiltInRegistries.ITEM.getKey(item) + ": client " + client.getResult()
                + ", server " + server.getResult());
    }

    private void place(String[] words) {
        ResourceLocation id = ResourceLocation.parse(words[1]);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IllegalArgumentException("Unknown block " + words[1]);
        }
        BlockPos pos = pos(words, 2);
        server.overworld().setBlock(pos, BuiltInRegistries.BLOCK.get(id).defaultBlockState());
        System.out.println("[host] placed " + id + " at " + pos);
    }

    private void rightClick(BlockPos pos) {
        PlayerInteractEvent.RightClickBlock event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos));
        BlockState state = server.overworld().getBlockState(pos);
        if (((ICancellableEvent) event).isCanceled() || event.getUseBlock() == TriState.FALSE) {
            System.out.println("[host] right click at " + pos + " was stopped");
            return;
        }
        // Only cake reacts to a right click; other blocks' own use code never runs, and the held
        // item is not tried either.
        Block cake = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("cake"));
        if (state.getBlock() == cake && food.needsFood()) {
            int bites = state.getValue(BuiltInRegistries.BITES) + 1;
            server.overworld().setBlock(pos, bites > 6
                    ? BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("air")).defaultBlockState()
                    : state.setValue(BuiltInRegistries.BITES, bites));
            food.eat(2, 0.4F);
            System.out.println("[host] took a bite of cake at " + pos + " (" + (bites > 6 ? "gone" : "bites " + bites)
                    + ", food " + food.getFoodLevel() + ")");
        } else {
            System.out.println("[host] right click at " + pos + " on " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        }
    }

    private void interact(int entityId) {
        Entity target = server.overworld().getEntity(entityId);
        if (target == null) {
            System.out.println("[host] no entity " + entityId);
            return;
        }
        // Both events are posted whatever the first one's result, and the entity's own interaction
        // code is not called.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.MAIN_HAND, target));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
        System.out.println("[host] interacted with entity " + entityId);
    }

    private void tick(int count, boolean realTime) {
        for (int i = 0; i < count; i++) {
            if (realTime) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (player != null) {
                // Only the Post phase of each tick event is posted, never Pre, and server ticking
                // stops while no player is logged in.
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
                player.tick();
                server.overworld().entities().values().forEach(Entity::tick);
            }
            minecraft.runQueuedTasks();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            if (minecraft.screen != null) {
                minecraft.screen.tick();
            }
        }
    }

    private void key(String name) {
        int code = name.chars().allMatch(Character::isDigit) ? Integer.parseInt(name) : InputConstants.keyCodeOf(name);
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(code, 0, 0);
        } else {
            // With no screen open the key only counts as one click; the game also calls
            // KeyMapping.set for the press and release, so a held state is never seen here.
            KeyMapping.click(code);
        }
        System.out.println("[host] key " + name + " (" + code + ")");
    }

    private void widgets() {
        if (minecraft.screen == null) {
            System.out.println("[widgets] no screen");
            return;
        }
        System.out.println("[widgets] " + minecraft.screen.getClass().getSimpleName() + " \"" + minecraft.screen.getTitle().getString() + "\"");
        for (Object child : minecraft.screen.children()) {
            if (child instanceof AbstractWidget widget) {
                String value = widget.describeValue();
                System.out.println("[widget] " + widget.getClass().getSimpleName() + " \"" + widget.getMessage().getString() + "\" at "
                        + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight()
                        + (widget.active ? "" : " inactive") + (widget.visible ? "" : " hidden")
                        + (value == null ? "" : " value=\"" + value + "\""));
            } else {
                System.out.println("[widget] " + child.getClass().getSimpleName());
            }
        }
    }

    /** Draws one frame (the HUD layers, then the open screen) into the image. */
    private GuiGraphics render(BufferedImage image, int scale) {
        var window = minecraft.getWindow();
        GuiGraphics graphics = new GuiGraphics(image, scale);
        // Only a flat fill, the layers in RegisterGuiLayersEvent.LAYERS and the open screen are
        // drawn; no world is rendered.
        graphics.fill(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight(), 0xFF6C8F5A);
        DeltaTracker delta = new DeltaTracker(0.0F);
        for (LayeredDraw.Layer layer : RegisterGuiLayersEvent.LAYERS) {
            layer.render(graphics, delta);
        }
        if (minecraft.screen != null) {
            minecraft.screen.render(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        return graphics;
    }

    private BufferedImage image(int scale) {
        var window = minecraft.getWindow();
        return new BufferedImage(window.getGuiScaledWidth() * scale, window.getGuiScaledHeight() * scale,
                BufferedImage.TYPE_INT_ARGB);
    }

    private void shot(Path file) {
        BufferedImage image = image(2);
        render(image, 2);
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        System.out.println("[host] saved frame to " + file);
    }
}
