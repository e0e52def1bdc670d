/*
 * Builds a three-pane editor for a publisher page: a tree of publisher templates on the left, a
 * form of book and publisher fields in the middle, and a browser preview on the right. Picking a
 * template, typing in any field or pressing the preview button calls showPreview, which loads the
 * template from the bundle, swaps ${key} placeholders for the trimmed field values and turns
 * ../Styles/ links into file URIs. The save button runs saveXHTML, which fills the template with
 * HTML-escaped values and writes it under OEBPS/Text. A first save writes publisher.xhtml and
 * registers it in content.opf through applyOpf; later saves go through openMessage, which asks
 * whether to overwrite or to write a numbered file. The selectedTemplateItem field is what ties
 * the tree listener to the preview.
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

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.providers.TemplateTreeItemContentProvider;
import kr.co.galnetra.epub.solution.ui.TemplateItem;
import kr.co.galnetra.epub.solution.utils.EpubDialogUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;
import kr.co.galnetra.epub.solution.utils.ResourceUtil;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.service.prefs.Preferences;

/**
 * The Text fields are created in createRightForm and read by both showPreview and saveXHTML.
 */
public class PublisherTemplateEditorPage {
	
	private Text bookTitleText;
	private Text authorText;
	private Text publishingHouseText;
	private Text publisherNameText;
	
	private Text publishingHouseAddrText;
	private Text publishingHouseTelText;
	private Text publishingHouseEmailText;
	private Text isbnText;
	
	private Text publishInfoText;
	
	private TreeViewer treeViewer;
	private Browser browser;
	/**
	 * Instance-scope preference node for the plugin, fetched once in createControls.
	 */
	Preferences prefs;
	
	/**
	 * The same list is given to the tree as input, and saveXHTML searches it to turn the selection
	 * into a 1-based template number.
	 */
	private List<TemplateItem> templateList;
	/**
	 * Set by the tree selection listener and read by showPreview; it stays null until the user
	 * picks a template, and while it is null the preview shows a prompt instead of a page.
	 */
	private TemplateItem selectedTemplateItem;
	
	/**
	 * Parent shell for every dialog and message box this page opens.
	 */
	@Inject private Shell shell;
	
	/**
	 * Runs once after injection; the order of the three create calls fixes the left-to-right order
	 * of the panes, and the weights 25, 35 and 40 map to them in that order.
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
		
		// SashForm needs one weight per child, and there are three children here.
		sashForm.setWeights(new int[] { 25, 35, 40 });
	}
	
	private void createLeftTreeViewer(Composite parent) {
		treeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.BORDER);
		
		// The content provider turns this list into tree nodes.
		templateList = ResourceUtil.getTemplateFolderList("publisher");
		
		treeViewer.setContentProvider(new TemplateTreeItemContentProvider());
		treeViewer.setInput(templateList);
	    
		// The chosen item is kept in a field so that later field edits re-render the same
		// template.
		treeViewer.addSelectionChangedListener(event -> {
			IStructuredSelection selection = treeViewer.getStructuredSelection();
			selectedTemplateItem = (TemplateItem) selection.getFirstElement();
			
			System.out.println("선택한 템플릿 : " + selectedTemplateItem.displayName);
			
			showPreview();
		});
	}
	
	private void createRightForm(Composite parent) {
		// One colour shared by the container and every label, so the labels blend into the form
		// background.
		Color backgroundColor = new Color(parent.getDisplay(), 220, 235, 250);
		Composite container = new Composite(parent, SWT.NONE);

		// Three columns: each label takes one and each text field spans the other two, so every
		// row is a label plus its field.
		container.setLayout(new GridLayout(3, false));
		container.setBackground(backgroundColor);

		Label bookTitleLabel = new Label(container, SWT.NONE);
		bookTitleLabel.setText("책제목");
		bookTitleLabel.setBackground(backgroundColor);
		
		bookTitleText = new Text(container, SWT.BORDER);
		bookTitleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Fields are prefilled from the project preferences before the modify listener is added,
		// so filling them does not call showPreview while the browser pane is not yet built.
		bookTitleText.setText(EpubPreferenceManager.getInstance().getProjectBookTitle());
		bookTitleText.addModifyListener(e -> showPreview());

		Label authorLabel = new Label(container, SWT.NONE);
		authorLabel.setText("작가명");
		authorLabel.setBackground(backgroundColor);
		
		authorText = new Text(container, SWT.BORDER);
		authorText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		authorText.setText(EpubPreferenceManager.getInstance().getProjectAuthor());
		authorText.addModifyListener(e -> showPreview());
		

		Label publishingHouseLabel = new Label(container, SWT.NONE);
		publishingHouseLabel.setText("출판사");
		publishingHouseLabel.setBackground(backgroundColor);
		
		publishingHouseText = new Text(container, SWT.BORDER);
		publishingHouseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publishingHouseText.setText(EpubPreferenceManager.getInstance().getProjectPublishingHouseName());
		publishingHouseText.addModifyListener(e -> showPreview());

		Label publisherNameLabel = new Label(container, SWT.NONE);
		publisherNameLabel.setText("발행인");
		publisherNameLabel.setBackground(backgroundColor);
		
		publisherNameText = new Text(container, SWT.BORDER);
		publisherNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publisherNameText.setText(EpubPreferenceManager.getInstance().getProjectPublisherName());
		publisherNameText.addModifyListener(e -> showPreview());

		Label publishingHouseAddrLabel = new Label(container, SWT.NONE);
		publishingHouseAddrLabel.setText("주소");
		publishingHouseAddrLabel.setBackground(backgroundColor);
		
		publishingHouseAddrText = new Text(container, SWT.BORDER);
		publishingHouseAddrText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publishingHouseAddrText.setText(EpubPreferenceManager.getInstance().getProjectPublishingHouseAddr());
		publishingHouseAddrText.addModifyListener(e -> showPreview());

		Label publishingHouseTelLebel = new Label(container, SWT.NONE);
		publishingHouseTelLebel.setText("전화");
		publishingHouseTelLebel.setBackground(backgroundColor);
		
		publishingHouseTelText = new Text(container, SWT.BORDER);
		publishingHouseTelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publishingHouseTelText.setText(EpubPreferenceManager.getInstance().getProjectPublishingHouseTel());
		publishingHouseTelText.addModifyListener(e -> showPreview());
		
		Label publishingHouseEmailLebel = new Label(container, SWT.NONE);
		publishingHouseEmailLebel.setText("이메일");
		publishingHouseEmailLebel.setBackground(backgroundColor);
		
		publishingHouseEmailText = new Text(container, SWT.BORDER);
		publishingHouseEmailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publishingHouseEmailText.setText(EpubPreferenceManager.getInstance().getProjectPublishingHouseEmail());
		publishingHouseEmailText.addModifyListener(e -> showPreview());

		Label isbnLebel = new Label(container, SWT.NONE);
		isbnLebel.setText("ISBN");
		isbnLebel.setBackground(backgroundColor);
		
		// ISBN and the registration field start empty because no preference value is read for
		// them.
		isbnText = new Text(container, SWT.BORDER);
		isbnText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		isbnText.addModifyListener(e -> showPreview());

		Label publishDateLebel = new Label(container, SWT.NONE);
		publishDateLebel.setText("출판등록");
		publishDateLebel.setBackground(backgroundColor);
		
		publishInfoText = new Text(container, SWT.BORDER);
		publishInfoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publishInfoText.addModifyListener(e -> showPreview());
		
	    Button previewBtn = new Button(container, SWT.PUSH);
	    previewBtn.setText("미리보기");
	    previewBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
	    previewBtn.addListener(SWT.Selection, e -> showPreview());
		
	    Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
	    // The separator spans all three columns to split the fields from the save row.
	    separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
	    
		// An empty label fills the first column so the save button, spanning the other two, lands
		// on the right and is aligned to the end.
		new Label(container, SWT.NONE);
	    Button saveBtn = new Button(container, SWT.PUSH);
	    saveBtn.setText("저장");
	    GridData btnData = new GridData();
	    btnData.horizontalSpan = 2;
	    btnData.horizontalAlignment = GridData.END;
	    saveBtn.setLayoutData(btnData);
	    saveBtn.addListener(SWT.Selection, e -> saveXHTML());
	}
	
	private void createPreview(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);

		container.setLayout(new GridLayout(1, false));
		
		browser = new Browser(container, SWT.BORDER);
		GridData browserData = new GridData(GridData.FILL_BOTH);
		browserData.horizontalSpan = 2;
		browser.setLayoutData(browserData);
		browser.setText("<p>템플릿을 선택하고 미리보기 버튼을 눌러주세요.</p>");
	}
	
	/**
	 * Runs on every keystroke in any field, on every selection and on the preview button; each run
	 * reloads the template from the bundle and rebuilds the whole page.
	 */
	private void showPreview() {
		
		System.out.println("showPreview()");
		
		if(selectedTemplateItem == null) {
			browser.setText("<p>먼저 템플릿을 선택하세요.</p>");
			return;
		}
		
		String fileName = selectedTemplateItem.fileName;
		
		System.out.println("fileName : " + fileName);
		
		// An item without a fileName cannot be loaded, so an error note is shown instead.
		if(fileName == null) {
			browser.setText("<p>유효하지 않은 템플릿입니다.</p>");
			return;
		}
		
		// 기본 텍스트 값 가져오기
		String bookTitle = bookTitleText.getText().trim();
		String authorTitle = authorText.getText().trim();
		String publishingHouse = publishingHouseText.getText().trim();
		String publisherName = publisherNameText.getText().trim();
		String publishingHouseAddr = publishingHouseAddrText.getText().trim();
		String publishingHouseTel = publishingHouseTelText.getText().trim();
		String publishingHouseEmail = publishingHouseEmailText.getText().trim();
		String isbn = isbnText.getText().trim();
		String publishInfo = publishInfoText.getText().trim();
		
		// The preview loads the file named by the tree item itself.
		String templateHtml = ResourceUtil.loadFromBundle("resources/templates/publisher", fileName);
		
		// HTML 변수 치환
		Map<String, String> values = new HashMap<>();
		values.put("책제목", bookTitle);
		values.put("작가명", authorTitle);
		values.put("출판사", publishingHouse);
		values.put("발행인", publisherName == null ? "" : publisherName);
		values.put("주소", publishingHouseAddr);
		values.put("전화", publishingHouseTel);
		values.put("이메일", publishingHouseEmail);
		values.put("ISBN", isbn);
		values.put("출판등록", publishInfo);
	
		String renderedHtml = replaceVariables(templateHtml, values);
		// The browser is given a string rather than a file, so relative ../Styles links have no
		// page location to resolve against; pointing them at the project folder on disk lets the
		// stylesheets load.
		String projectFullPath = EpubBuildUtil.getProjectFullPath();
		String resultHtmlContent = changeStylePath(projectFullPath, renderedHtml);
		
		browser.setText(resultHtmlContent);
	}
	
	private void saveXHTML() {
		System.out.println("saveXHTML()");
		
		String bookTitle = bookTitleText.getText().trim();
		String authorTitle = authorText.getText().trim();
		String publishingHouse = publishingHouseText.getText().trim();
		String publisherName = publisherNameText.getText().trim();
		String publishingHouseAddr = publishingHouseAddrText.getText().trim();
		String publishingHouseTel = publishingHouseTelText.getText().trim();
		String publishingHouseEmail = publishingHouseEmailText.getText().trim();
		String isbn = isbnText.getText().trim();
		String publishInfo = publishInfoText.getText().trim();
		
		// 선택된 템플릿 항목 가져오기
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		TemplateItem selectedTemplate = null;
		
		if (selection != null && !selection.isEmpty()) {
			selectedTemplate = (TemplateItem) selection.getFirstElement();
		} else {
			// 선택이 없으면 TreeViewer의 첫 번째 아이템을 선택했다고 가정
			TreeItem[] items = treeViewer.getTree().getItems();
			if (items.length > 0) {
	            Object data = items[0].getData();
	            if (data instanceof TemplateItem) {
	            	selectedTemplate = (TemplateItem) data;
	            	treeViewer.setSelection(new StructuredSelection(data));
	            }
			}
		}
		
		// With an empty tree there is nothing to save, and the method returns without a message.
		if( selectedTemplate == null ) {
			return;
		}
		
		// 선택된 Template의 index 구하기
		int index = -1;
		for( int i = 0; i < templateList.size(); i++) {
			if(templateList.get(i).equals(selectedTemplate)) {
				index = i + 1;
				break;
			}
		}
		
		String templateFileName = "publisher_template"+index+".xhtml";
		System.out.println("저자템플릿명 : " + templateFileName);

		try {
			String xhtmlContent = ResourceUtil.loadFromBundle("resources/templates/publisher", templateFileName);
			
			Map<String, String> values = new HashMap<>();
			values.put("책제목", bookTitle);
			values.put("작가명", authorTitle);
			values.put("출판사", publishingHouse);
			values.put("발행인", publisherName == null ? "" : publisherName);
			values.put("주소", publishingHouseAddr);
			values.put("전화", publishingHouseTel);
			values.put("이메일", publishingHouseEmail);
			values.put("ISBN", isbn);
			values.put("출판등록", publishInfo);
			
			// Escaping every value before substitution keeps characters such as & or < from
			// breaking the XHTML, so "A & B" is written as "A &amp; B".
			values.replaceAll((k, v) -> escapeHtml(v));
			xhtmlContent = replaceVariables(xhtmlContent, values);
			// Only exact adjacent pairs are collapsed; tags with attributes or with whitespace
			// between them are left as they are.
			xhtmlContent = xhtmlContent.replace("<p><p>", "<p>").replace("</p></p>", "</p>");
			
			Path outputDir = Paths.get(EpubBuildUtil.getProjectFullPath(), "OEBPS", "Text");
			// createDirectories does nothing when the folder already exists.
			Files.createDirectories(outputDir);
			
			// Any file whose name starts with publisher and ends in .xhtml counts, so
			// publisher2.xhtml on its own also sends the save down the prompt branch.
			long count = Files.list(outputDir).filter( p -> p.getFileName().toString().startsWith("publisher") && p.toString().endsWith(".xhtml")).count();
			
			String fileName = "publisher.xhtml";
			String message = "";
			
			// Only a first publisher page is written at once, without asking, and registered in
			// the OPF.
			if( count == 0 ) {
				fileName = "publisher.xhtml";
				Files.writeString(outputDir.resolve(fileName), xhtmlContent, StandardCharsets.UTF_8);
				message = fileName + " 파일이 생성되었습니다. Project Explorer Reload 후 확인 부탁드립니다.";
				
				applyOpf(shell, fileName, message);
			}
			else {
				// Numbering starts at count + 1: with only publisher.xhtml present, count is 1 and
				// the first try is publisher2.xhtml; the loop moves on past any name already on
				// disk.
				fileName = String.format("publisher%d.xhtml", ++count);
				while (Files.exists(outputDir.resolve(fileName))) fileName = String.format("publisher%d.xhtml", ++count);
				openMessage(shell, outputDir, fileName, xhtmlContent);
			}
			
		} catch(IOException e) {
			// Any read, list or write failure is shown to the user with the exception message.
			MessageDialog.openError(shell, "오류", e.getMessage());
		}
	}

	/**
	 * 파일존재하는 경우 사용자에게 선택
	 * @param parentShell
	 * @param outputDir
	 * @param fileName
	 * @param xhtmlContent
	 */
	private void openMessage(Shell parentShell, Path outputDir, String fileName, String xhtmlContent) {
		// YES writes publisher.xhtml whatever numbered name was passed in, NO writes the numbered
		// file, and CANCEL or closing the box writes nothing.
		MessageBox messageBox = new MessageBox(parentShell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
		messageBox.setText("파일 존재");
		messageBox.setMessage("publisher.xhtml이 이미 존재합니다.\n덮어쓰시겠습니까? (아니오 선택 시 publisher2.xhtml 생성)");

		int response = messageBox.open();

		Path targetPath = outputDir.resolve(fileName);
		String message = "";
		
		// The overwrite path shows its message directly and does not call applyOpf.
		if (response == SWT.YES) {
		    // 덮어쓰기: 아무 작업 없이 그대로 저장
			fileName="publisher.xhtml"; 	// 강제로 저장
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
		    // The new numbered file is written and then added to the OPF, and applyOpf shows the
		    // message.
		    ResourceUtil.createXhtmlFile(outputDir, fileName, xhtmlContent);
			message = fileName + " 파일이 생성되었습니다.";
			
			applyOpf(shell, fileName, message);
		}
	}
	
	private void applyOpf(Shell shell, String fileName, String message) {
		// The workspace project is looked up by the name stored in the preferences.
		String projectName = EpubPreferenceManager.getInstance().getProjectName();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		IFolder iFolder = project.getFolder("OEBPS/Text");
		boolean isXhtml = true;
		boolean addToScripted = true;
		boolean addToLinearNo = true;
		
		// href is made relative to OEBPS, where content.opf sits: OEBPS/Text/publisher.xhtml
		// becomes Text/publisher.xhtml.
		String href = iFolder.getProjectRelativePath().append(fileName).toString().substring("OEBPS/".length()); 
		// Every character other than ASCII letters and digits becomes an underscore, so
		// publisher2.xhtml gets the id publisher2_xhtml.
		String id = fileName.replaceAll("[^a-zA-Z0-9]", "_");
		
		OpfNcxUpdater.addFileToOpf(project.getFile("OEBPS/content.opf"), id, href, OpfNcxUpdater.getMediaType(fileName), isXhtml, addToScripted, addToLinearNo);
		
		EpubDialogUtil.showMessageBox(shell, message);
	}
	
	/**
	 * Plain string replacement of each ${key} in map order; keys missing from the template are
	 * ignored and placeholders with no key are left in the output. A key named 명언 with a non-empty
	 * value is wrapped in curly quotes, but neither caller here sets that key.
	 */
	private String replaceVariables(String template, Map<String, String> values) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String value = entry.getValue();
			if("명언".equals(entry.getKey()) && !value.isEmpty()) {
				value = "“"+entry.getValue()+"”";
			}
			template = template.replace("${" + entry.getKey() + "}", value);
		}
		
		return template;
	}

	/**
	 * Splits on LF or CRLF, drops blank and whitespace-only lines, and wraps each remaining line,
	 * escaped, in its own paragraph: "a\r\n\r\nb" gives <p>a</p><p>b</p>. Null or empty input
	 * returns an empty string.
	 */
	public static String convertNewlinesToParagraphs(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}

		// 줄바꿈(Windows/Linux)을 모두 처리
		String[] lines = text.split("\\r?\\n");

		StringBuilder html = new StringBuilder();
		for (String line : lines) {
			// 빈 줄은 무시
			if (!line.trim().isEmpty()) {
				html.append("<p>").append(escapeHtml(line)).append("</p>");
			}
		}
		return html.toString();
	}

	/**
	 * & must be replaced first; otherwise the & in the &lt; produced by a later step would be
	 * escaped again into &amp;lt;. A null argument throws NullPointerException.
	 */
	public static String escapeHtml(String text) {
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
	
	/**
	 * Captures everything after ../Styles/ up to a quote or >, so href="../Styles/styles1.css"
	 * yields styles1.css, which is rebuilt as a file URI under projectFullPath/OEBPS/Styles.
	 * quoteReplacement stops $ or \ in the path from being read as group references.
	 */
	private String changeStylePath(String projectFullPath, String htmlContent) {
		// 스타일 경로 변환: ../Styles/styles1.css → file:///...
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
	 * Same rewrite as changeStylePath, but for ../Images/ links resolved under OEBPS/Images.
	 */
	private String changeImagePath(String projectFullPath, String htmlContent) {
		// 이미지 경로 변환: ../Images/image-1.png → file:///...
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
	 * Returns an empty string, not the input, when imagePath is null or encoding returns null;
	 * otherwise it replaces every ${이미지경로} placeholder with a data URI built from the MIME type
	 * and the base64 text.
	 */
	private String processImageBase64(String xhtml, String imagePath) {
		String finalHtml = "";
		
		if(imagePath != null) {
			String mimeType = ResourceUtil.getMimeType(imagePath);
			String base64Image = ResourceUtil.encodeImageToBase64(imagePath);
			
			if(base64Image != null) {
				String base64Src = "data:"+mimeType + ";base64," + base64Image;
				finalHtml = xhtml.replace("${이미지경로}", base64Src);
				System.out.println(finalHtml);
			}
		}
		
		return finalHtml;
	}
}
