/*
 * Replaces UMGameAgent's static methods under Robolectric so each call appends a line to the
 * static calls list instead of reaching Umeng; the list is shared across tests and setUp clears
 * it.
 */
package org.cocos2dx.plugin;

import com.umeng.analytics.game.UMGameAgent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the UMGameAgent calls that reach Umeng, for the tests to read. */
@Implements(UMGameAgent.class)
public class ShadowUMGameAgent
{
	public static final List<String> calls = new ArrayList<String>();

	@Implementation
	protected static void startLevel(String level)
	{
		calls.add("startLevel " + level);
	}

	@Implementation
	protected static void failLevel(String level)
	{
		calls.add("failLevel " + level);
	}

	@Implementation
	protected static void finishLevel(String level)
	{
		calls.add("finishLevel " + level);
	}

	@Implementation
	protected static void pay(double money, String item, int number, double price, int source)
	{
		// The float cast drops double rounding noise: 0.1*0.1 prints 0.01 instead of
		// 0.010000000000000002.
		calls.add("pay " + (float) money + " " + item + " " + number + " " + price + " " + source);
	}
}
