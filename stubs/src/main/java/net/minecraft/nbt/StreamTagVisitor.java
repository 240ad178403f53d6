// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.nbt;

/** Receives a stored root tag being scanned (the stand-in hands over the whole tag at once). */
public interface StreamTagVisitor {
    void visitRoot(Tag root);
}
