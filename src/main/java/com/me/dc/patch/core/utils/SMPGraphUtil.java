/*
 * Supplies chart colours as six-digit hex strings from a fixed list, built once in the
 * constructor, and cycles through them by index.
 */
package com.me.dc.patch.core.utils;

import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;

import java.util.ArrayList;

public class SMPGraphUtil extends GraphUtil{

	ArrayList<String> colorMap = null;

	public SMPGraphUtil()
	{
		initializeColorMap();
	}
	
	private void initializeColorMap()
	{
		colorMap = new ArrayList<>();
		
		colorMap.add("FFF7C5");
		colorMap.add("8EE28E");
		colorMap.add("3FAEE5");
		colorMap.add("328ACB");
		colorMap.add("E77979");
		colorMap.add("E77979");
		colorMap.add("9FCCE3");
		colorMap.add("FFC96F");
		colorMap.add("FAA872");
		colorMap.add("C1B8F7");
		colorMap.add("AC9586");
		colorMap.add("94CCD3");
		colorMap.add("DFB8C4");
		colorMap.add("C9CE9E");
		colorMap.add("BD9FBD");
		colorMap.add("FFB2FF");
		colorMap.add("B0DABE");
		colorMap.add("FDD5B3");
		colorMap.add("FABFB8");
		colorMap.add("A8B3BE");
		colorMap.add("9D669D");
		colorMap.add("B8D47E");
		colorMap.add("C1B9F0");
		colorMap.add("F3AFBC");
	}

	@Override
	public String getColorFromColorMap(int index)
	{
		// With 24 entries, index 25 wraps to entry 1. A negative index gives a negative remainder,
		// and get then throws.
		return colorMap.get(index%colorMap.size());
	}

}
