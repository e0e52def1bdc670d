package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.solution.dialogs.EpubViewerDialog;
import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.providers.EpubListContentProvider;
import kr.co.galnetra.epub.solution.providers.EpubListLabelProvider;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 *
 * Eclipse RCP(E4 Application Platform) 환경에서 설정된 출력 폴더의
 * EPUB 파일들을 트리 형태로 시각화하고, 다양한 사용자 인터랙션
 * (검색, 정렬, 새로고침, 더블클릭 뷰어 실행 등)을 제공하는 UI 컴포넌트입니다.
 *
  * 기능:
 * <ul>
 *   <li>EPUB 파일 목록 트리 출력</li>
 *   <li>파일 이름 기반 검색 필터 제공</li>
 *   <li>정렬 방향(오름/내림차순) 전환</li>
 *   <li>트리 항목 더블클릭 시 EPUB 뷰어 실행</li>
 *   <li>리로드 및 재정렬 버튼 제공</li>
 * </ul>
 *
 * 사용된 기술:
 * <ul>
 *   <li>SWT UI (TreeViewer, GridLayout, RowLayout 등)</li>
 *   <li>JFace Viewer 및 Provider 사용</li>
 *   <li>Java 8+ Streams API (파일 필터링 및 정렬)</li>
 *   <li>Eclipse Preferences (PreferenceStore 연동)</li>
 * </ul>
 */

public class EpubTreeViewerPart {

	/**
	 * UI 구성 요소
	 */
	private TreeViewer treeViewer; 				// EPUB 파일 목록을 보여줄 트리 컴포넌트
	/**
	 * Read only at load time by the comparator, so changing it needs a reload to take effect.
	 */
	private boolean sortAscending = true;		// 정렬 방향 (true: 오름차순, false: 내림차순)
	private Text searchText;					// 파일명 기반 검색 텍스트 입력 필드
	/**
	 * Sorted, unfiltered list from the publish folder. applyFilter narrows it without changing it.
	 */
	private List<File> allEpubFiles = new ArrayList<>();	// 출력 폴더에서 수집된 전체 EPUB 파일 목록

	@PostConstruct
	public void createControls(Composite parent) {
		/**
		 *  UI 트리 및 버튼 배치를 위한 기본 레이아웃 정의
	     * - GridLayout은 세로방향으로 요소를 쌓기 위해 설정됨 (열 1개)
		 */
		parent.setLayout(new GridLayout(1, false));

		/**
		 * 검색 텍스트 입력창: 사용자가 EPUB 파일 이름으로 필터링할 수 있도록 제공
		 */
		searchText = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER);
		searchText.setMessage("파일명 검색..."); 	// 안내 문구 추가
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// 검색 텍스트 변경 시 필터 적용
		searchText.addModifyListener(e -> applyFilter());

		/**
		 * TreeViewer: EPUB 파일 목록을 트리 형태로 출력하기 위한 컴포넌트
		 */
		treeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.BORDER);
		treeViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Content Provider: TreeViewer에서 데이터 구조를 제공하는 역할
		treeViewer.setContentProvider(new EpubListContentProvider());
		// Label Provider: 각 트리 요소에 표시될 텍스트 및 아이콘을 정의
		treeViewer.setLabelProvider(new EpubListLabelProvider());

		// 트리 항목 더블클릭 시 EPUB 파일을 열어주는 리스너 등록
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
	            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
	            Object selected = selection.getFirstElement();

	            // Tree elements are File objects directly, unlike the table part's EpubItem rows.
	            if (selected instanceof File epubFile) {
	                // EPUB 뷰어 다이얼로그 실행
	                Shell shell = Display.getDefault().getActiveShell();
	                EpubViewerDialog dialog = new EpubViewerDialog(shell, epubFile);
	                Color backgroundColor = new Color(shell.getDisplay(), 220, 235, 250);     // 연한 파란색 (틸블루 ++)
	                dialog.setTitleAreaColor(backgroundColor.getRGB());
	                dialog.open();
	            }			}
		});

		/**
		 * 하단 버튼 컴포넌트: 새로고침(Reload)과 정렬(Sort) 버튼 배치
		 */
		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing = 10;
		rowLayout.center = true;
		buttonComposite.setLayout(rowLayout);

		/**
		 * Reload 버튼 클릭 시, EPUB 트리 뷰 내용을 재로딩
		 */
		Button reloadButton = new Button(buttonComposite, SWT.PUSH);
		reloadButton.setText("Reload");
		reloadButton.addListener(SWT.Selection, e -> refreshTree());

		/**
		 * Sort 버튼: 정렬 방식을 오름차순 <-> 내림차순으로 토글
		 */
		Button sortButton = new Button(buttonComposite, SWT.PUSH);
		sortButton.setText("Sort: ASC");
		sortButton.addListener(SWT.Selection, e -> {
			// 정렬 방향 전환
			sortAscending = !sortAscending;
			// Reloads from disk because the order is only applied when files are read.
			sortButton.setText(sortAscending ? "Sort: ASC" : "Sort: DESC");
			// 트리 재정렬을 위해 refresh 호출
			refreshTree();
		});

		/**
		 * 트리 초기 로딩: 시작 시 EPUB 파일 목록을 불러와 트리에 출력
		 */
		refreshTree();
	}

    /**
     * EPUB 뷰어의 TitleArea에 배경 이미지 설정하는 유틸성 메서드
     * (현재는 미사용)
     */
	private void setTitleAreaImage(EpubViewerDialog dialog) {
        try {
            ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("epubtest03", "resources/ad_banner_1280.jpg");
            Image bgImage = descriptor.createImage();
            dialog.setTitleImage(bgImage);

            // 대화상자 종료 시 이미지 리소스 정리
            dialog.getShell().addListener(SWT.Dispose, e -> bgImage.dispose());
        } catch (Exception e) {
            // 예외 발생 시 이미지 미적용
        }
	}

	/**
	 * EPUB 목록 트리를 새로고침하고 정렬 및 필터 적용.
	 */
	private void refreshTree() {
		String path = EpubPreferenceManager.getInstance().getPublishFullPath();
		getEpubFiles(path);
	}

	/**
	 * 지정된 경로에서 EPUB 파일(.epub)을 탐색하여 리스트로 수집하고,
	 * 사용자 설정(정렬 기준, 검색 조건 등)에 따라 정렬 및 필터링을 적용한다.
	 *
	 * @param path EPUB 파일이 저장된 대상 디렉토리 경로
	 */
	private void getEpubFiles(String path) {

		File dir = new File(path);

		// 디렉토리가 존재하지 않거나 디렉토리가 아닌 경우 빈 리스트 설정
		if (!dir.exists() || !dir.isDirectory()) {
			// No return here. listFiles returns null for a missing path or non-directory, and the
			// null branch below yields the empty list.
			allEpubFiles = Collections.emptyList();
		}

		// 확장자가 .epub인 파일만 필터링하여 파일 목록을 가져옴
		File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".epub"));

		if (files == null) {
			// 파일 목록이 null인 경우 빈 리스트 설정
			allEpubFiles = Collections.emptyList();
		} else {
			// 수정 시간을 기준으로 정렬 (오름차순 or 내림차순은 sortAscending 값에 따라 결정됨)
			allEpubFiles = Arrays.stream(files)
					.sorted((f1, f2) -> {
						// Negating reverses the order. Equal timestamps keep the order listFiles
						// returned, which has no guaranteed order.
						int cmp = Long.compare(f1.lastModified(), f2.lastModified());
						return sortAscending ? cmp : -cmp; // 오름차순 / 내림차순 선택
					})
					.collect(Collectors.toList());
		}

		// 필터 조건에 따라 UI에 적용 (예: 검색어 기반 필터링)
		applyFilter();
	}

	@Focus
	public void setFocus() {
		// 초점 설정 (현재는 특별한 처리 없음)
	}

	/**
	 * 검색어 기준 필터링 후 트리에 반영.
	 */
	private void applyFilter() {
		// 사용자가 입력한 검색 키워드, 대소문자 무시를 위해 소문자로 변환 및 공백 제거
		String keyword = searchText.getText().trim().toLowerCase();

		// 전체 EPUB 파일 목록에서 키워드를 포함하는 항목만 필터링
		List<File> filtered = allEpubFiles.stream()
				.filter(file -> file.getName().toLowerCase().contains(keyword))
				.collect(Collectors.toList());

		// 필터링된 결과를 트리 뷰에 반영 (트리의 input을 갱신)
		treeViewer.setInput(filtered);
	}

}
