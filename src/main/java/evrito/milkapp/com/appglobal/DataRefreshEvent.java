package evrito.milkapp.com.appglobal;

/**
 * One pushed event, posted on EventBus: the event's name and its data (JSON).
 */
public class DataRefreshEvent {
    private final String eventName;
    private final String data;

    public DataRefreshEvent(String eventName, String data) {
        this.eventName = eventName;
        this.data = data;
    }

    public String getEventName() {
        return eventName;
    }

    public String getData() {
        return data;
    }
}
