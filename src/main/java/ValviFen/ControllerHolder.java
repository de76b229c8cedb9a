/*
 * Base for objects that keep the RequestQueue handed to setController.
 */
package ValviFen;

public abstract class ControllerHolder {
	protected RequestQueue controller;

	protected void setController(RequestQueue controller) {
		this.controller = controller;
	}
}
