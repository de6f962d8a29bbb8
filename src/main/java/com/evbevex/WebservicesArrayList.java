package com.evbevex;

/**
 * One form field of a request: Webservices posts each pair as a part named getName().
 */
public class WebservicesArrayList {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
