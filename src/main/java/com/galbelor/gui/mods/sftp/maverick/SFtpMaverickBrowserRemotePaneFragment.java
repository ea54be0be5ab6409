package com.galbelor.gui.mods.sftp.maverick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.ftp.commons.FtpTask;
import com.galbelor.engine.mods.sftp.maverick.SFtpGetDirTree;
import com.galbelor.engine.mods.sftp.maverick.SFtpPutDirTree;
import com.galbelor.engine.mods.sftp.maverick.SFtpUtilities;
import com.galbelor.engine.mods.sftp.maverick.SSH2Connect;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.maverick.events.Event;
import com.maverick.events.EventListener;
import com.maverick.sftp.SftpFile;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SFtpMaverickBrowserRemotePaneFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SFtpMaverickBrowserRemotePaneFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SFtpMaverickBrowserRemotePaneFragment extends Fragment {
	private static Activity parentActivity;
	private static boolean eventListenerAdded;
	private SFtpMaverickBrowserRemoteListAdapter adapter;
	private OnFragmentInteractionListener mListener;
	private View view;
	private ArrayList<SftpFile> fileList;
	private ListView listView;
	private Toolbar toolbar;
	private ImageView parentDirectoryButton;
	private HorizontalScrollView horScrollView;
	private ViewGroup linearLayout;
    
    private SftpClient ftpClient;
    private SshClient sshClient;
    private TaskStopper taskStopper;
    
	private String currentFtpDirectory = "";
	private String currentLocalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
	private String profile="";
	
	/**
	 * This method is called by the implementing activity in order to pass a reference
	 * to itself, enabling this fragment to respond to interactions within the
	 * activity, such as a button click.
	 * 
	 * @param activity  The activity that is implementing this fragment.
	 * @return  A new instance of SFtpMaverickBrowserRemotePaneFragment.
	 */
	public static SFtpMaverickBrowserRemotePaneFragment newInstance(Activity activity) {
		// This is static, so every instance shares the activity passed to the latest newInstance
		// call. Dialogs, adapters and view lookups in the tasks use it.
		parentActivity = activity;
		return new SFtpMaverickBrowserRemotePaneFragment();
	}

	/**
	 * Maintain an instance of this fragment.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives activity recreation, so ftpClient, profile and the current
		// directories persist. onCreateView rebuilds the views from currentFtpDirectory.
		setRetainInstance(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		view = inflater.inflate(R.layout.mods_sftp_maverick_browser_remote_pane_fragment, container, false);
		
		toolbar = (Toolbar)view.findViewById(R.id.mods_sftp_maverick_browser_remote_pane_top_toolbar);
    	parentDirectoryButton = (ImageView) toolbar.findViewById(R.id.navigation_button_view);
		horScrollView = (HorizontalScrollView) toolbar.findViewById(R.id.horizontal_scroll_view);
		linearLayout = (ViewGroup) toolbar.findViewById(R.id.linear_layout);
		
		listView = (ListView) view.findViewById(R.id.mods_sftp_maverick_browser_remote_pane_listview);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                 SftpFile file = (SftpFile) listView.getItemAtPosition(position);

                 try {
                 	if (file.isDirectory()) {
                 		// The path is built by concatenation, so at the root this gives "//name".
                 		// ListFtpDirTask replaces it with the server's pwd().
                 		String dir = currentFtpDirectory + "/" + file.getFilename();
                 		listFtpDirInBackground(dir);
                 	}
                 } catch (Exception e) {
                 	Toast.makeText(getActivity(), "ERROR: Failed to open file/directory", Toast.LENGTH_LONG).show();
                 }
             }
         });
		
		parentDirectoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For "/" or "", getParent returns null, so the button does nothing at the root.
				// For "/home/user" it returns "/home".
				File f = new File(currentFtpDirectory);
				String parent = f.getParent();
				
				if (parent != null) {
					listFtpDirInBackground(parent);
				}
			}
		});
		
		setNavigationIcon(currentFtpDirectory);
		setTextViews(currentFtpDirectory);
        
        return view;
    }
	
	/**
	 * Attach an empty directory listing to the list view.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with an empty list and a null directory until a listing arrives.
		adapter = new SFtpMaverickBrowserRemoteListAdapter(parentActivity, new ArrayList<SftpFile>(), null, this);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();	
	}
	
	public void logToFile(String message) {
		Log.log(SFtpMaverickBrowser.sessionLog, message);
	}
	
	/**
	 * After onDetach clears mListener, this falls back to casting the static parentActivity. A
	 * failed cast or callback is only logged.
	 */
	public void refreshDisplayLog(String message) {
		if (mListener != null) {
			mListener.onFragmentInteraction(message);
		} else {
			try {
				mListener = (OnFragmentInteractionListener) parentActivity;
				mListener.onFragmentInteraction(message);
			} catch (Exception e) {
				Log.debug(e);
			}
		}
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the listener fails attachment with a
            // ClassCastException naming the activity.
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
    	// This allows access to the interface definied in this file by the calling activity.
        public String onFragmentInteraction(String s);
    }
	
	/**
	 * Only null and "/" show the home icon. Any other value, including the initial "", shows the
	 * upward arrow.
	 */
	public void setNavigationIcon(String currentDirectoryPath) {
		if (currentDirectoryPath == null) {
			parentDirectoryButton.setImageResource(R.drawable.ic_home_white_48dp);
		} else if (currentDirectoryPath.equals("/")) {
			parentDirectoryButton.setImageResource(R.drawable.ic_home_white_48dp);
		} else {
			parentDirectoryButton.setImageResource(R.drawable.ic_arrow_upward_white_48dp);
		}
	}
	
	/**
	 * This prefers the static parentActivity and falls back to getActivity() only when it is null.
	 * Old labels are removed before the new ones are added.
	 */
	public void setTextViews(String currentDirectoryPath) {
		Activity currentActivity;
		
		if (parentActivity == null) {
			currentActivity = getActivity();
		} else {
			currentActivity = parentActivity;
		}
		
		final ArrayList<String> pathComponents = getPathComponents(currentDirectoryPath);
		
		linearLayout.removeAllViewsInLayout();
		
		for (int i=0; i<pathComponents.size(); i++) {
			String name = pathComponents.get(i);
			final int currentIndex = i;
			TextView tv = new TextView(currentActivity);
			tv.setText("/" + name);
			tv.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        tv.setPadding(0, 0, 0, 0);
	        tv.setGravity(Gravity.CENTER);
	        tv.setTextSize(18);
	        tv.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	String clickedPath = getClickedPath(pathComponents, currentIndex);
	            	listFtpDirInBackground(clickedPath);
	            }
	        });
	        linearLayout.addView(tv);
		}
	}
	
	/**
	 * String.split drops trailing empty strings. "/home/user" gives ["", "home", "user"] and ""
	 * gives [""], but "/" gives an empty list, so the root shows no breadcrumb labels.
	 */
	private ArrayList<String> getPathComponents(String dir) {
		return new ArrayList<String>(Arrays.asList(dir.split("/")));
	}
	
	/**
	 * This joins the components up to selectedIndex, each with a leading "/". For ["", "home",
	 * "user"], index 1 gives "//home" and index 2 gives "//home/user". ListFtpDirTask then stores
	 * the server's pwd(), not this string.
	 */
	private String getClickedPath(ArrayList<String> pathComponents, int selectedIndex) {
		String path = "";
		
		for (int i=0; i<=selectedIndex; i++) {
			path += "/" + pathComponents.get(i);
		}
		
		return path;
	}
	
	public void setCurrentLocalDirectory(String currentLocalDirectory) {
		this.currentLocalDirectory = currentLocalDirectory;
	}
	
	public void listFtpDirInBackground(String dir) {
		ListFtpDirTask listFtpDirTask = new ListFtpDirTask();
		listFtpDirTask.execute(dir);
	}

	/** The refreshDirectoryListing method takes an array of SftpFile objects.  This is useful
	 * for the directory listing returned from ftpClient.ls(dir).
	 *
	 * This method assumes that the connection has been established and that the listing represents
	 * the current working directory.
	 * 
	 * @param fileArray
	 */
	private void refreshDirectoryListing(SftpFile[] fileArray) {
		try {
			// Turn the files array into an arrayList for the ListAdapter to process
			fileList = new ArrayList<SftpFile>(Arrays.asList(fileArray));
			adapter = new SFtpMaverickBrowserRemoteListAdapter(parentActivity, fileList, currentFtpDirectory, this);
			
			// refreshDirectoryListing can run from a task after the fragment's views were
			// released. Any null view is looked up again from parentActivity.
			if (toolbar == null) {
				toolbar = (Toolbar)parentActivity.findViewById(R.id.mods_sftp_maverick_browser_remote_pane_top_toolbar);
				horScrollView = (HorizontalScrollView) toolbar.findViewById(R.id.horizontal_scroll_view);
				linearLayout = (ViewGroup) toolbar.findViewById(R.id.linear_layout);
			}
			
			if (listView == null) {
				listView = (ListView) parentActivity.findViewById(R.id.mods_sftp_maverick_browser_remote_pane_listview);
			}
			
			listView.setAdapter(adapter);
			
			// The listeners are set again because the list view or button may have just been
			// looked up again above, and may lack the ones from onCreateView.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	                SftpFile file = (SftpFile) listView.getItemAtPosition(position);
	
	                try {
	                	if (file.isDirectory()) {
	                		// If a directory, go into it.
	                		String dir = currentFtpDirectory + "/" + file.getFilename();
	                		listFtpDirInBackground(dir);
	                	}
	                } catch (Exception e) {
	                	Toast.makeText(SFtpMaverickBrowserRemotePaneFragment.this.getActivity(), "ERROR: Failed to open file/directory", Toast.LENGTH_LONG).show();
	                }
	            }
	        });
			
			if (parentDirectoryButton == null) {
	        	parentDirectoryButton = (ImageView) toolbar.findViewById(R.id.navigation_button_view);
			}
			
			parentDirectoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					File f = new File(currentFtpDirectory);
					String parent = f.getParent();
					
					if (parent != null) {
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
	
	public void connect(String prof, String directory) {
		try {
			// The library is initialised at most once per process, when registeredLicense is still
			// false.
			if (SFtpUtilities.registeredLicense == false) {
				SFtpUtilities.initMav();
			}
			
			// A previous connection is closed here when a profile was already set and the new one
			// differs, and ConnectionTask closes any earlier clients before connecting. Tasks
			// started with execute() run one at a time in submission order, so the
			// quit finishes before the new ConnectionTask's doInBackground.
			if (profile.length() > 0) {
				if (!profile.equals(prof)) {
					disconnect();
				}
			}
			profile=prof;
			
            String[] pars = {directory};
            new ConnectionTask().execute(pars);
		} catch (Exception e) {
			Log.debug(e);
		}
	}
	
	/**
	 * The fingerprint is stored under the key profile + "_hostFingerprint" and overwrites any
	 * earlier value for that profile.
	 */
	private void saveHostKey(String hostFingerprint) {
		Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH);
		
		props.put(profile+"_hostFingerprint", hostFingerprint);
		
		UtilityMethods.saveProperties(props, Paths.SSH_PROFILES_FILEPATH, "");
	}
	
	public void disconnect() {
		DisconnectionTask disconnectionTask = new DisconnectionTask(); 
        disconnectionTask.execute(new String[0]);
	}
	
	public void put(String localPath) {
		PutTask putTask = new PutTask();
		putTask.execute(localPath);
	}
	
	public void get(String remoteFilename) {
		GetTask getTask = new GetTask();
		getTask.execute(remoteFilename);
	}
	
	public void deleteFile(String filepath) {
		DeleteFileTask deleteFileTask = new DeleteFileTask();
		deleteFileTask.execute(filepath);
	}
	
	public void rename(String oldpath, String newpath) {
		String[] params = {oldpath, newpath};
		RenameFileTask rft = new RenameFileTask();
		rft.execute(params);
	}
	
	/**
	 * This searches the listing of ftpClient's working directory, which is the directory last
	 * changed into by ListFtpDirTask. It returns the first exact filename match. It returns null
	 * when there is no match or when listing throws.
	 */
	public SftpFile getFtpFile(String filename) {
		try {
			SftpFile[] files = ftpClient.ls();
			
			for (int i = 0; i < files.length; i++) {
				SftpFile file = files[i];
				if (file.getFilename().equals(filename)) {
					return file;
				}
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		
		return null;
	}
	
	/**
	 * taskStopper is assigned only when a put or get starts. Before that, the call throws and only
	 * the failure message is logged.
	 */
	protected void stopTransfer() {
		try {
			taskStopper.stopTask();
			logToFile("Stopping pending file transfers");
		} catch (Exception e) {
			logToFile("Failed to stop transfer.  Error message is: " + e.getMessage());
		}
	}

	// *****************************************************************************
	// Private Class Extensions
	// *****************************************************************************
	
	// *****************************************************************************
	// ConnectionTask asynchronously connects to the SSH server of the current profile.
	// *****************************************************************************
	private class ConnectionTask extends AsyncTask<String, Integer, Boolean> {
		SSH2Connect connection;
		/**
		 * The dialog is created when the task object is constructed, on the thread that calls
		 * connect().
		 */
		private ProgressDialog dialog = new ProgressDialog(parentActivity);
		
    	@Override
        protected void onPreExecute() {
          this.dialog.setMessage("Please wait.. connecting.");
          this.dialog.show();
        }
		
		// doInBackground executes on a thread separate from the main thread.
    	@Override
        public Boolean doInBackground(String... params) {
			String directory = params[0];
			connection = new SSH2Connect();
			
			// The listener list is static, so the listener is added on the first connection only.
			if (!eventListenerAdded) {
				eventListenerAdded = true;
				SshConnector.addEventListener(new EventListener() {  
					@Override
					public void processEvent(Event evt) {  
						logToFile(evt.getAllAttributes());
					}  
		        }); 
			}
			
            try {
            	if (ftpClient != null) {
            		ftpClient.quit();
            	}
            } catch (Exception e) {
            	Log.debug(e);
            }
            try {
            	if (sshClient != null) {
            		sshClient.disconnect();
            	}
            } catch (Exception e) {
            	Log.debug(e);
            }
			
            try {
            	sshClient = connection.connect(profile, null);
            	
            	logToFile(connection.getMessages().toString());
            	
            	// Each of a null client, an unauthenticated client or an exception yields false,
            	// and then no listing is started.
            	if (sshClient == null) {
            		return false;
            	} else if (sshClient.isAuthenticated()) {
            		ftpClient  = new SftpClient(sshClient);
            	} else {
            		logToFile("Failed to Authenticate.  Please verify username/password.");
            		
            		return false;
            	}
            	// A null directory means a fresh session that starts in the server's working
            	// directory. A non-null directory leaves currentFtpDirectory as it is.
            	if (directory == null) {
            		currentFtpDirectory = ftpClient.pwd();
            	}
            } catch (Exception e) {
            	Log.debug(e);
            	
            	logToFile(e.getMessage());
            	
            	return false;
            }
            
            return true;
        }

        // onPostExecute runs on the main thread of the UI.
		// It will execute after the background execution completes.
		@Override
		protected void onPostExecute(final Boolean result) {
            if (dialog.isShowing()) {
              dialog.dismiss();
            }
            
            // Host key verification is checked even when the connection failed. Accepting always
            // saves the fingerprint, but lists the directory only if result is true. Rejecting
            // disconnects.
            if (connection.isHostKeyVerificationNeeded()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
				builder.setTitle("Server Fingerprint Verification");
				// Show the fingerprint sent by the server
				final TextView input = new TextView(parentActivity);
				input.setText(connection.getHostKeySentByServer());
				input.setInputType(InputType.TYPE_CLASS_TEXT);

				builder.setView(input);

				// Set up the buttons
				builder.setPositiveButton("Accept Fingerprint", new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveHostKey(connection.getHostKeySentByServer());
						refreshDisplayLog(SFtpMaverickBrowser.REFRESH_LOG);
						if (result) {
						    listFtpDirInBackground(currentFtpDirectory);
						}
					}
				});
				builder.setNegativeButton("Reject Fingerprint", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						disconnect();
						dialog.cancel();
					}
				});

				builder.show();
            } else {
            	refreshDisplayLog(SFtpMaverickBrowser.REFRESH_LOG);

    			if (result) {
    				// Connection was successful, proceed to display the directory list.
    				listFtpDirInBackground(currentFtpDirectory);
    			}
            }
        }
	}
	
	// *****************************************************************************
	// ListFtpDirTask asynchronously changes into a remote directory and lists it.
	// *****************************************************************************
	// Params, Progress, Result type
    private class ListFtpDirTask extends AsyncTask<String, Integer, Integer> {
    	String dir;
    	/**
    	 * fileArray starts as an empty array, so a failed listing never hands null to
    	 * refreshDirectoryListing.
    	 */
    	SftpFile[] fileArray = new SftpFile[0];

		@Override
        public Integer doInBackground(String... params) {
			dir = params[0];
			Integer returnCode = 0;
			
            // The cd comes before pwd, so currentFtpDirectory holds the server's resolved path
            // rather than the requested string. Requests such as "//home" from the breadcrumbs or
            // "//etc" from the root item click are stored in the form the server reports.
            // currentFtpDirectory is written here on the background thread.
            try {
            	// Change into the specified directory
            	ftpClient.cd(dir);
            	// Get the current remote directory name
            	currentFtpDirectory = ftpClient.pwd();
            	// Get the list of files in the directory
            	fileArray = ftpClient.ls();
            } catch (Exception e) {
            	Log.debug(e);
            	
            	returnCode = 999;
            }

            return returnCode;
        }

        // onPostExecute runs on the main thread of the UI.
		// It will execute after the background execution completes.
		@Override
		protected void onPostExecute(Integer result) {
			refreshDisplayLog(SFtpMaverickBrowser.REFRESH_LOG);
			
			// Only ListFtpDirTask's own failure code of 999 reaches this branch, and it reconnects
			// in place. connect() passes the non-null currentFtpDirectory, so ConnectionTask keeps
			// that path and does not replace it with pwd().
			if (result >= 400) {
			    // List directory operation failed; likely because not connected to client.
			    connect(profile, currentFtpDirectory);
			} else {
			    refreshDirectoryListing(fileArray);
			}
		}
	}
	
	// *****************************************************************************
	// DisconnectionTask asynchronously closes the SFtp connection.
	// *****************************************************************************
	// Params, Progress, Result type
    private class DisconnectionTask extends AsyncTask<String, Integer, String> {
        @Override
        public String doInBackground(String... params) {
            try {
            	ftpClient.quit();
            	sshClient.disconnect();
            } catch (Exception e) {
            	Log.debug(e);
            }

            return null;
        }

        // onPostExecute runs on the main thread of the UI.
		// It will execute after the background execution completes.
        @Override
        protected void onPostExecute(String result) {
        	// After quit, any error in which is only logged, the list is cleared to an empty
        	// adapter. setTextViews("") leaves a single "/" label.
        	refreshDisplayLog(SFtpMaverickBrowser.REFRESH_LOG);
        	adapter = new SFtpMaverickBrowserRemoteListAdapter(parentActivity, new ArrayList<SftpFile>() {}, currentFtpDirectory, SFtpMaverickBrowserRemotePaneFragment.this);
        	listView.setAdapter(adapter);
        	setTextViews("");
        }
    }
    
	// *****************************************************************************
	// PutTask asynchronously uploads a local file or directory using SFtp.
	// *****************************************************************************
	// Params, Progress, Result type
    private class PutTask extends AsyncTask<String, Integer, Boolean> {
    	SFtpPutDirTree fpdt;
    	
		@Override
        public Boolean doInBackground(String... params) {
        	String localPath = params[0];

        	File localFile = new File(localPath);
        	String name = localFile.getName();

        	String localSubPath; 	// The local directory to put.
        	String remoteSubPath; 	// The remote directory to put into.
        	Boolean returnCode = false;

            try {

            	// A path that is not a regular file, including one that does not exist, takes the
            	// directory branch. A single file keeps both roots at the current directories and
            	// filters on its name. A directory roots the walk at the matching subdirectories
            	// and recurses.
            	if (localFile.isFile()) {
            		fpdt = new SFtpPutDirTree(ftpClient, null, currentLocalDirectory, currentFtpDirectory);
            		fpdt.setFileFilter(name);
            		fpdt.setIncludeSubdirs(false);
            	} else {
            		// assumes put of directory
            		localSubPath = currentLocalDirectory + File.separator + name;
            		remoteSubPath = currentFtpDirectory + "/" + name;

            		fpdt = new SFtpPutDirTree(ftpClient, null, localSubPath, remoteSubPath);
            		fpdt.setIncludeSubdirs(true);
            	}

            	// A new stopper is made for each transfer, so stopTransfer reaches only the most
            	// recently started put or get.
            	taskStopper = new TaskStopper(null, "FTP_Browser", "0");
            	fpdt.setTaskStopper(taskStopper);
            	fpdt.setTransferMode(FtpTask.AUTO_MODE);
            	
            	fpdt.startFileWalker();
            	
            	returnCode = true;
            } catch (Exception e) {
            	Log.debug(e);
            }

            return returnCode;
        }

        // onPostExecute runs on the main thread of the UI.
		// It will execute after the background execution completes.
		@Override
		protected void onPostExecute(final Boolean result) {
			refreshDisplayLog(SFtpMaverickBrowser.REFRESH_LOG);
			
			if (result) {
				// A successful upload relists the current remote directory. Any failure, not only
				// a dropped connection, leads to a reconnect.
				listFtpDirInBackground(currentFtpDirectory);
			} else {
			    // Put operation failed; connection likely dropped.
			    connect(profile, currentFtpDirectory);
			}
		}
	}
    
	// *****************************************************************************
	// GetTask asynchronously downloads data using SFtp.
	// Given a remote filename, the file contents of filename are recursively obtained.
	//
	// *****************************************************************************
	// Params, Progress, Result type
    private class GetTask extends AsyncTask<String, Integer, Boolean> {
		@Override
        public Boolean doInBackground(String... params) {
        	String name = params[0];

        	String localSubPath; 	// The local directory to get.
        	String remoteSubPath; 	// The remote directory to get.
        	Boolean returnCode = false;

            try {
            	// The remote path avoids a doubled slash when the directory ends with "/". For "/"
            	// and "a.txt" it gives "/a.txt", not "//a.txt".
            	remoteSubPath = currentFtpDirectory + "/" + name;
            	// Avoid a double slash if the remote directory already ends with /
            	if (currentFtpDirectory.endsWith("/")){
            		remoteSubPath = currentFtpDirectory + name;
            	}

            	localSubPath = currentLocalDirectory + File.separator + name;

            	// getFtpFile returns null when the name is not in the working directory. The
            	// following isDirectory call then throws, the task returns false and onPostExecute
            	// reconnects.
            	SftpFile remoteFile = getFtpFile(name);
            	
            	SFtpGetDirTree fgdt;
            	
                if (remoteFile.isDirectory()) {
                	fgdt = new SFtpGetDirTree(ftpClient, localSubPath, remoteSubPath);
                	fgdt.setIncludeSubdirs(true);
                } else {
                	fgdt = new SFtpGetDirTree(ftpClient, currentLocalDirectory, currentFtpDirectory);
                	fgdt.setFileFilter(name);
                	fgdt.setIncludeSubdirs(false);
                }

            	taskStopper = new TaskStopper(null, "FTP_Browser", "0");
            	fgdt.setTaskStopper(taskStopper);
            	fgdt.setTransferMode(FtpTask.AUTO_MODE);
            	
            	fgdt.startFileWalker();

            	returnCode = true;
            } catch (Exception e) {
            	Log.debug(e);
            }

            return returnCode;
        }

        // onPostExecute runs on the main thread of the UI.
		// It will execute after the background execution completes.
		@Override
		protected void onPostExecute(final Boolean result) {
			refreshDisplayLog(SFtpMaverickBrowser.REFRESH_LOG);
			
			if (result) {
				// A download changes only the local side, so the local pane is refreshed instead
				// of the remote listing.
				refreshDisplayLog(SFtpMaverickBrowser.REFRESH_CURRENT_LOCAL_DIRECTORY);
			} else {
			    // Get operation failed; likely because not connected to client.
			    connect(profile, currentFtpDirectory);
			}
		}
	}
	
	// *****************************************************************************
	// DeleteFileTask asynchronously removes a remote file using SFtp.
	// *****************************************************************************
	// Params, Progress, Result type
    private class DeleteFileTask extends AsyncTask<String, Integer, Boolean> {

		@Override
        public Boolean doInBackground(String... params) {
        	String filepath = params[0];

        	Boolean returnCode = false;

            try {
            	// filepath goes to rm as given. Any exception makes the task return false, which
            	// triggers a reconnect.
            	ftpClient.rm(filepath);

            	// Return true if we were able to remove the file.
            	returnCode = true;
            } catch (Exception e) {
            	Log.debug(e);
            }

            return returnCode;
        }

        // onPostExecute runs on the main thread of the UI.
		// It will execute after the background execution completes.
		@Override
		protected void onPostExecute(final Boolean result) {
			refreshDisplayLog(SFtpMaverickBrowser.REFRESH_LOG);
			
			if (result) {
				listFtpDirInBackground(currentFtpDirectory);
			} else {
			    // Delete operation failed; likely because not connected to client.
			    connect(profile, currentFtpDirectory);
			}
		}
	}
    
	// *****************************************************************************
	// RenameFileTask asynchronously renames a remote file using SFtp.
	// *****************************************************************************
	// Params, Progress, Result type
    private class RenameFileTask extends AsyncTask<String, Integer, Boolean> {
    	
		@Override
        public Boolean doInBackground(String... params) {
        	String oldpath = params[0];
        	String newpath = params[1];

        	Boolean returnCode = false;

            try {
            	// Both paths go to rename as given. Success relists the directory, and any
            	// exception leads to a reconnect.
            	ftpClient.rename(oldpath, newpath);

            	// Return true if we were able to rename the file.
            	returnCode = true;
            } catch (Exception e) {
            	Log.debug(e);
            }

            return returnCode;
        }

        // onPostExecute runs on the main thread of the UI.
		// It will execute after the background execution completes.
		@Override
		protected void onPostExecute(final Boolean result) {
			refreshDisplayLog(SFtpMaverickBrowser.REFRESH_LOG);
			
			if (result) {
				listFtpDirInBackground(currentFtpDirectory);
			} else {
			    // Rename operation failed; likely because not connected to client.
			    connect(profile, currentFtpDirectory);
			}
		}
	}
}
