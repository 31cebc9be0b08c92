package com.rennoria.android.gradle.plugin;

import com.rennoria.dex.RumTaskListener;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.tasks.TaskContainer;
import org.junit.Test;

import java.io.File;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class PluginImplTest {

    @Test
    public void applyRegistersExtensionListenerAndCleanTask() {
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
        when(extensions.create("rennoria", RumTaskListener.class, project, dir.getAbsolutePath())).thenReturn(listener);

        new PluginImpl().apply(project);

        verify(gradle).addListener(listener);
        verify(tasks).create(eq("bluginClean"), any(Action.class));
    }
}
