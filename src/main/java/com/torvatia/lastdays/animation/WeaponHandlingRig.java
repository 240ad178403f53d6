/*
 * Turns a JSON weapon profile into animated poses and solved transforms for a held weapon and the
 * hands on it. sample reads a clip's keyframes under "clips", eases between the two keyframes
 * around a time, and returns a Pose of offsets, drives, hand targets and grip settings. The
 * already-open overload then overrides drives for break-action and belt feeds. solve uses the
 * "rig" section to place the weapon, magazine, bolt and assemblies, then moves and turns the
 * support hand onto its target. solveGrip runs the same solve on a second rig, built lazily by
 * prepare from the grip entries.
 */
package com.torvatia.lastdays.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WeaponHandlingRig {
    private final JsonObject profile;
    /**
     * Second rig made by prepare from a copy of the rig section. It is null until the first
     * prepare or solveGrip call and is reused after that.
     */
    private WeaponHandlingRig gripRig;
    /**
     * Settings for the gripping hand. A negative normalWeight makes solveGrip fall back to the
     * rig's gripNormalWeight, and the shorter constructor sets -1 for that reason.
     */
    public record Grip(float[] offset, float bind, float orientation, float normalWeight) {
        public Grip(float[] offset, float bind, float orientation) { this(offset, bind, orientation, -1f); } }
    /**
     * weapon and magazine hold three translations followed by three XYZ Euler angles in degrees.
     * The hand moves from handTarget to nextTarget by targetBlend. A negative handOrientation
     * makes solve work out the turn weight from handBind and handOffset instead. The shorter
     * constructor passes no assembly drives.
     */
    public record Pose(float[] weapon, float[] magazine, float[] handOffset, float handBind, float handOrientation,
                       float bolt, String handTarget, String nextTarget, float targetBlend, String owner,
                       Grip grip, Map<String, Float> assemblyDrives) {
        public Pose(float[] weapon, float[] magazine, float[] handOffset, float handBind, float handOrientation,
                    float bolt, String handTarget, String nextTarget, float targetBlend, String owner,Grip grip){
            this(weapon,magazine,handOffset,handBind,handOrientation,bolt,handTarget,nextTarget,targetBlend,owner,grip,Map.of());
        }
    }
    /**
     * Holds the solved weapon, support hand, magazine and bolt, plus one matrix per rig assembly
     * keyed by id. The shorter constructor leaves that map empty.
     */
    public record Result(Matrix4f weapon, Matrix4f support, Matrix4f magazine, Matrix4f bolt,
                         Map<String, Matrix4f> assemblies) {
        public Result(Matrix4f weapon, Matrix4f support, Matrix4f magazine, Matrix4f bolt){
            this(weapon,support,magazine,bolt,Map.of());
        }
    }

    public WeaponHandlingRig(JsonObject profile) {this.profile = profile;}

    /**
     * Builds a rest pose with zero offsets and the hand on the bolt with no bind, carrying only
     * the given mechanism drive. A NaN or infinite drive throws.
     */
    public static Pose idle(float drive){
        if(!Float.isFinite(drive)) throw new IllegalArgumentException("Invalid idle mechanism drive");
        return new Pose(new float[6],new float[6],new float[3],0,0,drive,"bolt","bolt",0,"none",
                new Grip(new float[3],0,0));
    }
    /**
     * Keeps the bolt and assembly drives that cycle_bolt reaches at cycleTime but takes every
     * offset from the rest pose. The mechanism therefore stays where the cycle paused while the
     * weapon and hands are at rest.
     */
    public Pose manualBoltIdle(float cycleTime){
        Pose paused=sample("cycle_bolt",cycleTime);Pose idle=idle(paused.bolt());
        return new Pose(idle.weapon(),idle.magazine(),idle.handOffset(),0,0,paused.bolt(),"bolt","bolt",0,
                "installed",idle.grip(),paused.assemblyDrives());
    }

    /**
     * The time is clamped to [0, duration]. The loop leaves from on the last keyframe at or before
     * that time and to on the next keyframe. Past the last keyframe both point at it and amount
     * becomes 0.
     */
    public Pose sample(String action, float time) {
        JsonObject clip = profile.getAsJsonObject("clips").getAsJsonObject(action);
        JsonArray frames = clip.getAsJsonArray("keyframes");
        float clipTime = Math.max(0, Math.min(clip.get("duration").getAsFloat(), time));
        JsonObject from = frames.get(0).getAsJsonObject(), to = from;
        for (int i = 1; i < frames.size(); i++) {
            to = frames.get(i).getAsJsonObject();
            if (clipTime < to.get("time").getAsFloat()) break;
            from = to;
        }
        float start = from.get("time").getAsFloat(), end = to.get("time").getAsFloat();
        float amount = start == end ? 0 : (clipTime - start) / (end - start);
        // The linear fraction is eased with smoothstep. For keyframes at 0.2 and 0.6 and a time of
        // 0.3, the fraction is 0.25 and the eased amount is 0.25*0.25*(3-0.5)=0.15625.
        amount = amount * amount * (3 - 2 * amount);
        // handTarget and owner come from the earlier keyframe and nextTarget from the later one,
        // with the eased amount as targetBlend. handOrientation is -1 only when neither keyframe
        // sets it; otherwise a keyframe lacking it is filled in by orientation. The result goes
        // through WeaponHammerPose.apply with the action and the clamped time.
        return WeaponHammerPose.apply(profile, new Pose(
                blend(from, to, "weapon", amount),
                blend(from, to, "magazine", amount),
                blend(from, to, "handOffset", amount),
                mix(from.get("handBind").getAsFloat(), to.get("handBind").getAsFloat(), amount),
                from.has("handOrientation") || to.has("handOrientation") ? mix(orientation(from), orientation(to), amount) : -1f,
                mix(from.get("bolt").getAsFloat(), to.get("bolt").getAsFloat(), amount),
                from.get("handTarget").getAsString(), to.get("handTarget").getAsString(), amount,
                from.get("owner").getAsString(), new Grip(blend(from, to, "gripOffset", amount),
                mix(from.get("gripBind").getAsFloat(), to.get("gripBind").getAsFloat(), amount),
                mix(from.get("gripOrientation").getAsFloat(), to.get("gripOrientation").getAsFloat(), amount),
                mix(gripNormalWeight(from), gripNormalWeight(to), amount)),
                assemblyDrives(from,to,amount)
        ), 0, action, clipTime);
    }
    /**
     * Uses the keyframe's own value first, then the rig's value, then 0.
     */
    private float gripNormalWeight(JsonObject frame){
        JsonObject rig=profile.getAsJsonObject("rig");
        return frame.has("gripNormalWeight")?frame.get("gripNormalWeight").getAsFloat()
                :rig.has("gripNormalWeight")?rig.get("gripNormalWeight").getAsFloat():0f;
    }

    /**
     * Takes the plain sample first. For a break-action feed that is already open, the bolt drive
     * becomes boltHinge.openAngleDegrees while an open event still lies ahead, so the action shows
     * open before that event. Only the first such event in list order counts, because the method
     * returns at once.
     */
    public Pose sample(String action, float time, boolean alreadyOpen) {
        Pose pose = sample(action, time);
        if(alreadyOpen&&profile.getAsJsonObject("mechanics").has("feedSystem")
                &&profile.getAsJsonObject("mechanics").get("feedSystem").getAsString().equals("break-action")){
            for(JsonElement value:profile.getAsJsonObject("clips").getAsJsonObject(action).getAsJsonArray("events")){
                JsonObject event=value.getAsJsonObject();
                if(event.get("type").getAsString().equals("open")&&time<event.get("time").getAsFloat()){
                    float drive=profile.getAsJsonObject("rig").getAsJsonObject("boltHinge").get("openAngleDegrees").getAsFloat();
                    return new Pose(pose.weapon(),pose.magazine(),pose.handOffset(),pose.handBind(),
                            pose.handOrientation(),drive,pose.handTarget(),pose.nextTarget(),pose.targetBlend(),
                            pose.owner(),pose.grip(),pose.assemblyDrives());
                }
            }
        }
        // For belt feeds the cover is handled the same way. Before a cover_open event, the cover
        // drive is forced to -70 in a copied map. The 1e-6 margin means a time equal to the event
        // does not count.
        if(alreadyOpen&&profile.getAsJsonObject("mechanics").has("feedSystem")
                &&profile.getAsJsonObject("mechanics").get("feedSystem").getAsString().equals("belt")){
            for(JsonElement raw:profile.getAsJsonObject("clips").getAsJsonObject(action)
                    .getAsJsonArray("events")){
                JsonObject e=raw.getAsJsonObject();
                if(e.get("type").getAsString().equals("cover_open")&&time+1.0e-6<e.get("time").getAsFloat()){
                    java.util.LinkedHashMap<String,Float> drives=new java.util.LinkedHashMap<>(pose.assemblyDrives());
                    drives.put("cover",-70f); return new Pose(pose.weapon(),pose.magazine(),pose.handOffset(),
                            pose.handBind(),pose.handOrientation(),pose.bolt(),pose.handTarget(),pose.nextTarget(),
                            pose.targetBlend(),pose.owner(),pose.grip(),java.util.Map.copyOf(drives));
                }
            }
        }
        return pose;
    }
    /**
     * The order matters: the weapon is placed first, then the magazine and bolt are derived from
     * it, then the assemblies. The support hand is then moved onto its target and finally turned
     * about the contact point.
     */
    public Result solve(Pose pose, Matrix4f weapon, Matrix4f support) {
        JsonObject rig = profile.getAsJsonObject("rig");
        // The pose offset premultiplies the given matrix, so it acts in the parent frame. The
        // support matrix gets the same offset, so the hand first moves rigidly with the weapon.
        Matrix4f w = poseMatrix(pose.weapon).mul(weapon);
        Matrix4f h = poseMatrix(pose.weapon).mul(support);
        // The pivot is taken in world space after w, so mag turns by the Euler angles about that
        // point and is then shifted by the offset. With "model" translation space, the offset is
        // first turned by w so it follows the weapon's axes.
        Vector3f pivot = point(rig, "magazinePivot", w);
        float[] mp = pose.magazine;
        Vector3f magazineOffset=new Vector3f(mp[0],mp[1],mp[2]);
        if(rig.has("magazineTranslationSpace")&&"model".equals(rig.get("magazineTranslationSpace").getAsString()))
            magazineOffset.mulDirection(w);
        Matrix4f mag = new Matrix4f().translation(magazineOffset).translate(pivot).rotateXYZ(radians(mp[3]), radians(mp[4]), radians(mp[5]))
                .translate(new Vector3f(pivot).negate()).mul(w);
        // The bolt takes its own drive plus the turn drive stored under the assembly name in
        // boltTurn.drive, or 0 when there is no such entry.
        Matrix4f bolt = new Matrix4f(w).mul(WeaponMechanismPose.local(rig,pose.bolt,rig.has("boltTurn")
                ?pose.assemblyDrives.getOrDefault(rig.getAsJsonObject("boltTurn").get("drive").getAsString(),0f):0f));
        Map<String,Matrix4f> assemblies=assemblies(pose,w,mag);
        // With supportAttachment set to "bolt", the hand picks up the bolt's motion relative to
        // the weapon (bolt*w^-1), so it rides the bolt before binding.
        if(rig.has("supportAttachment")&&"bolt".equals(rig.get("supportAttachment").getAsString()))
            h=new Matrix4f(bolt).mul(new Matrix4f(w).invert()).mul(h);
        float bolt0=mechanismTarget(rig,pose.handTarget)?1:0,bolt1=mechanismTarget(rig,pose.nextTarget)?1:0;
        // Palm and target points are blended between the current and next targets by targetBlend.
        // The local palm is then carried through h.
        float selected=mix(bolt0,bolt1,pose.targetBlend);Vector3f palm0=targetPalm(rig,pose.handTarget),palm1=targetPalm(rig,pose.nextTarget);
        Vector3f localPalm=palm0.lerp(palm1,pose.targetBlend);
        Vector3f palm=new Vector3f(localPalm).mulPosition(h);
        Vector3f target=target(rig,pose.handTarget,mag,bolt,assemblies).lerp(target(rig,pose.nextTarget,mag,bolt,assemblies),pose.targetBlend);
        // The palm moves handBind of the way to the target, then handOffset is added. For example,
        // palm (0,0,0), target (0,0.4,0) and bind 0.5 give a shift of (0,0.2,0). A bind of 1 lands
        // the palm on the target.
        Vector3f shift = target.sub(palm).mul(pose.handBind).add(pose.handOffset[0], pose.handOffset[1], pose.handOffset[2]);
        h = new Matrix4f().translation(shift).mul(h);
        Vector3f contact=new Vector3f(localPalm).mulPosition(h);
        // root lies 2 units down the palm's local y axis. root-contact is therefore the hand axis
        // that the rotation swings toward the shoulder direction.
        Vector3f root=new Vector3f(localPalm.x,localPalm.y-2,localPalm.z).mulPosition(h);
        Vector3f direction = vector(rig.getAsJsonArray("supportShoulder")).sub(contact).normalize();
        // The turn toward the bolt grasp normal applies only to bolt or mechanism-grasp targets.
        // It is scaled by handOrientation when set, otherwise by handBind, and then by
        // boltNormalWeight, which must exist whenever boltGraspNormal does.
        float normalTargetWeight=mix(boltNormalTarget(rig,pose.handTarget)?1f:0f,boltNormalTarget(rig,pose.nextTarget)?1f:0f,pose.targetBlend);
        float boltWeight=normalTargetWeight*(pose.handOrientation>=0?pose.handOrientation:pose.handBind);
        if(rig.has("boltGraspNormal"))
            direction.lerp(vector(rig.getAsJsonArray("boltGraspNormal")).mulDirection(bolt).normalize(),
                    boltWeight*rig.get("boltNormalWeight").getAsFloat()).normalize();
        Quaternionf rotation = new Quaternionf().rotationTo(root.sub(contact).normalize(), direction);
        // Without handOrientation, the weight grows with bind and offset. For example, bind 0.3
        // and an offset of length 0.2 give min(1, 0.3+0.4)=0.7, and the slerp toward identity by
        // 0.3 keeps 70% of the turn.
        float weight=pose.handOrientation>=0?pose.handOrientation:Math.min(1,pose.handBind+new Vector3f(pose.handOffset).length()*2);
        rotation.slerp(new Quaternionf(),1-weight);
        // The turn is applied about contact, so the solved palm position stays fixed.
        h = new Matrix4f().translation(contact).rotate(rotation).translate(new Vector3f(contact).negate()).mul(h);
        return new Result(w, h, mag, bolt, assemblies);
    }
     /**
      * Computes initial*P*initial^-1, which is the pose offset expressed in the frame that initial
      * maps into.
      */
     public static Matrix4f actionInFrame(Matrix4f initial,Pose pose){
        return new Matrix4f(initial).mul(poseMatrix(pose.weapon)).mul(new Matrix4f(initial).invert());
    }
    /**
     * Builds the grip rig once, from a deep copy of only the rig section, so edits to it never
     * reach this profile. Removing supportAttachment keeps the grip hand off the bolt. gripPalm
     * and gripShoulder stand in for both support palms and the shoulder.
     */
    public void prepare(){
        if (gripRig != null) return;JsonObject gripProfile=new JsonObject();
        gripProfile.add("rig", profile.getAsJsonObject("rig").deepCopy());
        JsonObject rig = gripProfile.getAsJsonObject("rig");
        rig.remove("supportAttachment");
        rig.add("supportPalm", rig.get("gripPalm"));
        rig.add("boltSupportPalm", rig.get("gripPalm"));
        rig.add("supportShoulder", rig.get("gripShoulder"));
        rig.addProperty("boltNormalWeight", rig.has("gripNormalWeight")?rig.get("gripNormalWeight").getAsFloat():0f);
        gripRig = new WeaponHandlingRig(gripProfile);
    }
    public Matrix4f solveGrip(Pose pose, Matrix4f weapon, Matrix4f grip) {
        // The copy's boltNormalWeight is overwritten on every call, so a value left by the
        // previous call never carries over.
        prepare(); Grip drive = pose.grip;JsonObject rig=profile.getAsJsonObject("rig");
        gripRig.profile.getAsJsonObject("rig").addProperty("boltNormalWeight",
                drive.normalWeight>=0?drive.normalWeight:(rig.has("gripNormalWeight")?rig.get("gripNormalWeight").getAsFloat():0f));
        // The proxy pose targets "bolt" with no blend and feeds the grip offset, bind and
        // orientation in as hand values. Only the solved support matrix is returned.
        Pose proxy = new Pose(pose.weapon, pose.magazine, drive.offset, drive.bind, drive.orientation,
                pose.bolt, "bolt", "bolt", 0, pose.owner, drive,pose.assemblyDrives);
        return gripRig.solve(proxy, weapon, grip).support;
    }

    /**
     * Returns the correction solve added on top of the unsolved support: the solved support times
     * the inverse of the pose-offset support, conjugated into initial's frame.
     */
    public static Matrix4f supportInFrame(Matrix4f initial,Matrix4f support,Pose pose,Result solved){
        Matrix4f current=poseMatrix(pose.weapon).mul(support);
        return new Matrix4f(initial).mul(solved.support).mul(current.invert()).mul(new Matrix4f(initial).invert());
    }

    /**
     * Lookup order is: an assembly grasp point in that assembly's frame, then a mechanism grasp in
     * the bolt frame. After that, "bolt" uses boltGrasp on the bolt, and any other name uses
     * magazineGrasp on the magazine.
     */
    private static Vector3f target(JsonObject rig, String name, Matrix4f mag, Matrix4f bolt,Map<String,Matrix4f> assemblies) {
        if(rig.has("assemblyGrasps")&&rig.getAsJsonObject("assemblyGrasps").has(name)){
            JsonObject grasp=rig.getAsJsonObject("assemblyGrasps").getAsJsonObject(name);
            return vector(grasp.getAsJsonArray("point")).mulPosition(assemblies.get(grasp.get("assembly").getAsString()));
        }
        if(rig.has("mechanismGrasps")&&rig.getAsJsonObject("mechanismGrasps").has(name))
            return point(rig.getAsJsonObject("mechanismGrasps"),name,bolt);
        return point(rig, "bolt".equals(name) ? "boltGrasp" : "magazineGrasp", "bolt".equals(name) ? bolt : mag);
    }
    private static boolean mechanismTarget(JsonObject rig,String name){
        return boltNormalTarget(rig,name)||(rig.has("assemblyGrasps")&&rig.getAsJsonObject("assemblyGrasps").has(name));
    }
    /**
     * An assembly grasp's own palm takes priority. Otherwise mechanism targets use boltSupportPalm
     * when the rig has it, and every other target uses supportPalm.
     */
    private static Vector3f targetPalm(JsonObject rig,String name){
        if(rig.has("assemblyGrasps")&&rig.getAsJsonObject("assemblyGrasps").has(name)){
            JsonObject g=rig.getAsJsonObject("assemblyGrasps").getAsJsonObject(name);
            if(g.has("palm"))return vector(g.getAsJsonArray("palm"));
        }
        return vector(rig.getAsJsonArray(mechanismTarget(rig,name)&&rig.has("boltSupportPalm")?"boltSupportPalm":"supportPalm"));
    }
    private static boolean boltNormalTarget(JsonObject rig,String name){
        return "bolt".equals(name)||(rig.has("mechanismGrasps")&&rig.getAsJsonObject("mechanismGrasps").has(name));
    }
    /**
     * Returns one matrix per rig assembly, in array order. Each is parented to the magazine when
     * parent is "magazine" and to the weapon otherwise. A null pose gives every assembly a drive
     * of 0.
     */
    public Map<String,Matrix4f> assemblies(Pose pose,Matrix4f weapon,Matrix4f magazine){
        Map<String,Matrix4f> result=new java.util.LinkedHashMap<>();
        JsonObject rig=profile.getAsJsonObject("rig");
        if(rig.has("assemblies")) for(JsonElement raw:rig.getAsJsonArray("assemblies")){
            JsonObject assembly=raw.getAsJsonObject();String id=assembly.get("id").getAsString();
            float drive=pose==null?0f:pose.assemblyDrives.getOrDefault(id,0f);
            Matrix4f parent=assembly.has("parent")&&assembly.get("parent").getAsString().equals("magazine")
                    ?magazine:weapon;
            result.put(id,new Matrix4f(parent).mul(WeaponAssemblyPose.local(assembly,drive)));
        }
        return result;
    }
    /**
     * Interpolates one drive per assembly id, counting a keyframe that lacks the id as 0. The
     * boltTurn drive is added too, so solve can read it even when no assembly has that id. The
     * returned map cannot be modified.
     */
    private Map<String,Float> assemblyDrives(JsonObject from,JsonObject to,float amount){
        Map<String,Float> result=new java.util.LinkedHashMap<>();
        JsonObject rig=profile.getAsJsonObject("rig");
        if(rig.has("assemblies")) for(JsonElement raw:rig.getAsJsonArray("assemblies")){
            String id=raw.getAsJsonObject().get("id").getAsString();
            float a=from.has("assemblies")&&from.getAsJsonObject("assemblies").has(id)?from.getAsJsonObject("assemblies").get(id).getAsFloat():0f;
            float b=to.has("assemblies")&&to.getAsJsonObject("assemblies").has(id)?to.getAsJsonObject("assemblies").get(id).getAsFloat():0f;
            result.put(id,mix(a,b,amount));
        }
        if(rig.has("boltTurn")){String id=rig.getAsJsonObject("boltTurn").get("drive").getAsString();
            float a=from.has("assemblies")&&from.getAsJsonObject("assemblies").has(id)?from.getAsJsonObject("assemblies").get(id).getAsFloat():0f;
            float b=to.has("assemblies")&&to.getAsJsonObject("assemblies").has(id)?to.getAsJsonObject("assemblies").get(id).getAsFloat():0f;
            result.put(id,mix(a,b,amount));
        }
        return java.util.Map.copyOf(result);
    }
    private static Vector3f point(JsonObject rig, String key, Matrix4f matrix) {
        return vector(rig.getAsJsonArray(key)).mulPosition(matrix);
    }

    private static Vector3f vector(JsonArray a) {
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }
    /**
     * The array needs at least six entries: a translation, then XYZ Euler angles in degrees. The
     * rotation is applied after the translation, in the local frame.
     */
    public static Matrix4f poseMatrix(float[] p) {
        return new Matrix4f().translation(p[0], p[1], p[2]).rotateXYZ(radians(p[3]), radians(p[4]), radians(p[5]));
    }

    /**
     * Gives the fallback turn weight for a keyframe without handOrientation, matching solve's
     * fallback: handBind plus twice the handOffset length, capped at 1.
     */
    private static float orientation(JsonObject frame){

        if(frame.has("handOrientation"))return frame.get("handOrientation").getAsFloat();

        return Math.min(1,frame.get("handBind").getAsFloat()+vector(frame.getAsJsonArray("handOffset")).length()*2);

    }
    private static float radians(float value) {return (float) Math.toRadians(value);}
    private static float mix(float from, float to, float amount) {return from + (to - from) * amount;}
    /**
     * The output length follows the earlier keyframe's array, so the later keyframe's array must
     * be at least as long.
     */
    private static float[] blend(JsonObject from, JsonObject to, String key, float amount) {
        JsonArray x = from.getAsJsonArray(key), y = to.getAsJsonArray(key);
        float[] out = new float[x.size()];
        for (int i = 0; i < out.length; i++) out[i] = mix(x.get(i).getAsFloat(), y.get(i).getAsFloat(), amount);
        return out;
    }
}
