/*
 * Builds outgoing requests for a RequestQueue: each method casts itself to RequestQueue, encodes
 * its arguments as bytes and passes them with a fixed request code to sendKeyedRequest or
 * sendRequest. sendRequest stores the recipient bytes in the queue's shared buffer, which
 * sendFormatted and sendCode pass along again. On failure the handler receives an error code and
 * startNext moves the queue on.
 */
package ValviFen;

public abstract class MessageSender
{
	public final void sendRequest(int msgType, String recipient, String msg)
	{
		try
		{
			((RequestQueue) this).transport.setSessionId(msgType);
			((RequestQueue) this).buffer= recipient.getBytes();
			((RequestQueue) this).sendKeyedRequest(181, (msg + "").getBytes("UTF-8"), ((RequestQueue) this).buffer, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			((RequestQueue) this).dispatcher.handler.onIndex(900);
			((RequestQueue) this).startNext();
		}
	}

	public final void sendFormatted(String playerId, String payload, String padString)
	{
		try
		{
			// An empty or null pad becomes "-" so the third field is never empty; '&' joins the
			// fields, so an id or payload holding '&' or '%' is refused with code 24 instead of
			// being sent.
			if ((padString == null) || (padString.length() == 0)) padString= "-";

			char protected_chars[]= { '&', '%' };
			if (AssetLoader.containsAny(playerId, protected_chars) || AssetLoader.containsAny(payload, protected_chars))
			{
				((RequestQueue) this).dispatcher.handler.onDataBlock(24, -1, null);			
				((RequestQueue) this).startNext();
			}
			else
			{
				((RequestQueue) this).sendKeyedRequest(100, (playerId + "&" + payload + "&" + padString).getBytes("UTF-8"), ((RequestQueue) this).buffer, 0);
			}
		}
		catch (Exception e)
		{
			((RequestQueue) this).dispatcher.handler.onDataBlock(900, -1, null);
			((RequestQueue) this).startNext();
		}
	}
	
	public final void sendCode(int code)
	{
		((RequestQueue) this).sendKeyedRequest(145, (code + "").getBytes(), ((RequestQueue) this).buffer, 0);
	}
	
	public final void sendWithTag(int code, byte tag)
	{
		((RequestQueue) this).sendRequest(124, ((code + "") + "&" + (tag + "")).getBytes(), 0);
	}
}
