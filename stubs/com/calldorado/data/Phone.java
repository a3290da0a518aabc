// A plain stand-in of the caller-ID SDK's phone number record.
package com.calldorado.data;

import java.io.Serializable;

public class Phone implements Serializable
{
	private final String number;

	public Phone(String number) { this.number = number; }

	public String getNumber() { return number; }
}
