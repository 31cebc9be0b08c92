/*
 * Checks PluginImpl.apply against mocked Gradle objects: it must create the "rennoria"
 * RumTaskListener extension, register it as a build listener, create the bluginClean task and add
 * one JVM shutdown hook. The buildFinished action it registers is then run, and it must remove
 * that hook again. Hooks are counted by reading the JDK's private ApplicationShutdownHooks table
 * through reflection.
 */
package com.rennoria.android.gradle.plugin;

import com.rennoria.dex.RumTaskListener;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.tasks.TaskContainer;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.mockito.ArgumentCaptor;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class PluginImplTest {

    /**
     * setAccessible on a java.lang field can be refused by the module system unless java.base
     * opens that package to the test.
     */
    private static int shutdownHooks() throws Exception {
        Field hooks = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        hooks.setAccessible(true);
        return ((Map) hooks.get(null)).size();
    }

    @Test
    public void applyRegistersExtensionListenerAndCleanTask() throws Exception {
        Project project = mock(Project.class);
        ExtensionContainer extensions = mock(ExtensionContainer.class);
        Gradle gradle = mock(Gradle.class);
        TaskContainer tasks = mock(TaskContainer.class);
        RumTaskListener listener = mock(RumTaskListener.class);
        File dir = new File("target").getAbsoluteFile();
        when(project.getExtensions()).thenReturn(extensions);
        when(project.getGradle()).thenReturn(gradle);
        when(project.getTasks()).thenReturn(tasks);
        when(project.getProjectDir()).thenReturn(dir);
        // Mockito returns the listener only for exactly these arguments, the project and the
        // absolute project dir; any other call gives null.
        when(extensions.create("rennoria", RumTaskListener.class, project, dir.getAbsolutePath())).thenReturn(listener);

        // Counted before apply, so the check is relative to the hooks the JVM already holds.
        int hooks = shutdownHooks();
        new PluginImpl().apply(project);

        verify(gradle).addListener(listener);
        verify(tasks).create(eq("bluginClean"), any(Action.class));
        assertEquals(hooks + 1, shutdownHooks());
        ArgumentCaptor<Action> finished = ArgumentCaptor.forClass(Action.class);
        verify(gradle).buildFinished(finished.capture());
        // Runs the captured buildFinished action with a null result, so removing the hook must not
        // read the result.
        finished.getValue().execute(null);
        assertEquals("the build's end removes its shutdown hook", hooks, shutdownHooks());
    }
}
