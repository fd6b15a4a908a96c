// Stand-in for Minecraft's NbtOps: DynamicOps producing NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag compound = new CompoundTag();
        map.forEach((key, value) -> compound.put(((StringTag) key).value(), value));
        return compound;
    }
}
