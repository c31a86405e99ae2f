package com.adventnet.sym.security;

/**
 * The name that the DC modules import for the framework's stored-value encoding; the same conversion.
 */
public class Encoder extends com.me.devicemanagement.framework.server.util.Encoder
{
}
