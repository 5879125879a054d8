/*
 * Edits the AI connection settings, lists the foods that TasteAdaptationController.missing()
 * reports, and lets the user pick one to write an entry by hand. init builds the fields from
 * AiSettings.load() and registers refresh as the controller's listener. onClose cancels any model
 * fetch and removes that listener. The layout values (gap, half, left, list top 191, list bottom
 * height - 42) are recomputed the same way in init, render, mouseClicked, mouseScrolled and
 * refresh, so a layout change must be made in all of them. Generating and fetching models first
 * run saveSettings and go ahead only if it succeeds, so they work from the saved settings.
 */
package dev.drasavo.client;

import dev.drasavo.data.TasteEntry;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** AI settings and manual supplement workspace for taste adaptation. */
public final class TasteAdaptationScreen extends Screen {
    /**
     * Pixel height of one list row, shared by drawing, click hit-testing and the visible-row
     * count.
     */
    private static final int ROW_HEIGHT = 24;
    private final Screen parent;
    /**
     * Kept in a field so that clearListener receives the same Runnable object that setListener
     * got; writing this::refresh again could create a different object.
     */
    private final Runnable refreshListener = this::refresh;
    /**
     * Last settings loaded or saved; readSettings falls back to its API key and batch size.
     */
    private AiSettings loaded;
    private EditBox endpoint;
    private EditBox apiKey;
    private EditBox model;
    private EditBox batchSize;
    private MultiLineEditBox extra;
    private Button generateButton;
    private Button stopButton;
    private Button manualButton;
    private Button modelsButton;
    /**
     * Index into missing(), or -1 for no selection; refresh pulls it back into range when the list
     * shrinks.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first visible list row.
     */
    private int scroll;
    /**
     * Message set by this screen; while it is blank, render shows the controller's status instead.
     */
    private String localStatus = "";

    public TasteAdaptationScreen(Screen parent) {
        super(Component.translatable("drasavo.adapt.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        loaded = AiSettings.load();
        int gap = 8;
        // Two equal columns with an 8 px gap. For width 400: half = (400-48)/2 = 176, left =
        // (400-360)/2 = 20, right = 204. On narrow screens half stays at least 120 and left stays
        // at least 10.
        int half = Math.max(120, (width - 40 - gap) / 2);
        int left = Math.max(10, (width - (half * 2 + gap)) / 2);
        int right = left + half + gap;

        endpoint = new EditBox(font, left, 38, half, 20, Component.translatable("drasavo.adapt.base_url"));
        endpoint.setMaxLength(1024);
        endpoint.setValue(loaded.baseUrl());
        endpoint.setHint(ClientLanguage.component("https://api.example.com 或 …/v1", "https://api.example.com or …/v1"));
        addRenderableWidget(endpoint);

        apiKey = new EditBox(font, right, 38, half, 20, Component.translatable("drasavo.adapt.api_key"));
        apiKey.setMaxLength(2048);
        // The key field is never filled with the saved key; the hint only says whether one is
        // stored, and typing "-" clears it in readSettings.
        apiKey.setHint(ClientLanguage.component(loaded.apiKey().isBlank() ? "可留空" : "已保存；输入 - 可清除",
                loaded.apiKey().isBlank() ? "Optional" : "Saved; enter - to clear"));
        addRenderableWidget(apiKey);

        // Leaves 92 px beside the model field for the 88 px fetch button and its 4 px gap.
        int modelWidth = Math.max(48, half - 92);
        model = new EditBox(font, left, 72, modelWidth, 20, Component.translatable("drasavo.adapt.model"));
        model.setMaxLength(256);
        model.setValue(loaded.model());
        addRenderableWidget(model);
        modelsButton = addRenderableWidget(Button.builder(Component.translatable("drasavo.adapt.fetch_models"), button -> pullModels())
                .bounds(left + modelWidth + 4, 72, 88, 20).build());

        batchSize = new EditBox(font, right, 72, 64, 20, Component.translatable("drasavo.adapt.batch"));
        batchSize.setMaxLength(2);
        // Accepts an empty value so the user can delete while typing; readSettings treats an
        // unparsable value as the saved batch size.
        batchSize.setFilter(value -> value.isEmpty() || value.matches("\\d{1,2}"));
        batchSize.setValue(Integer.toString(loaded.batchSize()));
        addRenderableWidget(batchSize);

        extra = new MultiLineEditBox(font, left, 106, half * 2 + gap, 48,
                Component.translatable("drasavo.adapt.extra_hint"), Component.translatable("drasavo.adapt.extra"));
        extra.setCharacterLimit(2000);
        extra.setValue(loaded.extraInstructions());
        addRenderableWidget(extra);

        int buttonY = 161;
        int actionGap = 4;
        // Seven buttons share the full width with six 4 px gaps; for half 176: (360-24)/7 = 48 px
        // each.
        int actionWidth = Math.max(36, (half * 2 + gap - actionGap * 6) / 7);
        int actionX = left;
        addRenderableWidget(Button.builder(Component.translatable("drasavo.adapt.save"), button -> saveSettings())
                .bounds(actionX, buttonY, actionWidth, 20).build());
        actionX += actionWidth + actionGap;
        addRenderableWidget(Button.builder(Component.translatable("drasavo.adapt.scan"),
                        button -> TasteAdaptationController.scan()).bounds(actionX, buttonY, actionWidth, 20).build());
        actionX += actionWidth + actionGap;
        generateButton = addRenderableWidget(Button.builder(Component.translatable("drasavo.adapt.generate"),
                        button -> generate()).bounds(actionX, buttonY, actionWidth, 20).build());
        actionX += actionWidth + actionGap;
        stopButton = addRenderableWidget(Button.builder(Component.translatable("drasavo.adapt.stop"),
                        button -> TasteAdaptationController.cancel()).bounds(actionX, buttonY, actionWidth, 20).build());
        actionX += actionWidth + actionGap;
        manualButton = addRenderableWidget(Button.builder(Component.translatable("drasavo.adapt.manual"),
                        button -> editSelected()).bounds(actionX, buttonY, actionWidth, 20).build());
        actionX += actionWidth + actionGap;
        addRenderableWidget(Button.builder(Component.translatable("drasavo.adapt.manage"),
                        button -> minecraft.setScreen(new CustomEntriesScreen(this))).bounds(actionX, buttonY, actionWidth, 20).build());
        actionX += actionWidth + actionGap;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(actionX, buttonY, actionWidth, 20).build());

        // From now on, controller state changes re-run refresh, which updates which buttons are
        // enabled.
        TasteAdaptationController.setListener(refreshListener);
        // Sets the initial button states, which need the buttons created above.
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        JournalTheme.drawScreenBackdrop(guiGraphics, width, height);
        guiGraphics.drawCenteredString(font, title, width / 2, 10, 0xFFF1D8A8);
        int gap = 8;
        int half = Math.max(120, (width - 40 - gap) / 2);
        int left = Math.max(10, (width - (half * 2 + gap)) / 2);
        int right = left + half + gap;
        guiGraphics.drawString(font, Component.translatable("drasavo.adapt.base_url"), left, 27, 0xFFCEB98E, false);
        guiGraphics.drawString(font, Component.translatable("drasavo.adapt.api_key"), right, 27, 0xFFCEB98E, false);
        guiGraphics.drawString(font, Component.translatable("drasavo.adapt.model"), left, 61, 0xFFCEB98E, false);
        guiGraphics.drawString(font, Component.translatable("drasavo.adapt.batch"), right, 61, 0xFFCEB98E, false);
        guiGraphics.drawString(font, Component.translatable("drasavo.adapt.extra"), left, 95, 0xFFCEB98E, false);

        // Starts below the action row (y 161 plus 20 px height).
        int listTop = 191;
        int listBottom = height - 42;
        // right + half equals left + half*2 + gap, the same right edge that mouseClicked tests.
        guiGraphics.fill(left, listTop - 4, right + half, listBottom, 0x66000000);
        List<FoodCandidate> foods = TasteAdaptationController.missing();
        // For height 300: (258-191)/24 = 2 rows, never fewer than 1.
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int last = Math.min(foods.size(), scroll + visibleRows);
        // Clips a last row that would extend past listBottom.
        guiGraphics.enableScissor(left, listTop, right + half, listBottom);
        for (int index = scroll; index < last; index++) {
            FoodCandidate food = foods.get(index);
            int y = listTop + (index - scroll) * ROW_HEIGHT;
            boolean selected = index == selectedIndex;
            boolean hovered = mouseX >= left && mouseX < right + half && mouseY >= y && mouseY < y + ROW_HEIGHT;
            if (selected || hovered) {
                guiGraphics.fill(left + 1, y, right + half - 1, y + ROW_HEIGHT - 1,
                        selected ? 0x665D8B63 : 0x332F2A22);
            }
            Item item = BuiltInRegistries.ITEM.get(food.itemId());
            if (item != null) {
                guiGraphics.renderItem(new ItemStack(item), left + 4, y + 3);
            }
            guiGraphics.drawString(font, food.displayName(), left + 25, y + 3, 0xFFF3E5C5, false);
            // Second line, for example "modname · namespace:path · standard", cut to the list
            // width minus the text indent.
            String detail = food.modName() + " · " + food.itemId() + " · " + food.suggestedComplexity().name().toLowerCase();
            guiGraphics.drawString(font, ClientTasteController.ellipsize(font, detail, half * 2 + gap - 34),
                    left + 25, y + 13, 0xFF9E927B, false);
        }
        guiGraphics.disableScissor();

        // A message from this screen takes priority over the controller's status.
        String status = localStatus.isBlank() ? TasteAdaptationController.status() : localStatus;
        // Wraps to the screen width with 14 px margins; only the first two lines are drawn.
        List<FormattedCharSequence> statusLines = font.split(Component.literal(status), Math.max(1, width - 28));
        int statusY = height - 33;
        for (int index = 0; index < Math.min(2, statusLines.size()); index++) {
            guiGraphics.drawString(font, statusLines.get(index), 14, statusY + index * 10, 0xFFD6C7A7, false);
        }
        // Right-aligned near the top with a 14 px margin, but never starting left of x = 14.
        guiGraphics.drawString(font, Component.translatable("drasavo.adapt.secret_note"),
                Math.max(14, width - font.width(Component.translatable("drasavo.adapt.secret_note")) - 14),
                16, 0xFF8F846F, false);
        // Widgets are drawn last so they sit above the backdrop and the list.
        renderWidgets(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderWidgets(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws all widgets on top of the custom content.
        renderables.forEach(renderable -> renderable.render(guiGraphics, mouseX, mouseY, partialTick));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button selects rows; every other click goes straight to the widgets.
        if (button == 0) {
            int gap = 8;
            int half = Math.max(120, (width - 40 - gap) / 2);
            int left = Math.max(10, (width - (half * 2 + gap)) / 2);
            int rightEdge = left + half * 2 + gap;
            int listTop = 191;
            int listBottom = height - 42;
            if (mouseX >= left && mouseX < rightEdge && mouseY >= listTop && mouseY < listBottom) {
                // Example: mouseY 220, scroll 3 gives 3 + (29/24) = 4.
                int index = scroll + (int) ((mouseY - listTop) / ROW_HEIGHT);
                int visibleRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
                // A click below the last entry or past the visible page selects nothing and falls
                // through to super.
                if (index >= 0 && index < Math.min(TasteAdaptationController.missing().size(), scroll + visibleRows)) {
                    selectedIndex = index;
                    // Re-runs refresh so the manual button follows the new selection.
                    refresh();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int visibleRows = Math.max(1, (height - 42 - 191) / ROW_HEIGHT);
        int max = Math.max(0, TasteAdaptationController.missing().size() - visibleRows);
        // Any wheel delta moves one row; scrolling up (positive) lowers scroll. The result is
        // clamped to 0..max, so 10 foods with 2 visible rows allow 0..8.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the parent only after the controller stops calling back into this screen.
        TasteAdaptationController.cancelModelFetch();
        TasteAdaptationController.clearListener(refreshListener);
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The key typed as "-" becomes empty (cleared), a blank field keeps the saved key, and any
     * other text replaces it. The result passes through normalized().
     */
    private AiSettings readSettings() {
        int batch;
        try {
            batch = Integer.parseInt(batchSize.getValue());
        } catch (NumberFormatException ignored) {
            batch = loaded.batchSize();
        }
        String key = apiKey.getValue().equals("-") ? "" : (apiKey.getValue().isBlank() ? loaded.apiKey() : apiKey.getValue());
        return new AiSettings(endpoint.getValue(), key, model.getValue(), batch, extra.getValue()).normalized();
    }

    /**
     * Returns whether saving worked, which generate and pullModels check. The key field is emptied
     * so a stored key is not shown, and the batch box is rewritten with the normalized value.
     */
    private boolean saveSettings() {
        try {
            loaded = readSettings();
            loaded.save();
            apiKey.setValue("");
            apiKey.setHint(ClientLanguage.component(loaded.apiKey().isBlank() ? "可留空" : "已保存；输入 - 可清除",
                    loaded.apiKey().isBlank() ? "Optional" : "Saved; enter - to clear"));
            batchSize.setValue(Integer.toString(loaded.batchSize()));
            localStatus = ClientLanguage.choose("API 设置已保存到本机。", "API settings saved locally.");
            return true;
        } catch (IOException | RuntimeException exception) {
            localStatus = ClientLanguage.choose("保存设置失败：", "Could not save settings: ") + exception.getMessage();
            return false;
        }
    }

    private void generate() {
        localStatus = "";
        if (saveSettings()) {
            // Drops the "saved" message so the controller's generation status shows.
            localStatus = "";
            TasteAdaptationController.generateAll(loaded);
        }
    }

    private void pullModels() {
        localStatus = "";
        if (!saveSettings()) {
            return;
        }
        localStatus = "";
        // The picker opens only if this screen is still shown when the models arrive; otherwise
        // the result is ignored.
        TasteAdaptationController.fetchModels(loaded, models -> {
            if (minecraft.screen == this) {
                minecraft.setScreen(new ModelPickerScreen(this, models, this::selectModel));
            }
        });
    }

    /**
     * Called by the model picker. Saves all fields at once; because the key field was emptied on
     * the last save, the stored key is kept.
     */
    private void selectModel(String selected) {
        model.setValue(selected);
        try {
            loaded = readSettings();
            loaded.save();
            localStatus = ClientLanguage.choose("已选择并保存模型：", "Selected and saved model: ") + selected;
        } catch (IOException | RuntimeException exception) {
            localStatus = ClientLanguage.choose("模型已选中，但保存失败：", "Model selected, but saving failed: ") + exception.getMessage();
        }
    }

    private void editSelected() {
        List<FoodCandidate> foods = TasteAdaptationController.missing();
        if (selectedIndex < 0 || selectedIndex >= foods.size()) {
            return;
        }
        FoodCandidate food = foods.get(selectedIndex);
        // A new entry starts with the suggested complexity, empty text and no traits.
        TasteEntry entry = new TasteEntry(food.itemId(), food.suggestedComplexity(), "", List.of());
        minecraft.setScreen(new TasteEntryEditScreen(this, entry));
    }

    private void refresh() {
        List<FoodCandidate> foods = TasteAdaptationController.missing();
        // Example: if the selection was 5 and the list now has 3 foods, the selection becomes 2;
        // an empty list gives -1.
        if (selectedIndex >= foods.size()) {
            selectedIndex = foods.isEmpty() ? -1 : foods.size() - 1;
        }
        // The scroll offset is clamped again, so a shrunk list still fills its last page.
        scroll = Math.max(0, Math.min(scroll, foods.size() - Math.max(1, (height - 42 - 191) / ROW_HEIGHT)));
        // Generate needs an idle controller, no model fetch in progress and at least one missing
        // food.
        generateButton.active = !TasteAdaptationController.running()
                && !TasteAdaptationController.modelLoading() && !foods.isEmpty();
        stopButton.active = TasteAdaptationController.running();
        manualButton.active = selectedIndex >= 0;
        modelsButton.active = !TasteAdaptationController.running() && !TasteAdaptationController.modelLoading();
    }
}
