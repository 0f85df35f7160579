// Stand-in for WorldEdit's BlockBag: a block source for survival edits; undo/redo accept null (unlimited).
package com.sk89q.worldedit.extent.inventory;

public abstract class BlockBag {
}
