/*
 * Checked error declared by PhoneGapAPI.onActivityCreate; the activity reads its message as a
 * number.
 */
package com.talvadex.jni;

public class PhoneGapAPIException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public PhoneGapAPIException() {
		super();
	}
	
	public PhoneGapAPIException(String txt) {
		super(txt);
	}

}
