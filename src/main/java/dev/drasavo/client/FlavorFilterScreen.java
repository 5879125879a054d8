/*
 * Shows a scrollable grid of flavor tags the player can toggle, grouped under category headings.
 * Only tags carried by at least one of the given journal entries appear. A summary reports how
 * many entries the current selection matches. tagLayout() rebuilds every header and cell position
 * from the panel size and scroll offset for render, clicks and scrolling, and it clamps the
 * offset, so drawing and hit-testing share one geometry. Apply hands the selection to the parent
 * book screen and reopens it, Clear empties it, and Cancel returns without applying.
 */
package dev.drasavo.client;

import dev.drasavo.data.FlavorTagCatalog;
import dev.drasavo.data.TasteEntry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Filter sheet for choosing flavor tags, grouped by category, across the
 * given journal entries.
 */
final class FlavorFilterScreen extends Screen {
    /**
     * One grid row advances CELL_HEIGHT + CELL_GAP = 23 px, which is also the scroll step for each
     * wheel notch.
     */
    private static final int CELL_HEIGHT = 18;
    private static final int CELL_GAP = 5;

    private final DrasaVoBookScreen parent;
    private final List<TasteEntry> entries;
    /**
     * Catalog tags whose label occurs among the entries' traits, in catalog order; a tag no entry
     * carries gets no cell.
     */
    private final List<FlavorTagCatalog.Tag> availableTags;
    private final Set<String> selected;
    /**
     * Pixels scrolled down from the top of the tag list, kept between 0 and the layout's
     * maxScroll.
     */
    private int scroll;

    FlavorFilterScreen(DrasaVoBookScreen parent, List<TasteEntry> entries, Set<String> initial) {
        super(Component.translatable("drasavo.filter.title"));
        this.parent = parent;
        this.entries = List.copyOf(entries);
        // Union of every entry's traits; with no entries there are no tags and the selection ends
        // up empty.
        Set<String> available = new LinkedHashSet<>();
        entries.forEach(entry -> available.addAll(entry.traits()));
        this.availableTags = FlavorTagCatalog.tags().stream()
                .filter(tag -> available.contains(tag.label()))
                .toList();
        // A new set, so the caller's initial set is not changed. retainAll drops selections that
        // have no cell, so the summary and Apply only count tags that have a visible cell.
        this.selected = new LinkedHashSet<>(initial);
        this.selected.retainAll(availableTags.stream().map(FlavorTagCatalog.Tag::label).toList());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Translucent dark overlay over what lies beneath, then a cloth border 5 px wider and 4 px
        // taller than the paper panel on each side.
        graphics.fill(0, 0, width, height, 0xB0100B08);
        Panel panel = panel();
        JournalTheme.drawClothCover(graphics, panel.x - 5, panel.y - 4, panel.width + 10, panel.height + 8, 1.0F);
        JournalTheme.drawPaperPanel(graphics, panel.x, panel.y, panel.width, panel.height, 1.0F);
        graphics.drawString(font, title, panel.x + 18, panel.y + 13, JournalTheme.TEXT, false);
        // Built each frame from the selected count and matchingCount(), so it changes as soon as a
        // tag is toggled.
        Component summary = Component.translatable("drasavo.filter.summary", selected.size(), matchingCount());
        graphics.drawString(font, summary, panel.x + panel.width - 18 - font.width(summary), panel.y + 13, 0x795735, false);
        graphics.drawString(font, Component.translatable("drasavo.filter.rule"), panel.x + 18, panel.y + 27, JournalTheme.ACCENT, false);

        int contentTop = panel.y + 43;
        int contentBottom = panel.y + panel.height - 42;
        Layout tagLayout = tagLayout(panel);
        // Drawing is clipped to the band between the rule line and the button row, and elements
        // wholly outside it are skipped. Headers count as 10 px tall for this test.
        graphics.enableScissor(panel.x + 12, contentTop, panel.x + panel.width - 12, contentBottom);
        for (CategoryHeader header : tagLayout.headers) {
            if (header.y + 10 < contentTop || header.y > contentBottom) continue;
            graphics.drawString(font, ClientLanguage.category(header.category), header.x, header.y, JournalTheme.ACCENT, false);
        }
        for (TagCell cell : tagLayout.cells) {
            if (cell.y + cell.height < contentTop || cell.y > contentBottom) continue;
            boolean checked = selected.contains(cell.label);
            boolean hovered = cell.contains(mouseX, mouseY);
            // Checked cells get a darker border and fill plus a filled inner square in the 7 px
            // checkbox; hover only lightens unchecked cells.
            int border = checked ? 0xFFA16532 : 0xFFA78452;
            int fill = checked ? 0xFFCDAE76 : hovered ? 0xFFE5D1A5 : 0xFFD8C292;
            graphics.fill(cell.x, cell.y, cell.x + cell.width, cell.y + cell.height, border);
            graphics.fill(cell.x + 1, cell.y + 1, cell.x + cell.width - 1, cell.y + cell.height - 1, fill);
            graphics.fill(cell.x + 5, cell.y + 5, cell.x + 12, cell.y + 12, checked ? 0xFFA16532 : 0xFFE5D1A5);
            if (checked) graphics.fill(cell.x + 7, cell.y + 7, cell.x + 10, cell.y + 10, 0xFFF7E8C8);
            graphics.drawString(font, ClientLanguage.trait(cell.label), cell.x + 16, cell.y + 5, JournalTheme.BODY, false);
        }
        graphics.disableScissor();

        if (tagLayout.maxScroll > 0) {
            int trackX = panel.x + panel.width - 15;
            int trackHeight = Math.max(1, contentBottom - contentTop);
            // The thumb is the track length scaled by visible over total height, at least 18 px.
            // With a track of 231 and a total of 462 it is 231 * 231 / 462 = 115. maxScroll is
            // then 231, so at scroll 231 the thumb starts at contentTop + 116 and ends at
            // contentBottom.
            int thumbHeight = Math.max(18, trackHeight * trackHeight / Math.max(trackHeight, tagLayout.totalHeight));
            int thumbY = contentTop + (trackHeight - thumbHeight) * scroll / tagLayout.maxScroll;
            graphics.fill(trackX, contentTop, trackX + 2, contentBottom, 0xFFA78452);
            graphics.fill(trackX - 1, thumbY, trackX + 3, thumbY + thumbHeight, 0xFFA16532);
        }

        drawButton(graphics, applyButton(panel), Component.translatable("drasavo.filter.apply"), mouseX, mouseY, true);
        drawButton(graphics, clearButton(panel), Component.translatable("drasavo.filter.clear"), mouseX, mouseY, false);
        drawButton(graphics, cancelButton(panel), Component.translatable("gui.cancel"), mouseX, mouseY, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; other buttons go to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        Panel panel = panel();
        if (applyButton(panel).contains(mouseX, mouseY)) {
            // The parent receives the selection before it is shown again.
            parent.applyFlavorFilters(selected);
            minecraft.setScreen(parent);
            return true;
        }
        if (clearButton(panel).contains(mouseX, mouseY)) {
            selected.clear();
            // Scroll is reset together with the selection; the set of cells stays the same.
            scroll = 0;
            return true;
        }
        if (cancelButton(panel).contains(mouseX, mouseY)) {
            onClose();
            return true;
        }

        int contentTop = panel.y + 43;
        int contentBottom = panel.y + panel.height - 42;
        // Cells are hit-tested only inside the visible band, since scrolled cells keep positions
        // above or below it where they are not drawn.
        if (mouseY >= contentTop && mouseY < contentBottom) {
            for (TagCell cell : tagLayout(panel).cells) {
                if (cell.contains(mouseX, mouseY)) {
                    // Toggle the clicked tag.
                    if (!selected.add(cell.label)) selected.remove(cell.label);
                    return true;
                }
            }
        }
        // A left click that hits nothing is still reported as handled.
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY == 0.0D) return false;
        Layout layout = tagLayout(panel());
        // Wheel up (positive scrollY) lowers the offset by 23 px and wheel down raises it, clamped
        // to 0..maxScroll. Only the sign is used, so a fractional delta still moves a full step.
        scroll = Math.max(0, Math.min(layout.maxScroll, scroll - (int) Math.signum(scrollY) * (CELL_HEIGHT + CELL_GAP)));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The journal key calls the parent book's onClose rather than reopening the parent.
        if (ClientTasteController.JOURNAL_KEY.matches(keyCode, scanCode)) {
            parent.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    // Return to the journal book.
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the game keeps running while the sheet is open.
        return false;
    }

    private int matchingCount() {
        // FlavorTagCatalog.matches decides whether each copied entry's traits fit the current
        // selection.
        return (int) entries.stream()
                .filter(entry -> FlavorTagCatalog.matches(entry.traits(), selected))
                .count();
    }

    private Layout tagLayout(Panel panel) {
        int contentTop = panel.y + 43;
        int contentBottom = panel.y + panel.height - 42;
        int left = panel.x + 18;
        int right = panel.x + panel.width - 20;
        // Columns depend on panel width: 4 from 430 px, 3 from 320, otherwise 2. At the widest
        // panel (476) the grid spans 438 px, so cells are (438 - 3 * 5) / 4 = 105 wide, with a
        // floor of 64.
        int columns = panel.width >= 430 ? 4 : panel.width >= 320 ? 3 : 2;
        int cellWidth = Math.max(64, (right - left - CELL_GAP * (columns - 1)) / columns);
        int relativeY = 0;
        List<CategoryHeader> headers = new ArrayList<>();
        List<TagCell> cells = new ArrayList<>();
        // Groups follow the Category enum order; a category with no available tag gets neither a
        // header nor rows.
        for (FlavorTagCatalog.Category category : FlavorTagCatalog.Category.values()) {
            List<FlavorTagCatalog.Tag> categoryTags = availableTags.stream()
                    .filter(tag -> tag.category() == category)
                    .toList();
            if (categoryTags.isEmpty()) continue;
            // Positions are screen coordinates with the scroll offset already subtracted, so
            // render and mouseClicked use them directly.
            headers.add(new CategoryHeader(category, left, contentTop + relativeY - scroll));
            relativeY += 14;
            for (int index = 0; index < categoryTags.size(); index++) {
                int column = index % columns;
                int row = index / columns;
                cells.add(new TagCell(
                        categoryTags.get(index).label(),
                        left + column * (cellWidth + CELL_GAP),
                        contentTop + relativeY + row * (CELL_HEIGHT + CELL_GAP) - scroll,
                        cellWidth,
                        CELL_HEIGHT
                ));
            }
            // Moves past this group: the tag count divided by the column count, rounded up, gives
            // the rows, each 23 px, plus 7 px spacing. Five tags in four columns take 14 + 2 * 23
            // + 7 = 67 px.
            relativeY += ((categoryTags.size() + columns - 1) / columns) * (CELL_HEIGHT + CELL_GAP) + 7;
        }
        int visibleHeight = Math.max(1, contentBottom - contentTop);
        // The scroll range is the content height minus the visible band. If content shrinks or the
        // window is resized, a scroll offset that is now too large is pulled back here.
        int maxScroll = Math.max(0, relativeY - visibleHeight);
        if (scroll > maxScroll) scroll = maxScroll;
        return new Layout(headers, cells, relativeY, maxScroll);
    }

    private void drawButton(GuiGraphics graphics, Rect rect, Component label, int mouseX, int mouseY, boolean primary) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int border = primary ? 0xFF704A22 : 0xFFA78452;
        int fill = primary ? (hovered ? 0xFFB5793F : 0xFFA16532) : (hovered ? 0xFFE5D1A5 : 0xFFD8C292);
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, border);
        graphics.fill(rect.x + 1, rect.y + 1, rect.x + rect.width - 1, rect.y + rect.height - 1, fill);
        graphics.drawCenteredString(font, label, rect.x + rect.width / 2, rect.y + 6, primary ? 0xFFF8E9C8 : JournalTheme.BODY);
    }

    private Panel panel() {
        // Panel is width - 24 clamped to 220..476 and height - 24 clamped to 150..316, centred.
        int w = Math.min(476, Math.max(220, width - 24));
        int h = Math.min(316, Math.max(150, height - 24));
        return new Panel((width - w) / 2, (height - h) / 2, w, h);
    }

    private static Rect applyButton(Panel p) {
        // Three equal buttons with 6 px gaps, 31 px above the panel's bottom edge. At 476 px wide
        // each is (476 - 48) / 3 = 142, placed at x + 18, x + 166 and x + 314.
        int w = (p.width - 48) / 3;
        return new Rect(p.x + 18, p.y + p.height - 31, w, 20);
    }

    private static Rect clearButton(Panel p) {
        Rect a = applyButton(p);
        return new Rect(a.x + a.width + 6, a.y, a.width, 20);
    }

    private static Rect cancelButton(Panel p) {
        Rect c = clearButton(p);
        return new Rect(c.x + c.width + 6, c.y, c.width, 20);
    }

    private record Panel(int x, int y, int width, int height) {}
    private record Rect(int x, int y, int width, int height) {
        /**
         * The left and top edges count as inside; the right and bottom edges do not.
         */
        boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; }
    }
    private record CategoryHeader(FlavorTagCatalog.Category category, int x, int y) {}
    private record TagCell(String label, int x, int y, int width, int height) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; }
    }
    /**
     * totalHeight is the full content height from the first header; maxScroll is how far that
     * height exceeds the visible band.
     */
    private record Layout(List<CategoryHeader> headers, List<TagCell> cells, int totalHeight, int maxScroll) {}
}
