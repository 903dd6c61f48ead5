/*
 * Immutable pair of an int code and a String payload.
 */
package unnamed;

public final class StatusResult {

	public final int code;
	public final String payload;

	public StatusResult(int code, String payload) {
		this.code = code;
		this.payload = payload;
	}
}
