/*
 * Static helpers for inflating layout resources through the context's LayoutInflater service; the
 * private constructor keeps the class from being instantiated.
 */
package com.norvoria.MyFishing.client.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Util {
	private Util()
	{
	}
	
	public static View inflateView(int resource, Context context)
	{
		return inflateView(resource, context, null);
	}

	public static View inflateView(int resource, Context context, ViewGroup root)
	{
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing false for attachToRoot means root only supplies layout parameters and the view
		// comes back unattached.
		return vi.inflate(resource, root, false);
	}
}
