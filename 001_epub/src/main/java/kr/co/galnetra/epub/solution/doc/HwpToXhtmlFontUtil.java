/*
 * Converts an HWP5 document into one XHTML page and writes its images to a folder. convert first
 * runs Tika's HWP5 parser with an embedded-document extractor that saves each embedded stream to
 * the image folder under a numbered name. It then reads the file again with hwplib. Each paragraph
 * becomes one heading or p element, chosen by the largest point size among its character-shape
 * runs. Pictures from BinData are written next to the other images. postProcessXhtml then places
 * the resulting body inside a fixed XHTML page with ../Images paths and a stylesheet link.
 */
package kr.co.galnetra.epub.solution.doc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kr.dogfoot.hwplib.object.HWPFile;
import kr.dogfoot.hwplib.object.bindata.EmbeddedBinaryData;
import kr.dogfoot.hwplib.object.bodytext.BodyText;
import kr.dogfoot.hwplib.object.bodytext.Section;
import kr.dogfoot.hwplib.object.bodytext.control.Control;
import kr.dogfoot.hwplib.object.bodytext.control.gso.ControlPicture;
import kr.dogfoot.hwplib.object.bodytext.paragraph.Paragraph;
import kr.dogfoot.hwplib.object.bodytext.paragraph.charshape.CharPositionShapeIdPair;
import kr.dogfoot.hwplib.object.bodytext.paragraph.charshape.ParaCharShape;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPChar;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPCharControlExtend;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPCharControlInline;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPCharNormal;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.ParaText;
import kr.dogfoot.hwplib.object.docinfo.BinData;
import kr.dogfoot.hwplib.object.docinfo.CharShape;
import kr.dogfoot.hwplib.object.docinfo.DocInfo;
import kr.dogfoot.hwplib.reader.HWPReader;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.hwp.HwpV5Parser;
import org.apache.tika.sax.ToXMLContentHandler;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.xml.sax.ContentHandler;

public class HwpToXhtmlFontUtil {
    /**
     * Carries the finished XHTML page as one string.
     */
    public record Result(String xhtml) {}

    public static Result convert(Path hwpPath, Path imageOutDir) throws Exception {
        // Created before anything else because both the Tika extractor and the hwplib pass write
        // files into this folder.
        Files.createDirectories(imageOutDir);

        // (A) 이미지 추출을 파일로 저장
        ParseContext ctx = new ParseContext();
        // Shared by every parseEmbedded call, so names keep counting across all embedded streams;
        // starting at 1 makes the first name img_001.
        AtomicInteger seq = new AtomicInteger(1);
        ctx.set(EmbeddedDocumentExtractor.class, new EmbeddedDocumentExtractor() {
			@Override
			public boolean shouldParseEmbedded(Metadata metadata) {
				// Accepting everything means each embedded resource Tika finds reaches
				// parseEmbedded.
				return true;
			}

			@Override
			public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml)
					throws IOException {
                // A missing metadata object or Content-Type falls back to the .bin extension.
                String ext = extFromMime(metadata == null ? null : metadata.get("Content-Type"));
                String name;
                Path out;
                // Skips names already on disk, so existing files are not overwritten; if
                // img_001.png exists, the counter moves on and img_002.png is tried.
                do {
                    // %03d pads to three digits only; from 1000 on the number simply grows wider,
                    // e.g. img_1000.png.
                    name = "img_" + String.format("%03d", seq.getAndIncrement()) + ext;
                    out = imageOutDir.resolve(name);
                } while (Files.exists(out));
                try (OutputStream os = Files.newOutputStream(out)) {
                    stream.transferTo(os);
                }
			}
        });
        // HWP5(최신) 전용 파서
        Parser parser = new HwpV5Parser();
        ToXMLContentHandler xhtmlHandler = new ToXMLContentHandler();
        Metadata md = new Metadata();
        try (InputStream is = Files.newInputStream(hwpPath)) {
            // Registering the parser in the context lets Tika use the same parser for nested
            // content.
            ctx.set(Parser.class, parser);
            parser.parse(is, xhtmlHandler, md, ctx);  // 출력은 xhtmlHandler로
        }

        // (B) hwplib로 본문 XHTML 생성 후 후처리 (글자 크기 → h/p 매핑, 이미지 경로 정리)
        String cleaned = buildXhtmlFromHwplib(hwpPath, imageOutDir);
        cleaned = postProcessXhtml(cleaned, imageOutDir.getFileName().toString()); // "Images" 폴더명

        return new Result(cleaned);
    }

    // =========================
    // XHTML 후처리 (이미지 경로 / 스타일시트 연결)
    // =========================
    public static String postProcessXhtml(String raw, String imageFolderName) {
    	// A null or blank input is replaced by a minimal page, so a body element is always present
    	// to serialize.
    	if(raw == null || raw.isBlank()) {
    		raw = """
    				<html><head><title></title></head><body><p></p></body></html>""";
    	}
    	Document doc = Jsoup.parse(raw);
    	// These settings govern the body's outerHtml below, giving XML syntax and XHTML escaping
    	// in the returned text.
    	doc.outputSettings()
            .syntax(Document.OutputSettings.Syntax.xml)
            .escapeMode(Entities.EscapeMode.xhtml)
            .charset(StandardCharsets.UTF_8)
            .prettyPrint(true);
    	
	    // 2) <html> 속성 정리
	    doc.select("html").attr("xmlns", "http://www.w3.org/1999/xhtml")
	      .attr("xmlns:epub", "http://www.idpf.org/2007/ops")
	      .attr("xml:lang", "ko")
	      .attr("lang",  "ko");
	
	    // 3) <img src> 정리: 파일명만 남기고 ../Images 로
	    for (Element img : doc.select("img")) {
	        String src = img.attr("src");
	        if (src == null || src.isBlank()) continue;
	        // Keeps only the last path segment, e.g. "out/Images/doc_BIN0001.png" becomes
	        // "../Images/doc_BIN0001.png".
	        String file = Paths.get(src).getFileName().toString(); // 안전하게 파일명만
	        img.attr("src", "../Images/" + file);
	        // alt가 없으면 기본값
	        if (!img.hasAttr("alt")) img.attr("alt", "");
	    }
	    String bodyHtml = doc.selectFirst("body") != null ? doc.selectFirst("body").outerHtml() : "<body/>";
	    // Only the serialized body is placed into this fixed page; because bodyHtml is passed as
	    // an argument to formatted, any % signs inside it are not treated as format codes.
	    return """
				<?xml version="1.0" encoding="UTF-8"?>
				<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops" lang="ko" xml:lang="ko">
				  <head>
				    <title></title>
				    <link rel="stylesheet" type="text/css" href="../Styles/style1.css" />
				  </head>
				  %s
				</html>""".formatted(bodyHtml);
    }

    // =========================
    // 유틸
    // =========================
    private static String extFromMime(String mime) {
        if (mime == null) return ".bin";
        // Matching is exact, so a value with parameters, such as "image/png; q=1", falls to .bin.
        return switch (mime) {
            case "image/png" -> ".png";
            case "image/jpeg" -> ".jpg";
            case "image/gif" -> ".gif";
            case "image/bmp" -> ".bmp";
            case "image/webp" -> ".webp";
            default -> ".bin";
        };
    }
    
    /**
     * Walks every section and paragraph in document order and builds a div of one element per
     * paragraph, followed by img paragraphs for that paragraph's pictures.
     */
    private static String buildXhtmlFromHwplib(Path hwpPath, Path imageOutDir) throws Exception {
    	// HWPFile 로드
    	HWPFile f = HWPReader.fromFile(hwpPath.toString());
    	// DocInfo 글자모양 테이블
		DocInfo docInfo = f.getDocInfo();
		StringBuilder x = new StringBuilder();
		x.append("<div>\n");
		
		BodyText body = f.getBodyText();
		List<Section> sections = body.getSectionList();
		for (Section section : sections) {
			for(int pi =0; pi < section.getParagraphCount(); pi++) {
				Paragraph p = section.getParagraph(pi);
				ParaText text = p.getText();
				if(text == null || text.getCharList() == null || text.getCharList().isEmpty()) {
					// A paragraph without characters still yields an empty p, so blank lines
					// survive.
					x.append("<p/>").append('\n');
					continue;
				}
				// 문단의 글자모양 구간
				ParaCharShape pcs = p.getCharShape();
				// 본문 → 런 스패닝
				List<Run> runs = collectRuns(text, pcs, docInfo);
				// 태그 선택
				int maxPt = runs.stream().mapToInt(r -> r.pointSize).max().orElse(0);
				// The largest size sets the tag for the whole paragraph: runs at 10pt and 24pt
				// give h2. No runs give 0, which gives p.
				String tag = tagByPointSize(maxPt);
				// 런 내 텍스트 합치기 (폰트 변화는 무시)
				StringBuilder buf = new StringBuilder();
				// Size differences between runs are dropped here; each run's text is only escaped
				// and joined.
				for (Run r : runs) buf.append(escapeXml(r.text));
				
				x.append('<').append(tag).append('>').append(buf).append("</").append(tag).append(">\n");
				// 문단의 그림: BinData 의 그림 파일을 이미지 폴더에 쓰고 <img> 로 남김 (Tika 는 HWP 그림을 넘겨주지 않음)
				for (Control c : p.getControlList() == null ? List.<Control>of() : p.getControlList()) {
					if (!(c instanceof ControlPicture pic)) continue;
					// BinItemID counts from 1 while the list index counts from 0, so ID 1 reads
					// element 0.
					BinData bd = docInfo.getBinDataList().get(pic.getShapeComponentPicture().getPictureInfo().getBinItemID() - 1);
					// The ID is written as four upper-case hex digits, e.g. ID 10 with png gives
					// BIN000A.png. It is compared case-insensitively with the embedded stream
					// names.
					String bin = String.format("BIN%04X.%s", bd.getBinDataID(), bd.getExtensionForEmbedding());
					for (EmbeddedBinaryData e : f.getBinData().getEmbeddedBinaryDataList()) {
						if (!e.getName().equalsIgnoreCase(bin)) continue;
						// Prefixes the source base name without a trailing .hwp, e.g. report.hwp
						// and BIN0001.png give report_BIN0001.png. Files.write replaces an
						// existing file of that name.
						String file = hwpPath.getFileName().toString().replaceFirst("\\.hwp$", "") + "_" + bin;
						Files.write(imageOutDir.resolve(file), e.getData());
						x.append("<p><img src=\"").append(file).append("\" alt=\"\"/></p>\n");
					}
				}
			}
		}
		x.append("</div>");
		return x.toString();
    }
    
    // ===========================
    // 런 수집 (글자 모양 변화 시 분리)
    // ===========================
    private static final class Run { String text; int pointSize; }

    /**
     * 문단의 CharPosition 구간을 따라 각 글자의 pt 크기로 런을 분리.
     * - 본문 문자는 ParaText.getCharList()
     * - 속성 구간은 ParaCharShape.getPositonShapeIdPairList()
     */
    private static List<Run> collectRuns(ParaText ptext, ParaCharShape pcs, DocInfo docInfo) {
    	List<Run> out = new ArrayList<>();
    	if(ptext == null || ptext.getCharList() == null || ptext.getCharList().isEmpty()) return out;

    	// pcs / docInfo가 없으면 전체를 단일 런으로(pt 미상=0 → p 로 간주)
    	if(pcs == null || pcs.getPositonShapeIdPairList() == null || pcs.getPositonShapeIdPairList().isEmpty()
    				|| docInfo == null || docInfo.getCharShapeList() == null || docInfo.getCharShapeList().isEmpty()) {
    		// Fallback: the whole paragraph becomes one run with size 0, with line breaks turned
    		// into spaces.
    		StringBuilder b = new StringBuilder();
    		for(HWPChar hc : ptext.getCharList()) {
    			String c = toPrintableChar(hc);
    			// 줄바꿈은 공백화
    			if("\r".equals(c) || "\n".equals(c)) { c=" "; }
    			b.append(c);
    		}
    		Run r = new Run(); r.text = b.toString(); r.pointSize = 0;
    		out.add(r);
    		return out;
    	}
    	
    	// 안전 꺼내쓰기: 해당 인덱스의 charShapeId → charShape 의 baseSize
    	ArrayList<CharPositionShapeIdPair> pairs = pcs.getPositonShapeIdPairList();
    	// Each pair marks the character index where a shape ID begins. Pairs (0,3),(5,7) use shape
    	// 3 for chars 0–4 and shape 7 from char 5.
    	int pairIdx = 0;
    	int currentShapeId = pairs.isEmpty() ? 0 : (int) pairs.get(0).getShapeId();
    	// With a single pair no boundary is ever reached, so one shape covers the whole paragraph.
    	int nextBoundary = (pairs.size() > 1) ? (int) pairs.get(1).getPosition() : Integer.MAX_VALUE;
    	
        StringBuilder buf = new StringBuilder();
        Integer curPt = null;
        
        for (int i = 0; i < ptext.getCharList().size(); i++) {
        	// On reaching the next pair's position, the buffered text is flushed before switching
        	// shape. This splits a run even when the size stays the same.
        	if(i == nextBoundary && (pairIdx + 1) < pairs.size()) {
        		// 경계를 넘었으므로 버퍼를 비워줌
        		flushRun(out, buf, curPt);
        		pairIdx++;
        		// The long shape ID is cast to int, and negative values are clamped to 0.
        		currentShapeId = (int) Math.max(0, pairs.get(pairIdx).getShapeId());
        		nextBoundary = (pairIdx + 1) < pairs.size() ? (int) pairs.get(pairIdx + 1).getPosition() : Integer.MAX_VALUE;
        	}
        	// 기본 pt (baseSize는 pt*100)
        	int pt = 0;
        	try {
        		ArrayList<CharShape> charShapes = docInfo.getCharShapeList();
        		if(currentShapeId >= 0 && currentShapeId < charShapes.size()) {
        			CharShape cs = charShapes.get(currentShapeId);
        			// baseSize is in hundredths of a point and is rounded: 1050 gives 11 and 2400
        			// gives 24.
        			if(cs != null) pt = Math.round(cs.getBaseSize() / 100f);
        		}
        	} catch (Throwable t) {
				// Any failure while reading the shape, like an out-of-range ID, leaves the size at
				// 0.
				pt = 0;
			}
        	HWPChar hc = ptext.getCharList().get(i);
        	
        	String c = toPrintableChar(hc);
        	if("\r".equals(c) || "\n".equals(c)) { c=" "; }
        			
        	// pt가 바뀌면 현재 버퍼를 종료
        	if(curPt ==null) curPt = pt;
        	if(!curPt.equals(pt)) {
        		flushRun(out, buf, curPt);
        		curPt = pt;
        	}
        	buf.append(c);
        }
        
        // 마지막 런 처리
        flushRun(out, buf, curPt);
        return out;
    }
    
    private static void flushRun(List<Run> out, StringBuilder buf, Integer pt) {
    	// Empty buffers yield no run, so boundary flushes on empty text are harmless.
    	if(buf.length() == 0) return;
    	Run r = new Run();
    	r.text = buf.toString();
    	r.pointSize = (pt == null) ? 0 : pt;
    	out.add(r);
    	// Cleared so the caller can keep filling the same builder for the next run.
    	buf.setLength(0);
    }
    
    /**
     * HWPChar를 사람이 읽을 문자열로 바꾼다.
     * HWPCharNormal 은 getCh() 를 먼저 시도하고, 실패하면 getCode() 코드포인트로 변환.
     */
    private static String toPrintableChar(HWPChar hc) {
    	// A null character becomes a space, like every unrecognized kind.
    	if(hc == null) return " ";
        if (hc instanceof HWPCharNormal n) {
            try {
            	return n.getCh(); 
            } catch (Throwable ignore) {}
            
            try {
                // If getCh fails, getCode is looked up by reflection. An invalid code point throws
                // inside this try, so the method falls through to a space.
                var m = n.getClass().getMethod("getCode");
                Object code = m.invoke(n);
                if (code instanceof Number num) {
                    int cp = num.intValue();
                    return Character.toString(cp);
                }
            } catch (Throwable ignore) {}
        }
        // 제어문자 처리
        if (hc instanceof HWPCharControlInline) {
            // 인라인 제어는 공백 처리
            return " ";
        } else if (hc instanceof HWPCharControlExtend) {
            // 확장 제어(그림/표/머리말/꼬리말 등)는 본문 경로에서 공백 처리
            return " ";
        }
        return " "; // 모르면 공백
    }

    /**
     * 글자 크기에 따라 헤더/본문 태그 선택
     * - 32pt 이상 → h1
     * - 24pt 이상 → h2
     * - 20pt 이상 → h3
     * - 18pt 이상 → h4
     * - 그 외 → p
     */
    private static String tagByPointSize(int pt) {
        // Thresholds are checked from largest down, e.g. 22 gives h3, 17 gives p and 0 gives p.
        if (pt >= 32) return "h1";
        if (pt >= 24) return "h2";
        if (pt >= 20) return "h3";
        if (pt >= 18) return "h4";
        return "p";
    }

    private static String escapeXml(String s) {
        // 최소한의 XML 이스케이프
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
