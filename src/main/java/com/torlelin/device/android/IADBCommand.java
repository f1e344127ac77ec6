/*
 * Builds a command as the prefix, then the current arguments when not null, then the caller's
 * options; the default prefix is empty.
 */
package com.torlelin.device.android;

import java.io.Serializable;

import org.apache.commons.lang3.ArrayUtils;

public interface IADBCommand extends Serializable {
 String[] getCurr();
 
 default String[] generateCommand(String... options) {
	 String[] cmd=getCurr(), r;
	 if (cmd == null)
		 r = getPrefix();
	 else
		 r = ArrayUtils.addAll(getPrefix(), getCurr());
	 return  ArrayUtils.addAll(r, options );
 }
 
 default String[] getPrefix() {
	 return new String[0];
 }
}
