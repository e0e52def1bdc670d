/*
 * Builds an author-introduction page for an EPUB project inside an Eclipse view. createControls
 * lays out three panes side by side: a template tree, an input form with colour settings, and a
 * Browser preview. Template selection, text edits, image choice and colour picks all call
 * showPreview. showPreview fills the ${name} placeholders of the chosen bundled template and
 * points ../Styles/ links at the project's CSS files. Saving renders the template again with
 * escaped text and the image embedded as a data URI, writes an author*.xhtml file under
 * OEBPS/Text, and may register it in content.opf. Preview and save share colours only through the
 * preference keys color.bg, color.title and color.author.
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class AuthorTemplateEditorPage {

	private Text authorInfoText;
	private Text imagePathText;
	private Text authorNameText;
	private TreeViewer treeViewer;
	private Browser browser;

	/**
	 * Instance-scope preference node assigned in createControls; the palette callback writes the
	 * three colour keys and showPreview and saveXHTML read them, so chosen colours persist across
	 * sessions.
	 */
	Preferences prefs;

	/**
	 * Entries of the "author" template folder; saveXHTML turns the position of the selected entry
	 * into the number of the author_templateN.xhtml file it loads.
	 */
	private List<TemplateItem> templateList;
	/**
	 * Last item picked in the tree; while it is null, showPreview shows a prompt instead of
	 * rendering.
	 */
	private TemplateItem selectedTemplateItem;

	/**
	 * Hex colours from the palette, keyed "bg", "title" and "author", filled alongside the
	 * matching preference keys.
	 */
	Map<String, String> selectedColorMap = new HashMap<>();

	/**
	 * Check boxes that choose which targets the next palette pick applies to; several can be
	 * checked, so one pick can set all three.
	 */
	Button bgColorCheck;
	Button authorInfoColorCheck;
	Button authorNameColorCheck;

	/**
	 * Hex text of the colour last applied to each target; only the palette callback sets these.
	 */
	StyledText bgColorValue;
	StyledText authorInfoColorValue;
	StyledText authorNameColorValue;

	@Inject
	private Shell shell;

	/**
	 * prefs is assigned before any pane is built because showPreview, which every listener
	 * reaches, reads it. The call order of the three create methods fixes the pane order from left
	 * to right, and that order matches the 25/35/40 weights.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		if (parent == null) {
			throw new IllegalArgumentException("Parent composite cannot be null");
		}
		prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

		parent.setLayout(new FillLayout());

		SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createLeftTreeViewer(sashForm);
		createRightForm(sashForm);
		createPreview(sashForm);

		sashForm.setWeights(new int[] { 25, 35, 40 });
	}

	/**
	 * Single-selection tree over templateList; each selection change stores the first selected
	 * element and re-renders the preview.
	 */
	private void createLeftTreeViewer(Composite parent) {
		treeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.BORDER);

		templateList = ResourceUtil.getTemplateFolderList("author");

		treeViewer.setContentProvider(new TemplateTreeItemContentProvider());
		treeViewer.setInput(templateList);

		treeViewer.addSelectionChangedListener(event -> {
			IStructuredSelection selection = treeViewer.getStructuredSelection();
			// The cast relies on the content provider supplying TemplateItem elements.
			selectedTemplateItem = (TemplateItem) selection.getFirstElement();
			System.out.println("선택한 템플릿 : " + selectedTemplateItem.displayName);

			showPreview();
		});
	}

	/**
	 * Three-column grid: each row is a label plus a field spanning two columns, except the image
	 * row, which has a text field plus a browse button.
	 */
	private void createRightForm(Composite parent) {
		Color lightGreen = new Color(parent.getDisplay(), 220, 235, 250); 

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		container.setBackground(lightGreen);

		// 작가명 입력
		Label authorNameLabel = new Label(container, SWT.NONE);
		authorNameLabel.setText("작가명");
		authorNameLabel.setBackground(lightGreen);

		authorNameText = new Text(container, SWT.BORDER);
		authorNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The stored project author is set before the modify listener is attached, so this initial
		// text does not trigger a preview.
		authorNameText.setText(EpubPreferenceManager.getInstance().getProjectAuthor());
		authorNameText.addModifyListener(e -> showPreview());

		// 작가 소개 입력
		Label authorLebel = new Label(container, SWT.NONE);
		authorLebel.setText("작가소개");
		authorLebel.setBackground(lightGreen);

		authorInfoText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData gdTitleText = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		int lineHeight = authorInfoText.getLineHeight();
		// Sizes the multi-line field to three text lines; with a 15-pixel line height the hint is
		// 45 pixels.
		gdTitleText.heightHint = lineHeight * 3;
		authorInfoText.setLayoutData(gdTitleText);
		authorInfoText.addModifyListener(e -> showPreview());

		// 작가 이미지 선택
		Label imgPath = new Label(container, SWT.NONE);
		imgPath.setText("작가이미지경로");
		imgPath.setBackground(lightGreen);

		imagePathText = new Text(container, SWT.BORDER);
		imagePathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button browseBtn = new Button(container, SWT.PUSH);
		browseBtn.setText("찾기");
		// FileDialog.open returns null on cancel, which leaves the path unchanged; a chosen path
		// re-renders the preview.
		browseBtn.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(container.getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.jpg", "*.jpeg", "*.png", "*.gif" }); // 확장자 필터
			String selectedImagePath = dialog.open();
			if (selectedImagePath != null) {
				imagePathText.setText(selectedImagePath);
				showPreview();
			}
		});

		// Inside the group's three-column grid, the columns hold check boxes with 12x12 swatches,
		// then the hex value fields, then the palette button.
		Group group = new Group(container, SWT.NONE);
		group.setText("EPUB Color");
		group.setLayout(new GridLayout(3, false));
		GridData groupData = new GridData(GridData.FILL_HORIZONTAL);
		groupData.horizontalSpan = 3;
		group.setLayoutData(groupData);
		group.setBackground(lightGreen);

		Group targetGroup = new Group(group, SWT.NONE);
		targetGroup.setText("색상 적용 대상");
		targetGroup.setLayout(new GridLayout(1, false));
		targetGroup.setBackground(lightGreen);

		Composite bgColorRow = new Composite(targetGroup, SWT.NONE);
		bgColorRow.setLayout(new GridLayout(2, false));
		bgColorRow.setBackground(lightGreen);
		bgColorCheck = new Button(bgColorRow, SWT.CHECK);
		bgColorCheck.setText("배경색");
		bgColorCheck.setBackground(lightGreen);
		Canvas bgColorPreview = new Canvas(bgColorRow, SWT.BORDER);
		bgColorPreview.setLayoutData(new GridData(12, 12));
		// Swatches start black even when prefs already hold a different colour.
		bgColorPreview.setBackground(new Color(parent.getDisplay(), 0, 0, 0));

		Composite authorInfoColorRow = new Composite(targetGroup, SWT.NONE);
		authorInfoColorRow.setLayout(new GridLayout(2, false));
		authorInfoColorRow.setBackground(lightGreen);
		authorInfoColorCheck = new Button(authorInfoColorRow, SWT.CHECK);
		authorInfoColorCheck.setText("작가소개");
		authorInfoColorCheck.setBackground(lightGreen);
		Canvas authorInfoColorPreview = new Canvas(authorInfoColorRow, SWT.BORDER);
		authorInfoColorPreview.setLayoutData(new GridData(12, 12));
		authorInfoColorPreview.setBackground(new Color(parent.getDisplay(), 0, 0, 0));

		Composite authorNameColorRow = new Composite(targetGroup, SWT.NONE);
		authorNameColorRow.setLayout(new GridLayout(2, false));
		authorNameColorRow.setBackground(lightGreen);
		authorNameColorCheck = new Button(authorNameColorRow, SWT.CHECK);
		authorNameColorCheck.setText("작가색");
		authorNameColorCheck.setBackground(lightGreen);
		Canvas authorNameColorPreview = new Canvas(authorNameColorRow, SWT.BORDER);
		authorNameColorPreview.setLayoutData(new GridData(12, 12));
		authorNameColorPreview.setBackground(new Color(parent.getDisplay(), 0, 0, 0));

		Group targetPreviewGroup = new Group(group, SWT.NONE);
		targetPreviewGroup.setText("색상값");
		targetPreviewGroup.setLayout(new GridLayout(1, false));
		targetPreviewGroup.setBackground(lightGreen);

		Composite bgColorValueRow = new Composite(targetPreviewGroup, SWT.NONE);
		bgColorValueRow.setLayout(new GridLayout(2, false));
		bgColorValueRow.setBackground(lightGreen);
		Label bgColor = new Label(bgColorValueRow, SWT.NONE);
		bgColor.setText("배경색");
		bgColor.setBackground(lightGreen);
		bgColorValue = new StyledText(bgColorValueRow, SWT.BORDER);
		bgColorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite authorInfoColorValueRow = new Composite(targetPreviewGroup, SWT.NONE);
		authorInfoColorValueRow.setLayout(new GridLayout(2, false));
		authorInfoColorValueRow.setBackground(lightGreen);
		Label authorInfoColor = new Label(authorInfoColorValueRow, SWT.NONE);
		// This row shows the value stored under color.title, which the templates receive as
		// ${작가소개색}.
		authorInfoColor.setText("제목색");
		authorInfoColor.setBackground(lightGreen);
		authorInfoColorValue = new StyledText(authorInfoColorValueRow, SWT.BORDER);
		authorInfoColorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite authorNameColorValueRow = new Composite(targetPreviewGroup, SWT.NONE);
		authorNameColorValueRow.setLayout(new GridLayout(2, false));
		authorNameColorValueRow.setBackground(lightGreen);
		Label authorNameColor = new Label(authorNameColorValueRow, SWT.NONE);
		authorNameColor.setText("작가명색");
		authorNameColor.setBackground(lightGreen);
		authorNameColorValue = new StyledText(authorNameColorValueRow, SWT.BORDER);
		authorNameColorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button colorBtn = new Button(group, SWT.PUSH);
		colorBtn.setText("색상 선택");
		colorBtn.addListener(SWT.Selection, e -> {
			// The dialog hands back an HSV triple that is converted to RGB for the hex string.
			// Each component is formatted as two lowercase hex digits, so RGB (255, 192, 203)
			// gives "#ffc0cb", and a component of 10 becomes "0a".
			ColorPaletteDialog dlg = new ColorPaletteDialog(parent.getShell(), hsv -> {
				System.out.printf("선택된 HSV: H=%.2f, S=%.2f, V=%.2f%n", hsv[0], hsv[1], hsv[2]);
				RGB rgb = EpubColorUtil.hsvToRGB(hsv);
				String hexColor = String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
				System.out.println("HEX: " + String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue));

				RGB previewRGB = EpubColorUtil.hsvToRGB(hsv);
				// One Color instance is shared by every swatch checked for this pick.
				Color color = new Color(parent.getDisplay(), previewRGB);

				// Only checked targets change; unchecked ones keep their earlier map entry,
				// preference value and swatch.
				if (bgColorCheck.getSelection()) {
					selectedColorMap.put("bg", hexColor);
					prefs.put("color.bg", hexColor);
					System.out.println("→ 배경 색상 적용: " + hexColor);
					bgColorPreview.setBackground(color);
					bgColorPreview.addDisposeListener(ev -> color.dispose());
					bgColorValue.setText(hexColor);
				}
				if (authorInfoColorCheck.getSelection()) {
					selectedColorMap.put("title", hexColor);
					prefs.put("color.title", hexColor);
					System.out.println("→ 제목 색상 적용: " + hexColor);
					authorInfoColorPreview.setBackground(color);
					authorInfoColorPreview.addDisposeListener(ev -> color.dispose());
					authorInfoColorValue.setText(hexColor);
				}
				if (authorNameColorCheck.getSelection()) {
					selectedColorMap.put("author", hexColor);
					prefs.put("color.author", hexColor);
					System.out.println("→ 작가명 색상 적용: " + hexColor);
					authorNameColorPreview.setBackground(color);
					authorNameColorPreview.addDisposeListener(ev -> color.dispose());
					authorNameColorValue.setText(hexColor);
				}

				try {
					// flush writes the node to its backing store. A failure is only printed, and
					// showPreview below still reads the values held in memory.
					prefs.flush();
				} catch (BackingStoreException ex) {
					ex.printStackTrace();
				}

				// Re-renders after the preferences are updated, so the new colours appear at once.
				showPreview();

				parent.addDisposeListener(ev -> bgColorPreview.dispose());
				parent.addDisposeListener(ev -> authorInfoColorPreview.dispose());
				parent.addDisposeListener(ev -> authorNameColorPreview.dispose());

			});
			dlg.open();
		});

		// 미리보기
		Button previewBtn = new Button(container, SWT.PUSH);
		previewBtn.setText("미리보기");
		previewBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		previewBtn.addListener(SWT.Selection, e -> showPreview());

		// 구분선 (전체 폭)
		Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// 저장 버튼
		new Label(container, SWT.NONE);
		Button saveBtn = new Button(container, SWT.PUSH);
		saveBtn.setText("저장");
		GridData btnData = new GridData();
		btnData.horizontalSpan = 2;
		btnData.horizontalAlignment = SWT.RIGHT;
		saveBtn.setLayoutData(btnData);
		saveBtn.addListener(SWT.Selection, e -> saveXHTML());
	}

	/**
	 * Single-column container holding the Browser, which shows a hint until the first render.
	 */
	private void createPreview(Composite parent) {
		// =====================
		// 오른쪽: 미리보기 패널
		// =====================
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		// 미리보기 브라우저
		browser = new Browser(container, SWT.BORDER);
		GridData browserData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		browser.setLayoutData(browserData);
		browser.setText("<p>템플릿을 선택하고 미리보기 버튼을 눌러주세요.</p>");
	}

	/**
	 * Renders the selected template with the current form values. An unselected template or a
	 * missing fileName shows a message instead of rendering.
	 */
	private void showPreview() {
		System.out.println("showPreview()");

		if (selectedTemplateItem == null) {
			browser.setText("<p>먼저 템플릿을 선택하세요.</p>");
			return;
		}

		String fileName = selectedTemplateItem.fileName;
		System.out.println("fileName : " + fileName);
		if (fileName == null) {
			browser.setText("<p>유효하지 않은 템플릿입니다.</p>");
			return;
		}

		String authorInfo = authorInfoText.getText().trim();
		String authorName = authorNameText.getText().trim();
		String alt = "작가사진";
		String imgPath = imagePathText.getText().trim();

		// 1. 줄바꿈을 <br/>로 변환 (먼저 처리)
		authorInfo = authorInfo.replaceAll("\\r?\\n", "<br/>");

		// Defaults used until a colour is picked: pink background, black author-info text and grey
		// author name.
		String bgColor = prefs.get("color.bg", "#FFC0CB");
		String authorInfoColor = prefs.get("color.title", "#000000");
		String authorNameColor = prefs.get("color.author", "#666666");

		// The preview loads the template by the item's own fileName; saveXHTML instead derives a
		// file name from the item's position.
		String templateHtml = ResourceUtil.loadFromBundle("resources/templates/author", fileName);

		Map<String, String> values = new HashMap<>();

		values.put("작가소개", authorInfo);
		values.put("작가명", (authorName != null) ? authorName : "");
		values.put("이미지설명", alt);
		// The preview puts the raw file path into the template; saving embeds the image bytes
		// instead.
		values.put("이미지경로", imgPath);
		values.put("작가소개색", authorInfoColor);
		values.put("작가색", authorNameColor);
		values.put("배경색", bgColor);

		String renderedHtml = replaceVariables(templateHtml, values);
		String projectFullPath = EpubBuildUtil.getProjectFullPath();
		// Browser.setText content has no base location, so relative ../Styles/ links are rewritten
		// to file URIs of the project's CSS files.
		String resultHtmlContent = changeStypePath(projectFullPath, renderedHtml);
		browser.setText(resultHtmlContent);
	}

	/**
	 * Builds the final XHTML, writes it into OEBPS/Text, and then registers or confirms it through
	 * applyOpf or openMessage.
	 */
	private void saveXHTML() {
		System.out.println("saveXHTML()");

		String authorInfo = authorInfoText.getText().trim();
		String authorName = authorNameText.getText().trim();
		String alt = "작가사진";
		String imgPath = imagePathText.getText().trim();
		// Escaping runs before the newline conversion so the inserted break tags are not escaped:
		// "a<b\nc" becomes "a&lt;b<br/>c".
		authorInfo = escapeHtml(authorInfo).replaceAll("\\r?\\n", "<br/>");

		// This fallback string is not a TemplateItem, so if reading the selection fails no list
		// entry matches and index falls back to 1.
		Object selectedTemplate = "템플릿 1 - 기본형"; // 트리의 항목은 TemplateItem
		try {
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			selectedTemplate = selection.getFirstElement();
		} catch (Exception e) {
		}
		// index is 1-based: the third list entry selects author_template3.xhtml.
		int index = -1;
		for (int i = 0; i < templateList.size(); i++) {
			if (templateList.get(i).equals(selectedTemplate)) {
				index = i + 1;
				break;
			}
		}
		if (index == -1) {
			index = 1; // 선택이 없으면 첫 번째(기본형) 템플릿
		}
		String templateFileName = "author_template" + index + ".xhtml";
		System.out.println("작가템플릿명 : " + templateFileName);

		try {
			String xhtmlContent = ResourceUtil.loadFromBundle("resources/templates/author", templateFileName);

			String bgColor = prefs.get("color.bg", "#FFC0CB");
			String authorInfoColor = prefs.get("color.title", "#000000");
			String authorNameColor = prefs.get("color.author", "#666666");

			Map<String, String> values = new HashMap<>();

			values.put("작가소개", authorInfo);
			values.put("작가명", (authorName != null) ? escapeHtml(authorName) : "");
			// ${이미지경로} is left out of the map so it survives replaceVariables and
			// processImageBase64 can fill it.
			values.put("이미지설명", alt);
			values.put("작가소개색", authorInfoColor);
			values.put("작가색", authorNameColor);
			values.put("배경색", bgColor);

			xhtmlContent = replaceVariables(xhtmlContent, values);
			// Collapses doubled paragraph tags: "<p><p>" becomes "<p>" and "</p></p>" becomes
			// "</p>".
			xhtmlContent = xhtmlContent.replace("<p><p>", "<p>").replace("</p></p>", "</p>");

			// 1. 이미지 Base64 처리
			xhtmlContent = processImageBase64(xhtmlContent, imgPath);

			// The folder is created if absent, so the listing below cannot fail for a missing
			// directory.
			Path outputDir = Paths.get(EpubBuildUtil.getProjectFullPath(), "OEBPS", "Text");
			Files.createDirectories(outputDir);

			// Counts files whose names start with "author" and end with ".xhtml"; this count
			// drives the naming below.
			long count = Files.list(outputDir)
					.filter(p -> p.getFileName().toString().startsWith("author") && p.toString().endsWith(".xhtml"))
					.count();

			String fileName = "author.xhtml";
			// With no author file yet, the page is written as author.xhtml and registered in the
			// OPF at once.
			if (count == 0) {
				fileName = "author.xhtml";
				Files.writeString(outputDir.resolve(fileName), xhtmlContent, StandardCharsets.UTF_8);
				String message = fileName + " 파일이 생성되었습니다.\nProject Explorer Reload후 확인 부탁드립니다.";
				applyOpf(shell, fileName, message);

			} else {
				// Otherwise the first candidate is author{count+1}.xhtml, moving upward past names
				// in use. With author.xhtml and author2.xhtml present, count is 2, so
				// author3.xhtml is tried first, then author4.xhtml if that exists.
				fileName = String.format("author%d.xhtml", count + 1);
				for (long n = count + 2; Files.exists(outputDir.resolve(fileName)); n++) fileName = String.format("author%d.xhtml", n);
				openMessage(shell, outputDir, fileName, xhtmlContent);
			}

		} catch (IOException e) {
			// A failure to load the template, list the folder or write the file is reported in an
			// error dialog.
			MessageDialog.openError(shell, "오류", e.getMessage());
		}
	}

	/**
	 * Asks how to handle an existing author page. YES rewrites author.xhtml, whatever fileName
	 * holds, and skips applyOpf. NO writes the page under the computed fileName and registers it
	 * in the OPF. CANCEL or closing the box writes nothing.
	 */
	private void openMessage(Shell parentShell, Path outputDir, String fileName, String xhtmlContent) {
		MessageBox messageBox = new MessageBox(parentShell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
		messageBox.setText("파일 존재");
		messageBox.setMessage("author.xhtml이 이미 존재합니다.\n덮어쓰시겠습니까? (아니오 선택 시 author2.xhtml 생성)");

		int response = messageBox.open();

		Path targetPath = outputDir.resolve(fileName);
		String message = "";
		if (response == SWT.YES) {
			fileName = "author.xhtml";
			targetPath = outputDir.resolve(fileName);
			try {
				Files.writeString(targetPath, xhtmlContent, StandardCharsets.UTF_8);
			} catch (IOException e) {
				e.printStackTrace();
			}
			ResourceUtil.createXhtmlFile(outputDir, fileName, xhtmlContent);
			message = fileName + " 파일이 덮어쓰기되었습니다.";
			EpubDialogUtil.showMessageBox(shell, message);
		} else if (response == SWT.NO) {
			ResourceUtil.createXhtmlFile(outputDir, fileName, xhtmlContent);
			message = fileName + " 파일이 생성되었습니다.";
			applyOpf(shell, fileName, message);
		}
	}

	/**
	 * Registers the written file in OEBPS/content.opf of the project named in the preferences. The
	 * flags are fixed: XHTML true, scripted true, linear-no false.
	 */
	private void applyOpf(Shell shell, String fileName, String message) {
		String projectName = EpubPreferenceManager.getInstance().getProjectName();

		boolean isXhtml = true;
		boolean addToScripted = true;
		boolean addToLinearNo = false;

		IFolder iFolder = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getFolder("OEBPS/Text");
		// Turns the project-relative path into one relative to OEBPS: "OEBPS/Text/author2.xhtml"
		// becomes "Text/author2.xhtml".
		String href = iFolder.getProjectRelativePath().append(fileName).toString().substring("OEBPS/".length());
		// Every character that is not an ASCII letter or digit becomes an underscore, so
		// "author2.xhtml" gets the id "author2_xhtml".
		String id = fileName.replaceAll("[^a-zA-Z0-9]", "_");

		OpfNcxUpdater.addFileToOpf(iFolder.getProject().getFile("OEBPS/content.opf"), id, href,
				OpfNcxUpdater.getMediaType(fileName), isXhtml, addToScripted, addToLinearNo);

		EpubDialogUtil.showMessageBox(shell, message);

	}

	/**
	 * Replaces each ${key} literally, with no regex. Placeholders without a map entry stay in the
	 * output. A non-empty value for the key 명언 is wrapped in curly quotes, though neither caller
	 * in this class supplies that key.
	 */
	private String replaceVariables(String template, Map<String, String> values) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String value = entry.getValue();
			if ("명언".equals(entry.getKey()) && !value.isEmpty()) {
				value = "“" + entry.getValue() + "”";
			}
			// HashMap order is unspecified, so a value that itself contains another ${key} may or
			// may not be replaced in turn.
			template = template.replace("${" + entry.getKey() + "}", value);
		}
		return template;
	}

	/**
	 * Splits the text on line breaks, drops blank lines, and wraps each remaining line escaped in
	 * a paragraph: "a\n\n b" gives "<p>a</p><p> b</p>". Null or empty input gives "".
	 */
	public static String convertNewlinesToParagraphs(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}

		// \r\n, \n 줄바꿈 기준으로 분리
		String[] lines = text.split("\\r?\\n");

		StringBuilder html = new StringBuilder();
		for (String line : lines) {
			// 빈 줄은 생략 (trim 후 비어있으면 건너뜀)
			if (!line.trim().isEmpty()) {
				html.append("<p>").append(escapeHtml(line)).append("</p>");
			}
		}

		return html.toString();
	}

	// HTML 특수문자 이스케이프
	public static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * The capture runs from after ../Styles/ up to a quote or '>', so href="../Styles/author.css"
	 * becomes the file URI of <project>/OEBPS/Styles/author.css. quoteReplacement keeps '$' and
	 * '\' in the URI from being read as group references.
	 */
	private String changeStypePath(String projectFullPath, String htmlContent) {
		// ../Styles/xxx.css → file:///절대경로/xxx.css

		// 정규식: ../Styles/xxx.css 또는 "../Styles/xxx.css" 형태 찾기
		Pattern pattern = Pattern.compile("\\.\\./Styles/([^\"'>]+)");
		Matcher matcher = pattern.matcher(htmlContent);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String styleFileName = matcher.group(1); // xxx.css 부분

			// 절대경로 생성
			File styleFile = new File(projectFullPath, "OEBPS/Styles/" + styleFileName);

			// file:/// 형태로 변환
			String styleUri = styleFile.toURI().toString();

			// 치환
			matcher.appendReplacement(sb, Matcher.quoteReplacement(styleUri));
		}
		matcher.appendTail(sb);

		String resultHtmlContent = sb.toString();
		return resultHtmlContent;
	}

	/**
	 * Same rewrite as changeStypePath, applied to ../Images/ references, which resolve under
	 * OEBPS/Images.
	 */
	private String changeImagePath(String projectFullPath, String htmlContent) {
		Pattern pattern = Pattern.compile("\\.\\./Images/([^\"'>]+)");
		Matcher matcher = pattern.matcher(htmlContent);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String imageFileName = matcher.group(1);

			// 절대경로 생성
			File imageFile = new File(projectFullPath, "OEBPS/Images/" + imageFileName);

			// file:/// 형태로 변환
			String imageUri = imageFile.toURI().toString();

			// 치환
			matcher.appendReplacement(sb, Matcher.quoteReplacement(imageUri));
		}
		matcher.appendTail(sb);

		String resultHtmlContent = sb.toString();
		return resultHtmlContent;
	}

	/**
	 * When encoding succeeds, ${이미지경로} becomes a data URI of the form
	 * "data:<mime>;base64,<bytes>", so the saved page carries the image inside itself.
	 */
	private String processImageBase64(String xhtml, String imagePath) {
		// 이미지를 인코딩하지 못하면 원본 내용을 그대로 돌려준다
		String finalHtml = xhtml;

		if (imagePath != null) {
			String mimeType = ResourceUtil.getMimeType(imagePath);
			String base64Image = ResourceUtil.encodeImageToBase64(imagePath);

			if (base64Image != null) {
				String base64Src = "data:" + mimeType + ";base64," + base64Image;
				finalHtml = xhtml.replace("${이미지경로}", base64Src);
				// Prints the whole rendered document to standard output.
				System.out.println(finalHtml);
			}
		}

		return finalHtml;
	}
}
