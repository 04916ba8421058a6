/*
 * Unchecked exception with a fixed message and no cause, so methods need not declare it.
 */
package com.miravex.cts.common.dcc.exception;

public class NoSuchPropertyException extends RuntimeException
{
	public NoSuchPropertyException () 
	{
		super("Property is not defined!.");
	}
}
