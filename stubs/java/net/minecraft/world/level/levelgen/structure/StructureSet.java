// Stand-in for Minecraft's StructureSet: structures tried, in order, in the chunks where the set is
// placed.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;

public record StructureSet(List<StructureSelectionEntry> structures, Set<ChunkPos> chunks) {
    public record StructureSelectionEntry(Holder<Structure> structure) {
    }
}
