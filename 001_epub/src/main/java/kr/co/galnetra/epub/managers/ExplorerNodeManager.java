/*
 * Builds an in-memory tree of ExplorerNode objects that mirrors the folders and files of a
 * workspace project, and finds nodes in it by name. createProjectNodeData opens and refreshes the
 * project, recurses through its members, and replaces the shared node list. getNode searches that
 * list, which setNodeList can also replace. getNode needs the list to have been built or set
 * first.
 */
package kr.co.galnetra.epub.managers;

import java.util.ArrayList;
import java.util.List;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class ExplorerNodeManager {
	
	private static ExplorerNodeManager instance;
	/**
	 * Top-level nodes of the current tree; null until createProjectNodeData or setNodeList runs.
	 */
	private List<ExplorerNode> nodeList;
	
	private ExplorerNodeManager() {
		
	}
	
	public static ExplorerNodeManager getInstance() {
		if( instance == null ) {
			instance = new ExplorerNodeManager();
		}
		return instance;
	}
	
	public void setNodeList(List<ExplorerNode> nodeList) {
		this.nodeList = nodeList;
	}

	public List<ExplorerNode> createProjectNodeData(String projectName) {
		// 프로젝트 네비게이션 트리구조 생성하여 반환
		System.err.println("⚠️ createProjectNodeData : " + projectName);
	    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	    IProject project = root.getProject(projectName);
	    
	    // If the project fails to open, the failure is only logged; the later exists and isOpen
	    // check then yields an empty list.
	    if (!project.isOpen()) {
	    	try {
				project.open(null);
			} catch (CoreException e) {
	    		System.err.println("⚠️ 왜 오픈이 안돼");
			}
	    }

	    // 디스크 변경 사항을 반영하도록 프로젝트 전체를 강제로 refresh한다
	    try {
	        // A full-depth refresh, so files changed on disk outside the workspace show up in
	        // members().
	        project.refreshLocal(IResource.DEPTH_INFINITE, null); // 디스크 변경 반영
	    } catch (CoreException e) {
	        e.printStackTrace();
	        System.err.println("⚠️ 프로젝트 리소스 새로고침 실패: " + e.getMessage());
	    }
	    
	    // The list is replaced before the checks, so a missing project leaves getNode searching an
	    // empty list.
	    nodeList = new ArrayList<>();

	    if (project.exists() && project.isOpen()) {
	        try {
	            for (IResource folder : project.members()) {
	                ExplorerNode node = createNodeRecursive(folder, null);
	                if (node != null) {
	                    nodeList.add(node);
	                }
	            }
	        } catch (CoreException e) {
	            e.printStackTrace();
	        }
	    } else {
	    	System.err.println("⚠️ 프로젝트가 존재하지 않거나 열려 있지 않습니다.");
	    }

	    return nodeList;
	}
	
	/**
	 * Folder 및 File에 대한 트리구조를 재귀적으로 생성
	 * @param resource 노드로 만들 리소스
	 * @param parent 부모 노드
	 * @return 생성된 노드, 제외 대상이면 null
	 */
	private ExplorerNode createNodeRecursive(IResource resource, ExplorerNode parent) {
	    // At every depth, .project files and any resource named META-INF are left out, together
	    // with the whole subtree of META-INF.
	    if (resource instanceof IFile && resource.getName().equals(".project")) {
	        return null; 
	    }
	    if (resource.getName().equals("META-INF")) {
	        return null;
	    }
	    ExplorerNode node = new ExplorerNode();
	    node.name = resource.getName();
	    node.parent = parent;

	    if (resource instanceof IFile) {
	    	node.isFolder = false;
	    	node.iFile = (IFile) resource;
	    } else if (resource instanceof IContainer) {
	    	node.isFolder = true;
	    	node.folder = (IContainer) resource;
	        node.children = new ArrayList<>();
	        // If a folder's members cannot be read, the folder is still kept, with an empty child
	        // list.
	        try {
	            for (IResource child : ((IContainer) resource).members()) {
	                ExplorerNode childNode = createNodeRecursive(child, node);
	                if (childNode != null) {
	                    node.children.add(childNode);
	                }
	            }
	        } catch (CoreException e) {
	            e.printStackTrace();
	        }
	    }
	    return node;
	}
	
	/**
	 * Searches depth-first in list order and returns the first node whose name equals the
	 * argument. With duplicate names, such as two index.xhtml files in different folders, the
	 * earlier one wins.
	 */
	public ExplorerNode getNode(String name) {
		for (ExplorerNode node : nodeList) {
	        ExplorerNode found = findNodeRecursive(node, name);
	        if (found != null) {
	            return found;
	        }
	    }
	    return null; // 찾지 못한 경우
	}
	
	private ExplorerNode findNodeRecursive(ExplorerNode node, String name) {
	    // 현재 노드 이름과 비교
	    if (node.name != null && node.name.equals(name)) {
	        return node;
	    }

	    // 자식 노드 확인
	    if (node.isFolder() && node.getChildren() != null) {
	        for (ExplorerNode child : node.getChildren()) {
	            ExplorerNode result = findNodeRecursive(child, name);
	            if (result != null) {
	                return result;
	            }
	        }
	    }

	    return null; // 찾지 못했을 경우
	}
}
