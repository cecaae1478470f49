package org.elneno.store;

/**
 * The shopping cart of a user's session.
 */
public class Cart
{
}
