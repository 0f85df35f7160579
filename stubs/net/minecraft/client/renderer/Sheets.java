// Stand-in for Minecraft's net.minecraft.client.renderer.Sheets: the render type of translucent block items.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;

public final class Sheets {
    private static final RenderType TRANSLUCENT_BLOCK_ITEM =
            new RenderType("translucent_block_item", RenderPipelines.TRANSLUCENT);

    private Sheets() {}

    public static RenderType translucentBlockItemSheet() {
        return TRANSLUCENT_BLOCK_ITEM;
    }
}
