/*
 * Opens the store page for the Market143874_sublink resource. The store type picks the URI scheme
 * and the web fallback handed to MarketUtils.openMarket, and a custom store gets only its
 * looked-up URL.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Context;
import android.widget.Toast;

public class Market143874
{
	public void runIntent(Context packageContext)
	{
		Context c = packageContext.getApplicationContext();
		String link = c.getResources().getString(R.string.Market143874_sublink);

		if (MarketUtils.isAmazon())
		{
			String apkId = MarketUtils.extractPackageId(link);
			if(apkId.length() > 0)
			{
				String scheme = "amzn://apps/"+apkId;
				String webMarket = "http://www.amazon.com/gp/mas/dl/"+apkId;
				MarketUtils.openMarket(packageContext, scheme, webMarket);
			}
			else
			{
				Toast.makeText(packageContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketUtils.isCustomStore())
		{		
			String url = MarketUtils.getCustomStoreUrl(packageContext, link);
			if (url != null && ! url.equals(""))
			{
				MarketUtils.openMarket(packageContext, url, url);
			}
		}
		else
		{
			String market = "market://"+link;
			String webMarket = "http://play.google.com/store/"+link;
			if (link.startsWith("details?") || link.startsWith("developer?"))
			{
				webMarket = "http://play.google.com/store/apps/"+link;
			}
			else if (link.startsWith("dev?"))
			{
				webMarket = "https://play.google.com/store/apps/"+link;
			}
			MarketUtils.openMarket(packageContext, market, webMarket);
		}		
	}	
}
