package com.welmevel.sup.android;

/**
 * One entry of the remote config prediction map: the flag's name, the event logged while it is
 * set, and the flag's type.
 */
public class RemotePredictionConfig {
    /**
     * Set only through setters, so any field may stay null; toString then prints null inside the
     * quotes.
     */
    private String name;
    private String event;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "RemotePredictionConfig{name='" + name + "', event='" + event + "', type='" + type + "'}";
    }
}
