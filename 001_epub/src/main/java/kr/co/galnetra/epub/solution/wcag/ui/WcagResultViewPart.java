/*
 * Shows WCAG check results in a table and lets the user jump from an issue to its place in the
 * file, or generate a report. Results may arrive before or after the controls exist. setResult
 * stores the project and issues, and createControls raises viewerReady once the view is built.
 * Both then call applyPendingIfAny, which sets the table input on the UI queue. A double-click
 * resolves the issue's file in the stored project, derives an anchor id, selector and level, and
 * hands them to EditorJumpService.openAndJump.
 */
package kr.co.galnetra.epub.solution.wcag.ui;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.List;

import kr.co.galnetra.epub.solution.parts.GomsLogPart;
import kr.co.galnetra.epub.solution.utils.EpubDialogUtil;
import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;
import kr.co.galnetra.epub.solution.wcag.model.WcagType;
import kr.co.galnetra.epub.solution.wcag.service.WcagReportService;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;

public class WcagResultViewPart
{
	@Inject private MApplication app;
	@Inject private EPartService partService;
	@Inject private EModelService modelService;

	private TableViewer viewer;

	/**
	 * Kept after the table is filled, because each double-click resolves issue files against this
	 * project.
	 */
	private IProject pendingProject;
	private List<WcagIssue> pendingIssues;

	// WCAG 결과 뷰 준비 여부 플래그
	private volatile boolean viewerReady = false;

	@PostConstruct
	public void createControls(Composite parent)
	{
		// 루트 레이아웃: 세로로 2영역(테이블 / 하단 액션바)
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 6;
		parent.setLayout(layout);

		// 1) WCAG 이슈 테이블
		viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		viewer.setContentProvider(ArrayContentProvider.getInstance());
		createColumns(viewer);

		// 2) 하단 버튼 바
		Composite bottomBar = new Composite(parent, SWT.NONE);
		bottomBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

		GridLayout bl = new GridLayout(2, true);
		bl.marginWidth = 8;
		bl.marginHeight = 8;
		bl.horizontalSpacing = 10;
		bottomBar.setLayout(bl);

		Button btnFree = new Button(bottomBar, SWT.PUSH);
		btnFree.setText("무료 보고서 생성");
		btnFree.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button btnPaid = new Button(bottomBar, SWT.PUSH);
		btnPaid.setText("유료 보고서 생성");
		btnPaid.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Report failures are shown with the exception message instead of propagating out of the
		// listener.
		btnFree.addListener(SWT.Selection, e ->
		{
			try
			{
				createReport(WcagType.FREE);
			}
			catch (Exception ex)
			{
				EpubDialogUtil.showErrorMessageDailog("무료 보고서 생성 오류", ex.getMessage());
			}
		});

		btnPaid.addListener(SWT.Selection, e ->
		{
			try
			{
				createReport(WcagType.PAID);
			}
			catch (Exception ex)
			{
				EpubDialogUtil.showErrorMessageDailog("유료 보고서 생성 오류", ex.getMessage());
			}
		});

		// 더블클릭 -> EditorJumpService.openAndJump(...)
		viewer.addDoubleClickListener(event ->
		{
			// The table has no SWT.MULTI flag, so only one row can be selected; anything that is
			// not a WcagIssue is ignored.
			Object sel = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (!(sel instanceof WcagIssue issue))
				return;

			IProject project = pendingProject;
			if (project == null)
				return;

			GomsLogPart.log(safe(issue.file));

			// issue.file is taken as a path relative to the project; a missing file ends the jump.
			IFile file = project.getFile(safe(issue.file));
			if (file == null || !file.exists())
				return;

			String anchorId = safe(issue.anchorId);
			String target = safe(issue.target);
			// An empty anchorId falls back to an id in the target: target "#fig1" gives anchorId
			// "fig1", while target "p.note" leaves it empty.
			if (anchorId.isBlank())
				anchorId = extractAnchorId(target); // "#id"면 anchorId로 치환

			// The level passed on is the status enum name, or empty when there is no status.
			String level = issue.status != null ? issue.status.name() : "";

			// 점프 서비스 호출
			String selectorOrTarget = (anchorId != null && !anchorId.isBlank()) ? ("#" + anchorId) : issue.target;
			// With an anchor the selector is rebuilt as "#fig1"; otherwise the raw target goes on,
			// which may be null or a non-id selector that the jump service discards.
			EditorJumpService.openAndJump(app, partService, modelService, file, anchorId, selectorOrTarget, level);
		});

		// Set only after every control and listener exists, so a result stored earlier is applied
		// now and not into a half-built view.
		viewerReady = true;
		applyPendingIfAny();
	}

	public void setResult(IProject project, List<WcagIssue> issues)
	{
		this.pendingProject = project;
		this.pendingIssues = issues;
		// Called before createControls, this only stores the data; the table is filled once the
		// view is ready.
		applyPendingIfAny();
	}

	private void applyPendingIfAny()
	{
		if (!viewerReady || viewer == null || viewer.getControl() == null || viewer.getControl().isDisposed())
			return;

		// UI 스레드에서 set/refresh
		Display.getDefault().asyncExec(() ->
		{
			// The disposal check is repeated because the view may close before the queued task
			// runs; a null list clears the table.
			if (!viewerReady || viewer == null || viewer.getControl().isDisposed())
				return;

			viewer.setInput(pendingIssues != null ? pendingIssues : List.of());
			viewer.refresh();
		});
	}

	// -------------------------
	// Columns
	// -------------------------

	private void createColumns(TableViewer viewer)
	{
		// Each label provider casts its element to WcagIssue, so the input must hold only issues;
		// null fields show as empty text.
		addColumn(viewer, "상태", 60, new ColumnLabelProvider()
		{
			@Override public String getText(Object element)
			{
				WcagIssue it = (WcagIssue) element;
				return it.status != null ? it.status.name() : "";
			}
		});

		addColumn(viewer, "영역", 80, new ColumnLabelProvider()
		{
			@Override public String getText(Object element)
			{
				WcagIssue it = (WcagIssue) element;
				return safe(it.category);
			}
		});

		addColumn(viewer, "기준", 90, new ColumnLabelProvider()
		{
			@Override public String getText(Object element)
			{
				WcagIssue it = (WcagIssue) element;
				return safe(it.wcagCode);
			}
		});

		addColumn(viewer, "요약", 220, new ColumnLabelProvider()
		{
			@Override public String getText(Object element)
			{
				WcagIssue it = (WcagIssue) element;
				return safe(it.summary);
			}
		});

		addColumn(viewer, "파일", 160, new ColumnLabelProvider()
		{
			@Override public String getText(Object element)
			{
				WcagIssue it = (WcagIssue) element;
				return fileNameOnly(it.file);
			}
		});

		addColumn(viewer, "대상", 160, new ColumnLabelProvider()
		{
			@Override public String getText(Object element)
			{
				WcagIssue it = (WcagIssue) element;
				return safe(it.target);
			}
		});

		addColumn(viewer, "수정 가이드", 260, new ColumnLabelProvider()
		{
			@Override public String getText(Object element)
			{
				WcagIssue it = (WcagIssue) element;
				return safe(it.guide);
			}
		});
	}

	private void addColumn(TableViewer viewer, String title, int width, ColumnLabelProvider provider)
	{
		TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
		col.getColumn().setText(title);
		col.getColumn().setWidth(width);
		col.setLabelProvider(provider);
		col.getColumn().setResizable(true);
		col.getColumn().setMoveable(true);
	}

	private static String safe(String s) { return s == null ? "" : s; }

	/**
	 * Keeps the text after the last slash or backslash: OEBPS\text\c1.xhtml gives c1.xhtml, but
	 * a/b/ with a trailing slash is returned whole.
	 */
	private static String fileNameOnly(String path)
	{
		if (path == null || path.isBlank())
			return "";
		String p = path.replace('\\', '/');
		int idx = p.lastIndexOf('/');
		if (idx >= 0 && idx < p.length() - 1)
			return p.substring(idx + 1);
		return p;
	}

	/**
	 * Trims and strips a leading "#": " #x " gives "x", while a bare "#" or a non-id target gives
	 * an empty string.
	 */
	private static String extractAnchorId(String target)
	{
		if (target == null)
			return "";
		String t = target.trim();
		if (t.startsWith("#") && t.length() > 1)
			return t.substring(1);
		return "";
	}

	/**
	 * The paid type runs the full report and any other type the free one. The completion dialog
	 * appears only if generation returns, and exceptions reach the button listener.
	 */
	private void createReport(WcagType wcagType) throws Exception
	{
		if (wcagType.isPaid())
		{
			// 유료 보고서
			WcagReportService.generateFullReport();
			EpubDialogUtil.showMessageDailog("WCAG 보고서 생성 완료", "유료 WCAG 요약 보고서가 생성되었습니다.");
		}
		else
		{
			// 무료 보고서
			WcagReportService.generateFreeReport();
			EpubDialogUtil.showMessageDailog("WCAG 보고서 생성 완료", "무료 WCAG 요약 보고서가 생성되었습니다.");
		}

	}
}
