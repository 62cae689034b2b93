package kd.bos.web.qing.exception;

/**
 * An uploaded file that the modeler does not take in.
 */
public class FileUploadFailException extends Exception {

	public FileUploadFailException(String message) {
		super(message);
	}
}
