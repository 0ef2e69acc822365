/*
 * Starts and binds ConvertServiceRemote, asks it for work with message 7 and finishes itself at
 * once. requestConversion queues code 7 on handler only in state 0, then moves to state 1;
 * onNewIntent resets the state, so each new intent queues another request. The handler posts the
 * message again every 16 ms until onServiceConnected supplies serviceMessenger, then sends code 7
 * to the service. onDestroy drops any pending retry and unbinds, so if it runs before the
 * connection arrives, no request is sent.
 */
package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class WakeConvertServiceActivity extends Activity
{
    /**
     * Replies from the service go to ReplyHandler, which only passes them to the default handling.
     */
    final Messenger replyMessenger = new Messenger(new ReplyHandler());
    private boolean bound;
    private Messenger serviceMessenger = null;
    /**
     * serviceMessenger is non-null only between the connect and disconnect callbacks, and the
     * handler waits on it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            serviceMessenger = new Messenger(binder);
        }

        public void onServiceDisconnected(ComponentName name)
        {
            serviceMessenger = null;
        }
    };
    class ReplyHandler
            extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    }


    final android.os.Handler handler = new android.os.Handler()
    {
        @Override
        public void handleMessage(android.os.Message inMessage)
        {
            if (WakeConvertServiceActivity.this.serviceMessenger == null)
                 {
                     // not bound yet: try again shortly
                     android.os.Message loopMessage = this.obtainMessage();
                     // A new message is needed because the incoming one is recycled after
                     // handling; what and obj are copied so the retry behaves the same.
                     loopMessage.what = inMessage.what;
                     loopMessage.obj = inMessage.obj;
                     this.sendMessageDelayed(loopMessage, 16L);
                     return;
                 }
            switch (inMessage.what)
            {
            case 7:
                {
                    try
                    {
                        // The request carries no data, and a RemoteException drops it without
                        // notice.
                        Message serviceMessage = Message.obtain(null, 7);
                        serviceMessage.replyTo = replyMessenger;
                        serviceMessage.setData(null);

                        WakeConvertServiceActivity.this.serviceMessenger.send(serviceMessage);
                    }
                    catch (RemoteException ex)
                    {
                    }
                }
            }
        }
   };

    void bindConvertService()
    {

        Intent serviceIntent = new Intent(this, ConvertServiceRemote.class);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        // bound tells unbindConvertService that there is a connection to release, so it unbinds at
        // most once.
        bound = true;
        return;
    }

    /* Called from onDestroy() */
    void releaseWork()
    {
        // unbound now, so no connection will come: stop asking for one
        handler.removeMessages(7);
        return;
    }

    int state;

    void requestConversion()
    {
        // Any state other than 0 does nothing.
        switch (state)
        {
        case 0: // at the beginning, starting up
            android.os.Message uiObtainedMessage = this.handler.obtainMessage();
            uiObtainedMessage.what = 7;

            uiObtainedMessage.obj = null;
            handler.sendMessageDelayed(
                    uiObtainedMessage, 16L);
            state = 1;
            return;
        }
    }

    /* Called from onDestroy() */
    void unbindConvertService()
    {
        if (this.bound)
        {
            this.unbindService(this.serviceConnection);
            this.bound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ConvertServiceRemote.class);
        this.startService(intent);
        this.bindConvertService();
        this.state = 0;
        requestConversion();
        // Finishes without waiting for the bind, so the queued request only lasts until onDestroy
        // removes it.
        this.finish();
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        releaseWork();
        unbindConvertService();
    }
    @Override
    public void onNewIntent(Intent intent)
    {
        this.setIntent(intent);
        this.state = 0;
        requestConversion();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
