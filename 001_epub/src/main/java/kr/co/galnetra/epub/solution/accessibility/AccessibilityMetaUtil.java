/*
 * Reads and writes the accessibility meta entries of content.opf, keyed by the default MetaDef
 * list. loadFromOpf parses the file directly and builds one MetaRow per definition. saveToOpf
 * loads and saves through the workspace IFile with OpfNcxUpdater. For each row it deletes every
 * meta with that property, then writes one meta per ';'-separated value. Both methods find the
 * meta elements with the shared helper metas, which matches the property attribute exactly.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import kr.co.galnetra.epub.solution.utils.CommonUtil;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * content.opf 의 접근성 메타데이터(schema:*)를 MetaDef 목록 기준으로 읽고 쓴다.
 * 같은 property 가 여러 개면 값을 ';' 로 이어서 한 행으로 보여준다.
 */
public class AccessibilityMetaUtil {

	private static final String OPF_NS = "http://www.idpf.org/2007/opf";

	/**
	 * Rows come out in MetaDef.getDefaults order with one row per definition. For example, metas
	 * accessMode=textual and accessMode=visual become one row "textual;visual" marked present.
	 */
	public static List<MetaRow> loadFromOpf(File opf) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = f.newDocumentBuilder().parse(opf);

		List<MetaRow> rows = new ArrayList<>();
		for (MetaDef def : MetaDef.getDefaults()) {
			List<String> values = new ArrayList<>();
			for (Element meta : metas(doc, def.getProperty())) {
				values.add(meta.getTextContent().trim());
			}
			if (values.isEmpty()) {
				// 없으면 기본값을 제안한다 (저장할 때 추가된다)
				rows.add(new MetaRow(def, def.getDefaultValue(), false));
			} else {
				// Values keep their document order and are trimmed before joining, so saving the
				// row splits them back into the same metas.
				rows.add(new MetaRow(def, String.join(";", values), true));
			}
		}
		return rows;
	}

	/** 행의 값으로 content.opf 의 해당 meta 들을 바꾼다. 빈 값이면 meta 를 지운다. */
	public static void saveToOpf(File opf, List<MetaRow> rows) throws Exception {
		IFile file = CommonUtil.toIFile(opf);
		Document doc = OpfNcxUpdater.loadXml(file);
		// The OPF must contain an OPF-namespace metadata element, because new metas are inserted
		// into it.
		Element metadata = (Element) doc.getElementsByTagNameNS(OPF_NS, "metadata").item(0);

		for (MetaRow row : rows) {
			for (Element meta : metas(doc, row.getProperty())) {
				// The whitespace text before a removed meta is dropped as well, so repeated saves
				// do not pile up blank lines.
				Node prev = meta.getPreviousSibling();
				if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getTextContent().isBlank()) {
					prev.getParentNode().removeChild(prev);
				}
				meta.getParentNode().removeChild(meta);
			}
			String value = row.getValue() == null ? "" : row.getValue().trim();
			// A summary is free text that may itself contain ';', so it stays one meta. Other
			// properties are split: "textual;;visual" gives two metas because the blank middle
			// piece is skipped.
			String[] values = "schema:accessibilitySummary".equals(row.getProperty()) ? new String[] { value } : value.split(";");
			boolean present = false;
			for (String v : values) {
				if (v.isBlank())
					continue;
				Element meta = doc.createElementNS(OPF_NS, "meta");
				meta.setAttribute("property", row.getProperty());
				meta.setTextContent(v.trim());
				// Inserting before the trailing whitespace node keeps the closing tag's
				// indentation, and each new meta gets its own "\n    " line.
				Node tail = metadata.getLastChild();
				if (tail != null && tail.getNodeType() == Node.TEXT_NODE) {
					metadata.insertBefore(doc.createTextNode("\n    "), tail);
					metadata.insertBefore(meta, tail);
				} else {
					metadata.appendChild(meta);
				}
				present = true;
			}
			// An empty or all-blank value writes nothing, so the property disappears from the file
			// and present becomes false.
			row.setPresent(present);
		}
		OpfNcxUpdater.saveXml(file, doc);
	}

	/**
	 * Matches are copied out of the live NodeList, so the caller can remove elements while looping
	 * without skipping any.
	 */
	private static List<Element> metas(Document doc, String property) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = doc.getElementsByTagNameNS(OPF_NS, "meta");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element meta = (Element) nodes.item(i);
			if (property.equals(meta.getAttribute("property"))) {
				list.add(meta);
			}
		}
		return list;
	}
}
