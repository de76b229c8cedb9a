package ValviFen;

final class MessageThread extends Thread {
    /**
     * The arguments are ignored, and run only prints a console line.
     */
    MessageThread(ActivationKeyRequester requester, String number, String text) {
    }

    public final void run() {
        System.out.println("Хрен :3 Код отправки СМС вырезан!");
    }
}
