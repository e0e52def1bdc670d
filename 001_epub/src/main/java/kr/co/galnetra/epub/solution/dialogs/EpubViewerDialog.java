/*
 * Shows an EPUB file one spine item at a time in an embedded browser, with previous and next
 * buttons and a Close button. It can also run the epubcheck tool on a file as a separate Java
 * process. The book is parsed once while the dialog area is built. showPage then renders the item
 * at currentSpineIndex after rewriting relative image and style paths to file URLs under the
 * project path. The light blue backgroundColor is shared by the title area, the navigation row and
 * the button bar. The epubcheck methods leave the viewer's state alone and report through a
 * message box or a callback.
 */
package kr.co.galnetra.epub.solution.dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.List;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class EpubViewerDialog extends TitleAreaDialog {
    private File epubFile;
    /**
     * Parsed book. It stays null when loadEpub fails, and showPage and showNextPage then do
     * nothing.
     */
    private Book book;
    private Browser browser;
    /**
     * Zero-based index into the spine of the page on screen. showPage changes it only after the
     * page has been rendered, so a page that fails to load keeps the previous index.
     */
    private int currentSpineIndex = 0;
    /**
     * Created in configureShell, which JFace runs before the dialog area and button bar are built,
     * so every later setBackground call receives a live color.
     */
    private Color backgroundColor;

    public EpubViewerDialog(Shell parentShell, File epubFile) {
        super(parentShell);
        this.epubFile = epubFile;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("EPUB Viewer");
        shell.setSize(580, 960);
        shell.setMinimumSize(480, 960);
        
        // 배경 색상 설정
        backgroundColor = new Color(shell.getDisplay(), 220, 235, 250); // 연한 하늘색
        shell.setBackground(backgroundColor);
    }

    @Override
    public void create() {
        // Title and message can be set only after super.create() has built the title area. The
        // dialog area, and with it the first showPage call, is built inside super.create(). So the
        // plain file name set here replaces the first page counter until the user moves to another
        // page.
        super.create();
        setTitle("EPUB Viewer");
        setMessage(epubFile.getName());
        
        // TitleArea 배경색 설정
        applyTitleAreaBackground();
    }
    
    private void applyTitleAreaBackground() {
        // The dialog area's parent is the composite holding the title area, so coloring it and its
        // direct children tints the title banner.
        Composite titleArea = (Composite) getDialogArea().getParent();
        titleArea.setBackground(backgroundColor);
        
        // TitleArea의 모든 자식 컨트롤 배경색 설정
        for (Control child : titleArea.getChildren()) {
            child.setBackground(backgroundColor);
        }
        
        // Dispose 시 리소스 해제
        titleArea.addDisposeListener(e -> {
            if (!backgroundColor.isDisposed()) {
                backgroundColor.dispose();
            }
        });
    }
    
    // 대안: 이미지 배경 사용
    private void applyTitleAreaBackgroundImage() {
        // Loads a banner image from the plugin and paints it over the title area on each paint
        // event; any failure leaves the title area as it is.
        Composite titleArea = (Composite) getDialogArea().getParent();
        
        try {
            // 플러그인에서 배경 이미지 로드 (JPG 형식)
            ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
                    "epubtest03", "resources/ad_banner_1280.jpg");
            Image image = descriptor.createImage();
            
            titleArea.addPaintListener(e -> {
                if (image != null && !image.isDisposed()) {
                    org.eclipse.swt.graphics.Rectangle area = titleArea.getClientArea();
                    org.eclipse.swt.graphics.Rectangle imgBounds = image.getBounds();
                    
                    // 원본 크기로 그린 뒤 영역 크기에 맞게 늘여서 표시
                    e.gc.drawImage(image, 0, 0);
                    // The source rectangle is the whole image and the destination is the whole
                    // client area, so the image is stretched or squeezed to the area's size.
                    e.gc.drawImage(image, 0, 0, imgBounds.width, imgBounds.height, 
                                 0, 0, area.width, area.height);
                }
            });
            
            // The image belongs to these listeners and is disposed together with the title area.
            titleArea.addDisposeListener(e -> {
                if (image != null && !image.isDisposed()) {
                    image.dispose();
                }
            });
            
        } catch (Exception e) {
            // 이미지 로드 실패는 무시
        }
    }
    
    @Override
    protected int getShellStyle() {
        // Adds SWT.RESIZE to the default dialog style so the viewer can be resized; the browser
        // grabs the extra space.
        return super.getShellStyle() | SWT.RESIZE;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));
        

        

        
        // 브라우저 생성
        browser = new Browser(container, SWT.BORDER);
        // Fill and grab in both directions make the browser take all the space the navigation row
        // doesn't; the hints only set its preferred size.
        GridData browserGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        browserGridData.widthHint = 800;   // 기본 너비
        browserGridData.heightHint = 600;  // 기본 높이
        browser.setLayoutData(browserGridData);
        
        // 버튼 영역 (이전/다음만)
        Composite buttonComposite = new Composite(container, SWT.NONE);
        // Three columns although only two buttons are added, so both buttons sit in one row.
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginWidth = 0;
        buttonComposite.setLayout(gridLayout);
        buttonComposite.setBackground(backgroundColor); // 버튼 영역 배경색
        
        // Centered and grabbing horizontally, so the navigation buttons stay in the middle when
        // the dialog is resized.
        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, false);

        buttonComposite.setLayoutData(gd);

        
        Button prevButton = new Button(buttonComposite, SWT.PUSH);
        prevButton.setText("이전");
        prevButton.addListener(SWT.Selection, e -> showPreviousPage());
        

        
        Button nextButton = new Button(buttonComposite, SWT.PUSH);
        nextButton.setText("다음");
        nextButton.addListener(SWT.Selection, e -> showNextPage());
        
        // EPUB 로드
        loadEpub();
        // This call must come after the browser is created because showPage writes into it; the
        // first page shown is index 0.
        showPage(currentSpineIndex);
        
        return container;
    }
    
    private void loadEpub(){
        // The try-with-resources closes the stream after EpubReader has read it. Any failure goes
        // to the title area's error line and leaves book null.
        try (FileInputStream fis = new FileInputStream(epubFile)) {
            EpubReader epubReader = new EpubReader();
            book = epubReader.readEpub(fis);
            
        } catch (Exception e) {
            setErrorMessage("EPUB 파일 로드 실패: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void showPage(int spineIndex) {
        // With no book, or with an index outside 0..size-1, the call is ignored and the current
        // page stays.
        if (book == null) return;
        
        Spine spine = book.getSpine();
        List<SpineReference> spineRefs = spine.getSpineReferences();
        
        if (spineIndex < 0 || spineIndex >= spineRefs.size()) return;
        
        try {
            SpineReference spineRef = spineRefs.get(spineIndex);
            Resource res = spineRef.getResource();
            
            // Decodes the item's bytes with the encoding that epublib recorded for the resource.
            String content = new String(res.getData(), res.getInputEncoding());
            
            // 이미지/스타일 경로 변환: ../Images/ → file://프로젝트경로/OEBPS/Images/
            String projectPath = EpubBuildUtil.getProjectFullPath();
            content = content.replace("../Images/", "file://" + projectPath + "/OEBPS/Images/");
            content = content.replace("../Styles/", "file://" + projectPath + "/OEBPS/Styles/");
            
            browser.setText(content);
            
            currentSpineIndex = spineIndex;

            // Shows a one-based counter: index 2 in a 10-item spine reads 페이지 3/10. Clearing the
            // error line removes a message left by an earlier failure.
            setMessage(String.format("%s — 페이지 %d/%d", 
                epubFile.getName(), currentSpineIndex + 1, spineRefs.size()));
            setErrorMessage(null);
            
        } catch (Exception e) {
            setErrorMessage("페이지 로드 오류: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void showPreviousPage() {
        // At index 0 nothing happens. This also covers a missing book, since the index then never
        // leaves 0.
        if (currentSpineIndex > 0) {
            showPage(currentSpineIndex - 1);
        }
    }
    
    private void showNextPage() {
        // Stops at the last spine index: with 5 items, index 4 doesn't advance. showPage also
        // checks the range.
        if (book != null && currentSpineIndex < book.getSpine().size() - 1) {
            showPage(currentSpineIndex + 1);
        }
    }
    
    @Override
    protected org.eclipse.swt.graphics.Point getInitialSize() {
        // JFace sizes the shell from this value while creating the dialog, after configureShell
        // has set its own size.
        return new org.eclipse.swt.graphics.Point(1200, 800);
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // 버튼 영역 배경색 설정
        parent.setBackground(backgroundColor);
        
        // 닫기 버튼만 추가
        Button closeButton = createButton(parent, IDialogConstants.CLOSE_ID, "닫기", false);
        // Only a Close button is created. The listener calls close() itself because Dialog's
        // default button handling acts only on the OK and Cancel ids.
        closeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                close();
            }
        });
    }
    
    // epubcheck 실행을 위한 메서드들
    public interface EpubCheckCallback {
        /**
         * Receives the file name, or 오류 on failure, plus the tool's output or error text. It is
         * called on the worker thread, so any UI work inside it has to be posted to the display
         * thread.
         */
        void onCompleted(String fileName, String result);
    }
    
    /**
     * Progress Dialog와 함께 epubcheck 실행 (모달 방식)
     */
    public void runEpubCheckWithProgress(Shell parentShell, File epubFile) {
        // run(true, false, ...) runs the task on a separate thread with no cancel button and
        // blocks the parent until it finishes. Results are handed to the UI thread with asyncExec
        // because SWT widgets may only be touched there.
        ProgressMonitorDialog dialog = new ProgressMonitorDialog(parentShell);
        try {
            dialog.run(true, false, monitor -> {
                monitor.beginTask("EPUB 검사 중입니다...", IProgressMonitor.UNKNOWN);
                try {
                    String result = runEpubCheck(epubFile);
                    Display.getDefault().asyncExec(() -> showResultInDialog(parentShell, epubFile.getName(), result));
                } catch (Exception e) {
                    Display.getDefault().asyncExec(() -> showResultInDialog(parentShell, "오류", e.getMessage()));
                }
                monitor.done();
            });
        } catch (InvocationTargetException | InterruptedException e) {
            e.printStackTrace();
            showResultInDialog(parentShell, "오류", e.getMessage());
        }
    }

    
    /**
     * epubcheck를 외부 프로세스로 실행
     */
    public String runEpubCheck(File epubFile) throws IOException, InterruptedException {
        // The tool is expected in a folder under the project path. Its jar plus every jar in lib
        // form the classpath, joined with the platform's path separator.
        String epubcheckDir = EpubBuildUtil.getProjectPath() + "/epubcheck-5.2.1";

        System.out.println("epubcheckDir : " + epubcheckDir);

        String classpath = String.join(File.pathSeparator,
                epubcheckDir + "/epubcheck.jar",
                epubcheckDir + "/lib/*");

        // Starts a new JVM with the tool's main class and the EPUB's absolute path, working inside
        // the tool folder.
        ProcessBuilder pb = new ProcessBuilder(
                "java",
                "-Dfile.encoding=UTF-8",
                "-cp", classpath,
                "com.adobe.epubcheck.tool.Checker",
                epubFile.getAbsolutePath()
        );

        pb.directory(new File(epubcheckDir));
        // Merging stderr into stdout leaves a single stream to drain, so the child can't stall on
        // a full, unread error pipe.
        pb.redirectErrorStream(true);

        Process process = pb.start();

        // 프로세스 출력 읽기
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), Charset.forName("MS949")));
        StringBuilder output = new StringBuilder();
        String line;
        // Output is read to the end before waitFor, so the loop ends only when the process closes
        // its output; each line is stored with a trailing newline.
        while ((line = reader.readLine()) != null) {
            output.append(line).append("\n");
        }

        // 프로세스 종료 대기
        process.waitFor();

        // Returns the collected text whatever the process exit code was.
        return output.toString();
    }

    

    
    /**
     * 콜백 방식으로 비동기 실행
     */
    public void runEpubCheck(File epubFile, EpubCheckCallback callback) {
        // Same steps as runEpubCheck(File), but on a new thread that is started and never joined.
        // The method returns at once, and the result arrives only through the callback.
        new Thread(() -> {
            try {
                String epubcheckDir = EpubBuildUtil.getProjectPath() + "/epubcheck-5.2.1";

                System.out.println("epubcheckDir : " + epubcheckDir);

                String classpath = String.join(File.pathSeparator,
                        epubcheckDir + "/epubcheck.jar",
                        epubcheckDir + "/lib/*");

                ProcessBuilder pb = new ProcessBuilder(
                        "java",
                        "-Dfile.encoding=UTF-8",
                        "-cp", classpath,
                        "com.adobe.epubcheck.tool.Checker",
                        epubFile.getAbsolutePath()
                );

                pb.directory(new File(epubcheckDir));
                pb.redirectErrorStream(true);

                Process process = pb.start();

                // 프로세스 출력 읽기
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), Charset.forName("MS949")));
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }

                // 프로세스 종료 대기
                process.waitFor();

                String result = output.toString();
                callback.onCompleted(epubFile.getName(), result);

            } catch (Exception e) {
                // Any failure, such as a missing tool folder or java executable, is reported
                // through the same callback instead of being thrown.
                callback.onCompleted("오류", "epubcheck 실행 중 오류 발생\n" + e.getMessage());
            }
        }).start();
    }
    
    /**
     * 결과를 다이얼로그로 표시
     */
    private void showResultInDialog(Shell shell, String fileName, String result) {
        // Posts the message box to the display thread, so this can be called from any thread; the
        // box opens after pending events are processed.
        Display.getDefault().asyncExec(() -> {
            MessageDialog.openInformation(shell, "EPUB 검사 결과 - " + fileName, result);
        });
    }


}
