/*
 * Immutable user record of four strings: uid, name, nick and state. The no-argument constructor
 * fills all four with empty strings. The four-argument one keeps the values as given, null
 * included.
 */
package cn.m4399.operate;

public final class User {

    private String uid;
    private String name;
    private String nick;
    private String state;

    /**
     * Empty strings rather than null, so the getters never return null for a User built this way.
     */
    public User() {
        uid = "";
        name = "";
        nick = "";
        state = "";
    }

    /**
     * Arguments are stored without checks, so any field may be null.
     */
    public User(String uid, String name, String nick, String state) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
    }

    @Override
    public String toString() {
        // String concatenation prints null fields as "null".
        return "User: [" + uid + ", " + name + ", " + nick + ", " + state + "]";
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getState() {
        return state;
    }
}
