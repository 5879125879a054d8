// Stand-in for the game's NBT compound: named tags, with the game's "missing reads as empty" getters.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    @Override
    public String getAsString() {
        // Gives Java's map form, {key=value}, not the game's SNBT text.
        return tags.toString();
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        // Every number has id 99 here, so asking for an exact numeric id such as 3 for int never
        // matches, though the game matches it.
        return tag != null && (tag.getId() == type || type == TAG_NUMBER && tag instanceof NumericTag);
    }

    public void put(String key, Tag value) {
        tags.put(key, value);
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, new NumericTag(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new NumericTag(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new NumericTag(value ? 1 : 0));
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.value() : 0L;
    }

    public boolean getBoolean(String key) {
        return getLong(key) != 0L;
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.get(0).getId() == elementType)) {
            return list;
        }
        return new ListTag();
    }
}
