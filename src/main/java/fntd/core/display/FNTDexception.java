/*
 * Checked exception carrying only a message, declared by the FNTDimagePlus constructors.
 */
package fntd.core.display;

public class FNTDexception extends Exception {
	
	public FNTDexception(String message) {
		super(message);
	}

}
