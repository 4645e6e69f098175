package com.google.android.testing.nativedriver.server.service;

import android.util.Log;

import com.google.android.testing.nativedriver.server.web.SleepingBeauty;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * manage the tcp/ip socket and create handlers when new connections created
 * 
 */
public class JSonServer {

	private final int port;
	private ServerSocket serverSocket = null;
	private ArrayList<Handler> handlers = new ArrayList<Handler>();

	private boolean stop = true;

	private final String TAG = "Experitest";

	private  Thread serverHandlerThread = null;

	
	public JSonServer(int port) {
		super();
		this.port = port;
	}

	public void start() throws IOException {

		if (this.isRunning()) {
			return;
		}

		Log.i(TAG, "JSon server running on port " + port);

		
		try {
			serverSocket = new ServerSocket(port);
		} catch (Exception e) {
			// retry once after a short pause
			Log.e(TAG, "Can not initialize socket on port "+port, e);
			SleepingBeauty.sleep(400);
			serverSocket = new ServerSocket(port);
		}
		
		setRunning();

		serverHandlerThread = new Thread("SocketServer") {
			public void run() {

				while (isRunning()) {

					Socket socket = null;
					Handler handler = null;

					try {
						
						Log.i(TAG, "Wait for socket");
						socket = serverSocket.accept();

						Log.i(TAG, "Create new handler");
						handler = new Handler(socket);
						
						addHandler(handler);
						handler.setName("Handler");
						handler.start();

					} catch (Exception e) {
						if ( isRunning()) {
							Log.w(TAG, "Fail to process handler", e);
						}
						JSonServer.this.stop();
						return;
					}
					
				}
			}
		};

		serverHandlerThread.start();
	}

	private synchronized void addHandler(Handler handler) {
		Iterator<Handler> iterator = handlers.iterator();

		ArrayList<Handler> killed = new ArrayList<Handler>();
		while (iterator.hasNext()) {
			Handler next = iterator.next();
			if (next.isStop()) {
				killed.add(next);
			}
		}

		for (Handler killedHandler : killed) {
			handlers.remove(killedHandler);
		}

		handlers.add(handler);
	}

	private synchronized boolean isRunning() {
		return !stop && serverSocket != null;
	}

	private synchronized void setRunning() {
		this.stop = false;
	}

	public synchronized  void stop() {
		
		if (serverHandlerThread!=null){
			serverHandlerThread.interrupt();
		}
		
		this.stop = true;

		releaseServerSocket();
		
		for (Handler handler : handlers) {
			handler.stopIt();
		}
		handlers = new ArrayList<Handler>();

	}

	private void releaseServerSocket() {
		if (serverSocket != null) {
			try {
			    if (!serverSocket.isClosed()){
				    serverSocket.close();		
			    } 
			} catch (Exception e) {
				Log.w(TAG, "Can not close server socket", e);
			}
			serverSocket = null;
		}
	}

}
