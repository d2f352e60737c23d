/*
 * Stand-in for the host application's project manager: the implementation behind NetBeans'
 * ProjectManager (whose mutex node children also consult), registered in META-INF/services.
 * Projects are the open local projects; they are kept in memory, so there is nothing to save.
 */
package com.im.workbench.project.api;

import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ProjectManagerImplementation;
import org.openide.filesystems.FileObject;
import org.openide.util.Mutex;

public final class ProjectManagerImpl implements ProjectManagerImplementation {

    private final Mutex mutex = new Mutex();

    @Override
    public void init(ProjectManagerCallBack callBack) {
    }

    @Override
    public Mutex getMutex() {
        return mutex;
    }

    @Override
    public Mutex getMutex(boolean autoSave, Project project, Project... otherProjects) {
        return mutex;
    }

    @Override
    public Project findProject(FileObject dir) {
        for (Project project : OpenProjects.getDefault().getOpenProjects()) {
            if (project.getProjectDirectory().equals(dir)) {
                return project;
            }
        }
        return null;
    }

    @Override
    public ProjectManager.Result isProject(FileObject dir) {
        return findProject(dir) != null ? new ProjectManager.Result((Icon) null) : null;
    }

    @Override
    public void clearNonProjectCache() {
    }

    @Override
    public Set<Project> getModifiedProjects() {
        return Collections.emptySet();
    }

    @Override
    public boolean isModified(Project project) {
        return false;
    }

    @Override
    public boolean isValid(Project project) {
        return true;
    }

    @Override
    public void saveProject(Project project) {
    }

    @Override
    public void saveAllProjects() {
    }
}
