// Stand-in for the game's NBT list.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Accepts tags of mixed types, unlike the game's list, which throws.
 */
public final class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(value -> copy.add(value.copy()));
        return copy;
    }

    @Override
    public String getAsString() {
        return toString();
    }
}
