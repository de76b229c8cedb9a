package ValviFen;

public abstract class MessageSender
{
	public final void sendRequest(int msgType, String recipient, String msg)
	{
		try
		{
			((Connection) null).setSessionId(msgType);
			((NetworkClient) null).buffer= recipient.getBytes();
			((NetworkClient) null).sendKeyedRequest(181, (msg + "").getBytes("UTF-8"), ((NetworkClient) null).buffer, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			((ServerProtocol) null).onIndex(900);
			((NetworkClient) null).startNext();
		}
	}

	/**
	 * Fields are joined with '&', so a playerId or payload containing '&' or '%' is refused with
	 * block 24 instead of sent. An empty or null padString becomes "-" so the third field is never
	 * empty.
	 */
	public final void sendFormatted(String playerId, String payload, String padString)
	{
		try
		{
			if ((padString == null) || (padString.length() == 0)) padString= "-";

			char protected_chars[]= { '&', '%' };
			if (AssetLoader.containsAny(playerId, protected_chars) || AssetLoader.containsAny(payload, protected_chars))
			{
				((ServerProtocol) null).onDataBlock(24, -1, null);			
				((NetworkClient) null).startNext();
			}
			else
			{
				((NetworkClient) null).sendKeyedRequest(100, (playerId + "&" + payload + "&" + padString).getBytes("UTF-8"), ((NetworkClient) null).buffer, 0);
			}
		}
		catch (Exception e)
		{
			((ServerProtocol) null).onDataBlock(900, -1, null);
			((NetworkClient) null).startNext();
		}
	}
	
	public final void sendCode(int code)
	{
		((NetworkClient) null).sendKeyedRequest(145, (code + "").getBytes(), ((NetworkClient) null).buffer, 0);
	}
	
	public final void sendWithTag(int code, byte tag)
	{
		((NetworkClient) null).sendRequest(124, ((code + "") + "&" + (tag + "")).getBytes(), 0);
	}
}
