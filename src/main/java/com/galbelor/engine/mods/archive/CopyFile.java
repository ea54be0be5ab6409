package com.galbelor.engine.mods.archive;

import com.galbelor.engine.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFile {
	
	public static final int  				BUFFER_SIZE = 4096;
	
	/**
	 * Copies until end of stream and always closes both streams, even on failure. Returns false
	 * only if a read or write throws; errors while closing are only logged.
	 */
	private boolean copyStream(InputStream is, OutputStream os, byte[] buffer){
		boolean 	success = true;
		
		try {
			int 	bytesRead;
			// copy the file content in bytes
			while ((bytesRead = is.read(buffer)) != -1){
			   os.write(buffer, 0, bytesRead);
			}
		} catch (Exception ex) {
			success = false;
			Log.debug(ex);
		} finally {
			//Close input stream
			if (is!=null){
				try{
					is.close();
				} catch (Exception ex){
					Log.debug(ex);
				}
			}
			//Close output stream
			if (os!=null){
				try{
					os.flush();
					os.close();
				} catch (Exception ex){
					Log.debug(ex);
				}
			}
		}
	
		return success;
	}
	
	/**
	 * Writes the message to the out and debug logs, and also to the task log when one is given.
	 */
	private void log(String message, File taskLog){	
		//Log message
		Log.log(Log.out, message);
		Log.log(Log.debug, message);
		if (taskLog!=null){
			Log.log(taskLog, message);
		}
	}
	
	/**
	 * Opening the target with FileOutputStream creates it or truncates it. Any exception is logged
	 * and the method returns false.
	 */
	public boolean copyFile(String mSourceFilePath, String mTargetFilePath, File mTaskLog){
		boolean     success = false;
		//Declare streams
		InputStream 				is = null;
		OutputStream 				os = null;
		//Declare buffer
		byte[] 			mBuffer;
		//Declare source file
		File source;
		//Declare target file
		File target;

		try {
			mBuffer = new byte[1024];
			success = false;

			source = new File(mSourceFilePath);
			target = new File(mTargetFilePath);

			is = new FileInputStream(source);
			os = new FileOutputStream(target);

			// copy the file content in bytes
			int len;
			// copy the file
			while ((len = is.read(mBuffer)) > 0) {
				os.write(mBuffer, 0, len);
			}
			// close the streams
			is.close();
			os.close();

			success=true;
			
		} catch (Exception ex){

			//Log message
			log(ex.getMessage(), mTaskLog);

		} finally {
			//Close streams
			if (is!=null){
				try{
					is.close();
				} catch (IOException ex){
					Log.debug(ex);
				}
			}
			if (os!=null){
				try{
					os.close();
				} catch (IOException ex){
					Log.debug(ex);
				}
			}
		}
		
		return success;
	}

	/**
	 * Every check runs before the target is opened, because opening it truncates an existing
	 * target file.
	 */
	public boolean copyFile_java(	String 	mSourceFilePath, String 	mTargetFilePath, File 	mTaskLog){
		//Declare return value
		boolean     success = false;
		//Declare buffer
		byte[] 		mBuffer;
		//Declare input stream
		FileInputStream 			is = null;
		BufferedInputStream			bis = null;
		//Declare output stream
		FileOutputStream 			os = null;
		BufferedOutputStream        bos = null;
		//Declare source file
		File 						source;
		//Declare target file
		File 						target;

		try {
			mBuffer = new byte[BUFFER_SIZE];
			success = false;
			
			//Define file handles
			source = new File(mSourceFilePath);
			//Does the source file exist
			if (!source.exists()){
				log("CopyFile Module:  Source file does not exist or is not accessable. Source Filepath = " + mSourceFilePath , mTaskLog);
				success = false;
				return success;
			}
			//Is the source file really a regular file
			if (!source.isFile()){
				log("CopyFile Module:  Source filepath is not recognized as a valid file. Source Filepath = " + mSourceFilePath , mTaskLog);
				success = false;
				return success;
			}
			//Is the source file readable
			if (!source.canRead()){
				log("CopyFile Module:  Source file is not readable. Source Filepath = " + mSourceFilePath , mTaskLog);
				success = false;
				return success;
			}
			//Is target file the same as source file
			target = new File(mTargetFilePath);
			// File.equals compares path names only, so two different spellings of the same file
			// are not treated as equal.
			if (source.equals(target)){
				log("CopyFile Module:  Source file and target file are the same. Source Filepath = " + mSourceFilePath + " , Target Filepath = " + mTargetFilePath , mTaskLog);
				success = false;
				return success;
			}

			//If target file already exists make sure it can be modified
			if (target.exists()){
				if (!target.canWrite()){
					log("CopyFile Module:  Target file exists and is unwriteable , Target Filepath = " + mTargetFilePath , mTaskLog);
					success= false;
					return success;
				}
			}
			is = new FileInputStream(mSourceFilePath);
			bis = new BufferedInputStream(is);

			//Check for empty file
			int available = bis.available();
			// available() serves as the empty-source test. An empty source with an empty existing
			// target matches neither branch below, so it goes to the normal copy.
			if (available<=0 && target.exists() && target.length()>0){
				log("CopyFile Module:  FOR SAFETY, File not copied since source file size = 0, and target file EXISTS and is NOT EMPTY. Source Filepath = " + mSourceFilePath , mTaskLog);
				success = false;
				return success;
			} else if (available<=0 && !target.exists()) {
				log("CopyFile Module:  Source file size = 0 and target file does not exist.  Target file will be created. Source Filepath = " + mSourceFilePath , mTaskLog);
				// A failed create is only logged; the method still reports success.
				if (!target.createNewFile()){
					log("CopyFile Module:  Failed to create empty target file.  Target Filepath = " + mTargetFilePath , mTaskLog);
				}
				success = true;
				return success;
			} else {
				//Copy file
				os = new FileOutputStream(mTargetFilePath);
				bos = new BufferedOutputStream(os);
				//Copy file and check for failure
				if (!copyStream(bis, bos, mBuffer)) {
					log("CopyFile Module:  Failed to copy file to: " + mTargetFilePath, mTaskLog);
					//Close file handles
					bos.close();bis.close();
					success=false;
					return success;
				}
				
				//Copy file modification time
				target.setLastModified(source.lastModified());

				long		sourceFileLengh = source.length();
				
				//Test to make sure file copied is the same size as the source file
				if (target.length()!=sourceFileLengh){
					log("CopyFile Module:  Copied file size not same as source file size.  Copy FAILURE: " + mTargetFilePath, mTaskLog);
					//Close file handles
					bos.close();bis.close();
					success=false;
					return success;
				} else {
					//Close file handles
					bos.close();bis.close();
					success=true;
					return success;
				}
			}
		} catch (IOException ex) {
			//Log message
			log(ex.getMessage(), mTaskLog);
			Log.debug(ex);
		} finally {
			//Close input stream
			if (is!=null){
				try{
					is.close();
				} catch (IOException ex){
					Log.debug(ex);
				}
			}
			//Close output stream
			if (os!=null){
				try{
					os.flush();
					os.close();
				} catch (IOException ex){
					Log.debug(ex);
				}
			}
			
			//Close buffered streams
			if (bis!=null){
				try{
					bis.close();
				} catch (IOException ex){
					Log.debug(ex);
				}
			}
			if (bos!=null){
				try{
					bos.flush();
					bos.close();
				} catch (IOException ex){
					Log.debug(ex);
				}
			}
		}
		return success;
	}
}
