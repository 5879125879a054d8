/*
 * Lets the player choose which of two journal modes is active, using a paper panel with one card
 * per mode and a row of actions beneath. Both init, which runs again on resize, and render take
 * their positions from layout(), which works them out from the current screen size. This keeps the
 * card buttons added in init lined up with the cards drawn each frame. Each card's button passes
 * its mode and the parent screen to PersonalTasteController.selectMode. The profile button passes
 * this screen instead, and closing returns to the parent.
 */
package dev.drasavo.client;

import dev.drasavo.data.DescriptionMode;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Full-page chooser between the two independent journals.
 */
final class DescriptionModeScreen extends Screen {
    /**
     * Screen that closing returns to; it is also handed along whenever a mode is picked.
     */
    private final Screen parent;

    DescriptionModeScreen(Screen parent) {
        super(ClientLanguage.component("品鉴记录模式", "Tasting Record Mode"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Card buttons sit 12 px inside each card's sides and 30 px above its bottom, in the
        // card's lower strip below the wrapped detail lines.
        Layout layout = layout();
        addRenderableWidget(Button.builder(
                ClientLanguage.component("使用经典模式", "Use Classic Mode"),
                button -> PersonalTasteController.selectMode(
                        DescriptionMode.CLASSIC,
                        parent
                )
        ).bounds(layout.classicX + 12, layout.cardY + layout.cardHeight - 30, layout.cardWidth - 24, 20).build());
        addRenderableWidget(Button.builder(
                ClientLanguage.component("使用个人模式", "Use Personal Mode"),
                button -> PersonalTasteController.selectMode(
                        DescriptionMode.PERSONAL,
                        parent
                )
        ).bounds(layout.personalX + 12, layout.cardY + layout.cardHeight - 30, layout.cardWidth - 24, 20).build());

        // The action row sits 29 px above the panel bottom, in the 43 px band the cards leave
        // free. The two buttons run from 118 px left to 118 px right of centre with a 6 px gap:
        // 148 + 6 + 82 = 236.
        int actionY = layout.y + layout.height - 29;
        addRenderableWidget(Button.builder(
                ClientLanguage.component("风格与喜好", "Style & Preferences"),
                button -> PersonalTasteController.editProfile(this)
        ).bounds(layout.x + layout.width / 2 - 118, actionY, 148, 20).build());
        addRenderableWidget(Button.builder(
                ClientLanguage.component("返回札记", "Back to Journal"),
                button -> onClose()
        ).bounds(layout.x + layout.width / 2 + 36, actionY, 82, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The themed backdrop is drawn instead of the default background, and the paper panel is
        // drawn over it.
        JournalTheme.drawScreenBackdrop(graphics, width, height);
        Layout layout = layout();
        JournalTheme.drawPaperPanel(graphics, layout.x, layout.y, layout.width, layout.height, 1.0F);
        graphics.drawCenteredString(font, title, layout.x + layout.width / 2, layout.y + 14, JournalTheme.TEXT);
        graphics.drawCenteredString(
                font,
                ClientLanguage.choose(
                        "两套记录相互独立，切换不会覆盖已有内容",
                        "The two journals are independent; switching never overwrites either one."
                ),
                layout.x + layout.width / 2,
                layout.y + 29,
                0x795735
        );

        // Read each frame, so the ACTIVE marker follows the current mode without rebuilding the
        // screen.
        DescriptionMode current = PersonalTasteController.mode();
        drawModeCard(
                graphics,
                layout.classicX,
                layout,
                mouseX,
                mouseY,
                ClientLanguage.choose("经典模式", "Classic Mode"),
                ClientLanguage.choose("精选预制文案", "Curated built-in writing"),
                List.of(
                        ClientLanguage.choose("首次品尝时直接展示", "Appears immediately on the first taste"),
                        ClientLanguage.choose("适合稳定、无需联网的体验", "Reliable and fully offline")
                ),
                current == DescriptionMode.CLASSIC
        );
        drawModeCard(
                graphics,
                layout.personalX,
                layout,
                mouseX,
                mouseY,
                ClientLanguage.choose("个人模式", "Personal Mode"),
                ClientLanguage.choose("成长品鉴札记", "A growing tasting journal"),
                List.of(
                        ClientLanguage.choose("按口味偏好与真实配方品鉴", "Uses your preferences and verified recipes"),
                        ClientLanguage.choose("每个成长阶段保留独立版本", "Keeps a version for every growth stage")
                ),
                current == DescriptionMode.PERSONAL
        );

        // Widgets are drawn last, by hand, so the card buttons appear over the card backgrounds.
        renderables.forEach(renderable -> renderable.render(graphics, mouseX, mouseY, partialTick));
    }

    private void drawModeCard(
            GuiGraphics graphics,
            int x,
            Layout layout,
            int mouseX,
            int mouseY,
            String heading,
            String subtitle,
            List<String> details,
            boolean selected
    ) {
        // Hover is tested against the whole card, with the right and bottom edges excluded, so the
        // card stays highlighted while the pointer is over its button.
        boolean hovered = mouseX >= x
                && mouseX < x + layout.cardWidth
                && mouseY >= layout.cardY
                && mouseY < layout.cardY + layout.cardHeight;
        JournalTheme.drawInsetCard(
                graphics,
                x,
                layout.cardY,
                layout.cardWidth,
                layout.cardHeight,
                selected,
                hovered,
                1.0F
        );
        graphics.drawCenteredString(font, heading, x + layout.cardWidth / 2, layout.cardY + 12, JournalTheme.TEXT);
        graphics.drawCenteredString(font, subtitle, x + layout.cardWidth / 2, layout.cardY + 28, JournalTheme.ACCENT);

        if (selected) {
            graphics.drawCenteredString(
                    font,
                    ClientLanguage.choose("◆ 当前使用", "◆ ACTIVE"),
                    x + layout.cardWidth / 2,
                    layout.cardY + 43,
                    0x92342D
            );
        }

        // Detail text starts 58 px into the card, below the heading, the subtitle and the optional
        // ACTIVE line. Each string is wrapped to the card width less 20 px. Every wrapped line
        // moves y down 10 px, so a detail that wraps pushes the next one down.
        int y = layout.cardY + 58;
        for (String detail : details) {
            List<FormattedCharSequence> lines = font.split(
                    Component.literal(detail),
                    layout.cardWidth - 20
            );
            for (FormattedCharSequence line : lines) {
                graphics.drawString(font, line, x + 10, y, JournalTheme.BODY, false);
                y += 10;
            }
        }
    }

    private Layout layout() {
        // Panel size is width - 28 clamped to 320..450 and height - 24 clamped to 218..260,
        // centred. On a 480 x 300 screen: 450 x 260 at (15, 20). Cards are (450 - 36 - 10) / 2 =
        // 202 wide and start 13 and 225 px into the panel. They are 260 - 91 = 169 tall from y +
        // 48, which leaves 43 px for the action row.
        int panelWidth = Math.min(450, Math.max(320, width - 28));
        int panelHeight = Math.min(260, Math.max(218, height - 24));
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;
        int gap = 10;
        int cardWidth = (panelWidth - 36 - gap) / 2;
        int cardY = y + 48;
        int cardHeight = panelHeight - 91;
        return new Layout(
                x,
                y,
                panelWidth,
                panelHeight,
                x + 13,
                x + 13 + cardWidth + gap,
                cardY,
                cardWidth,
                cardHeight
        );
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * Panel bounds plus the card geometry both cards share; the cards differ only in their left
     * edge.
     */
    private record Layout(
            int x,
            int y,
            int width,
            int height,
            int classicX,
            int personalX,
            int cardY,
            int cardWidth,
            int cardHeight
    ) {}
}
