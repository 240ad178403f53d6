// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * A screen with its widgets. Each overridable step exists under its SRG name and its plain name;
 * the SRG one (what the client calls) runs the plain one, so an override of either takes effect.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    /**
     * The SRG-named and plain-named fields below are separate copies, set together only in the
     * constructor and m_6575_; writing one later leaves its twin unchanged, unlike the game, where
     * both names are one field.
     */
    protected final Component f_96539_;
    protected final Component title;
    protected Minecraft f_96541_;
    protected Minecraft minecraft;
    protected Font f_96547_;
    protected Font font;
    public int f_96543_;
    public int f_96544_;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
        this.title = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    public Component m_142562_() {
        return m_96636_();
    }

    /**
     * Unlike Forge's, this posts no cancellable Init.Pre event before m_7856_; only Init.Post
     * follows it.
     */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.font = minecraft.f_91062_;
        this.f_96543_ = width;
        this.width = width;
        this.f_96544_ = height;
        this.height = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addListener, this::m_169411_));
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    protected void m_7856_() {
        init();
    }

    protected void init() {
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    protected void rebuildWidgets() {
        m_232761_();
    }

    public <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    private void addListener(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.add(renderable);
        children.add(listener);
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    protected void m_169411_(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(listener);
    }

    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    protected void clearWidgets() {
        m_169413_();
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** The dimmed background would be drawn here; drawing does nothing. */
    public void m_280273_(GuiGraphics graphics) {
    }

    public void renderBackground(GuiGraphics graphics) {
        m_280273_(graphics);
    }

    public void m_7379_() {
        onClose();
    }

    public void onClose() {
        f_96541_.m_91152_(null);
    }

    public boolean m_7043_() {
        return isPauseScreen();
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void m_86600_() {
        tick();
    }

    public void tick() {
    }

    public void m_7861_() {
        removed();
    }

    public void removed() {
    }

    public boolean m_6913_() {
        return true;
    }

    /**
     * Unlike the game, no Tab or arrow-key focus navigation follows when neither Escape nor the
     * focused child takes the key.
     */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }
}
