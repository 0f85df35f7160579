// Stand-in for WorldEdit's ActorSelectorLimits: the selection limits of an actor (none in this stand-in).
package com.sk89q.worldedit.extension.platform.permission;

import com.sk89q.worldedit.entity.Player;

public final class ActorSelectorLimits {
    private final Player actor;

    private ActorSelectorLimits(Player actor) {
        this.actor = actor;
    }

    public static ActorSelectorLimits forActor(Player actor) {
        return new ActorSelectorLimits(actor);
    }

    public Player getActor() {
        return actor;
    }
}
