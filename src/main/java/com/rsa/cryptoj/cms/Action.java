package com.rsa.cryptoj.cms;

/** 
 * A callback that takes no arguments.
 */
public interface Action {
    /** Perform this action. */
    public void execute();
}
