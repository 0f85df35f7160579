package fr.jalronor.blockedit.client.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sérialisation d'un {@link BlockState} dans la syntaxe des commandes vanilla
 * ({@code <bloc>} ou {@code <bloc>[props]}).
 *
 * <p>Mémoïsée : un grand volume de blocs ne compte en général que peu d'états
 * distincts. Pas de limite de taille : les clés sont des {@link BlockState},
 * en nombre fini.</p>
 */
public final class StateStrings {

    private static final Map<BlockState, String> CACHE = new ConcurrentHashMap<>();

    private StateStrings() {
    }

    public static String of(BlockState state) {
        // computeIfAbsent computes each string once, and a concurrent call for the same state
        // waits for it instead of serializing it again.
        return CACHE.computeIfAbsent(state, BlockStateParser::serialize);
    }
}
