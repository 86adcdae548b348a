/*
 * Connects the app's Java side to a native engine and serves it device, resource, file, sound, ad
 * and browser functions. The expected order is: construct (which sets the static activity and
 * opens the resource loaders), then createNativeFramework, then initNativeFramework, then
 * loopNativeFramework once per frame, then freeNativeFramework. Every native call passes the
 * handle that nativeCreateInstance returned. Touch down and up events are buffered in a bounded
 * ring queue, and each frame dispatches at most one of them before nativeLoop runs. A separate
 * path collects build, screen, GL and package details into a Properties set and posts it as a
 * URL-encoded form.
 */
package com.pririvan.cricketworldcup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ICE3DAndroidFramework {

    /**
     * Returns the static activity set by setIceAndroidActivity, so it is null until an instance
     * has been constructed.
     */
    public static Activity getActivity() {
        return activity;
    }

    /*
     Access to Native Code
    */

    public native int nativeCreateInstance();

    /**
     * id is the nonzero handle from nativeCreateInstance; the same handle is passed to every other
     * native method.
     */
    public native int nativeInit(int id);

    public native int nativeLoop(int id, long currentTime);

    public native int nativeHandleEvent(int id, int eventType, int wparam, int lparam);

    public native void nativeFree(int id);

    public native int nativeOnDraw(int id);

    /**
     * The flag is volatile so that a pauseLoop call from one thread is seen by the thread running
     * loopNativeFramework.
     */
    private volatile boolean bLoopPaused = false;

    /**
     * A mutable slot that the queue allocates once and then overwrites on each enque.
     */
    private class TouchEvent {
        TouchEvent() {
        }

        public int x;
        public int y;
        public int type;
    }

    /**
     * A fixed-size circular buffer with no locking of its own; callers synchronize on the queue
     * object.
     */
    private class TouchEventQue {

        /**
         * All slots are allocated up front, so enque only copies values. lastIndx starts at -1 so
         * that the first enque lands in slot 0.
         */
        public TouchEventQue(int totalSize) throws IllegalArgumentException {
            if (totalSize <= 0) {
                throw new IllegalArgumentException("size specified " + totalSize + " is invalid");
            }
            que = new TouchEvent[totalSize];
            for (int i = 0; i < que.length; i++) {
                que[i] = new TouchEvent();
            }
            startIndx = 0;
            lastIndx = -1;
            totalCapacity = totalSize;
        }

        /**
         * When the queue is full, the event is logged and dropped, and the method returns false.
         * With capacity 50, the 51st enque before any deque fails.
         */
        public boolean enque(int x, int y, int type) {
            if (currentSize == que.length) {
                ICE3DLogging.LogDebug(null, "Failed to enque event:" + type);
                return false;
            }

            // to enable circular buffering
            if (lastIndx == que.length - 1)
                lastIndx = -1;

            // With capacity 3, lastIndx goes 2, then -1 via the wrap above, then 0, so writes
            // reuse the oldest freed slots.
            lastIndx++;
            que[lastIndx].x = x;
            que[lastIndx].y = y;
            que[lastIndx].type = type;

            currentSize++;

            return true;
        }

        /**
         * Returns null when the queue is empty. Otherwise it returns the slot object itself, whose
         * fields change once a later enque wraps around to that slot, so read it before enqueueing
         * again.
         */
        public TouchEvent deque() {

            if (currentSize == 0) {
                return null;
            }

            TouchEvent out = que[startIndx];

            // to enable circular buffering
            if (startIndx == que.length - 1)
                startIndx = 0;
            else
                startIndx++;

            currentSize--;

            return out;

        }

        public int size() {
            return currentSize;
        }

        /**
         * Always equals the length of que, as set in the constructor.
         */
        public int capacity() {
            return totalCapacity;
        }

        /**
         * Only resets the indices and count; the old slot contents stay in place and are
         * overwritten by later enques.
         */
        public void clear() {
            ICE3DLogging.LogDebug(null, "TouchEvent::clear() called");
            startIndx = 0;
            lastIndx = -1;
            currentSize = 0;
        }

        /**
         * startIndx points to the oldest event and lastIndx to the newest. currentSize starts at 0
         * by field default, and enque and deque keep it in step with both indices.
         */
        private TouchEvent que[];
        private int startIndx;
        private int lastIndx;
        private int currentSize;
        private int totalCapacity;
    }

    /**
     * While the flag is true, loopNativeFramework returns 0 without calling native code or
     * draining queued touches.
     */
    public void pauseLoop(boolean p) {
        bLoopPaused = p;
    }

    public boolean isLoopPaused() {
        return bLoopPaused;
    }

    /**
     * Both queues have capacity 50 and also serve as locks. Every method takes clickEvents first
     * and then hoverEvents, and this order must be kept.
     */
    private TouchEventQue clickEvents, hoverEvents;
    private static Activity activity;

    private AndroidSoundManager soundManager;

    private ICE3DResourceLoader ice3DDefaultResourceLoader;

    private Vector<ICE3DResourceLoader> resourceLoaders;

    private String uniqueNumberInfo;

    private String deviceUniqueNumber;

    /**
     * The FPS window uses prevTime as its start and counter as the number of frames counted so
     * far; fps holds the last full window's count.
     */
    private long prevTime;
    private int counter, fps;
    private WorldCupCricket iceAndroidActivity;
    private boolean bRegisterAppCalled;

    /**
     * Falls back to "0" if the telephony lookup throws or finds no id.
     */
    private String findDeviceUniqueNumber(Context ctx) {
        // Also writes the deviceUniqueNumber field as a side effect. The constructor then
        // overwrites that field with this method's result, so a null id ends up stored as "0".
        try {
            TelephonyManager telMan = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            deviceUniqueNumber = telMan.getDeviceId();
            if (deviceUniqueNumber != null)
                return deviceUniqueNumber;
        } catch (Exception e) {
            ICE3DLogging.LogThrowable(e);
        }
        return "0";
    }

    /**
     * Stays null if the constructor's try block threw before the device id lookup.
     */
    public String getDeviceUniqueNumber() {
        return deviceUniqueNumber;
    }

    /**
     * Returns null if anything throws outside the version-code lookup. It requires the activity to
     * be a WorldCupCricket whose GL surface view and renderer exist. Before layout, the measured
     * width and height are 0.
     */
    public Properties generateRegisterAppContent() {
        /*
        Collects the device and app details used to register the app
        */

        try {
            Properties postParams = new Properties();

            postParams.setProperty("platform", "android");
            postParams.setProperty("osversion", android.os.Build.VERSION.SDK);
            postParams.setProperty("model", android.os.Build.MODEL);
            postParams.setProperty("manufacturer", android.os.Build.MANUFACTURER);
            postParams.setProperty("product", android.os.Build.PRODUCT);
            String brand = android.os.Build.BRAND;

            String packageName = getActivity().getClass().getName();
            // Drops the class name to get the package. Example:
            // "com.pririvan.cricketworldcup.WorldCupCricket" becomes
            // "com.pririvan.cricketworldcup".
            packageName = packageName.substring(0, packageName.lastIndexOf('.'));

            ICE3DLogging.LogDebug(null, "Package Name: " + packageName);

            // Properties rejects null values, so brand is added only when present.
            if (brand != null) {
                postParams.setProperty("brand", brand);
            }

            // Uses a nested try so that a failed package lookup only omits appvercode instead of
            // discarding the whole set.
            try {
                PackageManager packageManager = getActivity().getPackageManager();
                PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, 0);
                int appVerCode = pkgInfo.versionCode;
                postParams.setProperty("appvercode", appVerCode + "");
                ICE3DLogging.LogDebug(null, "App Ver Code: " + appVerCode);
            } catch (Exception e) {
                ICE3DLogging.LogThrowable(e);
            }

            // If the device id is null, setProperty throws, and the outer catch makes the whole
            // method return null.
            postParams.setProperty("deviceid", getDeviceUniqueNumber());
            postParams.setProperty("appname", packageName);

            int screenWidth = ((WorldCupCricket) getActivity()).getDemoGLSurfaceView().getMeasuredWidth();
            int screenHeight = ((WorldCupCricket) getActivity()).getDemoGLSurfaceView().getMeasuredHeight();

            postParams.setProperty("screenwidth", screenWidth + "");
            postParams.setProperty("screenheight", screenHeight + "");

            postParams.setProperty("glvendor", ((WorldCupCricket) getActivity()).getDemoGLSurfaceView().getDemoRenderer().getGLVendorName());
            postParams.setProperty("glversion", ((WorldCupCricket) getActivity()).getDemoGLSurfaceView().getDemoRenderer().getGLVersion());
            postParams.setProperty("glrenderer", ((WorldCupCricket) getActivity()).getDemoGLSurfaceView().getDemoRenderer().getGLRenderer());

            long pTime = ((WorldCupCricket) getActivity()).getPrevActiveTime();
            String playTime = Long.toString(pTime);
            postParams.setProperty("playtime", playTime);

            return postParams;

        } catch (Exception e) {
            // The logging call is wrapped in its own try so that a failure inside it cannot escape
            // this method.
            try {
                ICE3DLogging.LogThrowable(e);
            } catch (Exception ex) {
                ICE3DLogging.LogThrowable(ex);
            }
        }
        return null;
    }

    /**
     * Sends the request synchronously on the calling thread and swallows all errors. If
     * postParamsP is null and generation also returns null, the toString call below throws, the
     * exception is logged, and nothing is sent.
     */
    public void registerApp(String targetURL, Properties postParamsP) {

        try {
            ICE3DLogging.LogDebug(null, "Entered registerApp: " + targetURL);

            Properties postParams = postParamsP;

            if (postParams == null) {
                postParams = generateRegisterAppContent();
            }

            ICE3DLogging.LogDebug(null, postParams.toString());
            HttpPost httpPost = new HttpPost(targetURL);

            // Each property becomes one form field. Order follows the Properties enumeration,
            // which is a hash order rather than insertion order.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(postParams.size());

            for (Enumeration<?> e = postParams.propertyNames(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                String value = postParams.getProperty(key);
                ICE3DLogging.LogDebug(null, "Post Param: " + key + " : " + value);
                nameValuePairs.add(new BasicNameValuePair(key, value));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            ICE3DLogging.LogDebug(null, "Creating httpclient");

            HttpClient client = new DefaultHttpClient();
            ICE3DLogging.LogDebug(null, "Executing httpClient");

            // Only the status code is logged and the response body is never read. Shutting down
            // the connection manager releases the client's connections.
            HttpResponse resp = client.execute(httpPost);
            if (resp != null && resp.getStatusLine() != null) {
                ICE3DLogging.LogDebug(null, "Status Code: " + resp.getStatusLine().getStatusCode());
            }
            client.getConnectionManager().shutdown();

            ICE3DLogging.LogDebug(null, "registerApp complete");

        } catch (Exception e) {
            ICE3DLogging.LogThrowable(e);
        }
    }

    /**
     * Sets the static activity too, so the most recently constructed instance decides what
     * getActivity returns for all instances.
     */
    public void setIceAndroidActivity(WorldCupCricket iceAndroidActivity_) {
        iceAndroidActivity = iceAndroidActivity_;
        ICE3DAndroidFramework.activity = iceAndroidActivity;
    }

    public WorldCupCricket getIceAndroidActivity() {
        return iceAndroidActivity;
    }

    /**
     * 0 means no native instance has been created. initNativeFramework checks this value before
     * calling native code.
     */
    private int nativeFrameworkPtr = 0;

    /**
     * A 0 result from native code is only logged, not thrown, and the caller must check the
     * returned handle. Exceptions are logged and rethrown.
     */
    public int createNativeFramework() throws Exception {
        try {
            nativeFrameworkPtr = nativeCreateInstance();
            if (nativeFrameworkPtr == 0) {
                ICE3DLogging.LogError(null, "Failed to create native framework");
            }

            return nativeFrameworkPtr;
        } catch (Exception e) {
            ICE3DLogging.LogThrowable(e);
            throw (e);
        }
    }

    /**
     * Logs the registration content first. It then returns -1 without native work if
     * createNativeFramework did not yield a handle; otherwise it returns nativeInit's result. The
     * finally block logs completion on every path.
     */
    public int initNativeFramework() throws Exception {
        try {
            ICE3DLogging.LogDebug(null, "********************************App Content*****************************");
            // String.valueOf prints "null" when generation fails instead of throwing.
            ICE3DLogging.LogDebug(null, String.valueOf(generateRegisterAppContent()));
            if (nativeFrameworkPtr == 0) {
                return -1;
            }
            try {
                return nativeInit(nativeFrameworkPtr);
            } catch (Exception e) {
                ICE3DLogging.LogThrowable(e);
                throw (e);
            }
        } catch (Exception e) {
            ICE3DLogging.LogThrowable(e);
            throw (e);
        } finally {
            ICE3DLogging.LogDebug(null, "Native Init complete");
        }
    }

    /**
     * soundManager is null if its creation failed in the constructor.
     */
    public void onClose() {
        //clear out the sounds
        soundManager.ReleaseAll();
    }

    /**
     * Holds the last drag position forwarded to native code. Both start at 0 by default, so a very
     * first drag at (0,0) is filtered out. Mouse up resets them to -1 so that the next gesture's
     * drags are compared afresh.
     */
    int prevDragX, prevDragY;

    /**
     * Down and up events are queued and return 0 at once; loopNativeFramework dispatches them
     * later. A drag repeating the previous position returns 0, for example (10,20) followed by
     * (10,20). Other drags and all other event types go straight to nativeHandleEvent. A full
     * queue silently drops the event.
     */
    public int handleNativeFrameworkEvent(int eventType, int wparam, int lparam) throws Exception {
        int result = 0;

        synchronized (clickEvents) {
            synchronized (hoverEvents) {
                if (eventType == ICE3DEvents.MOUSE_DOWN_EVENT) {
                    ICE3DLogging.LogDebug(null, "Mouse Down event generated " + wparam + " " + lparam);
                    // Discards pending hover events when a press starts or ends.
                    hoverEvents.clear();
                    clickEvents.enque(wparam, lparam, eventType);
                    //dont go into the native call, we already have this event saved
                    //for the next loop
                    return result;
                } else if (eventType == ICE3DEvents.MOUSE_UP_EVENT) {
                    hoverEvents.clear();
                    clickEvents.enque(wparam, lparam, eventType);
                    prevDragX = prevDragY = -1;
                    return result;
                } else if (eventType == ICE3DEvents.MOUSE_DRAG_EVENT) {
                    if (wparam == prevDragX && lparam == prevDragY)
                        return result;
                    ICE3DLogging.LogDebug(null, "Mouse Drag event generated " + wparam + " " + lparam);
                    prevDragX = wparam;
                    prevDragY = lparam;
                }
            }
        }

        try {
            result = nativeHandleEvent(nativeFrameworkPtr, eventType, wparam, lparam);
            return result;
        } catch (Exception e) {
            ICE3DLogging.LogThrowable(e);
            throw (e);
        }
    }

    /**
     * Runs once per frame. Each frame sends the current view size, then dispatches at most one
     * queued touch, then calls nativeLoop. With three taps queued, they reach native code over
     * three frames, in order.
     */
    public int loopNativeFramework(GL10 gl, long currentTime) throws Exception {
        if (isLoopPaused()) {
            return 0;
        }

        try {

            // prevTime starts at 0, so the first frame sets fps to 0 and opens the first
            // one-second window.
            long currTime = System.currentTimeMillis();
            if (currTime - prevTime >= 1000) {
                fps = counter;
                counter = 0;
                ICE3DLogging.LogDebug(null, "FPS: " + fps);
                prevTime = currTime;
            } else counter++;

            if (bRegisterAppCalled == false) {
                bRegisterAppCalled = true;
            }

            int w = ((WorldCupCricket) getActivity()).getDemoGLSurfaceView().getMeasuredWidth();
            int h = ((WorldCupCricket) getActivity()).getDemoGLSurfaceView().getMeasuredHeight();

            // The offset is the constant 0, so the height and touch y pass through unchanged.
            int iaViewHeight = 0;
            nativeHandleEvent(nativeFrameworkPtr, ICE3DEvents.APP_SIZE_EVENT, w, h - iaViewHeight);

            synchronized (clickEvents) {
                synchronized (hoverEvents) {
                    TouchEvent evt = null;
                    if (clickEvents.size() > 0) {
                        evt = clickEvents.deque();
                    }

                    if (evt != null) {
                        if (evt.type == ICE3DEvents.MOUSE_DOWN_EVENT)
                            ICE3DLogging.LogDebug(null, "dispatching down event");
                        // Adjusts the queue slot in place; this is safe while both locks are held.
                        evt.y -= iaViewHeight;
                        nativeHandleEvent(nativeFrameworkPtr, evt.type, evt.x, evt.y);
                    }
                }
            }


            // currentTime comes from the caller and is separate from the wall-clock time used for
            // FPS.
            return nativeLoop(nativeFrameworkPtr, currentTime);
        } catch (Exception e) {
            throw (e);
        }
    }

    /**
     * Does not reset nativeFrameworkPtr, so the old handle stays in the field after the native
     * instance is freed.
     */
    public void freeNativeFramework() throws Exception {
        try {
            nativeFree(nativeFrameworkPtr);
        } catch (Exception e) {
            throw (e);
        }
    }

    ICE3DFileManager fileManager;

    /**
     * Sets the activity first, because the loaders and later calls depend on getActivity. A failed
     * sound manager is logged and left null. An exception while opening any loader skips the
     * remaining loaders, the file manager and the device id lookup.
     */
    public ICE3DAndroidFramework(WorldCupCricket activity_) {
        setIceAndroidActivity(activity_);

        clickEvents = new TouchEventQue(50);
        hoverEvents = new TouchEventQue(50);

        //initialize the sound manager
        try {
            soundManager = new AndroidSoundManager();
        } catch (Exception e) {
            ICE3DLogging.LogThrowable(e);
        }

        ice3DDefaultResourceLoader = new ICE3DResourceLoader(this);

        try {
            resourceLoaders = new Vector<ICE3DResourceLoader>();

            ICE3DResourceLoader resLoader = new ICE3DResourceLoader(this);
            resLoader.open("cricket.dat", R.raw.cricket);
            resourceLoaders.add(resLoader);
            // cricket.dat stays the default loader until selectResourceLoader picks another.
            ice3DDefaultResourceLoader = resLoader;

            resLoader = new ICE3DResourceLoader(this);
            resLoader.open("effects_vfx.dat", R.raw.effects_vfx);
            resourceLoaders.add(resLoader);

            resLoader = new ICE3DResourceLoader(this);
            resLoader.open("multitexture.dat", R.raw.multitexture);
            resourceLoaders.add(resLoader);

            resLoader = new ICE3DResourceLoader(this);
            resLoader.open("stadium.dat", R.raw.stadium);
            resourceLoaders.add(resLoader);

            resLoader = new ICE3DResourceLoader(this);
            resLoader.open("extradata.dat", R.raw.extradata);
            resourceLoaders.add(resLoader);

            fileManager = new ICE3DFileManager();

            deviceUniqueNumber = findDeviceUniqueNumber(activity_);
        } catch (Exception e) {
            ICE3DLogging.LogThrowable(e);
        }

    }

    /**
     * This and the read, skip and reset methods below all act on whichever loader
     * selectResourceLoader last chose.
     */
    public ICE3DResourceLoader getIce3DDefaultResourceLoader() {
        return ice3DDefaultResourceLoader;
    }

    public int getDefaultResourceSize() {
        return ice3DDefaultResourceLoader.getResourceSize();
    }

    public byte[] readDefaultResource(int offset, int len) {
        return ice3DDefaultResourceLoader.read(offset, len);
    }

    public int getDefaultResourceLoaderMaxBufferSize() {
        return ice3DDefaultResourceLoader.getMaxBufferSize();
    }

    public byte[] readResource(int len) {
        return ice3DDefaultResourceLoader.read(len);
    }

    public boolean skipResourceBytes(int len) {
        return ice3DDefaultResourceLoader.skip(len);
    }

    public boolean resetResource() {
        return ice3DDefaultResourceLoader.reset();
    }

    /**
     * Matches names case-insensitively and takes the first hit, so "STADIUM.DAT" selects the
     * stadium.dat loader. A null or unknown name returns false and leaves the current loader
     * unchanged.
     */
    public boolean selectResourceLoader(String rsrcFileName) {

        boolean bFound = false;
        ICE3DResourceLoader resLoader = null;

        if (rsrcFileName != null) {

            Iterator<ICE3DResourceLoader> itr = resourceLoaders.iterator();

            boolean bFoundFile = false;
            while (itr.hasNext()) {
                resLoader = itr.next();
                if (resLoader.getName().equalsIgnoreCase(rsrcFileName)) {
                    bFoundFile = true;
                    break;
                }
            }

            if (bFoundFile) {
                ICE3DLogging.LogDebug(null, resLoader.getName() + " SET !!!  size:" + resLoader.getResourceSize());
                ice3DDefaultResourceLoader = resLoader;
                bFound = true;
            } else {
                ICE3DLogging.LogDebug(null, rsrcFileName + " not found");
            }

        }

        return bFound;
    }


    //the fuction reads a file from the resource folder
    public byte[] readFile(String fileName) {
        // A negative id from RawResources means the name is unknown, and the method returns null.
        // available() only sizes the buffer; the loop reads 8 KB chunks until end of stream. Any
        // error yields null, and the stream is always closed.
        byte[] retval = null;
        InputStream resourceLoader = null;
        int resId = RawResources.getId(fileName);
        ICE3DLogging.LogDebug(null, "ResId: " + resId);

        try {
            if (resId >= 0) {
                resourceLoader = getActivity().getResources().openRawResource(resId);
                int len = resourceLoader.available();

                ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
                byte[] buf = new byte[8192];
                for (int n; (n = resourceLoader.read(buf)) != -1; )
                    bos.write(buf, 0, n);
                retval = bos.toByteArray();
            }

        } catch (Exception e) {
            ICE3DLogging.LogThrowable(e);
            retval = null;
        } finally {
            if (resourceLoader != null) {
                try {
                    resourceLoader.close();
                } catch (Exception e1) {
                    ICE3DLogging.LogThrowable(e1);
                }
            }
        }

        return retval;
    }

    //these methods are used for Android sound interface
    public int LoadSound(String file, boolean loop) {
        // The sound methods delegate directly and assume soundManager was created.
        return soundManager.Load(file, loop);
    }

    public void PlaySound(int id) {
        soundManager.Play(id);
    }

    public void StopSound(int id) {
        soundManager.Stop(id);
    }

    public void PauseSound(int id) {
        soundManager.Pause(id);
    }

    public void ReleaseSound(int id) {
        soundManager.Release(id);
    }

    public void StopAllSounds() {
        soundManager.StopAllSounds();
    }

    public void PauseAllSounds() {
        soundManager.PauseAllSounds();
    }

    public void ResumeAllSounds() {
        soundManager.ResumeAllSounds();
    }

    /**
     * Handed out on every failed fread with all four bytes set to 0xFF; the same array is returned
     * each time.
     */
    byte[] fErrBuf = new byte[4];

    /**
     * The file methods delegate to fileManager, which is null if the constructor failed before
     * creating it.
     */
    public int fopen(String fileName, int mode) {
        return fileManager.open(fileName, mode);
    }

    public byte[] fread(int id, int numOfBytes) {
        byte[] result = fileManager.read(id, numOfBytes);
        if (result == null) {
            fErrBuf[0] = (byte) 0xFF;
            fErrBuf[1] = (byte) 0xFF;
            fErrBuf[2] = (byte) 0xFF;
            fErrBuf[3] = (byte) 0xFF;
            result = fErrBuf;
        }
        return result;
    }

    public int fwrite(int id, byte[] data, int numOfBytes) {
        return fileManager.write(id, data, numOfBytes);
    }

    public int fseek(int id, int offset, int origin) {
        return fileManager.seek(id, offset, origin);
    }

    public void fclose(int id) {
        fileManager.close(id);
    }

    /**
     * Also pauses the loop so that no frames run while the activity finishes.
     */
    public void notifyCompletion() {
        getActivity().finish();
        pauseLoop(true);
    }

    /**
     * Has three outcomes. When the activity's static ad flag is set, it requests the ad page
     * without pausing. If a client exists but has no new ad, it only starts a fetch. Otherwise it
     * requests the page and pauses the loop.
     */
    public void enableADScreen() {
        ICE3DLogging.LogDebug(null, "enableADScreen called");
        WorldCupCricket actvty = (WorldCupCricket) getActivity();

        if (WorldCupCricket.isFlurryAd) {
            actvty.requestAdPage();
            ICE3DLogging.LogDebug(null, "AdPage requested");
        } else if (actvty.getAdClient() != null && actvty.getAdClient().isNewAdAvailable() == false) {
            ICE3DLogging.LogDebug(null, "Ad not ready yet");
            (actvty.getAdClient()).fetchNewAd();
        } else {
            actvty.requestAdPage();
            pauseLoop(true);
            ICE3DLogging.LogDebug(null, "AdPage requested");
        }
    }

    public void showIngameAD() {
        iceAndroidActivity.setIngameAd(true);
    }

    public void hideIngameAD() {
        iceAndroidActivity.setIngameAd(false);
    }

    /**
     * Pauses the loop before leaving for the browser. If parsing or starting the intent throws,
     * the pause is undone so the game keeps running.
     */
    public void openLinkInBrowser(String hyperLink) {
        try {
            pauseLoop(true);
            Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(hyperLink));
            activity.startActivity(i);
        } catch (Exception ex) {
            pauseLoop(false);
        }
    }

}
