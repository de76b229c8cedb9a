package ValviFen;

import java.util.Random;

public final class ActivationKeyRequester {
    private String activationKey;
    /**
     * Phase read by LoginScreen: 0 while sending, 1 once the SMS went out. MessageThread always
     * reports it sent, so the failure phase 2 LoginScreen checks for is never set.
     */
    int attempts = 0;

    public ActivationKeyRequester() {
        String digits = new String(randomDigits());
        int attemptCount;
        try {
            // Five digits parse to 0..99999. Leading zeros are dropped.
            attemptCount = Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            Random rnd = new Random();
            attemptCount = rnd.nextInt(99999);
        }
        // The count is saved before the key string is built, so the stored value matches the one
        // sent.
        new SaveManager().saveValue(attemptCount, null, null, 2);
        activationKey = "GET-ACTIVATION-KEY&2&45&" + attemptCount;
    }

    public final void requestActivation(String authKey) {
        MessageThread thread = new MessageThread(this, authKey, activationKey);
        thread.start();
    }

    private static byte[] randomDigits() {
        byte[] bytes = new byte[5];
        for (int i = 0; i < bytes.length; ++i) {
            Random rng = new Random();
            // % keeps the sign of nextInt, and abs maps the result into 0..9.
            bytes[i] = (byte) ('0' + (byte) Math.abs(rng.nextInt() % 10));
            try {
                Thread.sleep(1);
            } catch (Exception ignored) {}
        }
        return bytes;
    }
}
