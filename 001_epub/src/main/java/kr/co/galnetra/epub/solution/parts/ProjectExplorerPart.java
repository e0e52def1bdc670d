/*
 * Shows an EPUB project's folders and files in a JFace tree inside an e4 part. It keeps a
 * workspace project bound to an install directory read from instance preferences. makeTreeData
 * builds the viewer input from ExplorerNodeManager, sorts it recursively with TextOrderPolicy, and
 * unwraps the project's root node so its children become the top rows. Each selection is pushed
 * into the e4 selection service and the part's IEclipseContext for menu handlers. Double-clicks
 * are routed by extension to an SMIL part, an image preview or an EpubEditorPart. Context-menu
 * actions and event-broker topics call back into the add, delete and refresh methods, which
 * rebuild the tree and keep content.opf in step.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.managers.ExplorerNodeManager;
import kr.co.galnetra.epub.menu.ExplorerNode;
import kr.co.galnetra.epub.policy.TextOrderPolicy;
import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.providers.ExplorerContentProvider;
import kr.co.galnetra.epub.solution.providers.ExplorerLabelProvider;
import kr.co.galnetra.epub.solution.utils.CommonUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;
import kr.co.galnetra.epub.solution.utils.PreviewPartOpener;
import kr.co.galnetra.epub.solution.utils.ResourceUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.service.prefs.Preferences;

public class ProjectExplorerPart {

    /**
     * Created in createComposite and used by almost every method; refreshSmilFolder is the only
     * method that checks it for null or disposal before use.
     */
    TreeViewer treeViewer;
    private Image folderImage;
    private Image fileImage;
    /**
     * Parent folder of the install directory; together with projectName it gives the install
     * directory new File(projectPath, projectName). Set from preferences in createComposite and
     * resetProjectName.
     */
    String projectPath;
    /**
     * Name of both the workspace project and the install subfolder, so one value drives the
     * IProject lookup and the disk path.
     */
    String projectName;
    
    @Inject
    @Optional
    MApplication application;
    
    @Inject
    EPartService partService;
    
    @Inject
    EModelService modelService;
    
    private IPartListener partListener;

    /**
     * Element id used both when creating editor parts and when recognising an already open editor
     * in openEditorE4, so the two uses must stay equal.
     */
    String editorId = "kr.co.galnetra.epub.solution.parts.epubeditorpart";
    /**
     * Id of the MPartStack that receives new editors. Its tab activations drive the
     * preview-refresh listener registered in openEditorE4.
     */
    String partStackId = "kr.co.galnetra.epub.solution.parts.editpartstack";
    
    @Inject
    IEventBroker eventBroker;  // 이벤트 전달용

    @Inject
    ESelectionService selectionService;

    @Inject
    IEclipseContext context;

    /**
     * Guards ensureDoubleClickListener so the double-click listener is attached at most once per
     * instance, however often setup code runs.
     */
    private boolean dblListenerAdded = false;

    /**
     * Order matters: the viewer is built first, then the preferences are read, then the folder is
     * prepared, and only then does initMenuData run, because it needs both treeViewer and
     * projectPath/projectName. The button bar comes last so it sits below the tree in the
     * single-column layout.
     */
    @PostConstruct
    public void createComposite(Composite parent) {
        // A single column stacks the tree, which fills all spare space, above the button bar.
        parent.setLayout(new GridLayout(1, false));
    	IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    	IPath wsPath = root.getLocation();
    	GomsLogPart.log("📌 Workspace root location: " + wsPath.toOSString());

        // SWT.MULTI allows several rows to be selected, but every listener here uses only the
        // first selected element.
        treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        treeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        treeViewer.setContentProvider(new ExplorerContentProvider());
        treeViewer.setLabelProvider(new ExplorerLabelProvider());
        // Runs on every selection change, including programmatic setSelection calls from
        // initMenuData and reloadTextAndSelect. The current selection is published both as an
        // IResource selection and as the raw node.
        treeViewer.addSelectionChangedListener(event -> {
		    IStructuredSelection selection2 = (IStructuredSelection) treeViewer.getStructuredSelection();
		    Object selected = selection2.getFirstElement();
		    // 선택한 파일/폴더를 e4 선택 서비스와 파트 컨텍스트에 넘긴다 (메뉴의 파일 핸들러들이 받는다)
		    IStructuredSelection resources = selected == null ? StructuredSelection.EMPTY : new StructuredSelection(Adapters.adapt(selected, IResource.class));
		    selectionService.setSelection(resources);
		    context.set(IStructuredSelection.class, resources);
		    // ExplorerNode is set to null for any other selection, so handlers reading the context
		    // never see a node left over from an earlier selection.
		    context.set(ExplorerNode.class, selected instanceof ExplorerNode n ? n : null);
		    context.set(Object.class, selected);
		    // Selecting a folder only expands it one level; collapsing is left to the mouse
		    // listener below, which toggles the state.
		    if (selected instanceof ExplorerNode) {
		        ExplorerNode node = (ExplorerNode) selected;
		        if (node.isFolder()) {
		            treeViewer.expandToLevel(node, 1);
		        }
		    }
		});
        
        // 트리 아이템 클릭 시 폴더 펼치기/접기
		treeViewer.getTree().addMouseListener(new MouseAdapter() {
		    @Override
		    public void mouseDown(MouseEvent e) {
		        // Button 1 is the primary button. Right-clicks fall through, so opening the
		        // context menu does not toggle folders.
		        if (e.button != 1) return; // 왼쪽 클릭만 처리

		        Tree tree = (Tree) treeViewer.getTree();
		        // getItem returns null when the point hits empty tree space, which the null check
		        // below covers.
		        TreeItem item = tree.getItem(new Point(e.x, e.y));

		        if (item != null) {
		            Object data = item.getData();
		            if (data instanceof ExplorerNode) {
		                ExplorerNode node = (ExplorerNode) data;

		                if (node.isFolder()) {
		                    // Flips the current expansion state, so repeated left clicks on a
		                    // folder alternately open and close it.
		                    boolean expanded = treeViewer.getExpandedState(node);
		                    treeViewer.setExpandedState(node, !expanded);
		                }
		            }
		        }
		    }
		});
		
		// 트리 아이템 더블 클릭 시 파일 열기
        ensureDoubleClickListener();
        
        // The same preference node is read in handleDoubleClick and resetProjectName, so all three
        // see the same project settings.
        Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

		// The second argument is the default used when the key was never stored. The same defaults
		// are repeated in resetProjectName.
		projectName = prefs.get("ebook_project_name", "GomsBook"); 
		projectPath = prefs.get("ebook_project_folder", "C:\\1004.GomsBook\\01.EPub"); 
		
		System.out.println("📄 ProjectExplorerPart > projectName : " + projectName);
		System.out.println("📄 ProjectExplorerPart > projectPath : " + projectPath);
		
		GomsLogPart.log("📄 createComposite > ProjectExplorerPart > projectName : " + projectName);
		GomsLogPart.log("📄 createComposite > ProjectExplorerPart > projectPath : " + projectPath);
		
		EpubBuildUtil epubBuildUtil = new EpubBuildUtil();
        // Runs before initMenuData, which binds a workspace project to the same
        // projectPath/projectName directory.
        epubBuildUtil.createProjectFolder(projectPath,projectName);
        
        // A null parent means the tree is rebuilt without refreshing, selecting or expanding any
        // node.
        initMenuData(null);
        
        Composite tabButtons = new Composite(parent, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        tabButtons.setLayoutData(gridData);
        // Two equal-width columns with a single child, so the Reload button fills the left half of
        // the bar.
        tabButtons.setLayout(new GridLayout(2, true));
		
        Button refreshButton = new Button(tabButtons, SWT.PUSH);
        refreshButton.setText("\uD83D\uDD04 Reload");
        refreshButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Passes isRefresh=true, so the viewer refreshes labels after the new input is set. The
        // workspace binding is rechecked first because makeTreeData always runs it.
        refreshButton.addListener(SWT.Selection, event->{
        	makeTreeData(projectPath,projectName,true);
        });
	}
	
	/**
	 * Each call creates a new MenuManager and Menu for the tree control and rebuilds the whole
	 * input from the workspace. It then, when given a node, refreshes, selects and expands that
	 * node so it is visible after the rebuild.
	 */
	public void initMenuData(@Nullable ExplorerNode parent) {
		
		System.out.println("initMenuData()");
		GomsLogPart.log("📄 createComposite > ProjectExplorerPart > initMenuData()");
		createContextMenu(treeViewer);
        // 트리 입력
        makeTreeData(projectPath,projectName, false);
        
        if( parent!=null) {
        	System.out.println("initMenuData() parent.name : " + parent.name);
        	GomsLogPart.log("📄 createComposite > ProjectExplorerPart > initMenuData() parent.name : " + parent.name);
	        // Refreshes the node with label updates, selects it with reveal true, then opens one
	        // level so its direct children show.
	        treeViewer.refresh(parent, true); // source의 변경 사항 반영
	        treeViewer.setSelection(new StructuredSelection(parent), true);
	        
	        treeViewer.expandToLevel(parent, 1);
        }
	}
	
	/**
	 * 설치경로(projectPath\projectName)에 프로젝트가 실제로 존재하고,
	 * 워크스페이스 프로젝트의 location도 설치경로로 매칭되도록 보장한다.
	 * (중복 프로젝트/stale 프로젝트 방지)
	 */
	private void ensureWorkspaceProjectBoundToInstallPath(String projectName, File installProjectDir) throws CoreException {
	    // Works in three steps: replace a stale registration, create one if none exists, then open
	    // the project and sync it with disk.
	    IWorkspace ws = ResourcesPlugin.getWorkspace();
	    IWorkspaceRoot root = ws.getRoot();

	    IProject project = root.getProject(projectName);

	    // The expected location is compared as an OS string and case-insensitively. For example,
	    // C:\Books\Demo and c:\books\demo count as the same location.
	    IPath expected = new Path(installProjectDir.getAbsolutePath());

	    // 1) 이미 프로젝트가 존재하는 경우: location 매칭 검사
	    if (project.exists()) {
	        IPath current = project.getLocation(); // 실제 매핑된 위치

	        // A null location, which Eclipse reports for an unresolved location, counts both as a
	        // mismatch and as missing on disk, so either case forces re-registration.
	        boolean locationMismatch = (current == null) || !expected.toOSString().equalsIgnoreCase(current.toOSString());
	        boolean locationMissingOnDisk = (current == null) || !current.toFile().exists();

	        if (locationMismatch || locationMissingOnDisk) {
	            // 삭제 후 재생성 (중복/고립 프로젝트 제거)
	            // - 디스크 컨텐츠는 삭제하지 않음(deleteContent=false)
	            if (project.isOpen()) {
	                // The project is closed first, and then only its workspace registration is
	                // removed.
	                project.close(null);
	            }
	            project.delete(false, true, null); // force=true

	            // 그리고 설치경로로 새로 생성
	            IProjectDescription desc = ws.newProjectDescription(projectName);
	            desc.setLocation(expected);

	            // A fresh handle is fetched after deletion, then the project is created with the
	            // install directory as its explicit location.
	            project = root.getProject(projectName);
	            project.create(desc, null);
	        }
	    }

	    // 2) 없으면 그냥 설치경로로 생성
	    if (!project.exists()) {
	        // Reached only when the project was never registered, because the first block already
	        // recreates a stale one before this check.
	        IProjectDescription desc = ws.newProjectDescription(projectName);
	        desc.setLocation(expected);
	        project.create(desc, null);
	    }

	    // 3) open + sync
	    if (!project.isOpen()) {
	        // The project must be open for refreshLocal to work. DEPTH_INFINITE then picks up
	        // files added or removed on disk outside Eclipse before nodes are built.
	        project.open(null);
	    }
	    project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	/**
	 * Rebinds the workspace project, asks ExplorerNodeManager for a fresh node tree, sorts it, and
	 * sets it as the viewer input. Any CoreException is printed, and the viewer then keeps its
	 * previous input.
	 */
	private void makeTreeData(String projectPath,String projectName, boolean isRefresh) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		GomsLogPart.log("📌 Workspace location = " + root.getLocation().toOSString());

		IProject p = root.getProject(projectName);
		if (p.exists()) {
		    GomsLogPart.log("📌 Project location(WS) = " +
		        (p.getLocation() == null ? "null" : p.getLocation().toOSString()));
		} else {
		    GomsLogPart.log("📌 Project not registered in workspace yet: " + projectName);
		}

		GomsLogPart.log("📌 Install project dir = " + new File(projectPath, projectName).getAbsolutePath());
		
		try {
			
			File installProjectDir = new File(projectPath, projectName);
	        // Must precede createProjectNodeData, which reads the project from the workspace
	        // rather than from disk.
	        ensureWorkspaceProjectBoundToInstallPath(projectName, installProjectDir);
	        
			List<ExplorerNode> nodeList = ExplorerNodeManager.getInstance().createProjectNodeData(projectName);
			// Sorts in place, so the list returned by the manager must be mutable.
			sortExplorerNodeTree(nodeList);
			
			// With no viewer comparator, rows appear exactly in the order TextOrderPolicy
			// produced.
			treeViewer.setComparator(null); // 핵심: 기본 정렬 차단
			
			List<ExplorerNode> input = nodeList;
			
			// 최상단은 프로젝트 폴더이므로, 그 children을 input으로
		    ExplorerNode gomsBook = findNodeByName(nodeList, projectName);
		    if (gomsBook != null && gomsBook.isFolder()) {
		        // A project folder with null children yields an empty tree rather than falling
		        // back to the unwrapped list.
		        input = (gomsBook.getChildren() != null) ? gomsBook.getChildren() : List.of();
		    }
	
		    treeViewer.setInput(input);
			
			if( isRefresh) treeViewer.refresh(true);
			
		} catch (CoreException e) {
			e.printStackTrace();
		}
				
	}
	
	private void ensureDoubleClickListener() {
		// Setting the flag before adding the listener keeps any re-entrant call from adding a
		// second listener.
		if (dblListenerAdded) return;  // 이미 추가된 경우 중복 방지
		dblListenerAdded = true;

		// Only ExplorerNode elements are handled. Font and XML files are ignored here, and
		// everything else goes to handleDoubleClick.
		treeViewer.addDoubleClickListener(event -> {
		    IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		    Object element = selection.getFirstElement();

		    if (element instanceof ExplorerNode) {
		        ExplorerNode node = (ExplorerNode) element;
		        // 더블클릭 제한 확장자 처리
		        if (isRestrictedExtension(node)) {
		            System.out.println("❌ 더블클릭 제한된 파일입니다: " + node.name);
		            return; // 더블클릭 제한 파일은 처리 중단
		        }
		        handleDoubleClick(node);
		    }
		});
	}
	
	/**
     * 최상위부터 모든 children을 재귀적으로 탐색하여
     * children != null && !isEmpty() 일 때만 TextOrderPolicy 기준으로 정렬한다.
     */
    public void sortExplorerNodeTree(List<ExplorerNode> nodes) {
	    nodes.sort(TextOrderPolicy.explorerNodeComparator());
	    for (ExplorerNode node : nodes) {
	        if (node.children != null && !node.children.isEmpty()) {
	            sortExplorerNodeTree(node.children);
	        }
	    }
	}

	// 더블클릭이 제한된 확장자 판단 (XML, 폰트)
	private boolean isRestrictedExtension(ExplorerNode node) {
	    // Only file nodes that carry an IFile are checked; folders and nodes without a workspace
	    // file are never restricted. The name is lowercased first, so Font.WOFF2 matches.
	    if (!node.isFolder && node.iFile != null) {
	        String name = node.name.toLowerCase();
	        return name.endsWith(".xml") ||
	               name.endsWith(".ttf") ||
	               name.endsWith(".otf") ||
	               name.endsWith(".woff") ||
	               name.endsWith(".woff2");
	    }
	    return false;
	}
	
	private boolean isMp3Extension(ExplorerNode node) {
	    // Lowercased first, so Intro.MP3 is treated as audio too.
	    String name = node.name.toLowerCase();
	    return name.endsWith(".mp3");
	}
	
	private boolean isImgExtension(ExplorerNode node) {
	    // A null name becomes the empty string, which matches no extension, so the method returns
	    // false.
	    String name = (node.name == null) ? "" : node.name.toLowerCase();
	    return name.endsWith(".png")
	        || name.endsWith(".jpg")
	        || name.endsWith(".jpeg")
	        || name.endsWith(".gif")
	        || name.endsWith(".bmp");
	}

	private void openFileDialog() {
	}
	
	/**
     * 트리 UI의 컨텍스트 메뉴를 생성하고 설정한다.
     * 선택된 노드가 폴더인지 파일인지, 그리고 상위 폴더 이름에 따라 메뉴 항목을 구성한다.
     */
	private void createContextMenu(TreeViewer viewer) {
	    MenuManager menuMgr = new MenuManager();
	    Menu menu = menuMgr.createContextMenu(viewer.getControl());
	    viewer.getControl().setMenu(menu);
	    menuMgr.setRemoveAllWhenShown(true);
	    menuMgr.addMenuListener(manager -> {
	        IStructuredSelection selection = viewer.getStructuredSelection();
	        Object selected = selection.getFirstElement();
	        if (selected == null) return;
	        
	        ExplorerNode parentNode =((ExplorerNode)selected).getParent();
	        String parentName = parentNode.name;
	        
	        // A folder always gets the Add File action. The Text folder also gets New xhtml, which
	        // receives the folder's parent rather than the folder itself.
	        if (selected instanceof ExplorerNode && ((ExplorerNode) selected).isFolder()) {
	            // 폴더 노드인 경우: 해당 폴더에 파일 추가
	            final ExplorerNode folderNode = (ExplorerNode) selected;
	            manager.add(new AddFileToFolderAction(this, "Add File to Folder", folderNode));
	            
	            if("Text".equals(folderNode.name)) {
	            	menuMgr.add(new NewXhtmlAction(this, "New xhtml", viewer, parentNode));
	            }
	            
	        } else if (selected instanceof ExplorerNode && !((ExplorerNode) selected).isFolder) {
	        	System.out.println(((ExplorerNode) selected).getIFile().getName());
	        	System.out.println(((ExplorerNode) selected).getParent().name);
	        	// 파일 노드인 경우
	            final ExplorerNode fileNode = (ExplorerNode) selected;
	            
	            // Files inside a folder named exactly Text get the new, SMIL-view and xhtml
	            // actions. Files in a folder named Smil get the narration player instead.
	            if("Text".equals(parentName)) {//Text폴더
		            menuMgr.add(new NewXhtmlAction(this, "New xhtml", viewer, parentNode));
		            
		            menuMgr.add(new ShowSmilAction(this, "음성보기(Smil)", viewer));
		            
		            // contains matches .xhtml anywhere in the name, not only as the suffix.
		            if(!fileNode.isFolder() && (fileNode.name.contains(".xhtml"))) {
		            	menuMgr.add(new RenameXhtmlAction(this, "다른이름으로 변경하기", viewer));
		            	menuMgr.add(new SaveXhtmlAsAction(this, "다른이름으로 저장하기", viewer, fileNode));
		            	menuMgr.add(new OrganizeIdsAction(this, "id 정리하기", viewer));
		            }
	            }//Text폴더
	            else if("Smil".equals(parentName)) {//Smil폴더
	            	menuMgr.add(new NarrationPlayerAction(this, "음성 Player", viewer));
	            }
	            
	            // content.opf is never offered for deletion or rotation. Other files always get
	            // Delete, plus Rotate when CommonUtil classifies the name as an image.
	            if( !"content.opf".equals(((ExplorerNode) selected).name) ) {
	            	if(CommonUtil.isImageFile(((ExplorerNode) selected).name.toString())) {
	            		menuMgr.add(new RotateImageAction(this, "🌀이미지 회전", viewer, selected));
	            	}
	            	menuMgr.add(new DeleteResourcesAction(this, "삭제", viewer));
	            }
	        }
	    });
	}
	
	/**
	 * Rotates the file on disk by 90 degrees through ResourceUtil. IOException is only printed,
	 * and no workspace refresh happens here.
	 */
	public void rotatePreviewImage(ExplorerNode node) {
	    IFile file = node.getIFile();
	    String filePath = null;
	    if (file != null && file.exists()) {
	        
	        filePath = file.getLocation().toOSString();
	    }
	    File realFile = new File(filePath);
	    try {
	        // 실제 이미지 파일을 회전하여 덮어쓰기
	        ResourceUtil.rotateImageFile(realFile, 90);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * 선택된 파일을 폴더에 복사하고 OPF에 등록한다.
	 * 같은 이름의 파일이 이미 있으면 경고 후 중단한다.
	 * @param folderNode 복사할 위치를 포함하는 폴더 노드
	 */
	final void openFileDialogAndCopyTo(ExplorerNode folderNode) {
	    System.out.println("openFileDialogAndCopyTo() : " + folderNode.name);

	    FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
	    dialog.setText("Select File to Add");
	    String selectedPath = dialog.open();
	    // FileDialog.open returns null when the dialog is cancelled.
	    if (selectedPath == null) return;

	    File sourceFile = new File(selectedPath);
	    if (!sourceFile.exists()) return;

	    IContainer container = folderNode.getContainer(); // IFolder 또는 IProject
	    // The destination keeps the source file's name inside the folder node's container.
	    IFile destFile = container.getFile(new Path(sourceFile.getName()));

	    try {
	        // 이미 존재하면 경고 후 종료
	        if (destFile.exists()) {
	            MessageDialog.openWarning(Display.getDefault().getActiveShell(),
	                "File Exists", "파일이 이미 존재합니다: " + destFile.getName());
	            return;
	        }

	        // Eclipse 리소스로 복사
	        try (FileInputStream fis = new FileInputStream(sourceFile)) {
	            // The stream is closed by try-with-resources even when create fails.
	            destFile.create(fis, true, null);
	        }

	        // OPF 업데이트
	        String href = container.getProjectRelativePath()
	                .append(destFile.getName()).toString()
	                .substring("OEBPS/".length());
	        // Every character other than an ASCII letter, digit or Hangul syllable becomes an
	        // underscore. For example, my pic.png becomes my_pic_png.
	        String id = destFile.getName().replaceAll("[^a-zA-Z0-9가-힣]", "_");
	        boolean isXhtml = destFile.getName().toLowerCase().endsWith(".xhtml");
	        boolean isCss = destFile.getName().toLowerCase().endsWith(".css");
	        boolean isImage = destFile.getName().toLowerCase().endsWith(".jpg");

	        // Only xhtml files are flagged as scripted, and no entry is marked non-linear.
	        boolean addToScripted = isXhtml;
	        boolean addToLinearNo = false;

	        OpfNcxUpdater.addFileToOpf(
	            container.getProject().getFile("OEBPS/content.opf"),
	            id, href,
	            OpfNcxUpdater.getMediaType(destFile.getName()),
	            isXhtml,
	            addToScripted,
	            addToLinearNo
	        );

	        // The new node is appended to the existing folder node instead of rebuilding the tree,
	        // and refresh redraws the viewer from it.
	        ExplorerNode newNode = new ExplorerNode(destFile.getName(), destFile);
	        folderNode.addChild(newNode);
	        treeViewer.refresh();

	    } catch (CoreException | IOException e) {
	        // Any copy or manifest failure is shown in an error dialog. The file may already have
	        // been created by then.
	        MessageDialog.openError(Display.getDefault().getActiveShell(),
	            "Error", "파일 복사 실패: " + e.toString());
	    }
	}
	
	/**
	 * Unlike openFileDialogAndCopyTo, an existing file with the same name is deleted and replaced.
	 * The target folder is resolved as a top-level folder of the project named after the node.
	 */
	private void openFileDialogAndAdd(ExplorerNode folderNode) {
	    Shell shell = Display.getDefault().getActiveShell();
	    FileDialog dialog = new FileDialog(shell, SWT.OPEN);
	    dialog.setText("Select File to Add");

	    String selectedPath = dialog.open();
	    if (selectedPath == null) return;

	    try {
	        File sourceFile = new File(selectedPath);
	        String fileName = sourceFile.getName();
	        
	        // 대상 위치 폴더
	        String projectName = EpubPreferenceManager.getInstance().getProjectName();
	        IFolder iFolder = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getFolder(folderNode.name);
	        IFile destFile = iFolder.getFile(fileName);

	        try (InputStream input = new FileInputStream(sourceFile)) {
	            if (destFile.exists()) {
	                destFile.delete(true, null); // 기존 파일 제거
	            }
	            destFile.create(input, true, null);
	        }

	        // 🔧 href는 OEBPS/ 이후의 상대 경로
	        String href = iFolder.getProjectRelativePath()
                .append(fileName)
                .toString()
                .substring("OEBPS/".length());

	        // Only ASCII letters and digits are kept here, so a.b.css becomes a_b_css.
	        // addToScripted is true for every file type.
	        String id = fileName.replaceAll("[^a-zA-Z0-9]", "_");
	        boolean isXhtml = fileName.toLowerCase().endsWith(".xhtml");
	        boolean addToScripted = true;
	        boolean addToLinearNo = false;

	        // 📌 OPF 갱신
	        OpfNcxUpdater.addFileToOpf(
	            iFolder.getProject().getFile("OEBPS/content.opf"),
	            id,
	            href,
	            OpfNcxUpdater.getMediaType(fileName),
	            isXhtml,
	            addToScripted,
	            addToLinearNo
	        );

	        // 🌲 트리뷰 반영
	        ExplorerNode newNode = new ExplorerNode(fileName, destFile);
	        folderNode.addChild(newNode);
	        treeViewer.refresh();

	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}

	/**
	 * Folders only log. For files, the project named by EpubBuildUtil is refreshed first, so
	 * exists() reflects disk. The file is then dispatched: MP3 goes to the SMIL part, images to
	 * the preview, and everything else to the editor.
	 */
	private void handleDoubleClick(ExplorerNode node) {
	    if (node.isFolder()) {
	        System.out.println("폴더 더블 클릭: " + node.name);
	    } else {
	        System.out.println("아이템 더블 클릭: " + node.name);
	        Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
	        String projectFolder = prefs.get("ebook_project_folder","");
	        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	        IProject project = root.getProject(EpubBuildUtil.getProjectName());

	        try {
	            // A refresh failure is printed, and the existence check below still runs against
	            // the old workspace state.
	            project.refreshLocal(IResource.DEPTH_INFINITE, null);
	        } catch (CoreException e) {
	            e.printStackTrace();
	        }

	        IFile file = node.getIFile();
	        System.out.println("📄 IFile 존재 여부: " + (file != null));
	        System.out.println("📄 워크스페이스 기준 exists(): " + file.exists());
	        System.out.println("📄 IFile.getFullPath(): " + file.getFullPath());
	        System.out.println("📄 실제 파일 시스템 경로: " + file.getLocation());
	        System.out.println("📄 실제 파일 시스템 경로getRawLocation: " + file.getRawLocation());

	        System.out.println("아이템 Name : " + file.getName());
	        System.out.println("projectFolder : " + projectFolder);
	        System.out.println("아이템 filePath#1 : " + file.getFullPath());
	        // Extension checks run in a fixed order: MP3 first, then image. Any other existing
	        // file opens in the editor with its OS path.
	        if (file != null && file.exists()) {
	            String filePath = file.getLocation().toOSString();
	            System.out.println("아이템 filePath#2 : " + filePath);

	            if (isMp3Extension(node)) {
	                // mp3 파일 더블클릭 시 음성스크립트 에디터 열기
	                openEditorSmilPart(node);
	            } else if(isImgExtension(node)) {//이미지 파일인 경우 PreviewPart 오픈
	            	openPreviewPartFromImage(node);
	            }else {
	            	// 그 외 파일은 에디터 오픈
	            	openEditorE4(editorId,filePath); // E4 모델 기반 에디터 오픈
	            }
	        } else {
	            System.out.println("아이템 filePath : 파일없음");
	        }
	    }
	}
	
	/**
	 * A file without a workspace location is passed on as a null path.
	 */
	final void openPreviewPartFromImage(ExplorerNode selectedItem) {
		IFile file = selectedItem.getIFile();
		String filePath =
			      (file != null && file.getLocation() != null) ? file.getLocation().toOSString() : null;
		  PreviewPartOpener.openImagePreview(application, partService, modelService, filePath);
	}
	
	/**
	 * Builds a bare node that carries only a name derived from the MP3 file. For example, if the
	 * extracted chapter id is chapter1, the node is named chapter1.xhtml. That node is handed to
	 * EpubPartManager.
	 */
	private void openEditorSmilPart(ExplorerNode selectedItem) {

		String chapterFileName = CommonUtil.extractChapterIdFromMp3Name(selectedItem.name);
		ExplorerNode chapterNode = new ExplorerNode();
		chapterNode.name = chapterFileName+".xhtml";
		
		EpubPartManager.getInstance().moveSmilPart(application, partService, modelService, chapterNode);
	}
	
	/**
	 * First looks for an editor part with this id whose persisted filePath equals the requested
	 * path. A match is activated, re-shown if hidden, and refreshed. Otherwise a new part is
	 * created in the edit stack. Both paths post gomsbook/preview/refresh with file and path keys.
	 */
	private void openEditorE4(String editorId, String filePath) {
		
		System.out.println("filePath editorId : kr.co.galnetra.epub.solution.parts.epubeditorpart");
		System.out.println("partService : " + partService);
		System.out.println("editorId : " + editorId);
		System.out.println("filePath : " + filePath);
		
		 // 이미 열려있는 파트인지 확인
		for (MPart part : partService.getParts()) {
	        if (editorId.equals(part.getElementId())) {
	        	System.out.println("여기를 타는가요#1");
	        	// Reads the key written below when the part was created, so reuse depends on that
	        	// exact string.
	        	String openedPath = (String) part.getPersistedState().get("filePath");
		        // Plain equals, so the same file reached through different case or separators
		        // opens a second editor.
		        if (filePath.equals(openedPath)) {
		        	System.out.println("여기를 타는가요#2");
		            System.out.println("여기를 타는가요#4");
		            // A part that is rendered and visible only needs activating. Otherwise
		            // ensureRenderedAndShown re-renders it and re-attaches it to the stack if
		            // detached.
		            if (part.isToBeRendered() && part.isVisible()) {
		                partService.showPart(part, EPartService.PartState.ACTIVATE);
		            } else {
		                ensureRenderedAndShown(part, this.partStackId);
		            }
		            Object obj = part.getObject();
		            if (obj instanceof EpubEditorPart) {
		                EpubEditorPart editor = (EpubEditorPart) obj;
		                editor.onFocus();
		                editor.setFilePath(filePath);
		            }
		            // 열려있던 파일의 IFile을 찾는다
		            IFile iFile = null;
		            // Resolves the stored path first as a filesystem location, then as a workspace
		            // path, the same order toIFile uses.
		            if (openedPath != null) {
		                Path p = new Path(openedPath);
		                iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(p);
		                if (iFile == null || !iFile.exists()) {
		                    iFile = ResourcesPlugin.getWorkspace().getRoot().getFile(p);
		                }
		            }
		            
		      // Uses the resolved file's location when there is one, otherwise the requested path
		      // as given.
		      final String absPath =
	                    (iFile != null && iFile.getLocation() != null)
	                        ? iFile.getLocation().toOSString()
	                        : filePath;
		      
	            // 프리뷰 갱신 이벤트
	            eventBroker.post("gomsbook/preview/refresh", Map.of("file", iFile, "path", absPath));
		            return;
		        }
		        System.out.println("여기를 타는가요#10");
	        }
	    }

	    System.out.println("다시 연결하기입니다.");
	    
	    // 일치하는 게 없다면 새로 생성
	    MPart part = partService.createPart(editorId);
	    part.setElementId(editorId);
	    part.setContributionURI("bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.EpubEditorPart");
	    part.getPersistedState().put("filePath", filePath);
	    part.getPersistedState().put("persistState", "true");
	    part.getTags().add("Editor");

	    // If the stack is missing, the part is neither added nor shown. The editor then only gets
	    // setFilePath when getObject returns an instance.
	    MPartStack partStack = (MPartStack) modelService.find(partStackId, application); 
	    if (partStack != null) {
	        partStack.getChildren().add(part);
	       
	        partService.showPart(part, EPartService.PartState.ACTIVATE);
	    } else {
	        System.out.println("PartStack with ID " + partStackId + " not found.");
	    }
	    
	    EpubEditorPart editor = (EpubEditorPart) part.getObject();
	    if (editor != null) {
	        editor.setFilePath(filePath);
	    }
	    
	    Path p = new Path(filePath);
	    IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(p);
	    // 새 파일을 열었다고 알림
	    eventBroker.post("gomsbook/preview/refresh", Map.of("file", iFile, "path", filePath));
	    
	    // 편집 스택의 탭 전환 시 프리뷰를 갱신하는 리스너를 한 번만 등록
	    MPartStack targetStack = (MPartStack) modelService.find(partStackId, application);
	    // The listener flag lives in the stack's transient data, so it is shared by any code that
	    // checks the same stack, not just this instance.
	    if (targetStack == null) return;

	    // 기존 리스너가 이미 붙어있다면 추가 금지
	    if (Boolean.TRUE.equals(targetStack.getTransientData().get("preview.listener.bound"))) return;

	    // Reacts only to activations of the selected part in the target stack, so switching editor
	    // tabs updates the preview the same way opening an editor does.
	    this.partService.addPartListener(new IPartListener() {
	    	// Holds the last part handled, to drop repeated activations of one part. Switching A,
	    	// then B, then back to A still fires for A.
	    	private MPart lastActivatedInTarget;
	      @Override
	      public void partActivated(MPart part) {
	    	  // 1) 타겟 스택 안의 파트만
	          MElementContainer<?> container = part.getParent();
	          // The parent is compared by identity with the stack found above.
	          if (container != targetStack) return;

	          // 2) 그 스택 안에서도 "선택된 파트"일 때만 실행 (탭 눌러서 보이는 파트)
	          if (targetStack.getSelectedElement() != part) return;

	          // 3) 같은 active가 연속으로 들어오는 경우 중복 방지
	          if (part == lastActivatedInTarget) return;
	          lastActivatedInTarget = part;
	        // 현재 활성화된 파트에서 파일을 얻는다.
	        Object fileRef = part.getTransientData().get("currentFile");
	        if (fileRef == null && part.getObject() instanceof EpubEditorPart) {
	          EpubEditorPart ep = (EpubEditorPart) part.getObject();
	          fileRef = ep.getFile();
	        }
	        if (fileRef == null) return;
  
	        IFile iFileTmp;
	        final String absPath;
	        // The reference may be an IFile or a path string; any other type ends the handler
	        // without posting.
	        if (fileRef instanceof IFile) {
	            IFile f = (IFile) fileRef;
	            iFileTmp = f;
	            // Files without a filesystem location fall back to their workspace full path.
	            absPath = (f.getLocation() != null) ? f.getLocation().toOSString() : f.getFullPath().toString();
	          } else if (fileRef instanceof String) {
	            absPath = (String) fileRef;
	            // 워크스페이스 파일인지 먼저 시도
	            Path p = new Path(absPath);
	            iFileTmp = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(p);
	          } else {
	            return;
	          }

	        // 4) 에디터가 열릴 때와 동일한 이벤트를 쏜다.
	        System.out.println("[PREVIEW_REFRESH] file=" + (iFileTmp != null ? iFileTmp.getName() : "null") + " path=" + absPath);
	        eventBroker.post("gomsbook/preview/refresh", Map.of(
	          "file", iFileTmp,
	          "path", absPath
	        ));
	      }
  
	      @Override public void partBroughtToTop(MPart part) {}
	      @Override public void partDeactivated(MPart part) {}
	      @Override public void partHidden(MPart part) {}
	      @Override public void partVisible(MPart part) {}
	    });
	    
	    // The flag is set after the listener is added, so later calls return early at the check
	    // above.
	    targetStack.getTransientData().put("preview.listener.bound", Boolean.TRUE);
	}
	
	// 절대경로 또는 워크스페이스 경로를 IFile로 변환 (없으면 null)
	private static IFile toIFile(String absOrWsPath) {
	    if (absOrWsPath != null && !absOrWsPath.isEmpty()) {
	        Path path = new Path(absOrWsPath);
	        IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
	        if (iFile != null && iFile.exists()) {
	            return iFile;
	        }
	        iFile = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
	        if (iFile != null && iFile.exists()) {
	            return iFile;
	        }
	        return null;
	    }
	    return null;
	}
	
	 /**
	  * Rebuilds the tree once, looks up the first node named smil in any case, and if one is found
	  * rebuilds again with that node selected and expanded.
	  */
	 public void refreshSmilFolder(String targetSmil) {
	        System.out.println("refreshSmilFolder() 호출");

	        // 아직 생성도 안 됐으면 아무 것도 안 함
	        if (this.treeViewer == null || this.treeViewer.getTree().isDisposed())
	            return;

	        initMenuData( null);
	        
	        Object root = treeViewer.getInput();
	        ExplorerNode smilNode = findNodeByName(root,"Smil");
            
	        if(smilNode != null) {
	        	initMenuData(smilNode);
	        }
	    }
    
	 // 트리 구조에서 이름으로 찾기 (초기 input이 List 또는 ExplorerNode일 수 있음)
	    private ExplorerNode findNodeByName(Object parent, String name) {
	        if (parent instanceof List<?>) {
	            for (Object item : (List<?>) parent) {
	                ExplorerNode result = findNodeByName(item, name);
	                if (result != null) {
	                    return result;
	                }
	            }
	        } else if (parent instanceof ExplorerNode) {
	            ExplorerNode node = (ExplorerNode) parent;
	            if (name.equalsIgnoreCase(node.name)) {
	                return node;
	            }
	            List<ExplorerNode> children = node.getChildren();
	            if (children != null) {
	                for (ExplorerNode child : children) {
	                    ExplorerNode result = findNodeByName(child, name);
	                    if (result != null) {
	                        return result;
	                    }
	                }
	            }
	        }
	        return null;
	    }
    
    @Focus
    public void setFocus() {
    }
    
    /**
     * Empty, so nothing is stored when the workbench persists this part.
     */
    @Persist
    public void save() {
    }

    /**
     * Builds a fixed tree of handles without checking whether the files exist. A failed refresh is
     * printed and the build continues. Arrays.asList gives a fixed-size list: it can be sorted,
     * but not grown.
     */
    private List<ExplorerNode> createSampleData(String projectName) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject project = root.getProject(projectName);
        try {
            project.refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (CoreException e) {
            e.printStackTrace();
            System.err.println("⚠️ 프로젝트 리소스 새로고침 실패: " + e.getMessage());
        }
        // META-INF
        IFolder metaInfFolder = project.getFolder("META-INF");
        ExplorerNode metaInf = new ExplorerNode("META-INF", new ArrayList<>(), metaInfFolder);
        metaInf.addChild(new ExplorerNode("container.xml", metaInfFolder.getFile("container.xml")));
        // OEBPS > Fonts
        IFolder fontsFolder = project.getFolder("OEBPS/Fonts");
        ExplorerNode fonts = new ExplorerNode("Fonts", new ArrayList<>(), fontsFolder);
        fonts.addChild(new ExplorerNode("spoqahansansneobold.otf", fontsFolder.getFile("spoqahansansneobold.otf")));
        fonts.addChild(new ExplorerNode("spoqahansansneolight.otf", fontsFolder.getFile("spoqahansansneolight.otf")));
        fonts.addChild(new ExplorerNode("spoqahansansneomedium.otf", fontsFolder.getFile("spoqahansansneomedium.otf")));
        fonts.addChild(new ExplorerNode("spoqahansansneoregular.otf", fontsFolder.getFile("spoqahansansneoregular.otf")));
        fonts.addChild(new ExplorerNode("spoqahansansneothin.otf", fontsFolder.getFile("spoqahansansneothin.otf")));
        // OEBPS > Images
        IFolder imagesFolder = project.getFolder("OEBPS/Images");
        ExplorerNode images = new ExplorerNode("Images", new ArrayList<>(), imagesFolder);
        images.addChild(new ExplorerNode("cover.jpg", imagesFolder.getFile("cover.jpg")));
        images.addChild(new ExplorerNode("chapter1.jpg", imagesFolder.getFile("chapter1.jpg")));
        images.addChild(new ExplorerNode("chapter2.jpg", imagesFolder.getFile("chapter2.jpg")));

        // OEBPS > Styles
        IFolder stylesFolder = project.getFolder("OEBPS/Styles");
        ExplorerNode styles = new ExplorerNode("Styles", new ArrayList<>(), stylesFolder);
        styles.addChild(new ExplorerNode("sgc-nav.css", stylesFolder.getFile("sgc-nav.css")));
        styles.addChild(new ExplorerNode("Style0001.css", stylesFolder.getFile("Style0001.css")));

        // OEBPS > Text
        IFolder textFolder = project.getFolder("OEBPS/Text");
        ExplorerNode text = new ExplorerNode("Text", new ArrayList<>(), textFolder);
        text.addChild(new ExplorerNode("cover.xhtml", textFolder.getFile("cover.xhtml")));
        text.addChild(new ExplorerNode("index.xhtml", textFolder.getFile("index.xhtml")));
        text.addChild(new ExplorerNode("nav.xhtml", textFolder.getFile("nav.xhtml")));
        text.addChild(new ExplorerNode("chapter1.xhtml", textFolder.getFile("chapter1.xhtml")));
        text.addChild(new ExplorerNode("chapter2.xhtml", textFolder.getFile("chapter2.xhtml")));
        // OEBPS
        IFolder oebpsFolder = project.getFolder("OEBPS");
        ExplorerNode oebps = new ExplorerNode("OEBPS", new ArrayList<>(), oebpsFolder);
        oebps.addChild(fonts);
        oebps.addChild(images);
        oebps.addChild(styles);
        oebps.addChild(text);
        oebps.addChild(new ExplorerNode("content.opf", oebpsFolder.getFile("content.opf")));

        return Arrays.asList(metaInf, oebps);
    }


    /**
     * Adds a child only for files that exist in the workspace; missing ones are logged and
     * skipped.
     */
    private void addIfExists(ExplorerNode parent, String filename, IContainer folder) {
        IFile file = folder.getFile(new Path(filename));
        if (file.exists()) {
            parent.addChild(new ExplorerNode(filename, file));
        } else {
            System.out.println("⚠️ 파일 없음 (스킵): " + file.getFullPath());
        }
    }
    

    /**
     * Deletes the file if present, removes its manifest entry using the same href and id rules as
     * openFileDialogAndAdd, then detaches the node from its parent. No viewer refresh happens
     * here, and any exception is only printed.
     */
    private void deleteFileNode(ExplorerNode deleteNode) {
        try {
           IFile file = deleteNode.getIFile();
           
           // 파일 실제 삭제
           if(file.exists()) file.delete(true, null);

           // replace removes every occurrence of OEBPS/, so OEBPS/Text/a.xhtml becomes
           // Text/a.xhtml.
           String href = file.getProjectRelativePath().toString().replace("OEBPS/", "");
           String id = file.getName().replaceAll("[^a-zA-Z0-9]", "_");
           
           IFile opf = file.getProject().getFile("OEBPS/content.opf");
           OpfNcxUpdater.removeFileFromOpf(
        		   opf,
                   id, href
           );
           ExplorerNode parent = deleteNode.getParent();
           if (parent != null) {
               parent.getChildren().remove(deleteNode);
           }

       } catch (Exception e) {
           e.printStackTrace();
       }
    }
    
    /**
     * 파일 추가 또는 삭제 시 메뉴를 refresh하기 위해 호출함.
     */
	final void refreshMenu(ExplorerNode explorerNode) {
		
		ExplorerNode parent = explorerNode.getParent();
		this.initMenuData(parent);
		
	}

	// ===================== File Action Implementations =====================
	final void handleAddNewFile(ExplorerNode parent) {
		System.out.println("handleAddNewFile() 시작하기");
		File textFolder = new File(EpubBuildUtil.getProjectOEBPSSubFolder("Text"));
		System.out.println("handleAddNewFile() textFolder.toPath() : "+textFolder.toPath());
		String projectName = EpubPreferenceManager.getInstance().getProjectName();
		System.out.println("handleAddNewFile() projectName: " + projectName);
		if (textFolder.exists()) {
			// Text 폴더에 다음 챕터 파일 생성
			String targetXhtmlFileName = EpubBuildUtil.createNextChapterFile(textFolder);
			ExplorerNode targetExplorerNode = ExplorerNodeManager.getInstance().getNode(targetXhtmlFileName);
			initMenuData(targetExplorerNode);
		}
	}

	final void handleDeleteFile(ExplorerNode deleteFileNode) {
		deleteFileNode(deleteFileNode); 
	}
	
	
	/**
	 * UIEventTopic delivers on the UI thread. The modal information dialog blocks until closed, so
	 * the SMIL refresh runs only after the user dismisses it.
	 */
	@Inject
	@Optional
	public void subscribe(
	        @org.eclipse.e4.ui.di.UIEventTopic("project_explorer/refresh") org.osgi.service.event.Event event
	) {
		System.out.println("subscribe() 여기로 오나요?????");
	    // 이벤트 데이터(선택)
	    String targetSmil = (String) event.getProperty(IEventBroker.DATA);
	    System.out.println("받은 SMIL: " + targetSmil);
	    
	    MessageDialog.openInformation(
	            treeViewer.getControl().getShell(),
	            "Smil생성 완료",
	            "✅ Smil폴더 Reload 후 확인부탁드립니다."
	        );
	    
	    refreshSmilFolder(targetSmil);
	}
	
	//설정 페이지에서 프로젝트 이름이 변경되었을 때 처리하는 로직
    public void resetProjectName() {
    	Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
		projectName = prefs.get("ebook_project_name", "GomsBook"); // 기본값 설정 가능
		projectPath = prefs.get("ebook_project_folder", "C:\\1004.GomsBook\\01.EPub"); // 기본값 설정 가능
		System.out.println("📄 ProjectExplorerPart > projectName : " + projectName);
		System.out.println("📄 ProjectExplorerPart > projectPath : " + projectPath);
		GomsLogPart.log("📄 ProjectExplorerPart > projectName : " + projectName);
		GomsLogPart.log("📄 ProjectExplorerPart > projectPath : " + projectPath);
		
		EpubBuildUtil epubBuildUtil = new EpubBuildUtil();
        epubBuildUtil.createProjectFolder(projectPath, this.projectName);
        
        // 기존 프로젝트 탐색기 UI 초기화 로직 실행
        refreshProjectExplorer(null); // UI 갱신
    }

    public void refreshProjectExplorer(ExplorerNode explorerNode) {
        initMenuData(explorerNode);//메뉴를 refresh하기 위해서 호출함.
    }
    
    /**
     * Add, Delete 이벤트가 있을 경우에,
     * View 컴포넌트에 적용하기 위함.
     */
    @Inject
    @Optional
    public void onMenuRefresh(@UIEventTopic("gomsbook/menu/refresh") Map<String,Object> data) {
    	System.out.println("MENU_REFRESH 받는 부분 시작입니다.");
    	var node = (ExplorerNode) data.get("node");
    	System.out.println("folder : " + node.getIFile().getName());
    	refreshProjectExplorer(node);
    }

    /**
     * Marks the part rendered and visible, puts it back into the edit stack only when it has no
     * parent, then activates it.
     */
    private void ensureRenderedAndShown(MPart part, String partStackId) {
        part.setToBeRendered(true);
        part.setVisible(true);

        MPartStack stack = (MPartStack) modelService.find(partStackId, application);
        if (stack != null && part.getParent() == null) {
            stack.getChildren().add(part);
        }

        partService.showPart(part, EPartService.PartState.ACTIVATE);
    }
    
    /**
     * 디스크의 파일 변화를 ProjectExplorer에 반영하고 대상 파일을 선택한다.
     * @param projectPath 프로젝트 상위 경로
     * @param projectName 프로젝트 이름
     * @param textFileName 선택할 파일 이름
     */
    public void reloadTextAndSelect(String projectPath, String projectName, String textFileName) {
        Display.getDefault().asyncExec(() -> {
            try {
                // 1) 프로젝트 리프레시(디스크 -> 워크스페이스 반영)
                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                if (project != null && project.exists()) {
                    if (!project.isOpen()) project.open(null);
                    project.refreshLocal(IResource.DEPTH_INFINITE, null);
                }

                // 2) 트리 재생성
                makeTreeData(projectPath, projectName, true);

                // 3) 대상 노드 찾아서 펼치고 선택
                ExplorerNode targetNode = findNodeByTextFileName(textFileName);
                if (targetNode != null) {
                	treeViewer.expandToLevel(targetNode, 0);
                    treeViewer.setSelection(new StructuredSelection(targetNode), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * treeViewer의 현재 모델에서 name이 textFileName인 노드를 찾는다.
     */
    private ExplorerNode findNodeByTextFileName(String textFileName) {
        Object input = treeViewer.getInput();

        if (input instanceof List<?>) {
            for (Object o : (List<?>) input) {
                if (o instanceof ExplorerNode) {
                    ExplorerNode hit = findNodeRec((ExplorerNode) o, textFileName);
                    if (hit != null) return hit;
                }
            }
            return null;
        }

        if (input instanceof ExplorerNode) {
            return findNodeRec((ExplorerNode) input, textFileName);
        }

        return null;
    }

    /**
     * Only file nodes can match, ignoring case, but folders are still descended in depth-first
     * order, so the first matching file wins.
     */
    private ExplorerNode findNodeRec(ExplorerNode node, String textFileName) {
        if (node == null) return null;

        // 1) 현재 노드 검사 (파일만)
        if (!node.isFolder() && textFileName.equalsIgnoreCase(node.name)) {
            return node;
        }

        // 2) 자식 순회
        if (node.getChildren() != null) {
            for (ExplorerNode c : node.getChildren()) {
                ExplorerNode hit = findNodeRec(c, textFileName);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
