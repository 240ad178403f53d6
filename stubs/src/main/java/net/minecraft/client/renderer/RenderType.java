// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** A named render state bound to one texture; two types are equal when both match. */
public abstract class RenderType extends RenderStateShard {
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        super(name);
        this.texture = texture;
    }

    private static RenderType of(String name, ResourceLocation texture) {
        // Each call makes a new instance, unlike Minecraft, which caches one per texture; the
        // equals below still makes two with the same name and texture match.
        return new RenderType(name, texture) {
        };
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        return of("entity_solid", texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return of("entity_cutout", texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return of("entity_translucent", texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return of("entity_translucent_emissive", texture);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && f_110133_.equals(type.f_110133_) && Objects.equals(texture, type.texture);
    }

    @Override
    public int hashCode() {
        return f_110133_.hashCode() * 31 + Objects.hashCode(texture);
    }

    @Override
    public String toString() {
        return f_110133_ + "[" + texture + "]";
    }
}
