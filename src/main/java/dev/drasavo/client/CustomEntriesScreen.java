/*
 * Lists the client's custom taste entries beside a detail pane for the selected row, with check
 * boxes that choose entries for a batch rewrite. It also offers edit, a two-press delete, and JSON
 * export and import through native file dialogs. The entry list is fetched from
 * TasteAdaptationController on init and after each change. init registers refreshFromController as
 * the controller's listener and onClose clears it, so controller updates reach the list and status
 * line. Any change to selected, checked, entries or the running state must be followed by
 * refreshButtons, or the buttons' enabled states go stale.
 */
package dev.drasavo.client;

import dev.drasavo.data.TasteEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class CustomEntriesScreen extends Screen {
    private static final int ROW_HEIGHT = 27;
    private final Screen parent;
    /**
     * Holds a single Runnable so that setListener and clearListener receive the same object. A
     * fresh method reference at each call need not be the same instance.
     */
    private final Runnable refreshListener = this::refreshFromController;
    /**
     * Item ids marked for batch rewrite, kept in the order they were checked. They survive list
     * reloads until delete or refreshFromController drops ids that no longer exist.
     */
    private final Set<ResourceLocation> checked = new LinkedHashSet<>();
    private List<TasteEntry> entries = List.of();
    /**
     * -1 means no row is selected.
     */
    private int selected = -1;
    private int scroll;
    /**
     * Ticks left in which a second delete press confirms; zero means no confirmation is pending.
     */
    private int deleteConfirmTicks;
    private String status = "";
    private Button editButton;
    private Button deleteButton;
    private Button exportButton;
    private Button rewriteButton;
    private Button stopButton;

    public CustomEntriesScreen(Screen parent) {
        super(Component.translatable("drasavo.custom.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is set or resized, so entries are reloaded while
        // selected keeps its value. selected is only defaulted to the first row when nothing was
        // chosen.
        entries = TasteAdaptationController.customEntries();
        if (!entries.isEmpty() && selected < 0) selected = 0;
        int y = height - 75;
        editButton = addRenderableWidget(Button.builder(Component.translatable("drasavo.custom.edit"),
                button -> edit()).bounds(12, y, 72, 20).build());
        deleteButton = addRenderableWidget(Button.builder(Component.translatable("drasavo.custom.delete"),
                button -> delete()).bounds(88, y, 88, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("drasavo.custom.open_file"),
                button -> Util.getPlatform().openFile(ClientTasteStore.file().toFile())).bounds(180, y, 100, 20).build());
        int selectionY = height - 51;
        int selectionGap = 4;
        // Four buttons share the row, with a 12-pixel margin on each side and three 4-pixel gaps.
        // For width 400 each is (400 − 24 − 12) / 4 = 91 pixels wide, and never less than 44.
        int selectionWidth = Math.max(44, (width - 24 - selectionGap * 3) / 4);
        int selectionX = 12;
        addRenderableWidget(Button.builder(Component.translatable("drasavo.custom.select_all"),
                button -> selectAll()).bounds(selectionX, selectionY, selectionWidth, 20).build());
        selectionX += selectionWidth + selectionGap;
        addRenderableWidget(Button.builder(Component.translatable("drasavo.custom.clear_selection"),
                button -> clearSelection()).bounds(selectionX, selectionY, selectionWidth, 20).build());
        selectionX += selectionWidth + selectionGap;
        rewriteButton = addRenderableWidget(Button.builder(Component.translatable("drasavo.custom.batch_rewrite"),
                button -> openBatchRewrite()).bounds(selectionX, selectionY, selectionWidth, 20).build());
        selectionX += selectionWidth + selectionGap;
        stopButton = addRenderableWidget(Button.builder(Component.translatable("drasavo.adapt.stop"),
                button -> TasteAdaptationController.cancel()).bounds(selectionX, selectionY, selectionWidth, 20).build());
        int shareY = height - 27;
        // Width 400 gives (400 − 98) / 2 = 151, capped to 116; width 150 gives 26, raised to 50.
        int shareWidth = Math.max(50, Math.min(116, (width - 98) / 2));
        exportButton = addRenderableWidget(Button.builder(
                Component.translatable("drasavo.custom.export"), button -> exportRecipes()
        ).bounds(12, shareY, shareWidth, 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("drasavo.custom.import"), button -> importRecipes()
        ).bounds(16 + shareWidth, shareY, shareWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(width - 74, shareY, 62, 20).build());
        TasteAdaptationController.setListener(refreshListener);
        refreshButtons();
    }

    @Override public void tick() {
        // When the countdown reaches zero, the pending confirmation lapses and the button label
        // reverts.
        if (deleteConfirmTicks > 0 && --deleteConfirmTicks == 0)
            deleteButton.setMessage(Component.translatable("drasavo.custom.delete"));
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        JournalTheme.drawScreenBackdrop(graphics, width, height);
        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFF1D8A8);
        graphics.drawCenteredString(font, Component.translatable("drasavo.custom.selection_hint",
                checked.size()), width / 2, 21, 0xFF9E927B);
        int left = 12;
        // listWidth is used as the right x edge, not as a width. mouseClicked repeats this formula
        // and the top/bottom bounds, so the two must change together.
        int listWidth = Math.max(150, width * 2 / 5);
        int top = 35;
        int bottom = height - 100;
        graphics.fill(left, top, listWidth, bottom, 0x66000000);
        // Height 300 gives (200 − 35) / 27 = 6 visible rows.
        int rows = Math.max(1, (bottom - top) / ROW_HEIGHT);
        int end = Math.min(entries.size(), scroll + rows);
        // Clips icons and text to the list area.
        graphics.enableScissor(left, top, listWidth, bottom);
        for (int index = scroll; index < end; index++) {
            TasteEntry entry = entries.get(index);
            int rowY = top + (index - scroll) * ROW_HEIGHT;
            boolean highlighted = index == selected;
            boolean checkedEntry = checked.contains(entry.itemId());
            // The selected row gets a green tint; a row that is only hovered gets a faint one.
            if (highlighted || mouseX >= left && mouseX < listWidth
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT) {
                graphics.fill(left + 1, rowY, listWidth - 1, rowY + ROW_HEIGHT - 1,
                        highlighted ? 0x665D8B63 : 0x332F2A22);
            }
            // The 10-pixel box lies within x 16–26, inside the strip that mouseClicked treats as
            // the check-box column.
            int boxLeft = left + 4;
            int boxTop = rowY + 8;
            graphics.fill(boxLeft, boxTop, boxLeft + 10, boxTop + 10,
                    checkedEntry ? 0xFFE0B873 : 0xFF6F6452);
            graphics.fill(boxLeft + 2, boxTop + 2, boxLeft + 8, boxTop + 8,
                    checkedEntry ? 0xFF5D8B63 : 0xFF211D18);
            // If the lookup yields null or an item whose stack is empty, no icon is drawn and the
            // id's path stands in for the name.
            Item item = BuiltInRegistries.ITEM.get(entry.itemId());
            ItemStack stack = item == null ? ItemStack.EMPTY : new ItemStack(item);
            if (!stack.isEmpty()) graphics.renderItem(stack, left + 19, rowY + 5);
            String name = stack.isEmpty() ? entry.itemId().getPath() : stack.getHoverName().getString();
            // The text starts at left + 40, so it is shortened to leave room for the icon and box.
            graphics.drawString(font, ClientTasteController.ellipsize(font,
                    name, listWidth - left - 45), left + 40, rowY + 4, 0xFFF3E5C5, false);
            graphics.drawString(font, ClientTasteController.ellipsize(font,
                    entry.itemId().toString(), listWidth - left - 45), left + 40, rowY + 15, 0xFF9E927B, false);
        }
        graphics.disableScissor();
        int detailLeft = listWidth + 15;
        int detailWidth = Math.max(1, width - detailLeft - 14);
        if (selected >= 0 && selected < entries.size()) {
            TasteEntry entry = entries.get(selected);
            graphics.drawString(font, entry.itemId().toString(), detailLeft, top, 0xFFE1C98F, false);
            graphics.drawString(font, entry.complexity().name().toLowerCase()
                    + " · " + String.join(" · ", entry.traits()), detailLeft, top + 13, 0xFF9E927B, false);
            // Wrapped to the pane width. Lines stop before bottom − 10, so long text is cut off
            // rather than scrolled.
            List<FormattedCharSequence> lines = font.split(Component.literal(entry.text()), detailWidth);
            int textY = top + 34;
            for (FormattedCharSequence line : lines) {
                if (textY > bottom - 10) break;
                graphics.drawString(font, line, detailLeft, textY, 0xFFF0E4C7, false);
                textY += 11;
            }
        } else {
            graphics.drawString(font, Component.translatable("drasavo.custom.empty"),
                    detailLeft, top + 8, 0xFFB8AA8D, false);
        }
        if (!status.isBlank()) {
            graphics.drawCenteredString(font, ClientTasteController.ellipsize(font, status,
                    Math.max(1, width - 24)), width / 2, height - 92, 0xFFE0B873);
        }
        // Widgets are drawn here, after the custom content, so they appear on top of it.
        renderables.forEach(renderable -> renderable.render(graphics, mouseX, mouseY, partialTick));
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        if (button == 0) {
            int listWidth = Math.max(150, width * 2 / 5);
            int top = 35;
            int bottom = height - 100;
            if (x >= 12 && x < listWidth && y >= top && y < bottom) {
                // Row under the cursor; for example, y = top + 60 gives 60 / 27 = 2, so row scroll
                // + 2.
                int index = scroll + (int)((y - top) / ROW_HEIGHT);
                int rows = Math.max(1, (bottom - top) / ROW_HEIGHT);
                // Clicks below the last visible entry fall through to the widgets.
                if (index >= 0 && index < Math.min(entries.size(), scroll + rows)) {
                    selected = index;
                    // Only clicks in the left strip, x 12 to 27, toggle the check; anywhere else
                    // on the row just selects it.
                    if (x < 28) toggleChecked(entries.get(index).itemId());
                    // Selecting a row cancels any pending delete confirmation.
                    deleteConfirmTicks = 0;
                    deleteButton.setMessage(Component.translatable("drasavo.custom.delete"));
                    refreshButtons();
                    return true;
                }
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        int rows = Math.max(1, (height - 100 - 35) / ROW_HEIGHT);
        int max = Math.max(0, entries.size() - rows);
        // Moves one row per wheel event whatever the delta's size, clamped to [0, size − rows].
        // For example, 10 entries with 6 rows allow scroll values 0 to 4.
        scroll = Math.max(0, Math.min(max, scroll - (int)Math.signum(scrollY)));
        return true;
    }

    @Override public void onClose() {
        // Unregisters before leaving, so the controller stops calling into this screen.
        TasteAdaptationController.clearListener(refreshListener);
        minecraft.setScreen(parent);
    }
    @Override public boolean isPauseScreen() { return false; }

    private void edit() {
        if (selected >= 0 && selected < entries.size())
            minecraft.setScreen(new TasteEntryEditScreen(this, entries.get(selected)));
    }

    private void delete() {
        if (selected < 0 || selected >= entries.size()) return;
        // The first press arms a 100-tick confirmation window and relabels the button; a second
        // press inside that window deletes.
        if (deleteConfirmTicks <= 0) {
            deleteConfirmTicks = 100;
            deleteButton.setMessage(Component.translatable("drasavo.custom.delete_confirm"));
            return;
        }
        try {
            // The id is captured before entries is reloaded, so the matching check can still be
            // removed afterwards.
            ResourceLocation removed = entries.get(selected).itemId();
            TasteAdaptationController.deleteEntry(entries.get(selected).itemId());
            checked.remove(removed);
            entries = TasteAdaptationController.customEntries();
            // Keeps the same index, clamped, so the next row moves into the selection. Deleting
            // index 4 of 5 leaves 4 entries and selects index 3.
            selected = entries.isEmpty() ? -1 : Math.min(selected, entries.size() - 1);
            status = ClientLanguage.choose("已删除本地文案。", "Local description deleted.");
        } catch (IOException exception) {
            status = ClientLanguage.choose("删除失败：", "Delete failed: ") + exception.getMessage();
        }
        // Reset whether the deletion succeeded or failed.
        deleteConfirmTicks = 0;
        deleteButton.setMessage(Component.translatable("drasavo.custom.delete"));
        refreshButtons();
    }

    /** Exports everything currently held locally. */
    private void exportRecipes() {
        // Exports the list as last loaded into this screen.
        if (entries.isEmpty()) return;
        try {
            Path directory = ClientTasteStore.shareDirectory();
            Files.createDirectories(directory);
            // A seconds-resolution timestamp in the suggested name; the dialog lets the user pick
            // any other path.
            String stamp = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            );
            Path suggested = directory.resolve("drasavo-recipes-" + stamp + ".json");
            String chosen = chooseFile(true, suggested);
            // A cancelled or empty choice returns without changing the status.
            if (chosen == null || chosen.isBlank()) return;
            Path written = TasteRecipeExchange.write(Path.of(chosen), entries);
            status = Component.translatable("drasavo.custom.export_success",
                    entries.size(), written.getFileName()).getString();
        } catch (IOException | RuntimeException exception) {
            status = Component.translatable("drasavo.custom.export_failed",
                    safeMessage(exception)).getString();
        }
    }

    /** Imports registered missing entries; current local wording remains authoritative. */
    private void importRecipes() {
        try {
            Path directory = ClientTasteStore.shareDirectory();
            Files.createDirectories(directory);
            String chosen = chooseFile(false, directory);
            if (chosen == null || chosen.isBlank()) return;
            TasteRecipeExchange.ImportBundle bundle = TasteRecipeExchange.read(Path.of(chosen));
            // Entries for items not registered in this game are dropped before the merge.
            List<TasteEntry> available = bundle.entries().stream()
                    .filter(entry -> BuiltInRegistries.ITEM.containsKey(entry.itemId()))
                    .toList();
            // A bundle of 10 entries with 7 registered gives 3 unregistered; with 2 rejected by
            // the reader, the status reports 5 failed.
            int unregistered = bundle.entries().size() - available.size();
            TasteRecipeExchange.MergeResult result =
                    TasteAdaptationController.importSharedEntries(available);
            entries = TasteAdaptationController.customEntries();
            // Clamps the selection into range, and moves it from −1 to 0 when the list is no
            // longer empty.
            selected = entries.isEmpty() ? -1 : Math.max(0, Math.min(selected, entries.size() - 1));
            scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - 1)));
            int skipped = result.kept();
            int failed = bundle.rejected() + unregistered;
            status = Component.translatable("drasavo.custom.import_success",
                    result.added(), skipped, failed).getString();
            refreshButtons();
        } catch (IOException | RuntimeException exception) {
            status = Component.translatable("drasavo.custom.import_failed",
                    safeMessage(exception)).getString();
        }
    }

    /**
     * Uses the operating system's file picker through LWJGL.
     */
    private String chooseFile(boolean save, Path suggested) {
        // The filter pattern is allocated on LWJGL's memory stack and freed when this block exits,
        // after the dialog call has returned.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filter = stack.mallocPointer(1);
            // flip limits the buffer to the single pattern just written.
            filter.put(stack.UTF8("*.json")).flip();
            String titleKey = save
                    ? "drasavo.custom.export_dialog"
                    : "drasavo.custom.import_dialog";
            String title = Component.translatable(titleKey).getString();
            return save
                    ? TinyFileDialogs.tinyfd_saveFileDialog(title, suggested.toString(),
                    filter, "JSON (*.json)")
                    : TinyFileDialogs.tinyfd_openFileDialog(title, suggested.toString(),
                    filter, "JSON (*.json)", false);
        }
    }

    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        // A null or blank message falls back to the exception's simple class name.
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    private void refreshButtons() {
        // Edit and delete need a valid selection and no running job. Stop is enabled only while a
        // job runs, and rewrite needs at least one checked entry while idle.
        boolean hasSelection = selected >= 0 && selected < entries.size();
        boolean idle = !TasteAdaptationController.running();
        editButton.active = hasSelection && idle;
        deleteButton.active = hasSelection && idle;
        exportButton.active = !entries.isEmpty();
        rewriteButton.active = idle && !checked.isEmpty();
        stopButton.active = !idle;
        rewriteButton.setMessage(Component.translatable(
                "drasavo.custom.batch_rewrite_count", checked.size()));
    }

    private void toggleChecked(ResourceLocation id) {
        // add returns false when the id is already present, so a second call removes it. Callers
        // refresh the buttons themselves.
        if (!checked.add(id)) checked.remove(id);
    }

    private void selectAll() {
        // Adds every listed entry and keeps any checks already made.
        entries.forEach(entry -> checked.add(entry.itemId()));
        refreshButtons();
    }

    private void clearSelection() {
        checked.clear();
        refreshButtons();
    }

    private void openBatchRewrite() {
        if (!checked.isEmpty() && !TasteAdaptationController.running()) {
            // Passes a copy of the checked ids in the order they were checked.
            minecraft.setScreen(new BatchRewriteScreen(this, List.copyOf(checked)));
        }
    }

    /** Drops checks for entries that no longer exist and refreshes the list, selection and status. */
    private void refreshFromController() {
        entries = TasteAdaptationController.customEntries();
        Set<ResourceLocation> available = new LinkedHashSet<>();
        entries.forEach(entry -> available.add(entry.itemId()));
        checked.retainAll(available);
        if (selected >= entries.size()) selected = entries.isEmpty() ? -1 : entries.size() - 1;
        // Overwrites any local message with the controller's current status.
        status = TasteAdaptationController.status();
        refreshButtons();
    }
}
