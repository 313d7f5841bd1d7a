package plugin.library;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import jp.co.caldeza.android.simgun2.SampleDownloader;

/**
 * Implements the Lua interface for a Corona plugin.
 * <p>
 * Only the "invoke()" method will be called by Corona. All other methods in this class are
 * for convenience only and will only be called if Lua actually calls them.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * Events are created with this name, and init accepts only listeners for it.
	 */
	private static final String EVENT_NAME = "pluginlibraryevent";
	static final String LOG_TAG = "LuaLoader";

	/** Reference to the Lua listener registered via init() */
	private int fListener;

	/** Activity hosting the Corona runtime */
	private CoronaActivity fParentActivity;
	private SoundPool mSoundPool;
	private int mSoundId;

    boolean isDownloading = false;
    boolean isVerifying = false;
    SampleDownloader mDownloader = null;

	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader() {
		// Initialize member variables.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// The plugin needs the hosting activity for its handler and for the downloader, so loading
		// fails without one.
		if(activity == null)
			throw new IllegalArgumentException("Activity cannot be null.");
		
        fParentActivity = activity;
		// Stays REFNIL until init registers a listener.
		fListener = CoronaLua.REFNIL;
		// onExiting frees the listener's reference when the runtime exits.
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new InitWrapper(),
			new ShowWrapper(),
			new DownloadWrapper(),
			new StartEventSoundWrapper(),
			new NewEventSoundWrapper(),
			new PlayEventSoundWrapper(),
			new ReleaseEventSoundWrapper()
		};

		// The library is registered under the name passed as the first argument to require().
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		// Returns the number of values that the require() function will return.
		// Expected to return 1, the library that the require() function is loading.
		return 1;
	}

	/**
	 * Called after the Corona runtime has been created and just before executing the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 *                Provides a LuaState object that allows the application to extend the Lua API.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
Log.i(LOG_TAG,"onLoaded =============================================");
	}

	/**
	 * Called just after the Corona runtime has executed the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been started.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
Log.i(LOG_TAG,"onStarted =============================================");
	}

	/**
	 * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
	 * and other Corona related operations. This can happen when another Android activity (ie: window) has
	 * been displayed, when the screen has been powered off, or when the screen lock is shown.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
Log.i(LOG_TAG,"onSuspended =============================================");
	}

	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {
Log.i(LOG_TAG,"onResumed =============================================");
	}

	/**
	 * Called just before the Corona runtime terminates.
	 * <p>
	 * This happens when the Corona activity is being destroyed which happens when the user presses the Back button
	 * on the activity, when the native.requestExit() method is called in Lua, or when the activity's finish()
	 * method is called. This does not mean that the application is exiting.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
Log.i(LOG_TAG,"onExiting =============================================");
		// Remove the Lua listener reference.
		LuaState L = runtime.getLuaState();
		// Frees the registry reference before the Lua state goes away, and REFNIL marks that no
		// listener is registered any more.
		CoronaLua.deleteRef(L, fListener);
		fListener = CoronaLua.REFNIL;
	}
	
	/**
	 * Registers the Lua listener that receives this plugin's events.
	 * <p>
	 * This Lua function is optional and is not required to be called, but provided as a convenience.
	 * @param L Reference to the Lua state that the Lua function was called from.
	 * @return Returns nothing.
	 */
	public int init(LuaState L) {
		int listenerIndex = 1;

		// The reference is taken only when argument 1 is a listener for EVENT_NAME; otherwise the
		// previously registered listener stays in place.
		if ( CoronaLua.isListener(L, listenerIndex, EVENT_NAME) ) {
			fListener = CoronaLua.newRef(L, listenerIndex);
		}

		return 0;
	}

	/**
	 * Shows a test toast and dispatches a test event to the Lua listener.
	 * This emulates a library function that takes a single string parameter.
	 * <p>
	 * @param L Reference to the Lua state that the Lua function was called from.
	 * @return Returns nothing.
	 */
	public int show(final LuaState L) {
		// Fetch a string parameter passed in from the Corona/Lua environment.
		String word = L.checkString(1);

		// Validate the parameter.
		if (word == null) {
			word = "corona";
		}

		Handler handler = fParentActivity.getHandler();
		if (handler != null) {
			// Create a URL for dictionary.reference.com's dictionary result page for the given word.
			String url = "http://dictionary.reference.com/browse/";
			final String urlString = url + word;
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
			
			// Show the toast from the main UI thread, then send the event back to the Lua thread.
			Runnable runnableObject = new Runnable() {
				public void run() {
					if(fParentActivity != null) {
						Toast.makeText(fParentActivity, "this is a test app", Toast.LENGTH_LONG).show();
						
						dispatcher.send(new CoronaRuntimeTask() {
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								try {
									CoronaLua.newEvent(L, EVENT_NAME);
									L.pushString("this is a test app on event");
									L.setField(-2, "message");
									CoronaLua.dispatchEvent(L, fListener, 0);
								} catch(Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				}
			};
			// The toast is deferred to the main UI thread and the event is dispatched on the Lua
			// thread after it; if the activity has no handler, nothing is shown and no event is sent.
			handler.post(runnableObject);
		}

		return 0;
	}
	
	public int download(final LuaState L) {
		// All arguments are read from the Lua stack now, on the calling thread; a wrong type
		// raises a Lua error before anything is posted.
		final int version = L.checkInteger(1);
		final boolean isMain = L.checkBoolean(2);
		final int fileSize = L.checkInteger(3);
		final String outputDirPath = L.checkString(4);
		
		// Start the download from the main UI thread.
		Handler handler = fParentActivity.getHandler();
		if (handler != null) {
			Runnable runnableObject = new Runnable() {
				public void run() {
					// Runs later on the UI thread with the values captured above, not with the Lua
					// stack as it is at that time.
					if(fParentActivity!=null)_download(L, version, isMain, fileSize, outputDirPath);
				}
			};
			handler.post(runnableObject);
		}
		return 0;
	}

	public void _download(final LuaState L, int version, boolean isMain, int fileSize, String outputDirPath) {
		// Each download() call replaces mDownloader, and the listener's onDestroy call acts on
		// whichever downloader the field holds at that moment.
		final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
		mDownloader = new SampleDownloader();
		mDownloader.setOnSampleDownloaderEventListener(new SampleDownloader.OnSampleDownloaderEventListener() {
			long oldTime = System.currentTimeMillis();
			@Override
			public void onEvent(final String eventName, final String type, final String message, final boolean isError, long overallTotal, long overallProgress, final long percent, String speed, String timeRemaining) {
				// Locks the listener object itself, so concurrent onEvent calls cannot interleave
				// their reads and writes of oldTime; the Lua events are dispatched on the Lua thread.
				synchronized(this) {
				// Only progress and state changes reach Lua; any other status maps to default and
				// is ignored.
				switch(SampleDownloader.Status.toStatus(eventName)) {
				case PROGRESS_CHANGED:
					long nowTime = System.currentTimeMillis();
					// oldTime starts when the listener is created, so a PROGRESS_CHANGED arriving
					// within the first second is dropped unless it already reports 100.
					if(nowTime-oldTime>1000 || percent == 100) { // throttle progress events to about one per second, always passing completion
						oldTime = nowTime;
						Log.i(LOG_TAG, "eventName:"+eventName+" type:"+type+" message:"+message+" isError:"+isError+" percent:"+percent);
						dispatcher.send(new CoronaRuntimeTask() {
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								try {
									// newEvent pushes the event table, and each setField(-2, ...) stores
									// the just-pushed value into that table and pops it.
									CoronaLua.newEvent(L, EVENT_NAME);
									L.pushString(eventName);
									L.setField(-2, "eventName");
									L.pushString(type);
									L.setField(-2, "eventType");
									L.pushInteger((int)percent);
									L.setField(-2, "percent");
									CoronaLua.dispatchEvent(L, fListener, 0);
								} catch(Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
					// Runs after the progress event, so Lua still gets the final 100% VERIFY event
					// before the downloader is destroyed.
					if(type.equals("VERIFY") && percent == 100) {
						mDownloader.onDestroy();
					}
					break;
				case STATE_CHANGED:
					Log.i(LOG_TAG, "eventName:"+eventName+" type:"+type+" message:"+message+" isError:"+isError+" percent:"+percent);
					// These flags are only ever set to true here; nothing in this class clears
					// them, so each log line appears once per LuaLoader instance.
					if(!isDownloading && type.equals("DOWNLOAD")) {
						Log.v(LOG_TAG,"download to start ################");
						isDownloading = true;
					}
					if(!isVerifying && type.equals("VERIFY")) {
						Log.v(LOG_TAG,"verify to start ################");
						isVerifying = true;
					}
					// State events carry message and isError, while progress events carry percent
					// instead; Lua listeners must check eventName to know which fields exist.
					dispatcher.send(new CoronaRuntimeTask() {
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							try {
								CoronaLua.newEvent(L, EVENT_NAME);
								L.pushString(eventName);
								L.setField(-2, "eventName");
								L.pushString(type);
								L.setField(-2, "eventType");
								L.pushString(message);
								L.setField(-2, "eventMessage");
								L.pushBoolean(isError);
								L.setField(-2, "isError");
								CoronaLua.dispatchEvent(L, fListener, 0);
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					break;
				default:
					break;
				}}
			}
		});
		// The listener is attached before onCreate and onStart, so events raised during startup
		// are not lost.
		mDownloader.onCreate(fParentActivity, version, isMain, fileSize, outputDirPath);
		mDownloader.onStart();
	}
	
	public int startEventSound(LuaState L) {
		try {
			// Allows up to 100 simultaneous streams on the music stream; each call builds a new
			// pool and releases the previous one.
			if (mSoundPool != null) {
				mSoundPool.release();
			}
			mSoundPool = new SoundPool(100,
					AudioManager.STREAM_MUSIC, 0);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return 1;
	}

	public int newEventSound(LuaState L) {
		try {
			String path = L.checkString(1);
			String basePath = "";
			// The second argument is optional; if it is missing or not a string, checkString
			// throws, and the exception is swallowed so basePath stays empty.
			try {
				basePath = L.checkString(2);
			} catch (Exception ex){
			}
			if(basePath==null)basePath="";
			// The file path is basePath followed directly by path, for example "/data/snd/" +
			// "shot.ogg"; the separator must come from one of them. Priority 1 is passed to load.
			mSoundId = mSoundPool.load(basePath + path, 1);
			// The returned sound ID is the handle Lua later passes to playEventSound; mSoundId
			// holds only the most recent one.
			L.pushNumber(mSoundId);
		} catch (Exception ex) {
			ex.printStackTrace();
			// No sound was loaded, so Lua gets nothing.
			return 0;
		}
		return 1;
	}

	public int playEventSound(LuaState L) {
		try {
			double soundId = L.checkNumber(1);
			// Plays at full left and right volume, priority 0, loop 0 (play once) and rate 1
			// (normal speed). A fractional ID from Lua is truncated, so 3.9 plays sound 3.
			mSoundPool.play((int) soundId, 1.0f, 1.0f, 0, 0, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	public int releaseEventSound(LuaState L) {
		try {
			// After release the field is null, so newEventSound and playEventSound throw inside
			// their try blocks and only print a stack trace until startEventSound is called again.
			mSoundPool.release();
			mSoundPool = null;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	// [Lua] library.init( listener )
	private class InitWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retrieve the Lua function's parameters
		 *          and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return init(L);
		}
	}
	
	// [Lua] library.show( word )
	private class ShowWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "show";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retrieve the Lua function's parameters
		 *          and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return show(L);
		}
	}
	
	// download(version, isMain, fileSize, outputDirPath)
	private class DownloadWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "download";
		}

		@Override
		public int invoke(LuaState L) {
			return download(L);
		}
	}
	
	private class StartEventSoundWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "startEventSound";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retrieve the Lua function's parameters
		 *          and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return startEventSound(L);
		}
	}

	private class NewEventSoundWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "newEventSound";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retrieve the Lua function's parameters
		 *          and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return newEventSound(L);
		}
	}
	
	private class PlayEventSoundWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "playEventSound";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retrieve the Lua function's parameters
		 *          and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return playEventSound(L);
		}
	}
	
	private class ReleaseEventSoundWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "releaseEventSound";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state. Needed to retrieve the Lua function's parameters
		 *          and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return releaseEventSound(L);
		}
	}
	
	/**
	 * Returns false when the runnable is null, the activity has no handler, or post refuses the
	 * runnable.
	 */
	private boolean postOnUiThread(Runnable runnable) {
		boolean wasPosted = false;
		
		if (runnable != null) {
			Handler handler = fParentActivity.getHandler();
			if (handler != null) {
				wasPosted = handler.post(runnable);
			}
		}
		
		return wasPosted;
	}
}
