package com.teltator.android.droidscanbase;

import android.os.Handler;

/**
 * A worker thread whose run() prepares a Looper and assigns handler, then calls handlerMade
 * before Looper.loop(). Until then handler is null; getHandler waits for it.
 */
abstract class HandlerWorker extends Thread {
	public volatile Handler handler;

	synchronized Handler getHandler() {
		while (handler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return handler;
	}

	synchronized void handlerMade() {
		notifyAll();
	}
}
