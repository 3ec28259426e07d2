package com.melsalor.mcbtools.i;

/**
 * Auth-only listener, registered on the event bus once access is authorised.
 */
public class a {
}
