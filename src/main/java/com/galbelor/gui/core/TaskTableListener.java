/*
 * Callback through which the adapter makes its host reload a folder.
 */
package com.galbelor.gui.core;

import java.io.File;

public interface TaskTableListener {
	public void refresh(File currentFolderFile);
}
