/*
 * Callback through which the adapter asks its owner to reload a folder.
 */
package com.galbelor.gui.core;

import java.io.File;

public interface ScheduleTableListener {
  void refresh(File currentDirectory);
}
