/*
 * Holds the ResultController that this ResultForm.Listener implementation targets.
 */
package app.clicks;

public final class CallbackAdapter implements ResultForm.Listener {
	public final ResultController target;

	public CallbackAdapter(ResultController target){
		this.target = target;
	}
}
