/*
 * Stand-in for the host application's list of open projects: the implementation behind NetBeans'
 * OpenProjects, registered in META-INF/services. Project groups and views are not offered.
 */
package com.im.workbench.project.api;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.api.project.ui.ProjectGroup;
import org.netbeans.api.project.ui.ProjectGroupChangeListener;
import org.netbeans.modules.project.uiapi.OpenProjectsTrampoline;
import org.openide.explorer.ExplorerManager;

public final class OpenProjectsList implements OpenProjectsTrampoline {

    private final Set<Project> open = new LinkedHashSet<>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private Project mainProject;

    @Override
    public synchronized Project[] getOpenProjectsAPI() {
        return open.toArray(new Project[0]);
    }

    @Override
    public void openAPI(Project[] projects, boolean openSubprojects, boolean showProgress) {
        Project[] old;
        Project[] now;
        synchronized (this) {
            old = getOpenProjectsAPI();
            // openSubprojects and showProgress are ignored in this stub, so only the given
            // projects are added and no progress is shown, unlike NetBeans' OpenProjects.open,
            // which with openSubprojects true also opens the subprojects of each project.
            open.addAll(Arrays.asList(projects));
            now = getOpenProjectsAPI();
        }
        pcs.firePropertyChange(OpenProjects.PROPERTY_OPEN_PROJECTS, old, now);
    }

    @Override
    public void closeAPI(Project[] projects) {
        Project[] old;
        Project[] now;
        synchronized (this) {
            old = getOpenProjectsAPI();
            open.removeAll(Arrays.asList(projects));
            now = getOpenProjectsAPI();
        }
        pcs.firePropertyChange(OpenProjects.PROPERTY_OPEN_PROJECTS, old, now);
    }

    @Override
    public void addPropertyChangeListenerAPI(PropertyChangeListener listener, Object source) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListenerAPI(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    @Override
    public Future<Project[]> openProjectsAPI() {
        return CompletableFuture.completedFuture(getOpenProjectsAPI());
    }

    @Override
    public synchronized Project getMainProject() {
        return mainProject;
    }

    @Override
    public synchronized void setMainProject(Project project) {
        mainProject = project;
    }

    @Override
    public ProjectGroup getActiveProjectGroupAPI() {
        return null;
    }

    @Override
    public void addProjectGroupChangeListenerAPI(ProjectGroupChangeListener listener) {
    }

    @Override
    public void removeProjectGroupChangeListenerAPI(ProjectGroupChangeListener listener) {
    }

    @Override
    public ExplorerManager createLogicalView() {
        return null;
    }

    @Override
    public ExplorerManager createPhysicalView() {
        return null;
    }
}
