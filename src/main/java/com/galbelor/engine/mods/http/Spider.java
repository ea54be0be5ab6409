package com.galbelor.engine.mods.http;

import com.galbelor.engine.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Crawls a web site breadth first on its own thread, which the constructor starts. The start URL
 * has depth 0 and a link found on a page of depth d has depth d + 1. Every URL of depth 0 to the
 * maximum depth is sent once to the observers, as a SpiderArgs, while currentDepth holds its depth;
 * only HTML pages below the maximum depth are read for links, and only links to the start URL's
 * host and port are followed.
 */

class Spider extends Observable implements Runnable
{
	private static final Pattern LINK = Pattern.compile("(?i)href\\s*=\\s*[\"']?([^\"'\\s>]+)");

	/** the thread the crawl runs on */
	Thread thread;

	/** the depth of the URL being sent to the observers */
	int currentDepth;

	private URL start;
	private int maxDepth;

	Spider(URL start, int depth)
	{
		this.start = start;
		this.maxDepth = depth;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Adds a "/" to a URL that names a folder without one ("http://host" or "http://host/docs"),
	 * so that the links on its page resolve against it. A URL whose last part has a "." or that has
	 * a query stays as it is.
	 */
	static String adjustIfDir(String url)
	{
		String s = url.trim();
		try
		{
			URL u = new URL(s);
			String path = u.getPath();
			String last = path.substring(path.lastIndexOf('/') + 1);
			if (u.getQuery() == null && u.getRef() == null && !path.endsWith("/") && last.indexOf('.') < 0)
				return s + "/";
		}
		catch (MalformedURLException e)
		{
			Log.debug(e);
		}
		return s;
	}

	/** An observer added after the constructor still gets every URL: the crawl waits for it. */
	@Override
	public synchronized void addObserver(Observer o)
	{
		super.addObserver(o);
		notifyAll();
	}

	@Override
	public void run()
	{
		try
		{
			synchronized (this)
			{
				while (countObservers() == 0)
					wait();
			}
		}
		catch (InterruptedException e)
		{
			return;
		}

		LinkedList<URL> queue = new LinkedList<URL>();
		LinkedList<Integer> depths = new LinkedList<Integer>();
		HashSet<String> seen = new HashSet<String>();
		queue.add(start);
		depths.add(0);
		seen.add(start.toString());

		while (!queue.isEmpty())
		{
			URL url = queue.removeFirst();
			int depth = depths.removeFirst();

			currentDepth = depth;
			setChanged();
			notifyObservers(new SpiderArgs(url));

			if (depth >= maxDepth)
				continue;
			try
			{
				URLConnection conn = url.openConnection();
				String type = conn.getContentType();
				if (type == null || type.toLowerCase().indexOf("html") < 0)
				{
					conn.getInputStream().close();
					continue;
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
				try
				{
				String line;
				while ((line = in.readLine()) != null)
				{
					Matcher m = LINK.matcher(line);
					while (m.find())
					{
						try
						{
							URL link = new URL(url, m.group(1));
							link = new URL(link.getProtocol(), link.getHost(), link.getPort(), link.getFile());
							if (link.getHost().equalsIgnoreCase(start.getHost())
									&& link.getPort() == start.getPort()
									&& link.getProtocol().equalsIgnoreCase(start.getProtocol())
									&& seen.add(link.toString()))
							{
								queue.add(link);
								depths.add(depth + 1);
							}
						}
						catch (MalformedURLException e)
						{
							Log.debug(e);
						}
					}
				}
				}
				finally
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				Log.debug(e);
			}
		}
	}
}
