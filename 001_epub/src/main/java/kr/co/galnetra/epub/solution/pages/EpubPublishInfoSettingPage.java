/*
 * Builds an SWT settings page in three resizable panes: a label menu on the left, stacked setting
 * forms in the middle and a Browser preview on the right. The publication-info fields start from
 * EpubPreferenceManager values, and each edit re-renders a fixed XHTML template into the Browser
 * with the field values and the stored page color. The page-color form keeps its valid hex under
 * the preference key "page.color.bg", which both the preview and the save step read back. Saving
 * checks the date, writes the fields to preferences and rewrites the background-color variable in
 * three project CSS files.
 */
package kr.co.galnetra.epub.solution.pages;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.ui.TemplateItem;
import kr.co.galnetra.epub.solution.utils.CommonUtil;
import kr.co.galnetra.epub.solution.utils.EpubDialogUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.ResourceUtil;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.Preferences;

/**
 * E4 dependency injection can create this class; the Shell is injected, and createControls runs
 * after construction to build the whole page.
 */
@Creatable
public class EpubPublishInfoSettingPage {

	private Preferences prefs;
	
	private Composite rightContainer;      // 우측 컨테이너
	/**
	 * The form shown in the middle pane is whichever composite is set as this layout's topControl;
	 * showRight and createRightForm are the only places that change it.
	 */
	private StackLayout rightStack;        // 우측 스택 레이아웃
	private Composite publishForm;        // 출판정보 설정 폼
	private Composite xhtmlForm;          // xhtml 설정 폼
	private Composite fontForm;           // 폰트 설정 폼

	// 좌측 메뉴 라벨(CLabel 대신 Label 사용)
	private Label menuPublishInfo;
	private Label menuXhtmlInfo;
	private Label menuFontInfo;
	
	// 좌측 메뉴 라벨용 색상 캐시
	private Color white;
	/**
	 * menuHover, menuSelected and menuFont are created in createLeftTreeViewer and disposed when
	 * the left pane is disposed; menuNormalBg is a system color, so it is never disposed here.
	 */
	private Color menuHover;
	private Color menuSelected;
	private Color menuNormalBg;
	private Font menuFont;

	/**
	 * Owned by applyPreviewColor, which disposes the previous instance each time it creates a new
	 * one for a valid hex.
	 */
	private Color previewColor;
	
	/**
	 * These text fields are read by both showPreview and savePublishInfo, so they must exist
	 * before either runs.
	 */
	private Text bookTitleText;
	private Text publishingHouseNameText;
	private Text publisherNameText;
	private Text publishingHouseAddrText;
	private Text publishingHouseTelText;
	private Text publishingHouseEmailText;
	private Text isbnText;
	private Text publishDateText;
	private Text backgroundColor;
	private Browser browser;        // 미리보기용 브라우저
	
	/**
	 * Rebuilt on every showPreview call with the same fixed template file.
	 */
	private TemplateItem selectedTemplateItem;
	
	/**
	 * A one-element array lets the anonymous date listener refer to itself, so it can remove and
	 * re-register itself while it rewrites the field.
	 */
	ModifyListener[] modifyHolder = new ModifyListener[1];
	
	@Inject
	Shell shell;

	/**
	 * The order of the three create calls sets the left-to-right order of the sash panes, which
	 * setWeights then sizes in the ratio 15:35:50.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		
		// Fetches the instance-scope preference node for the bundle id
		// "kr.co.galnetra.epub.solution".
		prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

		parent.setLayout(new FillLayout());

		// 좌 : 메뉴 / 중 : 폼 / 우 : 미리보기
		SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// 좌측 메뉴
		createLeftTreeViewer(sashForm);
		// 우측 설정 화면
		createRightForm(sashForm);
		// 우측 미리보기
		createPreview(sashForm);
		
		// 좌측 : 중앙 : 우측
		sashForm.setWeights(new int[] { 15, 35, 50 });
	}

	/**
	 * Builds the left menu from three plain Labels. It creates the menu colors and font before
	 * styling the labels, because styleAsMenu reads those fields.
	 */
	private void createLeftTreeViewer(Composite parent) {
		Composite left = new Composite(parent, SWT.BORDER);
		left.setLayout(new GridLayout());
		
		// 왼쪽 메뉴 색상/폰트
		Display display = parent.getDisplay();
		// This local shadows the field of the same name. It is a system color, so the dispose
		// listener below leaves it alone.
		Color white = display.getSystemColor(SWT.COLOR_WHITE);
		this.menuNormalBg = white;
		this.menuHover = new Color(display, 240, 245, 250); // 연한 블루계열 하이라이트
		this.menuSelected = new Color(display, 220, 235, 250); // 살짝 더 진하게
		this.menuFont = new Font(display, "Segoe UI", 10, SWT.BOLD);
		
		// 좌측 메뉴 배경을 흰색으로
		left.setBackground(white);

		// 출판정보 
		menuPublishInfo = new Label(left, SWT.NONE);
		menuPublishInfo.setText("출판정보");
		styleAsMenu(menuPublishInfo);
		
		// 페이지설정
		menuXhtmlInfo = new Label(left, SWT.NONE);
		menuXhtmlInfo.setText("페이지설정");
		styleAsMenu(menuXhtmlInfo);
		
		// 폰트설정
		menuFontInfo = new Label(left, SWT.NONE);
		menuFontInfo.setText("폰트설정");
		styleAsMenu(menuFontInfo);

		// Each click marks its label as selected and then switches the middle pane by key.
		attachMenuBehavior(menuPublishInfo, () -> showRight("publish"));
		attachMenuBehavior(menuXhtmlInfo,  () -> showRight("xhtml"));
		attachMenuBehavior(menuFontInfo,  () -> showRight("font"));

		// 초기 상태
		selectMenu(menuPublishInfo);
		showRight("publish");
		
		// Label은 컨트롤 dispose 시 자동 정리되지만, 직접 만든 Color/Font는 안전하게 dispose
		left.addListener(SWT.Dispose, e -> {
			if (menuHover != null && !menuHover.isDisposed()) menuHover.dispose();
			if (menuSelected != null && !menuSelected.isDisposed()) menuSelected.dispose();
			if (menuFont != null && !menuFont.isDisposed()) menuFont.dispose();
		});
	}
	
	/** 좌측 라벨을 '메뉴' 스타일로 보이게 */
	private void styleAsMenu(Label lbl) {
		lbl.setBackground(menuNormalBg);
		lbl.setFont(menuFont);
		lbl.setCursor(lbl.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		// Horizontal FILL with grab makes the label span the full width, so the hover and selected
		// backgrounds cover the whole row.
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.verticalIndent = 6;
		gd.horizontalIndent = 8;
		lbl.setLayoutData(gd);
		
	}

	/**
	 * 좌측 라벨을 메뉴처럼 동작하게 함: - 한 번 클릭하면 selectMenu()로 선택 상태 유지 - 나머지
	 * 메뉴는 normal 스타일로 돌아옴 → "계속 선택되어 있는 것처럼" 보임
	 */
	private void attachMenuBehavior(Label lbl, Runnable onClick) {
		// hover 스타일 (selected가 아닐 때만)
		lbl.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				// An identity check against Boolean.TRUE works because selectMenu stores that
				// constant. A label that has never been selected has null data and also counts as
				// not selected.
				if (lbl.getData("selected") != Boolean.TRUE) {
					lbl.setBackground(menuHover);
				}
			}

			@Override
			public void mouseExit(MouseEvent e) {
				if (lbl.getData("selected") != Boolean.TRUE) {
					lbl.setBackground(menuNormalBg);
				}
			}
		});
		lbl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				selectMenu(lbl);
				onClick.run();
			}
		});
	}

	/** 좌측 메뉴 중 하나를 '선택 상태'로 만들고 나머지는 초기화 */
	private void selectMenu(Label selected) {
		for (Label lbl : new Label[] { menuPublishInfo, menuXhtmlInfo, menuFontInfo }) {
			if (lbl != null && !lbl.isDisposed()) {
				lbl.setData("selected", Boolean.FALSE);
				lbl.setBackground(menuNormalBg);
			}
		}
		selected.setData("selected", Boolean.TRUE);
		selected.setBackground(menuSelected);
	}

	/** 우측 폼을 전환 */
	private void showRight(String key) {
		if (rightContainer == null || rightContainer.isDisposed()) {
			return;
		}
		switch (key) {
		case "publish":
			rightStack.topControl = publishForm;
			break;
		case "xhtml":
			rightStack.topControl = xhtmlForm;
			break;
		case "font":
			rightStack.topControl = fontForm;
			break;
		}
		rightContainer.layout(true, true);
	}

	/** 우측 설정 화면(스택형으로 여러 폼을 전환) */
	private void createRightForm(Composite parent) {
		rightContainer = new Composite(parent, SWT.NONE);
		rightStack = new StackLayout();
		rightContainer.setLayout(rightStack);

		// 출판정보
		publishForm = createPublishForm(rightContainer);
		// xhtml 파일정보
		xhtmlForm = createXhtmlForm(rightContainer);

		// 기본: 출판정보
		rightStack.topControl = publishForm;
		rightContainer.layout(true, true);
	}

	// ===== 출판정보 폼 =====
	private Composite createPublishForm(Composite parent) {
		// A separate Color is created for this form's background. The labels share it so they
		// blend with the container.
		Color backgroundColor = new Color(parent.getDisplay(), 220, 235, 250);
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		container.setBackground(backgroundColor);

		// 책제목
		Label bookTitleLabel = new Label(container, SWT.NONE);
		bookTitleLabel.setText("책제목");
		bookTitleLabel.setBackground(backgroundColor);
		bookTitleText = new Text(container, SWT.BORDER);
		bookTitleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		bookTitleText.setText(EpubPreferenceManager.getInstance().getProjectBookTitle());
		bookTitleText.addModifyListener(e -> showPreview());

		// 출판사
		Label publishingHouseLabel = new Label(container, SWT.NONE);
		publishingHouseLabel.setText("출판사");
		publishingHouseLabel.setBackground(backgroundColor);
		publishingHouseNameText = new Text(container, SWT.BORDER);
		publishingHouseNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publishingHouseNameText.setText(EpubPreferenceManager.getInstance().getProjectPublishingHouseName());
		publishingHouseNameText.addModifyListener(e -> showPreview());

		// 발행인
		Label publisherNameLabel = new Label(container, SWT.NONE);
		publisherNameLabel.setText("발행인");
		publisherNameLabel.setBackground(backgroundColor);
		publisherNameText = new Text(container, SWT.BORDER);
		publisherNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publisherNameText.setText(EpubPreferenceManager.getInstance().getProjectPublisherName());
		publisherNameText.addModifyListener(e -> showPreview());

		// 주소
		Label publishingHouseAddrLabel = new Label(container, SWT.NONE);
		publishingHouseAddrLabel.setText("주소");
		publishingHouseAddrLabel.setBackground(backgroundColor);
		publishingHouseAddrText = new Text(container, SWT.BORDER);
		publishingHouseAddrText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publishingHouseAddrText.setText(EpubPreferenceManager.getInstance().getProjectPublishingHouseAddr());
		publishingHouseAddrText.addModifyListener(e -> showPreview());

		// 전화
		Label publishingHouseTelLebel = new Label(container, SWT.NONE);
		publishingHouseTelLebel.setText("전화");
		publishingHouseTelLebel.setBackground(backgroundColor);
		publishingHouseTelText = new Text(container, SWT.BORDER);
		publishingHouseTelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publishingHouseTelText.setText(EpubPreferenceManager.getInstance().getProjectPublishingHouseTel());
		publishingHouseTelText.addModifyListener(e -> showPreview());

		// 이메일
		Label publishingHouseEmailLebel = new Label(container, SWT.NONE);
		publishingHouseEmailLebel.setText("이메일");
		publishingHouseEmailLebel.setBackground(backgroundColor);
		publishingHouseEmailText = new Text(container, SWT.BORDER);
		publishingHouseEmailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		publishingHouseEmailText.setText(EpubPreferenceManager.getInstance().getProjectPublishingHouseEmail());
		publishingHouseEmailText.addModifyListener(e -> showPreview());

		// ISBN
		Label isbnLebel = new Label(container, SWT.NONE);
		isbnLebel.setText("ISBN");
		isbnLebel.setBackground(backgroundColor);
		isbnText = new Text(container, SWT.BORDER);
		isbnText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		isbnText.setText(EpubPreferenceManager.getInstance().getProjectPublishingISBN());
		isbnText.addModifyListener(e -> showPreview());

		// 발행일
		Label publishDateLebel = new Label(container, SWT.NONE);
		publishDateLebel.setText("발행일");
		publishDateLebel.setBackground(backgroundColor);
		publishDateText = new Text(container, SWT.BORDER);
		// Spans one column only, which leaves the third cell of the row for the date picker.
		publishDateText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		publishDateText.setText(EpubPreferenceManager.getInstance().getProjectPublishingDate());
		publishDateText.setMessage("yyyy-MM-dd");
		
		// Rewrites the date field on each change. Non-digits are stripped and the digits are
		// grouped as 4-2-2, with anything past eight digits dropped; for example, "12345" becomes
		// "1234-5" and "123456789" becomes "1234-56-78".
		modifyHolder[0] =  new ModifyListener() {
		    @Override
		    public void modifyText(ModifyEvent e) {
		    	publishDateText.removeModifyListener(modifyHolder[0]); // 잠시 리스너 제거 → 무한루프 방지
		        
		    	String raw = publishDateText.getText().replaceAll("[^\\d]", ""); // 숫자만 남김
		        StringBuilder formatted = new StringBuilder();

		        if (raw.length() > 4) {
		            formatted.append(raw.substring(0, 4)).append("-");
		            if (raw.length() > 6) {
		                formatted.append(raw.substring(4, 6)).append("-");
		                formatted.append(raw.substring(6, Math.min(8, raw.length())));
		            } else {
		                formatted.append(raw.substring(4));
		            }
		        } else {
		            formatted.append(raw);
		        }

		        // 텍스트 교체
		        String formattedText = formatted.toString();
		        // setText fires modify events again. Because the listener was removed first, this
		        // call does not re-enter the method.
		        publishDateText.setText(formattedText);
		        publishDateText.setSelection(formatted.length()); // 커서 맨 끝으로
		        publishDateText.addModifyListener(modifyHolder[0]); // 리스너 다시 등록
		        
		        boolean valid = false;

		        // yyyy-MM-dd 형식 + LocalDate 검사
		        if (formattedText.matches("\\d{4}-\\d{2}-\\d{2}")) {
		            try {
		                LocalDate.parse(formattedText, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		                valid = true;
		            } catch (DateTimeParseException ex) {
		                valid = false;
		            }
		        }

		        // 색상 변경
		        publishDateText.setForeground(Display.getCurrent().getSystemColor(
		            valid ? SWT.COLOR_BLACK : SWT.COLOR_RED));
		        
		        // The preview refreshes even when the date is invalid, showing whatever text is in
		        // the field.
		        showPreview();
		    }
		};
		publishDateText.addModifyListener(modifyHolder[0]);

		// 날짜 달력 선택 버튼
		DateTime publishDatePicker = new DateTime(container, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		GridData pickerLayout = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		pickerLayout.widthHint = 20; // 너비 고정
		publishDatePicker.setLayoutData(pickerLayout);
		publishDatePicker.addListener(SWT.Selection, e -> {
		    int year = publishDatePicker.getYear();
		    int month = publishDatePicker.getMonth() + 1; // 0~11 → 1~12
		    int day = publishDatePicker.getDay();
		    
		    LocalDate selectedDate = LocalDate.of(year, month, day);
		    String formatted = selectedDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		    publishDateText.setText(formatted);
		});
		
		// 미리보기
		Button previewBtn = new Button(container, SWT.PUSH);
		previewBtn.setText("미리보기");
		previewBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		previewBtn.addListener(SWT.Selection, e -> showPreview());

		// 버튼영역
		// 구분선
		Label separator = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// 왼쪽 여백 채우기
		new Label(container, SWT.NONE);

		// 저장(우측 정렬)
		Button saveBtn = new Button(container, SWT.PUSH);
		saveBtn.setText("저장");
		GridData btnData = new GridData();
		btnData.horizontalSpan = 2;
		btnData.horizontalAlignment = SWT.END;
		saveBtn.setLayoutData(btnData);
		saveBtn.addListener(SWT.Selection, e -> savePublishInfo());

		return container;
	}

	// ===== xhtml 폼 =====
	private Composite createXhtmlForm(Composite parent) {
		Color bgColor = new Color(parent.getDisplay(), 235, 240, 250);
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false)); 
		container.setBackground(bgColor);

		// 1행: 라벨 + 텍스트 + 버튼
		Label bgLabel = new Label(container, SWT.NONE);
		bgLabel.setText("배경색 (#RRGGBB)");
		bgLabel.setBackground(bgColor);

		Text txtBgColor = new Text(container, SWT.BORDER);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		txtBgColor.setLayoutData(textData);

		Button btnPick = new Button(container, SWT.PUSH);
		btnPick.setText("선택...");

		// 2행: 미리보기 + 색 표시 바(남은 두 칸을 사용)
		Label previewLabel = new Label(container, SWT.NONE);
		previewLabel.setText("미리보기");
		previewLabel.setBackground(bgColor);
		Label preview = new Label(container, SWT.BORDER);
		GridData gdPreview = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdPreview.horizontalSpan = 2;
		gdPreview.heightHint = 28;
		preview.setLayoutData(gdPreview);
		preview.setText("  "); // 비어 있으면 높이 안 잡히는 경우가 있어서 최소 텍스트 둠
		preview.setToolTipText("클릭하여 색상 선택");
		
		// 미리보기
		Button previewBtn = new Button(container, SWT.PUSH);
		previewBtn.setText("미리보기");
		previewBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		previewBtn.addListener(SWT.Selection, e -> showPreview());
		
		// 버튼영역
		// 구분선
		Label separator = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// 왼쪽 여백 채우기
		new Label(container, SWT.NONE);

		// 저장(우측 정렬)
		Button saveBtn = new Button(container, SWT.PUSH);
		saveBtn.setText("저장");
		GridData btnData = new GridData();
		btnData.horizontalSpan = 2;
		btnData.horizontalAlignment = SWT.END;
		saveBtn.setLayoutData(btnData);
		// Saving here runs the same savePublishInfo as the publication form, so an invalid publish
		// date also stops the CSS color rewrite.
		saveBtn.addListener(SWT.Selection, e -> {
			savePublishInfo();
		});

		// 초기값 복원 + 미리보기 적용
		String initial = EpubPreferenceManager.getInstance().get("page.color.bg", "#E6F0FF"); // 없으면 기본값
		// The modify listener is not registered yet, so the initial value is applied explicitly on
		// the next line.
		txtBgColor.setText(initial);
		applyPreviewColor(preview, initial);

		// 텍스트가 바뀌면 자동 검증 + 미리보기 + prefs 저장
		txtBgColor.addModifyListener(e -> {
			String hex = txtBgColor.getText().trim();
			applyPreviewColor(preview, hex);
		});

		// 버튼/미리보기 클릭 → 색상 선택
		Listener openPicker = ev -> {
			String chosen = openColorDialogGetHex(container.getShell(), txtBgColor.getText().trim());
			if (chosen != null) {
				txtBgColor.setText(chosen);
				EpubPreferenceManager.getInstance().put("page.color.bg", chosen);
			}
		};
		btnPick.addListener(SWT.Selection, openPicker);
		// The color bar reacts to MouseDown, so a click on it opens the same picker as the button.
		preview.addListener(SWT.MouseDown, openPicker);

		// 접근성/도움말
		txtBgColor.setToolTipText("#RRGGBB 형식 (예: #1E90FF)");
		btnPick.setToolTipText("색상 선택 대화상자 열기");

		// 폼 닫힐 때 Color 해제 (container 배경에서 꺼냄)
	    container.addListener(SWT.Dispose, e -> {
	    	Color bg = container.getBackground();
	        if (bg != null && !bg.isDisposed()) {
	            bg.dispose();
	        }
	    });
		
		return container;
	}

	// ===== 우측 미리보기 =====
	private void createPreview(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		// 실제 브라우저 컨트롤: XHTML/HTML 로딩
		browser = new Browser(container, SWT.BORDER);
		GridData browserData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		browser.setLayoutData(browserData);

		// 초기 표시 텍스트
		browser.setText("<p>출판사 정보를 입력하고, 미리보기 버튼을 눌러주세요.</p>");
		
		// 미리보기 배경색상 적용하기
		applyPreviewBackground(EpubPreferenceManager.getInstance().get("page.color.bg", "#ffffff"));
	}

	/**
	 * Renders the preview. It loads publisher_template1.xhtml from the bundle, passes the trimmed
	 * field values to CommonUtil.replaceVariables, adjusts style paths against the project path
	 * and injects the stored background color before the result goes into the Browser. Every
	 * field's modify listener calls it, so it runs on each keystroke.
	 */
	private void showPreview() {
		System.out.println("showPreview()");
		
		String fileName = "publisher_template1.xhtml";
		String displayName = "템플릿1-기본형";
		String categoryName = "publish";
		selectedTemplateItem = new TemplateItem(fileName, displayName, categoryName);
		if (selectedTemplateItem == null) {
			browser.setText("<p>먼저 템플릿을 선택하세요.</p>");
			return;
		}
		System.out.println("fileName : " + fileName);
		if (fileName == null) {
			browser.setText("<p>유효하지 않은 템플릿입니다.</p>");
			return;
		}

		// 입력 필드 값 가져오기
		String bookTitle = bookTitleText.getText().trim();
		String publishingHouse = publishingHouseNameText.getText().trim();
		String publisherName = publisherNameText.getText().trim();
		String publishingHouseAddr = publishingHouseAddrText.getText().trim();
		String publishingHouseTel = publishingHouseTelText.getText().trim();
		String publishingHouseEmail = publishingHouseEmailText.getText().trim();
		String isbn = isbnText.getText().trim();
		String publishDate = publishDateText.getText().trim();

		String templateHtml = ResourceUtil.loadFromBundle("resources/templates/publisher", fileName);
		// 변수 치환
		Map<String, String> values = new HashMap<>();
		// The map keys are the placeholder names that CommonUtil.replaceVariables receives,
		// matching the form's Korean labels.
		values.put("책제목", bookTitle);
		values.put("출판사", publishingHouse);
		values.put("발행인", (publisherName == null ? "" : publisherName));
		values.put("주소", publishingHouseAddr);
		values.put("전화", publishingHouseTel);
		values.put("이메일", publishingHouseEmail);
		values.put("ISBN", isbn);
		values.put("발행일", publishDate);

		String renderedHtml = CommonUtil.replaceVariables(templateHtml, values);

		// 상대경로 보정
		String projectFullPath = EpubBuildUtil.getProjectFullPath();
		String resultHtmlContent = CommonUtil.changeStylePath(projectFullPath, renderedHtml);
		
		// preference 에 저장된 배경색을 가져와서 미리보기 영역의 배경화면 색상을 변경해준다.
		String hexBgColor = EpubPreferenceManager.getInstance().get("page.color.bg", "#ffffff");
		System.out.println("showPreview() hexBgColor : " + hexBgColor);
		resultHtmlContent = applyPreviewBackgroundColor(hexBgColor, resultHtmlContent);
		
		//  미리보기 생성
		browser.setText(resultHtmlContent);
	}
	
	/**
	 * Checks the date before writing anything. An invalid date shows a message and returns,
	 * leaving every preference and CSS file untouched. Otherwise it writes eight preference keys
	 * and then rewrites the three CSS files with the stored page color.
	 */
	private void savePublishInfo() {

		// 입력 필드 값 가져오기
		String bookTitle = bookTitleText.getText().trim();
		String publishingHouseName = publishingHouseNameText.getText().trim();
		String publisherName = publisherNameText.getText().trim();
		String publishingHouseAddr = publishingHouseAddrText.getText().trim();
		String publishingHouseTel = publishingHouseTelText.getText().trim();
		String publishingHouseEmail = publishingHouseEmailText.getText().trim();
		String publishISBN = isbnText.getText().trim();
		String publishDate = publishDateText.getText().trim(); // 형식: yyyy-MM-dd
		
		// 날짜 유효성 검사
		boolean valid = false;

		// yyyy-MM-dd 형식 + LocalDate 검사
		if (publishDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
		    try {
		        LocalDate.parse(publishDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		        valid = true;
		    } catch (DateTimeParseException ex) {
		        valid = false;
		    }
		}

		if(!valid) {
			EpubDialogUtil.showMessageBox(shell, "날짜가 유효하지 않습니다.");
			return;
		}
		
		EpubPreferenceManager.getInstance().put("ebook_project_book_title", bookTitle);
		EpubPreferenceManager.getInstance().put("ebook_project_publish_house_name", publishingHouseName);
		EpubPreferenceManager.getInstance().put("ebook_project_publisher_name", publisherName);
		EpubPreferenceManager.getInstance().put("ebook_project_publish_house_addr", publishingHouseAddr);
		EpubPreferenceManager.getInstance().put("ebook_project_publish_house_tel", publishingHouseTel);
		EpubPreferenceManager.getInstance().put("ebook_project_publish_house_email", publishingHouseEmail);
		EpubPreferenceManager.getInstance().put("ebook_project_publish_isbn", publishISBN);
		EpubPreferenceManager.getInstance().put("ebook_project_publish_date", publishDate);
		
		String hexBgColor = EpubPreferenceManager.getInstance().get("page.color.bg", "#ffffff");
		
		// css 배경색 갱신
		String style1CSS = EpubBuildUtil.getProjectOEBPSCSSFile("style1.css");
		String navCSS = EpubBuildUtil.getProjectOEBPSCSSFile("nav.css");
		String quizCSS = EpubBuildUtil.getProjectOEBPSCSSFile("quiz.css");
		
		Path styleCSSFile = Path.of(style1CSS);
		Path navCSSFile = Path.of(navCSS);
		Path quizCSSFile = Path.of(quizCSS);
		// The three updates share one try block, so an IOException on one file skips the files
		// after it, and the error is only printed.
		try {
			updateBackgroundColor(styleCSSFile, hexBgColor);
			updateBackgroundColor(navCSSFile, hexBgColor);
			updateBackgroundColor(quizCSSFile, hexBgColor);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// xhtml 배경색 변경
	private RGB parseHexToRGB(String hex) {
		if (hex == null)
			return null;
		String s = hex.trim();
		if (!s.matches("^#([A-Fa-f0-9]{6})$"))
			return null; // RRGGBB만 허용
		int r = Integer.parseInt(s.substring(1, 3), 16);
		int g = Integer.parseInt(s.substring(3, 5), 16);
		int b = Integer.parseInt(s.substring(5, 7), 16);
		return new RGB(r, g, b);
	}

	/**
	 * Formats each channel as two uppercase hex digits; for example, (30, 144, 255) becomes
	 * "#1E90FF".
	 */
	private String rgbToHex(RGB rgb) {
		if (rgb == null)
			return null;
		return String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue);
	}

	/** 미리보기 라벨 배경색을 hex로 교체 + 글자색 대비 유지 */
	private void applyPreviewColor(Label preview, String hex) {
		RGB rgb = parseHexToRGB(hex);
		Display d = preview.getDisplay();
		if (rgb != null) {
			// 기존 색 해제 후 새 Color 생성
			if (previewColor != null && !previewColor.isDisposed())
				previewColor.dispose();
			previewColor = new Color(d, rgb);
			EpubPreferenceManager.getInstance().put("page.color.bg", rgbToHex(rgb));
			preview.setBackground(previewColor);
			preview.setText("  " + rgbToHex(rgb)); // 사람이 읽기 좋게
			// 글자색 대비
			preview.setForeground(d.getSystemColor(SWT.COLOR_BLACK));
			preview.setToolTipText("배경색: " + rgbToHex(rgb));
		} else {
			// 유효하지 않으면 안내
			preview.setBackground(d.getSystemColor(SWT.COLOR_WHITE));
			preview.setForeground(d.getSystemColor(SWT.COLOR_RED));
			preview.setText("  유효하지 않은 색상 (#RRGGBB)");
			preview.setToolTipText("예: #1E90FF");
		}
	}

	/** ColorDialog 열기 → 선택된 색을 #RRGGBB로 반환(취소 시 null) */
	private String openColorDialogGetHex(Shell parentShell, String currentHex) {
		ColorDialog dlg = new ColorDialog(parentShell);
		// 기존값이 유효하면 초기 선택 적용
		RGB cur = parseHexToRGB(currentHex);
		if (cur != null)
			dlg.setRGB(cur);
		RGB picked = dlg.open();
		if (picked == null)
			return null;// 취소
		return rgbToHex(picked);
	}
	
	/**
	 * Uses the same pattern as parseHexToRGB, and null returns false.
	 */
	private boolean isValidHex(String hex) {
	    return hex != null && hex.trim().matches("^#([A-Fa-f0-9]{6})$");
	}

	/**
	 * 미리보기 배경색을 :root CSS 변수(--background-color)로 갱신
	 */
	private void applyPreviewBackground(String hex) {
	    if (browser == null || browser.isDisposed()) return;
	    String color = isValidHex(hex) ? hex : "#FFFFFF"; // 유효하지 않으면 기본 흰색
	    String js = "try { document.documentElement.style.setProperty('--background-color', '" + color + "'); } catch(e) { console.error(e); }"; // CSS 변수 제어
	    browser.execute(js); // 브라우저에서 자바스크립트 실행
	}
	
	/**
	 * String.replace inserts the style before every "</head>" occurrence. Content without
	 * "</head>" comes back unchanged, and the hex is inserted without checking.
	 */
	private String applyPreviewBackgroundColor(String hexColor, String resultHtmlContent) {
		// CSS 변수로 배경색 지정
	    String style = "<style>:root { --background-color: " + hexColor + "; }</style>";

	    // </head> 바로 앞에 삽입
	    resultHtmlContent = resultHtmlContent.replace("</head>", style + "</head>");
	  
	    return resultHtmlContent;
	}
	
	/**
	 * CSS 파일에서 --background-color 값을 새 색상으로 교체
	 */
	public static void updateBackgroundColor(Path cssFile, String newHex) throws IOException {
		if (!newHex.startsWith("#")) {
			newHex = "#" + newHex;
		}
		String content = Files.readString(cssFile, StandardCharsets.UTF_8);

		String updated = content.replaceAll("--background-color:\\s*#[0-9a-fA-F]{6};",
				"--background-color: " + newHex + ";");

		Files.writeString(cssFile, updated, StandardCharsets.UTF_8);
	}
	
}
