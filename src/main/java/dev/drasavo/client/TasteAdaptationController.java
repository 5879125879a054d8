/*
 * Drives client-side adaptation of food descriptions. It asks the server for the catalog of
 * covered items, scans for foods with no local custom entry or with an entry that needs rewriting,
 * and sends them to an OpenAI-compatible API in batches on a single background thread. Each
 * response is handled back on the Minecraft client thread, where accepted entries are saved and
 * synced to the server, and rejected ones are gathered for bounded rewrite rounds. A generation
 * counter lets cancel, logout or a new run discard late callbacks. One listener is notified after
 * each status change so an open screen can redraw.
 */
package dev.drasavo.client;

import com.mojang.logging.LogUtils;

import dev.drasavo.data.TasteEntry;
import dev.drasavo.network.TasteNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Static-only holder of the adaptation state machine; the private constructor prevents instances.
 */
public final class TasteAdaptationController {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final OpenAiCompatibleClient API = new OpenAiCompatibleClient();
    /**
     * Not final because cancel and logout shut it down with shutdownNow, which interrupts any
     * in-flight request, and replace it. Batches chain one after another, so at most one
     * generation request is queued at a time.
     */
    private static ExecutorService generationExecutor = Executors.newSingleThreadExecutor(new DaemonFactory());
    private static ExecutorService modelExecutor = Executors.newSingleThreadExecutor(new DaemonFactory());
    /**
     * Bumped when a run starts, on cancel, and on logout during a run. Each async callback
     * captures the value at launch and drops its result if the value has moved on. For example, a
     * run started at 4 is cancelled to 5, so the late response tagged 4 is ignored.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Same staleness guard as GENERATION, applied to model-list fetches.
     */
    private static final AtomicLong MODEL_REQUEST = new AtomicLong();
    /** Maximum number of targeted rewrite rounds for entries that fail validation. */
    private static final int MAX_VALIDATION_REWRITES = 2;
    /** Automatic retries of a batch whose response was not usable JSON. */
    private static final int MAX_OUTPUT_FORMAT_RETRIES = 1;

    /**
     * Item ids the server reports as already described; replaced wholesale by receiveCoverage.
     */
    private static Set<ResourceLocation> covered = Set.of();
    private static List<FoodCandidate> missing = List.of();
    /**
     * Reset by open so that scan refuses to compute missing until a fresh catalog arrives from the
     * server.
     */
    private static boolean coverageReceived;
    private static boolean running;
    private static boolean modelLoading;
    private static String status = ClientLanguage.choose(
            "正在向服务器请求已有文案目录…",
            "Requesting the existing description catalog from the server…");
    private static List<String> availableModels = List.of();
    private static List<FoodCandidate> generationQueue = List.of();
    /**
     * Previous text and failure reasons per item, sent with each rewrite request; empty during the
     * initial generation round.
     */
    private static Map<ResourceLocation, OpenAiCompatibleClient.RejectedDraft> rewriteInputs = Map.of();
    /**
     * Accumulates rejections across all batches of the current round; cleared whenever a new round
     * or run starts.
     */
    private static final Map<ResourceLocation, OpenAiCompatibleClient.RejectedDraft> roundRejected =
            new LinkedHashMap<>();
    /**
     * Position of the next unsent candidate in generationQueue. It is advanced before the request
     * goes out, so the completion callback simply continues from there.
     */
    private static int generationIndex;
    /**
     * Queue size at the start of the run; rewrite rounds report against the shrunken
     * generationQueue instead.
     */
    private static int generationTotal;
    /**
     * 0 means the initial generation via API.generate; 1..MAX_VALIDATION_REWRITES means
     * API.rewrite. A manual rewrite starts at 1, so it gets only one automatic repair round.
     */
    private static int rewriteRound;
    private static int generatedAccepted;
    private static int generatedRejected;
    private static int generatedRecovered;
    private static int rewriteRequests;
    private static int formatRetryRequests;
    private static boolean manualRewrite;
    /**
     * Holds at most five rejection summaries, appended to the final status message.
     */
    private static final List<String> generationProblems = new ArrayList<>();
    /**
     * Single screen callback; setting a new one replaces the previous one.
     */
    private static Runnable listener;

    /**
     * Connection object last synced, compared by identity in tickConnection.
     */
    private static Object syncedConnection;

    private TasteAdaptationController() {}

    /**
     * Clears coverage and re-requests it, so the screen shows a waiting status until
     * receiveCoverage arrives and triggers scan.
     */
    public static void open(Screen parent) {
        ClientTasteStore.reload();
        syncCustomEntries();
        coverageReceived = false;
        missing = List.of();
        status = ClientLanguage.choose(
                "正在向服务器请求已有文案目录…",
                "Requesting the existing description catalog from the server…");
        TasteNetwork.requestCoverage();
        Minecraft.getInstance().setScreen(new TasteAdaptationScreen(parent));
    }

    public static void onLoggedIn() {
        ClientTasteStore.reload();
        syncCustomEntries();
        // Recording the connection stops tickConnection from treating it as new and syncing again.
        syncedConnection = Minecraft.getInstance().getConnection();
    }

    public static void onLoggedOut() {
        syncedConnection = null;
        // Only an active run needs tearing down; unlike cancel, the status text is left untouched.
        if (running) {
            GENERATION.incrementAndGet();
            running = false;
            generationQueue = List.of();
            rewriteInputs = Map.of();
            roundRejected.clear();
            manualRewrite = false;
            resetGenerationExecutor();
        }
        cancelModelFetch();
    }

    /**
     * Compares the current connection by object identity rather than a boolean "logged in" flag,
     * and re-syncs custom entries once whenever a new in-game connection appears.
     */
    public static void tickConnection() {
        Object connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            syncedConnection = null;
        } else if (connection != syncedConnection) {
            // onLoggedIn stores this connection, so the resync happens once per new connection
            // object.
            onLoggedIn();
        }
    }

    public static void receiveCoverage(List<ResourceLocation> itemIds) {
        // Set.copyOf collapses duplicate ids and rejects null elements.
        covered = Set.copyOf(itemIds);
        coverageReceived = true;
        scan();
    }

    /**
     * Recomputes missing and the status text; without coverage it only reports that it is waiting.
     */
    public static void scan() {
        if (!coverageReceived) {
            status = ClientLanguage.choose(
                    "尚未收到服务器文案目录，请稍候。",
                    "The server description catalog has not arrived yet; please wait.");
            notifyListener();
            return;
        }
        List<TasteEntry> customEntries = ClientTasteStore.all();
        // A candidate is kept when it has no local entry, or when its local entry needs rewriting
        // when judged against all custom entries.
        missing = FoodScanner.scan(covered, Set.of()).stream()
                .filter(candidate -> ClientTasteStore.find(candidate.itemId()).isEmpty()
                        || ClientTasteStore.find(candidate.itemId())
                                .map(entry -> TasteTextValidator.requiresRewrite(entry, customEntries))
                                .orElse(false))
                .toList();
        status = missing.isEmpty()
                ? ClientLanguage.choose(
                        "当前游戏中可识别的食物都已有文案。",
                        "Every recognized food in this game already has a description.")
                : ClientLanguage.choose(
                        "发现 " + missing.size() + " 个尚无文案或需按新版规范重写的可食用物。",
                        "Found " + missing.size()
                                + " edible items without descriptions or requiring an updated rewrite.");
        notifyListener();
    }

    public static void generateAll(AiSettings settings) {
        // Silently does nothing while a run is active or when nothing is missing.
        if (running || missing.isEmpty()) return;
        AiSettings normalized = settings.normalized();
        // The backup must succeed before any request is sent; on failure the run never starts and
        // GENERATION is left unchanged.
        try { ClientTasteStore.backupBeforeLiteraryUpgrade(); }
        catch (IOException exception) {
            status = ClientLanguage.choose(
                    "无法备份旧自定义文案，未开始适配：",
                    "Could not back up existing custom descriptions; adaptation did not start: ")
                    + safeMessage(exception);
            notifyListener();
            return;
        }
        // Captured id that every batch callback of this run compares against GENERATION.
        long generation = GENERATION.incrementAndGet();
        // Snapshot, so later rescans that reassign missing do not alter the running queue.
        generationQueue = List.copyOf(missing);
        rewriteInputs = Map.of();
        roundRejected.clear();
        generationIndex = 0;
        generationTotal = generationQueue.size();
        rewriteRound = 0;
        generatedAccepted = 0;
        generatedRejected = 0;
        generatedRecovered = 0;
        rewriteRequests = 0;
        formatRetryRequests = 0;
        generationProblems.clear();
        manualRewrite = false;
        running = true;
        status = ClientLanguage.choose(
                "已建立 " + generationQueue.size() + " 条适配队列，准备自动分批品鉴…",
                "Created an adaptation queue of " + generationQueue.size() + " entries; preparing automatic batches…");
        notifyListener();
        // Returns after dispatching the first request; the remaining batches chain from the
        // completion callbacks.
        generateBatch(generation, normalized);
    }

    /**
     * Rewrites explicitly selected custom descriptions in batches. Unlike {@link #generateAll}, it is
     * not limited to foods that are currently missing.
     *
     * @return true only when the targeted rewrite task was accepted and started.
     */
    public static boolean rewriteSelected(Set<ResourceLocation> selectedIds, String customInstructions) {
        if (running) {
            status = ClientLanguage.choose(
                    "已有生成任务正在进行，请等待完成或先停止。",
                    "A generation task is already running; wait for it to finish or stop it first.");
            notifyListener();
            return false;
        }
        if (selectedIds == null || selectedIds.isEmpty()) {
            status = ClientLanguage.choose(
                    "请先在已适配文案中勾选需要重写的项目。",
                    "Select entries to rewrite from the adapted descriptions first.");
            notifyListener();
            return false;
        }
        AiSettings settings = AiSettings.load().normalized();
        if (settings.model().isBlank()) {
            status = ClientLanguage.choose(
                    "尚未设置模型，请先返回食物适配页面填写并保存 API 设置。",
                    "No model is configured. Return to Food Adapter and save the API settings first.");
            notifyListener();
            return false;
        }

        List<FoodCandidate> candidates = new ArrayList<>();
        Map<ResourceLocation, OpenAiCompatibleClient.RejectedDraft> drafts = new LinkedHashMap<>();
        for (TasteEntry entry : ClientTasteStore.all()) {
            if (!selectedIds.contains(entry.itemId())) continue;
            FoodScanner.find(entry.itemId()).ifPresent(candidate -> {
                // Keeps the complexity stored on the existing entry rather than whatever the
                // scanner reports.
                candidates.add(withComplexity(candidate, entry.complexity()));
                // The current text becomes the draft to rewrite, carrying a reason that tells the
                // model this is a player-requested rewrite.
                drafts.put(entry.itemId(), new OpenAiCompatibleClient.RejectedDraft(entry.text(), List.of(
                        ClientLanguage.choose(
                                "玩家主动选择重写现有文案；保留可靠事实并落实本轮自定义要求",
                                "The player requested a rewrite of this description; preserve reliable facts and apply the current instructions"))));
            });
        }
        if (candidates.isEmpty()) {
            status = ClientLanguage.choose(
                    "选中项目在当前客户端中不可用，未建立重写任务。",
                    "The selected items are unavailable on this client; no rewrite task was created.");
            notifyListener();
            return false;
        }
        try { ClientTasteStore.backupBeforeBatchRewrite(); }
        catch (IOException exception) {
            status = ClientLanguage.choose(
                    "无法备份现有文案，未开始批量重写：",
                    "Could not back up existing descriptions; batch rewrite did not start: ")
                    + safeMessage(exception);
            notifyListener();
            return false;
        }

        // Same settings as saved, except that the instructions combine the saved ones with the
        // player's targeted request.
        AiSettings requestSettings = new AiSettings(settings.baseUrl(), settings.apiKey(), settings.model(),
                settings.batchSize(), combinedRewriteInstructions(settings.extraInstructions(), customInstructions));
        long generation = GENERATION.incrementAndGet();
        generationQueue = List.copyOf(candidates);
        rewriteInputs = Map.copyOf(drafts);
        roundRejected.clear();
        generationIndex = 0;
        generationTotal = generationQueue.size();
        // Starting at round 1 routes the first request through API.rewrite with the existing texts
        // as input.
        rewriteRound = 1;
        generatedAccepted = 0;
        generatedRejected = 0;
        generatedRecovered = 0;
        rewriteRequests = 0;
        formatRetryRequests = 0;
        generationProblems.clear();
        manualRewrite = true;
        running = true;
        status = ClientLanguage.choose(
                "已建立 " + generationQueue.size() + " 条针对性批量重写队列。",
                "Created a targeted batch-rewrite queue of " + generationQueue.size() + " entries.");
        notifyListener();
        generateBatch(generation, requestSettings);
        return true;
    }

    /**
     * Strips both inputs and treats null as empty. For example, saved "A" with custom " B " gives
     * "A", a blank line, then the heading and "B". A blank custom value returns only the saved
     * text, and a blank saved value returns only the heading plus the custom text.
     */
    static String combinedRewriteInstructions(String savedInstructions, String customInstructions) {
        String saved = savedInstructions == null ? "" : savedInstructions.strip();
        String custom = customInstructions == null ? "" : customInstructions.strip();
        if (custom.isBlank()) return saved;
        String targeted = ClientLanguage.choose("本次针对性批量重写要求：\n", "Targeted batch-rewrite instructions:\n") + custom;
        return saved.isBlank() ? targeted : saved + "\n\n" + targeted;
    }

    /**
     * Copies every field of the candidate except complexity, which comes from the argument.
     */
    private static FoodCandidate withComplexity(FoodCandidate candidate, TasteEntry.Complexity complexity) {
        return new FoodCandidate(candidate.itemId(), candidate.displayName(), candidate.modName(),
                candidate.nutrition(), candidate.saturationModifier(), candidate.meat(), candidate.state(),
                complexity, candidate.factCards(), candidate.evidenceStatus());
    }

    /**
     * Slices the next batch or, once the queue is exhausted, moves to the next rewrite round or
     * finishes. For example, 23 queued with batch size 10 gives the slices 0–10, 10–20 and 20–23.
     */
    private static void generateBatch(long generation, AiSettings settings) {
        if (!running || generation != GENERATION.get()) return;
        if (generationIndex >= generationQueue.size()) {
            advanceRewriteRoundOrFinish(generation, settings);
            return;
        }
        int from = generationIndex;
        int to = Math.min(generationQueue.size(), from + settings.batchSize());
        // Copied because subList is a view of a list that later rounds replace.
        List<FoodCandidate> batch = List.copyOf(generationQueue.subList(from, to));
        int requestRound = rewriteRound;
        // Captured so that a round switch cannot change the inputs of a request already in flight.
        Map<ResourceLocation, OpenAiCompatibleClient.RejectedDraft> requestInputs = rewriteInputs;
        generationIndex = to;
        requestBatch(generation, settings, from, to, batch, requestRound, requestInputs, 0);
    }

    /** @param formatAttempt zero for the initial request, then number of identical automatic retries. */
    private static void requestBatch(long generation, AiSettings settings, int from, int to,
            List<FoodCandidate> batch, int requestRound,
            Map<ResourceLocation, OpenAiCompatibleClient.RejectedDraft> requestInputs, int formatAttempt) {
        if (!running || generation != GENERATION.get()) return;
        // Format retries neither count as rewrite requests nor change the round.
        if (formatAttempt > 0) {
            status = ClientLanguage.choose(
                    "第 " + (from + 1) + "–" + to + " 条未返回可用 JSON，正在自动重试 "
                            + formatAttempt + " / " + MAX_OUTPUT_FORMAT_RETRIES + "…",
                    "Entries " + (from + 1) + "–" + to + " returned no usable JSON; retrying "
                            + formatAttempt + " / " + MAX_OUTPUT_FORMAT_RETRIES + "…");
        } else if (manualRewrite) {
            ++rewriteRequests;
            status = ClientLanguage.choose(
                    "正在批量重写 " + (from + 1) + "–" + to + " / " + generationTotal +
                            "（第 " + requestRound + " 次尝试，本批 " + batch.size() + " 条）…",
                    "Batch rewriting " + (from + 1) + "–" + to + " / " + generationTotal +
                            " (attempt " + requestRound + ", " + batch.size() + " in this batch)…");
        } else if (requestRound == 0) {
            status = ClientLanguage.choose(
                    "正在自动适配 " + (from + 1) + "–" + to + " / " + generationTotal +
                            "（本批 " + batch.size() + " 条）…",
                    "Automatically adapting " + (from + 1) + "–" + to + " / " + generationTotal +
                            " (" + batch.size() + " in this batch)…");
        } else {
            ++rewriteRequests;
            status = ClientLanguage.choose(
                    "正在进行第 " + requestRound + " / " + MAX_VALIDATION_REWRITES + " 次定向重写：" + (from + 1) + "–" + to +
                            " / " + generationQueue.size() + "（本批 " + batch.size() + " 条）…",
                    "Targeted rewrite " + requestRound + " / " + MAX_VALIDATION_REWRITES + ": " + (from + 1) + "–" + to +
                            " / " + generationQueue.size() + " (" + batch.size() + " in this batch)…");
        }
        notifyListener();
        // Checked exceptions from the client are wrapped in an unchecked GenerationException so
        // they can leave the supplier.
        CompletableFuture.supplyAsync(() -> {
            try {
                return requestRound == 0 ? API.generate(settings, batch, ClientTasteStore.all())
                        : API.rewrite(settings, batch, requestInputs, requestRound, MAX_VALIDATION_REWRITES, ClientTasteStore.all());
            } catch (Exception exception) {
                throw new GenerationException(exception);
            }
        }, generationExecutor).whenComplete((result, throwable) -> Minecraft.getInstance().execute(() -> {
            if (generation != GENERATION.get()) return;
            if (throwable != null) {
                // The failed supplier reaches here as a CompletionException around
                // GenerationException, so two levels of cause are unwrapped to get the real
                // exception.
                Throwable cause = throwable.getCause() instanceof GenerationException wrapped ? wrapped.getCause() : throwable.getCause();
                Throwable actual = cause == null ? throwable : cause;
                if (actual instanceof OpenAiCompatibleClient.RetryableOutputException) {
                    // With MAX_OUTPUT_FORMAT_RETRIES at 1, attempt 0 fails and is resent as
                    // attempt 1; if that also fails, 1 < 1 is false and the batch is rejected.
                    if (formatAttempt < MAX_OUTPUT_FORMAT_RETRIES) {
                        ++formatRetryRequests;
                        requestBatch(generation, settings, from, to, batch, requestRound, requestInputs, formatAttempt + 1);
                        return;
                    }
                    // Format retries are exhausted: mark only this batch as rejected so it enters the
                    // bounded rewrite rounds, and keep scheduling the remaining batches.
                    String reason = safeMessage(actual);
                    // The empty draft text plus a reason lets these items enter the next rewrite
                    // round like entries that failed validation.
                    batch.forEach(candidate -> roundRejected.put(candidate.itemId(),
                            new OpenAiCompatibleClient.RejectedDraft("", List.of(
                                    ClientLanguage.choose("整批响应格式异常：",
                                            "Invalid response format for the whole batch: ") + reason))));
                    status = ClientLanguage.choose(
                            "第 " + (from + 1) + "–" + to + " 条连续 " + (formatAttempt + 1) +
                                    " 次未返回可用 JSON，已并入后续自动重写，继续下一批。",
                            "Entries " + (from + 1) + "–" + to + " returned no usable JSON after " + (formatAttempt + 1) +
                                    " attempts; moved to automatic rewrite while the next batch continues.");
                    notifyListener();
                    generateBatch(generation, settings);
                    return;
                }
                // Any other failure ends the run. The leftover round maps are reset when the next
                // run starts.
                running = false;
                generationQueue = List.of();
                status = ClientLanguage.choose(
                        "自动适配在第 " + (from + 1) + "–" + to + " 条停止：" + safeMessage(actual) +
                                "。可修正设置后重新开始。",
                        "Automatic adaptation stopped at entries " + (from + 1) + "–" + to + ": " +
                                safeMessage(actual) + ". Correct the settings and start again.");
                notifyListener();
                return;
            }
            try {
                if (!result.accepted().isEmpty()) {
                    // Entries are written and synced before the counters change, so a write
                    // failure leaves the totals unchanged.
                    ClientTasteStore.upsertAll(result.accepted());
                    syncCustomEntries();
                }
                generatedAccepted += result.accepted().size();
                // Also counts manual-rewrite acceptances, since those start at round 1.
                if (requestRound > 0) generatedRecovered += result.accepted().size();
                // If an id is rejected again, the later reason overwrites the earlier one.
                roundRejected.putAll(result.rejected());
            } catch (IOException exception) {
                running = false;
                generationQueue = List.of();
                status = ClientLanguage.choose(
                        "自动适配已停止：文案生成成功，但写入本地文件失败：",
                        "Automatic adaptation stopped: generation succeeded, but writing the local file failed: ")
                        + safeMessage(exception);
                LOGGER.error("Could not save generated taste entries", exception);
                notifyListener();
                return;
            }
            notifyListener();
            generateBatch(generation, settings);
        }));
    }

    /**
     * For example, three rejections in round 0 become a round-1 queue of those three in their
     * original order, each with its rejected draft as input. Whatever is still rejected after
     * round 2 is final.
     */
    private static void advanceRewriteRoundOrFinish(long generation, AiSettings settings) {
        if (!roundRejected.isEmpty() && rewriteRound < MAX_VALIDATION_REWRITES) {
            Map<ResourceLocation, OpenAiCompatibleClient.RejectedDraft> failedThisRound = new LinkedHashMap<>(roundRejected);
            List<FoodCandidate> nextQueue = generationQueue.stream()
                    .filter(candidate -> failedThisRound.containsKey(candidate.itemId()))
                    .toList();
            ++rewriteRound;
            generationQueue = List.copyOf(nextQueue);
            rewriteInputs = Map.copyOf(failedThisRound);
            roundRejected.clear();
            generationIndex = 0;
            status = manualRewrite
                    ? ClientLanguage.choose(
                    "批量重写中有 " + generationQueue.size() + " 条未达到最低可用底线，正在自动修复一次…",
                    generationQueue.size() + " batch-rewrite entries missed the validity bar; attempting one automatic repair…")
                    : ClientLanguage.choose(
                    "已汇总 " + generationQueue.size() + " 条未通过项，将按每批最多 " + settings.batchSize() +
                            " 条进行第 " + rewriteRound + " / " + MAX_VALIDATION_REWRITES + " 次自动重写…",
                    "Collected " + generationQueue.size() + " rejected entries; automatic rewrite "
                            + rewriteRound + " / " + MAX_VALIDATION_REWRITES + " will process up to "
                            + settings.batchSize() + " per batch…");
            notifyListener();
            generateBatch(generation, settings);
            return;
        }
        // Counts only the rejections of the last round, not earlier ones that were later
        // recovered.
        generatedRejected = roundRejected.size();
        roundRejected.forEach((id, draft) -> {
            // Keeps the first five rejections in insertion order.
            if (generationProblems.size() < 5) generationProblems.add(id + ClientLanguage.choose("：", ": ") +
                    String.join(ClientLanguage.choose("、", ", "), draft.errors()));
        });
        finishGeneration();
    }

    /**
     * Resets the run state, recomputes missing without a separate notification, and builds a
     * summary. For example, 20 saved, 3 recovered and 1 rejected yields the saved, recovered and
     * still-rejected clauses in that order.
     */
    private static void finishGeneration() {
        boolean completedManualRewrite = manualRewrite;
        manualRewrite = false;
        running = false;
        generationQueue = List.of();
        rewriteInputs = Map.of();
        roundRejected.clear();
        // Refreshes missing so the next generateAll sees the entries just saved.
        refreshMissing();
        status = completedManualRewrite
                ? ClientLanguage.choose(
                "批量重写完成：更新 " + generatedAccepted + " 条",
                "Batch rewrite complete: " + generatedAccepted + " updated")
                : ClientLanguage.choose(
                "自动适配完成：保存 " + generatedAccepted + " 条",
                "Automatic adaptation complete: " + generatedAccepted + " saved");
        if (!completedManualRewrite && generatedRecovered > 0) status += ClientLanguage.choose(
                "，其中 " + generatedRecovered + " 条经自动重写后通过",
                "; " + generatedRecovered + " passed after automatic rewrite");
        if (generatedRejected == 0) {
            status += ClientLanguage.choose("，没有遗留的拦截项。", "; no rejected entries remain.");
        } else {
            status += ClientLanguage.choose(
                    "；每条最多自动重写 " + MAX_VALIDATION_REWRITES + " 次后，仍拦截 " + generatedRejected + " 条。",
                    "; " + generatedRejected + " remain rejected after up to "
                            + MAX_VALIDATION_REWRITES + " rewrites each.");
        }
        if (rewriteRequests > 0) status += ClientLanguage.choose(
                " 共发起 " + rewriteRequests + " 次定向重写请求。",
                " " + rewriteRequests + " targeted rewrite requests were made.");
        if (formatRetryRequests > 0) status += ClientLanguage.choose(
                " 自动补发 " + formatRetryRequests + " 次格式修复请求。",
                " " + formatRetryRequests + " format-repair requests were sent automatically.");
        if (!generationProblems.isEmpty()) status += ClientLanguage.choose(" 未通过示例：", " Rejected examples: ") +
                String.join(ClientLanguage.choose("；", "; "), generationProblems);
        notifyListener();
    }

    public static void fetchModels(AiSettings settings, Consumer<List<String>> onSuccess) {
        // Ignored while a fetch is already in flight; cancelModelFetch clears the flag.
        if (modelLoading) return;
        long request = MODEL_REQUEST.incrementAndGet();
        modelLoading = true;
        status = ClientLanguage.choose(
                "正在从 ",
                "Fetching models from ") + settings.normalized().modelsUrl() + " …";
        notifyListener();
        CompletableFuture.supplyAsync(() -> {
            try { return API.fetchModels(settings); }
            catch (Exception exception) { throw new GenerationException(exception); }
        }, modelExecutor).whenComplete((models, throwable) -> Minecraft.getInstance().execute(() -> {
            // A fetch cancelled or superseded after launch neither clears modelLoading again nor
            // calls onSuccess.
            if (request != MODEL_REQUEST.get()) return;
            modelLoading = false;
            if (throwable != null) {
                Throwable cause = throwable.getCause() instanceof GenerationException wrapped ? wrapped.getCause() : throwable.getCause();
                status = ClientLanguage.choose(
                        "拉取模型失败：",
                        "Could not fetch models: ") + safeMessage(cause == null ? throwable : cause);
                notifyListener();
                return;
            }
            availableModels = List.copyOf(models);
            status = ClientLanguage.choose(
                    "已拉取 " + availableModels.size() + " 个模型，请选择用于适配的模型。",
                    "Fetched " + availableModels.size() + " models; choose one for adaptation.");
            notifyListener();
            // Runs only for a current request that succeeded, after the status is updated.
            onSuccess.accept(availableModels);
        }));
    }

    public static void cancel() {
        if (!running) return;
        // Bumping GENERATION drops the pending callback, and resetting the executor interrupts the
        // worker thread. Entries already saved stay on disk.
        GENERATION.incrementAndGet();
        running = false;
        generationQueue = List.of();
        rewriteInputs = Map.of();
        roundRejected.clear();
        // Read before it is cleared so that the status can name the kind of task that was stopped.
        boolean cancelledManualRewrite = manualRewrite;
        manualRewrite = false;
        resetGenerationExecutor();
        status = cancelledManualRewrite
                ? ClientLanguage.choose(
                "已取消批量重写；此前已成功更新的条目不受影响。",
                "Batch rewrite canceled; entries already updated are unchanged.")
                : ClientLanguage.choose(
                "已取消当前网络请求；已生成并保存的条目不受影响。",
                "Current network request canceled; entries already generated and saved are unchanged.");
        notifyListener();
    }

    /**
     * Also discards any previously fetched model list, not just the pending request.
     */
    public static void cancelModelFetch() {
        if (!modelLoading) return;
        MODEL_REQUEST.incrementAndGet();
        modelLoading = false;
        availableModels = List.of();
        modelExecutor.shutdownNow();
        modelExecutor = Executors.newSingleThreadExecutor(new DaemonFactory());
        notifyListener();
    }

    public static void saveEntry(TasteEntry entry) throws IOException {
        // Invalid entries throw IllegalArgumentException with the joined errors before anything is
        // written.
        TasteTextValidator.Validation validation = TasteTextValidator.validate(entry, entry.itemId());
        if (!validation.valid()) throw new IllegalArgumentException(String.join("；", validation.errors()));
        ClientTasteStore.upsert(entry);
        syncCustomEntries();
        // Rescanning lets a manually fixed entry drop out of missing.
        scan();
    }

    public static void deleteEntry(ResourceLocation id) throws IOException {
        ClientTasteStore.remove(id);
        syncCustomEntries();
        scan();
    }

    /** Imports only entries for foods absent from the local store; re-syncs and rescans when any were added. */
    public static TasteRecipeExchange.MergeResult importSharedEntries(List<TasteEntry> entries) throws IOException {
        TasteRecipeExchange.MergeResult result = ClientTasteStore.importMissing(entries);
        // Skips the sync and rescan when nothing new was imported.
        if (result.added() > 0) {
            syncCustomEntries();
            scan();
        }
        return result;
    }

    /**
     * Lists built by toList or List.of are unmodifiable.
     */
    public static List<FoodCandidate> missing() { return missing; }
    /** Current custom entries from the local store. */
    public static List<TasteEntry> customEntries() { return ClientTasteStore.all(); }
    public static boolean running() { return running; }
    public static boolean modelLoading() { return modelLoading; }
    public static List<String> availableModels() { return availableModels; }
    public static String status() { return status; }

    public static void setListener(Runnable value) { listener = value; }
    /**
     * The identity check stops a closing screen from removing a listener that a newer screen has
     * installed.
     */
    public static void clearListener(Runnable value) { if (listener == value) listener = null; }

    private static void syncCustomEntries() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a connection nothing is sent; the next connection seen by tickConnection syncs
        // instead.
        if (minecraft.getConnection() != null) TasteNetwork.syncCustomEntries(ClientTasteStore.all());
    }

    /**
     * Same filter as scan, but it changes no status and notifies no one; without coverage it keeps
     * the old list.
     */
    private static void refreshMissing() {
        if (coverageReceived) {
            List<TasteEntry> customEntries = ClientTasteStore.all();
            missing = FoodScanner.scan(covered, Set.of()).stream()
                    .filter(candidate -> ClientTasteStore.find(candidate.itemId()).isEmpty()
                            || ClientTasteStore.find(candidate.itemId())
                                    .map(entry -> TasteTextValidator.requiresRewrite(entry, customEntries))
                                    .orElse(false))
                    .toList();
        }
    }

    private static void notifyListener() {
        if (listener != null) listener.run();
    }

    private static String safeMessage(Throwable value) {
        // Falls back to the exception's simple class name when the message is null or blank.
        String message = value.getMessage();
        if (message == null || message.isBlank()) message = value.getClass().getSimpleName();
        // Masks bearer tokens case-insensitively, so "401 Bearer abc123" becomes "401 Bearer ***".
        message = message.replaceAll("(?i)Bearer\\s+\\S+", "Bearer ***");
        // Messages longer than 500 characters are cut to 500 plus an ellipsis.
        return message.length() <= 500 ? message : message.substring(0, 500) + "…";
    }

    private static void resetGenerationExecutor() {
        generationExecutor.shutdownNow();
        generationExecutor = Executors.newSingleThreadExecutor(new DaemonFactory());
    }

    /**
     * Unchecked carrier used so the callbacks can tell a client exception apart from other
     * failures.
     */
    private static final class GenerationException extends RuntimeException {
        private GenerationException(Throwable cause) { super(cause); }
    }

    /**
     * Daemon threads do not keep the JVM alive; both executors use the same thread name.
     */
    private static final class DaemonFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "drasavo-ai-generation");
            thread.setDaemon(true);
            return thread;
        }
    }
}
