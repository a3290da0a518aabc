// A plain stand-in of the caller-ID SDK's search result for a number: its items in order.
package com.calldorado.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Search implements Serializable
{
	private final ArrayList<Item> items;

	public Search(Item... items) { this.items = new ArrayList<Item>(Arrays.asList(items)); }

	public ArrayList<Item> getItems() { return items; }

	public static Item getItem(Search search) { return search.items.get(0); }
}
