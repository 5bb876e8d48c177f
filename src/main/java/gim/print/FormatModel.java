/*
 * Wraps a printer media name with its Media object and a Format. The names iso-a0 to iso-a4 and ax
 * are matched case-insensitively and get a short label and a fixed Format, ignoring the format
 * argument. Any other name is used as its own label with the given format. Equality and ordering
 * build on that label.
 */
package gim.print;

import gim.tools.PrintoutControl.Format;

import javax.print.attribute.standard.Media;

public class FormatModel  implements Comparable<FormatModel> {
	public String name; 
	public Media media;
	
	
	public String formatName; 
	public Format format;
	
	
	public FormatModel(String name, Media media, Format format) {
		this.name = name;
		this.media = media;
		
		// name must not be null, or equalsIgnoreCase throws. For example, "ISO-A3" becomes label
		// "A3" with Format.A3.
		if (name.equalsIgnoreCase("iso-a4")) {
			formatName = "A4";
			this.format = Format.A4;
		} else 
		if (name.equalsIgnoreCase("iso-a3")) {
			formatName = "A3";
			this.format = Format.A3;
		} else 
		if (name.equalsIgnoreCase("iso-a2")) {
			formatName = "A2";
			this.format = Format.A2;
		} else if (name.equalsIgnoreCase("iso-a1")) {
			formatName = "A1";
			this.format = Format.A1;
		} else if (name.equalsIgnoreCase("iso-a0")) {
			formatName = "A0";
			this.format = Format.A0;
		} else   if (name.equalsIgnoreCase("ax")) {
			formatName = "u\u017cytkownika";
			this.format = Format.AX;
		} else {
			formatName = name; 
			this.format = format;
		}
	
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashing the upper-cased strings lets names that differ only in case, which equals treats
		// as equal, also hash alike.
		result = prime * result + ((formatName == null) ? 0 : formatName.toUpperCase().hashCode());
		result = prime * result + ((media == null) ? 0 : media.hashCode());
		result = prime * result + ((name == null) ? 0 : name.toUpperCase().hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FormatModel other = (FormatModel) obj;
		if (formatName == null) {
			if (other.formatName != null)
				return false;
		} else if (!formatName.equalsIgnoreCase(other.formatName))
			return false;
		if (media == null) {
			if (other.media != null)
				return false;
		} else if (!media.equals(other.media))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equalsIgnoreCase(other.name))
			return false;
		return true;
	}
	@Override
	public String toString() {
		// Returns the short label, such as "A4" for iso-a4, rather than the media name.
		return formatName;
	}
	
	@Override
	public int compareTo(FormatModel o) {
		// Models with media sort before those without, and only two models that both have media
		// are compared by label, ignoring case. For example, "A4" with media against "Letter"
		// without media gives -1, and a null argument gives 1.
		if (o != null) {
			if (media != null && o.media != null) {
				return formatName.compareToIgnoreCase(o.formatName);
			} else if (media == null && o.media != null) {
				return 1;
			} else if (media != null && o.media == null) {
				return -1;
			} else {
				return 0;
			}
		} else return 1;
		
	}

}
