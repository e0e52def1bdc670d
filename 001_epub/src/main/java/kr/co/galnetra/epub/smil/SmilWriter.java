/*
 * Builds EPUB 3 media overlays from per-element MP3 files. For each chapter in the Text folder,
 * processAllAuthorAndChapters collects, in element order, the MP3s named after the chapter's
 * element ids. It writes one SMIL file with one par per MP3, then adds the MP3 and SMIL items, the
 * chapter's media-overlay link and the duration metadata to content.opf. Finally it reports the
 * chapter to the callback. Chapters with no MP3 are skipped entirely.
 */
package kr.co.galnetra.epub.smil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.galnetra.epub.managers.ContentOpfManager;
import kr.co.galnetra.epub.solution.ui.PageElement;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.Mp3Util;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;
import kr.co.galnetra.epub.solution.utils.XHTMLParser;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 장(chapter)의 요소별 mp3 (OEBPS/Audio/&lt;요소 id&gt;.mp3) 로 EPUB 3 Media Overlay(OEBPS/Smil/&lt;장&gt;.smil) 를 만들고
 * content.opf 에 mp3/smil item, media-overlay, media:duration 을 넣는다.
 */
public class SmilWriter {

	public interface ChapterProcessingCallback {
		/**
		 * authorFolderName receives the chapter name, and allFiles receives that chapter's MP3
		 * list.
		 */
		void onChapterProcessed(String authorFolderName, List<File> allFiles);

		/**
		 * Called once after all chapters have been handled, whether or not any of them had audio.
		 */
		void onComplite();
	}

	// smilPath 의 Smil 폴더와 Audio 폴더를 만든다 (xhtmlPath: OEBPS 기준 장 경로, 예 "Text/chapter1.xhtml")
	public SmilWriter(String smilPath, String xhtmlPath) {
		// xhtmlPath is not used; the constructor only creates the two folders.
		new File(smilPath).getParentFile().mkdirs();
		new File(EpubBuildUtil.getProjectAudioPath()).mkdirs();
	}

	// 장 XHTML 의 요소 순서대로, 변환된 mp3 (<id>.mp3) 목록
	public List<File> findMp3FilesForChapter(String chapter) {
		List<File> mp3s = new ArrayList<>();
		File xhtml = new File(EpubBuildUtil.getProjectOEBPSSubFolder("Text"), chapter + ".xhtml");
		// Missing MP3s are skipped, so the list can be shorter than the element list but keeps
		// document order.
		for (PageElement el : XHTMLParser.parseXhtml(xhtml)) {
			File mp3 = new File(EpubBuildUtil.getProjectAudioPath(), el.getId() + ".mp3");
			if (mp3.isFile()) {
				mp3s.add(mp3);
			}
		}
		return mp3s;
	}

	public static void createSmilFile(String chapter, List<File> mp3Files) throws Exception {
		String xhtml = "../Text/" + chapter + ".xhtml";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\">\n");
		sb.append("  <body>\n    <seq id=\"seq1\" epub:textref=\"").append(xhtml).append("\">\n");
		int n = 1;
		for (File mp3 : mp3Files) {
			// The text target is the MP3 base name, so file names must equal element ids; for
			// example, p12.mp3 in chapter ch1 points to ../Text/ch1.xhtml#p12.
			String id = mp3.getName().replaceFirst("(?i)\\.mp3$", "");
			sb.append("      <par id=\"par").append(n++).append("\">\n");
			sb.append("        <text src=\"").append(xhtml).append('#').append(id).append("\"/>\n");
			// Every clip runs from 0 to the file's full duration, so each MP3 is played as one
			// whole clip.
			sb.append("        <audio src=\"../Audio/").append(mp3.getName()).append("\" clipBegin=\"0:00:00.000\" clipEnd=\"")
					.append(clock(Mp3Util.getDurationMillis(mp3))).append("\"/>\n");
			sb.append("      </par>\n");
		}
		sb.append("    </seq>\n  </body>\n</smil>\n");
		File smil = new File(EpubBuildUtil.getProjectOEBPSSubFolder("Smil"), chapter + ".smil");
		smil.getParentFile().mkdirs();
		// Files.writeString writes UTF-8 by default, which matches the XML declaration.
		Files.writeString(smil.toPath(), sb.toString());
		System.out.println("✔ SMIL 생성: " + smil);
	}

	// content.opf: mp3 와 smil item, 장 item 의 media-overlay, 장과 책 전체의 media:duration
	public static void updateOpf(String chapter, List<File> mp3Files) throws Exception {
		IFile opf = EpubBuildUtil.getProjectIFolder("OEBPS").getFile("content.opf");
		long totalMs = 0;
		for (File mp3 : mp3Files) {
			// Item ids replace every character outside ASCII letters and digits with an
			// underscore; for example, p-12.mp3 becomes p_12_mp3.
			OpfNcxUpdater.addFileToOpf(opf, mp3.getName().replaceAll("[^a-zA-Z0-9]", "_"), "Audio/" + mp3.getName(),
					"audio/mpeg", false, false, false);
			// Durations add up to the chapter total; for example, 1500 ms and 2250 ms give
			// 0:00:03.750.
			totalMs += Mp3Util.getDurationMillis(mp3);
		}
		String smilHref = "Smil/" + chapter + ".smil";
		OpfNcxUpdater.addFileToOpf(opf, chapter + "_smil", smilHref, "application/smil+xml", false, false, false);

		// The OPF is reloaded after the additions above so the new SMIL item can be found by its
		// href.
		Document doc = OpfNcxUpdater.loadXml(opf);
		NodeList items = doc.getElementsByTagNameNS("*", "item");
		String smilId = null;
		for (int i = 0; i < items.getLength(); i++) {
			// If several items share the href, the last one's id is used.
			if (smilHref.equals(((Element) items.item(i)).getAttribute("href"))) {
				smilId = ((Element) items.item(i)).getAttribute("id");
			}
		}
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			// Every item pointing at the chapter file gets the media-overlay id.
			if (("Text/" + chapter + ".xhtml").equals(item.getAttribute("href"))) {
				item.setAttribute("media-overlay", smilId);
			}
		}
		// Saved before the metadata updates, which go through ContentOpfManager rather than this
		// Document.
		OpfNcxUpdater.saveXml(opf, doc);

		ContentOpfManager.getInstance().updateMetadata(chapter, clock(totalMs));
		ContentOpfManager.getInstance().updateMetadataDuration(); // 책 전체 media:duration 도 맞춘다
	}

	// Text 폴더의 모든 장에 대해, 변환된 mp3 가 있으면 SMIL 과 OPF 를 만든다
	public static void processAllAuthorAndChapters(ChapterProcessingCallback callback) throws Exception {
		File[] xhtmls = new File(EpubBuildUtil.getProjectOEBPSSubFolder("Text")).listFiles((d, n) -> n.endsWith(".xhtml"));
		// listFiles gives null when the folder is missing or unreadable; treating that as empty
		// lets onComplite still run.
		if (xhtmls == null) {
			xhtmls = new File[0];
		}
		// Sorted by name, so ch10 comes before ch2.
		Arrays.sort(xhtmls);
		for (File xhtml : xhtmls) {
			String chapter = xhtml.getName().replaceFirst("\\.xhtml$", "");
			SmilWriter writer = new SmilWriter(EpubBuildUtil.getProjectOEBPSSubFolder("Smil") + "/" + chapter + ".smil", "Text/" + xhtml.getName());
			List<File> mp3s = writer.findMp3FilesForChapter(chapter);
			if (mp3s.isEmpty()) {
				continue;
			}
			createSmilFile(chapter, mp3s);
			updateOpf(chapter, mp3s);
			callback.onChapterProcessed(chapter, mp3s);
		}
		callback.onComplite();
	}

	// ms -> SMIL/OPF 시계 값 h:mm:ss.fff
	private static String clock(long ms) {
		// Hours are not wrapped; for example, 3723004 ms gives 1:02:03.004.
		return String.format("%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}
}
