/*
 * Opens an ACE report.html in an embedded browser, taking the path from the part's transient data.
 * "message" is tried first and "reportPath" second. A blank or missing path, or a file that does
 * not exist, produces an explanatory HTML page instead of loading anything.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;

import java.io.File;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class AceReportPart {
    private Browser browser;

    @PostConstruct
    public void createControls(Composite parent, MPart part) {
        parent.setLayout(new FillLayout());
        browser = new Browser(parent, SWT.NONE);

        // 전달된 메시지에서 경로 읽기
        Object msgObj = part.getTransientData().get("message");
        // Non-string values are converted with String.valueOf, and surrounding whitespace is
        // trimmed before the blank check.
        String reportPath = (msgObj == null) ? null : String.valueOf(msgObj).trim();

        // message가 비어 있으면 reportPath 키에서 읽기
        if (reportPath == null || reportPath.isBlank()) {
            Object alt = part.getTransientData().get("reportPath");
            reportPath = (alt == null) ? null : String.valueOf(alt).trim();
        }

        if (reportPath == null || reportPath.isBlank()) {
            browser.setText("<html><body><h3>ACE report.html 경로가 없습니다.</h3><p>part.transientData['message'] 또는 ['reportPath']가 비어 있습니다.</p></body></html>");
            return;
        }

        File f = new File(reportPath);
        if (!f.exists()) {
            // The path is escaped because it is inserted into markup passed to setText.
            browser.setText("<html><body><h3>ACE report.html 파일이 존재하지 않습니다.</h3><p>" + escape(reportPath) + "</p></body></html>");
            return;
        }

        // 성공: 파일 로드
        browser.setUrl(f.toURI().toString());
    }

    /**
     * "&" is replaced first so that the "&" in the "&lt;" and "&gt;" added afterwards is not
     * escaped again.
     */
    private String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
