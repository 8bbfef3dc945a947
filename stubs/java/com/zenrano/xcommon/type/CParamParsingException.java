// Stand-in for the common library's configuration error, which is not available here.
package com.zenrano.xcommon.type;

public class CParamParsingException extends Exception {

	public CParamParsingException(String message) {
		super(message);
	}
}
