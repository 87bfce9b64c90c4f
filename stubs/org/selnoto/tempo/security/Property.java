// Stand-in for the workflow server's client library: a property of a token.
package org.selnoto.tempo.security;

public class Property {

    private final String _name;
    private final Object _value;

    public Property(String name, Object value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public Object getValue() {
        return _value;
    }
}
