/*
 * These are setters generated by Mixin for MouseHandler's private grab flag and cursor
 * coordinates, so code can change them without going through vanilla methods.
 */
package fr.jalronor.blockedit.client.mixin;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MouseHandler.class)
public interface MouseHandlerAccessor {
    @Accessor("mouseGrabbed")
    void blockedit$setMouseGrabbed(boolean grabbed);

    @Accessor("xpos")
    void blockedit$setXpos(double x);

    @Accessor("ypos")
    void blockedit$setYpos(double y);
}
