package ValviFen;

final class MessageThread extends Thread {
    private final ActivationKeyRequester requester;

    /**
     * The number and text are not used: no SMS is sent, run only prints a console line and then
     * reports the message as sent, so the code entry follows.
     */
    MessageThread(ActivationKeyRequester requester, String number, String text) {
        this.requester = requester;
    }

    public final void run() {
        System.out.println("Хрен :3 Код отправки СМС вырезан!");
        requester.attempts = 1;
    }
}
