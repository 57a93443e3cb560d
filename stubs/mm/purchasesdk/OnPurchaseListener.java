/*
 * Stand-in for the listener of China Mobile's MM billing SDK, which no registry serves.
 * It declares the two callbacks that the stand-in Purchase makes.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener
{
	public void onInitFinish(String code);

	public void onBillingFinish(String code, HashMap<String, Object> result);
}
