/*
 * Inserts an info box block at the caret of the active editor part. canExecute and execute look up
 * the SourceViewer in the same order, first the injected one and then the active part's context,
 * and both require an IFile stored under "currentFile" in the part's transient data. After
 * InfoInsertDialog returns OK, execute makes sure the project's OEBPS/Images folder exists, builds
 * a paragraph id from the file name and the highest index already in the document, assembles the
 * HTML and inserts it at the caret. Any exception in that stage is shown in a message box instead
 * of propagating.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.galnetra.epub.solution.dialogs.InfoInsertDialog;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class InsertInfoAtCaretHandler {

	  @Inject @Optional
	  private SourceViewer sourceViewer;

	  /**
	   * Returns false when there is no active part, no viewer can be found, or "currentFile" is
	   * not an IFile. These are the same checks execute makes before opening the dialog, so the
	   * command is enabled only when execute can get that far.
	   */
	  @CanExecute
	  public boolean canExecute(EPartService ps, @Optional SourceViewer injectedSV) {
		  MPart active = ps.getActivePart();
		    if (active == null) return false;
		    SourceViewer sv = injectedSV;
		    if (sv == null && active.getContext() != null) {
		      sv = (SourceViewer) active.getContext().get(SourceViewer.class);
		    }
		    if (sv == null) return false;
		    Object f = active.getTransientData().get("currentFile");
		    return (f instanceof IFile);
	  }

	  @Execute
	  public void execute(Shell shell, EPartService partService, @Optional SourceViewer injectedSV) {
		  MPart activePart = partService.getActivePart();
		    if (activePart == null) {
		      msg(shell, "활성 편집기를 찾을 수 없습니다.");
		      return;
		    }

		    // The injected viewer wins; the part context is only a fallback, so the editor must
		    // have put its viewer there for this path to work.
		    SourceViewer sourceViewer = injectedSV;
		    if (sourceViewer == null) {
		      IEclipseContext partCtx = activePart.getContext();
		      if (partCtx != null) {
		        sourceViewer = (SourceViewer) partCtx.get(SourceViewer.class);
		      }
		    }
		    if (sourceViewer == null) {
		      msg(shell, "SourceViewer를 찾을 수 없습니다. 에디터에서 context.set(SourceViewer.class, viewer) 했는지 확인하세요.");
		      return;
		    }

		    Object tf = activePart.getTransientData().get("currentFile");
		    if (!(tf instanceof IFile currentFile)) {
		      msg(shell, "현재 파일(IFile)을 찾을 수 없습니다. part.getTransientData().put(\"currentFile\", iFile) 설정을 확인하세요.");
		      return;
		    }

		    InfoInsertDialog dlg = new InfoInsertDialog(shell);
		    // Cancelling returns before anything is created or inserted, so the project and
		    // document stay untouched.
		    if (dlg.open() != Window.OK) return; // 캔슬

		    try {
		      IProject project = currentFile.getProject();
		      IFolder imagesFolder = project.getFolder("OEBPS/Images");
		      // This runs before the HTML is built, so a CoreException here aborts the insertion
		      // and is reported by the catch below.
		      ensureFolder(imagesFolder);

		      
		      String fileName = currentFile.getName(); // 예: chapter1.xhtml
		      String chapterBase = deriveChapterBase(fileName); // -> "chapter1" 추출
		      
		      String docText = sourceViewer.getDocument().get();
		      // For example, if chapter1.xhtml already contains chapter1_p_2 and chapter1_p_5, the
		      // result is 6 and pId becomes chapter1_p_6.
		      int pIndex = nextPIndex(docText, chapterBase);
		      String pId = chapterBase + "_p_" + pIndex;
		      
		        
			    
		      String colorName = dlg.getSelectedColorName().toLowerCase();
			    StringBuffer barColorClass = new StringBuffer();
			    
			    // A dialog choice of "Blue" becomes the class name "blue-bar".
			    barColorClass.append(colorName).append("-bar");
			    
		      // HTML 블럭 생성
		      String html = buildInfoHtml(
		    		  dlg.getDescription(),
		    		  pId,
		    		  barColorClass.toString()
		      );

		      // 캐럿 위치에 삽입
		      IDocument doc = sourceViewer.getDocument();
		      // The caret offset is in widget coordinates, so it is converted to a document offset
		      // before it is used with IDocument.
		      int offset = sourceViewer.widgetOffset2ModelOffset(
		          sourceViewer.getTextWidget().getCaretOffset());
		      // A zero-length replace inserts without deleting anything, and the surrounding
		      // newlines put the block on its own lines.
		      doc.replace(offset, 0, "\n"+html+"\n");
		      
		    } catch (Exception e) {
		      msg(shell, "정보 삽입 중 오류: " + e.getMessage());
		    }
	  }

	  // -------- helpers --------

	  private static void msg(Shell shell, String m) {
	    // The message box is modal, so the handler waits until the user closes it.
	    MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
	    mb.setText("Insert Figure");
	    mb.setMessage(m);
	    mb.open();
	  }

	  /**
	   * Missing ancestor folders are created first by recursing up the parent chain, and a closed
	   * project is opened before the folder is created in it. An existing folder is left alone.
	   */
	  private static void ensureFolder(IFolder folder) throws org.eclipse.core.runtime.CoreException {
	    if (!folder.exists()) {
	      IContainer parent = folder.getParent();
	      if (parent instanceof IFolder) ensureFolder((IFolder) parent);
	      if (parent instanceof IProject && !((IProject) parent).isOpen()) {
	        ((IProject) parent).open(null);
	      }
	      folder.create(true, true, null);
	    }
	  }

	  /**
	   * The description is escaped before newlines become <br/>. Reversing the order would escape
	   * the inserted tags into &lt;br/&gt;. Both attribute values go through escAttr, which also
	   * escapes quotes.
	   */
	  private static String buildInfoHtml(
	            String desc,      // 본문 설명
	            String nonPId,    // p 의 id 값
	            String barClass) {// 좌측 바 클래스명 (예: blue-bar)

		// HTML 안전화
        String safeDesc  = esc(desc);

        // 줄바꿈을 <br/>로 치환 (desc를 줄바꿈 포함 문자열로 받는 경우)
        safeDesc = safeDesc.replaceAll("\\r?\\n", "<br/>");

        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"info-box\">\n");
        sb.append("  <div class=\"").append(escAttr(barClass)).append("\"></div>\n");
        sb.append("  <div class=\"info-text\">");
        sb.append("  <p id=\"").append(escAttr(nonPId)).append("\"> ");
        sb.append(safeDesc);
        sb.append("  </p>\n");
        sb.append("  </div>");
        sb.append("</div>");
        return sb.toString();
    }

	  /// XML/HTML 속성값용 이스케이프

    private static String escapeAttr(String s) {

        // Ampersands are replaced first so that the entities added by the later replacements are
        // not escaped a second time.
        if (s == null) return "";

        return s.replace("&", "&amp;")

        		 .replace("\"", "&quot;")

        		 .replace("<", "&lt;")

        		 .replace(">", "&gt;");

    }
    
    /**
     * The name is cut at the first dot, so "chapter1.xhtml" gives "chapter1" and "Chapter2.xhtml"
     * keeps "Chapter2" because only the check ignores case. Any other base, such as "intro", falls
     * back to "chapter". A leading dot (dot == 0) keeps the whole name, which then also falls
     * back.
     */
    private static String deriveChapterBase(String fileName) {
        int dot = fileName.indexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        // 예: "chapter1" 형태로 사용
        return base.toLowerCase().startsWith("chapter") ? base : "chapter";
    }
    
    private static int nextPIndex(String docText, String chapterBase) {
        // 예: chapter1_p_3 을 모두 찾아 최대값+1
    	Pattern p = Pattern.compile(Pattern.quote(chapterBase) + "_p_(\\d+)");
    	Matcher m = p.matcher(docText);
        int max = 0;
        while (m.find()) {
            try {
                int n = Integer.parseInt(m.group(1));
                if (n > max) max = n;
            } catch (NumberFormatException ignored) {}
        }
        return max + 1;
    }

    /** HTML-escape (text contents). */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
    }
    
	  /**
	   * Ampersands are replaced first; quotes are escaped so the value cannot close the
	   * double-quoted attribute.
	   */
	  private static String escAttr(String s) {
			if (s == null) return "";
			return s.replace("&", "&amp;")
					.replace("<", "&lt;")
					.replace(">", "&gt;")
					.replace("\"", "&quot;")
					;
	  }
	  /**
	   * Characters outside letters, digits, dot, underscore and hyphen become underscores.
	   * Suffixes start at _2 and count up until the folder has no such file, e.g. "my pic" with
	   * "png" gives my_pic.png, then my_pic_2.png. An empty extension adds no dot.
	   */
	  private static String uniqueName(IFolder folder, String base, String ext) throws org.eclipse.core.runtime.CoreException {
	    String cleanBase = base.replaceAll("[^a-zA-Z0-9._-]", "_");
	    String candidate = cleanBase + (ext.isEmpty() ? "" : "." + ext);
	    int i = 2;
	    while (folder.getFile(candidate).exists()) {
	      candidate = cleanBase + "_" + i + (ext.isEmpty() ? "" : "." + ext);
	      i++;
	    }
	    return candidate;
	  }

	
}
