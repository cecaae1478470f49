/*
 * Working-copy variant of BaseGitRepository, with checked-out files in a non-bare repository. Init
 * and clone both create the repository folder if it is missing, then build the repository there.
 * Commit stages everything in the workspace, and push sends it to a remote. Each operation opens
 * its own Repository and Git handle and closes them when done. Failures come out as
 * RepositoryException.
 */
package org.elneno.git;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.openedit.repository.RepositoryException;

public class WorkingGitRepository extends BaseGitRepository {

    /**
     * Commit all local changes in the working repository
     */
    public void commitWorkspace(String message, String authorName, String authorEmail) throws RepositoryException {
        // Try-with-resources closes both the Git wrapper and the Repository, even if staging or
        // committing throws.
        try (Repository repository = getGitRepository(); Git git = new Git(repository)) {
            // The pattern "." stages new and changed files under the work tree. setAll(true) below
            // also picks up changes and deletions of tracked files.
            git.add().addFilepattern(".").call();
            git.commit()
               .setAll(true)
               .setMessage(message != null ? message : "UI Workspace Commit")
               .setAuthor(authorName, authorEmail)
               .call();
        } catch (Exception e) {
            // Every failure is wrapped here, including a commit with nothing to commit or missing
            // author details.
            throw new RepositoryException("Failed to commit workspace changes", e);
        }
    }

    /**
     * Push changes from the working repository to the given remote, defaulting to origin
     */
    public void pushWorkspace(String remoteName) throws RepositoryException {
        try (Repository repository = getGitRepository(); Git git = new Git(repository)) {
            // A null remote name falls back to "origin".
            git.push().setRemote(remoteName != null ? remoteName : "origin").call();
        } catch (Exception e) {
            throw new RepositoryException("Failed to push workspace to remote: " + remoteName, e);
        }
    }

    /**
     * Initializes a non-bare repository at the external path, creating the directory if needed.
     */
    @Override
    public void initializeRepository() throws RepositoryException {
        File repoDir = getRepositoryFolder();
        if (!repoDir.exists()) {
            // The folder is created first so that init has a real directory to work in.
            repoDir.mkdirs(); 
        } 
        
        try {
            InitCommand initCommand = Git.init();
            initCommand.setDirectory(repoDir);
            // Non-bare, so the folder holds a work tree with .git inside it, which the commit and
            // push methods rely on.
            initCommand.setBare(false);

            // Only the Repository from the returned Git is closed here; later operations reopen it
            // through getGitRepository.
            try (Repository repository = initCommand.call().getRepository()) {
                System.out.println("Working repository initialized at " + String.valueOf(repository.getDirectory()));
            }
        } catch (Exception e) {
            throw new RepositoryException("Failed to initialize git repository at " + getExternalPath(), e);
        }
    }

    /**
     * Clones the upstream repository into the external path as a working copy.
     */
    @Override
    public void cloneFromRemote(String upstreamUrl) throws RepositoryException {
        File repoDir = getRepositoryFolder();
        if (!repoDir.exists()) {
            // The clone needs the target folder to be absent or empty.
            repoDir.mkdirs();
        } 

        try {
            Git.cloneRepository()
                    .setURI(upstreamUrl)
                    .setDirectory(repoDir)
                    .setBare(false) // working copy with checked-out files
                    .setCloneAllBranches(true)
                    .call();
            System.out.println("Cloned working repository from " + upstreamUrl + " to " + getExternalPath());
        } catch (GitAPIException e) {
            throw new RepositoryException("Failed to clone working repository from " + upstreamUrl, e);
        }
    }
}
