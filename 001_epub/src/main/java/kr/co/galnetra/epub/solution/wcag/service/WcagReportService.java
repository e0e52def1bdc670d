/*
 * Runs a WCAG accessibility check over an EPUB project and turns the result into PDF reports. run
 * finds content.opf and parses it, then takes the spine XHTML files, or every .xhtml/.html file
 * under a Text folder when the spine yields none. It runs the preset's rules through WcagEngine
 * and fills WcagReportData with metadata, issues sorted worst-first, and pass, warn and fail
 * counts. generateFullReport and generateFreeReport both call run on the selected project and
 * build a timestamped path under the publish folder stored in preferences. They open the fonts and
 * watermark from the plugin bundle and hand everything to WcagPdfReportGenerator, differing only
 * in WcagType and file-name prefix.
 */
package kr.co.galnetra.epub.solution.wcag.service;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.EpubDialogUtil;
import kr.co.galnetra.epub.solution.wcag.engine.WcagContext;
import kr.co.galnetra.epub.solution.wcag.engine.WcagEngine;
import kr.co.galnetra.epub.solution.wcag.engine.WcagRule;
import kr.co.galnetra.epub.solution.wcag.model.OpfModel;
import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;
import kr.co.galnetra.epub.solution.wcag.model.WcagReportData;
import kr.co.galnetra.epub.solution.wcag.model.WcagType;
import kr.co.galnetra.epub.solution.wcag.opf.OpfParser;
import kr.co.galnetra.epub.solution.wcag.opf.OpfPathResolver;
import kr.co.galnetra.epub.solution.wcag.opf.SpineCollector;
import kr.co.galnetra.epub.solution.wcag.prefs.WcagPreferenceStore;
import kr.co.galnetra.epub.solution.wcag.preset.WcagPreset;
import kr.co.galnetra.epub.solution.wcag.preset.WcagPresetFactory;
import kr.co.galnetra.epub.solution.wcag.report.FontLoader;
import kr.co.galnetra.epub.solution.wcag.report.WcagPdfReportGenerator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

public class WcagReportService {

    /**
     * These are paths relative to the bundle root, opened through FontLoader.openFont; both
     * streams must be non-null or no PDF is made.
     */
    private static final String FONT_REGULAR = "fonts/NanumBarunGothic.ttf";
    private static final String FONT_BOLD    = "fonts/NanumSquareB.ttf";
    
    /**
     * 검사 결과(WcagReportData) 생성까지만 수행
     */
    public static WcagReportData run(IProject project) throws Exception {
        // 1) 프리셋 로딩
        WcagPreset preset = WcagPreset.valueOf(WcagPreferenceStore.getPresetId());

        // 2) content.opf 찾기 (에디터 환경 중립)
        IFile opfFile = findContentOpf(project);
        // Without an OPF there is no manifest or spine to resolve, so the check stops here with an
        // exception.
        if (opfFile == null) {
            throw new IllegalStateException("content.opf를 찾을 수 없습니다.");
        }

        // 3) OPF 파싱/매니페스트/스파인 해석
        OpfModel opf = OpfParser.parse(opfFile);
        // The same resolver instance goes into the context and into SpineCollector, so rule checks
        // and spine collection share one path mapping.
        OpfPathResolver resolver = new OpfPathResolver(project, opfFile);
        WcagContext ctx = new WcagContext(project, opfFile, opf, resolver);

        List<IFile> spineXhtml = SpineCollector.collectSpineXhtml(opf, resolver);

        // 4) 대상 파일 수집 (스파인 없으면 Text 폴더 전체)
        if (spineXhtml.isEmpty()) {
            // This fallback runs only when the spine yields no files; if no Text folder exists
            // either, spineXhtml stays empty and totalChecks becomes just the 3 project checks.
            IFolder text = findTextFolder(project);
            if (text != null && text.exists()) {
                spineXhtml = collectXhtmlFiles(text);
            }
        }

        // 5) 룰셋 구성 및 실행
        List<WcagRule> rules = WcagPresetFactory.rulesFor(preset);
        WcagEngine engine = new WcagEngine(rules);
        // sortIssues later sorts this returned list in place, so it must be mutable.
        List<WcagIssue> issues = engine.run(ctx, spineXhtml);

        // 6) WcagReportData 채우기 (메타/요약/정렬)
        WcagReportData data = new WcagReportData();
        fillMeta(data, project, opf, preset);
        data.issues = sortIssues(issues);

        // totalChecks: “문서 수 * 파일당 검사 수” + 프로젝트 단위 검사 3개
        int checksPerFile = Math.max(1, engine.checksPerFileHint());
        // This is fixed at 3 and is not derived from the rule list.
        int projectChecks = 3;
        // For example, 12 spine files with a hint of 5 give 12*5+3 = 63 checks; a hint of 0 or
        // less counts as 1 through Math.max above.
        data.summary.totalChecks = spineXhtml.size() * checksPerFile + projectChecks;

        // Only FAIL and WARN issues are counted; PASS issues and issues with a null status fall
        // into neither.
        int fail = 0, warn = 0;
        for (WcagIssue i : data.issues) {
            if (i.status == WcagIssue.Status.FAIL) fail++;
            else if (i.status == WcagIssue.Status.WARN) warn++;
        }
        data.summary.fail = fail;
        data.summary.warn = warn;
        // Pass is whatever remains of the estimate, and Math.max keeps it from going negative: 63
        // checks with 50 fail and 20 warn give 0 instead of -7.
        data.summary.pass = Math.max(0, data.summary.totalChecks - fail - warn);

        return data;
    }

    /* =======================
     * 내부 유틸
     * ======================= */

    private static void fillMeta(WcagReportData data, IProject project, OpfModel opf, WcagPreset preset) {
        // Null or blank OPF fields show as "-", so every metadata row has a value.
        data.meta.put("도서명", blankToDash(opf.title));
        data.meta.put("언어", blankToDash(opf.language));
        data.meta.put("식별자", blankToDash(opf.identifier));
        data.meta.put("프로젝트", project.getName());
        data.meta.put("EPUB 버전", "3.0"); // 필요 시 OPF version으로 교체
        data.meta.put("검사 프리셋", preset.label);
        data.meta.put("도구", "GomsBook Editor");
    }

    private static String blankToDash(String s) {
        return (s == null || s.isBlank()) ? "-" : s;
    }

    private static List<WcagIssue> sortIssues(List<WcagIssue> issues) {
        // The list is sorted in place and returned: FAIL, WARN, PASS, then null or other statuses;
        // within a status, higher severity comes first (negated), then category and file in
        // alphabetical order.
        issues.sort(
                Comparator
                        .comparingInt((WcagIssue i) -> statusRank(i.status))
                        .thenComparingInt(i -> -i.severity)
                        .thenComparing(i -> safe(i.category))
                        .thenComparing(i -> safe(i.file))
        );
        return issues;
    }

    private static int statusRank(WcagIssue.Status s) {
        // Rank 9 puts null and unknown statuses after PASS.
        if (s == null) return 9;
        switch (s) {
            case FAIL: return 0;
            case WARN: return 1;
            case PASS: return 2;
            default:   return 9;
        }
    }

    /**
     * Mapping null to an empty string keeps the natural-order String comparators from throwing on
     * a missing category or file.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    private static IFile findContentOpf(IProject project) throws CoreException {
        // A one-slot array holds the result because the lambda can only capture effectively final
        // locals.
        IFile[] found = new IFile[1];
        project.accept(res -> {
            if (res instanceof IFile f) {
                if ("opf".equalsIgnoreCase(f.getFileExtension())
                        && "content.opf".equalsIgnoreCase(f.getName())) {
                    found[0] = f;
                    // Returning false only skips the members of this file, so the walk continues
                    // and a later match overwrites found[0]; with several content.opf files, the
                    // last one visited is returned.
                    return false;
                }
            }
            return true;
        });
        return found[0];
    }

    private static IFolder findTextFolder(IProject project) {
        // getFolder only builds a handle, so exists() decides; OEBPS/Text is tried before a
        // top-level Text folder.
        IFolder f = project.getFolder("OEBPS").getFolder("Text");
        if (f.exists()) return f;
        f = project.getFolder("Text");
        return f.exists() ? f : null;
    }

    private static List<IFile> collectXhtmlFiles(IFolder textFolder) throws CoreException {
        List<IFile> out = new ArrayList<>();
        // The visitor returns true everywhere, so all subfolders are searched; files without an
        // extension give null from getFileExtension and are skipped.
        textFolder.accept(res -> {
            if (res instanceof IFile f) {
                String ext = f.getFileExtension();
                if (ext != null && (ext.equalsIgnoreCase("xhtml") || ext.equalsIgnoreCase("html"))) {
                    out.add(f);
                }
            }
            return true;
        });
        return out;
    }

    
    /**
     * UI(메뉴/버튼) 진입 지점으로 사용할 메소드.
     * - 현재 선택된 프로젝트를 찾아서 run() 호출
     * - 결과를 PDF 리포트로 출판 폴더에 저장
     */
    
    public static void generateFullReport() throws Exception {
    	
        IProject project = EpubBuildUtil.getIProject();
        // With no selected project, the user sees an error dialog and nothing is checked or
        // written.
        if (project == null) {
        	EpubDialogUtil.showErrorMessageDailog("WCAG 검사", "프로젝트를 선택한 상태에서 실행해주세요.");
            return;
        }


        // 2) 리포트 생성 (유료용)
        
        WcagReportData data = run(project); // throws Exception
        
        
        
       
    	// The project name and publish folder come from the instance-scope preference node, with
    	// fixed defaults when they are unset.
    	Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
        String projectName = prefs.get("ebook_project_name", "GomsBook");
        
        String publishPath = prefs.get("ebook_publish_folder", "C:\\1004.GomsBook\\02.Publish");
    	
    	// The report goes into <publish folder>/<project name>/, and createPdf creates that folder
    	// if it is missing.
    	String publishFullPath = publishPath+"/"+projectName;
    
    	// 밀리초 포함시 yyyyMMddHHmmssSSS
    	DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String ts = LocalDateTime.now().format(fmt);
        // The stamp has second resolution, so two reports made in the same second get the same
        // file name.
        String wcagFile = publishFullPath+"/wcag-report-"+ts+".pdf";
            
        
        File out = new File(wcagFile);
        
        // PAID is the only difference from generateFreeReport apart from the file-name prefix.
        WcagType wcagType = WcagType.PAID;
      
        // Try-with-resources closes all three streams even if createPdf throws; the watermark
        // image is loaded through openFont from the same bundle.
        try (
             InputStream regular = FontLoader.openFont("epubtest03", FONT_REGULAR);
             InputStream bold    = FontLoader.openFont("epubtest03", FONT_BOLD);
             InputStream wm = FontLoader.openFont("epubtest03", "splash.png");
        ) {
        	
            // Missing fonts are reported in a dialog here instead of reaching createPdf, which
            // would reject them with an exception.
            if (regular == null || bold == null) {
            	EpubDialogUtil.showErrorMessageDailog("PDF 생성", "폰트 로딩 실패: build.properties에 fonts/ 포함 여부와 경로를 확인하세요.");
            	return;
            }

            // PDF 생성
            WcagPdfReportGenerator.createPdf(
            		out,
            		wcagType,
                    data,
                    regular,
                    bold,
                    WcagPreferenceStore.includePassInPdf(),
                    WcagPreferenceStore.maxIssuesInPdf(),
                    wm
            );
         
            
        }
    }
    
    
/**
 * This follows the same steps as generateFullReport but uses WcagType.FREE and a wcag-report-free-
 * prefix, so a change to the shared steps has to be made in both methods.
 */
public static void generateFreeReport() throws Exception {
    	
        IProject project = EpubBuildUtil.getIProject();
        if (project == null) {
        	EpubDialogUtil.showErrorMessageDailog("WCAG 검사", "프로젝트를 선택한 상태에서 실행해주세요.");
            return;
        }


        // 2) 리포트 생성 (무료용)
        
        WcagReportData data = run(project); // throws Exception
        
        
        
       
    	// The preference keys and defaults match generateFullReport, so both reports land in the
    	// same folder.
    	Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
        String projectName = prefs.get("ebook_project_name", "GomsBook");
        
        String publishPath = prefs.get("ebook_publish_folder", "C:\\1004.GomsBook\\02.Publish");
    	
    	String publishFullPath = publishPath+"/"+projectName;
    
    	// 밀리초 포함시 yyyyMMddHHmmssSSS
    	DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String ts = LocalDateTime.now().format(fmt);
        String wcagFile = publishFullPath+"/wcag-report-free-"+ts+".pdf";
            
        
        File out = new File(wcagFile);
        
        // FREE is passed through to WcagPdfReport.createPdf, where the report type is handled.
        WcagType wcagType = WcagType.FREE;
      
        try (
             InputStream regular = FontLoader.openFont("epubtest03", FONT_REGULAR);
             InputStream bold    = FontLoader.openFont("epubtest03", FONT_BOLD);
             InputStream wm = FontLoader.openFont("epubtest03", "splash.png");
        ) {
        	
            // Only the two font streams are required; the watermark stream is passed on as it is.
            if (regular == null || bold == null) {
            	EpubDialogUtil.showErrorMessageDailog("PDF 생성", "폰트 로딩 실패: build.properties에 fonts/ 포함 여부와 경로를 확인하세요.");
            	return;
            }

            // PDF 생성
            WcagPdfReportGenerator.createPdf(
            		out,
            		wcagType,
                    data,
                    regular,
                    bold,
                    WcagPreferenceStore.includePassInPdf(),
                    WcagPreferenceStore.maxIssuesInPdf(),
                    wm
            );
         
            
        }
    }
}
