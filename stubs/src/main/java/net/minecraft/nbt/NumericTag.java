// Stand-in for the game's NBT numbers (int, long and boolean values share it).
package net.minecraft.nbt;

public record NumericTag(long value) implements Tag {
    @Override
    public byte getId() {
        return TAG_NUMBER;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return Long.toString(value);
    }
}
