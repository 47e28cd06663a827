package de.quanerio.servespeed.common;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

/**
 * Base for activities that receive app messages through one handler; only the most recently
 * created or resumed instance is reachable through the static methods.
 */
public abstract class BaseActivity extends Activity implements Handler.Callback
{
	//$$ Static Data $$//
	private static BaseActivity	instance = null;
	/**
	 * Stream volumes found at creation; onPause restores them when the activity leaves.
	 */
	private static int systemVolume = 0; 
	private static int musicVolume = 0; 
	/**
	 * The resume pair holds the volumes applied on resume, starting at the maximum; onPause
	 * overwrites it with the current volumes, so changes made while resumed come back on the next
	 * resume.
	 */
	private static int systemResumeVolume = 0; 
	private static int musicResumeVolume = 0; 

	//$$ Members $$//
	private volatile Toast toast = null;
	   volatile boolean paused = true;
	   volatile Handler handler = new Handler(this);
	   /**
	    * Set by enqueue for what-code 3211271; the pump sends it before any queued message.
	    */
	   volatile Message pendingMessage = null;
	//messages handed to the message pump while the activity is resumed; the pending one is delivered first.
	   volatile Message queuedMessage = null;
	private volatile MessagePump pump = null;

    
    //$$ Static Methods $$//

	/**
	 * Acquire the current handler that is capable to handle messages
	 * for this activity; either a blocking or non-blocking send on
	 * the handler is allowed, but in some circumstances you might
	 * want to use the {@link #isReady()} method first.
	 * @param canQueue passing true returns the handler even if we're currently pausing
	 * @return
	 * @see #isReady()
	 */
    protected final static Handler getHandler(boolean canQueue)
    {
    	// Also covers a null instance, since instanceof is false for null.
    	if(instance instanceof BaseActivity)
    	{
    		BaseActivity a = instance;
    		// With canQueue false a paused activity yields null, so callers silently drop the
    		// message.
    		if(canQueue || !a.isPaused())
    			return a.handler;
    	}
    	return null;
    }
    
    /**
     * Post a simple code, which should be handled by the implementation
     * @param code
     * @param fallback
     */
    public final static void postCode(int code, boolean fallback)
    {
    	// Nothing is posted while no activity is resumed; the call is simply lost.
    	if(isReady())
    	{
	       	Message m = new Message();
	       	// Both postCode and postText use this what-code; arg1 carries the code, which is 0 for
	       	// text.
	       	m.what= 9211271;
	       	m.arg1 = code;
	       	m.arg2 = fallback ? 1 : 0;
	       	post(m);
    	}
    }
    
    /**
     * Post a simple text, which should be handled by the implementation
     * @param message
     * @param addToLog
     */
    public final static void postText(String message, boolean addToLog)
    {
    	if(isReady())
    	{
	       	Message m = new Message();
	       	m.what= 9211271;
	       	m.arg1 = 0;
	       	m.arg2 = addToLog ? 1 : 0;
	       	m.obj = message;
	       	post(m);
    	}
    }

    /**
     * Tells whether there is a current activity that is not paused
     * and has a valid handler to handle incoming messages.
     * @return
     */
    public final static boolean isReady()
    {
    	if(instance instanceof BaseActivity)
    	{
    		BaseActivity a = instance;
    		return a.handler != null && !a.isPaused();
    	}
    	return false;
    }

    /**
     * Send an empty message with just the what-ID
     * @param what
     * @return
     */
    public final static boolean sendWhat(int what)
    {
       	Handler h = getHandler(false);
       	return h != null ? h.sendEmptyMessage(what) : false;
    }
    
    /**
     * Sends a message: messages accepted by {@link #enqueue(Message)} are handed
     * to the message pump, all others are sent to the handler if we're not pausing.
     * @param m
     * @return
     */
    public final static boolean post(Message m)
    {
    	// Codes 4211271 and 3211271 go to the pump whenever one exists; everything else goes
    	// straight to the handler and is dropped while paused.
    	if(enqueue(m))
    	{
    		return true;
    	}
    	else
    	{
	       	Handler h = getHandler(false);
	    	return h != null ? h.sendMessage(m) : false;
    	}
    }
    
    /** Simple, non-blocking sending of one string message */
    public final static boolean postTextOnly(String message)
    {
       	Handler h = getHandler(false);
       	boolean result = false;
       	if(h != null)
       	{
        	Message m = new Message();
        	m.what = 9211271;
        	m.obj = message;
        	result = h.sendMessage(m);
       	}
        return result;
    }
    
    protected final static boolean enqueue(Message m)
    {
    	BaseActivity a;
    	// The assignment to a only runs once instance is known to be non-null, because &&
    	// short-circuits.
    	if(m != null && (m.what == 4211271 || 
    			m.what == 3211271) && (instance instanceof BaseActivity) && (a = instance).pump != null)
    	{
    		// A newer 4211271 message replaces an unsent older one, so only the latest survives.
    		synchronized(a)
    		{
    		if(m.what == 4211271)
    			a.queuedMessage = m;	//only last event queued!
    			else
    		a.pendingMessage = m;	//delivered first by the pump
    		}
    		return true;
    	}
    	return false;
    }
    
    //$$ Constructor $$//
    public BaseActivity()
    {
    	super();
    }
    
    
    //$$ Members $$//
   
    /**
     * Show a toast with the given resource id, cancelling a visible previous one.
     * @param id
     * @param longToast use {@link Toast#LENGTH_LONG} instead of {@link Toast#LENGTH_SHORT}
     */
    protected final void showToastId(int id, boolean longToast)
    {
		if(toast != null)
		{
			// Only a visible toast is cancelled before a new one replaces it in the field.
			if(toast.getView().getVisibility() == View.VISIBLE)
			    toast.cancel();
		}
		toast = Toast.makeText(getApplicationContext(), id, longToast ? Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
		toast.show();
    }
    
    
    /**
     * Show a toast with the given text, cancelling a visible previous one.
     * @param text
     * @param longToast use {@link Toast#LENGTH_LONG} instead of {@link Toast#LENGTH_SHORT}
     */
    protected final void showToast(String text, boolean longToast)
    {
		if(toast != null)
		{
			if(toast.getView().getVisibility() == View.VISIBLE)
			    toast.cancel();
		}
		toast = Toast.makeText(getApplicationContext(), text, longToast ? Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
		toast.show();
    }
    
    
    /**
     * Raw indicator, if we're in any pausing state, where all Toast-display
     * should be avoided. But be cautious with this: you're the first to know, 
     * but be aware, that asynchronous messages are just about to arrive ;-)
     * Better to {@link #getHandler(boolean)} and post in any case!
     * @return
     */
    public final boolean isPaused()
    {
    	return paused;
    }
    
    /** Cancels the active toast, if any */
	protected final void cancelToast()
	{
		if(toast != null)
		{
			toast.cancel();
			toast = null;
		}
	}
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before postText below, which looks up the handler through this instance.
		instance = this;
		try
		{
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			systemVolume = audioManager.getStreamVolume( AudioManager.STREAM_SYSTEM ); 
			musicVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ); 
			// The maximum is read from the system only while a resume volume is still unset, so
			// volumes saved by onPause are not overwritten on re-creation.
			if(systemResumeVolume <= 0)
				systemResumeVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_SYSTEM ); 
			if(musicResumeVolume <= 0)
				musicResumeVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		}
		catch(Exception e)
		{
			Log.e("BAC", "audio-s", e);
			postText("ERROR: " + e.getLocalizedMessage(), true);
		} 
	}
    
    @Override
    protected void onDestroy()
    {
    	instance = null;
    	super.onDestroy();
    }
    
	@Override
	protected void onPause()
	{
		this.cancelToast();
		try
		{
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Current volumes are kept for the next onResume before the creation-time volumes are
			// restored.
			systemResumeVolume = audioManager.getStreamVolume( AudioManager.STREAM_SYSTEM ); 
			musicResumeVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ); 
			audioManager.setStreamVolume( AudioManager.STREAM_SYSTEM, systemVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
			audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
		}
		catch(Exception e)
		{
			Log.e("BAC", "audio-p", e);
			postText("ERROR: " + e.getLocalizedMessage(), true);
		} 
		// Set before dropping the pump, whose loop checks paused; the interrupt ends its sleep at
		// once, so a quick resume does not leave it running beside the next one. Unsent pending and
		// queued messages are discarded.
		paused = true;
		pendingMessage = null;
		queuedMessage = null;
		if(pump != null)
		{
			pump.interrupt();
			pump = null;
		}
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		// Re-registers this activity, because another one may have taken the static slot
		// meanwhile.
		instance = this;
		paused = false;
		// A new pump thread starts per resume; onPause has interrupted the old one.
		pump = new MessagePump(this);
		try
		{
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume( AudioManager.STREAM_SYSTEM, systemResumeVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
			audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, musicResumeVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
			setVolumeControlStream( AudioManager.STREAM_MUSIC );
		}
		catch(Exception e)
		{
			Log.e("BAC", "audio-r", e);
			postText("ERROR: " + e.getLocalizedMessage(), true);
		} 
		super.onResume();
	}
}//class
