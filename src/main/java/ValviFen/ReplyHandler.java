/*
 * Parses server replies by action code and forwards the decoded result to the RequestDispatcher.
 * Status 0 marks a payload to parse; any exception while parsing turns the status into 900 and
 * leaves the result null or -1. The dispatcher is called for every listed action, while unknown
 * actions are ignored.
 */
package ValviFen;

public final class ReplyHandler extends Channel
{
  private RequestDispatcher handler;

  public ReplyHandler(StreamController streamController, RequestDispatcher handler)
  {
    super(streamController);
    this.handler = handler;
  }

  public final void receive(int action, int status, byte[] data) {
    switch (action)
    {
    case 311:
      int[] items = null;
      if (status == 0)
      {
        try
        {
          // The payload is a list of integers separated by '&'.
          items = AssetLoader.toInts(AssetLoader.split(data, '&'));
        } catch (Exception e) {
          status = 900;
        }

      }

      this.handler.dispatchArray(status, items);
      break;

    case 312:
      int integer = -1;
      if (status == 0)
      {
        try
        {
          // The whole payload is one decimal integer, decoded with the platform charset.
          integer = Integer.parseInt(new String(data));
        } catch (Exception e) {
          status = 900;
        }
      }
      this.handler.dispatchValue(status, integer);
      break;

    case 313:
      String[] names = null;
      int[] nums = null;
      if (status == 0)
      {
        try
        {
          // Two '&'-separated sections, each split on '%': UTF-8 names first, then integers.
          byte[][] array = AssetLoader.split(data, '&');
          byte[][] p1 = AssetLoader.split(array[0], '%');
          byte[][] p2 = AssetLoader.split(array[1], '%');

          names = AssetLoader.toStrings(p1, "UTF-8");
          nums = AssetLoader.toInts(p2);
        }
        catch (Exception e)
        {
          status = 900;
        }

      }

      this.handler.dispatchNames(status, names, nums);
      break;

    case 314:
      names = null;
      nums = null;
      int[] nums2 = null;
      if (status == 0)
      {
        try
        {
          byte[][] array = AssetLoader.split(data, '&');
          byte[][] p1 = AssetLoader.split(array[0], '%');
          byte[][] p2 = AssetLoader.split(array[1], '%');
          byte[][] p3 = AssetLoader.split(array[2], '%');

          names = AssetLoader.toStrings(p1, "UTF-8");
          nums = AssetLoader.toInts(p2);
          nums2 = AssetLoader.toInts(p3);
        } catch (Exception e) {
          e.printStackTrace();
          status = 900;
        }
      }
      // The third section is passed before the second.
      this.handler.dispatchTables(status, names, nums2, nums);
      break;

    case 310:
      this.handler.dispatchSimple(status);
    }
  }
}
