/*
 * Declares a class with no fields or methods.
 */
package com.me.dc.softwaredeployment.core;

public class SSPSQLIdentifiers 
{
}
