/*
 * Hosts a chat view in an embedded SWT browser that loads a bundled HTML page and exposes Java
 * callbacks to its JavaScript: button suggestions, action execution, logging, and text generation
 * from an Ollama server on localhost:11434. Page calls arrive through BrowserFunction callbacks.
 * Long work runs on a single-thread executor, or on a raw thread for sendToOllama. Results return
 * to the page through runOnUI, which queues browser.execute calls on the SWT display thread. The
 * browser, executor, HttpClient, memory service and the volatile cancel flag are shared by all
 * these paths, and dispose tears them down. Button actions search the memory service, build a
 * prompt, call the non-streaming client, save the output into the project Text folder and post a
 * preview refresh event.
 */
package kr.co.galnetra.epub.solution.parts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.galnetra.epub.ai.OllamaCaller;
import kr.co.galnetra.epub.ai.XhtmlMemoryService;
import kr.co.galnetra.epub.ai.XhtmlProjectIndexer;
import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Ties the page, the local model server and the project files together. Every public entry point
 * is either an injection-lifecycle hook or reached from JavaScript through a registered
 * BrowserFunction.
 */
public class AiHtmlChatViewPart {

	public static final String ID = "kr.co.galnetra.epub.solution.parts.AiHtmlChatViewPart";

	/**
	 * Used only by previewRefresh, which checks it for null before posting.
	 */
	@Inject
	IEventBroker eventBroker;
	
	/**
	 * Initialised and indexed in createControls, searched by runActionWithContext and closed in
	 * dispose.
	 */
	@Inject
	XhtmlMemoryService memory;
	
    private Browser browser;
    /**
     * Indexing, template generation and runAction jobs run one at a time here, in submission
     * order. The indexing job is submitted first, so an early button action waits until indexing
     * finishes, and a long stream delays later actions.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Only the connection attempt is bounded here; each generate request sets its own 60-second
     * timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private final String OLLAMA_GENERATE_URL = "http://localhost:11434/api/generate";
    /**
     * Read by the streaming loops on the executor thread, hence volatile. Each template request
     * resets it to false, and only dispose sets it to true.
     */
    private volatile boolean cancelRequested = false;

	/**
	 * Steps run in this order: build the browser, ensure the memory index and queue project
	 * indexing, load the page, then register callbacks. The registrations happen synchronously, so
	 * they exist before the load-completed handler runs.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		
        parent.setLayout(new FillLayout());
        browser = new Browser(parent, SWT.NONE);
        
        // HTML 파일 로드(번들에 포함)
        URL url = FileLocator.find(
                Platform.getBundle("epubtest03"),
                new Path("resources/html/chat/viewer.html"),
                null);
        
        // Fails view creation outright when the page is missing, before any indexing or browser
        // loading starts.
        if (url == null) throw new RuntimeException("viewer.html을 번들에서 찾지 못했습니다. 경로를 확인하세요: resources/html/chat/viewer.html");

        System.out.println("url : " + url);
        
        // Runs before the indexing task is queued, because the indexer writes into this same
        // memory service.
        memory.initIfNeeded();     // RAG 인덱스 보장
        // Indexes the project's OEBPS Text folder off the UI thread, with progress lines printed
        // to standard output.
        executor.submit(() -> new XhtmlProjectIndexer(memory).indexAll(new java.io.File(EpubBuildUtil.getProjectOEBPSSubFolder("Text")), System.out::println));
        
        try {
			// FileLocator.toFileURL converts the bundle URL to a file: URL, extracting the
			// resource when needed, so the browser can load it and its relative assets. A failure
			// here is only printed, leaving the view blank.
			browser.setUrl(FileLocator.toFileURL(url).toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // HTML 에서 BrowserFunction으로 통신 설정
        new BrowserFunction(browser, "requestButtons") {
            // Plain rule-based suggestions: the first argument is the query, and a missing or null
            // argument becomes an empty string.
            @Override public Object function(Object[] args) {
                String query = (args != null && args.length > 0) ? Objects.toString(args[0], "") : "";
                List<ActionItem> items = suggestActions(query);
                // Returns a JSON text string, not a JS object, so the page must parse it.
                return toJson(items);                            // [{id,title} ...]
            }
        };
        
        // Runs after every completed page load. It re-registers the two send functions and
        // re-injects the bridge, so a reload keeps working.
        browser.addProgressListener(new ProgressAdapter() {
            @Override public void completed(ProgressEvent event) {
            	
                // Returns "OK" at once; the model's answer reaches the page later through
                // showAIResponse.
                new BrowserFunction(browser, "sendToOllama") {
                    @Override public Object function(Object[] args) {
                        String msg = (args != null && args.length > 0) ? String.valueOf(args[0]) : "";
                        handleUserInput(msg);   // 생성 시작 + 응답을 UI에 표시
                        return "OK";
                    }
                };
                
                // Arguments are the message and a template key such as "modern" or "classic";
                // missing ones become empty strings.
                new BrowserFunction(browser, "sendToOllamaWithTemplate") {
                    @Override public Object function(Object[] args) {
                        String msg  = (args != null && args.length > 0) ? String.valueOf(args[0]) : "";
                        String tpl  = (args != null && args.length > 1) ? String.valueOf(args[1]) : "";
                        handleUserInputWithTemplate_generate(msg, tpl);
                        return "OK";
                    }
                };
                
                // The injected script aliases the window-level functions onto
                // window.javaConnector. It reports to bridgeStatus and onBridgeReady only if the
                // page defines them, so a page without them still loads without errors.
                try {
                    // 0) 브릿지 주입
                	Object res = browser.execute(
                	        "(function(){" +
                	        "try{" +
                	        "window.javaConnector=window.javaConnector||{};" +
                	        "window.javaConnector.sendToOllama=function(m){return window.sendToOllama(m)};" +
                	        "window.javaConnector.sendToOllamaWithTemplate=function(m,t){return window.sendToOllamaWithTemplate(m,t)};" +
                	        "window.javaConnector.requestButtons=function(q){return window.requestButtons(q)};" +
                	        "window.javaConnector.requestButtonsEx=function(p){return window.requestButtonsEx(p)};" +
                	        "window.javaConnector.runAction=function(j){return window.runAction(j)};" +
                	        "if(typeof bridgeStatus==='function'){bridgeStatus('OK');}" +
                	        "if(typeof onBridgeReady==='function'){onBridgeReady();}" +
                	        "}catch(e){" +
                	        "if(typeof bridgeStatus==='function'){bridgeStatus('ERR:'+e.message);} " +
                	        "}" +
                	        "})();"
                	);
                	// Logs the value that browser.execute returned for the injection script.
                	System.out.println("bridge injected11 : " + res);

                    // 1) 확인 로그
                    Object ok = browser.evaluate(
                    	    "(function(){" +
                    	    "var b=window.javaConnector;" +
                    	    "if(!b) return 'NO:javaConnector';" +
                    	    "if(typeof b.requestButtonsEx!=='function') return 'NO:requestButtonsEx';" +
                    	    "if(typeof b.runAction!=='function') return 'NO:runAction';" +
                    	    "return (window.__bridge_ok===true)?'OK':(window.__bridge_ok||'UNKNOWN');" +
                    	    "})()"
                    	);
                    // The check returns the first missing bridge member as "NO:...". Otherwise it
                    // returns the page-set window.__bridge_ok flag, or "UNKNOWN" when the page
                    // never set it.
                    System.out.println("bridge check: " + ok);

                } catch (Exception e) {
                    // Bridge failures are only logged; the page stays loaded without the
                    // connector.
                    e.printStackTrace();
                }
            }
        });

        
        
        
        
        /* ========= 버튼 제안/실행 함수 =========
	        - requestButtonsEx(payloadJson): query/history 기반으로 제안 버튼 목록 반환
	        - runAction(itemJson): 선택된 버튼 실행 (파일 생성/정리 등)
	     */
  		
        new BrowserFunction(browser, "requestButtonsEx") {
            // Takes one JSON payload such as {"query":"table","history":["make lot","clean"]} and
            // returns weighted suggestions as a JSON array string.
            @Override public Object function(Object[] args) {
                try {
                    // A missing or null argument is parsed as "{}", so query becomes "" and
                    // history stays empty.
                    Map<String,Object> m = Json.minParse((args != null && args.length > 0) ? Objects.toString(args[0], "{}") : "{}");
                    String query = Objects.toString(m.get("query"), "");
                    List<String> history = new ArrayList<>();
                    Object h = m.get("history");
                    // Gson maps JSON arrays to List, so any other history shape is ignored. Each
                    // element is stringified, and null elements become "".
                    if (h instanceof List<?>) {
                        for (Object o : (List<?>) h) history.add(Objects.toString(o, ""));
                    }
                    return toJson(suggestActionsWeighted(query, history));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or scoring error still gives the page an empty array it can
                    // iterate.
                    return "[]";
                }
            }
        };
        
        // 2) 버튼 클릭 시 실행
        new BrowserFunction(browser, "runAction") {
            // Takes one ActionItem JSON string, for example
            // {"id":"gen_ai_xhtml","title":"...","query":"chapter intro"}.
            @Override public Object function(Object[] args) {
                String json = (args != null && args.length > 0) ? Objects.toString(args[0], "") : "";
                // 모델 호출이 UI 스레드를 막지 않도록 작업 스레드에서 실행하고, 결과(status)는 채팅창에 알림
                executor.submit(() -> {
                    String status;
                    try {
                        // fromJson throws on malformed JSON; the catch below turns that into a
                        // failure status instead of losing it on the worker thread.
                        ActionItem item = ActionItem.fromJson(json);
                        status = runActionWithContext(item);   // 내부에서 Actions.* 분기 (status 문자열 반환)
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The failure status carries the exception class and message so the user
                        // sees why the action failed.
                        status = "실행 실패: " + e.getClass().getSimpleName() + ": " + e.getMessage();
                    }
                    // Copied into an effectively final local because the lambda below cannot
                    // capture the reassigned status.
                    String done = status;
                    // The final status always appears in the chat as a 'system' message, whether
                    // the action succeeded or failed.
                    runOnUI(() -> browser.execute("addMessage('system', " + jsString(done) + ");"));
                });
                // Returned synchronously while the job is still queued, so this text only means
                // the action was accepted.
                return "실행 중...";
            }
        };
        
        new BrowserFunction(browser, "javaLog") {
            @Override public Object function(Object[] args) {
                // Forwards page log messages to standard output with a [JS] prefix.
                System.out.println("[JS] " + (args != null && args.length > 0 ? String.valueOf(args[0]) : ""));
                return null;
            }
        };
        
        new BrowserFunction(browser, "bridgeStatus") {
            @Override public Object function(Object[] args) {
                // A missing argument is logged as "(no message)".
                String m = (args != null && args.length > 0) ? String.valueOf(args[0]) : "(no message)";
                System.out.println("[bridge] " + m);
                return null;
            }
        };
        
        
	}
	
	/**
	 * Streams the model's answer into one assistant bubble, piece by piece. Work runs on the
	 * shared executor and every DOM update goes through runOnUI. Lines are parsed with Gson,
	 * unlike handleUserInputWithTemplate, which scans the raw text.
	 */
	public void handleUserInputWithTemplate_generate(String userMsg, String template) {
	    // Reset before queuing, so a new request streams even if an earlier one was stopped.
	    cancelRequested = false;

	    executor.submit(() -> {
	        // 1) 프롬프트 구성: 템플릿 스타일과 사용자 질문을 결합
	        String prompt = buildPrompt(userMsg, template);

	        // 2) Ollama /api/generate 요청 본문
	        Map<String, Object> body = new java.util.LinkedHashMap<>();
	        // The model name is fixed in the request body.
	        body.put("model", "llama3.2");     // 필요시 설정에서 읽어오도록 변경
	        body.put("prompt", prompt);
	        // With stream true the server replies with one JSON object per line, which the read
	        // loop below consumes.
	        body.put("stream", true);          // ✅ 스트리밍
	        // 선택 옵션(temperature 등)
	        Map<String, Object> opts = new java.util.HashMap<>();
	        opts.put("temperature", 0.7);
	        body.put("options", opts);

	        // Sent as UTF-8 so non-ASCII prompt text reaches the server unchanged.
	        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:11434/api/generate"))
	                .timeout(Duration.ofSeconds(60))
	                .header("Content-Type", "application/json")
	                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), java.nio.charset.StandardCharsets.UTF_8))
	                .build();

	        // Any failure, from send through parsing a line, ends in a single "error" assistant
	        // message.
	        try {
	            // 3) 스트리밍 버블 시작
	            runOnUI(() -> browser.execute(
	                "if (typeof beginAssistantMessage==='function'){beginAssistantMessage();}else{addMessage('assistant','');}"
	            ));

	            // Blocks the executor thread until the response headers arrive; the body is then
	            // read lazily as a stream.
	            HttpResponse<InputStream> resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());

	            // Integer division groups status codes by class: 200 and 204 give 2 and pass,
	            // while 404 gives 4 and 500 gives 5 and are reported.
	            if (resp.statusCode() / 100 != 2) {
	                // 에러 메시지를 한번에 표시
	                String err = new String(resp.body().readAllBytes(), StandardCharsets.UTF_8);
	                runOnUI(() -> browser.execute(
	                    "addMessage('assistant', " + jsString("Ollama 오류: HTTP " + resp.statusCode()
	                    + "\n" + err) + ");"
	                ));
	                // The error body is shown as its own assistant message, and the stream section
	                // is skipped.
	                return;
	            }

	            // 4) 라인단위로 읽으며 response 조각을 추출
	            try (var br = new BufferedReader(new InputStreamReader(resp.body(), java.nio.charset.StandardCharsets.UTF_8))) {
	                String line;
	                // Stops at end of stream or as soon as dispose sets the cancel flag; the flag
	                // is checked once per line.
	                while ((line = br.readLine()) != null && !cancelRequested) {
	                    // Blank keep-alive or separator lines would fail JSON parsing, so they are
	                    // skipped.
	                    if (line.isBlank()) continue;

	                    // 각 라인은 {"response":"...", "done":false} 같은 형태
	                    var obj = com.google.gson.JsonParser.parseString(line).getAsJsonObject();
	                    // Lines without a response field, such as a final statistics object, give
	                    // no chunk.
	                    String chunk = obj.has("response") ? obj.get("response").getAsString() : null;

	                    // Each non-empty piece becomes its own UI update. When
	                    // appendAssistantChunk is missing, the fallback script appends the text to
	                    // the last .msg.assistant element and creates one if needed.
	                    if (chunk != null && !chunk.isEmpty()) {
	                        final String piece = chunk;
	                        runOnUI(() -> browser.execute(
	                            "if (typeof appendAssistantChunk==='function'){appendAssistantChunk(" + jsString(piece) + ");}" +
	                            "else{var el=document.querySelector('.msg.assistant:last-child');if(!el){addMessage('assistant',''); el=document.querySelector('.msg.assistant:last-child');}el.innerText = el.innerText + " + jsString(piece) + ";}"
	                        ));
	                    }

	                    // 완료 신호 처리
	                    if (obj.has("done") && obj.get("done").getAsBoolean()) {
	                        // Ends the read as soon as a line reports done:true, without waiting
	                        // for the server to close the stream.
	                        break;
	                    }
	                }
	            }

	            // 5) 스트림 종료
	            runOnUI(() -> browser.execute(
	                "if (typeof endAssistantMessage==='function'){endAssistantMessage();}"
	            ));

	        } catch (Exception e) {
	            // Some exceptions carry a null message, so toString is used to keep the type
	            // visible.
	            String em = (e.getMessage() == null) ? e.toString() : e.getMessage();
	            runOnUI(() -> browser.execute(
	                "addMessage('assistant', " + jsString("에러: " + em) + ");"
	            ));
	        }
	    });
	}
	
	/**
	 * Runs OllamaCaller.sendPrompt on a new thread rather than the shared executor. It is
	 * therefore not queued behind other jobs and not stopped by dispose.
	 */
	private void handleUserInput(String userInput) {
	    new Thread(() -> {
	        String response = OllamaCaller.sendPrompt(userInput); // ✅ 여기서 호출
	        // The whole reply is passed to showAIResponse at once, quoted by toJSString as a
	        // double-quoted JS literal.
	        Display.getDefault().asyncExec(() ->
	            browser.evaluate("showAIResponse(" + toJSString(response) + ");")
	        );
	    }).start();
	}
	

    // ========= JS <-> Java 핵심 함수 =========
    /*
     * 사용자가 입력한 질문과 템플릿을 받아서 Ollama 호출
     */
    public void handleUserInputWithTemplate(String msg, String template) {
        // Follows the same flow as handleUserInputWithTemplate_generate, but builds the JSON by
        // hand, takes chunks by text scanning and uses temperature 0.8.
        System.out.println("handleUserInputWithTemplate() > 여기를 타는가요");
        cancelRequested = false;

        executor.submit(() -> {
            String prompt = buildPrompt(msg, template);

            System.out.println("executor() > 여기를 타는가요");
            
            // The prompt is inserted as a JSON string built by toJsonString; the rest of the body
            // is fixed text.
            String reqJson = """
                {
                  "model": "llama3.2",
                  "prompt": %s,
                  "stream": true,
                  "options": { "temperature": 0.8 }
                }
                """.formatted(toJsonString(prompt));

            HttpRequest request = HttpRequest.newBuilder(URI.create(OLLAMA_GENERATE_URL))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(reqJson))
                    .build();

            try {
                // 새 답변 버블 시작(최소 구현)
                runOnUI(() -> browser.execute(
                	    "if (typeof beginAssistantMessage==='function'){beginAssistantMessage();}" +
                	    "else{addMessage('assistant','');}"
                	));

                // Non-2xx responses are not checked here; their body lines are scanned like normal
                // stream lines.
                HttpResponse<InputStream> resp = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (BufferedReader br = new BufferedReader(new InputStreamReader(resp.body(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null && !cancelRequested) {
                        if (line.isBlank()) continue;

                        // extractField takes the text of the first "response":"..." field, and
                        // decodeJsonEscapes then runs over that text.
                        String raw = extractField(line, "response");
                        String chunk = decodeJsonEscapes(raw);

                        if (chunk != null && !chunk.isEmpty()) {
                            String piece = chunk;
                            runOnUI(() -> browser.execute(
                                    "if (typeof appendAssistantChunk==='function'){appendAssistantChunk(" + jsString(piece) + ");}" +
                                    "else{var el=document.querySelector('.msg.assistant:last-child');if(!el){addMessage('assistant',''); el=document.querySelector('.msg.assistant:last-child');}el.innerText = el.innerText + " + jsString(piece) + ";}"
                            ));
                        }

                        // Matches only this exact compact spelling. A line written as "done": true
                        // does not match, and the loop then ends only at end of stream.
                        if (line.contains("\"done\":true")) break;
                    }
                }
                runOnUI(() -> browser.execute(
                        "if (typeof endAssistantMessage==='function'){endAssistantMessage();}"
                ));
            } catch (Exception e) {
                e.printStackTrace();
                String msgErr = (e.getMessage() == null) ? e.toString() : e.getMessage();
                runOnUI(() -> browser.execute(
                        "addMessage('assistant', " + jsString("에러: " + msgErr) + ");"
                ));
            }
        });
    }

    /**
     * asyncExec queues the work on the display thread. The disposed check happens when the work
     * runs, because a worker can queue updates after the view has closed. Touching a disposed
     * widget would throw.
     */
    private void runOnUI(Runnable r) {
        Display.getDefault().asyncExec(() -> {
            if (browser != null && !browser.isDisposed()) r.run();
        });
    }

    // ========= (유틸) 프롬프트 생성: XHTML 템플릿에 맞춘 가벼운 지시 삽입 =========
    private String buildPrompt(String userMsg, String template) {
        // Builds the text prompt for both template paths.
        System.out.println("buildPrompt() > 여기를 타는가요");
        
        // Lowercasing lets "Modern" match; null falls into the default case.
        template = (template == null) ? "" : template.toLowerCase();
        // With template "classic" and message "intro", the result is the classic style header
        // followed by USER: and intro. Any unknown key gives just "USER:\nintro".
        return switch (template) {
            case "modern" -> """
                    [STYLE: modern XHTML]
                    - 유려한 톤, <section><h2><p> 구조 권장.
                    - 접근성 alt/aria 준수.
                    USER:
                    %s
                    """.formatted(userMsg);
            case "classic" -> """
                    [STYLE: classic XHTML]
                    - 간결한 문장, 기본 HTML만 사용.
                    - <p>, <strong>, <em> 정도만.
                    USER:
                    %s
                    """.formatted(userMsg);
            default -> "USER:\n" + userMsg;
        };
    }

    // ========= (유틸) 간단 JSON 조각 파서/이스케이프 해석 및 JS 문자리터럴 패킹 =========
    private static String decodeJsonEscapes(String s) {
        // Resolves standard JSON backslash escapes. Null stays null and text without backslashes
        // is copied unchanged.
        if (s == null) return null;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length();) {
            char c = s.charAt(i++);
            // A backslash in the last position has no escape letter after it, so it is kept as a
            // plain character.
            if (c == '\\' && i < s.length()) {
                char n = s.charAt(i++);
                switch (n) {
                    case '"' -> out.append('"');
                    case '\\' -> out.append('\\');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        if (i + 4 <= s.length()) {
                            String hex = s.substring(i, i + 4);
                            try { out.append((char) Integer.parseInt(hex, 16)); } catch (Exception ignore) { out.append("\\u").append(hex); }
                            i += 4;
                        } else out.append("\\u");
                    }
                    // Unknown escapes keep just the letter, so \/ becomes /.
                    default -> out.append(n);
                }
            } else out.append(c);
        }
        return out.toString();
    }

    /**
     * Produces a single-quoted JavaScript literal for building execute scripts, for example it's
     * plus a newline becomes 'it\'s\n'. Null becomes ''.
     */
    private static String jsString(String s) {
        if (s == null) return "''";
        // Backslashes are replaced first so the backslashes added by the later replacements are
        // not doubled.
        String esc = s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
        return "'" + esc + "'";
    }
    
    /**
     * Produces a double-quoted JSON string for the hand-built request body; null becomes "".
     */
    private static String toJsonString(String s) {
        if (s == null) return "\"\"";
        String esc = s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
        return "\"" + esc + "\"";
    }
    
    // SWT Browser.evaluate는 "문자열 리터럴" 넘겨야 안전
    private String toJSString(String s) {
        // Double-quoted variant used only for the showAIResponse call; tabs are left as-is, which
        // JS string literals accept.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
    
    /**
     * Finds the first occurrence of "key":" with no whitespace around the colon and returns null
     * when it is absent. The value is read up to the first unescaped quote, or to the end of the
     * line if none follows. For {"response":"Hi\"x","done":false} it returns Hi"x.
     */
    private static String extractField(String jsonLine, String key) {
        // 단순 패턴: "key":"...".
        String needle = "\"" + key + "\":\"";
        int i = jsonLine.indexOf(needle);
        if (i < 0) return null;
        int start = i + needle.length();
        StringBuilder sb = new StringBuilder();
        boolean escape = false;
        for (int p = start; p < jsonLine.length(); p++) {
            char c = jsonLine.charAt(p);
            if (escape) {
                switch (c) {
                    case '"' -> sb.append('"');
                    case '\\' -> sb.append('\\');
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    default -> sb.append(c);
                }
                escape = false;
            } else {
                // A backslash is not copied; it only marks the next character for translation.
                if (c == '\\') escape = true;
                else if (c == '"') break;
                else sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * The cancel flag is set first so any read loop exits at its next line. shutdownNow interrupts
	 * the executor thread and drops queued jobs, then the memory service and the browser are
	 * released.
	 */
	@PreDestroy
	public void dispose() {
		cancelRequested = true;
        executor.shutdownNow();
        // Close failures are swallowed so the browser is still disposed.
        try { if (memory != null) memory.close(); } catch (Exception ignore) {}
        if (browser != null && !browser.isDisposed()) browser.dispose();
	}

	@Focus
	public void setFocus() {
		// Gives keyboard focus to the browser when the part is activated.
		browser.setFocus();
	}

	/* ====================== 버튼 제안 로직 (교체 가능) ====================== */
    // 어떤 버튼을 제안할지 결정(규칙 기반). 필요하면 RAG/LLM으로 고도화 가능.
    private List<ActionItem> suggestActions(String query) {
        // Both callers pass an empty string when no query was given. Matching is by lowercase
        // substring, so "pilot" also matches "lot" and "tablet" matches "table".
        String q = query.toLowerCase(Locale.ROOT);
        List<ActionItem> list = new ArrayList<>();
        if (q.contains("이미지목차") || q.contains("lot")) list.add(new ActionItem("gen_image_toc", "이미지목차 생성"));
        if (q.contains("표 목차") || q.contains("table")) list.add(new ActionItem("gen_table_toc", "표 목차 생성"));
        if (q.contains("코드 정리") || q.contains("clean")) list.add(new ActionItem("code_clean", "코드 정리"));
        // The AI generation button is added for every query, after any keyword matches.
        list.add(new ActionItem("gen_ai_xhtml", "AI로 XHTML 생성(컨텍스트 반영)")); // 항상 제공
        if (list.isEmpty()) { // fallback
            list.add(new ActionItem("gen_image_toc", "이미지목차 생성"));
            list.add(new ActionItem("gen_table_toc", "표 목차 생성"));
            list.add(new ActionItem("code_clean", "코드 정리"));
            list.add(new ActionItem("gen_ai_xhtml", "AI로 XHTML 생성(컨텍스트 반영)"));
        }
        return list;
    }
    
    /**
     * Runs one button action. Every branch returns a status string for the chat, and only model or
     * search failures throw.
     */
    private String runActionWithContext(ActionItem item) throws Exception {
        // 0) 사용자 요청문 준비
        String userQuery = (item.query != null && !item.query.isBlank()) ? item.query : item.title;

        // 1) RAG 검색 (FTS)
        List<XhtmlMemoryService.Result> ctx = memory.searchSimilarFts(userQuery, 200, 5);

        // 2) 컨텍스트 문자열 구성
        StringBuilder context = new StringBuilder();
        // The context starts with fixed instructions, and each search hit is appended after them
        // as a numbered example.
        context.append("너는 XHTML 전문가다. 아래는 과거 프로젝트에서 사용한 XHTML 예시들이다.\n")
               .append("이 스타일을 최대한 유지하고, 유효한 XHTML 1.1/EPUB3 친화 코드를 만들어라.\n\n");

        // Each example is labelled with its number counting from 1 and filePath#anchor; a null
        // anchor leaves the part after # empty.
        for (int i = 0; i < ctx.size(); i++) {
            XhtmlMemoryService.Result r = ctx.get(i);
            
            context.append("[예시 ").append(i + 1).append("] (")
                   .append(r.filePath).append("#").append(r.anchor == null ? "" : r.anchor).append(")\n")
                   .append(r.text).append("\n\n");
        }

        // 3) 액션별 처리
        switch (item.id) {
            // Joins the examples, the user's request and the output rules into one prompt. The
            // third generate argument becomes options.num_predict in the request. The reply is
            // written to generated_ai.xhtml, replacing any earlier file of that name, and then
            // previewed.
            case "gen_ai_xhtml" -> {
                // 3-1) 최종 프롬프트
                String prompt = context
                        + "요청: \"" + userQuery + "\"\n\n"
                        + "반환 형식: 완전한 XHTML 문서로, <html>~</html> 전체를 출력."
                        + "1) 예시의 텍스트/링크를 복사하지 말고, 스타일/구조만 모사하라.\n"
                        + "2) 유효한 XHTML 1.1로만 출력(단일 루트, 올바른 네임스페이스, 닫힘 태그 필수).\n"
                        + "3) EPUB3 호환: nav/alt/언어 속성 등 접근성 요소 준수.\n"
                        + "4) 코드만 출력(설명 금지).\n";

                // 3-2) Ollama Generate API 직접 호출
                String xhtml = OllamaTextClient.generate("llama3.2", prompt, 1024);

                // 3-3) XHTML 저장 + 프리뷰
                return Actions.saveAndPreviewGeneratedXhtml(xhtml, "generated_ai.xhtml", this::previewRefresh);
            }

            // This branch and the two below return the status string of their Actions method.
            case "gen_image_toc" -> {
                // (필요 시) 컨텍스트를 활용한 후처리를 여기에
                return Actions.generateImageTOC();
            }
            case "gen_table_toc" -> {
                return Actions.generateTableTOC();
            }
            case "code_clean" -> {
                return Actions.cleanCurrentXhtml();
            }
        }

        // Any other id, including "" from JSON without an id, gives an unknown-action status
        // instead of an exception.
        return "알 수 없는 액션: " + item.id;
    }
    
    /**
     * Resolves a path inside this class's own bundle to a file URI string. A missing entry or a
     * conversion error is rethrown as a RuntimeException.
     */
    private String resolveBundleResource(String path) {
        try {
            Bundle b = FrameworkUtil.getBundle(getClass());
            URL u = b.getEntry(path);
            URL fileURL = FileLocator.toFileURL(u);
            return fileURL.toURI().toString();
        } catch (Exception e) {
            throw new RuntimeException("viewer.html 경로 확인 필요: " + e.getMessage(), e);
        }
    }
    
    /** JS에 보낼 버튼 아이템 */
    static class ActionItem {
        /**
         * Compared against the case labels in runActionWithContext.
         */
        String id;     // ex) gen_image_toc / gen_table_toc / code_clean / gen_ai_xhtml
        String title;  // 버튼 라벨
        /**
         * Only read back from runAction JSON; toJson never sends it to the page.
         */
        String query;  // (선택) 사용자 요청문 (runAction 때 함께 보낼 수 있음)
        ActionItem() {}
        ActionItem(String id, String title) { this.id = id; this.title = title; }
        /**
         * Gson fills fields by their names, and nulls become "" so later isBlank and switch calls
         * do not fail. An empty input makes Gson return null, and the resulting error is rethrown
         * as the same wrapped exception.
         */
        static ActionItem fromJson(String j) {
            try {
                Gson g = new Gson();
                ActionItem a = g.fromJson(j, ActionItem.class);
                if (a.id == null) a.id = "";
                if (a.title == null) a.title = "";
                if (a.query == null) a.query = "";
                return a;
            } catch (Exception e) {
                throw new RuntimeException("JSON parse 실패: " + e.getMessage(), e);
            }
        }
    }

    /** 간단 JSON 직렬화(구글 Gson 없이/있어도 상관X, 외부 의존 없는 최소 구현) */
    private static String toJson(List<ActionItem> items) {
        // Writes only id and title, for example [{"id":"code_clean","title":"..."}], with no
        // separator after the last item.
        StringBuilder sb = new StringBuilder("[");
        for (int i=0;i<items.size();i++){
            ActionItem a = items.get(i);
            sb.append("{")
              .append("\"id\":\"").append(esc(a.id)).append("\",")
              .append("\"title\":\"").append(esc(a.title)).append("\"")
              .append("}");
            if (i<items.size()-1) sb.append(",");
        }
        return sb.append("]").toString();
    }
    /**
     * Only backslashes and double quotes are escaped, enough for the fixed labels built in this
     * class.
     */
    private static String esc(String s) {
        return s.replace("\\","\\\\").replace("\"","\\\"");
    }

    /** Gson으로 JSON 객체를 Map으로 파싱 */
    static class Json {
        /**
         * With the Map<String,Object> type, Gson turns JSON numbers into Double, arrays into List
         * and objects into nested Map. This is why history is checked with instanceof List.
         */
        static Map<String,Object> minParse(String j) {
            try {
                java.lang.reflect.Type t = new TypeToken<Map<String, Object>>(){}.getType();
                return new Gson().fromJson(j, t);
            } catch (Exception e) {
                throw new RuntimeException("JSON parse 실패: " + e.getMessage(), e);
            }
        }
    }

    /**
     * A non-streaming client with its own HttpClient and no request timeout. Calls block until the
     * whole reply arrives.
     */
    static class OllamaTextClient {
        private static final HttpClient HTTP = HttpClient.newHttpClient();
        private static final String OLLAMA = "http://localhost:11434";

        /** /api/generate 로 프롬프트를 던지고, response 텍스트만 뽑아서 반환 */
        static String generate(String model, String prompt, int numPredict) throws Exception {
        	
            // The model name is placed between the quotes as given, while the prompt goes through
            // quote as a complete JSON string.
            String body = """
              {
                "model": "%s",
                "prompt": %s,
                "stream": false,
                "options": {"num_predict": %d}
              }
            """.formatted(model, quote(prompt), numPredict);

            var req = HttpRequest.newBuilder()
                    .uri(URI.create(OLLAMA + "/api/generate"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();

            var res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            // A non-2xx reply becomes an exception carrying the response body, which runAction
            // reports as a failure status.
            if (res.statusCode() / 100 != 2) {
                throw new RuntimeException("Ollama text gen HTTP " + res.statusCode() + " : " + res.body());
            }
            var obj = com.google.gson.JsonParser.parseString(res.body()).getAsJsonObject();
            // A reply without a response field yields "", which is still saved as the file
            // content.
            return obj.has("response") ? obj.get("response").getAsString() : "";
        }

        private static String quote(String s) {
        	
            // Gson serialises the string with its quotes and escapes, keeping < and > literal
            // because HTML escaping is off.
            return gson.toJson(s);
        }
    }

    /** ====== 실제 액션 구현부(원하는 로직을 여기로) ====== */
    static class Actions {
    	
        /** 예시: 이미지 목차 생성 */
        static String generateImageTOC() {
        	
            // TODO: OEBPS/Text 스캔해서 TOC 파일 생성
            return "이미지목차 생성 완료";
        }

        /** 예시: 표 목차 생성 */
        static String generateTableTOC() {
        	
            // TODO: 표(table) 수집 → TOC파일
            return "표 목차 생성 완료";
        }

        /** 예시: 코드 정리 (HtmlCleaner 등 사용) */
        static String cleanCurrentXhtml() {
        	
            // TODO: 현재 선택/활성 XHTML이 있다면 정리 로직
            return "코드 정리 완료";
        }
        
        /**
         * LLM이 생성한 XHTML을 프로젝트 Text 폴더에 저장하고, 저장 후 콜백을 호출함.
         * @param xhtml    LLM이 만든 XHTML 코드(문서 or 조각)
         * @param fileName 저장할 파일명(예: "generated_ai.xhtml")
         * @param onSaved  저장된 파일을 받는 콜백(null 가능)
         * @return         상태 메시지
         */
        
        static String saveAndPreviewGeneratedXhtml(String xhtml, String fileName, java.util.function.Consumer<java.io.File> onSaved) {
            // Files.writeString creates or overwrites the file. A missing Text directory or any
            // I/O error is caught and returned as a failure status instead of thrown.
            try {
                // 현재는 Text 폴더만 사용
                String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
                java.io.File targetTextDir = new java.io.File(textPath);
                java.io.File out = new java.io.File(targetTextDir, fileName);
                java.nio.file.Files.writeString(out.toPath(), xhtml, java.nio.charset.StandardCharsets.UTF_8);

                // The callback runs only after a successful write and receives the written file.
                if (onSaved != null) {
                    onSaved.accept(out);
                }

                return "AI 생성 XHTML 저장: " + fileName;
            } catch (Exception e) {
                e.printStackTrace();
                return "저장 실패: " + e.getMessage();
            }
        }
        /**
         * Replaces each character outside A-Z, a-z and 0-9 with an underscore, so
         * generated_ai.xhtml becomes generated_ai_xhtml.
         */
        private static String idFor(String file) {
            // 간단 고유키: 파일명에서 알파넘만
            return file.replaceAll("[^A-Za-z0-9]", "_");
        }
        
    }
    
    /**
     * Resolves the Text folder from the preference manager's project path.
     */
    static class Workspace {
    	
        /** 현재 선택된 프로젝트의 Text 디렉터리를 반환 */
        static java.io.File currentTextDir() {
            // Joins OEBPS/Text onto the stored project path.
            return new java.io.File(EpubPreferenceManager.getInstance().getProjectPath(), "OEBPS/Text");
        }
        
    }
    
    /**
     * Scores the rule-based suggestions with keyword bonuses and a history bonus, then returns
     * them ordered by score with duplicate ids removed.
     */
    private List<ActionItem> suggestActionsWeighted(String query, List<String> history) {
        List<ActionItem> base = suggestActions(query); // 규칙 기반 초안
        // 간단 TF 유사도: 질의/히스토리에서의 토큰 카운트
        Set<String> qTokens = tokens(query);
        Map<String,Integer> histTf = new HashMap<>();
        for (int i=0;i<history.size();i++){
            String s = history.get(i);
            // Earlier list entries weigh more: index 0 gives 20, index 1 gives 19, and index 19 or
            // later gives 1.
            int weight = Math.max(1, 20 - i); // 최근일수록 가중
            // tokens returns a set, so a word repeated within one entry counts once for that
            // entry.
            for (String t : tokens(s)) histTf.merge(t, weight, Integer::sum);
        }

        // 각 항목 스코어 계산
        record Scored(ActionItem a, double score) {}
        List<Scored> scored = new ArrayList<>();
        for (ActionItem a : base) {
            double s = 0.0;
            // 키워드 매칭
            if (containsAny(qTokens, Set.of("이미지","이미지목차","lot","image","img")) && a.id.equals("gen_image_toc")) s += 5;
            if (containsAny(qTokens, Set.of("표","표목차","table","toc")) && a.id.equals("gen_table_toc")) s += 5;
            if (containsAny(qTokens, Set.of("코드","정리","clean","tidy","htmlcleaner")) && a.id.equals("code_clean")) s += 5;
            // Generation keywords add 4 to the AI generation item and nothing to the others.
            if (containsAny(qTokens, Set.of("ai","생성","xhtml","템플릿","자동"))) s += a.id.equals("gen_ai_xhtml") ? 4 : 0;
            // 히스토리 유사도
            double histBonus = 0.0;
            // Example: query token "table" appearing in history entries 0 and 2 gives 20+18=38, so
            // 3.8 is added. The sum depends only on the query, so every item gets the same history
            // bonus. The cap of 20 is reached at a raw sum of 200.
            for (String t : qTokens) histBonus += histTf.getOrDefault(t, 0);
            s += Math.min(20, histBonus * 0.1);
            scored.add(new Scored(a, s));
        }

        // 점수 내림차순 → dedupe(id)
        scored.sort((x,y) -> Double.compare(y.score, x.score));
        // List.sort is stable, so tied items keep the rule-based order. putIfAbsent keeps the
        // first, highest-scored entry for each id.
        LinkedHashMap<String,ActionItem> dedup = new LinkedHashMap<>();
        for (Scored sc : scored) dedup.putIfAbsent(sc.a.id, sc.a);

        // 없으면 기본 세트
        if (dedup.isEmpty()) {
            return Arrays.asList(
                new ActionItem("gen_image_toc","이미지목차 생성"),
                new ActionItem("gen_table_toc","표 목차 생성"),
                new ActionItem("code_clean","코드 정리"),
                new ActionItem("gen_ai_xhtml","AI로 XHTML 생성(컨텍스트 반영)")
            );
        }
        // Returns a mutable copy in score order.
        return new ArrayList<>(dedup.values());
    }
    
    /**
     * Publishes the saved file's absolute path under the preview refresh topic. Subscribers
     * receive it asynchronously through the event broker.
     */
    private void previewRefresh(java.io.File out) {
        java.util.Map<String, Object> data = java.util.Map.of("path", out.getAbsolutePath());
        // UI 스레드에서 안전하게 이벤트 발행
        Display.getDefault().asyncExec(() -> {
            if (eventBroker != null) {
                eventBroker.post("gomsbook/preview/refresh", data);
            } else {
                System.err.println("[WARN] eventBroker is null; PREVIEW_REFRESH not posted.");
            }
        });
    }

    // 간단 토크나이저(제로 사전)
    private static Set<String> tokens(String s) {
        if (s == null) return Set.of();
        // Lowercases the text, turns every character that is not a letter, digit or whitespace
        // into a space, and splits on runs of whitespace. "Make image-TOC!" becomes {make, image,
        // toc}.
        String norm = s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}\\s]", " ").trim();
        // Returns an empty set here because splitting an empty string would give one empty token.
        if (norm.isEmpty()) return Set.of();
        return new HashSet<>(Arrays.asList(norm.split("\\s+")));
    }
    /**
     * Checks whether the two sets share at least one element, iterating over the second set.
     */
    private static boolean containsAny(Set<String> a, Set<String> b) {
        for (String x : b) if (a.contains(x)) return true;
        return false;
    }
}
