// Stand-in for the game's NBT tag.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_NUMBER = 99;

    byte getId();

    Tag copy();

    String getAsString();
}
