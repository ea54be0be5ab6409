/*
 * Walks a remote directory with SftpClient.ls, recursing into subdirectories other than "." and
 * ".." when subDirs is true. For each regular file it notifies observers with a
 * "directory,filename" string. Each walk call checks the stopWalking flag on entry.
 */
package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.utils.Log;
import com.maverick.sftp.SftpFile;
import com.sshtools.sftp.SftpClient;

import java.util.Observable;

class SFtpFileWalker extends Observable {
	
	SftpClient sftpClient;	
	boolean stopWalking = false;	
	
	public void walk(String dir, boolean subDirs,SftpClient sftpClient) {
		if (stopWalking)
			return;
		
		this.sftpClient = sftpClient;
		
		try {			
			SftpFile[] dirContent = sftpClient.ls(dir);

		    for (int i = 0; i < dirContent.length; i++) {
		      SftpFile sftpFile = dirContent[i];
		      			      
		      if (sftpFile.isDirectory() && subDirs) {		    	  		
		        if (!sftpFile.getFilename().equals(".") && !sftpFile.getFilename().equals("..")) {
		        	walk(dir+"/"+sftpFile.getFilename(), subDirs,this.sftpClient);
		        }
		      } else if (sftpFile.isFile()) {	
		    	// Observers receive "directory,filename"
		    	String file = dir+","+sftpFile.getFilename();		    	
		        // notifyObservers does nothing unless setChanged is called first.
		        setChanged();
		        notifyObservers(file);		        
		      }
		    }

        } catch (Exception e) {
        	// A failed listing skips only this directory, and the calling level carries on with
        	// its remaining entries.
        	Log.debug(e);
        }
	}

	public void stopWalking() {
		stopWalking = true;
	}
}
