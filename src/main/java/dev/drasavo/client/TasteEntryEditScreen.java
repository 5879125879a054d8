/*
 * Edits one taste entry: a button cycles its complexity, a single-line box holds its traits as a
 * delimited list, and a multi-line box holds its text. save builds a new TasteEntry from these and
 * passes it to TasteAdaptationController.saveEntry. The result appears as a status line, and the
 * screen stays open. Cancel returns to the parent without saving.
 */
package dev.drasavo.client;

import dev.drasavo.data.TasteEntry;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Compact editor for one taste entry. */
public final class TasteEntryEditScreen extends Screen {
    private final Screen parent;
    /**
     * Supplies the item id and starting values; save always keeps this item id.
     */
    private final TasteEntry original;
    private TasteEntry.Complexity complexity;
    private MultiLineEditBox text;
    private EditBox traits;
    private Button complexityButton;
    private String status = "";

    public TasteEntryEditScreen(Screen parent, TasteEntry entry) {
        super(Component.translatable("drasavo.edit.title"));
        this.parent = parent;
        this.original = entry;
        this.complexity = entry.complexity();
    }

    @Override
    protected void init() {
        // Centers a column up to 660 px wide. Width 800 gives left 70 with content 660; width 300
        // gives left 20 with content 260.
        int left = Math.max(14, width / 2 - Math.min(330, width / 2 - 20));
        int contentWidth = Math.min(660, width - left * 2);
        complexityButton = addRenderableWidget(Button.builder(complexityLabel(), button -> cycleComplexity())
                .bounds(left, 38, 112, 20).build());
        traits = new EditBox(font, left + 120, 38, Math.max(80, contentWidth - 120), 20,
                Component.translatable("drasavo.edit.traits"));
        traits.setMaxLength(256);
        // Joined with the ideographic comma, one of the separators save splits on, so traits
        // survive a round trip.
        traits.setValue(String.join("、", original.traits()));
        addRenderableWidget(traits);

        // Fills down to 48 px above the bottom edge, but is at least 80 px tall.
        text = new MultiLineEditBox(font, left, 78, contentWidth, Math.max(80, height - 126),
                Component.translatable("drasavo.edit.text_hint"),
                Component.translatable("drasavo.edit.text"));
        text.setCharacterLimit(8192);
        text.setValue(original.text());
        addRenderableWidget(text);

        addRenderableWidget(Button.builder(Component.translatable("drasavo.edit.save"), button -> save())
                .bounds(left, height - 37, 82, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(left + 88, height - 37, 82, 20).build());
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        JournalTheme.drawScreenBackdrop(guiGraphics, width, height);
        guiGraphics.drawCenteredString(font, title, width / 2, 10, 0xFFF1D8A8);
        int left = Math.max(14, width / 2 - Math.min(330, width / 2 - 20));
        guiGraphics.drawString(font, original.itemId().toString(), left, 25, 0xFFE1C98F, false);
        guiGraphics.drawString(font, Component.translatable("drasavo.edit.traits_hint"), left + 120, 27, 0xFF9E927B, false);
        guiGraphics.drawString(font, Component.translatable("drasavo.edit.text"), left, 66, 0xFFCEB98E, false);
        if (!status.isBlank()) {
            // Green only when the text starts with the success prefix that save writes in either
            // language; every other status is red.
            guiGraphics.drawString(font, ClientTasteController.ellipsize(font, status, width - left - 185),
                    left + 180, height - 31, status.startsWith("已保存") || status.startsWith("Saved") ? 0xFF8FD19B : 0xFFE38B7A, false);
        }
        renderables.forEach(renderable -> renderable.render(guiGraphics, mouseX, mouseY, partialTick));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void cycleComplexity() {
        // Cycle order is SIMPLE, STANDARD, REFINED, then back to SIMPLE. The switch expression
        // covers every constant, so adding a complexity needs a case here.
        complexity = switch (complexity) {
            case SIMPLE -> TasteEntry.Complexity.STANDARD;
            case STANDARD -> TasteEntry.Complexity.REFINED;
            case REFINED -> TasteEntry.Complexity.SIMPLE;
        };
        complexityButton.setMessage(complexityLabel());
    }

    private Component complexityLabel() {
        return Component.translatable("drasavo.edit.complexity", complexity.name().toLowerCase());
    }

    private void save() {
        // Splits on 、 , ， or ·, strips each part, drops empty parts and duplicates (keeping the
        // first), and keeps at most six. For example, "sweet, sour，sweet· " becomes [sweet, sour].
        List<String> traitValues = Arrays.stream(traits.getValue().split("[、,，·]"))
                .map(String::strip)
                .filter(value -> !value.isEmpty())
                .distinct()
                .limit(6L)
                .toList();
        TasteEntry entry = new TasteEntry(original.itemId(), complexity, text.getValue().strip(), traitValues);
        try {
            // Rejected input is reported as an IllegalArgumentException and write failures as an
            // IOException; each becomes a different status message.
            TasteAdaptationController.saveEntry(entry);
            status = ClientLanguage.choose("已保存并同步到当前服务器。", "Saved and synchronized with the current server.");
        } catch (IllegalArgumentException exception) {
            status = ClientLanguage.choose("校验未通过：", "Validation failed: ") + exception.getMessage();
        } catch (IOException exception) {
            status = ClientLanguage.choose("保存失败：", "Save failed: ") + exception.getMessage();
        }
    }
}
