package com.teltator.android.droidscanbase;

/**
 * Called from inside read, on whatever thread is reading the stream.
 */
public interface ProgressListener 
{
	/**
	 * Callback function for read progress. A negative value
	 * indicates the end of the stream. The function must
	 * handle multiple end-of-stream calls.
	 * 
	 * @param bytes  Number of bytes read so far or -1 to 
	 * indicate the end of the stream.
	 */
    void onProgress(int bytes);
}
