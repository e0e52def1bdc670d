package kr.co.galnetra.epub.solution.export;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.Wizard;

/**
 * Both pages edit the same options instance that performFinish reads.
 */
public class PdfExportWizard extends Wizard {

	private final IProject project;
	private final PdfExportOptions options = new PdfExportOptions();

	public PdfExportWizard(IProject project) {
		this.project = project;
		setWindowTitle("PDF 내보내기");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		addPage(new PdfExportOptionsPage(options));
		addPage(new PdfExportOutputPage(project, options));
	}

	@Override
	public boolean performFinish() {
		File outPdf = options.getOutputPdf();
		// Returning false keeps the wizard open until an output file is chosen.
		if (outPdf == null)
			return false;

		try {
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());

			// The work runs off the UI thread and cannot be cancelled. Checked exceptions are
			// wrapped at the end of the block, the dialog wraps them again, and unwrap peels off
			// both layers.
			pmd.run(true, false, mon -> {
				mon.beginTask("PDF 생성", 100);

				try {

					mon.subTask("content.opf 탐색");
					File opf = EpubBuildUtil.findContentOpf(project);
					if (opf == null || !opf.exists()) {
						throw new IllegalStateException("content.opf를 찾을 수 없습니다. (OEBPS/content.opf)");
					}
					mon.worked(10);

					mon.subTask("OPF(EPUB3) 메타/Spine 읽기");
					OpfEpub3Reader.Opf3Info info = OpfEpub3Reader.read(opf);
					if (info == null) {
						throw new IllegalStateException("OPF 정보를 읽을 수 없습니다.");
					}
					if (info.spineHrefs() == null || info.spineHrefs().isEmpty()) {
						throw new IllegalStateException("spine이 비어 있습니다.");
					}
					mon.worked(15);

					mon.subTask("PDF 표지 준비");
					try {

						if (options.isAutoGeneratePdfCover()) {

							// An existing Images/cover_pdf.png is reused as it is. The cover is
							// generated only when that file is missing.
							File oebpsDir = opf.getParentFile();
							File pdfCover = new File(new File(oebpsDir, "Images"), "cover_pdf.png");
							if (!pdfCover.exists()) {
								PdfCoverService.createPdfCoverFromCoverImage(oebpsDir);
								System.out.println("PDF 표지 생성 완료: " + pdfCover.getAbsolutePath());
							}
						}
					} catch (Exception coverError) {
						// ❗ PDF 표지 실패해도 전체 작업 중단하면 안 됨
						System.err.println("PDF 표지 생성 실패. 기존 표지로 진행합니다.");
						coverError.printStackTrace();
					}
					mon.worked(10);

					mon.subTask("Spine XHTML 파일 수집");
					// Spine entries whose file is missing are dropped without notice, and spine
					// order is kept.
					List<File> spineFiles = EpubBuildUtil.resolveSpineFiles(opf, info.spineHrefs()).stream()
							.filter(File::exists).collect(Collectors.toList());

					if (spineFiles.isEmpty()) {
						throw new IllegalStateException("Spine XHTML 파일을 찾을 수 없습니다.");
					}
					mon.worked(10);

					mon.subTask("표지 포함/제외 처리");
					// This runs before the exclude step, so excluded page numbers count positions
					// in the list as it stands after the cover policy.
					spineFiles = CoverPolicyFinal.apply(options, opf, info, spineFiles);
					mon.worked(10);

					mon.subTask("제외 페이지 처리");
					spineFiles = applyExcludePages(spineFiles, options.getExcludePages());
					if (spineFiles.isEmpty()) {
						throw new IllegalStateException("제외 페이지 적용 후 PDF로 변환할 페이지가 없습니다.");
					}
					mon.worked(10);

					mon.subTask("HTML 병합(CSS/경로 재작성 포함)");
					File mergedHtml = HtmlMergeServiceFinal.merge(opf, info, spineFiles, options);

					if (mergedHtml == null || !mergedHtml.exists()) {
						throw new IllegalStateException("병합 HTML 생성에 실패했습니다.");
					}
					mon.worked(20);

					mon.subTask("PDF 렌더링");
					FontResource fonts = new FontResource("epubtest03");
					PdfExportService.exportPdf(mergedHtml, opf.getParentFile(), outPdf, fonts);

					// A null or non-positive limit leaves the PDF untrimmed.
					if (options.getMaxPdfPages() != null && options.getMaxPdfPages() > 0) {
						PdfExportService.trimPdf(outPdf, options.getMaxPdfPages());
					}
					mon.worked(25);

					mon.done();

				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});

			MessageDialog.openInformation(getShell(), "PDF 내보내기", "PDF 생성 완료:\n" + outPdf.getAbsolutePath());
			return true;

		} catch (Exception e) {
			Throwable root = unwrap(e);
			String msg = root.getMessage();
			// This falls back to the class name so the error dialog never shows an empty message.
			if (msg == null || msg.isBlank()) {
				msg = root.getClass().getName();
			}

			root.printStackTrace();
			MessageDialog.openError(getShell(), "PDF 내보내기 실패", msg);
			return false;
		}
	}

	/**
	 * Spine XHTML 리스트에 "제외 페이지" 규칙을 적용합니다.
	 *
	 * excludePages는 1-base 페이지 번호(현재 반영된 spine 순서 기준) 관점에서 입력됩니다.
	 * 내부적으로 spineFiles는 0-base 인덱스이므로 {@code i} 번째 파일은 페이지 {@code i + 1}에 대응됩니다.
	 *
	 * @param spineFiles 순서(= 페이지 번호)가 반영된 Spine XHTML File 목록
	 * @param excludePages 예: "1,3,5,9,11" 또는 "1-3" (비어있으면 미적용)
	 * @return 제외 규칙이 적용된 리스트(원본 리스트를 수정하지 않음, 제외 대상이 없으면 원본 그대로 반환)
	 */
	private static List<File> applyExcludePages(List<File> spineFiles, String excludePages) {
		Set<Integer> excludeSet = parseExcludePages(excludePages);
		if (excludeSet.isEmpty()) {
			return spineFiles;
		}

		// With five files and "2,4", indices 1 and 3 are dropped and files 1, 3 and 5 remain.
		// Numbers past the list size have no effect.
		return IntStream.range(0, spineFiles.size())
				.filter(i -> !excludeSet.contains(i + 1))
				.mapToObj(spineFiles::get)
				.collect(Collectors.toList());
	}

	/**
	 * 제외 페이지 문자열을 파싱하여 페이지 번호 집합으로 변환합니다.
	 *
	 * 지원 형식:
	 * <ul>
	 *   <li>단일 페이지: "1,3,5"</li>
	 *   <li>범위: "1-3"</li>
	 *   <li>혼합: "1,3,5-9,11"</li>
	 * </ul>
	 *
	 * 규칙:
	 * <ul>
	 *   <li>1-base 페이지 번호만 허용</li>
	 *   <li>0 이하 값은 무시</li>
	 *   <li>공백은 허용</li>
	 *   <li>잘못된 토큰/범위는 예외 없이 무시(안전 우선)</li>
	 * </ul>
	 *
	 * @param expr 제외 표현식
	 * @return 제외 페이지 번호 집합(예: {1,3,6,7,8,9})
	 */
	private static Set<Integer> parseExcludePages(String expr) {
		Set<Integer> result = new HashSet<>();
		if (expr == null || expr.isBlank()) {
			return result;
		}

		for (String raw : expr.split(",")) {
			String token = raw.trim();
			if (token.isEmpty()) {
				continue;
			}

			// 범위 처리: 1-3
			if (token.contains("-")) {
				// A leading minus cannot express a negative page. "-3" splits into "" and "3" and
				// fails parsing, and "5-" yields a single part and is skipped.
				String[] range = token.split("-");
				if (range.length != 2) {
					continue;
				}
				try {
					int start = Integer.parseInt(range[0].trim());
					int end = Integer.parseInt(range[1].trim());
					// Reversed bounds are swapped, so "9-5" means pages 5 to 9.
					if (start > end) {
						int tmp = start;
						start = end;
						end = tmp;
					}
					for (int p = start; p <= end; p++) {
						if (p > 0) {
							result.add(p);
						}
					}
				} catch (NumberFormatException ignore) {
					// 잘못된 범위 값은 무시
				}
				continue;
			}

			// 단일 페이지 처리: "3"
			try {
				int page = Integer.parseInt(token);
				if (page > 0) {
					result.add(page);
				}
			} catch (NumberFormatException ignore) {
				// 잘못된 값은 무시
			}
		}
		return result;
	}

	/**
	 * This follows InvocationTargetException targets and cause links down to the innermost
	 * throwable, and stops on a cause that points to itself. For example,
	 * InvocationTargetException, then RuntimeException, then IllegalStateException yields the
	 * IllegalStateException.
	 */
	private static Throwable unwrap(Throwable t) {
		while (true) {
			if (t instanceof InvocationTargetException ite && ite.getTargetException() != null) {
				t = ite.getTargetException();
				continue;
			}
			Throwable c = t.getCause();
			if (c == null)
				return t;
			if (c == t)
				return t;
			t = c;
		}
	}
}
