/*
 * Stand-in for the Objective-C bridge's Proxy (ca.weblite.objc): wraps an Objective-C object's
 * pointer. With no macOS host every object here is nil, and a message to nil answers nil / NO.
 */
package ca.weblite.objc;

import com.sun.jna.Pointer;

public class Proxy {

    private final Pointer peer;

    public Proxy(Pointer peer){
        this.peer = peer;
    }

    public Pointer getPeer(){
        return peer;
    }

    /**
     * Answers the message's result: nil while the peer is nil.
     */
    public Object send(String selector, Object... args){
        return null;
    }

    /**
     * Answers a Proxy around the object the message returns: nil while the peer is nil.
     */
    public Proxy sendProxy(String selector, Object... args){
        return new Proxy(null);
    }

    /**
     * Answers the message's BOOL result: NO while the peer is nil.
     */
    public boolean sendBoolean(String selector, Object... args){
        return false;
    }
}
