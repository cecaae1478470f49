/*
 * Declares an empty public class with no fields or methods.
 */
package org.elneno.websocket;

public class BaseMessageHandler 
{

}
