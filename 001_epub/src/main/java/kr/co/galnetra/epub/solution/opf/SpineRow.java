/*
 * Describes one spine item by file name and manifest href; the idref stays null until
 * SpineManifestMapper.fillIdref finds a non-blank id for the href. The linear flag starts true and
 * changes only through setLinear.
 */
package kr.co.galnetra.epub.solution.opf;

public class SpineRow {
    private String fileName;
    private String href;   // manifest href 매칭 키
    private String idref;  // resolved id after mapping
    private boolean linear = true;

    public SpineRow(String fileName, String href) {
        this.fileName = fileName;
        this.href = href;
    }

    public String getFileName() {
        return fileName;
    }

    public String getHref() {
        return href;
    }

    public String getIdref() {
        return idref;
    }

    public boolean isLinear() {
        return linear;
    }

    public void setIdref(String idref) {
        this.idref = idref;
    }

    public void setLinear(boolean linear) {
        this.linear = linear;
    }
}
