// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton: a 0..1 slider set by clicking or
// dragging along it (left button) or with the Left/Right keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValue(double v) {
        double old = value;
        value = Math.clamp(v, 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (x + 4)) / (width - 8));
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || (event.key() != 80 && event.key() != 79)) return false;
        setValue(value + (event.key() == 80 ? -1.0 : 1.0) / (width - 8));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        // The track and the knob are plain fills, where Minecraft draws sprites for both.
        g.fill(x, y, x + width, y + height, 0xFF2C2C2C);
        int knob = x + (int) (value * (width - 8));
        g.fill(knob, y, knob + 8, y + height, 0xFFA0A0A0);
        g.centeredText(Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}
