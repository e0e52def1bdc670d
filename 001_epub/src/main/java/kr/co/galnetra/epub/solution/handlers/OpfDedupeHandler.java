/*
 * Removes duplicate entries from the project's content.opf in a background job, then tells event
 * listeners and the user when it finishes. The file is always OEBPS/content.opf in the workspace
 * project named in the preferences, so the selection passed to execute does not choose it. The
 * rewrite and a refresh of the file run inside one workspace runnable. On success an event
 * carrying the file is posted and an information dialog is queued on the UI thread; on failure an
 * error dialog is queued instead. The resolveContentOpf overloads and findOpfIn find a file named
 * content.opf from a selected file or folder.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;
import java.util.Optional;

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.utils.ContentOpfUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class OpfDedupeHandler {

    /**
     * Injected by the framework and used only to post the update event after a successful run.
     */
    @Inject
    private IEventBroker eventBroker;

    @Execute
    public void execute(Shell shell, @org.eclipse.e4.core.di.annotations.Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object selection) {
    	String projectName = EpubPreferenceManager.getInstance().getProjectName();
    	// Only this folder's project is used later, to build the content.opf path.
    	IFolder iFolder = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getFolder("OEBPS/Text");
    	IFile opfFile = iFolder.getProject().getFile("OEBPS/content.opf");
    	
        Job job = new Job("Deduplicate content.opf (metadata & spine)") {
            @Override protected IStatus run(IProgressMonitor monitor) {
                monitor.beginTask("Cleaning duplicates in " + opfFile.getFullPath(), IProgressMonitor.UNKNOWN);
                try {
                    // Running the rewrite and the refresh as one workspace operation batches their
                    // resource change notifications. Any exception, checked or not, is rewrapped
                    // as a CoreException, so the outer catch handles every failure the same way.
                    opfFile.getWorkspace().run(new IWorkspaceRunnable() {
                        @Override public void run(IProgressMonitor pm) throws CoreException {
                            try {
                                ContentOpfUtil.dedupeMetadataManifestAndSpine(opfFile);
                                // A DEPTH_ZERO refresh updates the workspace state of this one
                                // file to match its contents on disk.
                                opfFile.refreshLocal(IResource.DEPTH_ZERO, pm);
                            } catch (Exception e) {
                                throw new CoreException(new Status(IStatus.ERROR, "epubtest03", e.getMessage(), e));
                            }
                        }
                    }, new NullProgressMonitor());
                    // post delivers the event asynchronously, and the map gives receivers the
                    // IFile under the key "file".
                    eventBroker.post("gomsbook/opf/updated", Map.of("file", opfFile));
                    // The job runs off the UI thread, so both dialogs are opened through asyncExec
                    // on the display thread.
                    Display.getDefault().asyncExec(() ->
                        MessageDialog.openInformation(shell, "OPF 중복 제거", "완료: " + opfFile.getFullPath()));
                    return Status.OK_STATUS;
                } catch (CoreException e) {
                    Display.getDefault().asyncExec(() ->
                        MessageDialog.openError(shell, "OPF 중복 제거 실패",
                            e.getStatus() != null ? e.getStatus().getMessage() : e.getMessage()));
                    // Returning the exception's own status keeps its message and cause in the job
                    // result. A new ERROR status is built only when the exception carries none.
                    return e.getStatus() != null ? e.getStatus() : new Status(IStatus.ERROR, "epubtest03", e.getMessage(), e);
                } finally {
                    monitor.done();
                }
            }
        };
        // setUser(true) marks the job as started by the user so its progress is shown, and LONG
        // priority lets shorter jobs run ahead of it.
        job.setUser(true); job.setPriority(Job.LONG); job.schedule();
    }

    /** Resolves the content.opf IFile from a selected file or folder. */
    private Optional<IFile> resolveContentOpf(Object selection) {
        // Checks run in this order. A file named content.opf, in any letter case, is returned as
        // is. Any other file yields a content.opf beside it if one exists. A folder is searched
        // recursively. Any other adaptable object is first adapted to IResource. Any exception
        // gives an empty result.
        try {
            if (selection instanceof IFile f) {
                if ("content.opf".equalsIgnoreCase(f.getName())) return Optional.of(f);
                if (f.getParent() instanceof IContainer p) {
                    IFile sibling = p.getFile(new Path("content.opf"));
                    if (sibling.exists()) return Optional.of(sibling);
                }
            } else if (selection instanceof IContainer c) {
                IFile opf = findOpfIn(c);
                if (opf != null) return Optional.of(opf);
            } else if (selection instanceof IAdaptable a) {
                IResource r = a.getAdapter(IResource.class);
                // r has the static type IResource, so this calls the IResource overload below
                // rather than this method again.
                if (r instanceof IFile) return resolveContentOpf(r);
                if (r instanceof IContainer) {
                    IFile opf = findOpfIn((IContainer) r);
                    if (opf != null) return Optional.of(opf);
                }
            }
        } catch (Exception ignore) {}
        return Optional.empty();
    }
    /**
     * Follows the same file and folder rules as the Object version, but a CoreException from the
     * folder search is printed and treated as not found.
     */
    private Optional<IFile> resolveContentOpf(IResource r) {
        if (r instanceof IFile f) {
            if ("content.opf".equalsIgnoreCase(f.getName())) return Optional.of(f);
            if (f.getParent() instanceof IContainer p) {
                IFile sibling = p.getFile(new Path("content.opf"));
                if (sibling.exists()) return Optional.of(sibling);
            }
        } else if (r instanceof IContainer c) {
        	IFile opf = null;
    		try {
    			opf = findOpfIn(c);
    		} catch (CoreException e) {
    			e.printStackTrace();
    		}
            if (opf != null) return Optional.of(opf);
        }
        return Optional.empty();
    }
    /**
     * Returns the first content.opf met in the visitor's depth-first order, or null for a null or
     * missing container or one with no match. The one-element array lets the lambda record the
     * hit; once it is set, every later resource returns false, so no further subfolders are
     * entered.
     */
    private IFile findOpfIn(IContainer container) throws CoreException {
        if (container == null || !container.exists()) return null;
        final IFile[] found = new IFile[1];
        container.accept(res -> {
            if (found[0] != null) return false;
            if (res.getType() == IResource.FILE && "content.opf".equalsIgnoreCase(res.getName())) {
                found[0] = (IFile) res; return false;
            }
            return true;
        });
        return found[0];
    }
}
