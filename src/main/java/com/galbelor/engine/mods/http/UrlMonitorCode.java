package com.galbelor.engine.mods.http;

import com.galbelor.engine.utils.Log;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

/** This class crawls the given comma separated URLs with a Spider
 * and collects the links found below the maximum depth */

class UrlMonitorCode implements Observer{

	//--- Member variables --------------------------------------------
	
	//Spider that will crawl the website in order to check it
	Spider spider;
	
	//Array that will hold the URLs that are found
	Vector<Serializable> urls;
	
	//Array that will hold the LINKS that are found
	Vector<Serializable> urlsLinks;
	
	//Maximum depth that spider should search
	int maxDepth;
	
	//Constructor: crawls every given url up to the given depth
	UrlMonitorCode(String urlsString, int depth)
	{
		try
		{
			//Set the global maxdept variable
			maxDepth = depth;
			
			//initialise the vectors 
			urls = new Vector<Serializable> ();
			urlsLinks = new Vector<Serializable> ();
			
			//create the urls vector containing all the url that should be checked
			StringTokenizer st = new StringTokenizer(urlsString, ",");
			
			while (st.hasMoreTokens()) {
				String url = st.nextToken();
				urls.addElement(url);
			}
			
			//create spider and process it
			for (int i=0; i<urls.size(); i++){
				try {
					// create spider object and tell it master is observing
					URL url = new URL(Spider.adjustIfDir((String)urls.get(i)));
					spider = new Spider(url, depth);
					spider.addObserver(this);
					spider.thread.join();
				}
				catch (MalformedURLException e){ Log.debug(e); }
				catch (InterruptedException e){ Log.debug(e); Thread.currentThread().interrupt(); break; }
			}
		}
		
		catch (Exception e)
		{
			Log.debug(e);
		}
	}
	
    // called when spider finds a match
    public void update( Observable o, Object arg )
    {
   		try
   		{
	      	// get message
	    	SpiderArgs warg = (SpiderArgs) arg;
	
	      	// spider sends them all; we choose which ones to keep
	     	if (spider.currentDepth<maxDepth)
	     		urlsLinks.addElement(warg.dst);
   		}
   		
   		catch(Exception e)
		{
			Log.debug(e);
		}
    }
		
}
