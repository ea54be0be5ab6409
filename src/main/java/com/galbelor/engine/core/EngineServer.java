/*
 * Runs the engine's command listener: the constructor binds a server socket on the engine port,
 * and run() accepts connections in a loop, handing each one to its own EngineServer_client thread.
 * The string constants are the command names carried in messages. EngineLauncher sends these after
 * a password and "^" prefix; for example, isEngineRunning sends CONFIRM_RUNNING and counts a
 * successful connection as proof the engine is up. The socket is kept in a static field, and
 * getServer exposes it to other code.
 */
package com.galbelor.engine.core;

import android.content.Context;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;

import java.net.ServerSocket;
import java.net.Socket;

public class EngineServer extends Thread{
	
	// Engine Server Commands
	public static final String CONFIRM_RUNNING = "CONFIRM_RUNNING";
	public static final String CONFIRM_RUNNING_TO_CLM = "CONFIRM_RUNNING_TO_CLM";
	public static final String SHUTDOWN_ENGINE =  "SHUTDOWN_ENGINE";
	public static final String CREATE_ALL_SCHEDULES = "CREATE_ALL_SCHEDULES";
	public static final String SUSPEND_SCHEDULE = "SUSPEND_SCHEDULE";
	public static final String RESUME_SCHEDULE = "RESUME_SCHEDULE";
	public static final String DELETE_SCHEDULE = "DELETE_SCHEDULE";
	public static final String ADD_SCHEDULE = "ADD_SCHEDULE";
	public static final String MODIFY_SCHEDULE = "MODIFY_SCHEDULE";
	public static final String RESTART_ENGINE = "RESTART_ENGINE";
	public static final String SUSPEND_ALL_SCHEDULES = "SUSPEND_ALL_SCHEDULES";
	public static final String GET_RECENT_TASKS_INFORMATION = "GET_RECENT_TASKS_INFORMATION";
	public static final String GET_RECENT_SCHEDULES_INFORMATION = "GET_RECENT_SCHEDULES_INFORMATION";
	public static final String GET_ACTIVE_SCHEDULES = "GET_ACTIVE_SCHEDULES";
	public static final String GET_ACTIVE_SCHEDULES_INFORMATION = "GET_ACTIVE_SCHEDULES_INFORMATION";
	public static final String IS_TASK_RUNNING = "IS_TASK_RUNNING";
	public static final String STOP_TASK = "STOP_TASK";
	public static final String GET_RUNNING_TASKS = "GET_RUNNING_TASKS";
	public static final String GET_NEXT_RUN = "GET_NEXT_RUN";
	public static final String RELOAD_LOG_SETTINGS = "RELOAD_LOG_SETTINGS";
	public static final String GENERATE_ENGINE_PROPERTIES = "GENERATE_ENGINE_PROPERTIES";
	public static final String RELOAD_REG_SETTINGS = "RELOAD_REG_SETTINGS";
	public static final String RELOAD_USER_SETTINGS = "RELOAD_USER_SETTINGS";
	public static final String RUN_TASK = "RUN_TASK";
	public static final String RUN_TASK_CROSS_SYSTEM = "RUN_TASK_CROSS_SYSTEM";
	public static final String SET_VARIABLE = "SET_VARIABLE";
	public static final String INFO = "INFORMATION";
	public static final String OK = "OK";
	public static final String ERROR = "ERROR";
	
	/**
	 * Static, so a second EngineServer construction replaces the socket that getServer returns.
	 */
	private static ServerSocket server;
	private static Socket client;
	
	
	public EngineServer(Context context){
		
		String msg = Messages.getString("EngineServer.engStaMsg") + Integer.toString(Engine.getEnginePort());		// prepare the log initiate message
		Log.log(Log.act, msg);					// log the engine server startup
		try{
			// Binding fails if another process already holds the port, for example a second engine
			// started while one is running.
			server = new ServerSocket(Engine.getEnginePort());
		}
		catch(Exception e){					// if we couldn't start the server
			msg = Messages.getString("EngineServer.engFaiStaErrMsg") + Integer.toString(Engine.getEnginePort()) + Messages.getString("EngineServer.anoSerMsg");	// log the output
			Log.log(Log.act, msg);
			Log.log(Log.out, msg);
			Log.debug(e);
			// Ends the whole JVM with status 1, so the caller never gets a half-built server.
			System.exit(1);
		}
	}

	
	public void run(){
		
		String msg;
		
		while(true){										// run until the server socket fails
		
			try{
				
				// Blocks until a connection arrives; closing the socket from getServer makes this
				// throw, which ends the loop.
				client = server.accept();
				
				if(client != null){							// if we have an accepted client
					// Each connection is served on its own thread, so a slow client does not hold
					// up the next accept; the field is cleared once handed off.
					EngineServer_client esc = new EngineServer_client(client);
					esc.start();
					client = null;
				}
			}
			catch(Exception e){
				msg = Messages.getString("EngineServer.engSocCloMsg") + Integer.toString(Engine.getEnginePort());	// log the closing message, request, and error message
				msg += Messages.getString("EngineServer.errNorMsg");
				// Any exception, even on a single accept, ends the loop for good, and the port
				// stops answering.
				Log.log(Log.debug, msg);
				break;
			}
			
		}// End of while()
	}// End of run() method


	public static ServerSocket getServer(){
		return server;
	}
}
