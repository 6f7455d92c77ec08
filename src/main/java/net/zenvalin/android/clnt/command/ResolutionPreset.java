/*
 * Resolution presets, each carrying a text label; the label for NONE is empty.
 */
package net.zenvalin.android.clnt.command;

public enum ResolutionPreset {
	NONE(""), LARGE("LARGE"), MEDIUM("MEDIUM"), CIF("CIF"), QVGA("QVGA"), VGA("VGA");
	
	String label= "";
	ResolutionPreset (String text) {
		label = text;
	}
	public String getLabel () { return label; }
};
