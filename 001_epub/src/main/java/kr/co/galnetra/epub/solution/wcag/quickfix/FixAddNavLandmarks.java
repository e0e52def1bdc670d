/*
 * Adds a landmarks nav to the EPUB navigation document when none exists. It works only with an OPF
 * model and resolver in the context. It finds the nav file through the resolver and backs it up
 * once. It then builds cover, toc and bodymatter links, with hrefs taken from the manifest and
 * spine and rebased to the nav file's folder, and inserts the new nav after the toc nav.
 */
package kr.co.galnetra.epub.solution.wcag.quickfix;

import kr.co.galnetra.epub.solution.wcag.model.OpfModel;
import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class FixAddNavLandmarks implements IQuickFix {
	@Override
	public String getLabel() {
		return "nav.xhtml에 landmarks 자동 추가";
	}

	/**
	 * Requires a summary containing "landmarks" and a file path ending in nav.xhtml in any case.
	 * The file actually edited is the one the resolver returns, not issue.file.
	 */
	@Override
	public boolean isApplicable(WcagIssue issue) {
		if (issue == null)
			return false;
		// 키워드: landmarks
		if (issue.summary != null && issue.summary.contains("landmarks")) {
			// nav.xhtml 파일일 때만
			if (issue.file != null && issue.file.toLowerCase().endsWith("nav.xhtml")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void apply(IProject project, WcagIssue issue, QuickFixContext ctx, IProgressMonitor monitor)
			throws Exception {
		// Both are left null by the runner when the project has no content.opf, so this fix fails
		// in that case.
		if (ctx.opf == null || ctx.resolver == null)
			throw new IllegalStateException("OPF 컨텍스트가 없습니다.");

		// nav.xhtml 파일 찾기
		IFile navFile = ctx.resolver.resolveNavFile(ctx.opf);
		if (navFile == null || !navFile.exists()) {
			throw new IllegalStateException("nav.xhtml를 찾지 못했습니다.");
		}
		WorkspaceFiles.backupOnce(navFile, monitor);

		String html = WorkspaceFiles.readUtf8(navFile);
		Document doc = Jsoup.parse(html, "UTF-8", Parser.xmlParser());

		// 이미 landmarks가 있으면 종료
		Element existing = doc.selectFirst("nav[epub\\:type=landmarks], nav[epub:type=landmarks]");
		if (existing != null)
			return;

		Element body = doc.selectFirst("body");
		if (body == null)
			throw new IllegalStateException("nav.xhtml body가 없습니다.");

		// toc nav 다음에 삽입(없으면 끝에)
		Element tocNav = doc.selectFirst("nav[epub\\:type=toc], nav[epub:type=toc]");
		// The fallback is the body's last child element, which is null only when the body has no
		// child elements. In that case the nav is appended to the body instead.
		Element insertAfter = (tocNav != null) ? tocNav : body.children().last();

		// landmarks nav 생성
		Element nav = new Element("nav");
		nav.attr("epub:type", "landmarks");
		nav.attr("role", "doc-landmarks");
		nav.attr("aria-label", "Landmarks");

		Element h2 = new Element("h2").text("Landmarks");
		Element ol = new Element("ol");

		// cover, toc, bodymatter 3개 기본 제공
		ol.appendChild(li("cover", "표지", rebaseToNav(ctx, navFile, guessHref(ctx, "cover.xhtml"))));
		// The toc entry links to the fragment "#toc" inside the nav file itself, so it needs no
		// rebasing.
		ol.appendChild(li("toc", "목차", "#toc"));
		ol.appendChild(li("bodymatter", "본문", rebaseToNav(ctx, navFile, guessFirstSpineHref(ctx))));

		nav.appendChild(h2);
		nav.appendChild(ol);

		if (insertAfter != null) {
			// The new nav is inserted as serialized markup directly after the anchor element, so
			// it becomes a sibling of the toc nav rather than a child.
			insertAfter.after(nav.outerHtml());
		} else {
			body.appendChild(nav);
		}

		WorkspaceFiles.writeUtf8(navFile, doc.outerHtml(), monitor);
	}

	private Element li(String type, String title, String href) {
		Element li = new Element("li");
		Element a = new Element("a");
		a.attr("epub:type", type);
		// A null or blank href becomes "#" so every entry still has a link target.
		a.attr("href", (href == null || href.isBlank()) ? "#" : href);
		a.text(title);
		li.appendChild(a);
		return li;
	}

	/**
	 * The nav file's manifest entry is found by matching the end of its workspace path, and hrefs
	 * are made relative to that entry's folder. For example, with nav href "text/nav.xhtml",
	 * navDir is "text": "text/cover.xhtml" becomes "cover.xhtml" and "images/c.xhtml" becomes
	 * "../images/c.xhtml". When the nav sits beside the OPF, or no manifest entry matches, the
	 * href is returned unchanged.
	 */
	private String rebaseToNav(QuickFixContext ctx, IFile navFile, String href) {
		// OPF 기준 href를 nav 파일 폴더 기준 상대경로로 변환
		if (href == null || href.isBlank())
			return href;
		String navPath = navFile.getFullPath().toString();
		for (OpfModel.ManifestItem it : ctx.opf.manifestById.values()) {
			if (it.href != null && navPath.endsWith("/" + it.href)) {
				IPath navDir = new Path(it.href).removeLastSegments(1);
				if (navDir.isEmpty())
					return href;
				return new Path(href).makeRelativeTo(navDir).toString();
			}
		}
		return href;
	}

	/**
	 * Matches on a plain suffix with no separator check, and returns the first hit in map
	 * iteration order. For example, "text/bookcover.xhtml" also matches "cover.xhtml".
	 */
	private String guessHref(QuickFixContext ctx, String base) {
		// manifest에서 href가 base로 끝나는 항목을 찾아 반환
		for (OpfModel.ManifestItem it : ctx.opf.manifestById.values()) {
			if (it.href != null && it.href.endsWith(base)) {
				return it.href;
			}
		}
		// 없으면 빈 링크
		return "";
	}

	/**
	 * Returns an empty string when the spine is empty or when the first idref has no manifest
	 * entry.
	 */
	private String guessFirstSpineHref(QuickFixContext ctx) {
		if (ctx.opf.spineIdrefs.isEmpty())
			return "";
		// spine의 첫 docfile href 추정
		String firstId = ctx.opf.spineIdrefs.get(0);
		OpfModel.ManifestItem it = ctx.opf.manifestById.get(firstId);
		return it != null ? it.href : "";
	}
}
