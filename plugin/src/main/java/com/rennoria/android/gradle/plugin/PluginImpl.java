package com.rennoria.android.gradle.plugin;

import com.rennoria.dex.DexJarConverter;
import com.rennoria.dex.RumTaskListener;

import org.gradle.BuildResult;
import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.ProjectState;
import org.gradle.api.Task;

/**
 * Registers the rennoria extension as a build listener and clears Gradle caches at build start, at
 * build end and at JVM exit.
 */
public class PluginImpl implements Plugin<Project> {
    private final String version = "8.12.0";
    boolean cleared = false;

    @Override
    public void apply(Project project) {
        // The extension is created with the project and its absolute directory as constructor
        // arguments.
        RumTaskListener listener = project.getExtensions().create("rennoria", RumTaskListener.class, project, project.getProjectDir().getAbsolutePath());
        project.getGradle().addListener(listener);

        // Runs when the JVM exits during this build; buildFinished removes it, so a long-lived
        // daemon does not keep one hook, and its project, per build.
        final Thread clearOnExit = new Thread() {
            @Override
            public void run() {
                // Thread.run() with no Runnable does nothing.
                super.run();
                DexJarConverter.clearGradleCaches(project);
            }
        };
        Runtime.getRuntime().addShutdownHook(clearOnExit);


        project.getGradle().addProjectEvaluationListener(new ProjectEvaluationListener() {
            public void beforeEvaluate(Project evaluatedProject) {
                // The cleared flag makes only the first evaluation callback of a build clear
                // caches. This holds across all projects; buildFinished resets the flag.
                if (!cleared) {
                    cleared = true;
                    System.out.println("blugin:cls");
                    DexJarConverter.clearGradleCaches(evaluatedProject);
                }
            }

            public void afterEvaluate(Project evaluatedProject, ProjectState state) {
                if (!cleared) {
                    cleared = true;
                    System.out.println("blugin:cls:");
                    DexJarConverter.clearGradleCaches(evaluatedProject);
                }
            }
        });


        project.getGradle().buildFinished(new Action<BuildResult>() {
            public void execute(BuildResult result) {
                DexJarConverter.clearGradleCaches(project);
                Runtime.getRuntime().removeShutdownHook(clearOnExit);
                // Reset after clearing so the next build in the same JVM clears again.
                cleared = false;
            }
        });

        // This task only requests garbage collection; it deletes nothing.
        project.getTasks().create("bluginClean", new Action<Task>() {
            public void execute(Task task) {
                System.gc();
            }
        });
    }
}
