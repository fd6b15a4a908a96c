// Stand-in for Minecraft's HolderSet: a fixed list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    private HolderSet(List<Holder<T>> contents) {
        this.contents = List.copyOf(contents);
    }

    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... contents) {
        return new HolderSet<>(List.of(contents));
    }

    public int size() {
        return contents.size();
    }

    public Stream<Holder<T>> stream() {
        return contents.stream();
    }

    public boolean contains(Holder<T> holder) {
        return contents.contains(holder);
    }

    @Override
    public Iterator<Holder<T>> iterator() {
        return contents.iterator();
    }
}
