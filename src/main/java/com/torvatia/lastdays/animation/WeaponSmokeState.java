package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Deterministically emits and advances the per-shot muzzle smoke of a weapon model from the animation settings. */
public final class WeaponSmokeState {

  /** A camera-relative billboard transform, its opacity and its sampled flipbook cell. */
  public record Frame(Matrix4f matrix, float alpha, int sprite) {}

  /** A shot waiting for muzzle-anchor capture. */
  private record Request(double time, boolean silenced, int serial) {}

  /** A live bounded puff with origin and initial velocity in world space. */
  private record Puff(double born, boolean silenced, int serial, int index, Vector3f origin,
      Vector3f velocity) {}

  /**
   * Deep copy of the constructor argument, so later edits by the caller do not change emission.
   */
  private final JsonObject settings;
  private final JsonObject data;
  private final List<Request> pending = new ArrayList<>();
  private final List<Puff> puffs = new ArrayList<>();
  private double elapsed;
  private int serial;

  public WeaponSmokeState(JsonObject settings) {
    this.settings = settings.deepCopy();
    this.data = this.settings.getAsJsonObject("shotSmoke");
  }

  private double value(String name) { return data.get(name).getAsDouble(); }

  private int cap() { return data.get("maxPuffs").getAsInt(); }

  /**
   * Queues the active shot for muzzle-anchor capture. If capture is not
   * allowed, the queued shots are dropped and no smoke is emitted.
   */
  public void shot(boolean silenced) {
    // Serials start at 1 and are never reused until reset, so rotation and lateral side stay
    // repeatable per shot.
    pending.add(new Request(elapsed, silenced, ++serial));
    // Only the newest maxPuffs shots are kept; the oldest are dropped first.
    while (pending.size() > cap()) {
      pending.remove(0);
    }
  }

  /** Advances logical state with exact addition and deterministic expiry. */
  public void advance(double dt) {
    // NaN, infinite or negative steps would make elapsed non-monotonic and break expiry and ages.
    if (!Double.isFinite(dt) || dt < 0.0) {
      throw new IllegalArgumentException("Invalid smoke time step");
    }
    elapsed += dt;
    // Shots never captured within one duration expire unemitted.
    pending.removeIf(r -> elapsed - r.time >= value("duration"));
    puffs.removeIf(p -> elapsed - p.born >= value("duration"));
  }

  /**
   * Turns queued shots into puffs at the muzzle anchor, or drops them when not allowed.
   * The eye-to-world and weapon matrices together map the muzzle anchor to world space.
   */
  public void capture(Matrix4fc weaponInView, Matrix4fc eyeToWorld,
      String barrel, boolean allowed) {
    if (!allowed) { pending.clear(); return; }
    JsonObject flash = settings.getAsJsonObject("shotFlash");
    JsonObject variants = flash.getAsJsonObject("variants");
    JsonObject variant = variants.has(barrel)
        ? variants.getAsJsonObject(barrel) : variants.getAsJsonObject("DEFAULT");
    JsonArray anchor = variant.getAsJsonArray("anchor");
    Vector3f point = new Vector3f(anchor.get(0).getAsFloat(), anchor.get(1).getAsFloat(),
        anchor.get(2).getAsFloat());
    JsonArray axis = flash.getAsJsonArray("forwardAxis");
    // Without forwardAxis the muzzle points along -Z; a given axis is normalized so
    // forwardOffsetPixels is a true length along it.
    Vector3f local = axis == null
        ? new Vector3f(0f, 0f, -1f)
        : new Vector3f(axis.get(0).getAsFloat(), axis.get(1).getAsFloat(),
            axis.get(2).getAsFloat()).normalize();
    point.add(new Vector3f(local)
        .mul(flash.get("forwardOffsetPixels").getAsFloat()));
    // The weapon transform applies first, then eye-to-world, so the anchor lands in world space.
    Matrix4f viewFromModel = new Matrix4f(eyeToWorld).mul(weaponInView);
    viewFromModel.transformPosition(point);
    Vector3f forward = viewFromModel.transformDirection(new Vector3f(local)).normalize();
    // Camera X axis in world space, so lateral spread is horizontal on screen.
    Vector3f side = new Matrix4f(eyeToWorld).transformDirection(new Vector3f(1f, 0f, 0f)).normalize();
    for (Request shot : pending) {
      int count = data.get(shot.silenced ? "silencedCount" : "count").getAsInt();
      for (int i = 0; i < count; i++) {
        Vector3f v = new Vector3f(forward).mul((float) value("forwardSpeed"));
        // The sign alternates with serial plus index, e.g. serial 3 gives +, -, + for puffs 0, 1,
        // 2.
        v.add(new Vector3f(side).mul((float) (value("lateralSpeed") * ((shot.serial + i) % 2 == 0 ? -1 : 1))));
        // Later puffs are born in the future, i*interval after capture; frames skips them until
        // their age reaches zero.
        puffs.add(new Puff(elapsed + i * value("interval"), shot.silenced, shot.serial, i,
            new Vector3f(point), v));
      }
    }
    pending.clear();
    while (puffs.size() > cap()) puffs.remove(0);
  }

  /** Returns analytically drifted, fading flipbook samples in camera space. */
  public List<Frame> frames(Matrix4fc eyeToWorld) {
    List<Frame> result = new ArrayList<>();
    Matrix4f worldToView = new Matrix4f(eyeToWorld).invert();
    double duration = value("duration");
    for (Puff puff : puffs) {
      double age = elapsed - puff.born;
      // Unborn or already expired puffs produce no frame.
      if (age < 0 || age >= duration) continue;
      double n = age / duration;
      // A linear fade-in times (1-n)^2; at n = 0.5 after fade-in that is 0.25 of the opacity.
      float alpha = (float) (Math.min(1.0, age / value("fadeIn"))
          * Math.pow(1.0 - n, 2.0) * value("opacity")
          * (puff.silenced ? value("silencedOpacityMultiplier") : 1.0));
      if (alpha <= 0f) continue;
      // Closed-form drag integral (1-e^(-drag*age))/drag; drag 2 and age 0.5 give about 0.316 of
      // the velocity.
      double drift = -Math.expm1(-value("drag") * age) / value("drag");
      Vector3f p = new Vector3f(puff.origin).add(new Vector3f(puff.velocity).mul((float) drift));
      p.y += (float) (value("riseSpeed") * age);
      worldToView.transformPosition(p);
      float radius = (float) (value("radius") + value("radiusGrowth") * n);
      Matrix4f m = new Matrix4f().translate(p)
          .rotateZ((float) Math.toRadians(Math.floorMod(puff.serial * 137L + puff.index * 53, 360)))
          .scale(radius, radius, 1f);
      // Eight flipbook cells over the lifetime; clamped so n just under 1 stays at cell 7.
      result.add(new Frame(m, alpha, Math.min(7, (int) (n * 8.0))));
    }
    return result;
  }

  public int pendingCount() { return pending.size(); }

  public int puffCount() { return puffs.size(); }

  public void reset() {
    pending.clear();
    puffs.clear();
    elapsed = 0.0;
    serial = 0;
  }
}
