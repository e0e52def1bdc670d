/*
 * Lists heading-structure problems found by an earlier check, read once from the Eclipse context
 * under "headingIssues" when the part is created. The issues are copied, sorted into a fixed book
 * order and shown in a four-column table of file name, issue type, tag and message. Front-matter
 * files come first, then chapters by number, and any other file goes last. Nothing reloads the
 * rows later.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.galnetra.epub.solution.accessibility.HeadingIssue;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class AccessibilityHeadingCheckResultPart {

    private TableViewer viewer;
    /**
     * A private copy of the context list, so sorting never reorders the list other code placed in
     * the context.
     */
    private List<HeadingIssue> rows;

    @Inject
    IEclipseContext context;

    @PostConstruct
    public void createControls(Composite parent) {

        parent.setLayout(new FillLayout());

        viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);

        createColumns();

        viewer.setContentProvider(ArrayContentProvider.getInstance());

        @SuppressWarnings("unchecked")
        List<HeadingIssue> issues = (List<HeadingIssue>) context.get("headingIssues");

        if (issues == null) {
            issues = Collections.emptyList();
        }

        rows = new ArrayList<>(issues);
        rows.sort(getHeadingIssueComparator());

        viewer.setInput(rows);
    }


    private void createColumns() {

        TableViewerColumn colFile = new TableViewerColumn(viewer, SWT.LEFT);
        colFile.getColumn().setText("파일");
        colFile.getColumn().setWidth(250);
        colFile.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                HeadingIssue i = (HeadingIssue) element;
                // Only the file name is shown; the comparator below also relies on getFile() being
                // present.
                return i.getFile().getName();
            }
        });

        TableViewerColumn colType = new TableViewerColumn(viewer, SWT.LEFT);
        colType.getColumn().setText("유형");
        colType.getColumn().setWidth(130);
        colType.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                HeadingIssue i = (HeadingIssue) element;
                // The enum constant name is shown as is.
                return i.getType().name();
            }
        });

        TableViewerColumn colTag = new TableViewerColumn(viewer, SWT.LEFT);
        colTag.getColumn().setText("태그");
        colTag.getColumn().setWidth(60);
        colTag.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                HeadingIssue i = (HeadingIssue) element;
                return i.getTagName();
            }
        });

        TableViewerColumn colMsg = new TableViewerColumn(viewer, SWT.LEFT);
        colMsg.getColumn().setText("메시지");
        colMsg.getColumn().setWidth(400);
        colMsg.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                HeadingIssue i = (HeadingIssue) element;
                return i.getMessage();
            }
        });
    }

    private Comparator<HeadingIssue> getHeadingIssueComparator() {
        // Keys are case-insensitive because the name is lowercased. cover, nav, loi, lot and
        // author map to 1..5, a chapter maps to main*10000+sub (e.g. chapter2-3.xhtml gives 20003,
        // chapter10.xhtml gives 100000), and anything else gets Integer.MAX_VALUE. List.sort is
        // stable, so issues from the same file keep their original order.
        return Comparator.comparingInt(issue -> {
            String name = issue.getFile().getName().toLowerCase();
            if (name.equals("cover.xhtml"))
                return 1;
            if (name.equals("nav.xhtml"))
                return 2;
            if (name.equals("loi.xhtml"))
                return 3;
            if (name.equals("lot.xhtml"))
                return 4;
            if (name.equals("author.xhtml"))
                return 5;
            if (name.startsWith("chapter")) {
                int[] numbers = extractChapterNumbers(name);
                int main = numbers[0];
                int sub = numbers[1];
                return main * 10000 + sub;
            }
            return Integer.MAX_VALUE;
        });
    }

    private int[] extractChapterNumbers(String name) {
    	// Removes "chapter" and ".xhtml", then drops non-digits from each dash-separated part:
    	// "chapter03-2.xhtml" gives {3, 2}, and "chapter12.xhtml" gives {12, 0}. A part with no
    	// digits makes parseInt throw, and the catch returns the 999999 pair.
    	String s = name.replace("chapter", "").replace(".xhtml", "");
		int main = 0;
		int sub = 0;
		
		try {
			if (s.contains("-")) {
				String[] parts = s.split("-");
				main = Integer.parseInt(parts[0].replaceAll("[^0-9]", ""));
				sub = Integer.parseInt(parts[1].replaceAll("[^0-9]", ""));
			} else {
				main = Integer.parseInt(s.replaceAll("[^0-9]", ""));
				sub = 0;
			}
		} catch (Exception e) {
			return new int[] { 999999, 999999 };
		}
		
		return new int[] { main, sub };
	}
}
