/*
 * Lists the text elements parsed from one XHTML chapter of the current EPUB project in a table and
 * turns each element's text into an MP3 in the project's OEBPS/Audio folder through Google TTS,
 * one row at a time or all at once. The chapter name comes from the part's persisted state. Each
 * load parses the file, marks a row converted when "<id>.mp3" exists in the audio folder, and
 * rebuilds a per-row Action button that either converts or plays. Every conversion checks and adds
 * to the character quota in TtsUsageTracker and registers the new MP3 in content.opf. The rows
 * live in elementList, which each reparse replaces; the per-row buttons are kept in editors so
 * they can be disposed before being rebuilt.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.smil.SmilWriter;
import kr.co.galnetra.epub.solution.dialogs.Mp3PlayerDialog;
import kr.co.galnetra.epub.solution.dialogs.SmilViewerDialog;
import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.tts.TtsUsageTracker;
import kr.co.galnetra.epub.solution.ui.PageElement;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.GoogleAiTtsUtil;
import kr.co.galnetra.epub.solution.utils.GoogleAiTtsUtil.VoiceGender;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;
import kr.co.galnetra.epub.solution.utils.XHTMLParser;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

@Creatable
public class PageElementViewPart {
	private TableViewer tableViewer;
	/**
	 * Current rows, replaced by getData and refreshXhtmlParse rather than changed in place. It
	 * must be the same list given to the viewer as input, because the No column numbers rows by
	 * their position in it.
	 */
	private List<PageElement> elementList = new ArrayList<>();
	/**
	 * One TableEditor per table row, each holding that row's Action button. applyFilter disposes
	 * both button and editor before clearing the list; without that, old buttons would stay drawn
	 * over the new rows.
	 */
	private List<TableEditor> editors = new ArrayList<>();
	/**
	 * Shows the TTS characters left; set at startup and updated again after single and bulk
	 * conversions.
	 */
	private Label remainingLabel;

	@Inject
	private MPart part;

	@Inject
	IEventBroker broker;

	@PostConstruct
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		// An empty name falls back to cover.xhtml below.
		String xhtmlName = (String) part.getPersistedState().get("xhtmlName"); // "abc.xhtml"
		System.out.println("xhtmlName : "+xhtmlName);

		Color backgroundColor = new Color(parent.getDisplay(), 220, 235, 250);

		// 남은 문자수 표시
		this.remainingLabel = new Label(parent, SWT.NONE);

		int remaining = TtsUsageTracker.getRemainingChars();
		remainingLabel.setText("남은 문자 수: " + remaining);

		// The table takes all the space left in the one-column grid, so the button row sits under
		// it.
		tableViewer = new TableViewer(parent,
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tableViewer.getTable().setHeaderBackground(backgroundColor);

		createColumns(tableViewer);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		String targetXhtml = "cover.xhtml";
		if (!xhtmlName.isEmpty()) {
			targetXhtml = xhtmlName;
		}
		final String fTargetXhtml = targetXhtml;
		// String.replace swaps every occurrence of "xhtml", so "ch01.xhtml" gives "ch01.smil".
		String targetSmil = targetXhtml.replace("xhtml", "smil");

		// The path is relative to the project root that getData prepends, e.g.
		// "/OEBPS/Text/ch01.xhtml".
		getData(tableViewer.getControl().getShell(), "/OEBPS/Text/"+targetXhtml);

	    // 버튼 영역 구성 (RowLayout 사용)
	    Composite buttonComposite = new Composite(parent, SWT.NONE);
	    buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	    RowLayout rowLayout = new RowLayout();
	    rowLayout.spacing = 10;
	    rowLayout.center = true;
	    buttonComposite.setLayout(rowLayout);
	    
	    // 일괄 변환 버튼
	    Button bulkConvertButton = new Button(buttonComposite, SWT.PUSH);
	    bulkConvertButton.setText("일괄 변환");

	    Button reloadButton = new Button(buttonComposite, SWT.PUSH);
	    reloadButton.setText("Reload");
	    reloadButton.addListener(SWT.Selection, e->{
	    	// Re-parses the chapter from disk and recomputes statuses from the audio folder; the
	    	// buttons are rebuilt when the audio folder exists.
	    	initData(fTargetXhtml);
	    });

	    // 일괄 변환 이벤트 처리
        bulkConvertButton.addListener(SWT.Selection, e -> {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(parent.getShell());
            try {
				// fork=true runs this runnable on a worker thread and cancelable=true enables
				// Cancel, so widgets may only be touched through Display.asyncExec below.
				dialog.run(true, true, monitor -> {
				    // Total work equals the row count; each row that is not cut off by Cancel
				    // reports one unit, whether it was converted, skipped or failed.
				    monitor.beginTask("TTS 변환 중...", elementList.size());

				    // Lambdas can only capture effectively final locals, so the counters are
				    // mutable holders that the asyncExec summary can read later.
				    AtomicInteger converted = new AtomicInteger(0);
				    AtomicInteger skipped = new AtomicInteger(0);
				    AtomicInteger failed = new AtomicInteger(0);
				    
				    String smilPath = EpubBuildUtil.getProjectFullPath()+"/OEBPS/Smil/" + targetSmil;
					String smilFilePath = "Text/" + fTargetXhtml;
					new SmilWriter(smilPath, smilFilePath);

				    for (PageElement el : elementList) {
				        if (monitor.isCanceled()) {
				            break;
				        }

				        monitor.subTask("변환 중: " + el.getId());

				        String text = el.getContent();
				        int length = text.length();
				        // Files are named after the element id, e.g. id "p3" writes
				        // OEBPS/Audio/p3.mp3, the same name the status check looks for.
				        String mp3FileName = "Audio/"+el.getId() + ".mp3";
				        String fullMp3Path = EpubBuildUtil.getProjectFullPath() + "/OEBPS/" + mp3FileName;
				        // Bulk conversion always uses the neutral voice.
				        VoiceGender gender = VoiceGender.NEUTRAL;

				        // The quota is checked per row, so a row too long for what is left is
				        // skipped while later, shorter rows may still fit.
				        if (!TtsUsageTracker.canConvert(length)) {
				            skipped.incrementAndGet();
				            monitor.worked(1);
				            continue;
				        }

				        try {
				            GoogleAiTtsUtil.synthesizeToFile(text, fullMp3Path, gender);
				            // Usage is counted, and the file is added to the OPF, only when
				            // synthesizeToFile returns without throwing.
				            TtsUsageTracker.addCount(length);
				            converted.incrementAndGet();
				            applyOpf(el.getId() + ".mp3");
				        } catch (Exception ex) {
				            // One failure does not stop the batch; the loop moves on to the next
				            // row.
				            failed.incrementAndGet();
				            ex.printStackTrace();
				        }
				        
				        monitor.worked(1);
				    }

				    // 결과 및 UI 갱신
				    Display.getDefault().asyncExec(() -> {
				        initData(fTargetXhtml);
				        remainingLabel.setText("남은 문자 수: " + TtsUsageTracker.getRemainingChars());
				        MessageDialog.openInformation(
				            tableViewer.getControl().getShell(),
				            "일괄 변환 완료",
				            "✅ 변환: " + converted.get() + "개\n" +
				            "⚠️ 스킵: " + skipped.get() + "개\n" +
				            "❌ 실패: " + failed.get() + "개"
				        );
				    });

				    monitor.done();
				});
			} catch (InvocationTargetException | InterruptedException e1) {
				e1.printStackTrace();
			}
        });
	    
	    Button createButton = new Button(buttonComposite, SWT.PUSH);
	    createButton.setText("Smil생성");
	    createButton.addListener(SWT.Selection, e -> {
	    	// Chapter key without the extension, e.g. "ch01.xhtml" becomes "ch01"; it selects the
	    	// MP3 files and names the SMIL file.
	    	String xhtmlChapterName = fTargetXhtml.replace(".xhtml", "");
			System.out.println("fTargetXhtml : "+fTargetXhtml);
			System.out.println("xhtmlChapterName : "+xhtmlChapterName);
	        String smilPath = EpubBuildUtil.getProjectFullPath()+"/OEBPS/Smil/" + targetSmil;
			String xhtmlFilePath = "Text/" + fTargetXhtml;

	        SmilWriter smilWriter = new SmilWriter(smilPath, xhtmlFilePath);

	        List<File> mp3Files = smilWriter.findMp3FilesForChapter(xhtmlChapterName);
	        
	        try {
				// The SMIL file is written before the OPF is updated, and the explorer refresh is
				// sent only if neither call threw.
				SmilWriter.createSmilFile(xhtmlChapterName, mp3Files);
				SmilWriter.updateOpf(xhtmlChapterName, mp3Files);
				broker.send("project_explorer/refresh", targetSmil);
			} catch (Exception e1) {
				e1.getStackTrace();
			}
	    });
	    // The SMIL buttons are created and wired but hidden.
	    createButton.setVisible(false);
	    
	    Button playerButton = new Button(buttonComposite, SWT.PUSH);
	    playerButton.setText("Smil재생");
	    playerButton.addListener(SWT.Selection, e -> {
	    	
	    	String smilPath = EpubBuildUtil.getProjectOEBPSSubFolder("Smil/")+targetSmil;
	    	String xhtmlPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text/")+fTargetXhtml;
	    	
			System.out.println("smilPath : "+smilPath); 
			System.out.println("xhtmlPath : "+xhtmlPath); 

	    	File smilFile = new File(smilPath);
	    	File xhtmlFile = new File(xhtmlPath);
	    	
	    	// The viewer opens only when the SMIL file exists; otherwise the user is asked to
	    	// generate it first.
	    	if(smilFile.exists()) {
	    		SmilViewerDialog viewer = new SmilViewerDialog(Display.getDefault(), smilFile, xhtmlFile);
				viewer.open();
	    	} else {
	    		MessageDialog.openWarning(tableViewer.getControl().getShell(), "알림", "Smil 파일 생성 후 실행해주세요");
	    	}
	    });
	    playerButton.setVisible(false);
	    
	}
	
	/**
	 * Order matters: refreshXhtmlParse replaces elementList and the viewer input, then the
	 * audio-folder pass fills in MP3 names and rebuilds the per-row buttons for that new list.
	 */
	private void initData(final String fTargetXhtml) {
		tableViewer.refresh();
		refreshXhtmlParse(fTargetXhtml);
		updateConversionStatusFromAudioFolder();
	}
	
	/**
	 * Builds seven columns whose titles and widths are paired by index. The Action column has only
	 * a default label provider; its cell is covered by the button that applyFilter places at
	 * column index 6.
	 */
	private void createColumns(TableViewer viewer) {
		String[] titles = { "No", "Tag", "ID", "Text", "MP3 파일명", "상태", "Action" };
		int[] bounds = { 40, 60, 150, 300, 150, 100, 100 };

		TableViewerColumn colNo = new TableViewerColumn(viewer, SWT.CENTER);
		colNo.getColumn().setText(titles[0]);
		colNo.getColumn().setWidth(bounds[0]);

		colNo.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// The number is the element's position plus one, found by indexOf over
				// elementList; e.g. the third element shows "3".
				return String.valueOf(elementList.indexOf(element) + 1);
			}
		});

		TableViewerColumn colTag = new TableViewerColumn(viewer, SWT.CENTER);
		colTag.getColumn().setText(titles[1]);
		colTag.getColumn().setWidth(bounds[1]);
		colTag.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((PageElement) element).getTag();
			}
		});

		TableViewerColumn colId = new TableViewerColumn(viewer, SWT.CENTER);
		colId.getColumn().setText(titles[2]);
		colId.getColumn().setWidth(bounds[2]);
		colId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((PageElement) element).getId();
			}
		});

		TableViewerColumn colText = new TableViewerColumn(viewer, SWT.CENTER);
		colText.getColumn().setText(titles[3]);
		colText.getColumn().setWidth(bounds[3]);
		colText.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((PageElement) element).getContent();
			}
		});

		TableViewerColumn colMp3 = new TableViewerColumn(viewer, SWT.CENTER);
		colMp3.getColumn().setText(titles[4]);
		colMp3.getColumn().setWidth(bounds[4]);
		colMp3.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				PageElement ce = ((PageElement) element);
				// A row with no MP3 name shows an empty cell instead of "null".
				return ce.getMp3FileName() != null ? ce.getMp3FileName() : "";
			}
		});

		TableViewerColumn colStatus = new TableViewerColumn(viewer, SWT.CENTER);
		colStatus.getColumn().setText(titles[5]);
		colStatus.getColumn().setWidth(bounds[5]);
		colStatus.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((PageElement) element).getStatus();
			}
		});

		TableViewerColumn colAction = new TableViewerColumn(viewer, SWT.CENTER);
		colAction.getColumn().setText(titles[6]);
		colAction.getColumn().setWidth(bounds[6]);
		colAction.setLabelProvider(new ColumnLabelProvider());
	}
	
	private void getData(final Shell shell, final String path) {
		System.out.println("getData : "+path);
		
        String fileFullPath = EpubBuildUtil.getProjectFullPath();
        String chapterXhtmlPath = fileFullPath + path;
        
        System.out.println("chapterXhtmlPath : "+chapterXhtmlPath); 
        File file = new File(chapterXhtmlPath);
        
		// The parsed list becomes the new elementList and viewer input before the statuses are
		// set, because the status pass reads the viewer input.
		elementList = XHTMLParser.parseXhtml(file);
		tableViewer.setInput(elementList);
		
		updateConversionStatusFromAudioFolder();
		// Rebuilds the Action buttons even when the status pass returned early because there is no
		// audio folder.
		applyFilter();
	}

	/**
	 * Creates the audio folder if needed and writes fileName into it. onSuccess runs on the
	 * calling thread, and only when synthesizeToFile reports true; a false result returns
	 * silently.
	 */
	private void convertTextToMp3UsingGoogleTTS(String fileName, String text, VoiceGender gender, Runnable onSuccess) throws IOException {
	    String audioPath = EpubBuildUtil.getProjectAudioPath();
	    System.out.println("audioPath : " + audioPath);

	    File outDir = new File(audioPath);
	    if (!outDir.exists()) outDir.mkdirs();

	    File outFile = new File(outDir, fileName);

	    boolean success = GoogleAiTtsUtil.synthesizeToFile(text, outFile.getAbsolutePath(), gender);
	    if (success && onSuccess != null) {
	        System.out.println("MP3 파일 생성됨: " + outFile.getAbsolutePath());
	        onSuccess.run(); // 성공 시 외부 처리
	    }
	}
	
	/**
	 * Reparses the chapter and sets each status from the MP3 name the parser gave the element. A
	 * missing file shows an error and leaves the current list untouched.
	 */
	private void refreshXhtmlParse(final String targetXhtml) {
		String fileFullPath = EpubBuildUtil.getProjectFullPath();
        String chapterXhtmlPath = fileFullPath + "/OEBPS/Text/" + targetXhtml;
		
		System.out.println("chapterXhtmlPath : "+chapterXhtmlPath); 
	    
	    File file = new File(chapterXhtmlPath);

	    if (!file.exists()) {
	        MessageDialog.openError(tableViewer.getControl().getShell(), "오류", targetXhtml + " 파일을 찾을 수 없습니다.");
	        return;
	    }

	    List<PageElement> parsedList = XHTMLParser.parseXhtml(file);  // 현재 XHTML 다시 파싱

	    // 변환 여부 확인: MP3 파일명 기준으로 MP3 파일 여부 판단
        String audioFolderPath = EpubBuildUtil.getProjectAudioPath();
        File audioDir = new File(audioFolderPath);
        // listFiles returns null when the folder does not exist; that case means no file has been
        // converted yet. This filter matches ".mp3" case-sensitively.
        File[] audioFiles = audioDir.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (audioFiles == null) {
            // audio 폴더가 아직 없으면 변환된 파일 없음
            audioFiles = new File[0];
        }
	    Set<String> mp3Files = Arrays.stream(audioFiles)
	                                 .map(File::getName).collect(Collectors.toSet());

	    for (PageElement item : parsedList) {
	        // A row counts as converted only when it has an MP3 name and that exact file name is
	        // in the folder.
	        if (item.getMp3FileName() != null && mp3Files.contains(item.getMp3FileName())) {
	            item.setStatus("변환됨");
	        } else {
	            item.setStatus("미완료");
	        }
	    }

	    this.elementList = parsedList;
	    tableViewer.setInput(elementList);
	    tableViewer.refresh();
	}

	
	/**
	 * audio 폴더에 있는 MP3 파일 기준으로 PageElement 상태 갱신
	 */
	private void updateConversionStatusFromAudioFolder() {
	    // 1. audio 폴더 내 MP3 파일 목록 가져오기
        String audioFolderPath = EpubBuildUtil.getProjectAudioPath();
		System.out.println("audioFolderPath : "+audioFolderPath); 
	    File audioDir = new File(audioFolderPath);
	    
	    // Without an audio folder the statuses are left as they are and applyFilter is not reached
	    // from here.
	    if (!audioDir.exists() || !audioDir.isDirectory()) {
	        return;
	    }

	    // The extension test ignores case, but the stored names keep their case, so the match
	    // against id + ".mp3" is exact.
	    Set<String> mp3Files = Arrays.stream(audioDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3")))
	                                 .map(File::getName)
	                                 .collect(Collectors.toSet());

	    // The viewer input is the list last passed to setInput, normally elementList.
	    List<PageElement> elements = (List<PageElement>) tableViewer.getInput();

	    for (PageElement item : elements) {
	    	System.out.println("item.getMp3FileName() : "+item.getId());
	    	// 규칙에 따라 MP3 파일명 예상 (item.getId() + ".mp3")
	    	String mp3FileName = item.getId() + ".mp3";
	        
	        if (mp3Files.contains(mp3FileName)) {
	            item.setStatus("변환됨");
	            // The MP3 name is stored so the MP3 column and the play button can find the file.
	            item.setMp3File(mp3FileName);
	        } else {
	            item.setStatus("미완료");
	        }
	    }

	    tableViewer.refresh();
	    applyFilter();
	}
	
	/**
	 * Re-reads the remaining quota so the label reflects the latest addCount.
	 */
	private void applyUsageTTS() {
		int remaining = TtsUsageTracker.getRemainingChars();
		remainingLabel.setText("남은 문자 수: " + remaining);
	}

	/**
	 * Despite its name, this does no filtering: it disposes every old button and editor, recreates
	 * the table items from elementList, then attaches a fresh Action button to each item at column
	 * index 6.
	 */
	private void applyFilter() {
		for (TableEditor editor : editors) {
			if (editor.getEditor() != null && !editor.getEditor().isDisposed()) {
				editor.getEditor().dispose();
			}
			editor.dispose();
		}
		editors.clear();

		// Clearing the items and setting the input again makes getItems below match elementList
		// one to one.
		tableViewer.getTable().removeAll();
		tableViewer.setInput(elementList);

		final Table table = tableViewer.getTable();
		final TableItem[] itemsArr = table.getItems();

		// Action 버튼 추가
		for (int i = 0; i < itemsArr.length; i++) {
			final TableItem item = itemsArr[i];
			final PageElement pageElement = (PageElement) item.getData();
			final TableEditor openEditor = new TableEditor(table);
			// The button is a child of the table so that the TableEditor can lay it over the cell.
			final Button openBtn = new Button(table, SWT.PUSH);

			// Any status other than exactly "변환됨", including "🔄 변환 중..." and "❌ 오류", gets a
			// convert button.
			if (!"변환됨".equals(pageElement.getStatus())) {
				openBtn.setText("MP3 변환");
				openBtn.pack();
				openEditor.grabHorizontal = true;
				openEditor.setEditor(openBtn, item, 6);
				editors.add(openEditor);

				openBtn.addListener(SWT.Selection, e -> convertData(openBtn, pageElement));
			} else {
				openBtn.setText("재생");
				openBtn.addListener(SWT.Selection, e-> audioPlay(pageElement));
				openEditor.grabHorizontal = true;
				openEditor.setEditor(openBtn, item, 6);
				editors.add(openEditor);
			}
		}

		tableViewer.refresh();
	}

	
	/**
	 * Converts one row. The gender combo is selected at index 0 and read right away, so "중립"
	 * matches no case and the voice is NEUTRAL. The synthesis is posted with asyncExec, so it runs
	 * on the UI thread after this method has returned.
	 */
	private void convertData(final Button btn, final PageElement pageElement) {
		System.out.println("convertData() 변환 시작하기");
		
		Composite cellComposite = new Composite(tableViewer.getTable(), SWT.NONE);
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.marginLeft = 0;
		rowLayout.spacing = 5;
		cellComposite.setLayout(rowLayout);
		
		// Rows whose text cannot be converted stop here, before the status changes or the quota is
		// checked.
		if(!pageElement.isTextConvertible()) {
			System.out.println("convertData() 변환 > Return");
			return;
		}

		// 콤보박스 생성
		Combo genderCombo = new Combo(cellComposite, SWT.READ_ONLY);
		genderCombo.setItems(new String[] { "중립", "남성", "여성" });
		genderCombo.select(0);

		// 상태 라벨 생성
		Label statusLabel = new Label(cellComposite, SWT.NONE);
		statusLabel.setText("");
		
		pageElement.setStatus("🔄 변환 중...");
		tableViewer.refresh();
		
		String mp3FileName = pageElement.getId()+".mp3";
		System.out.println("mp3FileName : "+mp3FileName);
		
		String selected = genderCombo.getText();
		VoiceGender gender;
		switch (selected) {
		case "남성": gender = VoiceGender.MALE; break;
		case "여성": gender = VoiceGender.FEMALE; break;
		default: gender = VoiceGender.NEUTRAL;
		}
		final VoiceGender finalGender = gender;
		System.out.println("gender : "+gender.name());
		
		String text = pageElement.getContent();
		System.out.println("변환글자 : "+text);
		int textLength = text.length(); // 몇글자
		
		// The quota is checked against the text length before any request is made; when it is over
		// the limit, a warning shows the characters left.
		if (!TtsUsageTracker.canConvert(textLength)) {
		    MessageDialog.openWarning(
		        tableViewer.getControl().getShell(),
		        "TTS 제한 초과",
		        "하루 무료 한도(400만자)를 초과했습니다.\n남은 문자 수: " + TtsUsageTracker.getRemainingChars()
		    );
		    return;
		}
		
		statusLabel.setText("변환 중...");
		Display.getDefault().asyncExec(() -> {
	        try {
	            convertTextToMp3UsingGoogleTTS(
	                mp3FileName,
	                pageElement.getContent(),
	                finalGender,
	                () -> {
	                    TtsUsageTracker.addCount(textLength);

	                    pageElement.setMp3File(mp3FileName);
			            pageElement.setStatus("변환됨");
			            statusLabel.setText("변환됨");
			            btn.setText("재생");
			            
			            applyUsageTTS();
			            applyFilter(); // 리스너 연결은 성공 시점에
						applyOpf(mp3FileName);

	                }
	            );
	        } catch (Exception e) {
	            // On an exception the row is marked as an error through a further asyncExec, and
	            // the table is not refreshed here.
	            Display.getDefault().asyncExec(() -> pageElement.setStatus("❌ 오류"));
	        }
	    });
		
		tableViewer.refresh();
	}
	
	/**
	 * Adds an Audio/ file to the project's OEBPS/content.opf manifest as a plain resource: it is
	 * not added to the spine, to the scripted set or to the linear="no" set.
	 */
	private void applyOpf(final String fileName) {
		// content.opf 반영
		String projectName = EpubPreferenceManager.getInstance().getProjectName();
		
		boolean addSpine = false; // spine 불필요
		
		IFolder iFolder = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName)
				.getFolder("OEBPS/Audio");
		// The path is relative to the project, e.g. "OEBPS/Audio/p3.mp3". Removing the "OEBPS/"
		// prefix gives "Audio/p3.mp3", which is relative to content.opf.
		String href = iFolder.getProjectRelativePath().append(fileName).toString()
				.substring("OEBPS/".length());
		// Every character that is not a letter or digit becomes an underscore, so "p3.mp3" gets
		// the id "p3_mp3".
		String id = fileName.replaceAll("[^a-zA-Z0-9]", "_");
		
		boolean addToScripted = false; // mp3 는 scripted 가 아니다 (EPUBCheck OPF-012)
		boolean addToLinearNo = false;

		// The media type is worked out from the file name's extension by OpfNcxUpdater.
		OpfNcxUpdater.addFileToOpf(iFolder.getProject().getFile("OEBPS/content.opf"), id, href,
				OpfNcxUpdater.getMediaType(fileName), addSpine, addToScripted, addToLinearNo);
	}

	/**
	 * Opens a player for the row's recorded MP3, found in the audio folder, and shows the row's
	 * text with it.
	 */
	private void audioPlay(final PageElement pageElement) {
		System.out.println("여기에서 audioPlay 처리하기 > "+pageElement.getMp3FileName());
        String audioFile = EpubBuildUtil.getProjectAudioPath()+"/"+pageElement.getMp3FileName();
        Mp3PlayerDialog dialog = new Mp3PlayerDialog(tableViewer.getControl().getShell(), audioFile, pageElement.getContent());
        dialog.open();
	}
}
