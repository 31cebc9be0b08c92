/*
 * Stand-in for the Android SDK's com.android.ant.DexExecTask (the real one ships with the SDK's
 * Ant tools, which are not available here). It has only the members the rennoria agent hooks
 * (preDexLibraries(List<File>), runDx(File, String, boolean), runDx(Collection, String, boolean))
 * and what an Ant build needs to call them. It does no dexing: each method prints the absolute
 * paths of the files it received, so a user can see what the agent handed on (for runDx(File,...)
 * the agent swaps in a rewritten, time-stamped copy of the jar).
 *
 * Usage:
 *   <taskdef name="dex" classname="com.android.ant.DexExecTask" classpath="..."/>
 *   <dex jar="bin/app.jar" dexedLibs="out/dexedLibs" output="out/classes.dex" verbose="true">
 *       <libraries><pathelement location="libs/sdk.jar"/></libraries>
 *   </dex>
 * execute() calls preDexLibraries(libraries) unless preDex="false", then runDx(jar, ...) and
 * runDx(libraries, ...). The methods are instance methods: the agent's advice expects this in
 * slot 0.
 */
package com.android.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class DexExecTask extends Task {
    private File jar;
    private File dexedLibs;
    private File output;
    private boolean verbose;
    private boolean preDex = true;
    private Path libraries;

    /** The jar handed to runDx(File, String, boolean). */
    public void setJar(File jar) {
        this.jar = jar;
    }

    /** Folder of the per-jar dex outputs; the String given to runDx(File, ...) names a jar in it. */
    public void setDexedLibs(File dexedLibs) {
        this.dexedLibs = dexedLibs;
    }

    /** The String given to runDx(Collection, ...). */
    public void setOutput(File output) {
        this.output = output;
    }

    /** The boolean given to both runDx methods. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** false skips preDexLibraries, so the library list reaches runDx(Collection, ...) first. */
    public void setPreDex(boolean preDex) {
        this.preDex = preDex;
    }

    /** Nested <libraries>: the jars handed to preDexLibraries and runDx(Collection, ...). */
    public Path createLibraries() {
        if (libraries == null) {
            libraries = new Path(getProject());
        }
        return libraries.createPath();
    }

    @Override
    public void execute() throws BuildException {
        List<File> libs = new ArrayList<File>();
        if (libraries != null) {
            for (String name : libraries.list()) {
                libs.add(new File(name));
            }
        }
        if (preDex && !libs.isEmpty()) {
            preDexLibraries(libs);
        }
        if (jar != null) {
            File dir = dexedLibs != null ? dexedLibs : getProject().resolveFile("dexedLibs");
            // The agent writes its copy next to this path, so the folder must exist first.
            dir.mkdirs();
            runDx(jar, new File(dir, jar.getName()).getAbsolutePath(), verbose);
        }
        if (!libs.isEmpty()) {
            File out = output != null ? output : getProject().resolveFile("classes.dex");
            runDx(libs, out.getAbsolutePath(), verbose);
        }
    }

    public void preDexLibraries(List<File> inputs) {
        for (File input : inputs) {
            log("preDexLibraries: " + input.getAbsolutePath());
        }
    }

    public void runDx(File input, String outFile, boolean showInputs) {
        log("runDx(File): " + (input == null ? "null" : input.getAbsolutePath()) + " -> " + outFile
                + (showInputs ? " (verbose)" : ""));
    }

    public void runDx(Collection<File> inputs, String outFile, boolean showInputs) {
        for (File input : inputs) {
            log("runDx(Collection): " + input.getAbsolutePath() + " -> " + outFile
                    + (showInputs ? " (verbose)" : ""));
        }
    }
}
