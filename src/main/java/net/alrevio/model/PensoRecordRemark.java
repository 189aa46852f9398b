/*
 * Holds a remark's text and a visible flag as a serializable value that JAXB binds through its
 * fields. Two remarks are equal when both the text and the flag match.
 */
package net.alrevio.model;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The remark of a PensoRecord: a text, and whether it is marked in the chart.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PensoRecordRemark implements Serializable {

	private static final long serialVersionUID = 1L;

	private String text;

	private boolean visible;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean equals(Object o) {
		// Because the check uses instanceof, a null argument gives false and a subclass instance
		// can compare equal.
		if (!(o instanceof PensoRecordRemark)) {
			return false;
		}
		PensoRecordRemark other = (PensoRecordRemark) o;
		// Objects.equals lets two null texts match, while a null text never matches a non-null
		// one.
		return visible == other.visible && Objects.equals(text, other.text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, visible);
	}

	@Override
	public String toString() {
		// A remark without text gives null here.
		return text;
	}
}
