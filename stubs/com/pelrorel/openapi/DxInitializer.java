/*
 * Stand-in for DxInitializer of com.pelrorel.openapi, outside code that no registry serves.
 * It does nothing at start, and CURRENT_SHANGYONG stays -1 (no key change) unless a test sets it.
 */
package com.pelrorel.openapi;

import android.content.Context;

public class DxInitializer
{
	public static int CURRENT_SHANGYONG = -1;

	public DxInitializer(Context context)
	{
	}
}
