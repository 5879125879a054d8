/*
 * A Minecraft screen that lets the player edit two free-text fields, a writing style and taste
 * preferences, and store them as a PersonalTasteProfile. Both init and render call layout(), so
 * for a given window size the drawn panel, the labels and the widgets all land in the same place.
 * Saving builds a profile, either from the field text or a neutral one, and hands it to
 * PersonalTasteController. During onboarding it passes null instead of the parent screen.
 */
package dev.drasavo.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class PersonalProfileScreen extends Screen {
    private final Screen parent;
    /**
     * Fixed at construction from whether the initial profile was completed. It selects the second
     * button's label and whether saveProfile receives the parent.
     */
    private final boolean onboarding;
    private MultiLineEditBox style;
    private MultiLineEditBox preferences;

    PersonalProfileScreen(Screen parent, PersonalTasteProfile initial) {
        super(ClientLanguage.component("个人风格与喜好", "Personal Style & Preferences"));
        this.parent = parent;
        this.onboarding = !initial.completed();
    }

    @Override
    protected void init() {
        // Each call of init reads the stored profile and builds new boxes from it. Widget text
        // therefore comes from storage, not from the constructor argument or from earlier unsaved
        // edits.
        PersonalTasteProfile loaded = PersonalTasteProfile.load();
        Layout layout = layout();

        this.style = new MultiLineEditBox(
                font,
                layout.contentX,
                layout.styleY,
                layout.contentWidth,
                layout.fieldHeight,
                ClientLanguage.component(
                        "例如：短句、直接、有情绪；少用专业品鉴词，不要文艺腔",
                        "Example: short, direct, emotional sentences; avoid specialist or flowery language"
                ),
                ClientLanguage.component("个人表达风格", "Personal writing style")
        );
        // Each field accepts at most 1200 characters.
        style.setCharacterLimit(1200);
        style.setValue(loaded.style());
        addRenderableWidget(style);

        this.preferences = new MultiLineEditBox(
                font,
                layout.contentX,
                layout.preferencesY,
                layout.contentWidth,
                layout.fieldHeight,
                ClientLanguage.component(
                        "例如：不喜欢辣和酒味；爱酸甜、脆口，命中时明确写出态度",
                        "Example: dislikes heat and alcohol; loves sweet-and-tart, crisp foods; state reactions clearly"
                ),
                ClientLanguage.component("个人口味喜好", "Taste preferences")
        );
        preferences.setCharacterLimit(1200);
        preferences.setValue(loaded.preferences());
        addRenderableWidget(preferences);

        int gap = 5;
        // Three buttons share the content width with two 5-pixel gaps. For example, a content
        // width of 394 gives (394 - 10) / 3 = 128 each.
        int buttonWidth = (layout.contentWidth - gap * 2) / 3;
        addRenderableWidget(Button.builder(ClientLanguage.component("保存设定", "Save Profile"), button -> save(false))
                .bounds(layout.contentX, layout.actionsY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal(onboarding
                        ? ClientLanguage.choose("暂不填写", "Skip for Now")
                        : ClientLanguage.choose("清空设定", "Clear Profile")), button -> save(true))
                .bounds(layout.contentX + buttonWidth + gap, layout.actionsY, buttonWidth, 20).build());
        // Back takes whatever width is left, so any remainder from the integer division goes to
        // it. With a content width of 395 it gets 129 instead of 128.
        addRenderableWidget(Button.builder(ClientLanguage.component("返回", "Back"), button -> onClose())
                .bounds(layout.contentX + (buttonWidth + gap) * 2, layout.actionsY,
                        layout.contentWidth - (buttonWidth + gap) * 2, 20).build());
    }

    /**
     * When neutral is true (Skip or Clear), the field text is ignored and neutralCompleted is used
     * instead. Otherwise the profile is marked completed and holds both fields as typed.
     */
    private void save(boolean neutral) {
        PersonalTasteProfile profile = neutral
                ? PersonalTasteProfile.neutralCompleted()
                : new PersonalTasteProfile(true, style.getValue(), preferences.getValue());
        // The parent is passed only outside onboarding; during onboarding saveProfile receives
        // null.
        PersonalTasteController.saveProfile(profile, onboarding ? null : parent);
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop and paper panel are drawn first, then the labels, and the widgets last, so
        // the widgets appear on top.
        JournalTheme.drawScreenBackdrop(graphics, width, height);
        Layout layout = layout();
        JournalTheme.drawPaperPanel(graphics, layout.x, layout.y, layout.width, layout.height, 1.0F);

        graphics.drawCenteredString(font, title, width / 2, layout.y + 10, JournalTheme.TEXT);
        graphics.drawCenteredString(font, ClientLanguage.choose(
                "直接写下习惯，正文会明显体现，但不会照抄原句",
                "Write naturally; the journal reflects your habits without copying them verbatim."
        ), width / 2, layout.y + 24, 0x795735);

        graphics.fill(layout.contentX, layout.y + 38, layout.contentX + layout.contentWidth, layout.y + 39, 0xFFA78452);
        graphics.drawString(font, ClientLanguage.choose("个人表达风格", "Personal writing style"),
                layout.contentX, layout.styleY - 11, JournalTheme.ACCENT, false);
        // The note is right-aligned by subtracting its pixel width from the right edge of the
        // content area.
        String styleNote = ClientLanguage.choose("决定语气、节奏与用词", "Controls tone, rhythm, and wording");
        graphics.drawString(font, styleNote, layout.contentX + layout.contentWidth - font.width(styleNote),
                layout.styleY - 11, JournalTheme.BODY, false);

        graphics.drawString(font, ClientLanguage.choose("个人口味喜好", "Taste preferences"),
                layout.contentX, layout.preferencesY - 11, JournalTheme.ACCENT, false);
        String preferenceNote = ClientLanguage.choose("命中时必须在正文表现喜欢或嫌弃", "Matched preferences must shape the reaction");
        graphics.drawString(font, preferenceNote, layout.contentX + layout.contentWidth - font.width(preferenceNote),
                layout.preferencesY - 11, JournalTheme.BODY, false);

        renderables.forEach(renderable -> renderable.render(graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private Layout layout() {
        // The panel width is clamped to 300–430 with 12 pixels of window margin, and the height to
        // 224–276 with 8 pixels.
        int panelWidth = Math.min(430, Math.max(300, width - 24));
        int panelHeight = Math.min(276, Math.max(224, height - 16));
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;
        int contentX = x + 18;
        int contentWidth = panelWidth - 36;
        int actionsY = y + panelHeight - 27;
        int styleY = y + 59;
        // The space between the style box and the buttons, minus 29 pixels for gaps, is split
        // between the two fields and clamped to 44–80. A 276-high panel gives 249 - 59 = 190, and
        // (190 - 29) / 2 = 80. A 224-high panel gives (138 - 29) / 2 = 54.
        int fieldHeight = Math.max(44, Math.min(80, (actionsY - styleY - 29) / 2));
        // The 22-pixel gap leaves room for the preferences label, which is drawn 11 pixels above
        // the box.
        int preferencesY = styleY + fieldHeight + 22;
        return new Layout(x, y, panelWidth, panelHeight, contentX, contentWidth, styleY, preferencesY, fieldHeight, actionsY);
    }

    /**
     * GUI-pixel positions computed fresh by layout() from the current window size and shared by
     * init and render.
     */
    private record Layout(
            int x,
            int y,
            int width,
            int height,
            int contentX,
            int contentWidth,
            int styleY,
            int preferencesY,
            int fieldHeight,
            int actionsY
    ) {
    }
}
