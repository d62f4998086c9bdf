/*
 * Base class for interstitial ad helpers. Subclasses show the ad and report a PendingActionMode
 * state, and that state decides when the caller's runnable runs: before the ad, right after
 * showing, or on close or failure. A single static receiver records the current audio item on the
 * first pause broadcast after awaitingItem is set.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
	boolean								enabled							= true;
	static boolean								adShown;
	//not set here.
	static Context                           appContext;

	static AudioItem currentItem;
	static boolean awaitingItem;

	private static AudioServiceReceiver audioReceiver;

	/**
	 * Only one receiver is held per process, so later calls do nothing until unregisterReceiver
	 * clears it.
	 */
	static void registerReceiver(Context context)
	{
		if (audioReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, intentFilter);
		}
	}

	/**
	 * An IllegalArgumentException, such as for a receiver never registered with this context, is
	 * printed and swallowed. The field is cleared either way.
	 */
	static void unregisterReceiver(Context context)
	{
		if (audioReceiver != null)
		{
			try
			{
				context.unregisterReceiver(audioReceiver);
			}
			catch (IllegalArgumentException e)
			{
				new StringBuilder().append("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	protected abstract boolean isReady(Activity activity);

	protected abstract boolean isAvailable();

	/**
	 * @return result whether ad will be shown.
	 */
	protected abstract boolean showAd(Activity activity);

	protected final void onClosed()
	{
		if (getState() == PendingActionMode.ON_CLOSE ||
			getState() == PendingActionMode.ON_CLOSE_OR_FAIL)
		{
			runPendingAction();
		}
		AdTracker.onAdDone();
	}

	protected void onShow(Activity activity)
	{
		//default does nothing.
	}

	/**
	 * Under ON_CLOSE a failure leaves the runnable stored until the next show overwrites it.
	 */
	protected final void onFailed()
	{
		if (getState() == PendingActionMode.ON_CLOSE_OR_FAIL)
		{
			runPendingAction();
		}
		AdTracker.onAdDone();
	}

	protected abstract int getState();

	private Runnable	pendingAction;

	/**
	 * Returns the result of showAd. The runnable is run right away when the
	 * state asks for it or the ad is not shown, else it is kept for
	 * onClosed or onFailed.
	 */
	public final boolean show(Activity activity, Runnable runnable)
	{
		// A runnable from an earlier show that has not run yet is replaced here and never runs.
		pendingAction = runnable;
		int ss = getState();
		if (ss == PendingActionMode.BEFORE_AD)
		{
			runPendingAction();
			AdTracker.onAdDone();
		}
		boolean b = showAd(activity);
		// A false result runs the runnable now, because no close or fail callback is expected.
		// Under BEFORE_AD it has already run and been cleared, so only AdTracker is notified
		// again.
		if (!b || getState() == PendingActionMode.AFTER_SHOW)
		{
			runPendingAction();
			AdTracker.onAdDone();
		}
		return b;
	}

	private void runPendingAction()
	{
		if (pendingAction != null)
		{
			pendingAction.run();
			pendingAction = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null && "com.jaldarel.kumpulan.suara.burung.offline.broadcast.STATE_CHANGED".equals(intent.getAction()))
			{
				String state = intent.getStringExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.STATE");
				// valueOf throws if the state extra is missing or names no PlayerState constant.
				final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState)
				{
					case Paused:
					{
						// Resetting the flag means later pauses leave currentItem unchanged.
						if (awaitingItem)
						{
							currentItem = intent.getParcelableExtra("com.jaldarel.kumpulan.suara.burung.offline.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
					}
					break;
					default:
					break;
				}
			}
		}
	}
}
