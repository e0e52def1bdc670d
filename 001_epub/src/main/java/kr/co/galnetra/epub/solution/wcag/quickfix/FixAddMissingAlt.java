/*
 * Writes an alt attribute on one img in an XHTML file. isApplicable filters issues by code, file
 * extension and summary text, and getPrompt supplies the dialog default. apply backs the file up
 * once, parses it as XML, finds the image, sets alt from the user's input and writes the whole
 * document back as UTF-8.
 */
package kr.co.galnetra.epub.solution.wcag.quickfix;

import java.util.Optional;

import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class FixAddMissingAlt implements IQuickFix {
	@Override
	public String getLabel() {
		return "이미지 alt 자동 추가";
	}

	/**
	 * All three checks must pass: the code must equal "WCAG 1.1.1" ignoring case, the file must
	 * end in .xhtml in any case, and the summary must contain lowercase "alt".
	 */
	@Override
	public boolean isApplicable(WcagIssue issue) {
		if (issue == null)
			return false;
		// WCAG 1.1.1 + summary에 alt 키워드
		if (!"WCAG 1.1.1".equalsIgnoreCase(issue.wcagCode))
			return false;
		// 파일이 xhtml 본문이고 조건이 img alt 누락을 시사하면 true
		if (issue.file != null && issue.file.toLowerCase().endsWith(".xhtml")) {
			// summary에 alt가 있으면 true (세부 확인은 apply에서)
			if (issue.summary != null && issue.summary.contains("alt"))
				return true;
			return false;
		}
		return false;
	}

	@Override
	public Optional<QuickFixPrompt> getPrompt(WcagIssue issue) {
		// The default is the issue snippet, or the fixed fallback text when the snippet is absent
		// or blank, cut to 40 characters; for example, a 55-character snippet is offered as its
		// first 40.
		String def = (issue.snippet != null && !issue.snippet.isBlank()) ? issue.snippet : "이미지 설명";
		return Optional.of(new QuickFixPrompt("alt 입력", "해당 이미지의 대체텍스트(alt)를 입력하세요.",
				def.length() > 40 ? def.substring(0, 40) : def));
	}

	@Override
	public void apply(IProject project, WcagIssue issue, QuickFixContext ctx, IProgressMonitor monitor)
			throws Exception {
		IFile f = project.getFile(issue.file);
		if (!f.exists()) {
			throw new IllegalStateException("파일이 존재하지 않습니다: " + issue.file);
		}
		// The backup is taken before reading, so the .bak file holds the content from before this
		// change.
		WorkspaceFiles.backupOnce(f, monitor);

		String html = WorkspaceFiles.readUtf8(f);
		Document doc = Jsoup.parse(html, "UTF-8", Parser.xmlParser());

		// 1) anchorId로 직접 탐색
		Element img = null;
		// Lookup goes from most to least precise: the element id, then a '#' CSS target, then the
		// first img with no alt, then the first img with an empty alt.
		if (issue.anchorId != null && !issue.anchorId.isBlank()) {
			img = doc.getElementById(issue.anchorId);
		}
		// 2) target CSS가 #id 형태면 시도
		if (img == null && issue.target != null && issue.target.startsWith("#")) {
			img = doc.selectFirst(issue.target);
		}
		// 3) 그래도 못 찾으면 이미지 일반 스캔(가장 첫 번째 alt 누락 img로 후퇴)
		if (img == null) {
			img = doc.selectFirst("img:not([alt])");
			if (img == null) {
				img = doc.selectFirst("img[alt='']");
			}
		}

		// An id or selector match can be a non-img element, so the tag name is checked before any
		// change.
		if (img == null || !"img".equalsIgnoreCase(img.tagName())) {
			throw new IllegalStateException("대상 img 요소를 찾지 못했습니다.");
		}

		// A null, empty or whitespace-only input falls back to the same fixed text the prompt
		// offers.
		String alt = (ctx.userValue == null) ? "" : ctx.userValue.trim();
		if (alt.isBlank()) {
			alt = "이미지 설명";
		}
		img.attr("alt", alt);

		String out = doc.outerHtml();
		WorkspaceFiles.writeUtf8(f, out, monitor);
	}
}
