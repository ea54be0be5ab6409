package com.galbelor.engine.mods.http;

import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/** Downloads the relative image links found on a web page into a local directory */

public class DownloadImages {
    
	public static synchronized boolean downloadImages (String homeUrl, String rootDir) {
		return downloadImages(homeUrl, rootDir, rootDir);
	}

	/** Saves the images relative to rootDir, but none outside baseDir */
	public static synchronized boolean downloadImages (String homeUrl, String rootDir, String baseDir) {
		BufferedReader in = null;
		try{
			
	        //open the page
			URL url = new URL(homeUrl);
			in = new BufferedReader(new InputStreamReader(url.openStream()));

			while (true) {
				String line = in.readLine();
				if (line == null) break;
				
				//parse the lines for Urls only
				ArrayList<String> imageUrls = parseImageUrls(line);
				
				//download the urls
				for (int i=0; i < imageUrls.size(); i++) {
					String imageUrl = (imageUrls.get(i)).toString();
					downloadUrl(homeUrl, imageUrl, rootDir, baseDir);
				}
			}
			
			//close the page and quit
			in.close();
			return true;
		}
		catch(Exception err) {
			Log.debug(err);
		}
		finally {
			if (in != null) try { in.close(); } catch (Exception e) {}
		}
		
		//exception thrown
		return false;
	}

	private static ArrayList<String> parseImageUrls (String line)	
	{
		int first;
		ArrayList<String> imageUrls = new ArrayList<String>();
		
		try{

			first = 0;
			
			while (first>-1) {		

				first = line.indexOf(".gif");
				if (first == -1) first = line.length(); //no ".gif": any other extension found comes first

				//take the earliest image extension in the line
				int newpos = line.indexOf(".jpg");
				if (newpos<first  && newpos>-1)
					first = newpos;
				newpos = line.indexOf(".bmp");
				if (newpos<first  && newpos>-1)
					first = newpos;	
				newpos = line.indexOf(".png");
				if (newpos<first  && newpos>-1)
					first = newpos;								
				newpos = line.indexOf(".tif");
				if (newpos<first  && newpos>-1)
					first = newpos;					
				if (first == line.length()) first = -1;

				//if found, get beggining of the image url, otherwise next line
				if (first>-1){
					String imageUrl = line.substring(0, first + 4);
					line = line.substring(first + 4);

					//get the image 
					int beggining = imageUrl.lastIndexOf("=");
					beggining++;

					//adjust
					imageUrl = imageUrl.substring(beggining).trim();

					if ((imageUrl.length()>0 && imageUrl.charAt(0) == '"') ||
							imageUrl.startsWith("'"))
						imageUrl = imageUrl.substring(1);

					if (imageUrl.indexOf("http")==-1)
						imageUrls.add(imageUrl);
				}
			}
		}
		catch(Exception err)
		{
			Log.debug(err);
		}
		
		return imageUrls;
	}

	private static void downloadUrl(String homeUrl, String imageUrl, String dir, String baseDir)
	{
			String fullUrl = ""; 
			String filePath = "";
			InputStream in = null;
			OutputStream out = null;
		try{
			
			//skip base urls containing "/./"
			if (homeUrl.indexOf("/./") > -1)
				return;

			//create the directories
			StringTokenizer st = new StringTokenizer(imageUrl, "//");
			String downloadDir = dir;
			int tokens = st.countTokens();
			for (int i=0; i<tokens-1; i++)
			{
				String folder = st.nextToken().trim();
				
				if (folder.equals(".."))
					downloadDir = (new File(downloadDir).getParentFile()).getPath();
				else
					downloadDir = downloadDir + File.separator + folder;	
			}
			
			//keep the download inside the base directory
			String rootPath = new File(baseDir).getCanonicalPath();
			String targetPath = new File(downloadDir).getCanonicalPath();
			if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator))
				return;

			new File(downloadDir).mkdirs();

			//download the file
			String filename = st.nextToken();
			filePath = downloadDir + File.separator + filename;

			int pos = homeUrl.lastIndexOf("/");
			if (pos==-1) pos = 0;

			String homepath = "http://" + (new URL(homeUrl)).getHost() + "/";
			String path = homeUrl.substring(0, pos + 1);
			if (path.length()<homepath.length()) path = homepath;

			fullUrl = path + imageUrl;

			//resolve the "../" segments against the preceding folders
			while (fullUrl.lastIndexOf("../") > -1)
			{
				int pos1 = fullUrl.indexOf("../");

				String endpart = fullUrl.substring(pos1 + 3);
				fullUrl = UtilityMethods.replaceString(fullUrl, "../", "");

				String startpart = fullUrl.substring(0, pos1 - 1);
				startpart = startpart.substring(0, startpart.lastIndexOf("/")+1);
				fullUrl = startpart + endpart;
			}

			//collapse doubled slashes, but keep the one after the scheme ("http://")
			fullUrl = fullUrl.replaceAll("(?<!:)//", "/");

			in = (new URL(fullUrl)).openConnection().getInputStream();
			out = new FileOutputStream(filePath);

			byte [] buffer = new byte[1000000];
			int bytes_read;
			int totalbytes = 0;

			while ((bytes_read = in.read(buffer)) != -1) {
				totalbytes+=bytes_read;
				out.write(buffer,0,bytes_read);
			}

			out.close(); in.close();

		}
		catch(Exception err)
		{
			String msg = "base Url = " + homeUrl + ". image Url = " + imageUrl +
			". base dir = " + dir + ". download Url = " + fullUrl + 
			". download path = " + filePath;
			Log.log(Log.debug, msg);
			Log.debug(err);
		}
		finally {
			if (out != null) try { out.close(); } catch (Exception e) {}
			if (in != null) try { in.close(); } catch (Exception e) {}
		}
	}
}
