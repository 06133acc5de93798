/*
 * Unchecked exception whose constructors mirror those of RuntimeException and hand their arguments
 * to it, so it can be thrown without being declared and can wrap a cause.
 */
package com.pelladex.videosupport;

public class VideoRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -6847651975332650568L;

	public VideoRuntimeException() {
	}

	public VideoRuntimeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public VideoRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public VideoRuntimeException(String message) {
		super(message);
	}

	public VideoRuntimeException(Throwable cause) {
		super(cause);
	}

}
