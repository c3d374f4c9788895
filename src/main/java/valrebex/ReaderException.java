/*
 * A checked exception that carries only a message string.
 */
package valrebex;

public class ReaderException extends Exception {
	public ReaderException(String message) {
		super(message);
	}
}
