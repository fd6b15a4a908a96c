/*
 * Removes from a vanilla Beardifier the rigid pieces and jigsaw junctions that belong to already
 * covered pool pieces. Matching uses identity sets, so a piece is removed only if its bounding box
 * is the same object as a covered piece's box, and a junction only if it is the same junction
 * object. Each list is replaced, through the accessor, only when it contains something to remove.
 */
package cn.renralia.structblend.terrain;

import cn.renralia.structblend.mixin.BeardifierAccessor;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Keeps the vanilla beardifier, while removing only the pieces and
 * junctions that belong to already covered structure pieces.
 */
public final class VanillaBeardFilter {
	private VanillaBeardFilter() {
	}

	public static void removeCovered(Beardifier vanilla, List<PoolElementStructurePiece> covered) {
		// EMPTY is a shared static instance, so it is never changed.
		if (vanilla == Beardifier.EMPTY) return;
		Set<BoundingBox> boxes = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<JigsawJunction> junctions = Collections.newSetFromMap(new IdentityHashMap<>());
		for (PoolElementStructurePiece piece : covered) {
			boxes.add(piece.getBoundingBox());
			junctions.addAll(piece.getJunctions());
		}
		BeardifierAccessor accessor = (BeardifierAccessor) vanilla;
		List<Beardifier.Rigid> pieces = accessor.structblend$getPieces();
		// Only when a match exists is the list replaced with a filtered, unmodifiable copy.
		// Otherwise the existing list is left as it is.
		if (pieces.stream().anyMatch(rigid -> boxes.contains(rigid.box()))) {
			accessor.structblend$setPieces(pieces.stream()
					.filter(rigid -> !boxes.contains(rigid.box())).toList());
		}
		List<JigsawJunction> kept = accessor.structblend$getJunctions();
		if (kept.stream().anyMatch(junctions::contains)) {
			accessor.structblend$setJunctions(kept.stream()
					.filter(junction -> !junctions.contains(junction)).toList());
		}
	}
}
