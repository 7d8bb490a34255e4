package cz.cytefen.http;

/** An HTTP request answered with a status other than 2xx. */
public class HttpIOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HttpIOException(String message) {
		super(message);
	}
}
