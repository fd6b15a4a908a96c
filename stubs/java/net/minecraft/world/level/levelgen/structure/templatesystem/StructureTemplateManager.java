// Stand-in for Minecraft's StructureTemplateManager: the templates of a world, by name.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Looks only in the given map; Minecraft's also loads from resources.
 */
public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates;

    public StructureTemplateManager(Map<Identifier, StructureTemplate> templates) {
        this.templates = Map.copyOf(templates);
    }

    public Optional<StructureTemplate> get(Identifier id) {
        return Optional.ofNullable(templates.get(id));
    }
}
