/*
 * Builds an injected settings view whose text fields edit the plugin's instance-scope preference
 * node directly. Each field loads its value from the node, falling back to a default constant, and
 * a modify listener copies every edit back into the node in memory. Nothing reaches the backing
 * store until the save button calls flush. The save button then reads the values back, prints them
 * and shows a confirmation or error dialog. The log-view checkbox works on its own: it stores and
 * flushes its flag at once and shows or hides the log part through the injected model and part
 * services. Static helpers seed missing project values from the working directory and dump the
 * node's keys.
 */
package kr.co.galnetra.epub.solution.preferences;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

@Creatable
public class EpubPreferencePage {

	/**
	 * These strings are the keys actually persisted in the node, so changing one leaves values
	 * saved under the old key unreachable.
	 */
	public static final String KEY_PROJECT_NAME 	= "ebook_project_name";
	public static final String KEY_PROJECT_PATH 	= "ebook_project_folder";
	public static final String KEY_PUBLISH_PATH 	= "ebook_publish_folder";
	public static final String KEY_GEN_URN_UUID		= "urnUuidGeneration";
	
	public static final String KEY_PROJECT_AUTHOR		= "ebook_project_author";		// EPUB 저자명
	public static final String KEY_PROJECT_PUBLISHER_NAME	= "ebook_project_publisher_name";	// EPUB 발행자명
	
	public static final String KEY_PROJECT_BOOK_TITLE	=		"ebook_project_book_title"; 				// 책 이름
	public static final String KEY_PROJECT_PUBLISHING_HOUSE_NAME	= "ebook_project_publish_house_name";		// 발행자명
	public static final String KEY_PROJECT_PUBLISHING_HOUSE_ADDR	= "ebook_project_publish_house_addr";		// 발행자주소
	public static final String KEY_PROJECT_PUBLISHING_HOUSE_TEL	= "ebook_project_publish_house_tel";		// 발행자전화
	public static final String KEY_PROJECT_PUBLISHING_HOUSE_EMAIL	="ebook_project_publish_house_email";		// 발행자이메일
	public static final String KEY_PROJECT_PUBLISH_ISBN	= 	"ebook_project_publish_isbn";
	public static final String KEY_PROJECT_PUBLISH_DATE	= 	"ebook_project_publish_date";
	
	/**
	 * Fallbacks passed to prefs.get when a key is absent; the two path defaults are also written
	 * back into the node when the stored path is empty.
	 */
	public static final String DEFAULT_PROJECT_NAME	= "GomsBook";
	public static final String DEFAULT_PROJECT_PATH = "C:\\1004.GomsBook\\01.EPub";
	public static final String DEFAULT_PUBLISH_PATH = "C:\\1004.GomsBook\\02.Publish";
	public static final String DEFAULT_PROJECT_BOOK = "";
	public static final String DEFAULT_PROJECT_AUTHOR = "홍길동";    // 예시 저자
	public static final String DEFAULT_PROJECT_PUBLISHING_HOUSE_NAME = "곰스북";    // 예시
	public static final String DEFAULT_PROJECT_PUBLISHING_HOUSE_ADDR = "예시시 예시구 예시로 1, 1동 101호";    // 예시 주소
	public static final String DEFAULT_PROJECT_PUBLISHING_HOUSE_TEL = "010-0000-0000";    // 예시 전화번호
	public static final String DEFAULT_PROJECT_PUBLISHING_HOUSE_EMAIL = "publisher@mail.example";    // 예시 이메일
	public static final String DEFAULT_PROJECT_PUBLISHER_NAME = "홍길동";    // 예시 발행자

	public static final String DEFAULT_PROJECT_PUBLISH_ISBN = "홍길동";

    public static final String KEY_COLOR_BG       = "color.bg";
    public static final String KEY_COLOR_TITLE    = "color.title";
    public static final String KEY_COLOR_SUBTITLE = "color.subtitle";
    public static final String KEY_COLOR_AUTHOR   = "color.author";
    
    public static final String KEY_PAGE_COLOR_BG       = "page.color.bg";
    public static final String KEY_PAGE_COLOR_TITLE    = "page.color.title";
    public static final String KEY_PAGE_COLOR_TEXT = "page.color.text";

    /**
     * Boolean key written by the log-view checkbox handler through updateLogViewVisible.
     */
    public static final String PREF_SHOW_LOG_VIEW = "showGomsLogView";

    /**
     * Node handle assigned at the start of createControls; every field listener writes into it,
     * and only the save button flushes it.
     */
    private Preferences prefs;

    private Text txtProjectAuthor;   
    private Text txtProjectName;
    private Text txtProjectPath;
    private Text txtOutputPath;
    private Button btnGenerateUrnUuid;
    
    /**
     * Used only by updateLogViewVisible to look up the log part in the application model and show
     * or hide it.
     */
    @Inject
    private EPartService partService;
    @Inject
    private EModelService modelService;
    @Inject
    private MApplication application;
    
    @PostConstruct
    public void createControls(Composite parent) {
        // Must be assigned before any field reads its initial value below; the static helpers open
        // the same node id, so they see the same values.
        prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

        // --- SashForm 설정 ---
        SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // === 왼쪽 (30%) ===
        Composite left = new Composite(sashForm, SWT.BORDER);
        left.setLayout(new GridLayout());
        Display display = parent.getDisplay();
        Color white = display.getSystemColor(SWT.COLOR_WHITE);
        left.setBackground(white);

        Label menu = new Label(left, SWT.NONE);
        menu.setText("곰스북 설정");
        menu.setBackground(white);

        // === 오른쪽 (70%) ===
        Composite right = new Composite(sashForm, SWT.BORDER);
        // Three columns on the right side so label, text and button rows line up; each group and
        // separator spans all three.
        right.setLayout(new GridLayout(3, false));

        // --- EPUB 정보 그룹 ---
        Group group = new Group(right, SWT.NONE);
        group.setText("EPUB 정보");
        group.setLayout(new GridLayout(3, false)); // 라벨 + 텍스트 + 버튼 그대로

        // gridData를 label, text 바꾸고, 3개로 사용.
        GridData groupData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        groupData.horizontalSpan = 3;
        group.setLayoutData(groupData);

        // EPUB 저자명 (label, text까지만 사용, 버튼은 없음)
        Label lblAuthor = new Label(group, SWT.NONE);
        lblAuthor.setText("EPUB 저자명");
        GridData authorTextData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        txtProjectAuthor = new Text(group, SWT.BORDER);
        txtProjectAuthor.setLayoutData(authorTextData);
        // Text is set before the listener is attached, so a missing key is shown as the default
        // without being put into the node yet.
        txtProjectAuthor.setText(prefs.get(KEY_PROJECT_AUTHOR, DEFAULT_PROJECT_AUTHOR));
        // Fires on every keystroke and puts the whole current text into the node; persistence
        // still waits for the save button.
        txtProjectAuthor.addModifyListener(e ->
            prefs.put(KEY_PROJECT_AUTHOR, txtProjectAuthor.getText())
        );

        // separator (그룹의 바로 바깥에!)
        Label sep = new Label(right, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData sepData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        sepData.horizontalSpan = 3;
        sep.setLayoutData(sepData);

        // --- EPUB 프로젝트 설정 그룹 (3열) ---
        Group groupProject = new Group(right, SWT.NONE);
        groupProject.setText("EPUB PROJECT 정보");
        groupProject.setLayout(new GridLayout(3, false));

        GridData groupProjectData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        groupProjectData.horizontalSpan = 3;
        groupProject.setLayoutData(groupProjectData);

        // EPUB 프로젝트명
        Label lblProjectName = new Label(groupProject, SWT.NONE);
        lblProjectName.setText("EPUB 프로젝트명");
        txtProjectName = new Text(groupProject, SWT.BORDER);
        GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // This row has no button, so the text takes the remaining two columns.
        textData.horizontalSpan = 2;
        txtProjectName.setLayoutData(textData);
        txtProjectName.setText(prefs.get(KEY_PROJECT_NAME, DEFAULT_PROJECT_NAME));
        txtProjectName.addModifyListener(e ->
            prefs.put(KEY_PROJECT_NAME, txtProjectName.getText())
        );

        // EPUB 프로젝트 폴더
        Label lblProjectPath = new Label(groupProject, SWT.NONE);
        lblProjectPath.setText("EPUB 프로젝트 폴더");
        txtProjectPath = new Text(groupProject, SWT.BORDER);
        txtProjectPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtProjectPath.setText(prefs.get(KEY_PROJECT_PATH, DEFAULT_PROJECT_PATH));
        txtProjectPath.addModifyListener(e ->
            prefs.put(KEY_PROJECT_PATH, txtProjectPath.getText())
        );
        // 만약 값이 비어있다면
        String projectPath = prefs.get(KEY_PROJECT_PATH, "");
        if (projectPath.isEmpty()) {
            prefs.put(KEY_PROJECT_PATH, DEFAULT_PROJECT_PATH);
        }

        // Fills the third column of the project-folder row.
        Button btnSelectProjectFolder = new Button(groupProject, SWT.PUSH);
        btnSelectProjectFolder.setText("폴더 선택");
        btnSelectProjectFolder.addListener(SWT.Selection, e -> {
            DirectoryDialog dlg = new DirectoryDialog(parent.getShell());
            dlg.setText("EPUB 프로젝트 폴더 선택");
            // 파일 경로의 초기값을 현재 경로로 한다.
            dlg.setFilterPath(txtProjectPath.getText());
            // 해당 다이얼로그를 화면에 띄워주고, 선택한 폴더를 받아온다.
            String selectedDir = dlg.open();
            // open returns null when the dialog is cancelled, leaving the field untouched;
            // otherwise setText fires the modify listener, which puts the chosen path into the
            // node.
            if (selectedDir != null) {
                txtProjectPath.setText(selectedDir);
            }
        });

        // EPUB 결과 저장 폴더
        Label lblOutputPath = new Label(groupProject, SWT.NONE);
        lblOutputPath.setText("EPUB 결과 저장 폴더");
        txtOutputPath = new Text(groupProject, SWT.BORDER);
        txtOutputPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtOutputPath.setText(prefs.get(KEY_PUBLISH_PATH, DEFAULT_PUBLISH_PATH));
        txtOutputPath.addModifyListener(e ->
            prefs.put(KEY_PUBLISH_PATH, txtOutputPath.getText())
        );
        // 만약 값이 비어있다면
        String outPutPath = prefs.get(KEY_PUBLISH_PATH, "");
        if (outPutPath.isEmpty()) {
            prefs.put(KEY_PUBLISH_PATH, DEFAULT_PUBLISH_PATH);
        }

        Button btnSelectOutputFolder = new Button(groupProject, SWT.PUSH);
        btnSelectOutputFolder.setText("폴더 선택");
        btnSelectOutputFolder.addListener(SWT.Selection, e -> {
            DirectoryDialog dlg = new DirectoryDialog(parent.getShell());
            dlg.setText("EPUB 결과 저장 폴더 선택");
            dlg.setFilterPath(txtOutputPath.getText());

            String selectedDir = dlg.open();
            if (selectedDir != null) {
                // As with the project folder, setText triggers the modify listener, so the chosen
                // directory lands in the node without extra code.
                txtOutputPath.setText(selectedDir);
            }
        });

        // URN UUID 자동 생성 (현재 숨김)
        // Initialize Check Button
	       boolean initGrnUrnUuid = prefs.getBoolean(KEY_GEN_URN_UUID, false);
        // Hidden controls still take grid cells, because GridLayout does not exclude invisible
        // children, so the label and checkbox occupy two of the three columns of a new row.
        Label uuidLable = new Label(groupProject, SWT.NONE);
        uuidLable.setText("URN UUID 자동 생성");
        uuidLable.setVisible(false);
        btnGenerateUrnUuid = new Button(groupProject, SWT.CHECK);
	       btnGenerateUrnUuid.setSelection(initGrnUrnUuid);
           btnGenerateUrnUuid.setVisible(false);
        btnGenerateUrnUuid.addListener(SWT.Selection, e -> {
	           // Stored as the string "true" or "false", which getBoolean parses back when the
	           // page is built or saved.
	           prefs.put(KEY_GEN_URN_UUID, String.valueOf(btnGenerateUrnUuid.getSelection())); // flush는 저장 버튼에서!
	       });
        
        // --- EPUB LogView 정보 그룹 ---
        Group groupLogView = new Group(right, SWT.NONE);
        groupLogView.setText("EPUB LogView");
        groupLogView.setLayout(new GridLayout(3, false));

        GridData groupLogViewData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        groupLogViewData.horizontalSpan = 3;
        groupLogView.setLayoutData(groupLogViewData);
        
        Button chkShowLogView = new Button(groupLogView, SWT.CHECK);
        chkShowLogView.setText("Goms Log 뷰 표시");
        // Each toggle stores and flushes the flag and changes the log part's visibility
        // immediately, independent of the save button.
        chkShowLogView.addListener(SWT.Selection, e -> {
            boolean selected = chkShowLogView.getSelection();
            updateLogViewVisible(selected);
        });

        // separator (그룹의 바로 바깥에!)
        sep = new Label(right, SWT.SEPARATOR | SWT.HORIZONTAL);
        sepData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        sepData.horizontalSpan = 3;
        sep.setLayoutData(sepData);
        
        // 저장버튼 (그룹 아래, 세 칸에 걸치게)
        Button btnSave = new Button(right, SWT.PUSH);
        btnSave.setText("설정 저장");
        // flush persists every put made by the field listeners since the last save. If it throws
        // BackingStoreException, the read-back is skipped and only the error dialog appears.
        btnSave.addListener(SWT.Selection, e -> {
            try {
                // 값 저장
                prefs.flush(); // 모든 변경사항 저장

            	String pProjectAuthor;
            	String pProjectName;
            	String pProjectPath;
            	String pPublishPath;
            	boolean pUuid;
            	
                // Read after the flush, so these reflect what the fields put into the node, or the
                // default constants for keys still absent.
                pProjectAuthor = prefs.get(KEY_PROJECT_AUTHOR, DEFAULT_PROJECT_AUTHOR);
            	pProjectName = prefs.get(KEY_PROJECT_NAME, DEFAULT_PROJECT_NAME);
                pProjectPath = prefs.get(KEY_PROJECT_PATH, DEFAULT_PROJECT_PATH);
                pPublishPath = prefs.get(KEY_PUBLISH_PATH, DEFAULT_PUBLISH_PATH);
                // getBoolean yields false for anything other than a stored "true", including a
                // missing key.
                pUuid = prefs.getBoolean(KEY_GEN_URN_UUID, false);
                
                System.out.println("pProjectAuthor : " + pProjectAuthor);
                System.out.println("pProjectName : " + pProjectName);
                System.out.println("projectPath : " + pProjectPath);
                System.out.println("pPublishPath : " + pPublishPath);
                System.out.println("Uuid : " + pUuid);

                MessageDialog.openInformation(parent.getShell(), "알림", "설정이 저장되었습니다.");
            } catch (BackingStoreException ex) {
                MessageDialog.openError(parent.getShell(), "오류", "설정 저장 중 오류 발생: " + ex.getMessage());
            }
        });
        GridData btnData = new GridData();
        btnData.horizontalSpan = 3;
        // Right-aligned and spanning all three columns, so the button sits at the right edge below
        // the groups.
        btnData.horizontalAlignment = SWT.RIGHT;
        btnSave.setLayoutData(btnData);

        // 비율 30% / 70%
        sashForm.setWeights(new int[] {30, 70});
    }

	/**
	 * Static seeding helper needing no UI. When the project name is empty, both name and path come
	 * from the working directory. For example, user.dir C:\work\books gives the name "books" and
	 * the path C:\work\books.
	 */
	public static void initializeDefaultPreferences() {
	    Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
	    
	    // Only the name is checked; when it is empty, an existing project path is overwritten as
	    // well.
	    if (prefs.get(KEY_PROJECT_NAME, "").isEmpty()) {
	    	File path = new File(System.getProperty("user.dir")); // 현재 실행 경로
		    prefs.put(KEY_PROJECT_NAME, path.getName());
	        prefs.put(KEY_PROJECT_PATH, path.getAbsolutePath());
	        
	    }
	    
	    if (prefs.get(KEY_PROJECT_AUTHOR, "").isEmpty()) {
	      // Writes the same literal as DEFAULT_PROJECT_AUTHOR when no author is stored.
	      prefs.put(KEY_PROJECT_AUTHOR, "홍길동");
	    }
	    
	    try {
			prefs.flush();
		} catch (BackingStoreException e) {
			// A flush failure is only printed; the seeded values stay in the in-memory node.
			e.printStackTrace();
		} // 즉시 저장
	}

	/**
	 * Prints each key of this node with its value to stdout.
	 */
	public static void debugPrintPrefs() {
	    Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

	    try {
	    	System.out.println("==== [Preferences Dump] ====");
			// keys() lists only keys held directly in this node, so child nodes such as the quiz
			// node are not printed.
			for (String key : prefs.keys()) {
			    System.out.printf("%s = %s\n", key, prefs.get(key, "<empty>"));
			}
			System.out.println("============================");
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores and flushes the log-view flag without touching the part itself.
	 */
	private void onShowLogViewCheckChanged(boolean selected) {
	    Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
	    prefs.putBoolean(PREF_SHOW_LOG_VIEW, selected);
	    try {
	        prefs.flush();  // 실제 파일에 저장
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Persists the flag first, so the setting is saved even when the log part cannot be found.
	 */
	private void updateLogViewVisible(boolean visible) {
	    // 1. 설정값 저장
	    Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
	    prefs.putBoolean(PREF_SHOW_LOG_VIEW, visible);
	    try {
	        prefs.flush();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    // 2. LogView 파트 찾기
	    MUIElement element = modelService.find("kr.co.galnetra.epub.solution.parts.log", application);
	    // A null result or a non-part element skips the show/hide step silently; the flag is
	    // already flushed.
	    if (element instanceof MPart) {
	        MPart logPart = (MPart) element;
	        if (visible) {
	            // The part is made renderable before showing; VISIBLE shows it in its container
	            // without activating it.
	            logPart.setToBeRendered(true);
	            partService.showPart(logPart, EPartService.PartState.VISIBLE);
	        } else {
	            // Hidden first, then dropped from rendering, so the renderer can remove its
	            // widgets.
	            partService.hidePart(logPart);
	            logPart.setToBeRendered(false);
	        }
	    }
	}

}
