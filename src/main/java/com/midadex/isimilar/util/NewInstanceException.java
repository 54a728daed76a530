/*
 * Unchecked exception for a failed object creation; the constructors that take a Class build a
 * fixed message naming that class, with or without a cause.
 */
package com.midadex.isimilar.util;

public class NewInstanceException extends RuntimeException {
	private static final long serialVersionUID = -3069410238014750218L;
		public NewInstanceException() {
			super();
		}
		
		public NewInstanceException(String message)
		{
			super(message);
		}
		
		public NewInstanceException(Class<?> type)
		{
			// String concatenation of the Class gives text like "class com.x.Foo", and a null type
			// gives "null" rather than throwing.
			super("Create instance failed for class " + type);
		}
		
		public NewInstanceException(Throwable cause) {
			super(cause);
		}
		
		public NewInstanceException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public NewInstanceException(Class<?> type, Throwable cause)
		{
			super("Create instance failed for class " + type, cause);
		}
}
