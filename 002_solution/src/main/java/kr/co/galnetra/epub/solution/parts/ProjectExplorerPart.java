/*
 * Shows an EPUB project's workspace folders as a tree in an Eclipse 4 part, and opens, adds,
 * deletes and registers the book's files from that tree. On construction the part reads the
 * project name and folder from instance preferences, calls EpubBuildUtil to create the project
 * folder, and then builds the tree. initMenuData rebuilds the tree and recreates the context menu
 * on every call, and every reload path goes through it. Double-clicking a file opens it by
 * extension: mp3 files open in the SMIL part, images in the preview part, and anything else in an
 * editor part inside the editor stack. Adding or deleting a file changes the workspace, updates
 * content.opf through OpfNcxUpdater, then edits the node tree. Event-broker topics trigger
 * rebuilds, and editor activations post preview-refresh events.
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
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.managers.ExplorerNodeManager;
import kr.co.galnetra.epub.menu.ExplorerNode;
import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.providers.ExplorerContentProvider;
import kr.co.galnetra.epub.solution.providers.ExplorerLabelProvider;
import kr.co.galnetra.epub.solution.utils.CommonUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;
import kr.co.galnetra.epub.solution.utils.ResourceUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Optional;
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
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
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

// 프로젝트 익스플로러를 표시하는 파트 클래스
public class ProjectExplorerPart {
	
	/**
	 * The one viewer that every method here reads; makeTreeData replaces its input on each
	 * rebuild, while its listeners stay attached.
	 */
	private TreeViewer treeViewer;//트리 뷰어
	private Image folderImage;//폴더 이미지
	private Image fileImage;
	/**
	 * Set from preferences in createComposite and resetProjectName; makeTreeData uses it to pick
	 * the workspace project and the root node whose children become the viewer input.
	 */
	private String projectName;
	/**
	 * makeTreeData runs on every rebuild, so this flag keeps it to a single double-click listener;
	 * without it each reload would add one more listener and open the file once per listener.
	 */
	private boolean doubleClickListenerAdded;
	
	@Inject @Optional MApplication application;
  @Inject EPartService partService;
  @Inject EModelService modelService;
  private IPartListener partListener;
  /**
   * Used both to create new editor parts and to find an already open editor among
   * partService.getParts().
   */
  String editorId = "kr.co.galnetra.epub.solution.parts.epubeditorpart";//에디터아이디
  /**
   * New editor parts are added to this stack, and the preview listener only reacts to activations
   * inside it.
   */
  String partStackId = "kr.co.galnetra.epub.solution.parts.editpartstack";//에디터 파트스택 아이디
  @Inject IEventBroker eventBroker;
	
	@PostConstruct
	public void createComposite(Composite parent) {//파트 UI 생성

		// One column, so the tree sits above the button row and takes the remaining space.
		parent.setLayout(new GridLayout(1, false));
		
		// SWT.MULTI allows several selected rows, but every handler here acts on the first
		// selected element only.
		treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);//트리뷰어 생성
		treeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));//레이아웃 데이터 설정
		
		//트리의 사용자 인터페이스(UI)를 업데이트하는 역할을 합니다
		//In generell, a content provider manages a tree model of objects and returns child/parent relationships. 
		//This information is used by the viewer to fill the tree widget with items. 
		treeViewer.setContentProvider(new ExplorerContentProvider());//콘텐츠 프로바이더 설정
		
		treeViewer.setLabelProvider(new ExplorerLabelProvider());	//트리의 노드별 표시될 컬럼과 이미지를 지정해 줍니다	
		
		// Selecting a folder only expands it one level and never collapses it; the mouse listener
		// below handles toggling.
		treeViewer.addSelectionChangedListener(event -> {
		    IStructuredSelection selection = treeViewer.getStructuredSelection();
		    Object selectedElement = selection.getFirstElement();
		    
		    if (selectedElement instanceof ExplorerNode && ((ExplorerNode) selectedElement).isFolder()) {
		    	ExplorerNode selectedNode = (ExplorerNode) selectedElement;
		        treeViewer.expandToLevel(selectedNode, 1); // 한 단계만 펼치기
		    }
		});

		// A left press on a folder row flips its expanded state; other buttons return early, so a
		// right-click that opens the context menu does not toggle the folder.
		treeViewer.getTree().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                if (e.button != 1) return; // 왼쪽 클릭만 처리

                Tree tree = treeViewer.getTree();
                // getItem returns null for a point on empty space below the last row, so such
                // clicks do nothing.
                TreeItem item = tree.getItem(new Point(e.x, e.y));
                if (item != null) {
                    Object data = item.getData();
                    if (data instanceof ExplorerNode && ((ExplorerNode) data).isFolder()) {
                    	ExplorerNode selectedNode = (ExplorerNode) data;
                        boolean expanded = treeViewer.getExpandedState(selectedNode);
                        treeViewer.setExpandedState(selectedNode, !expanded);
                    }
                }
            }
        });
		/////////////////////////////////////////////////////////////////////////////////
      //We can store our persistent preferences under a unique key, such as
      //our plug-in ID. It is recommended that clients use some structure
      //in their key names. You can use either the project name or the full class name
      // plus some unique key
      Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
      // These defaults apply only when the preference key has never been stored.
      projectName = prefs.get("ebook_project_name", "GomsBook");   // 기본값
      String projectPath = prefs.get("ebook_project_folder", "C:\\1004.GomsBook\\01.EPub");   // 기본값
      System.out.println("📄 ProjectExplorerPart > projectName : " + projectName);
      System.out.println("📄 ProjectExplorerPart > projectPath : " + projectPath);
			
			// Called before the tree is built, so whatever it creates on disk is picked up by the
			// refreshLocal inside makeTreeData.
			EpubBuildUtil epubBuildUtil = new EpubBuildUtil();
			epubBuildUtil.createProjectFolder(projectPath, projectName);
			// Null means the tree is built with nothing selected or expanded afterwards.
			initMenuData(null);

		// 하단 버튼 Composite
		Composite tabButtons = new Composite(parent, SWT.NONE);
		// The row spans the full width at the bottom but takes no extra height, leaving the rest
		// to the tree.
		tabButtons.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		tabButtons.setLayout(new GridLayout(2, true));

		// Reload 버튼
		Button btnReload = new Button(tabButtons, SWT.PUSH);
		btnReload.setText("🔄 Reload");
		btnReload.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Passes isRefresh true so the viewer is refreshed after its new input is set; the context
		// menu is not recreated on this path.
		btnReload.addListener(SWT.Selection, e -> {
			// 리로드 시 트리 데이터 새로고침
			makeTreeData(projectName, true);
		});
	}
	
	// 초기 메뉴 데이터 설정
	public void initMenuData(@Nullable ExplorerNode parentNode) {
		// Every call recreates the context menu and rebuilds the whole tree from the workspace.
		// When a node is given, it is then refreshed, selected with reveal and expanded one level.
		System.out.println("initMenuData()");
		// A new MenuManager replaces the control's menu on each call.
		createContextMenu(treeViewer);//컨텍스트메뉴 생성
		makeTreeData(projectName, false);
		if(parentNode != null) {
			System.out.println("initMenuData() parent.name : " + parentNode.name);
			treeViewer.refresh(parentNode, true);
			treeViewer.setSelection(new StructuredSelection(parentNode), true);
			treeViewer.expandToLevel(parentNode, 1);
		}	
	}
	
	// 프로젝트 이름으로 트리 데이터 생성
	private void makeTreeData(String projectName, boolean isRefresh) {
	 IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IWorkspaceRoot workspaceRoot = workspace.getRoot();

    IProject project = workspaceRoot.getProject(projectName);
    try {
      // DEPTH_INFINITE syncs the workspace with files changed on disk by plain java.io code, such
      // as createNextChapterFile. A failure is only printed, and the tree is still built from
      // whatever state the workspace has.
      project.refreshLocal(IResource.DEPTH_INFINITE, null);
    } catch (CoreException e) {
      e.printStackTrace();
    }

    //프로젝트 트리 데이터 구성
		List<ExplorerNode> nodeList = ExplorerNodeManager.getInstance().createProjectNodeData(projectName);
    // The list is sorted in place before it becomes the input, so the viewer shows this stored
    // order.
    sortExplorerNodeTree(nodeList);
		// With no comparator the viewer keeps the list order from sortExplorerNodeTree instead of
		// sorting again.
		treeViewer.setComparator(null);

		// 프로젝트 이름의 폴더 노드가 있으면 그 children만 TreeViewer에 넣는다
		java.util.List<ExplorerNode> input = nodeList;
		// findNodeByName matches case-insensitively and depth-first. For example, with a project
		// named "Book1" and a root folder node "book1", that folder's children become the
		// top-level rows; with no match, the whole list is the input, and null children give an
		// empty tree.
		ExplorerNode gomsBookNode = findNodeByName(nodeList, projectName);
		if (gomsBookNode != null && gomsBookNode.isFolder()) {
			input = gomsBookNode.getChildren() != null ? gomsBookNode.getChildren() : java.util.List.of();
		}
		treeViewer.setInput(input);
		
		//더블클릭 시 파일 열기
		if (!doubleClickListenerAdded) {
		doubleClickListenerAdded = true;
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
		    @Override
		    public void doubleClick(DoubleClickEvent event) {
		        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		        Object element = selection.getFirstElement();
		        if (element instanceof ExplorerNode) {
		            ExplorerNode fileNode = (ExplorerNode) element;
		            // Fonts and XML files are never opened by double-click; only a console line is
		            // printed.
		            if(!isRestrictedExtension(fileNode)) {
		            	handleDoubleClick(fileNode);
		            }else {
		            	System.out.println("❌ 더블클릭 제한된 파일입니다: " + fileNode.name);
		            }
		        }
		    }
		});
		}
		
		
		
		// Only the Reload button passes true; initMenuData relies on setInput alone or on its own
		// node refresh.
		if(isRefresh){
			treeViewer.refresh();
		}	
	}
	
	public void sortExplorerNodeTree(List<ExplorerNode> nodes) {
	    // List.sort is stable, so nodes of equal rank keep the order createProjectNodeData gave
	    // them. The lists must be mutable, because sorting happens in place at every level.
	    nodes.sort(getExplorerNodeComparator()); // 정렬
	    for (ExplorerNode child : nodes) {
	        if (child.children != null && !child.children.isEmpty()) {
	        	sortExplorerNodeTree(child.children); // 재귀 호출
	        }
	    }
	}
	
	private Comparator<ExplorerNode> getExplorerNodeComparator() {
	    // Orders nodes by the integer rank from getExplorerNodeOrder; a smaller rank comes first.
	    return Comparator.comparingInt(this::getExplorerNodeOrder);
	}
	
	private int getExplorerNodeOrder(ExplorerNode node) {
	    // Ranks use the lowercased name, so "Cover.XHTML" still gets 1. Example: "chapter12.xhtml"
	    // keeps the digits "12" and ranks 112, while "chapter2-1.xhtml" joins its digits into "21"
	    // and ranks 121. "chapter.xhtml" leaves "" and ranks Integer.MAX_VALUE - 1. Folders and
	    // every other name rank Integer.MAX_VALUE.
	    String name = node.name.toLowerCase();

	    if (name.equals("cover.xhtml")) return 1;
	    if (name.equals("nav.xhtml")) return 2;
	    if (name.equals("loi.xhtml")) return 3;
	    if (name.equals("lot.xhtml")) return 4;
	    if (name.equals("author.xhtml")) return 5;
	    
	    if (name.startsWith("chapter")) {
	        String numberPart = name.replaceAll("[^0-9]", "");
	        try {
	            return 100 + Integer.parseInt(numberPart); // chapter1 → 101, chapter2 → 102, ...
	        } catch (NumberFormatException e) {
	            return Integer.MAX_VALUE - 1; // chapterXX 형태지만 숫자 추출 실패시 뒤로 보냄
	        }
	    }

	    return Integer.MAX_VALUE; // 나머지는 원래 순서 유지
	}


	// 더블클릭으로 열기 제한할 파일 여부
	private boolean isRestrictedExtension(ExplorerNode fileNode) {
	    // Folders and nodes without an IFile are never restricted, so a double-click on them
	    // reaches handleDoubleClick.
	    if (fileNode.isFolder || fileNode.iFile == null) {
	        return false;
	    }
	    String name = fileNode.name.toLowerCase();
	    // Matches by lowercased suffix, so ".XML" and ".Woff2" are restricted as well.
	    return name.endsWith(".xml")
	        || name.endsWith(".ttf")
	        || name.endsWith(".otf")
	        || name.endsWith(".woff")
	        || name.endsWith(".woff2");
	}
	
	private boolean isMp3Extension(ExplorerNode fileNode) {
	    // handleDoubleClick uses this to send audio to the SMIL part instead of the text editor.
	    String name = fileNode.name.toLowerCase();
	    return name.endsWith(".mp3");
	}
	
	private boolean isImgExtension(ExplorerNode fileNode) {
	    // handleDoubleClick uses this to send pictures to the preview part; the check goes by
	    // suffix only, case-insensitive.
	    String name = fileNode.name.toLowerCase();
	    if(name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") 
	    		|| name.endsWith(".gif")|| name.endsWith(".bmp")) return true;	
	    else return false;
	}
	
	private void openFileDialog() {
	  }
	
	// 컨텍스트 메뉴 생성
	private void createContextMenu(TreeViewer treeViewer) {
		// setRemoveAllWhenShown empties the menu before each show, so the listener rebuilds the
		// entries from the selection at that moment.
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);
		menuMgr.setRemoveAllWhenShown(true);
		
		menuMgr.addMenuListener(manager -> {
			IStructuredSelection selection = treeViewer.getStructuredSelection();
			Object selected = selection.getFirstElement();

			// With nothing selected the menu stays empty.
			if (selected == null) return;
			// The parent's name decides the Text and Smil entries for file nodes.
			ExplorerNode parentNode = ((ExplorerNode) selected).getParent();
			String parentNodeName = parentNode.name;			
			// 폴더 노드에서만 메뉴 추가
			if (selected instanceof ExplorerNode && ((ExplorerNode) selected).isFolder()) {
				ExplorerNode node = (ExplorerNode) selected;
				// 파일 추가
		    manager.add(new AddFileToFolderAction(this, "Add File to Folder", node));
		    
		    // Text 폴더인 경우에만 새로운 xhtml 파일 추가
		    if ("Text".equals(node.name)) {
		      menuMgr.add(new NewXhtmlAction(this, "New xhtml", treeViewer, parentNode));
		    }
			} else if(selected instanceof ExplorerNode  && !((ExplorerNode) selected).isFolder)  {	
				System.out.println(((ExplorerNode) selected).getIFile().getName());
				System.out.println(((ExplorerNode) selected).getParent().name);
				
				ExplorerNode fileNode = (ExplorerNode) selected;
		    if ("Text".equals(parentNodeName)) {
			    menuMgr.add(new NewXhtmlAction(this, "New xhtml", treeViewer, parentNode));
			    
			    menuMgr.add(new ShowSmilAction(this, "음성보기(Smil)", treeViewer));
			    
			    if(!fileNode.isFolder() && fileNode.name.contains(".xhtml")) {
				    menuMgr.add(new SaveXhtmlAsAction(this, "다른이름으로 저장", treeViewer, fileNode));
			    }
		    }else  if ("Smil".equals(parentNodeName)) {
			    menuMgr.add(new NarrationPlayerAction(this, "음성 Player", treeViewer));
		    }
		    	    
		    // content.opf가 아닌 경우에만 회전/삭제 메뉴 추가
		    if (!"content.opf".equals(((ExplorerNode) selected).name)) {
		    	// Only image files get the rotate entry; every other file except content.opf gets
		    	// delete.
		    	if(CommonUtil.isImageFile(((ExplorerNode) selected).name.toString())){
		    		menuMgr.add(new RotateImageAction(this, "🌀이미지 회전", treeViewer, selected));
		    	}
		      menuMgr.add(new DeleteResourcesAction(this, "삭제", treeViewer));
		    }
			}		
		});
	}
	
	public void rotatePreviewImage(ExplorerNode fileNode) {
		// Works only on a node whose IFile exists in the workspace; the file is rotated 90 degrees
		// in place on disk, and an IOException is only printed.
		IFile iFile = fileNode.getIFile();
    String iFilePath= null;
    if (iFile != null && iFile.exists()) {
    	// getLocation gives the file-system path that the java.io based rotation needs.
    	iFilePath = iFile.getLocation().toOSString();
    }
    // 실제 파일이 없으면 회전하지 않음
    if (iFilePath == null) {
    	return;
    }
		
    File file = new File(iFilePath);
    try {
			ResourceUtil.rotateImageFile(file, 90);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	final void openFileDialogAndCopyTo(ExplorerNode node) {
	  // Copies a file the user picks into the node's container, registers it in content.opf and
	  // appends a child node. An existing file of the same name triggers a warning and is left
	  // untouched.
	  System.out.println("openFileDialogAndCopyTo() : " +  node.name);
	  FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
	  dialog.setText("Select File to Add");
	  String fileName = dialog.open();

	  // open returns null when the dialog is cancelled.
	  if (fileName == null) {
	      return;
	  }

	  File selectedFile = new File(fileName);
	  if (!selectedFile.exists()) {
	      return;
	  }

	  IContainer targetFolder = node.getContainer();
	  IFile targetFile = targetFolder.getFile(new Path(selectedFile.getName()));

	  try {
	      if (targetFile.exists()) {
	          MessageDialog.openWarning(Display.getDefault().getActiveShell(), "File Exists",
	                  "파일이 이미 존재합니다: " + targetFile.getName());
	          return;
	      }

	      try (FileInputStream fis = new FileInputStream(selectedFile)) {
	          // The input stream is closed by try-with-resources even if create fails.
	          targetFile.create(fis, true, null); // Eclipse workspace에 복사
	      }

	      // relPath 생성: "OEBPS/Text" + "/" + 파일명 → "Text/파일명"
	      String relPath = targetFolder.getProjectRelativePath().append(targetFile.getName()).toString().substring("OEBPS/".length());
	      // Every character other than ASCII letters, digits and Hangul becomes "_": "my pic.png"
	      // gives "my_pic_png". "a-b.png" and "a b.png" both give "a_b_png", so distinct names can
	      // share one manifest id.
	      String id = targetFile.getName().replaceAll("[^a-zA-Z0-9가-힣]", "_");
	      // isXhtml ends true only for ".xhtml"; the css and jpg branches set the same false it
	      // already held.
	      boolean isXhtml = false;

	      String lowerName = targetFile.getName().toLowerCase();
	      if (lowerName.endsWith(".xhtml")) {
	      	isXhtml = true;
	      } else if (lowerName.endsWith(".css")) {
	      	isXhtml = false;
	      } else if (lowerName.endsWith(".jpg")) {
	      	isXhtml = false;
	      }
	      // Here the scripted flag follows isXhtml, while openFileDialogAndAdd always passes true.
	      boolean addToScripted = isXhtml;
	      boolean addToLinearNo = false;  // 기본 false

	      // content.opf 등록
	      IFile opfFile = targetFolder.getProject().getFile("OEBPS/content.opf");
	      OpfNcxUpdater.addFileToOpf(
	          opfFile,
	          id,
	          relPath,
	          OpfNcxUpdater.getMediaType(targetFile.getName()),
	          isXhtml,
	          addToScripted,
	          addToLinearNo
	      );

	      // 트리 아이템 생성
	      ExplorerNode fileItem = new ExplorerNode(targetFile.getName(), targetFile);
	      // The new node goes straight into the in-memory tree; the refresh redraws it without
	      // rebuilding from the workspace.
	      node.addChild(fileItem);
	      treeViewer.refresh();

	  } catch (CoreException | IOException e) {
	      // Workspace and I/O failures are shown in an error dialog; nothing is registered if the
	      // copy failed.
	      MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
	              "파일 복사 실패: " + e.toString());
	  }
	}
	
	  // 파일추가
  private void openFileDialogAndAdd(ExplorerNode folderNode) {
      // Copies a chosen file into the project folder named after the node and registers it in
      // content.opf. Unlike openFileDialogAndCopyTo, an existing file of the same name is deleted
      // and replaced. Any exception is only printed.
      Shell shell = Display.getDefault().getActiveShell();
      FileDialog dialog = new FileDialog(shell, SWT.OPEN);
      dialog.setText("Select File to Add");
      String filePath = dialog.open();

      if (filePath == null) {
          return;
      }

      try {
          File sourceFile = new File(filePath);
          String fileName = sourceFile.getName();
          
          String projectName = EpubPreferenceManager.getInstance().getProjectName();
          IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
  				IProject project = workspaceRoot.getProject(projectName);
  				// The folder is looked up by the node's name directly under the project root of
  				// the preference project name.
  				IFolder targetFolder = project.getFolder(folderNode.name);
          IFile targetFile = targetFolder.getFile(fileName);

          try (InputStream source = new FileInputStream(sourceFile)) {
          	// 기존 파일이 존재하면 삭제
            if (targetFile.exists()) {
              targetFile.delete(true, null);
            }          	
          	targetFile.create(source, true, null);
          }
          
          // The same length-based cut as in openFileDialogAndCopyTo, so the folder's
          // project-relative path must start with OEBPS/.
          String relPath = targetFolder.getProjectRelativePath().append(fileName).toString().substring("OEBPS/".length());
          // Only ASCII letters and digits survive here, so "표지.jpg" gives "___jpg", while
          // openFileDialogAndCopyTo would give "표지_jpg". deleteFileNode builds ids by this ASCII
          // rule.
          String id = fileName.replaceAll("[^a-zA-Z0-9]", "_");
          boolean isXhtml = fileName.toLowerCase().endsWith(".xhtml");
          boolean addToScripted = true;
          boolean addToLinearNo = false;  // 기본 false
          	  
          // content.opf 등록
          IFile opfFile = targetFolder.getProject().getFile("OEBPS/content.opf");
          OpfNcxUpdater.addFileToOpf(
              opfFile,
              id,
              relPath,
              OpfNcxUpdater.getMediaType(fileName),
              isXhtml,
              addToScripted,
              addToLinearNo
          );

          // 트리 아이템 생성
          ExplorerNode fileItem = new ExplorerNode(fileName, targetFile);
          folderNode.addChild(fileItem);
          treeViewer.refresh();

      } catch (Exception e) {
          e.printStackTrace();
      }
  }  
  
  private void handleDoubleClick(ExplorerNode node) {
  	// Folders are only logged. For files the project, named by EpubBuildUtil.getProjectName, is
  	// refreshed from disk first, and then the file is opened by extension.
  	if (node.isFolder()) {
      System.out.println("폴더 더블 클릭: " + node.name);
  	} else {
      System.out.println("아이템 더블 클릭: " + node.name);
      Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
      // This value is only printed in the log lines below.
      String projectFolderName = prefs.get("ebook_project_folder", "");
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      IWorkspaceRoot workspaceRoot = workspace.getRoot();
      IProject project = workspaceRoot.getProject(EpubBuildUtil.getProjectName());
      try {
  			project.refreshLocal(IResource.DEPTH_INFINITE, null);
  		} catch (CoreException e) {
  			e.printStackTrace();
  		}
  		
          IFile iFile = node.getIFile();
          System.out.println("📄 IFile 존재 여부: " + (iFile != null));
          System.out.println("📄 워크스페이스 기준 exists(): " + iFile.exists());
          System.out.println("📄 IFile.getFullPath(): " + iFile.getFullPath());
          System.out.println("📄 실제 파일 시스템 경로: " + iFile.getLocation());
          System.out.println("📄 실제 파일 시스템 경로getRawLocation: " + iFile.getRawLocation());
      System.out.println("아이템 Name : " + iFile.getName());
      System.out.println("projectFolder : " + projectFolderName);
      System.out.println("아이템 filePath#1 : " + iFile.getFullPath());
      
      // Order matters: mp3 is checked first, then images, and anything else opens in the text
      // editor with the OS path.
      if (iFile != null && iFile.exists()) {
      	String filePath = iFile.getLocation().toOSString();
      	System.out.println("아이템 filePath#2 : " + filePath);
      	if(isMp3Extension(node)) {
      		openEditorSmilPart(node);
      	}else if(isImgExtension(node)) {
      		openPreviewPartFromImage(node);
      	}else {
      		openEditorE4( editorId,  filePath);
      	}
      	
      }else {
      	System.out.println("아이템 filePath : 파일없음");
      }
  	}
  }
  
  /**
   * Hands the node to EpubPartManager, which shows it in the preview part.
   */
  final void openPreviewPartFromImage(ExplorerNode fileNode ) {
     	// Preview 파트 열기
    	EpubPartManager.getInstance().movePreviewPart(application, partService, modelService,  fileNode);
  }
  
  private void openEditorSmilPart( ExplorerNode fileNode ) {
  	// Smil 파트 열기
  	String fileName = CommonUtil.extractChapterIdFromMp3Name(fileNode.name);
  	ExplorerNode node = new ExplorerNode();
  	node.name = fileName + ".xhtml";
  	EpubPartManager.getInstance().moveSmilPart(application, partService, modelService,  node);
  }
    
	private void openEditorE4(String editorId, String filePath) {
		// An editor whose persisted filePath equals the given path is brought forward and a
		// preview refresh is posted. Otherwise a new editor part is created and shown, a preview
		// refresh is posted, and the activation listener is bound once to the stack.
		System.out.println("filePath editorId : " + "kr.co.galnetra.epub.solution.parts.epubeditorpart");
		System.out.println("partService : " + partService);
		System.out.println("editorId : " + editorId);  // 실제 사용되는 에디터 ID
		System.out.println("filePath : " + filePath);
		// 기존에 열린 에디터가 있는지 확인
		IFile iFile = null;
	  for (MPart part : partService.getParts()) {
      if (editorId.equals(part.getElementId())) {
      	System.out.println("여기를 타는가요#1");
      	
      	// 이미 열린 파일인지 확인
        String currentFilePath = (String) part.getPersistedState().get("filePath");
        if (filePath.equals(currentFilePath)) {
        	System.out.println("여기를 타는가요#2");
        	System.out.println("여기를 타는가요#4");
        	
        	// 활성화
        	// If the part exists but isn’t visible/rendered (e.g., older state), restore it
        		if (part.isToBeRendered() && part.isVisible()) {
        			partService.showPart(part, EPartService.PartState.ACTIVATE);
        		} else {
        			ensureRenderedAndShown(part, partStackId);
        		}
        		
        		Object obj = part.getObject();
        		if (obj instanceof EpubEditorPart) {
        			EpubEditorPart editorPart = (EpubEditorPart) obj;
        			editorPart.onFocus();
        			editorPart.setFilePath(filePath);
        		}

            // The persisted path is resolved as a file-system location first and as a workspace
            // path second; pathToUse prefers the resolved absolute location.
            if (currentFilePath != null) {
                Path p = new Path(currentFilePath);
                iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(p);
                if (iFile == null || !iFile.exists()) {
                  iFile = ResourcesPlugin.getWorkspace().getRoot().getFile(p);
                }
            }
            String pathToUse = (iFile != null && iFile.getLocation() != null)
            ? iFile.getLocation().toOSString()   // absolute path
            : filePath;
                        
            // Eclipse Event Broker로 알림 보내기 (에디터와 분리)
            eventBroker.post("gomsbook/preview/refresh",
                Map.of("file", iFile, "path", pathToUse));
            return;
        	}else {
        		System.out.println("여기를 타는가요#10");
        	}
      }
  	}
	  
	  // Reached only when no open editor matched the path.
	  System.out.println("다시 연결하기입니다.");
    // 새 에디터 파트 생성
    MPart editorPart = partService.createPart(editorId);
    editorPart.setElementId(editorId);
    editorPart.setContributionURI("bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.EpubEditorPart");
    // Storing filePath in persisted state is what lets the loop above find this editor on later
    // calls.
    editorPart.getPersistedState().put("filePath", filePath);
    editorPart.getPersistedState().put("persistState", "true");
    editorPart.getTags().add("Editor");

	    // PartStack 찾기
	    MPartStack partStack = (MPartStack) modelService.find(partStackId, application);
	    // When the stack is missing, the part is neither added nor shown.
	    if (partStack != null) {
	        partStack.getChildren().add(editorPart);
	        partService.showPart(editorPart, PartState.ACTIVATE);
	    } else {
	        System.out.println("PartStack with ID " + partStackId + " not found.");
	    }

      // getObject stays null until the part is rendered, so setFilePath is skipped for a part that
      // was not shown.
      EpubEditorPart editor = (EpubEditorPart) editorPart.getObject();
      if (editor != null) {
      	//파일로드
  			editor.setFilePath(filePath);
  		}
      
      
      Path p = new Path(filePath);
      // getFileForLocation maps the OS path back to a workspace file so the preview receives both
      // forms.
      iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(p);
      // 1) FAILSAFE: 최초 오픈 시에도 프리뷰에 1회 갱신 이벤트 전송
      eventBroker.post("gomsbook/preview/refresh",
          Map.of("file", iFile, "path", filePath));
      
      
      MPartStack targetStack = (MPartStack) modelService.find(partStackId, application);
      if (targetStack == null) {
      	return;
      }
      // --- Attach once: listen for active-part changes, and only react when
      // the ACTIVE child belongs to our target stack (and also actually selected) ---//
      if (Boolean.TRUE.equals(targetStack.getTransientData().get("preview.listener.bound"))) {
          return;
      }

      partService.addPartListener(new IPartListener() {
      	// Kept per listener, so repeated activations of the same part post once, while switching
      	// A, B, A posts three times.
      	private MPart lastActivatedInTarget;
          @Override
          public void partActivated(MPart activatedPart) {
            
        		// Activations outside the target stack, or of a part that is not its selected
        		// element, are ignored.
        		MElementContainer<?> parent = activatedPart.getParent();
        		if (parent != targetStack) {
        			return; // ignore activation in other parts
        		}
        		// Ensure this child is really selected (i.e., front-most) in the target stack
        		if (targetStack.getSelectedElement() != activatedPart) {
        			return;
        		}
        		
            if (activatedPart == lastActivatedInTarget) {
            	return;
            }
            lastActivatedInTarget = activatedPart;
                      
            // Try stashed (transient) data first, then the actual part instance
            Object fileRef = activatedPart.getTransientData().get("currentFile");
            Object partObj = activatedPart.getObject();
            if (fileRef == null && partObj instanceof EpubEditorPart) {
            	fileRef = ((EpubEditorPart) partObj).getFile();
            	
            }
            if (fileRef == null) {
            	return;
            }

            final IFile iFileTemp;
            final String pathStrTemp;
            if (fileRef instanceof IFile) {
              iFileTemp = (IFile) fileRef;
              // getLocation is null for a file without a local location, and the workspace full
              // path is sent instead.
              pathStrTemp = iFileTemp.getLocation() != null ? iFileTemp.getLocation().toOSString() : iFileTemp.getFullPath().toString();
            } else if (fileRef instanceof String) {
              pathStrTemp = (String) fileRef;
              org.eclipse.core.runtime.Path p = new org.eclipse.core.runtime.Path((String) fileRef);
              // A String path is kept as given, and the IFile is found by location.
              iFileTemp = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(p);
            } else {
              return; // unsupported type
            }
            System.out.println("[PREVIEW_REFRESH] file=" + (iFileTemp != null ? iFileTemp.getName() : "null") + " path=" + pathStrTemp);
            eventBroker.post("gomsbook/preview/refresh", Map.of("file", iFileTemp, "path", pathStrTemp));
          }

          @Override public void partBroughtToTop(MPart part) {}
          @Override public void partDeactivated(MPart part) {}
          @Override public void partVisible(MPart part) {}
          @Override public void partHidden(MPart part) {}
      });

      targetStack.getTransientData().put("preview.listener.bound", Boolean.TRUE);
	}

	
	
	private static IFile toIFile(String absOrWsPath) {
    // Tries the string as a file-system location first, then as a workspace path such as
    // "/Proj/OEBPS/Text/a.xhtml". Returns null when neither form names an existing file, or when
    // the string is null or empty.
    if (absOrWsPath == null || absOrWsPath.isEmpty()) return null;
    IPath p = new Path(absOrWsPath);
    IFile f = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(p);
    if (f != null && f.exists()) return f;
    // maybe given as a workspace-relative path like "/LAB01/OEBPS/Text/chapter1.xhtml"
    f = ResourcesPlugin.getWorkspace().getRoot().getFile(p);
    return (f != null && f.exists()) ? f : null;
	}
	
	@Focus
	public void setFocus() {
	}

	@Persist
	public void save() {

	}
	
	private List<ExplorerNode> createSampleData(String projectName) {
	    // Builds a fixed tree of META-INF and OEBPS with hard-coded names. IFolder.getFile only
	    // makes handles, so a node is created even when its file does not exist.
	    IWorkspace workspace = ResourcesPlugin.getWorkspace();
	    IWorkspaceRoot workspaceRoot = workspace.getRoot();

	    IProject project = workspaceRoot.getProject(projectName);
	    try {
	        // 최신 상태로 동기화
	        project.refreshLocal(IResource.DEPTH_INFINITE, null);
	    } catch (CoreException e) {
	        e.printStackTrace();
	        System.err.println("⚠️ 프로젝트 리소스 새로고침 실패: " + e.getMessage());
	    }

	    // META-INF
	    IFolder metaInfFolder = project.getFolder("META-INF");
	    ExplorerNode metaInfNode = new ExplorerNode("META-INF", new ArrayList<>(), metaInfFolder);
	    metaInfNode.addChild(new ExplorerNode("container.xml", metaInfFolder.getFile("container.xml")));

	    // OEBPS/Fonts
	    IFolder fontsFolder = project.getFolder("OEBPS/Fonts");
	    ExplorerNode fontsNode = new ExplorerNode("Fonts", new ArrayList<>(), fontsFolder);
	    fontsNode.addChild(new ExplorerNode("spoqahansansneobold.otf", fontsFolder.getFile("spoqahansansneobold.otf")));
	    fontsNode.addChild(new ExplorerNode("spoqahansansneolight.otf", fontsFolder.getFile("spoqahansansneolight.otf")));
	    fontsNode.addChild(new ExplorerNode("spoqahansansneomedium.otf", fontsFolder.getFile("spoqahansansneomedium.otf")));
	    fontsNode.addChild(new ExplorerNode("spoqahansansneoregular.otf", fontsFolder.getFile("spoqahansansneoregular.otf")));
	    fontsNode.addChild(new ExplorerNode("spoqahansansneothin.otf", fontsFolder.getFile("spoqahansansneothin.otf")));

	    // OEBPS/Images
	    IFolder imagesFolder = project.getFolder("OEBPS/Images");
	    ExplorerNode imagesNode = new ExplorerNode("Images", new ArrayList<>(), imagesFolder);
	    imagesNode.addChild(new ExplorerNode("cover.jpg", imagesFolder.getFile("cover.jpg")));
	    imagesNode.addChild(new ExplorerNode("chapter1.jpg", imagesFolder.getFile("chapter1.jpg")));
	    imagesNode.addChild(new ExplorerNode("chapter2.jpg", imagesFolder.getFile("chapter2.jpg")));

	    // OEBPS/Styles
	    IFolder stylesFolder = project.getFolder("OEBPS/Styles");
	    ExplorerNode stylesNode = new ExplorerNode("Styles", new ArrayList<>(), stylesFolder);
	    stylesNode.addChild(new ExplorerNode("sgc-nav.css", stylesFolder.getFile("sgc-nav.css")));
	    stylesNode.addChild(new ExplorerNode("Style0001.css", stylesFolder.getFile("Style0001.css")));

	    // OEBPS/Text
	    IFolder textFolder = project.getFolder("OEBPS/Text");
	    ExplorerNode textNode = new ExplorerNode("Text", new ArrayList<>(), textFolder);
	    textNode.addChild(new ExplorerNode("cover.xhtml", textFolder.getFile("cover.xhtml")));
	    textNode.addChild(new ExplorerNode("index.xhtml", textFolder.getFile("index.xhtml")));
	    textNode.addChild(new ExplorerNode("nav.xhtml", textFolder.getFile("nav.xhtml")));
	    textNode.addChild(new ExplorerNode("chapter1.xhtml", textFolder.getFile("chapter1.xhtml")));
	    textNode.addChild(new ExplorerNode("chapter2.xhtml", textFolder.getFile("chapter2.xhtml")));

	    // OEBPS itself
	    IFolder oebpsFolder = project.getFolder("OEBPS");
	    ExplorerNode oebpsNode = new ExplorerNode("OEBPS", new ArrayList<>(), oebpsFolder);
	    oebpsNode.addChild(fontsNode);
	    oebpsNode.addChild(imagesNode);
	    oebpsNode.addChild(stylesNode);
	    oebpsNode.addChild(textNode);
	    oebpsNode.addChild(new ExplorerNode("content.opf", oebpsFolder.getFile("content.opf")));

	    // Arrays.asList gives a fixed-size list; it can be sorted in place, but nodes cannot be
	    // added to or removed from it.
	    return Arrays.asList(metaInfNode, oebpsNode);
	}

	private void addIfExists(ExplorerNode parent, String fileName, IContainer folder) {
	    // Unlike createSampleData, a node is added only when the file exists; a missing one is
	    // logged and skipped.
	    IFile file = folder.getFile(new Path(fileName));
	    if (file.exists()) {
	        ExplorerNode fileNode = new ExplorerNode(fileName, file);
	        parent.addChild(fileNode);
	    } else {
	        System.out.println("⚠️ 파일 없음 (스킵): " + file.getFullPath());
	    }
	}
	
	private void deleteFileNode(ExplorerNode node) {
	    try {
	        // Deletes the file if it exists, removes its manifest entry, then detaches the node
	        // from its parent. The viewer is not refreshed here, and any exception is only
	        // printed.
	        IFile file = (IFile) node.getIFile();
	        if (file.exists()) {
	            file.delete(true, null);
	        }
	        // href 생성: OEBPS 기준 상대경로 (예: Text/파일명)
	        String relPath = file.getProjectRelativePath().toString().replace("OEBPS/", "");
	        // The id is built by the ASCII-only rule and must match the id the file was registered
	        // with.
	        String id = file.getName().replaceAll("[^a-zA-Z0-9]", "_");

	        IFile opfFile = file.getProject().getFile("OEBPS/content.opf");
	        OpfNcxUpdater.removeFileFromOpf(opfFile, id, relPath);

	        ExplorerNode parent = (ExplorerNode) node.getParent();
	        if (parent != null) {
	            parent.getChildren().remove(node);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	final void refreshMenu(ExplorerNode parent) {
		// Rebuilds the tree and then selects and expands the parent of the given node.
		ExplorerNode parentNode = parent.getParent();
		initMenuData(parentNode);
	}

	//파일추가
  final void handleAddNewFile(ExplorerNode parent) {
    // Creates the next chapter file on disk in the OEBPS Text folder and rebuilds the tree with
    // the node ExplorerNodeManager returns for that file name selected. Nothing happens when the
    // folder does not exist.
    System.out.println("handleAddNewFile() 시작하기");
    File textFolder = new File(EpubBuildUtil.getProjectOEBPSSubFolder("Text"));
    System.out.println("handleAddNewFile() textFolder.toPath() : " + textFolder.toPath());
    String projectName = EpubPreferenceManager.getInstance().getProjectName();
    System.out.println("handleAddNewFile() projectName: " + projectName);
    if (textFolder.exists()) {
    	//다음표준챕터 생성하기	
			String targetXhtmlFileName = EpubBuildUtil.createNextChapterFile(textFolder);
			ExplorerNode targetExplorerNode = ExplorerNodeManager.getInstance().getNode(targetXhtmlFileName);
			
      initMenuData(targetExplorerNode);  
    }
	}

  //파일삭제
	final void handleDeleteFile(ExplorerNode node) {
		// handleDeleteFile delegates the whole deletion to deleteFileNode.
		deleteFileNode(node);
	}
	
	
	//refreshSmilFolder
	public void refreshSmilFolder(String smilSubject) {
		System.out.println("refreshSmilFolder() 호출");
		// Events can arrive after the part is closed, so a disposed tree stops the refresh.
		if (treeViewer == null || treeViewer.getTree().isDisposed())
			return;
		// The first rebuild gives fresh nodes to search; the second selects and expands the Smil
		// folder found among them.
		initMenuData(null);
		Object input = treeViewer.getInput();
		ExplorerNode smilNode = findNodeByName(input, "Smil");
		if(smilNode != null) initMenuData(smilNode);
	}

	// 트리 구조에서 이름으로 ExplorerNode 찾기 (폴더/파일 구분 없이)
	private ExplorerNode findNodeByName(Object root, String nodeName) {
		// Accepts a list or a single node and searches depth-first, parents before children. The
		// first case-insensitive name match wins, and null means nothing matched.
		if (root instanceof List) {
			for (Object child : (List<?>) root) {
				ExplorerNode found = findNodeByName(child, nodeName);
				if (found != null) return found;
			}
		} else if (root instanceof ExplorerNode) {
			if (nodeName.equalsIgnoreCase(((ExplorerNode) root).name)) return (ExplorerNode) root;
			List<ExplorerNode> children = ((ExplorerNode) root).getChildren();
			if (children != null) {
				for (ExplorerNode child : children) {
					ExplorerNode found = findNodeByName(child, nodeName);
					if (found != null) return found;
				}
			}
		}
		return null;
	}

	@Inject
	@Optional
	public void subscribe(
			@UIEventTopic("project_explorer/refresh") org.osgi.service.event.Event event) {
		// E4 calls this for each event on the project_explorer/refresh topic. The DATA property is
		// cast to String, and the information dialog blocks until it is closed, after which the
		// Smil folder is refreshed.
		System.out.println("subscribe() 여기로 오나요?????");
		String smilSubject = (String) event.getProperty(IEventBroker.DATA);
		System.out.println("받은 SMIL: " + smilSubject);
		MessageDialog.openInformation(treeViewer.getControl().getShell(),
				"Smil생성 완료", "✅ Smil폴더 Reload 후 확인부탁드립니다.");
		refreshSmilFolder(smilSubject);
	}
	
	//리셋하기
	public void resetProjectName() {
    //We can store our persistent preferences under a unique key, such as
    //our plug-in ID. It is recommended that clients use some structure
    //in their key names. You can use either the project name or the full class name
    // plus some unique key
    Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
    // Repeats the startup preference read and folder creation, then rebuilds the existing viewer
    // instead of creating a new one.
    projectName = prefs.get("ebook_project_name", "GomsBook");   // 기본값
    String projectPath = prefs.get("ebook_project_folder", "C:\\1004.GomsBook\\01.EPub");   // 기본값
    System.out.println("📄 ProjectExplorerPart > projectName : " + projectName);
    System.out.println("📄 ProjectExplorerPart > projectPath : " + projectPath);
		
		EpubBuildUtil epubBuildUtil = new EpubBuildUtil();
		epubBuildUtil.createProjectFolder(projectPath, projectName);
		refreshProjectExplorer(null);
	}

	//새로고침
	public void refreshProjectExplorer(ExplorerNode parent) {
		// Rebuilds the tree and, when a node is given, selects and expands it.
		initMenuData( parent);
	}
	
	@Inject @Optional
	public void onMenuRefresh(
	    @UIEventTopic("gomsbook/menu/refresh") Map<String, Object> data) {
			// Expects a map whose "node" entry is an ExplorerNode with an IFile, because its name
			// is printed before the rebuild.
			System.out.println("MENU_REFRESH 받는 부분 시작입니다.");
			ExplorerNode node = (ExplorerNode) data.get("node");
			System.out.println("folder : " + node.getIFile().getName());
			refreshProjectExplorer( node);
		}
	
	/**
	 * Ensure the part is to be rendered/visible and added to the target stack.
	 */
	private void ensureRenderedAndShown(MPart part, String stackId) {
	    // Sets both flags before showing; the part is added to the stack only when it has no
	    // parent, so it is never added twice.
	    part.setToBeRendered(true);
	    part.setVisible(true);
	
	    MPartStack stack = (MPartStack) modelService.find(stackId, application);
	    if (stack != null) {
	        // If the part’s parent is not set (common with restored state), add it
	        if (part.getParent() == null) {
	            stack.getChildren().add(part);
	        }
	    }
	
	    // Finally, show/activate
	    partService.showPart(part, PartState.ACTIVATE);
	}
}
