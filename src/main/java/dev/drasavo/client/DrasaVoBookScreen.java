/*
 * A two-page journal screen: the left page lists taste entries narrowed by a search box and
 * flavor-tag filters, and the right page shows the selected entry's text split into pages.
 * `layout()` recomputes the book geometry from the screen size on every render and input call, so
 * drawing and hit testing share the same rectangle helpers. `entries` is the filtered view of
 * `allEntries`, and `selectedIndex`, `listScroll` and `textPage` all index into it;
 * `updateVisibleEntries` rebuilds it and resets those positions. `tick` advances two counters that
 * `render` eases into the opening slide and the page fade, and `select` and `setTextPage` zero
 * `contentAge` to replay that fade.
 */
package dev.drasavo.client;

import dev.drasavo.config.ClientConfig;
import dev.drasavo.data.FlavorTagCatalog;
import dev.drasavo.data.TasteEntry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

final class DrasaVoBookScreen extends Screen {
    /**
     * Height of one index row in pixels. The highlight fills 27 of them and leaves a 2-pixel gap,
     * which the hover test also excludes.
     */
    private static final int ROW_HEIGHT = 29;
    /**
     * Shared easing curve for the book's opening and each page fade-in. It is always fed a
     * progress value capped at 1.
     */
    private static final CubicBezier PAGE_EASE = new CubicBezier(0.23, 1, 0.32, 1);

    /**
     * Immutable copy of every entry. It is the source for each refilter and the total shown in the
     * count.
     */
    private final List<TasteEntry> allEntries;
    /**
     * Insertion-ordered set of active flavor tags. It is handed to the filter screen and replaced
     * through `applyFlavorFilters`.
     */
    private final Set<String> selectedTags = new LinkedHashSet<>();
    /**
     * Current filtered view. `selectedIndex` and `listScroll` are positions in this list, not in
     * `allEntries`.
     */
    private List<TasteEntry> entries;
    /**
     * `init` recreates the search box each time it runs, so the query is kept here and written
     * back into the new box.
     */
    private String searchQuery = "";
    private EditBox searchBox;
    /**
     * -1 exactly when `entries` is empty, otherwise a valid index into `entries`.
     */
    private int selectedIndex;
    /**
     * Index of the first drawn index row, kept between 0 and `entries.size() - visibleRows`.
     */
    private int listScroll;
    /**
     * Zero-based page of the selected entry's text. `drawSelectedEntry` reclamps it every frame.
     */
    private int textPage;
    /**
     * Ticks since this screen instance was created. Nothing resets it, so returning from a child
     * screen does not replay the opening.
     */
    private int openAge;
    /**
     * Ticks since the selection or text page last changed. It drives the page fade and the sweep
     * highlight.
     */
    private int contentAge;

    /**
     * Both lists start as copies of the same input, and the selection starts on the first entry
     * when there is one.
     */
    DrasaVoBookScreen(final List<TasteEntry> entries) {
        super(Component.translatable("drasavo.book.title"));
        this.allEntries = List.copyOf(entries);
        this.entries = List.copyOf(entries);
        this.selectedIndex = entries.isEmpty() ? -1 : 0;
    }

    @Override
    protected void init() {
        // The box is placed from the unshifted layout; `render` moves it each frame to follow the
        // opening slide. It is inset 4 pixels on each side of the drawn field and is never
        // narrower than 20.
        final BookLayout layout = this.layout();
        final FieldBounds field = searchField(layout);
        this.searchBox = new EditBox(
                this.font,
                field.x + 4,
                field.y,
                Math.max(20, field.width - 8),
                field.height,
                Component.translatable("drasavo.book.search")
        );
        // The index page paints its own field frame behind the box, so the widget's border is
        // turned off.
        this.searchBox.setBordered(false);
        this.searchBox.setMaxLength(80);
        this.searchBox.setHint(Component.translatable("drasavo.book.search_hint"));
        this.searchBox.setValue(this.searchQuery);
        // Every edit refilters at once. This resets scrolling and the text page, and moves the
        // selection only if the selected item stops matching.
        this.searchBox.setResponder(value -> {
            this.searchQuery = value;
            this.updateVisibleEntries();
        });
        this.addRenderableWidget(this.searchBox);
    }

    @Override
    public void tick() {
        this.openAge++;
        this.contentAge++;
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Translucent dark wash over the whole screen behind the book.
        graphics.fill(0, 0, this.width, this.height, 0x92100B08);

        final BookLayout baseLayout = this.layout();
        final boolean reducedMotion = ClientConfig.REDUCED_MOTION.get();
        final double openDuration = reducedMotion ? 3.2 : 4.8;
        // Progress is (openAge + partialTick) / duration, capped at 1, then eased. For example, at
        // openAge 2 with partialTick 0.4 and normal motion: 2.4 / 4.8 = 0.5 goes into the curve.
        // The same eased value is the opacity of the whole book.
        final float opening = (float) PAGE_EASE.ease(Math.min(1, (this.openAge + partialTick) / openDuration));
        // The book starts up to 5 pixels low and rises as `opening` reaches 1, for example
        // round(0.4 × 5) = 2 pixels at 0.6. Reduced motion keeps the fade but drops the slide.
        final int openingOffset = reducedMotion ? 0 : Math.round((1 - opening) * 5);
        final BookLayout layout = baseLayout.moved(0, openingOffset);
        // `render` can run before `init` has created the box, hence the null check.
        if (this.searchBox != null) {
            final FieldBounds field = searchField(layout);
            this.searchBox.setX(field.x + 4);
            this.searchBox.setY(field.y);
        }
        // While the book is still below the theme's visibility floor, only the widgets are drawn
        // and the book's layers are skipped.
        if (opening <= JournalTheme.MIN_VISIBLE_OPACITY) {
            this.renderables.forEach(renderable -> renderable.render(graphics, mouseX, mouseY, partialTick));
            return;
        }

        this.drawBook(graphics, layout, opening);
        this.drawToolTabs(graphics, layout, mouseX, mouseY, opening);
        this.drawIndex(graphics, layout, mouseX, mouseY, opening);

        if (this.entries.isEmpty()) {
            // Separates a journal with no entries at all from one whose current filters exclude
            // everything.
            final Component empty = Component.translatable(this.allEntries.isEmpty()
                    ? "drasavo.book.empty"
                    : "drasavo.book.no_results");
            graphics.drawCenteredString(this.font, empty, layout.rightX + layout.pageWidth / 2, layout.y + layout.height / 2 - 4, JournalTheme.argb(JournalTheme.BODY, opening));
        } else {
            this.drawSelectedEntry(graphics, layout, partialTick, opening);
        }

        final Component hint = Component.translatable("drasavo.book.hint");
        // The hint sits 8 pixels under the book but never lower than 10 pixels above the screen's
        // bottom edge.
        graphics.drawCenteredString(this.font, hint, this.width / 2, Math.min(this.height - 10, layout.y + layout.height + 8), JournalTheme.argb(0xD2C29E, opening));
        // Widgets are drawn last so the search box text lands on top of the field background
        // painted in `drawIndex`.
        this.renderables.forEach(renderable -> renderable.render(graphics, mouseX, mouseY, partialTick));
    }

    private void drawToolTabs(final GuiGraphics graphics, final BookLayout layout, final int mouseX, final int mouseY, final float opacity) {
        // The three tabs are stacked along the book's right edge. The same rectangles are tested
        // in `mouseClicked`.
        final ToolTab adapt = adaptTab(layout);
        final ToolTab popup = popupTab(layout);
        final ToolTab mode = modeTab(layout);
        JournalTheme.drawSideTab(graphics, this.font, Component.translatable("drasavo.book.adapt_tab"), adapt.x, adapt.y, adapt.width, adapt.height, adapt.contains(mouseX, mouseY), true, opacity);
        JournalTheme.drawSideTab(graphics, this.font, Component.translatable("drasavo.book.popup_tab"), popup.x, popup.y, popup.width, popup.height, popup.contains(mouseX, mouseY), false, opacity);
        JournalTheme.drawSideTab(graphics, this.font, Component.translatable("drasavo.book.mode_tab"), mode.x, mode.y, mode.width, mode.height, mode.contains(mouseX, mouseY), true, opacity);
    }

    private void drawBook(final GuiGraphics graphics, final BookLayout layout, final float opacity) {
        // The cloth cover reaches 6 pixels past the pages at the sides, 5 above and 6 below.
        JournalTheme.drawClothCover(graphics, layout.x - 6, layout.y - 5, layout.width + 12, layout.height + 11, opacity);
        JournalTheme.drawPaperPanel(graphics, layout.x, layout.y, layout.pageWidth, layout.height, opacity);
        JournalTheme.drawPaperPanel(graphics, layout.rightX, layout.y, layout.pageWidth, layout.height, opacity);
        final int spineX = layout.x + layout.pageWidth;
        // The spine fills exactly the gap between the left page's right edge and `rightX`.
        JournalTheme.drawSpine(graphics, spineX, layout.y - 3, layout.rightX - spineX, layout.height + 6, opacity);
        JournalTheme.drawBookHardware(graphics, layout.x, layout.y, layout.width, layout.height, spineX, opacity);
    }

    private void drawIndex(final GuiGraphics graphics, final BookLayout layout, final int mouseX, final int mouseY, final float opacity) {
        // These left-page bounds must match the ones `mouseClicked` uses for row and page-arrow
        // hits.
        final int x = layout.x + 14;
        final int right = layout.x + layout.pageWidth - 12;
        final int top = layout.y + 12;
        final int listTop = indexListTop(layout);
        final int listBottom = layout.y + layout.height - 30;
        final int visibleRows = this.visibleRows(layout);
        graphics.drawString(this.font, Component.translatable("drasavo.book.kicker"), x, top, JournalTheme.argb(JournalTheme.ACCENT, opacity), false);
        JournalTheme.drawWheatMark(graphics, right - 11, top - 2, opacity);
        graphics.drawString(this.font, Component.translatable("drasavo.book.index"), x, top + 13, JournalTheme.argb(JournalTheme.TEXT, opacity), false);
        // The count reads as "shown of total" only when filtering has removed something.
        final Component count = this.entries.size() == this.allEntries.size()
                ? Component.translatable("drasavo.book.count", this.entries.size())
                : Component.translatable("drasavo.book.filtered_count", this.entries.size(), this.allEntries.size());
        graphics.drawString(this.font, count, right - this.font.width(count), top + 13, JournalTheme.argb(0x795735, opacity), false);
        final FieldBounds searchField = searchField(layout);
        // A 1-pixel darker frame around a lighter fill, behind the borderless search box.
        graphics.fill(searchField.x, searchField.y - 1, searchField.x + searchField.width, searchField.y + searchField.height + 1, JournalTheme.argb(0xA78452, opacity));
        graphics.fill(searchField.x + 1, searchField.y, searchField.x + searchField.width - 1, searchField.y + searchField.height, JournalTheme.argb(0xE5D1A5, opacity * 0.82F));
        final ToolTab filterButton = filterButton(layout);
        final boolean filterHovered = filterButton.contains(mouseX, mouseY);
        graphics.fill(filterButton.x, filterButton.y, filterButton.x + filterButton.width, filterButton.y + filterButton.height, JournalTheme.argb(filterHovered ? 0xB5793F : 0x795735, opacity));
        // The button label shows how many tags are active once at least one is chosen.
        final String filterLabel = this.selectedTags.isEmpty()
                ? Component.translatable("drasavo.book.filter").getString()
                : Component.translatable("drasavo.book.filter_count", this.selectedTags.size()).getString();
        graphics.drawCenteredString(this.font, filterLabel, filterButton.x + filterButton.width / 2, filterButton.y + 5, JournalTheme.argb(0xF3E5C5, opacity));
        graphics.fill(x, listTop - 5, right, listTop - 4, JournalTheme.argb(0xA78452, opacity));

        // Rows are clipped to the list area so text cannot spill over the page controls.
        graphics.enableScissor(x, listTop, right, listBottom);
        // Draws rows from `listScroll` up to `visibleRows` of them, stopping early at the list's
        // end.
        final int last = Math.min(this.entries.size(), this.listScroll + visibleRows);
        for (int index = this.listScroll; index < last; index++) {
            final int rowY = listTop + (index - this.listScroll) * ROW_HEIGHT;
            // The hover band stops 2 pixels short of the next row, matching the highlight fill.
            final boolean hovered = mouseX >= x && mouseX < right && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT - 2;
            if (index == this.selectedIndex) {
                graphics.fill(x, rowY, right, rowY + ROW_HEIGHT - 2, JournalTheme.argb(JournalTheme.ACCENT, opacity * 0.28F));
                graphics.fill(x, rowY, x + 2, rowY + ROW_HEIGHT - 2, JournalTheme.argb(JournalTheme.ACCENT, opacity));
            } else if (hovered) {
                graphics.fill(x, rowY, right, rowY + ROW_HEIGHT - 2, JournalTheme.argb(0xFFFFFF, opacity * 0.12F));
            }
            final ItemStack stack = stackFor(this.entries.get(index));
            JournalTheme.drawItem(graphics, stack, x + 4, rowY + 6, opacity);
            // Items missing from the registry fall back to the path of their id.
            final String name = stack.isEmpty() ? this.entries.get(index).itemId().getPath() : stack.getHoverName().getString();
            // Text starts at x + 25 after the icon, so 27 pixels are taken off the row width.
            final String label = ClientTasteController.ellipsize(this.font, name, Math.max(1, right - x - 27));
            graphics.drawString(this.font, label, x + 25, rowY + 4, JournalTheme.argb(index == this.selectedIndex ? JournalTheme.TEXT : JournalTheme.BODY, opacity), false);
            final String subtitle = ClientTasteController.ellipsize(
                    this.font,
                    ClientModSource.label(this.entries.get(index).itemId()).getString(),
                    Math.max(1, right - x - 27)
            );
            graphics.drawString(this.font, subtitle, x + 25, rowY + 16, JournalTheme.argb(0x795735, opacity * 0.88F), false);
        }
        graphics.disableScissor();

        // pages = ceil(size / rows). At maximum scroll the last page is reported even when
        // `listScroll` is not a multiple of rows. For example, 10 entries and 4 rows give 3 pages
        // and maxScroll 6: scroll 6 shows "3 / 3", and scroll 4 shows 4 / 4 + 1 = 2.
        final int pages = Math.max(1, (int) Math.ceil(this.entries.size() / (double) visibleRows));
        final int maxScroll = Math.max(0, this.entries.size() - visibleRows);
        final int page = maxScroll > 0 && this.listScroll == maxScroll
                ? pages
                : Math.min(pages, this.listScroll / visibleRows + 1);
        this.drawPageControls(graphics, x, right, layout.y + layout.height - 19, page, pages, opacity, true);
    }

    private void drawSelectedEntry(final GuiGraphics graphics, final BookLayout layout, final float partialTick, final float opening) {
        // Only called when `entries` is non-empty, and `updateVisibleEntries` keeps
        // `selectedIndex` in range then.
        final TasteEntry entry = this.entries.get(this.selectedIndex);
        final int x = layout.rightX + 14;
        final int right = layout.rightX + layout.pageWidth - 13;
        final int top = layout.y + 12;
        final int bodyTop = layout.y + 68;
        final int bodyBottom = layout.y + layout.height - 31;
        // right − x equals pageWidth − 27, the same width `textPageCount` wraps to. Changing one
        // without the other would desynchronise the page count from what is drawn.
        final int textWidth = Math.max(1, right - x);
        // Lines are 10 pixels apart. With a 278-pixel book the body spans from y + 68 to y + 247,
        // so 179 / 10 gives 17 lines per page.
        final int linesPerPage = Math.max(1, (bodyBottom - bodyTop) / 10);
        final List<FormattedCharSequence> lines = this.font.split(Component.literal(ClientLanguage.entryText(entry)), textWidth);
        final int pages = Math.max(1, (int) Math.ceil(lines.size() / (double) linesPerPage));
        // The text is rewrapped every frame, so the page is clamped here in case the line count
        // shrank.
        this.textPage = Math.max(0, Math.min(pages - 1, this.textPage));
        final boolean reducedMotion = ClientConfig.REDUCED_MOTION.get();
        // The page fade runs over 3.2 ticks of `contentAge`, independent of the opening. The two
        // multiply into `contentOpacity`.
        final float pageVisibility = (float) PAGE_EASE.ease(Math.min(1, (this.contentAge + partialTick) / 3.2));
        final float contentOpacity = opening * pageVisibility;
        final int pageOffset = reducedMotion ? 0 : Math.round((1 - pageVisibility) * 5);

        // A faint vertical bar crosses the body from left to right as the page appears. It peaks
        // at 24% opacity and fades out as `pageVisibility` reaches 1.
        final float sweepOpacity = opening * (1F - pageVisibility) * 0.24F;
        if (!reducedMotion && sweepOpacity > JournalTheme.MIN_VISIBLE_OPACITY) {
            final int sweepX = x + Math.round(textWidth * pageVisibility);
            graphics.fill(Math.max(x, sweepX - 2), bodyTop - 6, Math.min(right, sweepX + 1), bodyBottom, JournalTheme.argb(0xE5D1A5, sweepOpacity));
        }

        // Content is translated right by `pageOffset`, which shrinks to 0 as the page fades in.
        // The scissor keeps the slide inside the right page.
        graphics.enableScissor(x + pageOffset, top, right, layout.y + layout.height - 8);
        graphics.pose().pushPose();
        graphics.pose().translate(pageOffset, 0, 0);
        final ItemStack stack = stackFor(entry);
        // The seal takes the top-right corner, so the title is given 36 pixels less width.
        JournalTheme.drawItemSeal(graphics, stack, right - 28, top - 2, contentOpacity);
        final Component title = stack.isEmpty() ? Component.literal(entry.itemId().toString()) : stack.getHoverName();
        final String shownTitle = ClientTasteController.ellipsize(this.font, title.getString(), Math.max(1, textWidth - 36));
        graphics.drawString(this.font, shownTitle, x, top + 1, JournalTheme.argb(JournalTheme.TEXT, contentOpacity), false);
        graphics.drawString(this.font, Component.translatable("drasavo.book.first_taste"), x, top + 14, JournalTheme.argb(JournalTheme.ACCENT, contentOpacity), false);
        graphics.drawString(this.font, ClientModSource.label(entry.itemId()), x, top + 27, JournalTheme.argb(0x795735, contentOpacity), false);

        if (!entry.traits().isEmpty()) {
            final String traitText = ClientTasteController.ellipsize(this.font, ClientLanguage.traits(entry.traits()), textWidth);
            graphics.drawString(this.font, traitText, x, top + 40, JournalTheme.argb(0x795735, contentOpacity), false);
        }
        graphics.fill(x, bodyTop - 6, right, bodyTop - 5, JournalTheme.argb(0xA78452, contentOpacity));

        // Slice of wrapped lines for the current text page. The last page may be short.
        final int from = this.textPage * linesPerPage;
        final int to = Math.min(lines.size(), from + linesPerPage);
        int y = bodyTop;
        for (int index = from; index < to; index++) {
            graphics.drawString(this.font, lines.get(index), x, y, JournalTheme.argb(JournalTheme.BODY, contentOpacity), false);
            y += 10;
        }
        // Drawn inside the translation, so the page number slides and fades with the text.
        this.drawPageControls(graphics, x, right, layout.y + layout.height - 19, this.textPage + 1, pages, contentOpacity, false);
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    private void drawPageControls(
            final GuiGraphics graphics,
            final int left,
            final int right,
            final int y,
            final int page,
            final int pages,
            final float opacity,
            final boolean indexControls
    ) {
        // Arrows appear only when there is more than one page. Their click zones in `mouseClicked`
        // are 20 pixels wide at the same edges.
        if (pages > 1) {
            graphics.drawString(this.font, "\u2039", left, y - 1, JournalTheme.argb(JournalTheme.ACCENT, opacity), false);
            graphics.drawString(this.font, "\u203A", right - this.font.width("\u203A"), y - 1, JournalTheme.argb(JournalTheme.ACCENT, opacity), false);
        }
        final Component number = Component.literal(page + " / " + pages);
        graphics.drawString(this.font, number, (left + right - this.font.width(number)) / 2, y, JournalTheme.argb(0x795735, opacity), false);
        if (indexControls) {
            graphics.fill(left, y - 6, right, y - 5, JournalTheme.argb(0xA78452, opacity * 0.55F));
        }
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Side tabs and the filter button are tested first. Each opens another screen with this
        // one as its parent.
        if (button == 0) {
            final BookLayout layout = this.layout();
            if (adaptTab(layout).contains(mouseX, mouseY)) {
                TasteAdaptationController.open(this);
                return true;
            }
            if (popupTab(layout).contains(mouseX, mouseY)) {
                this.minecraft.setScreen(new PopupSettingsScreen(this));
                return true;
            }
            if (modeTab(layout).contains(mouseX, mouseY)) {
                PersonalTasteController.openModeScreen(this);
                return true;
            }
            if (filterButton(layout).contains(mouseX, mouseY)) {
                this.minecraft.setScreen(new FlavorFilterScreen(this, this.allEntries, this.selectedTags));
                return true;
            }
        }
        // List rows and page arrows react only when there is something to show.
        if (button == 0 && !this.entries.isEmpty()) {
            final BookLayout layout = this.layout();
            final int leftX = layout.x + 14;
            final int leftRight = layout.x + layout.pageWidth - 12;
            final int listTop = indexListTop(layout);
            final int listBottom = layout.y + layout.height - 30;
            final int visibleRows = this.visibleRows(layout);

            if (mouseX >= leftX && mouseX < leftRight && mouseY >= listTop && mouseY < listBottom) {
                // The row comes from the vertical offset. The checks cover blank space below a
                // short list and the strip below the last drawn row.
                final int index = this.listScroll + (int) ((mouseY - listTop) / ROW_HEIGHT);
                if (index >= 0 && index < Math.min(this.entries.size(), this.listScroll + visibleRows)) {
                    this.select(index);
                    return true;
                }
            }

            // The arrow hit band runs from 25 pixels to 7 pixels above the book's bottom, around
            // the controls drawn at 19.
            final int controlsY = layout.y + layout.height - 25;
            if (mouseY >= controlsY && mouseY <= controlsY + 18) {
                // Left-page arrows page the index list. The right-page zones tested below flip the
                // entry's text.
                if (mouseX >= leftX && mouseX < leftX + 20) {
                    this.changeIndexPage(-1, visibleRows);
                    return true;
                }
                if (mouseX <= leftRight && mouseX > leftRight - 20) {
                    this.changeIndexPage(1, visibleRows);
                    return true;
                }
                final int rightX = layout.rightX + 14;
                final int rightEdge = layout.rightX + layout.pageWidth - 13;
                // Recomputes wrapping, because the page count is not stored between frames.
                final int textPages = this.textPageCount(layout);
                if (mouseX >= rightX && mouseX < rightX + 20) {
                    this.setTextPage(this.textPage - 1, textPages);
                    return true;
                }
                if (mouseX <= rightEdge && mouseX > rightEdge - 20) {
                    this.setTextPage(this.textPage + 1, textPages);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double deltaX,
            final double deltaY
    ) {
        // With nothing listed, or with only horizontal scroll, the event goes to the default
        // handling.
        if (this.entries.isEmpty() || deltaY == 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        final BookLayout layout = this.layout();
        // Anything left of the right page scrolls the index by one row per notch, with upward
        // scroll moving toward the top. Over the right page, upward scroll turns to the previous
        // text page.
        if (mouseX < layout.rightX) {
            final int rows = this.visibleRows(layout);
            final int maxScroll = Math.max(0, this.entries.size() - rows);
            this.listScroll = Math.max(0, Math.min(maxScroll, this.listScroll - (int) Math.signum(deltaY)));
        } else {
            this.setTextPage(this.textPage - (int) Math.signum(deltaY), this.textPageCount(layout));
        }
        return true;
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // This test runs before the search-focus check, so the journal key closes the screen even
        // while the box is focused.
        if (ClientTasteController.JOURNAL_KEY.matches(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        // While the search box is focused, all other keys go to the default handling, so arrows
        // edit text there.
        if (this.searchBox != null && this.searchBox.isFocused()) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (!this.entries.isEmpty()) {
            // The up and down arrows move the selection. The new index is clamped to the list
            // bounds.
            if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
                // Clamped to the list bounds, so up at index 0 stays at 0 and down at the last
                // entry stays put. Then the list scrolls just enough to show the new row.
                this.select(Math.max(0, Math.min(this.entries.size() - 1, this.selectedIndex + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1))));
                this.ensureSelectedVisible();
                return true;
            }
            // Left and right flip text pages.
            if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT) {
                this.setTextPage(this.textPage + (keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : -1), this.textPageCount(this.layout()));
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Page and fade reset only on a real change, so clicking the already-selected row leaves its
     * page alone.
     */
    private void select(final int index) {
        if (index != this.selectedIndex) {
            this.selectedIndex = index;
            this.textPage = 0;
            this.contentAge = 0;
        }
    }

    /**
     * Replaces the active tags with the known ones from `filters`, dropping unknown names, then
     * refilters.
     */
    void applyFlavorFilters(final Set<String> filters) {
        this.selectedTags.clear();
        filters.stream()
                .filter(FlavorTagCatalog::isKnown)
                .forEach(this.selectedTags::add);
        this.updateVisibleEntries();
    }

    private void updateVisibleEntries() {
        // The selected item's id is captured before `entries` is replaced, so the selection can
        // follow the same item into the new list.
        final String selectedId = this.selectedIndex >= 0 && this.selectedIndex < this.entries.size()
                ? this.entries.get(this.selectedIndex).itemId().toString()
                : "";
        // The query is lowercased, trimmed and split on runs of whitespace. The blank filter
        // removes the single empty term an empty query yields, so "  Sweet  berry " gives [sweet,
        // berry].
        final List<String> terms = List.of(this.searchQuery.toLowerCase(Locale.ROOT).strip().split("\\s+"))
                .stream()
                .filter(term -> !term.isBlank())
                .toList();
        // An entry must pass both the tag filter and every search term.
        this.entries = this.allEntries.stream()
                .filter(entry -> FlavorTagCatalog.matches(entry.traits(), this.selectedTags))
                .filter(entry -> this.matchesSearch(entry, terms))
                .toList();
        int preserved = -1;
        for (int index = 0; index < this.entries.size(); index++) {
            if (this.entries.get(index).itemId().toString().equals(selectedId)) {
                preserved = index;
                break;
            }
        }
        // If the previous item was filtered out, the selection falls to the first entry, or -1
        // when nothing remains.
        this.selectedIndex = preserved >= 0 ? preserved : this.entries.isEmpty() ? -1 : 0;
        // The list always returns to the top, even if the kept selection lies below the first
        // screenful.
        this.listScroll = 0;
        this.textPage = 0;
        this.contentAge = 0;
    }

    /**
     * Every term must occur as a substring somewhere in the combined lowercased text, in any
     * order. That text joins the display name, full id, source label, both entry texts, raw trait
     * ids and English trait labels, so "sweet berry" matches even when the two words are far
     * apart.
     */
    private boolean matchesSearch(final TasteEntry entry, final List<String> terms) {
        if (terms.isEmpty()) {
            return true;
        }
        final ItemStack stack = stackFor(entry);
        final String name = stack.isEmpty() ? entry.itemId().getPath() : stack.getHoverName().getString();
        final String haystack = (name + ' ' + entry.itemId() + ' ' + ClientModSource.label(entry.itemId()).getString()
                + ' ' + entry.text() + ' ' + entry.englishText() + ' ' + String.join(" ", entry.traits())
                + ' ' + entry.traits().stream().map(FlavorTagCatalog::englishLabel).collect(Collectors.joining(" ")))
                .toLowerCase(Locale.ROOT);
        return terms.stream().allMatch(haystack::contains);
    }

    private void changeIndexPage(final int direction, final int visibleRows) {
        // The current zero-based page is derived the same way as the indicator. The target is
        // clamped, and scroll stops at maxScroll. With 10 entries and 4 rows: 0 → 4 → min(6, 8) =
        // 6, and going back from 6 lands on 4.
        final int maxScroll = Math.max(0, this.entries.size() - visibleRows);
        final int pages = Math.max(1, (int) Math.ceil(this.entries.size() / (double) visibleRows));
        final int page = this.listScroll == maxScroll && maxScroll > 0
                ? pages - 1
                : this.listScroll / visibleRows;
        final int targetPage = Math.max(0, Math.min(pages - 1, page + direction));
        this.listScroll = Math.min(maxScroll, targetPage * visibleRows);
    }

    private void setTextPage(final int page, final int pages) {
        // Clamped to [0, pages − 1]. Requests past either end change nothing and do not restart
        // the fade.
        final int next = Math.max(0, Math.min(pages - 1, page));
        if (next != this.textPage) {
            this.textPage = next;
            this.contentAge = 0;
        }
    }

    /**
     * Scrolls the minimum needed. With 4 rows at scroll 0, selecting index 4 sets scroll to 4 − 4
     * + 1 = 1.
     */
    private void ensureSelectedVisible() {
        final int visibleRows = this.visibleRows(this.layout());
        if (this.selectedIndex < this.listScroll) {
            this.listScroll = this.selectedIndex;
        } else if (this.selectedIndex >= this.listScroll + visibleRows) {
            this.listScroll = this.selectedIndex - visibleRows + 1;
        }
    }

    /**
     * Mirrors `drawSelectedEntry`'s wrap width and lines per page. It reports a single page when
     * nothing is selected.
     */
    private int textPageCount(final BookLayout layout) {
        if (this.selectedIndex < 0) {
            return 1;
        }
        final int textWidth = Math.max(1, layout.pageWidth - 27);
        final int bodyTop = layout.y + 68;
        final int bodyBottom = layout.y + layout.height - 31;
        final int linesPerPage = Math.max(1, (bodyBottom - bodyTop) / 10);
        final int lines = this.font.split(Component.literal(ClientLanguage.entryText(this.entries.get(this.selectedIndex))), textWidth).size();
        return Math.max(1, (int) Math.ceil(lines / (double) linesPerPage));
    }

    /**
     * Rows that fit between the list top and 30 pixels above the bottom, never fewer than 1. A
     * 278-pixel book gives 180 / 29 = 6 rows.
     */
    private int visibleRows(final BookLayout layout) {
        return Math.max(1, (layout.y + layout.height - 30 - indexListTop(layout)) / ROW_HEIGHT);
    }

    /**
     * Width is the screen width minus 66, clamped to [220, 474], then rounded down to two equal
     * pages plus an 8-pixel gap. Height is the screen height minus 44, clamped to [170, 278].
     * Centering reserves 38 pixels for the side tabs. For a 427 × 240 screen: width 361 → pages
     * 176 → book 360, x = (427 − 360 − 38) / 2 = 14, height 196, y = 22 − 4 = 18.
     */
    private BookLayout layout() {
        final int maxBook = 474;
        int bookWidth = Math.min(maxBook, Math.max(220, this.width - 66));
        final int bookHeight = Math.min(278, Math.max(170, this.height - 44));
        final int gap = 8;
        final int pageWidth = (bookWidth - gap) / 2;
        bookWidth = pageWidth * 2 + gap;
        final int x = Math.max(8, (this.width - bookWidth - 38) / 2);
        final int y = (this.height - bookHeight) / 2 - 4;
        return new BookLayout(x, y, bookWidth, bookHeight, pageWidth, x + pageWidth + gap);
    }

    /**
     * Tabs hang 1 pixel right of the book, 38 × 22, stacked 30 pixels apart from y + 45.
     */
    private static ToolTab adaptTab(final BookLayout layout) {
        return new ToolTab(layout.x + layout.width + 1, layout.y + 45, 38, 22);
    }

    private static ToolTab popupTab(final BookLayout layout) {
        return new ToolTab(layout.x + layout.width + 1, layout.y + 75, 38, 22);
    }

    private static ToolTab modeTab(final BookLayout layout) {
        return new ToolTab(layout.x + layout.width + 1, layout.y + 105, 38, 22);
    }

    /**
     * Shared by row drawing, click mapping and `visibleRows`, so all three agree on where rows
     * begin.
     */
    private static int indexListTop(final BookLayout layout) {
        return layout.y + 68;
    }

    private static FieldBounds searchField(final BookLayout layout) {
        final int x = layout.x + 14;
        final int right = layout.x + layout.pageWidth - 12;
        // The field leaves 44 pixels on the right for the filter button (a 5-pixel gap plus 39)
        // and is never narrower than 36.
        return new FieldBounds(x, layout.y + 42, Math.max(36, right - x - 44), 17);
    }

    private static ToolTab filterButton(final BookLayout layout) {
        final FieldBounds field = searchField(layout);
        // The button reaches 1 pixel above and below the field.
        return new ToolTab(field.x + field.width + 5, field.y - 1, 39, 19);
    }

    /**
     * Callers treat an empty stack as "not in the registry" and show the raw id instead of a name.
     */
    private static ItemStack stackFor(final TasteEntry entry) {
        final Item item = BuiltInRegistries.ITEM.get(entry.itemId());
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private record BookLayout(int x, int y, int width, int height, int pageWidth, int rightX) {
        /**
         * Shifts both pages together by moving `x` and `rightX` by the same amount.
         */
        private BookLayout moved(final int dx, final int dy) {
            return new BookLayout(this.x + dx, this.y + dy, this.width, this.height, this.pageWidth, this.rightX + dx);
        }
    }

    private record ToolTab(int x, int y, int width, int height) {
        /**
         * Half-open bounds, so adjacent rectangles never both claim a pixel on their shared edge.
         */
        private boolean contains(final double mouseX, final double mouseY) {
            return mouseX >= this.x
                    && mouseX < this.x + this.width
                    && mouseY >= this.y
                    && mouseY < this.y + this.height;
        }
    }

    /**
     * Bounds of the drawn search field. The `EditBox` itself sits 4 pixels inside horizontally.
     */
    private record FieldBounds(int x, int y, int width, int height) {
    }
}
