/*
 * Opens, reuses and refreshes workbench parts in an Eclipse 4 application, and forwards progress
 * and message updates to the application object given through setApp. Callers pass in the
 * application model, part service and model service. Each open method finds a stack by element id,
 * creates or reuses an MPart, adds it to the stack and shows it. Data reaches a part through
 * transient data, persisted state or its context. Most open methods queue their work with
 * Display.asyncExec, so the part does not exist yet when the call returns. getContributionURI
 * turns a short part key into a bundleclass URI for several of these methods.
 */
package kr.co.galnetra.epub.managers;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kr.co.galnetra.epub.ai.imagefx.Image;
import kr.co.galnetra.epub.menu.ExplorerNode;
import kr.co.galnetra.epub.solution.interfaces.IReloadablePart;
import kr.co.galnetra.epub.solution.lifecycle.EpubE4Application;
import kr.co.galnetra.epub.solution.parts.EpubEditorPart;
import kr.co.galnetra.epub.solution.parts.EpubPreviewPart;
import kr.co.galnetra.epub.solution.parts.GomsLogPart;
import kr.co.galnetra.epub.solution.parts.ProjectExplorerPart;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Display;

public class EpubPartManager {
	
	private static EpubPartManager instance;

	private EpubPartManager() {
		
	}

	/**
	 * Creates the single instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static EpubPartManager getInstance() {
		if( instance == null ) {
			instance = new EpubPartManager();
		}
		return instance;
	}
	
	/**
	 * Receives forwarded setProgress and setMessage calls; while null, both calls do nothing.
	 */
	private EpubE4Application ePubApp;
	public void setApp(EpubE4Application app) {
		this.ePubApp = app;
	}
    
    // 외부에서 프록시 메서드로 호출
    public void setProgress(int value) {
        if (ePubApp != null) {
            ePubApp.setProgress(value);
        }
    }
    public void setMessage(String msg) {
        if (ePubApp != null) {
            ePubApp.setMessage(msg);
        }
    }

	
///////////////////////////////////////////////////////////////////////////////////////////
	
	public void moveSmilPart(MApplication application, EPartService partService, EModelService modelService, ExplorerNode selectedNode) {

	    // 부모(파트 스택)를 찾기 위해 PartSashContainer 검색
	    MPartSashContainer container = (MPartSashContainer) modelService.find("kr.co.galnetra.epub.solution.partsashcontainer.main", application);

	    // Stops early, with only an error log, when the main sash container is missing from the
	    // model.
	    if (container == null) {
	        System.err.println("PartSashContainer not found");
	        return;
	    }

	    // 열고자 하는 파트의 정보
	    String label = selectedNode.name + " 음성";
	    // The element id and the label together identify one voice tab per node: the label is the
	    // node name followed by a fixed suffix, so a node named ch1.xhtml gets its own tab.
	    String editorId = "kr.co.galnetra.epub.solution.parts.smiltreeviewer";
	    String stack = "kr.co.galnetra.epub.solution.parts.editpartstack";
	    


	    // 기존 파트 스택 찾기
	    MPartStack partStack = (MPartStack) modelService.find(stack, application);
	    
	    
	    if (partStack == null) {
	        System.err.println("PartStack not found");
	        return;
	    }
	    
	    

	    // 이미 열린 파트가 있는 확인
	    for (MPart part : partService.getParts()) {
	        // A part counts as already open only if both the id and the label match, so nodes that
	        // share a name share one tab.
	        if (editorId.equals(part.getElementId()) && label.equals(part.getLabel())) {
	            partService.showPart(part, EPartService.PartState.ACTIVATE);
	            return;
	        }
	    }

	
	    // The class that gets loaded comes from this URI; the element id above is used only for
	    // the duplicate check and the lookup.
	    String contributionURI = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.PageElementViewPart";
	    // 새 파트 생성
	    MPart epubPart = modelService.createModelElement(MPart.class);
	    epubPart.setElementId(editorId);
	    epubPart.setLabel(label);
	    epubPart.setContributionURI(contributionURI);
	    epubPart.setCloseable(true);
	    
	    // 4. PersistedState에 xhtml 이름 저장
        Map<String, String> persistedState = epubPart.getPersistedState();
        // The node name is stored in persisted state, which is kept with the model, unlike
        // transient data.
        persistedState.put("xhtmlName", selectedNode.name);

	    // 파트 추가
	    partStack.getChildren().add(epubPart);
	    // The part is added to the stack before showPart so the renderer has a parent to place it
	    // in.
	    partService.showPart(epubPart, EPartService.PartState.ACTIVATE);
	}
	
	/**
	 * PreviewPart 열기/갱신 (렌더링 보장 버전)
	 * - showPart는 항상 호출해서 렌더링/표시를 보장
	 * - 파트 객체는 바로 가져오지 않고 getObject() ready 후 접근
	 */
	public void movePreviewPart(MApplication application,
	                           EPartService partService,
	                           EModelService modelService,
	                           ExplorerNode selectedNode) {

	    MPartSashContainer container =(MPartSashContainer) modelService.find("kr.co.galnetra.epub.solution.partsashcontainer.main", application);
	    if (container == null) {
	        System.err.println("❌ PartSashContainer not found: kr.co.galnetra.epub.solution.partsashcontainer.main");
	        return;
	    }

	    String partId = "kr.co.galnetra.epub.solution.parts.aiviewerpart";

	    // Only checks that an element with this id exists in the model; the part actually shown
	    // below has a different id.
	    MUIElement desc = modelService.find(partId, application);
	    if (desc == null) {
	        System.err.println("❌ PartDescriptor not found. id=" + partId
	            + " (※ showPart에는 PartDescriptor elementId가 들어가야 합니다)");
	        return;
	    }

	    IFile file = selectedNode.getIFile();

	    // The preview needs an absolute path on disk. A node without an IFile, a file without a
	    // location, or a location that does not exist on disk each give null, and the method stops
	    // there.
	    IPath loc = (file != null) ? file.getLocation() : null;
	    String filePath = (loc != null && loc.toFile().exists()) ? loc.toOSString() : null;

	    System.out.println("[PREVIEW] name=" + selectedNode.name
	        + ", ext=" + (file != null ? file.getFileExtension() : "null")
	        + ", exists(workspace)=" + (file != null && file.exists())
	        + ", loc=" + loc
	        + ", exists(disk)=" + (loc != null && loc.toFile().exists())
	        + ", filePath=" + filePath);

	    if (filePath == null) {
	        System.err.println("❌ filePath is null. Cannot preview: " + selectedNode.name);
	        return;
	    }

	    String viewerPartId = "kr.co.galnetra.epub.solution.parts.aihtmlviewerpart";
	    // showPart with a descriptor id finds or creates the part and makes it visible without
	    // activating it; activation waits until the content has been set in the callback.
	    MPart part = (MPart) partService.showPart(viewerPartId, EPartService.PartState.VISIBLE);
	    if (part == null) {
	        System.err.println("❌ showPart returned null. id=" + viewerPartId);
	        return;
	    }

	    System.out.println("[PART] elementId=" + part.getElementId()
	        + ", uri=" + part.getContributionURI()
	        + ", object=" + part.getObject());

	    // Computed before the deferred callback, so the lambda captures a fixed value.
	    boolean isImage = isImgExtension(selectedNode);

	    // 파트 객체가 준비될 때까지 기다렸다가 콜백 실행
	    openWithPreviewObject(partService, part, preview -> {
	        // An image path, for example cover.png, goes to setImage; any other file, such as an
	        // .xhtml page, goes to setPreviewContent with the same path.
	        if (isImage) {
	            preview.setImage(filePath);
	        } else {
	            preview.setPreviewContent(filePath);
	        }
	        // Activates the part only after its content is set, so it comes forward already
	        // filled.
	        partService.showPart(part, EPartService.PartState.ACTIVATE);
	    });
	}
	
	/**
	 * part.getObject()가 EpubPreviewPart이면 onReady 호출, 아니면 UI 스레드에서 한 번 더 재시도
	 */
	private void openWithPreviewObject(EPartService partService, MPart part, Consumer<EpubPreviewPart> onReady) {
	    // Queued on the UI thread because the part's Java object may not exist yet right after
	    // showPart; the first check runs after the pending UI events.
	    Display.getDefault().asyncExec(() -> {
	        Object obj = part.getObject();
	        if (obj instanceof EpubPreviewPart) {
	            onReady.accept((EpubPreviewPart) obj);
	            return;
	        }

	        // 아직 생성 안 됐으면 짧게 다시 시도 (멈추지 않게 루프 대신 재schedule)
	        Display.getDefault().asyncExec(() -> {
	            // This is the second and last attempt, one more pass through the event queue. If
	            // the object is still not a preview part, onReady never runs and only an error is
	            // logged.
	            Object obj2 = part.getObject();
	            if (obj2 instanceof EpubPreviewPart) {
	                onReady.accept((EpubPreviewPart) obj2);
	            } else {
	                System.err.println("❌ Preview part object not ready(after retry): "
	                    + obj2
	                    + ", elementId=" + part.getElementId()
	                    + ", uri=" + part.getContributionURI());
	            }
	        });
	    });
	}

	
	
	// 새로운 PreviewPart를 생성하는 메소드
    public void addPreviewPart(MApplication application, EPartService partService, EModelService modelService, String targetContributionURI, String title, String message) {
        // All the work runs later on the UI thread, so the new part does not exist yet when this
        // method returns.
        Display.getDefault().asyncExec(() -> {
            // contributionURI 결정 (새로운 URI 받기)
            String contributionURI = getContributionURI(targetContributionURI);
            
            // 5. MPart 생성
            MPart epubPart = modelService.createModelElement(MPart.class);
            // The id is the given key plus a suffix, and no existing part is looked up, so each
            // call adds another tab with that same id.
            epubPart.setElementId(targetContributionURI + "_new");
            epubPart.setLabel(title);
            epubPart.setContributionURI(contributionURI);
            epubPart.setCloseable(true);
            
            // Transient data도 설정
            epubPart.getTransientData().put("title", title);
            // Data goes into transient data before rendering, so the part can read it when it is
            // created. It is set again in the context after showPart, because the context exists
            // only once the part is rendered.
            epubPart.getTransientData().put("message", message);

            // 6. PartStack 찾기
            String partStack = "kr.co.galnetra.epub.solution.parts.previewpartstack";
            MPartStack previewPartStack = (MPartStack) modelService.find(partStack, application);
            previewPartStack.getChildren().add(epubPart);
            
            // 7. 파트 표시
            partService.showPart(epubPart, EPartService.PartState.ACTIVATE);

            // 8. Context에 데이터 설정
            IEclipseContext partContext = epubPart.getContext();
            // The context is null if showPart did not render the part, in which case only the
            // transient data carries the values.
            if (partContext != null) {
                partContext.set("title", title);
                partContext.set("message", message);
            }
        });
    }
    
    // 이미 존재하면 기존 PreviewPart를 보여주는 메소드
    public void addExistPreviewPart(MApplication application, EPartService partService, EModelService modelService, String targetContributionURI, String title, String message) {
        // Keeps one part per key. The raw key is the element id, so a second call with the same
        // key updates that part instead of adding a tab.
        Display.getDefault().asyncExec(() -> {
            // contributionURI 결정
            String contributionURI = getContributionURI(targetContributionURI);
            String elementId = targetContributionURI;  // 전달받은 targetContributionURI를 ID로 사용

            // 이미 같은 elementId의 파트가 있는지 확인
            MPart existing = (MPart) modelService.find(elementId, application);
            GomsLogPart.log("existing : " + existing);

            if (existing != null) {
                // 기존 파트가 있으면 라벨/컨텍스트를 갱신하고 해당 파트를 보여줌
                existing.setLabel(title);
                existing.setContributionURI(contributionURI); // 안전차원에서 한번 더 설정
                existing.setCloseable(true);

                // A reload flag is set in three ways: in the context, in transient data, and as a
                // direct reload() call when the rendered object implements IReloadablePart.
                IEclipseContext ctx = existing.getContext();
                if (ctx != null) {
                    ctx.set("title", title);
                    ctx.set("message", message);
                    ctx.set("reload", Boolean.TRUE);
                }

                partService.showPart(existing, EPartService.PartState.ACTIVATE);
                
                // **항상 데이터 갱신**
                existing.getTransientData().put("reload", Boolean.TRUE);

                // **즉시 리로드 시도(이미 렌더링된 경우)**
                Object obj = existing.getObject();
                // Only a rendered part has an object. A part that is not yet rendered gets no
                // direct call and has only the flags set above.
                if ((obj instanceof IReloadablePart)) {
                    ((IReloadablePart) obj).reload();
                }
            } else {
                // **새로 만들어 부착 후 갱신**
                MPart epubPart = modelService.createModelElement(MPart.class);
                // The new part takes the raw key as its id, so the next call with that key finds
                // it through modelService.find and goes down the reuse branch.
                epubPart.setElementId(targetContributionURI);
                epubPart.setLabel(title);
                epubPart.setContributionURI(contributionURI);
                epubPart.setCloseable(true);

                epubPart.getTransientData().put("title", title);
                epubPart.getTransientData().put("message", message);
                // The new part also carries the reload flag, so it matches the state of a reused
                // part.
                epubPart.getTransientData().put("reload", Boolean.TRUE);

                String partStack = "kr.co.galnetra.epub.solution.parts.previewpartstack";
                MPartStack previewPartStack = (MPartStack) modelService.find(partStack, application);
                previewPartStack.getChildren().add(epubPart);
                
                partService.showPart(epubPart, EPartService.PartState.ACTIVATE);

                IEclipseContext partContext = epubPart.getContext();
                if (partContext != null) {
                    partContext.set("title", title);
                    partContext.set("message", message);
                    partContext.set("reload", Boolean.TRUE);
                }
            }
        });
    }
    // 새로운 AI HTML 뷰어 파트를 생성하는 메소드
    public void addAiHtmlViewerPart(MApplication application, EPartService partService, EModelService modelService, String targetContributionURI, String title, String message) {
        Display.getDefault().asyncExec(() -> {
            // contributionURI 결정 (새로운 URI 받기)
            String contributionURI = getContributionURI(targetContributionURI);
            System.out.println("contributionURI : " + contributionURI);
            // 5. MPart 생성
            MPart epubPart = modelService.createModelElement(MPart.class);
            // A fixed element id, so each call adds another tab with the same id. The label is the
            // title with an "AI > " prefix.
            epubPart.setElementId("kr.co.galnetra.epub.solution.parts.aihtmlviewer_new");
            epubPart.setLabel("AI > " + title);
            epubPart.setContributionURI(contributionURI);
            epubPart.setCloseable(true);
            
            // Transient data도 설정
            epubPart.getTransientData().put("title", title);
            epubPart.getTransientData().put("message", message);
            
            // 6. PartStack 찾기
            String partStack = "kr.co.galnetra.epub.solution.parts.previewpartstack";
            MPartStack previewPartStack = (MPartStack) modelService.find(partStack, application);
            previewPartStack.getChildren().add(epubPart);
            
            // CREATE first builds the part's object and context, then ACTIVATE brings it to the
            // front. By the time the context is read below, it normally exists.
            partService.showPart(epubPart, EPartService.PartState.CREATE);
            // 7. 파트 표시
            partService.showPart(epubPart, EPartService.PartState.ACTIVATE);

            // 8. Context에 데이터 설정
            IEclipseContext partContext = epubPart.getContext();
            if (partContext != null) {
                partContext.set("title", title);
                partContext.set("message", message);
            }
            
        });
    }
    /**
     * Opens a new result tab for a list of generated images, in the same create-then-activate
     * order as addAiHtmlViewerPart.
     */
    public void addImageFXResultViewPart(MApplication application, EPartService partService, EModelService modelService, String targetContributionURI, String title, List<Image> img) {
        Display.getDefault().asyncExec(() -> {
            // contributionURI 결정 (새로운 URI 받기)
            String contributionURI = getContributionURI(targetContributionURI);
            System.out.println("contributionURI : " + contributionURI);
            // 5. MPart 생성
            MPart epubPart = modelService.createModelElement(MPart.class);
            epubPart.setElementId("kr.co.galnetra.epub.solution.parts.imagefx_new");
            epubPart.setLabel(title);
            epubPart.setContributionURI(contributionURI);
            epubPart.setCloseable(true);
            
            // Transient data도 설정
            epubPart.getTransientData().put("title", title);
            // The same list object goes into both transient data and the context under the key
            // img.
            epubPart.getTransientData().put("img", img);
            
            // 6. PartStack 찾기
            String partStack = "kr.co.galnetra.epub.solution.parts.previewpartstack";
            MPartStack previewPartStack = (MPartStack) modelService.find(partStack, application);
            previewPartStack.getChildren().add(epubPart);
            
            partService.showPart(epubPart, EPartService.PartState.CREATE);
            // 7. 파트 표시
            partService.showPart(epubPart, EPartService.PartState.ACTIVATE);

            // 8. Context에 데이터 설정
            IEclipseContext partContext = epubPart.getContext();
            if (partContext != null) {
                partContext.set("title", title);
                partContext.set("img", img);
            }
            
        });
    }
    /**
     * Opens a new result tab that carries only a title.
     */
    public void addResultViewPart(MApplication application, EPartService partService, EModelService modelService, String targetContributionURI, String title) {
        Display.getDefault().asyncExec(() -> {
            // contributionURI 결정 (새로운 URI 받기)
            String contributionURI = getContributionURI(targetContributionURI);
            System.out.println("contributionURI : " + contributionURI);
            // 5. MPart 생성
            MPart epubPart = modelService.createModelElement(MPart.class);
            // The id comes from the resolved URI. For example, the key EpubCheckResultPart gives
            // that part's bundleclass URI followed by _new.
            epubPart.setElementId(contributionURI + "_new");  // URI 기반 ID 사용
            epubPart.setLabel(title);
            epubPart.setContributionURI(contributionURI);
            epubPart.setCloseable(true);
            
            // Transient data도 설정
            epubPart.getTransientData().put("title", title);
            
            // 6. PartStack 찾기
            String partStack = "kr.co.galnetra.epub.solution.parts.previewpartstack";
            MPartStack previewPartStack = (MPartStack) modelService.find(partStack, application);
            previewPartStack.getChildren().add(epubPart);
            
            partService.showPart(epubPart, EPartService.PartState.CREATE);
            // 7. 파트 표시
            partService.showPart(epubPart, EPartService.PartState.ACTIVATE);

            // 8. Context에 데이터 설정
            IEclipseContext partContext = epubPart.getContext();
            if (partContext != null) {
                partContext.set("title", title);
            }
            
        });
    }
    
    /**
     * Keeps one editor tab per file path. An open editor whose persisted filePath equals the
     * argument is reused and refocused; otherwise a new editor is created from the part
     * descriptor.
     */
    public void addEditorViewPart(MApplication application, EPartService partService,
            EModelService modelService, String filePath, String title) {
    	
			Display.getDefault().asyncExec(() -> {
			String editorId = "kr.co.galnetra.epub.solution.parts.epubeditorpart";
			String partStackId = "kr.co.galnetra.epub.solution.parts.editpartstack";
			
			// 1. 같은 filePath로 이미 열린 에디터 파트 체크
			for (MPart part : partService.getParts()) {
			    if (editorId.equals(part.getElementId())) {
			        // The path stored in persisted state when the part was created is the reuse
			        // key. filePath must be non-null, because it is the receiver of equals.
			        String openedPath = (String) part.getPersistedState().get("filePath");
			        if (filePath.equals(openedPath)) {
			            // 이미 열린 파트가 있으면 활성화
			            if (part.isToBeRendered() && part.isVisible()) {
			                partService.showPart(part, EPartService.PartState.ACTIVATE);
						} else {
							// 숨김/언렌더 상태면 렌더 + 표시 + 활성화
							ensureRenderedAndShown(application, partService, modelService, part, partStackId);
						}

						// (1) 렌더/활성화 된 ‘이 파트’의 실제 객체를 얻기
						Object obj = part.getObject();
						// The object exists only once the part is rendered. If it is not an
						// EpubEditorPart, the part is still activated, but no focus call is made
						// and no path is pushed.
						if (obj instanceof EpubEditorPart) {
							EpubEditorPart editor = (EpubEditorPart) obj;

							// (2) 포커스 트리거
							editor.onFocus();

							// (3) 파일 경로가 동일해도 현재 상태로 다시 호출
							editor.setFilePath(filePath);
						}
						return; // 이미 열려 있으니 메서드 종료
					}
			    }
			}
			
			// 2. 없는 경우: 새 파트 생성
			MPart editorPart = partService.createPart(editorId);
			editorPart.setElementId(editorId);
			editorPart.setContributionURI("bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.EpubEditorPart");
			// This persisted filePath is what the reuse loop above compares on later calls with
			// the same path.
			editorPart.getPersistedState().put("filePath", filePath);
			editorPart.getPersistedState().put("persistState", "true");
			
			// "Editor" 태그 명시적 추가
			editorPart.getTags().add("Editor");
			    
			// 타이틀 등 추가 설정
			editorPart.getTransientData().put("title", title);
			
			// 3. PartStack 찾아서 등록 및 활성화
			MPartStack partStack = (MPartStack) modelService.find(partStackId, application);
			if (partStack != null) {
			    partStack.getChildren().add(editorPart);
			    partService.showPart(editorPart, EPartService.PartState.ACTIVATE);
			} else {
			    System.out.println("PartStack with ID " + partStackId + " not found.");
			}
			
			// getObject is non-null only if showPart rendered the part. When the stack is missing,
			// nothing is shown and the path is not pushed here.
			EpubEditorPart editor = (EpubEditorPart) editorPart.getObject();
			if(editor!=null) {
				editor.setFilePath(filePath);
			}
			
			// The stack is looked up again only to decide whether to continue; without it, the
			// context is never set.
			MPartStack targetStack = (MPartStack) modelService.find(partStackId, application);
			if (targetStack == null) {
				return;
			}
			// 8. Context에 데이터 설정
			IEclipseContext partContext = editorPart.getContext();
			if (partContext != null) {
			    partContext.set("title", title);
			}
		});
			    
	
	}

	
/////////////////////////////////////// 필요 메소드 ///////////////////////////////////
	
	public void refreshProjectExplorer(EPartService partService, String menuName) {
		// The node is searched for in the tree last built or set in ExplorerNodeManager, which
		// must be filled first. A name with no match gives null, which is passed on as the refresh
		// target.
		ExplorerNodeManager manager = ExplorerNodeManager.getInstance();
        ExplorerNode explorerNode = manager.getNode(menuName);
        
		MPart part = partService.findPart("kr.co.galnetra.epub.solution.parts.projectexplorer");
		Object object;
		// Acts only when the explorer part exists and its object is a ProjectExplorerPart;
		// otherwise nothing happens.
		if (part != null && (object = part.getObject()) instanceof ProjectExplorerPart) {
			ProjectExplorerPart explorerPart = (ProjectExplorerPart) object;
			explorerPart.refreshProjectExplorer(explorerNode);
		}
	}
	
	public void refreshProjectExplorer(EPartService partService) {
		MPart part = partService.findPart("kr.co.galnetra.epub.solution.parts.projectexplorer");
		Object object;
		if (part != null && (object = part.getObject()) instanceof ProjectExplorerPart) {
			ProjectExplorerPart explorerPart = (ProjectExplorerPart) object;
			// Passes no node, so the explorer is given nothing to target.
			explorerPart.refreshProjectExplorer(null);
		}
	}
	
	/**
	 * 이미지 프리뷰 표시 가능 여부 판별
	 * @param node 파일 노드
	 * @return 이미지 파일 여부
	 */
	private boolean isImgExtension(ExplorerNode node) {
		// A case-insensitive suffix check on the node name: photo.JPG counts as an image, but
		// photo.webp or photo.svg do not.
		String name = node.name.toLowerCase();
		return name.endsWith(".png") || name.endsWith(".jpg") || 
			   name.endsWith(".jpeg") || name.endsWith(".gif") || 
			   name.endsWith(".bmp");
	}
	
	
	// util메서드: 렌더/표시/활성화까지 보장
	private void ensureRenderedAndShown(
			MApplication application,
			EPartService partService,
			EModelService modelService,
			MPart part, String partStackId) {

		// 1) 렌더 요청
		part.setToBeRendered(true);
		// 2) 보이도록
		part.setVisible(true);

		// 3) 스택에 아직 없다면 붙이기
		MPartStack stack = (MPartStack) modelService.find(partStackId, application);
		// The part is attached only when it has no parent, so a part already in some stack stays
		// where it is.
		if (stack != null && part.getParent() == null) {
			stack.getChildren().add(part);
		}

		// 4) 다시 한 번 showPart(ACTIVATE)로 확정
		partService.showPart(part, EPartService.PartState.ACTIVATE);
	}
	
	
	/**
	 * part문자열에 맞춰 url반환
	 * @param part part문자열
	 * @return url
	 */
	private String getContributionURI(String part) {
	    System.out.println("getContributionURI() > part : " + part);
	    
	    String resultPart = "";
	    
	    // For every key except ImageFXResultViewPart, the result is the parts package prefix
	    // followed by the key. That one key maps into the imagefx subpackage. An unknown key, for
	    // example Foo, gives the prefix plus Foo, and nothing checks that such a class exists.
	    if ("EpubCheckResultPart".equals(part)) {
	        resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.EpubCheckResultPart";
	    }else if("AiHtmlChatViewPart".equals(part)) {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.AiHtmlChatViewPart";
	    }else if("ImageFXResultViewPart".equals(part)) {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.imagefx.ImageFXResultViewPart";
	    }else if("AccessibilityHeadingCheckResultPart".equals(part)) {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.AccessibilityHeadingCheckResultPart";
	    }else if("AccessibilityHeadingEditPart".equals(part)) {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.AccessibilityHeadingEditPart";
	    }else if("AccessibilityImageEditPart".equals(part)) {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.AccessibilityImageEditPart";
	    }else if("AccessibilityTableEditPart".equals(part)) {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.AccessibilityTableEditPart";
	    }else if("AccessibilityMetaEditPart".equals(part)) {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.AccessibilityMetaEditPart";
	    }else if("AccessibilityNldPart".equals(part)) {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.AccessibilityNldPart";
	    }else if("OpfManifestTextEditPart".equals(part)) {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.OpfManifestTextEditPart";
	    }else if("OpfManifestImageEditPart".equals(part)) {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.OpfManifestImageEditPart";
	    }else {
	    	resultPart = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts." + part;
	    }
	    
	    
	    return resultPart;
	}
	
	
}
