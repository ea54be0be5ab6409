package com.galbelor.engine.mods.http;

import java.net.URL;

/** What a Spider passes to its observers for each URL it finds */

class SpiderArgs
{
	/** the URL found */
	URL dst;

	SpiderArgs(URL dst)
	{
		this.dst = dst;
	}
}
