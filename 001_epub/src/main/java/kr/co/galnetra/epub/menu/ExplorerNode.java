/*
 * Tree node for the project explorer that is either a folder, holding children and an IContainer,
 * or a file, holding an IFile. Only addChild sets parent links. Adaptation delegates to whichever
 * Eclipse resource the node holds.
 */
package kr.co.galnetra.epub.menu;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IAdaptable;

// 프로젝트 탐색기 트리의 노드 (폴더 또는 파일). IFile/IResource 로 어댑트된다
public class ExplorerNode implements IAdaptable {
	public String name;
	public ExplorerNode parent;
	public boolean isFolder;
	public IFile iFile;
	public IContainer folder;
	public List<ExplorerNode> children;

	public ExplorerNode() {
	}

	// 폴더 노드
	public ExplorerNode(String name, List<ExplorerNode> children, IContainer folder) {
		this.name = name;
		this.isFolder = true;
		// Children passed in here keep their parent field unchanged, because only addChild sets
		// it.
		this.children = children;
		this.folder = folder;
	}

	// 파일 노드
	public ExplorerNode(String name, IFile file) {
		this.name = name;
		this.iFile = file;
	}

	public void addChild(ExplorerNode child) {
		// File nodes start with null children, so the list is created on first use.
		if (children == null) {
			children = new ArrayList<>();
		}
		child.parent = this;
		children.add(child);
	}

	public List<ExplorerNode> getChildren() {
		return children;
	}

	public ExplorerNode getParent() {
		return parent;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public IFile getIFile() {
		return iFile;
	}

	// IFolder 또는 IProject
	public IContainer getContainer() {
		return folder;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// The file is used when set, otherwise the folder; Adapters.adapt resolves the adapter
		// from that resource.
		return Adapters.adapt(iFile != null ? iFile : folder, adapter);
	}
}
