/*
 * Lists the .epub files of the configured publish folder in a single-selection tree, with a search
 * box, a Reload button and a sort toggle. refreshTree reads the folder into allEpubFiles sorted by
 * modification time, and applyFilter narrows that cached list by the search text and passes the
 * result to the viewer as its input. Typing only refilters the cache, while Reload and the sort
 * button reread the folder. Double-clicking a file opens it in an EpubViewerDialog.
 */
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

public class EpubTreeViewerPart {
	
	private TreeViewer treeViewer;
	/**
	 * Flipped by the sort button. True puts the oldest file (smallest lastModified) first.
	 */
	private boolean sortAscending = true;
	private Text searchText;
	/**
	 * Unfiltered cache of the folder's files, which applyFilter reads on every keystroke without
	 * touching the disk.
	 */
	private List<File> allEpubFiles = new ArrayList<>();
	
	@PostConstruct
	public void createControls(Composite parent) {
		
		parent.setLayout(new GridLayout(1, false));

		searchText = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER);
		searchText.setMessage("파일명 검색...");
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Each edit refilters the cached list rather than rereading the folder.
		searchText.addModifyListener(e -> applyFilter());

		treeViewer = new TreeViewer(parent, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		treeViewer.getControl().setLayoutData(gd);
		treeViewer.setContentProvider(new EpubListContentProvider());
		treeViewer.setLabelProvider(new EpubListLabelProvider());
		//--------------------------------------------------------------------
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			    Object selected = selection.getFirstElement();
			    // Only File elements open a viewer, and other element types are ignored.
			    if (selected instanceof File epubFile) {
			    	Shell shell = Display.getDefault().getActiveShell();
			        EpubViewerDialog dialog = new EpubViewerDialog(shell, epubFile);
					
			        Color backgroundColor = new Color(shell.getDisplay(), 220, 235, 250);
				    dialog.setTitleAreaColor(backgroundColor.getRGB());
			        
			        dialog.open();
			    }
			}
		});
		//--------------------------------------------------------------------
		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing = 10;
		rowLayout.center = true;
		buttonComposite.setLayout(rowLayout);

		// 새로고침 버튼
		Button reloadButton = new Button(buttonComposite, SWT.PUSH);
		reloadButton.setText("Reload");
		reloadButton.addListener(SWT.Selection, e -> {
			refreshTree();
		});

		// 정렬 버튼
		Button sortButton = new Button(buttonComposite, SWT.PUSH);
		sortButton.setText("Sort: ASC");
		sortButton.addListener(SWT.Selection, e -> {
			// The direction is toggled before the reload so that getEpubFiles sorts with the new
			// direction.
			sortAscending = !sortAscending;
			sortButton.setText(sortAscending ? "Sort: ASC" : "Sort: DESC");
			refreshTree();
		});

		// Runs last because applyFilter needs both searchText and treeViewer to exist already.
		refreshTree(); // 초기 로딩
	}
	//--------------------------------------------------------------------------------------------------
	private void setTitleAreaImage(EpubViewerDialog dialog) {
	    try {
	        ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
	            "epubtest03", "resources/ad_banner_1280.jpg");
	        Image bgImage = descriptor.createImage();
	        dialog.setTitleImage(bgImage);
	
	        dialog.getShell().addListener(SWT.Dispose, e -> bgImage.dispose());
	    } catch (Exception e) {
	    }
	}

	
	//--------------------------------------------------------------------------------------------------
	
	/**
	 * 설정된 발행 경로에서 EPUB 파일들을 가져와 트리에 설정
	 */
	private void refreshTree() {
		
		// The path is read from preferences on every call, so a changed publish path takes effect
		// on the next reload.
		String path = EpubPreferenceManager.getInstance().getPublishFullPath();
		
	    getEpubFiles(path);
	    
	} // refreshTree

	private void getEpubFiles(String path) {
		
		File dir = new File(path);
	    if (!dir.exists() || !dir.isDirectory()) {
	    	allEpubFiles = Collections.emptyList();
	    }

	    // The extension match is case-insensitive, so BOOK.EPUB is included. For a missing folder
	    // listFiles returns null and the list ends up empty.
	    File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".epub"));
	    if (files == null) {
	    	allEpubFiles = Collections.emptyList();
	    } else {
	    	// For example, files modified at 100 and 200 come out as [100, 200] in ascending
	    	// order, while descending negates cmp and gives [200, 100].
	    	allEpubFiles = Arrays.stream(files).sorted((f1, f2) -> {
	    		int cmp = Long.compare(f1.lastModified(), f2.lastModified());
	    		return sortAscending ? cmp : -cmp;
	    	}).collect(Collectors.toList());
	    }

	    applyFilter(); // 필터 적용 후 다시 트리 갱신
		
	} // getEpubFiles
	
	@Focus
	public void setFocus() {
		
	}
	//--------------------------------------------------------------------------------------------------
	private void applyFilter() {
		
		// An empty keyword matches every name, because contains of an empty string is true. A
		// keyword of " Book " becomes "book" and matches MyBook.epub.
		String keyword = searchText.getText().trim().toLowerCase();
		List<File> filtered = allEpubFiles.stream()
				.filter(file -> file.getName().toLowerCase().contains(keyword))
				.collect(Collectors.toList());
		// The viewer gets a new list while allEpubFiles stays unchanged, so clearing the search
		// shows every file again.
		treeViewer.setInput(filtered);	
		
	} // applyFilter
	
	//--------------------------------------------------------------------------------------------------

} // class
