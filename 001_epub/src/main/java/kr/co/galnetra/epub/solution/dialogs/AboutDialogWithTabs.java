/*
 * Builds and runs a modal two-tab About window in plain SWT, not JFace. The first tab shows
 * developer details and the second lists the bundled open-source libraries and their licenses.
 * Each tab holds a read-only, wrapping, scrollable Text on a white composite. open() blocks its
 * caller by running its own event loop until the shell is disposed, which the close button causes
 * through dialog.close().
 */
package kr.co.galnetra.epub.solution.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class AboutDialogWithTabs {
    public static void open(Shell parent) {
        // APPLICATION_MODAL blocks input to the application's other shells while this one is open.
        Shell dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        dialog.setText("About GomsBook Editor");
        // No pack() is called, so the text wraps to this fixed 640-pixel width and scrolls
        // vertically instead of growing the window.
        dialog.setSize(640, 480);
        dialog.setLayout(new GridLayout(1, false));

        // A system colour belongs to the display and is never disposed here.
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

        TabFolder tabFolder = new TabFolder(dialog, SWT.NONE);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // 탭1: 개발자 소개
        TabItem devTab = new TabItem(tabFolder, SWT.NONE);
        devTab.setText("개발자 소개");

        // Tab content must be parented to the TabFolder, not the TabItem; setControl below
        // attaches it to the tab.
        Composite devComp = new Composite(tabFolder, SWT.NONE);
        devComp.setBackground(white);
        devComp.setLayout(new GridLayout(1, false));
        devComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Text devInfo = new Text(devComp, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        devInfo.setBackground(white);
        devInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        devInfo.setText("개발자 : 홍길동\n" +
                "출판사 : 곰스북\n" +
                "소 개 : 개발자 출신 1인 출판사 대표. 전자책 편집 및 솔루션 개발에 집중하고 있습니다.\n\n" +
                "연락처 : developer@mail.example\n" +
            "github: https://code.example/developer"
        );

        devTab.setControl(devComp);

        // 탭2: 라이선스
        TabItem licenseTab = new TabItem(tabFolder, SWT.NONE);
        licenseTab.setText("라이선스");

        Composite licComp = new Composite(tabFolder, SWT.NONE);
        licComp.setBackground(white);
        licComp.setLayout(new GridLayout(1, false));
        licComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Text licInfo = new Text(licComp, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        licInfo.setBackground(white);
        licInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        licInfo.setText("GomsBook Editor는 다음의 오픈소스 라이브러리를 포함하고 있습니다:\n\n" +
                "1) JLayer MP3 라이브러리\n" +
                "   - License: GNU Lesser General Public License (LGPL) v2.1\n" +
                "   - 기능: MP3 디코딩 및 재생\n" +
                "   - 소스코드 및 라이선스: http://www.javazoom.net/javalayer/\n\n" +
                "2) hwplib (한글 문서 파서)\n" +
                "   - License: Apache License 2.0\n" +
                "   - 기능: 한글 HWP 파일 파싱 및 처리\n" +
                "   - 소스코드 및 라이선스: https://github.com/neolord0/hwplib\n\n" +
                "© 2025 GomsBook. All rights reserved.");

        licenseTab.setControl(licComp);

        // 닫기 버튼
        Button closeButton = new Button(dialog, SWT.PUSH);
        closeButton.setText("닫기");
        closeButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        // Closing disposes the shell, which ends the loop at the bottom of open().
        closeButton.addListener(SWT.Selection, e -> dialog.close());

        dialog.open();

        // Shell.open() returns at once, so without this loop open() would return while the window
        // is still showing.
        Display display = parent.getDisplay();
        while (!dialog.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
