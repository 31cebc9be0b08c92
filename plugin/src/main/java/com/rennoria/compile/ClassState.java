/*
 * Holds per-class state while a class is visited: its internal name, super name, interfaces, a
 * mark flag and an ordered list of pending descriptors. It also forwards wrap-method and call-site
 * lookups to the shared CompileContext. reset() clears the per-class values so one instance can be
 * reused for the next class.
 */
package com.rennoria.compile;

import com.rennoria.compile.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ClassState {
    private ArrayList<String> pending = new ArrayList();
    private String[] interfaces = new String[0];
    private String className;
    private String superName;
    private boolean marked;
    private HashMap cache;

    private final CompileContext config;

    public ClassState(CompileContext config, Logger2 logger) {

        this.config = config;
        this.cache = new HashMap();
    }

    public final void reset() {
        this.marked = false;
        this.className = null;
        this.superName = null;
        // After reset the interfaces are null, not the empty array set at construction, so callers
        // reading getInterfaces() before setInterfaces() must handle null.
        this.interfaces = null;
        if (this.pending != null) {
            this.pending.clear();
        }

    }

    public final void mark() {
        this.marked = true;
    }

    public final boolean isMarked() {
        return this.marked;
    }

    /**
     * Removes every existing copy before appending, so the descriptor ends up exactly once and at
     * the end of the list; appendPending below keeps duplicates.
     */
    public final void addPending(String desc) {
        while(this.pending.remove(desc));

        this.pending.add(desc);
    }

    public final void appendPending(String desc) {
        this.pending.add(desc);
    }

    public final boolean hasPending(String desc) {
        return this.pending.contains(desc);
    }

    public final void setClassName(String name) {
        this.className = name;
    }

    public final String getClassName() {
        return this.className;
    }

    /**
     * Converts an internal name to dotted form, for example "a/b/C" to "a.b.C"; throws
     * NullPointerException when no class name is set, as after reset().
     */
    public final String getDottedName() {
        return this.className.replace("/", ".");
    }

    public final void setSuperName(String name) {
        this.superName = name;
    }

    public final String getSuperName() {
        return this.superName;
    }

    public final void setInterfaces(String[] interfaces) {
        this.interfaces = interfaces;
    }

    public final String[] getInterfaces() {
        return this.interfaces;
    }

    public final ClassMethodRef findWrapMethod(ClassMethodRef target) {
        return this.config.findWrapMethod(target);
    }

    public final ArrayList getCallSites(String className, String methodName, String methodDesc) {
        return this.config.getCallSites(className, methodName, methodDesc);
    }

    public final boolean hasMethodEntry(String superName, String superDesc) {
        // The cache key joins the current class name and the given name with "#"; the method
        // returns false whenever no entry is stored under that key.
        String desc = (String)this.cache.get(this.className + "#" + superName);
        return desc != null && superDesc.equals(superDesc);
    }

}
