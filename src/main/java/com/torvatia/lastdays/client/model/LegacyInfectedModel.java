/*
 * Supplies the humanoid infected model and its layer. A render map JSON, read once from the
 * classpath, gives every cube and pivot of the layer plus the shadow value. The layer built by
 * layer is the source the constructor's root must come from, since HumanoidModel looks its parts
 * up by name. The pose override holds the arms forward, with an attack swing and an idle sway.
 * HeavyInfectedModel runs this pose before its own phase overrides.
 */
package com.torvatia.lastdays.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Humanoid infected model whose parts are built from a JSON render map.
 */
public class LegacyInfectedModel<T extends LivingEntity>
    extends HumanoidModel<T> {
    /**
     * Layer id lastdays:infected with layer name main.
     */
    public static final ModelLayerLocation LAYER =
        new ModelLayerLocation(ResourceLocation.parse("lastdays:infected"), "main");
    /**
     * Read during class initialization; a missing file or a read failure stops class loading with
     * an IllegalStateException as the cause.
     */
    private static final JsonObject SOURCE = load();

    private static JsonObject load() {
        try (InputStream stream = LegacyInfectedModel.class.getResourceAsStream(
            "/assets/lastdays/legacy_models/infected/render_path.json"
        )) {
            // getResourceAsStream returns null rather than throwing for an absent resource, hence
            // the explicit check.
            if (stream == null) {
                throw new IllegalStateException("Missing infected render map");
            }
            return new Gson().fromJson(
                new InputStreamReader(stream, StandardCharsets.UTF_8),
                JsonObject.class
            );
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public LegacyInfectedModel(ModelPart root) {
        super(root);
    }

    /**
     * Reads the map on every call; if the shadow key is missing, get returns null and the call
     * throws NullPointerException.
     */
    public static float shadow() {
        // Shadow radius taken from the render map.
        return SOURCE.get("shadow").getAsFloat();
    }

    /**
     * Same as layer(0F): every part keeps its own inflate.
     */
    public static LayerDefinition layer() {
        return layer(0F);
    }

    /**
     * Builds one root child per visibleParts entry. Each entry needs name, uv (two ints), mirror,
     * box (origin x, y, z, then sizes), inflate and pivot. extraInflation is added to every part,
     * so 0.5 on an inflate of 0.25 gives 0.75. Part names must match the ones HumanoidModel's
     * constructor looks up.
     */
    public static LayerDefinition layer(float extraInflation) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        for (JsonElement value : SOURCE.getAsJsonArray("visibleParts")) {
            JsonObject part = value.getAsJsonObject();
            JsonArray uv = part.getAsJsonArray("uv");
            JsonArray box = part.getAsJsonArray("box");
            JsonArray pivot = part.getAsJsonArray("pivot");
            CubeListBuilder cubes = CubeListBuilder.m_171558_()
                .m_171514_(uv.get(0).getAsInt(), uv.get(1).getAsInt())
                .m_171555_(part.get("mirror").getAsBoolean())
                .m_171488_(
                    box.get(0).getAsFloat(), box.get(1).getAsFloat(),
                    box.get(2).getAsFloat(), box.get(3).getAsFloat(),
                    box.get(4).getAsFloat(), box.get(5).getAsFloat(),
                    new CubeDeformation(
                        part.get("inflate").getAsFloat() + extraInflation
                    )
                );
            root.m_171599_(
                part.get("name").getAsString(),
                cubes,
                PartPose.m_171419_(
                    pivot.get(0).getAsFloat(),
                    pivot.get(1).getAsFloat(),
                    pivot.get(2).getAsFloat()
                )
            );
        }
        // Texture size is fixed at 64 by 32 for every layer built here.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_6973_(
        T entity,
        float walk,
        float amount,
        float age,
        float yaw,
        float pitch
    ) {
        // Every arm angle below is assigned outright, so the superclass values for the two arms
        // are replaced while its other parts stay.
        super.m_6973_(entity, walk, amount, age, yaw, pitch);
        // Arms held forward, swinging with the attack and swaying with age.
        float swing = Mth.m_14031_(f_102608_ * 3.1415927F);
        float curve = Mth.m_14031_(
            (1F - (1F - f_102608_) * (1F - f_102608_)) * 3.1415927F
        );
        // With swing at 0, f_104204_ is -0.1 on the right and 0.1 on the left; with swing at 1 it
        // becomes 0.5 and -0.5.
        f_102811_.f_104204_ = -(0.1F - swing * 0.6F);
        f_102812_.f_104204_ = 0.1F - swing * 0.6F;
        // Base f_104203_ is -π/2 (about -1.571); swing subtracts up to 1.2 and curve adds up to
        // 0.4.
        f_102811_.f_104203_ = f_102812_.f_104203_ =
            -(3.1415927F / 2F) - swing * 1.2F + curve * 0.4F;
        // This f_104205_ value stays between 0 and 0.1 as age advances, and the left arm gets its
        // negative.
        f_102811_.f_104205_ = Mth.m_14089_(age * 0.09F) * 0.05F + 0.05F;
        f_102812_.f_104205_ = -f_102811_.f_104205_;
        // Both arms' f_104203_ shift by up to 0.05 in opposite directions, so they sway out of
        // step.
        f_102811_.f_104203_ += Mth.m_14031_(age * 0.067F) * 0.05F;
        f_102812_.f_104203_ -= Mth.m_14031_(age * 0.067F) * 0.05F;
    }
}
