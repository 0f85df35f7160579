// Stand-in for WorldEdit's ActorSelectorLimits: the selection limits of an actor (none in this stand-in).
package com.sk89q.worldedit.extension.platform.permission;

import com.sk89q.worldedit.entity.Player;

public final class ActorSelectorLimits {
    private static final ActorSelectorLimits UNLIMITED = new ActorSelectorLimits();

    private ActorSelectorLimits() {
    }

    public static ActorSelectorLimits forActor(Player actor) {
        return UNLIMITED;
    }
}
