/*
 * Runs server requests one at a time. The first request becomes the worker thread and starts at
 * once, while later ones wait in a Vector until startNext moves the head of the queue into worker.
 * enqueue places a request after the leading run of ids 800 and above, whereas sendRequest and
 * sendKeyedRequest append to the tail. cancelAll stops the worker and drops every waiting request.
 */
package ValviFen;

import java.util.Vector;

public final class RequestQueue extends MessageSender {
    private DownloadThread worker;
    private Vector queue = new Vector();
    public byte[] buffer;
    /** Routes each reply to the current LoginScreen's handler; progress goes there too. */
    public final ResponseDispatcher dispatcher = new ResponseDispatcher(this);
    public final HttpTransport transport;

    /** @param url the server's base URL (the JAD property ValviFen-Server) */
    public RequestQueue(String url) {
        transport = new HttpTransport(dispatcher, url);
    }

    public final void enqueue(int requestId, byte[] requestData, int priority) {
        DownloadThread request =
                new DownloadThread(this, dispatcher, transport, requestId, requestData, priority);
        if (worker == null) {
            worker = request;
            worker.start();
        } else {
            // For example, queued ids 900, 850, 12 give idx 2, so the new request lands between
            // 850 and 12. An empty queue gives idx 0. The new request's own id is not consulted.
            int idx = 0;
            if (!queue.isEmpty()) {
                // requests with id >= 800 stay ahead of the new one
                while (idx < queue.size()
                        && ((DownloadThread) queue.elementAt(idx)).getRequestId() >= 800) {
                    ++idx;
                }
            }
            queue.insertElementAt(request, idx);
        }
    }

    public final void cancelAll() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        if (!queue.isEmpty()) {
            queue.removeAllElements();
        }
    }

    public final void requestWithoutPayload(int requestCode, int deviceState) {
        sendRequest(requestCode, new byte[0], 0);
    }

    public final void sendRequest(int requestCode, byte[] payload, int priority) {
        if (worker == null) {
            // Plain requests carry the array held in buffer at call time, with the keyed flag
            // false. Here, as in sendKeyedRequest and startNext, copy is called before start.
            worker = new DownloadThread(this, dispatcher, transport, requestCode, payload, false, buffer,
                                        priority);
            worker.copy();
            worker.start();
            return;
        }
        queue.addElement(new DownloadThread(this, dispatcher, transport, requestCode, payload, false, buffer,
                                            priority));
    }


    public final void sendKeyedRequest(int requestCode, byte[] payload, byte[] key,
                                       int priority) {
        if (worker == null) {
            worker = new DownloadThread(this, dispatcher, transport, requestCode, payload, true, key, priority);
            worker.copy();
            worker.start();
            return;
        }
        queue.addElement(new DownloadThread(this, dispatcher, transport, requestCode, payload, true, key, priority));
    }

    public final void startNext() {
        if (!queue.isEmpty()) {
            worker = (DownloadThread) queue.firstElement();
            worker.copy();
            queue.removeElement(worker);
            worker.start();
            return;
        }
        // With nothing waiting, worker is cleared so that the next send starts a thread at once
        // instead of queueing.
        worker = null;
    }
}
