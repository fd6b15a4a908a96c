/*
 * Holds two runtime settings read from a small TOML-like file: a list of structure IDs and a slope
 * irregularity value clamped to [0, 1]. load creates the file from DEFAULT when it is missing,
 * reads it back, and stores each parsed result in a Value holder that other code reads through
 * get(). Parsing uses regular expressions on the text with # comments removed, not a full TOML
 * parser, so only the two keys shown in DEFAULT are recognised.
 */
package cn.renralia.structblend;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/** Structblend's small runtime TOML file for structure exclusions and slope shape. */
public final class Config {
  static final String FILE_NAME = "structblend-common.toml";
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Lazy match with DOTALL, so the list body may span several lines and ends at the first closing
   * bracket after the key.
   */
  private static final Pattern LIST = Pattern.compile(
      "(?m)^\\s*excludedStructures\\s*=\\s*\\[(.*?)]", Pattern.DOTALL);
  private static final Pattern IRREGULARITY = Pattern.compile(
      "(?m)^\\s*slopeIrregularity\\s*=\\s*([-+0-9.eE]+)");
  /**
   * Group 1 captures a double-quoted string, escapes included; group 2 captures a single-quoted
   * string, which has no escapes.
   */
  private static final Pattern STRING =
      Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|'([^']*)'");
  private static final String DEFAULT = """
      # Structure registry IDs excluded from automatic terrain blending.
      # Example: excludedStructures = ["minecraft:pillager_outpost"]
      excludedStructures = []
      # Irregularity of blended slopes: 0 keeps the old uniform curve, 1 is full variation.
      slopeIrregularity = 1.0
      """;

  public static final Value<List<String>> EXCLUDED_STRUCTURES =
      new Value<>(List.of());
  public static final Value<Double> SLOPE_IRREGULARITY = new Value<>(1.0);

  private Config() {
  }

  /**
   * On an IOException both holders keep their current values, which are the initial defaults
   * unless an earlier load succeeded.
   */
  static void load(final Path configDir) {
    final Path file = configDir.resolve(FILE_NAME);
    try {
      // A missing file gets DEFAULT written first, so the read below always parses either the
      // user's text or the defaults.
      if (Files.notExists(file)) {
        Files.createDirectories(configDir);
        Files.writeString(file, DEFAULT, StandardCharsets.UTF_8);
      }
      final String text = Files.readString(file, StandardCharsets.UTF_8);
      EXCLUDED_STRUCTURES.value = parse(text, file);
      SLOPE_IRREGULARITY.value = parseIrregularity(text, file);
    } catch (final IOException exception) {
      LOGGER.warn("[StructBlend] could not read {}; using defaults", file,
          exception);
    }
  }

  /**
   * Reads the optional slopeIrregularity number, clamped to [0, 1]; missing or
   * invalid values fall back to 1.
   */
  static double parseIrregularity(final String text, final Object source) {
    // Stripping from # to end of line first keeps commented-out assignments from matching.
    final Matcher value =
        IRREGULARITY.matcher(text.replaceAll("(?m)#.*$", ""));
    if (!value.find()) {
      return 1.0;
    }
    try {
      // Values outside the range are clamped, not rejected: 2.5 becomes 1.0 and -0.3 becomes 0.0.
      // Text the regex accepts but Java cannot parse, such as 1.2.3, falls to the catch.
      return Math.max(0.0, Math.min(1.0,
          Double.parseDouble(value.group(1))));
    } catch (final NumberFormatException exception) {
      LOGGER.warn("[StructBlend] ignoring invalid slopeIrregularity '{}' in {}",
          value.group(1), source);
      return 1.0;
    }
  }

  /** Reads the excludedStructures string list, keeping only valid identifiers. */
  static List<String> parse(final String text, final Object source) {
    final Matcher list = LIST.matcher(text.replaceAll("(?m)#.*$", ""));
    if (!list.find()) {
      return List.of();
    }
    final List<String> ids = new ArrayList<>();
    final Matcher entry = STRING.matcher(list.group(1));
    while (entry.find()) {
      // Exactly one group is non-null for each match, depending on which quote style was used.
      final String id = entry.group(1) != null ? entry.group(1): entry.group(2);
      // Entries Identifier.tryParse rejects are logged and dropped; duplicates are kept.
      if (Identifier.tryParse(id) != null) {
        ids.add(id);
      } else {
        LOGGER.warn("[StructBlend] ignoring invalid structure ID '{}' in {}",
            id, source);
      }
    }
    // The copy is immutable, so readers of EXCLUDED_STRUCTURES.get() cannot change the shared
    // list.
    return List.copyOf(ids);
  }

  /**
   * The constructor is private and the field is written only by Config, so outside code can read
   * the value but not set it.
   */
  public static final class Value<T> {
    /**
     * Volatile so that a value stored by load becomes visible to threads that call get().
     */
    private volatile T value;

    private Value(final T value) {
      this.value = value;
    }

    public T get() {
      return this.value;
    }
  }
}
