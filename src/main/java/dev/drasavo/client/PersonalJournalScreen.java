/*
 * Shows a two-page journal of personal tasting records, with a scrollable index of entries on the
 * left page and the selected entry's text, paged to fit, on the right page. The screen takes its
 * records and counts from PersonalJournalStore, and PersonalTasteController supplies the status
 * line, the taste stage and a refresh callback. Each tick it compares the store's entry, pending
 * and unread counts with a snapshot, and rebuilds its list only when one of them changes. Clicks,
 * wheel and arrow keys change the selection, the index scroll and the text page, and those same
 * values drive rendering. Opening the book and turning a page both animate off tick counters eased
 * by one cubic curve.
 */
package dev.drasavo.client;

import dev.drasavo.config.ClientConfig;
import dev.drasavo.data.TasteStage;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

final class PersonalJournalScreen extends Screen {
    /**
     * Height of one index row in pixels; highlights and hit tests use only the top 27 of them,
     * leaving a 2-pixel gap between rows.
     */
    private static final int ROW_HEIGHT = 29;
    /**
     * Ease-out curve shared by the book-opening and page-turn animations; it maps linear progress
     * in 0..1 to eased progress.
     */
    private static final CubicBezier PAGE_EASE = new CubicBezier(0.23D, 1.0D, 0.32D, 1.0D);

    private final Screen parent;
    /**
     * Held in a field so that registering and clearing the listener pass the same instance.
     */
    private final Runnable refreshListener = this::refresh;

    /**
     * Snapshot of the store's records from the last refresh; selected, listScroll and every draw
     * or click indexes into this list.
     */
    private List<PersonalTasteRecord> records = List.of();
    /**
     * Index into records, or -1 when there is nothing to select; refresh sets it to a valid index
     * whenever records is not empty.
     */
    private int selected = -1;
    /**
     * Index of the first record drawn in the index list, kept within 0..records.size() -
     * visibleRows.
     */
    private int listScroll;
    /**
     * Zero-based page of the selected entry's wrapped text; it is clamped again on every draw
     * because the wrapping depends on the layout.
     */
    private int textPage;
    /**
     * Counts seen at the last refresh; tick compares them with the store to decide whether to
     * rebuild, and -1 forces the first comparison to differ.
     */
    private int knownSize = -1;
    private int knownPending = -1;
    private int knownUnread = -1;
    /**
     * Ticks since the screen was created, driving the opening animation.
     */
    private int openAge;
    /**
     * Ticks since the selection or text page last changed, driving the page-turn animation; select
     * and setTextPage reset it to 0.
     */
    private int contentAge;

    PersonalJournalScreen(Screen parent) {
        super(ClientLanguage.component("我的味觉成长日记", "My Growing Taste Journal"));
        this.parent = parent;
        this.refresh();
    }

    @Override
    protected void init() {
        // Refreshes again here because width and height are only set at init, so
        // ensureSelectedVisible now uses the real row count, and the listener is re-registered
        // each time the screen is shown or resized.
        this.refresh();
        PersonalTasteController.setListener(this.refreshListener);
    }

    @Override
    public void tick() {
        this.openAge++;
        this.contentAge++;
        // Polling the store every tick is how changes that do not come through the listener still
        // show up.
        int size = PersonalJournalStore.all().size();
        int pending = PersonalJournalStore.pending().size();
        int unread = PersonalJournalStore.unreadCount();
        if (size != this.knownSize || pending != this.knownPending || unread != this.knownUnread) {
            this.refresh();
        }
    }

    /**
     * Rebuilds the list from the store while keeping the same entry selected by key, so new or
     * reordered entries do not move the highlight to another record.
     */
    private void refresh() {
        // The key is read before records is replaced, because the old index means nothing in the
        // new list.
        String selectedKey = this.selected >= 0 && this.selected < this.records.size()
                ? this.records.get(this.selected).key()
                : "";
        this.records = PersonalJournalStore.all();
        this.knownSize = this.records.size();
        this.knownPending = PersonalJournalStore.pending().size();
        this.knownUnread = PersonalJournalStore.unreadCount();

        this.selected = -1;
        // There is no break, so if two records share a key the later index wins.
        for (int index = 0; index < this.records.size(); index++) {
            if (this.records.get(index).key().equals(selectedKey)) {
                this.selected = index;
            }
        }
        if (this.selected < 0 && !this.records.isEmpty()) {
            // Default to the last entry in the list.
            this.selected = this.records.size() - 1;
        }
        // After the selection moves, the index is scrolled so the selected row is on screen.
        this.ensureSelectedVisible();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        JournalTheme.drawScreenBackdrop(graphics, this.width, this.height);

        BookLayout base = this.layout();
        boolean reducedMotion = ClientConfig.REDUCED_MOTION.get();
        // Example: with normal motion and openAge 2 at partialTick 0.4, progress is 2.4 / 4.8 =
        // 0.5 before easing; from openAge 5 on it stays at 1.
        double durationTicks = reducedMotion ? 3.2D : 4.8D;
        float opening = (float) PAGE_EASE.ease(Math.min(1.0D, (this.openAge + partialTick) / durationTicks));
        // Reduced motion keeps the fade but drops the slide; otherwise the book starts up to 5
        // pixels low and eases to 0.
        int yOffset = reducedMotion ? 0 : Math.round((1.0F - opening) * 5.0F);
        BookLayout layout = base.moved(0, yOffset);

        // While the eased opacity is still below the theme's threshold, no book content is drawn,
        // but the widgets below are always rendered.
        if (opening > JournalTheme.MIN_VISIBLE_OPACITY) {
            this.drawBook(graphics, layout, opening);
            this.drawToolTabs(graphics, layout, mouseX, mouseY, opening);
            this.drawIndex(graphics, layout, mouseX, mouseY, opening);
            if (this.records.isEmpty()) {
                this.drawEmptyPage(graphics, layout, opening);
            } else {
                this.drawSelectedRecord(graphics, layout, partialTick, opening);
            }

            // The controller's status text is cut to the book's width and sits below the book,
            // never lower than 10 pixels above the screen's bottom edge.
            String note = ClientTasteController.ellipsize(this.font, PersonalTasteController.status(), layout.width);
            graphics.drawCenteredString(this.font, note,
                    layout.x + layout.width / 2, Math.min(this.height - 10, layout.y + layout.height + 8),
                    JournalTheme.argb(0xD2C29E, opening));
        }

        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawBook(GuiGraphics graphics, BookLayout layout, float opacity) {
        JournalTheme.drawClothCover(graphics,
                layout.x - 6, layout.y - 5, layout.width + 12, layout.height + 11, opacity);
        JournalTheme.drawPaperPanel(graphics, layout.x, layout.y, layout.pageWidth, layout.height, opacity);
        JournalTheme.drawPaperPanel(graphics, layout.rightX, layout.y, layout.pageWidth, layout.height, opacity);

        int spineX = layout.x + layout.pageWidth;
        JournalTheme.drawSpine(graphics, spineX, layout.y - 3, layout.rightX - spineX, layout.height + 6, opacity);
        JournalTheme.drawBookHardware(graphics, layout.x, layout.y, layout.width, layout.height,
                spineX, opacity);
    }

    private void drawToolTabs(GuiGraphics graphics, BookLayout layout, int mouseX, int mouseY, float opacity) {
        // Only the mode tab is drawn with a ribbon.
        drawTab(graphics, modeTab(layout), ClientLanguage.choose("模式", "MODE"), mouseX, mouseY, true, opacity);
        drawTab(graphics, profileTab(layout), ClientLanguage.choose("风格", "STYLE"), mouseX, mouseY, false, opacity);
        drawTab(graphics, apiTab(layout), ClientLanguage.choose("接口", "API"), mouseX, mouseY, false, opacity);
    }

    private void drawTab(GuiGraphics graphics, ToolTab tab, String label, int mouseX, int mouseY,
            boolean ribbon, float opacity) {
        JournalTheme.drawSideTab(graphics, this.font, Component.literal(label), tab.x, tab.y, tab.width, tab.height,
                tab.contains(mouseX, mouseY), ribbon, opacity);
    }

    private void drawIndex(GuiGraphics graphics, BookLayout layout, int mouseX, int mouseY, float opacity) {
        int x = layout.x + 14;
        int right = layout.x + layout.pageWidth - 12;
        int top = layout.y + 12;
        // These bounds must match the ones in mouseClicked and visibleRows, or clicks would select
        // a different row than the one drawn.
        int listTop = indexListTop(layout);
        int listBottom = layout.y + layout.height - 30;
        int rows = visibleRows(layout);

        graphics.drawString(this.font,
                ClientLanguage.choose("个人成长札记", "PERSONAL TASTE JOURNAL"), x, top,
                JournalTheme.argb(JournalTheme.ACCENT, opacity), false);

        ToolTab pending = pendingLink(layout);
        // The pending count comes from the last refresh, not a fresh read of the store.
        String pendingLabel = this.knownPending > 0
                ? ClientLanguage.choose("待生成 " + this.knownPending, "PENDING " + this.knownPending)
                : ClientLanguage.choose("待生成", "PENDING");
        JournalTheme.drawPaperButton(graphics, this.font, Component.literal(pendingLabel),
                pending.x, pending.y, pending.width, pending.height,
                pending.contains(mouseX, mouseY), this.knownPending > 0, opacity);

        // The stage is worked out from the controller's current unique-food count, not from any
        // one record.
        TasteStage stage = TasteStage.afterUniqueCount(PersonalTasteController.uniqueCount());
        String stageLine = ClientTasteController.ellipsize(this.font,
                ClientLanguage.choose("当前：" + stage.displayName() + " · 已尝 " + PersonalTasteController.uniqueCount()
                        + " 种",
                "Current: " + ClientLanguage.stage(stage) + " · " + PersonalTasteController.uniqueCount()
                        + " foods tasted"),
                Math.max(1, right - x - 17));
        graphics.drawString(this.font, stageLine, x, top + 14, JournalTheme.argb(JournalTheme.TEXT, opacity), false);

        String countLine = ClientLanguage.choose("日记 " + this.records.size() + " 篇",
                this.records.size() + " journal entries");
        if (this.knownUnread > 0) {
            countLine += ClientLanguage.choose(" · 新内容 " + this.knownUnread, " · " + this.knownUnread + " new");
        }
        graphics.drawString(this.font, countLine, x, top + 29, JournalTheme.argb(0x795735, opacity), false);
        graphics.fill(x, listTop - 5, right, listTop - 4, JournalTheme.argb(0xA78452, opacity));

        // Scissoring clips any partly visible row to the list area.
        graphics.enableScissor(x, listTop, right, listBottom);
        // Only rows from listScroll to listScroll + rows are drawn, and fewer near the end of the
        // list.
        int last = Math.min(this.records.size(), this.listScroll + rows);
        for (int index = this.listScroll; index < last; index++) {
            PersonalTasteRecord record = this.records.get(index);
            int rowY = listTop + (index - this.listScroll) * ROW_HEIGHT;
            boolean hovered = mouseX >= x && mouseX < right
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT - 2;
            // Row background priority is selected, then hovered, then unread, so a selected unread
            // row shows only the selection colour.
            boolean unread = PersonalJournalStore.isUnread(record.key());
            if (index == this.selected) {
                graphics.fill(x, rowY, right, rowY + ROW_HEIGHT - 2,
                        JournalTheme.argb(JournalTheme.ACCENT, opacity * 0.28F));
                graphics.fill(x, rowY, x + 2, rowY + ROW_HEIGHT - 2,
                        JournalTheme.argb(JournalTheme.ACCENT, opacity));
            } else if (hovered) {
                graphics.fill(x, rowY, right, rowY + ROW_HEIGHT - 2,
                        JournalTheme.argb(0xFFFFFF, opacity * 0.12F));
            } else if (unread) {
                graphics.fill(x, rowY, right, rowY + ROW_HEIGHT - 2,
                        JournalTheme.argb(0xB43A32, opacity * 0.20F));
            }

            ItemStack stack = stackFor(record);
            JournalTheme.drawItem(graphics, stack, x + 4, rowY + 6, opacity);
            String title = ClientTasteController.ellipsize(this.font, displayName(record, stack),
                    Math.max(1, right - x - (unread ? 36 : 27)));
            graphics.drawString(this.font, title, x + 25, rowY + 4,
                    JournalTheme.argb(index == this.selected ? JournalTheme.TEXT : JournalTheme.BODY, opacity), false);
            String subtitle = ClientLanguage.stage(record.stage())
                    + (record.homemade() ? ClientLanguage.choose(" · 自制", " · Homemade") : "");
            graphics.drawString(this.font, ClientTasteController.ellipsize(this.font, subtitle,
                            Math.max(1, right - x - 27)),
                    x + 25, rowY + 16, JournalTheme.argb(0x795735, opacity * 0.88F), false);
            if (unread) {
                JournalTheme.drawUnreadDot(graphics, right - 8, rowY + 4, opacity);
            }
        }
        graphics.disableScissor();

        // Example: 14 records with 6 visible rows give pageCount 3 and maxScroll 8.
        int pageCount = Math.max(1, (int) Math.ceil(this.records.size() / (double) rows));
        int maxScroll = Math.max(0, this.records.size() - rows);
        // When the list is scrolled to the bottom it counts as the last page even if not
        // page-aligned: listScroll 8 shows 3 / 3 rather than 8 / 6 + 1 = 2.
        int displayPage = maxScroll > 0 && this.listScroll == maxScroll
                ? pageCount
                : Math.min(pageCount, this.listScroll / rows + 1);
        this.drawPageControls(graphics, x, right, layout.y + layout.height - 19,
                displayPage, pageCount, opacity, true);
    }

    private void drawEmptyPage(GuiGraphics graphics, BookLayout layout, float opacity) {
        int x = layout.rightX + 14;
        int right = layout.rightX + layout.pageWidth - 13;
        int top = layout.y + 24;
        graphics.drawString(this.font, ClientLanguage.choose("还没有写下个人日记", "No personal entries yet"),
                x, top, JournalTheme.argb(JournalTheme.TEXT, opacity), false);
        // The hint is wrapped to the page width and drawn 11 pixels per line.
        List<FormattedCharSequence> hint = this.font.split(
                Component.literal(ClientLanguage.choose(
                        "切换到个人模式并吃下一种食物后，这里会出现第一篇。每个成长阶段都能留下新的品尝版本。",
                        "Switch to Personal Mode and eat a food to create your first entry. Each growth stage can preserve a new tasting version.")),
                Math.max(1, right - x));
        int y = top + 22;
        for (FormattedCharSequence line : hint) {
            graphics.drawString(this.font, line, x, y, JournalTheme.argb(JournalTheme.BODY, opacity), false);
            y += 11;
        }
        JournalTheme.drawWheatMark(graphics, right - 13, top - 2, opacity);
    }

    private void drawSelectedRecord(GuiGraphics graphics, BookLayout layout, float partialTick, float opacity) {
        // Callers only reach this when records is not empty, and refresh keeps selected valid in
        // that case.
        PersonalTasteRecord record = this.records.get(this.selected);
        int x = layout.rightX + 14;
        int right = layout.rightX + layout.pageWidth - 13;
        int top = layout.y + 12;
        int bodyTop = layout.y + 68;
        int bodyBottom = layout.y + layout.height - 31;
        int textWidth = Math.max(1, right - x);
        // Each text line is 10 pixels, so the body fits (height - 99) / 10 lines; textPageCount
        // repeats the same geometry without drawing.
        int lineLimit = Math.max(1, (bodyBottom - bodyTop) / 10);
        List<FormattedCharSequence> lines = this.font.split(Component.literal(record.text()), textWidth);
        int pageCount = Math.max(1, (int) Math.ceil(lines.size() / (double) lineLimit));
        // Clamped here as well, since a resize can reduce the page count below the stored page.
        this.textPage = Math.max(0, Math.min(pageCount - 1, this.textPage));

        boolean reducedMotion = ClientConfig.REDUCED_MOTION.get();
        // Page turns always ease over 3.2 ticks; reduced motion only removes the 5-pixel sideways
        // slide.
        float turnProgress = (float) PAGE_EASE.ease(Math.min(1.0D, (this.contentAge + partialTick) / 3.2D));
        float turnAlpha = opacity * turnProgress;
        int turnOffset = reducedMotion ? 0 : Math.round((1.0F - turnProgress) * 5.0F);
        // The scissor's left edge moves with the slide so text coming in from the right is not
        // drawn past the page's left margin.
        graphics.enableScissor(x + turnOffset, top, right, layout.y + layout.height - 8);
        graphics.pose().pushPose();
        graphics.pose().translate(turnOffset, 0.0F, 0.0F);

        ItemStack stack = stackFor(record);
        JournalTheme.drawItemSeal(graphics, stack, right - 28, top - 2, turnAlpha);
        String name = ClientTasteController.ellipsize(this.font, displayName(record, stack),
                Math.max(1, textWidth - 36));
        graphics.drawString(this.font, name, x, top + 1, JournalTheme.argb(JournalTheme.TEXT, turnAlpha), false);

        String dated = ClientLanguage.choose(record.stage().displayName() + " · 第 " + record.tasteCount()
                        + " 次品尝 · 第 " + record.uniqueCount() + " 种时写下"
                        + (record.homemade() ? " · 自制" : ""),
                ClientLanguage.stage(record.stage()) + " · Tasting No. " + record.tasteCount()
                        + " · Written at food No. " + record.uniqueCount()
                        + (record.homemade() ? " · Homemade" : ""));
        graphics.drawString(this.font, ClientTasteController.ellipsize(this.font, dated, textWidth - 34),
                x, top + 14, JournalTheme.argb(JournalTheme.ACCENT, turnAlpha), false);
        graphics.drawString(this.font, ClientModSource.label(record.itemId()),
                x, top + 27, JournalTheme.argb(0x795735, turnAlpha), false);
        if (!record.traits().isEmpty()) {
            String traits = ClientTasteController.ellipsize(this.font, ClientLanguage.traits(record.traits()), textWidth);
            graphics.drawString(this.font, traits, x, top + 40, JournalTheme.argb(0x795735, turnAlpha), false);
        }
        graphics.fill(x, bodyTop - 6, right, bodyTop - 5, JournalTheme.argb(0xA78452, turnAlpha));

        int start = this.textPage * lineLimit;
        int end = Math.min(lines.size(), start + lineLimit);
        int y = bodyTop;
        for (int index = start; index < end; index++) {
            graphics.drawString(this.font, lines.get(index), x, y, JournalTheme.argb(JournalTheme.BODY, turnAlpha), false);
            y += 10;
        }
        // The page label is one-based and fades together with the turning content.
        this.drawPageControls(graphics, x, right, layout.y + layout.height - 19,
                this.textPage + 1, pageCount, turnAlpha, false);

        graphics.pose().popPose();
        graphics.disableScissor();
        // Viewing an entry marks it seen, and the unread snapshot is updated at once so that tick
        // does not treat this screen's own change as an outside one and rebuild.
        if (PersonalJournalStore.isUnread(record.key())) {
            PersonalJournalStore.markSeen(record.key());
            this.knownUnread = PersonalJournalStore.unreadCount();
        }
    }

    private void drawPageControls(GuiGraphics graphics, int left, int right, int y,
            int page, int pages, float opacity, boolean indexPage) {
        // Arrows appear only when there is more than one page; the label is always drawn, centred
        // between left and right.
        if (pages > 1) {
            graphics.drawString(this.font, "‹", left, y - 1, JournalTheme.argb(JournalTheme.ACCENT, opacity), false);
            graphics.drawString(this.font, "›", right - this.font.width("›"), y - 1,
                    JournalTheme.argb(JournalTheme.ACCENT, opacity), false);
        }
        Component label = Component.literal(page + " / " + pages);
        graphics.drawString(this.font, label, (left + right - this.font.width(label)) / 2, y,
                JournalTheme.argb(0x795735, opacity), false);
        if (indexPage) {
            graphics.fill(left, y - 6, right, y - 5, JournalTheme.argb(0xA78452, opacity * 0.55F));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks are tested in order: pending link, side tabs, index rows, then the
        // page-arrow strip; the first match consumes the click.
        if (button == 0) {
            BookLayout layout = this.layout();
            if (pendingLink(layout).contains(mouseX, mouseY)) {
                this.minecraft.setScreen(new PersonalPendingScreen(this));
                return true;
            }
            if (modeTab(layout).contains(mouseX, mouseY)) {
                PersonalTasteController.openModeScreen(this);
                return true;
            }
            if (profileTab(layout).contains(mouseX, mouseY)) {
                PersonalTasteController.editProfile(this);
                return true;
            }
            if (apiTab(layout).contains(mouseX, mouseY)) {
                this.minecraft.setScreen(new PersonalApiSettingsScreen(this));
                return true;
            }

            int left = layout.x + 14;
            int right = layout.x + layout.pageWidth - 12;
            int listTop = indexListTop(layout);
            int listBottom = layout.y + layout.height - 30;
            int rows = visibleRows(layout);
            if (mouseX >= left && mouseX < right && mouseY >= listTop && mouseY < listBottom) {
                // The row is found by dividing the offset from the list top by ROW_HEIGHT and
                // adding the scroll; indices past the end of the list are ignored.
                int index = this.listScroll + (int) ((mouseY - listTop) / ROW_HEIGHT);
                if (index >= 0 && index < this.records.size()) {
                    this.select(index);
                    return true;
                }
            }

            // The arrow strip runs from 25 to 7 pixels above the book's bottom, around the page
            // label drawn at 19 pixels above it.
            int controlY = layout.y + layout.height - 25;
            if (mouseY >= controlY && mouseY <= controlY + 18) {
                // The index arrows are tested before the reading-page arrows, and each one takes a
                // 20-pixel zone at the edge of its page.
                if (mouseX >= left && mouseX < left + 20) {
                    this.changeIndexPage(-1, rows);
                    return true;
                }
                if (mouseX <= right && mouseX > right - 20) {
                    this.changeIndexPage(1, rows);
                    return true;
                }
                int readingLeft = layout.rightX + 14;
                int readingRight = layout.rightX + layout.pageWidth - 13;
                // The page count is recomputed from the layout, because the one found while
                // drawing is not stored.
                int pageCount = this.textPageCount(layout);
                if (mouseX >= readingLeft && mouseX < readingLeft + 20) {
                    this.setTextPage(this.textPage - 1, pageCount);
                    return true;
                }
                if (mouseX <= readingRight && mouseX > readingRight - 20) {
                    this.setTextPage(this.textPage + 1, pageCount);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (!this.records.isEmpty() && vertical != 0.0D) {
            BookLayout layout = this.layout();
            // The wheel scrolls the index one row when the pointer is left of the right page, and
            // turns the text page otherwise; signum makes any wheel delta count as one step.
            if (mouseX < layout.rightX) {
                int rows = visibleRows(layout);
                int maxScroll = Math.max(0, this.records.size() - rows);
                // Scrolling up, a positive vertical value, moves toward earlier rows; the result
                // is clamped to 0..maxScroll.
                this.listScroll = Math.max(0, Math.min(maxScroll, this.listScroll - (int) Math.signum(vertical)));
            } else {
                this.setTextPage(this.textPage - (int) Math.signum(vertical), this.textPageCount(layout));
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The journal key closes the screen that it also opens.
        if (ClientTasteController.JOURNAL_KEY.matches(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        if (!this.records.isEmpty()) {
            if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
                // Up and down step the selection by one, stopping at the first and last record,
                // then scroll to keep it visible.
                this.select(Math.max(0, Math.min(this.records.size() - 1,
                        this.selected + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1))));
                this.ensureSelectedVisible();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT) {
                this.setTextPage(this.textPage + (keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : -1), this.textPageCount(this.layout()));
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The text page and turn animation reset only when the selection really changes, so
     * reselecting the current row leaves the reading position alone.
     */
    private void select(int index) {
        if (index != this.selected) {
            this.selected = index;
            this.textPage = 0;
            this.contentAge = 0;
        }
    }

    /**
     * Moves the index by whole pages of rows entries each. Example: 14 records with 6 rows: pages
     * 3, maxScroll 8; going forward from page 1 targets 12, which is clamped to 8, and from scroll
     * 8 that counts as page 2 (zero-based), so going back lands on 6.
     */
    private void changeIndexPage(int direction, int rows) {
        int maxScroll = Math.max(0, this.records.size() - rows);
        int pages = Math.max(1, (int) Math.ceil(this.records.size() / (double) rows));
        int currentPage = this.listScroll == maxScroll && maxScroll > 0
                ? pages - 1
                : this.listScroll / rows;
        int targetPage = Math.max(0, Math.min(pages - 1, currentPage + direction));
        this.listScroll = Math.min(maxScroll, targetPage * rows);
    }

    private void setTextPage(int page, int pages) {
        // The page is clamped to 0..pages - 1, and the animation restarts only when the page
        // really changes.
        int clamped = Math.max(0, Math.min(pages - 1, page));
        if (clamped != this.textPage) {
            this.textPage = clamped;
            this.contentAge = 0;
        }
    }

    /**
     * Scrolls the least needed to bring the selected row into view, then clamps to the valid
     * scroll range, which also handles a list that has shrunk.
     */
    private void ensureSelectedVisible() {
        int rows = visibleRows(this.layout());
        int maxScroll = Math.max(0, this.records.size() - rows);
        if (this.selected < this.listScroll) {
            this.listScroll = Math.max(0, this.selected);
        }
        if (this.selected >= this.listScroll + rows) {
            // Puts the selected row at the bottom of the visible rows.
            this.listScroll = this.selected - rows + 1;
        }
        this.listScroll = Math.max(0, Math.min(maxScroll, this.listScroll));
    }

    /**
     * Works out the page count that drawSelectedRecord will use: its text width is pageWidth - 27
     * and its body height is height - 99, from the same margins.
     */
    private int textPageCount(BookLayout layout) {
        if (this.selected < 0 || this.selected >= this.records.size()) {
            return 1;
        }
        int textWidth = Math.max(1, layout.pageWidth - 27);
        int lineLimit = Math.max(1, (layout.height - 99) / 10);
        List<FormattedCharSequence> lines = this.font.split(Component.literal(this.records.get(this.selected).text()), textWidth);
        return Math.max(1, (int) Math.ceil(lines.size() / (double) lineLimit));
    }

    private int visibleRows(BookLayout layout) {
        // Example: the largest book height, 278, gives (278 - 30 - 58) / 29 = 6 rows; at least one
        // row is always reported.
        return Math.max(1, (layout.y + layout.height - 30 - indexListTop(layout)) / ROW_HEIGHT);
    }

    private BookLayout layout() {
        // The width is clamped to 220..474 and the height to 170..278, leaving margins around the
        // book.
        int width = Math.min(474, Math.max(220, this.width - 66));
        int height = Math.min(278, Math.max(170, this.height - 44));
        int gap = 8;
        int pageWidth = (width - gap) / 2;
        // Keep both pages the same width so the spine sits at x + pageWidth.
        width = pageWidth * 2 + gap;
        // 38 pixels are counted for the side tabs to the right of the book when centring. Example:
        // a screen 400 wide gives width 334, pageWidth 163, and x = (400 - 334 - 38) / 2 = 14.
        int x = Math.max(8, (this.width - width - 38) / 2);
        int y = (this.height - height) / 2 - 4;
        // The right page starts after the left page and the gap, so the spine drawn between them
        // is gap pixels wide.
        return new BookLayout(x, y, width, height, pageWidth, x + pageWidth + gap);
    }

    private static int indexListTop(BookLayout layout) {
        // The header and count lines above the list take 58 pixels.
        return layout.y + 58;
    }

    /**
     * The three tool tabs stand in a column one pixel right of the book, 30 pixels apart.
     */
    private static ToolTab modeTab(BookLayout layout) {
        return new ToolTab(layout.x + layout.width + 1, layout.y + 38, 38, 22);
    }

    private static ToolTab profileTab(BookLayout layout) {
        return new ToolTab(layout.x + layout.width + 1, layout.y + 68, 38, 22);
    }

    private static ToolTab apiTab(BookLayout layout) {
        return new ToolTab(layout.x + layout.width + 1, layout.y + 98, 38, 22);
    }

    private static ToolTab pendingLink(BookLayout layout) {
        // The pending link sits at the top right of the left page and ends 13 pixels before its
        // right edge.
        return new ToolTab(layout.x + layout.pageWidth - 83, layout.y + 8, 70, 18);
    }

    private static ItemStack stackFor(PersonalTasteRecord record) {
        Item item = BuiltInRegistries.ITEM.get(record.itemId());
        // An item id with no item behind it gives an empty stack, so the row draws no icon and
        // displayName falls back to the id.
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static String displayName(PersonalTasteRecord record, ItemStack stack) {
        // Example of the fallback: an id whose path is baked_potato is shown as "baked potato",
        // without the namespace.
        return stack.isEmpty() ? record.itemId().getPath().replace('_', ' ') : stack.getHoverName().getString();
    }

    @Override
    public void onClose() {
        // The listener is cleared before returning to the parent screen so the controller stops
        // calling refresh on a closed screen.
        PersonalTasteController.clearListener(this.refreshListener);
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void removed() {
        // Also cleared here because switching to a child screen removes this screen without going
        // through onClose; init registers it again on return.
        PersonalTasteController.clearListener(this.refreshListener);
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the journal is open.
        return false;
    }

    /**
     * Pixel geometry of the open book: the left page starts at x, the right page at rightX, and
     * both are pageWidth wide.
     */
    private record BookLayout(int x, int y, int width, int height, int pageWidth, int rightX) {
        private BookLayout moved(int deltaX, int deltaY) {
            // Only positions shift; sizes stay the same, so hit tests that use the unshifted
            // layout keep the same dimensions.
            return new BookLayout(this.x + deltaX, this.y + deltaY, this.width, this.height,
                    this.pageWidth, this.rightX + deltaX);
        }
    }

    private record ToolTab(int x, int y, int width, int height) {
        /**
         * The right and bottom edges are exclusive.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX < this.x + this.width
                    && mouseY >= this.y && mouseY < this.y + this.height;
        }
    }
}
