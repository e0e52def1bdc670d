/*
 * Writes an HtmlCleaner tag tree in compact form, but when the base serializer asks for a line
 * break before an opening tag, it writes the break here, followed by two spaces for each ancestor
 * of that tag.
 */
package kr.co.galnetra.epub.htmlcleaner;

import java.io.IOException;
import java.io.Writer;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.CompactXmlSerializer;
import org.htmlcleaner.TagNode;

public class CustomPrettySerializer extends CompactXmlSerializer {

	public CustomPrettySerializer(CleanerProperties props) {
        super(props);
    }

    /**
     * Walks getParent until it reaches null, so a root node gives 0 and a child of the root gives
     * 1.
     */
    private int getDepth(TagNode node) {
        int depth = 0;
        TagNode parent = node.getParent();
        while (parent != null) {
            depth++;
            parent = parent.getParent();
        }
        return depth;
    }

    @Override
    protected void serializeOpenTag(TagNode tagNode, Writer writer, boolean newLine) throws IOException {
        // 개행이 필요할 경우 들여쓰기 추가
        if (newLine) {
            int depth = getDepth(tagNode);
            writer.write("\n" + "  ".repeat(depth));
        }
        super.serializeOpenTag(tagNode, writer, false); // 줄바꿈은 별도 처리
    }
	
}
