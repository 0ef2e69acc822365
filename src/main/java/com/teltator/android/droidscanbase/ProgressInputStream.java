/*
 * Wraps an input stream and keeps a running byte count across all read methods, passing it to a
 * ProgressListener at most once per interval, then passing -1 at end of stream. A listener must be
 * set before the first read.
 */
package com.teltator.android.droidscanbase;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream
{
	protected ProgressInputStream(InputStream in) 
	{
		super(in);
		
		count = 0;
		lastReport = 0;
	}
	
	
	final int intervalMillis = 200;
	
	long lastReport = 0;
	int count = 0;
	ProgressListener listener;
	
	void reportEnd()
	{
	    listener.onProgress(-1);
	}
	
	
	public void countBytes(int bytes)
	{
		count += bytes;
		
		long time = System.currentTimeMillis();
	
		// The gap must exceed 200 ms. Since lastReport starts at 0, the first read always reports.
		// After that, reads at 150 and 250 ms past a report give only one call, at 250.
		if (time - lastReport > intervalMillis)
		{
			listener.onProgress(count);
			lastReport = time;
		}			
	}
	
	
	public void setListener(ProgressListener listener)
	{
		this.listener = listener;
	}

	
    @Override
    public int read() 
    		throws IOException 
    {
        int c = super.read();
        
        if (c != -1)
        {
        	this.countBytes(1);
        }
        else
        {
        	// Each read past the end calls this again, so the listener may receive -1 several
        	// times.
        	this.reportEnd();
        }
        
        return c;    
    }

    
    @Override
    public int read(byte b[]) 
    		throws IOException 
    {        
    	// Read from the wrapped stream directly; the inherited method would
    	// go through read(byte[], int, int) and count the bytes twice.
    	int length = in.read(b);
    	
        if (length != -1)
		{
			this.countBytes(length);
		}
		else
		{
			this.reportEnd();
		}    	
    	
        return length;
    }
    
    
    @Override
    public int read(byte b[], int off, int len) 
    		throws IOException 
    {
    	int length = super.read(b, off, len);
    	
    	if (length != -1)
    	{
    		this.countBytes(length);
    	}    	
    	else
		{
			this.reportEnd();
		}
    	
    	return length; 
    }
}
