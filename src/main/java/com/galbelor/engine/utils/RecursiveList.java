package com.galbelor.engine.utils;

import java.io.File;
import java.util.Vector;

public class RecursiveList {
	private Vector<File> fileList = new Vector<File>();
	private Vector<File> folderList = new Vector<File>();
	/**
	 * Retrieve a list of all files in a folder and its sub-folders
	 */
	public void listFiles(File root) {
		if (root != null && root.isDirectory()) {
			File[] contents = root.listFiles();
			// listFiles() returns null when the folder can't be read
			if (contents == null) return;
			for (int i = 0; i < contents.length; i++) {
				if (contents[i].isDirectory()) {
					listFiles(contents[i]);
				} else {
					fileList.add(contents[i]);
				}
			}
		}
	}
	/**
	 * Retrieve a list of all folders in a folder and its sub-folders
	 */
	public void listFolders(File root) {
		if (root != null && root.isDirectory()) {
			File[] contents = root.listFiles();
			if (contents == null) return;
			for (int i = 0; i < contents.length; i++) {
				if (contents[i].isDirectory()) {
					folderList.add(contents[i]);
					listFolders(contents[i]);
				}
			}
		}
	}
	public Vector<File> getFileList() {return fileList;}
	public Vector<File> getFolderList() {return folderList;}
}
