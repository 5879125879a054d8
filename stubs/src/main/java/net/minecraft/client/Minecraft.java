// Stand-in for the game's client: one 640x360 GUI window, the open screen, the local player and level
// while logged in, options, language, and a queue of work for the game thread.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public final Options options = new Options();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    private ClientPacketListener connection;
    private MinecraftServer server;
    private final LanguageManager languageManager = new LanguageManager();
    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread gameThread = Thread.currentThread();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen next) {
        Screen previous = screen;
        if (previous != null) {
            previous.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Queues work for the game thread; it runs at the start of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs now when called on the game thread, else queues it. */
    public void executeOnGameThread(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void setGameThread(Thread thread) {
        gameThread = thread;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public Window getWindow() {
        return window;
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    /** The host's login: the client's view of the world and the player, and a new connection. */
    public void joinWorld(MinecraftServer server, ClientLevel level, LocalPlayer player) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.connection = player == null ? null : new ClientPacketListener();
    }

    public static final class Window {
        public int getGuiScaledWidth() {
            return 640;
        }

        public int getGuiScaledHeight() {
            return 360;
        }
    }
}
