// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A named shader with its samplers and uniforms as plain values; nothing is compiled or bound here. */
public class ShaderInstance implements AutoCloseable {
    private final ResourceLocation name;
    private final Map<String, Object> samplers = new HashMap<>();
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat format) throws java.io.IOException {
        this.name = name;
    }

    public void m_173350_(String sampler, Object texture) {
        samplers.put(sampler, texture);
    }

    public Uniform m_173356_(String uniform) {
        return uniforms.computeIfAbsent(uniform, Uniform::new);
    }

    @Override
    public void close() {
        samplers.clear();
        uniforms.clear();
    }
}
