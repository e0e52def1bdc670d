/*
 * Shows the results of an EPUB check run and lets the user jump from a reported problem to its
 * source line. createControls builds a search field, a seven-column table and two status labels,
 * then hands the log text from the part's transient "message" entry to loadFromErrorMessage. That
 * method parses the ERROR/FATAL/WARNING lines into allEpubErrors, and applyFilter turns that list
 * into numbered table rows on load and on every search keystroke. A double-click opens a detail
 * dialog, maps the item's path into the current project's OEBPS folder and resolves it to a
 * workspace IFile. It then reveals the line and column in an editor: an already-registered
 * SourceViewer, an open editor part, or a newly created one that is highlighted after short timer
 * delays.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.solution.dialogs.EpubCheckErrorDialog;
import kr.co.galnetra.epub.solution.providers.EpubErrorListLabelProvider;
import kr.co.galnetra.epub.solution.registry.EditorRegistry;
import kr.co.galnetra.epub.solution.ui.EpubErrorItem;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class EpubCheckResultPart {
	
	private Text searchText ;
	   private TableViewer tableViewer ;
	   private CLabel cLableHeader ,cLableResult;
	   /**
	    * Holds every parsed item from the latest load; applyFilter only reads it, and it starts
	    * empty so filtering has a list before any log is parsed.
	    */
	   private List<EpubErrorItem> allEpubErrors = new ArrayList<>();
	   @Inject
	   MPart part;
	   
	   @Inject
	   EPartService partService;
	   
	   @Inject
	    private EModelService modelService;

	    @Inject
	    @Optional
	    private MApplication application;
	    
	    @Inject
	    private ECommandService commandService;

	    @Inject
	    private EHandlerService handlerService;
	    
	    @Inject
	    IEventBroker eventBroker;

	    /**
	     * Used when creating a new editor part; openAndRevealE4 finds already-open editors by
	     * comparing element ids with the same literal.
	     */
	    private static final String EDITOR_PART_ID = "kr.co.galnetra.epub.solution.parts.epubeditorpart";
		
	    /**
	     * Maps an IFile to the SourceViewer of an editor that already shows it, which gives the
	     * fastest way to reveal a position.
	     */
	    @Inject
	    private EditorRegistry registry;

	   @PostConstruct
	   public void createControls(Composite parent) {
		   Shell shell = parent.getShell();
		   Color backgroundColor = new Color(parent.getDisplay(), 220, 235, 250);
	      parent.setLayout(new GridLayout(1, false));
	      
	      // The log text is expected in the part's transient data; it must be non-null, because
	      // loadFromErrorMessage calls split on it.
	      String title = (String) part.getTransientData().get("title");
	      String message = (String) part.getTransientData().get("message");
	      System.out.println("message : "+message);
	      
	      // 검색바
	      searchText = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
	      searchText.setMessage("메세지명 검색...");
	      searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	      // Each edit of the search text rebuilds the table rows from the full parsed list, so
	      // clearing the field restores every row.
	      searchText.addModifyListener(e -> applyFilter(shell));
	      
	   // 4. 테이블뷰어 생성
	      tableViewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
	      Table table = tableViewer.getTable();
	      table.setHeaderVisible(true);
	      table.setLinesVisible(true);
	      table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		   table.setHeaderBackground(backgroundColor);
	      
	      // 5. 컬럼 설정 (콘솔 로그와 일치하도록)
	      String[] titles = { "No", "Level", "Code","File", "Line", "Column", "Message" };
	      // Parallel to titles, so widths[i] belongs to titles[i]; both arrays must stay the same
	      // length and in the same order.
	      int[] widths = { 40, 70, 80, 200, 50, 60, 500 };
	      for (int i = 0; i < titles.length; i++) {
	    	  
	    	  int style =  SWT.CENTER;
	    	  // Index 6 is the Message column, so only its header is left-aligned and every other
	    	  // header is centred.
	    	  if(i == 6) {  // 메세지 컬럼은 좌측헤더 
	    		  style = SWT.NONE; // 메세지는 헤더 좌측정렬
	    	  }
	    	  final TableViewerColumn col = new TableViewerColumn(tableViewer,style);
	         col.getColumn().setText(titles[i]);
	         col.getColumn().setWidth(widths[i]);
	      }
	      
	      // 6. ContentProvider & LabelProvider 설정
	      tableViewer.setContentProvider(ArrayContentProvider.getInstance());
	      // ArrayContentProvider accepts the List passed to setInput in applyFilter, so each row
	      // is one EpubErrorItem.
	      tableViewer.setLabelProvider(new EpubErrorListLabelProvider());
	      
	      
	      
	      tableViewer.addDoubleClickListener(new IDoubleClickListener() {
	            @Override
	            public void doubleClick(DoubleClickEvent event) {
	               // 선택된 항목을 가져옴
	               IStructuredSelection selection = (IStructuredSelection) event.getSelection();
	               Object selected = selection.getFirstElement();
	               
	                   
	                   EpubErrorItem  epubErrorItem = (EpubErrorItem) selected;
	                   
	                   Shell shell = Display.getDefault().getActiveShell();
	                   
	                   
	                   // Window.open blocks by default, so the jump to the editor happens only
	                   // after the user closes this detail dialog.
	                   EpubCheckErrorDialog dialog = new EpubCheckErrorDialog(shell, epubErrorItem);
	                   Color backgroundColor = new Color(shell.getDisplay(), 220, 235, 250);
	                   dialog.setTitleAreaColor(backgroundColor.getRGB());
	                   dialog.open();
	                   
	                   
	                   // Prefers the full path and falls back to the short file name when
	                   // fileFullPath is null or blank.
	                   String pathStr = (epubErrorItem.fileFullPath != null && !epubErrorItem.fileFullPath.isBlank())
	                           ? epubErrorItem.fileFullPath
	                           : epubErrorItem.file;

	                   // 원본 path
	                   System.out.println("pathStr : " + pathStr);
	                   
	                   
	                   System.out.println("getProjectFullPath() : " + EpubBuildUtil.getProjectFullPath());
	                   // 변환된 path (String)
	                   String projectPathStr = convertToProjectPath(pathStr, EpubBuildUtil.getProjectFullPath());
	                   
	                   
	                   
	                   
	                   // Resolves the converted path first as a file system location, then as a
	                   // workspace path; null means neither exists.
	                   IFile iFile = resolveIFile(projectPathStr);
	                   if (iFile != null && iFile.exists()) {
	                	   System.out.println("iFile : " + iFile.getName());
	                       // 1) 이미 열린 에디터가 있으면 글로벌 SourceViewer로 바로 이동
	                       var sv = registry != null ? registry.get(iFile) : null;
	                       if (sv != null) {
	                    	   System.out.println("sv : " + "존재함");
	                           revealOnSourceViewer(sv, epubErrorItem.line, epubErrorItem.column);
	                           return;
	                       } else {
	                    	   System.out.println("sv : " + "존재하지 않음");
	                       }
	                       
	                       

	                       // 2) 에디터 파트 열기/활성화 (E4)
	                       openAndRevealE4(iFile, epubErrorItem.line, epubErrorItem.column);

	                       // 3) 에디터 Part가 SourceViewer 등록할 짧은 틱 후 재시도
	                       Display.getDefault().timerExec(150, () -> {
	                           var sv2 = registry != null ? registry.get(iFile) : null;
	                           if (sv2 != null) {
	                               revealOnSourceViewer(sv2, epubErrorItem.line, epubErrorItem.column);
	                           }
	                       });
	                       return;
	                   } else {
	                	   MessageDialog.openWarning(shell, "파일 없음",
	                	   	        "워크스페이스에서 파일을 찾을 수 없습니다.\n" + projectPathStr);
	                   }
	            }
	         });
	    
	      // Vertical FillLayout stacks the header label above the result label below the table.
	      Composite composite = new Composite(parent, SWT.NULL);
	      FillLayout fll = new FillLayout(SWT.VERTICAL);
	      composite.setLayout(fll);
	   
	      cLableHeader = new CLabel(composite, SWT.NONE);
	      cLableResult = new CLabel(composite, SWT.NONE);
	      
	     
	      // Runs last, because applyFilter and the label updates need searchText, tableViewer and
	      // both labels to exist.
	      loadFromErrorMessage(shell,message);
	   }
	   
	/**
	 * 에러합계를 테이블 표시
	 * -- 파싱된 각 에러를 EpubErrorItem으로 만들어서 List<EpubErrorItem>에 넣었을때의 리스트를 표시
	 */
	private void loadFromErrorMessage(Shell shell,String epubCheckLogText) {
		    // \R splits on any line break (\n, \r\n, \r), so logs from any platform give the same
		    // lines.
		    List<String> rawLines = java.util.Arrays.asList(epubCheckLogText.split("\\R"));
	
	        // 2. 첫 줄(경로), "메시지:"가 들어간 줄, ERROR(, FATAL(, WARNING( 만 추출
	        String headerTxt = rawLines.isEmpty() ? "" : rawLines.get(0);
	        // The result text is the first line that starts with "메시지:", or empty if there is
	        // none; the header is always the first line.
	        String resultTxt = rawLines.stream().filter(line -> line.startsWith("메시지:")).findFirst().orElse("");
	        // Only lines starting with these three prefixes become table rows; all other log lines
	        // appear in neither the table nor the labels.
	        List<String> errorLines = rawLines.stream()
	            .filter(line -> line.startsWith("ERROR(") || line.startsWith("FATAL(") || line.startsWith("WARNING("))
	            .collect(Collectors.toList());

	        System.out.println("errorLines : " + errorLines);
	        // 3. 파싱해서 EpubErrorItem 리스트로 변환 (이 로직은 별도 파서 유틸 필요)
	        allEpubErrors = EpubBuildUtil.parseEpubErrorAll(errorLines);
	        
	        System.out.println("allEpubErrors: " + allEpubErrors);
	        // 4. 테이블 세팅 (아래 tableViewer 코드 응용)
	        applyFilter(shell);  // 테이블에 전체 표시

	        // 5. 상단 Label/상태 정보도 갱신
	        cLableHeader.setText(headerTxt);
	        cLableResult.setText(resultTxt);

	        System.out.println("headerTxt: " + headerTxt);
	        System.out.println("resultTxt: " + resultTxt);
	        GomsLogPart.log("headerTxt: " + headerTxt);
	        GomsLogPart.log("resultTxt: " + resultTxt);
	        // Success is reported only when no line matched the prefixes and the parser also
	        // returned no items.
	        boolean noErrors = (errorLines == null || errorLines.isEmpty())
	                && (allEpubErrors == null || allEpubErrors.isEmpty());

	        if (noErrors) {
	            // UI 스레드 안전하게 한 번만 실행
	            Display.getDefault().asyncExec(() -> showSuccessAnimation(shell));
	        }

	}

	 /**
	  * Matches case-insensitively on message or file. && binds tighter than ||, so a row passes if
	  * either non-null field contains the keyword. An empty keyword matches every item with a
	  * non-null message or file; items where both are null are always dropped.
	  */
	 private void applyFilter(Shell shell) {
	      String keyword = searchText.getText().trim().toLowerCase();
	      List<EpubErrorItem> filtered = allEpubErrors.stream()
	         .filter(e -> e.getMessage() != null && e.getMessage().toLowerCase().contains(keyword)
	               || e.getFile() != null && e.getFile().toLowerCase().contains(keyword))
	         .collect(Collectors.toList());
	      
	      // The table is cleared here and refilled through setInput below with the newly built
	      // rows.
	      tableViewer.getTable().removeAll();

	   // 2. 필터링+ No 컬럼 만들기
	      List<EpubErrorItem> items = new ArrayList<>();
	      // Rows are rebuilt in filtered order with No starting at 1, so a row's number changes as
	      // the filter changes. For example, the third match is shown as 3 no matter where it was
	      // in the full log.
	      for (int idx = 0; idx < filtered.size(); idx++) {
	       EpubErrorItem epubErrorItem = filtered.get(idx);
	       String level = epubErrorItem.getLevel();
	       String code = epubErrorItem.getCode();
	       String fileFullPath = epubErrorItem.getFileFullPath();
	       int lineNum = epubErrorItem.getLine();    // int타입
	       int colNum = epubErrorItem.getColumn();   // int타입
	       String message = epubErrorItem.getMessage();

	       // 필요하다면 EpubBuildUtil 등으로 file 파싱
	       String[] fileInfo = EpubBuildUtil.splitPathAtOEBPS(fileFullPath); // 필요시
	       String projectDir = fileInfo[0];
	       // The File column shows the second half of splitPathAtOEBPS, while fileFullPath is kept
	       // on the new item so that double-click navigation still has the full path.
	       String filePath = fileInfo[1];

	       // 새로운 EpubErrorItem: No(1부터), 기존 필드 복사
	       EpubErrorItem item = new EpubErrorItem(
	           idx + 1,           // 1부터 순서
	           level,
	           code,
	           filePath,
	           lineNum,
	           colNum,
	           message,
	           fileFullPath
	       );
	       items.add(item);
	      }
	        // 3. 테이블에 바인딩
	        tableViewer.setInput(items);
	 
	}
	 

	   @PreDestroy
	   public void dispose() {
	   }

	   @Focus
	   public void setFocus() {
	      
	   }
	   
	   /** 경로 -> 실제 IFile 찾기 (파일시스템 경로 → 없으면 워크스페이스 경로로 한 번 더 시도) */
	    private IFile resolveIFile(String filePath) {
	        // Null or blank paths are reported as "not found" right away; the double-click handler
	        // then shows its warning.
	        if (filePath == null || filePath.isBlank()) return null;
	        IPath path = new Path(filePath);
	        IFile f = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
	        if (f != null && f.exists()) return f;
	        f = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
	        return (f != null && f.exists()) ? f : null;
	    }

	    /** 라인/컬럼(1-base) → 문서 오프셋 변환 후 reveal */
	    private void revealOnSourceViewer(SourceViewer viewer, int oneBasedLine, int oneBasedColumn) {
	        // Does nothing without a viewer or document; any exception from the offset math or the
	        // widget is swallowed, so a bad position leaves the editor unchanged.
	        if (viewer == null || viewer.getDocument() == null) return;
	        try {
	            int offset = safeOffset(viewer.getDocument(), oneBasedLine, oneBasedColumn);
	            viewer.revealRange(offset, 1);
	            viewer.setSelectedRange(offset, 1);
	            if (viewer.getTextWidget() != null && !viewer.getTextWidget().isDisposed()) {
	                viewer.getTextWidget().setFocus();
	            }
	        } catch (Exception ignore) { }
	    }

	    private int safeOffset(org.eclipse.jface.text.IDocument doc, int oneBasedLine, int oneBasedColumn)
	            throws org.eclipse.jface.text.BadLocationException {
	        int lineIdx = Math.max(0, Math.min(oneBasedLine - 1, Math.max(0, doc.getNumberOfLines() - 1)));
	        int lineOffset = doc.getLineOffset(lineIdx);
	        int lineLen = doc.getLineLength(lineIdx);
	        int col = Math.max(1, oneBasedColumn);
	        // Column 0 or less is treated as 1. Example: line "hello\n" at offset 4 (length 6 with
	        // the delimiter) and column 5 give colOffset min(4, 5) = 4, so the offset is 8.
	        int colOffset = Math.min(col - 1, Math.max(0, lineLen - 1));
	        // Final clamp to the last character. For an empty document (one line of length 0)
	        // every step yields 0.
	        int offset = Math.max(0, Math.min(lineOffset + colOffset, Math.max(0, doc.getLength() - 1)));
	        return offset;
	    }
	    
	    /**
	     * Example: "C:\\tmp\\book\\OEBPS\\Text\\c1.xhtml" with project "D:/ws/p" gives
	     * "D:/ws/p/OEBPS/Text/c1.xhtml". The case-sensitive search uses the first "/OEBPS/"; a
	     * path without it comes back unchanged apart from slash normalisation.
	     */
	    public static String convertToProjectPath(String pathStr, String projectFullPath) {
	        // 1. 경로 포맷 통일(둘 다 슬래시 기준)
	        String normPath = pathStr.replace("\\", "/");
	        String normProject = projectFullPath.replace("\\", "/");

	        // 2. OEBPS 기준 위치 찾기
	        int idx = normPath.indexOf("/OEBPS/");
	        if (idx == -1) {
	            return normPath;
	        }

	        // "/OEBPS/..." 부터 끝까지 잘라냄
	        String subPath = normPath.substring(idx);

	        // 3. projectFullPath + subPath로 합치기
	        return normProject + subPath;
	    }

	    /** 이미 열려있으면 포커스만, 아니면 열고(Persisted 에디터), 1틱 뒤 SourceViewer 등록 시점에 reveal */
	    private void openAndRevealE4(IFile iFile, int line, int column) {
	        // 열려있다면 registry를 통해 바로 시도
	        var sv = registry.get(iFile);
	        // Tries three routes in order: a registered viewer, then an already-open editor part
	        // for the same file, then a newly created part.
	        if (sv != null) {
	            revealOnSourceViewer(sv, line, column);
	            return;
	        }
	        
	        String editorId = "kr.co.galnetra.epub.solution.parts.epubeditorpart";
	        // Only parts with the editor id are checked; the match is an exact string comparison
	        // of the persisted "filePath" with the file's OS location.
	        for (MPart part : partService.getParts()) {
	        	if (editorId.equals(part.getElementId())) {   // 에디터 part인지 id로 예시 비교!
	                 // Persisted 등 상태에서 경로 읽음
                    String openedPath = (String) part.getPersistedState().get("filePath");
                    if (iFile.getLocation().toOSString().equals(openedPath)) {
                        // 열린 파일과 현재 선택 파일이 같으면 dirty면 저장, 이미 저장된 상태면 그냥 포커스만 주면 끝
                        if (part.isDirty()) {
                            // Saves unsaved changes first, with a prompt; if saving does not
                            // complete, the method returns without activating the part or moving
                            // the cursor.
                            boolean ok = partService.savePart(part, true /*prompt if needed*/);
                            if (!ok) return;
                        }
                        partService.showPart(part, EPartService.PartState.ACTIVATE);
                        // 필요하다면 줄/컬럼 이동만
                        Object obj = part.getObject();                  // 내부 EpubEditorPart 인스턴스
            	        // The position is highlighted only when the part's object is already an
            	        // EpubEditorPart instance; otherwise activation alone happens.
            	        if (obj instanceof EpubEditorPart editor) {     // instanceof 패턴 매칭
                            editor.onFocus();
                            editor.highlightAtLineCol(line, column, 1, 3000); // 원하는 라인 하이라이트 메서드
            	        }      
            	        
            	        
            	     // 미리보기(브라우저) 갱신 요청 (이벤트 발행)
            	        String absPath = iFile.getLocation().toOSString();
            	        // Posts asynchronously to the preview topic with the IFile and its
            	        // absolute path, so preview subscribers can reload; this happens only on
            	        // the already-open route.
            	        eventBroker.post(
            	            "gomsbook/preview/refresh",
            	            Map.of("file", iFile, "filePath", absPath)
            	        );
            	        
                        return;
                    }   
                    
	        	}
	        }

	        // 아니면 새로 열기 (Persisted 컨테이너 사용)
	        MPart editorPart = partService.createPart(EDITOR_PART_ID);
	        // Every editor created here gets the same element id, which is what the loop above
	        // matches on.
	        editorPart.setElementId(editorId);          // 고정된 복구용 ID (여러개 열 거라면 부여형태를 고민... >  id를 달리 매핑해야함)!!
	 
			editorPart.setContributionURI("bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.EpubEditorPart");
	        // Stores the OS location that the loop above compares against on later double-clicks,
	        // so a second jump to this file reuses this part.
	        editorPart.getPersistedState().put("filePath", iFile.getLocation().toOSString());
	        editorPart.getPersistedState().put("persistState", "true");        // 복구
	        editorPart.getTags().add("Editor"); // 태그 추가

	        // If the stack is missing, the new part is never added or shown, although the steps
	        // below still run.
	        MPartStack partStack = (MPartStack) modelService.find("kr.co.galnetra.epub.solution.parts.editpartstack", application);
	        if (partStack != null) {
	            partStack.getChildren().add(editorPart); // 현재 EditorPart를 지정된 PartStack에 추가
	            partService.showPart(editorPart, EPartService.PartState.ACTIVATE); // EditorPart를 활성화
	        } else {
	            System.out.println("PartStack with ID kr.co.galnetra.epub.solution.parts.editpartstack not found.");
	        }

	        // 2) (선택) transient 대상 파일 지정
	        part.getTransientData().put("fileToOpen", iFile);
	        
	         // 3) 커맨드로 Open/Highlight 위임
	        Map<String, Object> params = new HashMap<String, Object>();
            // The line and column are passed as parameters of the gotohighlight command;
            // executeHandler runs whichever handler is active for it.
            params.put("line", line);
            params.put("column", column);

            ParameterizedCommand pc = commandService.createCommand(
                "kr.co.galnetra.epub.solution.command.gotohighlight", params);
            handlerService.executeHandler(pc);
            

	        // 3) 등록 타이밍 대기 후 reveal
            Object obj = part.getObject();                  // 내부 EpubEditorPart 인스턴스
	        if (obj instanceof EpubEditorPart editor) {     // instanceof 패턴 매칭
	        	editor.openFile(iFile);
                Display.getDefault().timerExec(120, () -> editor.highlightAtLineCol(line, column, 1, 3000));
	        }  else {
	        	// 파트를 아직 인스턴스 하지 않았을때 1번만 시도
	        	Display.getDefault().timerExec(150, () -> {
	        		
	        		// Checks the newly created part once, 150 ms later; if it has been
	        		// instantiated, the file is opened and highlighted 120 ms after that, and
	        		// otherwise no further attempt is made.
	        		Object obj2 = editorPart.getObject();
	        		
	        		if (obj2 instanceof EpubEditorPart ed2) {
	            		ed2.openFile(iFile);
	                    Display.getDefault().timerExec(120, () -> ed2.highlightAtLineCol(line, column, 1, 3000));
	        		}
	        	});
	        	
	        }
	    }
	    
	    /**
	     * Called only through asyncExec when the parsed log contains no error lines.
	     */
	    private void showSuccessAnimation(Shell shell) {
	    	MessageDialog.openInformation(shell, "검증 완료", "✅ 잘 만들었습니다." );
	    }

}
