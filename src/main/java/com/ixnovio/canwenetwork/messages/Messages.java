/*
 * Declares a class with no members of its own.
 */
package com.ixnovio.canwenetwork.messages;

public class Messages {

}
