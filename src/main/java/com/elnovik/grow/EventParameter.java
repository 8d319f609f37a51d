/*
 * Holds one analytics parameter as a name with a string value. The from overloads turn booleans
 * and numbers into text with String.valueOf, so from("Won", true) holds "true". The four-argument
 * form picks one of two strings by a condition.
 */
package com.elnovik.grow;

/**
 * One name/value pair of an analytics event.
 */
public class EventParameter {

    public String name;
    public String value;

    private EventParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static EventParameter from(String name, String value) {
        return new EventParameter(name, value);
    }

    public static EventParameter from(String name, boolean value) {
        return new EventParameter(name, String.valueOf(value));
    }

    public static EventParameter from(String name, int value) {
        return new EventParameter(name, String.valueOf(value));
    }

    public static EventParameter from(String name, long value) {
        return new EventParameter(name, String.valueOf(value));
    }

    public static EventParameter from(String name, boolean condition, String ifTrue, String ifFalse) {
        return new EventParameter(name, condition ? ifTrue : ifFalse);
    }

    @Override
    public String toString() {
        // Renders as name=value, for example Installs=3.
        return name + "=" + value;
    }
}
