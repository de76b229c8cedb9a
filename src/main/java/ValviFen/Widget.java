package ValviFen;

import javax.microedition.lcdui.Graphics;

/**
 * Base class of elements drawn and updated on screen
 */
public abstract class Widget {
	
	
	/**
	 * LayerStack calls update after rendering each active layer.
	 */
	public Widget() {
		
	}
	
	

		/**
		 * Draw this widget
		 * @param graph
		 */
	public abstract void paint(Graphics graph);


		/**
		 * Initialize this widget
		 */
	public abstract void init();


		/**
		 * Update this widget
		 */
	public abstract void update();
	
}
