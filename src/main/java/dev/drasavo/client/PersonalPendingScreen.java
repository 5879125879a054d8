/*
 * Shows the tastings still waiting for a personal journal entry as a two-page book: a scrollable,
 * selectable list on the left and the selected entry's details, error text and re-taste toggle on
 * the right. The list is a snapshot of PersonalJournalStore.pending(). It is reloaded through a
 * listener registered with PersonalTasteController in init and cleared again on close or removal,
 * and also when tick sees the count change. Every draw and hit test recomputes its geometry from
 * layout(), so resizing needs no cached state. Retry actions go through PersonalTasteController
 * rather than editing the list here.
 */
package dev.drasavo.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class PersonalPendingScreen extends Screen {
    /**
     * Rows are spaced 31 px apart, but highlights and hover stop 2 px short to leave a gap. The
     * same value turns a click's y offset back into a row index.
     */
    private static final int ROW_HEIGHT = 31;
    private final Screen parent;
    /**
     * Kept in a field so that the very same Runnable instance is passed to setListener and later
     * to clearListener.
     */
    private final Runnable refreshListener = this::refresh;
    private List<PersonalPendingTaste> pending = List.of();
    /**
     * Index into pending, or -1 when nothing is selected; every read re-checks it against the list
     * size.
     */
    private int selected = -1;
    /**
     * Index of the first visible row, kept between 0 and pending.size() - visibleRows.
     */
    private int scroll;
    private Button retrySelected;
    private Button retryAll;
    /**
     * Captured in render so drawRetasteSetting can test hover without being passed the mouse
     * position.
     */
    private int lastMouseX;
    private int lastMouseY;

    PersonalPendingScreen(Screen parent) {
        super(ClientLanguage.component("个人日记 · 待生成", "Personal Journal · Pending"));
        this.parent = parent;
    }

    @Override protected void init() {
        // Runs before the buttons exist, which is why updateButtons checks them for null; the
        // call at the end then sets their state once they are built.
        refresh();
        // Registered after the first refresh so later controller changes reload the list while
        // this screen is open.
        PersonalTasteController.setListener(refreshListener);
        Layout l = layout();
        int y = l.buttonY;
        int x = l.x + 10;
        int gap = 5;
        // Three buttons share the width minus 10 px margins and two 5 px gaps; at the widest
        // layout of 474 px each is (474 - 20 - 10) / 3 = 148 px.
        int buttonWidth = (l.width - 20 - gap * 2) / 3;
        retrySelected = addRenderableWidget(Button.builder(ClientLanguage.component("重试此条", "Retry Entry"),
                b -> retrySelected()).bounds(x, y, buttonWidth, 20).build());
        retryAll = addRenderableWidget(Button.builder(ClientLanguage.component("全部重试", "Retry All"), b -> {
            PersonalTasteController.retryPending();
            refresh();
        }).bounds(x + buttonWidth + gap, y, buttonWidth, 20).build());
        // The back button takes whatever width is left, so the row still ends 10 px from the
        // book's edge when the integer division rounds down.
        addRenderableWidget(Button.builder(ClientLanguage.component("返回札记", "Back to Journal"),
                b -> onClose()).bounds(x + (buttonWidth + gap) * 2, y,
                        l.width - 20 - (buttonWidth + gap) * 2, 20).build());
        updateButtons();
    }

    @Override public void tick() {
        // Only the count is compared, so this catches additions and removals but not in-place
        // changes such as a new error on an entry.
        if (PersonalJournalStore.pending().size() != pending.size()) refresh();
    }

    /**
     * Reloads the list while trying to keep the same entry selected by its key rather than its
     * index. If that entry is gone, it selects the first visible row instead; with scroll 3 and
     * two entries left, that becomes index 1. Scroll is then clamped for the new size.
     */
    private void refresh() {
        String oldKey = selected >= 0 && selected < pending.size() ? key(pending.get(selected)) : "";
        pending = PersonalJournalStore.pending();
        selected = -1;
        for (int i = 0; i < pending.size(); i++) {
            if (key(pending.get(i)).equals(oldKey)) selected = i;
        }
        if (selected < 0 && !pending.isEmpty()) selected = Math.min(pending.size() - 1, Math.max(0, scroll));
        int max = Math.max(0, pending.size() - visibleRows(layout()));
        scroll = Math.max(0, Math.min(max, scroll));
        updateButtons();
    }

    private void retrySelected() {
        if (selected >= 0 && selected < pending.size()) {
            // Only asks the controller to retry; the list itself is not reloaded here.
            PersonalTasteController.retryPending(pending.get(selected));
            updateButtons();
        }
    }

    private void updateButtons() {
        if (retrySelected != null) retrySelected.active = selected >= 0 && selected < pending.size();
        if (retryAll != null) retryAll.active = !pending.isEmpty();
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        JournalTheme.drawScreenBackdrop(graphics, width, height);
        Layout l = layout();
        drawBook(graphics, l);
        drawList(graphics, l, mouseX, mouseY);
        drawDetail(graphics, l);
        String status = ClientTasteController.ellipsize(font, PersonalTasteController.status(), l.width);
        graphics.drawCenteredString(font, status, l.x + l.width / 2,
                Math.min(height - 8, l.buttonY + 25), 0xFFD2C29E);
        // Called last so the widgets are drawn over the book.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawBook(GuiGraphics graphics, Layout l) {
        JournalTheme.drawClothCover(graphics, l.x - 6, l.y - 5, l.width + 12, l.height + 11, 1f);
        JournalTheme.drawPaperPanel(graphics, l.x, l.y, l.pageWidth, l.height, 1f);
        JournalTheme.drawPaperPanel(graphics, l.rightX, l.y, l.pageWidth, l.height, 1f);
        int spineX = l.x + l.pageWidth;
        JournalTheme.drawSpine(graphics, spineX, l.y - 3, l.rightX - spineX, l.height + 6, 1f);
        JournalTheme.drawBookHardware(graphics, l.x, l.y, l.width, l.height, spineX, 1f);
    }

    private void drawList(GuiGraphics graphics, Layout l, int mouseX, int mouseY) {
        int x = l.x + 14;
        int right = l.x + l.pageWidth - 12;
        int y = l.y + 13;
        // Rows start 46 px below the page top, under the title, subtitle and rule; they end 12 px
        // above the page bottom.
        int listY = l.y + 46;
        int bottom = l.y + l.height - 12;
        graphics.drawString(font, ClientLanguage.choose("待生成日记", "PENDING ENTRIES"),
                x, y, JournalTheme.ACCENT, false);
        graphics.drawString(font, pending.isEmpty()
                        ? ClientLanguage.choose("队列已清空", "Queue is empty")
                        : ClientLanguage.choose(
                                "共 " + pending.size() + " 条，可点选查看失败原因",
                                pending.size() + " entries · select one to inspect the error"),
                x, y + 15, 0x795735, false);
        graphics.fill(x, listY - 5, right, listY - 4, 0xFFA78452);
        if (pending.isEmpty()) {
            graphics.drawString(font, ClientLanguage.choose("没有等待生成的内容。",
                    "Nothing is waiting to be generated."), x, listY + 8, JournalTheme.BODY, false);
            return;
        }
        // Clips rows to the list area; the early return above happens before the scissor is
        // enabled, so it is never left on.
        graphics.enableScissor(x, listY, right, bottom);
        int visible = visibleRows(l);
        // Draws only rows from scroll up to scroll + visible rows, stopping early at the end of
        // the list.
        int end = Math.min(pending.size(), scroll + visible);
        for (int i = scroll; i < end; i++) {
            PersonalPendingTaste p = pending.get(i);
            int top = listY + (i - scroll) * ROW_HEIGHT;
            boolean hovered = mouseX >= x && mouseX < right && mouseY >= top && mouseY < top + ROW_HEIGHT - 2;
            if (i == selected) {
                graphics.fill(x, top, right, top + ROW_HEIGHT - 2, 0x47A16532);
                graphics.fill(x, top, x + 2, top + ROW_HEIGHT - 2, 0xFFA16532);
            } else if (hovered) {
                graphics.fill(x, top, right, top + ROW_HEIGHT - 2, 0x1FFFFFFF);
            }
            ItemStack stack = stackFor(p);
            JournalTheme.drawItem(graphics, stack, x + 4, top + 7, 1f);
            // Text starts at x + 25, to the right of the 16 px item icon at x + 4; its width is
            // shortened by 29 px to leave a small right margin.
            String title = ClientTasteController.ellipsize(font, displayName(p, stack), right - x - 29);
            graphics.drawString(font, title, x + 25, top + 4, JournalTheme.TEXT, false);
            // Shows the number of failed attempts once there has been one, and a waiting note
            // otherwise.
            String meta = ClientLanguage.choose(
                    p.event().stage().displayName() + " · 第 " + p.event().tasteCount()
                            + " 次" + (p.attempts() > 0 ? " · 失败 " + p.attempts() + " 次"
                            : " · 等待生成"),
                    ClientLanguage.stage(p.event().stage()) + " · Tasting No. "
                            + p.event().tasteCount() + (p.attempts() > 0
                            ? " · " + p.attempts() + " failed attempts" : " · Waiting"));
            graphics.drawString(font, ClientTasteController.ellipsize(font, meta, right - x - 29),
                    x + 25, top + 17, 0x795735, false);
        }
        graphics.disableScissor();
    }

    private void drawDetail(GuiGraphics graphics, Layout l) {
        int x = l.rightX + 14;
        int right = l.rightX + l.pageWidth - 13;
        int y = l.y + 13;
        // With no valid selection, only the heading and a short explanation are drawn.
        if (selected < 0 || selected >= pending.size()) {
            graphics.drawString(font, ClientLanguage.choose("品鉴详情", "TASTING DETAILS"),
                    x, y, JournalTheme.ACCENT, false);
            graphics.drawString(font, ClientLanguage.choose(
                            "吃下新的阶段食物后，待生成内容会暂存在这里。",
                            "New stage tastings wait here until their journal entry is generated."),
                    x, y + 24, JournalTheme.BODY, false);
            return;
        }
        PersonalPendingTaste p = pending.get(selected);
        ItemStack stack = stackFor(p);
        // The seal sits at the top right, so the name beside it is shortened to right - x - 38 px.
        JournalTheme.drawItemSeal(graphics, stack, right - 29, y - 3, 1f);
        graphics.drawString(font, ClientTasteController.ellipsize(
                        font, displayName(p, stack), right - x - 38), x, y, JournalTheme.TEXT, false);
        graphics.drawString(font, ClientModSource.label(p.event().itemId()),
                x, y + 13, 0x795735, false);
        graphics.drawString(font, ClientLanguage.choose(
                        p.event().stage().displayName() + " · 第 "
                                + p.event().tasteCount() + " 次品尝",
                        ClientLanguage.stage(p.event().stage())
                                + " · Tasting No. " + p.event().tasteCount()),
                x, y + 29, JournalTheme.ACCENT, false);
        graphics.drawString(font, ClientLanguage.choose(
                        "记录时已尝 " + p.event().uniqueCount() + " 种食物"
                                + (p.event().homemade() ? " · 自制" : ""),
                        p.event().uniqueCount() + " foods tasted when recorded"
                                + (p.event().homemade() ? " · Homemade" : "")),
                x, y + 42, 0x795735, false);
        graphics.fill(x, y + 56, right, y + 57, 0xFFA78452);
        String label = p.attempts() > 0 ? ClientLanguage.choose("最近一次失败原因", "Latest Error")
                : ClientLanguage.choose("当前状态", "Current Status");
        graphics.drawString(font, label, x, y + 67, JournalTheme.TEXT, false);
        // The stored error is shown only after a failure and only if it is not blank; otherwise a
        // generic waiting message is shown.
        String error = p.attempts() > 0 && !p.lastError().isBlank() ? p.lastError()
                : ClientLanguage.choose("等待生成；可点击下方按钮立即加入队列。",
                        "Waiting to generate; use the button below to queue it now.");
        List<FormattedCharSequence> lines =
                font.split(Component.literal(error), right - x);
        int lineY = y + 82;
        ToggleBounds toggle = retasteToggle(l);
        // The wrapped text must end 7 px above the toggle.
        int bottom = toggle.y - 7;
        for (var line : lines) {
            // Lines that would cross that limit are dropped without an ellipsis. Lines advance a
            // fixed 10 px.
            if (lineY + font.lineHeight > bottom) break;
            graphics.drawString(font, line, x, lineY,
                    p.attempts() > 0 ? 0xFF8B2F2A : JournalTheme.BODY, false);
            lineY += 10;
        }
        drawRetasteSetting(graphics, p, toggle);
    }

    private void drawRetasteSetting(GuiGraphics graphics, PersonalPendingTaste p, ToggleBounds b) {
        // Below two failed attempts only a dimmed hint card is drawn. This matches the attempts >=
        // 2 check in mouseClicked, so the toggle is never clickable before it is shown.
        if (p.attempts() < 2) {
            JournalTheme.drawInsetCard(graphics, b.x, b.y, b.width, b.height, false, false, 0.58f);
            String hint = ClientLanguage.choose("失败 2 次后可关闭再次食用自动请求",
                    "After 2 failures, automatic retries on eating can be disabled");
            graphics.drawString(font, ClientTasteController.ellipsize(font, hint, b.width - 10),
                    b.x + 5, b.y + 6, 0x795735, false);
            return;
        }
        boolean hovered = b.contains(lastMouseX, lastMouseY);
        String label = p.requestOnRetaste()
                ? ClientLanguage.choose("再次食用自动品鉴：开启", "Auto tasting on re-eat: ON")
                : ClientLanguage.choose("再次食用自动品鉴：关闭", "Auto tasting on re-eat: OFF");
        JournalTheme.drawPaperButton(graphics, font, Component.literal(label),
                b.x, b.y, b.width, b.height, hovered, !p.requestOnRetaste(), 1f);
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks on a non-empty list are handled here; anything else, including the
        // buttons, falls through to super.
        if (button == 0 && !pending.isEmpty()) {
            Layout l = layout();
            if (selected >= 0 && selected < pending.size()) {
                PersonalPendingTaste p = pending.get(selected);
                // The toggle is tested before the list, and flipping it reloads the list so the
                // updated entry replaces the old one.
                if (p.attempts() >= 2 && retasteToggle(l).contains(mouseX, mouseY)) {
                    PersonalTasteController.setRequestOnRetaste(
                            p, !p.requestOnRetaste());
                    refresh();
                    return true;
                }
            }
            int x = l.x + 14;
            int right = l.x + l.pageWidth - 12;
            int listY = l.y + 46;
            int bottom = l.y + l.height - 12;
            if (mouseX >= x && mouseX < right && mouseY >= listY && mouseY < bottom) {
                // Maps the click to a row: with listY 60, mouseY 130 and scroll 2, the index is 2
                // + 70 / 31 = 4. The 2 px gap under a row counts as part of that row.
                int index = scroll + (int) ((mouseY - listY) / ROW_HEIGHT);
                // Clicks below the last visible or last existing row select nothing.
                if (index >= 0 && index < Math.min(pending.size(), scroll + visibleRows(l))) {
                    selected = index;
                    updateButtons();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0 && !pending.isEmpty()) {
            int max = Math.max(0, pending.size() - visibleRows(layout()));
            // Moves exactly one row per scroll event, whatever the wheel's magnitude; scrolling up
            // gives a positive scrollY and so lowers scroll. The event is consumed even when
            // already at a limit.
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int visibleRows(Layout l) {
        // For example, a 248 px book gives (248 - 64) / 31 = 5 rows and a 166 px book gives 3.
        // There is always at least one row, even on a very short page.
        return Math.max(1, (l.height - 64) / ROW_HEIGHT);
    }

    private Layout layout() {
        // The book is 300–474 px wide and 166–248 px tall, following the screen size minus fixed
        // margins.
        int width = Math.min(474, Math.max(300, this.width - 66));
        int height = Math.min(248, Math.max(166, this.height - 84));
        int gap = 8;
        int page = (width - gap) / 2;
        // The width is rebuilt from two equal pages and an 8 px gap so any odd pixel is dropped; a
        // 335 px width becomes pages of 163 px and a width of 334 px.
        width = page * 2 + gap;
        int x = Math.max(8, (this.width - width) / 2);
        // Vertical centering reserves 34 px below the book for the buttons and status line, then
        // shifts up 3 px, with at least 7 px at the top.
        int y = Math.max(7, (this.height - height - 34) / 2 - 3);
        return new Layout(x, y, width, height, page, x + page + gap, y + height + 7);
    }

    /**
     * Drawing and click handling share this method so the drawn toggle and its hit area always
     * match. It ends 11 px above the page bottom.
     */
    private ToggleBounds retasteToggle(Layout l) {
        return new ToggleBounds(l.rightX + 14,
                l.y + l.height - 31, l.pageWidth - 27, 20);
    }

    /**
     * Identifies an entry by item id and stage, so it stays selected after a reload even if its
     * position or attempt count changed.
     */
    private static String key(PersonalPendingTaste pending) {
        return PersonalTasteRecord.key(pending.event().itemId(), pending.event().stage());
    }

    private static ItemStack stackFor(PersonalPendingTaste pending) {
        Item item = BuiltInRegistries.ITEM.get(pending.event().itemId());
        // The null branch gives an empty stack, which makes displayName fall back to the id path.
        return item == null ? ItemStack.EMPTY
                : new ItemStack(item);
    }

    private static String displayName(PersonalPendingTaste pending,
            ItemStack stack) {
        // The fallback turns an id path like baked_potato into "baked potato".
        return stack.isEmpty() ? pending.event().itemId().getPath().replace('_', ' ')
                : stack.getHoverName().getString();
    }

    @Override public void onClose() {
        PersonalTasteController.clearListener(refreshListener);
        minecraft.setScreen(parent);
    }

    /**
     * Also clears the listener when the screen is replaced without going through onClose.
     */
    @Override public void removed() {
        PersonalTasteController.clearListener(refreshListener);
        super.removed();
    }

    @Override public boolean isPauseScreen() {
        return false;
    }

    private record Layout(int x, int y, int width, int height, int pageWidth,
            int rightX, int buttonY) {}

    /**
     * Uses half-open bounds, matching how the list rows are tested.
     */
    private record ToggleBounds(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
