/*
 * Lets the player type free-text requirements for an AI rewrite of a fixed list of selected
 * entries, and shows the configured model and batch size. Start passes the ids and the text to
 * TasteAdaptationController.rewriteSelected. On success the screen returns to its parent;
 * otherwise it shows the controller's status line. The start button's state is rechecked every
 * tick, so it stays disabled while a rewrite runs or when nothing is selected.
 */
package dev.drasavo.client;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class BatchRewriteScreen extends Screen {
    private final Screen parent;
    private final List<ResourceLocation> selectedIds;
    private MultiLineEditBox instructions;
    private Button startButton;
    private String status = "";

    public BatchRewriteScreen(Screen parent, List<ResourceLocation> selectedIds) {
        super(Component.translatable("drasavo.rewrite.title"));
        this.parent = parent;
        // The copy keeps later changes to the caller's list from reaching this screen.
        this.selectedIds = List.copyOf(selectedIds);
    }

    @Override
    protected void init() {
        // Centres a column up to 640 wide with a margin of at least 14. Width 400 gives left =
        // max(14, 200 - 182) = 18 and content 364. Width 1000 gives left 180 and content 640.
        int left = Math.max(14, width / 2 - Math.min(320, width / 2 - 18));
        int contentWidth = Math.min(640, width - left * 2);
        // The box height leaves room for the header rows and the buttons, but never drops below
        // 72.
        instructions = new MultiLineEditBox(font, left, 65, contentWidth, Math.max(72, height - 126),
                Component.translatable("drasavo.rewrite.requirements_hint"),
                Component.translatable("drasavo.rewrite.requirements"));
        instructions.setCharacterLimit(2000);
        addRenderableWidget(instructions);
        startButton = addRenderableWidget(Button.builder(Component.translatable("drasavo.rewrite.start"),
                button -> startRewrite()).bounds(left, height - 36, 112, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(left + 118, height - 36, 82, 20).build());
        // This is the same test as in tick; it is set here too so the first frame already shows
        // the right state.
        startButton.active = !TasteAdaptationController.running() && !selectedIds.isEmpty();
    }

    @Override
    public void tick() {
        super.tick();
        startButton.active = !TasteAdaptationController.running() && !selectedIds.isEmpty();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        JournalTheme.drawScreenBackdrop(graphics, width, height);
        graphics.drawCenteredString(font, title, width / 2, 10, 0xfff1d8a8);
        graphics.drawCenteredString(font, Component.translatable("drasavo.rewrite.summary", selectedIds.size()),
                width / 2, 27, 0xffe0b873);
        // Settings are read from disk on every frame, so a model or batch size saved on another
        // screen shows at once.
        AiSettings settings = AiSettings.load().normalized();
        String provider = settings.model().isBlank()
                ? Component.translatable("drasavo.rewrite.model_missing").getString()
                : Component.translatable("drasavo.rewrite.model", settings.model(), settings.batchSize()).getString();
        graphics.drawCenteredString(font, ClientTasteController.ellipsize(font, provider, Math.max(1, width - 28)), width / 2, 39,
                settings.model().isBlank() ? 0xffe38b7a : 0xff9e927b);
        // This repeats the init formula so the label lines up with the edit box.
        int left = Math.max(14, width / 2 - Math.min(320, width / 2 - 18));
        graphics.drawString(font, Component.translatable("drasavo.rewrite.requirements"), left, 53, 0xffceb98e, false);
        if (!status.isBlank()) {
            // The status sits to the right of the two buttons, which end at left + 200, and is cut
            // to the width that remains.
            graphics.drawString(font, ClientTasteController.ellipsize(font, status, Math.max(1, width - left - 216)),
                    left + 208, height - 30, 0xffe38b7a, false);
        }
        // The widgets are drawn here by hand, after the backdrop and the header text.
        renderables.forEach(renderable -> renderable.render(graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void startRewrite() {
        // A LinkedHashSet keeps the selection order and drops duplicate ids.
        if (TasteAdaptationController.rewriteSelected(new LinkedHashSet<>(selectedIds), instructions.getValue())) {
            minecraft.setScreen(parent);
        } else {
            // After a refusal the controller's reason stays shown until the next attempt.
            status = TasteAdaptationController.status();
        }
    }
}
