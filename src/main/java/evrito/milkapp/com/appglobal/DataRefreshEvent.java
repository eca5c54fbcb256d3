package evrito.milkapp.com.appglobal;

/**
 * One pushed event, posted on EventBus: the event's name, its data (JSON) and its channel.
 */
public class DataRefreshEvent {
    private final String message;
    private final String message2;
    private final String message3;

    public DataRefreshEvent(String message, String message2, String message3) {
        this.message = message;
        this.message2 = message2;
        this.message3 = message3;
    }

    public String getMessage() {
        return message;
    }

    public String getMessage2() {
        return message2;
    }

    public String getMessage3() {
        return message3;
    }
}
