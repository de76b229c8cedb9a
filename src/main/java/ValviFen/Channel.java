package ValviFen;

/**
 * Channel that forwards requests to a controller holder
 * and receives controller side data
 * 
 */
public abstract class Channel {
	
	
	private ControllerHolder sink;
	
	
	
	public Channel(ControllerHolder sink) {
		this.sink=sink;
	}

	
	/**
	 * Forwards a request to the controller holder
	 * @param req
	 */
	public final void send(RequestQueue req) {
		
		// Passes the request to the holder given at construction; a null holder throws here.
		this.sink.setController(req);
		
	}
	
	

	/**
	 * This method is used to receive a controller side request
	 * @param eventCode
	 * @param remote
	 * @param dest
	 */
	public abstract void receive(int eventCode, int remote,byte[] dest);
	
}
