/*
 * Shows a single image file in an embedded SWT Browser. create fills the part with a dark
 * placeholder page, and setImagePath replaces it with either a not-found message or an HTML page
 * whose img tag points at the file's file: URI. onFocus passes focus to the browser while it still
 * exists.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.net.URI;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class EpubImagePreviewPart {
    private Browser browser;

    @PostConstruct
    public void create(Composite parent) {
        parent.setLayout(new FillLayout());
        browser = new Browser(parent, SWT.NONE);
        browser.setText("""
            <!doctype html>
            <html><head><meta charset="utf-8"/>
            <style>
              body{margin:0; background:#111; color:#eee; font-family: sans-serif;}
              .wrap{display:flex; align-items:center; justify-content:center; height:100vh;}
              .hint{opacity:.7;}
            </style></head>
            <body><div class="wrap"><div class="hint">이미지를 선택하면 여기에 표시됩니다.</div></div></body></html>
        """);
    }

    /** OS 파일 경로(절대경로)를 받아 이미지로 표시 */
    public void setImagePath(String osFilePath) {
        // Calls made before create or after disposal, and null or blank paths, leave the current
        // page as it is.
        if (browser == null || browser.isDisposed()) return;
        if (osFilePath == null || osFilePath.isBlank()) return;

        File file = new File(osFilePath);
        if (!file.exists()) {
            browser.setText("<html><body style='font-family:sans-serif;'>File not found: " + escape(osFilePath) + "</body></html>");
            return;
        }

        // File.toURI yields an absolute file: URI with forward slashes, which the img tag can
        // load.
        URI uri = file.toURI(); // file:///C:/... 형태
        String fileUrl = uri.toString();

        // formatted treats the string as a format, so the CSS percent signs are written as %% and
        // %s receives the URL.
        String html = """
            <!doctype html>
            <html><head><meta charset="utf-8"/>
            <style>
              body{margin:0; background:#111;}
              .wrap{display:flex; align-items:center; justify-content:center; height:100vh; padding:12px; box-sizing:border-box;}
              img{max-width:100%%; max-height:100%%; object-fit:contain; box-shadow: 0 0 30px rgba(0,0,0,.6);}
            </style></head>
            <body>
              <div class="wrap">
                <img src="%s" alt="preview"/>
              </div>
            </body></html>
        """.formatted(fileUrl);

        browser.setText(html);
    }

    /**
     * Escapes &, < and > so the path is shown as text in the not-found page; quotes are left as
     * they are.
     */
    private String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @org.eclipse.e4.ui.di.Focus
    public void onFocus() {
        if (browser != null && !browser.isDisposed()) browser.setFocus();
    }
}
