/*
 * Edits the base URL, API key and model name used by the personal journal, saves them as
 * `AiSettings`, and can fetch the model list for a picker. Field values pass through
 * `readSettings` into `saveSettings`. `fetchModels` saves first, then runs the request on a
 * background executor and posts the result back to the client thread, where `finishModelRequest`
 * updates the message and opens `ModelPickerScreen`. `modelRequestId` is a generation counter:
 * each fetch and each cancel increments it, so results from superseded requests are dropped. A
 * blank key field keeps the saved key, and "-" clears it.
 */
package dev.drasavo.client;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class PersonalApiSettingsScreen extends Screen {
    private static final OpenAiCompatibleClient API = new OpenAiCompatibleClient();
    /**
     * A single daemon worker shared by every instance; `cancelModelRequest` replaces it after
     * interrupting a running fetch.
     */
    private static ExecutorService modelExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "drasavo-model-list");
        thread.setDaemon(true);
        return thread;
    });

    private final Screen parent;
    /**
     * The last loaded or saved settings; they supply the key when the key field is left blank.
     */
    private AiSettings saved;
    private EditBox baseUrl;
    private EditBox apiKey;
    private EditBox model;
    private Button fetchButton;
    private Future<?> modelTask;
    private long modelRequestId;
    /**
     * The start time in epoch milliseconds, used for the waiting counter; it is 0 when no request
     * is running.
     */
    private long modelStartedAt;
    private boolean modelLoading;
    private String message;
    private boolean errorMessage;

    PersonalApiSettingsScreen(Screen parent) {
        super(ClientLanguage.component("个人日记 · API 设置", "Personal Journal · API Settings"));
        this.parent = parent;
        this.saved = AiSettings.load();
        this.message = ClientLanguage.choose("密钥与生成正文只保存在本机；留空不会覆盖已保存密钥。", "Keys and generated entries stay on this device; leaving the field blank keeps the saved key.");
    }

    @Override
    protected void init() {
        // Reloaded on every `init`, which also runs when this screen is shown again after the
        // picker, so fields and hint reflect what is stored.
        saved = AiSettings.load();
        int panelWidth = Math.min(390, width - 24);
        int left = (width - panelWidth) / 2;
        int contentLeft = left + 18;
        int contentWidth = panelWidth - 36;
        // Centres the 236-pixel panel vertically but never closer than 10 px to the top.
        int top = Math.max(10, (height - 236) / 2);
        baseUrl = field(contentLeft, top + 50, saved.baseUrl(), contentWidth, 1024);
        // The key field always starts empty, so the stored key is never put back on screen.
        apiKey = field(contentLeft, top + 88, "", contentWidth, 2048);
        apiKey.setHint(ClientLanguage.component(saved.apiKey().isBlank() ? "可留空" : "已保存；输入 - 可清除", saved.apiKey().isBlank() ? "Optional" : "Saved; enter - to clear"));
        int fetchWidth = 86;
        model = field(contentLeft, top + 126, saved.model(), contentWidth - fetchWidth - 5, 256);
        // One button either starts a fetch or cancels the running one, depending on
        // `modelLoading`.
        fetchButton = addRenderableWidget(Button.builder(ClientLanguage.component("拉取模型", "Fetch Models"), button -> {
            if (modelLoading) {
                cancelModelRequest();
                message = ClientLanguage.choose("已取消模型列表请求；已填写的设置仍保留在页面中。", "Model request canceled; the values entered on this page are unchanged.");
                errorMessage = false;
                updateFetchButton();
            } else {
                fetchModels();
            }
        })
                .bounds(contentLeft + contentWidth - fetchWidth, top + 126, fetchWidth, 20).build());
        int buttonY = top + 204;
        int gap = 5;
        // Three buttons of equal width, at least 64 each; the last one takes the leftover width so
        // rounding leaves no gap.
        int buttonWidth = Math.max(64, (contentWidth - gap * 2) / 3);
        addRenderableWidget(Button.builder(ClientLanguage.component("仅保存", "Save Only"), button -> saveSettings(false))
                .bounds(contentLeft, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(ClientLanguage.component("保存并重试", "Save & Retry"), button -> saveSettings(true))
                .bounds(contentLeft + buttonWidth + gap, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(ClientLanguage.component("返回札记", "Back to Journal"), button -> onClose())
                .bounds(contentLeft + (buttonWidth + gap) * 2, buttonY, contentWidth - (buttonWidth + gap) * 2, 20).build());
        updateFetchButton();
    }

    private EditBox field(int x, int y, String value, int fieldWidth, int maximumLength) {
        EditBox box = new EditBox(font, x, y, fieldWidth, 20, Component.empty());
        box.setMaxLength(maximumLength);
        box.setValue(value == null ? "" : value);
        addRenderableWidget(box);
        return box;
    }

    @Override
    public void tick() {
        super.tick();
    }

    private AiSettings readSettings() {
        // "-" means an empty key, blank means keep `saved.apiKey()`, and anything else replaces
        // the key.
        String key = apiKey.getValue().equals("-") ? "" : apiKey.getValue().isBlank() ? saved.apiKey() : apiKey.getValue();
        return new AiSettings(baseUrl.getValue(), key, model.getValue(),
                saved.batchSize(), saved.extraInstructions()).normalized();
    }

    /**
     * Returns whether the save worked; `fetchModels` and `selectModel` depend on that result.
     */
    private boolean saveSettings(boolean retryPending) {
        try {
            saved = readSettings();
            saved.save();
            // Writes the normalized values back, so the fields show exactly what was stored.
            baseUrl.setValue(saved.baseUrl());
            model.setValue(saved.model());
            apiKey.setValue("");
            apiKey.setHint(ClientLanguage.component(saved.apiKey().isBlank() ? "可留空" : "已保存；输入 - 可清除", saved.apiKey().isBlank() ? "Optional" : "Saved; enter - to clear"));
            errorMessage = false;
            if (retryPending) {
                PersonalTasteController.restartPendingWithUpdatedSettings();
                message = ClientLanguage.choose("设置已保存；旧请求已取消，待生成日记正使用新设置重试。", "Settings saved; the previous request was canceled and pending entries are retrying with the new settings.");
            } else {
                message = ClientLanguage.choose("API 设置已保存到本机。", "API settings saved locally.");
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            errorMessage = true;
            message = ClientLanguage.choose("保存失败：", "Save failed: ") + safeMessage(exception);
            return false;
        }
    }

    private void fetchModels() {
        // Saving first means the request uses the stored values, and a failed save stops the
        // fetch.
        if (modelLoading || !saveSettings(false)) {
            return;
        }
        // The generation number this request will be checked against when it finishes.
        long request = ++modelRequestId;
        modelLoading = true;
        modelStartedAt = System.currentTimeMillis();
        errorMessage = false;
        message = ClientLanguage.choose("正在连接 ", "Connecting to ") + saved.modelsUrl() + " …";
        updateFetchButton();
        // A snapshot taken for the worker, so later saves do not change a request that is already
        // running.
        AiSettings requestSettings = saved;
        modelTask = modelExecutor.submit(() -> {
            List<String> models = null;
            Throwable failure = null;
            try {
                models = API.fetchModels(requestSettings);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception exception) {
                failure = exception;
            }
            List<String> result = models;
            Throwable problem = failure;
            // Widgets and message state belong to the client thread, so the result is handed back
            // through `minecraft.execute`.
            minecraft.execute(() -> finishModelRequest(request, result, problem));
        });
    }

    private void finishModelRequest(long request, List<String> models, Throwable failure) {
        // A cancel or a newer fetch has changed the id, so this result is ignored.
        if (request != modelRequestId) {
            return;
        }
        modelTask = null;
        modelLoading = false;
        modelStartedAt = 0L;
        updateFetchButton();
        if (failure != null) {
            errorMessage = true;
            message = ClientLanguage.choose("模型拉取失败：", "Could not fetch models: ") + safeMessage(failure);
            return;
        }
        errorMessage = false;
        message = ClientLanguage.choose("已找到 " + models.size() + " 个模型，请选择一个。", "Found " + models.size() + " models; choose one.");
        // The picker opens only if this screen is still showing; otherwise just the message is
        // updated.
        if (minecraft.screen == this) {
            minecraft.setScreen(new ModelPickerScreen(this, models, this::selectModel));
        }
    }

    /**
     * The picker restores this screen before calling back, so `init` has already rebuilt `model`;
     * saving here stores the choice.
     */
    private void selectModel(String selected) {
        model.setValue(selected);
        if (saveSettings(false)) {
            message = ClientLanguage.choose("已选择并保存模型：“" + selected + "”。", "Selected and saved model: “" + selected + ".”");
        }
    }

    private void updateFetchButton() {
        if (fetchButton == null) {
            return;
        }
        // The button stays active so a running fetch can be cancelled; only its label changes.
        fetchButton.active = true;
        fetchButton.setMessage(Component.literal(modelLoading
                ? ClientLanguage.choose("取消拉取", "Cancel")
                : ClientLanguage.choose("拉取模型", "Fetch Models")));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        JournalTheme.drawScreenBackdrop(graphics, width, height);
        int panelWidth = Math.min(390, width - 24);
        int left = (width - panelWidth) / 2;
        int contentLeft = left + 18;
        int contentWidth = panelWidth - 36;
        int top = Math.max(10, (height - 236) / 2);
        JournalTheme.drawPaperPanel(graphics, left, top, panelWidth, 236, 1.0f);
        graphics.drawString(font, title, contentLeft, top + 13, JournalTheme.TEXT, false);
        JournalTheme.drawWheatMark(graphics, left + panelWidth - 31, top + 10, 1.0f);
        graphics.drawString(font, ClientLanguage.choose("供个人成长日记调用，不影响经典预制文案。", "Used only by the personal journal; classic built-in descriptions are unaffected."), contentLeft, top + 27, 0x795735, false);
        graphics.drawString(font, ClientLanguage.choose("API 根地址", "API base URL"), contentLeft, top + 40, JournalTheme.BODY, false);
        graphics.drawString(font, ClientLanguage.choose("API 密钥（本地明文保存）", "API key (stored locally as plain text)"), contentLeft, top + 78, JournalTheme.BODY, false);
        graphics.drawString(font, ClientLanguage.choose("模型名称", "Model name"), contentLeft, top + 116, JournalTheme.BODY, false);
        String path = ClientLanguage.choose("模型列表：自动尝试 /v1/models 与 /models；也可直接填写名称", "Model list: tries /v1/models and /models automatically; a name may also be entered directly");
        graphics.drawString(font, ClientTasteController.ellipsize(font, path, contentWidth), contentLeft, top + 151, 0x795735, false);
        graphics.fill(contentLeft, top + 164, contentLeft + contentWidth, top + 165, 0xFFA78452);
        String visibleMessage = message;
        if (modelLoading && modelStartedAt > 0L) {
            // Recomputed every frame; a start 4500 ms ago shows as 4 seconds.
            long seconds = Math.max(0L, (System.currentTimeMillis() - modelStartedAt) / 1000L);
            visibleMessage += ClientLanguage.choose("（已等待 " + seconds + " 秒，可随时取消）", " (waiting " + seconds + "s; cancel at any time)");
        }
        List<FormattedCharSequence> lines = font.split(Component.literal(visibleMessage), contentWidth);
        int color = errorMessage ? 0xFF8B2F2A : JournalTheme.ACCENT;
        // At most three wrapped lines of 10 px, ending above the button row at top + 204.
        for (int index = 0; index < Math.min(3, lines.size()); index++) {
            graphics.drawString(font, lines.get(index), contentLeft, top + 171 + index * 10, color, false);
        }
        renderables.forEach(renderable -> renderable.render(graphics, mouseX, mouseY, partialTick));
    }

    private static String safeMessage(Throwable throwable) {
        String value = throwable == null ? ClientLanguage.choose("未知错误", "Unknown error") : throwable.getMessage();
        if (value == null || value.isBlank()) {
            value = throwable.getClass().getSimpleName();
        }
        // Masks bearer tokens in any letter case; "bearer abc123" becomes "Bearer ***".
        value = value.replaceAll("(?i)Bearer\\s+\\S+", "Bearer ***");
        // Messages longer than 260 characters are cut and end with an ellipsis.
        return value.length() <= 260 ? value : value.substring(0, 260) + "…";
    }

    @Override
    public void onClose() {
        // Safe to call when idle; it then only increments the id.
        cancelModelRequest();
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // Also runs when the picker replaces this screen, but `finishModelRequest` has already
        // cleared `modelLoading` by then.
        if (modelLoading) {
            cancelModelRequest();
        }
        super.removed();
    }

    private void cancelModelRequest() {
        // The id is incremented first, so a result already queued on the client thread will be
        // discarded.
        ++modelRequestId;
        Future<?> task = modelTask;
        modelTask = null;
        modelLoading = false;
        modelStartedAt = 0L;
        if (task != null) {
            task.cancel(true);
            // `shutdownNow` interrupts the worker, and a fresh executor is created so the next
            // fetch need not wait for the interrupted thread.
            modelExecutor.shutdownNow();
            modelExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "drasavo-model-list");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
