/*
 * Shows EPUB content in an Eclipse e4 part through an SWT Browser, and adds an AI chat path.
 * createPart builds the preview browser with a placeholder page. Two event topics then change it:
 * an HTML-updated event rewrites relative ../Styles and ../Images references into file URIs under
 * the project folder taken from preferences, and a refresh event sends the browser to a file URL.
 * Anchor jumping and highlighting run scripts in the same browser. The chat path sends a prompt
 * plus template text to OllamaCaller on a background thread, saves the reply under the user's home
 * folder and posts it to chatBrowser on the UI thread.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.galnetra.epub.ai.OllamaCaller;
import kr.co.galnetra.epub.solution.interfaces.IReloadablePart;
import kr.co.galnetra.epub.solution.wcag.ui.IAnchorJumpable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.Preferences;

@Creatable
public class EpubPreviewPart implements IReloadablePart, IAnchorJumpable {
    /**
     * Created in createPart and used by every preview update, jump and highlight; setImage, jumpTo
     * and highlight do not check it, so createPart must have run before they are called.
     */
    private Browser previewBrowser;
    /**
     * Receives AI replies as showAIResponse(...) script calls from the UI thread.
     */
    private Browser chatBrowser;
    
	@Inject
	private IEventBroker eventBroker;

    /**
     * Read by reload for its "title" and "message" entries.
     */
    @Inject IEclipseContext context;
    
	@PostConstruct
	public void createPart(Composite parent) {
		// FillLayout makes the single browser fill the whole part.
		parent.setLayout(new FillLayout());

		final String bannerImageUrl = "https://assets.preview-banner.example/img/preview_banner.png";
		GomsLogPart.log("bannerImageUrl : " + bannerImageUrl);

		previewBrowser = new Browser(parent, SWT.NONE);
		previewBrowser.setText("<html><body>"
				+ "<h3>EPUB Preview</h3>"
				+ "<p>미리보기 영역입니다.</p>"
				+ "<img src='" + bannerImageUrl + "' style='width:100%;max-width:1280px;' />"
				+ "</body></html>");
	}
	
	/**
	 * Does nothing when the browser is not yet created or is already disposed.
	 */
	public void setPreviewContent(String htmlContent) {
		if (previewBrowser != null && !previewBrowser.isDisposed()) {
			previewBrowser.setText(htmlContent);
		}
	}
	
	@Inject
	@Optional
	public void onHtmlUpdated(@UIEventTopic("epub/html/updated") String htmlContent) {
		System.out.println("EPUB_HTML_UPDATED 받는 부분 시작입니다.");
		
		// Preferences
		Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
		
		// The value only goes to the log lines below.
		boolean autoUpdate = prefs.getBoolean("urnUuidGeneration", false);
		String projectPath = prefs.get("ebook_project_folder", "");			// 프로젝트 경로
		String projectName = prefs.get("ebook_project_name", "");			// 프로젝트 이름
		// With folder "/work" and name "book" this gives "/work/book"; with both preferences unset
		// it is just "/".
		String projectFullPath = projectPath + "/" + projectName;
		
		System.out.println("autoUpdate : " + autoUpdate);
		System.out.println("projectPath : " + projectPath);
		System.out.println("projectName : " + projectName);
		System.out.println("projectFullPath : " + projectFullPath);
		
		if (previewBrowser != null && !previewBrowser.isDisposed()) {
			// chapter1.jpg is handled on its own because its reference includes OEBPS/, which the
			// ../Images/ pattern below does not match.
			String imagePath = new File(projectFullPath, "OEBPS/Images/chapter1.jpg").toURI().toString();
			
			htmlContent = htmlContent.replace("../OEBPS/Images/chapter1.jpg", imagePath);
						
			// Styles are rewritten before images; the two patterns match different prefixes, so
			// the order does not change the result.
			htmlContent = changeStypePath(projectFullPath, htmlContent);
			htmlContent = changeImagePath(projectFullPath, htmlContent);
			// htmlContent의 값이 없을때 기본 페이지를 보여준다
			if (htmlContent == null || htmlContent.trim().isEmpty()) {
			    htmlContent = "<html><body><p>내용 없음</p></body></html>";			
			}
			
			previewBrowser.setText(htmlContent);
		}
	}
	
	/*
	 * ../Styles/" => file:
	 */
	private String changeStypePath(String projectFullPath, String htmlContent) {
		
		// For href="../Styles/main.css" group 1 is main.css; the character class stops before the
		// closing quote, so the quote stays in place around the new file URI.
		Pattern pattern = Pattern.compile("\\.\\./Styles/([^\"'>]+)");	// "../Styles/" 다음에 " 나 ' 나 > 가 나오기 전까지 파일명 추출
		Matcher matcher = pattern.matcher(htmlContent);	// htmlContent 에서 정규표현식 찾기시작
		
		// appendReplacement and appendTail build the output in this buffer, keeping the text
		// between matches.
		StringBuffer sb = new StringBuffer(); // 교체 결과를 담아둘 버퍼
        while (matcher.find()) {              // 정규표현식 매칭을 반복적으로 찾아서 group1(스타일파일명) 교체 
        	// The URI goes through quoteReplacement because appendReplacement would otherwise
        	// treat any $ or \ in the path as group references or escapes.
        	String styleFileName = matcher.group(1);	// 찾아낸 스타일파일명 추출
        	
        	// 1. 로컬 파일 경로 만들기
            File styleFile = new File(projectFullPath, "OEBPS/Styles/" + styleFileName);
            // 2. 경로를 file:/// 형태로 변환
            String styleUri = styleFile.toURI().toString();
            // 3. 교체
            matcher.appendReplacement(sb, Matcher.quoteReplacement(styleUri));
        }	
        // Copies the text after the last match; when nothing matched, the whole input is copied
        // unchanged.
        matcher.appendTail(sb);               // 마지막 남은 부분 붙이기
        String resultHtmlContent = sb.toString(); // 결과 추출
		
		return resultHtmlContent;
	}
	
	/*
	 * Images/" => file:
	 */
	private String changeImagePath(String projectFullPath, String htmlContent) {
		
		// Same scheme as the style rewrite; toURI percent-encodes the name, so ../Images/a b.png
		// becomes a URI ending in OEBPS/Images/a%20b.png.
		Pattern pattern = Pattern.compile("\\.\\./Images/([^\"'>]+)");	// "../Images/" 다음에 " 나 ' 나 > 가 나오기 전까지 파일명 추출
		Matcher matcher = pattern.matcher(htmlContent);	// htmlContent 에서 정규표현식 찾기시작
		
		StringBuffer sb = new StringBuffer(); // 교체 결과를 담아둘 버퍼
        while (matcher.find()) {              // 정규표현식 매칭을 반복적으로 찾아서 group1(이미지파일명) 교체 
        	String imageFileName = matcher.group(1);	// 찾아낸 이미지파일명 추출
        	
        	// 1. 로컬 파일 경로 만들기
            File imageFile = new File(projectFullPath, "OEBPS/Images/" + imageFileName);
            // 2. 경로를 file:/// 형태로 변환
            String imageUri = imageFile.toURI().toString();
            // 3. 교체
            matcher.appendReplacement(sb, Matcher.quoteReplacement(imageUri));
        }	
        matcher.appendTail(sb);               // 마지막 남은 부분 붙이기
        String resultHtmlContent = sb.toString(); // 결과 추출
		
		return resultHtmlContent;
	}
	
	/**
	 * 외부에서 이미지 URL을 전달받아 Browser에 이미지 출력
	 * @param imageUrl 이미지 파일 경로 (http, file 등 가능)
	 */
    public void setImage(String imageUrl) {
    	// The URL is placed unescaped inside a single-quoted src attribute.
    	String html = "<html><body style='margin:0;padding:0;background:#222;text-align:center;'>"
    			+ "<img src='" + imageUrl + "' style='max-width:100%;max-height:100%;' />"
    			+ "</body></html>";
    	previewBrowser.setText(html);
    }


	@PreDestroy
	public void cleanup() {
	}

    @Inject
    @Optional
    public void onPreviewRefresh(@UIEventTopic("gomsbook/preview/refresh") Map<String, Object> data) {
    	// The map must hold an IFile under "file" and a String under "path"; other types throw
    	// ClassCastException.
    	IFile file = (IFile) data.get("file");
        String path = (String) data.get("path");
        
        System.out.println("PREVIEW_REFRESH 받는 부분 시작입니다 > file : " + (file != null ? file.getName() : null));
        System.out.println("PREVIEW_REFRESH 받는 부분 시작입니다 > path : " + path);
        
        String tmpUrl = null;

        // getLocation returns null for resources with no local file-system location, and then the
        // plain path is tried; with neither, nothing happens.
        if (file != null && file.getLocation() != null) {
            tmpUrl = file.getLocation().toFile().toURI().toString();
        } else if (path != null) {
            tmpUrl = new File(path).toURI().toString();
        }

        if (tmpUrl != null) {
            // tmpUrl is reassigned above, so a final copy is needed for the lambda.
            String finalUrl = tmpUrl;
            // The browser may be disposed before the queued runnable runs, so disposal is checked
            // again inside it.
            Display.getDefault().asyncExec(() -> {
                if (previewBrowser != null && !previewBrowser.isDisposed()) {
                    previewBrowser.setUrl(finalUrl);
                }
            });
        }
    }
    
	// resources/html/viewer.html 로드
	private void loadChatViewerHtml(Browser browser) {
	    try {
	        URL url = FileLocator.find(Platform.getBundle("your.plugin.id"), new Path("resources/html/viewer.html"), null);
	        browser.setUrl(FileLocator.toFileURL(url).toString());
	    } catch (IOException e) {
	        // On failure the error text is shown in the browser in place of the viewer page.
	        browser.setText("<p>viewer.html 로드 실패: " + e.getMessage() + "</p>");
	    }
	}

	// JS → Java 호출 브릿지 (1개 함수로 통일)
	private void initJsBridge(Browser browser) {
	    // Registers a global JavaScript function; sendToOllamaWithTemplate("hi") with no second
	    // argument uses template "classic", and with no arguments sends an empty message.
	    new BrowserFunction(browser, "sendToOllamaWithTemplate") {
	        @Override
	        public Object function(Object[] args) {
	            String userMsg = (args.length > 0) ? String.valueOf(args[0]) : "";
	            String template = (args.length > 1) ? String.valueOf(args[1]) : "classic";
	            handlePromptWithTemplate(userMsg, template);
	            return null;
	        }
	    };
	    // The template list is injected right after the function is registered, so template
	    // buttons can call it.
	    injectTemplateList(browser); // 템플릿 목록 주입
	}

	// === AI 호출 + 템플릿 적용 ===
	private void handlePromptWithTemplate(String userInput, String templateName) {
	    // The model call and file write run off the UI thread so the part stays responsive while
	    // waiting.
	    new Thread(() -> {
	        // 1) 템플릿 프롬프트 읽기
	        String templateInstruction = readTemplatePrompt(templateName);

	        // 2) 최종 프롬프트 구성
	        String fullPrompt = userInput + "\n\n" + templateInstruction;

	        // 3) Ollama 호출
	        String response = OllamaCaller.sendPrompt(fullPrompt);

	        // 4) 자동 저장
	        File saved = saveGeneratedXhtml(response);

	        // 5) 결과 표시
	        Display.getDefault().asyncExec(() -> {
	            // Browser.evaluate must run on the UI thread, hence asyncExec; toJsString turns
	            // the reply into a quoted script literal.
	            chatBrowser.evaluate("showAIResponse(" + toJsString(response) + ");");

	            // saved is null when writing failed; then only the reply is shown.
	            if (saved != null) {
	                chatBrowser.evaluate("showAIResponse(" + toJsString("✅ 저장: " + saved.getAbsolutePath()) + ");");
	            }
	        });
	    }).start();
	}

	// ~/GomsBookEditor/templates/<템플릿명>/template.txt 읽기
	private String readTemplatePrompt(String templateName) {
	    // Template "modern" reads ~/GomsBookEditor/templates/modern/template.txt; a missing or
	    // unreadable file gives a one-line fallback instruction.
	    File f = new File(System.getProperty("user.home"), "GomsBookEditor/templates/" + templateName + "/template.txt");
	    try {
	        return f.exists()
	            ? Files.readString(f.toPath(), StandardCharsets.UTF_8)
	            : templateName + " 스타일로 XHTML을 작성해줘.";
	    } catch (IOException e) {
	        return templateName + " 스타일로 XHTML을 작성해줘.";
	    }
	}

	// 자동 저장 (~/GomsBookEditor/generated/chapter-YYYYMMDD-HHmmss.xhtml)
	private File saveGeneratedXhtml(String xhtml) {
	    try {
	        File dir = new File(System.getProperty("user.home"), "GomsBookEditor/generated");
	        // mkdirs also creates the GomsBookEditor parent when needed.
	        if (!dir.exists()) dir.mkdirs();
	        // Names have one-second resolution, and writeString replaces an existing file, so two
	        // replies saved in the same second keep only the later one.
	        String ts = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
	        File file = new File(dir, "chapter-" + ts + ".xhtml");
	        Files.writeString(file.toPath(), xhtml, StandardCharsets.UTF_8);
	        return file;
	    } catch (IOException e) {
	        // Callers treat null as "not saved".
	        return null;
	    }
	}

	// 템플릿 폴더 목록 주입 (viewer.html에서 window.templateList 사용)
	private void injectTemplateList(Browser browser) {
	    File dir = new File(System.getProperty("user.home"), "GomsBookEditor/templates");
	    // listFiles returns null when the folder is missing or not a directory; then no script
	    // runs and window.templateList stays unset.
	    File[] folders = dir.listFiles(File::isDirectory);
	    if (folders == null || folders.length == 0)
	    	return;

	    StringBuilder js = new StringBuilder("window.templateList=[");
	    for (File f : folders) js.append(toJsString(f.getName())).append(",");
	    // Drops the trailing comma, so folders classic and modern give
	    // window.templateList=["classic","modern"].
	    if (folders.length > 0) js.setLength(js.length()-1);
	    // The render call only runs if the page has defined renderTemplateButtons.
	    js.append("]; if(window.renderTemplateButtons){renderTemplateButtons();}");

	    browser.evaluate(js.toString());
	}

	// String → JS 안전 문자열 (간단 이스케이프)
	private String toJsString(String s) {
	    // A null value becomes an empty JavaScript string.
	    if (s == null) s = "";
	    // Backslashes are escaped first so the ones added for quotes and newlines are not doubled;
	    // a carriage return is dropped, and a newline becomes backslash-n.
	    return "\"" + s.replace("\\", "\\\\")
	                   .replace("\"", "\\\"")
	                   .replace("\n", "\\n")
	                   .replace("\r", "") + "\"";
	}


	
	@Override
	public void reload() {
		// Reads title and message from the injected context as String; another stored type throws
		// ClassCastException.
		GomsLogPart.log("reload");
		
	    String s = (String)context.get("title");
	    String s1 = (String)context.get("message");
	}

	@Override
	public void jumpTo(String anchorId, String fallbackSelector) {
	    // Acts only on a non-blank anchorId; optional chaining makes a missing element a no-op.
	    if (anchorId != null && !anchorId.isBlank()) {
	        previewBrowser.execute("document.getElementById('" + escapeJs(anchorId) + "')?.scrollIntoView({block:'center'});");
	        return;
	    }
	}

	@Override
	public void highlight(String anchorId, String level) {
	    // A blank anchor id leaves the page untouched.
	    if (anchorId == null || anchorId.isBlank()) {
	        return;
	    }

	    /*
	     * JS를 최대한 안전하게 구성:
	     *  - 요소가 없을 경우 예외 없이 return
	     *  - 스크롤 후 배경색을 임시로 바꿨다가 원복
	     *  - 색상은 레벨에 따라 달라짐(간단 예시)
	     */
	    final String js = "(()=>{ "
	            + "const el=document.getElementById('" + escapeJs(anchorId) + "');"
	            + "if(!el) return;"
	            + "el.scrollIntoView({behavior:'smooth', block:'center'});"
	            + "const c = '" + (("FAIL".equals(level)) ? "rgba(239,68,68,0.25)" /* red-ish */
	                                                     : "rgba(245,158,11,0.25)" /* amber-ish */) + "';"
	            + "const old = el.style.backgroundColor;"
	            + "el.style.transition='background-color 0.2s ease';"
	            + "el.style.backgroundColor=c;"
	            + "setTimeout(()=>{el.style.backgroundColor=old;}, 1500);"
	            + "})();";

	    // Level "FAIL" gives the red tint and any other level, null included, gives amber; the old
	    // background returns after 1500 ms.
	    previewBrowser.execute(js);
	}

	/** SWT Browser에서 안전한 문자열 이스케이프 */
	private String escapeJs(String s) {
		// Escapes backslashes, then single quotes, for use inside a single-quoted literal: it's
		// becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

}
