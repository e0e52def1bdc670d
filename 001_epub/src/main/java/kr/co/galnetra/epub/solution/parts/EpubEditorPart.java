/*
 * An Eclipse e4 editor part that shows a text file in a JFace SourceViewer with line numbers,
 * tracks the part's dirty flag and posts the full document text to the event broker on every edit.
 * On construction it builds the viewer around a placeholder document tied to a document undo
 * manager, reads the file path from the part's persisted state, registers the viewer under the
 * resolved workspace file, and opens any IFile handed over in transient data. Content arrives in
 * two ways: some paths swap in a new document (setDocumentSafely, loadFileContent), and the reload
 * paths set new text into the existing one. Broker subscriptions reload the text when matching
 * files change elsewhere, and highlightAtLineCol and jumpTo move the caret to positions reported
 * by validation or navigation.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.galnetra.epub.solution.registry.EditorRegistry;
import kr.co.galnetra.epub.solution.utils.ResourceUtil;
import kr.co.galnetra.epub.solution.wcag.ui.IAnchorJumpable;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.text.undo.DocumentUndoManager;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.osgi.service.event.Event;

@Creatable
public class EpubEditorPart implements IAnchorJumpable {
	
	/**
	 * Absolute file-system path of the edited file, read from persisted state in createControls
	 * and replaced by setFilePath or setXmlFilePath. While it is null, save() writes nothing and
	 * onFocus does nothing, and a failed load sets it back to null.
	 */
	private String filePath;

	@Inject
	private EModelService modelService;
	
	@Inject
	private MApplication application;
	
	@Inject private MPart part;
	@Inject	EPartService partService;

	private MPart previewPart; // 미리보기 파트의 MPart (나중에 동기화용, createControls 에서 찾음)

	private SourceViewer viewer; // 기존 Text 대신 Viewer
	private Text text; // onFocus() 등 기존 코드 호환용

	@Inject private IEventBroker eventBroker;
	/**
	 * Taken from the createControls argument; every dirty update checks it for null first.
	 */
	MDirtyable dirty;
	@Inject IEclipseContext context;
	@Inject EditorRegistry registry;

	/**
	 * Workspace file resolved from filePath. It is the key the viewer is registered and
	 * unregistered under, and OPF-update events are compared against it.
	 */
	private IFile currentFile;
	
	// 하이라이트 전용 코드
	// === Annotation(하이라이트) 지원 ===
	// 강조 프로젝션(좌표로 칠하기)
	private AnnotationPainter highlightPainter; // 하이라이트 프로젝션
	private final String H_ANN = "kr.co.galnetra.highlight";
	/**
	 * Highlight annotations currently in the model. clearHighlights removes exactly these and then
	 * empties the list, so annotations added by other code are left in place.
	 */
	private final List<Annotation> liveHighlights = new ArrayList<>();
	
	// Undo History
	private DocumentUndoManager docUndoMgr;
	/**
	 * Undo context of the current document's manager; setDocumentSafely refreshes it each time it
	 * swaps documents.
	 */
	private IUndoContext undoContext;
	// Undo History

	@PostConstruct
	public void createControls(Composite parent, MDirtyable dirty) {
		parent.setLayout(new FillLayout());
		// findPart returns null when no part with this id is in the model, which is why
		// onTextChanged checks previewPart before using it.
		previewPart = partService.findPart("kr.co.galnetra.epub.solution.parts.previewpart");

		// 1) SourceViewer 구성
		CompositeRuler leftRuler = new CompositeRuler();
		LineNumberRulerColumn lineNumbers = new LineNumberRulerColumn();
		lineNumbers.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		leftRuler.addDecorator(0, lineNumbers);
		// Line numbers sit in the left ruler; null is passed for the overview ruler, so none is
		// shown.
		viewer = new SourceViewer(parent, leftRuler, null, true, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		viewer.configure(new SourceViewerConfiguration());
		viewer.getTextWidget().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Placeholder text shown until a file is opened; it is never written to disk because
		// save() needs a non-null filePath.
		IDocument empty = new Document("""

				 GomsBook Editor에 오신 것을 환영합니다!

				 전자책 제작을 위한 소개 페이지입니다.
				 왼쪽 탐색기에서 파일을 선택하거나,
				 새 문서를 만들어 직접 내용을 만들어보세요.

				 GomsBook Editor는 EPUB 3.0 표준을 따르며,
				 표지/저자소개/목차 템플릿과 전자책 오류 검증 기능을 제공합니다.

				 👉 지금부터 당신만의 이야기를 시작해 보세요!

				 개발,라이선스 등 문의 : contact@mail.example""");

		// An explicit annotation model is attached so highlightAtLineCol finds a model to add its
		// annotation to.
		viewer.setDocument(empty, new AnnotationModel());

		// ★ 내비 시스템이 쓸 수 있도록 이 문서에 Undo 매니저를 '명시적으로' 연결
		DocumentUndoManagerRegistry.connect(empty);
		// (필수 X) 컨텍스트까지 필요하면: manager.connect(viewer); 만 호출해도 됨. 아래 2줄로 확실히.
		docUndoMgr = (DocumentUndoManager) DocumentUndoManagerRegistry.getDocumentUndoManager(empty);
		// Caps the undo history of this document at 200 changes; setDocumentSafely applies the
		// same limit to each new document.
		docUndoMgr.setMaximalUndoLevel(200);
		docUndoMgr.connect(viewer);
		undoContext = docUndoMgr.getUndoContext();
		// 문서가 교체될 때마다 docListener 재부착
		viewer.addTextInputListener(new org.eclipse.jface.text.ITextInputListener() {
			@Override
			public void inputDocumentAboutToBeChanged(IDocument oldDoc, IDocument newDoc) {
				// Detaches the shared docListener from the outgoing document, so edits to a
				// replaced document no longer mark this part dirty or post updates.
				if (oldDoc != null)
					oldDoc.removeDocumentListener(docListener);
			}

			@Override
			public void inputDocumentChanged(IDocument oldDoc, IDocument newDoc) {
				// Attaches docListener to the incoming document. This listener was added after the
				// placeholder was set, so it acts only on later swaps.
				if (newDoc != null)
					newDoc.addDocumentListener(docListener);
			}
		});

		// 2) dirty/프리뷰/이벤트
		this.dirty = dirty;
		System.out.println("Dirty injected? " + (dirty != null));
		// May be null when the opener stored no path; the file at this path is not loaded here,
		// only resolved and registered.
		this.filePath = (String) part.getPersistedState().get("filePath");

		// Publishes the viewer in the part's Eclipse context, so code injected from that context
		// can ask for a SourceViewer.
		context.set(SourceViewer.class, viewer);
		currentFile = ResourceUtil.resolveIFile(filePath);
		// The viewer is keyed by the resolved file; dispose() unregisters the same key.
		registry.register(currentFile, viewer);
		part.getTransientData().put("currentFile", currentFile);

		// 문서 변경 시 dirty / 이벤트
		viewer.getDocument().addDocumentListener(new IDocumentListener() {
			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			@Override
			public void documentChanged(DocumentEvent event) {
				// Checking isDirty first avoids calling setDirty on every keystroke once the part
				// is already dirty.
				if (dirty != null && !dirty.isDirty()) {
					dirty.setDirty(true);
				}
				// Posts the whole document, not the changed range: typing one character in a
				// 50,000-character file sends all 50,000 characters. post() delivers
				// asynchronously.
				eventBroker.post("epub/html/updated", event.getDocument().get());
			}
		});

		// (선택) 새 Document가 붙여질 때마다 리스너 재부착
		viewer.addTextInputListener(new org.eclipse.jface.text.ITextInputListener() {
			@Override
			public void inputDocumentAboutToBeChanged(IDocument oldDoc, IDocument newDoc) {
				if (oldDoc != null)
					oldDoc.removeDocumentListener(docListener);
			}

			@Override
			public void inputDocumentChanged(IDocument oldDoc, IDocument newDoc) {
				if (newDoc != null)
					newDoc.addDocumentListener(docListener);
			}
		});

		// 4) part의 transientData에 "fileToOpen"이 있으면 열기
		Object toOpen = part.getTransientData().get("fileToOpen");
		// Only an IFile in transient data is opened. Anything else, or nothing, leaves the
		// placeholder text in place.
		if (toOpen instanceof IFile file) {
			openFile(file);
		}
		
        // === Ctrl+A(스터브) => StyledText.selectAll()
        StyledText text = viewer.getTextWidget();
        // This text is the viewer's StyledText local, not the text field. The mask tests both Ctrl
        // and Command, so the shortcut works on macOS as well as other platforms.
        text.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if ((e.stateMask & (SWT.CTRL | SWT.COMMAND)) != 0 &&
                    (e.keyCode == 'a' || e.keyCode == 'A')) {
                    text.selectAll();
                    // Cancels the widget's own handling of the key after the selection is made.
                    e.doit = false;                // 기본 처리 막기(스터브)
                }
            }
        });
		
        // A second listener on the same widget handles undo and redo. Each listener tests only its
        // own keys, so the order in which they run does not matter.
        text.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                boolean meta = (e.stateMask & (SWT.CTRL | SWT.COMMAND)) != 0;
                if (meta && (e.keyCode == 'z' || e.keyCode == 'Z')) {
                    // Ctrl/Cmd+Z, +Shift => Redo
                    if ((e.stateMask & SWT.SHIFT) != 0) {
                        // Ctrl/Cmd+Shift+Z goes to redo; canDoOperation guards against an empty
                        // history, so the key does nothing when there is nothing to redo.
                        if (viewer.canDoOperation(ITextOperationTarget .REDO)) viewer.doOperation(ITextOperationTarget .REDO);
                    } else {
                        if (viewer.canDoOperation(ITextOperationTarget .UNDO)) viewer.doOperation(ITextOperationTarget .UNDO);
                    }
                    e.doit = false;
                    // Returns early so a Z press never also reaches the Y branch below.
                    return;
                }
                // Ctrl/Cmd+Y is a second redo shortcut, with the same guard.
                if (meta && (e.keyCode == 'y' || e.keyCode == 'Y')) {
                    if (viewer.canDoOperation(ITextOperationTarget .REDO)) viewer.doOperation(ITextOperationTarget .REDO);
                    e.doit = false;
                }
            }
        });        
	}

	public String getCurrentHtml() {
		// Reads from the separate text field, not from viewer.getDocument().
		return text.getText(); // 현재 에디터의 HTML 텍스트 반환
	}

	public void setTextContent(String content) {
		// Does nothing when the text field is null or already disposed.
		if (text != null && !text.isDisposed()) {
			text.setText(content);
		}
	}

	/**
	 * Unlike the document listeners, this pushes the text straight into the preview part's object,
	 * synchronously, instead of posting an event.
	 */
	public void onTextChanged() {
		if (dirty != null)
			dirty.setDirty(true);

		String currentContent = text.getText();

		if (previewPart != null) {
			EpubPreviewPart preview = (EpubPreviewPart) previewPart.getObject();
			// An MPart's object stays null until the part is rendered, so the preview is skipped
			// until then.
			if (preview != null) {
				preview.setPreviewContent(currentContent);
			}
		}
	}

	public void setXmlFilePath(String filePath) {
		this.filePath = filePath;
		try {
			String content = Files.readString(Paths.get(filePath));
			// Sets the text into the current document, so the document listeners fire: the part is
			// marked dirty and the text is posted. The setDirty(false) that follows must come
			// after this line to clear that flag.
			viewer.getDocument().set(content);
			part.setLabel(Paths.get(filePath).getFileName().toString());
			if (dirty != null)
				dirty.setDirty(false);
		} catch (IOException e) {
			viewer.getDocument().set("파일 열기 실패: " + e.getMessage());
			// Clearing the path after the error message has replaced the text means save() cannot
			// write that message over the file.
			this.filePath = null;
			if (dirty != null)
				dirty.setDirty(false);
		}
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
		loadFileContent();
	}

	/**
	 * Swaps in a brand-new document. The input listeners move docListener to it, but no fresh
	 * annotation model or undo registry connection is made here, unlike setDocumentSafely.
	 */
	private void loadFileContent() {
		if (filePath != null) {
			try {
				String content = Files.readString(Paths.get(filePath));
				IDocument doc = new org.eclipse.jface.text.Document(content);
				viewer.setDocument(doc);
				part.setLabel(Paths.get(filePath).getFileName().toString());
				// A document built from its content fires no change event, so this only clears a
				// dirty flag left from earlier edits.
				if (dirty != null)
					dirty.setDirty(false);
			} catch (IOException e) {
				viewer.getTextWidget().setText("파일 열기 실패: " + e.getMessage());
				filePath = null;
				if (dirty != null)
					dirty.setDirty(false);
			}
		} else {
				// Shown when setFilePath was called with null; the old document is kept and only
				// the widget text is replaced.
				viewer.getTextWidget().setText("filePath가 설정되지 않았습니다.");
		}
	}

	@Focus
	public void onFocus() {
		// Acts only when a path is known and the text field exists and is not disposed. Each focus
		// rereads the file from disk and replaces the text field's content with it.
		if (filePath != null && text != null && !text.isDisposed()) {
			text.setFocus();
			if (filePath != null && text != null) {
				try {
					String content = Files.readString(Paths.get(filePath));
					text.setText(content);
					if (part != null) {
						part.setLabel(Paths.get(filePath).getFileName().toString());
					}
				} catch (IOException e) {
					text.setText("파일 열기 실패: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Called by the framework when the part is saved, for example from partService.savePart in
	 * requestClose.
	 */
	@Persist
	public void save() {
	    System.out.println("save() 호출됨!");
	    // Without a path there is nowhere to write, and the dirty flag is left unchanged.
	    if (filePath == null) return;
	    try {
	        String content = viewer.getDocument().get();
	        // Files.writeString encodes as UTF-8, and CREATE with TRUNCATE_EXISTING replaces the
	        // whole file; a 10-line file saved with 3 lines ends with 3 lines.
	        Files.writeString(Paths.get(filePath), content,
	            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	        if (dirty != null) dirty.setDirty(false);
	    } catch (IOException e) {
	        // On failure the dirty flag stays set, so the part still reports unsaved changes after
	        // the error dialog.
	        MessageDialog.openError(Display.getCurrent().getActiveShell(), "저장 실패",
	            "파일 저장 중 오류 발생: " + e.getMessage());
	    }
	}

	public void markDirty() {
		if (dirty != null)
			dirty.setDirty(true);
	}

	@Inject
	public void setLabel(MPart part) {
		// Runs at injection time with a fixed label. The file loaders later replace it with the
		// file name.
		part.setLabel("EPUB 편집기");
	}
	
    @PreDestroy
    public void dispose() {
        // Removes the viewer registered under currentFile in createControls.
        registry.unregister(currentFile);
    }
    
	public SourceViewer getSourceViewer() { 
		return viewer; 
	}
	
	public IFile getFile() { 
		return currentFile; 
	}
	
	// 1) 외부(네비)에서 "열기만" 요청할 때 사용
	public void openFile(IFile file) {
		// 모든 텍스트를 읽기
	    String content = readAllAsString(file);

	    // ★ 파일 내용으로 문서를 '교체'
	    setDocumentSafely(content);

	    // 뷰어 보이기/포커스 등(이미 하고 있다면 유지)
	    revealViewer();
	    // Focus moves to the viewer after it is brought to the front, so keyboard input goes to
	    // the newly loaded document.
	    viewer.getControl().setFocus();
	}

	// 2) 파일 내용을 UTF-8 문자열로 읽는다 (실패 시 빈 문자열)
	private String readAllAsString(IFile file) {
	    // Decodes as UTF-8 whatever charset the workspace file declares, unlike reloadDocument.
	    // Try-with-resources closes both the reader and the stream.
	    try (var in = file.getContents();
	         var br = new java.io.BufferedReader(
	                 new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
	        var sb = new StringBuilder();
	        char[] buf = new char[4096];
	        int n;
	        while ((n = br.read(buf)) != -1) sb.append(buf, 0, n);
	        return sb.toString();
	    } catch (org.eclipse.core.runtime.CoreException | java.io.IOException e) {
	        e.printStackTrace();
	        // On a read error openFile gets an empty string, so the editor shows an empty document
	        // instead of failing.
	        return "";
	    }
	}	    
	
	// === 라인/컬럼을 문서 오프셋으로 바꾸고, 해당 위치를 "강조"만 한다 ===
	private void revealOnSourceViewer(SourceViewer viewer, int oneBasedLine, int oneBasedColumn) {
	    // Returns silently without a viewer or document. Any exception is swallowed below, so a
	    // bad position leaves the view unchanged.
	    if (viewer == null || viewer.getDocument() == null) return;
	    try {
	        int offset = safeOffset(viewer.getDocument(), oneBasedLine, oneBasedColumn);
	        // Scrolls the computed offset into view, then selects the one character there.
	        viewer.revealRange(offset, 1);
	        viewer.setSelectedRange(offset, 1);              // ★ 선택/캐럿 이동 유지
	        if (viewer.getTextWidget() != null && !viewer.getTextWidget().isDisposed()) {
	            viewer.getTextWidget().setFocus();
	        }
	    } catch (Exception ignore) {}
	}	
	
	private int safeOffset(IDocument doc, int oneBasedLine, int oneBasedColumn) throws BadLocationException {
	    int lineIdx = Math.max(0, Math.min(oneBasedLine - 1, Math.max(0, doc.getNumberOfLines() - 1)));
	    int lineOffset = doc.getLineOffset(lineIdx);
	    int lineLen = doc.getLineLength(lineIdx);
	    int col = Math.max(1, oneBasedColumn);
	    int colOffset = Math.min(col - 1, Math.max(0, lineLen - 1));
	    // An empty document has one line of length 0, so every line and column maps to offset 0.
	    int offset = Math.max(0, Math.min(lineOffset + colOffset, Math.max(0, doc.getLength() - 1)));
	    return offset;		
	}	
	
	/**
	 * Both arguments must be non-null. "C:\books\x\OEBPS\Text\a.xhtml" with project "/P" becomes
	 * "/P/OEBPS/Text/a.xhtml". The match is case-sensitive and uses the first "/OEBPS/", and a
	 * path without it comes back with only its slashes normalized.
	 */
	public static String convertToProjectPath(String pathStr, String projectFullPath) {
	    // 윈도우 역슬래시를 슬래시로 통일
	    String normPath = pathStr.replace("\\", "/");
	    String normProject = projectFullPath.replace("\\", "/");
	    
	    int idx = normPath.indexOf("/OEBPS/");
	    if (idx == -1) return normPath; // 없으면 그냥 반환
	    String subPath = normPath.substring(idx); // "/OEBPS/...."
	    return normProject + subPath;
	}	
	
	/**
	 * 1-based (line, column) 위치를 SourceViewer(문서)에 '하이라이트'로 칠하고 화면에 보이게 한다.
	 * EpubCheck 메시지 클릭 등에서 호출하면 된다.
	 */
	public void highlightAtLineCol(int oneBasedLine, int oneBasedCol, int length, int autoClearMs) {
	    System.out.println("highlightAtLineCol 시작합니다.");
	    System.out.println("line : "+oneBasedLine);
	    System.out.println("col : "+oneBasedCol);
		IDocument doc = viewer.getDocument();
	    if (doc == null) return;
	
	    System.out.println("doc.get() : "+doc.get());
	    
	    try {
	        // Same clamping as safeOffset, written inline, so an out-of-range line or column still
	        // yields a valid offset.
	        int lineIdx = Math.max(0, Math.min(oneBasedLine - 1, Math.max(0, doc.getNumberOfLines() - 1)));
	        int lineOffset = doc.getLineOffset(lineIdx);
	        int lineLen = doc.getLineLength(lineIdx);
	        int col = Math.max(1, oneBasedCol);
	        int colOffset = Math.min(col - 1, Math.max(0, lineLen - 1));
	        int offset = Math.max(0, Math.min(lineOffset + colOffset, Math.max(0, doc.getLength() - 1)));
	        // The length is at least 1 and at most what remains after offset. With document length
	        // 10, offset 8 and length 5: min(5, 2) = 2. A length of 0 or less becomes 1.
	        int len = Math.max(1, Math.min(length, Math.max(1, doc.getLength() - offset)));
	
	        // 주어진 문서의 어노테이션 모델을 가져옴 (보통 SourceViewer에서 설정된 모델)
	        var model = viewer.getAnnotationModel();
	        // A document swapped in without an annotation model cannot be highlighted, so the
	        // method stops here.
	        if (model == null) return;
	
	        // 1) 기존 하이라이트 지우기
	        clearHighlights(model);
	
	        // 2) 새 하이라이트 추가
	        Annotation ann = new Annotation("kr.co.galnetra.highlight",
	                                        false,    // persistent = false
	                                        "epubcheck 위치");
	        // The position covers the clamped range; the annotation type string matches H_ANN.
	        Position pos = new Position(offset, len);
	
	        if (model instanceof IAnnotationModelExtension ext) {
	            // With null as the removal array this call only adds; removing the previous
	            // highlight is done by the clearHighlights call above.
	            ext.replaceAnnotations(null, Map.of(ann, pos)); // ← 추가가 아니라 '교체'
	        } else {
	            model.addAnnotation(ann, pos);
	        }
	        // Recorded so the next call or the timer can remove it.
	        liveHighlights.add(ann);
	
	        // 3) 화면에 보이게 + 선택/캐럿 (선택 겹쳐도 보임)
	        viewer.revealRange(offset, len);
	        // The whole range is revealed, but the caret is left as an empty selection at its
	        // start, so the highlight is not covered by selection colouring.
	        viewer.setSelectedRange(offset, 0);          // 커서는 시작 위치에
	        if (viewer.getTextWidget() != null && !viewer.getTextWidget().isDisposed()) {
	            viewer.getTextWidget().setFocus();
	        }	        
	
	        // 4) 자동으로 지우고 싶으면 일정 시간 후 제거
	        if (autoClearMs > 0) {
	            // timerExec runs the lambda on the UI thread after the delay. It clears every live
	            // highlight at that moment, so a highlight added in the meantime is cleared too:
	            // one with 3000 ms set at time 0 also removes a second one set at 1000 ms.
	            org.eclipse.swt.widgets.Display.getDefault().timerExec(autoClearMs, () -> {
	                var m = viewer.getAnnotationModel();
	                // The part may have closed before the timer fires, so the widget is checked
	                // for disposal first.
	                if (m != null && !viewer.getTextWidget().isDisposed()) {
	                    clearHighlights(m);
	                }
	            });
	        }
	    } catch (BadLocationException ignore) {}
	}


	private void clearHighlights(org.eclipse.jface.text.source.IAnnotationModel model) {
	    // Nothing recorded means nothing to remove, and the model is not touched.
	    if (liveHighlights.isEmpty()) return;
	    if (!(model instanceof org.eclipse.jface.text.source.IAnnotationModelExtension ext)) {
	        for (var a : liveHighlights) model.removeAnnotation(a);
	    } else {
	        // ★ 전부 지우기
	        ext.replaceAnnotations(liveHighlights.toArray(new org.eclipse.jface.text.source.Annotation[0]), null);
	    }
	    // Cleared after removal, so the list again matches what is in the model.
	    liveHighlights.clear();
	}	
	
	/**
	 * Shared listener moved from document to document by the input listeners and by
	 * setDocumentSafely. It repeats the dirty and broadcast work of the first anonymous listener.
	 */
	private final IDocumentListener docListener = new IDocumentListener() {
		  @Override 
		  public void documentAboutToBeChanged(DocumentEvent event) {}
		  @Override
		  public void documentChanged(DocumentEvent event) {
			if (dirty != null && !dirty.isDirty())
				dirty.setDirty(true);
			// 여기서 한 번 더 get() 해도 되지만, 지금은 이벤트 포스트에 event.getDocument().get() 사용.
			String html = event.getDocument().get();
			eventBroker.post("epub/html/updated", html);
		  }
	};	
	
	// UI 스레드에서 문서를 교체하고 리스너/Undo 매니저를 다시 연결
	private void setDocumentSafely(String text) {
	    // Display.getCurrent() is null off the UI thread. Such calls re-post themselves with
	    // asyncExec and return at once, so the document has not been swapped yet when the caller
	    // continues.
	    if (!Display.getDefault().equals(Display.getCurrent())) {
	        Display.getDefault().asyncExec(() -> setDocumentSafely(text));
	        return;
	    }

	    // 0) 이전 문서 리스너/Undo 해제
	    IDocument oldDoc = viewer.getDocument();
	    if (oldDoc != null && this.docListener != null) {
	        oldDoc.removeDocumentListener(this.docListener);
	    }
	    if (oldDoc != null) {
	        // Releases the old document's undo manager from the registry; errors are ignored so
	        // the swap always goes ahead.
	        try { DocumentUndoManagerRegistry.disconnect(oldDoc); } catch (Exception ignore) {}
	    }

	    // 1) 새 문서 생성
	    IDocument newDoc = new Document(text);

	    // 2) 어노테이션 모델 준비(필요 시 고정 식별자 부여)
	    AnnotationModel newAnno = new AnnotationModel();

	    // 3) DocumentUndoManagerRegistry 등록 (이미 등록되어 있다면 스킵해도 됨)
	    DocumentUndoManagerRegistry.connect(newDoc);

	    // 4) Undo 컨텍스트 준비
	    this.docUndoMgr = (DocumentUndoManager) DocumentUndoManagerRegistry
	            .getDocumentUndoManager(newDoc);
	    this.docUndoMgr.setMaximalUndoLevel(200);
	    // Keeps undoContext in step with the manager of the document about to be shown.
	    this.undoContext = this.docUndoMgr.getUndoContext();

	    // 5) 새 문서의 docListener 부착 (dirty/이벤트)
	    if (this.docListener != null) {
	        // Attached before setDocument, so the new document's first edits already mark the part
	        // dirty and post updates.
	        newDoc.addDocumentListener(this.docListener);
	    }

	    // 6) 뷰어에 문서/애노테이션 적용
	    viewer.setDocument(newDoc, newAnno);
	}

    private void revealViewer() {
        // Nothing happens if the control is gone, for example after the part closed.
        Control c = viewer.getControl();
        if (c == null || c.isDisposed()) return;
        Composite parent = c.getParent();
        Layout layout = parent.getLayout();
        // In a StackLayout only the top control is visible, so the viewer is made the top control.
        // Otherwise it is simply made visible, and in both cases the parent and all its
        // descendants are laid out again.
        if (layout instanceof StackLayout) {
            StackLayout sl = (StackLayout) layout;
            sl.topControl = c;                         // ★ 항상 최상단으로 승급
            parent.layout(true, true);
        } else {
            c.setVisible(true);
            parent.layout(true, true);
        }
    }
    
    private void closeCurrentFileViewOnly() {
        // 에디터는 닫지 않고 뷰어의 문서만 비운다
    	setDocumentSafely("");
    }    
    
    public void selectAll() {
        // Guarded so calls after disposal do nothing.
        if (viewer != null && viewer.getTextWidget() != null && !viewer.getTextWidget().isDisposed()) {
            viewer.getTextWidget().selectAll();
        }
    }    
    
    // ===== Undo/Redo API =====
    public void undo() {
        // Same guarded undo as the Ctrl/Cmd+Z shortcut, for callers such as menu handlers.
        if (viewer != null && viewer.canDoOperation(ITextOperationTarget.UNDO)) {
            viewer.doOperation(ITextOperationTarget.UNDO);
        }
    }

    public void redo() {
        if (viewer != null && viewer.canDoOperation(ITextOperationTarget.REDO)) {
            viewer.doOperation(ITextOperationTarget.REDO);
        }
    }    
    
	public void requestClose() {
		System.out.println("requestClose()");
		// 저장 먼저
		boolean ok = partService.savePart(part, true);
		if (!ok)
			return; // 사용자 취소 시 중단

		// A forced hide after the save step.
		partService.hidePart(part, true);
	}
    
    /**
     * 언어/호스트 쪽에서 내장 Undo 동작을 막는 경우,
     * 이 에디터 파트가 닫힐 때만 최소한 정리(disconnect) 해주자.
     */    
    @jakarta.annotation.PreDestroy
    void onClose() {
        System.out.println("Editor closed: " + filePath);
        // Errors from disconnecting are ignored, so closing continues.
        if (docUndoMgr != null) {
        	try {
        		docUndoMgr.disconnect(H_ANN); 
        	} catch (Exception ignore) {}
        }
    }    
    
    /**
     * Subscribes to toBeRendered changes of every UI element through the wildcard topic, but only
     * logs when a part tagged "Editor" is being set to not render.
     */
    @Inject
    @Optional
    public void onToBeRendered(
      @UIEventTopic(UIEvents.UIElement.TOPIC_TOBERENDERED+"/*")
      Event ev) {
    	Object changed = ev.getProperty(UIEvents.EventTags.ELEMENT);	// 변경된 UIElement
    	Object newVal  = ev.getProperty(UIEvents.EventTags.NEW_VALUE);	// true/false

		if (changed instanceof MPart part) {
	        if (part.getTags().contains("Editor") && Boolean.FALSE.equals(newVal)) {
	            System.out.println("Editor toBeRendered=false: " + part.getElementId());
	        }
	    }
	}
    
    @Inject
    @Optional
    public void onOpfUpdated(@org.eclipse.e4.ui.di.UIEventTopic("gomsbook/opf/updated") Map<String, Object> data) {
    	// Expects the changed file under the "file" key; events for other files return before any
    	// reload is scheduled.
    	IFile changed = (IFile) data.get("file");    	
        if (changed == null) return;
        // 현재 이 에디터가 보고 있는 파일과 동일할 때만
        if (!changed.equals(currentFile)) return;

        // The reload runs later on the UI loop and reads the file again through the workspace API.
        Display.getDefault().asyncExec(() -> reloadDocument(changed));
    }
    
    /**
     * Unlike onOpfUpdated, this does not compare with currentFile. Each editor instance that
     * receives the event scans every open editor part.
     */
    @Inject
    @Optional
    public void onXhtmlUpdated(@org.eclipse.e4.ui.di.UIEventTopic("gomsbook/event/xhtmlUpdated") Map<String, Object> data) {
    	GomsLogPart.log("[xhtml업데이트]onXhtmlUpdated");
    	// This topic carries the file under the "iFile" key, not "file".
    	IFile changed = (IFile) data.get("iFile");
        if (changed == null) {
        	GomsLogPart.log("[xhtml업데이트]onXhtmlUpdated");
            return;
        }
        Display.getDefault().asyncExec(() -> reloadOpenedEditorsIfMatched(changed));
    }    
    
    private void reloadOpenedEditorsIfMatched(IFile changed) {
    	GomsLogPart.log("[xhtml업데이트]reloadOpenedEditorsIfMatched");
        String changedName = changed.getName(); // 파일명만 (예: content.opf)
        GomsLogPart.log("[xhtml업데이트]changedName : " + changedName);
    	// modelService로 Editor 카테고리 파트 검색
        for (MPart part : getOpenEditorParts()) {
			  // 각 파트의 persistedState에서 얻은 경로
			Map<String, String> state = part.getPersistedState();
			// The path comes from each part's persisted state, not from any editor's filePath
			// field.
			String openedPath = state.get("filePath");                 // 파일 전체 경로
	        GomsLogPart.log("[xhtml업데이트]openedPath : " + openedPath);
	        
			if (openedPath == null || openedPath.isBlank()) continue;			
	        // 경로로 파일을 찾아 비교
	        String openedName = new File(openedPath).getName();
	        // Matching compares resolved workspace files, not names, so two a.xhtml files in
	        // different folders are kept apart.
	        if (!changed.equals(ResourceUtil.resolveIFile(openedPath))) continue;
	        GomsLogPart.log("[xhtml업데이트]탭 매칭(파일명): " + openedName);
			// 파트의 실제 객체를 꺼내서 에디터에만 있는 재로딩 메서드를 호출
        	Object obj = part.getObject();
			// Only parts whose object is this editor class are reloaded; an unrendered part's
			// object is null and is skipped.
			if (obj instanceof EpubEditorPart editor) {
				editor.reloadFromCurrentFilePath();
			}
 		  }    	
    }
    
    public void reloadFromCurrentFilePath() {
        try {
            // Uses the persisted path, which is not changed by setFilePath or setXmlFilePath.
            String openedPath = (String) part.getPersistedState().get("filePath");
            
            if (openedPath == null || openedPath.isBlank()) return;

            java.nio.file.Path path = java.nio.file.Paths.get(openedPath);
            String newText = java.nio.file.Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);

            IDocument doc = viewer.getDocument();
            // Unsaved edits in the document are replaced by the disk content. The change fires the
            // listeners, which mark the part dirty, so dirty is cleared on the next line.
            doc.set(newText);          // 에디터는 항상 갱신
            if (dirty != null) dirty.setDirty(false);
        } catch (Exception e) {
            MessageDialog.openError(viewer.getTextWidget().getShell(), "재로딩 오류", e.getMessage());
        }
    }    
    
    /**
     * Skipped once the widget is disposed. Reads through the workspace with the file's own charset
     * and falls back to UTF-8 when getCharset throws.
     */
    private void reloadDocument(IFile file) {
    	GomsLogPart.log("[xhtml업데이트]onXhtmlUpdated > reloadDocument");
		if (viewer == null || viewer.getTextWidget() == null || viewer.getTextWidget().isDisposed()) return;
        IDocument doc = viewer.getDocument();
        // With force set to true, the contents are read even if the workspace is out of sync with
        // the file system.
        try (var in = file.getContents(true)) {
        	String charset = "UTF-8";
			try { charset = file.getCharset(true); } catch (Exception ignore) {}
			String newText = new String(in.readAllBytes(), charset);
            doc.set(newText);
            if (dirty != null) dirty.setDirty(false);
        } catch (Exception e) {
            MessageDialog.openError(viewer.getTextWidget().getShell(), "재로딩 오류", e.getMessage());
        }
    }
    
    private List<MPart> getOpenEditorParts() {
        // A null id with the "Editor" tag matches every MPart carrying that tag anywhere in the
        // application model.
        return modelService.findElements(application, null, MPart.class, List.of("Editor"));
    }    

    @Override
    public void jumpTo(String anchorId, String fallbackSelector) {
        if (anchorId == null || anchorId.isBlank()) return;
        var doc = viewer.getDocument();
        String text = doc.get();

        // Plain text search: double-quoted id first, then single-quoted. Only the first match is
        // used, and the caret is put at the start of the id attribute, not at the element's
        // opening bracket.
        int idx = text.indexOf("id=\"" + anchorId + "\"");
        if (idx < 0) idx = text.indexOf("id='" + anchorId + "'");
        // An unknown id leaves the caret and scroll position unchanged.
        if (idx < 0) return;

        viewer.getTextWidget().setSelection(idx);
        // Scrolls the widget so the new caret position is visible.
        viewer.getTextWidget().showSelection();
    }

    @Override
    public void highlight(String anchorId, String level) {
        // 여기서 SourceViewer 라인/컬러 하이라이트를 적용하세요.
        // 예: JFace Line Background Renderer 혹은 Annotation Painter 사용
    }    
}
