/*
 * Pairs a fixed MetaDef with the value and presence state edited for one package document;
 * property, label and required are read through from the definition.
 */
package kr.co.galnetra.epub.solution.accessibility;

public class MetaRow {

	private final MetaDef def;
	/**
	 * Set by the constructor and setter only, never filled from the definition's default here.
	 */
	private String value;
	private boolean present; // opf에 meta 요소가 실제 존재하는지

	public MetaRow(MetaDef def, String value, boolean present) {
		this.def = def;
		this.value = value;
		this.present = present;
	}

	public MetaDef getDef() {
		return def;
	}

	public String getProperty() {
		return def.getProperty();
	}

	public String getLabel() {
		return def.getLabel();
	}

	public boolean isRequired() {
		return def.isRequired();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean p) {
		this.present = p;
	}
}
