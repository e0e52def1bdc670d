/*
 * An Eclipse part that builds XHTML pages from one of six bundled templates. The user fills in a
 * title, content, quote, image path and alt text, picks colors, sees a live preview in an embedded
 * browser, and saves the result as a new chapter file. createControls builds three panes in a
 * sash: a tree of template names, the input form and the browser. Tree selection and edits to the
 * title, content, quote or alt fields call showPreview, which maps the selected name to a template
 * file, fills its ${key} placeholders through replaceVariables and rewrites stylesheet links to
 * file URIs. Picked colors go into instance-scope preferences, and both showPreview and saveXHTML
 * read colors back from there. saveXHTML renders with escaping, inlines the image as a base64 data
 * URI, writes chapterN.xhtml and registers it in content.opf.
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.galnetra.epub.solution.dialogs.ColorPaletteDialog;
import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.providers.TemplateTreeContentProvider;
import kr.co.galnetra.epub.solution.utils.CommonUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.EpubColorUtil;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;
import kr.co.galnetra.epub.solution.utils.ResourceUtil;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class TemplateEditorPage {
	private Text titleText;
    private Text contentText;
    private Text altText;
    private Text imagePathText;
    private Text quoteText;
    private TreeViewer treeViewer;
    private Browser browser;
    /**
     * Preference node named after the plugin id; it holds page.color.bg, page.color.title and
     * page.color.text, and both renderers read these keys with hard-coded defaults.
     */
    private Preferences prefs;

    /**
     * Display names that feed the tree and choose the template file. showPreview matches them as
     * exact strings in its switch, and saveXHTML turns their 1-based position into the file
     * number, so renaming or reordering one must be matched in both places.
     */
    private String[] templates = {
        "템플릿 1 - 기본형",
        "템플릿 2 - 이미지 왼쪽",
        "템플릿 3 - 상단 이미지 + 명언 박스",
        "템플릿 4 - 카드형 중앙 박스",
        "템플릿 5 - 다크 모드",
        "템플릿 6 - 상단이미지 + 우측글"
    };
    
    /**
     * Starts empty so that showPreview shows the "select a template first" prompt until the tree
     * listener stores a name here.
     */
    private String selectedTemplate = "";
    /**
     * Holds the hex string from the last dialog pick under the keys "bg", "title" and "text";
     * rendering reads colors from prefs, not from this map.
     */
    Map<String, String> selectedColorMap = new HashMap<>();

    /**
     * Check boxes that decide which targets a palette pick applies to; several may be checked, and
     * each checked one gets the same color.
     */
    Button bgColorCheck;
    Button titleColorCheck;
    Button textColorCheck;
    
    /**
     * Written by the color callback to show the applied hex value; nothing in this class reads
     * them back.
     */
    StyledText bgColorValue;
    StyledText titleColorValue;
    StyledText textColorValue;
    
    /**
     * Parent shell for the information and error dialogs in saveXHTML.
     */
    @Inject
	private Shell shell;
    
	/**
	 * Used together with handlerService by the quote "find" button to run a command by id and take
	 * its String result.
	 */
	@Inject
	ECommandService commandService;

	@Inject
	EHandlerService handlerService;

	/**
	 * Called by the e4 framework after injection. It rejects a null parent, binds prefs, then
	 * creates the three panes in the order tree, form, browser, because SashForm children take
	 * their weights in creation order.
	 */
	@PostConstruct
    public void createControls(Composite parent) {
        if (parent == null)
            throw new IllegalArgumentException("Parent composite cannot be null");
        
        // Bound before any widget exists, because listeners on the form call showPreview, which
        // reads this node.
        prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

        parent.setLayout(new FillLayout());

        SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createLeftTreeViewer(sashForm);
        createRightForm(sashForm);
        createPreview(sashForm);

        // Weights are relative; they sum to 100 here, so the panes get 20%, 35% and 45% of the
        // width.
        sashForm.setWeights(new int[] {20, 35, 45});
    }
	
    /**
     * Single-selection tree whose input is the templates array, expanded by
     * TemplateTreeContentProvider.
     */
    private void createLeftTreeViewer(Composite parent) {
        treeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.BORDER);
        treeViewer.setContentProvider(new TemplateTreeContentProvider());
        treeViewer.setInput(templates);

        // Each selection change copies the first selected element into selectedTemplate and
        // re-renders the preview straight away.
        treeViewer.addSelectionChangedListener(event -> {
        	IStructuredSelection selection = treeViewer.getStructuredSelection();
            selectedTemplate = (String) selection.getFirstElement();
            System.out.println("선택한 템플릿 : " + selectedTemplate);
            showPreview();
        });
    }
    
    /**
     * Builds a three-column grid: label, field, then an optional button. Fields without a button
     * span two columns so every row stays aligned.
     */
    private void createRightForm(Composite parent) {
    	// One light-blue Color shared by the container and every label, group, row and check box
    	// so they blend into one background.
    	final Color backgroundColor = new Color(parent.getDisplay(), new RGB(220, 235, 250));
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(3, false));
        container.setBackground(backgroundColor);

        // 제목
        Label titleLabel = new Label(container, SWT.NONE);
        titleLabel.setText("제목");
        titleLabel.setBackground(backgroundColor); // 라벨도 같은 배경 적용!
        titleText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData gdTitleText = new GridData(SWT.FILL, SWT.LEFT | SWT.TOP, true, false, 2, 1);
        // The title box is sized from the font's line height, so it stays three lines tall at any
        // font size; the content box uses ten lines the same way.
        int lineHeight = titleText.getLineHeight();
        gdTitleText.heightHint = lineHeight * 3;
        titleText.setLayoutData(gdTitleText);
        // Every keystroke re-renders the preview. The image path field gets no such listener, so a
        // new path appears only at the next re-render.
        titleText.addModifyListener(e -> showPreview());

        // 내용
        Label contentLabel = new Label(container, SWT.NONE);
        contentLabel.setText("내용");
        contentLabel.setBackground(backgroundColor); // 라벨도 같은 배경 적용!
        contentText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData gdContent = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        int lineHeightContent = contentText.getLineHeight();
        gdContent.heightHint = lineHeightContent * 10;
        contentText.setLayoutData(gdContent);
        contentText.addModifyListener(e -> showPreview());

        // 명언
        Label quoteLabel = new Label(container, SWT.NONE);
        quoteLabel.setText("명언");
        quoteLabel.setBackground(backgroundColor); // 라벨도 같은 배경 적용!
        quoteText = new Text(container, SWT.BORDER);
        quoteText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button quoteBtn = new Button(container, SWT.PUSH);
		quoteBtn.setText("찾기");
		// Runs the quote command by id. Only a String result is written into quoteText, and that
		// write fires quoteText's modify listener and refreshes the preview.
		quoteBtn.addListener(SWT.Selection, e -> {
			ParameterizedCommand command = commandService.createCommand("kr.co.galnetra.epub.solution.command.openepubquotemain", null);
			if (command != null) {
				Object result = handlerService.executeHandler(command);
				if (result instanceof String) {
					quoteText.setText((String) result);
				}
			}
			
		});
        quoteText.addModifyListener(e -> showPreview());

        // 이미지경로
        Label imgLabel = new Label(container, SWT.NONE);
        imgLabel.setText("이미지경로");
        imgLabel.setBackground(backgroundColor); // 라벨도 같은 배경 적용!
        imagePathText = new Text(container, SWT.BORDER);
        imagePathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button browseBtn = new Button(container, SWT.PUSH);
        browseBtn.setText("찾기");
        // The dialog is filtered to common image extensions; open() returns null on cancel, which
        // leaves the current path untouched.
        browseBtn.addListener(SWT.Selection, e -> {
        	 FileDialog dialog = new FileDialog(container.getShell(), SWT.OPEN);
             dialog.setFilterExtensions(new String[] { "*.jpg", "*.jpeg", "*.png", "*.gif" });
             String selectedImagePath = dialog.open();
             if (selectedImagePath != null) {
                 imagePathText.setText(selectedImagePath);
             }
        });

        // 이미지설명
        Label altLabel = new Label(container, SWT.NONE);
        altLabel.setText("이미지설명");
        altLabel.setBackground(backgroundColor); // 라벨도 같은 배경 적용!
        altText = new Text(container, SWT.BORDER);
        altText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        altText.addModifyListener(e -> showPreview());

        // The color group spans all three grid columns and holds the target checks, the value
        // fields and the pick button side by side.
        Group group = new Group(container, SWT.NONE);
        group.setText("EPUB Color");
        group.setLayout(new GridLayout(3, false));
        GridData groupData = new GridData(GridData.FILL_HORIZONTAL);
        groupData.horizontalSpan = 3;
        group.setLayoutData(groupData);
        group.setBackground(backgroundColor);

        Group targetGroup = new Group(group, SWT.NONE);
        targetGroup.setText("색상 적용 대상");
        targetGroup.setLayout(new GridLayout(1, false));
        targetGroup.setBackground(backgroundColor);

        // 배경색
        Composite bgColorRow = new Composite(targetGroup, SWT.NONE);
        bgColorRow.setLayout(new GridLayout(2, false));
        bgColorRow.setBackground(backgroundColor);
        bgColorCheck = new Button(bgColorRow, SWT.CHECK);
        bgColorCheck.setText("배경색");
        bgColorCheck.setBackground(backgroundColor);
        // A 12x12 swatch that starts black and is recolored when a pick applies to its target.
        Canvas bgColorPreview = new Canvas(bgColorRow, SWT.BORDER);
        bgColorPreview.setLayoutData(new GridData(12, 12));
        bgColorPreview.setBackground(new Color(parent.getDisplay(), 0, 0, 0));

        // 제목색
        Composite titleColorRow = new Composite(targetGroup, SWT.NONE);
        titleColorRow.setLayout(new GridLayout(2, false));
        titleColorRow.setBackground(backgroundColor);
        titleColorCheck = new Button(titleColorRow, SWT.CHECK);
        titleColorCheck.setText("제목색");
        titleColorCheck.setBackground(backgroundColor);
        Canvas titleColorPreview = new Canvas(titleColorRow, SWT.BORDER);
        titleColorPreview.setLayoutData(new GridData(12, 12));
        titleColorPreview.setBackground(new Color(parent.getDisplay(), 0, 0, 0));

        // 글자색
        Composite textColorRow = new Composite(targetGroup, SWT.NONE);
        textColorRow.setLayout(new GridLayout(2, false));
        textColorRow.setBackground(backgroundColor);
        textColorCheck = new Button(textColorRow, SWT.CHECK);
        textColorCheck.setText("글자색");
        textColorCheck.setBackground(backgroundColor);
        Canvas textColorPreview = new Canvas(textColorRow, SWT.BORDER);
        textColorPreview.setLayoutData(new GridData(12, 12));
        textColorPreview.setBackground(new Color(parent.getDisplay(), 0, 0, 0));

        Group targetPreviewGroup = new Group(group, SWT.NONE);
        targetPreviewGroup.setText("색상값");
        targetPreviewGroup.setLayout(new GridLayout(1, false));
        targetPreviewGroup.setBackground(backgroundColor);
        
        // 배경색 값
        Composite bgColorValueRow = new Composite(targetPreviewGroup, SWT.NONE);
        bgColorValueRow.setLayout(new GridLayout(2, false));
        bgColorValueRow.setBackground(backgroundColor);
        Label bgColor = new Label(bgColorValueRow, SWT.NONE);
        bgColor.setText("배경색");
        bgColor.setBackground(backgroundColor);
        bgColorValue = new StyledText(bgColorValueRow, SWT.BORDER);
        bgColorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // 제목색 값
        Composite titleColorValueRow = new Composite(targetPreviewGroup, SWT.NONE);
        titleColorValueRow.setLayout(new GridLayout(2, false));
        titleColorValueRow.setBackground(backgroundColor);
        Label authorInfoColor = new Label(titleColorValueRow, SWT.NONE);
        authorInfoColor.setText("제목색");
        authorInfoColor.setBackground(backgroundColor);
        titleColorValue = new StyledText(titleColorValueRow, SWT.BORDER);
        titleColorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        Composite textInfoColorValueRow = new Composite(targetPreviewGroup, SWT.NONE);
        textInfoColorValueRow.setLayout(new GridLayout(2, false));
        textInfoColorValueRow.setBackground(backgroundColor);
        // 글자색 값
        Label titleInfoColor = new Label(textInfoColorValueRow, SWT.NONE);
        titleInfoColor.setText("글자색");
        titleInfoColor.setBackground(backgroundColor);
        textColorValue = new StyledText(textInfoColorValueRow, SWT.BORDER);
        textColorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        Button colorBtn = new Button(group, SWT.PUSH);
        colorBtn.setText("색상 선택");
        // The palette dialog hands back an HSV float array. It is converted to RGB and formatted
        // as lowercase two-digit hex, e.g. RGB(8, 32, 60) becomes "#08203c".
        colorBtn.addListener(SWT.Selection, e -> {
        	ColorPaletteDialog dlg = new ColorPaletteDialog(parent.getShell(), hsv -> {
        		System.out.printf("선택된 HSV: H=%.2f, S=%.2f, V=%.2f%n", hsv[0], hsv[1], hsv[2]);

        		RGB rgb = EpubColorUtil.hsvToRGB(hsv);
        		String hexColor = String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
                System.out.println("HEX: " + String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue));

                // A second conversion of the same HSV gives the RGB used for the swatch Color.
                RGB previewRGB = EpubColorUtil.hsvToRGB(hsv);
                Color color = new Color(parent.getDisplay(), previewRGB);
                
                // Each checked target stores the hex in the map and in prefs, then updates its
                // swatch and value field; unchecked targets keep their earlier values. With
                // nothing checked, nothing is stored, but the preview still re-renders.
                if (bgColorCheck.getSelection()) {
                    selectedColorMap.put("bg", hexColor);
                    prefs.put("page.color.bg", hexColor);
                    System.out.println("→ 배경 색상 적용: " + hexColor);
                    bgColorPreview.setBackground(color);
                    // The swatch frees the Color when it is disposed; one Color may be shared by
                    // up to three swatches.
                    bgColorPreview.addDisposeListener(ev -> color.dispose());
                    bgColorValue.setText(hexColor);
                }
                if (titleColorCheck.getSelection()) {
                	selectedColorMap.put("title", hexColor);
                	prefs.put("page.color.title", hexColor);
                    System.out.println("→ 제목 색상 적용: " + hexColor);
                    titleColorPreview.setBackground(color);
                    titleColorPreview.addDisposeListener(ev -> color.dispose());
                    titleColorValue.setText(hexColor);
                }
                if (textColorCheck.getSelection()) {
                	selectedColorMap.put("text", hexColor);
                	prefs.put("page.color.text", hexColor);
                    System.out.println("→ 내용 색상 적용: " + hexColor);
                    textColorPreview.setBackground(color);
                    textColorPreview.addDisposeListener(ev -> color.dispose());
                    textColorValue.setText(hexColor);
                }
                
                // flush persists the picks. A failure is only printed, and showPreview still sees
                // the in-memory values just put.
                try {
					prefs.flush();
				} catch (BackingStoreException e1) {
					e1.printStackTrace();
				}
                
                // Re-renders with the preference values written above.
                showPreview();
                
                parent.addDisposeListener(ev -> bgColorPreview.dispose());
                parent.addDisposeListener(ev -> titleColorPreview.dispose());
                parent.addDisposeListener(ev -> textColorPreview.dispose());
        	});
        	dlg.open();
        });

        // 미리보기 버튼
        new Label(container, SWT.NONE); // 여백
        Button previewBtn = new Button(container, SWT.PUSH);
        previewBtn.setText("미리보기");
        previewBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        previewBtn.addListener(SWT.Selection, e -> showPreview());

        // 구분선
        Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        // The separator spans all three columns.
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        // 저장 버튼
        new Label(container, SWT.NONE); // 여백
        Button saveBtn = new Button(container, SWT.PUSH);
        saveBtn.setText("저장");
        GridData btnData = new GridData();
        btnData.horizontalSpan = 2;
        btnData.horizontalAlignment = SWT.RIGHT;
        saveBtn.setLayoutData(btnData);
        saveBtn.addListener(SWT.Selection, e -> saveXHTML());
    }
    
    /**
     * The browser starts with a prompt asking the user to choose a template and press preview.
     */
    private void createPreview(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        browser = new Browser(container, SWT.BORDER);
        GridData browserData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        browser.setLayoutData(browserData);
        browser.setText("<p>템플릿을 선택하고 미리보기 버튼을 눌러주세요.</p>");
    }

    /**
     * Returns early with a message if no template is chosen or the name is unknown. Otherwise it
     * reads the form, takes colors from prefs, fills the bundled template and shows the result.
     */
    private void showPreview() {
    	System.out.println("showPreview()");
        if (selectedTemplate.isEmpty()) {
            browser.setText("<p>먼저 템플릿을 선택하세요.</p>");
            return;
        }

        // 1) 선택된 템플릿에 따라 파일명 결정
        String fileName = switch (selectedTemplate) {
            case "템플릿 1 - 기본형" -> "template1.xhtml";
            case "템플릿 2 - 이미지 왼쪽" -> "template2.xhtml";
            case "템플릿 3 - 상단 이미지 + 명언 박스" -> "template3.xhtml";
            case "템플릿 4 - 카드형 중앙 박스" -> "template4.xhtml";
            case "템플릿 5 - 다크 모드" -> "template5.xhtml";
            case "템플릿 6 - 상단이미지 + 우측글" -> "template6.xhtml";
            default -> null;
        };
        System.out.println("fileName : " + fileName);

        if (fileName == null) {
            browser.setText("<p>유효하지 않은 템플릿입니다.</p>");
            return;
        }

        // The title's newlines become line breaks through CommonUtil, and the content becomes
        // escaped paragraphs. Alt text, image path and quote are inserted as typed, without
        // escaping.
        String title = CommonUtil.convertNltoBr(titleText.getText());
        String htmlContent = convertNewlinesToParagraphs(contentText.getText());
        String alt = altText.getText();
        // In the preview the raw local path fills ${이미지경로}, whereas saveXHTML embeds the image as
        // base64.
        String imgDesc = imagePathText.getText();
        String quote = quoteText.getText();
        
        System.out.println("content : " + contentText.getText());
    	System.out.println("htmlContent : " + htmlContent);
    	
    	// With no stored pick, the defaults are a dark blue background with white title and body
    	// text.
    	String bgColor = prefs.get("page.color.bg", "#08203c");
        String titleColor = prefs.get("page.color.title", "#ffffff");
        String textColor = prefs.get("page.color.text", "#ffffff");

        // 2) 리소스 번들에서 템플릿 로드
        String templateHtml = ResourceUtil.loadFromBundle("resources/templates", fileName);

        // 3) 플레이스홀더 치환용 맵
        Map<String, String> values = new HashMap<>();
        values.put("제목", title);
        values.put("내용", htmlContent);
        values.put("이미지설명", alt);
        values.put("이미지경로", imgDesc);
        values.put("명언", quote == null ? "" : quote);
        
        values.put("배경색", bgColor);
        values.put("제목색", titleColor);
        values.put("글자색", textColor);

        // 4) 변수 치환
        String renderedHtml = replaceVariables(templateHtml, values);
        
        // browser.setText has no base location, so relative ../Styles/ links are turned into
        // absolute file URIs under the project for the CSS to load.
        String projectFullPath = EpubBuildUtil.getProjectFullPath();
        String resultHtmlContent = changeStypePath(projectFullPath, renderedHtml);

        // 5) 브라우저에 HTML 주입
        browser.setText(resultHtmlContent);
    }
    
    /**
     * Renders the selected template with escaped values, writes it as the next free chapterN.xhtml
     * under OEBPS/Text and adds it to content.opf. The user gets a confirmation or the IOException
     * message.
     */
    private void saveXHTML() {
    	System.out.println("saveXHTML()");
		// Of these trimmed copies, only content and imgPath feed the output; the title, alt and
		// quote placeholders below use the untrimmed field text.
		String title = titleText.getText().trim();
		String content = contentText.getText().trim();
		String quote = quoteText.getText().trim();
		String alt = altText.getText().trim();
		String imgPath = imagePathText.getText().trim();
		String htmlContent = convertNewlinesToParagraphs(content);
		System.out.println("content : " + content);
    	System.out.println("htmlContent : " + htmlContent);

		// Reads the name from the tree rather than the field; with nothing selected the save
		// silently does nothing.
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		String selectedTemplate = (String) selection.getFirstElement();
		if (selectedTemplate == null) {
			return;
		}

		// The position becomes 1-based, e.g. "템플릿 4 - 카드형 중앙 박스" at index 3 gives 4 and
		// template4.xhtml. A name not in the array leaves -1 and gives template-1.xhtml.
		int index = -1;
		for (int i = 0; i < templates.length; i++) {
			if (templates[i].equals(selectedTemplate)) {
				index = i + 1;
				break;
			}
		}
		String templateFileName = "template" + index + ".xhtml";

		try {
			String bgColor = prefs.get("page.color.bg", "#08203c");
	        String titleColor = prefs.get("page.color.title", "#ffffff");
	        String textColor = prefs.get("page.color.text", "#ffffff");
			
			String renderedHtml = ResourceUtil.loadFromBundle("resources/templates", templateFileName);
			Map<String, String> values = new HashMap<>();
			// Escaping comes first so the inserted <br/> tags survive; the self-closing form keeps
			// the markup valid XHTML.
			values.put("제목", escapeHtml(titleText.getText()).replaceAll("\\r?\\n", "<br/>"));
			values.put("내용", htmlContent);
			values.put("이미지설명", escapeHtml(altText.getText()));
			// Only the escaped text goes in here; replaceVariables adds the curly quotation marks.
			values.put("명언", quoteText.getText() == null ? "" : escapeHtml(quoteText.getText()));
			
			values.put("배경색", bgColor);
	        values.put("제목색", titleColor);
	        values.put("글자색", textColor);

			// ${이미지경로} is not in the map, so it survives this substitution for processImageBase64
			// to fill.
			renderedHtml = replaceVariables(renderedHtml, values);
			
			// Collapses doubled tags when a template wraps ${내용} in <p> while the content already
			// brings its own paragraphs, e.g. "<p><p>a</p><p>b</p></p>" becomes
			// "<p>a</p><p>b</p>".
			renderedHtml = renderedHtml.replace("<p><p>", "<p>").replace("</p></p>", "</p>");
			renderedHtml = processImageBase64(renderedHtml, imgPath);

			// The output folder is created if missing, so the listing below never fails on an
			// absent directory.
			Path outputDir = Paths.get(EpubBuildUtil.getProjectFullPath(), "OEBPS", "Text");
			Files.createDirectories(outputDir);

			// The search starts at the count plus one and steps past taken names. With chapter1
			// and chapter3 present, count is 2, 3 exists, so chapter4.xhtml is chosen.
			long count = Files.list(outputDir)
				    .filter(p -> {
				        String name = p.getFileName().toString();
				        return name.startsWith("chapter") && name.endsWith(".xhtml");
				    }).count();
			long next = count + 1;
			while (Files.exists(outputDir.resolve(String.format("chapter%d.xhtml", next)))) next++;
			String fileName = String.format("chapter%d.xhtml", next);
			Files.writeString(outputDir.resolve(fileName), renderedHtml, StandardCharsets.UTF_8);

			String projectName = EpubPreferenceManager.getInstance().getProjectName();
			ResourceUtil.loadFromBundle("OEBPS", "content.opf");
			// The workspace folder is resolved from the project name in preferences. The href is
			// made relative to OEBPS, so "OEBPS/Text/chapter4.xhtml" becomes
			// "Text/chapter4.xhtml".
			IFolder iFolder = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getFolder("OEBPS/Text");
			String href = iFolder.getProjectRelativePath().append(fileName).toString().substring("OEBPS/".length());
			boolean isXhtml = true;
			boolean addToScripted = true;
			boolean addToLinearNo = false;
			// Non-alphanumeric characters become underscores to form the manifest id, e.g.
			// "chapter4.xhtml" gives "chapter4_xhtml".
			String id = fileName.replaceAll("[^a-zA-Z0-9]", "_");
			
			// Adds the manifest entry to the project's OEBPS/content.opf with a media type derived
			// from the file name and the three flags above.
			OpfNcxUpdater.addFileToOpf(iFolder.getProject().getFile("OEBPS/content.opf"), id, href, OpfNcxUpdater.getMediaType(fileName), isXhtml, addToScripted, addToLinearNo);

			MessageDialog.openInformation(shell, "저장 완료", fileName + " 생성 완료");
		} catch (IOException e) {
			MessageDialog.openError(shell, "오류", e.getMessage());
		}
	}

    /**
     * Replaces every literal occurrence of each ${key}; placeholders with no map entry are left
     * untouched. A non-empty quote is wrapped in curly marks, so "hi" becomes “hi”, while an empty
     * quote stays empty.
     */
    private String replaceVariables(String template, Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
        	String value = entry.getValue();
        	if ("명언".equals(entry.getKey()) && !value.isEmpty()) {
                value = "“" + entry.getValue() + "”";
            }
            template = template.replace("${" + entry.getKey() + "}", value);
        }
        return template;
    }
    
    /**
     * Splits on LF or CRLF, drops blank or whitespace-only lines, and escapes each remaining line
     * without trimming it, e.g. "a\r\n\r\n b" gives "<p>a</p><p> b</p>". Null or empty input gives
     * "".
     */
    public static String convertNewlinesToParagraphs(String text) {
        if (text == null || text.isEmpty()) return "";

        // CRLF / LF 지원
        String[] lines = text.split("\\r?\\n");
        StringBuilder html = new StringBuilder();

        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                html.append("<p>").append(escapeHtml(line)).append("</p>");
            }
        }

        return html.toString();
    }
    
    /**
     * The ampersand is replaced first so the entities added by later steps are not escaped again,
     * e.g. "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    public static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#39;");
    }

    // ../Styles/ 상대 경로를 프로젝트 내 파일 URI로 변경
    private String changeStypePath(String projectFullPath, String htmlContent) {
    	// The capture runs up to a quote or ">", so href="../Styles/main.css" yields "main.css"
    	// and the file URI of <project>/OEBPS/Styles/main.css. quoteReplacement keeps any $ or \
    	// in the URI literal.
    	Pattern pattern = Pattern.compile("\\.\\./Styles/([^\"'>]+)");
    	Matcher matcher = pattern.matcher(htmlContent);
    	StringBuffer sb = new StringBuffer();
    	while (matcher.find()) {
            String styleFileName = matcher.group(1);
            File styleFile = new File(projectFullPath, "OEBPS/Styles/" + styleFileName);
            String styleUri = styleFile.toURI().toString();

            matcher.appendReplacement(sb, Matcher.quoteReplacement(styleUri));
        }
        matcher.appendTail(sb);
        String resultHtmlContent = sb.toString();

        return resultHtmlContent;
    }
    
    /**
     * Does the same rewrite as changeStypePath for ../Images/ links, pointing them at the
     * project's OEBPS/Images folder.
     */
    private String changeImagePath(String projectFullPath, String htmlContent) {
    	Pattern pattern = Pattern.compile("\\.\\./Images/([^\"'>]+)");
    	Matcher matcher = pattern.matcher(htmlContent);
    	StringBuffer sb = new StringBuffer();
    	while (matcher.find()) {
            String imageFileName = matcher.group(1);
            File imageFile = new File(projectFullPath, "OEBPS/Images/" + imageFileName);
            String imageUri = imageFile.toURI().toString();

            matcher.appendReplacement(sb, Matcher.quoteReplacement(imageUri));
        }
        matcher.appendTail(sb);
        String resultHtmlContent = sb.toString();

        return resultHtmlContent;
    }
    
    /**
     * Replaces ${이미지경로} with a data URI of the form data:<mime>;base64,<payload>. When the path is
     * null or the encoder returns null, the markup comes back with the placeholder still in it.
     */
    private String processImageBase64(String xhtml, String imagePath) {
    	String finalHtml = xhtml;
        if (imagePath != null) {
            String mimeType = ResourceUtil.getMimeType(imagePath);
            String base64Image = ResourceUtil.encodeImageToBase64(imagePath);
            if (base64Image != null) {
            	String base64Src = "data:" + mimeType + ";base64," + base64Image;
                finalHtml = xhtml.replace("${이미지경로}", base64Src);
                System.out.println(finalHtml);
            }
        }
        return finalHtml;
    }
}
