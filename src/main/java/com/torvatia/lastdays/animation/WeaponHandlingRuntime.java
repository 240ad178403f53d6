/*
 * Each frame solves a pose with WeaponHandlingRig and eases the results through
 * WeaponHandlingTransition instances, so changes of owner or action blend instead of jumping.
 * Solved transforms become deltas over the incoming weapon, support and grip matrices. One
 * transition smooths the weapon and support, another the grip, and one per assembly id smooths
 * that assembly. Magazine, bolt and assemblies are then placed on the eased weapon.
 */
package com.torvatia.lastdays.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;

public final class WeaponHandlingRuntime {
    public static final int FORMAT_VERSION = 1;
    public record Frame(Matrix4f weapon, Matrix4f support, Matrix4f grip, Matrix4f magazine, Matrix4f bolt,
                        Matrix4f weaponDelta, Matrix4f supportDelta, Matrix4f gripDelta,
                        Map<String,Matrix4f> assemblies) {}

    private final WeaponHandlingRig rig;
    private final WeaponHandlingTransition left;
    private final WeaponHandlingTransition right;
    private final double duration;
    /**
     * An entry is created the first time an assembly id appears and is then kept, so each assembly
     * holds its own blend state across calls. reset clears these entries but does not remove them.
     */
    private final Map<String,WeaponHandlingTransition> assemblyTransitions=new java.util.LinkedHashMap<>();

    /**
     * All transitions share this duration. WeaponHandlingTransition rejects a non-finite or
     * non-positive value, so this constructor throws for one as well.
     */
    public WeaponHandlingRuntime(WeaponHandlingRig rig, double duration) {
        this.rig = rig;this.duration=duration;left = new WeaponHandlingTransition(duration);right=new WeaponHandlingTransition(duration);
    }

    public void reset() {left.reset();right.reset();assemblyTransitions.values().forEach(WeaponHandlingTransition::reset);}

    public Frame sample(Object owner, Object action, WeaponHandlingRig.Pose pose,
                        Matrix4f w, Matrix4f h, Matrix4f g, double dt) {
        // A null pose yields identity deltas, so the transitions ease back to the unmodified input
        // matrices.
        WeaponHandlingRig.Result solved = pose == null ? null : rig.solve(pose, w, h);
        // wd = solved weapon * w^-1. hd and gd are formed the same way for the support and grip.
        Matrix4f wd = solved == null ? new Matrix4f() : new Matrix4f(solved.weapon()).mul(new Matrix4f(w).invert());
        Matrix4f hd = solved == null ? new Matrix4f() : new Matrix4f(solved.support()).mul(new Matrix4f(h).invert());
        Matrix4f gd = pose == null ? new Matrix4f() : rig.solveGrip(pose, w, g).mul(new Matrix4f(g).invert());
        WeaponHandlingTransition.Result leftResult = left.sample(owner, action, wd, hd, dt);
        // The grip transition gets the same weapon delta, so it restarts on the same owner and
        // action changes. Only its support part is used.
        WeaponHandlingTransition.Result rightResult = right.sample(owner, action, wd, gd, dt);
        // adjustment is the part of the eased weapon that is not in the target delta, so magazine
        // and bolt follow the displayed weapon. mul with a destination leaves adjustment unchanged
        // for its second use.
        Matrix4f adjustment=new Matrix4f(leftResult.weapon()).mul(new Matrix4f(wd).invert());
        Matrix4f displayedWeapon=new Matrix4f(leftResult.weapon()).mul(w);
        Map<String,Matrix4f> assemblies=new java.util.LinkedHashMap<>();
        // With no pose, assemblies are rebuilt from w at zero drive, and magazine-parented ones
        // sit on w as well.
        Map<String,Matrix4f> targetAssemblies=solved==null?rig.assemblies(null,w,w):solved.assemblies();
        Matrix4f targetWeapon=solved==null?w:solved.weapon();
        for(Map.Entry<String,Matrix4f> entry:targetAssemblies.entrySet()){
            // Each assembly is taken relative to the target weapon and eased separately before
            // being placed on the displayed weapon.
            Matrix4f local=new Matrix4f(targetWeapon).invert().mul(entry.getValue());
            WeaponHandlingTransition transition=assemblyTransitions.computeIfAbsent(entry.getKey(),x->new WeaponHandlingTransition(duration));
            assemblies.put(entry.getKey(),new Matrix4f(displayedWeapon).mul(
                    transition.sample(owner,action,local,new Matrix4f(),dt).weapon()));
        }
        return new Frame(displayedWeapon, new Matrix4f(leftResult.support()).mul(h), new Matrix4f(rightResult.support()).mul(g),
                adjustment.mul(solved==null?w:solved.magazine(),new Matrix4f()),
                adjustment.mul(solved==null?w:solved.bolt(),new Matrix4f()),
                leftResult.weapon(),leftResult.support(),rightResult.support(),assemblies);
    }
}
