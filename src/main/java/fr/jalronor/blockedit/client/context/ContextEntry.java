package fr.jalronor.blockedit.client.context;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** One row of the context menu. Either a button toggle (left/right click) or a value slider
 * (mouse wheel), optionally bound to a rebindable key. */
public record ContextEntry(
        String id,
        String name,
        Supplier<Item> icon,
        BooleanSupplier active,
        IntConsumer onClick,
        DoubleConsumer onScroll,
        Supplier<String> detail,
        boolean hasKey) {
}
