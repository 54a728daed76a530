/*
 * Unchecked exception type whose four constructors pass their message and cause unchanged to
 * RuntimeException.
 */
package com.midadex.isimilar.index.dict;

public class DictTreeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DictTreeException() {
		super();
	}

	public DictTreeException(String message, Throwable cause) {
		super(message, cause);
	}

	public DictTreeException(String message) {
		super(message);
	}

	public DictTreeException(Throwable cause) {
		super(cause);
	}

}
