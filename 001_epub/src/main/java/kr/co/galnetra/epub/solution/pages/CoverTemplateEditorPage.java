/*
 * Builds the cover editor view with three panes: a template tree, a form for cover text, image and
 * colours, and a live browser preview. Edits in the form, a new tree selection, or a colour chosen
 * in the palette all call showPreview. showPreview loads the selected template from the bundle,
 * replaces its ${key} placeholders and shows the result in the browser. The colour picker writes
 * hex values to the instance preference node, and preview and save read them back from there.
 * Saving writes a coverN.xhtml file under OEBPS/Text and registers it in the package file, asking
 * first when a cover already exists.
 */
package kr.co.galnetra.epub.solution.pages;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.galnetra.epub.managers.ContentOpfManager;
import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.dialogs.ColorPaletteDialog;
import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.providers.TemplateTreeItemContentProvider;
import kr.co.galnetra.epub.solution.ui.TemplateItem;
import kr.co.galnetra.epub.solution.utils.EpubDialogUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.EpubColorUtil;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;
import kr.co.galnetra.epub.solution.utils.ResourceUtil;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * createControls must run first, because it creates every widget and the preference node that the
 * other methods use.
 */
public class CoverTemplateEditorPage {

	private Text titleText;
	private Text subTitleText;
	private Text altText;
	private Text imagePathText;
	private Text authorText;
	private TreeViewer treeViewer;
	private Browser browser;
	
	/**
	 * Instance-scope preference node for this plugin; the colour picker writes color.bg,
	 * color.title, color.subtitle and color.author here, and showPreview and saveXHTML read them
	 * with their own defaults.
	 */
	Preferences prefs;
	
	private List<TemplateItem> templateList;
	/**
	 * Set by the tree selection listener and read by showPreview; saveXHTML reads the viewer's
	 * selection directly instead of this field.
	 */
	private TemplateItem selectedTemplateItem; // 선택된 항목 저장
	
	/**
	 * Latest hex string per colour target, under the keys bg, title, subtitle and author, written
	 * by the palette callback alongside the preference values.
	 */
	Map<String, String> selectedColorMap = new HashMap<>();
    Button bgColorCheck;
    Button titleColorCheck;
    Button subtitleColorCheck;
    Button authorColorCheck;
    
    StyledText bgColorValue;
    StyledText titleColorValue;
    StyledText subTitleColorValue;
    StyledText authorColorValue;

	@Inject
	private Shell shell;
	
	@Inject
	EPartService partService;

	/**
	 * Creates the three panes in the order tree, form, preview; the weights 25/35/40 follow that
	 * same child order, so reordering the create calls shifts the proportions.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		if (parent == null) {
			throw new IllegalArgumentException("Parent composite cannot be null");
		}
		
		// Fetched before any pane is built, because the form's colour callback and every preview
		// render read this node.
		prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

		parent.setLayout(new FillLayout());

		SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL );
		sashForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		createLeftTreeViewer(sashForm);
        
        createRightForm(sashForm);
        createPreview(sashForm);

		sashForm.setWeights(new int[] { 25, 35, 40 });

	}

	/**
	 * Fills the tree with the cover template folders and makes each selection change update
	 * selectedTemplateItem and re-render the preview.
	 */
	private void createLeftTreeViewer(Composite parent) {

		treeViewer = new TreeViewer(parent, SWT.BORDER | SWT.SINGLE);

		templateList = ResourceUtil.getTemplateFolderList("cover");
		
		treeViewer.setContentProvider(new TemplateTreeItemContentProvider());

		treeViewer.setInput(templateList);
		
		// 선택 변경 이벤트 리스너 추가
        treeViewer.addSelectionChangedListener(event -> {
            // The viewer is SWT.SINGLE, so the first element is the only selected template.
            IStructuredSelection selection = treeViewer.getStructuredSelection();
            selectedTemplateItem = (TemplateItem) selection.getFirstElement();
            System.out.println("선택한 템플릿 : "+selectedTemplateItem.displayName);
            
            showPreview();
        });
	}

	/**
	 * Lays out the input form on a three-column grid: labels fill column one and inputs span the
	 * other two. On the image row the path field and the browse button share those two columns.
	 * Every text field re-renders the preview on each modification, so typing updates the browser
	 * live.
	 */
	private void createRightForm(Composite parent) {
		Color backgroundColor = new Color(parent.getDisplay(), 220, 235, 250);
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false)); // 컬럼 3개
		container.setBackground(backgroundColor);

		Label title = new Label(container, SWT.NONE);
		title.setText("제목");
		title.setBackground(backgroundColor);
		titleText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData gdTitleText = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		// The height hint is three times the single-line height of the widget's current font, so
		// the multi-line field opens three rows tall.
		int lineHeight = titleText.getLineHeight();
		gdTitleText.heightHint = lineHeight * 3; // 3줄 높이 지정
		titleText.setLayoutData(gdTitleText);
		titleText.addModifyListener(e -> {
			showPreview();
		});

		Label subTitle = new Label(container, SWT.NONE);
		subTitle.setText("부제");
		subTitle.setBackground(backgroundColor);
		subTitleText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData gdSubTitleText = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		int lineHeightSubTitle = subTitleText.getLineHeight();
		gdSubTitleText.heightHint = lineHeightSubTitle * 3; // 3줄 높이 지정
		subTitleText.setLayoutData(gdSubTitleText);
		subTitleText.addModifyListener(e -> {
			showPreview();
		});

		Label author = new Label(container, SWT.NONE);
		author.setText("저자명");
		author.setBackground(backgroundColor);
		authorText = new Text(container, SWT.BORDER); // 한 줄
		authorText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The author field starts with the project author from the preferences; the alt field
		// below starts with "표지".
		authorText.setText(EpubPreferenceManager.getInstance().getProjectAuthor());
		authorText.addModifyListener(e -> {
			showPreview();
		});

		Label imgDesc = new Label(container, SWT.NONE);
		imgDesc.setText("이미지설명");
		imgDesc.setBackground(backgroundColor);
		altText = new Text(container, SWT.BORDER); // 한 줄
		altText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		altText.setText("표지");
		altText.addModifyListener(e -> {
			showPreview();
		});

		Label imgPath = new Label(container, SWT.NONE);
		imgPath.setText("이미지경로");
		imgPath.setBackground(backgroundColor);
		imagePathText = new Text(container, SWT.BORDER);
		imagePathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button browseBtn = new Button(container, SWT.PUSH);
		browseBtn.setText("찾기");
		// FileDialog.open returns null when the dialog is cancelled, so the path and the preview
		// stay unchanged in that case.
		browseBtn.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(container.getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.jpg", "*.jpeg", "*.png", "*.gif" });
			
			String selectedImagePath = dialog.open();
			
			if (selectedImagePath != null) {
				imagePathText.setText(selectedImagePath); // imagePathText.getText()로 접근 가능
				showPreview();
			}
		});

		// === EPUB Color 그룹 ===
        Group group = new Group(container, SWT.NONE);
        // The colour group spans all three form columns and holds three children side by side: the
        // target checkboxes, the hex value fields and the picker button.
        group.setText("EPUB Color");
        group.setLayout(new GridLayout(3, false)); // 3개 열
        GridData groupData = new GridData(GridData.FILL_HORIZONTAL);
        groupData.horizontalSpan = 3;
        group.setLayoutData(groupData);
        group.setBackground(backgroundColor);

        // === 적용 대상 그룹 ===
        Group targetGroup = new Group(group, SWT.NONE);
        targetGroup.setText("색상 적용 대상");
        targetGroup.setLayout(new GridLayout(1, false)); // 수직 배치
        targetGroup.setBackground(backgroundColor);

        Composite bgColorRow = new Composite(targetGroup, SWT.NONE);
        bgColorRow.setLayout(new GridLayout(2, false));
        bgColorRow.setBackground(backgroundColor);
        bgColorCheck = new Button(bgColorRow, SWT.CHECK);
        bgColorCheck.setText("배경");
        bgColorCheck.setBackground(backgroundColor);
        Canvas bgColorPreview = new Canvas(bgColorRow, SWT.BORDER);
        bgColorPreview.setLayoutData(new GridData(12, 12));
        // Each swatch starts black until a colour is applied to its target in the palette
        // callback.
        bgColorPreview.setBackground(new Color(parent.getDisplay(), 0, 0, 0));
       
        
        Composite titleColorRow = new Composite(targetGroup, SWT.NONE);
        titleColorRow.setLayout(new GridLayout(2, false));
        titleColorRow.setBackground(backgroundColor);
        titleColorCheck = new Button(titleColorRow, SWT.CHECK);
        titleColorCheck.setText("제목");
        titleColorCheck.setBackground(backgroundColor);
        Canvas titleColorPreview = new Canvas(titleColorRow, SWT.BORDER);
        titleColorPreview.setLayoutData(new GridData(12, 12));
        titleColorPreview.setBackground(new Color(parent.getDisplay(), 0, 0, 0));
      
        
        Composite subTitleColorRow = new Composite(targetGroup, SWT.NONE);
        subTitleColorRow.setLayout(new GridLayout(2, false));
        subTitleColorRow.setBackground(backgroundColor);
        subtitleColorCheck = new Button(subTitleColorRow, SWT.CHECK);
        subtitleColorCheck.setText("부제");
        subtitleColorCheck.setBackground(backgroundColor);
        Canvas subTitleColorPreview = new Canvas(subTitleColorRow, SWT.BORDER);
        subTitleColorPreview.setLayoutData(new GridData(12, 12));
        subTitleColorPreview.setBackground(new Color(parent.getDisplay(), 0, 0, 0));
       
        
        Composite authorColorRow = new Composite(targetGroup, SWT.NONE);
        authorColorRow.setLayout(new GridLayout(2, false));
        authorColorRow.setBackground(backgroundColor);
        authorColorCheck = new Button(authorColorRow, SWT.CHECK);
        authorColorCheck.setText("저자");
        authorColorCheck.setBackground(backgroundColor);
        Canvas authorColorPreview = new Canvas(authorColorRow, SWT.BORDER);
        authorColorPreview.setLayoutData(new GridData(12, 12));
        authorColorPreview.setBackground(new Color(parent.getDisplay(), 0, 0, 0));
       
 
        Group targetPreviewGroup = new Group(group, SWT.NONE);
        targetPreviewGroup.setText("색상값");
        targetPreviewGroup.setLayout(new GridLayout(1, false)); // 수직 배치
        targetPreviewGroup.setBackground(backgroundColor);
        Composite bgColorValueRow = new Composite(targetPreviewGroup, SWT.NONE);
        bgColorValueRow.setLayout(new GridLayout(2, false));
        bgColorValueRow.setBackground(backgroundColor);
        Label bgColor = new Label(bgColorValueRow, SWT.NONE);
        bgColor.setText("배경색");
        bgColor.setBackground(backgroundColor);
        bgColorValue = new StyledText(bgColorValueRow, SWT.BORDER);
        bgColorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        
        Composite titleColorValueRow = new Composite(targetPreviewGroup, SWT.NONE);
        titleColorValueRow.setLayout(new GridLayout(2, false));
        titleColorValueRow.setBackground(backgroundColor);
        Label titleColor = new Label(titleColorValueRow, SWT.NONE);
        titleColor.setText("제목색");
        titleColor.setBackground(backgroundColor);
        titleColorValue = new StyledText(titleColorValueRow, SWT.BORDER);
        titleColorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        
        Composite subTitleColorValueRow = new Composite(targetPreviewGroup, SWT.NONE);
        subTitleColorValueRow.setLayout(new GridLayout(2, false));
        subTitleColorValueRow.setBackground(backgroundColor);
        Label subTitleColor = new Label(subTitleColorValueRow, SWT.NONE);
        subTitleColor.setText("부제색");
        subTitleColor.setBackground(backgroundColor);
        subTitleColorValue = new StyledText(subTitleColorValueRow, SWT.BORDER);
        subTitleColorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        
        Composite authorColorValueRow = new Composite(targetPreviewGroup, SWT.NONE);
        authorColorValueRow.setLayout(new GridLayout(2, false));
        authorColorValueRow.setBackground(backgroundColor);
        Label authorColor = new Label(authorColorValueRow, SWT.NONE);
        authorColor.setText("저자색");
        authorColor.setBackground(backgroundColor);
        authorColorValue = new StyledText(authorColorValueRow, SWT.BORDER);
        authorColorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
         

        Button colorBtn = new Button(group, SWT.PUSH);
        colorBtn.setText("색상 선택");
        
        // The palette hands back an HSV triple, which is converted to RGB and formatted as
        // two-digit lowercase hex, so RGB(255,192,203) becomes "#ffc0cb". The colour goes to every
        // checked target at once: map, preference key, swatch and value field. With no box
        // checked, nothing is stored and the preview simply re-renders.
        colorBtn.addListener(SWT.Selection, e -> {
            ColorPaletteDialog dlg = new ColorPaletteDialog(parent.getShell(), hsv -> {
                System.out.printf("선택된 HSV: H=%.2f, S=%.2f, V=%.2f%n", hsv[0], hsv[1], hsv[2]);
                RGB rgb = EpubColorUtil.hsvToRGB(hsv);
                
                String hexColor = String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
                
                System.out.println("HEX: " + String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue));
                
                
                final RGB previewRGB = EpubColorUtil.hsvToRGB(hsv);
                
                // One Color instance is shared by every swatch updated in this callback, and each
                // of those swatches registers a listener that disposes it.
                final Color color = new Color(parent.getDisplay(), previewRGB);
                
                
                if (bgColorCheck.getSelection()) {
                	selectedColorMap.put("bg", hexColor);
                	prefs.put("color.bg", hexColor);
                	System.out.println("→ 배경 색상 적용: " + hexColor);
                    bgColorPreview.setBackground(color);
                    bgColorPreview.addDisposeListener(ev -> color.dispose());
                    bgColorValue.setText(hexColor);
                }
                if (titleColorCheck.getSelection()) {
                	selectedColorMap.put("title", hexColor);
                	prefs.put("color.title", hexColor);
                    System.out.println("→ 제목 색상 적용: " + hexColor);
                    titleColorPreview.setBackground(color);
                    titleColorPreview.addDisposeListener(ev -> color.dispose());
                    titleColorValue.setText(hexColor);
                }
                if (subtitleColorCheck.getSelection()) {
                	selectedColorMap.put("subtitle", hexColor);
                	prefs.put("color.subtitle", hexColor);
                	System.out.println("→ 부제 색상 적용: " + hexColor);
                	subTitleColorPreview.setBackground(color);
                    subTitleColorPreview.addDisposeListener(ev -> color.dispose());
                    subTitleColorValue.setText(hexColor);
                }
                if (authorColorCheck.getSelection()) {
                	selectedColorMap.put("author", hexColor);
                	prefs.put("color.author", hexColor);
                    System.out.println("→ 저자명 색상 적용: " + hexColor);
                    authorColorPreview.setBackground(color);
                    authorColorPreview.addDisposeListener(ev -> color.dispose());
                    authorColorValue.setText(hexColor);
                }
                
                // Flushing persists the new keys before showPreview reads them back from the same
                // node.
                try {
					prefs.flush();
				} catch (BackingStoreException ex) {
					ex.printStackTrace();
				}
                
                showPreview();
                
                // Each palette callback adds four more listeners on parent, which dispose the
                // swatches when the parent is disposed.
                parent.addDisposeListener(ev -> bgColorPreview.dispose());
                parent.addDisposeListener(ev -> titleColorPreview.dispose());
                parent.addDisposeListener(ev -> subTitleColorPreview.dispose());
                parent.addDisposeListener(ev -> authorColorPreview.dispose());
            });
            dlg.open();
        });

		// 미리보기 버튼
		Button previewBtn = new Button(container, SWT.PUSH);
		// Spans two columns from the left; the separator below spans all three, so the save row
		// starts on a fresh line.
		previewBtn.setText("미리보기");
		previewBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		previewBtn.addListener(SWT.Selection, e -> {
			showPreview();
		});

		// 구분선
		Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// 저장
		new Label(container, SWT.NONE); // 빈 칸
		// The empty label before this button fills the first column, so the button takes the two
		// right-hand columns and aligns right.
		Button saveBtn = new Button(container, SWT.PUSH);
		saveBtn.setText("저장");
		
		GridData btnData = new GridData();
		btnData.horizontalSpan = 2;
		btnData.horizontalAlignment = SWT.RIGHT;
		saveBtn.setLayoutData(btnData);
		
		saveBtn.addListener(SWT.Selection, e -> {
			saveXHTML();
		});
		 
	}

	/**
	 * Builds the preview pane, a single browser that fills the pane and shows a hint until a
	 * template is chosen.
	 */
	private void createPreview(Composite parent) {
		// 미리보기 컨테이너
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false)); // 수직만 유지

		// 브라우저 영역
		browser = new Browser(container, SWT.BORDER);
		GridData browserData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1); // 수평 2칸 병합
		browser.setLayoutData(browserData);
		browser.setText("<p>템플릿을 선택하고 미리보기 버튼을 눌러주세요.</p>");
	}

	/**
	 * Renders the selected template with the current form values and colours into the browser. It
	 * returns early with a message when no template is selected or the item has no file name.
	 * Newlines in title and subtitle become <br/>, but the values are not HTML-escaped here,
	 * unlike in saveXHTML. The colour defaults (pink background, black title, dark grey subtitle,
	 * grey author) apply until the palette stores a value.
	 */
	private void showPreview() {
		System.out.println("showPreview()");
		if (selectedTemplateItem == null) {
			browser.setText("<p>먼저 템플릿을 선택하세요.</p>");
			return;
		}
		
		String fileName = selectedTemplateItem.fileName;
		
		System.out.println("fileName : "+fileName);

		if (fileName == null) {
			browser.setText("<p>유효하지 않은 템플릿입니다.</p>");
			return;
		}

		// 입력값 읽기
		String title = titleText.getText().trim();
		// Every value is trimmed, so leading and trailing blank lines never turn into <br/> tags.
		String subTitle = subTitleText.getText().trim();
		String author = authorText.getText().trim();
		String alt = altText.getText().trim();
		String imgPath = imagePathText.getText().trim();
		
		title = title.replaceAll("\\r?\\n", "<br/>"); 
		subTitle = subTitle.replaceAll("\\r?\\n", "<br/>"); 
		
		String bgColor = prefs.get("color.bg", "#FFC0CB");
		String titleColor = prefs.get("color.title", "#000000");
		String subTitleColor = prefs.get("color.subtitle", "#222222");
		String authorColor = prefs.get("color.author", "#666666");

		// HTML 읽기
		String templateHtml = ResourceUtil.loadFromBundle("resources/templates/cover", fileName);

		// Map 생성 및 변수 삽입
		Map<String, String> values = new HashMap<>();
		// Keys match the ${...} placeholders in the template files; a key that a template lacks is
		// ignored by replaceVariables.
		values.put("제목", title);
		values.put("부제", subTitle);
		values.put("저자명", (author == null ? "" : author));
		values.put("이미지설명", alt);
		values.put("이미지경로", imgPath);
		values.put("제목색", titleColor);
		values.put("부제색", subTitleColor);
		values.put("저자색", authorColor);
		values.put("배경색", bgColor);
		
		// Only cover_template3.xhtml gets the image inlined as a base64 data URI, labelled
		// image/jpeg whatever the file type; every other template receives the raw path typed or
		// browsed.
		if ("cover_template3.xhtml".equalsIgnoreCase(selectedTemplateItem.fileName)) {
		    String base64Data = ResourceUtil.convertImageTobase64Data(imgPath);
		    String imageData = "data:image/jpeg;base64," + base64Data; // MIME 타입은 필요 시 png 등으로 변경
		    values.put("이미지경로", imageData);
		} else {
		    values.put("이미지경로", imgPath);
		}
		
		String renderedHtml = replaceVariables(templateHtml, values);
		
		String projectFullPath = EpubBuildUtil.getProjectFullPath();
		
		// The browser receives the HTML as a string with no base location, so relative ../Styles
		// links are rewritten to absolute file URIs into the project.
		String resultHtmlContent = changeStypePath(projectFullPath, renderedHtml);

		browser.setText(resultHtmlContent);
	}
	
	/**
	 * Renders the chosen template with escaped form values and the stored colours, embeds the
	 * image as a data URI, and writes it under OEBPS/Text. The first cover goes straight to
	 * cover.xhtml and is registered through ContentOpfManager; any later one goes through
	 * openMessage. I/O errors are shown in an error dialog.
	 */
	private void saveXHTML() {
		System.out.println("saveXHTML()");
	    // ✅ 1. 사용자 입력값 추출
	    String title = escapeHtml(titleText.getText().trim());
	    String subTitle = escapeHtml(subTitleText.getText().trim());
	    String author = escapeHtml(authorText.getText().trim());
	    String alt = escapeHtml(altText.getText().trim());
	    String imgPath = imagePathText.getText().trim();
	    
	    // Escaping runs before the newline replacement, so the inserted <br/> tags survive while
	    // user-typed angle brackets are encoded.
	    title = title.replaceAll("\\r?\\n", "<br/>"); 
		subTitle = subTitle.replaceAll("\\r?\\n", "<br/>"); 

	    // ✅ 2. TreeViewer 선택 항목 다루기 (selection이 없으면 root 선택)
	    IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
	    // With nothing selected, the first root item of the tree is used and also selected in the
	    // viewer, so the UI shows which template was saved.
	    TemplateItem selectedTemplate = null;

	    if (selection != null && !selection.isEmpty()) {
	        // 선택된 항목이 있는 경우
	        selectedTemplate = (TemplateItem) selection.getFirstElement();
	    } else {
	        // 선택된 항목이 없는 경우, 루트 노드 자동 선택
	        TreeItem[] items = treeViewer.getTree().getItems();
	        if (items.length > 0) {
	            Object data = items[0].getData();
	            if (data instanceof TemplateItem) {
	            	selectedTemplate = (TemplateItem) data;
	                treeViewer.setSelection(new StructuredSelection(data)); // 선택 상태도 TreeViewer에 반영
	            }
	        }
	    }

	    // ✅ 3. 그래도 선택값이 없다면 종료
	    if (selectedTemplate == null) {
	        return;
	    }

	    // ✅ 4. 리스트 인덱스 구하여 이름 결정
	    int index = -1;
	    // The template file name comes from the 1-based position in templateList: the third item
	    // gives cover_template3.xhtml. If no element is equal to the selection, index stays -1 and
	    // the name becomes cover_template-1.xhtml.
	    for (int i = 0; i < templateList.size(); i++) {
	        if (templateList.get(i).equals(selectedTemplate)) {
	            index = i + 1;
	            break;
	        }
	    }

	    String templateFileName = "cover_template" + index + ".xhtml";

	    try {
	        // ✅ 5. XHTML 템플릿 읽기
	        String xhtmlContent = ResourceUtil.loadFromBundle("resources/templates/cover", templateFileName);

	        // Same keys and defaults as showPreview, so the saved file uses the colours shown in
	        // the preview.
	        String bgColor = prefs.get("color.bg", "#FFC0CB");
			String titleColor = prefs.get("color.title", "#000000");
			String subTitleColor = prefs.get("color.subtitle", "#222222");
			String authorColor = prefs.get("color.author", "#666666");

	        // ✅ 6. 변수 치환용 Map 구성
	        Map<String, String> values = new HashMap<>();
	        // ${이미지경로} is left out of this map on purpose, so the placeholder survives until
	        // processImageBase64 replaces it with a data URI.
	        values.put("제목", title);
	        values.put("부제", subTitle);
	        values.put("저자명", (author == null ? "" : author));
	        values.put("이미지설명", alt);
	        values.put("제목색", titleColor);
			values.put("부제색", subTitleColor);
			values.put("저자색", authorColor);
			values.put("배경색", bgColor);

	        xhtmlContent = replaceVariables(xhtmlContent, values);
	        
	        // ✅ 추가 정리: <p><p>제목</p></p> → <p>제목</p>
	        xhtmlContent = xhtmlContent
	            .replace("<p><p>", "<p>")
	            .replace("</p></p>", "</p>");
	        
	        // If the image cannot be encoded, the content keeps its ${이미지경로} placeholder
	        // unchanged.
	        xhtmlContent = processImageBase64(xhtmlContent, imgPath);
	        
	        // ✅ 7. 저장할 경로 지정 및 디렉토리 생성
	        Path outputDir = Paths.get(EpubBuildUtil.getProjectFullPath(), "OEBPS", "Text");
	        Files.createDirectories(outputDir);

	        // ✅ 8. 기존 cover*.xhtml 파일 개수 세어서 다음 번호 결정
	        long count = Files.list(outputDir)
	            .filter(p -> p.getFileName().toString().startsWith("cover") &&
	                         p.toString().endsWith(".xhtml"))
	            .count();

	        // count includes every .xhtml file whose name starts with "cover", cover.xhtml among
	        // them. The loop then moves up to the first free number: with cover.xhtml and
	        // cover2.xhtml present, count is 2 and the candidate is cover3.xhtml, or cover4.xhtml
	        // if cover3 already exists.
	        String fileName = String.format("cover%d.xhtml", count + 1);
	        for (long n = count + 2; Files.exists(outputDir.resolve(fileName)); n++) fileName = String.format("cover%d.xhtml", n);

	        // 🔸 첫 번째 표지는 항상 cover.xhtml
	        if (count == 0) {
	            // With no cover file yet, the numbered candidate is replaced by cover.xhtml, which
	            // is written, added to the manifest and spine, and revealed in the project
	            // explorer.
	            fileName = "cover.xhtml";
	            Files.writeString(outputDir.resolve(fileName), xhtmlContent, StandardCharsets.UTF_8);
	            ContentOpfManager.getInstance().updateMenifestAndSpine(fileName);
	            EpubPartManager.getInstance().refreshProjectExplorer(partService, fileName);
	            String message = "표지 생성하였습니다.";
	            EpubDialogUtil.showMessageBox(shell, message);
	            
	        } else {
	            // ✅ 9. cover.xhtml이 이미 존재하므로 사용자 선택 다이얼로그 표시
	            openMessage(shell, outputDir, fileName, xhtmlContent);
	        }

	    } catch (IOException e) {
	        // Read, write and directory-listing failures all land here and are shown to the user.
	        MessageDialog.openError(shell, "오류", e.getMessage());
	    }
	}
	
	/**
	 * Asks the user what to do when a cover already exists. Yes rewrites cover.xhtml without
	 * touching the package file; No writes the numbered candidate and registers it through
	 * applyOpf; Cancel or closing the box writes nothing.
	 */
	private void openMessage(Shell parentShell, Path outputDir, String fileName, String xhtmlContent) {
		MessageBox messageBox = new MessageBox(parentShell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
	    messageBox.setText("파일 존재");
	    messageBox.setMessage("cover.xhtml이 이미 존재합니다.\n덮어쓰시겠습니까? (아니오 선택 시 cover2.xhtml 생성)");
	    
	    int response = messageBox.open();
	    Path targetPath = outputDir.resolve(fileName);
	    String message = "";
	    
	    if (response == SWT.YES) {
	        // ✅ 사용자가 Yes → 덮어쓰기
	    	fileName = "cover.xhtml";
	    	// On Yes, the numbered candidate from saveXHTML is discarded and the target becomes
	    	// cover.xhtml. The content is written once with Files.writeString and then again
	    	// through ResourceUtil.createXhtmlFile.
	    	targetPath = outputDir.resolve(fileName);
	        try {
				Files.writeString(targetPath, xhtmlContent, StandardCharsets.UTF_8);
			} catch (IOException e) {
				e.printStackTrace();
			}
	        ResourceUtil.createXhtmlFile(outputDir, fileName, xhtmlContent);
	        message = fileName+" 파일이 덮어쓰기되었습니다.";
	        EpubDialogUtil.showMessageBox(shell, message);
	        
	    } else if (response == SWT.NO) {
	        // ✅ 사용자가 No → 다음 번호 파일로 저장
	        ResourceUtil.createXhtmlFile(outputDir, fileName, xhtmlContent);
	        // fileName here is the free numbered name that saveXHTML computed, such as
	        // cover3.xhtml.
	        message = fileName+" 파일이 생성되었습니다.";
	        applyOpf(shell, fileName, message);
	    }
	}
	
	/**
	 * Adds a newly created cover file to OEBPS/content.opf of the workspace project named in the
	 * preferences, then shows the success message. The href is the path relative to the OEBPS
	 * folder: project path OEBPS/Text/cover3.xhtml minus "OEBPS/" gives Text/cover3.xhtml. The id
	 * replaces every non-alphanumeric character with an underscore, so cover3.xhtml becomes
	 * cover3_xhtml.
	 */
	private void applyOpf(Shell shell, String fileName, String message) {
		String projectName = EpubPreferenceManager.getInstance().getProjectName();
		boolean isXhtml = true;
		boolean addToScripted = true;
		boolean addToLinearNo = true;
		
		IFolder iFolder = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getFolder("OEBPS/Text");

		String href = iFolder.getProjectRelativePath().append(fileName).toString().substring("OEBPS/".length());
		String id = fileName.replaceAll("[^a-zA-Z0-9]", "_");
		OpfNcxUpdater.addFileToOpf(iFolder.getProject().getFile("OEBPS/content.opf"), id, href,OpfNcxUpdater.getMediaType(fileName), isXhtml, addToScripted, addToLinearNo);
		
		EpubDialogUtil.showMessageBox(shell, message);
	}

	/**
	 * Substitutes each ${key} in the template with its value through plain text replacement, so an
	 * entry whose placeholder is absent leaves the template unchanged. A non-empty value under the
	 * key 명언 is first wrapped in curly double quotes.
	 */
	private String replaceVariables(String template, Map<String, String> values) {
		
		for (Map.Entry<String, String> entry : values.entrySet()) {
		    String value = entry.getValue();
		    
		    if ("명언".equals(entry.getKey())) {
		    	if(!value.isEmpty()) {
		    		value = "“" + entry.getValue() + "”";	
		    	}
		    }
		    
		    template = template.replace("${" + entry.getKey() + "}", value);
		}
		return template;
	}
	
	/**
	 * Turns each non-blank line into an escaped <p> element and drops blank lines, so "A\n\nB"
	 * gives "<p>A</p><p>B</p>"; null or empty input yields an empty string.
	 */
	public static String convertNewlinesToParagraphs(String text) {
	    if (text == null || text.isEmpty()) return "";

	    String[] lines = text.split("\\r?\\n");

	    StringBuilder html = new StringBuilder();
	    for (String line : lines) {
	        if (!line.trim().isEmpty()) {
	            html.append("<p>").append(escapeHtml(line)).append("</p>");
	        }
	    }

	    return html.toString();
	}

	// 간단한 HTML 이스케이프 처리
	public static String escapeHtml(String text) {
	    // & is replaced first so the ampersands of the entities added afterwards are not escaped
	    // again; "<b>" becomes "&lt;b&gt;" and a single quote becomes &#39;.
	    return text.replace("&", "&amp;")
	               .replace("<", "&lt;")
	               .replace(">", "&gt;")
	               .replace("\"", "&quot;")
	               .replace("'", "&#39;");
	}
	
	
	/**
	 * Rewrites every ../Styles/name reference to a file URI under the project's OEBPS/Styles
	 * folder, so href="../Styles/cover.css" points at that file on disk. The captured name stops
	 * at a quote, apostrophe or >, and quoteReplacement keeps any $ or backslash in the URI
	 * literal rather than reading it as a group reference.
	 */
	private String changeStypePath(String projectFullPath, String htmlContent) {
		Pattern pattern = Pattern.compile("\\.\\./Styles/([^\"'>]+)");
		Matcher matcher = pattern.matcher(htmlContent);
		StringBuffer sb = new StringBuffer();
		
		while (matcher.find()) {
	        String styleFileName = matcher.group(1);
	        File styleFile = new File(projectFullPath, "OEBPS/Styles/" + styleFileName);
	        String styleUri = styleFile.toURI().toString(); // file:///...
	        matcher.appendReplacement(sb, Matcher.quoteReplacement(styleUri));
	    }
	    matcher.appendTail(sb);
	    
	    String resultHtmlContent = sb.toString();
	    
	    return resultHtmlContent;
	}
	
	
	/**
	 * Works like changeStypePath, but rewrites ../Images/name references to file URIs under the
	 * project's OEBPS/Images folder.
	 */
	private String changeImagePath(String projectFullPath, String htmlContent) {
		Pattern pattern = Pattern.compile("\\.\\./Images/([^\"'>]+)");
		Matcher matcher = pattern.matcher(htmlContent);
		StringBuffer sb = new StringBuffer();
		
		while (matcher.find()) {
	        String imageFileName = matcher.group(1);
	        File imageFile = new File(projectFullPath, "OEBPS/Images/" + imageFileName);
	        String imageUri = imageFile.toURI().toString(); // file:///...
	        matcher.appendReplacement(sb, Matcher.quoteReplacement(imageUri));
	    }
	    matcher.appendTail(sb);
	    
	    String resultHtmlContent = sb.toString();
	    
	    return resultHtmlContent;
	}
	
	/**
	 * Replaces every ${이미지경로} placeholder with a data URI built from the file's MIME type and
	 * base64 content. When encoding returns null, the input is returned unchanged with the
	 * placeholder still in it.
	 */
	private String processImageBase64(String xhtml, String imagePath) {
	    String finalHtml = xhtml; // 이미지를 인코딩하지 못하면 원본 내용을 그대로 돌려준다
	    if (imagePath != null) {
	        // 1. MIME 타입 추출
	        String mimeType = ResourceUtil.getMimeType(imagePath);
	        
	        // 2. Base64 인코딩
	        String base64Image = ResourceUtil.encodeImageToBase64(imagePath);
	        
	        // A null path skips encoding altogether. The trimmed form text is never null, though,
	        // so an empty field is passed on to ResourceUtil.
	        if (base64Image != null) {
	            // 3. Data URI 형식으로 변환
	            String base64Src = "data:" + mimeType + ";base64," + base64Image;
	            finalHtml = xhtml.replace("${이미지경로}", base64Src);
	            
	            // 4. 디버깅 출력
	            System.out.println(finalHtml);
	        }
	    }
	    return finalHtml;
	}
}
