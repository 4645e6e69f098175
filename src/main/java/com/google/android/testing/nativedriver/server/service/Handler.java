package com.google.android.testing.nativedriver.server.service;

import android.util.Log;

import com.google.android.testing.nativedriver.server.Cmd;
import com.google.android.testing.nativedriver.server.CommandHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * receive commands and execute
 */
class Handler extends Thread {

	private BufferedReader reader = null;
	private BufferedWriter writer = null;
	private boolean stop = false;
	private Socket socket = null;

	public Handler(Socket socket) throws IOException {
		super();

		this.socket = socket;
		this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
	}

	@Override
	public void run() {

		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				Log.w("Experitest", "New command: " + line);

				String result = null;
				Cmd cmd = Cmd.initFromJSon(line);

				try {
					CommandHandler commandHandler = new CommandHandler();
					result = commandHandler.handle(cmd).toJson().toString();
				} catch (Exception e) {
					Log.e("Experitest", "Failed to handle the command ", e);
					result = "failed: " + e.getMessage();
				}

				Log.i("Experitest", "Result: " + result);

				writer.write(result + "\n");
				writer.flush();

			}

		} catch (Exception e) {
			if (!this.stop) {
				Log.e("Experitest", "Unable to read", e);
			}

		} finally {
			stopIt();
		}

	}

	public boolean isStop() {
		return stop;
	}

	public void stopIt() {
		stop = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
