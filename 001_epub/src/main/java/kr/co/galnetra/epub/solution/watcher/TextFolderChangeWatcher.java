/*
 * Logs each added, removed or changed direct child of one workspace folder to standard output.
 * start registers the watcher for POST_CHANGE events. Each event's delta is then searched for the
 * folder, and every affected child is printed with the project name and the change kind.
 */
package kr.co.galnetra.epub.solution.watcher;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

// OEBPS/Text 폴더 안의 파일 추가/삭제/변경을 알려 준다
public class TextFolderChangeWatcher implements IResourceChangeListener {

	private final IProject project;
	private final IPath textPath;

	public TextFolderChangeWatcher(IProject project, IPath textPath) {
		this.project = project;
		this.textPath = textPath;
	}

	public void start() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// textPath is looked up from the event's root delta, so it is a workspace path that starts
		// with the project segment. A null delta or an untouched folder ends handling.
		IResourceDelta textDelta = event.getDelta() == null ? null : event.getDelta().findMember(textPath);
		if (textDelta == null) return;
		for (IResourceDelta d : textDelta.getAffectedChildren()) {
			// Any kind other than ADDED or REMOVED is reported as a change.
			String kind = d.getKind() == IResourceDelta.ADDED ? "추가"
					: d.getKind() == IResourceDelta.REMOVED ? "삭제" : "변경";
			System.out.println("[Watcher] " + project.getName() + " Text " + kind + ": " + d.getResource().getName());
		}
	}
}
