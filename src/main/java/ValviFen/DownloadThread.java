package ValviFen;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * 下载线程工作类
 * 负责在后台线程执行单个请求
 */
public final class DownloadThread extends Thread {
    /** 关联的传输实例（执行实际请求） */
    private HttpTransport transport;
    /** 请求类型码（标识当前执行的是哪种操作） */
    private int requestId;
    /** 请求参数字节数组 */
    private byte[] requestData;
    /** 为 true 时使用 requestWithRetry 发送 */
    private boolean secure;
    /** 随请求传给传输层的附加字节（可为 null） */
    private byte[] key = null;
    /** 请求是否已被取消（取消后不再分发结果） */
    private boolean cancelled = false;
    /** 分发结果时一并传回的附加标识 */
    private int priority = -1;
    /** 响应监听器 */
    private ResponseDispatcher listener;
    /** 所属的请求队列（完成后交给 CleanupThread） */
    private RequestQueue owner;

    /**
     * 构造函数 - 创建 secure 为 false、无 key 的下载线程
     * 
     * @param queue      所属的请求队列
     * @param listener   响应监听器
     * @param transport  传输实例
     * @param type       请求类型码
     * @param data       请求参数
     * @param scopeId    分发结果时传回的附加标识
     */
    public DownloadThread(RequestQueue queue, ResponseDispatcher listener,
            HttpTransport transport, int type, byte[] data, int scopeId) {
        // This defaults to secure false and no key.
        this(queue, listener, transport, type, data, false, null, scopeId);
    }

    /**
     * 构造函数 - 创建下载线程
     * 
     * @param queue      所属的请求队列
     * @param listener   响应监听器
     * @param transport  传输实例
     * @param type       请求类型码
     * @param data       请求参数
     * @param secure     是否使用 requestWithRetry
     * @param key        附加字节
     * @param scopeId    分发结果时传回的附加标识
     */
    public DownloadThread(RequestQueue queue, ResponseDispatcher listener,
            HttpTransport transport, int type, byte[] data, boolean secure, byte[] key, int scopeId) {
        this.listener = listener;
        this.transport = transport;
        this.owner = queue;
        this.requestData = data;
        this.secure = secure;
        this.key = key;
        this.requestId = type;
        this.priority = scopeId;
    }

    /**
     * 创建当前线程的副本
     * 
     * @return 新的 DownloadThread 实例，参数与当前实例相同
     */
    public final DownloadThread copy() {
        // The arrays are passed by reference, not copied, and the copy starts uncancelled. After
        // run finishes, transport, listener and owner are null here.
        return new DownloadThread(this.owner, this.listener, this.transport,
                this.requestId, this.requestData, this.secure, this.key, this.priority);
    }

    /**
     * 取消请求
     * 
     * 首次取消时调用传输的取消方法，并标记取消标志。
     */
    public final void cancel() {
        // transport.cancel is called only on the first cancel, and not once run has ended (transport
        // is then null). Repeated calls just keep the flag set.
        HttpTransport t = this.transport;
        if (!this.cancelled && t != null) {
            t.cancel();
        }

        this.cancelled = true;
    }

    /**
     * 获取请求类型码
     * @return 请求类型
     */
    public final int getRequestId() {
        return this.requestId;
    }

    /**
     * 线程主体 - 执行请求
     * 
     * 1. listener.resetLevel() 通知开始
     * 2. transport.request/requestWithRetry() 发起请求
     * 3. 解析响应：[0] 为状态码文本，[1] 为响应数据
     * 4. 异常时的状态码：
     *    - ConnectionNotFoundException → 903
     *    - GameException → 903
     *    - SecurityException → 904
     *    - EngineException → 902
     *    - Exception → 900
     * 5. 结束时调用 transport.onReady()
     * 6. 未取消时: 无错误则 listener.setFullLevel()，再 listener.onMessage() 分发结果
     * 7. 启动 CleanupThread
     */
    public final void run() {
        int statusCode;
        byte[] responseData = null;
        boolean hasError = false;
        boolean started = false;
        try {
            // This is set before any call that can throw, so onReady runs whenever the attempt
            // began.
            started = true;
            // lets the checked exceptions below be caught (the transport throws them undeclared)
            if (false) {
                throw (ConnectionNotFoundException) null;
            }
            if (false) {
                throw (GameException) null;
            }
            if (false) {
                throw (EngineException) null;
            }
            // Exceptions thrown here are also turned into status codes below.
            this.listener.resetLevel(this.requestId);
            byte[][] results;

            if (this.secure) {
                results = this.transport.requestWithRetry(this.requestId, this.requestData, this.key);
            } else {
                results = this.transport.request(this.requestId, this.requestData, this.key);
            }
            // Non-numeric status text throws and falls into the generic 900 branch. On any error,
            // responseData stays null.
            statusCode = Integer.parseInt(new String(results[0]));
            responseData = results[1];
        } catch (ConnectionNotFoundException e) {
            statusCode = 903;
            hasError = true;
        } catch (GameException e) {
            statusCode = 903;
            hasError = true;
        } catch (SecurityException e) {
            statusCode = 904;
            hasError = true;
        } catch (EngineException e) {
            statusCode = 902;
            hasError = true;
        } catch (Exception e) {
            e.printStackTrace();
            statusCode = 900;
            hasError = true;
        } finally {
            if (started) {
                try {
                    // Failures here are swallowed so that the result is still dispatched.
                    this.transport.onReady();
                } catch (Exception e) {
                }
            }
        }

        // Cancelling before this check suppresses both callbacks. Cancelling after it does not.
        if (!this.cancelled) {
            if (!hasError) {
                // Errors skip setFullLevel but still reach onMessage with a 9xx code and null
                // data.
                this.listener.setFullLevel();
            }

            this.listener.onMessage(this.requestId, statusCode, responseData, this.priority);
        }

        this.transport = null;
        this.listener = null;
        // owner is handed to CleanupThread before this thread drops its own reference.
        new CleanupThread(this, this.owner).start();
        this.owner = null;
    }
}
