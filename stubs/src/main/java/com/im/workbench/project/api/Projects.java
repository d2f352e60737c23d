/*
 * Stand-in for the host application's project utilities: local projects are folders (in a temporary
 * folder of this session) holding one folder per local schema, with the schema file inside it.
 */
package com.im.workbench.project.api;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;

public final class Projects {

    private static FileObject projectsFolder;

    private Projects() {
    }

    /** A new project with one local schema; the caller opens it. */
    public static Project createLocalProject() throws IOException {
        FileObject base = getProjectsFolder();
        FileObject dir = base.createFolder(FileUtil.findFreeFolderName(base, "LocalProject"));
        LocalProject project = new LocalProject(dir);
        createLocalDBInProject(project);
        return project;
    }

    /** Adds a new local schema to a project made by {@link #createLocalProject}. */
    public static void createLocalDBInProject(Project project) throws IOException {
        LocalProject localProject = (LocalProject) project;
        FileObject dir = localProject.getProjectDirectory();
        FileObject schemaFolder = dir.createFolder(FileUtil.findFreeFolderName(dir, "LocalDB"));
        FileObject schemaFile = schemaFolder.createData(schemaFolder.getName(), "schema");
        localProject.addSchema(new SchemaProviderCookie(DataObject.find(schemaFile), schemaFolder.getName()));
    }

    private static synchronized FileObject getProjectsFolder() throws IOException {
        if (projectsFolder == null) {
            File dir = Files.createTempDirectory("projects").toFile();
            LocalFileSystem fs = new LocalFileSystem();
            try {
                fs.setRootDirectory(dir);
            } catch (java.beans.PropertyVetoException ex) {
                throw new IOException(ex);
            }
            projectsFolder = fs.getRoot();
        }
        return projectsFolder;
    }
}
