/*
 * Turns server tasting events into AI-written personal journal entries on the client. Server
 * packets set the mode, the world scope and the tasting count. Each event is saved as pending in
 * PersonalJournalStore and queued once per item-and-stage key. pump hands queued events, one at a
 * time, to a single background thread that calls the OpenAI-compatible client. Results come back
 * to the client thread through Minecraft.execute, where they are stored, shown and the next event
 * is pumped. A session counter, bumped whenever the worker is reset, makes late results from
 * discarded requests drop out.
 */
package dev.drasavo.client;

import com.mojang.logging.LogUtils;

import dev.drasavo.data.DescriptionMode;
import dev.drasavo.data.PersonalTasteEvent;
import dev.drasavo.network.TasteNetwork;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

public final class PersonalTasteController {
    /**
     * Total budget for one generation, shared by the first draft and its single repair attempt;
     * safeMessage's fixed "75 seconds" wording matches this value.
     */
    private static final Duration PERSONAL_OPERATION_TIMEOUT = Duration.ofSeconds(75);
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final OpenAiCompatibleClient API = new OpenAiCompatibleClient();
    /**
     * Not final because resetGenerationWorker replaces the executor with a fresh single thread.
     */
    private static ExecutorService executor = newGenerationExecutor();
    private static Future<?> activeRequest;
    /**
     * Events waiting to be sent; the event currently generating has already been removed from
     * here.
     */
    private static final Deque<PersonalTasteEvent> QUEUE = new ArrayDeque<>();
    /**
     * Keys for queued events and for the one in flight; a key is released only when its generation
     * ends or its food cannot be found, so the same item and stage is never queued twice at once.
     */
    private static final Set<String> QUEUED_KEYS = new HashSet<>();
    private static DescriptionMode mode = DescriptionMode.CLASSIC;
    /**
     * Empty until the server reports the world scope; openPersonalJournal treats a blank scope as
     * "state not loaded yet".
     */
    private static String scope = "";
    private static int uniqueCount;
    /**
     * True from submission until the client-thread callback finishes, so pump never starts a
     * second concurrent request.
     */
    private static boolean running;
    /**
     * Defers cache warm-up and pumping to tick until a level and player exist.
     */
    private static boolean warmupRequested;
    // Incremented whenever pending work is discarded so late results from old requests are ignored.
    private static long sessionId;
    /**
     * Wall-clock start of the current request in milliseconds, 0 when idle; status derives the
     * elapsed seconds from it.
     */
    private static long generationStartedAt;
    private static String status = ClientLanguage.choose("个人味觉模式尚未启用。", "Personal Taste Mode is not enabled.");
    /**
     * A single UI callback, replaced by setListener rather than added to a list.
     */
    private static Runnable listener;

    private PersonalTasteController() {
    }

    /**
     * The session is bumped before the reset so callbacks from the previous world are ignored; the
     * mode-state request leads to receiveModeState, which supplies scope and re-arms warm-up.
     */
    public static void onLoggedIn() {
        sessionId++;
        resetGenerationWorker();
        QUEUE.clear();
        QUEUED_KEYS.clear();
        FoodScanner.invalidateCache();
        warmupRequested = false;
        TasteNetwork.requestModeState();
    }

    /**
     * Scope is cleared so a later journal open asks the server again; the journal is flushed after
     * the worker has been stopped.
     */
    public static void onLoggedOut() {
        sessionId++;
        scope = "";
        resetGenerationWorker();
        QUEUE.clear();
        QUEUED_KEYS.clear();
        warmupRequested = false;
        FoodScanner.invalidateCache();
        PersonalJournalStore.flush();
    }

    /**
     * The flag is cleared before warming, so one request triggers one warm-up; pump then resumes
     * any queue that was parked waiting for the food cache.
     */
    public static void tick() {
        if (!warmupRequested) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        warmupRequested = false;
        FoodScanner.warmCache();
        pump();
    }

    /**
     * Popups are cleared only when the mode actually changes. The count is clamped to zero or
     * more. The store is activated for the new scope before pending() is read, so the status
     * counts this world's entries, for example "3 journal entries are waiting to generate or
     * retry.". Pending entries are not re-queued here.
     */
    public static void receiveModeState(DescriptionMode value, String worldScope, int count, boolean openJournal) {
        if (mode != value) {
            ClientTasteController.clearPopups();
        }
        mode = value;
        scope = worldScope;
        uniqueCount = Math.max(0, count);
        PersonalJournalStore.activate(scope);
        if (mode == DescriptionMode.PERSONAL) {
            warmupRequested = true;
            status = PersonalJournalStore.pending().isEmpty()
                    ? ClientLanguage.choose("个人味觉模式已启用。", "Personal Taste Mode is enabled.")
                    : ClientLanguage.choose(
                            "有 " + PersonalJournalStore.pending().size() + " 条日记等待生成或重试。",
                            PersonalJournalStore.pending().size() + " journal entries are waiting to generate or retry.");
        } else {
            status = ClientLanguage.choose("当前使用经典预制文案。", "Classic built-in descriptions are active.");
        }
        notifyListener();
        if (openJournal) {
            openPersonalJournal(null);
        }
    }

    /**
     * Receiving a taste implies personal mode, and uniqueCount only ever grows here. The event is
     * persisted as pending before the retaste and profile checks, so an event stopped by either
     * check still stays retryable from the journal.
     */
    public static void receiveTaste(String worldScope, PersonalTasteEvent event) {
        scope = worldScope;
        mode = DescriptionMode.PERSONAL;
        uniqueCount = Math.max(uniqueCount, event.uniqueCount());
        PersonalJournalStore.activate(scope);
        if (PersonalJournalStore.hasVersion(event.itemId(), event.stage())) {
            return;
        }
        try {
            PersonalJournalStore.addPending(event);
        } catch (IOException exception) {
            notifyPlayer(ClientLanguage.choose(
                    "个人味觉日记无法写入本地：", "Could not save the personal taste journal locally: ")
                    + safeMessage(exception));
            return;
        }
        // False means automatic requests were turned off for this item and stage; the entry stays
        // pending for a manual retry.
        if (!PersonalJournalStore.requestOnRetaste(event.itemId(), event.stage())) {
            status = ClientLanguage.choose(
                    "已按待生成设置跳过这次自动品鉴请求。",
                    "This automatic tasting request was skipped by the pending-entry setting.");
            notifyListener();
            return;
        }
        PersonalTasteProfile profile = PersonalTasteProfile.load();
        if (!profile.completed()) {
            status = ClientLanguage.choose(
                    "首次设置尚未完成；这次品尝已保存，完成问卷后可生成。",
                    "Initial setup is incomplete; this tasting was saved and can be generated after setup.");
            notifyPlayer(status);
            notifyListener();
            return;
        }
        enqueue(event);
    }

    public static void openModeScreen(Screen parent) {
        Minecraft.getInstance().setScreen(new DescriptionModeScreen(parent));
    }

    /**
     * The mode is set locally and also sent to the server; personal mode opens setup when the
     * profile is incomplete and the journal otherwise, while classic mode closes the current
     * screen.
     */
    public static void selectMode(DescriptionMode selected, Screen parent) {
        ClientTasteController.clearPopups();
        mode = selected;
        TasteNetwork.changeMode(selected);
        if (selected == DescriptionMode.PERSONAL) {
            warmupRequested = true;
            PersonalTasteProfile profile = PersonalTasteProfile.load();
            if (!profile.completed()) {
                Minecraft.getInstance().setScreen(new PersonalProfileScreen(null, profile));
            } else {
                openPersonalJournal(null);
            }
        } else {
            notifyPlayer(ClientLanguage.choose(
                    "已切换到经典模式；重新打开味觉札记即可查看经典文案。个人日记仍完整保留。",
                    "Switched to Classic Mode. Reopen the journal to view classic descriptions; "
                            + "your personal journal remains intact."));
            Minecraft.getInstance().setScreen(null);
        }
    }

    /**
     * With no scope yet it asks the server again and tells the player to reopen later; an
     * incomplete profile redirects to setup while keeping the same parent.
     */
    public static void openPersonalJournal(Screen parent) {
        if (scope.isBlank()) {
            TasteNetwork.requestModeState();
            notifyPlayer(ClientLanguage.choose(
                    "正在读取当前世界的个人日记，请稍后再打开。",
                    "Loading the personal journal for this world; please open it again shortly."));
            return;
        }
        PersonalTasteProfile profile = PersonalTasteProfile.load();
        if (!profile.completed()) {
            Minecraft.getInstance().setScreen(new PersonalProfileScreen(parent, profile));
            return;
        }
        Minecraft.getInstance().setScreen(new PersonalJournalScreen(parent));
    }

    public static void editProfile(Screen parent) {
        Minecraft.getInstance().setScreen(new PersonalProfileScreen(parent, PersonalTasteProfile.load()));
    }

    /**
     * On success every pending entry is queued before the screen changes; a null next screen
     * defaults to a journal with no parent. The listener is notified whether saving worked or not.
     */
    public static void saveProfile(PersonalTasteProfile profile, Screen next) {
        try {
            profile.save();
            status = ClientLanguage.choose("个人风格与口味喜好已保存。", "Personal style and taste preferences saved.");
            retryPending();
            Minecraft.getInstance().setScreen(next == null ? new PersonalJournalScreen(null) : next);
        } catch (IOException exception) {
            status = ClientLanguage.choose("无法保存首次设置：", "Could not save initial setup: ") + safeMessage(exception);
            notifyPlayer(status);
        }
        notifyListener();
    }

    /**
     * Duplicates and already-generated entries are filtered by enqueue. On the non-empty path this
     * method sets no status itself; pump sets it when a request starts.
     */
    public static void retryPending() {
        PersonalTasteProfile profile = PersonalTasteProfile.load();
        if (!profile.completed()) {
            status = ClientLanguage.choose("请先填写或跳过个人风格与喜好。", "Enter or skip personal style and preferences first.");
            notifyListener();
            return;
        }
        List<PersonalPendingTaste> values = PersonalJournalStore.pending();
        if (values.isEmpty()) {
            status = ClientLanguage.choose("没有等待重试的日记。", "No journal entries are waiting to retry.");
            notifyListener();
            return;
        }
        values.forEach(value -> enqueue(value.event()));
    }

    /**
     * Unlike the bulk retry, this reports an already-queued entry explicitly. The status is set
     * before enqueue, so if the entry starts at once, pump's "Tasting …" status replaces it before
     * the listener runs.
     */
    public static void retryPending(PersonalPendingTaste value) {
        if (value == null) {
            return;
        }
        PersonalTasteProfile profile = PersonalTasteProfile.load();
        if (!profile.completed()) {
            status = ClientLanguage.choose("请先填写或跳过个人风格与喜好。", "Enter or skip personal style and preferences first.");
            notifyListener();
            return;
        }
        String key = PersonalTasteRecord.key(value.event().itemId(), value.event().stage());
        if (QUEUED_KEYS.contains(key)) {
            status = ClientLanguage.choose("这篇日记已经在品鉴队列中。", "This entry is already in the tasting queue.");
            notifyListener();
            return;
        }
        status = ClientLanguage.choose("已将这篇日记重新加入品鉴队列。", "This entry was added back to the tasting queue.");
        enqueue(value.event());
        notifyListener();
    }

    /**
     * Does the same session bump and reset as a login, then rebuilds the queue from the store, so
     * pump loads the new AiSettings for every entry.
     */
    public static void restartPendingWithUpdatedSettings() {
        sessionId++;
        resetGenerationWorker();
        QUEUE.clear();
        QUEUED_KEYS.clear();
        status = ClientLanguage.choose(
                "API 设置已更新，正在重新建立待品鉴队列。",
                "API settings updated; rebuilding the pending tasting queue.");
        retryPending();
    }

    /**
     * The store refuses to disable automatic requests until the same food has failed twice, and
     * the status reports which case happened.
     */
    public static void setRequestOnRetaste(PersonalPendingTaste value, boolean enabled) {
        if (!PersonalJournalStore.setRequestOnRetaste(value, enabled)) {
            status = ClientLanguage.choose(
                    "同一食物累计失败两次后，才可关闭再次食用时的自动请求。",
                    "Automatic requests on re-eating can be disabled after two failures for the same food.");
        } else {
            status = enabled
                    ? ClientLanguage.choose(
                            "再次食用该食物时会自动发起品鉴请求。",
                            "Re-eating this food will automatically request a tasting entry.")
                    : ClientLanguage.choose(
                            "再次食用该食物时不再自动请求；仍可手动重试。",
                            "Re-eating this food will not request an entry automatically; manual retry remains available.");
        }
        notifyListener();
    }

    /**
     * Set.add returns false for a key already held, so only the first enqueue of an item and stage
     * reaches the queue; entries that already have a stored version are never added.
     */
    private static void enqueue(PersonalTasteEvent event) {
        String key = PersonalTasteRecord.key(event.itemId(), event.stage());
        if (!PersonalJournalStore.hasVersion(event.itemId(), event.stage()) && QUEUED_KEYS.add(key)) {
            QUEUE.addLast(event);
            pump();
        }
    }

    /**
     * At most one request runs at a time. If the food cache is not ready, warm-up is re-armed and
     * the event stays at the head of the queue.
     */
    private static void pump() {
        if (running || QUEUE.isEmpty()) {
            return;
        }
        if (!FoodScanner.cacheReady()) {
            warmupRequested = true;
            status = ClientLanguage.choose(
                    "正在整理当前整合包的食物与配方资料…",
                    "Preparing food and recipe data for the current modpack…");
            notifyListener();
            return;
        }
        PersonalTasteEvent event = QUEUE.removeFirst();
        String key = PersonalTasteRecord.key(event.itemId(), event.stage());
        FoodCandidate candidate = FoodScanner.find(event.itemId()).orElse(null);
        // A food with no candidate is failed and the next event is pumped straight away; the
        // recursion depth is bounded by the queue length.
        if (candidate == null) {
            QUEUED_KEYS.remove(key);
            fail(event, ClientLanguage.choose(
                    "客户端无法取得该食物的物品与配方证据",
                    "The client could not obtain item and recipe evidence for this food"));
            pump();
            return;
        }
        AiSettings settings = AiSettings.load();
        PersonalTasteProfile profile = PersonalTasteProfile.load();
        // The eight most recent journal records go to the model as context.
        List<PersonalTasteRecord> recent = PersonalJournalStore.recent(8);
        // Captured so the client-thread callbacks can tell whether this request still belongs to
        // the current session.
        long generationSession = sessionId;
        // nanoTime gives a monotonic deadline that both the draft and the repair share, so they
        // cannot together exceed 75 seconds.
        long generationDeadline = System.nanoTime() + PERSONAL_OPERATION_TIMEOUT.toNanos();
        running = true;
        generationStartedAt = System.currentTimeMillis();
        status = ClientLanguage.choose(
                "正在品鉴 " + candidate.displayName() + " · " + event.stage().displayName() + "…",
                "Tasting " + candidate.displayName() + " · " + ClientLanguage.stage(event.stage()) + "…");
        notifyListener();
        // The worker uses only captured locals; every change to shared state is posted back
        // through Minecraft.execute.
        activeRequest = executor.submit(() -> {
            OpenAiCompatibleClient.PersonalDraft draft = null;
            Throwable failure = null;
            try {
                try {
                    draft = API.generatePersonal(
                            settings, candidate, event, profile, recent,
                            remainingGenerationTime(generationDeadline));
                } catch (OpenAiCompatibleClient.RetryableOutputException retryable) {
                    // A malformed first draft gets one repair attempt within the same overall deadline.
                    Minecraft.getInstance().execute(() -> {
                        // The progress update is dropped if the session changed or the request was
                        // reset.
                        if (generationSession != sessionId || !running) {
                            return;
                        }
                        status = ClientLanguage.choose(
                                candidate.displayName() + " 的品鉴初稿格式不完整，正在自动修复一次…",
                                "The first draft for " + candidate.displayName()
                                        + " was incomplete; attempting one automatic repair…");
                        notifyListener();
                    });
                    // If the deadline has already passed, remainingGenerationTime throws
                    // HttpTimeoutException, which is caught below as an ordinary failure.
                    draft = API.rewritePersonal(
                            settings, candidate, event, profile, recent, retryable.getMessage(),
                            remainingGenerationTime(generationDeadline));
                }
            } catch (InterruptedException interrupted) {
                // Interruption comes from cancel(true) in resetGenerationWorker, which has already
                // cleared running, so nothing is posted back.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception exception) {
                failure = exception;
            }
            // Effectively final copies so the client-thread lambda can capture them.
            OpenAiCompatibleClient.PersonalDraft completedDraft = draft;
            Throwable completedFailure = failure;
            Minecraft.getInstance().execute(() -> {
                // A newer session owns running and the queue, so a stale result changes nothing.
                if (generationSession != sessionId) {
                    return;
                }
                activeRequest = null;
                running = false;
                generationStartedAt = 0L;
                // The key is released before saving or failing, so the event can be queued again
                // by a later retry.
                QUEUED_KEYS.remove(key);
                if (completedFailure != null) {
                    fail(event, safeMessage(completedFailure));
                    pump();
                    return;
                }
                try {
                    // The event's metadata is combined with the draft's text and traits into one
                    // record.
                    PersonalTasteRecord record = new PersonalTasteRecord(
                            event.eventId(), event.itemId(), event.stage(), event.uniqueCount(),
                            event.tasteCount(), completedDraft.text(), completedDraft.traits(),
                            event.homemade(), event.tastedAt());
                    PersonalJournalStore.complete(record);
                    status = ClientLanguage.choose(
                            "已写下 " + candidate.displayName() + " · " + event.stage().displayName(),
                            "Recorded " + candidate.displayName() + " · "
                                    + ClientLanguage.stage(event.stage()));
                    // The popup appears only in personal mode; in classic mode the player gets a
                    // chat note instead.
                    if (mode == DescriptionMode.PERSONAL) {
                        ClientTasteController.showPersonalTaste(record.asTasteEntry(), record.tasteCount());
                    } else {
                        notifyPlayer(ClientLanguage.choose(
                                "个人日记已在后台写好并保存：", "Personal journal entry generated and saved in the background: ")
                                + candidate.displayName());
                    }
                } catch (IOException exception) {
                    // A save error is recorded as a failure, so the entry stays pending even
                    // though text was generated.
                    fail(event, ClientLanguage.choose(
                            "生成成功但保存失败：", "Generation succeeded, but saving failed: ")
                            + safeMessage(exception));
                }
                notifyListener();
                // Pumping after both success and save failure keeps the queue draining.
                pump();
            });
        });
    }

    /**
     * If the failure cannot be persisted it is only logged; the player is still told and the
     * status still updates.
     */
    private static void fail(PersonalTasteEvent event, String error) {
        try {
            PersonalJournalStore.markFailure(event, error);
        } catch (IOException saveError) {
            LOGGER.error("Could not persist failed personal taste generation", saveError);
        }
        status = ClientLanguage.choose(
                "个人日记暂未生成：" + error + "。已保留，可在札记中重试。",
                "Personal journal entry not generated: " + error
                        + ". It was preserved and can be retried from the journal.");
        notifyPlayer(status);
        notifyListener();
    }

    public static DescriptionMode mode() {
        return mode;
    }

    public static int uniqueCount() {
        return uniqueCount;
    }

    public static boolean running() {
        return running;
    }

    public static String status() {
        // Example: a request started 12.5 seconds ago with 2 events behind it gives " (waiting 12s
        // · 2 queued)"; Math.max keeps the seconds from going negative if the clock moves back.
        if (running && generationStartedAt > 0L) {
            long seconds = Math.max(0, (System.currentTimeMillis() - generationStartedAt) / 1_000L);
            String queued = QUEUE.isEmpty()
                    ? ""
                    : ClientLanguage.choose(" · 后续 " + QUEUE.size() + " 条", " · " + QUEUE.size() + " queued");
            return status + ClientLanguage.choose(
                    "（已等待 " + seconds + " 秒" + queued + "）",
                    " (waiting " + seconds + "s" + queued + ")");
        }
        return status;
    }

    public static void setListener(Runnable value) {
        listener = value;
    }

    /**
     * Clears only when the same instance is passed, so a closing screen cannot remove a newer
     * screen's listener.
     */
    public static void clearListener(Runnable value) {
        if (listener == value) {
            listener = null;
        }
    }

    private static void notifyListener() {
        if (listener != null) {
            listener.run();
        }
    }

    /**
     * Does nothing when no player exists, such as after logout.
     */
    private static void notifyPlayer(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal(message), false);
        }
    }

    /**
     * Timeouts, including the total-deadline one from remainingGenerationTime, map to the fixed
     * 75-second message. A blank message falls back to the exception's class name.
     */
    private static String safeMessage(Throwable throwable) {
        if (throwable == null) {
            return ClientLanguage.choose("未知错误", "Unknown error");
        }
        if (throwable instanceof HttpTimeoutException) {
            return ClientLanguage.choose(
                    "模型在 75 秒内没有完成响应",
                    "The model did not finish within 75 seconds");
        }
        if (throwable instanceof InterruptedException) {
            return ClientLanguage.choose("请求已取消", "Request canceled");
        }
        String value = throwable.getMessage();
        if (value == null || value.isBlank()) {
            value = throwable.getClass().getSimpleName();
        }
        // Keep API keys out of player-visible messages.
        value = value.replaceAll("(?i)Bearer\\s+\\S+", "Bearer ***");
        // Example: a 400-character message becomes its first 360 characters followed by "…".
        return value.length() <= 360 ? value : value.substring(0, 360) + "…";
    }

    /**
     * A named daemon thread, so a pending generation does not keep the JVM alive.
     */
    private static ExecutorService newGenerationExecutor() {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "drasavo-personal-generation");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Example: with 500 microseconds left it returns the 1 millisecond floor; zero or less throws,
     * which safeMessage reports as the 75-second timeout.
     */
    private static Duration remainingGenerationTime(long deadline) throws HttpTimeoutException {
        long nanos = deadline - System.nanoTime();
        if (nanos <= 0L) {
            throw new HttpTimeoutException(ClientLanguage.choose(
                    "个人日记请求超过总等待时限",
                    "The personal journal request exceeded its total timeout"));
        }
        return Duration.ofNanos(Math.max(1_000_000L, nanos));
    }

    /**
     * After the cancel, shutdownNow and a brand-new executor mean a worker stuck in I/O cannot
     * delay the next request. Every caller bumps sessionId first, so that worker's eventual
     * callback is ignored.
     */
    private static void resetGenerationWorker() {
        Future<?> request = activeRequest;
        activeRequest = null;
        if (request != null) {
            request.cancel(true);
        }
        executor.shutdownNow();
        executor = newGenerationExecutor();
        running = false;
        generationStartedAt = 0L;
    }
}
