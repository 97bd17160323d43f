/*
 * Uses the same single-instance scheme, port and message as the local variant, but the license
 * comes from a different native library. RUN_FLAG starts false, so window restore stays off until
 * the first check passes. The background thread polls a native device query every ten minutes and
 * reruns the full license check only after more than four failed queries. Release returns the
 * license through native code.
 */
package com.zenremex.ep;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.eclipse.swt.widgets.Display;

public class NetworkReg { 
    static Display display=StartupManager.display;
    public static boolean RUN_FLAG=false;
    private static final long SLEEP_SEC=600000;
    
    static ServerSocket applLockSocket = null;
    private static final String LOCALHOST = "127.0.0.1";
    private static int EPCLIENT_SOCKET_PORT=6000;
    private static ExtendedThread server;
    private static final String MATCHER_MESSAGE = "instance.epclient.example";
    
    static MainShell ms;
    
    //防止重复恢复窗口的标记
    static int n = 0;
    
    private static final long expflag=5;
    private static byte[] mn=new byte[4];
    
    /**
     * checklicense, getdoginfo and releaselicense resolve only after loadJNI has loaded the native
     * library.
     */
    private static native boolean checklicense(long LicenseId,String productname,byte[] key);
    private static native boolean getdoginfo();
    private static native boolean releaselicense();
  
    private static void loadJNI()
    {
    	try
    	{
    		System.loadLibrary("sentineldog"); 
    		RUN_FLAG=checklicense(expflag,"",null); 
     	} catch (Exception e) {
     		e.printStackTrace();
     	} 
    }
    
    /**
     * Counts failed device queries across iterations of the check thread; a successful query does
     * not lower it.
     */
    public static int count=0;
    private static void checkThread(){
    	try
    	{
    		Runnable runnable=new Runnable () {   
    			public void run() {   
    				while(RUN_FLAG){
    					try {
    						Thread.sleep(SLEEP_SEC);
    						// After the fifth failed query count is 5 and the license is checked
    						// again. If that check passes, count resets to 0; otherwise RUN_FLAG
    						// becomes false and the loop ends.
    						if(!getdoginfo())count++;//判断加密锁
    						if(count>4){
    							RUN_FLAG=checklicense(expflag,"",null);//判断是否到期
    						}
    						if(count>4&&RUN_FLAG)
    							count=0;
      					} catch (InterruptedException e) {
      						e.printStackTrace();
      					} 
      				 }
    			}
    		};
    		Thread t=new Thread(runnable);
    		t.setDaemon(true);
    		t.start();
     	} catch (Exception e) {
     		e.printStackTrace();
     	} 
    }
    
	public static boolean isEPRunning(String message){
		try {
			// Uses the same port as the local variant, so only one of the two can hold the lock at
			// a time.
			applLockSocket = new ServerSocket(EPCLIENT_SOCKET_PORT, 50, InetAddress.getByName(LOCALHOST));
			handleSocketUnBound();
		} catch (BindException e) {
			// Hands the message to the running instance; false tells the caller not to start.
			handleSocketBound(message);
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private static void handleSocketBound(String message){
		try {			
			Socket socket = new Socket(InetAddress.getByName(LOCALHOST),
					EPCLIENT_SOCKET_PORT);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(
					socket.getOutputStream()));
			writer.println(message);
			writer.flush();
			writer.close();
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}
	}

	private static void handleSocketUnBound(){
		server = new ExtendedThread() {
			
			public void run(){
				while (!isStopped() && !isInterrupted()) {
					BufferedReader buffReader = null;
					try {
						// accept blocks, so a stop or interrupt takes effect only after the next
						// connection arrives.
						Socket socket = applLockSocket.accept();
						buffReader = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));
						final String message = buffReader.readLine();
						socket.close();
						if (MATCHER_MESSAGE.equals(message)) {
							// restoreWindow runs on the display thread because it touches widgets.
							display.asyncExec(new Runnable() { 
								public void run() {
									// n stops a second restore from starting while one is already
									// running.
									if(n<1){
										if(RUN_FLAG){
											n++;
											ms.restoreWindow();
											n=0;
										}
									}
								}
							});
						}
					} catch (IOException e) {
					} finally {
						try {
							if (buffReader != null) {
								buffReader.close();
							}
						} catch (Exception e) {
						}
					}
				}
			}
		};
		server.start();
	}	
	
	public static void ShellStartup(){
		if(Resources.loadRes()){
			ms=new MainShell();
			ms.openWin();
		}
	}
	
	/**
	 * Returns the native result; loadJNI must have run first.
	 */
	public static boolean Release()
	{
		return releaselicense();
	}
	
	public static void Startup() {
			// loadJNI sets RUN_FLAG before checkThread starts, so if the first check fails the
			// polling loop never runs and restore stays off.
			if(isEPRunning(MATCHER_MESSAGE)&&Resources.loadRes()){//如果ep未开启
				ms=new MainShell();
				loadJNI();
				checkThread();
				ms.openWin();
			}
	}
	
}
