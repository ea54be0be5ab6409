package com.galbelor.gui.mods.ftp.commons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.ftp.commons.FtpConnect;
import com.galbelor.engine.mods.ftp.commons.FtpDirectoryListParser;
import com.galbelor.engine.mods.ftp.commons.FtpGetDirTree;
import com.galbelor.engine.mods.ftp.commons.FtpPutDirTree;
import com.galbelor.engine.mods.ftp.commons.FtpTask;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpCommonsBrowserRemotePaneFragment extends Fragment
implements ProtocolCommandListener {
	private Toolbar toolbar;
	private View view;
	private static Activity parentActivity;
	private OnFragmentInteractionListener mListener;
	private ListView listView;
	private HorizontalScrollView horScrollView;
	private ViewGroup linearLayout;
	private ImageView parentDirectoryButton;
	private FtpCommonsBrowserRemoteListAdapter adapter;
	private ArrayList<FTPFile> fileList;
	private String currentFtpDirectory = "";
	private String currentLocalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
	private FTPClient ftpClient;
	private String profile = "";
	private TaskStopper taskStopper;
	Spinner profilesSpinner;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment FtpCommonsBrowserRemotePaneFragment.
	 */
	public static FtpCommonsBrowserRemotePaneFragment newInstance(Activity activity) {
	    FtpCommonsBrowserRemotePaneFragment fragment = new FtpCommonsBrowserRemotePaneFragment();
	    // This is a static field, so the activity from the latest newInstance call is used by
	    // every instance of this fragment.
	    parentActivity = activity;
	    return fragment;
	}

	public FtpCommonsBrowserRemotePaneFragment() {
	  // Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // A retained instance keeps ftpClient, profile and currentFtpDirectory across configuration
	  // changes. onCreateView still runs again and rebuilds every view.
	  setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
	  // Inflate the layout for this fragment
		view = inflater.inflate(R.layout.mods_ftp_commons_browser_remote_pane_fragment, container, false);
		toolbar = (Toolbar) view.findViewById(R.id.mods_ftp_commons_browser_remote_pane_top_toolbar);
		parentDirectoryButton = (ImageView) toolbar.findViewById(R.id.navigation_button_view);  
	      horScrollView = (HorizontalScrollView) toolbar.findViewById(R.id.horizontal_scroll_view);
	      linearLayout = (ViewGroup) toolbar.findViewById(R.id.linear_layout);
	      listView = (ListView)view.findViewById(R.id.mods_ftp_commons_browser_remote_pane_listview);
	      // initialise the list view
	      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View itemView,
	          int position, long id) {
	          FTPFile file = (FTPFile) listView.getItemAtPosition(position);
	          
	          try {
	        	  if(file.isDirectory()){
        			  String dir = currentFtpDirectory + "/" + file.getName();
        	    	  listFtpDirInBackground(dir);
	        	  }
	          } catch (Exception e) {
	        	  Toast.makeText(getActivity(),"ERROR: Failed to open file/directory",Toast.LENGTH_LONG).show();
	          } 
	        }
	      });
	      
	    // listener for parentDirectory button - "up" one level
  	   
  	    parentDirectoryButton.setOnClickListener(new View.OnClickListener() {
  	      public void onClick(View v) {
  	        // get the parent File object from the current File object
  	        File f = new File(currentFtpDirectory);
  	        // getParent returns null for "/" and for "", so the up button does nothing at the root
  	        // or before the first listing.
  	        String parent = f.getParent();
  	        if(parent != null){
  	        	listFtpDirInBackground(parent);
  	        }
  	      }
  	    });
	        
	    // On first creation currentFtpDirectory is "", which shows the up arrow and a single "/"
	    // label until a listing arrives.
	    setNavigationIcon(currentFtpDirectory);
	    setTextViews(currentFtpDirectory); 
      
	    // return the view 
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	  super.onActivityCreated(savedInstanceState);
	  // initialise the adapter
	  adapter = new FtpCommonsBrowserRemoteListAdapter(parentActivity, new ArrayList<FTPFile>(), null, this);
	  listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
	  super.onResume();
	}
	
	public void logToFile(String message){
		Log.log(FtpCommonsBrowser.sessionLog, message);
	}
	

	/**
	 * Refresh the display console text
	 * @param menu_item
	 */
	public void refreshDisplayLog(String menu_item){
		if(mListener != null){
			mListener.onFragmentInteraction(menu_item);
		}else{
			try{
				
				// onDetach clears mListener, so it is recovered from the static activity. A failed
				// cast is only logged.
				mListener = (OnFragmentInteractionListener) parentActivity;
				mListener.onFragmentInteraction(menu_item);
			}catch(Exception e){
				Log.debug(e);
			}
		}
	}
	
	

	
	
	@Override
	public void onAttach(Activity activity) {
	  super.onAttach(activity);
	  try {
		  // The host activity must implement the callback interface. Otherwise attaching fails at
		  // once.
		  mListener = (OnFragmentInteractionListener) activity;
	  } catch (ClassCastException e) {
	    throw new ClassCastException(activity.toString() 
	        + " must implement OnFragmentInteractionListener");
	  }
	}

	@Override
	public void onDetach() {
	  super.onDetach();
	  mListener = null;
	}

	/**
	 * This method represents the parent activity contract to allows callbacks to this fragment
	 */
	public interface OnFragmentInteractionListener {
	  public String onFragmentInteraction(String string);
	}

	@Override
	public void protocolReplyReceived(ProtocolCommandEvent event) {
    if (event.isReply()) {
       logToFile(event.getMessage());
     }
	}

	@Override
	public void protocolCommandSent(ProtocolCommandEvent event) {
	   if (event.isCommand()) {
       logToFile(event.getCommand());
     } 
	} 
	
	public void setNavigationIcon(String currentDirectoryPath){
		// The home icon is shown only for null or "/". Any other value, including "", shows the up
		// arrow.
		if(currentDirectoryPath == null){
	        parentDirectoryButton.setImageResource(R.drawable.ic_home_white_48dp); 
		}else if(currentDirectoryPath.equals("/")){
	        parentDirectoryButton.setImageResource(R.drawable.ic_home_white_48dp);  
		}else{
	        parentDirectoryButton.setImageResource(R.drawable.ic_arrow_upward_white_48dp);  
		}
	}
	
	/**
	 * Adds textviews to make the path easily navigable.
	 * @param directory - The directory to be parsed and mirrored in the toolbar
	 */
	public void setTextViews(String directory) {
		Activity currentActivity;
		if(parentActivity == null){
			currentActivity = getActivity();
		}else{
			currentActivity = parentActivity;
		}

	  // get the list of the components of the path
	  final ArrayList<String> pathComponents = getPathComponents(directory);

	  // remove all views inside from previous text views
	  linearLayout.removeAllViewsInLayout();

	  // create new text views for every component of the current path
	  for (int i = 0; i < pathComponents.size(); i++) {
	    String name = pathComponents.get(i); 
	    // Each label captures its own index, so a click rebuilds the path only up to that
	    // component.
	    final int currentIndex = i;
	    TextView tv = new TextView(currentActivity);
	    tv.setText("/" + name);
	    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	      LinearLayout.LayoutParams.WRAP_CONTENT));
	    tv.setPadding(0, 0, 0, 0);
	    tv.setGravity(android.view.Gravity.CENTER);
	    tv.setTextSize(18);

	    tv.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	        // get the clicked path
	        String clickedPath = getClickedPath(pathComponents, currentIndex);
	        listFtpDirInBackground(clickedPath);
	      }
	    });
	    linearLayout.addView(tv);
	  }
	}

	/**
	 * Get every path component in an ArrayList
	 *
	 * @param directory
	 *            - The directory from which every path component will be
	 *            extracted
	 * @return - ArrayList of component strings
	 */
	private ArrayList<String> getPathComponents(String directory) {
	  // Leading separators yield an empty first component and trailing empties are dropped. For
	  // example, "/home/user" gives ["", "home", "user"] and "" gives [""], so there is always at
	  // least one label.
	  return new ArrayList<String>(Arrays.<String> asList(directory.split("/")));
	}

	/**
	 * Get the clicked path of the component.
	 *
	 * @param pathComponents
	 *            - ArrayList of the path components
	 * @param selectedIndex
	 *            - The index of the component that was selected
	 * @return - The string value of the directory that the user clicked on.
	 */
	private String getClickedPath(ArrayList<String> pathComponents,
	  int selectedIndex) {
		String path = "";
	  for (int i = 0; i <= selectedIndex; i++) {
	    path += "/" + pathComponents.get(i);
	  }
	  return path;
	}

	public void setCurrentLocalDirectory(String currentLocalDirectory) {
		this.currentLocalDirectory = currentLocalDirectory;
	}

	public void listFtpDirInBackground(String dir) {
		if(ftpClient == null) return;
		new ListFtpDirTask().execute(dir);
	}
	
	/**
	 * This rebuilds the adapter from the new listing. Views are looked up through parentActivity
	 * when this instance has none, then the list and up-button listeners are attached again.
	 */
	private void refreshDirectoryListing(FTPFile[] fileArray) {
		try {
			// This copies the array into a fresh list so the adapter does not share the task's
			// array.
			fileList = new ArrayList<FTPFile>(Arrays.asList(fileArray));
			adapter = new FtpCommonsBrowserRemoteListAdapter(parentActivity, fileList, currentFtpDirectory, this);

			 if(toolbar == null){
				 toolbar = (Toolbar) parentActivity.findViewById(R.id.mods_ftp_commons_browser_remote_pane_top_toolbar);
				 horScrollView = (HorizontalScrollView) toolbar.findViewById(R.id.horizontal_scroll_view);
				 linearLayout = (ViewGroup) toolbar.findViewById(R.id.linear_layout);
			 }
				 
			if(listView == null){
				listView = (ListView) parentActivity.findViewById(R.id.mods_ftp_commons_browser_remote_pane_listview);
			} 
	    	listView.setAdapter(adapter);
	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
	    			FTPFile file = (FTPFile) listView.getItemAtPosition(position);

	    			if(file.isDirectory()){
	        	    	String dir = currentFtpDirectory + "/" + file.getName();
	        	    	listFtpDirInBackground(dir);
	    			}
	    		}
	    	});
	      
        // listener for parentDirectory button - "up" one level
	    if(parentDirectoryButton == null){
	    	parentDirectoryButton = (ImageView) toolbar.findViewById(R.id.navigation_button_view);  
	    }
	    
	    parentDirectoryButton.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	        // get the parent File object from the current File object
	        File f = new File(currentFtpDirectory);
	        String parent = f.getParent();
	        if(parent != null){
	        	listFtpDirInBackground(parent);
	        }
	      }
	    });
		setNavigationIcon(currentFtpDirectory);
		setTextViews(currentFtpDirectory); 

		} catch (Exception e) {
			Log.debug(e);  
		} 
	}
	  
	  /**
	   * Establish FTP Connection and to specified directory
	   * @param prof
	   * @param directory
	   */
	  public void connect(String prof, String directory){
		  try {
			  // The old session is dropped whenever a non-empty profile was in use, including
			  // when the same profile reconnects. Under AsyncTask's default
			  // serial executor, the disconnect finishes before the new connection starts.
			  if(profile.length() > 0){
				  disconnect();
			  }
			  this.profile = prof;
			  // ConnectionTask reads the directory only to test it for null. The listing that
			  // follows a successful connect always uses currentFtpDirectory.
			  String[] pars = {prof, directory};
			  new ConnectionTask().execute(pars);
		} catch (Exception e) {
			Log.debug(e);	
		}
	  }
	  
	  public void disconnect(){
		  new DisconnectionTask().execute();
	  }
	
	  public void put(String localPath){

		  new PutTask().execute(localPath);
		 }

	  public void get(String remoteFilename){
		  new GetTask().execute(remoteFilename);
		  
	  }

	  public void deleteFile(String filepath){
		  new DeleteFileTask().execute(filepath);
		  
	  }
	  public void rename(String oldpath, String newpath){
		  String[] params = new String[2];
		  params[0] = oldpath;
		  params[1] = newpath;
		  new RenameFileTask().execute(params);
		  
	  }
	  
	  /**
	   * A helper method to obtain an FTPFile reference for a known filename
	   * @param filename - filename to relate to an FTPFile object
	   * @return the matching FTPFile, or null if none is found
	   */
	  public FTPFile getFtpFile(String filename){
		  try {
			  FTPFile f;
			  FTPFile[] files = ftpClient.listFiles();
			  for(int i = 0; i < files.length; i++){
				  f = files[i];
				  // Names are matched exactly and case-sensitively, and the first match wins.
				  if(f.getName().equals(filename))return f;
			  }
		} catch (Exception e) {
			Log.debug(e);
		}
		  return null;
	  }
	  
	  /**
	   * AsyncTask for establishing FTP Connection and listing directory contents
	   *
	   */
	  private class ConnectionTask extends AsyncTask<String, Integer, Boolean>{
		    /**
		     * The dialog is bound to the static activity when the task is constructed, which
		     * happens on the caller's thread.
		     */
		    private ProgressDialog dialog = new ProgressDialog(parentActivity);

		    @Override
		    protected void onPreExecute() {
		        dialog.setMessage("Please wait.. connecting.");
		        dialog.show();
		    }

	    @Override
	    public Boolean doInBackground(final String... args) {
	      // define variables
	    	FtpConnect connection = new FtpConnect();
	    	String prof = args[0];
	    	String directory = args[1];
	    	String message = null;
	    	try{
			    	ftpClient = connection.connect(prof, null);
			    	message = connection.getMessages().toString();
			    	logToFile(message);
			        // From here on, every command and reply on this client goes to the session
			        // log. Earlier connection messages are logged from getMessages above.
			        ftpClient.addProtocolCommandListener(FtpCommonsBrowserRemotePaneFragment.this);
			      // no directory given: start in the server's working directory
			    	if(directory == null)currentFtpDirectory = ftpClient.printWorkingDirectory();
		    }
		    catch(Exception e){
		    	Log.debug(e);
				logToFile(e.getMessage());
		    	return false;
		    }
	      return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
        	if (dialog.isShowing()) {
	        	dialog.dismiss();
		        }
		    	refreshDisplayLog(FtpCommonsBrowser.REFRESH_LOG);
		    	// On failure only the log is refreshed and the pane keeps its previous contents.
		    	if (result == true){
			      listFtpDirInBackground(currentFtpDirectory);
		    	}
	    }

	  }

	  /**
	   * AsyncTask for terminating FTP Connection and clearing the directory listing
	   *
	   */
	  private class DisconnectionTask extends AsyncTask<String, Integer, String>{
	    @Override
	    public String doInBackground(final String... args) {
	    	try{
		    	// The listener is removed only after disconnect returns. If disconnect throws, the
		    	// listener stays registered.
		    	ftpClient.disconnect();
	    	    ftpClient.removeProtocolCommandListener(FtpCommonsBrowserRemotePaneFragment.this);
		    }
		    catch(Exception e){
		    	Log.debug(e);
		    	}
	      return null;
	    }

	    @Override
	    protected void onPostExecute(String str) {
	    	refreshDisplayLog(FtpCommonsBrowser.REFRESH_LOG);
	    	// An empty list clears the pane, and the "" path leaves a single "/" label.
	    	adapter = new FtpCommonsBrowserRemoteListAdapter(parentActivity, new ArrayList<FTPFile>(){
	    	}, currentFtpDirectory, FtpCommonsBrowserRemotePaneFragment.this);
	    	listView.setAdapter(adapter);
			setTextViews("");
	    }

	  }  
	  
	  /**
	   * AsyncTask for listing directory contents
	   *
	   */
	  private class ListFtpDirTask extends AsyncTask<String, Integer, Integer>{
	  // initialise member variables
	  String dir;
	  /**
	   * The listing starts empty so that onPostExecute never receives a null array.
	   */
	  FTPFile[] fileArray = new FTPFile[0];
	    @Override
	    public Integer doInBackground(final String... args) {
	      try {
	    	  dir = args[0];
	    	  ftpClient.changeWorkingDirectory(dir);  
	    	  // The reply code is read straight after CWD and before PWD and LIST, so it reports
	    	  // whether the directory change worked. After a failed change, PWD still returns the
	    	  // old server directory.
	    	  int replyCode = ftpClient.getReplyCode();
	          // get the current directory from the ftp server
	          currentFtpDirectory = ftpClient.printWorkingDirectory();
	          // get all the files on the current directory
	          fileArray = ftpClient.listFiles();
	          return replyCode;
	      } catch (IOException e) {
	    	  Log.debug(e);	
	    	  // 999 is above the 400 threshold in onPostExecute, so an IOException here takes the
	    	  // reconnect branch.
	    	  return 999; // arbitrary code to distinguish error
	    }
	    }

	    @Override
	    protected void onPostExecute(Integer replyCode) {
	    	refreshDisplayLog(FtpCommonsBrowser.REFRESH_LOG);
	    	// an error reply code means the connection may be lost, so reconnect
	    	if(replyCode >= 400){
	    		connect(profile, currentFtpDirectory);
	    	}else{ 
	      // refresh the main listview screen with the new adapter
	    		refreshDirectoryListing(fileArray);
	    	}
	    }

	  }
	  

	  /**
	   * AsyncTask for GET a remote file
	   *
	   */
	  private class GetTask extends AsyncTask<String, Integer, Boolean>{
	    @Override
	    public Boolean doInBackground(final String... params) {
	    	try {
	    		String name = params[0];
	    		String remoteSubPath = currentFtpDirectory + "/" + name;
	    		// This avoids a doubled separator at the root: "/" plus "a" gives "/a", not "//a".
	    		if(currentFtpDirectory.endsWith("/"))remoteSubPath = currentFtpDirectory + name;
	    		String localSubPath = currentLocalDirectory + File.separator + name;
	    		// getFtpFile lists the server's working directory, which the last listing left at
	    		// currentFtpDirectory. A null result makes isDirectory throw, and that ends in a
	    		// reconnect.
	    		FTPFile remoteFile = getFtpFile (name);
	    		FtpGetDirTree fgdt;
	    		// A directory is copied as a whole subtree into a same-named local folder. A
	    		// single file is fetched by walking the current directory filtered to its name,
	    		// without subdirectories.
	    		if(remoteFile.isDirectory()){
			    	fgdt = new FtpGetDirTree(ftpClient, localSubPath, remoteSubPath, null, FtpDirectoryListParser.FULL_LISTING); 
	    			fgdt.setIncludeSubDirs(true);
	    		}else{
			    	fgdt = new FtpGetDirTree(ftpClient, currentLocalDirectory, currentFtpDirectory, null, FtpDirectoryListParser.FULL_LISTING); 	    			
	    			fgdt.setFileFilter(name);
	    			fgdt.setIncludeSubDirs(false);
	    		}
	    		// Each transfer replaces taskStopper, so stopTransfer affects only the most recent
	    		// GET or PUT.
	    		taskStopper = new TaskStopper(null,"FTP_Browser","0");
				fgdt.setTaskStopper(taskStopper);

		    	fgdt.setTransferMode(FtpTask.AUTO_MODE); 
		    	fgdt.startFileWalker();
				return true;
		    	
		    }
		    catch(Exception e){
		    	Log.debug(e);	
		    	return false;
		    }
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	    	refreshDisplayLog(FtpCommonsBrowser.REFRESH_LOG);
	    	if(result){
	    		// A successful GET writes into the local directory, so the local pane is asked to
	    		// refresh instead of this one.
	    		refreshDisplayLog(FtpCommonsBrowser.REFRESH_CURRENT_LOCAL_DIRECTORY);
	    	}else{
	    		connect(profile, currentFtpDirectory);
	    	}
	    }

	  }

	  /**
	   * AsyncTask for PUT a local file or directory tree
	   *
	   */
	  private class PutTask extends AsyncTask<String, Integer, Boolean>{
		FtpPutDirTree fpdt;
		    @Override
		    public Boolean doInBackground(final String... params) {
		    	// assumes the parameters are file or directory name (not full path) born in current local directory
		    	String localPath = params[0];
		    	// Only the name part of localPath is used for the transfer. The file is taken from
		    	// currentLocalDirectory. Anything for which isFile is false, including a missing
		    	// path, goes through the directory branch.
		    	File localFile = new File(localPath);
		    	String name = localFile.getName();
		    try{
		    	if(localFile.isFile()){ // assumes file is in current local directory
		    		
		    		fpdt = new FtpPutDirTree(ftpClient, currentLocalDirectory, currentFtpDirectory, null, FtpDirectoryListParser.FULL_LISTING); // create file tree for one file
		    		fpdt.setFileFilter(name);
		    		fpdt.setIncludeSubDirs(false);
		    	}else{ //set of files possibly in hierarchical file system
		    		String localSubPath = currentLocalDirectory + File.separator + name;
		    		String remoteSubPath = currentFtpDirectory + "/" + name;
		    		fpdt = new FtpPutDirTree(ftpClient, localSubPath, remoteSubPath, null, FtpDirectoryListParser.FULL_LISTING); // create file tree for directory
		    		fpdt.setIncludeSubDirs(true);
		    	}
	    		taskStopper = new TaskStopper(null,"FTP_Browser","0");
				fpdt.setTaskStopper(taskStopper);
		    	fpdt.setTransferMode(FtpTask.AUTO_MODE); 
		    	fpdt.startFileWalker();
				return true;
		    	
		    	
		    } 
		    catch(Exception e){
		    	Log.debug(e);
		    	return false;
		    }
		 }

		    @Override
		    protected void onPostExecute(Boolean result) {
		    	refreshDisplayLog(FtpCommonsBrowser.REFRESH_LOG);
		    	if (result == true){ 
				      listFtpDirInBackground(currentFtpDirectory);
			    }else{
			    	connect(profile, currentFtpDirectory);
			    }
		    }

		  }

	  /**
	   * AsyncTask for deleting a remote file 
	   *
	   */
	  private class DeleteFileTask extends AsyncTask<String, Integer, Boolean>{
		    @Override
		    public Boolean doInBackground(final String... args) {
		    	try {
		    		String filepath = args[0];
		    		// Only an exception counts as failure here. The boolean reply of deleteFile is
		    		// not checked. The same applies to rename below.
		    		ftpClient.deleteFile(filepath);
					return true;
			    }
			    catch(Exception e){
			    	Log.debug(e);
			    	return false;
			    }
		    	
		    }

		    @Override
		    protected void onPostExecute(Boolean result) {
		    	refreshDisplayLog(FtpCommonsBrowser.REFRESH_LOG);
				if (result == true){
			    	//refresh file listing on pane
					listFtpDirInBackground(currentFtpDirectory);
			    }else{  // reestablish connection
			    	connect(profile, currentFtpDirectory);
			    }
		    }

		  }
	  

	  /**
	   * AsyncTask for renaming file on remote machine
	   *
	   */
	  private class RenameFileTask extends AsyncTask<String, Integer, Boolean>{

		    @Override
		    public Boolean doInBackground(final String... params) {
		    	String oldpath = params[0];
		    	String newpath = params[1];
		      try {
		    	  ftpClient.rename(oldpath, newpath);
		    	  
		    	  return true;
		    }
		    catch(Exception e){
		    	Log.debug(e);
		    	return false;
		    }
		    
		 }

		    @Override
		    protected void onPostExecute(Boolean result) {
		    	//reset the display
		    	refreshDisplayLog(FtpCommonsBrowser.REFRESH_LOG);
				if (result == true){ 
			      listFtpDirInBackground(currentFtpDirectory);
			    }else{
			    	// if failed perhaps the connection was lost.. try to reestablish
			    	connect(profile, currentFtpDirectory);
			    }
		    }

		  }
	  
		protected void stopTransfer() {
			try {
				// Before any transfer taskStopper is null. The resulting exception is caught and
				// logged as a failed stop.
				taskStopper.stopTask();
		    	logToFile("Stopping pending file transfers");
			} catch (Exception e) {
		    	logToFile("Failed to stop transfer.  Error message is: " + e.getMessage());
			} 
		}

}
